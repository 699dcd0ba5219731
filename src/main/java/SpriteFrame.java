public final class SpriteFrame {
    public int x;
    public int y;
    public int columns;
    public int rows;
    public byte[] frontTiles;
    public byte[] backTiles;


    public byte[] quarterMasks;
    public byte[] path;
    public boolean moving;

    public int pathFrame;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    /**
     * -1, or the tile shown while the layer breaks apart.
     */
    public byte breakingTile = -1;
    public byte crumbleTimer;
    public byte linkedItem;

    /**
     * Path, clip and crumble fields are left at defaults and must be set separately.
     */
    public SpriteFrame(int x, int y, int columns, int rows, byte[] frontTiles, byte[] backTiles, byte[] quarterMasks) {
        this.x = x;
        this.y = y;
        this.columns = columns;
        this.rows = rows;
        this.frontTiles = frontTiles;
        this.backTiles = backTiles;
        this.quarterMasks = quarterMasks;
    }
}

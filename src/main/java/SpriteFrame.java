public final class SpriteFrame {
    public int index;
    public int delay;
    public int originX;
    public int originY;
    public byte[] pixels;
    public byte[] palette;


    public byte[] mask;
    public byte[] alphaMap;
    public boolean flipped;

    public int tileX;
    public int tileY;
    public int tileWidth;
    public int tileHeight;
    public int tileIndex;
    /**
     * -1 is the default layer until one is assigned.
     */
    public byte layer = -1;
    public byte flags;
    public byte type;

    /**
     * Tile, flag and alpha fields are left at defaults and must be set separately.
     */
    public SpriteFrame(int index, int delay, int originX, int originY, byte[] pixels, byte[] palette, byte[] mask) {
        this.index = index;
        this.delay = delay;
        this.originX = originX;
        this.originY = originY;
        this.pixels = pixels;
        this.palette = palette;
        this.mask = mask;
    }
}

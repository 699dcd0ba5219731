/*
 * Runs the whole game on one GameCanvas. A loop thread in run gathers elapsed time and key bits,
 * advanceTicks turns them into 100 ms ticks, and processTick hands each tick either to the level
 * simulation in tick or to the menu and splash logic, while renderFrame paints the matching
 * screen. A state is one int: the top nibble is a phase (0 just set, 0x1 loading, 0x2 ready), bits
 * 12-15 pick the group and the low 12 bits the screen. setState queues one pending state that run
 * applies between frames, and startTransition moves heavy loading into handleStateChange on a
 * worker thread while the progress bar animates. Menus are expanded from the screenData tables
 * into commandTable, each level is a bytecode script read by loadLevel, executeScriptCommand and
 * triggerScripts, nearly all game and save data sits in static fields shared by these methods, and
 * sounds come from a pool of ten cached players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Most game and menu state is static, so it is shared by every instance and outlives the canvas.
 * <p>
 * Canvas holding the game's state mostly in static fields. It loads images and tables by resource
 * id and runs the level script bytecode, so only one level is live at a time.
 * <p>
 * Main game canvas: draws the level, its objects and effects and the player.
 * <p>
 * Game canvas that owns the main loop, the queued state machine, bitmap-font text drawing, screen
 * history and a fixed pool of 10 audio players.
 */
public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    /**
     * Slots filled by loadImageSlot, whose search starts at 1, so slot 0 is never assigned there.
     * Menu background drawing picks a slot from the high nibble of a menuTiles byte, and the slot
     * numbers kept in primarySlots, secondarySlots and effectIds index this table too.
     */
    public static Image[] images;
    /**
     * Set by resetSettings when a profile is built from defaults. layoutMenu reads it on screen
     * 316 to start the focus on item 1 instead of item 0, then clears it, so the effect happens
     * once per new profile.
     */
    public boolean freshProfile;
    public boolean soundOn;
    /**
     * Marks unsaved progress or settings. Menu, language and game code set it; saveSettings then
     * runs where it is tested and cleared: states 3 and 6, state 5, prepareExit, and the screen
     * 316 exit path that starts transition 5.
     */
    public boolean saveNeeded;
    public int animTimer;
    /**
     * Two letters per short, first letter in the high byte. State -1 expands each into a
     * two-character string in languageCodes, and the position in that array becomes languageIndex.
     */
    public short[] languageData;
    public String[] languageCodes;
    /**
     * Cached soft-key captions. Index 1 belongs to channel 1 and is drawn at the right, index 0 to
     * every other channel and is drawn at the left. labelStringIds holds the string id each
     * caption was built from, so getString runs only when the id changes.
     */
    public final String[] labels;
    public final int[] labelStringIds;
    /**
     * -1 means the link settings are not loaded yet; loadLinks then reads the low nibble of the
     * url.dat header into it and normalizeLinkMode folds it to 0 to 3. Menus test it to choose the
     * screen for command 0x40000009 and to drop or hide the -4000 link entry.
     */
    public static byte linkMode;
    // Menu background cells
    public static byte[] menuTiles;
    /**
     * Camera top-left in world units, where 256 units are drawn as 48 pixels. updateCamera eases
     * it toward the player, and the value -10000 is a marker that makes the next updateCamera jump
     * straight to its target instead of easing.
     */
    public static int cameraX;
    public static int cameraY;
    // Display
    public static Image mapBorderImage;
    public static Image scrollThumbImage;
    public static Image progressBarImage;
    public static Image separatorTile;
    public static Image arrowImage;
    public static Image endingImage;
    /**
     * Six bytes per level node: map x and y scaled from 0-255, then two signed offsets (bytes 2
     * and 3) used where a link ends at the node and two (bytes 4 and 5) where a link leaves it.
     * drawLevelMap and the level select screen read 15 nodes from it.
     */
    public static byte[] levelNodes;
    /**
     * The last state handed to handleStateChange. paintScreen treats 0, -1 to -5 and positive
     * values with 0x1000 as full-screen states, which never show the progress bar.
     */
    public static int uiState;
    /**
     * Colour of the bar's fill rectangles. drawProgressBar sets the dark value when it repaints
     * the background and swaps between its two values each time progressStep reaches 0, so each
     * sweep repaints the fill in the other colour.
     */
    public static int barColor;
    public static int flashTimer;
    /**
     * Position of the bar's moving fill. It only ever counts down, wrapping from -len back to len,
     * so the fill sweeps one way while negative and the other way while positive.
     */
    public static int progressStep;
    public static boolean muted;
    /**
     * Set by resetProgress(0) so the next drawProgressBar repaints the bar's background rectangles
     * exactly once and restarts the fill colour.
     */
    public static boolean barBackPending;
    /**
     * Four bytes per rectangle: x, y, width and height, relative to the bar image's top-left.
     * progressFillRects uses the same layout for the rectangles of the moving fill.
     */
    public static byte[] progressBackRects;
    public static byte[] progressFillRects;
    /**
     * Highest unlocked level index, 0 to 15. Level select allows levels up to it, a normal clear
     * raises it, and reaching 15 shows the final screen 452. saveSettings keeps it as one byte.
     */
    public static byte maxLevel;
    /**
     * Per-level snapshots at index world - 1, written when level world is cleared in normal mode
     * and read by enterStage for level world + 1 at index world - 2. levelInventories holds 32
     * bytes per level, so 14 levels make 448.
     */
    public static short[] levelHealth;
    public static byte[] levelWeapons;
    public static byte[] levelShots;
    public static byte[] levelInventories;
    /**
     * Best time-trial result per level at index world - 1, in levelTime ticks; 0 means no record
     * yet. There are 16 entries, of which saveSettings keeps the first 15.
     */
    public static int[] bestTimes;
    /**
     * Bitset of taken item ids: bit id & 7 of byte id >> 3, covering ids 0 to 15. resetSettings
     * marks ids 0 and 1, and unlockAllStages marks every id.
     */
    public static byte[] takenItems;
    /**
     * Remaining displacement of the current animation step. tick adds velocity / animFrames on
     * each frame and zeroes it when the step ends, so the move is spread evenly over the stride.
     */
    public static int velocityX;
    public static int velocityY;
    /**
     * Health on a 0 to 1024 scale. drawHealthBar maps 1024 to the full bar, script command 12 and
     * pickups clamp it at 1024, and at or below 0 the decision chain in tick forces the dying
     * state 52.
     */
    public static int playerHealth;
    /**
     * 32 item ids, -1 for an empty slot. Pickups fill the first empty slot, exits can grant items,
     * and script command 13 empties every slot.
     */
    public static byte[] inventory;
    public static boolean timeTrialMode;
    public static boolean practiceMode;
    /**
     * Current level number, 1 to 15, used as an index into the per-level tables after subtracting
     * 1. Command 0x40000000 sets 0, and when level 0 ends play returns to screen 316 without
     * recording anything.
     */
    public static int world;
    /**
     * Eight characters written by formatTime in the shape MM:SS.hh, read by drawTimer,
     * updateStatusText and the -1000 menu item.
     */
    public static char[] charBuffer;
    /**
     * Index into the MainMidlet font tables from loadTextEntry(14). measureText returns width 0
     * for a negative value, and lineHeight is 1 in that case.
     */
    public static int fontIndex;
    // Font line height
    public static int lineHeight;
    public static int textOffsetY;
    /**
     * Wrapped lines per menu item, stored at item index + 3 by layoutMenu and read by paintScreen
     * and getMenuItemHeight. With 17 slots, items 0 to 13 fit.
     */
    public static String[][] stringTable;
    public static Image headerImage;
    public static Image footerImage;
    public static Image backdrop;
    /**
     * Soft-key state. Slot 2 counts queued events; slots 4 to 7 hold the kind (caption id),
     * channel, argument and command of the odd-channel entry, and slots 8 to 11 those of the
     * even-channel entry. A nonzero kind makes paintScreen draw that caption.
     */
    public int[] softKeyTable;
    /**
     * Extensions tried in order when a sound is not a packed resource. The index that loads
     * becomes the player's format, which also indexes soundMimeTypes; index 6, "bin", has no MIME
     * type and is played as a tone sequence.
     */
    public static final String[] soundExtensions;
    public static final String[] soundMimeTypes;
    /**
     * Ten player slots sharing one index. playerIds binds a sound id to each slot (0 when free),
     * streams caches its bytes, playerFormats its format, playerAges a use count for eviction, and
     * looping tells playerUpdate to release the player once its loops end.
     */
    private Player[] players;
    private InputStream[] streams;
    private int[] playerFormats;
    private short[] playerIds;
    private short[] playerAges;
    private boolean[] looping;
    /**
     * Volume used by playSound. Values below 100 are applied through VolumeControl, and 0 or less
     * skips the sound entirely.
     */
    public int volume;
    /**
     * Lock for the worker fields, taken by startTransition and stopThread so that preparing and
     * cancelling a worker cannot interleave.
     */
    public Object threadLock;
    private int[] keyCodes;
    /**
     * Milliseconds added on every loop pass by run. Splash states reset it when they start and
     * compare it with 3000 to move on.
     */
    public long elapsedTime;
    /**
     * Bit i is set by keyPressed when the last keys typed match codes[i]. processTick applies bits
     * 0 to 2 during play and bits 3 to 5 in menus, then clears the whole value.
     */
    public int cheatFlags;
    /**
     * Drives the progress bar. It is set to 0 when a transition starts and to 100 when the worker
     * finishes, and counted down by advanceTicks and processTick so the bar keeps moving while
     * loading.
     */
    public int progressValue;
    public Image titleImage;
    public Image pictureImage;
    // PNG signature followed by header chunk skeleton
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
            0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102};
    /**
     * CRC-32 lookup table, built on the first crc32 call and reused afterwards.
     */
    private static int[] crcTable;
    // Audio/graphics
    public MainMidlet midlet;
    public int offsetX;
    public int offsetY;

    static {
        // The order of both arrays matters: an extension's index is stored as the player format
        // and picks the MIME type with the same index.
        soundExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
        soundMimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
        // 17 rows of wrapped menu text, filled from row 3 upward by layoutMenu.
        stringTable = new String[17][];
        levelHealth = new short[14];
        levelWeapons = new byte[14];
        levelShots = new byte[14];
        // 14 levels of 32 inventory bytes each.
        levelInventories = new byte[448];
        bestTimes = new int[16];
        int[] fadeColors = {16777215, 16768426, 16759654, 16750882, 16759654, 16768426};
        takenItems = new byte[2];
        inventory = new byte[32];
        charBuffer = new char[8];
        // A value of -1 marks no current state or language.
        linkMode = -1;
        languageIndex = -1;
        images = new Image[33];
    }

    /**
     * Only allocates fixed-size tables. Images, fonts, menu data and saved progress are loaded
     * later by state -1 on the worker thread.
     */
    public GameAssets(MainMidlet midlet) throws IOException {
        // false keeps the key event callbacks active, which keyPressed and keyReleased need to
        // record key bits and typed codes.
        super(false);
        this.midlet = midlet;
        threadLock = new Object();
        // Entry i maps to bit 1 << i through bitValues, so digits take bits 0 to 9, '*' bit 10 and
        // '#' bit 11. A code listed twice sets two bits: -5 yields bits 20 and 21. '5' (bit 5) and
        // -5 (bit 20) form the 0x100020 fire mask, and entries 14 and 15 give the 0x4000 and
        // 0x8000 soft-key bits.
        keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
                35, 0};
        volume = 100;
        players = new Player[10];
        playerIds = new short[10];
        looping = new boolean[10];
        playerAges = new short[10];
        streams = new InputStream[10];
        playerFormats = new int[10];
        softKeyTable = new int[12];
        labels = new String[2];
        labelStringIds = new int[2];
        // Back-navigation history of 16 screen numbers; showScreen pushes, while popScreen and
        // retainScreens rewrite it.
        history = new int[16];
    }

    /**
     * Hands the url to the platform and then ends the MIDlet; an exception from either call is
     * swallowed, so the game simply keeps running if the request fails.
     */
    private void openLinkAndExit(String url) {
        try {
            ((MIDlet) this.midlet).platformRequest(url);
            ((MIDlet) this.midlet).notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first empty slot at or after 1 after loading the resource into it. A failed load
     * still returns that slot with a null image, so the next call picks the same slot again.
     */
    private static int loadImageSlot(int index) {
        int slot = 1;
        while (slot < 65 && images[slot] != null) {
            slot++;
        }
        try {
            images[slot] = MainMidlet.loadImage(index);
        } catch (IOException e) {
        }
        return slot;
    }

    private static void clearImageSlot(int index) {
        images[index] = null;
    }

    /**
     * Callers pass slot numbers from loadImageSlot, so the slot must hold a loaded image.
     */
    private static int getImageWidth(int index) {
        return images[index].getWidth();
    }

    private static int getImageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * A nonzero transform draws mirrored (Sprite.TRANS_MIRROR is 2) and zero draws as stored;
     * anchor 20 is TOP | LEFT, so x and y give the top-left corner.
     */
    private static void drawImageRegion(int index, Graphics graphics, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        graphics.drawRegion(images[index], srcX, srcY, w, h, transform != 0 ? 2 : 0, x, y, 20);
    }

    /**
     * Runs on the worker thread with the value given to startTransition, so slow loading here
     * happens while the game thread keeps painting the progress bar. Negative values load startup
     * and splash data, and positive values set up menus and levels.
     */
    private void handleStateChange(int state) throws IOException {
        uiState = state;
        // Restarts the bar from 0 and asks for its background before any slow loading below.
        resetProgress(0);
        // Positive states may carry the 0x1000 flag, which is ignored here
        int state2 = state > 0 ? state & -4097 : state;
        switch (state2) {
            case -5:
                titleImage = loadImage(7);
                return;
            case -4:
            case -3:
            default:
                return;
            case -2:
                pictureImage = loadImage(10);
                return;
            case -1:
                // Full startup load. initGraphics comes first because it sets up the drawing
                // surface, the cheat codes and screenData; languageCodes is built before
                // loadLinks, which compares language codes against it.
                initGraphics();
                midlet.loadState();
                MainMidlet.initTables();
                fontIndex = MainMidlet.loadTextEntry(14);
                font = Font.getDefaultFont();
                int idx = fontIndex;
                // lineHeight is one pixel plus the height of the loaded font. It is
                // just 1 when no entry was found.
                lineHeight = 1 + (idx < 0 ? 0 : MainMidlet.fontHeights[idx]);
                textOffsetY = 1;
                headerImage = loadImage(15);
                footerImage = loadImage(68);
                mapBorderImage = loadImage(57);
                scrollThumbImage = loadImage(58);
                separatorTile = loadImage(62);
                arrowImage = loadImage(63);
                menuTiles = MainMidlet.readResourceBytes(64);
                levelNodes = MainMidlet.readResourceBytes(65);
                progressBarImage = loadImage(59);
                progressBackRects = MainMidlet.readResourceBytes(60);
                progressFillRects = MainMidlet.readResourceBytes(61);
                languageData = MainMidlet.readShortArray(6);
                languageCodes = new String[languageData.length];
                for (int i2 = 0; i2 < languageData.length; i2++) {
                    // Example: the short ('d' << 8) | 'e' becomes the string "de".
                    languageCodes[i2] = new String(new char[]{(char) ((languageData[i2] & 65280) >> 8), (char) (languageData[i2] & 255)});
                }
                // Stage 1 loads the player sprite strips into image slots, frameData, the item
                // icons and the shared tile sheets.
                loadResources(1);
                // Saved progress is read before loadLinks, so languageIndex from the profile can
                // pick per-language links.
                loadSettings();
                loadLinks();
                return;
            case 1:
                titleImage = loadImage(8);
                return;
            case 2:
                titleImage = loadImage(9);
                return;
            case 3:
                // Settings are saved only while saveNeeded is set. Clearing it afterwards keeps
                // later entries from saving again.
                if (saveNeeded) {
                    saveSettings();
                    saveNeeded = false;
                    return;
                }
                return;
            case 4:
                // Entering a level frees the map backdrop and header before the level images load,
                // leaving only one level's data in memory.
                backdrop = null;
                headerImage = null;
                // maxLevel is stored from world only in normal mode and only when world
                // is at least 1. It is saved before prepareLevel runs.
                if (!timeTrialMode && !practiceMode && world >= 1) {
                    maxLevel = (byte) (world - 1);
                    saveSettings();
                }
                // prepareLevel loads the level images and tables, runs the level script's setup
                // section and places the camera; the shared resource bank is released afterwards.
                prepareLevel();
                MainMidlet.releaseResource();
                return;
            case 5:
                saveSettings();
                saveNeeded = false;
                return;
            case 6:
                // Level select: the level images are released first, then the map backdrop is
                // redrawn for the current maxLevel and the best-time label is rebuilt.
                releaseLevelResources();
                if (headerImage == null) {
                    headerImage = loadImage(15);
                }
                if (backdrop == null) {
                    // The backdrop is created once and then reused. drawLevelMap fills all 290x340
                    // pixels on each entry to state 6.
                    backdrop = Image.createImage(290, 340);
                }
                drawLevelMap(backdrop.getGraphics(), 0, 0);
                if (saveNeeded) {
                    saveSettings();
                    saveNeeded = false;
                }
                updateStatusText();
                return;
            case 7:
                if (headerImage == null) {
                    headerImage = loadImage(15);
                    return;
                }
                return;
            case 8:
                releaseLevelResources();
                if (headerImage == null) {
                    headerImage = loadImage(15);
                    return;
                }
                return;
            case 9:
                releaseLevelResources();
                if (headerImage == null) {
                    headerImage = loadImage(15);
                }
                // Picture for the ending screen; updateScroll switches to screen 464 once it is
                // set.
                endingImage = loadImage(11);
                return;
        }
    }

    /**
     * Paints the level map into the 290x340 backdrop: a speckled frame around each of the 15 node
     * boxes, dashed links between consecutive nodes and the numbered boxes on top. Node positions
     * scale the 0-255 bytes of levelNodes, so byte x 128 lands at 4 + (128 * 282 >> 8) = 145.
     */
    private void drawLevelMap(Graphics graphics, int x, int y) {
        // A fixed seed makes the speckle pattern come out the same on every redraw.
        seedRandom(12345);
        graphics.translate(x, y);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 290, 340);
        // Box width fits the widest two-digit label "18" plus 2 pixels each side; height is one
        // text line plus 4.
        int inner = measureText("18") + 4;
        int innerH = lineHeight + 4;
        for (int i = 0; i < 15; i++) {
            int x0 = 4 + ((levelNodes[i * 6] & 255) * 282 >> 8);
            int y0 = 12 + ((levelNodes[(i * 6) + 1] & 255) * 316 >> 8);
            // Four rings per node, each one pixel further out. A pixel is plotted only when
            // randomInt(j + 2) returns 1, and a second randomInt picks one of the two dark
            // colours.
            for (int j = 0; j < 4; j++) {
                int k = -((inner >> 1) + j) - 2;
                while (k <= (inner >> 1) + j + 2) {
                    if (randomInt(j + 2) == 1) {
                        graphics.setColor(randomInt(2) == 1 ? 2240288 : 2236962);
                        graphics.drawLine(x0 + k, (y0 - (innerH >> 1)) - j - 2, x0 + k, (y0 - (innerH >> 1)) - j - 2);
                    }
                    if (randomInt(j + 2) == 1) {
                        graphics.setColor(randomInt(5) == 1 ? 2240288 : 2236962);
                        graphics.drawLine(x0 + k, (y0 + (innerH >> 1)) + j + 2, x0 + k, (y0 + (innerH >> 1)) + j + 2);
                    }
                    k++;
                }
                int k2 = -((innerH >> 1) + j) - 2;
                while (k2 <= (innerH >> 1) + j + 2) {
                    if (randomInt(j + 2) == 1) {
                        graphics.setColor(randomInt(3) == 1 ? 2240288 : 2236962);
                        graphics.drawLine((x0 - (inner >> 1)) - j - 2, y0 + k2, (x0 - (inner >> 1)) - j - 2, y0 + k2);
                    }
                    if (randomInt(j + 2) == 1) {
                        graphics.setColor(randomInt(4) == 1 ? 2240288 : 2236962);
                        graphics.drawLine((x0 + (inner >> 1)) + j + 2, y0 + k2, (x0 + (inner >> 1)) + j + 2, y0 + k2);
                    }
                    k2++;
                }
            }
        }
        // Link i runs from node i to node i + 1. It starts half a box from node i along that
        // node's bytes 4 and 5 and ends half a box from node i + 1 along its bytes 2 and 3.
        for (int i2 = 0; i2 < 14; i2++) {
            int x1 = 4 + ((levelNodes[i2 * 6] & 255) * 282 >> 8) + ((inner >> 1) * levelNodes[(i2 * 6) + 4]);
            int y1 = 12 + ((levelNodes[(i2 * 6) + 1] & 255) * 316 >> 8) + ((inner >> 1) * levelNodes[(i2 * 6) + 5]);
            int x2 = 4 + ((levelNodes[(i2 * 6) + 6] & 255) * 282 >> 8) + ((innerH >> 1) * levelNodes[(i2 * 6) + 8]);
            int y2 = 12 + ((levelNodes[(i2 * 6) + 7] & 255) * 316 >> 8) + ((innerH >> 1) * levelNodes[(i2 * 6) + 9]);
            int w0 = x1 > x2 ? x1 - x2 : x2 - x1;
            int h = y1 > y2 ? y1 - y2 : y2 - y1;
            // stepCount is about half the link length, using max plus half of min as the distance
            // estimate. With w0 40 and h 20 this gives (40 + 10) >> 1 = 25.
            int stepCount = w0 > h ? (w0 + (h >> 1)) >> 1 : (h + (w0 >> 1)) >> 1;
            // Links leading to unlocked levels are drawn in the lit colour, later ones in the dim
            // one.
            graphics.setColor(i2 <= maxLevel - 1 ? 14070923 : 4465186);
            int prevX = -1;
            int prevY = -1;
            for (int step = 0; step < stepCount; step++) {
                // t stays 0 for the first quarter of the steps and equals stepCount after three
                // quarters. In between it rises by 2 per step, so the dash bends from the start
                // direction to the end direction across the middle half. With stepCount 20, steps
                // 0 to 5 give t 0, step 15 gives 20, and later steps stay at 20.
                int t = step < (stepCount >> 2) ? 0 : step > (((stepCount << 1) + stepCount) >> 2) ? stepCount : (step - (stepCount >> 2)) << 1;
                // alongX and alongY head out along the start offsets at 2 pixels per step, and
                // gapX and gapY bring in the end offsets from the far side. At t 0 the point is on
                // the straight start line and at t equal to stepCount on the straight end line, so
                // each dash leaves and enters its boxes straight.
                int alongX = x1 + (step * levelNodes[(i2 * 6) + 4] << 1);
                int gapX = (x2 - x1) + (((((stepCount - 1) - step) * levelNodes[(i2 * 6) + 8]) - (step * levelNodes[(i2 * 6) + 4])) << 1);
                int px = alongX + ((gapX * t) / stepCount);
                int alongY = y1 + (step * levelNodes[(i2 * 6) + 5] << 1);
                int gapY = (y2 - y1) + (((((stepCount - 1) - step) * levelNodes[(i2 * 6) + 9]) - (step * levelNodes[(i2 * 6) + 5])) << 1);
                int py = alongY + ((gapY * t) / stepCount);
                // Odd steps draw a segment from the point saved on the previous even step, giving
                // one dash per pair of steps.
                if ((step & 1) == 1) {
                    graphics.drawLine(prevX, prevY, px, py);
                } else {
                    prevX = px;
                    prevY = py;
                }
            }
            // Plots the last saved point, so a link with an odd step count still ends in a dot.
            graphics.drawLine(prevX, prevY, prevX, prevY);
        }
        // Boxes are drawn last so they cover the link ends and speckles: a black fill, then a
        // raised two-pixel bevel for unlocked levels or a thin inset edge for locked ones.
        for (int i3 = 0; i3 < 15; i3++) {
            int nodeX = 4 + ((levelNodes[i3 * 6] & 255) * 282 >> 8);
            int nodeY = 12 + ((levelNodes[(i3 * 6) + 1] & 255) * 316 >> 8);
            graphics.setColor(0);
            graphics.fillRect((nodeX - (inner >> 1)) - 1, (nodeY - (innerH >> 1)) - 1, inner + 2, innerH + 2);
            if (i3 <= maxLevel) {
                for (int k3 = 0; k3 < 2; k3++) {
                    graphics.setColor(3361840);
                    graphics.drawLine((nodeX - (inner >> 1)) - k3, (nodeY - (innerH >> 1)) - k3, (nodeX + (inner >> 1)) + k3, (nodeY - (innerH >> 1)) - k3);
                    graphics.drawLine((nodeX - (inner >> 1)) - k3, (nodeY - (innerH >> 1)) - k3, (nodeX - (inner >> 1)) - k3, (nodeY + (innerH >> 1)) + k3);
                    graphics.setColor(2240288);
                    graphics.drawLine((nodeX - (inner >> 1)) - k3, (nodeY + (innerH >> 1)) + k3, (nodeX + (inner >> 1)) + k3, (nodeY + (innerH >> 1)) + k3);
                    graphics.drawLine((nodeX + (inner >> 1)) + k3, (nodeY - (innerH >> 1)) - k3, (nodeX + (inner >> 1)) + k3, (nodeY + (innerH >> 1)) + k3);
                }
            } else {
                graphics.setColor(3361840);
                graphics.drawLine((nodeX - (inner >> 1)) + 1, nodeY + (innerH >> 1), (nodeX + (inner >> 1)) - 1, nodeY + (innerH >> 1));
                graphics.drawLine(nodeX + (inner >> 1), (nodeY - (innerH >> 1)) + 1, nodeX + (inner >> 1), (nodeY + (innerH >> 1)) - 1);
                graphics.setColor(2240288);
                graphics.drawLine((nodeX - (inner >> 1)) + 1, nodeY - (innerH >> 1), (nodeX + (inner >> 1)) - 1, nodeY - (innerH >> 1));
                graphics.drawLine(nodeX - (inner >> 1), (nodeY - (innerH >> 1)) + 1, nodeX - (inner >> 1), (nodeY + (innerH >> 1)) - 1);
            }
            // Only unlocked levels show their number, anchored at the box's top centre (17 is TOP
            // | HCENTER).
            if (i3 <= maxLevel) {
                graphics.setColor(11184810);
                drawTextOffset(graphics, String.valueOf(i3 + 1), nodeX, (nodeY - (innerH >> 1)) + 2, 17);
            }
        }
        graphics.translate(-x, -y);
    }

    /**
     * Clears the 320x240 screen to color and centres image, shifted down by half of offsetY;
     * anchor 20 places the image by its top-left corner.
     */
    private static void drawSplashImage(Graphics graphics, Image image, int color, int offsetY) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
        if (image != null) {
            graphics.drawImage(image, (320 - image.getWidth()) >> 1, (offsetY + (240 - image.getHeight())) >> 1, 20);
        }
    }

    /**
     * A progress of 0 restarts the bar and repaints its background. When called from another
     * thread than the game loop, such as the loading worker, it paints a frame straight away so
     * the reset bar shows without waiting for the loop.
     */
    private void resetProgress(int progress) {
        if (progress == 0) {
            barBackPending = true;
            flashTimer = -1;
        }
        progressStep = 0;
        this.progressValue = progress;
        if (Thread.currentThread() != MainMidlet.gameThread) {
            renderFrame();
        }
    }

    /**
     * Draws the progress bar bottom-centred at y 220. The fill is drawn incrementally, a few
     * rectangles per call over what is already on screen, so it relies on the previous frame still
     * being in the buffer.
     */
    private void drawProgressBar(Graphics graphics) {
        muted = false;
        // Folds progressValue back above -99 in steps of 198: -150 becomes 48, so the bar keeps
        // cycling while the value keeps falling.
        while (this.progressValue < -99) {
            this.progressValue += 198;
        }
        if (progressBarImage == null) {
            return;
        }
        int x = (320 - progressBarImage.getWidth()) >> 1;
        int y = 220 - progressBarImage.getHeight();
        // The barBackPending flag set by resetProgress(0) makes the background rectangles be painted
        // once. It also resets the fill colour.
        if (barBackPending) {
            barBackPending = false;
            graphics.setColor(-5579350);
            for (int i = 0; i < (progressBackRects.length >> 2); i++) {
                graphics.fillRect((progressBackRects[i << 2] & 0xff) + x, (progressBackRects[(i << 2) + 1] & 0xff) + y, progressBackRects[(i << 2) + 2] & 0xff, progressBackRects[(i << 2) + 3] & 0xff);
            }
            barColor = -16764160;
        }
        int len = progressFillRects.length >> 2;
        // With progressValue 100 and 20 fill rectangles this gives 2000 / 101 = 19. A negative
        // progressValue gives a negative target.
        int counter = (this.progressValue * len) / 101;
        // progressStep walks one rectangle per loop pass toward counter, always downward. A pass
        // stops after rectangle 0 has been drawn, so one call flips the colour at most once.
        if (progressStep != counter) {
            flashTimer--;
            graphics.setColor(barColor);
            int startIndex = 1;
            while (progressStep != counter && startIndex != 0) {
                // Zero and negative steps draw rectangle -progressStep in place; positive steps
                // draw rectangle progressStep - 1 mirrored from the bar's right edge and 2 pixels
                // wider.
                if (progressStep <= 0) {
                    startIndex = -progressStep;
                    graphics.fillRect(progressFillRects[startIndex << 2] + x, progressFillRects[(startIndex << 2) + 1] + y, progressFillRects[(startIndex << 2) + 2], progressFillRects[(startIndex << 2) + 3]);
                } else {
                    startIndex = progressStep - 1;
                    graphics.fillRect(((x + progressBarImage.getWidth()) - progressFillRects[startIndex << 2]) - progressFillRects[(startIndex << 2) + 2] - 1, progressFillRects[(startIndex << 2) + 1] + y, progressFillRects[(startIndex << 2) + 2] + 2, progressFillRects[(startIndex << 2) + 3]);
                }
                progressStep--;
                // Stepping past -len wraps to len, and reaching 0 swaps barColor, so every full
                // sweep repaints the bar in the other colour.
                if (progressStep <= (-len)) {
                    progressStep = len;
                } else if (progressStep == 0) {
                    barColor = barColor == -16764160 ? -5579350 : -16764160;
                }
            }
        }
        // The bar image is drawn after the fills so it sits over them.
        graphics.drawImage(progressBarImage, x, y, 20);
    }

    /**
     * Called by run right after a queued state becomes current. A nonzero top nibble turns input
     * on for the ready phase 0x2 and off for any other phase; with a zero nibble input stays as it
     * was.
     */
    private void onStateEntered(int type, int mask) {
        soundOn = false;
        this.cheatFlags = 0;
        if ((mask & -268435456) != 0) {
            setInputEnabled((mask & -268435456) == 536870912);
        }
        muted = false;
    }

    private void clearSoundOn() {
        soundOn = false;
    }

    private static boolean isMenuItemVisible(int id) {
        // Id -4000 is allowed only while linkMode is positive. All other ids are always
        // allowed.
        return id == -4000 ? linkMode > 0 : true;
    }

    private void enqueueEvent(int kind, int channel, int arg1, int arg2) {
        setInputEnabled(false);
        // Disables input while the entry is written; showScreen turns it back on for ready states.
        int filled = 0;
        // An odd channel, including -1, fills softKeyTable[4..7], and an even channel fills
        // softKeyTable[8..11]. softKeyTable[2] counts every queued event.
        int base = (1 - (channel & 1)) * 4;
        int i = base + 4;
        int base2 = i + 1;
        this.softKeyTable[i] = kind;
        int base3 = base2 + 1;
        this.softKeyTable[base2] = channel;
        int base4 = base3 + 1;
        this.softKeyTable[base3] = arg1;
        this.softKeyTable[base4] = arg2;
        this.softKeyTable[2] = this.softKeyTable[2] + 1;
        animTimer = 10;
        // Channel 1 owns caption 1, drawn at the right; any other channel writes caption 0, drawn
        // at the left, even an odd channel that fills slots 4 to 7.
        int pos = channel == 1 ? 1 : 0;
        if (this.labelStringIds[pos] != kind) {
            this.labelStringIds[pos] = kind;
            this.labels[pos] = getString(kind);
        }
    }

   /* -------------------------------------------------------------------
    * Fields
    * ----------------------------------------------------------------- */
   public boolean pendingAction;
   /**
    * Allows advanceTicks to run a second catch-up tick. Commands and screen changes clear it, so a
    * tick that changed state is not followed by another one in the same frame.
    */
   public boolean extraTickAllowed;
   /**
    * Set by resetInput during a tick; advanceTicks then drops the keys-down set before any
    * catch-up tick.
    */
   public boolean inputConsumed;
   /**
    * Milliseconds not yet turned into ticks. pendingPressed and pendingReleased keep key bits from
    * loop passes that ran no tick.
    */
   public int tickAccumulator;
   public int pendingPressed;
   public int pendingReleased;
   /**
    * Drives the soft-key caption slide in drawSoftKey; captions show while it is below 60.
    * processTick cycles it 0 to 159, jumps it to 120 when keys are down while captions are hidden,
    * and pins it at 10 in menus.
    */
   public int labelTimer;
   /**
    * Page of the paged screen opened by command 0x4000000B; returning to screen 316 resets it.
    */
   public int pageIndex;
   /**
    * Last game screen number, used by the resume command 0x40000006 to go back to play.
    */
   public int gameScreen;
   /**
    * Three link strings from url.dat: entries 0 and 1 are the texts of menu items -4000 and -4001,
    * and entry 2 is opened by command 0x4000000C.
    */
   public static String[] links;
   public static String[] linkOverrides;
   /**
    * Current slide, -1 before the first. Bit 0x80 is set while screen 228 is shown from a slide
    * and cleared by command 0x4000000F.
    */
   public static byte slideIndex;
   public static Image[] slideImages;
   // Debug
   public static boolean debugMode;
   /**
    * Link mode shown in the debug overlay. Cheat bit 5 steps it from -1 up to 8 and copies it into
    * linkMode once debugMode is on.
    */
   public static byte cycledState;
   public static boolean newRecord;
   /**
    * Slide-in counter, set to 16 when a screen is laid out and lowered by 2 per tick.
    * handleCommand ignores commands until both it and animPhase are 0.
    */
   public static int scrollStep;
   /**
    * Slide-out counter, started at 2 and raised by 2 per tick; at 16 the deferred screen is shown.
    */
   public static int animPhase;
   // Screen shown once the leave animation ends
   public static int deferredScreen;
   // Index of the focused menu item
   public static int focusedItem;
   /**
    * chosenLevel and levelSelectionTarget use the same 8.8 form as levelSelection: the level index
    * in the high byte.
    */
   public static int chosenLevel;
   public static int levelSelectionTarget;
   public static Image backgroundImage;
   /**
    * Set to -1 when splash states move on; while it is positive paintScreen shows only the
    * progress bar.
    */
   public static int messageTimer;
   public static boolean overlayVisible;
   /**
    * Milliseconds not yet turned into 15 ms steps of progressValue.
    */
   private int frameRemainder;
   /**
    * Index into languageCodes, -1 before a language is chosen. The first choice continues to state
    * 1; later choices go back to screen 316.
    */
   public static int languageIndex;
   public static byte cheatUsed;
   public static int weaponItem;
   public static int shotsLeft;
   public static int fadeTimer;
   /**
    * Ticks spent in the current level, counted only in time trial mode and compared with bestTimes
    * and levelTimeLimits.
    */
   public static int levelTime;
   public static boolean altDisplay;
   /**
    * When set, every damage check against the player is skipped.
    */
   public static boolean cheatGodMode;
   /**
    * Lets the '#' key page through the current level's message panels.
    */
   public static boolean canScan;
   public static Font font;
   /**
    * Incremented on every processTick call; used for blinking, cycling and the cursor pulse.
    */
   public static int animFrame;
   // Command table
   public int[] commandTable;
   // Current screen/state
   public int currentScreen;
   public int focusIndex;
   public int[] history;
   public int historySize;
   public int[] screenData;
   // Key state
   public long heldKeys;
   public long pressedKeys;
   public long releasedKeys;
   public int currentScreen2;

   /* -------------------------------------------------------------------
    * Menu data
    * ----------------------------------------------------------------- */

   /**
    * Copies the menu definition starting at the given key out of the screen
    * data, adding the extra entries some screens get and dropping the back
    * entry where the current state asks for it.
    */
   private int[] expandCommands(int screenKey)
   {
      int extra = 0;
      int size = 4 + (screenData[screenKey + 2] + 2) * 4;
      boolean refreshEntry = screenKey == 500;
      boolean pageEntry = screenKey == 120 || screenKey == 500;
      boolean backEntry = screenKey == 120;
      boolean languageEntries = screenKey == 68;
      boolean dropBack = screenKey == 316 && linkMode <= 0;
      if (refreshEntry)
      {
         extra++;
      }
      if (pageEntry)
      {
         extra++;
      }
      if (languageEntries)
      {
         extra += 5;
      }
      else if (backEntry)
      {
         extra++;
      }
      int[] result = new int[size + extra * 4];
      if (extra != 0)
      {
         System.arraycopy(screenData, screenKey, result, 0, 4);
         result[2] += extra;
         int write = 4;
         if (refreshEntry)
         {
            result[4] = 323;
            result[6] = 0;
            // Action 0x40000006 clears the soft-key table and returns to the last game screen.
            result[7] = 1073741830;
            write += 4;
         }
         if (pageEntry)
         {
            result[write + 0] = 307;
            result[write + 2] = 0;
            result[write + 3] = 67109120;
            write += 4;
         }
         if (backEntry)
         {
            result[write + 0] = 311;
            result[write + 2] = 0;
            result[write + 3] = 262212;
            write += 4;
         }
         if (languageEntries)
         {
            for (int i = 0; i < 5; i++)
            {
               result[write + 0] = 250 + i;
               result[write + 2] = 0;
               result[write + 3] = 0x40000000 | 50 + i;
               write += 4;
            }
         }
         System.arraycopy(screenData, screenKey + 4, result, write, size - 4);
         if (languageEntries)
         {
            if (languageIndex != -1)
            {
               result[3] += languageIndex;
            }
            else
            {
               result[4 + result[2] * 4 + 0] = 0;
            }
         }
      }
      else
      {
         System.arraycopy(screenData, screenKey, result, 0, size);
      }
      if (dropBack)
      {
         int[] shortResult = new int[result.length - 4];
         shortResult[0] = result[0];
         shortResult[1] = result[1];
         shortResult[2] = result[2] - 1;
         shortResult[3] = result[3];
         int write = 4;
         for (int i = 4; i < result.length; i += 4)
         {
            // entries marked -4000 are left out
            if (result[i + 0] != -4000)
            {
               System.arraycopy(result, i, shortResult, write, 4);
               write += 4;
            }
         }
         result = new int[shortResult.length];
         System.arraycopy(shortResult, 0, result, 0, shortResult.length);
      }
      if (screenKey == 316)
      {
         pictureImage = null;
         titleImage = null;
         pageIndex = 0;
      }
      return result;
   }

   /**
    * Shows a menu screen, or defers it while the current command entry
    * is still busy.
    */
   private int requestScreen(int screenKey)
   {
      if ((currentScreen2 & 0xf000) != 4096)
      {
         setState(4096);
         deferredScreen = -1;
      }
      // deferredScreen is -1 only right after switching into the 0x1000 group, so that first
      // request always shows at once. Later requests are held while the low byte of
      // commandTable[1] is not 6, 7 or 8.
      if (deferredScreen != -1 && (commandTable[1] & 0xff) != 6 && (commandTable[1] & 0xff) != 7 && (commandTable[1] & 0xff) != 8)
      {
         deferredScreen = screenKey;
         animPhase = 2;
         return screenKey;
      }
      showScreen(screenKey);
      layoutMenu(true);
      deferredScreen = 0;
      return screenKey;
   }

   /**
    * Runs a menu command. Commands with bit 30 set are actions, the others
    * carry their kind in the high half and an argument in the low half.
    */
   private void handleCommand(int command)
   {
      if (scrollStep == 0 && animPhase == 0)
      {
         extraTickAllowed = false;
         if ((command & 0x40000000) != 0)
         {
            switch (command)
            {
               case 1073741824:
                  timeTrialMode = false;
                  practiceMode = false;
                  world = 0;
                  resetInput();
                  clearSoftKeys();
                  setCurrentTrack(-1, false);
                  setState(8192);
                  startTransition(4);
                  return;
               case 1073741825:
               case 1073741826:
               case 1073741827:
               {
                  if (command == 1073741825)
                  {
                     timeTrialMode = false;
                     practiceMode = false;
                  }
                  else if (command == 1073741826)
                  {
                     practiceMode = true;
                     timeTrialMode = false;
                  }
                  else if (command == 1073741827)
                  {
                     timeTrialMode = true;
                     practiceMode = false;
                  }
                  levelSelectionTarget = levelSelection = (maxLevel == 15 ? (byte) 14 : maxLevel) << 8;
                  chosenLevel = 0;
                  requestScreen(404);
                  startTransition(4102);
                  resetInput();
                  return;
               }
               case 1073741828:
                  chosenLevel = levelSelectionTarget;
                  if (chosenLevel >> 8 <= maxLevel)
                  {
                     world = (chosenLevel >> 8) + 1;
                     if (command == 1073741843)
                     {
                        enterStage();
                        return;
                     }
                     if (!practiceMode && !timeTrialMode && world != 15 && world != maxLevel + 1)
                     {
                        requestScreen(172);
                        return;
                     }
                     enterStage();
                     return;
                  }
                  break;
               case 1073741829:
               {
                  requestScreen(500);
                  startTransition(4103);
                  return;
               }
               case 1073741830:
                  clearSoftKeys();
                  footerImage = null;
                  setState(8192);
                  returnToScreen(gameScreen);
                  return;
               case 1073741831:
                  resetSettings();
                  saveNeeded = true;
                  popScreen();
                  popScreen();
                  return;
               case 1073741832:
               {
                  requestScreen(316);
                  startTransition(4104);
                  return;
               }
               case 1073741833:
               {
                  if (linkMode >= 3)
                  {
                     slideIndex = -1;
                     if (slideImages == null)
                     {
                        slideImages = new Image[3];
                     }
                     if (slideImages[0] == null)
                     {
                        slideImages[0] = loadImage(182);
                     }
                     if (linkMode == 4)
                     {
                        requestScreen(384);
                        return;
                     }
                     requestScreen(364);
                     return;
                  }
                  if (linkMode != 2 && linkMode != 4)
                  {
                     requestScreen(244);
                     return;
                  }
                  requestScreen(260);
                  return;
               }
               case 1073741834:
                  if (pageIndex != 0)
                  {
                     pageIndex--;
                  }
                  popScreen();
                  return;
               case 1073741835:
               {
                  if (pageIndex == 1)
                  {
                     pageIndex = 0;
                     requestScreen(204);
                     retainScreens(new int[]{316});
                     return;
                  }
                  pageIndex++;
                  requestScreen(156);
                  return;
               }
               case 1073741836:
                  openLinkAndExit(links[2]);
                  return;
               case 1073741837:
               {
                  if (slideIndex + 1 == 3)
                  {
                     if (linkMode == 3)
                     {
                        requestScreen(348);
                        return;
                     }
                     requestScreen(316);
                     return;
                  }
                  requestScreen(currentScreen);
                  retainScreens(new int[]{316});
                  return;
               }
               case 1073741838:
               {
                  if (slideIndex != -1)
                  {
                     slideIndex |= 0x80;
                  }
                  requestScreen(228);
                  return;
               }
               case 1073741839:
               {
                  if (slideIndex != -1)
                  {
                     slideIndex &= 0x7f;
                  }
                  slideIndex--;
                  requestScreen(history[historySize - 2]);
                  retainScreens(new int[]{316});
                  return;
               }
               case 1073741840:
               case 1073741844:
               {
                  requestScreen(404);
                  retainScreens(new int[]{316, 276, 404});
                  startTransition(4102);
                  return;
               }
               case 1073741841:
               {
                  requestScreen(316);
                  return;
               }
               case 1073741843:
                  enterStage();
                  return;
               default:
                  // language choices start at 1073741874
                  if (command >= 1073741874)
                  {
                     int previousLanguage = languageIndex;
                     int index = command - 1073741874;
                     midlet.setLocale(languageCodes[index]);
                     saveNeeded = true;
                     labelStringIds[0] = 0;
                     labelStringIds[1] = 0;
                     languageIndex = index;
                     linkMode = -1;
                     loadLinks();
                     if (previousLanguage == -1)
                     {
                        setState(1);
                        return;
                     }
                     requestScreen(316);
                     return;
                  }
                  break;
            }
         }
         else
         {
            switch (command & ~0xffff)
            {
               case 65536:
                  midlet.setStateValue(1, command & 1);
                  setState(2);
                  return;
               case 262144:
               {
                  requestScreen(command & 0xffff);
                  return;
               }
               case 524288:
                  popScreen();
                  return;
               case 1048576:
                  if ((command & 0xffff) > 0)
                  {
                     focusIndex = command & 0xffff;
                  }
                  activateItem(focusIndex);
                  return;
               case 8388608:
                  prepareExit();
                  destroy();
                  return;
               case 67108864:
               {
                  int setting = (command & 0xff00) >> 8;
                  if (setting == 1)
                  {
                     setCurrentTrack(-1, false);
                  }
                  midlet.setStateValue(setting, midlet.isStateOff(setting));
                  layoutMenu(false);
                  saveNeeded = true;
                  break;
               }
               default:
                  break;
            }
         }
         return;
      }
   }

   /* -------------------------------------------------------------------
    * Stage flow
    * ----------------------------------------------------------------- */

   /**
    * Loads the saved data of the chosen world (the first world keeps the
    * current data) and starts the game.
    */
   private void enterStage()
   {
      if (world != 1)
      {
         System.arraycopy(levelInventories, (world - 2) * 32, inventory, 0, 32);
         // Practice and time trial always start at 1024 instead of the stored health.
         playerHealth = !timeTrialMode && !practiceMode ? (int) levelHealth[world - 2] : 1024;
         shotsLeft = levelShots[world - 2];
         weaponItem = levelWeapons[world - 2];
      }
      resetInput();
      clearSoftKeys();
      setCurrentTrack(-1, false);
      setState(8192);
      startTransition(4);
   }

   /**
    * Saves the pending settings before the MIDlet is destroyed.
    */
   private void prepareExit()
   {
      if (saveNeeded)
      {
         saveSettings();
         saveNeeded = false;
      }
   }

   /**
    * Runs the command of the given entry of the active menu.
    *
    * @return true iff the entry had a command.
    */
   private boolean dispatchMenuCommand(int index)
   {
      extraTickAllowed = false;
      if ((currentScreen2 & 0xf0000000) != 536870912)
      {
         return false;
      }
      // Entries are four ints after a four-int header, with the command last: entry 0 is
      // softKeyTable[7], entry 1 is softKeyTable[11].
      int command = softKeyTable[4 + index * 4 + 3];
      if (command == 0)
      {
         return false;
      }
      handleCommand(command);
      return true;
   }

   /* -------------------------------------------------------------------
    * Screen dispatcher
    * ----------------------------------------------------------------- */
   private void handleScreenTick(long elapsed, int flags, long pressed, long released)
   {
      if (flags == 1)
      {
         requestScreen(20);
         shutdown();
         return;
      }
      if ((flags & 0xf000) != 4096 && flags != 536870913 && flags != 536870924)
      {
         switch (flags)
         {
            case 0:
               startTransition(-1);
               return;
            case 2:
               startTransition(-5);
               elapsedTime = 0L;
               return;
            case 4:
               startTransition(-2);
               elapsedTime = 0L;
               return;
            case 9:
               startTransition(4097);
               elapsedTime = 0L;
               return;
            case 10:
               startTransition(4098);
               elapsedTime = 0L;
               return;
            case 11:
               startTransition(4099);
               elapsedTime = 0L;
               return;
            case 12:
            {
               requestScreen(68);
               shutdown();
               return;
            }
            case 536870912:
               if (languageIndex == -1)
               {
                  saveNeeded = true;
                  setState(12);
                  return;
               }
               midlet.setLocale(languageCodes[languageIndex]);
               setState(1);
               return;
            case 536870914:
               if (elapsedTime > 3000)
               {
                  setState(9);
                  messageTimer = -1;
                  return;
               }
               break;
            case 536870916:
               if (softKeyTable[7] == 0 && softKeyTable[11] == 0)
               {
                  enqueueEvent(322, 1, 0, 262460);
                  setInputEnabled(true);
                  labelTimer = 150;
                  deferredScreen = 0;
                  midlet.setStateValue(4, 30);
               }
               break;
            case 536870921:
               if (elapsedTime > 3000)
               {
                  setState(10);
                  messageTimer = -1;
                  return;
               }
               break;
            case 536870922:
               if (elapsedTime > 100)
               {
                  setState(11);
               }
               elapsedTime = 0L;
               return;
            case 536870923:
               if (elapsedTime > 3000)
               {
                  setState(4);
                  messageTimer = -1;
                  return;
               }
               break;
            default:
               break;
         }
         return;
      }
      switch (flags & 0xf0000000)
      {
         case 0:
            if (currentScreen == 316)
            {
               retainScreens(new int[]{316});
            }
            if (currentScreen == 316)
            {
               backgroundImage = null;
            }
            if (currentScreen != 364 && currentScreen != 384)
            {
               if (currentScreen == 316)
               {
                  slideImages = null;
               }
            }
            else
            {
               // slide show: load the next slide
               extraTickAllowed = false;
               if (slideImages[++slideIndex] == null)
               {
                  slideImages[slideIndex] = loadImage(182 + slideIndex);
               }
            }
            if (saveNeeded && currentScreen == 316)
            {
               startTransition(5);
               return;
            }
            shutdown();
            return;
         case 536870912:
         {
            updateScroll(elapsed, flags, pressed, released);
            focusIndex = prevFocus = focusedItem;
            if (currentScreen == 316)
            {
               setCurrentTrack(172, true);
            }
            break;
         }
         default:
            break;
      }
   }

   /* -------------------------------------------------------------------
    * Timing / tick dispatch
    * ----------------------------------------------------------------- */

   /**
    * Collects elapsed time and keys, and runs a tick for every 100 ms;
    * at most two ticks are run per call while catching up.
    */
   private synchronized void advanceTicks(long elapsed, int flags, long pressed, long released)
   {
      tickAccumulator = (int) (tickAccumulator + elapsed);
      frameRemainder = (int) (frameRemainder + elapsed);
      // One progressValue step per 15 ms, keeping the remainder: 40 ms gives two steps and leaves
      // 10.
      while (frameRemainder > 15)
      {
         progressValue--;
         frameRemainder -= 15;
      }
      if (tickAccumulator < 100)
      {
         pendingPressed = (int) (pendingPressed | pressed);
         pendingReleased = (int) (pendingReleased | released);
         return;
      }
      long allPressed = pressed | pendingPressed;
      long allReleased = released | pendingReleased;
      pendingPressed = 0;
      pendingReleased = 0;
      int steps = 0;
      extraTickAllowed = true;
      do
      {
         tickAccumulator -= 100;
         if (steps == 0 || extraTickAllowed && steps < 2)
         {
            inputConsumed = false;
            processTick(100, flags, allPressed, allReleased);
            if (inputConsumed)
            {
               allPressed = 0L;
            }
            allReleased = 0L;
         }
         steps++;
      }
      while (tickAccumulator >= 100);
   }

   private void resetInput()
   {
      inputConsumed = true;
      pressedKeys = 0L;
      releasedKeys = 0L;
      heldKeys = 0L;
   }

   /**
    * One tick of the current screen: handles the soft-key label timer,
    * the game screen with its win and loss checks, and the menu screens.
    */
   private void processTick(long elapsed, int flags, long pressed, long released)
   {
      int screen = flags & 0xfff;
      animFrame++;
      // 0x10000000 screens only count down progressValue; painting shows the overlay for them.
      if ((flags & 0xf0000000) == 268435456)
      {
         progressValue -= 5;
         return;
      }
      if (pressed != 0L && labelTimer > 60)
      {
         labelTimer = 120;
      }
      else
      {
         labelTimer = (labelTimer + 1) % 160;
      }
      if ((flags & 0xf000) == 4096)
      {
         labelTimer = 10;
      }
      if ((released & 0x100020L) != 0L && (flags & 0xf0000000) == 536870912 && (softKeyTable[5] == 1 || softKeyTable[9] == 1))
      {
         dispatchMenuCommand(0);
         released &= ~0x100020L;
         pressed &= ~0x100020L;
      }
      if ((flags & 0xf000f000) == 536879104)
      {
         gameScreen = screen;
         if (pendingAction)
         {
            pendingAction = false;
            handleCommand(1073741829);
         }
         else
         {
            if (softKeyTable[7] == 0 && softKeyTable[11] == 0)
            {
               enqueueEvent(321, 2, 0, 1073741829);
               setInputEnabled(true);
            }
            tick(elapsed, screen, pressed, released);
            if (fadeTimer >= 20)
            {
               if (world == 0)
               {
                  requestScreen(316);
                  retainScreens(new int[]{316});
                  startTransition(4104);
                  return;
               }
               // playerHealth above 0 at the end counts as survived; otherwise play returns to level
               // selection.
               boolean survived = playerHealth > 0;
               if (survived)
               {
                  if (timeTrialMode)
                  {
                     // A lower levelTime is better and 0 means no record yet. An equal time is
                     // not a new record.
                     if (bestTimes[world - 1] != 0 && levelTime >= bestTimes[world - 1])
                     {
                        newRecord = false;
                     }
                     else
                     {
                        bestTimes[world - 1] = levelTime;
                        saveNeeded = true;
                        newRecord = true;
                     }
                     requestScreen(428);
                     startTransition(4104);
                     return;
                  }
                  if (hasRequiredItems())
                  {
                     if (!practiceMode)
                     {
                        if (++maxLevel == 15)
                        {
                           requestScreen(452);
                           startTransition(4105);
                           return;
                        }
                        System.arraycopy(inventory, 0, levelInventories, (world - 1) * 32, 32);
                        levelHealth[world - 1] = (short) playerHealth;
                        levelShots[world - 1] = (byte) shotsLeft;
                        levelWeapons[world - 1] = (byte) weaponItem;
                        saveNeeded = true;
                        levelSelectionTarget = levelSelection = maxLevel << 8;
                     }
                     requestScreen(404);
                     retainScreens(new int[]{316, 276, 404});
                     startTransition(4102);
                     return;
                  }
                  requestScreen(188);
                  startTransition(4104);
                  return;
               }
               requestScreen(404);
               retainScreens(new int[]{316, 276, 404});
               startTransition(4102);
               return;
            }
         }
         if (cheatFlags != 0)
         {
            if ((cheatFlags & 1) != 0)
            {
               cheatGodMode = true;
            }
            if ((cheatFlags & 2) != 0)
            {
               altDisplay = !altDisplay;
            }
            if ((cheatFlags & 4) != 0)
            {
               playerHealth = 1024;
            }
            cheatFlags = 0;
         }
         return;
      }
      pendingAction = false;
      handleScreenTick(elapsed, flags, pressed, released);
      if (cheatFlags != 0)
      {
         if ((cheatFlags & 8) != 0)
         {
            unlockAllStages();
            requestScreen(316);
         }
         if ((cheatFlags & 0x10) != 0)
         {
            canScan = true;
            requestScreen(316);
         }
         if ((cheatFlags & 0x20) != 0)
         {
            if (debugMode)
            {
               if (++cycledState > 8)
               {
                  cycledState = -1;
               }
               linkMode = cycledState;
               normalizeLinkMode();
               requestScreen(316);
            }
            debugMode = true;
         }
         cheatFlags = 0;
      }
   }

   /**
    * Fills every stage that is not yet unlocked with default data and marks
    * it as unlocked.
    */
   private static void unlockAllStages()
   {
      cheatUsed = 1;
      // Fills every slot from the first locked one up to 13, so maxLevel ends at 14.
      while (maxLevel < 14)
      {
         levelHealth[maxLevel] = 1024;
         levelWeapons[maxLevel] = -1;
         levelShots[maxLevel] = 0;
         for (int i = 0; i < 32 && 2 + i < 11; i++)
         {
            levelInventories[maxLevel * 32 + i] = (byte) (2 + i);
         }
         maxLevel++;
      }
      for (int i = 0; i < takenItems.length; i++)
      {
         takenItems[i] = -1;
      }
   }

   /* -------------------------------------------------------------------
    * Painting
    * ----------------------------------------------------------------- */
   private synchronized void paintScreen(Graphics graphics, int flags)
   {
      if (graphics == null)
      {
         return;
      }
      int screen = flags & 0xfff;
      setClipRect(graphics, 0, 0, 320, 240);
      graphics.setFont(font);
      boolean fullScreen = false;
      if (uiState == 0 || uiState > 0 && (uiState & 0x1000) != 0)
      {
         fullScreen = true;
      }
      if (uiState == -1)
      {
         fullScreen = true;
      }
      if (uiState == -2)
      {
         fullScreen = true;
      }
      if (uiState == -3)
      {
         fullScreen = true;
      }
      if (uiState == -4)
      {
         fullScreen = true;
      }
      if (uiState == -5)
      {
         fullScreen = true;
      }
      if (!fullScreen && (messageTimer > 0 || overlayVisible || (flags & 0xf0000000) == 268435456))
      {
         drawProgressBar(graphics);
         return;
      }
      if ((flags & 0xf0000000) == 0)
      {
         return;
      }
      if ((flags & 0xf0000000) == 268435456)
      {
         return;
      }
      switch (flags & 0xf000)
      {
         case 0:
            if (screen != 1 && screen != 12)
            {
               switch (flags & 0xfff)
               {
                  case 2:
                     drawSplashImage(graphics, titleImage, 16777215, 0);
                     break;
                  case 4:
                     drawSplashImage(graphics, pictureImage, 0, 0);
                     graphics.drawImage(footerImage, 160, 238, 33);
                     break;
                  case 9:
                     drawSplashImage(graphics, titleImage, 16777215, 0);
                     break;
                  case 10:
                     drawSplashImage(graphics, titleImage, 16777215, 0);
                     break;
                  default:
                     break;
               }
               break;
            }
            paintScreen(graphics);
            break;
         case 4096:
            paintScreen(graphics);
            break;
         case 8192:
            paintWorld(graphics);
            break;
         default:
            break;
      }
      // Entry 0 (softKeyTable[4]) is drawn as the right label and entry 1 (softKeyTable[8]) as the left.
      if (softKeyTable[4] != 0)
      {
         drawSoftKey(graphics, false);
      }
      if (softKeyTable[8] != 0)
      {
         drawSoftKey(graphics, true);
      }
   }

   /**
    * Draws a soft-key label, sliding it in and out at the bottom edge
    * while the label timer runs.
    */
   private void drawSoftKey(Graphics graphics, boolean left)
   {
      if (labelTimer < 60)
      {
         int offset = lineHeight;
         if (labelTimer < 10)
         {
            // With lineHeight 20, timer 5 draws the label 10 px below its resting place, 10 to 49
            // draws it fully up, and 55 draws it 10 px down again.
            offset = offset * (10 - labelTimer) / 10;
         }
         else if (labelTimer < 50)
         {
            offset = 0;
         }
         else if (labelTimer < 60)
         {
            offset = offset * (labelTimer - 50) / 10;
         }
         int index = left ? 0 : 1;
         int width = measureText(labels[index]);
         int x = left ? 0 : 320 - width - 2;
         graphics.setColor(-1);
         drawText(graphics, labels[index], x + 1, 240 + offset - lineHeight, 20);
      }
   }

   /* -------------------------------------------------------------------
    * Links
    * ----------------------------------------------------------------- */

   /**
    * Reads the link settings from the bundled url.dat: a header byte with
    * the per-language flag, the number of language blocks and the state,
    * followed by the link strings.
    */
   private void loadLinks()
   {
      if (linkMode == -1)
      {
         linkMode = 0;
         links = new String[3];
         if (linkOverrides == null)
         {
            try
            {
               InputStream in = getClass().getResourceAsStream("/url.dat");
               if (in != null)
               {
                  // Header byte: bit 7 is the per-language flag, bits 4 to 6 the block count (0 to
                  // 7) and bits 0 to 3 the link mode. 0xA3 gives per-language links, two blocks and
                  // link mode 3.
                  int header = in.read();
                  int perLanguage = (header & 0x80) >> 7;
                  int count = (header & 0x70) >> 4;
                  linkMode = (byte) (header & 0xf);
                  if (count > 0)
                  {
                     for (int i = 0; i < count; i++)
                     {
                        String code = readString(in, 2);
                        boolean matches = i == 0 || languageCodes != null && code.equals(languageCodes[languageIndex]);
                        String first = readString(in, -1);
                        if (matches)
                        {
                           links[0] = first;
                        }
                        String second = readString(in, -1);
                        if (matches)
                        {
                           links[1] = second;
                        }
                        if (perLanguage == 1)
                        {
                           String third = readString(in, -1);
                           if (matches)
                           {
                              links[2] = third;
                           }
                        }
                     }
                     if (perLanguage == 0)
                     {
                        String shared = readString(in, -1);
                        links[2] = shared;
                     }
                  }
                  in.close();
               }
            }
            catch (Exception ignored)
            {
            }
         }
         normalizeLinkMode();
         cycledState = linkMode;
      }
   }

   /**
    * Maps raw link modes 0 to 8 onto 0 to 3: 2 becomes 1, 4 and 6 become 3, and 5, 7 and 8 become 0.
    * Any other value is kept.
    */
   private static void normalizeLinkMode()
   {
      switch (linkMode)
      {
         case 2:
            linkMode = 1;
            return;
         case 3:
            return;
         case 4:
            linkMode = 3;
            return;
         case 5:
            linkMode = 0;
            return;
         case 6:
            linkMode = 3;
            return;
         case 7:
            linkMode = 0;
            return;
         case 8:
            linkMode = 0;
            break;
         default:
            break;
      }
   }
    public int cursor;
    public static String levelLabel;
    public static int lastLevelBlock;

    // Menu metrics
    public static int contentHeight;
    // Scroll bar thumb length, -1 when the whole list fits
    public static int scrollThumbLength;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int focusY;
    public static int levelSelection;

    // Slideshow
    public static int slideTimer;
    public static int slideState;

    // Save data
    public static int currentSong;
    public static byte gunTaken;
    public static Image hintImage;

    // Frame data
    public static byte[] frameData;
    public int prevFocus;
    private int keyBuffer;
    private int[] codes;
    private int codeCount;

    private static String readString(InputStream stream, int length) throws IOException
    {
        byte[] bytes = new byte[length <= 0 ? stream.read() : length];
        int totalBytesRead = 0;
        for (int bytesRead = 0; totalBytesRead != bytes.length && bytesRead != -1; totalBytesRead += bytesRead) {
            bytesRead = stream.read(bytes, totalBytesRead, bytes.length - totalBytesRead);
        }
        return new String(bytes, "ISO8859_1");
    }

    private static int randomInt(int seed) {
        int x = MainMidlet.nextRandom(seed);
        return x;
    }

    private static void seedRandom(int x) {
        MainMidlet.setSeed((long) x);
    }

    private static int getMenuItemHeight(int id) {
        int height = 0;
        if (stringTable[id + 3] != null)
            height = stringTable[id + 3].length * lineHeight;
        return height;
    }

    private void layoutMenu(boolean flag) {
        scrollThumbLength = -1;
        // Second pass wraps again with room left for the scroll bar
        for (int y2 = 0; y2 < 2; y2++) {
            contentHeight = 6;
            int y = 0;
            for (int index = 4; y < commandTable[2]; index += 4) {
                int itemId = commandTable[index + 0];
                String text = null;
                if (itemId >= 0)
                    text = getString(itemId);
                else if (itemId == -1000) {
                    formatTime(levelTime);
                    text = new String(charBuffer);
                } else {
                    if (itemId == -1001)
                        text = getString(newRecord ? 401 : 400);
                    else if (itemId == -3000)
                        text = (getString(345 + cursor));
                    else if (itemId == -4000)
                        text = links[0];
                    else if (itemId == -4001)
                        text = links[1];
                    else if (itemId == -4005)
                        text = getString(440 + slideIndex + 1);
                }
                // Bit 0x4000000 appends a state label read from midlet.getStateValue, with bits 8
                // to 15 as its argument; a value of 0 picks string 326.
                if ((commandTable[index + 3] & 0x4000000) > 0)
                    text += ": " + (getString(midlet.getStateValue((commandTable[index + 3] & 0xff00) >> 8) == 0 ? 326 : 325));
                if (itemId == -2000)
                    contentHeight += endingImage.getHeight() + 6;
                else if (itemId == -5000)
                    contentHeight += slideImages[0].getHeight() + 6;
                else if (y2 == 0) {
                    wrapText(text, y + 3, 318);
                    contentHeight += getMenuItemHeight(y) + 6;
                    if (contentHeight > 113)
                        scrollThumbLength = 0;
                } else {
                    wrapText(text, y + 3, 318 - (scrollThumbLength != -1 ? 20 : 0));
                    contentHeight += getMenuItemHeight(y) + 6;
                }
                y++;
            }
        }
        if (contentHeight > 113)
            scrollThumbLength = (6216 / contentHeight * 3 >> 2) + 45;
        else
            scrollThumbLength = -1;
        if (currentScreen == 276)
            scrollOffset = 0;
        if (flag) {
            if (currentScreen != 404) {
                if (currentScreen == 316) {
                    prevFocus = focusedItem = freshProfile ? 1 : 0;
                    freshProfile = false;
                } else
                    focusedItem = prevFocus = 0;
                if (commandTable[6] == 0)
                    scrollTarget = (focusedItem + 1) * (lineHeight + 6);
                else
                    scrollTarget = 0;
                scrollOffset = scrollTarget;
            }
            scrollStep = 16;
            animPhase = 0;
            lastLevelBlock = -1;
        }
    }

    private int updateScroll(long time, int y, long held, long pressed) {
        if ((commandTable[1] & 255) == 6) {
            if (scrollStep == 0 && levelSelectionTarget == levelSelection) {
                if (levelSelection != 0 && (held & 0x10010) != 0L) {
                    levelSelectionTarget -= 256;
                } else if (levelSelection != 3584 && (held & 0x20040) != 0L) {
                    levelSelectionTarget += 256;
                }
            } else if (scrollStep != 0 && pressed != 0L) {
                levelSelection = levelSelectionTarget;
            }
            if (levelSelectionTarget != levelSelection) {
                levelSelection += levelSelectionTarget > levelSelection ? 64 : -64;
            } else {
                scrollStep = 0;
            }
            updateStatusText();
        } else if ((commandTable[1] & 255) == 7) {
            // Card screens hand keys to itemMenuInput and keep both slides stopped.
            itemMenuInput(pressed);
            animPhase = 0;
            scrollStep = 0;
        } else if ((commandTable[1] & 255) == 8) {
            // Switches to screen 464 once endingImage is set.
            if (endingImage != null) {
                requestScreen(464);
            }
        } else {
            if (slideState != -1) {
                slideTimer++;
            } else if (randomInt(64) == 32) {
                slideState = 1;
                slideTimer = 0;
            }
            if (scrollStep != 0) {
                scrollStep -= 2;
            } else if (animPhase != 0) {
                if ((animPhase += 2) == 16) {
                    showScreen(deferredScreen);
                    layoutMenu(true);
                }
            } else {
                int direction;
                if ((direction = ((held & 262148) != 0 ? -1 : 0) + ((held & 0x80100) != 0 ? 1 : 0)) != 0) {
                    int found = 0;
                    if (contentHeight < 111 || focusedItem != -1 && scrollOffset >= focusY - 16 && scrollOffset <= focusY + getMenuItemHeight(focusedItem) + 22) {
                        // Look for the next selectable item within reach
                        int itemY = focusY;
                        int idx = focusedItem;
                        while (idx >= 0 && idx < commandTable[2] && found == 0 && itemY > focusY - 120 && itemY < focusY + 120) {
                            itemY += direction == -1 ? -getMenuItemHeight(idx) : getMenuItemHeight(idx);
                            if ((idx += direction) >= 0 && idx < commandTable[2] && found == 0 && itemY > focusY - 120 && itemY < focusY + 120)
                                found = commandTable[4 + idx * 4 + 2] == 0 && itemY != focusY ? 1 : 0;
                        }
                        if (found != 0)
                            scrollTarget = itemY;
                    }
                    if (found == 0)
                        scrollTarget = scrollOffset + direction * 12;
                }
                if (contentHeight > 111) {
                    if (scrollTarget > scrollOffset) {
                        if (scrollTarget > scrollOffset + 12)
                            scrollOffset += 12;
                        else
                            scrollOffset = scrollTarget;
                    } else if (scrollTarget < scrollOffset) {
                        if (scrollTarget < scrollOffset - 12)
                            scrollOffset -= 12;
                        else
                            scrollOffset = scrollTarget;
                    }
                } else if (scrollTarget != scrollOffset) {
                    scrollOffset = scrollTarget;
                    resetInput();
                }
            }
        }
        return -1;
    }

    private void updateStatusText() {
        if (lastLevelBlock != levelSelection + 128 >> 8) {
            lastLevelBlock = levelSelection + 128 >> 8;
            if (bestTimes[lastLevelBlock] == 0)
                levelLabel = getString(409) + " " + getString(410);
            else {
                formatTime(bestTimes[lastLevelBlock]);
                levelLabel = getString(409) + " " + new String(charBuffer);
            }
        }
    }

    private void paintScreen(Graphics g) {
        int listHeight = 111;
        int textShift = scrollThumbLength != -1 ? 20 : 0;
        int barInset = 0;
        if ((commandTable[1] & 255) == 7) {
            g.setColor(-8101813);
            g.fillRect(0, 0, 320, 240);
            drawInventoryPanel(g, false);
        } else if ((commandTable[1] & 255) == 6) {
            // Level select map
            g.setColor(-8101813);
            g.fillRect(0, 0, 320, 240);
            int textArea = (lineHeight << 1) + 4;
            int level = levelSelection + 128 >> 8;
            // levelNodes has 6 bytes per level. Bytes 0 and 1 are the marker position scaled from
            // 0-255, so x 255 gives (282 * 255 >> 8) + 4 = 284.
            int markerX = (282 * (levelNodes[level * 6] & 255) >> 8) + 4;
            int markerY = (316 * (levelNodes[level * 6 + 1] & 255) >> 8) + 12;
            int mapHeight = 200 - textArea;
            int mapTop;
            if (levelSelection == levelSelectionTarget) {
                mapTop = markerY - (mapHeight >> 1);
            } else {
                int fromLevel = levelSelection >> 8;
                int fromY = (316 * (levelNodes[fromLevel * 6 + 1] & 255) >> 8) + 12;
                mapTop = fromY + (((316 * (levelNodes[fromLevel * 6 + 7] & 255) >> 8) + 12 - fromY) * (levelSelection & 255) >> 8) - (mapHeight >> 1);
            }
            if (mapTop < 0) {
                mapTop = 0;
            } else if (mapTop > 340 - mapHeight) {
                mapTop = 340 - mapHeight;
            }
            setClipRect(g, 15 - (mapBorderImage.getWidth() >> 1), 18, 290 + mapBorderImage.getWidth(), mapHeight + 4 + textArea);
            for (int tileY = 18; tileY < 18 + mapHeight + 4 + textArea + mapBorderImage.getHeight(); tileY += mapBorderImage.getHeight()) {
                g.drawImage(mapBorderImage, 15 - (mapBorderImage.getWidth() >> 1), tileY, 20);
                g.drawImage(mapBorderImage, 305 + (mapBorderImage.getWidth() >> 1), tileY, 24);
            }
            setClipRect(g, 15, 18, 290, mapHeight);
            g.drawImage(backdrop, 15, 18 - mapTop, 20);
            int boxWidth = measureText("18") + 4;
            int boxHeight = lineHeight + 4;
            int pulse;
            if ((pulse = animFrame & 7) > 4)
                pulse = 8 - pulse;
            g.setColor(4144959 * pulse);
            g.drawRect(15 + markerX - (boxWidth >> 1) - 1, 17 - mapTop + markerY - (boxHeight >> 1), boxWidth + 2, boxHeight + 2);
            setClipRect(g, 0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(15, 18 + mapHeight, 290, 240 - (18 + mapHeight + 16 + 2));
            g.setColor(2236962);
            g.drawLine(12, 22 + mapHeight, 320 - 12, 22 + mapHeight);
            g.setColor(11184810);
            if (timeTrialMode) {
                int textY = 22 + mapHeight + 2;
                drawTextAt(g, getString(380 + level), 160, textY, 17);
                textY += lineHeight;
                if (level <= maxLevel) {
                    drawTextAt(g, levelLabel, 160, textY, 17);
                } else {
                    drawTextAt(g, getString(378), 160, textY, 17);
                }
            } else if (level <= maxLevel) {
                drawTextAt(g, getString(380 + level), 160, 22 + mapHeight + 2, 17);
            } else {
                int textY = 22 + mapHeight + 2;
                drawTextAt(g, getString(380 + level), 160, textY, 17);
                textY += lineHeight;
                drawTextAt(g, getString(378), 160, textY, 17);
            }
            int phase = (animFrame & 3) - 2;
            int wobble = phase < 0 ? -phase : phase;
            int arrowY = 22 + mapHeight + (200 - mapHeight >> 1);
            if (level > 0) {
                setClipRect(g, wobble + 21, arrowY, arrowImage.getWidth() >> 1, arrowImage.getHeight());
                g.drawImage(arrowImage, wobble + 21, arrowY, 20);
            }
            if (level < 14) {
                setClipRect(g, 299 - (arrowImage.getWidth() >> 1) - wobble, arrowY, arrowImage.getWidth() >> 1, arrowImage.getHeight());
                g.drawImage(arrowImage, 299 - arrowImage.getWidth() - wobble, arrowY, 20);
            }
            setClipRect(g, 0, 0, 320, 240);
            g.setColor(-1);
            drawTextAt(g, getString(377), 160, 16, 33);
        } else {
            if (scrollOffset < 0)
                scrollOffset = 0;
            else if (scrollOffset >= contentHeight)
                scrollOffset = contentHeight - 1;
            int listTop;
            if (contentHeight > 113) {
                barInset = 1;
                listHeight = 109;
                int overflow = contentHeight - 109;
                int shift;
                if ((shift = scrollOffset * overflow / (contentHeight - lineHeight - 15)) > overflow) {
                    shift = overflow;
                }
                listTop = 82 - shift;
            } else {
                listTop = 81 + (111 - contentHeight >> 1);
            }
            // Background tiles, 7 x 5 cells of 48 pixels
            int tile = 0, tileY = 0;
            for (int row = 0; row < 5; row++) {
                int tileX = 0;
                for (int col = 0; col < 7; col++) {
                    setClipRect(g, tileX, tileY, 48, 48);
                    // Each menuTiles byte picks an image with its high nibble and a 48 px cell
                    // within it: bits 0-1 give the column, bits 2-3 the row. The 7 x 5 cells cover
                    // 336 x 240.
                    g.drawImage(images[menuTiles[tile] >> 4], tileX - (menuTiles[tile] & 3) * 48, tileY - ((menuTiles[tile] & 12) >> 2) * 48, 20);
                    tile++;
                    tileX += 48;
                }
                tileY += 48;
            }
            setClipRect(g, 0, 81 + barInset, 320, listHeight);
            int side = -1;
            focusedItem = -1;
            int itemTop = 6;
            int item = 0;
            int index = 4;
            int lineY = 6;
            while (item < commandTable[2]) {
                int slide = 0;
                if (scrollStep != 0)
                    slide = (lineY + listTop - 81) * 320 / 111 - ((8 - scrollStep) * 320 >> 3);
                else if (animPhase != 0)
                    slide = (192 - lineY - listTop) * 320 / 111 - ((8 - animPhase) * 320 >> 3);
                if (slide < 0)
                    slide = 0;
                int offsetX = slide * side;
                side = -side;
                int itemId = commandTable[index + 0];
                g.setColor(-16777216);
                int itemX = textShift + offsetX + (320 - (scrollThumbLength != -1 ? 60 : 0) >> 1);
                int itemY = lineY + listTop;
                if (commandTable[index + 2] == 2) {
                    if (commandTable[index + 0] == -2000) {
                        g.drawImage(endingImage, itemX, itemY, 17);
                        lineY += endingImage.getHeight() + 6;
                    } else if (commandTable[index + 0] == -5000 && slideIndex >= 0) {
                        g.drawImage(slideImages[slideIndex], itemX, itemY, 17);
                        lineY += slideImages[slideIndex].getHeight() + 6;
                    }
                } else {
                    if (isMenuItemVisible(itemId)) {
                        for (int line = 0; line < stringTable[item + 3].length; line++) {
                            if (commandTable[index + 2] == 0 && item == prevFocus)
                                for (int stripX = 0; stripX < 320; stripX += separatorTile.getWidth()) {
                                    g.drawImage(separatorTile, stripX, lineY + listTop + (lineHeight - separatorTile.getHeight() >> 1) + 1, 20);
                                }
                            if (lineY + listTop > 81 + barInset - lineHeight - 1 && lineY + listTop < 81 + barInset + listHeight + 1)
                                drawTextAt(g, stringTable[item + 3][line], itemX, lineY + listTop, 17);
                            measureText(stringTable[item + 3][line]);
                            lineY += lineHeight;
                            itemTop += lineHeight;
                        }
                        lineY += 6;
                    }
                }
                if (scrollOffset >= itemTop || focusedItem == -1) {
                    focusedItem = item;
                    focusY = itemTop;
                }
                item++;
                index += 4;
            }
            if (scrollThumbLength != -1) {
                // Scroll bar
                g.setColor(-16777216);
                int slideX = (scrollStep + animPhase) * 20 >> 4;
                int width = scrollThumbImage.getWidth();
                g.setColor(-9218029);
                g.fillRect(300 + slideX + (width - (width >> 3) >> 1), 81 + barInset, width >> 2, 109 - barInset);
                g.setColor(-1);
                g.drawRect(300 + slideX + (width - (width >> 3) >> 1), 81 + barInset, width >> 2, 109 - barInset);
                int travel = listHeight - 4 - 4 - scrollThumbLength;
                int thumbY;
                if ((thumbY = scrollOffset * travel / (contentHeight - lineHeight - 12 - 3)) > travel) {
                    thumbY = travel;
                }
                Image thumb = scrollThumbImage;
                int thumbWidth = thumb.getWidth();
                int thumbImageHeight = thumb.getHeight();
                int capHeight = thumbImageHeight / 3;
                // The thumb image is cut in thirds: a top cap, a bottom cap and a middle third
                // tiled to fill scrollThumbLength pixels.
                setClipRect(g, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY, thumbWidth, capHeight);
                g.drawImage(thumb, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY, 20);
                setClipRect(g, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY + scrollThumbLength - capHeight, thumbWidth, capHeight);
                g.drawImage(thumb, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY + scrollThumbLength - thumbImageHeight, 20);
                int middleY = 81 + barInset + 4 + thumbY + capHeight;
                for (int dy = 0; dy < scrollThumbLength - (capHeight << 1); dy += capHeight) {
                    setClipRect(g, 320 - thumbWidth + slideX, middleY + dy, thumbWidth, capHeight);
                    g.drawImage(thumb, 320 - thumbWidth + slideX, middleY + dy - capHeight, 20);
                }
            }
            if (headerImage != null) {
                setClipRect(g, 0, 0, 320, 240);
                g.drawImage(headerImage, 320 - headerImage.getWidth() >> 1, 4, 20);
            }
            int frame;
            int speed;
            if ((slideState & 1) == 0) {
                frame = (slideState > 1 ? 12 : 10) + 1;
                speed = 128;
            } else {
                frame = (slideState > 1 ? 16 : 14) + 1;
                speed = 256;
            }
            int spriteX = 320 - slideTimer - ((slideTimer >> 1) * speed * 48 >> 8) / 5;
            byte spriteWidth = frameData[(frame >> 1) * 6 + 4];
            byte spriteHeight = frameData[(frame >> 1) * 6 + 5];
            setClipRect(g, spriteX, 192 - spriteHeight, spriteWidth, spriteHeight);
            drawAnimFrame(g, frame, slideTimer, spriteX, 192 - spriteHeight, spriteWidth, spriteHeight);
            if (spriteX < -spriteWidth) {
                slideState = -1;
            }
        }
        setClipRect(g, 0, 0, 320, 240);
        if (debugMode) {
            String[] names = { "0_nothing", "1_text", "2_link", "3_slideshow_text", "4_slideshow_link", "5_link_only", "6_slideshow_text_only", "7_slideshow_link_only",
                    "8_slideshow_link_or_link_only", };
            drawTextAt(g, "BR NO - SS YES", 2, 2, 20);
            drawTextAt(g, cycledState == -1 ? "off" : names[cycledState], 2, 2 + lineHeight, 20);
            drawTextAt(g, linkMode == -1 ? "off" : names[linkMode], 2, 2 + (lineHeight << 1), 20);
        }
    }

    private void saveSettings() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Record layout, read back in the same order by loadSettings: version byte 2, song,
            // maxLevel, then for 14 levels a 16-bit health and an int best time, the 15th best
            // time, gunTaken, 14 weapon bytes, 14 shot bytes, 448 inventory bytes and takenItems.
            out.writeByte(2);
            out.writeByte(currentSong);
            out.write(maxLevel);
            for (int i = 0; i < 14; i++) {
                out.write(levelHealth[i] >> 8);
                out.write(levelHealth[i]);
                out.writeInt(bestTimes[i]);
            }
            out.writeInt(bestTimes[14]);
            out.writeByte(gunTaken);
            out.write(levelWeapons, 0, 14);
            out.write(levelShots, 0, 14);
            out.write(levelInventories, 0, 448);
            out.write(takenItems);
        } catch (Exception e) {
        }
        midlet.setRecord(0, bytes.toByteArray(), true);
    }

    private void loadSettings() {
        byte[] data = midlet.getRecord(0);
        boolean valid = false;
        if (data != null) {
            try {
                DataInputStream in;
                if ((in = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 2) {
                    currentSong = in.readByte();
                    maxLevel = (byte) in.read();
                    for (int i = 0; i < 14; i++) {
                        levelHealth[i] = (short) ((in.read() & 0xFF) << 8 | in.read() & 0xFF);
                        bestTimes[i] = in.readInt();
                    }
                    bestTimes[14] = in.readInt();
                    gunTaken = in.readByte();
                    in.read(levelWeapons);
                    in.read(levelShots);
                    in.read(levelInventories);
                    in.read(takenItems);
                    valid = true;
                }
            } catch (Exception e) {
            }
        }
        if (!valid) {
            resetSettings();
            currentSong = -1;
        }
    }

    private void resetSettings() {
        takenItems[0] = 3;
        for (int i = 0; i < levelInventories.length; i++) {
            levelInventories[i] = -1;
        }
        for (int i = 0; i < 14; i++) {
            levelHealth[i] = -1;
            levelWeapons[i] = -1;
            levelShots[i] = -1;
            bestTimes[i] = 0;
        }
        bestTimes[14] = 0;
        gunTaken = 0;
        maxLevel = 0;
        freshProfile = true;
    }

    private boolean requestPauseMenu() {
        pendingAction = true;
        resetInput();
        return true;
    }

    public final void keyPressed(int keyCode)
    {
        int digit = 0;
        switch (keyCode) {
            case '0':
                digit = 0;
                break;
            case '1':
                digit = 1;
                break;
            case '2':
                digit = 2;
                break;
            case '3':
                digit = 3;
                break;
            case '4':
                digit = 4;
                break;
            case '5':
                digit = 5;
                break;
            case '6':
                digit = 6;
                break;
            case '7':
                digit = 7;
                break;
            case '8':
                digit = 8;
                break;
            case '9':
                digit = 9;
                break;
            case '*':
                digit = 10;
                break;
            case '#':
                digit = 11;
                break;
            default:
                keyBuffer = 0;
        }
        // Keypad codes are collected four bits per key
        keyBuffer = keyBuffer << 4 | digit;
        int code = keyBuffer & -1;
        for (int i = 0; i < codeCount; i++) {
            if (codes[i] == code) {
                cheatFlags |= 1 << i;
                keyBuffer = 0;
                break;
            }
        }
        int bits = mapKeyBits(keyCode);
        pressedKeys |= (long) bits;
        heldKeys |= (long) bits;
        releasedKeys &= (long) ~bits;
    }

    public final void keyReleased(int keyCode)
    {
        this.releasedKeys |= (long) mapKeyBits(keyCode);
    }

    private void returnToScreen(int index)
    {
        setStateScreen(index);
        shutdown();
    }

    private void prepareLevel()
    {
        loadResources(2);
        loadLevel();
        updateCamera();
    }

   public boolean workerPending;
   public static int[] primarySlots;
   public static int[] secondarySlots;
   public static int[] effectIds;
   public static Image[] tileImages;
   public static Image[] itemImages;
   public static Image[] objectImages;
   public static Image cloudImage;
   public static Image imgHp;
   public static Image iconImage;
   public static Image muzzleFlashImage;
   public static SpriteFrame[] layers;
   public static short[] tileFlags;
   public static int[] levelTextBase;
   public static int[] levelScripts;
   public static int[] flagRecords;
   public static byte[] guardStats;
   public static byte[] reductionRules;
   public static boolean transitionRequested;
   public static boolean ducking;
   public static int animState;
   public static int playerLocalX;
   public static int playerLocalY;
   public static int playerLayer;
   public static int chooserObject;
   public static int interactionHint;
   public static boolean upHeld;
   public static boolean downHeld;
   public static boolean leftHeld;
   public static boolean rightHeld;
   public static boolean fireHeld;
   public static boolean crouchPressed;
   public static boolean freshPress;
   public static byte[] doorRecords;
   public static byte[] eventScripts;
   public static byte[] runScript;
   public static short[] scriptOffsets;
   public static int[] itemRecords;
   public static int[] objectRecords;
   public static int[] guardRecords;
   public static byte[][] objectConditions;
   public static byte[] triggers;
   public static short[] scriptTimers;
   public static boolean dialogsDisabled;
   public static boolean exitShown;
   public static boolean chooserOpen;
   public static int requiredItems;
   public static int score;
   public static int bonusCount;
   public static int panX;
   public static int panY;
   public static int panTimer;
   public static ScrollPanel messagePanel;
   public static ScrollPanel titlePanel;
   public static ScrollPanel descPanel;
   public static boolean panelVisible;
   public static int panelTimer;
   public int layerCount;
   public int scriptPos;
   public byte[] script;
   public static Image cornerBottomLeft;
   public static Image cornerTopRight;
   public static Image arrowIcon;
   public static Image cornerBottomRight;
   public static Image cornerTopLeft;
   public static Image tabImage;

   private void playSound(int soundId)
   {
      playSound(0, soundId, 1, false);
   }

   private static Image loadImage(int imageId)
   {
      Image image = null;

      try
      {
         if (imageId != -1)
         {
            image = MainMidlet.loadImage(imageId);
         }
      }
      catch (IOException e)
      {
      }

      return image;
   }

   private void loadResources(int stage)
   {
      if (stage == 1)
      {
         int[] ids = MainMidlet.readIntArray(37);
         primarySlots = new int[ids.length];

         for (int i = 0; i < ids.length; ++i)
         {
            primarySlots[i] = loadImageSlot(ids[i]);
         }

         int[] ids1 = MainMidlet.readIntArray(38);
         secondarySlots = new int[ids1.length];

         for (int i = 0; i < ids1.length; ++i)
         {
            secondarySlots[i] = loadImageSlot(ids1[i]);
         }

         frameData = MainMidlet.readResourceBytes(39);
      }

      if (stage == 2)
      {
         int[] ids = MainMidlet.readIntArray(45);
         effectIds = new int[ids.length];

         for (int i = 0; i < ids.length; ++i)
         {
            if (ids[i] != 0)
            {
               effectIds[i] = loadImageSlot(ids[i]);
            }
         }
      }

      int[] commonIds = MainMidlet.readIntArray(55);
      if (tileImages == null)
      {
         tileImages = new Image[commonIds.length];
      }

      for (int i = 0; i < commonIds.length; ++i)
      {
         if (commonIds[i] != -1 && tileImages[i] == null)
         {
            tileImages[i] = loadImage(commonIds[i]);
         }
      }

      if (stage == 2)
      {
         guardStats = MainMidlet.readResourceBytes(46);
      }

      if (stage == 2)
      {
         tileFlags = MainMidlet.readShortArray(56);
         levelTextBase = MainMidlet.readIntArray(103);
         levelScripts = MainMidlet.readIntArray(168);
         flagRecords = MainMidlet.readIntArray(170);
         reductionRules = MainMidlet.readResourceBytes(171);
         levelTimeLimits = MainMidlet.readIntArray(104);
      }

      if (stage == 1)
      {
         int[] numberIds = MainMidlet.readIntArray(102);
         itemImages = new Image[11];

         for (int i = 0; i < 11; ++i)
         {
            // consecutive equal ids share one image
            if (i != 0 && numberIds[i] == numberIds[i - 1])
            {
               itemImages[i] = itemImages[i - 1];
            }
            else if (numberIds[i] != 0)
            {
               itemImages[i] = loadImage(numberIds[i]);
            }
         }
      }

      if (stage == 2)
      {
         objectImages = new Image[15];

         for (int i = 0; i < 15; ++i)
         {
            // flagRecords holds pairs of image id and flag bits; only positive ids are loaded.
            if (flagRecords[i * 2] > 0)
            {
               objectImages[i] = loadImage(flagRecords[i * 2]);
            }
         }
      }

      if (stage == 2)
      {
         backgroundImage = loadImage(66);
         cloudImage = loadImage(67);
         muzzleFlashImage = loadImage(77);
         frameImage = loadImage(78);
         imgHp = loadImage(79);
         iconImage = loadImage(75);
         cornerTopLeft = loadImage(69);
         cornerBottomLeft = loadImage(71);
         cornerTopRight = loadImage(70);
         arrowIcon = loadImage(73);
         cornerBottomRight = loadImage(72);
         tabImage = loadImage(74);
         hintImage = loadImage(76);
      }
   }

   private void releaseLevelResources()
   {
      if (effectIds != null)
      {
         for (int i = 0; i < effectIds.length; ++i)
         {
            clearImageSlot(effectIds[i]);
         }
      }

      objectImages = null;
      backgroundImage = null;
      cloudImage = null;
      muzzleFlashImage = null;
      imgHp = null;
      iconImage = null;
      cornerTopLeft = null;
      cornerBottomLeft = null;
      cornerTopRight = null;
      arrowIcon = null;
      cornerBottomRight = null;
      tabImage = null;
      guardStats = null;
      tileFlags = null;
      levelTextBase = null;
      levelScripts = null;
      flagRecords = null;
      reductionRules = null;
   }

   private void executeScriptCommand()
   {
      switch (readUnsignedByte())
      {
         case 5:
         {
            int index = readUnsignedByte();
            int cols = readUnsignedByte();
            int rows = readUnsignedByte();
            byte[] layer1;
            byte[] layer2;
            byte[] layer3;
            // A nonzero index takes three inline layers of cols * rows bytes each from the script.
            // Index 0 takes the three packed layers of world from resource 169.
            if (index != 0)
            {
               layer1 = new byte[cols * rows];
               layer2 = new byte[cols * rows];
               layer3 = new byte[cols * rows];

               for (int i = 0; i < cols * rows; ++i)
               {
                  layer1[i] = (byte)readByte();
               }

               for (int i = 0; i < cols * rows; ++i)
               {
                  layer2[i] = (byte)readByte();
               }

               for (int i = 0; i < cols * rows; ++i)
               {
                  layer3[i] = (byte)readByte();
               }
            }
            else
            {
               int[] mapIds = MainMidlet.readIntArray(169);

               // run-length packed: codes above 127 repeat a value, others are a single value plus one
               layer1 = new byte[cols * rows];
               byte[] packed1 = MainMidlet.readResourceBytes(mapIds[world * 3]);
               int src1 = 0;
               int dst1 = 0;
               while (src1 < packed1.length)
               {
                  byte code = packed1[src1++];
                  if ((code & 0xff) > 127)
                  {
                     byte value = (byte)(code + 127);
                     int count = (packed1[src1++] & 0xff) + 1;
                     while (count-- != 0)
                     {
                        layer1[dst1++] = value;
                     }
                     continue;
                  }
                  layer1[dst1++] = (byte)(code - 1);
               }

               layer2 = new byte[cols * rows];
               byte[] packed2 = MainMidlet.readResourceBytes(mapIds[world * 3 + 1]);
               int src2 = 0;
               int dst2 = 0;
               while (src2 < packed2.length)
               {
                  byte code = packed2[src2++];
                  if ((code & 0xff) > 127)
                  {
                     byte value = (byte)(code + 127);
                     int count = (packed2[src2++] & 0xff) + 1;
                     while (count-- != 0)
                     {
                        layer2[dst2++] = value;
                     }
                     continue;
                  }
                  layer2[dst2++] = (byte)(code - 1);
               }

               layer3 = new byte[cols * rows];
               byte[] packed3 = MainMidlet.readResourceBytes(mapIds[world * 3 + 2]);
               int src3 = 0;
               int dst3 = 0;
               while (src3 < packed3.length)
               {
                  byte code = packed3[src3++];
                  if ((code & 0xff) > 127)
                  {
                     byte value = (byte)(code + 127);
                     int count = (packed3[src3++] & 0xff) + 1;
                     while (count-- != 0)
                     {
                        layer3[dst3++] = value;
                     }
                     continue;
                  }
                  layer3[dst3++] = (byte)(code - 1);
               }

               if (layers == null)
               {
                  int total = this.layerCount;

                  for (int i = 0; i < layer1.length; ++i)
                  {
                     if (layer1[i] != -1 && (tileFlags[layer1[i]] & 2) != 0)
                     {
                        ++total;
                     }
                  }

                  layers = new SpriteFrame[total];
                  if (total != this.layerCount)
                  {
                     // tiles flagged 2 become single-tile frames of their own
                     int next = this.layerCount;
                     byte[] singleTile = new byte[1];
                     byte[] emptyTile = {-1};

                     for (int i = 0; i < layer1.length; ++i)
                     {
                        if (layer1[i] != -1 && (tileFlags[layer1[i]] & 2) != 0)
                        {
                           singleTile[0] = layer1[i];
                           layers[next++] = new SpriteFrame(i % cols << 8, i / cols << 8, 1, 1, singleTile, emptyTile, emptyTile);
                           layer1[i] = -1;
                        }
                     }
                  }
               }
            }

            // Reseeding with the level number before the substitutions ties them to world,
            // so reloading a level gives the same variant tiles.
            MainMidlet.setSeed((long)world);

            for (int i = 0; i < cols * rows; ++i)
            {
               if (layer1[i] == 17 && MainMidlet.nextRandom(8) == 0)
               {
                  layer1[i] = (byte)(23 + MainMidlet.nextRandom(5));
               }

               if (layer2[i] == 28 && MainMidlet.nextRandom(16) == 0)
               {
                  layer2[i] = (byte)(38 + MainMidlet.nextRandom(5));
               }
            }

            // layers must already exist here, so an index-0 layout has to come before any
            // other layout command.
            layers[index] = new SpriteFrame(readShort(), readShort(), cols, rows, layer1, layer2, layer3);
            // A -1 byte ends the command. Any other byte is the high byte of clipLeft and is
            // pushed back before the four clip values are read.
            if (readByte() != -1)
            {
               --scriptPos;
               layers[index].clipLeft = readShort();
               layers[index].clipTop = readShort();
               layers[index].clipRight = readShort();
               layers[index].clipBottom = readShort();
               return;
            }
            break;
         }
         case 11:
            playerLayer = readUnsignedByte();
            playerLocalX = readShort();
            playerLocalY = readShort();
            animState = 1 - (readByte() + 1 >> 1);
            velocityX = 0;
            velocityY = 0;
            cameraX = -10000;
            return;
         case 12:
            playerHealth += (readByte() << 10) / 100;
            if (playerHealth < 1)
            {
               playerHealth = 1;
               return;
            }
            if (playerHealth > 1024)
            {
               playerHealth = 1024;
               return;
            }
            break;
         case 13:
            weaponItem = -1;
            shotsLeft = 0;

            for (int i = 0; i < 32; ++i)
            {
               inventory[i] = -1;
            }
            break;
         case 15:
         {
            byte item = (byte)readUnsignedByte();

            for (int i = 0; i < 32; ++i)
            {
               if (inventory[i] == item)
               {
                  inventory[i] = -1;
                  i = 32;
               }
            }
            break;
         }
         case 16:
         {
            int index = readUnsignedByte();
            itemRecords[index * 4] = readByte();
            itemRecords[index * 4 + 1] = readUnsignedByte();
            itemRecords[index * 4 + 2] = readShort();
            itemRecords[index * 4 + 3] = readShort();
            return;
         }
         case 17:
         {
            int index = readUnsignedByte();
            objectRecords[index * 8] = readByte();
            objectRecords[index * 8 + 1] = readUnsignedByte();
            objectRecords[index * 8 + 2] = readShort();
            objectRecords[index * 8 + 3] = readShort();
            objectRecords[index * 8 + 4] = readByte();
            objectRecords[index * 8 + 5] = readByte();
            return;
         }
         case 18:
         {
            int index = readUnsignedByte();
            int length = readUnsignedByte();
            objectConditions[index << 1] = new byte[length + 1];
            objectConditions[index << 1][0] = (byte)length;

            for (int i = 0; i < length; ++i)
            {
               objectConditions[index << 1][i + 1] = (byte)readUnsignedByte();
            }

            int length1 = readUnsignedByte();
            objectConditions[(index << 1) + 1] = new byte[length1 + 1];
            objectConditions[(index << 1) + 1][0] = (byte)length1;

            for (int i = 0; i < length1; ++i)
            {
               objectConditions[(index << 1) + 1][i + 1] = (byte)readUnsignedByte();
            }
            break;
         }
         case 19:
            requiredItems = readByte();
            return;
         case 22:
            if (!dialogsDisabled)
            {
               messagePanel = new ScrollPanel(this);
               messagePanel.initFromResource(levelTextBase[world] + readUnsignedByte(), 0, 3, 256);
               resetInput();
               return;
            }
            break;
         case 23:
            upHeld = false;
            downHeld = false;
            leftHeld = false;
            rightHeld = false;
            fireHeld = false;
            crouchPressed = false;
            resetInput();
            return;
         case 24:
            if (!dialogsDisabled)
            {
               messagePanel = new ScrollPanel(this);
               messagePanel.initFromResource(levelTextBase[world] + readUnsignedByte(), 0, 2, 288);
               resetInput();
               return;
            }
            break;
         case 25:
            scriptTimers[readUnsignedByte()] = (short)readUnsignedShort();
            return;
         case 26:
         {
            int index = readUnsignedByte();
            int length;
            if ((length = readUnsignedByte()) != 0)
            {
               layers[index].pathFrame = 0;
               layers[index].path = new byte[length];

               for (int i = 0; i < length; ++i)
               {
                  layers[index].path[i] = (byte)readUnsignedByte();
               }
            }

            layers[index].moving = readUnsignedByte() == 1;
            return;
         }
         case 27:
            panX = readUnsignedShort();
            panY = readUnsignedShort();
            panTimer = readUnsignedByte();
            return;
         case 28:
         {
            int index = readUnsignedByte();
            int state = readUnsignedByte();
            if ((flagRecords[objectRecords[index * 8] * 2 + 1] & 0x280) != 0)
            {
               int direction;
               if ((direction = objectRecords[index * 8 + 4]) > 6)
               {
                  direction = 12 - direction;
               }

               objectRecords[index * 8 + 4] = state == 1 ? direction : 12 - direction;
               return;
            }

            if ((flagRecords[objectRecords[index * 8] * 2 + 1] & 0x3000) != 0)
            {
               objectRecords[index * 8 + 4] = (byte)state;
               return;
            }

            if (objectRecords[index * 8 + 6] != state)
            {
               objectRecords[index * 8 + 6] = state;
               if (objectRecords[index * 8 + 5] != -1)
               {
                  triggers[objectRecords[index * 8 + 5]] = (byte)state;
                  triggerScripts(2, objectRecords[index * 8 + 5]);
                  return;
               }

               if ((flagRecords[objectRecords[index * 8] * 2 + 1] & 0x820) != 0)
               {
                  objectRecords[index * 8 + 4] = -1;
                  return;
               }
            }
            break;
         }
         case 29:
         {
            int index = readUnsignedByte();
            guardRecords[index * 9] = readByte();
            guardRecords[index * 9 + 1] = readUnsignedByte();
            guardRecords[index * 9 + 2] = readShort();
            guardRecords[index * 9 + 3] = readShort();
            guardRecords[index * 9 + 4] = readByte();
            // guardStats holds 7 bytes per guard type; this copies the first byte of the type's
            // entry.
            guardRecords[index * 9 + 5] = guardStats[guardRecords[index * 9] * 7];
            return;
         }
         case 30:
         {
            int index = readUnsignedByte();
            int mover = readByte();
            layers[index].crumbleTimer = 1;
            layers[index].linkedItem = (byte)mover;
            if (mover != -1)
            {
               itemRecords[mover * 4] = 4;
               itemRecords[mover * 4 + 1] = index;
               itemRecords[mover * 4 + 2] = playerLocalX < layers[index].x ? 0 : 256;
               itemRecords[mover * 4 + 3] = 128;
            }
            break;
         }
         default:
            break;
      }
   }

   private int readUnsignedByte()
   {
      return readByte() & 0xff;
   }

   private int readByte()
   {
      return script[scriptPos++];
   }

   private int readUnsignedShort()
   {
      return (script[scriptPos++] & 0xff) << 8 | script[scriptPos++] & 0xff;
   }

   private int readShort()
   {
      int value;
      if ((value = readUnsignedShort()) > 49151)
      {
         return value - 65536;
      }
      return value;
   }

   private ScrollPanel skipScriptCommand()
   {
      ScrollPanel panel = null;
      switch (readUnsignedByte())
      {
         case 5:
         {
            int index = readUnsignedByte();
            int cols = readUnsignedByte();
            int rows = readUnsignedByte();
            if (index != 0)
            {
               scriptPos += cols * rows * 3;
            }

            scriptPos += 4;
            if (readByte() != -1)
            {
               --scriptPos;
               scriptPos += 8;
            }
            break;
         }
         case 11:
            scriptPos += 6;
            break;
         case 12:
            ++scriptPos;
            break;
         case 15:
            ++scriptPos;
            break;
         case 16:
            scriptPos += 7;
            break;
         case 17:
            scriptPos += 9;
            break;
         case 18:
         {
            ++scriptPos;
            int length = readUnsignedByte();
            scriptPos += length;
            int length1 = readUnsignedByte();
            scriptPos += length1;
            break;
         }
         case 19:
            ++scriptPos;
            break;
         case 22:
            (panel = new ScrollPanel(this)).initFromResource(levelTextBase[world] + readUnsignedByte(), 0, 3, 256);
            resetInput();
            break;
         case 24:
            (panel = new ScrollPanel(this)).initFromResource(levelTextBase[world] + readUnsignedByte(), 0, 2, 288);
            resetInput();
            break;
         case 25:
            scriptPos += 3;
            break;
         case 26:
         {
            ++scriptPos;
            int length = readUnsignedByte();
            scriptPos += length;
            ++scriptPos;
            break;
         }
         case 27:
            scriptPos += 5;
            break;
         case 28:
            scriptPos += 2;
            break;
         case 29:
            scriptPos += 8;
            break;
         case 30:
            scriptPos += 2;
            break;
         default:
            break;
      }

      return panel;
   }

   private void loadLevel()
   {
      panTimer = -1;
      chooserObject = -1;
      interactionHint = -1;
      levelTime = 0;
      pauseTimer = 0;
      score = 0;
      bonusCount = 0;
      fadeTimer = 0;
      exitShown = false;
      chooserOpen = false;
      transitionRequested = false;
      ducking = false;
      upHeld = false;
      downHeld = false;
      leftHeld = false;
      rightHeld = false;
      fireHeld = false;
      crouchPressed = false;
      freshPress = false;
      panelVisible = false;
      messagePanel = null;
      titlePanel = null;
      descPanel = null;
      panelTimer = 0;
      script = MainMidlet.readResourceBytes(levelScripts[world]);
      layers = null;
      scriptPos = 0;

      // 13-byte header: counts and the offsets of the script sections
      layerCount = readUnsignedByte();
      int offsetCount = readByte();
      int setupEnd = readShort();
      int enterEnd = readShort();
      int eventEnd = readShort();
      int enemyCount;
      if ((enemyCount = readByte()) != 0)
      {
         guardRecords = new int[enemyCount * 9];

         for (int i = 0; i < enemyCount; ++i)
         {
            guardRecords[i * 9] = -1;
         }
      }
      else
      {
         guardRecords = null;
      }

      int platformCount;
      if ((platformCount = readByte()) != 0)
      {
         itemRecords = new int[platformCount * 4];

         for (int i = 0; i < platformCount; ++i)
         {
            itemRecords[i * 4] = -1;
         }
      }
      else
      {
         itemRecords = null;
      }

      int switchCount;
      if ((switchCount = readByte()) != 0)
      {
         triggers = new byte[switchCount];
      }
      else
      {
         triggers = null;
      }

      // Object records are reserved for the level's objects plus one per guard.
      int objectCount = readByte();
      if (guardRecords != null)
      {
         objectCount += guardRecords.length / 9;
      }

      if (objectCount != 0)
      {
         objectRecords = new int[objectCount * 8];

         for (int i = 0; i < objectCount; ++i)
         {
            objectRecords[i * 8] = -1;
         }

         objectConditions = new byte[objectCount << 1][];
      }
      else
      {
         objectRecords = null;
      }

      int variableCount;
      if ((variableCount = readByte()) != 0)
      {
         scriptTimers = new short[variableCount];

         for (int i = 0; i < variableCount; ++i)
         {
            scriptTimers[i] = -1;
         }
      }
      else
      {
         scriptTimers = null;
      }

      while (scriptPos < setupEnd + 13)
      {
         executeScriptCommand();
      }

      doorRecords = new byte[enterEnd - setupEnd];
      System.arraycopy(script, setupEnd + 13, doorRecords, 0, doorRecords.length);
      eventScripts = new byte[eventEnd - enterEnd];
      System.arraycopy(script, enterEnd + 13, eventScripts, 0, eventScripts.length);
      runScript = new byte[script.length - eventEnd - 13 - (offsetCount << 1)];
      System.arraycopy(script, script.length - runScript.length - (offsetCount << 1), runScript, 0, runScript.length);
      if (offsetCount != 0)
      {
         scriptPos = script.length - (offsetCount << 1);
         scriptOffsets = new short[offsetCount];

         for (int i = 0; i < offsetCount; ++i)
         {
            scriptOffsets[i] = (short)readUnsignedShort();
         }
      }

      script = runScript;
      // updateCamera reads layers[playerLayer] and layers[0], so it must come after
      // the setup section has built them.
      updateCamera();
      triggerScripts(0, -1);
   }

   private static void updateCamera()
   {
      int targetX = playerLocalX + layers[playerLayer].x - 853;
      int targetY = playerLocalY + layers[playerLayer].y - 768;
      int maxY = (layers[0].rows << 8) - 1285;
      if (targetY > maxY)
      {
         targetY = maxY;
      }

      if (targetY < 0)
      {
         targetY = 0;
      }

      if (cameraX == -10000)
      {
         cameraX = targetX;
         cameraY = targetY;
         return;
      }

      cameraX = targetX + cameraX >> 1;
      cameraY = targetY + cameraY >> 1;
   }

    public static int[] spriteCounts;
    public static boolean attacking;
    public static int playerFrame, screenX, screenY, frameWidth, frameHeight;
    public static int pauseTimer, nextLayer, targetX, targetY, lastTargetX, lastTargetY;
    public static int timeB;

    private void paintWorld(Graphics g) {
        int shakeX = 0 - ((cameraX & 255) * 48 >> 8), shakeY = 0 - ((cameraY & 255) * 48 >> 8);
        if (messagePanel == null && !chooserOpen) {
            int times = 0;

            for (int i = 0; i < layers.length; i++) {
                if (GameAssets.layers[i].crumbleTimer != 0) {
                    // Layers with linkedItem -1 add 1 while crumbleTimer is below 30. Other layers add 4 once
                    // crumbleTimer reaches 20. crumbleTimer 0 adds nothing.
                    times += GameAssets.layers[i].linkedItem == -1
                            ? (GameAssets.layers[i].crumbleTimer < 30 ? 1 : 0) : (GameAssets.layers[i].crumbleTimer >= 20 ? 4 : 0);
                }
            }

            // Shake the view, but never above the bottom of the first layer
            if (times != 0 && fadeTimer == 0) {
                shakeX += MainMidlet.nextRandom((times << 1) + 1) - times;
                shakeY += MainMidlet.nextRandom((times << 1) + 1) - times;

                // This keeps viewY at least 240 - rows*48, so the bottom of layer 0's rows
                // never rises above the screen bottom. With 10 rows that floor is -240.
                if (shakeY < 240 - (GameAssets.layers[0].rows * 48) + ((cameraY & (~255)) * 48 >> 8)) {
                    shakeY = 240 - (GameAssets.layers[0].rows * 48) + ((cameraY & (~255)) * 48 >> 8);
                }
            }
        }

        g.setColor(0x77aaaa);
        g.fillRect(0, 0, 320, 120);
        g.setColor(0x77aaaa);
        g.fillRect(0, 120, 320, 120);

        int bgX = -cameraX * 48 >> 9;
        for (; bgX < -GameAssets.backgroundImage.getWidth();
            bgX += GameAssets.backgroundImage.getWidth());

        for (; bgX > 0;
            bgX -= GameAssets.backgroundImage.getWidth());

        for (; bgX < 320;
            bgX += GameAssets.backgroundImage.getWidth()) {
            g.drawImage(backgroundImage, 0 + bgX, (240 - backgroundImage.getHeight()) >> 1, 16 + 4);
        }

        g.drawImage(GameAssets.cloudImage, 80 + ((timeB + 40) * (timeB + 40) + timeB & 127) * 160 / 128 -
                (GameAssets.cloudImage.getWidth() >> 1), 48 - (GameAssets.cloudImage.getHeight() >> 1), 16 + 4);

        int viewX = shakeX - ((cameraX & (~255)) * 48 >> 8),
        viewY = shakeY - ((cameraY & (~255)) * 48 >> 8);

        for (int i = 0; i < GameAssets.layers.length; i++) {
            // Sprites flagged 16384 are drawn here, before the tiles of layer 1, so they sit
            // behind that layer; paintSprites skips them. Records are 8 ints: image (-1 for free),
            // owning layer, x and y relative to that layer's x and y, then per-kind values
            // in slots 4 and 6.
            if (i == 1 && objectRecords != null) {
                for (int j = 0; j < objectRecords.length; j += 8) {
                    int imgIdx;
                    if ((imgIdx = objectRecords[j]) != -1) {
                        int imgPosX = viewX + ((objectRecords[j + 2] + GameAssets.layers[objectRecords[j + 1]].x) * 48 >> 8),
                                imgPosY = viewY + ((objectRecords[j + 3] + GameAssets.layers[objectRecords[j + 1]].y) * 48 >> 8),
                                visible = 0;

                        if (imgPosX > -48 && imgPosY > -48 && imgPosX < 320 + 48
                                && imgPosY < 240 + 48) {
                            ++visible;
                        }

                        if (visible != 0 && (flagRecords[imgIdx * 2 + 1] & 16384) != 0) {
                            setClipRect(g, imgPosX - 3, imgPosY - 32, objectImages[imgIdx].getWidth() >> 1, 48);
                            g.drawImage(objectImages[imgIdx], imgPosX -
                                    (objectImages[imgIdx].getWidth() >> 1) * objectRecords[j + 6] - 3, imgPosY - 32, 16 + 4);
                        }
                    }
                }
            }

            // Items are drawn just before the last layer's tiles, so that layer covers them.
            // Records are 4 ints: id (-1 for free), owning layer, x, y.
            if (i == GameAssets.layers.length - 1) {
                setClipRect(g, 0, 0, 320, 240);

                if (itemRecords != null) {
                    for (int j = 0; j < itemRecords.length; j += 4) {
                        int id;
                        if ((id = itemRecords[j]) != -1) {
                            int imgPosX = viewX + ((itemRecords[j + 2] + GameAssets.layers[itemRecords[j + 1]].x) * 48 >> 8),
                                    imgPosY = viewY + ((itemRecords[j + 3] + GameAssets.layers[itemRecords[j + 1]].y) * 48 >> 8),
                                    visible = 0;
                            if (imgPosX > -48 && imgPosY > -48 && imgPosX < 320 + 48
                                    && imgPosY < 240 + 48) {
                                ++visible;
                            }
                            if (visible != 0) {
                                g.drawImage(itemImages[id], imgPosX - (itemImages[id].getWidth() >> 1), imgPosY - itemImages[id].getHeight(), 16 + 4);

                                // Sparks over item 4
                                if (id == 4 && (itemRecords[j + 2] & 127) == 0) {
                                    for (int k = 0; k < 6; k++) {
                                        int sparkX = imgPosX + MainMidlet.nextRandom(5) - 2,
                                                sparkY = imgPosY - 26 + MainMidlet.nextRandom(3) - 1;

                                        g.setColor(0xff8000 + MainMidlet.nextRandom(64) * (2 * 256 + 1));
                                        g.drawLine(sparkX, sparkY, sparkX, sparkY);
                                    }
                                }

                                // Animated marker over the equipped items
                                if (id != 0 && ((requiredItems & 15)
                                        == id || (requiredItems >> 4 & 15) == id)) {
                                    int markerW = GameAssets.iconImage.getWidth() / 7,
                                            markerH = GameAssets.iconImage.getHeight();

                                    setClipRect(g, imgPosX - (markerW >> 1),
                                            imgPosY - (markerH >> 1) - (itemImages[id].getHeight() >> 1), markerW, markerH);
                                    g.drawImage(GameAssets.iconImage, imgPosX -
                                            (markerW >> 1) - animFrame % 7 * markerW, imgPosY - (markerH >> 1) -
                                            (itemImages[id].getHeight() >> 1), 16 + 4);
                                    setClipRect(g, 0, 0, 320, 240);
                                }
                            }
                        }
                    }
                }
            }

            // x and y are the layer's position; columns and rows are its size in tiles.
            // A layer with breakingTile != -1 is always drawn as 2x2 pieces.
            int layerX = GameAssets.layers[i].x, layerY = GameAssets.layers[i].y;
            int cols = GameAssets.layers[i].breakingTile != -1 ? 2 : GameAssets.layers[i].columns;
            int rows = GameAssets.layers[i].breakingTile != -1 ? 2 : GameAssets.layers[i].rows;

            int clipL = viewX + (GameAssets.layers[i].clipLeft * 48 >> 8),
                    clipT = viewY + (GameAssets.layers[i].clipTop * 48 >> 8),
                    clipR = viewX + (GameAssets.layers[i].clipRight * 48 >> 8),
                    clipB = viewY + (GameAssets.layers[i].clipBottom * 48 >> 8);

            int burst = GameAssets.layers[i].crumbleTimer - 20, tileY = viewY + (layerY * 48 >> 8);

            for (int row = 0, tile = 0; row < rows; row++, tileY += 48) {
                // A layer with a single tile is drawn as 2x2 pieces flying apart
                if (GameAssets.layers[i].breakingTile != -1) {
                    // Pieces follow a parabola in burst = crumbleTimer - 20. Half of burst squared pulls
                    // them down, while the top row starts rising at 6 per step and the bottom row
                    // at 2. With burst 4 the top row is 16 px above the layer and the bottom row
                    // is level with it.
                    tileY = viewY + (layerY * 48 >> 8) + (burst * burst >> 1) - burst * (6 - row * 4);
                }

                if (tileY <= -48 || tileY >= 240) {
                    // A skipped row must still advance tile by a full row, or every later row
                    // would read the wrong front tile, back tile and mask entries.
                    tile += cols;
                } else {
                    int tileX = viewX + (layerX * 48 >> 8);

                    for (int col = 0; col < cols; col++, tile++, tileX += 48) {
                        if (GameAssets.layers[i].breakingTile != -1) {
                            tileX = viewX + (layerX * 48 >> 8)
                                    + ((col << 1) - 1) * burst * (3 + row * 3);
                        }

                        // If tile falls outside the visible area of the screen, don't draw anything for this tile
                        if (tileX <= -48 || tileX >= 320) {
                            continue;
                        }

                        byte layer = GameAssets.layers[i].breakingTile != -1 ? GameAssets.layers
                                [i].breakingTile : GameAssets.layers[i].frontTiles[tile];

                        byte behind = GameAssets.layers[i].breakingTile != -1
                                ? (byte) -1 : GameAssets.layers[i].backTiles[tile];

                        int fr = (GameAssets.layers[i].breakingTile != -1 ? 14 - (1 << col + (row << 1))
                                : (int) GameAssets.layers[i].quarterMasks[tile]) + 1;

                        setClipRect(g, tileX, tileY, 48, 48);

                        // Draw the back tile where the front tile is missing or does not cover it
                        if (behind != -1 && (layer == -1 || (tileFlags[layer] & 128) != 0 || fr != 0)) {
                            g.drawImage(tileImages[behind >> 4], tileX - 48 * (behind & 3), tileY - 48 * (behind >> 2 & 3), 16 + 4);
                        }

                        // Draw layer only if it's not empty, otherwise draw nothing
                        if (layer != -1) {
                            // Clip the front tile to the part given by its mask
                            if (fr != 0) {
                                setClipRect(g, tileX + ((fr & 5) == 5 ? 24 : 0),
                                        tileY + ((fr & 3) == 3 ? 24 : 0), ((fr & 5) == 5
                                        || (fr & 10) == 10
                                        ? 24 : 48), ((fr & 3) == 3 || (fr & 12) == 12
                                        ? 24 : 48));
                            }

                            // Equal clipL and clipR mean no extra bound. Otherwise clipRect
                            // intersects the tile clip with the layer's rectangle and never widens
                            // it.
                            if (clipL != clipR) {
                                g.clipRect(clipL, clipT,
                                        clipR - clipL, clipB - clipT);
                            }

                            g.drawImage(tileImages[layer >> 4], tileX - 48
                                    * (layer & 3), tileY - 48 * (layer >> 2 & 3), 16 + 4);
                        }
                    }
                }
            }
        }

        setClipRect(g, 0, 0, 320, 240);

        paintGuards(g, viewX, viewY);

        paintSprites(g, viewX, viewY);

        frameWidth = frameData[((animState >> 1) * 6) + 4];
        frameHeight = frameData[((animState >> 1) * 6) + 5];

        screenX = viewX + ((playerLocalX + GameAssets.layers[playerLayer].x)
                * 48 >> 8) - (frameWidth >> 1);
        screenY = viewY + ((playerLocalY + GameAssets.layers[playerLayer].y)
                * 48 >> 8) + -frameHeight;

        // Player
        paintPlayer(g);

        setClipRect(g, 0, 0, 320, 240);

        GameAssets.drawHealthBar(g);

        if (weaponItem != -1) {
            g.setColor(0xffffff);
            // The icon is right-anchored at x 318 and vertically centred in lineHeight; the number
            // sits to its left.
            g.drawImage(itemImages[3], 320 - 2, 2 + (lineHeight - itemImages[3].getHeight() >> 1), 16 + 8);
            drawTextAt(g, String.valueOf(shotsLeft), 320 - itemImages[3].getWidth() - 4, 2, 16 + 8);
        }

        if (timeTrialMode) {
            drawTimer(g);
        }

        if (chooserOpen) {
            drawInventoryPanel(g, true);
        } else if (messagePanel != null) {
            messagePanel.draw(g, 0, 0);
        }

        if (pauseTimer != 0) {
            if (fadeTimer == 0 && lastTargetX == targetX) {
                // Move the view vertically from the player towards the target layer
                int fromY = lastTargetY + GameAssets.layers[playerLayer].y - 768;
                int toY = targetY + GameAssets.layers[nextLayer].y - 768;
                // Over 40 steps the view moves from fromY to toY. Positive counts 20 down to 1
                // give steps 0 to 19, and negative counts -20 up to -1 give steps 20 to 39. With
                // pauseTimer at 10 the view is a quarter of the way.
                cameraY = fromY + (pauseTimer > 0 ? 20 - pauseTimer : 40 + pauseTimer) * (toY - fromY) / 40;
                // This keeps the view from moving past the bottom of layer 0's rows.
                int maxY = (GameAssets.layers[0].rows << 8) - 1285;
                if (cameraY > maxY) {
                    cameraY = maxY;
                    return;
                }
            } else {
                // Close or open black borders around the player
                int fade = pauseTimer > 0 ? 20 - pauseTimer : -pauseTimer;
                g.setColor(0x000000);

                int iLeft;
                if ((iLeft = (screenX - 16) * fade / 20) > 0) {
                    g.fillRect(0, 0, iLeft, 240);
                }

                int iTop;
                if ((iTop = (screenY - 16) * fade / 20) > 0) {
                    g.fillRect(0, 0, 320, iTop);
                }

                int iRight;
                if ((iRight = (304 - screenX - frameWidth) * fade / 20) > 0) {
                    g.fillRect(320 - iRight, 0, iRight, 240);
                }

                int iBottom;
                if ((iBottom = (224 - screenY - frameHeight) * fade / 20) > 0) {
                    g.fillRect(0, 240 - iBottom, 320, iBottom);
                }
            }
        }
    }

    private void paintGuards(Graphics g, int clipX, int clipY) {
        if (guardRecords != null) {
            // Records are 9 ints: type (-1 for free), owning layer, x, y, direction in slot 4, and
            // image set and frame in slot 7.
            for (int i = 0; i < guardRecords.length; i += 9) {
                int guardType;

                if ((guardType = guardRecords[i]) != -1) {
                    int guardX = clipX + ((guardRecords[i + 2] + GameAssets.layers[guardRecords[i + 1]].x) * 48 >> 8),
                            guardY = clipY + ((guardRecords[i + 3] + GameAssets.layers[guardRecords[i + 1]].y) * 48 >> 8),
                            visible = 0;

                    if (guardX > -48 && guardY > -48 && guardX < 320 + 48
                            && guardY < 240 + 48) {
                        ++visible;
                    }

                    if (visible != 0) {
                        int strip = guardRecords[i + 7] >> 4;
                        // guardStats has 7 bytes per guard type, and bytes 4 to 6 are the frame
                        // counts of its three images. Slot 7 holds the image set above bit 4 and
                        // the frame in the low 4 bits.
                        byte frames = guardStats[guardType * 7 + 4 + strip];
                        int frame = guardRecords[i + 7] & 15;
                        int id = strip + guardType * 3;

                        setClipRect(g, 0, 0, 320, 240);

                        drawImageRegion(GameAssets.effectIds[id], g,
                                guardX - (getImageWidth(GameAssets.effectIds[id]) >> 1) / frames,
                                guardY - getImageHeight(GameAssets.effectIds[id]),
                                frame * getImageWidth(GameAssets.effectIds[id]) / frames,
                                0, getImageWidth(GameAssets.effectIds[id]) / frames,
                                getImageHeight(GameAssets.effectIds[id]), (1 - guardRecords[i + 4] >> 1)
                                * 8192);
                    }
                }
            }
        }
    }

    private void paintSprites(Graphics g, int clipX, int clipY) {
        if (objectRecords != null) {
            for (int i = 0; i < objectRecords.length; i += 8) {
                int imgIdx;
                if ((imgIdx = objectRecords[i]) != -1) {
                    int spPosX = clipX + ((objectRecords[i + 2] + GameAssets.layers[objectRecords[i + 1]].x) * 48 >> 8),
                            spPosY = clipY + ((objectRecords[i + 3] + GameAssets.layers[objectRecords[i + 1]].y) * 48 >> 8),
                            spPosX2 = 0, visible = 0;
                    if (spPosX > -48 && spPosY > -48 && spPosX < 320 + 48
                            && spPosY < 240 + 48) {
                        ++visible;
                    }
                    if ((flagRecords[imgIdx * 2 + 1] & 8192) != 0) {
                        ++visible;
                    }
                    if (visible != 0) {
                        int flags = flagRecords[imgIdx * 2 + 1];
                        setClipRect(g, 0, 0, 320, 240);

                        if ((flags & 8) != 0) {
                            if (objectRecords[i + 6] == 0) {
                                g.setColor(0x000000);
                                g.drawLine(spPosX - (24 >> 1) + 1, spPosY - 1,
                                        spPosX + (24 >> 1) - 1, spPosY - 1);
                            }
                        } else if ((flags & 1024) != 0) {
                            int jawExt = animFrame % 3;

                            setClipRect(g, spPosX - objectImages[imgIdx].getWidth() / 6,
                                    spPosY - objectImages[imgIdx].getHeight(), objectImages[imgIdx].getWidth() / 3,
                                    objectImages[imgIdx].getHeight());

                            g.drawImage(objectImages[imgIdx], spPosX - objectImages[imgIdx].getWidth() /
                                    6 * ((jawExt << 1) + 1), spPosY - objectImages[imgIdx].getHeight(), 16 + 4);
                        } else if ((flags & 8192) != 0) {
                            // Line to the linked actor
                            int cIdx = objectRecords[i + 4] * 8,
                                    cX2 = clipX + ((objectRecords[cIdx + 2] + GameAssets.layers[objectRecords[cIdx + 1]].x) * 48 >> 8),
                                    cY2 = clipY + ((objectRecords[cIdx + 3] + GameAssets.layers[objectRecords[cIdx + 1]].y) * 48 >> 8);

                            g.setColor((cIdx == i ? 0x44dd00 : 0xbbdd00) + MainMidlet.nextRandom(4) * 0x110000);
                            g.drawLine(spPosX, spPosY, cX2, cY2);
                        } else if ((flags & 16384) == 0) {
                            if (objectImages != null && objectImages[imgIdx] != null
                                    || spriteCounts != null && spriteCounts[imgIdx] != 0) {
                                if ((flags & 3) != 0) {
                                    setClipRect(g, spPosX + (objectImages[imgIdx].getWidth() >> 1) *
                                            (objectRecords[i + 4] - 1 >> 1),
                                            spPosY - (objectImages[imgIdx].getHeight() >> 1),
                                            objectImages[imgIdx].getWidth() >> 1, objectImages[imgIdx].getHeight() >> 1);

                                    g.drawImage(objectImages[imgIdx], spPosX + (objectImages[imgIdx].getWidth() >> 1) *
                                            (objectRecords[i + 4] - 1 >> 1) - (objectImages[imgIdx].getWidth() >> 1)
                                            * objectRecords[i + 6], spPosY - (objectImages[imgIdx].getHeight() >> 1) * (3 -
                                            objectRecords[i + 4] >> 1), 16 + 4);
                                } else if ((flags & 68) != 0) {
                                    setClipRect(g, spPosX - (objectImages[imgIdx].getWidth() >> 1),
                                            spPosY - (objectImages[imgIdx].getHeight() >> 2),
                                            objectImages[imgIdx].getWidth(), objectImages[imgIdx].getHeight() >> 1);

                                    g.drawImage(objectImages[imgIdx], spPosX - (objectImages[imgIdx].getWidth() >> 1),
                                            spPosY - (objectImages[imgIdx].getHeight() >> 2) -
                                            (objectImages[imgIdx].getHeight() >> 1) * (1 - objectRecords[i + 4] >> 1), 16 + 4);
                                } else if ((flags & 2080) != 0) {
                                    int h2 = (flags & 2048) != 0 ? 1 : 0;

                                    if (objectRecords[i + 6] == 1) {
                                        setClipRect(g, spPosX - (objectImages[imgIdx].getWidth() >> 3),
                                                spPosY - 48, objectImages[imgIdx].getWidth() >> 2, 48);

                                        g.drawImage(objectImages[imgIdx], spPosX - (objectImages[imgIdx].getWidth() >> 3) -
                                                (objectImages[imgIdx].getWidth() >> 2) *
                                                (objectRecords[i + 4] & 3), spPosY - objectImages[imgIdx].getHeight() - (h2
                                                != 0 ? 10 : 0), 16 + 4);
                                    } else {
                                        g.setColor(0x000000);
                                        g.drawLine(spPosX - 4, spPosY - (h2
                                                != 0 ? 48 : 2), spPosX + 2, spPosY - (h2
                                                != 0 ? 48 : 2));
                                        g.drawLine(spPosX - 4, spPosY - (h2
                                                != 0 ? 47 : 1), spPosX + 2, spPosY - (h2
                                                != 0 ? 47 : 1));
                                    }
                                } else if ((flags & 128) != 0) {
                                    int frRnd = objectRecords[i + 4];

                                    if (frRnd > 6) {
                                        frRnd = 12 - frRnd;
                                    }

                                    if (frRnd != 0) {
                                        spPosX2 = objectImages[imgIdx].getHeight() * frRnd >> 2;
                                        setClipRect(g, spPosX - (objectImages[imgIdx].getWidth() >> 1),
                                                spPosY - spPosX2, objectImages[imgIdx].getWidth(), spPosX2);

                                        g.drawImage(objectImages[imgIdx], spPosX -
                                                (objectImages[imgIdx].getWidth() >> 1), spPosY - spPosX2, 16 + 4);
                                    }
                                } else if ((flags & 512) != 0) {
                                    int frRnd = objectRecords[i + 4];

                                    if (frRnd > 6) {
                                        frRnd = 12 - frRnd;
                                    }

                                    if (frRnd != 0) {
                                        spPosX2 = objectImages[imgIdx].getHeight() * frRnd >> 2;
                                        setClipRect(g, spPosX - (objectImages[imgIdx].getWidth() >> 1),
                                                spPosY - objectImages[imgIdx].getHeight(),
                                                objectImages[imgIdx].getWidth(), spPosX2);
                                        g.drawImage(objectImages[imgIdx], spPosX -
                                                (objectImages[imgIdx].getWidth() >> 1),
                                                spPosY - (objectImages[imgIdx].getHeight() << 1) + spPosX2, 16 + 4);
                                    }
                                } else if ((flags & 4096) != 0) {
                                    setClipRect(g, spPosX - (objectImages[imgIdx].getWidth() >> 1),
                                            spPosY - (objectImages[imgIdx].getHeight() >> 1),
                                            objectImages[imgIdx].getWidth(), objectImages[imgIdx].getHeight() >> 1);

                                    g.drawImage(objectImages[imgIdx], spPosX - (objectImages[imgIdx].getWidth() >> 1),
                                            spPosY - (objectImages[imgIdx].getHeight() >> 1) * (1 +
                                            (animFrame & 1)), 16 + 4);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void paintPlayer(Graphics g) {
        // Shift the player frame for some animation states
        if ((animState & ~1) == 18 || (animState & ~1) == 58) {
            // playerFrame indexes this table, so it must be 0 to 3 in these states.
            int[] lift = {0, 26, 34, 40};
            screenY -= lift[playerFrame];

            if ((animState & ~1) == 18) {
                // 1 - (animState & 1) * 2 turns the facing bit into +1 or -1. Here the shift grows
                // with playerFrame, from 1 to 4 px.
                screenX += (playerFrame + 1) * (1 - (animState & 1) * 2);
            }
        } else if ((animState & ~1) == 26) {
            screenY -= playerFrame * playerFrame;
            screenX += 2 - (animState & 1) * 4;
        } else if ((animState & ~1) == 20 || (animState & ~1) == 60) {
            screenY += 7;
            screenX += 8 - (animState & 1) * 16;
        } else if ((animState & ~1) == 22 || (animState & ~1) == 24) {
            screenY -= 12;
            screenX += 4 - (animState & 1) * 8;
        } else if ((animState & ~1) == 48) {
            screenX += (1 - ((animState & 1) << 1)) * 2;
        } else if ((animState & ~1) == 52) {
            screenX += (1 - ((animState & 1) << 1))
                    * (5 - (playerFrame << 1));
        } else if ((animState & ~1) == 40) {
            screenX -= (1 - ((animState & 1) << 1)) * 4;
        }

        setClipRect(g, screenX, screenY, frameWidth, frameHeight);

        drawAnimFrame(g, animState, playerFrame, screenX, screenY,
                frameWidth, frameHeight);

        setClipRect(g, 0, 0, 320, 240);

        if (interactionHint != -1) {
            g.drawImage(hintImage, screenX + (frameWidth -
                    hintImage.getWidth() >> 1)
                    - (animFrame & 1) + (animState & 1) * 3,
                    screenY - hintImage.getHeight()
                    - (animFrame >> 1 & 1) - 2, 16 + 4);
        }

        if (attacking) {
            // It is drawn on the facing side: right of the frame for bit 0 and left for bit 1,
            // using the matching half of muzzleFlashImage.
            int hrX = screenX + ((animState & 1) == 1 ? -muzzleFlashImage.getWidth()
                    : frameWidth);
            int hrY = screenY + ((animState & ~1) == 48 ? 7 : 6);

            setClipRect(g, hrX, hrY, muzzleFlashImage.getWidth(),
                    muzzleFlashImage.getHeight() >> 1);
            g.drawImage(muzzleFlashImage, hrX, hrY - ((animState & 1)
                    == 1 ? muzzleFlashImage.getHeight() >> 1 : 0), 16 + 4);

            if ((animState & ~1) != 48) {
                setClipRect(g, hrX, hrY + 2, muzzleFlashImage.getWidth(),
                        muzzleFlashImage.getHeight() >> 1);

                g.drawImage(muzzleFlashImage, hrX, hrY + 2 - ((animState & 1)
                        == 1 ? muzzleFlashImage.getHeight() >> 1 : 0), 16 + 4);
            }

            attacking = false;
        }
    }
    public static int[] levelTimeLimits;
    public static int chooserSlot;
    public int playerX;
    public int playerY;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitLayer;

    private static void drawHealthBar(Graphics g) {
        if (playerHealth < 0) playerHealth = 0;
        // playerHealth is on a 1024 scale: with a 104-pixel frame, 1023 fills 99 pixels and 0 fills
        // none. A negative playerHealth is written back as 0.
        int nw = ((imgHp.getWidth() - 4) * (playerHealth + 1) - 1) >> 10;
        g.setColor(0xBB0033); g.fillRect(6, 20, nw, 3);
        g.setColor(0xAA0022); g.fillRect(6, 23, nw, 6);
        g.setColor(0x990011); g.fillRect(6, 29, nw, 2);
        g.drawImage(imgHp, 3, 3, 20);
    }

    private void drawTimer(Graphics g) {
        formatTime(levelTime);
        int h = lineHeight; int cw = charWidth('0');
        int xx = ((320 - 8 * cw + 7) >> 1); int w = 8 * cw + 9;
        g.setColor(0xEECC88); g.fillRect(xx - 1, 0, w, h + 2);
        g.setColor(0x000000); g.drawRect(xx - 1 - 1, 0 - 1, w + 1, h + 3);
        // Turns red once the current world has a nonzero limit and levelTime has reached it. world
        // must be 1 or more.
        g.setColor(levelTimeLimits[world - 1] != 0 && levelTime >= levelTimeLimits[world - 1] ? 0xFF0000 : 0xFFFFFF);
        for (int i = 0, x = xx + (cw >> 1); i < 8; ++i, x += cw + 1)
            drawCharOffset(g, charBuffer[i], x, 1, 17);
    }

    private static void formatTime(int v) {
						        // Yields the time in hundredths with a noise digit. levelTime 1234
						        // gives 12340 plus (1523912 % 10 = 2), so 12342, shown as
						        // "02:03.42".
						        v = ((v * v + (v >> 1) + (v >> 2) + (v >> 3) + (v >> 4)) % 10 + ((((v * 100) / 10))));
						        if (v >= 600000) v = 599999;
						        charBuffer[0] = (char) (48 + (v / 60000 % 10));
						        charBuffer[1] = (char) (48 + (v / 6000 % 10));
						        charBuffer[2] = ':';
						        charBuffer[3] = (char) (48 + (v / 1000 % 6));
						        charBuffer[4] = (char) (48 + (v / 100 % 10));
						        charBuffer[5] = '.';
						        charBuffer[6] = (char) (48 + (v / 10 % 10));
						        charBuffer[7] = (char) (48 + (v % 10));
}

    private void drawInventoryPanel(Graphics g, boolean showTitle) {
        int px = (320 - messagePanel.width) >> 1;
        int top = (240 - messagePanel.totalHeight) >> 1;
        int py = top + 4 + lineHeight;
        messagePanel.draw(g, 0, 0);

        int cnt = 0;
        for (int i = 0; i < chooserSlot; ++i)
            if (-1 != inventory[i]) ++cnt;
        int cur = 1 - cnt;
        for (int i = 0; i < 32 && cur < 3; ++i) {
            byte item = inventory[i];
            if (-1 != item) {
                if (cur >= 0)
                    g.drawImage(itemImages[item], 80 + cur * 56 + ((48 - itemImages[item].getWidth()) >> 1), py + 6 + ((48 - itemImages[item].getHeight()) >> 1), 20);
                ++cur;
            }
        }
        for (int i = 0; i < 3; ++i)
            for (int s = 0; s < (i == 1 ? 2 : 1); ++s) {
                g.setColor(i == 1 ? 0xEEEEEE : 0xAAAAAA);
                g.drawLine(78 + i * 56 - s, py + 4 - s, 78 + (i + 1) * 56 - 6 + s, py + 4 - s);
                g.drawLine(78 + i * 56 - s, py + 4 - s, 78 + i * 56 - s, py + 48 + 6 + s);
                g.setColor(i == 1 ? 0xAAAAAA : 0xEEEEEE);
                g.drawLine(78 + i * 56 + 1 - s, py + 48 + 7 + s, 78 + (i + 1) * 56 - 5 + s, py + 48 + 7 + s);
                g.drawLine(78 + (i + 1) * 56 - 5 + s, py + 5 - s, 78 + (i + 1) * 56 - 5 + s, py + 48 + 7 + s);
            }

        drawBevel(g, 78, py, 3 * 56, 0xAAAAAA, 0xEEEEEE, 2 | 1);
        if (null == descPanel) {
            descPanel = new ScrollPanel(this);
            descPanel.initFromResource(360 + inventory[chooserSlot], 2, 0, messagePanel.width);
            descPanel.color = 0x000000;
            if (!showTitle) titlePanel = null;
        }
        descPanel.draw(g, px, top + 48 + 16 + lineHeight);
        if (null == titlePanel) {
            if (showTitle) {
                titlePanel = new ScrollPanel(this);
                titlePanel.initFromResource(407, 1, 0, messagePanel.width);
                titlePanel.color = 0x000000;
            }
        }
        if (null != titlePanel) titlePanel.draw(g, px, top + 4);
    }

    private static void drawBevel(Graphics g, int x, int y, int w, int dark, int light, int sides) {
                g.setColor(dark);
                if ((sides & 2) == 2) {
                    g.drawLine(x - 4, y + 26, x - 7, y + 29);
                    g.drawLine(x - 5, y + 26 + 2, x - 6, y + 29);
                }

                if ((sides & 1) == 1) {
                    g.drawLine(x + w - 1, y + 26, x + w - 1, y + 31);
                    g.drawLine(x + w, y + 26 + 1, x + w, y + 28);
                    g.drawLine(x + w + 1, y + 26 + 2, x + w + 1, y + 28);
                }

                g.setColor(light);
                if ((sides & 2) == 2) {
                    g.drawLine(x - 4, y + 28 - 1, x - 4, y + 33 - 1);
                    g.drawLine(x - 5, y + 28 + 1 + 1, x - 5, y + 28 + 2 + 1);
                    g.drawLine(x - 6, y + 28 + 1 + 1, x - 6, y + 28 + 1 + 1);
                }

                if ((sides & 1) == 1) {
                    g.drawLine(x + w - 1, y + 28 + 4, x + w + 2, y + 28 + 1);
                    g.drawLine(x + w, y + 28 + 2, x + w + 1, y + 28 + 1);
                }

    }

    private void drawAnimFrame(Graphics g, int i, int frame, int x, int y, int cellWidth, int yOfs) {
        // frameData has six bytes per frame, and bytes 0 and 1 are the two layers. -1 means nothing is
        // drawn for that layer.
        if (frameData[(i >> 1) * 6 + 0] != -1) {
            int t = frameData[(i >> 1) * 6 + 0] + (i & 1); // tilenum * 2 + flip
            // Loops frame over the number of cellWidth-wide frames in the strip.
            int f = frame % (getImageWidth(primarySlots[t >> 1]) / cellWidth);
            drawImageRegion(primarySlots[t >> 1], g, x, y + yOfs - getImageHeight(primarySlots[t >> 1]), f * cellWidth, 0, cellWidth, getImageHeight(primarySlots[t >> 1]), (t & 1) * 8192);
        }
        if (frameData[(i >> 1) * 6 + 1] != -1) {
            int t = frameData[(i >> 1) * 6 + 1] + (i & 1); // tilenum * 2 + flip
            int f = frame % (getImageWidth(secondarySlots[t >> 1]) / cellWidth);
            drawImageRegion(secondarySlots[t >> 1], g, x, y, f * cellWidth, 0, cellWidth, getImageHeight(secondarySlots[t >> 1]), (t & 1) * 8192);
        }
    }

    private int findTileAt(int x, int y, int framesAhead, int flagMask) {
        int bgtile = -1;
        for (int layer = 0; layer < layers.length; ++layer) {
            int ry = y + 64;
            // The layer in playerLayer is tested where it is now, and the others are tested advanced by
            // framesAhead.
            int lpos = interpolatePosition(layer, layer != playerLayer ? framesAhead : 0);
            int rx = x - (lpos & 0xffff); // relative pos
            ry -= lpos >> 16 & 0xffff;
            if (rx < 0 || ry < 0 || rx >= layers[layer].columns << 8 || ry >= layers[layer].rows << 8) continue;
            // block in collision map
            int off = (ry >> 8) * layers[layer].columns + (rx >> 8);
            int tile = layers[layer].frontTiles[off];
            if (layers[layer].quarterMasks[off] == -1 || (layers[layer].quarterMasks[off] + 1 & (1 << ((rx & 0xFF) < 128 ? 0 : 1) + ((ry & 0xFF) < 128 ? 0 : 2))) == 0) {
                if (tile == -1 || (tileFlags[tile] & flagMask) != 0) {
                    if (tile != -1 && bgtile == -1) {
                        bgtile = tile;
                        // hitOffsetX, hitOffsetY and hitLayer are updated only on a hit. Setting layer past the
                        // end stops at the first matching layer.
                        hitOffsetX = 64 - (rx & 0x7F) + layers[layer].x - (lpos & 0xffff);
                        hitOffsetY = 64 - (ry & 0x7F) + layers[layer].y - (lpos >> 16 & 0xffff);
                        hitLayer = layer;
                        layer = layers.length;
                    }
                } else {
                    bgtile = -1; // wall
                }
            }
        }
        return bgtile;
    }

    private int probeTileAt(int x, int y, int framesAhead, int flagMask) {
        // Mirrors x when bit 0 of animState is set, so offsets are relative to facing.
        return findTileAt(playerX + (1 - ((animState & 1) << 1)) * x, playerY + y, framesAhead, flagMask);
    }

    private int findSupportTile(int x, int y, int framesAhead) {
        int t;
        if ((t = probeTileAt(x, y - 128, framesAhead, 1)) == -1)
            t = probeTileAt(x, y - 256, framesAhead, 1);
        return t;
    }

    private static int interpolatePosition(int layer, int idle) {
        int lpos = (layers[layer].y << 16) + layers[layer].x;
        // Only moving layers move, and idle 0 returns the resting position.
        if (!layers[layer].moving || idle == 0) return lpos;
        int px = layers[layer].pathFrame + idle;
        int tot = 0;
        // path holds a loop flag, then 5-byte waypoints: x hi, x lo, y hi, y lo, duration.
        for (int i = 1; i < layers[layer].path.length - 4; i += 5)
            tot += layers[layer].path[i + 4] & 0xFF;
        if (px > tot)
            px = (layers[layer].path[0] == 1 ? px % tot : tot);
        int off = 0;
        for (int i = 1; i < layers[layer].path.length - 4; i += 5) {
            int next = off + (layers[layer].path[i + 4] & 0xFF);
            if (px <= next) {
                int rx0 = ((layers[layer].path[i + 0] & 0xFF) << 8) + (layers[layer].path[i + 1] & 0xFF);
                int ry0 = ((layers[layer].path[i + 2] & 0xFF) << 8) + (layers[layer].path[i + 3] & 0xFF);
                int rx1 = ((layers[layer].path[i + 5] & 0xFF) << 8) + (layers[layer].path[i + 6] & 0xFF);
                int ry1 = ((layers[layer].path[i + 7] & 0xFF) << 8) + (layers[layer].path[i + 8] & 0xFF);
                ry0 += (ry1 - ry0) * (px - off) / (next - off);
                rx0 += (rx1 - rx0) * (px - off) / (next - off);
                lpos = (ry0 << 16) + rx0;
                i = layers[layer].path.length;
            }
            off = next;
        }
        return lpos;
    }

    private static boolean evaluateScript(byte[] code, int start) {
        byte[] expr = new byte[code[start] + 1];
        int len = 0;
        int pos = start + 1;
        int end = start + code[start];
        while (pos <= end) {
            byte op = code[pos];
            pos++;
            if ((op & 128) == 0) {
                boolean result = false;
                switch (op) {
                    case 0:
                        result = playerLayer == code[pos]
                               && ((playerLocalX & ~0x7f) + 64 & 0xffff) == ((code[pos + 1] & 255) << 8) + (code[pos + 2] & 255)
                               && (playerLocalY & ~0x7f & 0xffff) == ((code[pos + 3] & 255) << 8) + (code[pos + 4] & 255);
                        pos += 5;
                        break;
                    case 2:
                        result = triggers[code[pos++]] == 1;
                        break;
                    case 3:
                        result = scriptTimers[code[pos++]] == 0;
                        break;
                    case 4:
                        result = true;
                        break;
                    case 6:
                        result = code[pos] == chooserObject && code[pos + 1] == inventory[chooserSlot];
                        pos += 2;
                        break;
                    case 7:
                        result = itemRecords[code[pos++] * 4] == -1;
                        break;
                    default:
                        break;
                }
                expr[len++] = (byte) (result ? 49 : 48);
            } else {
                expr[len++] = (byte) (op & 127);
            }
        }
        expr[len] = -1;

        // reduce the token list by the patterns in reductionRules until a single token is left
        while (expr[1] != -1) {
            for (int rule = 0; rule < reductionRules.length; rule += reductionRules[rule] + 2) {
                for (int at = 0; at < expr.length - reductionRules[rule] && expr[at] != -1; ++at) {
                    boolean match = true;
                    int k;
                    for (k = 0; match && k < reductionRules[rule]; ++k) {
                        if (expr[at + k] != reductionRules[rule + k + 1]) {
                            match = false;
                        }
                    }
                    if (match) {
                        System.arraycopy(expr, at + reductionRules[rule], expr, at + 1, expr.length - at - reductionRules[rule]);
                        expr[at] = reductionRules[rule + k + 1];
                    }
                }
            }
        }
        return expr[0] == 49;
    }

    private boolean triggerScripts(int type, int value) {
        if (eventScripts == null) {
            return false;
        }
        boolean fired = false;
        for (int ev = 0; ev < eventScripts.length - 1; ev += eventScripts[ev] + 3) {
            if (eventScripts[ev + eventScripts[ev] + 1] != 49) {
                int pos = ev + 1;
                int end = ev + eventScripts[ev];
                boolean hit = false;
                while (pos <= end && !hit) {
                    byte op = eventScripts[pos];
                    pos++;
                    if ((op & 128) == 0) {
                        switch (op) {
                            case 0:
                                hit = op == type && playerLayer == eventScripts[pos]
                                        && ((playerLocalX & ~0x7f) + 64 & 0xffff) == ((eventScripts[pos + 1] & 255) << 8) + (eventScripts[pos + 2] & 255)
                                        && (playerLocalY & ~0x7f & 0xffff) == ((eventScripts[pos + 3] & 255) << 8) + (eventScripts[pos + 4] & 255);
                                pos += 5;
                                break;
                            case 2:
                            case 3:
                            case 7:
                                hit = op == type && eventScripts[pos] == value;
                                pos++;
                                break;
                            case 6:
                                hit = op == type && eventScripts[pos] == chooserObject && eventScripts[pos + 1] == inventory[chooserSlot];
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                        pos++;
                    }
                }
                if (hit && evaluateScript(eventScripts, ev)) {
                    fired = true;
                    if (eventScripts[ev + eventScripts[ev] + 1] == 48) {
                        eventScripts[ev + eventScripts[ev] + 1] = 49;
                    }
                    scriptPos = scriptOffsets[eventScripts[ev + eventScripts[ev] + 2]];
                    while (script[scriptPos] != 4) {
                        executeScriptCommand();
                    }
                }
            }
        }
        return fired;
    }

    private static boolean itemMenuInput(long keyBits) {
        boolean selected = false;
        if ((keyBits & 0x100020L) != 0L) {
            selected = true;
        } else {
            int dir;
            if ((dir = ((keyBits & 0x20040L) != 0L ? 1 : 0) - ((keyBits & 0x10010L) != 0L ? 1 : 0)) != 0) {
                int i;
                // skip empty slots in the chosen direction
                for (i = chooserSlot + dir; i >= 0 && i < 32 && inventory[i] == -1; i += dir) {}
                if (i >= 0 && i < 32) {
                    chooserSlot = i;
                    descPanel = null;
                }
            }
        }
        return selected;
    }

    private static boolean hasRequiredItems() {
        // requiredItems holds two item ids, one per nibble; a high nibble of 0 needs no second item
        if (requiredItems != -1) {
            boolean hasFirst = false;
            boolean hasSecond = false;
            // Example: requiredItems 0x35 needs items 5 and 3. This means item 0 can never be a second
            // requirement.
            if (((requiredItems & 240) == 0)) {
                hasSecond = true;
            }

            for (int i = 0; i < 32; ++i) {
                if (inventory[i] == (requiredItems & 15)) {
                    hasFirst = true;
                }

                if (inventory[i] == ((requiredItems >> 4) & 15)) {
                    hasSecond = true;
                }
            }

            return hasFirst && hasSecond;
        } else {
            return true;
        }
    }
    public static boolean blocked;
    public static int nextAnimState;
    public static int leftLimit;
    public static int topLimit;
    public static int rightLimit;
    public static int bottomLimit;
    public static int extraStrideCells;
    public static int slopeOffset;
    public static int pushedLayer;
    public static int fallCount;
    public static int grantedItems;
    public static int scanIndex;
    public static Image frameImage;

    /**
     * Advances the game by one frame. The phases run in a fixed order, and several of them return
     * early: a running fade, a pending transition, a modal choice, an open panel and a camera pan
     * each end the frame before the player or any actor moves. Positions use units where one tile
     * is 128. playerLocalX and playerLocalY are local to layer playerLayer; playerX and
     * playerY are the same point plus that layer's entity offset. Bit 0 of animState is the
     * facing, and 1 - ((animState & 1) << 1) turns it into a step sign: +1 for 0, -1 for 1.
     */
    private void tick(long elapsed, int formIndex, long keysHeld, long keysPressed)
    {
        if (pauseTimer > 0) {
            pauseTimer--;
            if (pauseTimer == 0 && fadeTimer == 0) {
                playerLayer = nextLayer;
                playerLocalX = targetX;
                playerLocalY = targetY;
                if (lastTargetX != targetX) {
                    cameraX = -10000;
                    updateCamera();
                }
                pauseTimer = -20;
            }
        } else if (pauseTimer < 0) {
            pauseTimer++;
        }
        if (fadeTimer != 0) {
            // An outcome is chosen only on the first fade frame. fadeTimer then keeps rising, and
            // every later frame returns at 139. levelTimeLimits is indexed from level 1, a limit
            // of 0 means no limit, and playerHealth at or below 0 always selects 174.
            if (fadeTimer == 1 && world != 0) {
                if (playerHealth > 0) {
                    if (timeTrialMode) {
                        if (levelTimeLimits[world - 1] != 0 && levelTime >= levelTimeLimits[world - 1]) {
                            playSound(174);
                        } else {
                            playSound(173);
                        }
                    } else if (hasRequiredItems()) {
                        playSound(173);
                    } else {
                        playSound(174);
                    }
                } else {
                    playSound(174);
                }
            }
            fadeTimer++;
            return;
        }
        if (pauseTimer != 0) {
            return;
        }
        if (timeTrialMode) {
            levelTime++;
        }
        // A one-shot request. The low nibble of grantedItems goes into the first empty inventory
        // slot (-1), and a nonzero high nibble into the slot after it. For example, 0x25 stores 5
        // and then 2. Setting slot to 32 ends the loop.
        if (transitionRequested) {
            transitionRequested = false;
            pauseTimer = 20;
            fadeTimer = 1;
            if (grantedItems != -1) {
                for (int slot = 0; slot < 32; slot++) {
                    if (inventory[slot] == -1) {
                        inventory[slot] = (byte) (grantedItems & 0xf);
                        if (slot < 31 && (grantedItems & 0xf0) != 0) {
                            inventory[slot + 1] = (byte) (grantedItems >> 4 & 0xf);
                        }
                        slot = 32;
                    }
                }
            }
            return;
        }
        if (canScan && (keysPressed & 2048) != 0L) {
            // Show the next script panel found from the current scan position
            int savedNode = scriptPos;
            scriptPos = scanIndex;
            ScrollPanel script = null;
            while (scriptPos < this.script.length && script == null) {
                script = skipScriptCommand();
            }
            if (script == null) {
                scanIndex = 0;
            } else {
                messagePanel = script;
                scanIndex = scriptPos;
            }
            scriptPos = savedNode;
            return;
        }
        if (chooserOpen) {
            if (itemMenuInput(keysPressed)) {
                chooserOpen = false;
                messagePanel = titlePanel = descPanel = null;
                if (!triggerScripts(6, -1)) {
                    messagePanel = new ScrollPanel(this);
                    messagePanel.initFromResource(406, 0, 2, 288);
                }
                animState = 54 + (animState & 1);
                playerFrame = 0;
            }
            return;
        }
        if (messagePanel != null) {
            messagePanel.ticksShown++;
            if (messagePanel.scrollFraction < 4) {
                messagePanel.scrollFraction++;
            }
            if (keysHeld == 0L) {
                if (++messagePanel.idleTicks > 250) {
                    messagePanel.idleTicks = -120;
                }
            } else {
                messagePanel.idleTicks = 0;
            }
            if ((keysHeld & 0x80100L) != 0L) {
                int mode = messagePanel.mode & 0xf;
                int totalHeight = messagePanel.totalHeight;
                int visibleHeight;
                if (mode == 2) {
                    visibleHeight = totalHeight > 236 - frameImage.getHeight() ? 236 - frameImage.getHeight() : totalHeight;
                } else {
                    visibleHeight = totalHeight > 208 ? 208 : totalHeight;
                }
                int min = (visibleHeight >> 1 << 8) / totalHeight;
                int max = (totalHeight - (visibleHeight >> 1) << 8) / totalHeight;
                if (messagePanel.scrollFraction < min) {
                    messagePanel.scrollFraction = min;
                }
                messagePanel.scrollFraction += 4;
                if (messagePanel.scrollFraction > max) {
                    messagePanel.scrollFraction = max;
                }
            } else if ((keysHeld & 0x40004L) != 0L) {
                int mode = messagePanel.mode & 0xf;
                int totalHeight = messagePanel.totalHeight;
                int visibleHeight;
                if (mode == 2) {
                    visibleHeight = totalHeight > 236 - frameImage.getHeight() ? 236 - frameImage.getHeight() : totalHeight;
                } else {
                    visibleHeight = totalHeight > 208 ? 208 : totalHeight;
                }
                int min = (visibleHeight >> 1 << 8) / totalHeight;
                messagePanel.scrollFraction -= 4;
                if (messagePanel.scrollFraction < min) {
                    messagePanel.scrollFraction = 4;
                }
            } else if (keysPressed != 0L && messagePanel.ticksShown > 5) {
                messagePanel = null;
                resetInput();
            }
            return;
        }

        int originalLayer = playerLayer;
        int originalX = playerLocalX;
        int originalY = playerLocalY;
        leftHeld |= (keysHeld & 0x10010L) != 0L;
        rightHeld |= (keysHeld & 0x20040L) != 0L;
        upHeld |= (keysHeld & 0x40004L) != 0L;
        downHeld |= (keysHeld & 0x80100L) != 0L;
        fireHeld |= (keysHeld & 0x100020L) != 0L;
        crouchPressed |= (keysPressed & 1L) != 0L;
        if (keysHeld == 0L) {
            freshPress = true;
            leftHeld = false;
            rightHeld = false;
            upHeld = false;
            downHeld = false;
            fireHeld = false;
            crouchPressed = false;
        }
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].moving) {
                int position = interpolatePosition(i, 1);
                layers[i].x = position & 0xffff;
                layers[i].y = position >> 16 & 0xffff;
                int totalFrames = 0;
                for (int j = 1; j < layers[i].path.length - 4; j += 5) {
                    if (layers[i].path[j + 4] == 3 && layers[i].pathFrame == totalFrames
                            && layers[i].path[j + 1] != layers[i].path[j + 6]) {
                        playSound(175);
                    }
                    totalFrames += layers[i].path[j + 4] & 0xff;
                }
                if (++layers[i].pathFrame >= totalFrames) {
                    if (layers[i].path[0] == 1) {
                        layers[i].pathFrame = 0;
                    } else {
                        layers[i].path = null;
                        layers[i].moving = false;
                        if (world == 15 && i == 2 && layers[i].y > 10240 && playerLayer == 2) {
                            playerLayer = 3;
                            originalLayer = 3;
                        }
                    }
                }
            }
            // flags counts up from 1. At 20 the tile is hidden and its item record
            // cleared; at 40 the effect resets.
            if (layers[i].crumbleTimer != 0) {
                layers[i].crumbleTimer++;
                if (layers[i].crumbleTimer == 20) {
                    layers[i].breakingTile = layers[i].frontTiles[0];
                    layers[i].frontTiles[0] = -1;
                    if (layers[i].linkedItem != -1) {
                        itemRecords[layers[i].linkedItem * 4] = -1;
                        playSound(176);
                        int dx = (leftLimit + rightLimit >> 1) - (itemRecords[layers[i].linkedItem * 4 + 2] + layers[i].x);
                        int dy = (topLimit + bottomLimit >> 1) - (itemRecords[layers[i].linkedItem * 4 + 3] + layers[i].y);
                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dy < 0) {
                            dy = -dy;
                        }
                        // Approximate distance from the blast to the player
                        int distance;
                        if (dx > dy) {
                            distance = dx + (dy >> 1);
                        } else {
                            distance = dy + (dx >> 1);
                        }
                        if (distance < 450 && !cheatGodMode) {
                            playerHealth -= 450 - distance << 1;
                        }
                    }
                } else if (layers[i].crumbleTimer == 40) {
                    layers[i].crumbleTimer = 0;
                    layers[i].breakingTile = -1;
                }
            }
        }
        if (scriptTimers != null) {
            for (int i = 0; i < scriptTimers.length; i++) {
                if (scriptTimers[i] != -1 && --scriptTimers[i] == 0) {
                    triggerScripts(3, i);
                }
            }
        }
        if (panTimer != -1) {
            if (--panTimer == -1) {
                cameraX = -10000;
                updateCamera();
                return;
            }
            cameraX = panX - 853;
            cameraY = panY - 640;
            int maxCameraY = (layers[0].rows << 8) - 1285;
            if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
            return;
        }
        int square = (animState >> 1) * 6;
        if (frameData[square + 3] > frameData[square + 2]) {
            playerFrame = frameData[square + 2] + (playerFrame + 1 - frameData[square + 2]) % (frameData[square + 3] + 1 - frameData[square + 2]);
        } else {
            playerFrame = frameData[square + 3] + (playerFrame + frameData[square + 2] - 2 * frameData[square + 3]) % (frameData[square + 2] + 1 - frameData[square + 3]);
        }
        byte startIndex = frameData[(animState >> 1) * 6 + 2];
        byte endIndex = frameData[(animState >> 1) * 6 + 3];
        byte endCursor = startIndex;
        int animFrames = endIndex > startIndex ? endIndex + 1 - startIndex : startIndex + 1 - endIndex;
        byte beginCursor = endIndex > startIndex ? startIndex : endIndex;
        if ((animState & ~1) == 10 || (animState & ~1) == 12) {
            endCursor = 1;
            animFrames >>= 1;
        } else if ((animState & ~1) == 14 || (animState & ~1) == 16) {
            endCursor = 3;
            animFrames >>= 1;
        }
        if ((playerFrame + animFrames - 1 - endCursor) % animFrames < animFrames >> 1) {
            leftHeld = false;
            rightHeld = false;
            upHeld = false;
            downHeld = false;
        }
        playerLocalX += velocityX / animFrames;
        playerLocalY += velocityY / animFrames;
        if (playerFrame % animFrames == endCursor - beginCursor) {
            velocityX = 0;
            velocityY = 0;
        }
        if ((animState & ~1) == 10 || (animState & ~1) == 12 || (animState & ~1) == 14 || (animState & ~1) == 16) {
            // Per frame this is 128 * (extraStrideCells + 1) / 4 for states 10 and 12, or / 5 for 14 and
            // 16, signed by the facing. With extraStrideCells 0 that is 32 or 25.
            playerLocalX += 128 * (extraStrideCells + 1) / ((animState & ~1) != 10 && (animState & ~1) != 12 ? 5 : 4) * (1 - ((animState & 1) << 1));
            if (slopeOffset < 0) {
                playerLocalY += slopeOffset;
                slopeOffset = 0;
            } else if (slopeOffset > 0 && playerFrame % animFrames == endCursor - beginCursor) {
                playerLocalY += slopeOffset;
                slopeOffset = 0;
            }
        } else {
            extraStrideCells = 0;
            if ((animState & ~1) == 38) {
                playerLocalX += 515 * (1 - ((animState & 1) << 1)) / 5;
            } else if ((animState & ~1) == 60) {
                playerLocalX += 64 * (1 - ((animState & 1) << 1));
                playerLocalY += 32;
            } else if ((animState & ~1) == 62) {
                playerLocalY += 96;
            } else if ((animState & ~1) == 40 || (animState & ~1) == 56) {
                playerLocalY += 128;
            } else if ((animState & ~1) == 42) {
                playerLocalY -= 32;
            } else if ((animState & ~1) == 44) {
                playerLocalY += 32;
            }
        }
        updateCamera();
        if ((animState & ~1) == 52 && playerFrame % animFrames == endCursor - beginCursor) {
            playerFrame = beginCursor + animFrames - 1;
            pauseTimer = 20;
            fadeTimer = 1;
            return;
        }
        playerX = playerLocalX + layers[playerLayer].x;
        playerY = playerLocalY + layers[playerLayer].y;
        // The decision chain below runs only when a step ends, except in states 38 and 40, where
        // it runs every frame. In the chain, nextAnimState holds the next state plus its facing bit.
        // The first branch that sets done wins, so the order of the branches is their priority.
        if (playerFrame % animFrames == endCursor - beginCursor || (animState & ~1) == 40 || (animState & ~1) == 38) {
            if ((animState & ~1) == 18 || (animState & ~1) == 58) {
                playerLocalY -= 256;
            } else if ((animState & ~1) == 22) {
                playerLocalY -= 256;
                playerLocalX += 128 * (1 - ((animState & 1) << 1));
            }
            boolean snapped = false;
            if ((animState & ~1) != 30 && (animState & ~1) != 28 && (animState & ~1) != 60 && (animState & ~1) != 62 && !blocked
                    && (animState & ~1) != 40 && (animState & ~1) != 56) {
                // Snap the position to the tile grid
                playerLocalX = ((playerLocalX >> 4) + 1 >> 3 << 7) + 64;
                playerLocalY = (playerLocalY >> 4) + 1 >> 3 << 7;
                snapped = true;
            }
            playerX = playerLocalX + layers[playerLayer].x;
            playerY = playerLocalY + layers[playerLayer].y;
            // The player is lifted one cell if the probe one cell up hits, except in state 18 or
            // at playerY 0.
            if (snapped && (animState & ~1) != 18 && playerY != 0 && probeTileAt(0, -128, 0, 1) != -1) {
                playerLocalY -= 128;
            }
            boolean done = false;
            if ((animState & ~1) == 20) {
                if (!upHeld && ((animState & 1) != 1 || !leftHeld) && ((animState & 1) != 0 || !rightHeld)) {
                    if (probeTileAt(0, 0, 0, 1) != -1) {
                        nextAnimState = 0 + (animState & 1);
                        playerLayer = hitLayer;
                    } else if (downHeld || (animState & 1) == 1 && rightHeld || (animState & 1) == 0 && leftHeld) {
                        if (probeTileAt(0, 128, 4, 1) != -1) {
                            playerLocalY -= 128;
                            nextAnimState = 26 + (animState & 1);
                            playerLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else if (probeTileAt(0, 256, 4, 1) != -1) {
                            nextAnimState = 26 + (animState & 1);
                            playerLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else if (probeTileAt(0, -256, 0, 256 << (animState & 1)) != -1) {
                            nextAnimState = 62 + (animState & 1);
                            playerLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else {
                            nextAnimState = 40 + (animState & 1);
                            fallCount = 0;
                            playerLayer = 0;
                        }
                    }
                } else if (probeTileAt(0, -384, 4, 1) == -1 && findSupportTile(128, -256, 4) == -1) {
                    nextAnimState = 22 + (animState & 1);
                }
                done = true;
            }
            if (!done && (animState & ~1) == 24) {
                if (probeTileAt(0, -128, 0, 8 >> (animState & 1)) != -1 && probeTileAt(0, -256, 0, 8 >> (animState & 1)) != -1) {
                    nextAnimState = 46 + (animState & 1);
                } else {
                    nextAnimState = 20 + (animState & 1);
                }
                done = true;
            }
            if (!done && (animState & ~1) == 18) {
                if (findSupportTile(0, 0, 0) == -1) {
                    nextAnimState = 20 + (animState & 1);
                } else {
                    nextAnimState = 40 + (animState & 1);
                    fallCount = 0;
                    playerLayer = 0;
                }
                done = true;
            }
            if (!done && !crouchPressed && !downHeld && ((animState & ~1) == 2 || (animState & ~1) == 48 && !fireHeld)) {
                if (upHeld || leftHeld || rightHeld) {
                    nextAnimState = ((animState & ~1) == 2 ? 0 : 8) + (animState & 1);
                }
                done = probeTileAt(0, 0, 0, 1) != -1;
            }
            if (!done && (animState & ~1) == 36) {
                animState = nextAnimState = 38 + (animState & 1);
                playerFrame = 0;
            }
            if (!done && (animState & ~1) == 38) {
                if (playerFrame == 4) {
                    if (probeTileAt(0, 0, 0, 1) != -1) {
                        playerLayer = hitLayer;
                    } else {
                        playerLocalY += 128;
                        // playerY is kept equal to playerLocalY plus the layer offset, so the
                        // next probe uses the moved height.
                        playerY += 128;
                        if (probeTileAt(0, 0, 0, 1) != -1) {
                            playerLayer = hitLayer;
                        } else {
                            nextAnimState = 40 + (animState & 1);
                            fallCount = 2;
                            playerLayer = 0;
                            done = true;
                        }
                    }
                } else {
                    if (findSupportTile(128, playerFrame == 1 ? -128 : 0, 0) != -1) {
                        playerLocalY -= playerFrame == 2 ? 128 : 0;
                        playerY -= playerFrame == 2 ? 128 : 0;
                        if (probeTileAt(0, 0, 0, 1) == -1) {
                            nextAnimState = 40 + (animState & 1);
                            fallCount = 0;
                            playerLayer = 0;
                        } else {
                            nextAnimState = 0 + (animState & 1);
                            playerLayer = hitLayer;
                        }
                    }
                    done = true;
                }
            }
            if (!done && (animState & ~1) == 60) {
                if (probeTileAt(64 + (animState & 1), -320, 0, 16 << (animState & 1)) == -1 || downHeld) {
                    nextAnimState = 40 + (animState & 1);
                    fallCount = 1;
                    playerLayer = 0;
                }
                done = true;
            }
            if (!done && (animState & ~1) == 62) {
                if (probeTileAt(0, -96, 0, 1) != -1) {
                    nextAnimState = 0 + (animState & 1);
                    playerLocalY -= 96;
                    playerY -= 96;
                    playerLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                } else if (probeTileAt(0, -192, 0, 256 << (animState & 1)) == -1) {
                    nextAnimState = 40 + (animState & 1);
                    fallCount = 1;
                    playerLayer = 0;
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 40 || (animState & ~1) == 56 || (animState & ~1) == 58)) {
                if ((animState & ~1) == 58) {
                    fallCount = 0;
                    playerLocalY += 128;
                    playerY += 128;
                    nextAnimState = 56 + (animState & 1);
                } else {
                    fallCount++;
                }
                if (fallCount < 4 && !ducking && probeTileAt(128, -384, 0, 1) == -1 && probeTileAt(128, -256, 0, 1) != -1) {
                    nextAnimState = 20 + (animState & 1);
                    playerLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                } else if (fallCount < 4 && !ducking && probeTileAt(0, -384, 0, 8 >> (animState & 1)) != -1
                        && probeTileAt(0, -256, 0, 8 >> (animState & 1)) != -1) {
                    nextAnimState = 46 + (animState & 1);
                    playerLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                } else if (probeTileAt(0, 0, 0, 1) != -1) {
                    nextAnimState = (ducking ? 8 : 0) + (animState & 1);
                    playerLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                    // Falling damage grows with the fall length
                    if (fallCount > 3 && !cheatGodMode) {
                        playerHealth -= (fallCount - 2) * (fallCount - 2) * 25;
                    }
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 32 || (animState & ~1) == 34)) {
                if (fireHeld) {
                    if (probeTileAt(0, 0, 0, 1) != -1) {
                        playerLayer = hitLayer;
                        nextAnimState = 0 + (animState & 1);
                        resetInput();
                    }
                } else if ((leftHeld || rightHeld) && probeTileAt(128, -384, 48, 2) == -1 && probeTileAt(256, -384, 48, 2) == -1) {
                    int direction = 0;
                    if ((animState & 1) == 1 ? leftHeld : rightHeld) {
                        if (findSupportTile(384, 0, 24) == -1 && findSupportTile(512, 0, 48) == -1 && probeTileAt(384, 0, 48, 1) != -1
                                && probeTileAt(512, 0, 48, 1) != -1) {
                            direction = 1;
                            nextAnimState = 28 + (animState & 1);
                        }
                    } else if (((animState & 1) == 1 ? rightHeld : leftHeld) && findSupportTile(-128, 0, 24) == -1 && findSupportTile(-256, 0, 48) == -1
                            && probeTileAt(-128, 0, 48, 1) != -1 && probeTileAt(-256, 0, 48, 1) != -1) {
                        direction = -1;
                        nextAnimState = 30 + (animState & 1);
                    }
                    if (direction != 0) {
                        // Build a seven-step movement path for the pushed block
                        layers[pushedLayer].path = new byte[35];
                        for (int step = 0; step < 7; step++) {
                            layers[pushedLayer].path[step * 5 + 0] = (byte) (step == 0 ? 0 : 3);
                            layers[pushedLayer].path[step * 5 + 3] = (byte) (layers[pushedLayer].y >> 8);
                            layers[pushedLayer].path[step * 5 + 4] = (byte) (layers[pushedLayer].y & 0xff);
                            int xpos = layers[pushedLayer].x + direction * ((step >> 1) * 256) / 3 * (1 - ((animState & 1) << 1));
                            layers[pushedLayer].path[step * 5 + 1] = (byte) (xpos >> 8);
                            layers[pushedLayer].path[step * 5 + 2] = (byte) (xpos & 0xff);
                        }
                        layers[pushedLayer].pathFrame = 0;
                        layers[pushedLayer].moving = true;
                    }
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 28 || (animState & ~1) == 30)) {
                if (layers[pushedLayer].path == null) {
                    nextAnimState = ((animState & ~1) == 28 ? 32 : 34) + (animState & 1);
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 42 || (animState & ~1) == 44 || (animState & ~1) == 46)) {
                nextAnimState = 46 + (animState & 1);
                if (upHeld) {
                    if (probeTileAt(0, -384, 4, 8 >> (animState & 1)) != -1) {
                        nextAnimState = 42 + (animState & 1);
                    } else if (probeTileAt(0, -384, 2, 1) == -1 && findSupportTile(128, -256, 4) == -1) {
                        nextAnimState = 22 + (animState & 1);
                    }
                } else if (downHeld) {
                    if (probeTileAt(0, 0, 4, 8 >> (animState & 1)) != -1) {
                        nextAnimState = 44 + (animState & 1);
                    } else if (probeTileAt(0, 0, 0, 1) != -1) {
                        nextAnimState = 0 + (animState & 1);
                        playerLayer = hitLayer;
                        velocityX = hitOffsetX;
                        velocityY = hitOffsetY;
                    } else {
                        nextAnimState = 40 + (animState & 1);
                        fallCount = 0;
                        playerLayer = 0;
                    }
                }
                done = true;
            }
            if (!done && upHeld && !ducking && probeTileAt(0, -128, 0, 8 >> (animState & 1)) != -1
                    && probeTileAt(0, -256, 0, 8 >> (animState & 1)) != -1) {
                nextAnimState = 46 + (animState & 1);
                playerLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && probeTileAt(0, 0, 0, 1) == -1) {
                nextAnimState = 40 + (animState & 1);
                fallCount = 0;
                playerLayer = 0;
                done = true;
            }
            if (!done && fireHeld) {
                if (ducking) {
                    attacking = true;
                    resetInput();
                    int hitType = -1;
                    int hitIndex = -1;
                    // The shot travels 64 above playerY in state 48 and 192 above otherwise.
                    int aimY = playerY - ((animState & ~1) == 48 ? 64 : 192);
                    int boxRight = playerX;
                    int boxLeft = playerX;
                    int levelRight = 0;
                    for (int i = 0; i < layers.length; i++) {
                        int right = (interpolatePosition(i, 0) & 0xffff) + (layers[i].columns << 8);
                        if (right > levelRight) {
                            levelRight = right;
                        }
                    }
                    // Extend the shot until it meets a wall or leaves the level
                    boolean outOfRange = false;
                    for (boolean clear = true; clear;
                            clear = findTileAt((animState & 1) == 1 ? boxLeft : boxRight, aimY - 64, 0, 1) == -1) {
                        if ((animState & 1) == 1) {
                            boxLeft -= 128;
                        } else {
                            boxRight += 128;
                        }
                        if (boxLeft < 0 || boxRight > levelRight) {
                            outOfRange = true;
                            break;
                        }
                    }
                    // Each hit narrows the box to its own x, so only a nearer target can replace
                    // it. A target at the same x found later wins, so an object beats a guard at
                    // equal distance.
                    if (!outOfRange) {
                        if (guardRecords != null) {
                            for (int i = 0; i < guardRecords.length; i += 9) {
                                int kind;
                                // A high nibble of 2 marks a dying guard, which cannot be hit.
                                // id 0 is hit over two cells of height, id 1 over one.
                                if ((kind = guardRecords[i]) != -1 && (guardRecords[i + 7] & 0xf0) != 32) {
                                    int ex = guardRecords[i + 2] + layers[guardRecords[i + 1]].x - (guardRecords[i + 1] == -1 ? 128 : 0);
                                    int ey = guardRecords[i + 3] + layers[guardRecords[i + 1]].y;
                                    if (ex >= boxLeft && ex <= boxRight && aimY >= ey - 128 * (2 - kind) && aimY <= ey) {
                                        hitType = 0;
                                        hitIndex = i / 9;
                                        if ((animState & 1) == 1) {
                                            boxLeft = ex;
                                        } else {
                                            boxRight = ex;
                                        }
                                    }
                                }
                            }
                        }
                        if (objectRecords != null) {
                            for (int i = 0; i < objectRecords.length; i += 8) {
                                int kind;
                                // An object can be shot only when both of the low two flag bits are
                                // set.
                                if ((kind = objectRecords[i]) != -1 && (flagRecords[kind * 2 + 1] & 3) == 3) {
                                    int ex = objectRecords[i + 2] + layers[objectRecords[i + 1]].x - (objectRecords[i + 1] == -1 ? 128 : 0);
                                    int ey = objectRecords[i + 3] + layers[objectRecords[i + 1]].y;
                                    if (ex >= boxLeft && ex <= boxRight && aimY >= ey - 128 && aimY <= ey) {
                                        hitType = 1;
                                        hitIndex = i / 8;
                                        if ((animState & 1) == 1) {
                                            boxLeft = ex;
                                        } else {
                                            boxRight = ex;
                                        }
                                    }
                                }
                            }
                        }
                        if (hitType == 0) {
                            // Each hit lowers the guard's health by 1, or by 2 while a
                            // countdown runs.
                            guardRecords[hitIndex * 9 + 5] -= weaponItem == -1 ? 1 : 2;
                        } else if (hitType == 1 && (objectConditions[(hitIndex << 1) + objectRecords[hitIndex * 8 + 6]] == null
                                || evaluateScript(objectConditions[(hitIndex << 1) + objectRecords[hitIndex * 8 + 6]], 0))) {
                            objectRecords[hitIndex * 8 + 6] = 1 - objectRecords[hitIndex * 8 + 6];
                            triggers[objectRecords[hitIndex * 8 + 5]] = (byte) objectRecords[hitIndex * 8 + 6];
                            triggerScripts(2, objectRecords[hitIndex * 8 + 5]);
                        }
                    }
                    // shotsLeft counts the remaining boosted shots, and the last one ends the
                    // countdown.
                    if (weaponItem != -1) {
                        shotsLeft--;
                        if (shotsLeft == 0) {
                            weaponItem = -1;
                        }
                        playSound(178);
                    } else {
                        playSound(177);
                    }
                    if ((animState & ~1) != 48) {
                        nextAnimState = 8 + (animState & 1);
                    }
                    done = true;
                } else {
                    if (probeTileAt(128, -256, 0, 2) != -1 && probeTileAt(128, -128, 0, 2) != -1) {
                        nextAnimState = 34 + (animState & 1);
                        playerLayer = hitLayer;
                        pushedLayer = hitLayer;
                        resetInput();
                        done = true;
                    }
                    if (!done && objectRecords != null) {
                        int enemyIndex = 0;
                        int i = 0;
                        while (i < objectRecords.length) {
                            int kind;
                            if ((kind = objectRecords[i]) != -1) {
                                if ((flagRecords[kind * 2 + 1] & 0x4001) != 0) {
                                    int x = objectRecords[i + 2] + layers[objectRecords[i + 1]].x;
                                    int y = objectRecords[i + 3] + layers[objectRecords[i + 1]].y;
                                    if (y == playerY && x == playerX + (64 - ((animState & 1) << 7))
                                            && (objectConditions[(enemyIndex << 1) + objectRecords[i + 6]] == null
                                            || evaluateScript(objectConditions[(enemyIndex << 1) + objectRecords[i + 6]], 0))) {
                                        objectRecords[i + 6] = 1 - objectRecords[i + 6];
                                        triggers[objectRecords[i + 5]] = (byte) objectRecords[i + 6];
                                        triggerScripts(2, objectRecords[i + 5]);
                                        nextAnimState = 54 + (animState & 1);
                                        done = true;
                                    }
                                } else if ((flagRecords[kind * 2 + 1] & 0x10) == 16) {
                                    int x = objectRecords[i + 2] + layers[objectRecords[i + 1]].x;
                                    int y = objectRecords[i + 3] + layers[objectRecords[i + 1]].y;
                                    if (y == playerY && (x == playerX || x == playerX + (128 - ((animState & 1) << 8)))) {
                                        chooserSlot = -1;
                                        for (int j = 0; j < 32; j++) {
                                            if (inventory[j] != -1) {
                                                chooserSlot = j;
                                                j = 100;
                                            }
                                        }
                                        // chooserObject keeps the object record for the modal choice
                                        // handled at 181.
                                        if (chooserSlot != -1) {
                                            chooserObject = enemyIndex;
                                            chooserOpen = true;
                                            messagePanel = new ScrollPanel(this);
                                            messagePanel.mode = 10;
                                            messagePanel.width = 256;
                                            messagePanel.totalHeight = 68 + lineHeight * 3;
                                            messagePanel.scrollFraction = 16;
                                            descPanel = null;
                                        } else {
                                            messagePanel = new ScrollPanel(this);
                                            messagePanel.initFromResource(408, 0, 2, 288);
                                        }
                                        nextAnimState = 0 + (animState & 1);
                                        done = true;
                                        resetInput();
                                    }
                                }
                            }
                            i += 8;
                            enemyIndex++;
                        }
                    }
                    if (!done && probeTileAt(128, -128, 1, 2) == -1 && findSupportTile(128, -128, 3) == -1) {
                        nextAnimState = 36 + (animState & 1);
                        if (probeTileAt(512, 0, 1, 7) != -1) {
                            playerLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else {
                            playerLayer = 0;
                            velocityX = 64 - (playerX & 0x7f);
                            velocityY = 64 - (playerY & 0x7f);
                        }
                        done = true;
                    }
                }
            }
            // doorRecords records are a 7-byte header followed by a condition: layer, x >> 8, (y
            // - 128) >> 8, destination layer or -1, destination x, destination y, and the
            // condition length. The stride is 7 + length. Setting i to the length and continuing
            // ends the search.
            if (!done && upHeld && probeTileAt(0, -256, 0, 64) != -1 && probeTileAt(0, -128, 0, 64) != -1) {
                int i = 0;
                while (i < doorRecords.length - 1) {
                    if (playerLayer == doorRecords[i] && playerLocalX >> 8 == doorRecords[i + 1]
                            && playerLocalY - 128 >> 8 == doorRecords[i + 2] && evaluateScript(doorRecords, i + 6)) {
                        pauseTimer = 20;
                        if (doorRecords[i + 3] == -1) {
                            fadeTimer = 1;
                        } else {
                            nextLayer = doorRecords[i + 3];
                            targetX = (doorRecords[i + 4] << 8) + (playerLocalX & 0xff);
                            targetY = (doorRecords[i + 5] + 1 << 8) + (playerLocalY & 0xff);
                            lastTargetX = playerLocalX;
                            lastTargetY = playerLocalY;
                        }
                        nextAnimState = (ducking ? 8 : 0) + (animState & 1);
                        i = doorRecords.length;
                        done = true;
                        continue;
                    }
                    i += 7 + doorRecords[i + 6];
                }
                if (!done && !exitShown) {
                    messagePanel = new ScrollPanel(this);
                    messagePanel.initFromResource(404, 0, 2, 288);
                    exitShown = true;
                    nextAnimState = (ducking ? 8 : 0) + (animState & 1);
                    done = true;
                }
            }
            if (!done && !ducking && (upHeld || (animState & 1) == 1 && leftHeld || (animState & 1) == 0 && rightHeld)
                    && findSupportTile(128, -256, 4) == -1 && probeTileAt(0, -384, 2, 1) == -1 && probeTileAt(128, -256, 4, 1) != -1) {
                nextAnimState = 22 + (animState & 1);
                playerLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && upHeld && !ducking && probeTileAt(128, -512, 0, 1) == -1 && findSupportTile(0, -256, 0) == -1
                    && probeTileAt(128, -384, 0, 1) != -1) {
                playerLocalY -= 128;
                nextAnimState = 20 + (animState & 1);
                playerLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && upHeld && !ducking && probeTileAt(128, -640, 4, 1) == -1 && findSupportTile(0, -256, 2) == -1
                    && probeTileAt(0, -640, 2, 1) == -1 && probeTileAt(128, -512, 4, 1) != -1) {
                nextAnimState = 18 + (animState & 1);
                playerLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && upHeld && !ducking && probeTileAt(0, -384, 0, 1) == -1 && probeTileAt(128, -384, 0, 16 << (animState & 1)) != -1) {
                playerLocalY -= 128;
                nextAnimState = 60 + (animState & 1);
                playerLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && upHeld && findSupportTile(0, -256, 2) == -1) {
                nextAnimState = 58 + (animState & 1);
                done = true;
            }
            if (!done && downHeld && itemRecords != null) {
                int slot = -1;
                for (int i = 0; i < itemRecords.length; i += 4) {
                    if (itemRecords[i] != -1 && itemRecords[i + 1] == playerLayer && itemRecords[i + 3] == playerLocalY
                            && (itemRecords[i + 2] == playerLocalX || itemRecords[i + 2] == playerLocalX + 128 - ((animState & 1) << 8))) {
                        slot = i;
                    }
                }
                if (slot != -1) {
                    nextAnimState = 50 + (animState & 1);
                    done = true;
                    int item;
                    // Item 0 adds 256 to playerHealth, up to 1024. Item 1 sets playerHealth to 1024. Item 3
                    // starts a 6-shot countdown, and item 2 adds 6 shots only after item 3 has
                    // been taken. Any other item goes into the first empty inventory slot and is
                    // dropped if the inventory is full.
                    switch (item = itemRecords[slot]) {
                        case 0:
                            playerHealth += 256;
                            if (playerHealth > 1024) {
                                playerHealth = 1024;
                            }
                            break;
                        case 1:
                            playerHealth = 1024;
                            break;
                        case 2:
                            if (gunTaken == 1) {
                                weaponItem = 3;
                                shotsLeft += 6;
                            }
                            break;
                        case 3:
                            gunTaken = 1;
                            weaponItem = 3;
                            shotsLeft = 6;
                            break;
                        default:
                            for (int j = 0; j < 32; j++) {
                                if (inventory[j] == -1) {
                                    inventory[j] = (byte) itemRecords[slot];
                                    j = 100;
                                }
                            }
                            break;
                    }
                    // takenItems is a bitset of taken item ids. For example, item 11 sets bit 3 of
                    // byte 1.
                    takenItems[item >> 3] |= 1 << (item & 7);
                    itemRecords[slot] = -1;
                    triggerScripts(7, slot / 4);
                    resetInput();
                    playSound(179);
                }
            }
            if (!done && !ducking && (downHeld || (animState & 1) == 1 && leftHeld || (animState & 1) == 0 && rightHeld)
                    && probeTileAt(128, -128, 4, 1) == -1 && findSupportTile(128, 256, 4) == -1 && probeTileAt(128, 256, 4, 1) != -1) {
                nextAnimState = 25 - (animState & 1);
                playerLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && downHeld && !ducking) {
                if (probeTileAt(128, -128, 4, 1) == -1 && findSupportTile(128, 256, 4) == -1) {
                    nextAnimState = 25 - (animState & 1);
                    done = true;
                } else if (findSupportTile(-128, 0, 4) == -1 && findSupportTile(-128, 256, 4) == -1) {
                    nextAnimState = 24 + (animState & 1);
                    done = true;
                }
            }
            if (!done && (leftHeld || rightHeld)) {
                done = true;
                if (leftHeld && (animState & 1) == 0) {
                    nextAnimState = (ducking ? 8 : 0) + 1;
                } else if (rightHeld && (animState & 1) == 1) {
                    nextAnimState = ducking ? 8 : 0;
                } else {
                    if (freshPress && ((animState & ~1) == 10 || (animState & ~1) == 12)) {
                        extraStrideCells = 1;
                    }
                    int sourceSlope = 0;
                    int was = extraStrideCells;
                    boolean jump = false;
                    // Probes up to extraStrideCells + 1 cells ahead: the row above sets slope -128, the
                    // same row keeps it, the row below sets +128. A column with none ends the run
                    // there.
                    for (int i = 0; i <= extraStrideCells; i++) {
                        if (probeTileAt((i + 1) * 128, -128, 5, 1) != -1) {
                            jump = true;
                            sourceSlope = -128;
                            extraStrideCells = i;
                        } else if (probeTileAt((i + 1) * 128, 0, 5, 1) != -1) {
                            jump = true;
                        } else if (probeTileAt((i + 1) * 128, 128, 5, 1) != -1) {
                            jump = true;
                            sourceSlope = 128;
                            extraStrideCells = i;
                        } else {
                            jump = false;
                            extraStrideCells = i;
                        }
                    }
                    if (jump || was != 0 && !ducking) {
                        int blockedAt = -1;
                        for (int i = 0; i <= extraStrideCells; i++) {
                            if (findSupportTile((i + 1) * 128, sourceSlope, 5) != -1) {
                                blockedAt = i;
                                i = extraStrideCells + 1;
                            }
                        }
                        if (blockedAt != 0) {
                            if (blockedAt != -1) {
                                extraStrideCells = blockedAt - 1;
                                sourceSlope = 0;
                            }
                            if (extraStrideCells == 0) {
                                nextAnimState = ducking ? 12 : 10;
                            } else {
                                nextAnimState = ducking ? 16 : 14;
                            }
                            nextAnimState += rightHeld ? 0 : 1;
                            slopeOffset = sourceSlope;
                            if (probeTileAt((extraStrideCells + 1) * 128, sourceSlope, 5, 1) != -1) {
                                playerLayer = hitLayer;
                                velocityX = hitOffsetX;
                                velocityY = hitOffsetY;
                            }
                        } else {
                            done = false;
                        }
                    } else {
                        nextAnimState = (ducking ? 8 : 0) + (rightHeld ? 0 : 1);
                    }
                }
            }
            if (!done && crouchPressed) {
                if ((animState & ~1) != 2 && (animState & ~1) != 48) {
                    nextAnimState = (ducking ? 6 : 4) + (animState & 1);
                } else {
                    nextAnimState = (ducking ? 2 : 48) + (animState & 1);
                }
                resetInput();
                done = true;
            }
            if (!done && downHeld) {
                nextAnimState = (ducking ? 48 : 2) + (animState & 1);
                done = true;
            }
            if (!done) {
                nextAnimState = (ducking ? 8 : 0) + (animState & 1);
            }
            // playerHealth at or below 0 overrides any choice made above.
            if (playerHealth <= 0) {
                nextAnimState = 52 + (animState & 1);
                velocityX = 0;
                velocityY = 0;
            }
            if (playerLayer != originalLayer) {
                playerLocalX += layers[originalLayer].x - layers[playerLayer].x;
                playerLocalY += layers[originalLayer].y - layers[playerLayer].y;
            }
            leftHeld = false;
            rightHeld = false;
            upHeld = false;
            downHeld = false;
            fireHeld = false;
            crouchPressed = false;
            freshPress = false;
            if (nextAnimState != animState) {
                int old = animState;
                if ((nextAnimState & ~1) == 40 && fallCount < 4) {
                    animState = 56 + (nextAnimState & 1);
                } else {
                    animState = nextAnimState;
                }
                if ((animState & ~1) == 24) {
                    playerLocalY += 256;
                    playerLocalX -= 128 * (1 - ((animState & 1) << 1));
                } else if ((animState & ~1) == 26) {
                    playerLocalY += 256;
                }
                if ((animState & ~1) == 52) {
                    int px = playerLocalX;
                    int py = playerLocalY;
                    playerLocalX = ((playerLocalX >> 4) + 1 >> 3 << 7) + 64;
                    playerLocalY = (playerLocalY >> 4) + 1 >> 3 << 7;
                    playerX += playerLocalX - px;
                    playerY += playerLocalY - py;
                    if (probeTileAt(0, 0, 0, 1) == -1) {
                        animState = ((old & ~1) == 40 ? 40 : 56) + (nextAnimState & 1);
                    }
                }
                int ofs = 0;
                if ((animState & ~1) == 10 || (animState & ~1) == 12 || (animState & ~1) == 14 || (animState & ~1) == 16) {
                    int variant = MainMidlet.nextRandom(2);
                    if ((old & ~1) == 10 || (old & ~1) == 12) {
                        variant = playerFrame > 4 ? 1 : 0;
                    } else if ((old & ~1) == 14 || (old & ~1) == 16) {
                        variant = playerFrame > 5 ? 1 : 0;
                    }
                    ofs = ((animState & ~1) != 10 && (animState & ~1) != 12 ? 3 : 1)
                            + variant * ((animState & ~1) != 10 && (animState & ~1) != 12 ? 5 : 4);
                }
                square = (animState >> 1) * 6;
                playerFrame = frameData[square + 2] + ofs % (frameData[square + 3] + 1 - frameData[square + 2]);
                if ((animState & ~1) == 4 || (animState & ~1) == 48) {
                    ducking = true;
                } else if ((animState & ~1) == 6 || (animState & ~1) == 2) {
                    ducking = false;
                }
            }
        }
        if (originalLayer != playerLayer || originalX >> 7 != playerLocalX >> 7 || originalY >> 7 != playerLocalY >> 7) {
            triggerScripts(0, -1);
        }
        leftLimit = playerX - 63;
        rightLimit = playerX + 62;
        topLimit = playerY - 255;
        bottomLimit = playerY - 2;
        switch (animState & ~1) {
            case 2:
            case 48:
            case 52:
                topLimit += 128;
                break;
            case 18:
            case 58:
                topLimit -= 75 * playerFrame;
                bottomLimit -= 75 * playerFrame;
                break;
            case 22:
            case 24:
                topLimit -= 128;
                bottomLimit -= 128;
                break;
            case 38:
                topLimit -= playerFrame < 3 ? playerFrame * 50 : (4 - playerFrame) * 50;
                bottomLimit -= playerFrame < 3 ? playerFrame * 50 : (4 - playerFrame) * 50;
                break;
            default:
                break;
        }
        if (objectRecords != null) {
            if ((animFrame & 3) == 0) {
                interactionHint = -1;
            }
            blocked = false;
            for (int i = 0; i < objectRecords.length; i += 8) {
                int id;
                int flags;
                if ((id = objectRecords[i]) != -1 && ((flags = flagRecords[id * 2 + 1]) & 0x7efd) != 0) {
                    int x = objectRecords[i + 2] + layers[objectRecords[i + 1]].x;
                    int y = objectRecords[i + 3] + layers[objectRecords[i + 1]].y;
                    if ((flags & 0x44) != 0) {
                        // Projectile
                        int oldx = x;
                        objectRecords[i + 2] += objectRecords[i + 4] * 128;
                        int newx = x + objectRecords[i + 4] * 128;
                        if ((flags & 0x40) != 0) {
                            objectRecords[i + 3] += objectRecords[i + 7];
                            y += objectRecords[i + 7];
                        }
                        if (findTileAt(newx, y - 64, 0, 1) == -1) {
                            if ((newx >= leftLimit - 16 && newx <= rightLimit + 16 || oldx >= leftLimit - 16 && oldx <= rightLimit + 16)
                                    && y >= topLimit && y <= bottomLimit) {
                                if (!cheatGodMode) {
                                    playerHealth -= (flags & 4) != 0 ? 128 : guardStats[1] & 0xff;
                                }
                                objectRecords[i] = -1;
                            }
                        } else {
                            objectRecords[i] = -1;
                        }
                    } else if ((flags & 0x820) != 0) {
                        objectRecords[i + 4]++;
                        if (objectRecords[i + 6] == 1) {
                            if ((flags & 0x800) != 0) {
                                if (x >= leftLimit - 32 && x <= rightLimit + 32 && y >= topLimit + 256 - objectRecords[i + 4] * 32
                                        && y <= bottomLimit + 256 && !cheatGodMode) {
                                    playerHealth -= 96;
                                }
                            } else if (x >= leftLimit - 32 && x <= rightLimit + 32 && y >= topLimit && y <= bottomLimit + objectRecords[i + 4] * 32
                                    && !cheatGodMode) {
                                playerHealth -= 96;
                            }
                            if (objectRecords[i + 4] == 4) {
                                objectRecords[i + 6] = 0;
                            }
                        }
                    } else if ((flags & 0x280) != 0) {
                        if (objectRecords[i + 4] < 4 || objectRecords[i + 4] > 6 && objectRecords[i + 4] < 12) {
                            objectRecords[i + 4]++;
                        }
                        int reach;
                        if ((reach = objectRecords[i + 4]) > 6) {
                            reach = 12 - reach;
                        }
                        if ((flags & 0x200) != 0) {
                            if (reach != 0 && x >= leftLimit - 92 && x <= rightLimit + 92 && y >= topLimit + 128 - reach * 25
                                    && y < bottomLimit + 128 && !cheatGodMode) {
                                playerHealth -= 64;
                            }
                        } else if (reach != 0 && x >= leftLimit - 92 && x <= rightLimit + 92 && y >= topLimit && y < bottomLimit + reach * 25
                                && !cheatGodMode) {
                            playerHealth -= 64;
                        }
                    } else if ((flags & 8) != 0 && (animFrame & 1) == 0) {
                        boolean pressed = false;
                        if (leftLimit < x && rightLimit > x && bottomLimit > y - 32 && bottomLimit < y + 32) {
                            pressed = true;
                        } else if (findTileAt(x, y - 128, 0, 2) != -1) {
                            pressed = true;
                        }
                        if (objectRecords[i + 6] == 0 && pressed || objectRecords[i + 6] == 1 && !pressed) {
                            int index = i / 8;
                            if (objectConditions[(index << 1) + objectRecords[i + 6]] == null
                                    || evaluateScript(objectConditions[(index << 1) + objectRecords[i + 6]], 0)) {
                                objectRecords[i + 6] = 1 - objectRecords[i + 6];
                                triggers[objectRecords[index * 8 + 5]] = (byte) objectRecords[index * 8 + 6];
                                triggerScripts(2, objectRecords[index * 8 + 5]);
                            }
                        }
                    } else if ((flags & 0x400) != 0) {
                        if (leftLimit < x + 16 && rightLimit > x - 16 && bottomLimit > y - 192 && topLimit < y - 64) {
                            int t = 0;
                            while (t < doorRecords.length - 1) {
                                if (playerLayer == doorRecords[t] && playerLocalX >> 8 == doorRecords[t + 1]
                                        && playerLocalY - 128 >> 8 == doorRecords[t + 2] && evaluateScript(doorRecords, t + 6)) {
                                    pauseTimer = 20;
                                    nextLayer = doorRecords[t + 3];
                                    targetX = (doorRecords[t + 4] - doorRecords[t + 1] << 8) + playerLocalX;
                                    targetY = (doorRecords[t + 5] - doorRecords[t + 2] << 8) + playerLocalY;
                                    t = doorRecords.length;
                                    continue;
                                }
                                t += 7 + doorRecords[t + 6];
                            }
                        }
                    } else if ((flags & 0x2000) != 0) {
                        int other = objectRecords[i + 4] * 8;
                        if (i != other) {
                            int ax = objectRecords[other + 2] + layers[objectRecords[other + 1]].x;
                            int ay = objectRecords[other + 3] + layers[objectRecords[other + 1]].y;
                            int sign = 0;
                            boolean hit = false;
                            int dx = ax - x >> 4;
                            int dy = ay - y >> 4;
                            int d2 = dx * dx + dy * dy;
                            // The player crosses the segment when its corners lie on both sides of it
                            for (int t = 0; t < 4; t++) {
                                int corx = (((t & 1) == 0 ? leftLimit : rightLimit) - x >> 4)
                                        + ((animState & ~1) == 38 ? ((t & 1) << 2) - 2 : 0);
                                int cory = (t >> 1 == 0 ? topLimit : bottomLimit) - y >> 4;
                                int dot;
                                if ((dot = dx * corx + dy * cory) > 0 && dot < d2) {
                                    int cross = dx * cory - dy * corx;
                                    if (sign == 0) {
                                        sign = cross;
                                    } else if (sign * cross < 0) {
                                        hit = true;
                                    }
                                }
                            }
                            if (hit) {
                                int index = i / 8;
                                if (objectConditions[(index << 1) + objectRecords[i + 6]] == null
                                        || evaluateScript(objectConditions[(index << 1) + objectRecords[i + 6]], 0)) {
                                    objectRecords[i + 6] = 1 - objectRecords[i + 6];
                                    triggers[objectRecords[i + 5]] = (byte) objectRecords[i + 6];
                                    triggerScripts(2, objectRecords[i + 5]);
                                }
                            }
                        }
                    } else if ((flags & 0x1000) != 0) {
                        // Fires only when the box's bottom is in the same 16-unit band as the
                        // platform top. The push is 24 * objectRecords[i + 4] per frame, at most one per
                        // frame because of blocked.
                        if (y - 128 >> 4 == bottomLimit + 8 >> 4 && x - 128 < rightLimit && x + 128 > leftLimit && !blocked
                                && playerLayer == objectRecords[i + 1] && (animState & ~1) != 24
                                && findSupportTile(objectRecords[i + 4] * (((animState & 1) << 1) - 1) * 24, 0, 0) == -1) {
                            playerLocalX += 24 * objectRecords[i + 4];
                            velocityX = 0;
                            blocked = true;
                        }
                    } else if ((flags & 0x4011) != 0 && (animFrame & 3) == 0) {
                        if ((flags & 0x10) != 0) {
                            if (y == playerY && (x == playerX || x == playerX + 128 - ((animState & 1) << 8))) {
                                interactionHint = 0;
                            }
                        } else if (y == playerY && x == playerX + 64 - ((animState & 1) << 7)) {
                            int index = i / 8;
                            if (objectConditions[(index << 1) + objectRecords[i + 6]] == null
                                    || evaluateScript(objectConditions[(index << 1) + objectRecords[i + 6]], 0)) {
                                interactionHint = 0;
                            }
                        }
                    }
                }
            }
        }
        if (guardRecords != null) {
            for (int i = 0; i < guardRecords.length; i += 9) {
                int id;
                if ((id = guardRecords[i]) != -1) {
                    // Bits 4 and up of guardRecords[i + 7] select a sequence and the low nibble holds
                    // the frame. A value of 32 or more means dying: it climbs to 31 +
                    // guardStats[id * 7 + 6] and then stays there.
                    if (guardRecords[i + 7] >= 32) {
                        if (guardRecords[i + 7] != 31 + guardStats[id * 7 + 6]) {
                            guardRecords[i + 7]++;
                        }
                    } else if (guardRecords[i + 5] <= 0) {
                        guardRecords[i + 7] = 32;
                        if (id == 0) {
                            playSound(180);
                        }
                    } else {
                        int localX = guardRecords[i + 2];
                        int by = guardRecords[i + 3] + layers[guardRecords[i + 1]].y;
                        int bx = localX + layers[guardRecords[i + 1]].x;
                        boolean jump = false;
                        boolean inc = true;
                        boolean hunting = by > topLimit + 64 && by < bottomLimit + ((1 - id) * 64 + 16);
                        // The walkable range is packed as two cell edges in units of 64, 8 bits
                        // each: left in the high byte, right in the low byte. For example, xt1
                        // 1280 and xt2 1664 pack to (20 << 8) | 26. A value of 0 means the range
                        // has not been computed, and the range is also recomputed once the
                        // guard leaves it.
                        if (guardRecords[i + 8] == 0 || bx < (guardRecords[i + 8] & 0xff00) >> 8 << 6
                                || bx > (guardRecords[i + 8] & 0xff) << 6) {
                            // Recompute the walkable range around the current tile
                            int xt1 = bx & 0xff80;
                            int xt2 = bx & 0xff80;
                            while (findTileAt(xt1 - 64, by - (2 - id) * 128, 0, 1) == -1
                                    && (id == 0 || findTileAt(xt1 - 64, by, 0, 1) != -1)) {
                                xt1 -= 128;
                            }
                            while (findTileAt(xt2 + 192, by - (2 - id) * 128, 0, 1) == -1
                                    && (id == 0 || findTileAt(xt2 + 192, by, 0, 1) != -1)) {
                                xt2 += 128;
                            }
                            guardRecords[i + 8] = xt1 >> 6 << 8 | xt2 >> 6;
                        }
                        // A hunt is abandoned while the player stands outside the walkable range,
                        // unless the guard's timer is still running.
                        if (hunting && guardRecords[i + 6] == 0 && ((playerX & 0xff80) < (guardRecords[i + 8] & 0xff00) >> 8 << 6
                                || (playerX & 0xff80) > (guardRecords[i + 8] & 0xff) << 6)) {
                            hunting = false;
                        }
                        if (hunting) {
                            if (id == 1 || bx < playerX - 256 || bx > playerX + 256) {
                                guardRecords[i + 4] = bx > playerX ? -1 : 1;
                            }
                            if (guardRecords[i + 6] != 0) {
                                guardRecords[i + 6]--;
                                if (id == 1) {
                                    guardRecords[i + 4] = -guardRecords[i + 4];
                                } else {
                                    jump = true;
                                    inc = guardRecords[i + 7] >= 16;
                                }
                            } else if (id == 1) {
                                if (bx > playerX - 192 && bx < playerX + 192) {
                                    guardRecords[i + 6] = guardStats[id * 7 + 3];
                                    if (!cheatGodMode) {
                                        playerHealth -= guardStats[id * 7 + 1] & 0xff;
                                    }
                                    inc = false;
                                }
                            } else if (bx < playerX - 192 || bx > playerX + 192) {
                                // Each guard owns one object slot, counted from the end of
                                // objectRecords: guard n uses objectRecords.length - (n + 1) * 8. objectRecords
                                // must have that many records, and a guard fires only when its
                                // own slot is empty.
                                int kid = objectRecords.length - (i / 9 + 1) * 8;
                                if (objectRecords[kid] == -1 && MainMidlet.nextRandom(guardStats[id * 7 + 3] >> 1) == 1) {
                                    guardRecords[i + 6] = guardStats[id * 7 + 3] >> 1;
                                    guardRecords[i + 7] = 16;
                                    inc = false;
                                    objectRecords[kid] = 10;
                                    objectRecords[kid + 1] = 0;
                                    objectRecords[kid + 2] = bx + 128 * guardRecords[i + 4];
                                    objectRecords[kid + 3] = by - 128;
                                    objectRecords[kid + 4] = guardRecords[i + 4];
                                    int tiles;
                                    int div = (tiles = playerX - bx >> 7) == 0 ? 1 : tiles > 0 ? tiles : -tiles;
                                    objectRecords[kid + 7] = ((topLimit + bottomLimit >> 1) - objectRecords[kid + 3]) / div;
                                    playSound(181);
                                }
                            }
                        } else {
                            guardRecords[i + 6] = 0;
                        }
                        if (playerX < bx + 1500 && playerX > bx - 1500 || playerY < by + 1500 && playerY > by - 1500) {
                            if (!jump) {
                                localX += ((guardStats[id * 7 + 2] & 0xff) >> 2) * guardRecords[i + 4];
                                int tx = bx + ((guardStats[id * 7 + 2] & 0xff) >> 2) * guardRecords[i + 4];
                                // When a step enters a new cell, the guard stops if there is a
                                // wall ahead, a wall at head height for id 0, or no floor ahead.
                                // It may also stop at random while wandering. It turns round only
                                // if the cell behind can be walked.
                                if ((localX & 0xff80) != (guardRecords[i + 2] & 0xff80)
                                        && (findTileAt(tx + 128 * guardRecords[i + 4], by - 128, 0, 1) != -1
                                        || id == 0 && findTileAt(tx + 128 * guardRecords[i + 4], by - 256, 0, 1) != -1
                                        || findTileAt(tx + 128 * guardRecords[i + 4], by, 0, 1) == -1
                                        || !hunting && MainMidlet.nextRandom(48) == 16)) {
                                    if (findTileAt(tx - 256 * guardRecords[i + 4], by - 128, 0, 1) == -1
                                            && (id == 1 || findTileAt(tx - 256 * guardRecords[i + 4], by - 256, 0, 1) == -1)
                                            && findTileAt(tx - 256 * guardRecords[i + 4], by, 0, 1) != -1) {
                                        guardRecords[i + 4] = -guardRecords[i + 4];
                                    }
                                    localX = guardRecords[i + 2];
                                    inc = false;
                                    if (id == 1 && (playerX & 0xff80) != (tx & 0xff80)) {
                                        guardRecords[i + 6] = 0;
                                    }
                                }
                            }
                            if (inc) {
                                guardRecords[i + 2] = localX;
                                guardRecords[i + 7] = (guardRecords[i + 7] & 0xf0)
                                        + ((guardRecords[i + 7] & 0xf) + 1) % guardStats[id * 7 + 4 + (guardRecords[i + 7] >> 4)];
                                if (guardRecords[i + 7] == 16) {
                                    guardRecords[i + 7] = guardStats[id * 7 + 4] - 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static int currentTrack;

    private int prefetchedCount;

    private int bufferedBytes;

    private int loopsLeft;

    public int previousState;

    private long lastTime;

    public boolean keepRunning;

    public boolean pendingRedraw;

    public boolean hidden;

    private int initialState;

    public Thread workerThread;

    private int nextState;

    private boolean stateQueued;

    private static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    public boolean inputEnabled;

    public boolean exitRequested;

    private Graphics canvasGraphics;

    private void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        applyClip(graphics, x, y, width, height);
    }

    private static void applyClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private void setCurrentTrack(int track, boolean restart) {
        if (track == -1) {
            if (currentTrack != -1) {
                stopSounds();
                currentTrack = -1;
                return;
            }
        } else if (track != currentTrack) {
            if (currentTrack != -1) {
                stopSounds();
                currentTrack = -1;
            }
            currentTrack = track;
            playSound(0, track, restart ? -1 : 1, false);
        }
    }

    // Splits text into lines that fit maxWidth; '~' counts as a non-breaking space
    public final void wrapText(String text, int index, int maxWidth) {
        int textWidth;
        if ((textWidth = measureText(text)) <= maxWidth && text.indexOf(10) == -1) {
            stringTable[index] = new String[1];
            stringTable[index][0] = replaceTilde(text);
            return;
        }
        char[] data = text.toCharArray();
        int spaceWidth = charWidth(' ');
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            for (int pos = 0; pos < data.length; pos++) {
                if (data[pos] != ' ' && data[pos] != '\n') {
                    if (data[pos] == '~') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += charWidth(data[pos]);
                    }
                    wordLength++;
                }
                if (pos == data.length - 1 || data[pos] == ' ' || data[pos] == '\n') {
                    int nextLineWidth;
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        int wordStart = pos - wordLength + (pos == data.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                stringTable[index][lineCount] = new String(data, lineStart, wordStart - 1 - lineStart);
                            }
                            lineCount++;
                        }
                        lineStart = wordStart;
                        nextLineWidth = 0;
                    } else {
                        nextLineWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = nextLineWidth + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    if (pos == data.length - 1 || data[pos] == '\n') {
                        if (pass == 1) {
                            stringTable[index][lineCount] = new String(data, lineStart, pos - lineStart + (pos == data.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            if (pass == 0) {
                stringTable[index] = new String[lineCount];
            }
        }
        for (int i = 0; i < stringTable[index].length; i++) {
            stringTable[index][i] = replaceTilde(stringTable[index][i]);
        }
    }

    private static String replaceTilde(String text) {
        String result;
        for (; text.indexOf(126) != -1; text = result) {
            String space = " ";
            String tilde = "~";
            int index;
            if ((index = text.indexOf(tilde)) == -1) {
                result = text;
            } else {
                String joined = new StringBuffer().append(text.substring(0, index)).append(space).toString();
                if (index != text.length() - tilde.length()) {
                    joined = new StringBuffer().append(joined).append(text.substring(index + tilde.length())).toString();
                }
                result = joined;
            }
        }
        return text;
    }

    private static int measureText(String text) {
        if (fontIndex < 0) {
            return 0;
        }
        String glyphs = MainMidlet.fontGlyphs[fontIndex];
        int length = text.length();
        int[] widths = MainMidlet.charWidths[fontIndex];
        int total = 0;
        char ch;
        for (int i = 0; i < length && (ch = text.charAt(i)) != '\n'; i++) {
            total += widths[glyphs.indexOf(ch) + 1];
        }
        return total;
    }

    private static int charWidth(char ch) {
        return MainMidlet.charWidths[fontIndex][MainMidlet.fontGlyphs[fontIndex].indexOf(ch) + 1];
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int flags) {
        if ((flags & 2) != 0) {
            y -= MainMidlet.fontHeights[fontIndex] >> 1;
        } else if ((flags & 32) != 0) {
            y -= MainMidlet.fontHeights[fontIndex];
        }
        int lineWidth;
        if (fontIndex < 0) {
            lineWidth = 0;
        } else {
            String glyphs = MainMidlet.fontGlyphs[fontIndex];
            int length = text.length();
            int[] widths = MainMidlet.charWidths[fontIndex];
            int sum = 0;
            char ch;
            for (int i = 0; i < length && (ch = text.charAt(i)) != '\n'; i++) {
                sum += widths[glyphs.indexOf(ch) + 1];
            }
            lineWidth = sum;
        }
        if ((flags & 1) != 0) {
            x -= lineWidth >> 1;
        } else if ((flags & 8) != 0) {
            x -= lineWidth;
        }
        int imageSet = MainMidlet.fontDescriptors[MainMidlet.fontDescriptorIds[fontIndex] + 7];
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int glyphIndex;
            if ((glyphIndex = MainMidlet.fontGlyphs[fontIndex].indexOf(text.charAt(i))) > -1) {
                graphics.drawImage(MainMidlet.spriteImages[imageSet][glyphIndex], x, y + MainMidlet.spriteOffsets[imageSet][(glyphIndex << 1) + 1], 20);
            }
            x += MainMidlet.charWidths[fontIndex][glyphIndex + 1];
        }
    }

    private void drawChar(Graphics graphics, char ch, int x, int y, int flags) {
        if ((flags & 2) != 0) {
            y -= MainMidlet.fontHeights[fontIndex] >> 1;
        } else if ((flags & 32) != 0) {
            y -= MainMidlet.fontHeights[fontIndex];
        }
        int charW = charWidth(ch);
        if ((flags & 1) != 0) {
            x -= charW >> 1;
        } else if ((flags & 8) != 0) {
            x -= charW;
        }
        int imageSet = MainMidlet.fontDescriptors[MainMidlet.fontDescriptorIds[fontIndex] + 7];
        int glyphIndex;
        if ((glyphIndex = MainMidlet.fontGlyphs[fontIndex].indexOf(ch)) > -1) {
            graphics.drawImage(MainMidlet.spriteImages[imageSet][glyphIndex], x, y + MainMidlet.spriteOffsets[imageSet][(glyphIndex << 1) + 1], 20);
        }
    }

    public final void drawTextAt(Graphics graphics, String text, int x, int y, int flags) {
        int shiftedY;
        if ((shiftedY = y + textOffsetY) >= -60 && shiftedY <= 300) {
            drawText(graphics, text, x, shiftedY, flags);
            return;
        }
    }

    private void drawTextOffset(Graphics graphics, String text, int x, int y, int flags) {
        drawText(graphics, text, x, y + textOffsetY, flags);
    }

    private void drawCharOffset(Graphics graphics, char ch, int x, int y, int flags) {
        drawChar(graphics, ch, x, y + textOffsetY, flags);
    }

    private void setInputEnabled(boolean enabled) {
        if (inputEnabled == enabled) {
            return;
        }
        inputEnabled = enabled;
    }

    private void initGraphics() {
        setFullScreenMode(true);
        setViewport(0, 0, 320, 240);
        canvasGraphics = getGraphics();
        MainMidlet.loadResourceBank(1);
        codeCount = 0;
        codes = new int[10];
        codes[codeCount++] = 14384;
        codes[codeCount++] = 4622342;
        codes[codeCount++] = 4399236;
        codes[codeCount++] = 8783392;
        codes[codeCount++] = 492419;
        codes[codeCount++] = 1193865;
        nextState = 0;
        stateQueued = false;
        workerPending = false;
        screenData = MainMidlet.readIntArray(185);
        clearSoftKeys();
        setInputEnabled(true);
    }

    /**
     * Also disables input. The first call allocates the 12-int soft-key table, and later calls zero it.
     */
    private void clearSoftKeys() {
        setInputEnabled(false);
        if (softKeyTable == null) {
            softKeyTable = new int[12];
            return;
        }
        for (int i = 0; i < softKeyTable.length; i++) {
            softKeyTable[i] = 0;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private int showScreen(int screen) {
        heldKeys = 0L;
        releasedKeys = 0L;
        pressedKeys = 0L;
        if ((currentScreen2 & 0xF000) != 4096) {
            clearHistory();
        }
        setState(0x1000 | screen & 0xFFF);
        currentScreen = screen;
        commandTable = expandCommands(screen);
        prevFocus = commandTable[3];
        int flagsA = commandTable[1];
        int indexB = commandTable[2];
        if ((flagsA & 0x1000) == 0) {
            history[historySize++] = screen;
        }
        clearSoftKeys();
        if ((flagsA & 0xF00) == 256) {
            switch (flagsA & 0xFF) {
                case 3:
                    enqueueEvent(12, 2, 0, 524288);
                    break;
                default:
                    if (historySize > 1) {
                        enqueueEvent(44, 1, 0, 1048576);
                        enqueueEvent(12, 2, 0, 524288);
                        break;
                    }
                    enqueueEvent(44, 1, 0, 1048576);
                    break;
            }
        } else if ((flagsA & 0xF00) == 512) {
            int firstItem = 4 + indexB * 4;
            int secondItem = firstItem + 4;
            enqueueEvent(commandTable[firstItem + 0], commandTable[firstItem + 1], commandTable[firstItem + 2], commandTable[firstItem + 3]);
            enqueueEvent(commandTable[secondItem + 0], commandTable[secondItem + 1], commandTable[secondItem + 2], commandTable[secondItem + 3]);
        }
        // Input is re-enabled here only in mode 0x2. In every other mode it stays off after
        // clearSoftKeys.
        if ((currentScreen2 & 0xF0000000) == 536870912) {
            setInputEnabled(true);
        }
        return screen;
    }

    private void popScreen() {
        if (historySize > 1) {
            historySize--;
            historySize--;
            requestScreen(history[historySize]);
        }
    }

    private void clearHistory() {
        historySize = 0;
    }

    private void retainScreens(int[] saved) {
        clearHistory();
        // saved must be no longer than history. A deferred screen is pushed when it shows, so a
        // last entry equal to it is left out here.
        int count = animPhase != 0 && saved[saved.length - 1] == deferredScreen ? saved.length - 1 : saved.length;
        System.arraycopy(saved, 0, history, 0, count);
        historySize = count;
    }

    private void activateItem(int index) {
        handleCommand(commandTable[4 + index * 4 + 3]);
    }

    private void playSound(int kind, int soundId, int loopCount, boolean flag) {
        playSoundVolume(kind, soundId, loopCount, flag, volume);
    }

    private void playSoundVolume(int kind, int soundId, int loopCount, boolean flag, int volume) {
        if (kind == 0 && !midlet.musicEnabled || kind >= 1 && !midlet.soundEnabled || !midlet.musicEnabled && !midlet.soundEnabled || hidden || volume <= 0) {
            return;
        }
        try {
            stopSounds();
            int playerIndex = acquirePlayer(soundId);
            looping[playerIndex] = flag;
            loopsLeft = loopCount;
            players[playerIndex].setLoopCount(loopCount);
            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) players[playerIndex]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {
                }
            }
            try {
                players[playerIndex].setMediaTime(0L);
            } catch (Exception e) {
            }
            players[playerIndex].start();
            playerAges[playerIndex]++;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void stopAllPlayers() {
        loopsLeft = 0;
        for (int i = 0; i < 10; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void stopSounds() {
        stopAllPlayers();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        int i = 0;
        int index;
        while (true) {
            if (i >= 10) {
                index = -1;
                break;
            }
            if (players[i] == player) {
                index = i;
                break;
            }
            i++;
        }
        if ((event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) && index != -1) {
            if (looping[index]) {
                if (event.equals("endOfMedia") && loopsLeft == -1) {
                    return;
                }
                if (--loopsLeft > 0) {
                    return;
                }
                looping[index] = false;
                releasePlayer(playerIds[index]);
            }
        }
    }

    private int acquirePlayer(int soundId) throws IOException {
        int i = 0;
        int slot;
        while (true) {
            if (i >= 10) {
                slot = -1;
                break;
            }
            if (playerIds[i] == soundId) {
                slot = i;
                break;
            }
            i++;
        }
        if (slot == -1) {
            int j = 0;
            while (true) {
                int free;
                if (j < 10) {
                    if (playerIds[j] != 0) {
                        j++;
                        continue;
                    }
                    free = j;
                } else {
                    free = -1;
                }
                slot = free;
                break;
            }
        }
        if (players[slot] == null) {
            InputStream stream;
            if ((stream = streams[slot]) == null) {
                byte[] bytes;
                int format;
                // A packed resource gives its format from getResourceFlag() - 3. Otherwise each
                // file extension is tried in order, and the index of the first that loads becomes
                // the format and the index into soundMimeTypes.
                if ((bytes = MainMidlet.readResourceBytes(soundId)) != null) {
                    format = MainMidlet.getResourceFlag() - 3;
                } else {
                    for (format = 0; format < soundExtensions.length && (bytes = MainMidlet.readResource(MainMidlet.buildResourceName(soundId, soundExtensions[format]))) == null; format++) {
                    }
                    if (bytes == null) {
                        throw new IOException();
                    }
                }
                int length = bytes.length;
                stream = new ByteArrayInputStream(bytes);
                playerFormats[slot] = format;
                bufferedBytes += length;
            }
            stream.reset();
            try {
                if (playerFormats[slot] == 6) {
                    ByteArrayOutputStream toneBuffer = new ByteArrayOutputStream();
                    int read;
                    while ((read = stream.read()) != -1) {
                        toneBuffer.write(read);
                    }
                    players[slot] = Manager.createPlayer("device://tone");
                    players[slot].realize();
                    ToneControl control;
                    (control = (ToneControl) ((Controllable) players[slot]).getControl("ToneControl")).setSequence(toneBuffer.toByteArray());
                } else {
                    players[slot] = Manager.createPlayer(stream, soundMimeTypes[playerFormats[slot]]);
                }
            } catch (MediaException e) {
                throw new IOException(((Throwable) e).toString());
            }
            streams[slot] = stream;
            players[slot].addPlayerListener(this);
        }
        playerIds[slot] = (short) soundId;
        playerAges[slot] = 0;
        int state;
        boolean alreadyReady;
        if ((state = players[slot].getState()) != Player.PREFETCHED && state != Player.STARTED) alreadyReady = false;
        else alreadyReady = true;
        if (!alreadyReady) {
            // Close the least used players while too many are prefetched or too much data is buffered
            while (prefetchedCount >= 6 || bufferedBytes > 32768) {
                int oldest = -1;
                int oldestAge = Integer.MAX_VALUE;
                for (int k = 0; k < 10; k++) {
                    int otherState;
                    if (slot != k && players[k] != null && ((otherState = players[k].getState()) == Player.PREFETCHED || otherState == Player.STARTED || bufferedBytes > 32768) && playerAges[k] < oldestAge) {
                        oldest = k;
                        oldestAge = playerAges[k];
                    }
                }
                if (oldest == -1) {
                    break;
                }
                Player player;
                if ((player = players[oldest]) != null) {
                    boolean wasPrefetched;
                    if ((state = player.getState()) != Player.PREFETCHED && state != Player.STARTED) wasPrefetched = false;
                    else wasPrefetched = true;
                    player.close();
                    if (player.getState() == Player.CLOSED) {
                        if (wasPrefetched && (state = player.getState()) != Player.PREFETCHED && state != Player.STARTED) {
                            prefetchedCount--;
                        }
                        players[oldest] = null;
                        playerAges[oldest] = 0;
                    }
                }
            }
            try {
                players[slot].prefetch();
                prefetchedCount++;
            } catch (Exception e) {
            }
        }
        resetTimer();
        return slot;
    }

    private void releasePlayer(int soundId) {
        int i = 0;
        int slot;
        while (true) {
            if (i >= 10) {
                slot = -1;
                break;
            }
            if (playerIds[i] == soundId) {
                slot = i;
                break;
            }
            i++;
        }
        if (slot != -1) {
            try {
                Player player;
                if ((player = players[slot]) == null) {
                    return;
                }
                int state;
                boolean wasPrefetched;
                if ((state = player.getState()) != Player.PREFETCHED && state != Player.STARTED) wasPrefetched = false;
                else wasPrefetched = true;
                player.close();
                if (player.getState() != Player.CLOSED) {
                    return;
                }
                if (wasPrefetched && (state = player.getState()) != Player.PREFETCHED && state != Player.STARTED) {
                    prefetchedCount--;
                }
                players[slot] = null;
                playerAges[slot] = 0;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public final void releaseAllPlayers() {
        for (int i = 0; i < playerIds.length; i++) {
            if (playerIds[i] != 0) {
                releasePlayer(playerIds[i]);
            }
        }
    }

    public final void startThread() {
        if (MainMidlet.gameThread == null) {
            MainMidlet.gameThread = new Thread(this);
            MainMidlet.gameThread.setPriority(1);
            MainMidlet.gameThread.start();
        }
    }

    public static void stopMainLoop() {
        MainMidlet.gameThread = null;
    }

    /**
     * Two kinds of thread run this. The one stored in MainMidlet.gameThread runs the frame loop
     * until that field is cleared. Any other thread (the worker started below) runs a single state
     * change and then exits.
     */
    public final void run() {
        if (Thread.currentThread() == MainMidlet.gameThread) {
            lastTime = System.currentTimeMillis();
            while (MainMidlet.gameThread != null) {
                long now;
                long elapsed = (int) ((now = System.currentTimeMillis()) - lastTime);
                lastTime = now;
                elapsedTime += elapsed;
                if (!isThreadAlive() && stateQueued) {
                    previousState = currentScreen2;
                    currentScreen2 = nextState;
                    nextState = 0;
                    stateQueued = false;
                    onStateEntered(previousState, currentScreen2);
                    if (workerPending) {
                        workerPending = false;
                        workerThread.start();
                    }
                }
                pressedKeys &= releasedKeys ^ -1;
                releasedKeys = 0L;
                if (pendingRedraw && requestPauseMenu()) {
                    pendingRedraw = false;
                    continue;
                }
                if (elapsed >= 0L && elapsed < 500) {
                    try {
                        long pressed = pressedKeys;
                        long held = heldKeys;
                        heldKeys = 0L;
                        if (handleSoftKeys(held)) {
                            continue;
                        }
                        if (!hidden) {
                            advanceTicks(elapsed, currentScreen2, pressed, held);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
                if (!hidden) {
                    renderFrame();
                }
                sleepMillis(5);
            }
        } else {
            pendingRedraw = false;
            try {
                handleStateChange(initialState);
            } catch (IOException e) {
            }
            // With exitRequested set, the worker returns without the shutdown below and leaves
            // workerThread and the state as they are.
            if (exitRequested) {
                exitRequested = false;
                return;
            }
            progressValue = 100;
            workerThread = null;
            shutdown();
        }
    }

    private boolean handleSoftKeys(long keys) {
        if ((keys & 0x4000) != 0 && inputEnabled) {
            return dispatchMenuCommand(0);
        }
        if ((keys & 0x8000) != 0 && inputEnabled) {
            return dispatchMenuCommand(1);
        }
        return false;
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Only one state is ever pending. If one is already queued, it is made current before being
     * replaced, so rapid calls collapse to the latest. A change in the low 16 bits resets the
     * soft-key table, which also disables input.
     */
    public final void setState(int state) {
        if ((currentScreen2 & 0xFFFF) != (state & 0xFFFF)) {
            clearSoftKeys();
        }
        if (stateQueued) {
            previousState = nextState;
            currentScreen2 = nextState;
        }
        if ((currentScreen2 & 0xF0000000) == 268435456) {
            stopThread();
        }
        nextState = state;
        stateQueued = true;
        clearSoundOn();
    }

    private void setStateScreen(int mask) {
        if (stateQueued) {
            previousState = nextState;
            currentScreen2 = nextState;
        }
        setState(currentScreen2 & ~0xFFF | mask);
    }

    private final void setStateMode(int flags) {
        if (stateQueued) {
            previousState = nextState;
            currentScreen2 = nextState;
        } else {
            previousState = currentScreen2;
        }
        setState(currentScreen2 & 0xFFFFFFF | flags);
    }

    final void shutdown() {
        resetInput();
        setStateMode(536870912);
    }

    private int mapKeyBits(int code) {
        int bits = 0;
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (code == keyCodes[i]) {
                bits |= bitValues[i];
            }
        }
        return bits;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void destroy() {
        keepRunning = false;
        setInputEnabled(false);
        midlet.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }
    public int viewX;
    public int viewY;
    
    public final void hideNotify() {
        if (hidden) return;
        hidden = true;
        stopSounds();
        pendingRedraw = true;
    }

    private void startTransition(int initialState) {
        synchronized (threadLock) {
            if (exitRequested) return;
            this.initialState = initialState;
            progressValue = 0;
            setStateMode(1 << 28);
            workerThread = new Thread(this);
            workerThread.setPriority(Thread.NORM_PRIORITY);
            workerPending = true;
        }
    }

    private void stopThread() {
        synchronized (threadLock) {
            if (isThreadAlive()) exitRequested = true;
            workerPending = false;
        }
    }

    private boolean isThreadAlive() {
        if (workerThread == null || !workerThread.isAlive()) return false;
        return true;
    }

    public final String getString(int i) {
        return midlet.getString(i);
    }

    // CRC-32 over the length bytes that end at offset end
    private static int crc32(byte[] data, int end, int length) {
   int crc = -1;
   if(crcTable == null) {
      crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 0; k < 8; ++k) {
            if((c & 1) == 1) {
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         crcTable[n] = c;
      }
   }

   for(int i = end - length; i < end; ++i) {
      crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
   }

   return ~crc;
}

    // writes value big-endian and returns the offset after it
    private static int writeInt(byte[] buffer, int offset, int value) {
   int next = offset + 1;
   buffer[offset] = (byte)(value >> 24);
   offset = next + 1;
   buffer[next] = (byte)(value >> 16);
   buffer[offset++] = (byte)(value >> 8);
   buffer[offset++] = (byte)value;
   return offset;
}

    public final int getHeight() {
        return 240;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private void renderFrame() {
        try {
            paintScreen(canvasGraphics, currentScreen2);
            flushGraphics();
        } catch (Exception e) {
            canvasGraphics = getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
    }

    // builds an indexed PNG; bit 1 of options means pixels already hold the zlib stream,
    // otherwise the scanlines are wrapped in stored deflate blocks
    public static Image encodePng(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int options) {
   int rowBytes = width * bitDepth + 7 >> 3;
   int dataLength = (options & 1) != 0?pixelLength:(rowBytes + 1) * height;
   // each stored block holds whole scanlines only
   int blockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
   int paletteSize = palette.length / 3;
   byte[] png = new byte[33 + (12 + palette.length) + (12 + paletteSize) + (18 + 5 * ((dataLength + blockSize - 1) / blockSize) + dataLength) + 12];
   System.arraycopy(pngHeader, 0, png, 0, 29);
   png[18] = (byte)(width >> 8);
   png[19] = (byte)width;
   png[22] = (byte)(height >> 8);
   png[23] = (byte)height;
   png[24] = (byte)bitDepth;
   int pos = writeInt(png, 29, crc32(png, 29, 17));
   pos = writeInt(png, pos, palette.length);
   pos = writeInt(png, pos, 1347179589); // "PLTE"
   System.arraycopy(palette, 0, png, pos, palette.length);
   pos += palette.length;
   pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));
   pos = writeInt(png, pos, paletteSize);
   pos = writeInt(png, pos, 1951551059); // "tRNS"
   if((options & 4) != 0) {
      png[pos++] = 0;
   } else {
      png[pos++] = (byte)alpha;
   }

   for(int i = 1; i < paletteSize; ++i) {
      png[pos++] = (byte)alpha;
   }

   pos = writeInt(png, pos, crc32(png, pos, paletteSize + 4));
   if((options & 1) != 0) {
      pos = writeInt(png, pos, pixelLength);
      pos = writeInt(png, pos, 1229209940); // "IDAT"
      System.arraycopy(pixels, 0, png, pos, pixelLength);
      pos += pixelLength;
      pos = writeInt(png, pos, crc32(png, pos, dataLength + 4));
   } else {
      pos = writeInt(png, pos, dataLength + 6 + 5 * ((dataLength + blockSize - 1) / blockSize));
      pos = writeInt(png, pos, 1229209940); // "IDAT"
      png[pos++] = 120;
      png[pos++] = -38;

      for(int blockStart = 0; blockStart < dataLength; blockStart += blockSize) {
         int blockLength;
         if((blockLength = dataLength - blockStart) > blockSize) {
            blockLength = blockSize;
         }

         png[pos++] = (byte)((blockStart + blockLength == dataLength)?1:0);
         png[pos++] = (byte)blockLength;
         png[pos++] = (byte)(blockLength >> 8);
         png[pos++] = (byte)(~blockLength);
         png[pos++] = (byte)(~blockLength >> 8);

         for(int row = blockStart / (rowBytes + 1); row < (blockStart + blockLength) / (rowBytes + 1); ++row) {
            png[pos++] = 0;
            System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
            pos += rowBytes;
         }
      }

      // Adler-32 over the scanline bytes, skipping the block headers
      int adlerPos = pos;
      int checkedLength = dataLength + 5 * ((dataLength - 1) / blockSize);
      int sum1 = 1;
      int sum2 = 0;
      int untilHeader = blockSize;

      for(int i = pos - checkedLength; i < pos; ++i) {
         sum1 = (sum1 + (png[i] & 255)) % 65521;
         sum2 = (sum2 + sum1) % 65521;
         if(--untilHeader == 0) {
            i += 5;
            untilHeader = blockSize;
         }
      }

      pos = writeInt(png, adlerPos, (sum2 << 16) + sum1);
      pos = writeInt(png, pos, crc32(png, pos, 15 + dataLength + 5 * ((dataLength - 1) / blockSize)));
   }

   System.arraycopy(pngHeader, 29, png, pos, 12);
   return Image.createImage(png, 0, png.length);
}
}

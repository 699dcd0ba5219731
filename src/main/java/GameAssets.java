import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static Image[] images;
    public boolean active;
    public boolean soundOn;
    public boolean soundOn2;
    public boolean repaintNeeded;
    public boolean inputLocked;
    public int menuIndex;
    public int menuTop;
    public int menuCount;
    public int animTimer;
    public int menuOffset;
    public int menuSelection;
    public short[] levelData;
    public String[] levelNames;
    public final String[] labels;
    public final int[] counters;
    public static String[] menuItems;
    public static String[] menuTitles;
    public static byte currentState;
    public static byte previousState;
    public static Image[] iconImages;
    public static boolean gamePaused;
    public static byte difficulty;
    public static boolean vibrationOn;
    public static String statusText;
    public static int selectedSlot;
    public static byte[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollX;
    public static int scrollY;
    public static int targetIndex;
    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int tickCount;
    public static int pendingState;
    public static Image bgImage;
    public static Image background;
    public static Image progressBarImage;
    public static Image separatorTile;
    public static Image arrowImage;
    public static Image cursorImage;
    public static byte[] wheelData;
    public static int stateId;
    public static int barColor;
    public static int flashTimer;
    public static int progressStep;
    public static boolean muted;
    public static boolean vibrating;
    public static byte[] progressBackRects;
    public static byte[] progressFillRects;
    private int pendingEvents;
    public static int baseY;
    public static byte maxLevel;
    public static byte currentLevel;
    public static short[] trackTimes;
    public static byte[] trackFlags;
    public static byte[] trackRanks;
    public static byte[] trackTable;
    public static int[] palette;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectSpeed;
    public static int[] objectState;
    public static Image[] carImages;
    public static Image[] wheelImages;
    public static Image[] effectImages;
    public static Image panelImage;
    public static Image gaugeImage;
    public static Image needleImage;
    public static Image digitsImage;
    public static Image flagImage;
    public static Image logoImage;
    public static byte[] playerSlots;
    public static Entity[] entities;
    public static byte[] entityTypes;
    public static short[] entityAngles;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entitySpeed;
    public static byte[] lapCounts;
    public static byte[] checkpoints;
    public static boolean raceStarted;
    public static boolean raceFinished;
    public static boolean countdownActive;
    public static int raceTime;
    public static int lapTime;
    public static int bestLap;
    public static int bestTime;
    public static int positionX;
    public static int positionY;
    public static int velocityX;
    public static int velocityY;
    public static int heading;
    public static int speed;
    public static int acceleration;
    public static int steering;
    public static int fuel;
    public static int damage;
    public static int gear;
    public static int rpm;
    public static int distance;
    public static int position;
    public static int lapIndex;
    public static int checkpointIndex;
    public static int opponentCount;
    public static int finishOrder;
    public static int countdown;
    public static int penaltyTime;
    public static int bonusTime;
    public static int bonusScore;
    public static boolean braking;
    public static boolean accelerating;
    public static boolean turningLeft;
    public static boolean turningRight;
    public static boolean boosting;
    public static boolean crashed;
    public static boolean offTrack;
    public static byte[] keyStates;
    public static byte[] trackTiles;
    public static byte[] trackHeights;
    public static byte[] trackCurves;
    public static short[] trackSegments;
    public static int[] segmentX;
    public static int[] segmentY;
    public static int[] segmentZ;
    public static byte[][] tileMaps;
    public static byte[] tileFlags;
    public static short[] tileIndices;
    public static boolean hardMode;
    public static boolean easyMode;
    public static boolean demoMode;
    public static boolean replayMode;
    public static int bonusCount;
    public static int scoreTotal;
    public static int scoreBonus;
    public static int highScore;
    public static int coins;
    public static int lives;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageCount;
    public static int stageGoal;
    public static char[] nameChars;
    public static int nameLength;
    public static int cursorPos;
    public static int blinkTimer;
    public static int inputTimer;
    public static int inputChar;
    public static Actor leadActor;
    public static Actor playerActor;
    public static Actor rivalActor;
    public static boolean hintShown;
    public static boolean tutorialDone;
    public static boolean cheatsOn;
    public static int cheatIndex;
    public int screenWidth;
    public int screenHeight;
    public byte[] saveData;
    public int softKeyLeft;
    public int softKeyRight;
    public int dialogType;
    public int dialogTimer;
    public int dialogResult;
    public static Font textFont;
    public static int fontIndex;
    public static int countdownY;
    public static int baseY2;
    public static int lineHeight;
    public static int lineSpacing;
    public static String[][] stringTable;
    public static Image frameTopImage;
    public static Image frameBottomImage;
    public static Image frameLeftImage;
    public static Image frameRightImage;
    public static Image buttonImage;
    public static Image selectorImage;
    public static Image backgroundImage2;
    public static Image hudImage;
    public static Image backdrop;
    public int[] scrollOffsets;
    public int scrollPos;
    public int scrollMax;
    public int[] textLines;
    public int textLineCount;
    public int[] textWidths;
    public int[] counters3;
    public static final String[] soundExtensions;
    public static final String[] soundMimeTypes;
    private Player[] players;
    private InputStream[] soundStreams;
    private int[] soundIds;
    private short[] soundLoops;
    private short[] soundVolumes;
    private boolean[] soundLoaded;
    private int currentSound;
    private int nextSound;
    public int volume;
    private int soundState;
    public int vibrateTime;
    public int vibrateStrength;
    private long lastFrameTime;
    public long frameTime;
    public boolean threadRunning;
    public boolean shownOnce;
    public boolean sizeChanged;
    private int frameDelay;
    public Thread loopThread;
    public Object threadLock;
    public boolean suspended;
    private int keyRepeat;
    private boolean keyHeld;
    // Powers of two from 1 to 2^25
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;
    public long startTime;
    public long pauseTime;
    public long elapsedTime;
    private int keyState;
    private int[] keyTimes;
    private int lastKey;
    public int keyMask;
    public int frameCounter;
    public Image titleImage;
    public Image overlayImage;
    public boolean titleShown;
    public boolean overlayShown;
    // PNG signature followed by header chunk skeleton
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
            0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102};
    private static int[] crcTable;
    public int displayMode;
    public MainMidlet midlet;
    private Graphics offscreenGraphics;
    public int offsetX;
    public int offsetY;

    static {
        soundExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
        soundMimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
        stringTable = new String[17][];
        trackTimes = new short[14];
        trackFlags = new byte[14];
        trackRanks = new byte[14];
        trackTable = new byte[448];
        palette = new int[16];
        int[] fadeColors = {16777215, 16768426, 16759654, 16750882, 16759654, 16768426};
        playerSlots = new byte[2];
        keyStates = new byte[32];
        nameChars = new char[8];
        // A value of -1 marks no current state, slot, target or pending state.
        currentState = -1;
        previousState = -1;
        selectedSlot = -1;
        targetIndex = -1;
        pendingState = -1;
        images = new Image[33];
    }

    public GameAssets(MainMidlet midlet) throws IOException {
        // Passing false keeps normal key events flowing to the canvas alongside polled key states.
        super(false);
        this.midlet = midlet;
        threadLock = new Object();
        // The first twelve codes are the MIDP keys 0 to 9, star and pound.
        keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
                35, 0};
        int[] keyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        volume = 100;
        this.midlet = midlet;
        players = new Player[10];
        soundLoops = new short[10];
        soundLoaded = new boolean[10];
        soundVolumes = new short[10];
        soundStreams = new InputStream[10];
        soundIds = new int[10];
        int[] ones = {1, 1, 1, 1};
        textLines = new int[8];
        counters3 = new int[12];
        labels = new String[2];
        counters = new int[2];
        pendingEvents = 0;
    }

    /**
     * If platformRequest throws, the exception is swallowed and notifyDestroyed is never reached.
     */
    private void openLinkAndExit(String url) {
        try {
            ((MIDlet) this.midlet).platformRequest(url);
            ((MIDlet) this.midlet).notifyDestroyed();
        } catch (Exception e) {
        }
    }

    private static int loadImageSlot(int index) {
        // Slot 0 is never handed out. The search takes the first empty slot from 1 upward.
        int slot = 1;
        while (slot < 65 && images[slot] != null) {
            slot++;
        }
        // If loading fails, the slot stays null but its index is still returned.
        try {
            images[slot] = MainMidlet.loadImage(index);
        } catch (IOException e) {
        }
        return slot;
    }

    private static void clearImageSlot(int index) {
        images[index] = null;
    }

    private static int getImageWidth(int index) {
        return images[index].getWidth();
    }

    private static int getImageWidthAt(int index) {
        return images[index].getWidth();
    }

    private static int getImageHeight(int index) {
        return images[index].getHeight();
    }

    private static void drawImageRegion(int index, Graphics graphics, int x, int y, int src_x, int src_y, int w, int h, int transform) {
        // A non-zero transform becomes 2, the MIDP Sprite mirror transform. Anchor 20 is TOP |
        // LEFT.
        graphics.drawRegion(images[index], src_x, src_y, w, h, transform != 0 ? 2 : 0, x, y, 20);
    }

    private void handleStateChange(int state) throws IOException {
        stateId = state;
        resetProgress(0);
        // Positive states may carry the 0x1000 flag, which is ignored here
        int state2 = state > 0 ? state & -4097 : state;
        // For example, state 4102 (0x1006) is handled as 6. Negative states are matched as given.
        switch (state2) {
            case -5:
                titleImage = loadImage(7);
                return;
            case -4:
            case -3:
            default:
                return;
            case -2:
                overlayImage = loadImage(10);
                return;
            case -1:
                initGraphics();
                midlet.loadState();
                MainMidlet.initTables();
                fontIndex = MainMidlet.loadTextEntry(14);
                int idx = fontIndex;
                // countdownY is one pixel plus the width stored for the loaded text entry. It is
                // just 1 when no entry was found.
                countdownY = 1 + (idx < 0 ? 0 : MainMidlet.textLineWidths[idx]);
                baseY2 = 1;
                backgroundImage2 = loadImage(15);
                hudImage = loadImage(68);
                bgImage = loadImage(57);
                background = loadImage(58);
                separatorTile = loadImage(62);
                arrowImage = loadImage(63);
                mapData = MainMidlet.readResourceBytes(64);
                wheelData = MainMidlet.readResourceBytes(65);
                progressBarImage = loadImage(59);
                progressBackRects = MainMidlet.readResourceBytes(60);
                progressFillRects = MainMidlet.readResourceBytes(61);
                levelData = MainMidlet.readShortArray(6);
                levelNames = new String[levelData.length];
                for (int i2 = 0; i2 < levelData.length; i2++) {
                    // Each short becomes two characters, high byte first. For example, 0x4142
                    // gives "AB".
                    levelNames[i2] = new String(new char[]{(char) ((levelData[i2] & 65280) >> 8), (char) (levelData[i2] & 255)});
                }
                loadImagesForStage(1);
                loadSettings();
                loadUrlData();
                return;
            case 1:
                titleImage = loadImage(8);
                return;
            case 2:
                titleImage = loadImage(9);
                return;
            case 3:
                // Settings are saved only while soundOn2 is set. Clearing it afterwards keeps
                // later entries from saving again.
                if (soundOn2) {
                    saveSettings();
                    soundOn2 = false;
                    return;
                }
                return;
            case 4:
                backdrop = null;
                backgroundImage2 = null;
                // maxLevel is stored from bonusCount only in normal mode and only when bonusCount
                // is at least 1. It is saved before resetState runs.
                if (!hardMode && !easyMode && bonusCount >= 1) {
                    maxLevel = (byte) (bonusCount - 1);
                    saveSettings();
                }
                resetState();
                MainMidlet.releaseResource();
                return;
            case 5:
                saveSettings();
                soundOn2 = false;
                return;
            case 6:
                unloadImages();
                if (backgroundImage2 == null) {
                    backgroundImage2 = loadImage(15);
                }
                if (backdrop == null) {
                    // The backdrop is created once and then reused. drawBoard fills all 290x340
                    // pixels on each entry to state 6.
                    backdrop = Image.createImage(290, 340);
                }
                drawBoard(backdrop.getGraphics(), 0, 0);
                if (soundOn2) {
                    saveSettings();
                    soundOn2 = false;
                }
                updateStatusText();
                return;
            case 7:
                if (backgroundImage2 == null) {
                    backgroundImage2 = loadImage(15);
                    return;
                }
                return;
            case 8:
                unloadImages();
                if (backgroundImage2 == null) {
                    backgroundImage2 = loadImage(15);
                    return;
                }
                return;
            case 9:
                unloadImages();
                if (backgroundImage2 == null) {
                    backgroundImage2 = loadImage(15);
                }
                cursorImage = loadImage(11);
                return;
        }
    }

    private void drawBoard(Graphics graphics, int x, int y) {
        seedStoreValues(12345);
        graphics.translate(x, y);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 290, 340);
        // Boxes are as wide as the text "18" plus 4, so every label up to 15 fits.
        int inner = measureText("18") + 4;
        int innerH = countdownY + 4;
        for (int i = 0; i < 15; i++) {
            // Node bytes are read unsigned and scaled into the 290x340 board. An x byte of 255
            // gives 4 + (71910 >> 8) = 284, and a y byte of 255 gives 12 + 314 = 326.
            int x0 = 4 + ((wheelData[i * 6] & 255) * 282 >> 8);
            int y0 = 12 + ((wheelData[(i * 6) + 1] & 255) * 316 >> 8);
            for (int j = 0; j < 4; j++) {
                int k = -((inner >> 1) + j) - 2;
                while (k <= (inner >> 1) + j + 2) {
                    if (readStoreValue(j + 2) == 1) {
                        graphics.setColor(readStoreValue(2) == 1 ? 2240288 : 2236962);
                        graphics.drawLine(x0 + k, (y0 - (innerH >> 1)) - j - 2, x0 + k, (y0 - (innerH >> 1)) - j - 2);
                    }
                    if (readStoreValue(j + 2) == 1) {
                        graphics.setColor(readStoreValue(5) == 1 ? 2240288 : 2236962);
                        graphics.drawLine(x0 + k, (y0 + (innerH >> 1)) + j + 2, x0 + k, (y0 + (innerH >> 1)) + j + 2);
                    }
                    k++;
                }
                int k2 = -((innerH >> 1) + j) - 2;
                while (k2 <= (innerH >> 1) + j + 2) {
                    if (readStoreValue(j + 2) == 1) {
                        graphics.setColor(readStoreValue(3) == 1 ? 2240288 : 2236962);
                        graphics.drawLine((x0 - (inner >> 1)) - j - 2, y0 + k2, (x0 - (inner >> 1)) - j - 2, y0 + k2);
                    }
                    if (readStoreValue(j + 2) == 1) {
                        graphics.setColor(readStoreValue(4) == 1 ? 2240288 : 2236962);
                        graphics.drawLine((x0 + (inner >> 1)) + j + 2, y0 + k2, (x0 + (inner >> 1)) + j + 2, y0 + k2);
                    }
                    k2++;
                }
            }
        }
        for (int i2 = 0; i2 < 14; i2++) {
            // Link i2 joins node i2 to node i2+1. It leaves node i2 along the signed offsets in
            // bytes 4 and 5 of that node's 6-byte record. It arrives along bytes 2 and 3 of the
            // next record, read here as offsets 8 and 9.
            int x1 = 4 + ((wheelData[i2 * 6] & 255) * 282 >> 8) + ((inner >> 1) * wheelData[(i2 * 6) + 4]);
            int y1 = 12 + ((wheelData[(i2 * 6) + 1] & 255) * 316 >> 8) + ((inner >> 1) * wheelData[(i2 * 6) + 5]);
            int x2 = 4 + ((wheelData[(i2 * 6) + 6] & 255) * 282 >> 8) + ((innerH >> 1) * wheelData[(i2 * 6) + 8]);
            int y2 = 12 + ((wheelData[(i2 * 6) + 7] & 255) * 316 >> 8) + ((innerH >> 1) * wheelData[(i2 * 6) + 9]);
            int w0 = x1 > x2 ? x1 - x2 : x2 - x1;
            int h = y1 > y2 ? y1 - y2 : y2 - y1;
            // num_steps is about half the link length, using max plus half of min as the distance
            // estimate. With w0 40 and h 20 this gives (40 + 10) >> 1 = 25.
            int num_steps = w0 > h ? (w0 + (h >> 1)) >> 1 : (h + (w0 >> 1)) >> 1;
            // Links below maxLevel are drawn in the lit colour. Nodes up to and including maxLevel
            // get a raised frame and a number.
            graphics.setColor(i2 <= maxLevel - 1 ? 14070923 : 4465186);
            int prev_x = -1;
            int prev_y = -1;
            for (int step = 0; step < num_steps; step++) {
                // t stays 0 for the first quarter of the steps and equals num_steps after three
                // quarters. In between it rises by 2 per step, so the dash bends from the start
                // direction to the end direction across the middle half. With num_steps 20, steps
                // 0 to 5 give t 0, step 15 gives 20, and later steps stay at 20.
                int t = step < (num_steps >> 2) ? 0 : step > (((num_steps << 1) + num_steps) >> 2) ? num_steps : (step - (num_steps >> 2)) << 1;
                int pos_x = x1 + (step * wheelData[(i2 * 6) + 4] << 1);
                int neg_x = (x2 - x1) + (((((num_steps - 1) - step) * wheelData[(i2 * 6) + 8]) - (step * wheelData[(i2 * 6) + 4])) << 1);
                int px = pos_x + ((neg_x * t) / num_steps);
                int pos_y = y1 + (step * wheelData[(i2 * 6) + 5] << 1);
                int neg_y = (y2 - y1) + (((((num_steps - 1) - step) * wheelData[(i2 * 6) + 9]) - (step * wheelData[(i2 * 6) + 5])) << 1);
                int py = pos_y + ((neg_y * t) / num_steps);
                // Even steps only remember a point and odd steps draw from it, so each link comes
                // out dashed.
                if ((step & 1) == 1) {
                    graphics.drawLine(prev_x, prev_y, px, py);
                } else {
                    prev_x = px;
                    prev_y = py;
                }
            }
            graphics.drawLine(prev_x, prev_y, prev_x, prev_y);
        }
        for (int i3 = 0; i3 < 15; i3++) {
            int x0_2 = 4 + ((wheelData[i3 * 6] & 255) * 282 >> 8);
            int y0_2 = 12 + ((wheelData[(i3 * 6) + 1] & 255) * 316 >> 8);
            graphics.setColor(0);
            graphics.fillRect((x0_2 - (inner >> 1)) - 1, (y0_2 - (innerH >> 1)) - 1, inner + 2, innerH + 2);
            if (i3 <= maxLevel) {
                for (int k3 = 0; k3 < 2; k3++) {
                    graphics.setColor(3361840);
                    graphics.drawLine((x0_2 - (inner >> 1)) - k3, (y0_2 - (innerH >> 1)) - k3, (x0_2 + (inner >> 1)) + k3, (y0_2 - (innerH >> 1)) - k3);
                    graphics.drawLine((x0_2 - (inner >> 1)) - k3, (y0_2 - (innerH >> 1)) - k3, (x0_2 - (inner >> 1)) - k3, (y0_2 + (innerH >> 1)) + k3);
                    graphics.setColor(2240288);
                    graphics.drawLine((x0_2 - (inner >> 1)) - k3, (y0_2 + (innerH >> 1)) + k3, (x0_2 + (inner >> 1)) + k3, (y0_2 + (innerH >> 1)) + k3);
                    graphics.drawLine((x0_2 + (inner >> 1)) + k3, (y0_2 - (innerH >> 1)) - k3, (x0_2 + (inner >> 1)) + k3, (y0_2 + (innerH >> 1)) + k3);
                }
            } else {
                graphics.setColor(3361840);
                graphics.drawLine((x0_2 - (inner >> 1)) + 1, y0_2 + (innerH >> 1), (x0_2 + (inner >> 1)) - 1, y0_2 + (innerH >> 1));
                graphics.drawLine(x0_2 + (inner >> 1), (y0_2 - (innerH >> 1)) + 1, x0_2 + (inner >> 1), (y0_2 + (innerH >> 1)) - 1);
                graphics.setColor(2240288);
                graphics.drawLine((x0_2 - (inner >> 1)) + 1, y0_2 - (innerH >> 1), (x0_2 + (inner >> 1)) - 1, y0_2 - (innerH >> 1));
                graphics.drawLine(x0_2 - (inner >> 1), (y0_2 - (innerH >> 1)) + 1, x0_2 - (inner >> 1), (y0_2 + (innerH >> 1)) - 1);
            }
            if (i3 <= maxLevel) {
                graphics.setColor(11184810);
                drawTextOffset(graphics, String.valueOf(i3 + 1), x0_2, (y0_2 - (innerH >> 1)) + 2, 17);
            }
        }
        graphics.translate(-x, -y);
    }

    private static void drawSplashImage(Graphics graphics, Image image, int color, int offsetY) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
        if (image != null) {
            // The image is centred on a 320x240 screen. offsetY moves it down by half its value.
            graphics.drawImage(image, (320 - image.getWidth()) >> 1, (offsetY + (240 - image.getHeight())) >> 1, 20);
        }
    }

    private void resetProgress(int progress) {
        // Only a reset to 0 requests a redraw of the bar background.
        if (progress == 0) {
            vibrating = true;
            flashTimer = -1;
        }
        progressStep = 0;
        this.frameCounter = progress;
        // Off the game thread the frame is rendered at once. On the game thread it is left for the
        // loop to draw.
        if (Thread.currentThread() != MainMidlet.gameThread) {
            renderFrame();
        }
    }

    private void drawProgressBar(Graphics graphics) {
        muted = false;
        // Any value below -99 is raised by 198 until it is at least -99. For example, -150 becomes
        // 48.
        while (this.frameCounter < -99) {
            this.frameCounter += 198;
        }
        if (progressBarImage == null) {
            return;
        }
        // The bar is centred across the 320-pixel width, and its bottom edge sits at y 220.
        int x = (320 - progressBarImage.getWidth()) >> 1;
        int y = 220 - progressBarImage.getHeight();
        // The vibrating flag set by resetProgress(0) makes the background rectangles be painted
        // once. It also resets the fill colour.
        if (vibrating) {
            vibrating = false;
            graphics.setColor(-5579350);
            // Each back rectangle is 4 unsigned bytes: x, y, width and height, relative to the
            // bar's top-left corner. The fill rectangles below are read as signed bytes.
            for (int i = 0; i < (progressBackRects.length >> 2); i++) {
                graphics.fillRect((progressBackRects[i << 2] & 0xff) + x, (progressBackRects[(i << 2) + 1] & 0xff) + y, progressBackRects[(i << 2) + 2] & 0xff, progressBackRects[(i << 2) + 3] & 0xff);
            }
            barColor = -16764160;
        }
        int len = progressFillRects.length >> 2;
        // With frameCounter 100 and 20 fill rectangles this gives 2000 / 101 = 19. A negative
        // frameCounter gives a negative target.
        int counter = (this.frameCounter * len) / 101;
        if (progressStep != counter) {
            flashTimer--;
            graphics.setColor(barColor);
            int startIndex = 1;
            // progressStep counts down one rectangle per pass until it reaches counter. Zero and
            // negative steps fill rectangle -progressStep from the left edge. Positive steps fill
            // rectangle progressStep-1 mirrored from the right edge. The loop also stops right
            // after rectangle 0 is filled on either side.
            while (progressStep != counter && startIndex != 0) {
                if (progressStep <= 0) {
                    startIndex = -progressStep;
                    graphics.fillRect(progressFillRects[startIndex << 2] + x, progressFillRects[(startIndex << 2) + 1] + y, progressFillRects[(startIndex << 2) + 2], progressFillRects[(startIndex << 2) + 3]);
                } else {
                    startIndex = progressStep - 1;
                    graphics.fillRect(((x + progressBarImage.getWidth()) - progressFillRects[startIndex << 2]) - progressFillRects[(startIndex << 2) + 2] - 1, progressFillRects[(startIndex << 2) + 1] + y, progressFillRects[(startIndex << 2) + 2] + 2, progressFillRects[(startIndex << 2) + 3]);
                }
                progressStep--;
                // Passing -len wraps the step to len. Reaching 0 swaps barColor, so each full
                // sweep paints over the previous one in the other colour.
                if (progressStep <= (-len)) {
                    progressStep = len;
                } else if (progressStep == 0) {
                    barColor = barColor == -16764160 ? -5579350 : -16764160;
                }
            }
        }
        graphics.drawImage(progressBarImage, x, y, 20);
    }

    private void handleInput(int type, int mask) {
        soundOn = false;
        this.keyMask = 0;
        // Only the top four bits matter here. Input is enabled only when they equal exactly
        // 0x20000000. Any other non-zero pattern disables it, and all zeros leave it unchanged.
        if ((mask & -268435456) != 0) {
            setInputEnabled((mask & -268435456) == 536870912);
        }
        muted = false;
    }

    private void clearFlagB() {
        soundOn = false;
    }

    private static boolean isSoundAllowed(int id) {
        // Id -4000 is allowed only while currentState is positive. All other ids are always
        // allowed.
        return id == -4000 ? currentState > 0 : true;
    }

    private void enqueueEvent(int kind, int channel, int arg1, int arg2) {
        setInputEnabled(false);
        int filled = 0;
        // An odd channel, including -1, fills counters3[4..7], and an even channel fills
        // counters3[8..11]. counters3[2] counts every queued event.
        int base = (1 - (channel & 1)) * 4;
        int i = base + 4;
        int base2 = i + 1;
        this.counters3[i] = kind;
        int base3 = base2 + 1;
        this.counters3[base2] = channel;
        int base4 = base3 + 1;
        this.counters3[base3] = arg1;
        this.counters3[base4] = arg2;
        this.counters3[2] = this.counters3[2] + 1;
        animTimer = 10;
        // Channel 1 uses label slot 1 and every other channel uses slot 0. getString runs only
        // when the kind for that slot changes.
        int pos = channel == 1 ? 1 : 0;
        if (this.counters[pos] != kind) {
            this.counters[pos] = kind;
            this.labels[pos] = getString(kind);
        }
    }
}

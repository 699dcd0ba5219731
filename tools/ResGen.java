import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources. Run from the repository root:
 *
 *     java tools/ResGen.java
 *
 * Prints nothing on success and writes the same bytes on every run. The formats follow the
 * readers in MainMidlet (readResource, readResourceBytes, loadSpriteSheet, loadTextEntry,
 * getString) and GameAssets (loadLinks, drawProgressBar, drawLevelMap).
 *
 * All art, glyphs and sounds are blank one-colour placeholders.
 */
public class ResGen {
    /**
     * A relative path resolved from the working directory, which is why the tool runs from the
     * repository root.
     */
    static final Path OUT = Paths.get("src/main/resources");

    /** Bank 1 (/res.raw): resource id 0..255 -> content. */
    static final TreeMap<Integer, byte[]> bank = new TreeMap<>();

    /** Entry flags; a sound's flag is its format + 3 (GameAssets.acquirePlayer: 4 = WAV). */
    static final TreeMap<Integer, Integer> flags = new TreeMap<>();

    /** English strings: id -> text. Every language file gets these unless overridden. */
    static final TreeMap<Integer, String> strings = new TreeMap<>();

    /** Per-language overrides: code -> (id -> text). */
    static final Map<String, TreeMap<Integer, String>> translations = new LinkedHashMap<>();

    /** Language codes (resource 6 order) and their names in their own language (strings 250..). */
    static final String[] LANG_CODES = {"en", "de", "fr", "es", "it"};
    static final String[] LANG_NAMES = {"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};

    public static void main(String[] args) throws IOException {
        // Set before the first AWT use in images() so that BufferedImage and Color work without a
        // display.
        System.setProperty("java.awt.headless", "true");
        images();
        strings();
        languages();
        loadingBar();
        levelMap();
        screens();
        sounds();
        gameTables();
        levels();
        font(); // last: the glyph string covers every character the strings use

        Files.createDirectories(OUT);
        writeRaw("res.raw", bankBytes());
        // writeRaw still writes a 4-byte length of 0 ahead of the empty content.
        writeRaw("table.raw", new byte[0]); // no (id, bank) pairs: everything is in bank 1
        writeStringFiles();
        write("url.dat", links());
    }

    // =====================================================================================
    // Images: flat one-colour PNGs. png(id, w, h) picks a muted colour from the id.
    // =====================================================================================
    static void images() throws IOException {
        png(7, 200, 120);   // title screens
        png(8, 200, 120);
        png(9, 200, 120);
        png(10, 320, 200);  // "press a key" screen
        png(11, 120, 60);   // ending
        png(15, 200, 70);   // menu header
        png(57, 16, 32);    // level map pieces
        png(58, 12, 24);
        png(62, 8, 12);
        png(63, 32, 16);
        png(66, 160, 240);  // level images
        png(67, 64, 32);
        png(68, 200, 20);   // "press a key" footer
        png(69, 14, 13);
        png(70, 14, 13);
        png(71, 14, 13);
        png(72, 14, 13);
        png(73, 140, 12);
        png(74, 48, 14);
        png(75, 168, 24);
        png(76, 16, 16);
        png(77, 16, 16);
        png(78, 320, 40);
        outline(79, 108, 32); // health bar frame: the bars show through it
        png(182, 160, 60);  // slide show
        png(183, 160, 60);
        png(184, 160, 60);
    }

    // =====================================================================================
    // Strings: id -> English text. Add a line here to add a string to every language file.
    // =====================================================================================
    static void strings() {
        s(12, "Back");
        s(100, "Play");
        s(101, "Tutorial");
        s(102, "Options");
        s(103, "Help");
        s(104, "Exit");
        s(105, "Normal");
        s(106, "Practice");
        s(107, "Time trial");
        s(108, "Enable sound?");
        s(109, "Yes");
        s(110, "No");
        s(111, "Reset progress");
        s(112, "Really forget all progress and best times?");
        s(113, "Playing an earlier level again resets the progress made after it. Play it?");
        s(114, "You have not found everything this level needs.");
        s(115, "Walk with left and right, climb and jump with up, crouch and pick up with down, act with fire."
                + " The left soft key pauses the game.");
        s(116, "Reach the exit of each level. Items you find stay with you for the next level.");
        s(117, "Next");
        s(118, "Level map");
        s(119, "Main menu");
        s(120, "Well done! You have finished all fifteen levels.");
        s(122, "Thanks for watching.");
        s(123, "Link");
        s(124, "Select");
        s(125, "Practice lets you replay open levels; time trial keeps your best times.");
        s(44, "OK");
        s(307, "Sound");
        s(311, "Language");
        s(321, "Pause");
        s(322, "Press a key");
        s(323, "Continue");
        s(325, "On");
        s(326, "Off");
        String[] items = {"Health", "Big health", "Shots", "Gun", "Key", "Lever", "Rope", "Lamp",
                "Map", "Gem", "Coin", "Ring", "Torch", "Pick", "Stone", "Idol"};
        // Item names 360..375, one per item id; the id is the array index.
        for (int i = 0; i < items.length; i++) s(360 + i, items[i]);
        s(377, "Choose a level");
        s(378, "Locked");
        // Level names 380..394 for levels 1..15.
        for (int i = 0; i < 15; i++) s(380 + i, "Level " + (i + 1));
        s(400, "Time");
        s(401, "New record!");
        s(404, "There is no way out here yet.");
        s(406, "Nothing happens.");
        s(407, "Use which item?");
        s(408, "You carry nothing to use.");
        s(409, "Best time:");
        s(410, "none");
        s(411, "Press a key");
        s(440, "Find the way out of each level.");
        s(441, "Climb, jump and push blocks to get there.");
        s(442, "Collect items and use them where they are needed.");
        s(443, "Beat your best time in time trial.");
        String[][] menu = {
            {"de", "Spielen", "Anleitung", "Optionen", "Hilfe", "Ende", "Normal", "\u00dcbung", "Zeitrennen"},
            {"fr", "Jouer", "Tutoriel", "Options", "Aide", "Quitter", "Normal", "Entra\u00eenement", "Contre la montre"},
            {"es", "Jugar", "Tutorial", "Opciones", "Ayuda", "Salir", "Normal", "Pr\u00e1ctica", "Contrarreloj"},
            {"it", "Gioca", "Tutorial", "Opzioni", "Aiuto", "Esci", "Normale", "Allenamento", "A tempo"}};
        // Element i of a row goes to string 99 + i, so the eight words replace ids 100..107 in
        // order: "Spielen" is 100, "Zeitrennen" 107.
        for (String[] m : menu) for (int i = 1; i < m.length; i++) tr(m[0], 99 + i, m[i]);
    }

    // =====================================================================================
    // Languages: resource 6 (codes as shorts, high byte first) and strings 250..254.
    // =====================================================================================
    static void languages() throws IOException {
        Out d = out();
        for (int i = 0; i < LANG_CODES.length; i++) {
            // Two characters are packed into one short, the first one high: "en" gives 0x656E. The
            // order here is the order of resource 6 and of strings 250..254.
            d.writeShort(LANG_CODES[i].charAt(0) << 8 | LANG_CODES[i].charAt(1));
            s(250 + i, LANG_NAMES[i]);
        }
        put(6, d);
    }

    // =====================================================================================
    // Font: text entry 14, descriptor table 186, glyph sheet 13 (one frame per glyph).
    // =====================================================================================
    static final int FONT_ENTRY = 14, FONT_SHEET = 13, DESCRIPTORS = 186;
    static final int GLYPH_W = 6, GLYPH_H = 10, LINE_HEIGHT = 12, SPACING = 1;
    static final int GLYPH_RGB = 0xC8C8C8;
    static final String ACCENTS = "\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce"
            + "\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4"
            + "\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9"
            + "\u00fa\u00fb\u00fc\u00a1\u00bf";

    static void font() throws IOException {
        // Printable ASCII, the common accented letters, then any other character a string uses.
        StringBuilder glyphs = new StringBuilder();
        for (char c = 32; c < 127; c++) glyphs.append(c);
        glyphs.append(ACCENTS);
        TreeSet<Character> extra = new TreeSet<>();
        // Characters not yet in the glyph string are gathered in a TreeSet, so each appears once
        // and in ascending order. The glyph string and the sheet therefore come out the same on
        // every run.
        for (String t : allTexts()) for (char c : t.toCharArray()) if (glyphs.indexOf("" + c) < 0) extra.add(c);
        for (char c : extra) glyphs.append(c);

        byte[][] frames = new byte[glyphs.length()][];
        // The space is a fully transparent frame; every other glyph is a solid block of GLYPH_RGB.
        for (int i = 0; i < frames.length; i++)
            frames[i] = glyphs.charAt(i) == ' ' ? pngBytes(GLYPH_W, GLYPH_H, -1) : pngBytes(GLYPH_W, GLYPH_H, GLYPH_RGB);
        sheet(FONT_SHEET, GLYPH_W, GLYPH_H, frames);

        // Descriptor 0: IMAGE REF to the glyph sheet; [7], [8] are set by loadTextEntry.
        ints(DESCRIPTORS, 655872, FONT_SHEET, -1, 0, 0, 0, 1, 0, 0, 0);

        Out d = out();
        d.writeInt(0);                 // descriptor index into resource 186
        // writeUTF stores a 2-byte length and throws UTFDataFormatException past 65535 encoded
        // bytes; the same limit holds for each string in the language files.
        d.writeUTF(glyphs.toString()); // glyph string, same order as the sheet's frames
        d.writeByte(GLYPH_W);          // default width (unknown chars, minimum space width)
        d.writeByte(LINE_HEIGHT);      // line height (GameAssets uses 1 + this)
        d.writeByte(SPACING);          // added to every width
        d.writeByte(-1);               // no fixed width: take each glyph image's width
        put(FONT_ENTRY, d);
    }


    // =====================================================================================
    // Screen table 185: ints; a screen key is an offset into it (GameAssets.expandCommands,
    // showScreen, layoutMenu). At a key: [0] unused, [1] flags (low byte: 6 level map,
    // 8 ending; 0x100 standard OK/Back soft keys, 0x200 the two trailing entries are the soft
    // keys; 0x1000 kept out of the history), [2] item count, [3] first focus, then count + 2
    // entries of (text id or special id, soft-key channel, kind: 0 selectable, 1 text,
    // 2 image; command for handleCommand).
    // =====================================================================================
    static final int SHOW = 0x40000, BACK = 0x80000, ACTIVATE = 0x100000, EXIT = 0x800000,
            ACT = 0x40000000, SOUND = 0x10000, OK_KEYS = 0x100, SOFT_KEYS = 0x200, NO_HISTORY = 0x1000;
    /**
     * The length is the limit checkScreens applies to the last screen. Screen 520, with one item,
     * ends at 520 + 4 + 3 * 4 = 536; an empty screen keyed above 528 would not fit.
     */
    static final int[] table = new int[540];

    static void screens() throws IOException {
        screen(20, SOFT_KEYS | NO_HISTORY, items(text(108)), soft(109, SOUND | 1), soft(110, SOUND));
        screen(68, OK_KEYS, items());
        screen(120, OK_KEYS, items(item(111, SHOW | 520)));
        screen(156, SOFT_KEYS, items(text(115)), soft(117, ACT | 11), soft(12, ACT | 10));
        screen(172, SOFT_KEYS, items(text(113)), soft(109, ACT | 19), soft(110, BACK));
        screen(188, SOFT_KEYS, items(text(114)), soft(44, ACT | 16), soft(119, ACT | 8));
        screen(204, SOFT_KEYS, items(text(116), text(125)), soft(44, BACK), soft(12, BACK));
        screen(228, SOFT_KEYS, items(item(-4001, ACT | 12)), soft(44, ACTIVATE), soft(12, ACT | 15));
        screen(244, SOFT_KEYS, items(item(-4001, ACT | 12)), soft(44, ACTIVATE), soft(12, BACK));
        screen(260, SOFT_KEYS, items(item(-4000, ACT | 12)), soft(44, ACTIVATE), soft(12, BACK));
        screen(276, OK_KEYS, items(item(105, ACT | 1), item(106, ACT | 2), item(107, ACT | 3)));
        screen(316, SOFT_KEYS, items(item(100, SHOW | 276), item(101, ACT), item(102, SHOW | 120),
                item(103, ACT | 11), item(-4000, ACT | 9)), soft(124, ACTIVATE), soft(104, EXIT));
        screen(348, SOFT_KEYS, items(text(122)), soft(44, ACT | 17), soft(12, ACT | 17));
        screen(364, SOFT_KEYS, items(image(-5000), text(-4005)), soft(117, ACT | 13), soft(12, ACT | 17));
        screen(384, SOFT_KEYS, items(image(-5000), text(-4005)), soft(117, ACT | 13), soft(123, ACT | 14));
        screen(404, 6 | SOFT_KEYS, items(), soft(44, ACT | 4), soft(12, BACK));
        screen(428, SOFT_KEYS, items(text(-1001), text(-1000)), soft(44, ACT | 16), soft(119, ACT | 8));
        screen(452, 8 | NO_HISTORY, items());
        screen(464, SOFT_KEYS, items(image(-2000), text(120)), soft(44, ACT | 8), soft(119, ACT | 8));
        screen(500, OK_KEYS, items(item(118, ACT | 16), item(119, ACT | 8)));
        screen(520, SOFT_KEYS, items(text(112)), soft(109, ACT | 7), soft(110, BACK));
        checkScreens();
        ints(185, table);
    }

    static int[] item(int id, int command) { return new int[] {id, 0, 0, command}; }

    static int[] text(int id) { return new int[] {id, 0, 1, 0}; }

    static int[] image(int id) { return new int[] {id, 0, 2, 0}; }

    static int[][] items(int[]... entries) { return entries; }

    /** A soft-key entry: label text id and command; screen() sets channel 1 (OK) or 2. */
    static int[] soft(int label, int command) { return new int[] {label, 0, 0, command}; }

    /** Each screen's key and the offset just past its last entry. */
    static final TreeMap<Integer, Integer> screenEnds = new TreeMap<>();

    static void screen(int key, int flags, int[][] items, int[]... softKeys) {
        int[] t = table;
        t[key + 1] = flags;
        t[key + 2] = items.length;
        // Slots key + 0 and key + 3 are never written and stay 0, so every screen starts with
        // focus on item 0.
        int at = key + 4;
        for (int[] e : items) { System.arraycopy(e, 0, t, at, 4); at += 4; }
        for (int i = 0; i < softKeys.length; i++) {
            System.arraycopy(softKeys[i], 0, t, at, 4);
            t[at + 1] = i + 1;
            at += 4;
        }
        // Every screen reserves two soft-key entries even when it has none. Screen 68 ends at 68 +
        // 4 + (0 + 2) * 4 = 80. Screen 316, with five items, ends at exactly 348, the next key.
        screenEnds.put(key, key + 4 + (items.length + 2) * 4);
    }

    /** The count + 2 entries of a screen must end before the next screen's key. */
    static void checkScreens() {
        for (Map.Entry<Integer, Integer> e : screenEnds.entrySet()) {
            Integer next = screenEnds.higherKey(e.getKey());
            // The last key has no following screen, so the table length is its limit.
            int limit = next == null ? table.length : next;
            if (e.getValue() > limit) throw new IllegalStateException("screen " + e.getKey() + " runs into " + limit);
        }
    }

    // =====================================================================================
    // Game tables (GameAssets.loadResources) and levels (loadLevel, executeScriptCommand).
    // Units: one 48 px tile is 256; the player stands on half-tile cells of 128, is one cell
    // wide and two cells (one tile) tall, and its y is the top of the tile row it stands on.
    // =====================================================================================

    /** Tile bytes (sheet << 4 | row << 2 | col). Each sheet is one flat colour; cell 0 is used. */
    static final int T_ROCK = 0x00, T_WALL = 0x10, T_DOOR = 0x20, T_BLOCK = 0x30, T_BRICK = 0x40, T_EXIT = 0x50;

    /** Object kinds: index into flagRecords (170); kind 10 is the shooting guard's bullet. */
    static final int LEVER = 0, SOCKET = 1, SPIKES = 2, DART = 3;

    /** Item ids (itemImages 102, names are strings 360 + id). 4 is the charge opcode 30 lays. */
    static final int HEALTH = 0, BIG_HEALTH = 1, SHOTS = 2, GUN = 3, LEVER_ITEM = 5, GEM = 9;

    /** Guard types (guardRecords, guardStats 46). */
    static final int SHOOTER = 0, DOG = 1;

    static void gameTables() throws IOException {
        // 37: image ids of the layer-0 strips. The first one also lands in images[1], whose
        // 48 px cells the menus draw, so it is 192 x 192. 38: the layer-1 strips.
        png(16, 192, 192);                  // images[1]: menu background cells
        // 10 frames * 24 px = 240 wide, one 48 px tile tall.
        png(17, 240, 48);                   // the player: 10 frames of 24 x 48
        png(18, 24, 10);                    // weapon band drawn over the head while crouched
        ints(37, 16, 17);
        ints(38, 18);

        // 39: six bytes per pair of animStates (state >> 1): layer-0 strip * 2 (primarySlots
        // index), layer-1 strip * 2 (secondarySlots index) or -1, first frame, last frame,
        // frame width, frame height. A state lasts (frames) ticks before tick() decides again.
        final int P = 2, G = 0, N = -1;     // primarySlots[1] (image 17), secondarySlots[0] (18)
        // Row i serves animStates 2i and 2i + 1. The number in each comment is the even state.
        int[][] states = {
            {P, N, 0, 0, 24, 48},   //  0 stand
            {P, N, 0, 0, 24, 24},   //  2 duck (down)
            {P, G, 0, 1, 24, 40},   //  4 crouch down with the weapon ready ('0')
            {P, N, 0, 1, 24, 48},   //  6 stand up ('0' again)
            {P, G, 0, 0, 24, 40},   //  8 crouch, weapon ready
            {P, N, 0, 7, 24, 48},   // 10 walk: two 4-tick strides of one cell
            {P, G, 0, 7, 24, 40},   // 12 crouched walk
            {P, N, 0, 9, 24, 48},   // 14 run: two 5-tick strides of two cells
            {P, G, 0, 9, 24, 40},   // 16 crouched run
            {P, N, 0, 3, 24, 48},   // 18 jump up to a high edge (frames 0..3 index the lift table)
            {P, N, 0, 0, 24, 48},   // 20 hang
            {P, N, 0, 3, 24, 48},   // 22 climb onto a ledge
            {P, N, 0, 2, 24, 48},   // 24 climb down to hang
            {P, N, 0, 1, 24, 48},   // 26 let go onto the ground below
            {P, N, 0, 0, 24, 48},   // 28 push (waits for the block's path)
            {P, N, 0, 0, 24, 48},   // 30 pull
            {P, N, 0, 0, 24, 48},   // 32 hold the block
            {P, N, 0, 0, 24, 48},   // 34 hold the block
            {P, N, 0, 1, 24, 48},   // 36 jump take-off
            {P, N, 0, 4, 24, 48},   // 38 jump: decides every tick, lands on frame 4
            {P, N, 0, 0, 24, 48},   // 40 long fall (decides every tick)
            {P, N, 0, 3, 24, 48},   // 42 ladder up
            {P, N, 0, 3, 24, 48},   // 44 ladder down
            {P, N, 0, 0, 24, 48},   // 46 on a ladder
            {P, G, 0, 0, 24, 24},   // 48 duck with the weapon ready (shoots low)
            {P, N, 0, 2, 24, 48},   // 50 pick up
            {P, N, 0, 3, 24, 48},   // 52 die, then the fade
            {P, N, 0, 2, 24, 48},   // 54 use a lever or an item
            {P, N, 0, 0, 24, 48},   // 56 short fall (one frame: it only lands when it decides)
            {P, N, 0, 3, 24, 48},   // 58 jump on the spot
            {P, N, 0, 3, 24, 48},   // 60 slide
            {P, N, 0, 3, 24, 48},   // 62 slide down
        };
        // Each row of six values becomes six bytes; N = -1 is stored as 0xFF. The 32 rows give 192
        // bytes, covering animStates 0..63.
        byte[] frameData = new byte[states.length * 6];
        for (int i = 0; i < states.length; i++)
            for (int j = 0; j < 6; j++) frameData[i * 6 + j] = (byte) states[i][j];
        put(39, frameData);

        // 55: tile sheets by the tile byte's high nibble, each 192 x 192 (4 x 4 cells of 48).
        png(31, 192, 192, 0x6B5A48);        // 0 rock
        png(32, 192, 192, 0x3A3F4A);        // 1 back wall
        png(33, 192, 192, 0x8A6A2A);        // 2 door
        png(34, 192, 192, 0xA08850);        // 3 block
        png(35, 192, 192, 0x8A4A3A);        // 4 brick (gates, crumbling tiles)
        png(36, 192, 192, 0x3A8A4A);        // 5 exit door
        ints(55, 31, 32, 33, 34, 35, 36);

        // 56: tileFlags for tile bytes 0..126. 1 solid, 2 pushable block (a layer-0 tile with it
        // becomes a one-tile layer of its own), 64 door; 4/8 ladder, 16/32 slide, 128 see-through
        // and 256/512 are not used.
        int[] tileFlags = new int[127];
        for (int t = 0; t < 127; t++) {
            // The sheet is the high nibble. T_BLOCK 0x30 gives sheet 3 and flags 1 | 2 = 3, and
            // T_EXIT 0x50 gives 64. Bytes 0x60..0x7E fall on no sheet and get 0.
            int sheet = t >> 4;
            tileFlags[t] = sheet == 0 || sheet == 4 ? 1 : sheet == 3 ? 1 | 2 : sheet == 2 || sheet == 5 ? 64 : 0;
        }
        shorts(56, tileFlags);

        // 102: item images by item id 0..10.
        for (int i = 0; i < 11; i++) png(20 + i, 24, 24);
        // Image 20 + i for item i, matching the loop above; the index into 102 is the item id.
        ints(102, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30);

        // 170: 15 object kinds as (image id, behaviour flags); 0 = no image / unused.
        png(40, 16, 48);                    // lever: two 8 px frames (state 0, 1), drawn behind layer 1
        png(41, 32, 64);                    // socket: a quarter is drawn
        png(42, 48, 24);                    // spikes: rise from the floor
        png(43, 24, 12);                    // dart: top half flying right, bottom half left
        png(44, 12, 12);                    // guard bullet
        // 15 kinds in 30 ints: four used kinds, six empty ones (4..9), the bullet as kind 10, then
        // four more empty ones (11..14). Dropping a zero pair would shift every later kind.
        ints(170,
                40, 0x4000,                 // 0 lever: fire next to it toggles its trigger
                41, 0x0012,                 // 1 socket: fire opens the item chooser (0x10); 2 draws it
                42, 0x0080,                 // 2 spikes: hurt while raised; opcode 28 raises (1) / lowers (0)
                43, 0x0004,                 // 3 dart: flies 128 a tick until a wall, hits for 128
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                44, 0x0040,                 // 10 bullet of the shooting guard (aimed; hits for 46[1])
                0, 0, 0, 0, 0, 0, 0, 0);

        // 45: image ids of the guards' three strips per type (walk, shoot, die); 46: 7 bytes per
        // type: health, damage, speed (/4 per tick), cooldown, frames of the three strips.
        png(47, 96, 48);                    // shooter: 4 walk frames of 24 x 48
        png(48, 48, 48);                    //          2 shoot frames
        png(49, 48, 16);                    //          1 dead frame
        png(50, 128, 24);                   // dog: 4 walk frames of 32 x 24
        png(51, 32, 24);                    //      1 (unused) frame
        png(52, 32, 12);                    //      1 dead frame
        ints(45, 47, 48, 49, 50, 51, 52);
        // Seven bytes per type, in the order the comment above names. Each value is cut to 8 bits,
        // so it must lie in -128..255.
        bytes(46,
                2, 64, 32, 40, 4, 2, 1,     // shooter: 2 hits, bullet 64, 8/tick, fires ~1 in 20 ticks
                2, 96, 64, 16, 4, 1, 1);    // dog: 2 hits, bite 96, 16/tick, 16 ticks between bites

        // 171: reduction rules for conditions: count, pattern, replacement. '!' (0xA1) binds
        // tighter than '&' (0xA6) and '|' (0xFC) because its rules come first.
        bytes(171,
                2, '!', '1', '0',  2, '!', '0', '1',
                3, '1', '&', '1', '1',  3, '1', '&', '0', '0',  3, '0', '&', '1', '0',  3, '0', '&', '0', '0',
                3, '1', '|', '1', '1',  3, '1', '|', '0', '1',  3, '0', '|', '1', '1',  3, '0', '|', '0', '0');
    }

    // ---- levels ---------------------------------------------------------------------------

    static void levels() throws IOException {
        // Maps: three packed resources (front tiles, back tiles, quarter masks) per map.
        map(80, TUTORIAL);
        map(83, CAVE);
        map(86, WORKS);
        map(89, HAZARDS);
        put(105, tutorial());               // the level scripts
        put(106, cave(true));               // level 1: also fills health, empties the inventory
        put(107, works());
        put(108, hazards());
        // The cave script without the opening health fill and inventory clear. put() refuses a
        // second 106, so the two variants need separate ids.
        put(109, cave(false));              // levels 4, 7, 10, 13 keep what the player carries

        // Per world 0..15: world 0 is the tutorial; worlds 1..15 cycle through the three
        // designs: 1, 4, 7, 10, 13 cave; 2, 5, 8, 11, 14 works; 3, 6, 9, 12, 15 hazards.
        //       world:  0    1    2    3    4    5    6    7    8    9   10   11   12   13   14   15
        ints(168,      105, 106, 107, 108, 109, 107, 108, 109, 107, 108, 109, 107, 108, 109, 107, 108); // levelScripts
        // Panel n in a world's script shows string levelTextBase + n, so panel 4 in world 2 is
        // string 644. Worlds with the same design share a base.
        ints(103,      600, 620, 640, 660, 620, 640, 660, 620, 640, 660, 620, 640, 660, 620, 640, 660); // levelTextBase
        int[] mapOf = {80,  83,  86,  89,  83,  86,  89,  83,  86,  89,  83,  86,  89,  83,  86,  89};
        int[] maps = new int[48];
        // Each world gets three consecutive resources from its map base: world 4 uses 83, 84 and
        // 85. map() fills the same triples at 80, 83, 86 and 89.
        for (int w = 0; w < 16; w++) for (int j = 0; j < 3; j++) maps[w * 3 + j] = mapOf[w] + j;
        ints(169, maps);                    // world * 3 + 0, 1, 2: front, back, mask resources
        // 104: time-trial limits for levels 1..15 in ticks of 100 ms (0 = none).
        //       level:  1     2     3     4     5     6     7     8     9    10    11    12    13    14    15
        ints(104,      900, 1800, 1800,  900, 1800, 1800,  900, 1800, 1800,  900, 1800, 1800,  900, 1800, 1800);

        s(600, "Welcome! This tutorial shows the moves one at a time; read each note, then press a key"
                + " to close it. Long notes like this one scroll: hold down to read on and up to go back."
                + " Left and right walk; the first press only turns you round."
                + " Let go and press again while walking to run."
                + " Up climbs ledges, grabs edges and opens doors. Down crouches, lowers you over an edge"
                + " and picks things up. Fire jumps, and grabs a block you stand against."
                + " 0 readies your gun: fire then shoots and down aims low."
                + " The bar at the top is your health, and a long fall hurts."
                + " The left soft key pauses the game. Find the door at the far end to leave.");
        s(601, "Walk into a low ledge to climb onto it, and off it to climb down.");
        s(602, "A wall is too high to walk up: press up to grab its edge, then up again.");
        s(603, "At an edge, down lowers you to hang from it; down again lets go.");
        s(604, "Fire jumps. Stop at the edge of the gap first.");
        s(605, "Press down to pick up what lies at your feet or just ahead.");
        s(606, "0 crouches with your gun ready: fire shoots, down aims low. 0 again stands up.");
        s(607, "Press up at a door to go through it. This one leads out.");
        s(620, "The wall is too high. Try the door.");
        s(621, "A gun with six shots! Crouch with 0, then fire.");
        s(622, "A long drop hurts. Down lowers you over the edge first.");
        s(623, "Jump the pit with fire: it is too deep to survive.");
        s(640, "Fire grabs the block. Press away from it to pull, towards it to push,"
                + " fire again to let go.");
        s(641, "The lever lowers the gate into the floor.");
        s(642, "The lever sets off a charge. Stand back!");
        s(643, "The gem! Now find the way out.");
        s(644, "The door will not let you out without the gem.");
        s(660, "Darts fly at head height: hold down to duck under them.");
        s(661, "Spikes rise and sink. Wait until they are down, then go.");
        s(662, "Guards ahead. Crouch with 0 and fire to shoot; down aims low at the dog.");
    }

    // World 0. Outdoors (no back tiles), one layer. Floor: top of row 5 (y 1280).
    static final String[] TUTORIAL = {
        "########################################",
        "#                                      #",
        "#                                      #",
        "#              ##                      #",
        "#       #      ##                  E   #",
        "##################### ##################",
        "##################### ##################",
        "########################################",
    };

    static byte[] tutorial() throws IOException {
        Level lv = new Level(1, 0, 1, 0, 0, 0);
        lv.layout0(TUTORIAL, 0, 0)
                .start(0, cell(4), floor(5), RIGHT)
                .health(100).clearInventory().needs(-1)
                .item(0, HEALTH, 0, cell(51), floor(5));
        // Door column and row are whole tiles: the 'E' in row 4 of TUTORIAL is at column 35.
        lv.door(0, 35, 4, -1, 0, 0, ALWAYS);
        lv.message(0, at(0, cell(4), floor(5)));
        lv.message(1, at(0, cell(12), floor(5)));
        lv.message(2, at(0, cell(24), floor(5)));
        lv.message(3, at(0, cell(33), floor(3)));
        lv.message(4, at(0, cell(38), floor(5)));
        lv.message(5, at(0, cell(48), floor(5)));
        lv.message(6, at(0, cell(56), floor(5)));
        lv.message(7, at(0, cell(66), floor(5)));
        return lv.bytes();
    }

    // Worlds 1, 4, 7, 10, 13. Floor: top of row 9 (y 2304); ledge: top of row 6 (y 1536).
    static final String[] CAVE = {
        "##################################",
        "#.........##.....................#",
        "#.........##.....................#",
        "#.........##.....................#",
        "#.........##.....................#",
        "#.........##..D..................#",
        "#.........#########..............#",
        "#.........#########..............#",
        "#.....D...#########............E.#",
        "####################.#############",
        "####################.#############",
        "####################.#############",
        "####################.#############",
        "####################.#############",
        "####################.#############",
        "##################################",
    };

    /** The room behind the doors: layer 1, placed right of the cave. Floor: top of row 3. */
    static final String[] ROOM = {
        "##########",
        "#........#",
        "#D......D#",
        "##########",
    };

    static byte[] cave(boolean first) throws IOException {
        Level lv = new Level(2, 0, 3, 0, 0, 0);
        lv.layout0(CAVE, 0, 0)
                .layout(1, ROOM, 60 * 256, 4 * 256)
                .start(0, cell(4), floor(9), RIGHT);
        if (first) lv.health(100).clearInventory();
        lv.needs(-1)
                .item(0, GUN, 0, cell(32), floor(6))
                .item(1, SHOTS, 0, cell(34), floor(6))
                .item(2, HEALTH, 0, cell(46), floor(9));
        // Each door must sit on a 'D' and lead to a 'D' in the other layer. CAVE has them at (6,
        // 8) and (14, 5), ROOM at (1, 2) and (8, 2), so moving a 'D' means changing the matching
        // records.
        lv.door(0, 6, 8, 1, 1, 2, ALWAYS);          // door A into the room
        lv.door(1, 1, 2, 0, 6, 8, ALWAYS);          // and back
        lv.door(1, 8, 2, 0, 14, 5, ALWAYS);         // room's far door to door B on the ledge
        lv.door(0, 14, 5, 1, 8, 2, ALWAYS);         // and back
        lv.door(0, 31, 8, -1, 0, 0, ALWAYS);        // exit
        lv.message(0, at(0, cell(4), floor(9)));
        lv.message(1, taken(0));
        lv.message(2, at(0, cell(37), floor(6)));
        lv.message(3, at(0, cell(38), floor(9)));
        return lv.bytes();
    }

    // Worlds 2, 5, 8, 11, 14. Lower room floor: top of row 8 (y 2048); corridor: top of row 5
    // (y 1280). The block starts in the corner; the gate (layer 1) and the crumbling tile
    // (layer 2) are separate layers; the floor slot under the gate takes it when it sinks.
    static final String[] WORKS = {
        "##############################",
        "#....#########################",
        "#....#########################",
        "#..................###.......#",
        "#..........................E.#",
        "#....#######.#################",
        "#....#######.#################",
        "#B...#########################",
        "##############################",
        "##############################",
    };

    static byte[] works() throws IOException {
        Level lv = new Level(3, 0, 3, 1, 2, 0);
        lv.layout0(WORKS, 0, 0)
                .layout(1, new String[] {"P", "P"}, 12 * 256, 3 * 256)     // gate
                .layout(2, new String[] {"P"}, 20 * 256, 4 * 256)          // crumbling tile
                .start(0, cell(7), floor(8), LEFT)
                .needs(GEM)
                .item(0, LEVER_ITEM, 0, cell(15), floor(5))
                .item(1, GEM, 0, cell(47), floor(5))
                .object(0, LEVER, 0, 10 * 256, floor(5), 0, 0)             // on the cell edge
                .object(1, SOCKET, 0, cell(33), floor(5), 1, -1);
        lv.door(0, 27, 4, -1, 0, 0, ALWAYS);
        lv.message(0, at(0, cell(7), floor(8)));
        int gate = lv.script();
        // Drops the two-tile gate from rows 3..4 to rows 5..6 over 20 ticks, into the '.' slot of
        // WORKS column 12. The second point carries no tick count.
        lv.move(1, false, new int[] {12 * 256, 3 * 256, 20}, new int[] {12 * 256, 5 * 256})
                .pan(12 * 256 + 128, 4 * 256, 24).panel(1).end();
        lv.event(ONCE, gate, trig(0));
        int charge = lv.script();
        // Slot 2 is this level's third item slot (items = 3), left free for the charge.
        lv.take(LEVER_ITEM).crumble(2, 2).panel(2).end();           // item slot 2 holds the charge
        lv.event(ONCE, charge, used(1, LEVER_ITEM));
        lv.message(3, taken(1));
        int noGem = lv.script();
        lv.panel(4).end();
        // The test is at cell(54), floor(5), which lies on the exit door tile (column 27),
        // combined with slot 1, the gem, not taken. AGAIN lets the note show on every visit.
        lv.event(AGAIN, noGem, cat(at(0, cell(54), floor(5)), new int[] {AND, NOT}, taken(1)));
        return lv.bytes();
    }

    // Worlds 3, 6, 9, 12, 15. Lower floor: top of row 8 (y 2048); middle: row 7 (y 1792);
    // guard room: row 6 (y 1536). The crumbling tile (layer 1) covers the pit at column 20.
    static final String[] HAZARDS = {
        "############################################",
        "############################################",
        "############################################",
        "############################################",
        "#############..............................#",
        "#.......................................E..#",
        "#......................#####################",
        "#............#######.#######################",
        "####################.#######################",
        "############################################",
    };

    static byte[] hazards() throws IOException {
        // Two layers, two guards, two item slots, one trigger, two objects (the dart at 0, the
        // spikes at 1) and three timers (0 for darts, 1 and 2 for the spikes).
        Level lv = new Level(2, 2, 2, 1, 2, 3);
        lv.layout0(HAZARDS, 0, 0)
                .layout(1, new String[] {"P"}, 20 * 256, 7 * 256)
                .start(0, cell(3), floor(8), RIGHT)
                .needs(-1)
                .item(0, BIG_HEALTH, 0, cell(7), floor(8))
                .item(1, SHOTS, 0, cell(10), floor(8))
                .object(1, SPIKES, 0, cell(33), floor(7), 4, -1)           // 4 = raised
                .guard(0, DOG, 0, cell(52), floor(6), -1)
                .guard(1, SHOOTER, 0, cell(75), floor(6), -1)
                .timer(0, 20)                                              // first dart
                .timer(1, 30);                                             // spikes sink
        lv.door(0, 40, 5, -1, 0, 0, ALWAYS);
        lv.message(0, at(0, cell(3), floor(8)));
        lv.message(1, at(0, cell(28), floor(7)));
        lv.message(2, at(0, cell(44), floor(7)));
        int dart = lv.script();
        // Each run spawns object 0 192 units above the lower floor (2048 - 192 = 1856) and re-arms
        // timer 0 for 40 ticks. After the first dart at 2 s, darts come every 4 s.
        lv.object(0, DART, 0, cell(25), floor(8) - 192, -1, -1).timer(0, 40).end();
        lv.event(AGAIN, dart, timeUp(0));
        // Timers 1 and 2 hand over to each other. Sink sets state 0 and arms timer 2; rise sets
        // state 1 and arms timer 1. The spikes therefore spend 3 s down and 3 s up.
        int sink = lv.script();
        lv.state(1, 0).timer(2, 30).end();
        lv.event(AGAIN, sink, timeUp(1));
        int rise = lv.script();
        lv.state(1, 1).timer(1, 30).end();
        lv.event(AGAIN, rise, timeUp(2));
        int crumble = lv.script();
        lv.crumble(1, -1).end();
        // These coordinates are in layer 1's own units: x 64 is the middle of its first half-tile
        // column, and y 0 is the top of its only row.
        lv.event(ONCE, crumble, at(1, 64, 0));     // standing on the crumbling tile (its layer)
        return lv.bytes();
    }

    // ---- map and script helpers -------------------------------------------------------------

    /** x of the middle of half-tile column c; y of the top of tile row r (where one stands). */
    static int cell(int c) { return c * 128 + 64; }

    static int floor(int r) { return r * 256; }

    /** Front and back tile of a map character. */
    static int[] tile(char c) {
        switch (c) {
            case '#': return new int[] {T_ROCK, -1};
            case '.': return new int[] {-1, T_WALL};
            case ' ': return new int[] {-1, -1};
            case 'D': return new int[] {T_DOOR, T_WALL};
            case 'E': return new int[] {T_EXIT, T_WALL};
            case 'B': return new int[] {T_BLOCK, T_WALL};
            case 'P': return new int[] {T_BRICK, T_WALL};
            default: throw new IllegalArgumentException("map character " + c);
        }
    }

    /** Layer content: 0 front tiles, 1 back tiles, 2 quarter masks (-1: whole tile). */
    static int[] layer(String[] map, int which) {
        int cols = map[0].length();
        int[] v = new int[cols * map.length];
        for (int r = 0; r < map.length; r++) {
            // Every row must be as long as row 0.
            if (map[r].length() != cols) throw new IllegalArgumentException("ragged map row " + r);
            // The mask layer is all -1 whatever the map holds.
            for (int c = 0; c < cols; c++) v[r * cols + c] = which == 2 ? -1 : tile(map[r].charAt(c))[which];
        }
        return v;
    }

    /** Resources id, id + 1, id + 2: the map's three layers, run-length packed. */
    static void map(int id, String[] map) {
        // Three ids per map, so map bases must be at least 3 apart.
        for (int j = 0; j < 3; j++) put(id + j, pack(layer(map, j)));
    }

    /** Packing read by executeScriptCommand case 5: v + 1 for one value, v + 129, n - 1 for n. */
    static byte[] pack(int[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < v.length; ) {
            int n = 1;
            while (i + n < v.length && v[i + n] == v[i] && n < 256) n++;
            if (n == 1) {
                b.write(v[i] + 1);
            } else {
                // v + 129 must stay below 256, so run values range over -1..126, the same range as
                // the tileFlags table. write() keeps only the low 8 bits.
                b.write(v[i] + 129);
                b.write(n - 1);
            }
            i += n;
        }
        return b.toByteArray();
    }

    // Conditions (GameAssets.evaluateScript): tests become '1' or '0', operators are reduced
    // by the rules in 171. Put the test that should wake an event first (triggerScripts).
    static final int AND = 0x80 | '&', NOT = 0x80 | '!';
    static final int[] ALWAYS = {4};

    /** The player stands on cell (x, y) of layer (x, y in that layer's units, as cell()/floor()). */
    static int[] at(int layer, int x, int y) { return new int[] {0, layer, x >> 8 & 255, x & 255, y >> 8 & 255, y & 255}; }

    static int[] trig(int t) { return new int[] {2, t}; }

    static int[] timeUp(int t) { return new int[] {3, t}; }

    static int[] used(int object, int item) { return new int[] {6, object, item}; }

    static int[] taken(int slot) { return new int[] {7, slot}; }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) for (int v : p) all[n++] = v;
        return all;
    }

    /** Event state bytes: ONCE fires once ('0' becomes '1'), AGAIN every time. */
    static final int ONCE = '0', AGAIN = 'r';

    /** Facing bytes for opcode 11. */
    static final int RIGHT = 1, LEFT = 0;

    /**
     * A level script (GameAssets.loadLevel): the 13-byte header, the setup section (run at load),
     * the door section, the event section, the run section (event scripts, each ending in
     * opcode 4) and the 16-bit offsets of those scripts.
     */
    static final class Level {
        final Out setup = out(), doors = out(), events = out(), run = out();
        final List<Integer> scripts = new ArrayList<>();
        /**
         * These counts are written as given and are not derived from the records added. They must
         * cover the highest slot used: cave passes 3 items for slots 0..2.
         */
        final int layers, guards, items, triggers, objects, timers;
        /**
         * Commands go to setup except between script() and end().
         */
        Out at = setup;

        Level(int layers, int guards, int items, int triggers, int objects, int timers) {
            this.layers = layers;
            this.guards = guards;
            this.items = items;
            this.triggers = triggers;
            this.objects = objects;
            this.timers = timers;
        }

        Level b(int... v) throws IOException {
            for (int x : v) at.writeByte(x);
            return this;
        }

        Level w(int v) throws IOException {
            at.writeShort(v);
            return this;
        }

        /** 5: layer 0 from the world's packed maps (169); must be the first layout. */
        Level layout0(String[] map, int x, int y) throws IOException {
            // Layer 0 carries no tile arrays, because its tiles come from the world's three
            // resources in 169. The trailing -1 closes the record, as in layout().
            return b(5, 0, map[0].length(), map.length).w(x).w(y).b(-1);
        }

        /** 5: layer index (1..) with its three tile arrays inline. */
        Level layout(int index, String[] map, int x, int y) throws IOException {
            b(5, index, map[0].length(), map.length);
            // Tiles are written one byte each and unpacked, with -1 as 0xFF, so a w x h layer adds
            // 3 * w * h bytes.
            for (int j = 0; j < 3; j++) b(layer(map, j));
            return w(x).w(y).b(-1);
        }

        /** 11: the player's layer, position and facing. */
        Level start(int layer, int x, int y, int facing) throws IOException { return b(11, layer).w(x).w(y).b(facing); }

        /** 12: health += percent of full. */
        Level health(int percent) throws IOException { return b(12, percent); }

        /** 13: empty the inventory. */
        Level clearInventory() throws IOException { return b(13); }

        /** 15: remove one of this item from the inventory. */
        Level take(int item) throws IOException { return b(15, item); }

        /** 16: item record slot: item id on layer at x, y. */
        Level item(int slot, int id, int layer, int x, int y) throws IOException { return b(16, slot, id, layer).w(x).w(y); }

        /** 17: object record: kind, layer, x, y, kind value (direction, counter...), trigger or -1. */
        Level object(int slot, int kind, int layer, int x, int y, int value, int trigger) throws IOException {
            return b(17, slot, kind, layer).w(x).w(y).b(value, trigger);
        }

        /** 19: items (one per nibble) the exit needs; -1 none. */
        Level needs(int items) throws IOException { return b(19, items); }

        /** 24: message panel levelTextBase[world] + n. */
        Level panel(int n) throws IOException { return b(24, n); }

        /** 25: timer t fires (event test 3) after ticks of 100 ms. */
        Level timer(int t, int ticks) throws IOException { return b(25, t).w(ticks); }

        /** 26: move a layer along points {x, y, ticks to the next}; the last point has no ticks. */
        Level move(int layer, boolean loop, int[]... points) throws IOException {
            // A record of n points takes 1 loop flag byte + 5 bytes a point - 1 tick byte missing
            // on the last point; two points give 10.
            b(26, layer, 5 * points.length, loop ? 1 : 0);   // loop flag + 5 bytes a point - 1
            for (int i = 0; i < points.length; i++) {
                w(points[i][0]).w(points[i][1]);
                if (i < points.length - 1) b(points[i][2]);
            }
            return b(1);
        }

        /** 27: hold the camera on world point x, y for ticks. */
        Level pan(int x, int y, int ticks) throws IOException { return b(27).w(x).w(y).b(ticks); }

        /** 28: set an object's state. */
        Level state(int object, int s) throws IOException { return b(28, object, s); }

        /** 29: guard record: type, layer, x, y, direction. */
        Level guard(int slot, int type, int layer, int x, int y, int dir) throws IOException {
            return b(29, slot, type, layer).w(x).w(y).b(dir);
        }

        /** 30: a one-tile layer crumbles in 20 ticks; with an item slot, a charge (item 4) blasts it. */
        Level crumble(int layer, int itemSlot) throws IOException { return b(30, layer, itemSlot); }

        /** Starts an event script in the run section; commands go there until end(). */
        int script() {
            // Script offsets count from the start of the run section, not from the header. The
            // returned index is what event() takes.
            scripts.add(run.size());
            at = run;
            return scripts.size() - 1;
        }

        Level end() throws IOException {
            b(4);
            at = setup;
            return this;
        }

        /** Door record: up at (layer, col, row of the door tile) goes to dest (-1: level exit). */
        void door(int layer, int col, int row, int dest, int destCol, int destRow, int... cond) throws IOException {
            // door() and event() switch the cursor and restore it, so they can be called between
            // script() and end() without losing the script's place.
            Out o = at;
            at = doors;
            // The condition length is one byte ahead of the condition bytes, and each value is cut
            // to its low 8 bits.
            b(layer, col, row, dest, destCol, destRow, cond.length).b(cond);
            at = o;
        }

        /** Event record: condition, state byte, script index. */
        void event(int state, int script, int... cond) throws IOException {
            Out o = at;
            at = events;
            // Here the condition comes first, followed by the state byte and the script index; in
            // door records the condition ends the record.
            b(cond.length).b(cond).b(state, script);
            at = o;
        }

        /** An event that shows message n once. */
        void message(int n, int... cond) throws IOException {
            // Each message takes its own script and a ONCE event, so every message uses up a
            // script slot.
            int s = script();
            panel(n).end();
            event(ONCE, s, cond);
        }

        /**
         * Header of 13 bytes: layers, script count, three 16-bit section starts, then five counts
         * (1 + 1 + 3 * 2 + 5). The three shorts are where the doors, the events and the run
         * section begin, counted from the first setup byte. With a 40-byte setup and 14 bytes of
         * doors, they are 40, 54 and 54 plus the event bytes.
         */
        byte[] bytes() throws IOException {
            byte[] s = setup.bytes(), d = doors.bytes(), e = events.bytes(), r = run.bytes();
            Out o = out();
            o.writeByte(layers);
            // This count and the five below are single bytes, so each must stay within 0..255.
            o.writeByte(scripts.size());
            o.writeShort(s.length);
            o.writeShort(s.length + d.length);
            o.writeShort(s.length + d.length + e.length);
            o.writeByte(guards);
            o.writeByte(items);
            o.writeByte(triggers);
            o.writeByte(objects);
            o.writeByte(timers);
            o.write(s);
            o.write(d);
            o.write(e);
            o.write(r);
            for (int off : scripts) o.writeShort(off);
            return o.bytes();
        }
    }

    // =====================================================================================
    // Sounds: 172 menu music, 173..181 effects. Blank placeholders: 0.2 s of silence as
    // 8-bit mono 8 kHz WAV.
    // =====================================================================================
    static void sounds() throws IOException {
        for (int id = 172; id <= 181; id++) {
            // 1600 samples = 8000 a second * 0.2 s. The RIFF size 36 + n is the file length minus
            // the 8-byte RIFF header.
            int n = 1600;
            Out d = out();
            d.writeBytes("RIFF");
            // WAV numbers are little-endian while DataOutputStream writes big-endian, so each one
            // is byte-swapped.
            d.writeInt(Integer.reverseBytes(36 + n));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));      // PCM
            d.writeShort(Short.reverseBytes((short) 1));      // mono
            d.writeInt(Integer.reverseBytes(8000));
            // Byte rate: 8000 samples * 1 channel * 1 byte.
            d.writeInt(Integer.reverseBytes(8000));
            // One byte per sample frame, with 8 bits per sample below.
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n));
            // Unsigned 8-bit PCM is silent at 128, not 0.
            for (int i = 0; i < n; i++) d.writeByte(128);
            put(id, d);
            flags.put(id, 4);
        }
    }

    // =====================================================================================
    // Loading bar: image 59, back rectangles 60 (unsigned x,y,w,h), fill rectangles 61 (signed).
    // =====================================================================================
    static void loadingBar() throws IOException {
        png(59, 200, 16);
        bytes(60, 0, 0, 200, 16);
        byte[] fill = new byte[20 * 4];
        for (int i = 0; i < 20; i++) {
            // Segment i starts at x = 2 + 10i (2, 12 .. 192) and is 8 wide, so the last one ends
            // at 200, the bar's width. y 3 plus height 10 stays inside the 16 px bar.
            fill[i * 4] = (byte) (2 + 10 * i);
            fill[i * 4 + 1] = 3;
            fill[i * 4 + 2] = 8;
            fill[i * 4 + 3] = 10;
        }
        put(61, fill);
    }

    // =====================================================================================
    // Level map: 64 = 7x5 background cells (image slot 1, cell 0), 65 = 15 nodes x 6 bytes
    // (x, y in 0..255; arrival dx, dy; departure dx, dy), snaking down the board 3 per row.
    // =====================================================================================
    static void levelMap() {
        byte[] cells = new byte[35];
        Arrays.fill(cells, (byte) 0x10);
        put(64, cells);

        int[] xs = {40, 128, 216};
        byte[] nodes = new byte[15 * 6];
        for (int i = 0; i < 15; i++) {
            // Even rows run left to right and odd rows right to left. Node 3 (row 1, col 0) sits
            // at x 216, y 70; it arrives from above (0, -1) and leaves left (-1, 0). On the last
            // row y reaches 20 + 50 * 4 = 220, inside 0..255.
            int row = i / 3, col = i % 3, dir = row % 2 == 0 ? 1 : -1;
            boolean rowStart = col == 0, rowEnd = col == 2;
            nodes[i * 6] = (byte) xs[dir > 0 ? col : 2 - col];
            nodes[i * 6 + 1] = (byte) (20 + 50 * row);
            // arrival: from above at a row start, else from the previous node's side
            nodes[i * 6 + 2] = (byte) (i == 0 || rowStart ? 0 : -dir);
            nodes[i * 6 + 3] = (byte) (i > 0 && rowStart ? -1 : 0);
            // departure: down at a row end, else towards the next node
            nodes[i * 6 + 4] = (byte) (i == 14 || rowEnd ? 0 : dir);
            nodes[i * 6 + 5] = (byte) (i < 14 && rowEnd ? 1 : 0);
        }
        put(65, nodes);
    }

    // =====================================================================================
    // Links (/url.dat): one block "en", not per language, state 1 (text link), local address.
    // =====================================================================================
    static byte[] links() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int perLanguage = 0, blocks = 1, state = 1;
        // Bit 7 is the per-language flag, bits 4..6 the block count and the low bits the state: 0
        // << 7 | 1 << 4 | 1 = 0x11.
        b.write(perLanguage << 7 | blocks << 4 | state);
        // The language code is two raw bytes with no length; each text after it has a length byte.
        b.write("en".getBytes(StandardCharsets.ISO_8859_1));
        latin1(b, "More games");
        latin1(b, "Visit site");
        latin1(b, "http://localhost/"); // shared address after all blocks
        return b.toByteArray();
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    static void s(int id, String text) { strings.put(id, text); }

    static void tr(String lang, int id, String text) {
        translations.computeIfAbsent(lang, k -> new TreeMap<>()).put(id, text);
    }

    static Iterable<String> allTexts() {
        List<String> all = new ArrayList<>(strings.values());
        for (TreeMap<Integer, String> t : translations.values()) all.addAll(t.values());
        return all;
    }

    /** A DataOutputStream over a byte buffer. */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }

        /**
         * flush pushes any buffered bytes into the ByteArrayOutputStream before it is copied.
         */
        byte[] bytes() throws IOException {
            flush();
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static Out out() { return new Out(); }

    static void put(int id, Out d) throws IOException { put(id, d.bytes()); }

    static void put(int id, byte[] data) {
        // The id is stored as one byte in the bank's entry table.
        if (id < 0 || id > 255) throw new IllegalArgumentException("resource id " + id);
        // Each id may be filled once. Reusing an id, say a png() on one already filled by ints(),
        // stops the run.
        if (bank.put(id, data) != null) throw new IllegalArgumentException("duplicate resource " + id);
    }

    /** Raw bytes, each value taken as a byte. */
    static void bytes(int id, int... values) {
        byte[] b = new byte[values.length];
        // Values above 127 become negative bytes: 200 in resource 60 is stored as 0xC8.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        put(id, b);
    }

    /** Big-endian 4-byte ints (MainMidlet.readIntArray). */
    static void ints(int id, int... values) throws IOException {
        Out d = out();
        for (int v : values) d.writeInt(v);
        put(id, d);
    }

    /** Big-endian 2-byte shorts (MainMidlet.readShortArray). */
    static void shorts(int id, int... values) throws IOException {
        Out d = out();
        for (int v : values) d.writeShort(v);
        put(id, d);
    }

    static void png(int id, int w, int h) throws IOException { png(id, w, h, muted(id)); }

    static void png(int id, int w, int h, int rgb) throws IOException { put(id, pngBytes(w, h, rgb)); }

    /** A distinct, muted colour per id (golden-ratio hue steps). */
    static int muted(int id) {
        // Golden-ratio steps spread the hues: id 1 gives 0.618, id 2 gives 0.236. The colour
        // depends only on the id.
        float hue = (id * 0.618034f) % 1f;
        // HSBtoRGB sets alpha to 0xFF. Masking it off keeps the value non-negative, which pngBytes
        // takes as opaque.
        return Color.HSBtoRGB(hue, 0.35f, 0.45f) & 0xFFFFFF;
    }

    /** A w x h PNG: a 2 px border in one colour around a transparent inside. */
    static void outline(int id, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int argb = 0xFF000000 | muted(id);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) img.setRGB(x, y, argb);
        put(id, encode(img));
    }

    /** A w x h PNG in one colour; rgb -1 gives a fully transparent image. */
    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        // Any negative rgb selects an ARGB image whose pixels are never set and stay transparent.
        BufferedImage img = new BufferedImage(w, h, rgb < 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (rgb >= 0) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer matches.
        if (!ImageIO.write(img, "png", b)) throw new IOException("no PNG writer");
        return b.toByteArray();
    }

    /** Sprite sheet of PNG frames (img_type 0x20), as read by MainMidlet.loadSpriteSheet. */
    static void sheet(int id, int w, int h, byte[][] frames) throws IOException {
        // The frame count is written as one byte.
        if (frames.length > 255) throw new IllegalArgumentException("too many frames: " + frames.length);
        Out d = out();
        d.writeShort(0);              // raw flags
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(0x20);            // image type: encoded images
        d.writeByte(0);
        d.writeByte(frames.length);
        d.writeInt(0);
        for (byte[] f : frames) {
            d.writeInt(f.length);
            d.write(f);
        }
        put(id, d);
    }

    static void latin1(ByteArrayOutputStream b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        // One length byte per string caps it at 255 bytes. getBytes replaces characters outside
        // ISO-8859-1.
        if (bytes.length > 255) throw new IllegalArgumentException("string too long: " + s);
        b.write(bytes.length);
        b.write(bytes, 0, bytes.length);
    }

    /** Bank content: count, 10-byte entries (id, flag, offset, size), then the data blocks. */
    static byte[] bankBytes() throws IOException {
        // The count is one byte, so a bank holds at most 255 entries even though ids run 0..255.
        if (bank.size() > 255) throw new IllegalStateException("more than 255 resources in one bank");
        Out d = out();
        d.writeByte(bank.size());
        // Entries are 10 bytes (id, flag, 4-byte offset, 4-byte size). Offsets count from the
        // first data byte, so the first resource is at 0 and each later one at the sum of the
        // earlier sizes.
        int offset = 0; // relative to the first byte after the entry table
        for (Map.Entry<Integer, byte[]> e : bank.entrySet()) {
            d.writeByte(e.getKey());
            // Resources with no flags entry get 0; only the sounds set one.
            d.writeByte(flags.getOrDefault(e.getKey(), 0));
            d.writeInt(offset);
            d.writeInt(e.getValue().length);
            offset += e.getValue().length;
        }
        for (byte[] data : bank.values()) d.write(data);
        return d.bytes();
    }

    /** A string file with one language block (MainMidlet.getString). */
    static byte[] stringFile(String code, Map<Integer, String> texts) throws IOException {
        if (code.length() != 2) throw new IllegalArgumentException("language code " + code);
        Out d = out();
        d.writeInt(1);               // language count
        d.writeUTF(code);
        // 12 = the language count int (4) + writeUTF of the code (2-byte length + 2 bytes) + this
        // offset int (4). This holds only while the code is two one-byte characters; the length is
        // checked above.
        d.writeInt(4 + 2 + 2 + 4);   // absolute offset of the block, right after this header
        d.writeInt(texts.size());
        d.writeInt(0);               // flags
        for (Map.Entry<Integer, String> e : texts.entrySet()) { // ascending ids: binary search
            d.writeInt(e.getKey());
            d.writeUTF(e.getValue());
        }
        return d.bytes();
    }

    static void writeStringFiles() throws IOException {
        for (String code : LANG_CODES) {
            // English is the base, and translations replace only the ids they contain. A language
            // with no translations gets the English texts under its own code.
            TreeMap<Integer, String> texts = new TreeMap<>(strings);
            texts.putAll(translations.getOrDefault(code, new TreeMap<>()));
            byte[] file = stringFile(code, texts);
            write("sr_" + code + ".ini", file);
            // sr.ini holds exactly the bytes of sr_en.ini.
            if (code.equals("en")) write("sr.ini", file); // default when no locale matches
        }
    }

    /** A .raw file: 4-byte big-endian length, then the content (MainMidlet.readResource). */
    static void writeRaw(String name, byte[] content) throws IOException {
        Out d = out();
        d.writeInt(content.length);
        d.write(content);
        write(name, d.bytes());
    }

    static void write(String name, byte[] data) throws IOException {
        // Files.write creates or truncates the file, so each run replaces the previous output.
        Files.write(OUT.resolve(name), data);
    }
}

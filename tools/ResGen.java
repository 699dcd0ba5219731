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
 * getString) and GameAssets (loadLinks, drawProgressBar, drawBoard).
 *
 * All art, glyphs and sounds are blank one-colour placeholders.
 */
public class ResGen {
    static final Path OUT = Paths.get("src/main/resources");

    /** Bank 1 (/res.raw): resource id 0..255 -> content. */
    static final TreeMap<Integer, byte[]> bank = new TreeMap<>();

    /** English strings: id -> text. Every language file gets these unless overridden. */
    static final TreeMap<Integer, String> strings = new TreeMap<>();

    /** Per-language overrides: code -> (id -> text). */
    static final Map<String, TreeMap<Integer, String>> translations = new LinkedHashMap<>();

    /** Language codes (resource 6 order) and their names in their own language (strings 250..). */
    static final String[] LANG_CODES = {"en", "de", "fr", "es", "it"};
    static final String[] LANG_NAMES = {"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        images();
        strings();
        languages();
        loadingBar();
        levelMap();
        screens();
        gameTables();
        // ---- add further groups here (level scripts, game tables) ----
        font(); // last: the glyph string covers every character the strings use

        Files.createDirectories(OUT);
        writeRaw("res.raw", bankBytes());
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
        png(68, 200, 20);   // HUD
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
        png(79, 108, 32);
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
        for (int i = 0; i < items.length; i++) s(360 + i, items[i]);
        s(377, "Choose a level");
        s(378, "Locked");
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
        for (String[] m : menu) for (int i = 1; i < m.length; i++) tr(m[0], 99 + i, m[i]);
    }

    // =====================================================================================
    // Languages: resource 6 (codes as shorts, high byte first) and strings 250..254.
    // =====================================================================================
    static void languages() throws IOException {
        Out d = out();
        for (int i = 0; i < LANG_CODES.length; i++) {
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
        for (String t : allTexts()) for (char c : t.toCharArray()) if (glyphs.indexOf("" + c) < 0) extra.add(c);
        for (char c : extra) glyphs.append(c);

        byte[][] frames = new byte[glyphs.length()][];
        for (int i = 0; i < frames.length; i++)
            frames[i] = glyphs.charAt(i) == ' ' ? pngBytes(GLYPH_W, GLYPH_H, -1) : pngBytes(GLYPH_W, GLYPH_H, GLYPH_RGB);
        sheet(FONT_SHEET, GLYPH_W, GLYPH_H, frames);

        // Descriptor 0: IMAGE REF to the glyph sheet; [7], [8] are set by loadTextEntry.
        ints(DESCRIPTORS, 655872, FONT_SHEET, -1, 0, 0, 0, 1, 0, 0, 0);

        Out d = out();
        d.writeInt(0);                 // descriptor index into resource 186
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
        ints(185, table);
    }

    static int[] item(int id, int command) { return new int[] {id, 0, 0, command}; }

    static int[] text(int id) { return new int[] {id, 0, 1, 0}; }

    static int[] image(int id) { return new int[] {id, 0, 2, 0}; }

    static int[][] items(int[]... entries) { return entries; }

    /** A soft-key entry: label text id and command; screen() sets channel 1 (OK) or 2. */
    static int[] soft(int label, int command) { return new int[] {label, 0, 0, command}; }

    static void screen(int key, int flags, int[][] items, int[]... softKeys) {
        int[] t = table;
        if (t[key + 1] != 0 || t[key + 2] != 0) throw new IllegalStateException("screen " + key + " overlaps");
        t[key + 1] = flags;
        t[key + 2] = items.length;
        int at = key + 4;
        for (int[] e : items) { System.arraycopy(e, 0, t, at, 4); at += 4; }
        for (int i = 0; i < softKeys.length; i++) {
            System.arraycopy(softKeys[i], 0, t, at, 4);
            t[at + 1] = i + 1;
            at += 4;
        }
        int end = key + 4 + (items.length + 2) * 4;
        for (int k = key + 1; k < end; k++)
            if (k != key + 1 && k >= at && t[k] != 0) throw new IllegalStateException("screen " + key + " too long");
        for (int next = key + 1; next < end; next++)
            if (isKey(next)) throw new IllegalStateException("screen " + key + " runs into " + next);
    }

    static boolean isKey(int k) {
        for (int key : new int[] {20, 68, 120, 156, 172, 188, 204, 228, 244, 260, 276, 316, 348, 364, 384, 404,
                428, 452, 464, 500, 520})
            if (k == key) return true;
        return false;
    }

    // =====================================================================================
    // Game tables (provisional: replaced by the level data)
    // =====================================================================================
    static void gameTables() throws IOException {
        png(16, 192, 192);
        png(17, 192, 192);
        ints(37, 16);
        ints(38, 17);
        byte[] frames = new byte[32 * 6];
        for (int i = 0; i < 32; i++) {
            frames[i * 6 + 1] = -1;
            frames[i * 6 + 3] = 3;
            frames[i * 6 + 4] = 24;
            frames[i * 6 + 5] = 48;
        }
        put(39, frames);
        ints(55, 16);
        for (int i = 0; i < 11; i++) png(20 + i, 24, 24);
        ints(102, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30);
    }

    // =====================================================================================
    // Loading bar: image 59, back rectangles 60 (unsigned x,y,w,h), fill rectangles 61 (signed).
    // =====================================================================================
    static void loadingBar() throws IOException {
        png(59, 200, 16);
        bytes(60, 0, 0, 200, 16);
        byte[] fill = new byte[20 * 4];
        for (int i = 0; i < 20; i++) {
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
        b.write(perLanguage << 7 | blocks << 4 | state);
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

        byte[] bytes() throws IOException {
            flush();
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static Out out() { return new Out(); }

    static void put(int id, Out d) throws IOException { put(id, d.bytes()); }

    static void put(int id, byte[] data) {
        if (id < 0 || id > 255) throw new IllegalArgumentException("resource id " + id);
        if (bank.put(id, data) != null) throw new IllegalArgumentException("duplicate resource " + id);
    }

    /** Raw bytes, each value taken as a byte. */
    static void bytes(int id, int... values) {
        byte[] b = new byte[values.length];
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
        float hue = (id * 0.618034f) % 1f;
        return Color.HSBtoRGB(hue, 0.35f, 0.45f) & 0xFFFFFF;
    }

    /** A w x h PNG in one colour; rgb -1 gives a fully transparent image. */
    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, rgb < 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (rgb >= 0) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", b)) throw new IOException("no PNG writer");
        return b.toByteArray();
    }

    /** Sprite sheet of PNG frames (img_type 0x20), as read by MainMidlet.loadSpriteSheet. */
    static void sheet(int id, int w, int h, byte[][] frames) throws IOException {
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
        if (bytes.length > 255) throw new IllegalArgumentException("string too long: " + s);
        b.write(bytes.length);
        b.write(bytes, 0, bytes.length);
    }

    /** Bank content: count, 10-byte entries (id, flag, offset, size), then the data blocks. */
    static byte[] bankBytes() throws IOException {
        if (bank.size() > 255) throw new IllegalStateException("more than 255 resources in one bank");
        Out d = out();
        d.writeByte(bank.size());
        int offset = 0; // relative to the first byte after the entry table
        for (Map.Entry<Integer, byte[]> e : bank.entrySet()) {
            d.writeByte(e.getKey());
            d.writeByte(0);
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
            TreeMap<Integer, String> texts = new TreeMap<>(strings);
            texts.putAll(translations.getOrDefault(code, new TreeMap<>()));
            byte[] file = stringFile(code, texts);
            write("sr_" + code + ".ini", file);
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
        Files.write(OUT.resolve(name), data);
    }
}

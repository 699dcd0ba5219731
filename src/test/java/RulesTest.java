/*
 * Checks single rules of the game without key presses, by calling its methods and setting its
 * fields through GameHost reflection once the host has reached the language screen. There is no
 * fixed order here, so several tests save and restore the statics they change, such as the locale,
 * linkMode, inventory, requiredItems, layers or tileFlags. Inputs are either the shipped resources
 * (string files, resource bank entries, the reduction rules in entry 171) or small arrays built in
 * the test itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, each through the game's own code on the headless host: strings,
 * resource banks, records, menu tables, collision probes, the item chooser and the clock.
 */
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
        GameHost.waitFor(GameHost.MENU + 68, 30000);
    }

    @Test
    public void stringLookupFallsBackAndMissesCleanly() throws Exception {
        MainMidlet midlet = GameHost.midlet();
        // A locale with a region falls back to its two-letter file, so "de-at" reads the German
        // strings.
        midlet.setLocale("de-at");
        assertEquals("two-letter file for a longer locale", "Spielen", midlet.getString(100));
        assertEquals("", midlet.getString(0));
        assertNull("unknown id", midlet.getString(99999));
        // A locale with no file uses the plain /sr.ini, English here. Id 12 is the lowest in its
        // sorted table, so the lookup must also find the first entry.
        midlet.setLocale("xx");
        assertEquals("plain /sr.ini when no file matches", "Play", midlet.getString(100));
        assertEquals("first id of the sorted table", "Back", midlet.getString(12));
        // Puts the locale back to en for the tests that follow.
        midlet.setLocale("en");
    }

    @Test
    public void resourceBankReadsEntriesAndRejectsMissingIds() throws Exception {
        // Entry 6 has ten bytes. readShortArray reads the same bytes as big-endian pairs, so
        // shorts[1] is built from bytes 2 and 3.
        byte[] codes = MainMidlet.readResourceBytes(6);
        assertEquals(10, codes.length);
        assertEquals('e', codes[0]);
        short[] shorts = MainMidlet.readShortArray(6);
        assertEquals(('d' << 8) | 'e', shorts[1]);
        // Entry 185 holds the screen tables as ints; the main menu's table starts at index 316,
        // and its count sits two further on, as in commandTable.
        int[] screens = MainMidlet.readIntArray(185);
        assertEquals("main menu has five entries", 5, screens[316 + 2]);
        assertNull("id not in the bank", MainMidlet.readResourceBytes(250));
        assertNull("no stream either", MainMidlet.openResourceStream(250));
        assertEquals("/_BA.raw", MainMidlet.buildResourceName(186, "raw"));
        // Clears the loaded bank to check the state before any bank is read: openResourceStream
        // must still find entry 6.
        java.lang.reflect.Field table = MainMidlet.class.getDeclaredField("resourceTable");
        table.setAccessible(true);
        table.set(null, null);
        MainMidlet.resourceData = null;
        assertNotNull("a stream before any bank is loaded", MainMidlet.openResourceStream(6));
    }

    @Test
    public void pngEncoderTakesAPackedPixelStream() throws Exception {
        // Deflates one scanline of a 2×1 PNG at 8 bits: the filter byte 0, then palette indices 0
        // and 1. The palette gives red for 0 and green for 1, so the pixels must read back as
        // opaque red and green.
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(new byte[] {0, 0, 1});
        deflater.finish();
        byte[] packed = new byte[64];
        int length = deflater.deflate(packed);
        byte[] palette = {(byte) 255, 0, 0, 0, (byte) 255, 0};
        javax.microedition.lcdui.Image image = GameAssets.encodePng(2, 1, 8, packed, length, palette, 255, 1);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0xffff0000, rgb[0]);
        assertEquals(0xff00ff00, rgb[1]);
    }

    @Test
    public void recordsRoundTripThroughTheRecordStore() throws Exception {
        MainMidlet midlet = GameHost.midlet();
        // Passing true writes the RSAD8 store at once, and its data begins with the slot count,
        // seven.
        midlet.setRecord(3, new byte[] {7, 8, 9}, true);
        byte[] stored = MainMidlet.readRecordStore("RSAD8");
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(stored));
        assertEquals("seven slots", 7, in.readInt());
        // Slot 3 is cleared in memory only; loadState must bring the bytes back from the store.
        // The last call clears the slot and writes again.
        midlet.setRecord(3, null, false);
        midlet.loadState();
        assertArrayEquals(new byte[] {7, 8, 9}, midlet.getRecord(3));
        midlet.setRecord(3, null, true);
    }

    @Test
    public void recordStoreKeepsOnlyTheNewestRecord() throws Exception {
        // Two writes to one store must leave a single record holding the newer bytes; reading a
        // store that does not exist gives null.
        GameHost.midlet().writeRecordStore("T1", new byte[] {1});
        GameHost.midlet().writeRecordStore("T1", new byte[] {2});
        RecordStore rs = RecordStore.openRecordStore("T1", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {2}, MainMidlet.readRecordStore("T1"));
        assertNull(MainMidlet.readRecordStore("missing"));
    }

    @Test
    public void soundOptionsExcludeEachOther() throws Exception {
        MainMidlet midlet = GameHost.midlet();
        // Setting option 1 turns music on and option 0 off, and setting option 0 turns music off
        // and marks option 1 off, so the two are never on together.
        midlet.setStateValue(1, 1);
        assertTrue(midlet.musicEnabled);
        assertFalse("option 0 turned off", midlet.musicOffSelected);
        midlet.setStateValue(0, 1);
        assertFalse(midlet.musicEnabled);
        assertEquals(1, midlet.isStateOff(1));
        assertEquals(100, MainMidlet.defaultStateValue(4));
        assertEquals(1, MainMidlet.defaultStateValue(2));
    }

    @Test
    public void menuTablesGetTheirExtraEntries() throws Exception {
        // expandCommands builds a screen's table: the count is at index 2, and entries start at
        // index 4 with four ints each. language[4 + 4 * 4 + 3] is the last int of the fifth entry,
        // whose command is 0x40000032 plus its index 4.
        int[] language = (int[]) GameHost.call("expandCommands", new Class<?>[] {int.class}, 68);
        assertEquals(5, language[2]);
        assertEquals(250, language[4]);
        assertEquals(0x40000032 + 4, language[4 + 4 * 4 + 3]);
        int[] options = (int[]) GameHost.call("expandCommands", new Class<?>[] {int.class}, 120);
        assertEquals(307, options[4]);
        assertEquals(311, options[8]);
        int[] pause = (int[]) GameHost.call("expandCommands", new Class<?>[] {int.class}, 500);
        assertEquals("continue first", 323, pause[4]);
        // With linkMode 0, the main menu drops its link entry and has four entries, and no entry
        // starts with -4000. linkMode is saved and put back around the call.
        byte state = (Byte) GameHost.get("linkMode");
        GameHost.set("linkMode", (byte) 0);
        int[] menu = (int[]) GameHost.call("expandCommands", new Class<?>[] {int.class}, 316);
        GameHost.set("linkMode", state);
        assertEquals("link entry dropped without links", 4, menu[2]);
        for (int i = 4; i < menu.length; i += 4) {
            assertTrue(menu[i] != -4000);
        }
    }

    @Test
    public void linkStatesNormalize() throws Exception {
        // Pairs of a state and the state normalizeLinkMode leaves, e.g. 2 becomes 1, 4 becomes 3
        // and 5 becomes 0.
        int[][] cases = {{2, 1}, {3, 3}, {4, 3}, {5, 0}, {6, 3}, {7, 0}, {8, 0}, {1, 1}};
        byte state = (Byte) GameHost.get("linkMode");
        for (int[] c : cases) {
            GameHost.set("linkMode", (byte) c[0]);
            GameHost.call("normalizeLinkMode", new Class<?>[0]);
            assertEquals("state " + c[0], c[1], ((Byte) GameHost.get("linkMode")).intValue());
        }
        GameHost.set("linkMode", state);
    }

    @Test
    public void clockFormatsAndCaps() throws Exception {
        // formatTime writes into charBuffer; 1234 gives 02:03.42, and 70000 is past the top, so it
        // is capped at 99:59.99.
        GameHost.call("formatTime", new Class<?>[] {int.class}, 1234);
        assertEquals("02:03.42", new String((char[]) GameHost.get("charBuffer")));
        GameHost.call("formatTime", new Class<?>[] {int.class}, 70000);
        assertEquals("99:59.99", new String((char[]) GameHost.get("charBuffer")));
    }

    @Test
    public void itemChooserSkipsEmptySlotsAndStopsAtTheEnds() throws Exception {
        // Only slots 0 and 3 hold items, so a move right from 0 skips the empty slots to 3,
        // another stays at 3, and a move left returns to 0. itemMenuInput returns false for these
        // moves and true for fire.
        byte[] inventory = (byte[]) GameHost.get("inventory");
        java.util.Arrays.fill(inventory, (byte) -1);
        inventory[0] = 5;
        inventory[3] = 7;
        GameHost.set("chooserSlot", 0);
        Class<?>[] l = {long.class};
        assertFalse((Boolean) GameHost.call("itemMenuInput", l, 0x20040L));
        assertEquals(3, GameHost.getInt("chooserSlot"));
        GameHost.call("itemMenuInput", l, 0x20040L);
        assertEquals("nothing further right", 3, GameHost.getInt("chooserSlot"));
        GameHost.call("itemMenuInput", l, 0x10010L);
        assertEquals(0, GameHost.getInt("chooserSlot"));
        assertTrue("fire picks", (Boolean) GameHost.call("itemMenuInput", l, 0x100020L));
        java.util.Arrays.fill(inventory, (byte) -1);
    }

    @Test
    public void levelNeedsBothItemsOfItsRequirement() throws Exception {
        byte[] inventory = (byte[]) GameHost.get("inventory");
        java.util.Arrays.fill(inventory, (byte) -1);
        // -1 means no requirement. Otherwise each nibble names an item, and a high nibble of 0
        // names none: 0x35 needs items 5 and 3 in any slots, here 4 and 9, while 0x05 needs only
        // item 5.
        GameHost.set("requiredItems", -1);
        assertTrue("no requirement", (Boolean) GameHost.call("hasRequiredItems", new Class<?>[0]));
        GameHost.set("requiredItems", 0x35);
        inventory[4] = 5;
        assertFalse("second item missing", (Boolean) GameHost.call("hasRequiredItems", new Class<?>[0]));
        inventory[9] = 3;
        assertTrue((Boolean) GameHost.call("hasRequiredItems", new Class<?>[0]));
        GameHost.set("requiredItems", 0x05);
        inventory[9] = -1;
        assertTrue("high nibble 0 needs one item", (Boolean) GameHost.call("hasRequiredItems", new Class<?>[0]));
        java.util.Arrays.fill(inventory, (byte) -1);
        GameHost.set("requiredItems", -1);
    }

    @Test
    public void conditionsReduceWithTheShippedRules() throws Exception {
        // Loads the shipped reduction rules and sets two triggers and two script timers;
        // evaluateScript reads a condition from the given offset. Operator bytes carry bit 7, set
        // as 0x80 | the ASCII sign. With t0 on and t1 off, t0 & !t1 holds and turns false once t1
        // is on. Timer 0 at zero counts as run out and timer 1 at 5 as still running.
        GameHost.set("reductionRules", MainMidlet.readResourceBytes(171));
        byte[] triggers = {1, 0};
        GameHost.set("triggers", triggers);
        GameHost.set("scriptTimers", new short[] {0, 5});
        byte and = (byte) (0x80 | '&'), or = (byte) (0x80 | '|'), not = (byte) (0x80 | '!');
        byte[] andNot = {9, 6, 2, 0, and, not, 2, 1};
        Class<?>[] p = {byte[].class, int.class};
        assertTrue("t0 & !t1 at offset 1", (Boolean) GameHost.call("evaluateScript", p, andNot, 1));
        triggers[1] = 1;
        assertFalse((Boolean) GameHost.call("evaluateScript", p, andNot, 1));
        assertTrue("timer 0 ran out | t1", (Boolean) GameHost.call("evaluateScript", p, new byte[] {5, 3, 1, or, 3, 0}, 0));
        assertFalse("timer 1 still runs", (Boolean) GameHost.call("evaluateScript", p, new byte[] {2, 3, 1}, 0));
        assertTrue("always", (Boolean) GameHost.call("evaluateScript", p, new byte[] {1, 4}, 0));
        GameHost.set("triggers", null);
        GameHost.set("scriptTimers", null);
    }

    @Test
    public void probesFindSolidTilesAndRespectMasksAndLayerOffsets() throws Exception {
        // One layer of two by two tiles at x 512, y 256, each tile 256 units square. Tiles 1 and 2
        // hold id 1, whose flag is 1. findTileAt returns the id when its flags contain the bit
        // asked for in the last argument, or -1 for an empty tile or a point outside the layer.
        short[] flags = new short[8];
        flags[1] = 1;
        GameHost.set("tileFlags", flags);
        byte[] front = {-1, 1, 1, -1};
        byte[] mask = {-1, -1, 0, -1};
        SpriteFrame layer = new SpriteFrame(512, 256, 2, 2, front, new byte[] {-1, -1, -1, -1}, mask);
        GameHost.set("layers", new SpriteFrame[] {layer});
        GameHost.set("playerLayer", 0);
        Class<?>[] p = {int.class, int.class, int.class, int.class};
        assertEquals("empty tile", -1, GameHost.call("findTileAt", p, 512 + 100, 256 + 0, 0, 1));
        assertEquals("solid tile", 1, GameHost.call("findTileAt", p, 512 + 300, 256 + 0, 0, 1));
        assertEquals("outside the layer", -1, GameHost.call("findTileAt", p, 100, 100, 0, 1));
        // Mask 0 cuts the top-left quarter out of tile 2; its other quarters stay solid.
        assertEquals("masked quarter", -1, GameHost.call("findTileAt", p, 512 + 60, 256 + 256 + 0, 0, 1));
        // Inside tile 2, x 200 and y 100 lie in the top-right quarter, which mask 0 leaves solid.
        assertEquals("open quarter", 1, GameHost.call("findTileAt", p, 512 + 200, 256 + 256 + 100, 0, 1));
        assertEquals("flag not asked for", -1, GameHost.call("findTileAt", p, 512 + 300, 256, 0, 2));
        // Clears the built layer and flags so no later test reads them.
        GameHost.set("layers", null);
        GameHost.set("tileFlags", null);
    }
}

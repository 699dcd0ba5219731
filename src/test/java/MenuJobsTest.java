/*
 * Drives the menus of one headless host in a fixed order: NAME_ASCENDING runs a01 to a16 first and
 * z13 last, and each test starts on the screen where the previous one left the canvas, mostly the
 * main menu (MENU + 316). All state is the game's own static and canvas fields, read and written
 * by reflection through GameHost, so a test that stops midway can leave later ones on the wrong
 * screen. Later tests rest on earlier ones: a16 expects the French language from a02 and the
 * maxLevel 3 left by a15, and z13 undoes the link state stepped in a11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, run in order on one headless host: start, language, sound, level map, help
 * pages, reset, keypad codes, save and exit, links.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Only starts the host: a01 must still see the first-start language screen, which toMainMenu
     * would answer and pass.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
    }

    @Test
    public void a01StartGoesThroughLoaderAndTitlesToMainMenu() throws Exception {
        // The language screen (MENU + 68) comes only when no language is stored yet; a16 shows
        // that a stored language skips it.
        assertTrue("language screen on a first start", GameHost.waitFor(GameHost.MENU + 68, 30000));
        assertNotNull("loading bar", GameHost.get("progressBarImage"));
        assertEquals("font line height", 13, GameHost.getInt("lineHeight"));
        // toMainMenu finds the language screen again and answers it, the sound prompt and the next
        // screen with fire, so the language taken here is whichever entry has the focus at first.
        GameHost.toMainMenu();
        assertNotNull("press-a-key footer", GameHost.get("footerImage"));
        assertEquals(GameHost.MENU + 316, GameHost.state());
        // commandTable holds the current screen's entries; its index 2 is the entry count, the
        // layout RulesTest checks on expandCommands.
        assertEquals("five main menu entries", 5, ((int[]) GameHost.get("commandTable"))[2]);
    }

    /** Main menu, Options, Language: the way a player opens the language screen. */
    private static void openLanguageScreen() throws Exception {
        // Main menu entry 2 is Options (MENU + 120), and entry 1 there is Language.
        GameHost.choose(2);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        GameHost.choose(1);
        assertTrue(GameHost.waitFor(GameHost.MENU + 68, 10000));
    }

    @Test
    public void a02LanguageScreenSwitchesTheStrings() throws Exception {
        openLanguageScreen();
        // Five is the count after the entries that expandCommands adds to screen 68.
        assertEquals("five languages and nothing else", 5, ((int[]) GameHost.get("commandTable"))[2]);
        // Entry 2 is French. Choosing it goes straight to the main menu, not back to Options, and
        // getString then returns French text for ids 100 and 252.
        GameHost.choose(2);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        assertEquals(2, GameHost.getInt("languageIndex"));
        assertEquals("Jouer", GameHost.midlet().getString(100));
        assertEquals("Fran\u00e7ais", GameHost.midlet().getString(252));
    }

    @Test
    public void a03SoundPromptAndMenuToggle() throws Exception {
        MainMidlet midlet = GameHost.midlet();
        // toMainMenu answered the sound prompt with fire, which turned music on and started the
        // menu track 172.
        assertTrue("sound chosen on at the prompt", midlet.musicEnabled);
        assertEquals("menu music", 172, GameHost.getInt("currentTrack"));
        GameHost.choose(2);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        // Options entry 0 toggles sound in place. The screen stays open, row 3 of stringTable (the
        // first entry's line) ends with string 326, and fire on the same entry turns music back
        // on.
        GameHost.choose(0);
        Thread.sleep(300);
        assertFalse(midlet.musicEnabled);
        assertEquals("music stopped", -1, GameHost.getInt("currentTrack"));
        String[][] lines = (String[][]) GameHost.get("stringTable");
        assertTrue(lines[3][0], lines[3][0].endsWith(midlet.getString(326)));
        GameHost.key(GameHost.FIRE);
        Thread.sleep(300);
        assertTrue(midlet.musicEnabled);
        // The left soft key is Back on these screens.
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a05LevelMapMovesAndKeepsLockedLevelsShut() throws Exception {
        // Main menu entry 0 opens the mode screen (MENU + 276), and mode entry 0 opens the level
        // map (MENU + 404) in normal mode, as Play.start uses entry mode - 1.
        GameHost.choose(0);
        assertTrue(GameHost.waitFor(GameHost.MENU + 276, 10000));
        GameHost.choose(0);
        assertTrue(GameHost.waitFor(GameHost.MENU + 404, 10000));
        assertNotNull("board drawn", GameHost.get("backdrop"));
        GameHost.key(GameHost.RIGHT);
        Thread.sleep(800);
        // levelSelection is the level index shifted left by 8, so one right press from level 1
        // gives (2 - 1) << 8 = 256.
        assertEquals(256, GameHost.getInt("levelSelection"));
        GameHost.key(GameHost.FIRE);
        Thread.sleep(800);
        // With no progress yet, only the first level is open, so fire on level 2 keeps the map on
        // screen.
        assertEquals("locked level does not start", GameHost.MENU + 404, GameHost.state());
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 276, 10000));
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a11HelpPagesAndSlideShow() throws Exception {
        // Main menu entry 3 opens help (MENU + 156). Right soft turns to the next page (MENU +
        // 204), and left soft from there returns to the main menu, not to the first page.
        GameHost.choose(3);
        assertTrue(GameHost.waitFor(GameHost.MENU + 156, 10000));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 204, 10000));
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        // The debug code: the first entry turns debug mode on, each later one steps the link state
        // on from url.dat's 1; state 3 makes the link entry open the slide show.
        GameHost.keys("123789");
        GameHost.keys("123789");
        GameHost.keys("123789");
        // keys only sleeps after each code, so this wait lets any menu slide end before the fields
        // are read.
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        assertTrue((Boolean) GameHost.get("debugMode"));
        assertEquals(3, GameHost.getInt("cycledState"));
        // With link state 3, entry 4, the link entry, opens the slide show (MENU + 364) rather
        // than the link page that z13 expects.
        GameHost.choose(4);
        assertTrue(GameHost.waitFor(GameHost.MENU + 364, 10000));
        // The array is read once and its slots are polled afterwards, which relies on the canvas
        // filling this same array rather than replacing it.
        Image[] slides = (Image[]) GameHost.get("slideImages");
        assertNotNull(slides[0]);
        // The second slide may arrive after the key returns, so its slot is polled for up to ten
        // seconds.
        GameHost.key(GameHost.RIGHT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        while (slides[1] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("second slide", slides[1]);
        assertEquals(1, GameHost.getInt("slideIndex"));
        GameHost.waitFor(GameHost.MENU + 364, 10000);
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a12ResetProgressClearsAndSaves() throws Exception {
        // maxLevel is a byte field, so the value must be a Byte; Field.set would reject an Integer
        // with IllegalArgumentException.
        GameHost.set("maxLevel", (byte) 5);
        ((int[]) GameHost.get("bestTimes"))[0] = 321;
        // Options entry 2 opens a confirmation (MENU + 520); fire confirms, clears the progress
        // and returns to Options.
        GameHost.choose(2);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        GameHost.choose(2);
        assertTrue(GameHost.waitFor(GameHost.MENU + 520, 10000));
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        assertEquals(0, GameHost.getInt("maxLevel"));
        assertEquals(0, ((int[]) GameHost.get("bestTimes"))[0]);
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        // The pending save is written when the main menu is left.
        GameHost.choose(0);
        assertTrue(GameHost.waitFor(GameHost.MENU + 276, 10000));
        // Record 0 holds the progress, with maxLevel at byte 2, the same byte b06 checks after a
        // level is won.
        byte[] saved = GameHost.midlet().getRecord(0);
        assertEquals("saved maxLevel", 0, saved[2]);
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a15KeypadCodes() throws Exception {
        // Codes typed on the main menu: the first turns on scan panels, and the second opens all
        // levels, making maxLevel 14, the index of level 15, the last one c14 plays.
        GameHost.keys("78383");
        Thread.sleep(500);
        assertTrue("scan panels", (Boolean) GameHost.get("canScan"));
        GameHost.keys("860620");
        Thread.sleep(500);
        assertEquals("all levels open", 14, GameHost.getInt("maxLevel"));
        // A smaller value is put back, so a16 can tell that the 3 it reads after restart came from
        // the save.
        GameHost.set("maxLevel", (byte) 3);
    }

    @Test
    public void a16SaveAndExitBringsSettingsBack() throws Exception {
        // a15 typed its codes on the main menu, so the canvas should still be there.
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        ((int[]) GameHost.get("bestTimes"))[1] = 555;
        // saveNeeded marks the pending save, which a12 saw written when the main menu is left;
        // here the exit has to write it.
        GameHost.set("saveNeeded", true);
        // Left soft on the main menu exits the MIDlet, which clears MainMidlet.gameCanvas; the
        // loop polls for that.
        GameHost.key(GameHost.LEFT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        while (MainMidlet.gameCanvas != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("destroyed", null, MainMidlet.gameCanvas);
        // The static fields outlive the MIDlet in this JVM, so they are wiped first; after
        // restart, the asserted values can come only from the record store.
        GameHost.set("languageIndex", -1);
        GameHost.set("maxLevel", (byte) 0);
        ((int[]) GameHost.get("bestTimes"))[1] = 0;
        GameHost.restart();
        // With a stored language, the start skips the language screen and stops at the sound
        // prompt (MENU + 20).
        assertTrue("no language prompt, straight to sound", GameHost.waitFor(GameHost.MENU + 20, 30000));
        assertEquals(2, GameHost.getInt("languageIndex"));
        assertTrue("sound setting kept", GameHost.midlet().musicEnabled);
        assertEquals(3, GameHost.getInt("maxLevel"));
        assertEquals(555, ((int[]) GameHost.get("bestTimes"))[1]);
        // Passes the remaining prompts so that z13 starts on the main menu.
        GameHost.toMainMenu();
    }

    @Test
    public void z13LinksFromUrlDat() throws Exception {
        // Choosing a language reads url.dat again, which drops the state the debug code stepped.
        openLanguageScreen();
        // Entry 0 is English, whose label for the link entry is checked next.
        GameHost.choose(0);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        String[][] lines = (String[][]) GameHost.get("stringTable");
        // Row 3 + 4 is the line of entry 4, the link entry.
        assertEquals("the link entry", "More games", lines[3 + 4][0]);
        GameHost.choose(4);
        // MENU + 244 is the link page; row 3 of the same table now holds its first entry.
        assertTrue("the link page, not the slide show", GameHost.waitFor(GameHost.MENU + 244, 10000));
        assertEquals("Visit site", lines[3][0]);
        // Fire asks the device to open the link. The host reports this as a Message, which
        // GameHost collects, so the URL is polled in platformRequests.
        GameHost.key(GameHost.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (!GameHost.platformRequests().contains("http://localhost/") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GameHost.platformRequests().contains("http://localhost/"));
    }
}

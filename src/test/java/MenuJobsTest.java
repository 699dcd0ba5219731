import static org.junit.Assert.assertArrayEquals;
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
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
    }

    @Test
    public void a01StartGoesThroughLoaderAndTitlesToMainMenu() throws Exception {
        assertTrue("language screen on a first start", GameHost.waitFor(GameHost.MENU + 68, 30000));
        assertNotNull("loading bar", GameHost.get("progressBarImage"));
        assertEquals("font line height", 13, GameHost.getInt("countdownY"));
        GameHost.toMainMenu();
        assertNotNull("press-a-key footer", GameHost.get("footerImage"));
        assertEquals(GameHost.MENU + 316, GameHost.state());
        assertEquals("five main menu entries", 5, ((int[]) GameHost.get("commandTable"))[2]);
    }

    @Test
    public void a02LanguageScreenSwitchesTheStrings() throws Exception {
        GameHost.command(0x40000 | 68);
        assertTrue(GameHost.waitFor(GameHost.MENU + 68, 10000));
        assertEquals("five languages and nothing else", 5, ((int[]) GameHost.get("commandTable"))[2]);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        assertEquals(2, GameHost.getInt("languageIndex"));
        assertEquals("Jouer", GameHost.midlet().getString(100));
        assertEquals("Fran\u00e7ais", GameHost.midlet().getString(252));
    }

    @Test
    public void a03SoundPromptAndMenuToggle() throws Exception {
        MainMidlet midlet = GameHost.midlet();
        assertTrue("sound chosen on at the prompt", midlet.rightKeyHeld);
        assertEquals("menu music", 172, GameHost.getInt("currentTrack"));
        GameHost.command(0x40000 | 120);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        GameHost.key(GameHost.FIRE);
        Thread.sleep(300);
        assertFalse(midlet.rightKeyHeld);
        assertEquals("music stopped", -1, GameHost.getInt("currentTrack"));
        String[][] lines = (String[][]) GameHost.get("stringTable");
        assertTrue(lines[3][0], lines[3][0].endsWith(midlet.getString(326)));
        GameHost.key(GameHost.FIRE);
        Thread.sleep(300);
        assertTrue(midlet.rightKeyHeld);
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a05LevelMapMovesAndKeepsLockedLevelsShut() throws Exception {
        GameHost.command(0x40000001);
        assertTrue(GameHost.waitFor(GameHost.MENU + 404, 10000));
        assertNotNull("board drawn", GameHost.get("backdrop"));
        GameHost.key(GameHost.RIGHT);
        Thread.sleep(800);
        assertEquals(256, GameHost.getInt("currentAngle"));
        GameHost.key(GameHost.FIRE);
        Thread.sleep(800);
        assertEquals("locked level does not start", GameHost.MENU + 404, GameHost.state());
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a11HelpPagesAndSlideShow() throws Exception {
        GameHost.command(0x4000000B);
        assertTrue(GameHost.waitFor(GameHost.MENU + 156, 10000));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 204, 10000));
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        GameHost.set("currentState", (byte) 3);
        GameHost.command(0x40000009);
        assertTrue(GameHost.waitFor(GameHost.MENU + 364, 10000));
        Image[] slides = (Image[]) GameHost.get("slideImages");
        assertNotNull(slides[0]);
        GameHost.key(GameHost.RIGHT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        while (slides[1] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("second slide", slides[1]);
        assertEquals(1, GameHost.getInt("slideIndex"));
        GameHost.set("currentState", (byte) 1);
        GameHost.command(0x40000 | 316);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a12ResetProgressClearsAndSaves() throws Exception {
        GameHost.set("maxLevel", (byte) 5);
        ((int[]) GameHost.get("bestScores"))[0] = 321;
        GameHost.command(0x40000 | 120);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitFor(GameHost.MENU + 520, 10000));
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitFor(GameHost.MENU + 120, 10000));
        assertEquals(0, GameHost.getInt("maxLevel"));
        assertEquals(0, ((int[]) GameHost.get("bestScores"))[0]);
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        GameHost.command(0x40000 | 276);
        assertTrue(GameHost.waitFor(GameHost.MENU + 276, 10000));
        byte[] saved = GameHost.midlet().getRecord(0);
        assertEquals("saved maxLevel", 0, saved[2]);
        GameHost.command(0x40000 | 316);
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
    }

    @Test
    public void a15KeypadCodes() throws Exception {
        GameHost.keys("78383");
        Thread.sleep(500);
        assertTrue("scan panels", (Boolean) GameHost.get("canScan"));
        GameHost.keys("860620");
        Thread.sleep(500);
        assertEquals("all levels open", 14, GameHost.getInt("maxLevel"));
        GameHost.keys("123789");
        GameHost.keys("123789");
        Thread.sleep(500);
        assertTrue((Boolean) GameHost.get("debugMode"));
        assertEquals("debug cycles the link state", 2, GameHost.getInt("cycledState"));
        GameHost.set("currentState", (byte) 1);
        GameHost.set("maxLevel", (byte) 3);
    }

    @Test
    public void a16SaveAndExitBringsSettingsBack() throws Exception {
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 10000));
        ((int[]) GameHost.get("bestScores"))[1] = 555;
        GameHost.set("saveNeeded", true);
        GameHost.key(GameHost.LEFT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        while (MainMidlet.gameCanvas != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("destroyed", null, MainMidlet.gameCanvas);
        GameHost.set("languageIndex", -1);
        GameHost.set("maxLevel", (byte) 0);
        ((int[]) GameHost.get("bestScores"))[1] = 0;
        GameHost.restart();
        assertTrue("no language prompt, straight to sound", GameHost.waitFor(GameHost.MENU + 20, 30000));
        assertEquals(2, GameHost.getInt("languageIndex"));
        assertTrue("sound setting kept", GameHost.midlet().rightKeyHeld);
        assertEquals(3, GameHost.getInt("maxLevel"));
        assertEquals(555, ((int[]) GameHost.get("bestScores"))[1]);
        GameHost.toMainMenu();
    }

    @Test
    public void z13LinksFromUrlDat() throws Exception {
        assertEquals(1, GameHost.getInt("currentState"));
        assertArrayEquals(new String[] {"More games", "Visit site", "http://localhost/"}, (String[]) GameHost.get("links"));
        GameHost.command(0x40000009);
        assertTrue(GameHost.waitFor(GameHost.MENU + 244, 10000));
        GameHost.key(GameHost.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (!GameHost.platformRequests().contains("http://localhost/") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GameHost.platformRequests().contains("http://localhost/"));
    }
}

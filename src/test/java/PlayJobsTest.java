/*
 * Plays parts of the game through key presses on one host, in name order from b04 to c14, and the
 * @Before step returns to the main menu before each test. To reach a case quickly, tests set
 * GameAssets statics directly, such as maxLevel, the inventory, health or the player's position.
 * Cells and floors rest on the shipped level layouts: floors at y 1280, 1536 and 2304, and doors,
 * items and pits at fixed cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs on one headless host, driven with the canvas's keys: tutorial, a level played
 * through, time trial, pause, the item chooser, messages, death and the end of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.toMainMenu();
    }

    /** Every test starts from the main menu. */
    @Before
    public void toMenu() throws Exception {
        // A test that ends in play, or fails elsewhere, leaves another screen up; this brings the
        // canvas back.
        if (GameHost.state() != GameHost.MENU + 316) {
            if (Play.playing()) {
                // Waits up to 3 s for an open panel to go. Then it runs command 0x40000005, after
                // which the next wait expects the pause menu (MENU + 500).
                Play.until(() -> GameAssets.messagePanel == null || !Play.playing(), 3000);
                GameHost.command(0x40000005);
                GameHost.waitFor(GameHost.MENU + 500, 10000);
            }
            // Command 0x40000008 is run from whatever screen remains and must lead to the main
            // menu within 20 s.
            GameHost.command(0x40000008);
            assertTrue(Integer.toHexString(GameHost.state()), GameHost.waitFor(GameHost.MENU + 316, 20000));
        }
    }

    @Test
    public void b04TutorialStartsWorldZeroAndEndsInTheMainMenu() throws Exception {
        // Main menu entry 1 starts the tutorial, which runs as world 0.
        GameHost.choose(1);
        Play.waitPlay(0);
        assertEquals("full health from the setup section", 1024, GameAssets.playerHealth);
        // Cell 70 on floor 1280 is the tutorial's exit door; up there returns to the main menu.
        Play.place(70, 1280);
        Play.up();
        assertTrue(GameHost.waitFor(GameHost.MENU + 316, 20000));
    }

    @Test
    public void b06LevelOnePlayedThroughUnlocksAndSavesLevelTwo() throws Exception {
        // Level 1's layout fixes the cells below: doors at 12 and 136, items at 32, 34 and 45, a
        // ledge at 37, a pit past 39 and the exit at 62.
        Play.start(1, 1);
        assertEquals(1024, GameAssets.playerHealth);
        Play.walkTo(12);
        Play.up();
        // The door at 12 leads to layer 1 and the one at 136 back to layer 0; each waits for the
        // door's pause to end.
        assertTrue("through the door", Play.until(() -> GameAssets.playerLayer == 1 && GameAssets.pauseTimer == 0, 6000));
        Play.walkTo(136);
        Play.up();
        assertTrue(Play.until(() -> GameAssets.playerLayer == 0 && GameAssets.pauseTimer == 0, 6000));
        Play.walkTo(32);
        Play.pickUp(0);
        assertEquals("gun: six shots", 6, GameAssets.shotsLeft);
        Play.walkTo(34);
        Play.pickUp(1);
        assertEquals("shots need the gun first", 12, GameAssets.shotsLeft);
        Play.walkTo(37);
        // Down at cell 37 makes the player hang (pose 20), and holding down again lets go until y
        // reaches the lower floor at 2304.
        Play.hold(GameHost.DOWN, () -> Play.pose() == 20, 3000, "hang");
        // Health is read after the hang, so the check below measures only the drop's cost.
        int health = GameAssets.playerHealth;
        Play.hold(GameHost.DOWN, () -> Play.y() == 2304, 5000, "drop");
        Play.settle();
        assertEquals("a four-cell fall costs 100", health - 100, GameAssets.playerHealth);
        Play.walkTo(39);
        Play.face(true);
        // Fire while facing right jumps (pose 38), and the cell after landing must be past 41,
        // beyond the pit that c01 drops into at cell 40.
        Play.hold(GameHost.FIRE, () -> Play.pose() == 38, 2000, "jump");
        Play.settle();
        assertTrue("over the pit", Play.cell() > 41);
        Play.walkTo(45);
        Play.pickUp(2);
        // The pickup adds 256, capped at full health, 1024.
        assertEquals("health pickup", Math.min(1024, health - 100 + 256), GameAssets.playerHealth);
        Play.walkTo(62);
        Play.up();
        // Finishing in normal mode returns to the level map, raises maxLevel to 1 and writes it to
        // byte 2 of record 0.
        assertTrue(GameHost.waitFor(GameHost.MENU + 404, 20000));
        assertEquals(1, GameAssets.maxLevel);
        assertEquals("saved", 1, GameHost.midlet().getRecord(0)[2]);
    }

    @Test
    public void b07TimeTrialStoresTheBestTime() throws Exception {
        // Time trial on level 1, placed at the exit at cell 62, with a one-second wait so the
        // clock passes the > 10 check.
        Play.start(3, 1);
        Play.place(62, 2304);
        Thread.sleep(1000);
        Play.up();
        assertTrue(GameHost.waitFor(GameHost.MENU + 428, 20000));
        int best = ((int[]) GameHost.get("bestTimes"))[0];
        assertTrue("clock ran", best > 10);
        assertTrue((Boolean) GameHost.get("newRecord"));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 404, 10000));
        // formatTime writes into charBuffer, so formatting the stored best time gives the text
        // that the map's levelLabel must end with.
        GameHost.call("formatTime", new Class<?>[] {int.class}, best);
        assertTrue((String) GameHost.get("levelLabel"), ((String) GameHost.get("levelLabel")).endsWith(new String(GameAssets.charBuffer)));
        GameHost.key(GameHost.LEFT_SOFT);
        // One Back from the map reaches the mode screen, so the result screen left no extra step
        // behind.
        assertTrue("one Back from the map", GameHost.waitFor(GameHost.MENU + 276, 10000));
    }

    @Test
    public void b08PauseMenuAndHidingTheMidlet() throws Exception {
        Play.start(2, 1);
        Play.settle();
        int x = GameAssets.playerLocalX;
        // Left soft in play opens the pause menu. Entry 0 continues, and the player's x must be
        // unchanged.
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitFor(GameHost.MENU + 500, 10000));
        GameHost.choose(0);
        assertTrue("continue", Play.until(Play::playing, 10000));
        assertEquals(x, GameAssets.playerLocalX);
        MainMidlet midlet = GameHost.midlet();
        // pauseApp then startApp, as when the phone hides and shows the MIDlet, must leave the
        // pause menu up rather than resume play.
        midlet.pauseApp();
        Thread.sleep(300);
        midlet.startApp();
        assertTrue("hiding pauses", GameHost.waitFor(GameHost.MENU + 500, 10000));
        // Pause entry 3 returns to the main menu.
        GameHost.choose(3);
        assertTrue("back to the menu", GameHost.waitFor(GameHost.MENU + 316, 20000));
    }

    @Test
    public void b09ItemChooserUsesTheChosenItem() throws Exception {
        // Level 2 needs maxLevel 1 to be open. The inventory is then emptied, so fire at the
        // socket in cell 33 shows the empty-inventory panel, string 408.
        GameAssets.maxLevel = 1;
        Play.start(2, 2);
        Arrays.fill(GameAssets.inventory, (byte) -1);
        Play.place(33, 1280);
        GameHost.key(GameHost.FIRE);
        assertTrue(Play.until(() -> GameAssets.messagePanel != null, 2000));
        assertEquals("empty inventory", GameHost.midlet().getString(408), ((String[][]) GameHost.get("stringTable"))[0][0]);
        Play.settle();
        // The item at cell 15 has id 5 and goes into inventory slot 0.
        Play.place(15, 1280);
        Play.pickUp(0);
        assertEquals(5, GameAssets.inventory[0]);
        Play.place(33, 1280);
        // With an item held, fire at cell 33 opens the chooser, and the second fire picks the
        // focused slot 0. The socket's record then reads 4 and the inventory slot is freed.
        Play.hold(GameHost.FIRE, () -> GameAssets.chooserOpen, 2000, "chooser");
        Thread.sleep(300);
        GameHost.key(GameHost.FIRE);
        assertTrue(Play.until(() -> !GameAssets.chooserOpen, 2000));
        assertEquals("the socket's event lays the charge", 4, GameAssets.itemRecords[2 * 4]);
        assertEquals("and takes the item", -1, GameAssets.inventory[0]);
    }

    @Test
    public void b10LevelMessagesOpenScrollAndClose() throws Exception {
        // The tutorial is used because it opens a message panel at its start.
        GameHost.choose(1);
        Play.waitPlay(0);
        ScrollPanel panel = GameAssets.messagePanel;
        assertNotNull("opcode 22 at the start", panel);
        // Drawing sets mode 0 for a moment, so the mode is read between frames.
        assertTrue("opcode 24 panel", Play.until(() -> (panel.mode & 15) == 2, 1000));
        String first = ((String[][]) GameHost.get("stringTable"))[0][0];
        // The panel's first line is the start of string 600, the welcome text broken into lines.
        assertTrue(first, GameHost.midlet().getString(600).startsWith(first));
        // The text view is taken as 236 minus the frame image's height, and the welcome must be
        // taller so that it can scroll.
        int view = 236 - GameAssets.frameImage.getHeight();
        assertTrue("the welcome is longer than the view", panel.totalHeight > view);
        Play.until(() -> panel.scrollFraction == 4, 2000);
        MainMidlet.gameCanvas.keyPressed(GameHost.DOWN);
        Thread.sleep(1500);
        MainMidlet.gameCanvas.keyReleased(GameHost.DOWN);
        // scrollFraction is in 256ths of totalHeight, so (fraction * totalHeight) >> 8 is in
        // pixels: fraction 64 of a 400-high text is 100. Holding down for 1.5 s must scroll past
        // half a view.
        int down = panel.scrollFraction;
        assertTrue("down moves the text up", (down * panel.totalHeight >> 8) > view >> 1);
        MainMidlet.gameCanvas.keyPressed(GameHost.UP);
        Thread.sleep(1500);
        MainMidlet.gameCanvas.keyReleased(GameHost.UP);
        assertTrue("up scrolls back to the top", (panel.scrollFraction * panel.totalHeight >> 8) <= view >> 1);
        Thread.sleep(800);
        GameHost.key(GameHost.FIRE);
        assertTrue(Play.until(() -> GameAssets.messagePanel == null, 2000));
        // canScan is set by hand, as a15's code sets it, so that '#' shows the next panel; it is
        // cleared again so later tests do not scan.
        GameAssets.canScan = true;
        GameHost.key('#');
        assertNotNull("scan shows the level's next panel", GameAssets.messagePanel);
        GameAssets.canScan = false;
        Play.settle();
    }

    @Test
    public void c01DeathEndsTheLevelWithoutProgress() throws Exception {
        // maxLevel 0 must still be 0 after dying in level 1.
        GameAssets.maxLevel = 0;
        Play.start(1, 1);
        Play.settle();
        // Cell 40 at floor 2304 lies in the pit jumped over in b06, so the player falls and dies
        // (pose 52) and the level returns to the map.
        synchronized (MainMidlet.gameCanvas) {
            GameAssets.playerLocalX = 40 * 128 + 64;
            GameAssets.playerLocalY = 2304;
        }
        assertTrue("dies in the pit", Play.until(() -> Play.pose() == 52, 10000));
        assertTrue(GameAssets.playerHealth <= 0);
        assertTrue(GameHost.waitFor(GameHost.MENU + 404, 20000));
        assertEquals(0, GameAssets.maxLevel);
    }

    @Test
    public void c02LevelScriptLoadsItsSectionsAndRunsTimers() throws Exception {
        // Level 3 needs maxLevel 2 to be open.
        GameAssets.maxLevel = 2;
        Play.start(2, 3);
        // Guard records take nine values each and object records eight, with one object record
        // added per guard, so two objects and two guards make 32.
        assertEquals("two guards", 2 * 9, GameAssets.guardRecords.length);
        assertEquals("objects plus a record per guard", (2 + 2) * 8, GameAssets.objectRecords.length);
        // objectRecords[8] is the first value of object slot 1.
        assertEquals("spikes in object slot 1", 2, GameAssets.objectRecords[8]);
        assertTrue("door records", GameAssets.doorRecords.length > 7);
        byte[] script = (byte[]) GameHost.get("script");
        Play.settle();
        // The first timer's value is taken after settling; any change within 3 s shows that the
        // script timers tick.
        int dart = GameAssets.scriptTimers[0];
        assertTrue("the first dart's timer runs", Play.until(() -> GameAssets.scriptTimers[0] != dart, 3000));
        // The whole script is walked while holding the canvas's monitor, and scriptPos is then put
        // back, so the running level continues where it was.
        synchronized (MainMidlet.gameCanvas) {
            int saved = GameHost.getInt("scriptPos");
            GameHost.set("scriptPos", 0);
            int panels = 0;
            while (GameHost.getInt("scriptPos") < script.length) {
                // Each call moves scriptPos over one command and returns non-null for a panel
                // command. Ending exactly at the script's length shows every command's size is
                // read right.
                if (GameHost.call("skipScriptCommand", new Class<?>[0]) != null) {
                    panels++;
                }
            }
            assertEquals("skipping lands exactly on the end", script.length, GameHost.getInt("scriptPos"));
            GameHost.set("scriptPos", saved);
            assertEquals("the three message scripts", 3, panels);
        }
    }

    @Test
    public void c03KeypadCodesInPlay() throws Exception {
        Play.start(2, 1);
        Play.settle();
        // Health is lowered first, so the healing code has something to restore.
        GameAssets.playerHealth = 300;
        GameHost.keys("432084");
        assertTrue("full health", Play.until(() -> GameAssets.playerHealth == 1024, 3000));
        // The second code sets cheatGodMode, which is cleared again so later tests take damage.
        GameHost.keys("3830");
        assertTrue("no damage", Play.until(() -> GameAssets.cheatGodMode, 3000));
        GameAssets.cheatGodMode = false;
    }

    @Test
    public void c14FinishingTheLastLevelShowsTheEnding() throws Exception {
        // From maxLevel 0, unlockAllStages opens every level, so level 15 can be chosen. Finishing
        // it at cell 80 on floor 1536 raises maxLevel to 15 and shows the ending (MENU + 464)
        // instead of the map.
        GameAssets.maxLevel = 0;
        GameHost.call("unlockAllStages", new Class<?>[0]);
        Play.start(1, 15);
        Play.place(80, 1536);
        Play.up();
        assertTrue(GameHost.waitFor(GameHost.MENU + 464, 30000));
        assertEquals(15, GameAssets.maxLevel);
        assertNotNull("ending image", GameHost.get("endingImage"));
        assertFalse(Play.playing());
    }
}

/*
 * Moves the player through a running level by pressing and releasing the canvas keys from the test
 * thread while the game's loop runs, and reads the play state straight from GameAssets statics.
 * Positions are in units where one cell is 128 wide. until is the polling base; settle, hold and
 * walkTo build on it, and each closes a message panel that appears midway and then carries on or
 * retries. start and waitPlay bring a level up from the main menu, and place moves the player
 * while holding the canvas's monitor.
 */
import java.util.function.BooleanSupplier;

/** Moves the player in a running level with the canvas's key calls and reads the play state. */
final class Play {
    static final int ZERO = '0';

    private Play() {
    }

    static int cell() {
        // World x is the local x plus the x offset of the player's layer, and >> 7 gives the cell:
        // local 4160 on a layer at 0 is cell 32.
        return (GameAssets.playerLocalX + GameAssets.layers[GameAssets.playerLayer].x) >> 7;
    }

    static int y() {
        return GameAssets.playerLocalY + GameAssets.layers[GameAssets.playerLayer].y;
    }

    /**
     * Bit 0 of animState is the facing (face treats 0 as right), so clearing it compares poses in
     * either direction.
     */
    static int pose() {
        return GameAssets.animState & ~1;
    }

    /**
     * Polls every 5 ms. Returns true as soon as p holds, even on the first check, and false only
     * once the deadline has passed.
     */
    static boolean until(BooleanSupplier p, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!p.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Starts a level from the level map in the given mode (1 normal, 2 practice, 3 time trial). */
    static void start(int mode, int level) throws Exception {
        // Main menu entry 0, then mode entry mode - 1, so 1 normal, 2 practice and 3 time trial
        // map to entries 0 to 2.
        GameHost.choose(0);
        GameHost.waitFor(GameHost.MENU + 276, 10000);
        GameHost.choose(mode - 1);
        GameHost.waitFor(GameHost.MENU + 404, 10000);
        // levelSelection is the level index << 8 and slides toward levelSelectionTarget. Each
        // press waits for the slide to end, so the next comparison sees a whole level; level 3
        // needs 512.
        while (GameAssets.levelSelection != (level - 1) << 8) {
            GameHost.key(GameAssets.levelSelection < (level - 1) << 8 ? GameHost.RIGHT : GameHost.LEFT);
            until(() -> GameAssets.levelSelection == GameAssets.levelSelectionTarget, 2000);
        }
        GameHost.key(GameHost.FIRE);
        // In normal mode a screen (MENU + 172) may come before play, and right soft passes it; the
        // short wait keeps a start without it quick.
        if (mode == 1 && GameHost.waitFor(GameHost.MENU + 172, 1500)) {
            GameHost.key(GameHost.RIGHT_SOFT);
        }
        waitPlay(level);
    }

    static void waitPlay(int world) throws Exception {
        // Play states match PLAY under the mask 0xf000f000. The level also needs its world loaded,
        // its layers built and the fade ended before keys move the player.
        if (!until(() -> playing() && GameAssets.world == world && GameAssets.layers != null && GameAssets.fadeTimer == 0, 30000)) {
            throw new AssertionError("level " + world + " did not start");
        }
        Thread.sleep(500);
    }

    static boolean playing() {
        try {
            return (GameHost.state() & 0xf000f000) == GameHost.PLAY;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when no panel is open or the item chooser has it, where fire would pick an
     * item. Otherwise it closes the panel with fire and returns true so callers check again.
     */
    static boolean closePanel() throws Exception {
        if (GameAssets.messagePanel == null || GameAssets.chooserOpen) {
            return false;
        }
        Thread.sleep(800);
        GameHost.key(GameHost.FIRE);
        until(() -> GameAssets.messagePanel == null, 2000);
        return true;
    }

    /** Waits until the player stands or crouches still, closing message panels on the way. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // A closed panel restarts the check, since the move it broke into may still be
            // running.
            if (closePanel()) {
                continue;
            }
            if (idle() && GameAssets.panTimer == -1) {
                Thread.sleep(150);
                // The second look 150 ms later keeps a pose that only passes through 0 or 8 during
                // a move from counting as still.
                if (idle()) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the player does not settle, pose " + pose());
    }

    private static boolean idle() {
        // Poses 0 and 8 are the standing and crouching ones; a running pauseTimer also counts as
        // busy.
        return (pose() == 0 || pose() == 8) && GameAssets.pauseTimer == 0;
    }

    /** Holds a key until the condition holds, then lets go. */
    static void hold(int code, BooleanSupplier p, long millis, String what) throws Exception {
        MainMidlet.gameCanvas.keyPressed(code);
        // A panel outside the chooser also ends the wait. Then the key is released, the panel
        // closed and the hold started again with the full time, recursing until p holds or a wait
        // runs out.
        boolean ok = until(() -> p.getAsBoolean() || GameAssets.messagePanel != null && !GameAssets.chooserOpen, millis);
        MainMidlet.gameCanvas.keyReleased(code);
        if (ok && !p.getAsBoolean()) {
            closePanel();
            hold(code, p, millis, what);
            return;
        }
        if (!ok) {
            throw new AssertionError(what + " failed at cell " + cell() + ", pose " + pose());
        }
    }

    static void walkTo(int c) throws Exception {
        // Eight tries, each starting with settle, so a walk stopped by a panel or a fall resumes
        // from the new cell.
        for (int tries = 0; tries < 8; tries++) {
            settle();
            if (cell() == c) {
                return;
            }
            int k = c > cell() ? GameHost.RIGHT : GameHost.LEFT;
            MainMidlet.gameCanvas.keyPressed(k);
            // Holds the direction key for up to 20 s, until the cell is reached or a panel opens.
            until(() -> cell() == c || GameAssets.messagePanel != null, 20000);
            MainMidlet.gameCanvas.keyReleased(k);
        }
        throw new AssertionError("cannot reach cell " + c + " from " + cell());
    }

    static void face(boolean right) throws Exception {
        settle();
        // animState bit 0 clear means facing right; one short press turns the player when the
        // facing differs.
        if (((GameAssets.animState & 1) == 0) != right) {
            GameHost.key(right ? GameHost.RIGHT : GameHost.LEFT);
            settle();
        }
    }

    static void pickUp(int slot) throws Exception {
        // itemRecords hold four values per slot, and the first becomes -1 once the item is taken,
        // which ends the held down key.
        hold(GameHost.DOWN, () -> GameAssets.itemRecords[slot * 4] == -1, 2000, "pick up " + slot);
        settle();
    }

    /** Up at a door: the door records move the player or end the level. */
    static void up() throws Exception {
        // A fade or a pause timer starting is taken to mean the door acted; b06 then waits for the
        // pause to run out.
        hold(GameHost.UP, () -> GameAssets.fadeTimer > 0 || GameAssets.pauseTimer > 0, 2000, "door");
    }

    /** Puts the player on a cell of layer 0, standing and facing right, as opcode 11 would. */
    static void place(int c, int floorY) throws Exception {
        synchronized (MainMidlet.gameCanvas) {
            GameAssets.animState = 0;
            GameAssets.playerLayer = 0;
            // c * 128 + 64 is the middle of cell c; cell 70 gives 9024.
            GameAssets.playerLocalX = c * 128 + 64;
            GameAssets.playerLocalY = floorY;
            GameAssets.cameraX = -10000;
        }
        Thread.sleep(300);
        settle();
    }
}

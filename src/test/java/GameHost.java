import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the game in MicroEmulator's headless host inside the test JVM (the system class loader
 * lets the tests see the game's static fields) and drives it through the canvas's key calls.
 */
final class GameHost {
    /**
     * Arrows, fire and the two soft keys use these negative codes; keypad keys are sent as their
     * own characters by keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * States are compared whole against these bases, e.g. MENU + 316 is 0x2000113C; playing()
     * masks with 0xf000f000, which turns that value into MENU, not PLAY.
     */
    static final int MENU = 0x20001000, PLAY = 0x20002000;

    /** What the host showed as messages, e.g. the URLs the MIDlet asked the device to open. */
    private static final StringBuffer messages = new StringBuffer();

    private GameHost() {
    }

    static String platformRequests() {
        return messages.toString();
    }

    /** Starts the MIDlet as a phone would, once per test JVM. */
    static synchronized void start() throws Exception {
        // A second call returns at once, so every test class may call start in the same JVM.
        if (MainMidlet.gameCanvas != null) {
            return;
        }
        // The listener is added before the host starts, so no message from the start is missed.
        Message.addListener((level, title, text, e) -> messages.append(title).append(' ').append(text).append('\n'));
        // The system class loader makes MainMidlet here the class the game sets, so the tests read
        // its statics; the device is 320 by 240.
        final String[] args = {"--appclassloader", "system", "--resizableDevice", "320", "240", "MainMidlet"};
        // Headless.main keeps running the host, so it gets its own thread; as a daemon it does not
        // keep the JVM alive after the tests.
        Thread host = new Thread(() -> Headless.main(args), "host");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (MainMidlet.gameCanvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (MainMidlet.gameCanvas == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Starts the MIDlet again after it was destroyed, in the same host and record stores. */
    static void restart() throws Exception {
        MainMidlet.gameThread = null; // the old canvas's loop ends, as the JVM would end it
        // Gives the old loop time to see the cleared thread and stop before the new canvas starts.
        Thread.sleep(300);
        // The host's instance is only reachable through this private field.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        // No error on timeout here; the caller's waitFor reports a missing canvas.
        long end = System.currentTimeMillis() + 10000;
        while (MainMidlet.gameCanvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Goes from a first start through the language and sound prompts to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // After a restart or an earlier test class the main menu is already up.
        if (state() == MENU + 316) {
            return;
        }
        // The language prompt comes only on a first start; without it this wait costs the full 30
        // seconds.
        if (waitFor(MENU + 68, 30000)) {
            key(FIRE);
        }
        // Fire takes the entry in focus, as on later prompts.
        waitFor(MENU + 20, 30000);
        key(FIRE);
        waitFor(0x20000004, 30000);
        key(FIRE);
        if (!waitFor(MENU + 316, 30000)) {
            throw new AssertionError("no main menu, state " + Integer.toHexString(state()));
        }
    }

    static int state() throws Exception {
        return (Integer) get("currentScreen2");
    }

    /** Waits until the canvas reaches a state and its menu has settled. */
    static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The whole state value must match.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        // The pause lets the new screen's menu start moving, so settle does not pass on fields
        // that are still zero.
        Thread.sleep(300);
        settle(900);
        return true;
    }

    /** Waits until no menu is sliding, when keys are taken again. */
    private static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Gives up quietly after millis.
        while ((getInt("scrollStep") != 0 || getInt("animPhase") != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** A short press and release, as a phone key. */
    static void key(int code) throws Exception {
        MainMidlet.gameCanvas.keyPressed(code);
        // The press is held long enough for the loop to see it, and the pause after release keeps
        // the next key a separate press.
        Thread.sleep(150);
        MainMidlet.gameCanvas.keyReleased(code);
        Thread.sleep(250);
    }

    /**
     * Picks a menu entry as a player does: up/down until the entry has the focus, then fire. The
     * highlight band must stand on the entry that fire runs.
     */
    static void choose(int entry) throws Exception {
        // The direction is read again each step, so an overshoot turns back; at most 12 steps.
        for (int tries = 0; getInt("focusIndex") != entry && tries < 12; tries++) {
            key(getInt("focusIndex") < entry ? DOWN : UP);
        }
        // Fire is only sent once focus and band agree, so it cannot run a neighbouring entry.
        if (getInt("focusIndex") != entry || getInt("prevFocus") != entry) {
            throw new AssertionError("focus " + getInt("focusIndex") + ", band " + getInt("prevFocus") + ", wanted " + entry);
        }
        key(FIRE);
    }

    /** Types a keypad code; the canvas collects codes as the keys are pressed. */
    static void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // The character is the key code, e.g. '1' is 49.
            MainMidlet.gameCanvas.keyPressed(c);
            Thread.sleep(60);
            MainMidlet.gameCanvas.keyReleased(c);
            Thread.sleep(60);
        }
        // Lets the canvas act on the last key before the test reads the result.
        Thread.sleep(300);
    }

    /**
     * Runs a menu command once no menu is sliding. The canvas's own loop runs its commands, so
     * the loop is stopped around the call and started again, as pauseApp and startApp do.
     */
    static void command(int command) throws Exception {
        settle(5000);
        Thread loop = MainMidlet.gameThread;
        // Clearing gameThread ends the loop; the join waits up to 5 seconds, so handleCommand runs
        // without the loop at the same time.
        MainMidlet.gameThread = null;
        if (loop != null) {
            loop.join(5000);
        }
        try {
            call("handleCommand", new Class<?>[] {int.class}, command);
        } finally {
            // The loop is started again even when the command throws.
            MainMidlet.gameCanvas.startThread();
        }
    }

    static Object get(String name) throws Exception {
        Field f = field(name);
        // Static fields are read without a target, others on the canvas, which Field.get needs to
        // be a GameAssets.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : MainMidlet.gameCanvas);
    }

    static int getInt(String name) throws Exception {
        // Takes byte, short and int fields alike through their boxed Number.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = field(name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : MainMidlet.gameCanvas, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Only methods declared in GameAssets itself are found, and the parameter types must match
        // exactly.
        Method m = GameAssets.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : MainMidlet.gameCanvas, args);
        } catch (InvocationTargetException e) {
            // Passes on the game's own exception, not the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    static MainMidlet midlet() throws Exception {
        return (MainMidlet) get("midlet");
    }

    private static Field field(String name) throws Exception {
        Field f = GameAssets.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

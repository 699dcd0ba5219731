import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

/**
 * Game canvas that owns the main loop, the queued state machine, bitmap-font text drawing, screen
 * history and a fixed pool of 10 audio players.
 */
public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static Image[] images;

    public boolean soundOn;

    public boolean musicOn;

    public boolean paused;

    public int lives;

    public int startTimer;

    public int actionCode;

    public int bonusTimer;

    public final String[] labels;

    public static String[] labels2;

    public static String[] descriptions;

    public static Image[] arrowIcons;

    public static byte colorMode;

    public static int contentHeight;

    public static int scrollStep;

    public static int keyHoldTime;

    public static int lives2;

    public static int energy;

    public static Image background;

    public static int overlayMode;

    public static int introTimer;

    public static int flashTimer;

    public static int viewH;

    public static boolean muted;

    public static boolean vibrating;

    public static int currentSong;

    public static Image bgImage2;

    public static SpriteFrame[] actors;

    public static int gameTime;

    public static int cursorX;

    public static int cameraTargetX;

    public static byte[][] glyphData;

    public static char[] charBuffer;

    public static ScrollPanel decoder;

    public static Font font;

    public static int fontIndex;

    public static int baseY2;

    public static int currentTrack;

    public static String[][] stringTable;

    public int[] commandTable;

    public int currentScreen;

    public int prevFocus;

    public int[] history;

    public int historySize;

    public int[] buffer;

    public int[] counters3;

    public static final String[] fileExtensions;

    public static final String[] mimeTypes;

    private Player[] players;

    private InputStream[] streams;

    private int[] playerFormats;

    private short[] playerIds;

    private short[] playerAges;

    private boolean[] looping;

    private int prefetchedCount;

    private int bufferedBytes;

    public int defaultVolume;

    private int loopsLeft;

    public int previousState;

    private long lastTime;

    public long elapsedTime;

    public boolean keepRunning;

    public boolean pendingRedraw;

    public boolean hidden;

    private int initialState;

    public Thread gameThread;

    public boolean running;

    private int nextState;

    private boolean stateQueued;

    private static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    private int[] keyCodes;

    public long pressedKeys;

    public long releasedKeys;

    public long heldKeys;

    private int[] codes;

    private int codeCount;

    public int frameCounter;

    public boolean inputEnabled;

    public boolean exitRequested;

    public int currentScreen2;

    public GameMidlet audio;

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
            // restart selects loop count -1, which loops indefinitely. Otherwise the track plays
            // once.
            playSound(0, track, restart ? -1 : 1, false);
        }
    }

    // Splits text into lines that fit maxWidth; '~' counts as a non-breaking space
    public final void wrapText(String text, int index, int maxWidth) {
        int textWidth;
        // Fast path: text that fits and has no '\n' (10) stays a single line.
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
                        // At the last character, pos is still inside the word, so the start moves
                        // one further.
                        int wordStart = pos - wordLength + (pos == data.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // The line ends before the separator that precedes the next word.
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

    /**
     * Each pass replaces the first '~' with a space until none remain.
     */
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
        int fontIdx = fontIndex;
        int unusedWidth = 0;
        if (fontIdx < 0) {
            return 0;
        }
        String glyphs = GameMidlet.textStrings[fontIdx];
        int length = text.length();
        int[] widths = GameMidlet.charWidths[fontIdx];
        int total = 0;
        char ch;
        // Only the first line is measured. Unknown characters have indexOf -1, which maps to entry
        // 0 of the width table.
        for (int i = 0; i < length && (ch = text.charAt(i)) != '\n'; i++) {
            total += widths[glyphs.indexOf(ch) + 1];
        }
        return total;
    }

    private static int charWidth(char ch) {
        return GameMidlet.charWidths[fontIndex][GameMidlet.textStrings[fontIndex].indexOf(ch) + 1];
    }

    /**
     * flags: 1 centres and 8 right-aligns horizontally, 2 centres and 32 bottom-aligns vertically
     * by the font's line height. Each glyph is drawn with anchor 20 (TOP|LEFT) plus its own
     * vertical offset.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int flags) {
        if ((flags & 2) != 0) {
            y -= GameMidlet.textLineWidths[fontIndex] >> 1;
        } else if ((flags & 32) != 0) {
            y -= GameMidlet.textLineWidths[fontIndex];
        }
        int fontIdx = fontIndex;
        int textWidth = 0;
        int totalWidth;
        if (fontIdx < 0) {
            totalWidth = 0;
        } else {
            String glyphs = GameMidlet.textStrings[fontIdx];
            int length = text.length();
            int[] widths = GameMidlet.charWidths[fontIdx];
            int sum = 0;
            char ch;
            for (int i = 0; i < length && (ch = text.charAt(i)) != '\n'; i++) {
                sum += widths[glyphs.indexOf(ch) + 1];
            }
            totalWidth = sum;
        }
        int lineWidth = totalWidth;
        if ((flags & 1) != 0) {
            x -= lineWidth >> 1;
        } else if ((flags & 8) != 0) {
            x -= lineWidth;
        }
        int imageSet = GameMidlet.textEntries[GameMidlet.textLineIds[fontIndex] + 7];
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int glyphIndex;
            if ((glyphIndex = GameMidlet.textStrings[fontIndex].indexOf(text.charAt(i))) > -1) {
                graphics.drawImage(GameMidlet.spriteImages[imageSet][glyphIndex], x, y + GameMidlet.spriteFrames[imageSet][(glyphIndex << 1) + 1], 20);
            }
            // Characters missing from the font are not drawn but still advance by width entry 0.
            x += GameMidlet.charWidths[fontIndex][glyphIndex + 1];
        }
    }

    private void drawChar(Graphics graphics, char ch, int x, int y, int flags) {
        if ((flags & 2) != 0) {
            y -= GameMidlet.textLineWidths[fontIndex] >> 1;
        } else if ((flags & 32) != 0) {
            y -= GameMidlet.textLineWidths[fontIndex];
        }
        int charW = charWidth(ch);
        if ((flags & 1) != 0) {
            x -= charW >> 1;
        } else if ((flags & 8) != 0) {
            x -= charW;
        }
        int imageSet = GameMidlet.textEntries[GameMidlet.textLineIds[fontIndex] + 7];
        int glyphIndex;
        if ((glyphIndex = GameMidlet.textStrings[fontIndex].indexOf(ch)) > -1) {
            graphics.drawImage(GameMidlet.spriteImages[imageSet][glyphIndex], x, y + GameMidlet.spriteFrames[imageSet][(glyphIndex << 1) + 1], 20);
        }
    }

    public final void drawTextAt(Graphics graphics, String text, int x, int y, int flags) {
        int shiftedY;
        // Text whose shifted y falls outside -60..300 is skipped.
        if ((shiftedY = y + baseY2) >= -60 && shiftedY <= 300) {
            drawText(graphics, text, x, shiftedY, flags);
            return;
        }
    }

    private void drawTextOffset(Graphics graphics, String text, int x, int y, int flags) {
        drawText(graphics, text, x, y + baseY2, flags);
    }

    private void drawCharOffset(Graphics graphics, char ch, int x, int y, int flags) {
        drawChar(graphics, ch, x, y + baseY2, flags);
    }

    private void setInputEnabled(boolean enabled) {
        if (inputEnabled == enabled) {
            return;
        }
        inputEnabled = enabled;
    }

    private void initGraphics() {
        setFullScreenMode(true);
        // The game always draws into a fixed 320x240 viewport.
        setViewport(0, 0, 320, 240);
        canvasGraphics = getGraphics();
        GameMidlet.loadResourceBank(1);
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
        running = false;
        buffer = GameMidlet.readIntArray(185);
        resetCounters();
        setInputEnabled(true);
    }

    /**
     * Also disables input. The first call allocates 12 counters, and later calls zero them.
     */
    private void resetCounters() {
        setInputEnabled(false);
        if (counters3 == null) {
            counters3 = new int[12];
            return;
        }
        for (int i = 0; i < counters3.length; i++) {
            counters3[i] = 0;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * The state becomes 0x1000 plus the screen id, so ids are limited to 12 bits. Entering from a
     * state outside the 0x1000 group starts a fresh history.
     */
    private int showScreen(int screen) {
        heldKeys = 0L;
        releasedKeys = 0L;
        pressedKeys = 0L;
        if ((currentScreen2 & 0xF000) != 4096) {
            clearHistory();
        }
        setState(0x1000 | screen & 0xFFF);
        currentScreen = screen;
        // commandTable layout: [1] flags, [2] first item index, [3] initial focus, then items of 4
        // ints from index 4 on. Each item holds event arguments, and its last int is the command
        // for activateItem.
        commandTable = expandCommands(screen);
        prevFocus = commandTable[3];
        int flagsA = commandTable[1];
        int indexB = commandTable[2];
        // Flag 0x1000 keeps this screen out of the back history.
        if ((flagsA & 0x1000) == 0) {
            history[historySize++] = screen;
        }
        resetCounters();
        // Flag group 0x100 queues a fixed set of events. Type 3 gets only one. Other types add the
        // second event only when there is a screen to return to.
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
            // Flag group 0x200 queues two consecutive items starting at indexB. For example,
            // indexB 1 uses entries 8..11 and 12..15.
            int firstItem = 4 + indexB * 4;
            int secondItem = firstItem + 4;
            enqueueEvent(commandTable[firstItem + 0], commandTable[firstItem + 1], commandTable[firstItem + 2], commandTable[firstItem + 3]);
            enqueueEvent(commandTable[secondItem + 0], commandTable[secondItem + 1], commandTable[secondItem + 2], commandTable[secondItem + 3]);
        }
        // Input is re-enabled here only in mode 0x2. In every other mode it stays off after
        // resetCounters.
        if ((currentScreen2 & 0xF0000000) == 536870912) {
            setInputEnabled(true);
        }
        return screen;
    }

    private void popScreen() {
        // The last history entry is the current screen. Dropping two leaves history[historySize]
        // as the screen before it, which is requested again.
        if (historySize > 1) {
            historySize--;
            historySize--;
            requestScreen(history[historySize]);
        }
    }

    private void clearHistory() {
        historySize = 0;
    }

    private void restoreHistory(int[] saved) {
        clearHistory();
        // saved must be no longer than history.
        System.arraycopy(saved, 0, history, 0, saved.length);
        historySize = saved.length;
    }

    private void activateItem(int index) {
        handleCommand(commandTable[4 + index * 4 + 3]);
    }

    private void playSound(int kind, int soundId, int loopCount, boolean flag) {
        playSoundVolume(kind, soundId, loopCount, flag, defaultVolume);
    }

    private void playSoundVolume(int kind, int soundId, int loopCount, boolean flag, int volume) {
        // Music is kind 0 and effects are kind 1 or more. Nothing plays while hidden, when both
        // are off, or at volume 0 or below. Every failure is silently dropped.
        if (kind == 0 && !audio.musicEnabled || kind >= 1 && !audio.soundEnabled || !audio.musicEnabled && !audio.soundEnabled || hidden || volume <= 0) {
            return;
        }
        try {
            // Only one sound plays at a time: every new one stops all players first.
            stopSounds();
            int playerIndex = acquirePlayer(soundId);
            looping[playerIndex] = flag;
            loopsLeft = loopCount;
            players[playerIndex].setLoopCount(loopCount);
            // Volume is set only below 100, which leaves the player's own level otherwise.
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
        // Zeroing loopsLeft first makes the "stopped" events from looping players count down past
        // 0 in playerUpdate, so those players get released.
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
        int found;
        while (true) {
            if (i >= 10) {
                found = -1;
                break;
            }
            if (players[i] == player) {
                found = i;
                break;
            }
            i++;
        }
        int index = found;
        if (found != -1) {
            event.equals("started");
        }
        if ((event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) && index != -1) {
            if (looping[index]) {
                // An endless loop (loopsLeft -1) keeps its player at each end of media. Otherwise
                // each ending event counts down, and the player is released when no loops remain.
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

    /**
     * Returns the slot already bound to soundId, or else the first slot whose id is 0. An id of 0
     * therefore marks a free slot.
     */
    private int acquirePlayer(int soundId) throws IOException {
        int i = 0;
        int found;
        while (true) {
            if (i >= 10) {
                found = -1;
                break;
            }
            if (playerIds[i] == soundId) {
                found = i;
                break;
            }
            i++;
        }
        int slot = found;
        if (found == -1) {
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
                // the format and the index into mimeTypes.
                if ((bytes = GameMidlet.readResourceBytes(soundId)) != null) {
                    format = GameMidlet.getResourceFlag() - 3;
                } else {
                    for (format = 0; format < fileExtensions.length && (bytes = GameMidlet.readResource(GameMidlet.buildResourceName(soundId, fileExtensions[format]))) == null; format++) {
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
            // Rewinds a cached stream so a rebuilt player reads the data from the start.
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
                    players[slot] = Manager.createPlayer(stream, mimeTypes[playerFormats[slot]]);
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
        // 300 and 400 are Player.PREFETCHED and Player.STARTED. A player in either state needs no
        // new prefetch.
        if ((state = players[slot].getState()) != 300 && state != 400) alreadyReady = false;
        else alreadyReady = true;
        if (!alreadyReady) {
            // Close the least used players while too many are prefetched or too much data is buffered
            while (prefetchedCount >= 6 || bufferedBytes > 32768) {
                int oldest = -1;
                int oldestAge = Integer.MAX_VALUE;
                for (int k = 0; k < 10; k++) {
                    int otherState;
                    if (slot != k && players[k] != null && ((otherState = players[k].getState()) == 300 || otherState == 400 || bufferedBytes > 32768) && playerAges[k] < oldestAge) {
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
                    if ((state = player.getState()) != 300 && state != 400) wasPrefetched = false;
                    else wasPrefetched = true;
                    player.close();
                    // A player is forgotten only once it has really reached CLOSED (0). The
                    // prefetched count drops only if it had been prefetched or started.
                    if (player.getState() == 0) {
                        if (wasPrefetched && (state = player.getState()) != 300 && state != 400) {
                            prefetchedCount--;
                        }
                        players[oldest] = null;
                        playerAges[oldest] = 0;
                    }
                }
            }
            try {
                // A failed prefetch is ignored and not counted.
                players[slot].prefetch();
                prefetchedCount++;
            } catch (Exception e) {
            }
        }
        // Keeps the time spent loading and prefetching out of the next frame's elapsed step.
        resetTimer();
        return slot;
    }

    /**
     * Closes the player but keeps playerIds and the cached stream, so the same sound can be
     * rebuilt without reloading its bytes.
     */
    private void releasePlayer(int soundId) {
        int i = 0;
        int found;
        while (true) {
            if (i >= 10) {
                found = -1;
                break;
            }
            if (playerIds[i] == soundId) {
                found = i;
                break;
            }
            i++;
        }
        int slot = found;
        if (found != -1) {
            try {
                Player player;
                if ((player = players[slot]) == null) {
                    return;
                }
                int state;
                boolean wasPrefetched;
                if ((state = player.getState()) != 300 && state != 400) wasPrefetched = false;
                else wasPrefetched = true;
                player.close();
                if (player.getState() != 0) {
                    return;
                }
                if (wasPrefetched && (state = player.getState()) != 300 && state != 400) {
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
        if (GameMidlet.gameThread == null) {
            GameMidlet.gameThread = new Thread(this);
            // Priority 1 is Thread.MIN_PRIORITY. Only one main loop thread is ever started while
            // the field is set.
            GameMidlet.gameThread.setPriority(1);
            GameMidlet.gameThread.start();
        }
    }

    public static void stopThread2() {
        // The main loop ends at its next check of this field.
        GameMidlet.gameThread = null;
    }

    /**
     * Two kinds of thread run this. The one stored in GameMidlet.gameThread runs the frame loop
     * until that field is cleared. Any other thread (the worker started below) runs a single state
     * change and then exits.
     */
    public final void run() {
        if (Thread.currentThread() == GameMidlet.gameThread) {
            lastTime = System.currentTimeMillis();
            while (GameMidlet.gameThread != null) {
                long now;
                long elapsed = (int) ((now = System.currentTimeMillis()) - lastTime);
                lastTime = now;
                elapsedTime += elapsed;
                // A queued state is applied only while the worker thread is not alive, so a state
                // change never overlaps a running worker.
                if (!isThreadAlive() && stateQueued) {
                    previousState = currentScreen2;
                    currentScreen2 = nextState;
                    nextState = 0;
                    stateQueued = false;
                    handleInput(previousState, currentScreen2);
                    if (running) {
                        running = false;
                        gameThread.start();
                    }
                }
                // Keys released this frame are cleared from the pressed set before the frame reads
                // it.
                pressedKeys &= releasedKeys ^ -1;
                releasedKeys = 0L;
                if (pendingRedraw && requestRepaint()) {
                    pendingRedraw = false;
                    continue;
                }
                // A frame whose clock step is negative or 500 ms or more skips input and game
                // ticks but still renders, so a stall or clock jump never feeds one huge step into
                // the update.
                if (elapsed >= 0L && elapsed < 500) {
                    try {
                        long pressed = pressedKeys;
                        long held = heldKeys;
                        heldKeys = 0L;
                        // A handled soft-key event ends the frame early with no tick, render or
                        // sleep.
                        if (handleKeyEvent(held)) {
                            continue;
                        }
                        if (!hidden) {
                            advanceTicks(elapsed, currentScreen2, pressed, held);
                        }
                    } catch (Exception e) {
                        // An exception during the update skips rendering and the sleep for that
                        // frame.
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
            // gameThread and the state as they are.
            if (exitRequested) {
                exitRequested = false;
                return;
            }
            frameCounter = 100;
            gameThread = null;
            shutdown();
        }
    }

    private boolean handleKeyEvent(long keys) {
        // Bits 0x4000 and 0x8000 dispatch flags 0 and 1, but only while input is enabled.
        if ((keys & 0x4000) != 0 && inputEnabled) {
            return dispatchFlag(0);
        }
        if ((keys & 0x8000) != 0 && inputEnabled) {
            return dispatchFlag(1);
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
     * counters, which also disables input.
     */
    public final void setState(int state) {
        if ((currentScreen2 & 0xFFFF) != (state & 0xFFFF)) {
            resetCounters();
        }
        if (stateQueued) {
            previousState = nextState;
            currentScreen2 = nextState;
        }
        // The top nibble of the state is a mode. Mode 0x1 (268435456) stops the worker thread
        // before the new state is queued.
        if ((currentScreen2 & 0xF0000000) == 268435456) {
            stopThread();
        }
        nextState = state;
        stateQueued = true;
        clearFlagB();
    }

    private void setStateMasked(int mask) {
        if (stateQueued) {
            previousState = nextState;
            currentScreen2 = nextState;
        }
        // Keeps all but the low 12 bits of the state and replaces those bits with mask.
        setState(currentScreen2 & ~0xFFF | mask);
    }

    private final void setStateFlags(int flags) {
        if (stateQueued) {
            previousState = nextState;
            currentScreen2 = nextState;
        } else {
            previousState = currentScreen2;
        }
        // Keeps the low 28 bits and replaces the top nibble. Shutdown uses this to switch to mode
        // 0x2 (536870912).
        setState(currentScreen2 & 0xFFFFFFF | flags);
    }

    private void shutdown() {
        resetTimers();
        setStateFlags(536870912);
    }

    /**
     * Entry i of keyCodes maps to bit 2^i. Codes bound to several entries get all their bits.
     * keyCodes may hold at most 26 entries.
     */
    private int mapKeyBits(int code) {
        int bits = 0;
        int[] keys = keyCodes;
        int[] values = bitValues;
        for (int i = keys.length - 1; i >= 0; i--) {
            if (code == keys[i]) {
                bits |= values[i];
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
        audio.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }
}

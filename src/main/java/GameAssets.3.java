import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public static Image[] sprites;
    public boolean pendingAction;
    public boolean paused;
    public boolean soundOn;
    public boolean active;
    public boolean soundOn2;
    public int cursor;
    public int cursor2;
    public short[] levelData;
    public static String[] labels2;
    public static byte currentState;
    public static byte slideIndex;
    public static Image[] arrowIcons;

    // Debug
    public static boolean debugMode;
    public static byte colorMode;

    public static boolean loaded;
    public static String levelLabel;
    public static int lastLevelBlock;

    // Map data
    public static byte[] mapData;

    // Menu metrics
    public static int contentHeight;
    // Scroll bar thumb length, -1 when the whole list fits
    public static int bonus2;
    public static int scrollStep;
    public static int animPhase;
    // Screen shown once the leave animation ends
    public static int keyHoldTime;
    public static int scrollOffset;
    // Index of the focused menu item
    public static int energy;
    public static int scrollTarget;
    public static int focusY;
    public static int currentAngle;
    public static int targetAngle;

    // Slideshow
    public static int slideTimer;
    public static int slideState;

    // Display
    public static Image bgImage;
    public static Image background;
    public static Image separatorTile;
    public static Image arrowImage;
    public static Image cursorImage;
    public static byte[] wheelData;
    public static boolean muted;

    // Save data
    public static int currentSong;
    public static byte maxLevel;
    public static byte extraFlags;
    public static short[] levelSpeeds;
    public static byte[] levelStates;
    public static byte[] levelMarks;
    public static byte[] cellData;
    public static int[] bestScores;

    public static Image[] images;
    public static Image bgImage2;
    public static byte[] cellFlags;

    // Frame data
    public static byte[] frameData;
    public static byte[][] glyphData;
    public static boolean easyMode;
    public static int delayTimer;
    public static char[] charBuffer;
    // Font line height
    public static int countdownY;
    public static int animFrame;
    public static String[][] stringTable;
    public static Image backgroundImage2;
    public static Image backdrop;

    // Command table
    public int[] commandTable;

    // Current screen/state
    public int currentScreen;
    public int prevFocus;

    // Key state
    public long pressedKeys;
    public long releasedKeys;
    public long heldKeys;
    private int keyBuffer;
    private int[] codes;
    private int codeCount;
    public int keyMask;

    // Audio/graphics
    public MainMidlet audio;

    private static String readString(InputStream stream, int length) throws IOException
    {
        // A length of 0 or less takes the length from the first byte, so prefixed strings hold up
        // to 255 bytes; each byte becomes one char.
        byte[] bytes = new byte[length <= 0 ? stream.read() : length];
        int totalBytesRead = 0;
        // Reads until the array is full or the stream ends.
        for (int bytesRead = 0; totalBytesRead != bytes.length && bytesRead != -1; totalBytesRead += bytesRead) {
            bytesRead = stream.read(bytes, totalBytesRead, bytes.length - totalBytesRead);
        }
        return new String(bytes, "ISO8859_1");
    }

    private static int readStoreValue(int seed) {
        int x = MainMidlet.nextRandom(seed);
        return x;
    }

    private static void writeStoreValue(int x) {
        MainMidlet.setSeed((long) x);
    }

    private static int getMenuItemHeight(int id) {
        int height = 0;
        // stringTable keeps an item's wrapped lines at its index + 3, the slot layoutMenu passes
        // to wrapText. An item with no lines has height 0.
        if (stringTable[id + 3] != null)
            height = stringTable[id + 3].length * countdownY;
        return height;
    }

    private void layoutMenu(boolean flag) {
        bonus2 = -1;
        // Second pass wraps again with room left for the scroll bar
        for (int y2 = 0; y2 < 2; y2++) {
            contentHeight = 6;
            int y = 0;
            // Items are four ints each from index 4: id at +0, kind at +2 (kind 0 can take focus,
            // 2 is an image) and flags at +3. commandTable[2] holds the item count.
            for (int index = 4; y < commandTable[2]; index += 4) {
                int itemId = commandTable[index + 0];
                String text = null;
                if (itemId >= 0)
                    text = getString(itemId);
                else if (itemId == -1000) {
                    formatTime(delayTimer);
                    text = new String(charBuffer);
                } else {
                    if (itemId == -1001)
                        text = getString(loaded ? 401 : 400);
                    else if (itemId == -3000)
                        text = (getString(345 + cursor));
                    else if (itemId == -4000)
                        text = labels2[0];
                    else if (itemId == -4001)
                        text = labels2[1];
                    else if (itemId == -4005)
                        text = getString(440 + slideIndex + 1);
                }
                // Bit 0x4000000 appends a state label read from audio.getStateValue, with bits 8
                // to 15 as its argument; a value of 0 picks string 326.
                if ((commandTable[index + 3] & 0x4000000) > 0)
                    text += ": " + (getString(audio.getStateValue((commandTable[index + 3] & 0xff00) >> 8) == 0 ? 326 : 325));
                if (itemId == -2000)
                    contentHeight += cursorImage.getHeight() + 6;
                else if (itemId == -5000)
                    contentHeight += arrowIcons[0].getHeight() + 6;
                else if (y2 == 0) {
                    wrapText(text, y + 3, 318);
                    contentHeight += getMenuItemHeight(y) + 6;
                    if (contentHeight > 113)
                        bonus2 = 0;
                } else {
                    wrapText(text, y + 3, 318 - (bonus2 != -1 ? 20 : 0));
                    contentHeight += getMenuItemHeight(y) + 6;
                }
                y++;
            }
        }
        if (contentHeight > 113)
            bonus2 = (6216 / contentHeight * 3 >> 2) + 45;
        else
            bonus2 = -1;
        if (currentScreen == 276)
            scrollOffset = 0;
        if (flag) {
            if (currentScreen != 404) {
                if (currentScreen == 316) {
                    prevFocus = energy = active ? 1 : 0;
                    active = false;
                } else
                    energy = prevFocus = 0;
                // Start the scroll at the focused item when the first item can take focus, else at
                // the top.
                if (commandTable[6] == 0)
                    scrollTarget = (energy + 1) * (countdownY + 6);
                else
                    scrollTarget = 0;
                scrollOffset = scrollTarget;
            }
            // scrollStep 16 starts the slide-in, which updateScroll counts down by 2 per tick.
            scrollStep = 16;
            animPhase = 0;
            // -1 forces updateStatusText to rebuild the level label.
            lastLevelBlock = -1;
        }
    }

    private int updateScroll(long time, int y, long held, long pressed) {
        if ((commandTable[1] & 255) == 6) {
            // Angles use 256 per level, so 3584 is level 14. Each tick moves 64, four ticks per
            // level, and a new step is only taken once the last one has finished.
            if (scrollStep == 0 && targetAngle == currentAngle) {
                if (currentAngle != 0 && (held & 0x10010) != 0L) {
                    targetAngle -= 256;
                } else if (currentAngle != 3584 && (held & 0x20040) != 0L) {
                    targetAngle += 256;
                }
            } else if (scrollStep != 0 && pressed != 0L) {
                currentAngle = targetAngle;
            }
            if (targetAngle != currentAngle) {
                currentAngle += targetAngle > currentAngle ? 64 : -64;
            } else {
                scrollStep = 0;
            }
            updateStatusText();
        } else if ((commandTable[1] & 255) == 7) {
            // Card screens hand keys to handleKeys and keep both slides stopped.
            handleKeys(pressed);
            animPhase = 0;
            scrollStep = 0;
        } else if ((commandTable[1] & 255) == 8) {
            // Switches to screen 464 once cursorImage is set.
            if (cursorImage != null) {
                requestScreen(464);
            }
        } else {
            // A sprite run starts only when none is active; paintScreen sets slideState back to -1
            // once the sprite leaves the screen.
            if (slideState != -1) {
                slideTimer++;
            } else if (readStoreValue(64) == 32) {
                slideState = 1;
                slideTimer = 0;
            }
            if (scrollStep != 0) {
                scrollStep -= 2;
            } else if (animPhase != 0) {
                // Counts 2 to 16 in steps of 2, so animPhase must stay even or the screen never
                // changes.
                if ((animPhase += 2) == 16) {
                    showScreen(keyHoldTime);
                    layoutMenu(true);
                }
            } else {
                int direction;
                if ((direction = ((held & 262148) != 0 ? -1 : 0) + ((held & 0x80100) != 0 ? 1 : 0)) != 0) {
                    int found = 0;
                    // A jump to the next item is tried only when the list fits or the focused item
                    // is near the view. Otherwise, or when no item of kind 0 lies within 120 px,
                    // the view scrolls by 12 px.
                    if (contentHeight < 111 || energy != -1 && scrollOffset >= focusY - 16 && scrollOffset <= focusY + getMenuItemHeight(energy) + 22) {
                        // Look for the next selectable item within reach
                        int itemY = focusY;
                        int idx = energy;
                        while (idx >= 0 && idx < commandTable[2] && found == 0 && itemY > focusY - 120 && itemY < focusY + 120) {
                            itemY += direction == -1 ? -getMenuItemHeight(idx) : getMenuItemHeight(idx);
                            if ((idx += direction) >= 0 && idx < commandTable[2] && found == 0 && itemY > focusY - 120 && itemY < focusY + 120)
                                found = commandTable[4 + idx * 4 + 2] == 0 && itemY != focusY ? 1 : 0;
                        }
                        if (found != 0)
                            scrollTarget = itemY;
                    }
                    if (found == 0)
                        scrollTarget = scrollOffset + direction * 12;
                }
                // Overflowing lists scroll at most 12 px per tick; lists that fit jump straight to
                // the target.
                if (contentHeight > 111) {
                    if (scrollTarget > scrollOffset) {
                        if (scrollTarget > scrollOffset + 12)
                            scrollOffset += 12;
                        else
                            scrollOffset = scrollTarget;
                    } else if (scrollTarget < scrollOffset) {
                        if (scrollTarget < scrollOffset - 12)
                            scrollOffset -= 12;
                        else
                            scrollOffset = scrollTarget;
                    }
                } else if (scrollTarget != scrollOffset) {
                    scrollOffset = scrollTarget;
                    resetTimers();
                }
            }
        }
        return -1;
    }

    private void updateStatusText() {
        // Adding 128 before the shift rounds to the nearest level: angle 640 gives 768 >> 8 = 3.
        if (lastLevelBlock != currentAngle + 128 >> 8) {
            lastLevelBlock = currentAngle + 128 >> 8;
            // A best time of 0 means none is recorded.
            if (bestScores[lastLevelBlock] == 0)
                levelLabel = getString(409) + " " + getString(410);
            else {
                formatTime(bestScores[lastLevelBlock]);
                levelLabel = getString(409) + " " + new String(charBuffer);
            }
        }
    }

    private void paintScreen(Graphics g) {
        int listHeight = 111;
        int textShift = bonus2 != -1 ? 20 : 0;
        int barInset = 0;
        if ((commandTable[1] & 255) == 7) {
            g.setColor(-8101813);
            g.fillRect(0, 0, 320, 240);
            drawCardPanel(g, false);
        } else if ((commandTable[1] & 255) == 6) {
            // Level select map
            g.setColor(-8101813);
            g.fillRect(0, 0, 320, 240);
            int textArea = (countdownY << 1) + 4;
            int level = currentAngle + 128 >> 8;
            // wheelData has 6 bytes per level. Bytes 0 and 1 are the marker position scaled from
            // 0-255, so x 255 gives (282 * 255 >> 8) + 4 = 284.
            int markerX = (282 * (wheelData[level * 6] & 255) >> 8) + 4;
            int markerY = (316 * (wheelData[level * 6 + 1] & 255) >> 8) + 12;
            int mapHeight = 200 - textArea;
            int mapTop;
            if (currentAngle == targetAngle) {
                mapTop = markerY - (mapHeight >> 1);
            } else {
                // While turning, the view follows this level's y and the next one's (byte 7 is the
                // next level's y) by the fraction in the low 8 bits; 128 gives the midpoint.
                int fromLevel = currentAngle >> 8;
                int fromY = (316 * (wheelData[fromLevel * 6 + 1] & 255) >> 8) + 12;
                mapTop = fromY + (((316 * (wheelData[fromLevel * 6 + 7] & 255) >> 8) + 12 - fromY) * (currentAngle & 255) >> 8) - (mapHeight >> 1);
            }
            // Keeps the view inside the first 340 px of the backdrop.
            if (mapTop < 0) {
                mapTop = 0;
            } else if (mapTop > 340 - mapHeight) {
                mapTop = 340 - mapHeight;
            }
            setClipRect(g, 15 - (bgImage.getWidth() >> 1), 18, 290 + (bgImage.getHeight() >> 1), mapHeight + 4 + textArea);
            for (int tileY = 18; tileY < 18 + mapHeight + 4 + textArea + bgImage.getHeight(); tileY += bgImage.getHeight()) {
                g.drawImage(bgImage, 15 - (bgImage.getWidth() >> 1), tileY, 20);
                g.drawImage(bgImage, 305 + (bgImage.getWidth() >> 1), tileY, 24);
            }
            setClipRect(g, 15, 18, 290, mapHeight);
            g.drawImage(backdrop, 15, 18 - mapTop, 20);
            int boxWidth = measureText("18") + 4;
            int boxHeight = countdownY + 4;
            int pulse;
            // animFrame & 7 becomes a 0-4-0 triangle. Multiplied by 0x3F3F3F, it fades the frame
            // from black up to 0xFCFCFC.
            if ((pulse = animFrame & 7) > 4)
                pulse = 8 - pulse;
            g.setColor(4144959 * pulse);
            g.drawRect(15 + markerX - (boxWidth >> 1) - 1, 17 - mapTop + markerY - (boxHeight >> 1), boxWidth + 2, boxHeight + 2);
            setClipRect(g, 0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(15, 18 + mapHeight, 290, 240 - (18 + mapHeight + 16 + 2));
            g.setColor(2236962);
            g.drawLine(12, 22 + mapHeight, 320 - 12, 22 + mapHeight);
            g.setColor(11184810);
            if (easyMode) {
                int textY = 22 + mapHeight + 2;
                drawTextAt(g, getString(380 + level), 160, textY, 17);
                textY += countdownY;
                if (level <= maxLevel) {
                    drawTextAt(g, levelLabel, 160, textY, 17);
                } else {
                    drawTextAt(g, getString(378), 160, textY, 17);
                }
            } else if (level <= maxLevel) {
                drawTextAt(g, getString(380 + level), 160, 22 + mapHeight + 2, 17);
            } else {
                int textY = 22 + mapHeight + 2;
                drawTextAt(g, getString(380 + level), 160, textY, 17);
                textY += countdownY;
                drawTextAt(g, getString(378), 160, textY, 17);
            }
            // Gives wobble 2, 1, 0, 1 over four frames.
            int phase = (animFrame & 3) - 2;
            int wobble = phase < 0 ? -phase : phase;
            int arrowY = 22 + mapHeight + (200 - mapHeight >> 1);
            if (level > 0) {
                // arrowImage holds both arrows side by side, and each is clipped to half the
                // image. The right one is drawn a full width left so its right half lands in the
                // clip.
                setClipRect(g, wobble + 21, arrowY, arrowImage.getWidth() >> 1, arrowImage.getHeight());
                g.drawImage(arrowImage, wobble + 21, arrowY, 20);
            }
            // Levels run from 0 to 14, so the last one has no right arrow.
            if (level < 14) {
                setClipRect(g, 299 - (arrowImage.getWidth() >> 1) - wobble, arrowY, arrowImage.getWidth() >> 1, arrowImage.getHeight());
                g.drawImage(arrowImage, 299 - arrowImage.getWidth() - wobble, arrowY, 20);
            }
            setClipRect(g, 0, 0, 320, 240);
            g.setColor(-1);
            drawTextAt(g, getString(377), 160, 16, 33);
        } else {
            if (scrollOffset < 0)
                scrollOffset = 0;
            else if (scrollOffset >= contentHeight)
                scrollOffset = contentHeight - 1;
            int listTop;
            if (contentHeight > 113) {
                barInset = 1;
                listHeight = 109;
                int overflow = contentHeight - 109;
                int shift;
                // The list moves in proportion to scrollOffset, capped so its end stops at the
                // bottom of the view.
                if ((shift = scrollOffset * overflow / (contentHeight - countdownY - 15)) > overflow) {
                    shift = overflow;
                }
                listTop = 82 - shift;
            } else {
                // A list that fits is centred in the 111 px band below y 81. For example, height
                // 71 gives 81 + 20 = 101.
                listTop = 81 + (111 - contentHeight >> 1);
            }
            // Background tiles, 7 x 5 cells of 48 pixels
            int tile = 0, tileY = 0;
            for (int row = 0; row < 5; row++) {
                int tileX = 0;
                for (int col = 0; col < 7; col++) {
                    setClipRect(g, tileX, tileY, 48, 48);
                    // Each mapData byte picks an image with its high nibble and a 48 px cell
                    // within it: bits 0-1 give the column, bits 2-3 the row. The 7 x 5 cells cover
                    // 336 x 240.
                    g.drawImage(images[mapData[tile] >> 4], tileX - (mapData[tile] & 3) * 48, tileY - ((mapData[tile] & 12) >> 2) * 48, 20);
                    tile++;
                    tileX += 48;
                }
                tileY += 48;
            }
            setClipRect(g, 0, 81 + barInset, 320, listHeight);
            int side = -1;
            energy = -1;
            int itemTop = 6;
            int item = 0;
            int index = 4;
            int lineY = 6;
            while (item < commandTable[2]) {
                int slide = 0;
                if (scrollStep != 0)
                    slide = (lineY + listTop - 81) * 320 / 111 - ((8 - scrollStep) * 320 >> 3);
                else if (animPhase != 0)
                    slide = (192 - lineY - listTop) * 320 / 111 - ((8 - animPhase) * 320 >> 3);
                if (slide < 0)
                    slide = 0;
                int offsetX = slide * side;
                side = -side;
                int itemId = commandTable[index + 0];
                g.setColor(-16777216);
                int itemX = textShift + offsetX + (320 - (bonus2 != -1 ? 60 : 0) >> 1);
                int itemY = lineY + listTop;
                if (commandTable[index + 2] == 2) {
                    if (commandTable[index + 0] == -2000) {
                        g.drawImage(cursorImage, itemX, itemY, 17);
                        lineY += cursorImage.getHeight() + 6;
                    } else if (commandTable[index + 0] == -5000 && slideIndex >= 0) {
                        g.drawImage(arrowIcons[slideIndex], itemX, itemY, 17);
                        lineY += arrowIcons[slideIndex].getHeight() + 6;
                    }
                } else {
                    if (isSoundAllowed(itemId)) {
                        for (int line = 0; line < stringTable[item + 3].length; line++) {
                            if (commandTable[index + 2] == 0 && item == prevFocus)
                                for (int stripX = 0; stripX < 320; stripX += separatorTile.getWidth()) {
                                    g.drawImage(separatorTile, stripX, lineY + listTop + (countdownY - separatorTile.getHeight() >> 1) + 1, 20);
                                }
                            // Lines outside the visible band plus one line are skipped.
                            if (lineY + listTop > 81 + barInset - countdownY - 1 && lineY + listTop < 81 + barInset + listHeight + 1)
                                drawTextAt(g, stringTable[item + 3][line], itemX, lineY + listTop, 17);
                            measureText(stringTable[item + 3][line]);
                            lineY += countdownY;
                            itemTop += countdownY;
                        }
                        lineY += 6;
                    }
                }
                // Focus and focusY are worked out here each frame: the last item whose running
                // text height is within scrollOffset, else the first item. updateScroll reads them
                // from the previous paint.
                if (scrollOffset >= itemTop || energy == -1) {
                    energy = item;
                    focusY = itemTop;
                }
                item++;
                index += 4;
            }
            if (bonus2 != -1) {
                // Scroll bar
                g.setColor(-16777216);
                // The bar slides out with the menu, by up to 20 px: 16 steps give 16 * 20 >> 4 =
                // 20.
                int slideX = (scrollStep + animPhase) * 20 >> 4;
                int width = background.getWidth();
                g.setColor(-9218029);
                g.fillRect(300 + slideX + (width - (width >> 3) >> 1), 81 + barInset, width >> 2, 109 - barInset);
                g.setColor(-1);
                g.drawRect(300 + slideX + (width - (width >> 3) >> 1), 81 + barInset, width >> 2, 109 - barInset);
                int travel = listHeight - 4 - 4 - bonus2;
                int thumbY;
                if ((thumbY = scrollOffset * travel / (contentHeight - countdownY - 12 - 3)) > travel) {
                    thumbY = travel;
                }
                Image thumb = background;
                int thumbWidth = thumb.getWidth();
                int thumbImageHeight = thumb.getHeight();
                int capHeight = thumbImageHeight / 3;
                // The thumb image is cut in thirds: a top cap, a bottom cap and a middle third
                // tiled to fill bonus2 pixels.
                setClipRect(g, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY, thumbWidth, capHeight);
                g.drawImage(thumb, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY, 20);
                setClipRect(g, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY + bonus2 - capHeight, thumbWidth, capHeight);
                g.drawImage(thumb, 320 - thumbWidth + slideX, 81 + barInset + 4 + thumbY + bonus2 - thumbImageHeight, 20);
                int middleY = 81 + barInset + 4 + thumbY + capHeight;
                for (int dy = 0; dy < bonus2 - (capHeight << 1); dy += capHeight) {
                    setClipRect(g, 320 - thumbWidth + slideX, middleY + dy, thumbWidth, capHeight);
                    g.drawImage(thumb, 320 - thumbWidth + slideX, middleY + dy - capHeight, 20);
                }
            }
            if (backgroundImage2 != null) {
                setClipRect(g, 0, 0, 320, 240);
                g.drawImage(backgroundImage2, 320 - backgroundImage2.getWidth() >> 1, 4, 20);
            }
            int frame;
            int speed;
            if ((slideState & 1) == 0) {
                frame = (slideState > 1 ? 12 : 10) + 1;
                speed = 128;
            } else {
                frame = (slideState > 1 ? 16 : 14) + 1;
                speed = 256;
            }
            // slideState picks the frame pair and the speed; odd states use 256 and move faster.
            int spriteX = 320 - slideTimer - ((slideTimer >> 1) * speed * 48 >> 8) / 5;
            // frameData has 6 bytes per frame pair; bytes 4 and 5 are width and height.
            byte spriteWidth = frameData[(frame >> 1) * 6 + 4];
            byte spriteHeight = frameData[(frame >> 1) * 6 + 5];
            setClipRect(g, spriteX, 192 - spriteHeight, spriteWidth, spriteHeight);
            drawTile(g, frame, slideTimer, spriteX, 192 - spriteHeight, spriteWidth, spriteHeight);
            // The run ends once the sprite is fully off the left edge.
            if (spriteX < -spriteWidth) {
                slideState = -1;
            }
        }
        setClipRect(g, 0, 0, 320, 240);
        if (debugMode) {
            String[] names = { "0_nothing", "1_text", "2_link", "3_slideshow_text", "4_slideshow_link", "5_link_only", "6_slideshow_text_only", "7_slideshow_link_only",
                    "8_slideshow_link_or_link_only", };
            drawTextAt(g, "BR NO - SS YES", 2, 2, 20);
            // -1 shows "off"; any other value indexes names.
            drawTextAt(g, colorMode == -1 ? "off" : names[colorMode], 2, 2 + countdownY, 20);
            drawTextAt(g, currentState == -1 ? "off" : names[currentState], 2, 2 + (countdownY << 1), 20);
        }
    }

    private void saveSettings() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Record layout, read back in the same order by loadSettings: version byte 2, song,
            // maxLevel, then for 14 levels a 16-bit speed and an int best time, the 15th best
            // time, extraFlags, 14 state bytes, 14 mark bytes, 448 cell bytes and cellFlags.
            out.writeByte(2);
            out.writeByte(currentSong);
            out.write(maxLevel);
            for (int i = 0; i < 14; i++) {
                out.write(levelSpeeds[i] >> 8);
                out.write(levelSpeeds[i]);
                out.writeInt(bestScores[i]);
            }
            out.writeInt(bestScores[14]);
            out.writeByte(extraFlags);
            out.write(levelStates, 0, 14);
            out.write(levelMarks, 0, 14);
            out.write(cellData, 0, 448);
            out.write(cellFlags);
        } catch (Exception e) {
        }
        audio.setRecord(0, bytes.toByteArray(), true);
    }

    private void loadSettings() {
        byte[] data = audio.getRecord(0);
        boolean valid = false;
        if (data != null) {
            try {
                DataInputStream in;
                // A record whose first byte is not 2, or that ends early, leaves valid false, and
                // resetSettings then sets the defaults over whatever was read.
                if ((in = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 2) {
                    currentSong = in.readByte();
                    maxLevel = (byte) in.read();
                    for (int i = 0; i < 14; i++) {
                        levelSpeeds[i] = (short) ((in.read() & 0xFF) << 8 | in.read() & 0xFF);
                        bestScores[i] = in.readInt();
                    }
                    bestScores[14] = in.readInt();
                    extraFlags = in.readByte();
                    in.read(levelStates);
                    in.read(levelMarks);
                    in.read(cellData);
                    in.read(cellFlags);
                    valid = true;
                }
            } catch (Exception e) {
            }
        }
        if (!valid) {
            resetSettings();
            // -1 marks that no valid save was found.
            currentSong = -1;
        }
    }

    private void resetSettings() {
        cellFlags[0] = 3;
        for (int i = 0; i < cellData.length; i++) {
            cellData[i] = -1;
        }
        for (int i = 0; i < 14; i++) {
            levelSpeeds[i] = -1;
            levelStates[i] = -1;
            levelMarks[i] = -1;
            bestScores[i] = 0;
        }
        bestScores[14] = 0;
        extraFlags = 0;
        maxLevel = 0;
        // A fresh profile makes layoutMenu focus item 1 the first time screen 316 opens;
        // layoutMenu then clears the flag.
        active = true;
    }

    private boolean requestRepaint() {
        pendingAction = true;
        resetTimers();
        return true;
    }

    public final void keyPressed(int keyCode)
    {
        int digit = 0;
        switch (keyCode) {
            case '0':
                digit = 0;
                break;
            case '1':
                digit = 1;
                break;
            case '2':
                digit = 2;
                break;
            case '3':
                digit = 3;
                break;
            case '4':
                digit = 4;
                break;
            case '5':
                digit = 5;
                break;
            case '6':
                digit = 6;
                break;
            case '7':
                digit = 7;
                break;
            case '8':
                digit = 8;
                break;
            case '9':
                digit = 9;
                break;
            case '*':
                digit = 10;
                break;
            case '#':
                digit = 11;
                break;
            default:
                keyBuffer = 0;
        }
        // Keypad codes are collected four bits per key
        keyBuffer = keyBuffer << 4 | digit;
        int code = keyBuffer & -1;
        for (int i = 0; i < codeCount; i++) {
            if (codes[i] == code) {
                keyMask |= 1 << i;
                keyBuffer = 0;
                break;
            }
        }
        int bits = mapKeyBits(keyCode);
        pressedKeys |= (long) bits;
        heldKeys |= (long) bits;
        releasedKeys &= (long) ~bits;
    }

    public final void keyReleased(int keyCode)
    {
        this.releasedKeys |= (long) mapKeyBits(keyCode);
    }

    private void selectItem(int index)
    {
        setStateMasked(index);
        shutdown();
    }

    private void resetState()
    {
        loadImagesForStage(2);
        loadLevel();
        updateCamera();
    }

}

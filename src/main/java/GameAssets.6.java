import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static Image[] images;
    public boolean loop;
    public boolean started;
    public boolean paused;
    public boolean dirty;
    public int keys;
    public static byte yOfs;
    public static String str0;
    public static byte[] layerPos;
    public static int GFX_BUTTON;
    public static int tick;
    public static Image imgItem;
    public static int[] timel;
    public static int[] tile0;
    public static int[] tile1;
    public static Image[] img0;
    public static Image imgHp;
    public static SpriteFrame[] bg0;
    public static byte[] bgmap;
    public static short[] tileFlags;
    public static byte[] cavep;
    public static int frame;
    public static int tx0;
    public static int ty0;
    public static int ptile;
    public static int spd;
    public static int pickState;
    public static int combo;
    public static byte[] iplace0;
    public static byte[] cave;
    public static short[] cavest;
    public static int[] slots;
    public static byte[] cip;
    public static short[] mflag;
    public static int stage;
    public static int gbuf;
    public static int gflag;
    public static char[] tbuf;
    public static ScrollPanel itemPanel;
    public static ScrollPanel titlePanel;
    public static ScrollPanel descPanel;
    public int caveNode;
    public byte[] script;
    public int pcx;
    public int ctx;
    public int cx;
    public int cy;
    public int hitLayer;
    public static int y;

    private static void pgb2(Graphics g) {
        if (spd < 0) spd = 0;
        // spd is on a 1024 scale: with a 104-pixel frame, spd 1023 fills 99 pixels and spd 0 fills
        // none. A negative spd is written back as 0.
        int nw = ((imgHp.getWidth() - 4) * (spd + 1) - 1) >> 10;
        g.setColor(0xBB0033); g.fillRect(6, 20, nw, 3);
        g.setColor(0xAA0022); g.fillRect(6, 23, nw, 6);
        g.setColor(0x990011); g.fillRect(6, 29, nw, 2);
        // The frame is drawn after the three colour bands so that it overlays them.
        g.drawImage(imgHp, 3, 3, 20);
    }

    private void timer(Graphics g) {
        timefmt(gflag);
        int h = y; int cw = charWidth('0');
        // Centres eight glyphs of width cw + 1 on the 320-pixel screen, with a few pixels of
        // padding.
        int xx = ((320 - 8 * cw + 7) >> 1); int w = 8 * cw + 9;
        g.setColor(0xEECC88); g.fillRect(xx - 1, 0, w, h + 2);
        g.setColor(0x000000); g.drawRect(xx - 1 - 1, 0 - 1, w + 1, h + 3);
        // Turns red once the current stage has a nonzero limit and gflag has reached it. stage
        // must be 1 or more.
        g.setColor(timel[stage - 1] != 0 && gflag >= timel[stage - 1] ? 0xFF0000 : 0xFFFFFF);
        for (int i = 0, x = xx + (cw >> 1); i < 8; ++i, x += cw + 1)
            ch(g, tbuf[i], x, 1, 17);
    }

    private static void timefmt(int v) {
						        // Yields the time in hundredths with a noise digit. gflag 1234
						        // gives 12340 plus (1523912 % 10 = 2), so 12342, shown as
						        // "02:03.42".
						        v = ((v * v + (v >> 1) + (v >> 2) + (v >> 3) + (v >> 4)) % 10 + ((((v * 100) / 10))));
						        // Caps the display at "99:59.99" so the minute digits never wrap.
						        if (v >= 600000) v = 599999;
						        tbuf[0] = (char) (48 + (v / 60000 % 10));
						        tbuf[1] = (char) (48 + (v / 6000 % 10));
						        tbuf[2] = ':';
						        // Tens of seconds take % 6 because each minute holds only 60
						        // seconds.
						        tbuf[3] = (char) (48 + (v / 1000 % 6));
						        tbuf[4] = (char) (48 + (v / 100 % 10));
						        tbuf[5] = '.';
						        tbuf[6] = (char) (48 + (v / 10 % 10));
						        tbuf[7] = (char) (48 + (v % 10));
}

    private void itbar(Graphics g, boolean showTitle) {
        int px = (320 - itemPanel.width) >> 1;
        int top = (240 - itemPanel.height) >> 1;
        int py = top + 4 + y;
        itemPanel.draw(g, 0, 0);

        int cnt = 0;
        for (int i = 0; i < pickState; ++i)
            if (-1 != iplace0[i]) ++cnt;
        // Starts so that the selected item lands in the middle cell (cur == 1). Items whose cur is
        // still negative are counted but not drawn.
        int cur = 1 - cnt;
        // At most three cells are drawn, each 56 pixels apart, with the image centred in a 48x48
        // box.
        for (int i = 0; i < 32 && cur < 3; ++i) {
            byte item = iplace0[i];
            if (-1 != item) {
                if (cur >= 0)
                    g.drawImage(img0[item], 80 + cur * 56 + ((48 - img0[item].getWidth()) >> 1), py + 6 + ((48 - img0[item].getHeight()) >> 1), 20);
                ++cur;
            }
        }
        for (int i = 0; i < 3; ++i)
            for (int s = 0; s < (i == 1 ? 2 : 1); ++s) {
                // The middle cell is outlined twice, with its light and dark edges swapped, to
                // mark it as the selection.
                g.setColor(i == 1 ? 0xEEEEEE : 0xAAAAAA);
                g.drawLine(78 + i * 56 - s, py + 4 - s, 78 + (i + 1) * 56 - 6 + s, py + 4 - s);
                g.drawLine(78 + i * 56 - s, py + 4 - s, 78 + i * 56 - s, py + 48 + 6 + s);
                g.setColor(i == 1 ? 0xAAAAAA : 0xEEEEEE);
                g.drawLine(78 + i * 56 + 1 - s, py + 48 + 7 + s, 78 + (i + 1) * 56 - 5 + s, py + 48 + 7 + s);
                g.drawLine(78 + (i + 1) * 56 - 5 + s, py + 5 - s, 78 + (i + 1) * 56 - 5 + s, py + 48 + 7 + s);
            }

        drawBevel(g, 78, py, 3 * 56, 0xAAAAAA, 0xEEEEEE, 2 | 1);
        // Built lazily. itemMenuInput clears it when the selection moves, so the text is reloaded
        // for the new item.
        if (null == descPanel) {
            descPanel = new ScrollPanel(this);
            // Resource id is 360 plus the selected item id.
            descPanel.initFromResource(360 + iplace0[pickState], 2, 0, itemPanel.width);
            descPanel.color = 0x000000;
            if (!showTitle) titlePanel = null;
        }
        descPanel.draw(g, px, top + 48 + 16 + y);
        if (null == titlePanel) {
            if (showTitle) {
                titlePanel = new ScrollPanel(this);
                titlePanel.initFromResource(407, 1, 0, itemPanel.width);
                titlePanel.color = 0x000000;
            }
        }
        if (null != titlePanel) titlePanel.draw(g, px, top + 4);
    }

    private static void drawBevel(Graphics g, int x, int y, int w, int dark, int light, int sides) {
                g.setColor(dark);
                // Bit 2 draws the left end and bit 1 draws the right end, so 3 draws both.
                if ((sides & 2) == 2) {
                    g.drawLine(x - 4, y + 26, x - 7, y + 29);
                    g.drawLine(x - 5, y + 26 + 2, x - 6, y + 29);
                }

                if ((sides & 1) == 1) {
                    g.drawLine(x + w - 1, y + 26, x + w - 1, y + 31);
                    g.drawLine(x + w, y + 26 + 1, x + w, y + 28);
                    g.drawLine(x + w + 1, y + 26 + 2, x + w + 1, y + 28);
                }

                g.setColor(light);
                if ((sides & 2) == 2) {
                    g.drawLine(x - 4, y + 28 - 1, x - 4, y + 33 - 1);
                    g.drawLine(x - 5, y + 28 + 1 + 1, x - 5, y + 28 + 2 + 1);
                    g.drawLine(x - 6, y + 28 + 1 + 1, x - 6, y + 28 + 1 + 1);
                }

                if ((sides & 1) == 1) {
                    g.drawLine(x + w - 1, y + 28 + 4, x + w + 2, y + 28 + 1);
                    g.drawLine(x + w, y + 28 + 2, x + w + 1, y + 28 + 1);
                }

    }

    private void tileDraw(Graphics g, int i, int fr, int x, int y, int W, int yOfs) {
        // bgmap has six bytes per tile, and bytes 0 and 1 are the two layers. -1 means nothing is
        // drawn for that layer.
        if (bgmap[(i >> 1) * 6 + 0] != -1) {
            int t = bgmap[(i >> 1) * 6 + 0] + (i & 1); // tilenum * 2 + flip
            // Loops fr over the number of W-wide frames in the strip.
            int f = fr % (getImageWidthAt(tile0[t >> 1]) / W);
            // Layer 0 is bottom-aligned at y + yOfs, while layer 1 below is top-aligned at y. The
            // low bit of t picks 0 or 8192 as the transform.
            drawImageRegion(tile0[t >> 1], g, x, y + yOfs - getImageHeight(tile0[t >> 1]), f * W, 0, W, getImageHeight(tile0[t >> 1]), (t & 1) * 8192);
        }
        if (bgmap[(i >> 1) * 6 + 1] != -1) {
            int t = bgmap[(i >> 1) * 6 + 1] + (i & 1); // tilenum * 2 + flip
            int f = fr % (getImageWidthAt(tile1[t >> 1]) / W);
            drawImageRegion(tile1[t >> 1], g, x, y, f * W, 0, W, getImageHeight(tile1[t >> 1]), (t & 1) * 8192);
        }
    }

    private int probe(int x, int y, int i, int g0) {
        int bgtile = -1;
        for (int layer = 0; layer < bg0.length; ++layer) {
            // Coordinates use 256 units per block, and layer offsets are packed as y << 16 | x.
            int ry = y + 64;
            // The layer in ptile is tested where it is now, and the others are tested advanced by
            // i.
            int lpos = interpolatePosition(layer, layer != ptile ? i : 0);
            int rx = x - (lpos & 0xffff); // relative pos
            ry -= lpos >> 16 & 0xffff;
            if (rx < 0 || ry < 0 || rx >= bg0[layer].originX << 8 || ry >= bg0[layer].originY << 8) continue;
            // block in collision map
            int off = (ry >> 8) * bg0[layer].originX + (rx >> 8);
            int tile = bg0[layer].pixels[off];
            // A mask of -1 tests the whole block. Otherwise mask + 1 is a set of four quadrant
            // bits (left/right = bit 0/1, top/bottom = +0/+2), and only clear quadrants are
            // tested.
            if (bg0[layer].mask[off] == -1 || (bg0[layer].mask[off] + 1 & (1 << ((rx & 0xFF) < 128 ? 0 : 1) + ((ry & 0xFF) < 128 ? 0 : 2))) == 0) {
                if (tile == -1 || (tileFlags[tile] & g0) != 0) {
                    if (tile != -1 && bgtile == -1) {
                        bgtile = tile;
                        // cx, cy and hitLayer are updated only on a hit. Setting layer past the
                        // end stops at the first matching layer.
                        cx = 64 - (rx & 0x7F) + bg0[layer].index - (lpos & 0xffff);
                        cy = 64 - (ry & 0x7F) + bg0[layer].delay - (lpos >> 16 & 0xffff);
                        hitLayer = layer;
                        layer = bg0.length;
                    }
                } else {
                    bgtile = -1; // wall
                }
            }
        }
        return bgtile;
    }

    private int relprobe(int x, int y, int i, int g0) {
        // Mirrors x when bit 0 of frame is set, so offsets are relative to facing.
        return probe(pcx + (1 - ((frame & 1) << 1)) * x, ctx + y, i, g0);
    }

    private int hitTest(int x, int y, int i) {
        int t;
        // Tries 128 units above first, then 256.
        if ((t = relprobe(x, y - 128, i, 1)) == -1)
            t = relprobe(x, y - 256, i, 1);
        return t;
    }

    private static int interpolatePosition(int layer, int idle) {
        int lpos = (bg0[layer].delay << 16) + bg0[layer].index;
        // Only flipped layers move, and idle 0 returns the resting position.
        if (!bg0[layer].flipped || idle == 0) return lpos;
        int px = bg0[layer].tileX + idle;
        int tot = 0;
        // alphaMap holds a loop flag, then 5-byte waypoints: x hi, x lo, y hi, y lo, duration.
        for (int i = 1; i < bg0[layer].alphaMap.length - 4; i += 5)
            tot += bg0[layer].alphaMap[i + 4] & 0xFF;
        if (px > tot)
            px = (bg0[layer].alphaMap[0] == 1 ? px % tot : tot);
        int off = 0;
        for (int i = 1; i < bg0[layer].alphaMap.length - 4; i += 5) {
            int next = off + (bg0[layer].alphaMap[i + 4] & 0xFF);
            if (px <= next) {
                int rx0 = ((bg0[layer].alphaMap[i + 0] & 0xFF) << 8) + (bg0[layer].alphaMap[i + 1] & 0xFF);
                int ry0 = ((bg0[layer].alphaMap[i + 2] & 0xFF) << 8) + (bg0[layer].alphaMap[i + 3] & 0xFF);
                int rx1 = ((bg0[layer].alphaMap[i + 5] & 0xFF) << 8) + (bg0[layer].alphaMap[i + 6] & 0xFF);
                int ry1 = ((bg0[layer].alphaMap[i + 7] & 0xFF) << 8) + (bg0[layer].alphaMap[i + 8] & 0xFF);
                // Linear step toward the next waypoint, scaled by the time spent in this segment.
                ry0 += (ry1 - ry0) * (px - off) / (next - off);
                rx0 += (rx1 - rx0) * (px - off) / (next - off);
                lpos = (ry0 << 16) + rx0;
                i = bg0[layer].alphaMap.length;
            }
            off = next;
        }
        return lpos;
    }

    private static boolean evalCondition(byte[] code, int start) {
        // code[start] is the expression length. Each test becomes '1'/'0' and each byte with the
        // high bit set becomes an operator token. The extra slot holds the -1 terminator.
        byte[] expr = new byte[code[start] + 1];
        int len = 0;
        int pos = start + 1;
        int end = start + code[start];
        while (pos <= end) {
            byte op = code[pos];
            pos++;
            if ((op & 128) == 0) {
                boolean result = false;
                switch (op) {
                    case 0:
                        result = ptile == code[pos]
                               && ((tx0 & ~0x7f) + 64 & 0xffff) == ((code[pos + 1] & 255) << 8) + (code[pos + 2] & 255)
                               && (ty0 & ~0x7f & 0xffff) == ((code[pos + 3] & 255) << 8) + (code[pos + 4] & 255);
                        pos += 5;
                        break;
                    case 2:
                        result = cip[code[pos++]] == 1;
                        break;
                    case 3:
                        result = mflag[code[pos++]] == 0;
                        break;
                    case 4:
                        result = true;
                        break;
                    case 6:
                        result = code[pos] == combo && code[pos + 1] == iplace0[pickState];
                        pos += 2;
                        break;
                    case 7:
                        result = slots[code[pos++] * 4] == -1;
                        break;
                    default:
                        break;
                }
                expr[len++] = (byte) (result ? 49 : 48);
            } else {
                expr[len++] = (byte) (op & 127);
            }
        }
        expr[len] = -1;

        // reduce the token list by the patterns in cavep until a single token is left
        while (expr[1] != -1) {
            // Each rule is a count n, n pattern tokens and one replacement token. A match
            // collapses the n tokens into the replacement. The rules must reduce every expression
            // to one token, or this loop does not end.
            for (int rule = 0; rule < cavep.length; rule += cavep[rule] + 2) {
                for (int at = 0; at < expr.length - cavep[rule] && expr[at] != -1; ++at) {
                    boolean match = true;
                    int k;
                    for (k = 0; match && k < cavep[rule]; ++k) {
                        if (expr[at + k] != cavep[rule + k + 1]) {
                            match = false;
                        }
                    }
                    if (match) {
                        System.arraycopy(expr, at + cavep[rule], expr, at + 1, expr.length - at - cavep[rule]);
                        expr[at] = cavep[rule + k + 1];
                    }
                }
            }
        }
        return expr[0] == 49;
    }

    private boolean checkTriggers(int type, int value) {
        if (cave == null) {
            return false;
        }
        boolean fired = false;
        // Each event is length, condition bytes, state byte and script index, so the stride is
        // length + 3.
        for (int ev = 0; ev < cave.length - 1; ev += cave[ev] + 3) {
            // State '1' marks an event that has already fired. Only state '0' is latched, so any
            // other state can fire again.
            if (cave[ev + cave[ev] + 1] != 49) {
                int pos = ev + 1;
                int end = ev + cave[ev];
                boolean hit = false;
                // The event is considered only if one of its own tests is of the given type and,
                // for 2, 3 and 7, has the given operand.
                while (pos <= end && !hit) {
                    byte op = cave[pos];
                    pos++;
                    if ((op & 128) == 0) {
                        switch (op) {
                            case 0:
                                hit = op == type && ptile == cave[pos]
                                        && ((tx0 & ~0x7f) + 64 & 0xffff) == ((cave[pos + 1] & 255) << 8) + (cave[pos + 2] & 255)
                                        && (ty0 & ~0x7f & 0xffff) == ((cave[pos + 3] & 255) << 8) + (cave[pos + 4] & 255);
                                pos += 5;
                                break;
                            case 2:
                            case 3:
                            case 7:
                                hit = op == type && cave[pos] == value;
                                pos++;
                                break;
                            case 6:
                                hit = op == type && cave[pos] == combo && cave[pos + 1] == iplace0[pickState];
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                        pos++;
                    }
                }
                if (hit && evalCondition(cave, ev)) {
                    fired = true;
                    if (cave[ev + cave[ev] + 1] == 48) {
                        cave[ev + cave[ev] + 1] = 49;
                    }
                    caveNode = cavest[cave[ev + cave[ev] + 2]];
                    // Runs the script until it reaches opcode 4. The script must reach it or this
                    // call never returns.
                    while (script[caveNode] != 4) {
                        stepScript();
                    }
                }
            }
        }
        return fired;
    }

    private static boolean itemMenuInput(long keyBits) {
        boolean selected = false;
        // The selection keys take priority over movement.
        if ((keyBits & 0x100020L) != 0L) {
            selected = true;
        } else {
            int dir;
            // Pressing both directions gives 0 and is ignored.
            if ((dir = ((keyBits & 0x20040L) != 0L ? 1 : 0) - ((keyBits & 0x10010L) != 0L ? 1 : 0)) != 0) {
                int i;
                // skip empty slots in the chosen direction
                for (i = pickState + dir; i >= 0 && i < 32 && iplace0[i] == -1; i += dir) {}
                // If no filled slot lies that way, the selection stays put.
                if (i >= 0 && i < 32) {
                    pickState = i;
                    descPanel = null;
                }
            }
        }
        return selected;
    }

    private static boolean hasRequiredItems() {
        // gbuf holds two item ids, one per nibble; a high nibble of 0 needs no second item
        if (gbuf != -1) {
            boolean hasFirst = false;
            boolean hasSecond = false;
            // Example: gbuf 0x35 needs items 5 and 3. This means item 0 can never be a second
            // requirement.
            if (((gbuf & 240) == 0)) {
                hasSecond = true;
            }

            for (int i = 0; i < 32; ++i) {
                if (iplace0[i] == (gbuf & 15)) {
                    hasFirst = true;
                }

                if (iplace0[i] == ((gbuf >> 4) & 15)) {
                    hasSecond = true;
                }
            }

            return hasFirst && hasSecond;
        } else {
            return true;
        }
    }
}

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: draws the level, its objects and effects and the player.
 */
public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public static Image[] images;

    public boolean soundOn1, soundOn2, isGroundActive, layerObject, visualState;

    public int colCount, contentX, contentY;

    public short levelData[];

    public final String[] texts;

    public static String labels[];

    public static boolean loaded;
    public static int contentHeight, bonus2, spriteCounts[], effectIds[];

    public static Image[] tileImages, itemImages, playerImages;
    public static Image backgroundImage, cloudImage, cursorImage2, bgImage2, iconImage;

    public static SpriteFrame actors[];
    public static byte frameData[];
    public static short[] tileFlags;
    public static int itemFlags[];
    public static byte animData[];
    public static boolean isSafeState;
    public static int animState, cursorX, cameraTargetX, cameraTargetY, activeLayer,
            screenX, screenY, frameWidth, frameHeight, bonus, countdownTimer, countdownValue;
    public static int itemIds[], actorData[], effectSlots[];
    public static boolean easyMode, isJumping;
    public static int timeB, equippedItems, restartTimer, cannonTriggered, cameraActor, cameraActor2,
            targetY, cursorX0, cursorY0, bootTimer, targetY2;

    public static ScrollPanel cardPanel;
    public static int countdownY, animFrame;

    private void paintWorld(Graphics g) {
        // World values carry 8 fraction bits, with 256 units to one 48-pixel tile, so v * 48 >> 8
        // gives pixels (512 gives 96). The camera's fraction goes here and its whole part into
        // viewX and viewY below; the two parts add up to the full offset.
        int shakeX = 0 - ((cursorX0 & 255) * 48 >> 8), shakeY = 0 - ((cursorY0 & 255) * 48 >> 8);
        if (cardPanel == null && !isJumping) {
            int times = 0;

            for (int i = 0; i < actors.length; i++) {
                if (GameAssets.actors[i].flags != 0) {
                    // Actors of type -1 add 1 while flags is below 30. Other actors add 4 once
                    // flags reaches 20. Flags 0 adds nothing.
                    times += GameAssets.actors[i].type == -1
                            ? (GameAssets.actors[i].flags < 30 ? 1 : 0) : (GameAssets.actors[i].flags >= 20 ? 4 : 0);
                }
            }

            // Shake the view, but never above the bottom of the first layer
            if (times != 0 && restartTimer == 0) {
                shakeX += MainMidlet.nextRandom((times << 1) + 1) - times;
                shakeY += MainMidlet.nextRandom((times << 1) + 1) - times;

                // This keeps viewY at least 240 - originY*48, so the bottom of actor 0's rows
                // never rises above the screen bottom. With originY 10 that floor is -240.
                if (shakeY < 240 - (GameAssets.actors[0].originY * 48) + ((cursorY0 & (~255)) * 48 >> 8)) {
                    shakeY = 240 - (GameAssets.actors[0].originY * 48) + ((cursorY0 & (~255)) * 48 >> 8);
                }
            }
        }

        g.setColor(0x77aaaa);
        g.fillRect(0, 0, 320, 120);
        g.setColor(0x77aaaa);
        g.fillRect(0, 120, 320, 120);

        // The background scrolls at half the camera speed (>> 9 rather than >> 8). The two loops
        // below bring bgX into (-width, 0], so copies drawn up to x 320 cover the screen. The
        // width must be positive or the loops never end.
        int bgX = -cursorX0 * 48 >> 9;
        for (; bgX < -GameAssets.backgroundImage.getWidth();
            bgX += GameAssets.backgroundImage.getWidth());

        for (; bgX > 0;
            bgX -= GameAssets.backgroundImage.getWidth());

        for (; bgX < 320;
            bgX += GameAssets.backgroundImage.getWidth()) {
            // 16 + 4 is Graphics.TOP | LEFT; 16 + 8 below is TOP | RIGHT.
            g.drawImage(backgroundImage, 0 + bgX, (240 - backgroundImage.getHeight()) >> 1, 16 + 4);
        }

        // The square of timeB + 40 plus timeB, masked to 0..127 and scaled by 160/128, keeps the
        // cloud centre between x 80 and 238.
        g.drawImage(GameAssets.cloudImage, 80 + ((timeB + 40) * (timeB + 40) + timeB & 127) * 160 / 128 -
                (GameAssets.cloudImage.getWidth() >> 1), 48 - (GameAssets.cloudImage.getHeight() >> 1), 16 + 4);

        int viewX = shakeX - ((cursorX0 & (~255)) * 48 >> 8),
        viewY = shakeY - ((cursorY0 & (~255)) * 48 >> 8);

        for (int i = 0; i < GameAssets.actors.length; i++) {
            // Sprites flagged 16384 are drawn here, before the tiles of actor 1, so they sit
            // behind that layer; paintSprites skips them. Records are 8 ints: image (-1 for free),
            // owning actor, x and y relative to that actor's index and delay, then per-kind values
            // in slots 4 and 6.
            if (i == 1 && actorData != null) {
                for (int j = 0; j < actorData.length; j += 8) {
                    int imgIdx;
                    if ((imgIdx = actorData[j]) != -1) {
                        int imgPosX = viewX + ((actorData[j + 2] + GameAssets.actors[actorData[j + 1]].index) * 48 >> 8),
                                imgPosY = viewY + ((actorData[j + 3] + GameAssets.actors[actorData[j + 1]].delay) * 48 >> 8),
                                visible = 0;

                        // The 48-pixel margin keeps objects drawn while they are partly off
                        // screen.
                        if (imgPosX > -48 && imgPosY > -48 && imgPosX < 320 + 48
                                && imgPosY < 240 + 48) {
                            ++visible;
                        }

                        if (visible != 0 && (itemFlags[imgIdx * 2 + 1] & 16384) != 0) {
                            // The image holds two frames side by side; the clip shows half its
                            // width and slot 6 (0 or 1) picks the frame.
                            setClipRect(g, imgPosX - 3, imgPosY - 32, playerImages[imgIdx].getWidth() >> 1, 48);
                            g.drawImage(playerImages[imgIdx], imgPosX -
                                    (playerImages[imgIdx].getWidth() >> 1) * actorData[j + 6] - 3, imgPosY - 32, 16 + 4);
                        }
                    }
                }
            }

            // Items are drawn just before the last actor's tiles, so that layer covers them.
            // Records are 4 ints: id (-1 for free), owning actor, x, y.
            if (i == GameAssets.actors.length - 1) {
                setClipRect(g, 0, 0, 320, 240);

                if (itemIds != null) {
                    for (int j = 0; j < itemIds.length; j += 4) {
                        int id;
                        if ((id = itemIds[j]) != -1) {
                            int imgPosX = viewX + ((itemIds[j + 2] + GameAssets.actors[itemIds[j + 1]].index) * 48 >> 8),
                                    imgPosY = viewY + ((itemIds[j + 3] + GameAssets.actors[itemIds[j + 1]].delay) * 48 >> 8),
                                    visible = 0;
                            if (imgPosX > -48 && imgPosY > -48 && imgPosX < 320 + 48
                                    && imgPosY < 240 + 48) {
                                ++visible;
                            }
                            if (visible != 0) {
                                g.drawImage(itemImages[id], imgPosX - (itemImages[id].getWidth() >> 1), imgPosY - itemImages[id].getHeight(), 16 + 4);

                                // Sparks over item 4
                                if (id == 4 && (itemIds[j + 2] & 127) == 0) {
                                    for (int k = 0; k < 6; k++) {
                                        int sparkX = imgPosX + MainMidlet.nextRandom(5) - 2,
                                                sparkY = imgPosY - 26 + MainMidlet.nextRandom(3) - 1;

                                        g.setColor(0xff8000 + MainMidlet.nextRandom(127) * (2 * 256 + 1));
                                        g.drawLine(sparkX, sparkY, sparkX, sparkY);
                                    }
                                }

                                // Animated marker over the equipped items
                                if (id != 0 && ((equippedItems & 15)
                                        == id || (equippedItems >> 4 & 15) == id)) {
                                    // iconImage is a strip of 7 equal frames; animFrame % 7 picks
                                    // the one shifted under the clip.
                                    int SPirW = GameAssets.iconImage.getWidth() / 7,
                                            SPirH = GameAssets.iconImage.getHeight();

                                    setClipRect(g, imgPosX - (SPirW >> 1),
                                            imgPosY - (SPirH >> 1) - (itemImages[id].getHeight() >> 1), SPirW, SPirH);
                                    g.drawImage(GameAssets.iconImage, imgPosX -
                                            (SPirW >> 1) - animFrame % 7 * SPirW, imgPosY - (SPirH >> 1) -
                                            (itemImages[id].getHeight() >> 1), 16 + 4);
                                    setClipRect(g, 0, 0, 320, 240);
                                }
                            }
                        }
                    }
                }
            }

            // index and delay are the layer's position; originX and originY are its size in tiles.
            // A layer with layer != -1 is always drawn as 2x2 pieces.
            int layerX = GameAssets.actors[i].index, layerY = GameAssets.actors[i].delay;
            int cols = GameAssets.actors[i].layer != -1 ? 2 : GameAssets.actors[i].originX;
            int rows = GameAssets.actors[i].layer != -1 ? 2 : GameAssets.actors[i].originY;

            int clipL = viewX + (GameAssets.actors[i].tileY * 48 >> 8),
                    comparr = viewY + (GameAssets.actors[i].tileWidth * 48 >> 8),
                    clipR = viewX + (GameAssets.actors[i].tileHeight * 48 >> 8),
                    clipB = viewY + (GameAssets.actors[i].tileIndex * 48 >> 8);

            int burst = GameAssets.actors[i].flags - 20, tileY = viewY + (layerY * 48 >> 8);

            for (int row = 0, tile = 0; row < rows; row++, tileY += 48) {
                // A layer with a single tile is drawn as 2x2 pieces flying apart
                if (GameAssets.actors[i].layer != -1) {
                    // Pieces follow a parabola in burst = flags - 20. Half of burst squared pulls
                    // them down, while the top row starts rising at 6 per step and the bottom row
                    // at 2. With burst 4 the top row is 16 px above the layer and the bottom row
                    // is level with it.
                    tileY = viewY + (layerY * 48 >> 8) + (burst * burst >> 1) - burst * (6 - row * 4);
                }

                if (tileY <= -48 || tileY >= 240) {
                    // A skipped row must still advance tile by a full row, or every later row
                    // would read the wrong pixels, palette and mask entries.
                    tile += cols;
                } else {
                    int tileX = viewX + (layerX * 48 >> 8);

                    for (int col = 0; col < cols; col++, tile++, tileX += 48) {
                        if (GameAssets.actors[i].layer != -1) {
                            // Column 0 drifts left and column 1 right, by 3 px per step on the top
                            // row and 6 on the bottom.
                            tileX = viewX + (layerX * 48 >> 8)
                                    + ((col << 1) - 1) * burst * (3 + row * 3);
                        }

                        // If tile falls outside the visible area of the screen, don't draw anything for this tile
                        if (tileX <= -48 || tileX >= 320) {
                            continue;
                        }

                        byte layer = GameAssets.actors[i].layer != -1 ? GameAssets.actors
                                [i].layer : GameAssets.actors[i].pixels[tile];

                        byte behind = GameAssets.actors[i].layer != -1
                                ? (byte) -1 : GameAssets.actors[i].palette[tile];

                        // For burst pieces, col + 2*row picks one of four bits and fr is 15 with
                        // that bit cleared. For normal tiles fr is the mask plus one.
                        int fr = (GameAssets.actors[i].layer != -1 ? 14 - (1 << col + (row << 1))
                                : (int) GameAssets.actors[i].mask[tile]) + 1;

                        setClipRect(g, tileX, tileY, 48, 48);

                        // Draw the back tile where the front tile is missing or does not cover it
                        if (behind != -1 && (layer == -1 || (tileFlags[layer] & 128) != 0 || fr != 0)) {
                            // A tile byte packs a sheet and a cell. The high nibble picks
                            // tileImages, bits 0-1 the column and bits 2-3 the row of a 4x4 grid
                            // of 48-pixel cells. For 0x25 that is sheet 2, column 1, row 1, so the
                            // sheet is shifted 48 px left and 48 px up. Bytes are signed, so -1
                            // marks no tile.
                            g.drawImage(tileImages[behind >> 4], tileX - 48 * (behind & 3), tileY - 48 * (behind >> 2 & 3), 16 + 4);
                        }

                        // Draw layer only if it's not empty, otherwise draw nothing
                        if (layer != -1) {
                            // Clip the front tile to the part given by its mask
                            if (fr != 0) {
                                // With fr set to 15 minus one quarter bit, each burst piece keeps
                                // its own quarter: col 0 row 0 gives 14 (top-left 24x24), col 1
                                // row 0 gives 13 (x + 24), col 0 row 1 gives 11 (y + 24). A mask
                                // of -1 makes fr 0, and the whole tile is drawn.
                                setClipRect(g, tileX + ((fr & 5) == 5 ? 24 : 0),
                                        tileY + ((fr & 3) == 3 ? 24 : 0), ((fr & 5) == 5
                                        || (fr & 10) == 10
                                        ? 24 : 48), ((fr & 3) == 3 || (fr & 12) == 12
                                        ? 24 : 48));
                            }

                            // Equal clipL and clipR mean no extra bound. Otherwise clipRect
                            // intersects the tile clip with the actor's rectangle and never widens
                            // it.
                            if (clipL != clipR) {
                                g.clipRect(clipL, comparr,
                                        clipR - clipL, clipB - comparr);
                            }

                            g.drawImage(tileImages[layer >> 4], tileX - 48
                                    * (layer & 3), tileY - 48 * (layer >> 2 & 3), 16 + 4);
                        }
                    }
                }
            }
        }

        setClipRect(g, 0, 0, 320, 240);

        paintEffects(g, viewX, viewY);

        paintSprites(g, viewX, viewY);

        // frameData holds 6 bytes per frame, and bytes 4 and 5 are its width and height. The low
        // bit of animState is the facing and is dropped here.
        frameWidth = frameData[((animState >> 1) * 6) + 4];
        frameHeight = frameData[((animState >> 1) * 6) + 5];

        // The player frame is centred on its x and stands on its y.
        screenX = viewX + ((cameraTargetX + GameAssets.actors[activeLayer].index)
                * 48 >> 8) - (frameWidth >> 1);
        screenY = viewY + ((cameraTargetY + GameAssets.actors[activeLayer].delay)
                * 48 >> 8) + -frameHeight;

        // Player
        paintPlayer(g);

        setClipRect(g, 0, 0, 320, 240);

        GameAssets.drawProgressBar2(g);

        if (countdownTimer != -1) {
            g.setColor(0xffffff);
            // The icon is right-anchored at x 318 and vertically centred in countdownY; the number
            // sits to its left.
            g.drawImage(itemImages[3], 320 - 2, 2 + (countdownY - itemImages[3].getHeight() >> 1), 16 + 8);
            drawTextAt(g, String.valueOf(countdownValue), 320 - itemImages[3].getWidth() - 4, 2, 16 + 8);
        }

        if (easyMode) {
            drawTimer(g);
        }

        if (isJumping) {
            drawCardPanel(g, true);
        } else if (cardPanel != null) {
            cardPanel.draw(g, 0, 0);
        }

        if (cannonTriggered != 0) {
            if (restartTimer == 0 && bootTimer == cameraActor2) {
                // Move the view vertically from the player towards the target actor
                int fromY = targetY2 + GameAssets.actors[activeLayer].delay - 768;
                int toY = targetY + GameAssets.actors[cameraActor].delay - 768;
                // Over 40 steps the view moves from fromY to toY. Positive counts 20 down to 1
                // give steps 0 to 19, and negative counts -20 up to -1 give steps 20 to 39. With
                // cannonTriggered at 10 the view is a quarter of the way.
                cursorY0 = fromY + (cannonTriggered > 0 ? 20 - cannonTriggered : 40 + cannonTriggered) * (toY - fromY) / 40;
                // This keeps the view from moving past the bottom of actor 0's rows.
                int maxY = (GameAssets.actors[0].originY << 8) - 1285;
                if (cursorY0 > maxY) {
                    cursorY0 = maxY;
                    return;
                }
            } else {
                // Close or open black borders around the player
                int fade = cannonTriggered > 0 ? 20 - cannonTriggered : -cannonTriggered;
                g.setColor(0x000000);

                int iLeft;
                if ((iLeft = (screenX - 16) * fade / 20) > 0) {
                    g.fillRect(0, 0, iLeft, 240);
                }

                int iTop;
                if ((iTop = (screenY - 16) * fade / 20) > 0) {
                    g.fillRect(0, 0, 320, iTop);
                }

                int iRight;
                if ((iRight = (304 - screenX - frameWidth) * fade / 20) > 0) {
                    g.fillRect(320 - iRight, 0, iRight, 240);
                }

                int iBottom;
                if ((iBottom = (224 - screenY - frameHeight) * fade / 20) > 0) {
                    g.fillRect(0, 240 - iBottom, 320, iBottom);
                }
            }
        }
    }

    private void paintEffects(Graphics g, int clipX, int clipY) {
        if (effectSlots != null) {
            // Records are 9 ints: type (-1 for free), owning actor, x, y, direction in slot 4, and
            // image set and frame in slot 7.
            for (int i = 0; i < effectSlots.length; i += 9) {
                int SFxTy;

                if ((SFxTy = effectSlots[i]) != -1) {
                    int SFxPosX = clipX + ((effectSlots[i + 2] + GameAssets.actors[effectSlots[i + 1]].index) * 48 >> 8),
                            SFxPosY = clipY + ((effectSlots[i + 3] + GameAssets.actors[effectSlots[i + 1]].delay) * 48 >> 8),
                            visible = 0;

                    if (SFxPosX > -48 && SFxPosY > -48 && SFxPosX < 320 + 48
                            && SFxPosY < 240 + 48) {
                        ++visible;
                    }

                    if (visible != 0) {
                        int sFx = effectSlots[i + 7] >> 4;
                        // animData has 7 bytes per effect type, and bytes 4 to 6 are the frame
                        // counts of its three images. Slot 7 holds the image set above bit 4 and
                        // the frame in the low 4 bits.
                        byte dS = animData[SFxTy * 7 + 4 + sFx];
                        int cX = effectSlots[i + 7] & 15;
                        int id = sFx + SFxTy * 3;

                        setClipRect(g, 0, 0, 320, 240);

                        // Slot 4 maps to the last argument: 1 gives 0 and -1 gives 8192.
                        drawImageRegion(GameAssets.effectIds[id], g,
                                SFxPosX - (getImageWidth(GameAssets.effectIds[id]) >> 1) / dS,
                                SFxPosY - getImageHeight(GameAssets.effectIds[id]),
                                cX * getImageWidth(GameAssets.effectIds[id]) / dS,
                                0, getImageWidth(GameAssets.effectIds[id]) / dS,
                                getImageHeight(GameAssets.effectIds[id]), (1 - effectSlots[i + 4] >> 1)
                                * 8192);
                    }
                }
            }
        }
    }

    private void paintSprites(Graphics g, int clipX, int clipY) {
        if (actorData != null) {
            for (int i = 0; i < actorData.length; i += 8) {
                int imgIdx;
                if ((imgIdx = actorData[i]) != -1) {
                    int spPosX = clipX + ((actorData[i + 2] + GameAssets.actors[actorData[i + 1]].index) * 48 >> 8),
                            spPosY = clipY + ((actorData[i + 3] + GameAssets.actors[actorData[i + 1]].delay) * 48 >> 8),
                            spPosX2 = 0, visible = 0;
                    if (spPosX > -48 && spPosY > -48 && spPosX < 320 + 48
                            && spPosY < 240 + 48) {
                        ++visible;
                    }
                    // Linked sprites (flag 8192) are drawn even when off screen, since the line to
                    // their partner can still cross it.
                    if ((itemFlags[imgIdx * 2 + 1] & 8192) != 0) {
                        ++visible;
                    }
                    if (visible != 0) {
                        int flags = itemFlags[imgIdx * 2 + 1];
                        setClipRect(g, 0, 0, 320, 240);

                        if ((flags & 8) != 0) {
                            if (actorData[i + 6] == 0) {
                                g.setColor(0x000000);
                                g.drawLine(spPosX - (24 >> 1) + 1, spPosY - 1,
                                        spPosX + (24 >> 1) - 1, spPosY - 1);
                            }
                        } else if ((flags & 1024) != 0) {
                            // Three frames sit side by side; animFrame % 3 picks one and the clip
                            // shows a third of the width.
                            int jawExt = animFrame % 3;

                            setClipRect(g, spPosX - playerImages[imgIdx].getWidth() / 6,
                                    spPosY - playerImages[imgIdx].getHeight(), playerImages[imgIdx].getWidth() / 3,
                                    playerImages[imgIdx].getHeight());

                            g.drawImage(playerImages[imgIdx], spPosX - playerImages[imgIdx].getWidth() /
                                    6 * ((jawExt << 1) + 1), spPosY - playerImages[imgIdx].getHeight(), 16 + 4);
                        } else if ((flags & 8192) != 0) {
                            // Line to the linked actor
                            int cIdx = actorData[i + 4] * 8,
                                    cX2 = clipX + ((actorData[cIdx + 2] + GameAssets.actors[actorData[cIdx + 1]].index) * 48 >> 8),
                                    cY2 = clipY + ((actorData[cIdx + 3] + GameAssets.actors[actorData[cIdx + 1]].delay) * 48 >> 8);

                            g.setColor((cIdx == i ? 0x44dd00 : 0xbbdd00) + MainMidlet.nextRandom(4) * 0x110000);
                            g.drawLine(spPosX, spPosY, cX2, cY2);
                        } else if ((flags & 16384) == 0) {
                            if (playerImages != null && playerImages[imgIdx] != null
                                    || spriteCounts != null && spriteCounts[imgIdx] != 0) {
                                if ((flags & 3) != 0) {
                                    // The clip is a quarter of the image, and slot 6 moves the
                                    // sheet by half its width to pick the column.
                                    setClipRect(g, spPosX + (playerImages[imgIdx].getWidth() >> 1) *
                                            (actorData[i + 4] - 1 >> 1),
                                            spPosY - (playerImages[imgIdx].getHeight() >> 1),
                                            playerImages[imgIdx].getWidth() >> 1, playerImages[imgIdx].getHeight() >> 1);

                                    g.drawImage(playerImages[imgIdx], spPosX + (playerImages[imgIdx].getWidth() >> 1) *
                                            (actorData[i + 4] - 1 >> 1) - (playerImages[imgIdx].getWidth() >> 1)
                                            * actorData[i + 6], spPosY - (playerImages[imgIdx].getHeight() >> 1) * (3 -
                                            actorData[i + 4] >> 1), 16 + 4);
                                } else if ((flags & 68) != 0) {
                                    setClipRect(g, spPosX - (playerImages[imgIdx].getWidth() >> 1),
                                            spPosY - (playerImages[imgIdx].getHeight() >> 2),
                                            playerImages[imgIdx].getWidth(), playerImages[imgIdx].getHeight() >> 1);

                                    // A slot 4 value of 1 shows the top half and -1 the bottom
                                    // half.
                                    g.drawImage(playerImages[imgIdx], spPosX - (playerImages[imgIdx].getWidth() >> 1),
                                            spPosY - (playerImages[imgIdx].getHeight() >> 2) -
                                            (playerImages[imgIdx].getHeight() >> 1) * (1 - actorData[i + 4] >> 1), 16 + 4);
                                } else if ((flags & 2080) != 0) {
                                    int h2 = (flags & 2048) != 0 ? 1 : 0;

                                    if (actorData[i + 6] == 1) {
                                        setClipRect(g, spPosX - (playerImages[imgIdx].getWidth() >> 3),
                                                spPosY - 48, playerImages[imgIdx].getWidth() >> 2, 48);

                                        // Four frames sit side by side and slot 4 & 3 picks one.
                                        // Flag 2048 lifts the frame by 10 px, or moves the two
                                        // black lines up to 48 px.
                                        g.drawImage(playerImages[imgIdx], spPosX - (playerImages[imgIdx].getWidth() >> 3) -
                                                (playerImages[imgIdx].getWidth() >> 2) *
                                                (actorData[i + 4] & 3), spPosY - playerImages[imgIdx].getHeight() - (h2
                                                != 0 ? 10 : 0), 16 + 4);
                                    } else {
                                        g.setColor(0x000000);
                                        g.drawLine(spPosX - 4, spPosY - (h2
                                                != 0 ? 48 : 2), spPosX + 2, spPosY - (h2
                                                != 0 ? 48 : 2));
                                        g.drawLine(spPosX - 4, spPosY - (h2
                                                != 0 ? 47 : 1), spPosX + 2, spPosY - (h2
                                                != 0 ? 47 : 1));
                                    }
                                } else if ((flags & 128) != 0) {
                                    // Slot 4 counts 0 to 12 and folds at 6, so the visible part
                                    // rises and falls. Its height is frRnd quarters of the image,
                                    // so 2 shows the top half standing on the position.
                                    int frRnd = actorData[i + 4];

                                    if (frRnd > 6) {
                                        frRnd = 12 - frRnd;
                                    }

                                    if (frRnd != 0) {
                                        spPosX2 = playerImages[imgIdx].getHeight() * frRnd >> 2;
                                        setClipRect(g, spPosX - (playerImages[imgIdx].getWidth() >> 1),
                                                spPosY - spPosX2, playerImages[imgIdx].getWidth(), spPosX2);

                                        g.drawImage(playerImages[imgIdx], spPosX -
                                                (playerImages[imgIdx].getWidth() >> 1), spPosY - spPosX2, 16 + 4);
                                    }
                                } else if ((flags & 512) != 0) {
                                    // The folding is the same, but the image hangs from one image
                                    // height above the position and shows its bottom part.
                                    int frRnd = actorData[i + 4];

                                    if (frRnd > 6) {
                                        frRnd = 12 - frRnd;
                                    }

                                    if (frRnd != 0) {
                                        spPosX2 = playerImages[imgIdx].getHeight() * frRnd >> 2;
                                        setClipRect(g, spPosX - (playerImages[imgIdx].getWidth() >> 1),
                                                spPosY - playerImages[imgIdx].getHeight(),
                                                playerImages[imgIdx].getWidth(), spPosX2);
                                        g.drawImage(playerImages[imgIdx], spPosX -
                                                (playerImages[imgIdx].getWidth() >> 1),
                                                spPosY - (playerImages[imgIdx].getHeight() << 1) + spPosX2, 16 + 4);
                                    }
                                } else if ((flags & 4096) != 0) {
                                    setClipRect(g, spPosX - (playerImages[imgIdx].getWidth() >> 1),
                                            spPosY - (playerImages[imgIdx].getHeight() >> 1),
                                            playerImages[imgIdx].getWidth(), playerImages[imgIdx].getHeight() >> 1);

                                    // Two frames are stacked vertically and animFrame & 1
                                    // alternates them.
                                    g.drawImage(playerImages[imgIdx], spPosX - (playerImages[imgIdx].getWidth() >> 1),
                                            spPosY - (playerImages[imgIdx].getHeight() >> 1) * (1 +
                                            (animFrame & 1)), 16 + 4);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void paintPlayer(Graphics g) {
        // Shift the player frame for some animation states
        if ((animState & ~1) == 18 || (animState & ~1) == 58) {
            // cursorX indexes this table, so it must be 0 to 3 in these states.
            int[] lift = {0, 26, 34, 40};
            screenY -= lift[cursorX];

            if ((animState & ~1) == 18) {
                // 1 - (animState & 1) * 2 turns the facing bit into +1 or -1. Here the shift grows
                // with cursorX, from 1 to 4 px.
                screenX += (cursorX + 1) * (1 - (animState & 1) * 2);
            }
        } else if ((animState & ~1) == 26) {
            screenY -= cursorX * cursorX;
            screenX += 2 - (animState & 1) * 4;
        } else if ((animState & ~1) == 20 || (animState & ~1) == 60) {
            screenY += 7;
            screenX += 8 - (animState & 1) * 16;
        } else if ((animState & ~1) == 22 || (animState & ~1) == 24) {
            screenY -= 12;
            screenX += 4 - (animState & 1) * 8;
        } else if ((animState & ~1) == 48) {
            screenX += (1 - ((animState & 1) << 1)) * 2;
        } else if ((animState & ~1) == 52) {
            screenX += (1 - ((animState & 1) << 1))
                    * (5 - (cursorX << 1));
        } else if ((animState & ~1) == 40) {
            screenX -= (1 - ((animState & 1) << 1)) * 4;
        }

        setClipRect(g, screenX, screenY, frameWidth, frameHeight);

        drawTile(g, animState, cursorX, screenX, screenY,
                frameWidth, frameHeight);

        setClipRect(g, 0, 0, 320, 240);

        if (bonus != -1) {
            // The image hovers above the player's head and bobs by one pixel on each of
            // animFrame's two low bits.
            g.drawImage(bgImage2, screenX + (frameWidth -
                    bgImage2.getWidth() >> 1)
                    - (animFrame & 1) + (animState & 1) * 3,
                    screenY - bgImage2.getHeight()
                    - (animFrame >> 1 & 1) - 2, 16 + 4);
        }

        if (isSafeState) {
            // It is drawn on the facing side: right of the frame for bit 0 and left for bit 1,
            // using the matching half of cursorImage2.
            int hrX = screenX + ((animState & 1) == 1 ? -cursorImage2.getWidth()
                    : frameWidth);
            int hrY = screenY + ((animState & ~1) == 48 ? 7 : 6);

            setClipRect(g, hrX, hrY, cursorImage2.getWidth(),
                    cursorImage2.getHeight() >> 1);
            g.drawImage(cursorImage2, hrX, hrY - ((animState & 1)
                    == 1 ? cursorImage2.getHeight() >> 1 : 0), 16 + 4);

            // State 48 draws one copy; other states add a second copy 2 px lower.
            if ((animState & ~1) != 48) {
                setClipRect(g, hrX, hrY + 2, cursorImage2.getWidth(),
                        cursorImage2.getHeight() >> 1);

                g.drawImage(cursorImage2, hrX, hrY + 2 - ((animState & 1)
                        == 1 ? cursorImage2.getHeight() >> 1 : 0), 16 + 4);
            }

            // The flag is cleared after each draw, so it must be set again for every frame it
            // should show.
            isSafeState = false;
        }
    }
}

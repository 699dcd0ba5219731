import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public static Image[] images;
    public boolean running;
    public boolean paused;
    public boolean ready;
    public static byte currentState;
    public static byte stageIndex;
    public static String healthBarText;
    public static byte[] levelData;
    public static int tickCount;
    public static int timer;
    public static Image backgroundImage;
    public static byte extraFlags;
    public static int[] levelTimeLimits;
    public static byte[] cellFlags;
    public static Entity[] entities;
    public static byte[] frameData;
    public static int[] flagRecords;
    public static byte[] animSequences;
    public static boolean ducking;
    public static boolean attacking;
    public static boolean blocked;
    public static int animState;
    public static int gameTime;
    public static int cursorX;
    public static int xScrollTarget;
    public static int yScrollTarget;
    public static int targetLayer;
    public static int leftLimit;
    public static int topLimit;
    public static int rightLimit;
    public static int bottomLimit;
    public static int jumpCount;
    public static int slopeOffset;
    public static int velocityX;
    public static int velocityY;
    public static int hitActor;
    public static int speed;
    public static int fallCount;
    public static int interactionHint;
    public static int countdownIndex;
    public static int countdownValue;
    public static int combo;
    public static int pendingSlot;
    public static boolean hasKey;
    public static boolean hasMap;
    public static boolean hasAmmo;
    public static boolean hasBomb;
    public static boolean hasShield;
    public static boolean hasBoots;
    public static boolean firstFrame;
    public static byte[] inventory;
    public static byte[] cachedScripts;
    public static int[] itemRecords;
    public static int[] enemies;
    public static int[] landmines;
    public static byte[][] selectedTileTexture;
    public static byte[] triggers;
    public static short[] scriptTimers;
    public static boolean timedLevel;
    public static boolean jumping;
    public static boolean exitShown;
    public static int levelNumber;
    public static int availableExits;
    public static int fadeTimer;
    public static int pauseTimer;
    public static int nextLayer;
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    public static int animFrame;
    public static int lastTargetX;
    public static int lastTargetY;
    public static int pointerX;
    public static int pointerY;
    public static int musicIndex;
    public static ScrollPanel decoder;
    public static ScrollPanel secondaryDecoder;
    public static ScrollPanel bottomMenu;
    public static boolean cheatGodMode;
    public static boolean soundToggle;
    public static boolean canScan;
    public static int scanIndex;
    public int pendingNode;
    public byte[] nodeTypes;
    public int playerX;
    public int eventIndex;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitLayer;
    public static int itemSpacing;
    public static int frameCounter;
    public static Image deathBulb;

    /**
     * Advances the game by one frame. The phases run in a fixed order, and several of them return
     * early: a running fade, a pending transition, a modal choice, an open panel and a camera pan
     * each end the frame before the player or any actor moves. Positions use units where one tile
     * is 128. xScrollTarget and yScrollTarget are local to layer targetLayer; playerX and
     * eventIndex are the same point plus that layer's entity offset. Bit 0 of animState is the
     * facing, and 1 - ((animState & 1) << 1) turns it into a step sign: +1 for 0, -1 for 1.
     */
    private void tick(long elapsed, int formIndex, long keysHeld, long keysPressed)
    {
        // pauseTimer counts down from 20 to apply a queued transition, then counts up from -20 to
        // 0 as a hold. Both halves make the frame return at 141.
        if (pauseTimer > 0) {
            pauseTimer--;
            if (pauseTimer == 0 && fadeTimer == 0) {
                targetLayer = nextLayer;
                xScrollTarget = targetX;
                yScrollTarget = targetY;
                // The camera is reset only when the new X differs from lastTargetX, the X recorded
                // when the transition was queued.
                if (lastTargetX != targetX) {
                    cameraX = -10000;
                    updateCamera();
                }
                pauseTimer = -20;
            }
        } else if (pauseTimer < 0) {
            pauseTimer++;
        }
        if (fadeTimer != 0) {
            // An outcome is chosen only on the first fade frame. fadeTimer then keeps rising, and
            // every later frame returns at 139. levelTimeLimits is indexed from level 1, a limit
            // of 0 means no limit, and speed at or below 0 always selects 174.
            if (fadeTimer == 1 && levelNumber != 0) {
                if (speed > 0) {
                    if (timedLevel) {
                        if (levelTimeLimits[levelNumber - 1] != 0 && animFrame >= levelTimeLimits[levelNumber - 1]) {
                            restartLevel(174);
                        } else {
                            restartLevel(173);
                        }
                    } else if (levelGoalReached()) {
                        restartLevel(173);
                    } else {
                        restartLevel(174);
                    }
                } else {
                    restartLevel(174);
                }
            }
            fadeTimer++;
            return;
        }
        if (pauseTimer != 0) {
            return;
        }
        if (timedLevel) {
            animFrame++;
        }
        // A one-shot request. The low nibble of availableExits goes into the first empty inventory
        // slot (-1), and a nonzero high nibble into the slot after it. For example, 0x25 stores 5
        // and then 2. Setting slot to 32 ends the loop.
        if (soundToggle) {
            soundToggle = false;
            pauseTimer = 20;
            fadeTimer = 1;
            if (availableExits != -1) {
                for (int slot = 0; slot < 32; slot++) {
                    if (inventory[slot] == -1) {
                        inventory[slot] = (byte) (availableExits & 0xf);
                        if (slot < 31 && (availableExits & 0xf0) != 0) {
                            inventory[slot + 1] = (byte) (availableExits >> 4 & 0xf);
                        }
                        slot = 32;
                    }
                }
            }
            return;
        }
        if (canScan && (keysPressed & 2048) != 0L) {
            // Show the next script panel found from the current scan position
            int savedNode = pendingNode;
            pendingNode = scanIndex;
            ScrollPanel script = null;
            while (pendingNode < nodeTypes.length && script == null) {
                script = skipScriptCommand();
            }
            if (script == null) {
                // When nothing is found, the next press scans from the start.
                scanIndex = 0;
            } else {
                decoder = script;
                scanIndex = pendingNode;
            }
            pendingNode = savedNode;
            return;
        }
        if (jumping) {
            if (handleKeys(keysPressed)) {
                jumping = false;
                // On leaving the modal choice, every panel is dropped. Message 406 shows only if
                // no type 6 script handles the moment.
                decoder = secondaryDecoder = bottomMenu = null;
                if (!triggerScripts(6, -1)) {
                    decoder = new ScrollPanel(this);
                    decoder.setMessage(406, 0, 2, 288);
                }
                animState = 54 + (animState & 1);
                cursorX = 0;
            }
            return;
        }
        if (decoder != null) {
            decoder.pad++;
            if (decoder.scrollFraction < 4) {
                decoder.scrollFraction++;
            }
            if (keysHeld == 0L) {
                if (++decoder.scrollOffset > 250) {
                    decoder.scrollOffset = -120;
                }
            } else {
                decoder.scrollOffset = 0;
            }
            if ((keysHeld & 0x80100L) != 0L) {
                int mode = decoder.mode & 0xf;
                int totalHeight = decoder.totalHeight;
                int visibleHeight;
                if (mode == 2) {
                    visibleHeight = totalHeight > 236 - deathBulb.getHeight() ? 236 - deathBulb.getHeight() : totalHeight;
                } else {
                    visibleHeight = totalHeight > 208 ? 208 : totalHeight;
                }
                // min and max are scroll positions, in 1/256 of totalHeight, at which the visible
                // window's middle touches the top or the bottom. For example, totalHeight 416 with
                // a 208 window gives min 64 and max 192. totalHeight must not be 0 here.
                int min = (visibleHeight >> 1 << 8) / totalHeight;
                int max = (totalHeight - (visibleHeight >> 1) << 8) / totalHeight;
                if (decoder.scrollFraction < min) {
                    decoder.scrollFraction = min;
                }
                decoder.scrollFraction += 4;
                if (decoder.scrollFraction > max) {
                    decoder.scrollFraction = max;
                }
            } else if ((keysHeld & 0x40004L) != 0L) {
                int mode = decoder.mode & 0xf;
                int totalHeight = decoder.totalHeight;
                int visibleHeight;
                if (mode == 2) {
                    visibleHeight = totalHeight > 236 - deathBulb.getHeight() ? 236 - deathBulb.getHeight() : totalHeight;
                } else {
                    visibleHeight = totalHeight > 208 ? 208 : totalHeight;
                }
                int min = (visibleHeight >> 1 << 8) / totalHeight;
                decoder.scrollFraction -= 4;
                if (decoder.scrollFraction < min) {
                    decoder.scrollFraction = 4;
                }
            } else if (keysPressed != 0L && decoder.pad > 5) {
                decoder = null;
                resetTimers();
            }
            return;
        }

        int originalLayer = targetLayer;
        int originalX = xScrollTarget;
        int originalY = yScrollTarget;
        // Inputs latch. A flag stays set from the frame its key is seen until every key is
        // released or a decision clears it at 1042, so a tap between step boundaries is not lost.
        // Each mask covers two key bits.
        hasKey |= (keysHeld & 0x10010L) != 0L;
        hasMap |= (keysHeld & 0x20040L) != 0L;
        hasAmmo |= (keysHeld & 0x40004L) != 0L;
        hasBomb |= (keysHeld & 0x80100L) != 0L;
        hasShield |= (keysHeld & 0x100020L) != 0L;
        hasBoots |= (keysPressed & 1L) != 0L;
        if (keysHeld == 0L) {
            firstFrame = true;
            hasKey = false;
            hasMap = false;
            hasAmmo = false;
            hasBomb = false;
            hasShield = false;
            hasBoots = false;
        }
        // Path layout: square[0] == 1 repeats the path. It is followed by 5-byte records of x
        // high, x low, y high, y low and a tick count. interpolatePosition packs x in the low 16
        // bits and y in the high 16 bits.
        for (int i = 0; i < entities.length; i++) {
            if (entities[i].moving) {
                int position = interpolatePosition(i, 1);
                entities[i].offsetX = position & 0xffff;
                entities[i].offsetY = position >> 16 & 0xffff;
                int totalFrames = 0;
                for (int j = 1; j < entities[i].square.length - 4; j += 5) {
                    // Sound 175 plays as each 3-tick segment starts, if its x low byte differs
                    // from the next record's.
                    if (entities[i].square[j + 4] == 3 && entities[i].pathFrame == totalFrames
                            && entities[i].square[j + 1] != entities[i].square[j + 6]) {
                        restartLevel(175);
                    }
                    totalFrames += entities[i].square[j + 4] & 0xff;
                }
                if (++entities[i].pathFrame >= totalFrames) {
                    if (entities[i].square[0] == 1) {
                        entities[i].pathFrame = 0;
                    } else {
                        entities[i].square = null;
                        entities[i].moving = false;
                        // Setting originalLayer as well keeps the conversion at 1038 from shifting
                        // the position, and keeps 1093 from treating this as a layer change.
                        if (levelNumber == 15 && i == 2 && entities[i].offsetY > 10240 && targetLayer == 2) {
                            targetLayer = 3;
                            originalLayer = 3;
                        }
                    }
                }
            }
            // illusionFrame counts up from 1. At 20 the tile is hidden and its item record
            // cleared; at 40 the effect resets.
            if (entities[i].illusionFrame != 0) {
                entities[i].illusionFrame++;
                if (entities[i].illusionFrame == 20) {
                    entities[i].savedTile = entities[i].tiles[0];
                    entities[i].tiles[0] = -1;
                    if (entities[i].index != -1) {
                        itemRecords[entities[i].index * 4] = -1;
                        restartLevel(176);
                        // Distance is approximated as the larger difference plus half the smaller.
                        // For dx 300 and dy 100 that is 350, which costs (450 - 350) * 2 = 200.
                        // There is no damage at 450 or beyond.
                        int dx = (leftLimit + rightLimit >> 1) - (itemRecords[entities[i].index * 4 + 2] + entities[i].offsetX);
                        int dy = (topLimit + bottomLimit >> 1) - (itemRecords[entities[i].index * 4 + 3] + entities[i].offsetY);
                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dy < 0) {
                            dy = -dy;
                        }
                        // Approximate distance from the blast to the player
                        int distance;
                        if (dx > dy) {
                            distance = dx + (dy >> 1);
                        } else {
                            distance = dy + (dx >> 1);
                        }
                        if (distance < 450 && !cheatGodMode) {
                            speed -= 450 - distance << 1;
                        }
                    }
                } else if (entities[i].illusionFrame == 40) {
                    entities[i].illusionFrame = 0;
                    entities[i].savedTile = -1;
                }
            }
        }
        // A timer fires when it reaches 0. On the next frame 0 is decremented to -1, which leaves
        // the timer inactive.
        if (scriptTimers != null) {
            for (int i = 0; i < scriptTimers.length; i++) {
                if (scriptTimers[i] != -1 && --scriptTimers[i] == 0) {
                    triggerScripts(3, i);
                }
            }
        }
        if (musicIndex != -1) {
            if (--musicIndex == -1) {
                cameraX = -10000;
                updateCamera();
                return;
            }
            cameraX = pointerX - 853;
            cameraY = pointerY - 640;
            int maxCameraY = (entities[0].height << 8) - 1285;
            if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
            return;
        }
        // frameData has a 6-byte row for each pair of states, with bytes 2 and 3 as the first and
        // last frame. Forward, 2..5 cycles 2, 3, 4, 5, 2. Reversed, 5..2 cycles 5, 4, 3, 2, 5.
        int square = (animState >> 1) * 6;
        if (frameData[square + 3] > frameData[square + 2]) {
            cursorX = frameData[square + 2] + (cursorX + 1 - frameData[square + 2]) % (frameData[square + 3] + 1 - frameData[square + 2]);
        } else {
            cursorX = frameData[square + 3] + (cursorX + frameData[square + 2] - 2 * frameData[square + 3]) % (frameData[square + 2] + 1 - frameData[square + 3]);
        }
        byte startIndex = frameData[(animState >> 1) * 6 + 2];
        byte endIndex = frameData[(animState >> 1) * 6 + 3];
        byte endCursor = startIndex;
        int animFrames = endIndex > startIndex ? endIndex + 1 - startIndex : startIndex + 1 - endIndex;
        byte beginCursor = endIndex > startIndex ? startIndex : endIndex;
        // Walk states play two strides per cycle, so animFrames is halved. endCursor marks where a
        // stride ends.
        if ((animState & ~1) == 10 || (animState & ~1) == 12) {
            endCursor = 1;
            animFrames >>= 1;
        } else if ((animState & ~1) == 14 || (animState & ~1) == 16) {
            endCursor = 3;
            animFrames >>= 1;
        }
        // Directions latched during part of each stride are dropped, so only input given later in
        // the stride steers the next step.
        if ((cursorX + animFrames - 1 - endCursor) % animFrames < animFrames >> 1) {
            hasKey = false;
            hasMap = false;
            hasAmmo = false;
            hasBomb = false;
        }
        // Velocity is spread over the frames of the stride, and integer division drops the
        // remainder. For example, 130 over 4 frames moves 32 per frame, 128 in all.
        xScrollTarget += velocityX / animFrames;
        yScrollTarget += velocityY / animFrames;
        if (cursorX % animFrames == endCursor - beginCursor) {
            velocityX = 0;
            velocityY = 0;
        }
        if ((animState & ~1) == 10 || (animState & ~1) == 12 || (animState & ~1) == 14 || (animState & ~1) == 16) {
            // Per frame this is 128 * (jumpCount + 1) / 4 for states 10 and 12, or / 5 for 14 and
            // 16, signed by the facing. With jumpCount 0 that is 32 or 25.
            xScrollTarget += 128 * (jumpCount + 1) / ((animState & ~1) != 10 && (animState & ~1) != 12 ? 5 : 4) * (1 - ((animState & 1) << 1));
            // A step up is applied at once; a step down only at the end of the stride.
            if (slopeOffset < 0) {
                yScrollTarget += slopeOffset;
                slopeOffset = 0;
            } else if (slopeOffset > 0 && cursorX % animFrames == endCursor - beginCursor) {
                yScrollTarget += slopeOffset;
                slopeOffset = 0;
            }
        } else {
            jumpCount = 0;
            if ((animState & ~1) == 38) {
                xScrollTarget += 515 * (1 - ((animState & 1) << 1)) / 5;
            } else if ((animState & ~1) == 60) {
                xScrollTarget += 64 * (1 - ((animState & 1) << 1));
                yScrollTarget += 32;
            } else if ((animState & ~1) == 62) {
                yScrollTarget += 96;
            } else if ((animState & ~1) == 40 || (animState & ~1) == 56) {
                yScrollTarget += 128;
            } else if ((animState & ~1) == 42) {
                yScrollTarget -= 32;
            } else if ((animState & ~1) == 44) {
                yScrollTarget += 32;
            }
        }
        updateCamera();
        // When the death animation finishes, the fade starts and the cursor is held on the last
        // frame.
        if ((animState & ~1) == 52 && cursorX % animFrames == endCursor - beginCursor) {
            cursorX = beginCursor + animFrames - 1;
            pauseTimer = 20;
            fadeTimer = 1;
            return;
        }
        playerX = xScrollTarget + entities[targetLayer].offsetX;
        eventIndex = yScrollTarget + entities[targetLayer].offsetY;
        // The decision chain below runs only when a step ends, except in states 38 and 40, where
        // it runs every frame. In the chain, gameTime holds the next state plus its facing bit.
        // The first branch that sets done wins, so the order of the branches is their priority.
        if (cursorX % animFrames == endCursor - beginCursor || (animState & ~1) == 40 || (animState & ~1) == 38) {
            // Moving up 256, together with the 128 forward for state 22, is the opposite of the
            // shift applied on entering state 24 at 1056.
            if ((animState & ~1) == 18 || (animState & ~1) == 58) {
                yScrollTarget -= 256;
            } else if ((animState & ~1) == 22) {
                yScrollTarget -= 256;
                xScrollTarget += 128 * (1 - ((animState & 1) << 1));
            }
            boolean snapped = false;
            // These states and a conveyor-pushed frame keep their exact position. The snap picks
            // the tile that contains x + 16 and centres on it: x 100 gives 64, and x 112 gives
            // 192. y rounds to a multiple of 128 on the same + 16 rule.
            if ((animState & ~1) != 30 && (animState & ~1) != 28 && (animState & ~1) != 60 && (animState & ~1) != 62 && !blocked
                    && (animState & ~1) != 40 && (animState & ~1) != 56) {
                // Snap the position to the tile grid
                xScrollTarget = ((xScrollTarget >> 4) + 1 >> 3 << 7) + 64;
                yScrollTarget = (yScrollTarget >> 4) + 1 >> 3 << 7;
                snapped = true;
            }
            playerX = xScrollTarget + entities[targetLayer].offsetX;
            eventIndex = yScrollTarget + entities[targetLayer].offsetY;
            // The player is lifted one cell if the probe one cell up hits, except in state 18 or
            // at eventIndex 0.
            if (snapped && (animState & ~1) != 18 && eventIndex != 0 && probeTileAt(0, -128, 0, 1) != -1) {
                yScrollTarget -= 128;
            }
            boolean done = false;
            if ((animState & ~1) == 20) {
                if (!hasAmmo && ((animState & 1) != 1 || !hasKey) && ((animState & 1) != 0 || !hasMap)) {
                    if (probeTileAt(0, 0, 0, 1) != -1) {
                        gameTime = 0 + (animState & 1);
                        targetLayer = hitLayer;
                    } else if (hasBomb || (animState & 1) == 1 && hasMap || (animState & 1) == 0 && hasKey) {
                        if (probeTileAt(0, 128, 4, 1) != -1) {
                            yScrollTarget -= 128;
                            gameTime = 26 + (animState & 1);
                            targetLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else if (probeTileAt(0, 256, 4, 1) != -1) {
                            gameTime = 26 + (animState & 1);
                            targetLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else if (probeTileAt(0, -256, 0, 256 << (animState & 1)) != -1) {
                            gameTime = 62 + (animState & 1);
                            targetLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else {
                            gameTime = 40 + (animState & 1);
                            fallCount = 0;
                            targetLayer = 0;
                        }
                    }
                } else if (probeTileAt(0, -384, 4, 1) == -1 && findSupportTile(128, -256, 4) == -1) {
                    gameTime = 22 + (animState & 1);
                }
                done = true;
            }
            if (!done && (animState & ~1) == 24) {
                if (probeTileAt(0, -128, 0, 8 >> (animState & 1)) != -1 && probeTileAt(0, -256, 0, 8 >> (animState & 1)) != -1) {
                    gameTime = 46 + (animState & 1);
                } else {
                    gameTime = 20 + (animState & 1);
                }
                done = true;
            }
            if (!done && (animState & ~1) == 18) {
                if (findSupportTile(0, 0, 0) == -1) {
                    gameTime = 20 + (animState & 1);
                } else {
                    gameTime = 40 + (animState & 1);
                    fallCount = 0;
                    targetLayer = 0;
                }
                done = true;
            }
            if (!done && !hasBoots && !hasBomb && ((animState & ~1) == 2 || (animState & ~1) == 48 && !hasShield)) {
                if (hasAmmo || hasKey || hasMap) {
                    gameTime = ((animState & ~1) == 2 ? 0 : 8) + (animState & 1);
                }
                done = probeTileAt(0, 0, 0, 1) != -1;
            }
            if (!done && (animState & ~1) == 36) {
                animState = gameTime = 38 + (animState & 1);
                cursorX = 0;
            }
            if (!done && (animState & ~1) == 38) {
                if (cursorX == 4) {
                    if (probeTileAt(0, 0, 0, 1) != -1) {
                        targetLayer = hitLayer;
                    } else {
                        yScrollTarget += 128;
                        // eventIndex is kept equal to yScrollTarget plus the layer offset, so the
                        // next probe uses the moved height.
                        eventIndex += 128;
                        if (probeTileAt(0, 0, 0, 1) != -1) {
                            targetLayer = hitLayer;
                        } else {
                            gameTime = 40 + (animState & 1);
                            fallCount = 2;
                            targetLayer = 0;
                            done = true;
                        }
                    }
                } else {
                    if (findSupportTile(128, cursorX == 1 ? -128 : 0, 0) != -1) {
                        yScrollTarget -= cursorX == 2 ? 128 : 0;
                        eventIndex -= cursorX == 2 ? 128 : 0;
                        if (probeTileAt(0, 0, 0, 1) == -1) {
                            gameTime = 40 + (animState & 1);
                            fallCount = 0;
                            targetLayer = 0;
                        } else {
                            gameTime = 0 + (animState & 1);
                            targetLayer = hitLayer;
                        }
                    }
                    done = true;
                }
            }
            if (!done && (animState & ~1) == 60) {
                if (probeTileAt(64 + (animState & 1), -320, 0, 16 << (animState & 1)) == -1 || hasBomb) {
                    gameTime = 40 + (animState & 1);
                    fallCount = 1;
                    targetLayer = 0;
                }
                done = true;
            }
            if (!done && (animState & ~1) == 62) {
                if (probeTileAt(0, -96, 0, 1) != -1) {
                    gameTime = 0 + (animState & 1);
                    yScrollTarget -= 96;
                    eventIndex -= 96;
                    targetLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                } else if (probeTileAt(0, -192, 0, 256 << (animState & 1)) == -1) {
                    gameTime = 40 + (animState & 1);
                    fallCount = 1;
                    targetLayer = 0;
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 40 || (animState & ~1) == 56 || (animState & ~1) == 58)) {
                if ((animState & ~1) == 58) {
                    fallCount = 0;
                    yScrollTarget += 128;
                    eventIndex += 128;
                    gameTime = 56 + (animState & 1);
                } else {
                    fallCount++;
                }
                if (fallCount < 4 && !ducking && probeTileAt(128, -384, 0, 1) == -1 && probeTileAt(128, -256, 0, 1) != -1) {
                    gameTime = 20 + (animState & 1);
                    targetLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                } else if (fallCount < 4 && !ducking && probeTileAt(0, -384, 0, 8 >> (animState & 1)) != -1
                        && probeTileAt(0, -256, 0, 8 >> (animState & 1)) != -1) {
                    gameTime = 46 + (animState & 1);
                    targetLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                } else if (probeTileAt(0, 0, 0, 1) != -1) {
                    gameTime = (ducking ? 8 : 0) + (animState & 1);
                    targetLayer = hitLayer;
                    velocityX = hitOffsetX;
                    velocityY = hitOffsetY;
                    // Falling damage grows with the fall length
                    if (fallCount > 3 && !cheatGodMode) {
                        // fallCount 4 costs 100, 5 costs 225 and 6 costs 400.
                        speed -= (fallCount - 2) * (fallCount - 2) * 25;
                    }
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 32 || (animState & ~1) == 34)) {
                if (hasShield) {
                    if (probeTileAt(0, 0, 0, 1) != -1) {
                        targetLayer = hitLayer;
                        gameTime = 0 + (animState & 1);
                        resetTimers();
                    }
                } else if ((hasKey || hasMap) && probeTileAt(128, -384, 48, 2) == -1 && probeTileAt(256, -384, 48, 2) == -1) {
                    int direction = 0;
                    if ((animState & 1) == 1 ? hasKey : hasMap) {
                        if (findSupportTile(384, 0, 24) == -1 && findSupportTile(512, 0, 48) == -1 && probeTileAt(384, 0, 48, 1) != -1
                                && probeTileAt(512, 0, 48, 1) != -1) {
                            direction = 1;
                            gameTime = 28 + (animState & 1);
                        }
                    } else if (((animState & 1) == 1 ? hasMap : hasKey) && findSupportTile(-128, 0, 24) == -1 && findSupportTile(-256, 0, 48) == -1
                            && probeTileAt(-128, 0, 48, 1) != -1 && probeTileAt(-256, 0, 48, 1) != -1) {
                        direction = -1;
                        gameTime = 30 + (animState & 1);
                    }
                    // The offsets run 0, 0, 85, 85, 170, 170, 256 across the seven points. That
                    // gives six 3-tick segments that alternate hold and move, 18 frames in all,
                    // and the block ends 256 from where it started.
                    if (direction != 0) {
                        // Build a seven-step movement path for the pushed block
                        entities[hitActor].square = new byte[35];
                        for (int step = 0; step < 7; step++) {
                            entities[hitActor].square[step * 5 + 0] = (byte) (step == 0 ? 0 : 3);
                            entities[hitActor].square[step * 5 + 3] = (byte) (entities[hitActor].offsetY >> 8);
                            entities[hitActor].square[step * 5 + 4] = (byte) (entities[hitActor].offsetY & 0xff);
                            int xpos = entities[hitActor].offsetX + direction * ((step >> 1) * 256) / 3 * (1 - ((animState & 1) << 1));
                            entities[hitActor].square[step * 5 + 1] = (byte) (xpos >> 8);
                            entities[hitActor].square[step * 5 + 2] = (byte) (xpos & 0xff);
                        }
                        entities[hitActor].pathFrame = 0;
                        entities[hitActor].moving = true;
                    }
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 28 || (animState & ~1) == 30)) {
                // The pull or push state waits until the block's path has finished and been
                // cleared.
                if (entities[hitActor].square == null) {
                    gameTime = ((animState & ~1) == 28 ? 32 : 34) + (animState & 1);
                }
                done = true;
            }
            if (!done && ((animState & ~1) == 42 || (animState & ~1) == 44 || (animState & ~1) == 46)) {
                gameTime = 46 + (animState & 1);
                if (hasAmmo) {
                    if (probeTileAt(0, -384, 4, 8 >> (animState & 1)) != -1) {
                        gameTime = 42 + (animState & 1);
                    } else if (probeTileAt(0, -384, 2, 1) == -1 && findSupportTile(128, -256, 4) == -1) {
                        gameTime = 22 + (animState & 1);
                    }
                } else if (hasBomb) {
                    if (probeTileAt(0, 0, 4, 8 >> (animState & 1)) != -1) {
                        gameTime = 44 + (animState & 1);
                    } else if (probeTileAt(0, 0, 0, 1) != -1) {
                        gameTime = 0 + (animState & 1);
                        targetLayer = hitLayer;
                        velocityX = hitOffsetX;
                        velocityY = hitOffsetY;
                    } else {
                        gameTime = 40 + (animState & 1);
                        fallCount = 0;
                        targetLayer = 0;
                    }
                }
                done = true;
            }
            if (!done && hasAmmo && !ducking && probeTileAt(0, -128, 0, 8 >> (animState & 1)) != -1
                    && probeTileAt(0, -256, 0, 8 >> (animState & 1)) != -1) {
                gameTime = 46 + (animState & 1);
                targetLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && probeTileAt(0, 0, 0, 1) == -1) {
                gameTime = 40 + (animState & 1);
                fallCount = 0;
                targetLayer = 0;
                done = true;
            }
            if (!done && hasShield) {
                if (ducking) {
                    attacking = true;
                    resetTimers();
                    int hitType = -1;
                    int hitIndex = -1;
                    // The shot travels 64 above eventIndex in state 48 and 192 above otherwise.
                    int aimY = eventIndex - ((animState & ~1) == 48 ? 64 : 192);
                    int boxRight = playerX;
                    int boxLeft = playerX;
                    int levelRight = 0;
                    for (int i = 0; i < entities.length; i++) {
                        int right = (interpolatePosition(i, 0) & 0xffff) + (entities[i].width << 8);
                        if (right > levelRight) {
                            levelRight = right;
                        }
                    }
                    // Extend the shot until it meets a wall or leaves the level
                    boolean outOfRange = false;
                    for (boolean clear = true; clear;
                            clear = findTileAt((animState & 1) == 1 ? boxLeft : boxRight, aimY - 64, 0, 1) == -1) {
                        if ((animState & 1) == 1) {
                            boxLeft -= 128;
                        } else {
                            boxRight += 128;
                        }
                        if (boxLeft < 0 || boxRight > levelRight) {
                            outOfRange = true;
                            break;
                        }
                    }
                    // Each hit narrows the box to its own x, so only a nearer target can replace
                    // it. A target at the same x found later wins, so an enemy beats a landmine at
                    // equal distance.
                    if (!outOfRange) {
                        if (landmines != null) {
                            for (int i = 0; i < landmines.length; i += 9) {
                                int kind;
                                // A high nibble of 2 marks a dying landmine, which cannot be hit.
                                // id 0 is hit over two cells of height, id 1 over one.
                                if ((kind = landmines[i]) != -1 && (landmines[i + 7] & 0xf0) != 32) {
                                    int ex = landmines[i + 2] + entities[landmines[i + 1]].offsetX - (landmines[i + 1] == -1 ? 128 : 0);
                                    int ey = landmines[i + 3] + entities[landmines[i + 1]].offsetY;
                                    if (ex >= boxLeft && ex <= boxRight && aimY >= ey - 128 * (2 - kind) && aimY <= ey) {
                                        hitType = 0;
                                        hitIndex = i / 9;
                                        if ((animState & 1) == 1) {
                                            boxLeft = ex;
                                        } else {
                                            boxRight = ex;
                                        }
                                    }
                                }
                            }
                        }
                        if (enemies != null) {
                            for (int i = 0; i < enemies.length; i += 8) {
                                int kind;
                                // An enemy can be shot only when both of the low two flag bits are
                                // set.
                                if ((kind = enemies[i]) != -1 && (flagRecords[kind * 2 + 1] & 3) == 3) {
                                    int ex = enemies[i + 2] + entities[enemies[i + 1]].offsetX - (enemies[i + 1] == -1 ? 128 : 0);
                                    int ey = enemies[i + 3] + entities[enemies[i + 1]].offsetY;
                                    if (ex >= boxLeft && ex <= boxRight && aimY >= ey - 128 && aimY <= ey) {
                                        hitType = 1;
                                        hitIndex = i / 8;
                                        if ((animState & 1) == 1) {
                                            boxLeft = ex;
                                        } else {
                                            boxRight = ex;
                                        }
                                    }
                                }
                            }
                        }
                        if (hitType == 0) {
                            // Each hit lowers the landmine's health by 1, or by 2 while a
                            // countdown runs.
                            landmines[hitIndex * 9 + 5] -= countdownIndex == -1 ? 1 : 2;
                        } else if (hitType == 1 && (selectedTileTexture[(hitIndex << 1) + enemies[hitIndex * 8 + 6]] == null
                                || evaluateScript(selectedTileTexture[(hitIndex << 1) + enemies[hitIndex * 8 + 6]], 0))) {
                            enemies[hitIndex * 8 + 6] = 1 - enemies[hitIndex * 8 + 6];
                            triggers[enemies[hitIndex * 8 + 5]] = (byte) enemies[hitIndex * 8 + 6];
                            triggerScripts(2, enemies[hitIndex * 8 + 5]);
                        }
                    }
                    // countdownValue counts the remaining boosted shots, and the last one ends the
                    // countdown.
                    if (countdownIndex != -1) {
                        countdownValue--;
                        if (countdownValue == 0) {
                            countdownIndex = -1;
                        }
                        restartLevel(178);
                    } else {
                        restartLevel(177);
                    }
                    if ((animState & ~1) != 48) {
                        gameTime = 8 + (animState & 1);
                    }
                    done = true;
                } else {
                    if (probeTileAt(128, -256, 0, 2) != -1 && probeTileAt(128, -128, 0, 2) != -1) {
                        gameTime = 34 + (animState & 1);
                        targetLayer = hitLayer;
                        hitActor = hitLayer;
                        resetTimers();
                        done = true;
                    }
                    if (!done && enemies != null) {
                        int enemyIndex = 0;
                        int i = 0;
                        while (i < enemies.length) {
                            int kind;
                            if ((kind = enemies[i]) != -1) {
                                if ((flagRecords[kind * 2 + 1] & 0x4001) != 0) {
                                    int x = enemies[i + 2] + entities[enemies[i + 1]].offsetX;
                                    int y = enemies[i + 3] + entities[enemies[i + 1]].offsetY;
                                    if (y == eventIndex && x == playerX + (64 - ((animState & 1) << 7))
                                            && (selectedTileTexture[(enemyIndex << 1) + enemies[i + 6]] == null
                                            || evaluateScript(selectedTileTexture[(enemyIndex << 1) + enemies[i + 6]], 0))) {
                                        enemies[i + 6] = 1 - enemies[i + 6];
                                        triggers[enemies[i + 5]] = (byte) enemies[i + 6];
                                        triggerScripts(2, enemies[i + 5]);
                                        gameTime = 54 + (animState & 1);
                                        done = true;
                                    }
                                } else if ((flagRecords[kind * 2 + 1] & 0x10) == 16) {
                                    int x = enemies[i + 2] + entities[enemies[i + 1]].offsetX;
                                    int y = enemies[i + 3] + entities[enemies[i + 1]].offsetY;
                                    if (y == eventIndex && (x == playerX || x == playerX + (128 - ((animState & 1) << 8)))) {
                                        combo = -1;
                                        for (int j = 0; j < 32; j++) {
                                            if (inventory[j] != -1) {
                                                combo = j;
                                                j = 100;
                                            }
                                        }
                                        // pendingSlot keeps the enemy record for the modal choice
                                        // handled at 181.
                                        if (combo != -1) {
                                            pendingSlot = enemyIndex;
                                            jumping = true;
                                            decoder = new ScrollPanel(this);
                                            decoder.mode = 10;
                                            decoder.width = 256;
                                            decoder.totalHeight = 68 + itemSpacing * 3;
                                            decoder.scrollFraction = 16;
                                            bottomMenu = null;
                                        } else {
                                            decoder = new ScrollPanel(this);
                                            decoder.setMessage(408, 0, 2, 288);
                                        }
                                        gameTime = 0 + (animState & 1);
                                        done = true;
                                        resetTimers();
                                    }
                                }
                            }
                            i += 8;
                            enemyIndex++;
                        }
                    }
                    if (!done && probeTileAt(128, -128, 1, 2) == -1 && findSupportTile(128, -128, 3) == -1) {
                        gameTime = 36 + (animState & 1);
                        if (probeTileAt(512, 0, 1, 7) != -1) {
                            targetLayer = hitLayer;
                            velocityX = hitOffsetX;
                            velocityY = hitOffsetY;
                        } else {
                            targetLayer = 0;
                            velocityX = 64 - (playerX & 0x7f);
                            velocityY = 64 - (eventIndex & 0x7f);
                        }
                        done = true;
                    }
                }
            }
            // cachedScripts records are a 7-byte header followed by a condition: layer, x >> 8, (y
            // - 128) >> 8, destination layer or -1, destination x, destination y, and the
            // condition length. The stride is 7 + length. Setting i to the length and continuing
            // ends the search.
            if (!done && hasAmmo && probeTileAt(0, -256, 0, 64) != -1 && probeTileAt(0, -128, 0, 64) != -1) {
                int i = 0;
                while (i < cachedScripts.length - 1) {
                    if (targetLayer == cachedScripts[i] && xScrollTarget >> 8 == cachedScripts[i + 1]
                            && yScrollTarget - 128 >> 8 == cachedScripts[i + 2] && evaluateScript(cachedScripts, i + 6)) {
                        pauseTimer = 20;
                        // A destination layer of -1 ends the level by starting the fade.
                        if (cachedScripts[i + 3] == -1) {
                            fadeTimer = 1;
                        } else {
                            nextLayer = cachedScripts[i + 3];
                            // targetX keeps the position within its 256 cell; targetY lands one
                            // cell lower.
                            targetX = (cachedScripts[i + 4] << 8) + (xScrollTarget & 0xff);
                            targetY = (cachedScripts[i + 5] + 1 << 8) + (yScrollTarget & 0xff);
                            lastTargetX = xScrollTarget;
                            lastTargetY = yScrollTarget;
                        }
                        gameTime = (ducking ? 8 : 0) + (animState & 1);
                        i = cachedScripts.length;
                        done = true;
                        continue;
                    }
                    i += 7 + cachedScripts[i + 6];
                }
                // The exit message is shown only while exitShown is false.
                if (!done && !exitShown) {
                    decoder = new ScrollPanel(this);
                    decoder.setMessage(404, 0, 2, 288);
                    exitShown = true;
                    gameTime = (ducking ? 8 : 0) + (animState & 1);
                    done = true;
                }
            }
            if (!done && !ducking && (hasAmmo || (animState & 1) == 1 && hasKey || (animState & 1) == 0 && hasMap)
                    && findSupportTile(128, -256, 4) == -1 && probeTileAt(0, -384, 2, 1) == -1 && probeTileAt(128, -256, 4, 1) != -1) {
                gameTime = 22 + (animState & 1);
                targetLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && hasAmmo && !ducking && probeTileAt(128, -512, 0, 1) == -1 && findSupportTile(0, -256, 0) == -1
                    && probeTileAt(128, -384, 0, 1) != -1) {
                yScrollTarget -= 128;
                gameTime = 20 + (animState & 1);
                targetLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && hasAmmo && !ducking && probeTileAt(128, -640, 4, 1) == -1 && findSupportTile(0, -256, 2) == -1
                    && probeTileAt(0, -640, 2, 1) == -1 && probeTileAt(128, -512, 4, 1) != -1) {
                gameTime = 18 + (animState & 1);
                targetLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && hasAmmo && !ducking && probeTileAt(0, -384, 0, 1) == -1 && probeTileAt(128, -384, 0, 16 << (animState & 1)) != -1) {
                yScrollTarget -= 128;
                gameTime = 60 + (animState & 1);
                targetLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && hasAmmo && findSupportTile(0, -256, 2) == -1) {
                gameTime = 58 + (animState & 1);
                done = true;
            }
            // An item is picked up at the player's x or one cell ahead in the facing direction.
            if (!done && hasBomb && itemRecords != null) {
                int slot = -1;
                for (int i = 0; i < itemRecords.length; i += 4) {
                    if (itemRecords[i] != -1 && itemRecords[i + 1] == targetLayer && itemRecords[i + 3] == yScrollTarget
                            && (itemRecords[i + 2] == xScrollTarget || itemRecords[i + 2] == xScrollTarget + 128 - ((animState & 1) << 8))) {
                        slot = i;
                    }
                }
                if (slot != -1) {
                    gameTime = 50 + (animState & 1);
                    done = true;
                    int item;
                    // Item 0 adds 256 to speed, up to 1024. Item 1 sets speed to 1024. Item 3
                    // starts a 6-shot countdown, and item 2 adds 6 shots only after item 3 has
                    // been taken. Any other item goes into the first empty inventory slot and is
                    // dropped if the inventory is full.
                    switch (item = itemRecords[slot]) {
                        case 0:
                            speed += 256;
                            if (speed > 1024) {
                                speed = 1024;
                            }
                            break;
                        case 1:
                            speed = 1024;
                            break;
                        case 2:
                            if (extraFlags == 1) {
                                countdownIndex = 3;
                                countdownValue += 6;
                            }
                            break;
                        case 3:
                            extraFlags = 1;
                            countdownIndex = 3;
                            countdownValue = 6;
                            break;
                        default:
                            for (int j = 0; j < 32; j++) {
                                if (inventory[j] == -1) {
                                    inventory[j] = (byte) itemRecords[slot];
                                    j = 100;
                                }
                            }
                            break;
                    }
                    // cellFlags is a bitset of taken item ids. For example, item 11 sets bit 3 of
                    // byte 1.
                    cellFlags[item >> 3] |= 1 << (item & 7);
                    itemRecords[slot] = -1;
                    triggerScripts(7, slot / 4);
                    resetTimers();
                    restartLevel(179);
                }
            }
            if (!done && !ducking && (hasBomb || (animState & 1) == 1 && hasKey || (animState & 1) == 0 && hasMap)
                    && probeTileAt(128, -128, 4, 1) == -1 && findSupportTile(128, 256, 4) == -1 && probeTileAt(128, 256, 4, 1) != -1) {
                gameTime = 25 - (animState & 1);
                targetLayer = hitLayer;
                velocityX = hitOffsetX;
                velocityY = hitOffsetY;
                done = true;
            }
            if (!done && hasBomb && !ducking) {
                if (probeTileAt(128, -128, 4, 1) == -1 && findSupportTile(128, 256, 4) == -1) {
                    gameTime = 25 - (animState & 1);
                    done = true;
                } else if (findSupportTile(-128, 0, 4) == -1 && findSupportTile(-128, 256, 4) == -1) {
                    gameTime = 24 + (animState & 1);
                    done = true;
                }
            }
            if (!done && (hasKey || hasMap)) {
                done = true;
                if (hasKey && (animState & 1) == 0) {
                    gameTime = (ducking ? 8 : 0) + 1;
                } else if (hasMap && (animState & 1) == 1) {
                    gameTime = ducking ? 8 : 0;
                } else {
                    // A fresh press during walk state 10 or 12 allows a run of two cells.
                    if (firstFrame && ((animState & ~1) == 10 || (animState & ~1) == 12)) {
                        jumpCount = 1;
                    }
                    int sourceSlope = 0;
                    int was = jumpCount;
                    boolean jump = false;
                    // Probes up to jumpCount + 1 cells ahead: the row above sets slope -128, the
                    // same row keeps it, the row below sets +128. A column with none ends the run
                    // there.
                    for (int i = 0; i <= jumpCount; i++) {
                        if (probeTileAt((i + 1) * 128, -128, 5, 1) != -1) {
                            jump = true;
                            sourceSlope = -128;
                            jumpCount = i;
                        } else if (probeTileAt((i + 1) * 128, 0, 5, 1) != -1) {
                            jump = true;
                        } else if (probeTileAt((i + 1) * 128, 128, 5, 1) != -1) {
                            jump = true;
                            sourceSlope = 128;
                            jumpCount = i;
                        } else {
                            jump = false;
                            jumpCount = i;
                        }
                    }
                    if (jump || was != 0 && !ducking) {
                        int blockedAt = -1;
                        for (int i = 0; i <= jumpCount; i++) {
                            if (findSupportTile((i + 1) * 128, sourceSlope, 5) != -1) {
                                blockedAt = i;
                                i = jumpCount + 1;
                            }
                        }
                        // A wall in the very first cell leaves done false, so later branches
                        // decide.
                        if (blockedAt != 0) {
                            if (blockedAt != -1) {
                                jumpCount = blockedAt - 1;
                                sourceSlope = 0;
                            }
                            if (jumpCount == 0) {
                                gameTime = ducking ? 12 : 10;
                            } else {
                                gameTime = ducking ? 16 : 14;
                            }
                            // The facing comes from the input, not from the current state.
                            gameTime += hasMap ? 0 : 1;
                            slopeOffset = sourceSlope;
                            if (probeTileAt((jumpCount + 1) * 128, sourceSlope, 5, 1) != -1) {
                                targetLayer = hitLayer;
                                velocityX = hitOffsetX;
                                velocityY = hitOffsetY;
                            }
                        } else {
                            done = false;
                        }
                    } else {
                        gameTime = (ducking ? 8 : 0) + (hasMap ? 0 : 1);
                    }
                }
            }
            if (!done && hasBoots) {
                if ((animState & ~1) != 2 && (animState & ~1) != 48) {
                    gameTime = (ducking ? 6 : 4) + (animState & 1);
                } else {
                    gameTime = (ducking ? 2 : 48) + (animState & 1);
                }
                resetTimers();
                done = true;
            }
            if (!done && hasBomb) {
                gameTime = (ducking ? 48 : 2) + (animState & 1);
                done = true;
            }
            if (!done) {
                gameTime = (ducking ? 8 : 0) + (animState & 1);
            }
            // speed at or below 0 overrides any choice made above.
            if (speed <= 0) {
                gameTime = 52 + (animState & 1);
                velocityX = 0;
                velocityY = 0;
            }
            // Converts the position into the new layer so the world position stays the same. For
            // example, moving from offset 1000 to offset 600 adds 400.
            if (targetLayer != originalLayer) {
                xScrollTarget += entities[originalLayer].offsetX - entities[targetLayer].offsetX;
                yScrollTarget += entities[originalLayer].offsetY - entities[targetLayer].offsetY;
            }
            // Latches are cleared so each input drives one decision.
            hasKey = false;
            hasMap = false;
            hasAmmo = false;
            hasBomb = false;
            hasShield = false;
            hasBoots = false;
            firstFrame = false;
            if (gameTime != animState) {
                int old = animState;
                // Falls that have not reached 4 use state 56 instead of 40.
                if ((gameTime & ~1) == 40 && fallCount < 4) {
                    animState = 56 + (gameTime & 1);
                } else {
                    animState = gameTime;
                }
                if ((animState & ~1) == 24) {
                    yScrollTarget += 256;
                    xScrollTarget -= 128 * (1 - ((animState & 1) << 1));
                } else if ((animState & ~1) == 26) {
                    yScrollTarget += 256;
                }
                // The death pose snaps to the grid. With nothing underneath, the player falls
                // first.
                if ((animState & ~1) == 52) {
                    int px = xScrollTarget;
                    int py = yScrollTarget;
                    xScrollTarget = ((xScrollTarget >> 4) + 1 >> 3 << 7) + 64;
                    yScrollTarget = (yScrollTarget >> 4) + 1 >> 3 << 7;
                    playerX += xScrollTarget - px;
                    eventIndex += yScrollTarget - py;
                    if (probeTileAt(0, 0, 0, 1) == -1) {
                        animState = ((old & ~1) == 40 ? 40 : 56) + (gameTime & 1);
                    }
                }
                int ofs = 0;
                if ((animState & ~1) == 10 || (animState & ~1) == 12 || (animState & ~1) == 14 || (animState & ~1) == 16) {
                    // The stride variant is random only when a walk starts. A walk already running
                    // continues from the half its cursor is in.
                    int variant = MainMidlet.nextRandom(2);
                    if ((old & ~1) == 10 || (old & ~1) == 12) {
                        variant = cursorX > 4 ? 1 : 0;
                    } else if ((old & ~1) == 14 || (old & ~1) == 16) {
                        variant = cursorX > 5 ? 1 : 0;
                    }
                    ofs = ((animState & ~1) != 10 && (animState & ~1) != 12 ? 3 : 1)
                            + variant * ((animState & ~1) != 10 && (animState & ~1) != 12 ? 5 : 4);
                }
                square = (animState >> 1) * 6;
                cursorX = frameData[square + 2] + ofs % (frameData[square + 3] + 1 - frameData[square + 2]);
                if ((animState & ~1) == 4 || (animState & ~1) == 48) {
                    ducking = true;
                } else if ((animState & ~1) == 6 || (animState & ~1) == 2) {
                    ducking = false;
                }
            }
        }
        // Type 0 scripts fire on a layer change or on entering another 128 cell.
        if (originalLayer != targetLayer || originalX >> 7 != xScrollTarget >> 7 || originalY >> 7 != yScrollTarget >> 7) {
            triggerScripts(0, -1);
        }
        leftLimit = playerX - 63;
        rightLimit = playerX + 62;
        topLimit = eventIndex - 255;
        bottomLimit = eventIndex - 2;
        switch (animState & ~1) {
            case 2:
            case 48:
            case 52:
                topLimit += 128;
                break;
            case 18:
            case 58:
                topLimit -= 75 * cursorX;
                bottomLimit -= 75 * cursorX;
                break;
            case 22:
            case 24:
                topLimit -= 128;
                bottomLimit -= 128;
                break;
            case 38:
                // The box follows an arc of 0, 50, 100, 50, 0 across cursor 0 to 4.
                topLimit -= cursorX < 3 ? cursorX * 50 : (4 - cursorX) * 50;
                bottomLimit -= cursorX < 3 ? cursorX * 50 : (4 - cursorX) * 50;
                break;
            default:
                break;
        }
        if (enemies != null) {
            // interactionHint is cleared on the same frames that the 0x4011 check runs, so a hint
            // lasts four frames.
            if ((frameCounter & 3) == 0) {
                interactionHint = -1;
            }
            // blocked is cleared every frame. A push sets it, and that also keeps the grid snap at
            // 416 from undoing the push.
            blocked = false;
            for (int i = 0; i < enemies.length; i += 8) {
                int id;
                int flags;
                // Enemy records are 8 ints: kind (-1 when empty), layer entity, x, y, a per-kind
                // value, trigger index, on/off state, and a vertical step. flagRecords[kind * 2 +
                // 1] holds the behaviour bits.
                if ((id = enemies[i]) != -1 && ((flags = flagRecords[id * 2 + 1]) & 0x7efd) != 0) {
                    int x = enemies[i + 2] + entities[enemies[i + 1]].offsetX;
                    int y = enemies[i + 3] + entities[enemies[i + 1]].offsetY;
                    if ((flags & 0x44) != 0) {
                        // Projectile
                        int oldx = x;
                        enemies[i + 2] += enemies[i + 4] * 128;
                        int newx = x + enemies[i + 4] * 128;
                        if ((flags & 0x40) != 0) {
                            enemies[i + 3] += enemies[i + 7];
                            y += enemies[i + 7];
                        }
                        if (findTileAt(newx, y - 64, 0, 1) == -1) {
                            // Checking both the old and the new x means a projectile moving 128
                            // per frame cannot jump over the 125-wide player box without hitting
                            // it.
                            if ((newx >= leftLimit - 16 && newx <= rightLimit + 16 || oldx >= leftLimit - 16 && oldx <= rightLimit + 16)
                                    && y >= topLimit && y <= bottomLimit) {
                                if (!cheatGodMode) {
                                    speed -= (flags & 4) != 0 ? 128 : animSequences[1] & 0xff;
                                }
                                enemies[i] = -1;
                            }
                        } else {
                            enemies[i] = -1;
                        }
                    } else if ((flags & 0x820) != 0) {
                        // The counter keeps rising after 4. Only state 1 does damage, and state 1
                        // ends when the counter reaches 4.
                        enemies[i + 4]++;
                        if (enemies[i + 6] == 1) {
                            if ((flags & 0x800) != 0) {
                                if (x >= leftLimit - 32 && x <= rightLimit + 32 && y >= topLimit + 256 - enemies[i + 4] * 32
                                        && y <= bottomLimit + 256 && !cheatGodMode) {
                                    speed -= 96;
                                }
                            } else if (x >= leftLimit - 32 && x <= rightLimit + 32 && y >= topLimit && y <= bottomLimit + enemies[i + 4] * 32
                                    && !cheatGodMode) {
                                speed -= 96;
                            }
                            if (enemies[i + 4] == 4) {
                                enemies[i + 6] = 0;
                            }
                        }
                    } else if ((flags & 0x280) != 0) {
                        // The counter rises from 0 to 4 and then holds until something outside
                        // moves it past 6; from there it climbs to 12. The reach follows 0, 1, 2,
                        // 3, 4, then 5 at 7 and back down to 0 at 12.
                        if (enemies[i + 4] < 4 || enemies[i + 4] > 6 && enemies[i + 4] < 12) {
                            enemies[i + 4]++;
                        }
                        int reach;
                        if ((reach = enemies[i + 4]) > 6) {
                            reach = 12 - reach;
                        }
                        if ((flags & 0x200) != 0) {
                            if (reach != 0 && x >= leftLimit - 92 && x <= rightLimit + 92 && y >= topLimit + 128 - reach * 25
                                    && y < bottomLimit + 128 && !cheatGodMode) {
                                speed -= 64;
                            }
                        } else if (reach != 0 && x >= leftLimit - 92 && x <= rightLimit + 92 && y >= topLimit && y < bottomLimit + reach * 25
                                && !cheatGodMode) {
                            speed -= 64;
                        }
                    } else if ((flags & 8) != 0 && (frameCounter & 1) == 0) {
                        boolean pressed = false;
                        if (leftLimit < x && rightLimit > x && bottomLimit > y - 32 && bottomLimit < y + 32) {
                            pressed = true;
                        } else if (findTileAt(x, y - 128, 0, 2) != -1) {
                            pressed = true;
                        }
                        if (enemies[i + 6] == 0 && pressed || enemies[i + 6] == 1 && !pressed) {
                            int index = i / 8;
                            // Each record has two condition scripts, one per state, at (index <<
                            // 1) + state. A null script always allows the toggle. A toggle writes
                            // the new state into triggers and fires type 2 scripts.
                            if (selectedTileTexture[(index << 1) + enemies[i + 6]] == null
                                    || evaluateScript(selectedTileTexture[(index << 1) + enemies[i + 6]], 0)) {
                                enemies[i + 6] = 1 - enemies[i + 6];
                                triggers[enemies[index * 8 + 5]] = (byte) enemies[index * 8 + 6];
                                triggerScripts(2, enemies[index * 8 + 5]);
                            }
                        }
                    } else if ((flags & 0x400) != 0) {
                        // Destination offsets are taken relative to the source cell, so the player
                        // keeps the same position within the cell. No fade is started here.
                        if (leftLimit < x + 16 && rightLimit > x - 16 && bottomLimit > y - 192 && topLimit < y - 64) {
                            int t = 0;
                            while (t < cachedScripts.length - 1) {
                                if (targetLayer == cachedScripts[t] && xScrollTarget >> 8 == cachedScripts[t + 1]
                                        && yScrollTarget - 128 >> 8 == cachedScripts[t + 2] && evaluateScript(cachedScripts, t + 6)) {
                                    pauseTimer = 20;
                                    nextLayer = cachedScripts[t + 3];
                                    targetX = (cachedScripts[t + 4] - cachedScripts[t + 1] << 8) + xScrollTarget;
                                    targetY = (cachedScripts[t + 5] - cachedScripts[t + 2] << 8) + yScrollTarget;
                                    t = cachedScripts.length;
                                    continue;
                                }
                                t += 7 + cachedScripts[t + 6];
                            }
                        }
                    } else if ((flags & 0x2000) != 0) {
                        int other = enemies[i + 4] * 8;
                        if (i != other) {
                            int ax = enemies[other + 2] + entities[enemies[other + 1]].offsetX;
                            int ay = enemies[other + 3] + entities[enemies[other + 1]].offsetY;
                            int sign = 0;
                            boolean hit = false;
                            // Coordinates are divided by 16 before they are multiplied, which
                            // keeps the dot and cross products within int range.
                            int dx = ax - x >> 4;
                            int dy = ay - y >> 4;
                            int d2 = dx * dx + dy * dy;
                            // The player crosses the segment when its corners lie on both sides of it
                            for (int t = 0; t < 4; t++) {
                                int corx = (((t & 1) == 0 ? leftLimit : rightLimit) - x >> 4)
                                        + ((animState & ~1) == 38 ? ((t & 1) << 2) - 2 : 0);
                                int cory = (t >> 1 == 0 ? topLimit : bottomLimit) - y >> 4;
                                int dot;
                                // Only corners whose projection falls strictly inside the segment
                                // count. A hit needs two such corners on opposite sides of the
                                // line.
                                if ((dot = dx * corx + dy * cory) > 0 && dot < d2) {
                                    int cross = dx * cory - dy * corx;
                                    if (sign == 0) {
                                        sign = cross;
                                    } else if (sign * cross < 0) {
                                        hit = true;
                                    }
                                }
                            }
                            if (hit) {
                                int index = i / 8;
                                if (selectedTileTexture[(index << 1) + enemies[i + 6]] == null
                                        || evaluateScript(selectedTileTexture[(index << 1) + enemies[i + 6]], 0)) {
                                    enemies[i + 6] = 1 - enemies[i + 6];
                                    triggers[enemies[i + 5]] = (byte) enemies[i + 6];
                                    triggerScripts(2, enemies[i + 5]);
                                }
                            }
                        }
                    } else if ((flags & 0x1000) != 0) {
                        // Fires only when the box's bottom is in the same 16-unit band as the
                        // platform top. The push is 24 * enemies[i + 4] per frame, at most one per
                        // frame because of blocked.
                        if (y - 128 >> 4 == bottomLimit + 8 >> 4 && x - 128 < rightLimit && x + 128 > leftLimit && !blocked
                                && targetLayer == enemies[i + 1] && (animState & ~1) != 24
                                && findSupportTile(enemies[i + 4] * (((animState & 1) << 1) - 1) * 24, 0, 0) == -1) {
                            xScrollTarget += 24 * enemies[i + 4];
                            velocityX = 0;
                            blocked = true;
                        }
                    } else if ((flags & 0x4011) != 0 && (frameCounter & 3) == 0) {
                        if ((flags & 0x10) != 0) {
                            if (y == eventIndex && (x == playerX || x == playerX + 128 - ((animState & 1) << 8))) {
                                interactionHint = 0;
                            }
                        } else if (y == eventIndex && x == playerX + 64 - ((animState & 1) << 7)) {
                            int index = i / 8;
                            if (selectedTileTexture[(index << 1) + enemies[i + 6]] == null
                                    || evaluateScript(selectedTileTexture[(index << 1) + enemies[i + 6]], 0)) {
                                interactionHint = 0;
                            }
                        }
                    }
                }
            }
        }
        if (landmines != null) {
            for (int i = 0; i < landmines.length; i += 9) {
                int id;
                if ((id = landmines[i]) != -1) {
                    // Bits 4 and up of landmines[i + 7] select a sequence and the low nibble holds
                    // the frame. A value of 32 or more means dying: it climbs to 31 +
                    // animSequences[id * 7 + 6] and then stays there.
                    if (landmines[i + 7] >= 32) {
                        if (landmines[i + 7] != 31 + animSequences[id * 7 + 6]) {
                            landmines[i + 7]++;
                        }
                    } else if (landmines[i + 5] <= 0) {
                        landmines[i + 7] = 32;
                        if (id == 0) {
                            restartLevel(180);
                        }
                    } else {
                        int localX = landmines[i + 2];
                        int by = landmines[i + 3] + entities[landmines[i + 1]].offsetY;
                        int bx = localX + entities[landmines[i + 1]].offsetX;
                        boolean jump = false;
                        boolean inc = true;
                        boolean hunting = by > topLimit + 64 && by < bottomLimit + ((1 - id) * 64 + 16);
                        // The walkable range is packed as two cell edges in units of 64, 8 bits
                        // each: left in the high byte, right in the low byte. For example, xt1
                        // 1280 and xt2 1664 pack to (20 << 8) | 26. A value of 0 means the range
                        // has not been computed, and the range is also recomputed once the
                        // landmine leaves it.
                        if (landmines[i + 8] == 0 || bx < (landmines[i + 8] & 0xff00) >> 8 << 6
                                || bx > (landmines[i + 8] & 0xff) << 6) {
                            // Recompute the walkable range around the current tile
                            int xt1 = bx & 0xff80;
                            int xt2 = bx & 0xff80;
                            // id 0 stands two cells tall and ignores the floor. id 1 stands one
                            // cell tall and needs floor under each cell it extends across.
                            while (findTileAt(xt1 - 64, by - (2 - id) * 128, 0, 1) == -1
                                    && (id == 0 || findTileAt(xt1 - 64, by, 0, 1) != -1)) {
                                xt1 -= 128;
                            }
                            while (findTileAt(xt2 + 192, by - (2 - id) * 128, 0, 1) == -1
                                    && (id == 0 || findTileAt(xt2 + 192, by, 0, 1) != -1)) {
                                xt2 += 128;
                            }
                            landmines[i + 8] = xt1 >> 6 << 8 | xt2 >> 6;
                        }
                        // A hunt is abandoned while the player stands outside the walkable range,
                        // unless the landmine's timer is still running.
                        if (hunting && landmines[i + 6] == 0 && ((playerX & 0xff80) < (landmines[i + 8] & 0xff00) >> 8 << 6
                                || (playerX & 0xff80) > (landmines[i + 8] & 0xff) << 6)) {
                            hunting = false;
                        }
                        if (hunting) {
                            // id 1 always turns toward the player. id 0 turns only when the player
                            // is more than 256 away, so it can back off while shooting.
                            if (id == 1 || bx < playerX - 256 || bx > playerX + 256) {
                                landmines[i + 4] = bx > playerX ? -1 : 1;
                            }
                            if (landmines[i + 6] != 0) {
                                landmines[i + 6]--;
                                if (id == 1) {
                                    landmines[i + 4] = -landmines[i + 4];
                                } else {
                                    jump = true;
                                    inc = landmines[i + 7] >= 16;
                                }
                            } else if (id == 1) {
                                if (bx > playerX - 192 && bx < playerX + 192) {
                                    landmines[i + 6] = animSequences[id * 7 + 3];
                                    if (!cheatGodMode) {
                                        speed -= animSequences[id * 7 + 1] & 0xff;
                                    }
                                    inc = false;
                                }
                            } else if (bx < playerX - 192 || bx > playerX + 192) {
                                // Each landmine owns one enemy slot, counted from the end of
                                // enemies: landmine n uses enemies.length - (n + 1) * 8. enemies
                                // must have that many records, and a landmine fires only when its
                                // own slot is empty.
                                int kid = enemies.length - (i / 9 + 1) * 8;
                                if (enemies[kid] == -1 && MainMidlet.nextRandom(animSequences[id * 7 + 3] >> 1) == 1) {
                                    landmines[i + 6] = animSequences[id * 7 + 3] >> 1;
                                    landmines[i + 7] = 16;
                                    inc = false;
                                    enemies[kid] = 10;
                                    enemies[kid + 1] = 0;
                                    enemies[kid + 2] = bx + 128 * landmines[i + 4];
                                    enemies[kid + 3] = by - 128;
                                    enemies[kid + 4] = landmines[i + 4];
                                    int tiles;
                                    // Vertical step per frame, aimed at the middle of the player
                                    // box. With the player 3 columns away and that middle 300
                                    // above the spawn point, the step is -100. A divisor of 1 is
                                    // used when both are in the same column, which avoids a zero
                                    // divisor.
                                    int div = (tiles = playerX - bx >> 7) == 0 ? 1 : tiles > 0 ? tiles : -tiles;
                                    enemies[kid + 7] = ((topLimit + bottomLimit >> 1) - enemies[kid + 3]) / div;
                                    restartLevel(181);
                                }
                            }
                        } else {
                            landmines[i + 6] = 0;
                        }
                        // Landmines move only while the player is within 1500 on either axis; the
                        // two tests are joined by ||, not &&.
                        if (playerX < bx + 1500 && playerX > bx - 1500 || eventIndex < by + 1500 && eventIndex > by - 1500) {
                            if (!jump) {
                                localX += ((animSequences[id * 7 + 2] & 0xff) >> 2) * landmines[i + 4];
                                int tx = bx + ((animSequences[id * 7 + 2] & 0xff) >> 2) * landmines[i + 4];
                                // When a step enters a new cell, the landmine stops if there is a
                                // wall ahead, a wall at head height for id 0, or no floor ahead.
                                // It may also stop at random while wandering. It turns round only
                                // if the cell behind can be walked.
                                if ((localX & 0xff80) != (landmines[i + 2] & 0xff80)
                                        && (findTileAt(tx + 128 * landmines[i + 4], by - 128, 0, 1) != -1
                                        || id == 0 && findTileAt(tx + 128 * landmines[i + 4], by - 256, 0, 1) != -1
                                        || findTileAt(tx + 128 * landmines[i + 4], by, 0, 1) == -1
                                        || !hunting && MainMidlet.nextRandom(48) == 16)) {
                                    if (findTileAt(tx - 256 * landmines[i + 4], by - 128, 0, 1) == -1
                                            && (id == 1 || findTileAt(tx - 256 * landmines[i + 4], by - 256, 0, 1) == -1)
                                            && findTileAt(tx - 256 * landmines[i + 4], by, 0, 1) != -1) {
                                        landmines[i + 4] = -landmines[i + 4];
                                    }
                                    localX = landmines[i + 2];
                                    inc = false;
                                    if (id == 1 && (playerX & 0xff80) != (tx & 0xff80)) {
                                        landmines[i + 6] = 0;
                                    }
                                }
                            }
                            if (inc) {
                                landmines[i + 2] = localX;
                                // The frame wraps within the length of the current sequence. Once
                                // the shooting sequence (16 and up) wraps back to 16, it is
                                // replaced by the last frame of sequence 0, so a shot plays only
                                // once. For example, with a length of 3 the values run 16, 17, 18,
                                // 16, and that 16 is replaced.
                                landmines[i + 7] = (landmines[i + 7] & 0xf0)
                                        + ((landmines[i + 7] & 0xf) + 1) % animSequences[id * 7 + 4 + (landmines[i + 7] >> 4)];
                                if (landmines[i + 7] == 16) {
                                    landmines[i + 7] = animSequences[id * 7 + 4] - 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs the player's per-tick input, movement and animation. A caller passes keys to handleKey,
 * which moves between the seven states through setState. Each update applies gravity and lands the
 * player on the first active Background item whose top the feet reach from above. It then moves by
 * speedX and speedY, steps the animation through nextFrame, and counts down the cooldown, boost
 * and high-jump timers. gravity, jumpStage, cooldown and holdingFire are static, so every instance
 * shares them, while the drawing tables are read through getStep, getSequenceFrame, getAnchor,
 * getPart and getImage, all indexed first by type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite driven once per tick by update(). status is one of 0..6. returnStatus holds the
 * state to return to. speedY is vertical speed, added to posY each tick. speedX is the horizontal
 * step, added to posX.
 */
public final class Player2 extends Sprite {

    /**
     * Holds one image, loaded by loadSprites. Each drawing table likewise has a single entry at
     * outer index 0, so type must be 0 for getImage and the other lookups.
     */
    private static Image[] sprites = new Image[1];
    /**
     * Packed rectangles of four shorts each; getPart copies the four starting at (|pieceIndex| -
     * 1) * 4.
     */
    private static short[][] frameRects = new short[][]{
        {
            0, 0, 52, 15, 52, 0, 53, 15, 105, 0, 43, 15, 148, 0, 52, 15, 0, 15, 51, 19, 51, 15, 50, 19, 101, 15, 46, 19, 147, 15, 52, 19, 0, 34, 31, 14, 31, 34, 42, 14, 73,
            34, 35, 14, 108, 34, 47, 14, 155, 34, 44, 14, 0, 48, 43, 15, 43, 48, 44, 15, 87, 48, 34, 15, 121, 48, 32, 15, 153, 48, 43, 15, 0, 63, 33, 10, 33, 63, 38, 10, 71, 63, 33, 10,
            104, 63, 23, 10, 127, 63, 35, 10, 162, 63, 37, 10, 0, 73, 30, 13, 30, 73, 26, 13, 56, 73, 30, 13, 86, 73, 28, 13, 114, 73, 30, 13, 144, 73, 27, 13, 171, 73, 11, 13, 182, 73,
            18, 5, 182, 78, 18, 6, 182, 84, 18, 2, 0, 86, 34, 14, 34, 86, 35, 14, 69, 86, 25, 9, 94, 86, 46, 19, 140, 86, 41, 19, 181, 86, 18, 9, 69, 95, 25, 17, 181, 95, 16, 5,
            0, 100, 34, 14, 34, 100, 35, 14, 181, 100, 16, 4, 94, 105, 34, 7, 133, 105, 33, 15, 166, 105, 31, 15, 69, 112, 24, 9, 93, 112, 40, 19, 0, 114, 34, 17, 34, 114, 35, 13,
            133, 120, 40, 15, 173, 120, 23, 6, 69, 121, 24, 17, 173, 126, 22, 9, 34, 127, 35, 11, 0, 131, 34, 17, 97, 131, 32, 17, 129, 135, 16, 12, 145, 135, 14, 12, 159, 135, 41,
            15, 34, 138, 27, 10, 61, 138, 36, 10, 0, 148, 38, 19, 38, 148, 42, 11, 80, 148, 33, 11, 113, 148, 37, 11, 150, 150, 33, 14, 183, 150, 15, 23, 38, 159, 27, 16, 65, 159,
            38, 16, 103, 159, 22, 8, 125, 159, 25, 12, 150, 164, 29, 9, 0, 167, 35, 8, 103, 167, 22, 8, 130, 173, 31, 13, 161, 173, 31, 14, 0, 175, 32, 16, 32, 175, 33, 16, 65, 175,
            31, 16, 96, 175, 34, 11, 96, 186, 28, 20, 124, 186, 28, 20, 152, 187, 40, 13, 0, 191, 32, 15, 32, 191, 31, 15, 63, 191, 32, 15, 152, 200, 40, 13, 0, 206, 28, 22, 28,
            206, 29, 22, 57, 206, 28, 22, 85, 206, 30, 22, 115, 206, 35, 22, 150, 213, 28, 8, 178, 213, 22, 14, 150, 221, 25, 9, 175, 227, 24, 12, 0, 228, 28, 22, 28, 228, 29, 22,
            57, 228, 28, 22, 85, 228, 29, 22, 114, 228, 30, 22, 144, 230, 31, 14, 177, 239, 23, 14, 146, 244, 31, 13, 0, 250, 28, 20, 28, 250, 29, 20, 57, 250, 30, 8, 87, 250, 30,
            13, 117, 250, 29, 12, 177, 253, 20, 11, 147, 257, 30, 13, 57, 258, 30, 12, 117, 262, 30, 11, 87, 263, 30, 10, 177, 264, 16, 2, 187, 266, 5, 5, 0, 270, 32, 17, 32, 270,
            31, 12, 157, 270, 30, 10, 63, 273, 31, 12, 94, 273, 32, 12, 126, 273, 31, 12, 157, 280, 32, 12, 32, 282, 30, 15, 62, 285, 30, 13, 92, 285, 30, 13, 122, 285, 31, 14, 0, 287,
            32, 13, 32, 297, 29, 12, 61, 298, 31, 10, 92, 298, 30, 10, 0, 300, 30, 10
        }
    };
    /**
     * One row per piece index, read by getAnchor with a 1-based index; the 39 rows make 1..39 the
     * valid range.
     */
    private static short[][][] anchorTables = new short[][][]{
        {
            {1, 102, -14, -48, 1, 123, -16, -26, 1, 105, -17, -14},
            {1, 100, -15, -47, 1, 115, -16, -25, 1, 107, -18, -13},
            {1, 91, -15, -48, 1, 125, -16, -26, 1, 127, -17, -14},
            {1, 92, -16, -48, 1, 124, -16, -26, 1, 114, -16, -14},
            {1, 93, -15, -47, 1, 121, -16, -25, 1, 111, -17, -13},
            {1, 108, -14, -47, 1, 78, -16, -27, 1, 79, -17, -14},
            {1, 84, -14, -47, 1, 128, -15, -27, 1, 88, -17, -14},
            {1, 85, -15, -47, 1, 131, -15, -27, 1, 130, -17, -14},
            {1, 71, -10, -49, 1, 34, -28, -40, 1, 62, -24, -33, 1, 68, -21, -18, 1, 46, -25, -7},
            {1, 41, -8, -51, 1, 53, -23, -34, 1, 67, -19, -19, 1, 73, -12, -8},
            {1, 26, -9, -45, 1, 40, -21, -49, 1, 19, -20, -18, 1, 56, -13, -8, 1, 13, -27, -32},
            {1, 27, -13, -45, 1, 60, -22, -49, 1, 42, -32, -27, 1, 69, -17, -32, 1, 20, -25, -18, 1, 63, -17, -8},
            {1, 35, -17, -32, 1, 28, -11, -45, 1, 61, -30, -32, 1, 21, -19, -18, 1, 49, -15, -8, 1, 31, -21, -50},
            {1, 29, -13, -45, 1, 70, -28, -51, 1, 12, -30, -32, 1, 64, -22, -18, 1, 77, -12, -8},
            {1, 30, -10, -45, 1, 113, -27, -49, 1, 24, -22, -18, 1, 43, -17, -32, 1, 76, -25, -8, 1, 45, -31, -28},
            {1, 118, -9, -51, 1, 25, -13, -45, 1, 37, -29, -48, 1, 44, -18, -32, 1, 23, -19, -18, 1, 54, -41, -31, 1, 75, -19, -8},
            {1, 132, -33, -6, 1, 109, -13, -48, 1, 89, -18, -15, 1, 129, -15, -28},
            {1, 109, -13, -48, 1, 89, -18, -15, 1, 129, -15, -28, 1, 74, -29, -6},
            {1, 80, -17, -16, 1, 94, -14, -48, 1, 117, -15, -26},
            {1, 104, -14, -48, 1, 81, -18, -16, 1, 133, -16, -26},
            {1, 101, -15, -48, 1, 122, -15, -26, 1, 87, -17, -16},
            {1, 95, -22, -48, 1, 82, -16, -16, 1, 135, -15, -26},
            {1, 103, -15, -48, 1, 134, -15, -26, 1, 120, -17, -16},
            {1, 58, -14, -41, 1, 47, -15, -24, 1, 32, -9, -9},
            {1, 65, -17, -27, 1, 57, -17, -38},
            {1, 59, -17, -45, 1, 48, -15, -28, 1, 22, -8, -13},
            {1, 52, -16, -39, 1, 39, -19, -26},
            {1, 51, -17, -41, 1, 33, -6, -9, 1, 16, -16, -24},
            {1, 55, -15, -46, 1, 9, -15, -14, 1, 17, -17, -29},
            {1, 5, -27, -49, 1, 18, -23, -15, 1, 1, -27, -30},
            {1, 6, -26, -48, 1, 2, -28, -29, 1, 10, -22, -14},
            {1, 7, -26, -48, 1, 3, -27, -29, 1, 11, -22, -14},
            {1, 8, -26, -45, 1, 4, -26, -26, 1, 66, -22, -11},
            {1, 38, -22, -48, 1, 14, -18, -29, 1, 36, -15, -14},
            {1, 50, -28, -50, 1, 15, -29, -31, 1, 72, -24, -16},
            {1, 126, -16, -32, 1, 112, -15, -20, 1, 98, -13, -8, 1, 99, -11, -44, 1, 119, 5, -38},
            {1, 126, -16, -32, 1, 112, -15, -20, 1, 98, -13, -8, 1, 99, -11, -44},
            {1, 106, -13, -46, 1, 90, -23, -32, 1, 110, -13, -8, 1, 116, -15, -19},
            {1, 97, -15, -45, 1, 86, -23, -31, 1, 83, -16, -18, 1, 96, -12, -7}
        }
    };
    /**
     * Seven frame lists, one per state through getStep; a position in a list is an animation
     * frame, and getMaxFrame is the list length minus one, so state 2 runs frames 0..12.
     */
    private static byte[][][] frameSequences = new byte[][][]{
        {
            {
                1, 2, 3, 4, 5, 6, 7, 8
            }, {
                9, 10, 11, 12, 13, 14, 15, 16
            }, {
                17, 18, 19, 20, 21, 21, 21, 22, 22, 22, 22, 23, 23
            }, {
                24, 25, 26, 27, 28, 29, 23
            }, {
                30, 31, 32, 33, 34, 35
            }, {
                36, 36, 37, 37
            }, {
                38, 38, 39, 39
            }
        }
    };
    /**
     * Added to speedY every update. update() sets it to 2 (falling), -2 (rising while
     * holdingFire) or 0 (landed or hover cap).
     */
    static int gravity;
    /**
     * Counts jump presses since the last landing: 0 on the ground, 1 after the first jump, 2 after
     * the second; a landing in update sets it back to 0.
     */
    static int jumpStage;
    /**
     * Drops by one at the start of each update while positive. While nonzero it blocks handleKey,
     * keeps nextFrame in state 6, and stops a landing from switching to state 0.
     */
    static int cooldown;
    /**
     * Set only by handleKey's held-key branch in state 4; update reads it to choose upward
     * gravity.
     */
    private static boolean holdingFire;

    /**
     * Starts standing in state 0, with speedX 6 as the normal horizontal step per tick.
     */
    final void reset() {
        // setState copies the old defaultVariant into variant, which is why both are set again
        // below.
        setState((byte) 0);
        posX = 60;
        posY = 30;
        speedX = 6;
        speedY = 0;
        // Makes the first update start falling; a landing then sets it to 0.
        gravity = 2;
        jumpStage = 0;
        defaultVariant = 1;
        variant = 1;
        width = 20;
        height = 47;
    }

    /**
     * Every change restarts the animation and resets variant to defaultVariant. For states 0..5,
     * returnStatus equals the new state, so nextFrame only ever switches state when leaving state 6.
     */
    final void setState(byte nextState) {
        // Kept so that states 2, 3 and 6 can react to the state being left.
        byte prevState = status;
        status = nextState;
        variant = defaultVariant;
        returnStatus = 0;
        // Restarting at frame 0 keeps getSequenceFrame inside the new state's list, which may be
        // shorter.
        frame = 0;

        switch (status) {
            case 0:
                return;
            case 1:
                returnStatus = 1;
                return;
            case 2:
                // Coming back from state 6 keeps the current speedY, so the return does not start
                // a new jump. Otherwise the impulse replaces whatever speedY was, and once gravity
                // is 2 it shrinks by 2 per tick, peaking after about ten ticks for -20.
                if (prevState != 6) {
                    if (Options.highJump) {
                        speedY = -28;
                    } else {
                        speedY = -20;
                    }
                }
                returnStatus = 2;
                return;
            case 3:
                // A second-stage impulse, smaller than the first, replaces the current rise or
                // fall speed, so a press while falling fast turns the fall into a rise.
                if (prevState != 6) {
                    if (Options.highJump) {
                        speedY = -20;
                    } else {
                        speedY = -14;
                    }
                }
                returnStatus = 3;
                return;
            case 4:
                returnStatus = 4;
                return;
            case 5:
                // Stops horizontal movement and any hover. update also ignores tiles in this
                // state, so nothing halts the fall before the below-screen check.
                speedX = 0;
                returnStatus = 5;
                holdingFire = false;
                return;
            case 6:
                // Remembering the previous state lets nextFrame return to it, and a return to
                // state 2 or 3 then skips the jump impulse because prevState is 6.
                returnStatus = prevState;
                holdingFire = false;
                return;
        }
    }

    /**
     * Advances one frame per call: states 2 and 3 hold their last frame, the others wrap to 0.
     * State 6 is then left for returnStatus on the first call with cooldown 0, whatever its frame,
     * so the cooldown alone decides how long it lasts.
     */
    final void nextFrame() {
        if (frame < getMaxFrame()) {
            frame++;
        } else if (status == 2 || status == 3) {
            // Pins the jump poses on their last frame until the next setState.
            frame = getMaxFrame();
        } else {
            frame = 0;
        }

        if (status != returnStatus) {
            if (status == 6 && cooldown != 0) {
            } else {
                setState(returnStatus);
            }
        }
    }

    /**
     * Box centred on posX with its bottom at posY + speedY, i.e. where the feet will be after
     * this tick's move. Example: posX 60, posY 30, speedY 0, width 20, height 47 gives {50, -17,
     * 20, 47}.
     */
    final int[] getBounds() {
        // Local copies shadow the fields; only the y copy adds speedY.
        int posX = this.posX;
        int posY = this.posY + speedY;
        return new int[]{
            posX - (width >> 1), posY - height, width, height
        };
    }

    static void loadSprites(int stage) {
        // Loads once; later calls reuse the cached image.
        if (sprites[0] == null) {
            sprites[0] = MainCanvas.loadImage(3, String.valueOf(0));
        }
    }

    /**
     * Only variant 0 gives 1; the default variant 1 set by reset gives 0.
     */
    final int getFlipMode() {
        if (variant == 0) {
            return 1;
        }

        return 0;
    }

    public final int getMaxFrame() {
        // Example: state 3's list has 7 entries, so its last frame is 6.
        return frameSequences[type][getStep(status)].length - 1;
    }

    /**
     * Identity for 0..6; any other state gives -1, which makes the array lookup in getMaxFrame
     * throw.
     */
    final int getStep(int stateID) {
        switch (stateID) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return -1;
        }
    }

    final short getSequenceFrame(int stepIndex) {
        // Valid only while frame lies within the step's list, which setState and nextFrame keep
        // true for the current status.
        return frameSequences[type][stepIndex][frame];
    }

    final short[] getAnchor(int pieceIndex) {
        // pieceIndex is 1-based, so 1 reads the first row.
        return anchorTables[type][pieceIndex - 1];
    }

    final short[] getPart(int pieceIndex) {
        // The sign of pieceIndex is dropped, so 3 and -3 give the same rectangle. Example:
        // pieceIndex 2 gives rectIndex 1 and copies elements 4..7, {52, 0, 53, 15}.
        int rectIndex = Math.abs(pieceIndex) - 1;
        short[] output = new short[4];
        for (int i = 0; i < output.length; i++) {
            output[i] = frameRects[type][(rectIndex << 2) + i];
        }
        return output;
    }

    final Image getImage() {
        return sprites[type];
    }

    /**
     * Input is ignored during cooldown and in states 5 and 6. Otherwise holdingFire is cleared on
     * every call and only set again by the held-key branch below.
     */
    final void handleKey(int pressedKey, int heldKey) {
        if (cooldown != 0 || status == 6 || status == 5) {
        } else {
            holdingFire = false;
            if (pressedKey == 5) {
                // Both the pressedKey code and the canvas's last raw keyCode must match before the
                // jump logic runs.
                if (MainCanvas.keyCode == MainCanvas.KEY_NUM5 || MainCanvas.keyCode == -5) {
                    // First press on the ground (speedY 0) jumps. A second press, or a press
                    // while falling in state 0 or 1, goes to state 3. A third goes to state 4 and
                    // caps downward speed at 10.
                    if (speedY == 0 && (status == 0 || status == 1)) {
                        setState((byte) 2);
                        jumpStage = 1;
                        return;
                    } else if (jumpStage == 1 || speedY != 0 && (status == 0 || status == 1)) {
                        setState((byte) 3);
                        jumpStage = 2;
                        return;
                    } else if (jumpStage == 2) {
                        // No return here, so the held-key check below can set holdingFire in this
                        // same call.
                        setState((byte) 4);
                        if (speedY >= 10) speedY = 10;
                    }
                }
            }

            if (heldKey == 5) {
                if (MainCanvas.keyCode == MainCanvas.KEY_NUM5 || MainCanvas.keyCode == -5) {
                    if (status == 4) {
                        // Each call with the key held spends one unit of barWidth; at 0 the hover
                        // stops, and the return also skips the shot check for this call.
                        MainCanvas.barWidth--;

                        if (MainCanvas.barWidth <= 0) {
                            MainCanvas.barWidth = 0;
                            return;
                        }

                        holdingFire = true;
                    }
                }
            }

            if (pressedKey == 7) {
                if (MainCanvas.energy > 0) {
                    // Energy is spent only when some bullet slot is free; Traps.fire then picks
                    // the first free slot itself.
                    for (int i = 0; i < Traps.bullets.length; i++) {
                        if (!Traps.bullets[i].active) {
                            MainCanvas.energy--;
                            Traps.fire();
                            return;
                        }
                    }
                }
            }
        }
    }

    final void update() {
        if (cooldown > 0) cooldown--;

        // Gravity chosen by the previous update applies first. On a tile this alternates: a
        // landing tick zeroes gravity and speedY, the next adds 0, finds no landing because speedY
        // is not positive, and sets gravity back to 2. So speedY ends every standing tick at 0,
        // which keeps handleKey's ground test true.
        speedY += gravity;

        // Terminal fall speed: 48 + 2 reaches 50, and 50 + 2 is cut back to 50.
        if (speedY >= 50) {
            speedY = 50;
        }

        boolean foundTile = false;
        check:
        {
            for (int i = 0; i < Background.items.length; i++) {
                // State 5 skips every tile.
                if (Background.items[i].active && status != 5) {
                    // Landing needs downward speed, and the feet (posY, before this tick's move)
                    // at or above the tile top (y - height). Without this check, a tile entered
                    // from the side or from below would snap the player onto it.
                    if (speedY > 0 && posY <= Background.items[i].y - Background.items[i].height) {
                        // The player box uses posY + speedY, so the test checks where the feet
                        // will be after this tick's move; overlap counts touching edges.
                        int[] hbPlayer = getBounds(), hbTile = Background.items[i].getBounds();
                        if (hbPlayer[0] <= hbTile[0] + hbTile[2]) {
                            if (hbPlayer[0] + hbPlayer[2] >= hbTile[0]) {
                                if (hbPlayer[1] <= hbTile[1] + hbTile[3]) {
                                    if (hbPlayer[1] + hbPlayer[3] >= hbTile[1]) {
                                        // Snaps the feet onto the tile top; the break makes the
                                        // first matching tile in array order win.
                                        posY = Background.items[i].y - Background.items[i].height;

                                        // With boost the landing state is 1; without it, state 0,
                                        // unless cooldown is still running.
                                        if (Options.boosted) {
                                            if (status != 1) {
                                                setState((byte) 1);
                                            }
                                        } else if (status != 0 && cooldown == 0) {
                                            setState((byte) 0);
                                        }

                                        jumpStage = 0;
                                        gravity = 0;
                                        speedY = 0;
                                        foundTile = true;
                                        break check;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only airborne ticks choose gravity for the next update: 2 to fall, or -2 while hovering,
        // dropped to 0 once speedY is -8 or below. Example: from speedY 10, hovering lowers it by
        // 2 per tick to -8 and then holds it there.
        if (!foundTile) {
            if (!holdingFire) {
                gravity = 2;
            } else {
                gravity = -2;
                if (speedY <= -8) {
                    gravity = 0;
                }
            }
        }

        // Moving after the landing check means a landed tick moves only horizontally, since speedY
        // is then 0.
        posX += speedX;
        posY += speedY;
        // The animation step and the state 6 exit run after movement, on the state the landing may
        // just have set.
        nextFrame();

        if (Options.boosted) {
            Options.boostTimer--;
            if (Options.boostTimer <= 0) {
                Options.boosted = false;
                // Boost expiry restores the normal step of 6 that reset uses.
                speedX = 6;
            }
        }

        if (Options.highJump) {
            Options.highJumpTimer--;
            if (Options.highJumpTimer <= 0) {
                // High jump only changes the impulse in setState, so expiry affects the next jump,
                // not one in progress.
                Options.highJump = false;
            }
        }

        // Below the 320-pixel screen by more than height + speedY ends play through main state
        // 15. Movement stops first.
        if (posY > 320 + height + speedY) {
            // Example: with height 47 at full fall speed 50 this triggers once posY exceeds 417.
            speedX = 0;
            MainCanvas.changeMainState((byte) 15);
        }

        if (posY < 80) {
            // Above y 80 the view scrolls up by the overshoot: posY 30 gives scrollY -50;
            // otherwise scrollY is 0.
            Background.scrollY = posY - 80;
        } else {
            Background.scrollY = 0;
        }
    }

    /**
     * Nothing is drawn in intro mode; otherwise the full 240 by 320 clip is set before every
     * paint.
     */
    final void paintClipped(Graphics g) {
        if (!MainCanvas.introMode) {
            g.setClip(0, 0, 240, 320);
            paint(g);
        }
    }
}

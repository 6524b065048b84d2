/*
 * Draws game frames onto a 360x640 MIDP Graphics from static state, and loadSprites(0) must
 * succeed before render runs. render reads GameEngine and TiltController fields and picks one of
 * three scenes. With screenMode 1, drawGlass paints a glass, a sloped liquid surface and a line of
 * froth. With gameState 6, only the picture set by loadBackground is shown. Otherwise the pitch,
 * coach, ball, bonus sprite, player and enemies are drawn, then drawHud adds scores, level, timer
 * and any overlay chosen with setOverlay. Game positions carry four fractional bits and reach the
 * screen as (value >> 4) + 188 across and + 326 down.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PitchRenderer {

    private static GameCanvas game;

    private static SpriteSheet pitch;
    private static SpriteSheet lvHud;
    private static SpriteSheet pause;
    private static SpriteSheet glow;
    private static SpriteSheet ball;
    private static SpriteSheet keeper;
    private static SpriteSheet oppo;
    private static SpriteSheet player;
    private static SpriteSheet scoreDigits;
    private static SpriteSheet tig;
    private static SpriteSheet numbers;
    private static SpriteSheet meerkat;
    private static SpriteSheet coach;
    private static SpriteSheet sponsor;

    /**
     * Full-screen picture drawn by drawBackdrop. It is null after clearBackground and unchanged
     * when loadBackground fails.
     */
    public static Image background;
    public static SpriteSheet smallBg;
    public static SpriteSheet rep;
    public static SpriteSheet drop;
    public static SpriteSheet fireball;
    public static SpriteSheet knock;
    public static SpriteSheet froth;

    public static int frothSpacing;

    public static SpriteSheet press;
    public static SpriteSheet redGlow;
    public static SpriteSheet blueGlow;
    /**
     * Glass picture that drawGlass cuts at the lowest surface point. Nothing in this class assigns
     * it, so it must be set before the tilt scene is drawn.
     */
    public static Image glassImage;

    /**
     * Liquid picture that drawGlass copies row by row at the same coordinates as the glass, so the
     * two line up.
     */
    public static Image drinkImage;

    /**
     * Cached widths of the 12 score-glyph frames. Frames 0-9 are digits; drawHud puts frame 11
     * between the two scores and frame 10 in the timer.
     */
    private static int[] digitWidths = new int[12];
    /**
     * -1 means no overlay; any other value is the index handed to drawOverlay.
     */
    private static int overlayFrame = -1;
    private static boolean loaded = false;

    public static void setGame(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    /**
     * Only step 0 has sprites, and once loaded is set later calls do nothing. Any failure,
     * OutOfMemoryError included, sets GameCanvas.busy and leaves loaded false, so the next call
     * retries.
     */
    public static void loadSprites(int step) {
        if (loaded) {
            return;
        }
        try {
            switch (step) {
                case 0: {
                    pitch = SpriteSheet.load("/pepsi_pitch.png");
                    lvHud = SpriteSheet.load("/lv.png");
                    pause = SpriteSheet.load("/pause.png");
                    glow = SpriteSheet.load("/b_glow.png");
                    ball = SpriteSheet.load("/ball_a.spr");
                    keeper = SpriteSheet.load("/keeper.spr");
                    oppo = SpriteSheet.load("/oppo_a.spr");
                    player = SpriteSheet.load("/player_a.spr");
                    scoreDigits = SpriteSheet.load("/sc.spr");
                    tig = SpriteSheet.load("/tig.spr");
                    numbers = SpriteSheet.load("/bn.spr");
                    meerkat = SpriteSheet.load("/meerkat_a.spr");
                    coach = SpriteSheet.load("/coach.spr");
                    sponsor = SpriteSheet.load("/pepsi.spr");
                    smallBg = SpriteSheet.load("/m_bg_sm.png");
                    rep = SpriteSheet.load("/rep.png");
                    drop = SpriteSheet.load("/drop.png");
                    fireball = SpriteSheet.load("/fireball.png");
                    knock = SpriteSheet.load("/knock.png");
                    froth = SpriteSheet.load("/froth.spr");
                    // Spacing between froth sprites along the surface line in drawGlass.
                    frothSpacing = froth.frameWidth(0) - 2;
                    press = SpriteSheet.load("/press.png");
                    redGlow = SpriteSheet.load("/red_glow.png");
                    blueGlow = SpriteSheet.load("/blue_glow.png");
                    // Cached here so drawScoreDigit and the right-aligned two-digit score in
                    // drawHud need no frameWidth call per draw.
                    for (int i = 0; i < 12; ++i) {
                        digitWidths[i] = scoreDigits.frameWidth(i);
                    }
                    loaded = true;
                    break;
                }
            }
        } catch (Exception | Error e1) {
            GameCanvas.busy = 1;
        }
    }

    public static void reset() {
    }

    /**
     * Draws one glyph at x and returns where the next glyph starts, so calls can be chained left
     * to right.
     */
    private static int drawScoreDigit(int x, int y, int digit, Graphics graphics) {
        scoreDigits.drawFrame(graphics, x, y, digit, 0, 20, 0);
        return x + digitWidths[digit];
    }

    /**
     * Draws a panel centred on (188, 320) over the smallBg backdrop. Index 6 uses the fireball
     * picture, 5 the knock picture, and any other value that tig frame. Text rows are placed from
     * the picture size scaled by 333/256 across and by 4 down.
     */
    private static void drawOverlay(int index, Graphics graphics) {
        int frameW;
        int frameH;
        if (index == 6) {
            frameW = fireball.frameWidth(0);
            frameH = fireball.frameHeight(0);
        } else if (index == 5) {
            frameW = knock.frameWidth(0);
            frameH = knock.frameHeight(0);
        } else {
            frameW = tig.frameWidth(index);
            frameH = tig.frameHeight(index);
        }

        // Example: a 100 by 40 frame gives scaledW 130 and scaledH 160, so top is 240.
        int scaledW = frameW * 333 >> 8;
        int scaledH = frameH * 1024 >> 8;
        int left = 188 - (scaledW >> 1);
        int top = 320 - (scaledH >> 1);

        smallBg.drawFrame(graphics, 188 - (smallBg.frameWidth(0) >> 1),
                320 - (smallBg.frameHeight(0) >> 1), 0, 0, 0, 0);

        // First row sits a quarter of scaledH below top; scaledH 160 and top 240 give 280. Indexes
        // 1 and 3 move up 20 px to make room for the extra picture drawn 150 px lower.
        int y1 = top + (scaledH * 64 >> 8);
        if (index == 3 || index == 1) {
            y1 -= 20;
        }
        if (index == 6) {
            fireball.drawFrame(graphics, 188 - (fireball.frameWidth(0) >> 1), y1, 0, 0, 20, 0);
        } else if (index == 5) {
            knock.drawFrame(graphics, 188 - (knock.frameWidth(0) >> 1), y1, 0, 0, 20, 0);
        } else {
            tig.drawFrame(graphics, 188 - (tig.frameWidth(index) >> 1), y1, index, 0, 20, 0);
        }
        if (index == 1) {
            drop.drawFrame(graphics, 188 - (drop.frameWidth(0) >> 1), y1 + 150, 0, 0, 20, 0);
        } else if (index == 3) {
            rep.drawFrame(graphics, 188 - (rep.frameWidth(0) >> 1), y1 + 150, 0, 0, 20, 0);
        }

        // Second row sits about two thirds down (171/256); scaledH 160 gives 240 + 106 = 346.
        int y2 = top + (scaledH * 171 >> 8);
        if (index == 3 || index == 1) {
            y2 -= 20;
        }

        // Indexes 0, 5 and 6 show the seconds left. The others show left score, frame 10 at the
        // centre, then right score.
        if (index == 0 || index == 6 || index == 5) {
            numbers.drawFrame(graphics, 188, y2 - 5, GameEngine.secondsLeft, 0, 20, 0);
        } else {
            // A quarter of scaledW, so each score sits that far from the centre glyph; scaledW 130
            // gives 32.
            int halfSpacing = (scaledW >> 1) * 128 >> 8;
            numbers.drawFrame(graphics, 188, y2, 10, 0, 20, 0);

            if (GameEngine.scores[0] < 10) {
                numbers.drawFrame(graphics, 188 - halfSpacing, y2, GameEngine.scores[0], 0, 20, 0);
            } else {
                // Two-digit left score: the units go 5 px right of its slot, and the tens sit just
                // left of them, offset by the tens frame width.
                numbers.drawFrame(graphics, 188 - halfSpacing + 5, y2, GameEngine.scores[0] % 10, 0, 20, 0);
                numbers.drawFrame(graphics, 188 - halfSpacing - numbers.frameWidth(GameEngine.scores[0] / 10), y2, GameEngine.scores[0] / 10, 0, 20, 0);
            }

            if (GameEngine.scores[1] < 10) {
                numbers.drawFrame(graphics, 188 + halfSpacing, y2, GameEngine.scores[1], 0, 20, 0);
            } else {
                // Mirrors the left score: the tens go 5 px left of the slot, and the units sit
                // right of it, offset by the tens frame width.
                numbers.drawFrame(graphics, 188 + halfSpacing + numbers.frameWidth(GameEngine.scores[1] / 10), y2, GameEngine.scores[1] % 10, 0, 20, 0);
                numbers.drawFrame(graphics, 188 + halfSpacing - 5, y2, GameEngine.scores[1] / 10, 0, 20, 0);
            }
        }
    }

    /**
     * A load failure is swallowed and the previous background stays.
     */
    public static void loadBackground(int index) {
        try {
            background = Image.createImage("/tim" + index + ".jpg");
        } catch (Exception e1) {
        }
    }

    public static void clearBackground() {
        background = null;
    }

    private static void drawBackdrop(Graphics graphics) {
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot crop the
        // backdrop.
        graphics.setClip(0, 0, 360, 640);
        graphics.drawImage(background, 0, 0, 0);
    }

    public static void clearOverlay() {
        overlayFrame = -1;
    }

    public static void setOverlay(int frame) {
        overlayFrame = frame;
    }

    /**
     * Draws only while spawnActive and bonusData[4] is not 4. bonusData[6] picks a frame base of
     * 0, 8 or 23, and a negative bonusData[2] adds 4, 6 or 5. bonusData[7] / 5 then steps within
     * that block, so type 1 with bonusData[2] = -3 and bonusData[7] = 12 gives 8 + 6 + 2 = 16.
     */
    private static void drawBonus(Graphics graphics) {
        int frame = 0;
        if (GameEngine.spawnActive && GameEngine.bonusData[4] != 4) {
            switch (GameEngine.bonusData[6]) {
                case 0: {
                    frame = 0;
                    if (GameEngine.bonusData[2] < 0) {
                        frame += 4;
                    }
                    break;
                }
                case 1: {
                    frame = 8;
                    if (GameEngine.bonusData[2] < 0) {
                        frame += 6;
                    }
                    break;
                }
                case 2: {
                    frame = 23;
                    if (GameEngine.bonusData[2] < 0) {
                        frame += 5;
                    }
                    break;
                }
            }
            int index = frame + GameEngine.bonusData[7] / 5;
            // Centred on the bonus position converted to screen coordinates.
            meerkat.drawFrame(graphics, (GameEngine.bonusData[0] >> 4) + 188 - meerkat.frameWidth(index) / 2,
                    (GameEngine.bonusData[1] >> 4) + 326 - meerkat.frameHeight(index) / 2, index, 0, 20, 0);
        }
    }

    /**
     * Score, level and timer are skipped while paused. The overlay is still drawn when set and
     * GameCanvas.screen is 6, on top of everything render painted.
     */
    private static void drawHud(Graphics graphics) {
        int x;
        int seconds;
        if (!GameEngine.paused) {
            if (GameEngine.scores[0] < 10) {
                x = drawScoreDigit(164, 6, GameEngine.scores[0], graphics);
            } else {
                // The tens start one tens-width left of 164, so the units digit always begins at
                // 164 whatever the score.
                x = drawScoreDigit(drawScoreDigit(164 - digitWidths[GameEngine.scores[0] / 10], 6, GameEngine.scores[0] / 10, graphics), 6, GameEngine.scores[0] % 10, graphics);
            }
            // Four-pixel gaps around separator frame 11; the right score then grows rightwards.
            x += 4;
            x = drawScoreDigit(x, 6, 11, graphics);
            x += 4;
            if (GameEngine.scores[1] < 10) {
                x = drawScoreDigit(x, 6, GameEngine.scores[1], graphics);
            } else {
                x = drawScoreDigit(drawScoreDigit(x, 6, GameEngine.scores[1] / 10, graphics), 6, GameEngine.scores[1] % 10, graphics);
            }
            // Level glyph at (70, 4), shown one-based.
            x = drawScoreDigit(70, 4, GameEngine.savedLevel + 1, graphics);

            // Divided into whole seconds after clamping at 0. For example, 45300 shows 0, frame
            // 10, 4, 5.
            seconds = (GameEngine.timeLeft < 0 ? 0 : GameEngine.timeLeft) / 1000;

            x = 275;
            x = drawScoreDigit(x, 6, 0, graphics);
            x = x + 4;
            x = drawScoreDigit(x, 6, 10, graphics);
            x = x + 4;
            x = drawScoreDigit(x, 6, seconds / 10, graphics);
            x = x + 4;
            drawScoreDigit(x, 6, seconds % 10, graphics);
        }
        if (overlayFrame != -1 && GameCanvas.screen == 6) {
            drawOverlay(overlayFrame, graphics);
        }
    }

    /**
     * TiltController.leftLevel and rightLevel give the surface height at the left and right edge.
     * top and bottom are the higher and lower of the two.
     */
    private static void drawGlass(Graphics graphics) {
        // Levels count up from the screen bottom, so a higher level gives a smaller y.
        int yA = 640 - TiltController.leftLevel;
        int yB = 640 - TiltController.rightLevel;

        int top = 640;
        int bottom = 0;
        int xLeft = 0;
        int xRight = 360;

        if (yA > bottom) {
            bottom = yA;
        }
        if (yA < top) {
            top = yA;
        }
        if (yB > bottom) {
            bottom = yB;
        }
        if (yB < top) {
            top = yB;
        }

        // Capped at 639 so the liquid region below it is at least one row tall.
        if (bottom >= 640) {
            bottom = 639;
        }

        graphics.setClip(0, 0, 360, 640);

        // Glass shows above the lowest surface point; liquid is painted from there down and along
        // the slope.
        graphics.drawRegion(glassImage, 0, 0, 360, bottom, 0, 0, 0, 20);

        // States 2 and 3 show only the empty glass.
        if (TiltController.state != 3 && TiltController.state != 2) {

            if (drinkImage != null) {
                graphics.drawRegion(drinkImage, 0, bottom, 360, 640 - bottom, 0, 0, bottom, 20);
            }

            // The band between top and bottom is filled one row at a time, and each row's liquid
            // width changes linearly. 23592960 is 360 << 16, so step is the row-to-row width
            // change in 16.16 fixed point.
            if (yA != yB) {
                int acc = 0;
                if (yA < yB) {
                    // Left side higher: each row runs from x 0 and widens by step. With yA 300 and
                    // yB 340, step is 9 px, rows 300..339 get widths 0, 9, ..., 351, and xRight
                    // becomes 360.
                    int step = 23592960 / (yB - yA);
                    xRight = (bottom - top) * step >> 16;
                    int y = top;
                    while (y < bottom) {
                        graphics.drawRegion(drinkImage, 0, y, acc >> 16, 1, 0, 0, y, 20);
                        ++y;
                        acc += step;
                    }
                } else {
                    // Right side higher: the mirror case. Rows run upward from bottom - 1, each
                    // starting step further right and ending at x 360, so the liquid narrows
                    // toward the right edge.
                    int step = 23592960 / (yA - yB);
                    xLeft = 360 - ((bottom - top) * step >> 16);
                    xRight = 360;
                    int x = acc + (step + (xLeft << 16));
                    int y = bottom - 1;
                    while (y > top) {
                        graphics.drawRegion(drinkImage, x >> 16, y, 360 - (x >> 16), 1, 0, x >> 16, y, 20);
                        --y;
                        x += step;
                    }
                }
            }

            // dx and dy are frothSpacing turned by the tilt using 16.16 trig values. Sprites are
            // laid both ways from the midpoint of the surface line.
            int dir = TiltController.tilt;
            int dx = frothSpacing * TrigTables.cos(dir) >> 16;
            int dy = frothSpacing * TrigTables.sin(dir) >> 16;
            int cx = xLeft + xRight >> 1;
            int cy = top + bottom >> 1;
            // Sprites per side are the surface width times 1.2 (614/512) divided by dx, plus one,
            // rounded down to even, then halved. Width 360 and dx 20 give 431 / 20 = 21, then 22,
            // then 11.
            int count = (((xRight - xLeft) * 614 >> 9) / dx + 1 & ~1) >> 1;
            // Turns the tilt into a froth frame. A non-negative tilt is used as is, a negative
            // tilt t becomes 63 - t (-5 gives 68), and the result is capped at 125.
            if (dir < 0) {
                dir = 63 - dir;
            }
            if (dir >= 126) {
                dir = 125;
            }
            froth.drawFrame(graphics, cx, cy, dir, 0, 20, 0);
            for (int n = 1; n <= count; ++n) {
                int ox = dx * n;
                int oy = dy * n;
                // A 3x3 dot in the current colour goes under each froth sprite.
                graphics.fillRect(cx - ox - 1, cy - oy - 1, 3, 3);
                graphics.fillRect(cx + ox - 1, cy + oy - 1, 3, 3);
                froth.drawFrame(graphics, cx - ox, cy - oy, dir, 0, 20, 0);
                froth.drawFrame(graphics, cx + ox, cy + oy, dir, 0, 20, 0);
            }
            // Prompt panel shown when there is no tilt sensor and no touch, centred on x 180
            // rather than the 188 used elsewhere.
            if (!TiltController.sensorAvailable && !GameEngine.touchDown) {
                smallBg.drawFrame(graphics, 180 - (smallBg.frameWidth(0) >> 1),
                        320 - (smallBg.frameHeight(0) >> 1), 0, 0, 0, 0);
                press.drawFrame(graphics, 180 - (press.frameWidth(0) >> 1),
                        320 - (press.frameHeight(0) >> 1), 0, 0, 0, 0);
            }
        }
    }

    /**
     * The tilt scene and gameState 6 return early with only their own layer. Otherwise layers go
     * back to front, and drawHud comes last so its glyphs and overlay cover the sprites.
     */
    public static void render(Graphics graphics) {
        if (GameEngine.screenMode == 1) {
            drawGlass(graphics);
            return;
        }
        if (GameEngine.gameState == 6) {
            drawBackdrop(graphics);
            return;
        }
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 360, 0);
        graphics.fillRect(0, 640, 360, 0);
        pitch.drawFrame(graphics, 0, 0, 0, 0, 20, 0);
        if (!GameEngine.paused) {
            lvHud.drawFrame(graphics, 8, 3, 0, 0, 20, 0);
            pause.drawFrame(graphics, 275, 614, 0, 0, 20, 0);
        }
        int frame;
        if (!GameEngine.paused && GameEngine.roundStage == 1) {
            // Shown while bit 256 of timeLeft is clear, so the glow blinks as timeLeft counts.
            if ((GameEngine.timeLeft & 256) == 0) {
                glow.drawFrame(graphics, -31, 320 - glow.frameHeight(0) / 2, 0, 0, 20, 0);
            }
            // During roundStage 1 the coach moves in to x -20 and animates from frame 1, advancing
            // every 5 units of animationState[7].
            frame = 1 + GameEngine.animationState[7] / 5;
            coach.drawFrame(graphics, -20, 200, frame, 0, 20, 0);
        } else {
            coach.drawFrame(graphics, -44, 200, 0, 0, 20, 0);
        }
        // gameState 0 leaves only the pitch, coach and HUD.
        if (GameEngine.gameState != 0) {
            // The ball's top-left corner is 12 px up and left of the puck position; the phase
            // glows below use 22 px.
            ball.drawFrame(graphics, (GameEngine.puckState[0] >> 4) + 188 - 12,
                    (GameEngine.puckState[1] >> 4) + 326 - 12, 0, 0, 20, 0);
            drawBonus(graphics);
            if (GameEngine.phase != 0) {
                if (GameEngine.phase == 1) {
                    blueGlow.drawFrame(graphics, (GameEngine.puckState[0] >> 4) + 188 - 22,
                            (GameEngine.puckState[1] >> 4) + 326 - 22, 0, 0, 20, 0);
                } else {
                    redGlow.drawFrame(graphics, (GameEngine.puckState[0] >> 4) + 188 - 22,
                            (GameEngine.puckState[1] >> 4) + 326 - 22, 0, 0, 20, 0);
                }
            }
            // playerState[8] picks a block of 4 frames and playerState[7] / 5 the frame within it,
            // so 2 and 13 give frame 10. The sprite is centred across, with the position a quarter
            // of the way down it.
            frame = GameEngine.playerState[8] * 4 + GameEngine.playerState[7] / 5;
            player.drawFrame(graphics, (GameEngine.playerState[0] >> 4) + 188 - (player.frameWidth(frame) >> 1),
                    (GameEngine.playerState[1] >> 4) + 326 - (player.frameHeight(frame) >> 2), frame, 0, 20, 0);
            // enemyStates holds 9 ints per enemy: 0 and 1 are the position and 7 the animation
            // counter. Enemy 0 uses the keeper sheet with the player's frame rule; the others use
            // oppo with counter / 4.
            for (int i = 0; i < GameEngine.enemyCount; ++i) {
                if (i == 0) {
                    frame = GameEngine.enemyStates[8] * 4 + GameEngine.enemyStates[7] / 5;
                    keeper.drawFrame(graphics, (GameEngine.enemyStates[i * 9 + 0] >> 4) + 188 - (keeper.frameWidth(frame) >> 1),
                            (GameEngine.enemyStates[i * 9 + 1] >> 4) + 326 - (keeper.frameHeight(frame) >> 2), frame, 0, 20, 0);
                } else {
                    frame = GameEngine.enemyStates[i * 9 + 7] >> 2;
                    oppo.drawFrame(graphics, (GameEngine.enemyStates[i * 9 + 0] >> 4) + 188 - (oppo.frameWidth(frame) >> 1),
                            (GameEngine.enemyStates[i * 9 + 1] >> 4) + 326 - (oppo.frameHeight(frame) >> 2), frame, 0, 20, 0);
                }
            }
        }
        drawHud(graphics);
    }
}

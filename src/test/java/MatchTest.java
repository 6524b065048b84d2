/*
 * Plays GameEngine's match through the stepped emulator. Each test starts from the main menu, taps
 * Play, and then drives the loop itself with Emulator.tick, reaching private members through
 * reflection. Tests write straight into the engine's shared state arrays (puckState, playerState,
 * enemyStates, bonusData), then run one engine method or one tick and check the fields and painted
 * pixels that result. Most tests call kickOff first, so play has started before any state is
 * poked.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The match on screen 6 and the drink break: J5, J6, J7, J10, J14, J16. */
public class MatchTest {
    @Before
    public void playFromTheMainMenu() throws Exception {
        // Can run before every test: the MIDlet starts only once per JVM, and the game thread is
        // stopped only while it is still set, so the test alone turns the loop.
        Emulator.startStepped();
        Emulator.mainMenu();
        // Static state outlives each test in the shared JVM, so screen mode is put back to 0 here;
        // the drink-break test reads mode 1 as the break and 0 as the match.
        GameEngine.setScreenMode(0);
        MenuTest.tapButton(MenuTest.PLAY);
    }

    /** One turn of the loop after ms of game time. */
    static void elapse(int ms) throws Exception {
        // Moving the last tick time back by ms makes the next update see ms of elapsed time
        // without any waiting; kickOff relies on this, as elapse(4000) takes the engine from state
        // 5 to 2 in one tick.
        GameEngine.lastTickMillis -= ms;
        Emulator.tick();
    }

    static void kickOff() throws Exception {
        // Up to five ticks for the engine to reach state 5, stopping early once it does; if it
        // never gets there, the assertion on state 2 below fails.
        for (int k = 0; k < 5 && GameEngine.gameState != 5; k++) Emulator.tick();
        elapse(4000);
        assertEquals(2, GameEngine.gameState);
    }

    /**
     * Parameter types come from the arguments: Integer maps to int, Boolean to boolean, and
     * anything else to int[]; so engine("checkCollision", playerState, 0, false) looks up
     * checkCollision(int[], int, boolean).
     */
    static Object engine(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int k = 0; k < args.length; k++) {
            types[k] = args[k] instanceof Integer ? int.class : args[k] instanceof Boolean ? boolean.class : int[].class;
        }
        return Emulator.call(GameEngine.class, method, types, args);
    }

    /**
     * Fills only the first four slots, position then velocity; slot 4 is left to the caller, and
     * tests set it to 0 or 1 separately.
     */
    static void puck(int x, int y, int vx, int vy) {
        int[] p = GameEngine.puckState;
        p[0] = x;
        p[1] = y;
        p[2] = vx;
        p[3] = vy;
    }

    @Test
    public void theMatchPlays() throws Exception {
        assertEquals(6, GameCanvas.screen);
        kickOff();
        ProjectMain.game.pointerPressed(188, 326 + 195);
        ProjectMain.game.pointerDragged(150, 480);
        // Positions are kept shifted left by 4 and relative to screen point 188,326: dragging to x
        // 150 gives (150-188)<<4 = -608, and y 480 gives (480-326-32)<<4 = 1952, with a further 32
        // px offset in y.
        assertEquals((150 - 188) << 4, GameEngine.playerState[0]);
        assertEquals((480 - 326 - 32) << 4, GameEngine.playerState[1]);
        ProjectMain.game.pointerReleased(150, 480);
        int x = GameEngine.puckState[0], y = GameEngine.puckState[1];
        int clock = GameEngine.timeLeft;
        elapse(1000);
        assertNotEquals("the puck moves", x + "," + y, GameEngine.puckState[0] + "," + GameEngine.puckState[1]);
        // The clock counts down in milliseconds of game time, so one elapse(1000) takes at least
        // 1000 off timeLeft.
        assertTrue("the clock runs", GameEngine.timeLeft <= clock - 1000);
        assertEquals("HUD level box", 0x203080, Emulator.pixel(20, 10));

        // A puck near the top end that is still moving up, with slot 4 at 1, scores for side 0
        // within one tick; the next tick shows the goal overlay as state 5.
        puck(0, -3900, 0, -200);
        GameEngine.puckState[4] = 1;
        Emulator.tick();
        assertEquals(1, GameEngine.scores[0]);
        Emulator.tick();
        assertEquals("goal overlay", 5, GameEngine.gameState);
        // After the goal overlay, 2100 ms and one further tick lead back to kick-off, and 4000 ms
        // more reach play state 2.
        elapse(2100);
        Emulator.tick();
        elapse(4000);
        assertEquals("kick-off again", 2, GameEngine.gameState);
    }

    @Test
    public void puckSpeedIsClampedBetweenTheDifficultyBounds() throws Exception {
        kickOff();
        // Each row is vx, vy and then the expected vx, vy: 200,100 is left alone, 32,64 is raised
        // to 64,128, 0,400 is cut to 0,304, -500,100 becomes -304,48, and a puck at rest is given
        // 128,0.
        int[][] cases = { { 200, 100, 200, 100 }, { 32, 64, 64, 128 }, { 0, 400, 0, 304 },
                { -500, 100, -304, 48 }, { 0, 0, 128, 0 } };
        for (int[] c : cases) {
            puck(0, 0, c[0], c[1]);
            GameEngine.puckState[4] = 1;
            engine("clampPuckSpeed");
            assertEquals(c[2] + "," + c[3], GameEngine.puckState[2] + "," + GameEngine.puckState[3]);
        }
    }

    @Test
    public void theSquareRootRoundsDown() throws Exception {
        // Non-squares round down: 3 gives 1, 8 gives 2 and 10 gives 3, while 16 is exact at 4.
        assertEquals(1, TrigTables.isqrt(3));
        assertEquals(2, TrigTables.isqrt(8));
        assertEquals(3, TrigTables.isqrt(10));
        assertEquals(4, TrigTables.isqrt(16));
    }

    @Test
    public void thePuckBouncesOffWallsAndBodies() throws Exception {
        kickOff();
        // With no opponents, only walls and the player can change the puck's path.
        GameEngine.enemyCount = 0;
        // A puck at x 2200 moving right by 200 meets the side wall within one move: it ends at
        // 2288 with its x velocity flipped to -200.
        puck(2200, 0, 200, 50);
        GameEngine.puckState[4] = 0;
        engine("movePuck", false);
        assertEquals(2288, GameEngine.puckState[0]);
        assertEquals(-200, GameEngine.puckState[2]);
        // A puck lying along the far wall with vy 0 gets vy 128, so it cannot slide along the
        // wall.
        puck(-2200, -1000, -200, 0);
        engine("movePuck", false);
        assertEquals("pushed off the wall", 128, GameEngine.puckState[3]);

        // The player stands at y 3120 just below a puck at 2700 that moves down; the hit sends the
        // puck back up and sets the private playerContact flag, which opponents read later.
        GameEngine.playerState[0] = 0;
        GameEngine.playerState[1] = 3120;
        puck(0, 2700, 0, 200);
        assertTrue((Boolean) engine("checkCollision", GameEngine.playerState, 0, false));
        assertTrue("sent back up", GameEngine.puckState[3] < 0);
        assertTrue((Boolean) Emulator.get(GameEngine.class, "playerContact"));
    }

    @Test
    public void goalsCountOnlyInsideTheMouth() throws Exception {
        kickOff();
        GameEngine.enemyCount = 0;
        // Off to the side at x 1500, the top end is a wall: no goal is scored and vy flips to 200.
        puck(1500, -3900, 0, -200);
        engine("movePuck", false);
        assertEquals(0, GameEngine.scores[0]);
        assertEquals("off the end wall", 200, GameEngine.puckState[3]);
        // A puck in the mouth at the bottom end scores for side 1 and moves the engine to state 4.
        puck(0, 3900, 0, 200);
        engine("movePuck", false);
        assertEquals(1, GameEngine.scores[1]);
        assertEquals(4, GameEngine.gameState);
        puck(0, -3900, 0, -200);
        // With the paused argument true, movePuck scores nothing even inside the mouth.
        engine("movePuck", true);
        assertEquals("not while paused", 0, GameEngine.scores[0]);
    }

    @Test
    public void opponentsBlockAndAPlayerShotKnocksThemOut() throws Exception {
        kickOff();
        GameEngine.phase = 0;
        // The opponent whose fields start at offset 9 is put at 0,0 with e[13] at 0, meaning not
        // knocked out; offset 9 is also what checkCollision receives.
        int[] e = GameEngine.enemyStates;
        e[9] = 0;
        e[10] = 0;
        e[13] = 0;
        Emulator.set(GameEngine.class, "playerContact", false);
        puck(0, 400, 0, 100);
        // Opponents only stop a puck moving up (negative vy); one moving down passes through them.
        assertFalse("a puck going down passes", (Boolean) engine("checkCollision", e, 9, true));
        puck(0, 400, 0, -100);
        assertTrue("a puck going up is blocked", (Boolean) engine("checkCollision", e, 9, true));
        assertEquals(0, e[13]);

        // A block straight after the player touched the puck knocks the opponent out and stores
        // its return time in e[14]: 30000 - 10000 = 20000 on the clock.
        Emulator.set(GameEngine.class, "playerContact", true);
        GameEngine.timeLeft = 30000;
        puck(0, 400, 0, -100);
        assertTrue((Boolean) engine("checkCollision", e, 9, true));
        assertEquals("knocked out", 1, e[13]);
        assertEquals(30000 - 10000, e[14]);
        GameEngine.timeLeft = 20001;
        // updateAi brings the opponent back only once timeLeft drops below e[14]: 20001 keeps it
        // out, 19999 returns it.
        engine("updateAi");
        assertEquals(1, e[13]);
        GameEngine.timeLeft = 19999;
        engine("updateAi");
        assertEquals("back after timeLimits[level] s", 0, e[13]);
    }

    /**
     * Sets the score and empties the clock; the 10 ms nudge makes the next update see time pass,
     * and the two ticks run the end of the match and then apply its result.
     */
    static void endMatch(int mine, int theirs) throws Exception {
        GameEngine.scores[0] = mine;
        GameEngine.scores[1] = theirs;
        GameEngine.timeLeft = 0;
        GameEngine.lastTickMillis -= 10;
        Emulator.tick();
        Emulator.tick();
    }

    @Test
    public void theResultMovesTheLevel() throws Exception {
        kickOff();
        GameEngine.level = 2;
        // A draw keeps level 2 and shows overlay frame 3.
        endMatch(1, 1);
        assertEquals("draw", 2, GameEngine.level);
        assertEquals(3, Emulator.get(PitchRenderer.class, "overlayFrame"));
        GameEngine.level = 2;
        // Each later ending starts from state 3 set directly rather than from a new kick-off.
        GameEngine.setGameState(3);
        endMatch(0, 1);
        assertEquals("loss", 1, GameEngine.level);
        GameEngine.level = 0;
        GameEngine.setGameState(3);
        endMatch(0, 1);
        // A loss lowers the level by one, but level 0 stays at 0.
        assertEquals("not below 0", 0, GameEngine.level);
        // 6000 ms after a result that is not a win, a new match begins in state 0.
        elapse(6000);
        assertEquals("a new match", 0, GameEngine.gameState);
    }

    @Test
    public void aWinShowsTheBackdropAndTheNextBoxStartsTheNextLevel() throws Exception {
        kickOff();
        GameEngine.level = 1;
        // A win at level 1 raises the level to 2 at once, and 6000 ms later the engine is in state
        // 6 with a background image loaded.
        endMatch(3, 1);
        assertEquals(2, GameEngine.level);
        elapse(6000);
        assertEquals(6, GameEngine.gameState);
        assertNotNull(PitchRenderer.background);
        Emulator.tick();
        // The mask drops the low four bits of each channel, so small differences from decoding the
        // JPEG backdrop do not change the result.
        assertEquals("tim1.jpg", 0x706050, Emulator.pixel(100, 100) & 0xF0F0F0);
        // The box at 280,570 starts the next match on the already raised level, with a full 45000
        // ms clock.
        Emulator.tap(280, 570);
        assertEquals("the next match", 45000, GameEngine.timeLeft);
        assertEquals(2, GameEngine.level);

        kickOff();
        GameEngine.level = 4;
        endMatch(2, 0);
        elapse(6000);
        Emulator.tap(280, 570);
        // After a win on level 4 the next box wraps to level 0.
        assertEquals("after the last level, level 0", 0, GameEngine.level);
        kickOff();
        GameEngine.level = 4;
        endMatch(2, 0);
        elapse(6000);
        // The box at 170,570 leaves for the main menu on screen 4 and clears the level to -1.
        Emulator.tap(170, 570);
        assertEquals(4, GameCanvas.screen);
        assertEquals(-1, GameEngine.level);
    }

    @Test
    public void theBonusWalksStopsReactsToThePuckAndLeaves() throws Exception {
        kickOff();
        int[] b = GameEngine.bonusData;
        GameEngine.spawnActive = false;
        b[5] = 0;
        puck(0, 3000, 0, 0);
        // With spawning off and b[5] at 0, a single update spawns the bonus 3104 units from the
        // middle, on one side or the other.
        engine("updateBonus", 1);
        assertTrue(GameEngine.spawnActive);
        assertEquals(3104, Math.abs(b[0]));
        b[1] = -3000; // its walk stays clear of the puck
        int stop = b[8];
        for (int k = 0; k < 500 && b[4] == 1; k++) engine("updateBonus", 30);
        assertEquals("stopped once", 5, b[4]);
        // b[8] is the stop point in whole pixels, so b[0] is shifted down by 4 before it is
        // compared, with 10 px of slack.
        assertEquals(stop, b[0] >> 4, 10);
        // 35 steps of 30 ms, 1050 ms in all, end the stop, and b[4] goes back to 1, walking.
        for (int k = 0; k < 35; k++) engine("updateBonus", 30);
        assertEquals("walks on", 1, b[4]);
        // The puck is put right on the bonus to trigger the hit state 2; within 26 more steps it
        // has left and spawning is off again.
        puck(b[0], b[1], 0, 0);
        engine("updateBonus", 30);
        assertEquals("hit", 2, b[4]);
        for (int k = 0; k < 26 && GameEngine.spawnActive; k++) engine("updateBonus", 30);
        assertFalse("left", GameEngine.spawnActive);
        // One full tick runs update and paint with the bonus gone.
        Emulator.tick();
    }

    @Test
    public void practiceHasNoOpponentsClockScoresOrPauseAndResumeMakesItAMatch() throws Exception {
        kickOff();
        GameEngine.level = 1;
        // The left soft key opens the in-game menu, where Practice starts a match with paused set.
        Emulator.tap(50, 625);
        MenuTest.tapButton(MenuTest.PRACTICE);
        assertTrue(GameEngine.paused);
        kickOff();
        assertEquals(0, GameEngine.enemyCount);
        int clock = GameEngine.timeLeft;
        elapse(1000);
        // In practice the clock stands still, the HUD level box is not painted, and a puck in the
        // top mouth scores nothing.
        assertEquals(clock, GameEngine.timeLeft);
        assertNotEquals("no HUD", 0x203080, Emulator.pixel(20, 10));
        puck(0, -3900, 0, -200);
        Emulator.tick();
        assertEquals(0, GameEngine.scores[0]);
        // The pause soft key does nothing in practice, so the screen stays 6.
        Emulator.tap(300, 625);
        assertEquals("no pause box", 6, GameCanvas.screen);

        Emulator.tap(50, 625);
        // Play and then its first button, resume, turn practice into a real match: paused is
        // cleared, and after one tick level 1 has 3 opponents.
        MenuTest.tapButton(MenuTest.PLAY);
        MenuTest.tapButton(0);
        assertFalse(GameEngine.paused);
        Emulator.tick();
        assertEquals("a match point at level 1", 3, GameEngine.enemyCount);
    }

    @Test
    public void newGameAfterPracticeStartsARealMatch() throws Exception {
        Emulator.tap(50, 625);
        MenuTest.tapButton(MenuTest.PRACTICE);
        Emulator.tap(50, 625);
        // New Game passes through loading screen 5 and starts level 0 unpaused, with 2 opponents.
        MenuTest.tapButton(MenuTest.NEW_GAME);
        while (GameCanvas.screen == 5) Emulator.tick();
        kickOff();
        assertFalse(GameEngine.paused);
        assertEquals(2, GameEngine.enemyCount);
    }

    @Test
    public void theBenchOpensTheDrinkBreakAndATouchTiltsTheGlassUntilItSpills() throws Exception {
        kickOff();
        // At 35000 ms left the bench opens as round stage 1; the puck is at rest so no goal can
        // cut in.
        GameEngine.timeLeft = 35000;
        puck(0, 0, 0, 0); // at rest, so no goal interrupts the bench
        GameEngine.puckState[4] = 0;
        Emulator.tick();
        assertEquals(1, GameEngine.roundStage);
        ProjectMain.game.pointerPressed(188, 326 + 195);
        // Dragging the player toward the bench opens the drink break as screen mode 1 within 16
        // ticks, with the glass in state 2 and painted empty.
        ProjectMain.game.pointerDragged(60, 380);
        ProjectMain.game.pointerReleased(60, 380);
        for (int k = 0; k < 16 && GameEngine.screenMode == 0; k++) Emulator.tick();
        assertEquals(1, GameEngine.screenMode);
        assertEquals(2, TiltController.state);
        assertEquals("the empty glass", 0xB0D8F0, Emulator.pixel(180, 600));

        // Backdating the state start by just over 1 s ends the empty-glass wait, and 45 ticks of
        // filling lead on to steering state 1.
        Emulator.set(TiltController.class, "stateStart", System.currentTimeMillis() - 1001);
        Emulator.tick();
        assertEquals("filling", 0, TiltController.state);
        for (int k = 0; k < 45; k++) Emulator.tick();
        assertEquals("steering", 1, TiltController.state);
        assertEquals("liquid is the darkened glass", 0x58363C, Emulator.pixel(180, 600));
        // A press right of centre at 200,300 tilts the glass by 2 per tick; holding it on reaches
        // spill state 3 within 40 ticks.
        ProjectMain.game.pointerPressed(200, 300);
        Emulator.tick();
        assertEquals(2, TiltController.tilt);
        for (int k = 0; k < 40 && TiltController.state == 1; k++) Emulator.tick();
        assertEquals("spilled", 3, TiltController.state);
        ProjectMain.game.pointerReleased(200, 300);
        // Just over 2 s after the spill the match returns in screen mode 0, in bonus phase 1 or 2,
        // and the overlay frame is 4 plus the phase.
        Emulator.set(TiltController.class, "stateStart", System.currentTimeMillis() - 2001);
        Emulator.tick();
        assertEquals("the match restarts", 0, GameEngine.screenMode);
        assertTrue("with a bonus phase", GameEngine.phase == 1 || GameEngine.phase == 2);
        assertEquals(4 + GameEngine.phase, Emulator.get(PitchRenderer.class, "overlayFrame"));
    }

    @Test
    public void withoutATouchTheGlassLevelsOut() throws Exception {
        kickOff();
        GameEngine.setScreenMode(1);
        TiltController.state = 1;
        // With no touch, each tick moves the tilt 2 back toward 0 from either side, and a non-zero
        // tilt gives the two liquid levels different heights.
        TiltController.tilt = 10;
        Emulator.tick();
        assertEquals(8, TiltController.tilt);
        TiltController.tilt = -10;
        Emulator.tick();
        assertEquals(-8, TiltController.tilt);
        assertTrue("the surface slopes", TiltController.leftLevel != TiltController.rightLevel);
    }

    @Test
    public void hidingTheCanvasPausesToTheMenuAndShowingItResumes() throws Exception {
        kickOff();
        // Hiding the canvas pauses into the menu: canvas state 3 on screen 4; showing it again
        // gives state 2, and the next tick leaves entry 0 selected.
        ProjectMain.game.hideNotify();
        assertEquals(3, Emulator.get(GameCanvas.class, "state"));
        assertEquals(4, GameCanvas.screen);
        ProjectMain.game.showNotify();
        assertEquals(2, Emulator.get(GameCanvas.class, "state"));
        Emulator.tick();
        assertEquals(0, MenuManager.entryIndex);
    }

    @Test
    public void theHostStartingTheMidletAgainKeepsTheMatchRunning() throws Exception {
        kickOff();
        // The host calls startApp again on a running MIDlet; startStepped then stops any game
        // thread that call started, so the test keeps control of the loop.
        GameCanvas.midlet.startApp();
        Emulator.startStepped();
        Object[] drained = { false };
        // Serial calls run in the order they were queued, so once this one has run, everything
        // startApp put on the display queue has run too.
        ProjectMain.display.callSerially(() -> drained[0] = true);
        Emulator.waitFor(() -> (Boolean) drained[0]);
        assertEquals(2, Emulator.get(GameCanvas.class, "state"));
        assertEquals(6, GameCanvas.screen);
    }
}

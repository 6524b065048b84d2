/*
 * Plays the menus as a player would, with key presses and taps on the stepped emulator, and checks
 * MenuManager's entry and selection, GameCanvas's screen and the painted pixels. Buttons are hit
 * by their coordinates: main menu rows are 70 px apart from y 168, and panel rows start at y 253.
 * At the bottom, 50,625 opens the in-game menu, 300,625 pauses and 250,630 goes back. Each test
 * first returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The menus as a player uses them: J2, J3, J4, J8, J9, J11, J12 (J13 is in QuitTest). */
public class MenuTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;

    /** Main menu buttons, top to bottom. */
    static final int PLAY = 0, NEW_GAME = 1, CONTINUE = 2, PRACTICE = 3, SOUND = 4;

    static void tapButton(int index) throws Exception {
        Emulator.tap(180, 168 + 70 * index);
    }

    /** A button of a panel menu (the pause box, menu03's boxes). */
    static void tapPanelButton(int index) throws Exception {
        Emulator.tap(180, 253 + 70 * index);
    }

    @Before
    public void toMainMenu() throws Exception {
        Emulator.startStepped();
        Emulator.mainMenu();
    }

    @Test
    public void keysStepTheSelectionWithinTheButtonsAndFireRunsIt() throws Exception {
        // y 140 + 70 + 10 = 220 falls inside the second row, so the pixel taken before the key
        // press is the unselected look.
        int unselected = Emulator.pixel(180, 140 + 70 * 1 + 10);
        Emulator.key(DOWN);
        assertEquals(1, Emulator.get(MenuManager.class, "selectedIndex"));
        assertNotEquals("the selected button is highlighted", unselected, Emulator.pixel(180, 140 + 70 * 1 + 10));
        // The selection stops at both ends: two ups from 1 stop at 0, and eight downs stop at 5.
        Emulator.key(UP);
        Emulator.key(UP);
        assertEquals(0, Emulator.get(MenuManager.class, "selectedIndex"));
        for (int k = 0; k < 8; k++) Emulator.key(DOWN);
        assertEquals(5, Emulator.get(MenuManager.class, "selectedIndex"));
        // Two ups from 5 reach Practice at index 3, and fire runs it.
        for (int k = 0; k < 5 - PRACTICE; k++) Emulator.key(UP);
        Emulator.key(FIRE);
        assertEquals(6, GameCanvas.screen);
        assertTrue("practice", GameEngine.paused);
    }

    @Test
    public void aSwipeActsAtItsStartPoint() throws Exception {
        // The press lands on Continue's row at y 308 and the release 40 px lower; after a tick the
        // selection is index 3 and the screen is still 4, so no button ran.
        ProjectMain.game.pointerPressed(180, 168 + 70 * CONTINUE);
        ProjectMain.game.pointerReleased(180, 168 + 70 * CONTINUE + 40);
        Emulator.tick();
        assertEquals(CONTINUE + 1, Emulator.get(MenuManager.class, "selectedIndex"));
        assertEquals(4, GameCanvas.screen);
    }

    @Test
    public void playStartsAMatchOrOffersResumeAndNewGame() throws Exception {
        tapButton(PLAY);
        assertEquals(6, GameCanvas.screen);
        assertEquals(0, GameEngine.level);
        assertFalse(GameEngine.paused);

        // Opening the in-game menu stores the current level in variable 200.
        GameEngine.level = 3;
        Emulator.tap(50, 625);
        assertEquals("in-game menu", 4, GameCanvas.screen);
        assertEquals(3, MenuManager.variables[200]);
        // Once a match exists, Play opens entry 2 offering resume, new game and back; both the
        // back button and the right soft key return to entry 0.
        tapButton(PLAY);
        assertEquals("resume or new game", 2, MenuManager.entryIndex);
        tapButton(2);
        assertEquals("back", 0, MenuManager.entryIndex);
        tapButton(PLAY);
        Emulator.tap(250, 630);
        assertEquals("right soft key goes back", 0, MenuManager.entryIndex);
        tapButton(PLAY);
        tapButton(0);
        assertEquals("resume", 6, GameCanvas.screen);
        assertEquals(3, GameEngine.level);

        GameCanvas.setScreen(4);
        // Starting a new game resets both the level and a partly run clock, so timeLeft goes back
        // to 45000 from 1234.
        GameEngine.timeLeft = 1234;
        tapButton(PLAY);
        tapButton(1);
        assertEquals("new game", 6, GameCanvas.screen);
        assertEquals(0, GameEngine.level);
        assertEquals(45000, GameEngine.timeLeft);
    }

    @Test
    public void newGameAndContinueLoadMenu03ThenStartAMatch() throws Exception {
        // Continue loads menu03 through loading screen 5 and starts the level stored in variable
        // 200; New Game starts level 0 and stores 0 there.
        MenuManager.variables[200] = 2;
        tapButton(CONTINUE);
        assertEquals(5, GameCanvas.screen);
        while (GameCanvas.screen == 5) Emulator.tick();
        assertEquals(6, GameCanvas.screen);
        assertEquals(3, MenuManager.screenId);
        assertEquals(2, GameEngine.level);
        assertEquals(0, GameEngine.gameState);

        Emulator.mainMenu();
        tapButton(NEW_GAME);
        while (GameCanvas.screen == 5) Emulator.tick();
        assertEquals(6, GameCanvas.screen);
        assertEquals(0, GameEngine.level);
        assertEquals(0, MenuManager.variables[200]);
    }

    @Test
    public void pauseAndInGameMenuOfMenu03() throws Exception {
        tapButton(NEW_GAME);
        while (GameCanvas.screen != 6) Emulator.tick();
        Emulator.ticks(3);

        // Pause in a menu03 match opens screen 7 at entry 4, and its first panel button resumes.
        Emulator.tap(300, 625);
        assertEquals("pause", 7, GameCanvas.screen);
        assertEquals(4, MenuManager.entryIndex);
        tapPanelButton(0);
        assertEquals("resume", 6, GameCanvas.screen);

        GameEngine.level = 1;
        Emulator.tap(50, 625);
        assertEquals("in-game menu", 4, GameCanvas.screen);
        assertEquals(0, MenuManager.entryIndex);
        assertEquals(1, MenuManager.variables[200]);
        // The third panel button of the in-game menu loads menu01 through screen 3, which ends on
        // screen id 1 at entry 0.
        tapPanelButton(2);
        assertEquals("main menu", 3, GameCanvas.screen);
        while (GameCanvas.screen == 3) Emulator.tick();
        assertEquals(1, MenuManager.screenId);
        assertEquals(0, MenuManager.entryIndex);
    }

    @Test
    public void pauseMenuOfMenu01ResumesOrGoesToTheMainMenu() throws Exception {
        tapButton(PLAY);
        Emulator.tap(300, 625);
        assertEquals(7, GameCanvas.screen);
        // In menu01 the third panel button of the pause box goes straight back to the main menu on
        // screen 4.
        tapPanelButton(2);
        assertEquals(4, GameCanvas.screen);
        assertEquals(0, MenuManager.entryIndex);
    }

    @Test
    public void soundSwitchFlipsTheSettingAndItsLabel() throws Exception {
        int label = Emulator.pixel(170, 168 + 70 * SOUND);
        // One tap clears variable 1, counter 1, soundOn and SoundPlayer's enabled flag; a second
        // tap sets them all back.
        tapButton(SOUND);
        assertEquals(0, MenuManager.variables[1]);
        assertEquals(0, MenuManager.counters[1]);
        assertEquals(0, MenuManager.soundOn);
        assertFalse((Boolean) Emulator.get(SoundPlayer.class, "enabled"));
        Emulator.tick();
        assertNotEquals("the label changes", label, Emulator.pixel(170, 168 + 70 * SOUND));
        tapButton(SOUND);
        assertEquals(1, MenuManager.variables[1]);
        assertEquals(1, MenuManager.counters[1]);
        assertTrue((Boolean) Emulator.get(SoundPlayer.class, "enabled"));
    }
}

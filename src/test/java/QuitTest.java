/*
 * Checks that settings last across a quit. user.home is pointed at a new temp directory and the
 * record store is switched to file before the MIDlet starts, so the first run finds no record and
 * uses its defaults. After sound is turned off, level 2 is reached and the player quits, a second
 * start has to read those values back from the store. The store type is read only at launch, so a
 * MIDlet already running in the JVM would keep the memory store.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** J13 quit and J17 saved settings: what a run leaves in record store menu1 comes back. */
public class QuitTest {
    @Test
    public void quitClosesTheMidletAndTheNextStartRestoresTheSettings() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Emulator.rms = "file";
        Emulator.startStepped();
        assertEquals("no record: defaults", -1, MenuManager.variables[200]);
        assertEquals(1, MenuManager.variables[1]);
        assertTrue((Boolean) Emulator.get(SoundPlayer.class, "enabled"));

        MenuTest.tapButton(MenuTest.SOUND);
        MenuTest.tapButton(MenuTest.PLAY);
        GameEngine.level = 2;
        Emulator.tap(50, 625);
        // In-game menu button 5 quits: canvas state 4 with the game, its thread and the sound all
        // released.
        MenuTest.tapButton(5);
        assertEquals("quit", 4, Emulator.get(GameCanvas.class, "state"));
        assertNull(ProjectMain.game);
        assertNull(Emulator.get(GameCanvas.class, "gameThread"));
        assertFalse((Boolean) Emulator.get(SoundPlayer.class, "loaded"));

        // The in-memory values are overwritten before the restart, so the values checked afterward
        // can only have come from the store.
        MenuManager.variables[1] = 1;
        MenuManager.variables[200] = -1;
        Emulator.startStepped();
        assertEquals(0, MenuManager.variables[1]);
        assertEquals(0, MenuManager.soundOn);
        assertFalse("sound stays off", (Boolean) Emulator.get(SoundPlayer.class, "enabled"));
        assertEquals(2, MenuManager.variables[200]);
        MenuTest.tapButton(MenuTest.CONTINUE);
        assertEquals(2, GameEngine.level);
    }
}

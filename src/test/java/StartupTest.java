/*
 * These tests start the emulator and then check static state that start-up leaves behind: the
 * screens shown in order, the images loaded and the menu reached. They also send key presses for
 * the fps cheat. Last, they check that ResourceLoader finds data both through the flen.txt index
 * and through a .cat archive that the test writes next to the test classes. Each test calls
 * Emulator.start first.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** J1 start-up, J15 fps cheat, J18 resource loading. */
public class StartupTest {
    @Test
    public void startUpShowsLogoThenLoadingScreenThenMainMenu() throws Exception {
        Emulator.start();
        // Screen ids 2, 3 and 4 must appear in exactly this order: logo, then loading screen, then
        // main menu.
        assertEquals("[2, 3, 4]", Emulator.screensSeen.toString());
        assertNotNull(GameCanvas.logoImage);
        assertEquals(0, GameCanvas.busy);
        assertEquals(1, MenuManager.screenId);
        assertNotNull(PitchRenderer.glassImage);
        assertNotNull(PitchRenderer.drinkImage);
    }

    @Test
    public void fpsCheatTogglesAndAWrongKeyResetsIt() throws Exception {
        Emulator.start();
        boolean before = GameCanvas.showFps;
        // After "#990", the key '5' breaks the code, so the trailing '1' must not toggle; "#9901"
        // below does.
        for (int key : new int[] { '#', '9', '9', '0', '5', '1' }) ProjectMain.game.keyPressed(key);
        assertEquals(before, GameCanvas.showFps);
        for (int key : new int[] { '#', '9', '9', '0', '1' }) ProjectMain.game.keyPressed(key);
        assertEquals(!before, GameCanvas.showFps);
    }

    @Test
    public void resourcesComeFromTheIndexOrFromACatArchive() throws Exception {
        Emulator.start();
        // sized by flen.txt
        byte[] atan = ResourceLoader.readResource("/atan.bin");
        // MakeData writes atan.bin as 16 bytes of start/step pairs, an 8-byte bit row and 8 more
        // bytes: 32 in all.
        assertEquals(32, atan.length);
        assertNull(ResourceLoader.readResource("/missing.bin"));

        // an archive: 'D' '!', entry count, then hash and size per entry, then the data in order
        byte[] first = { 1, 2, 3 };
        byte[] second = { 9, 8, 7, 6, 5 };
        // 4 header bytes, two 6-byte entries and 3 + 5 data bytes give 24, the size listed for
        // test.cat below.
        byte[] cat = new byte[4 + 12 + 8];
        // 68 and 33 are 'D' and '!'; byte 2 is the entry count and byte 3 stays zero.
        cat[0] = 68;
        cat[1] = 33;
        cat[2] = 2;
        putEntry(cat, 4, "/one.dat", first.length);
        putEntry(cat, 10, "/two.dat", second.length);
        // The data follows the entry table at offset 16, in entry order: first at 16–18, second at
        // 19–23.
        System.arraycopy(first, 0, cat, 16, 3);
        System.arraycopy(second, 0, cat, 19, 5);
        // Written to the classpath root, so readResource can reach it as /test.cat.
        File dir = new File(StartupTest.class.getResource("/").toURI());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "test.cat"))) {
            out.write(cat);
        }
        // The archive only counts after it is added to the index text and the tables are rebuilt
        // from it.
        Emulator.set(ResourceLoader.class, "indexText", Emulator.get(ResourceLoader.class, "indexText") + "/test.cat 24\r\n");
        Emulator.call(ResourceLoader.class, "loadTables", new Class<?>[0]);
        assertArrayEquals(second, ResourceLoader.readResource("/two.dat"));
        assertArrayEquals(first, ResourceLoader.readResource("/one.dat"));
    }

    /**
     * Writes one 6-byte entry: a 4-byte little-endian hash, then a 2-byte little-endian size. The
     * hash starts at 5381 and, for each character after the leading '/', multiplies by 33 and adds
     * the character, wrapping on int overflow.
     */
    private static void putEntry(byte[] cat, int at, String name, int size) {
        int hash = 5381;
        for (int j = 1; j < name.length(); j++) hash = hash * 33 + name.charAt(j);
        for (int k = 0; k < 4; k++) cat[at + k] = (byte) (hash >> (8 * k));
        cat[at + 4] = (byte) size;
        cat[at + 5] = (byte) (size >> 8);
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts ProjectMain once per test JVM in MicroEmulator's headless host, on the system class
 * loader, so tests reach the game's classes directly.
 */
class Emulator {
    interface Condition {
        boolean holds() throws Exception;
    }

    /** The screens shown during start-up, in order. */
    static final List<Integer> screensSeen = new ArrayList<>();

    /** The record store: "memory", or "file" (under user.home). */
    static String rms = "memory";

    static synchronized void start() throws Exception {
        if (ProjectMain.game == null) {
            new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", rms,
                    "--appclassloader", "system", "--resizableDevice", "360", "640", "ProjectMain" })).start();
            waitFor(() -> {
                if (ProjectMain.game == null) return false;
                if ((screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != GameCanvas.screen)) {
                    screensSeen.add(GameCanvas.screen);
                }
                return GameCanvas.screen == 4 && MenuManager.entryIndex == 0;
            });
        }
    }

    /** Starts the MIDlet, then stops its game thread: the test runs the game loop with tick(). */
    static synchronized void startStepped() throws Exception {
        start();
        Thread thread = (Thread) get(GameCanvas.class, "gameThread");
        if (thread != null) {
            ProjectMain.game.stopThread();
            thread.join();
        }
    }

    private static javax.microedition.lcdui.Image screen;

    /** One turn of the game loop: update, then paint (into an image, kept for pixel checks). */
    static void tick() throws Exception {
        if (ProjectMain.game == null) return;
        Method update = GameCanvas.class.getDeclaredMethod("updateState");
        update.setAccessible(true);
        update.invoke(ProjectMain.game);
        if (screen == null) screen = javax.microedition.lcdui.Image.createImage(360, 640);
        if (ProjectMain.game != null) ProjectMain.game.paint(screen.getGraphics());
    }

    static void ticks(int count) throws Exception {
        for (int k = 0; k < count; k++) tick();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Back to menu01's main menu with no match, through the loading screen. */
    static void mainMenu() throws Exception {
        GameEngine.level = -1;
        GameEngine.paused = false;
        GameCanvas.setState(2);
        GameCanvas.setScreen(3);
        while (GameCanvas.screen != 4) tick();
        tick();
    }

    /** Presses and releases a key between two turns of the loop. */
    static void key(int code) throws Exception {
        ProjectMain.game.keyPressed(code);
        tick();
        ProjectMain.game.keyReleased(code);
        tick();
    }

    /** A touch held for one turn of the loop. */
    static void tap(int x, int y) throws Exception {
        ProjectMain.game.pointerPressed(x, y);
        tick();
        if (ProjectMain.game != null) {
            ProjectMain.game.pointerReleased(x, y);
            tick();
        }
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(1);
        }
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}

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

    static synchronized void start() throws Exception {
        if (ProjectMain.game == null) {
            new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
                    "--appclassloader", "system", "--resizableDevice", "360", "640", "ProjectMain" })).start();
            waitFor(() -> {
                if (ProjectMain.game != null && (screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != GameCanvas.screen)) {
                    screensSeen.add(GameCanvas.screen);
                }
                return GameCanvas.screen == 4 && MenuManager.entryIndex == 0;
            });
        }
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(1);
        }
    }

    static void tap(int x, int y) {
        ProjectMain.game.pointerPressed(x, y);
        ProjectMain.game.pointerReleased(x, y);
    }

    /** Presses a key and waits until the game loop has taken it. */
    static void key(int code) throws Exception {
        ProjectMain.game.keyPressed(code);
        waitFor(() -> SoundPlayer.pressedKeys == 0);
        ProjectMain.game.keyReleased(code);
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

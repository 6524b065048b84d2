/*
 * MIDlet lifecycle: the constructor builds the one GameCanvas, startApp shows it and starts its
 * thread, pauseApp pauses it, and destroyApp stops the thread, saves settings and closes sounds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {
    public static GameCanvas game;
    public static Display display;

    public ProjectMain() {
        System.gc();
        game = new GameCanvas(this);
    }

    public void startApp() {
        display = Display.getDisplay(this);
        if (game != null) {
            if (display.getCurrent() != game) display.setCurrent(game);
            game.startThread();
            game.tryResume(1);
        }
    }

    public void pauseApp() {
        game.tryPause(1);
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void destroyApp(boolean bool) {
        if (game != null) {
            game.stopThread();
            MenuManager.saveSettings(1);
        }
        SoundPlayer.closeAll();
        // With game cleared, PointerCanvas drops any later touch events.
        game = null;
    }
}

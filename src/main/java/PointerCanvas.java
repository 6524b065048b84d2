/*
 * Base full-screen canvas that passes each touch press, release and drag on to the shared
 * ProjectMain.game, and drops them while that field is null.
 */
import javax.microedition.lcdui.Canvas;

abstract class PointerCanvas extends Canvas implements Runnable {
    public PointerCanvas() {
        setFullScreenMode(true);
    }

    public void pointerPressed(int x, int y) {
        if (ProjectMain.game != null) {
            ProjectMain.game.pointerPressed(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (ProjectMain.game != null) {
            ProjectMain.game.pointerReleased(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (ProjectMain.game != null) {
            ProjectMain.game.pointerDragged(x, y);
        }
    }
}

/*
 * A J2ME canvas that runs the game loop on its own thread and routes key, pointer and visibility
 * events to the sound, menu and engine classes. Each loop pass calls updateState, repaints
 * synchronously, then throttleFrame sleeps. The static state field holds the lifecycle: 1 before
 * initialisation, 2 running, 3 entered by tryPause, 4 quits. The static screen field picks what is
 * updated and drawn. Screen 2 shows a logo and then moves to screen 3; screens 0, 3 and 5 are
 * staged loading screens that lead on to screens 1, 4 and 6.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends PointerCanvas implements Runnable {
    public static boolean initialized = false;
    public static ProjectMain midlet;
    private static Thread gameThread;
    private static boolean ready;
    private static int state;
    public static int screen;
    public static Image logoImage;
    private static int logoIndex;
    private static int logoTime;
    /**
     * stepCounter, stepLimit, nextScreen and menuId are set by setScreen for loading screens and
     * consumed by stepAnimation.
     */
    private static int stepCounter;
    private static int stepLimit;
    private static int nextScreen;
    private static int menuId;
    /**
     * Passed to MenuManager.loadScreen and reset to -1 before each loading screen hands over.
     */
    private static int pendingIndex = -1;
    public static int busy;
    private static long fpsStartTime;
    private static long lastLightsTime;
    private static int frameCount;
    private static int fps;
    public static boolean showFps;
    private static long frameStartTime;
    /**
     * Stops paint from starting again while a paint pass is still drawing.
     */
    private static volatile boolean painting;
    /**
     * There are ten names, matching the count passed to SoundPlayer.loadTracks.
     */
    private static final String[] soundNames = {
            "fill", "kick", "ohh", "whistle", "yum1", "yum2",
            "goal0", "goal1", "hitting0", "hitting1"
    };
    /**
     * Anchor point for swipe detection: set on press, and moved during a drag whenever a swipe is
     * recognised.
     */
    private static int lastPointerX;
    private static int lastPointerY;

    public GameCanvas(ProjectMain midlet) {
        GameCanvas.midlet = midlet;
        SoundPlayer.init(midlet, this);
        ResourceLoader.init(midlet);
        MenuManager.init(this);
        GameEngine.setListener(this);
        PitchRenderer.setGame(this);
        TrigTables.initTables();
        // Screen 2 resets the logo, and state 1 sets ready so paint may draw; sounds are loaded
        // later, on the game thread's first updateState.
        setScreen(2);
        setState(1);
        TiltController.startSensors();
    }

    public synchronized void startThread() {
        // Creates at most one thread while the reference is set; run exits once stopThread clears
        // it.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void stopThread() {
        gameThread = null;
    }

    @Override
    public void keyRepeated(int keyCode) {
    }

    @Override
    public void keyReleased(int keyCode) {
        SoundPlayer.setKeyState(keyCode, false);
    }

    @Override
    public void keyPressed(int keyCode) {
        SoundPlayer.setKeyState(keyCode, true);
        GameEngine.checkCheat(keyCode);
    }

    @Override
    public void pointerPressed(int x, int y) {
        MenuManager.setTouch(x, y);
        lastPointerX = x;
        lastPointerY = y;
        GameEngine.onPress(x, y);
    }

    @Override
    public void pointerReleased(int x, int y) {
        // Swipe direction: 1 left, 2 right, 4 up, 8 down
        int dir = 0;
        // A swipe needs the dominant axis to move more than 8 pixels. Press at (100,100), release
        // at (112,103): dx 12, dy 3, so dir is 2. Equal magnitudes take the vertical branch.
        int dx = x - lastPointerX;
        int dy = y - lastPointerY;
        int adx = dx;
        if (adx < 0) adx = -adx;
        int ady = dy;
        if (ady < 0) ady = -ady;
        if (adx > ady) {
            if (dx > 8) dir = 2;
            else if (dx < -8) dir = 1;
        } else {
            if (dy > 8) dir = 8;
            else if (dy < -8) dir = 4;
        }
        if (dir != 0) {
            // The menu touch is reported at the press point, not the release point.
            MenuManager.setTouch(lastPointerX, lastPointerY);
            MenuManager.setAction(dir);
        }
        GameEngine.onRelease(x, y);
    }

    @Override
    public void pointerDragged(int x, int y) {
        // Same classification as pointerReleased.
        int dir = 0;
        int dx = x - lastPointerX;
        int dy = y - lastPointerY;
        int adx = dx;
        if (adx < 0) adx = -adx;
        int ady = dy;
        if (ady < 0) ady = -ady;
        if (adx > ady) {
            if (dx > 8) dir = 2;
            else if (dx < -8) dir = 1;
        } else {
            if (dy > 8) dir = 8;
            else if (dy < -8) dir = 4;
        }
        if (dir != 0) {
            MenuManager.setTouch(lastPointerX, lastPointerY);
            // Moving the anchor lets one long drag emit a new action each time it travels more
            // than 8 pixels further.
            lastPointerX = x;
            lastPointerY = y;
            MenuManager.setAction(dir);
        }
        GameEngine.onDrag(x, y);
    }

    @Override
    public void hideNotify() {
        tryPause(0);
    }

    @Override
    public void showNotify() {
        tryResume(0);
    }

    public void tryPause(int mode) {
        // The state changes only if SoundPlayer reports that playback stopped; otherwise it stays
        // at 2.
        if (state == 2 && SoundPlayer.stopPlayback(mode)) {
            setState(3);
        }
    }

    public void tryResume(int mode) {
        if (state == 3 && SoundPlayer.restartPlayback(mode)) {
            setState(2);
        }
    }

    private void throttleFrame() {
        long elapsed = System.currentTimeMillis() - frameStartTime;
        // Every 4 seconds SoundPlayer.keepLightsOn is called.
        if (System.currentTimeMillis() - lastLightsTime > 4000L) {
            SoundPlayer.keepLightsOn();
            lastLightsTime = System.currentTimeMillis();
        }
        // A gap of over 2.5 s since the last frame ended triggers a pause and an immediate resume
        // with mode 2.
        if (elapsed > 2500L) {
            tryPause(2);
            tryResume(2);
        }
        if (System.currentTimeMillis() - fpsStartTime >= 1000L) {
            fps = frameCount;
            frameCount = 0;
            fpsStartTime = System.currentTimeMillis();
        }
        frameCount++;

        // On screen 6 the budget is 1000/29 = 34 ms, so 10 ms of work gives a 24 ms sleep.
        // Elsewhere the budget is 1, and every sleep is raised to the 20 ms floor.
        long frameBudget = (screen == 6) ? (1000 / 29) : 1;

        long sleepTime = (screen == 6) ? frameBudget - elapsed : frameBudget;
        if (sleepTime < 20) sleepTime = 20;
        try {
            Thread.yield();
            if (sleepTime > 0) Thread.sleep(sleepTime);
        } catch (Exception e) {
        }
        // Taken after sleeping, so the next elapsed value measures only update and paint time.
        frameStartTime = System.currentTimeMillis();
    }

    private static void drawFps(Graphics graphics) {
        if (showFps) {
            graphics.setClip(0, 0, 360, 640);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 48, 16);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("" + fps + " fps", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    @Override
    public void run() {
        while (gameThread != null) {
            updateState();
            repaint();
            serviceRepaints();
            throttleFrame();
        }
    }

    @Override
    public void paint(Graphics graphics) {
        if (!ready) return;
        // Visibility is also checked here, so a hidden canvas pauses with mode 3 and a shown one
        // in state 3 resumes.
        if (!isShown()) tryPause(3);
        else if (state == 3) tryResume(3);
        if (painting) return;
        painting = true;
        switch (state) {
            case 2:
                switch (screen) {
                    case 2:
                        drawBackground(graphics);
                        break;
                    case 6:
                        PitchRenderer.render(graphics);
                        break;
                    // Falls through, so the menu is drawn over the rendered pitch.
                    case 7:
                        PitchRenderer.render(graphics);
                    case 1:
                    case 4:
                        MenuManager.paint(graphics);
                        break;
                    case 0:
                    case 3:
                        MenuManager.drawTitle(graphics, stepCounter, stepLimit);
                        break;
                }
                drawFps(graphics);
                break;
            // Any state other than 2 clears the 360x640 area to black.
            default:
                graphics.setColor(0);
                graphics.setClip(0, 0, 360, 640);
                graphics.fillRect(0, 0, 360, 640);
                break;
        }
        painting = false;
    }

    public static void setState(int newState) {
        // Clearing pressed keys on every state change keeps input from carrying over.
        SoundPlayer.pressedKeys = 0;
        state = newState;
        switch (state) {
            case 1:
                ready = true;
                break;
            case 3:
                SoundPlayer.stopCurrent();
                // Entering state 3 during play (screen 6) switches to screen 4, so a resume
                // returns to that screen rather than the pitch.
                if (screen == 6) setScreen(4);
                break;
        }
    }

    private void updateState() {
        // After initialisation the state becomes 2 at once, so the running update happens in the
        // same pass.
        if (state == 1) {
            initScreen();
            setState(2);
        }
        if (state == 2) {
            boolean visibilityChanged = SoundPlayer.takeVisibilityChanged();
            updateScreen(visibilityChanged);
        }
        if (state == 4) {
            midlet.quit();
            stopThread();
        }
    }

    public static void setScreen(int newScreen) {
        SoundPlayer.pressedKeys = 0;
        screen = newScreen;
        switch (screen) {
            case 0:
                stepCounter = -2;
                menuId = 2;
                stepLimit = 4;
                nextScreen = 1;
                break;
            case 2:
                resetLogo();
                break;
            case 3:
                stepCounter = -2;
                menuId = 1;
                stepLimit = 4;
                nextScreen = 4;
                break;
            case 4:
                MenuManager.enterMenu(0);
                // The engine's level is copied into menu variable 200 only when it is
                // non-negative.
                if (GameEngine.level >= 0) {
                    MenuManager.variables[200] = GameEngine.level;
                }
                break;
            case 5:
                GameEngine.paused = false;
                stepCounter = -2;
                menuId = 3;
                stepLimit = 4;
                nextScreen = 6;
                break;
            case 7:
                MenuManager.enterMenu(4);
                break;
        }
    }

    private static void updateScreen(boolean visibilityChanged) {
        switch (screen) {
            case 2:
                updateLogo();
                break;
            case 7:
                // Falls through into the shared key handling after flagging a redraw.
                MenuManager.redrawFrames = 1;
            case 1:
            case 4:
                MenuManager.handleKeys(SoundPlayer.pressedKeys, visibilityChanged);
                // Keys are cleared once handled, so each press reaches the menu once.
                SoundPlayer.pressedKeys = 0;
                break;
            case 6:
                GameEngine.updateScreen(visibilityChanged);
                break;
            case 0:
            case 3:
            case 5:
                stepAnimation();
                break;
        }
    }

    private static void initScreen() {
        loadSounds();
        SoundPlayer.setEnabled(MenuManager.soundOn == 1);
    }

    public static void loadSounds() {
        SoundPlayer.loadTracks(soundNames, 10);
    }

    /**
     * From -2, successive calls take the counter to -1, 0 (unload or reset, busy cleared), 0 to 3
     * (load sub-steps 0 to 3), 4, 5, and at 6 (stepLimit + 2) switch to nextScreen: eight frames
     * in all.
     */
    private static void stepAnimation() {
        stepCounter++;
        if (stepCounter == 0) {
            switch (screen) {
                case 0:
                case 3:
                    MenuManager.unload();
                    break;
                case 5:
                    PitchRenderer.reset();
                    GameEngine.onIdle();
                    break;
            }
            busy = 0;
        }
        // If a loader sets busy after step 0, the counter returns to -2 and the whole sequence,
        // including the step that clears busy, runs again.
        if (busy != 0) {
            stepCounter = -2;
        } else if (stepCounter == stepLimit + 2) {
            pendingIndex = -1;
            setScreen(nextScreen);
        } else if (stepCounter >= 0 && stepCounter < stepLimit) {
            // With stepLimit 4 only group 0 occurs; stepCounter & 3 gives the sub-step 0 to 3.
            switch (stepCounter >> 2) {
                case 0:
                    switch (screen) {
                        case 3:
                        case 0:
                            MenuManager.loadScreen(menuId, stepCounter & 3, pendingIndex);
                            GameEngine.loadStep(stepCounter & 3);
                            PitchRenderer.loadSprites(stepCounter & 3);
                            break;
                        case 5:
                            MenuManager.loadScreen(menuId, stepCounter & 3, pendingIndex);
                            GameEngine.loadStep(stepCounter & 3);
                            PitchRenderer.loadSprites(stepCounter & 3);
                            break;
                    }
                    break;
            }
        }
    }

    private static void resetLogo() {
        // An index of -1 makes the next updateLogo unload the menu and load the first logo at
        // once.
        logoIndex = -1;
        logoImage = null;
    }

    private static void drawBackground(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 360, 640);
        if (logoImage != null) {
            graphics.drawImage(logoImage, 180, 320, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void updateLogo() {
        int next = -1;
        int elapsed = (int) System.currentTimeMillis() - logoTime;
        if (logoIndex < 0) {
            MenuManager.unload();
        }
        // Once the first logo is up and more than 3 ms have passed, sprite step 0 is requested;
        // this repeats on each frame until the index advances.
        if (logoIndex == 0 && elapsed > 3) {
            PitchRenderer.loadSprites(0);
        }
        // First call: the index goes from -1 to 0 and loads /logo0.png. After more than 200 ms the
        // index reaches 1 and screen 3 starts loading.
        if (elapsed > 200 || logoIndex < 0) {
            logoIndex++;
            System.gc();
            if (logoIndex >= 1) {
                next = 3;
            } else {
                logoImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
            }
            logoTime = (int) System.currentTimeMillis();
        }
        if (next >= 0) setScreen(next);
    }
}

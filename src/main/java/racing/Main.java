/*
 * MIDlet entry point. The constructor allows a single instance, published through
 * `GameUtils.midlet`. The first `startApp` starts a thread that shows the splash slides and then
 * runs the `GameScreen`. A later `startApp` after `pauseApp` only restarts the registered
 * components and reloads the sound players. Components are kept in eight fixed slots:
 * `addComponent` fills one, the `onExit` callback frees it, and `destroyApp` stops every occupied
 * slot before releasing sound and notifying destruction.
 */
package racing;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Keeps the registered components and stops them on exit.
 */
public class Main extends MIDlet implements Runnable, GameListener {

    /**
     * Non-null exactly while a loading screen is shown, which makes repeated
     * `beginLoading`/`endLoading` calls harmless.
     */
    private MenuCanvas loadingScreen;

    /**
     * Shows the loading screen, drawn by its own low-priority thread.
     */
    public void beginLoading() {
        if (loadingScreen == null) {
            System.out.println("Show loading screen");
            loadingScreen = new MenuCanvas();
            // The canvas animates on its own minimum-priority thread so loading work on the
            // caller's thread keeps precedence.
            loadingScreen.thread = new Thread(loadingScreen);
            loadingScreen.thread.setPriority(Thread.MIN_PRIORITY);
            loadingScreen.thread.start();
        }
    }

    /**
     * Hides the loading screen.
     */
    public void endLoading() {
        if (loadingScreen != null) {
            System.out.println("Destroy loading screen");
            // Stopping is only signalled through the `running` flag; the thread is not joined, and
            // the references are dropped so the screen can be collected.
            loadingScreen.running = false;
            loadingScreen.background = null;
            loadingScreen.thread = null;
            loadingScreen = null;
        }
    }
    private Display display;
    private Thread gameThread;
    private RaceLoop components[];
    private boolean paused;

    public Main() {
        // Capacity is eight components; `addComponent` throws once all slots are taken.
        components = new RaceLoop[8];
        paused = false;

        // A second construction throws, because `GameUtils.midlet` is already set.
        if (GameUtils.midlet != null) {
            throw new RuntimeException();
        }
        GameUtils.midlet = this;
        this.display = Display.getDisplay(this);
    }

    public void onExit(RaceLoop component) {
        for (int i = 0; i < components.length; i++) {
            if (components[i] == component) {
                components[i] = null;
                break;
            }
        }
    }

    public void onEnter(RaceLoop component) {
    }

    /**
     * Add a component to manage.
     *
     * @param component the component to register
     */
    public synchronized void addComponent(RaceLoop component) {
        int i;
        // Finds the first empty slot; a slot freed by `onExit` is reused.
        for (i = 0; i < components.length && components[i] != null; i++) {
        }
        if (i >= components.length) {
            throw new RuntimeException();
        }
        components[i] = component;
        // Main listens to the component so that its `onExit` clears the slot again.
        component.addListener(this);
    }

    public Display getDisplay() {
        return display;
    }

    public void startApp() {
        // The pause state is captured before it is cleared, so that the new game thread is started
        // only on the very first `startApp`.
        boolean resuming = paused;
        if (paused) {
            paused = false;
            // The restart loop stops at the first empty slot.
            for (int i = 0; i < components.length && components[i] != null; i++) {
                components[i].start();
            }

            GameUtils.sound.loadPlayers();
        }

        if (resuming) {
            return;
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    public void pauseApp() {
        // components are restarted on the next startApp()
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                components[i].stopAndWait();
            }
        }

        GameUtils.sound.releasePlayers();
        this.notifyDestroyed();
    }

    public void run() {
        // Runs on `gameThread`: the splash blocks this thread until it finishes, and then
        // `GameScreen.run` takes over the same thread.
        Display display = Display.getDisplay(this);

        SplashCanvas splash = new SplashCanvas();

        // Application properties pick the logo variant; type "demo" with language "de" gives
        // "/gfx/psrcr3d_logo_demo_de.png".
        String language = getAppProperty("neomedia-MIDlet-language");
        String type = getAppProperty("neomedia-MIDlet-targettype");

        String splashPath = "/gfx/psrcr3d_logo";
        if (type != null && type.equals("demo")) {
            splashPath += "_demo";
        }
        if (language != null && language.equals("de")) {
            splashPath += "_de";
        }
        splashPath += ".png";

        try {
            splash.addSlide(RaceCanvas.loadImage("/gfx/ms_logo.png"));
            splash.addSlide(
                    RaceCanvas.loadImage(splashPath),
                    RaceCanvas.loadImage("/gfx/menubackground.png")
                    );
        } catch (IOException ex) {
            // A failed image load is only printed; slides added before the failure are still
            // shown.
            ex.printStackTrace();
        }

        display.setCurrent(splash);
        // This call returns once the splash clears its running flag, after the last slide or a key
        // press.
        splash.run();

        GameScreen resources = new GameScreen();
        GameUtils.resources = resources;

        this.display.setCurrent(resources);
        resources.run();
    }
}

/*
 * Starts the game: the constructor sets up the display, the background fetcher, stored settings
 * and the main loop thread, and the lifecycle methods switch screens and stop that loop.
 */
package renvabex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static Display display;
    public static MainCanvas gameLoop = null;
    public static HttpFetcher fetcher = null;
    Displayable currentScreen;

    public GameMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        fetcher = new HttpFetcher();
        // Ensures record 1 exists before loadSettings reads it.
        Common.initRecordStore();
        Common.loadSettings();
        // Set before the loop thread starts; destroyApp clears it.
        MainCanvas.running = true;
        gameLoop = new MainCanvas();
        gameLoop.setState((byte) 4);
        new Thread(gameLoop).start();
    }

    public final void startApp() {
        // On resume, keeps the screen that was showing; the canvas is shown only when none is.
        currentScreen = display.getCurrent();
        if (currentScreen == null) display.setCurrent(gameLoop);
        else display.setCurrent(currentScreen);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameLoop.serviceRepaints();
        MainCanvas.running = false;
    }

    public static final void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}

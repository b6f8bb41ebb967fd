package running;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The suite's MIDlet. It makes the game canvas once and shows it; the canvas runs the game on its
 * own frame thread and calls quit() when that loop ends.
 */
public final class MyMIDlet extends MIDlet {

    public static MyMIDlet instance;
    public MainCanvas canvas;

    public MyMIDlet() {
        instance = this;
    }

    /**
     * Called at the start and again when the host resumes after pauseApp; the canvas made the
     * first time is kept.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * The host's pause goes to the canvas, which shows the pause screen and stops the tune.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.notifyDestroyed();
    }
}

package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import running.MyMIDlet;

/** Starts the MIDlet in MicroEmulator's headless host and drives its canvas as a player would. */
final class Host {

    static final int F1 = -6, F2 = -7, CENTRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the game once for this JVM (every test class runs in a JVM of its own). */
    static void start() {
        if (MyMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "running.MyMIDlet"});
        }
        waitFor("the canvas", () -> MyMIDlet.instance != null && MyMIDlet.instance.canvas != null);
    }

    /** Presses the key, holds it over a frame (some keys are told apart by their code then). */
    static void press(int code) {
        hold(code, 1);
    }

    /** Holds the key down over the given number of frames, then lets a frame run after. */
    static void hold(int code, int frames) {
        MyMIDlet.instance.canvas.keyPressed(code);
        frames(frames);
        MyMIDlet.instance.canvas.keyReleased(code);
        frames(1);
    }

    static void frames(int n) {
        int end = (Integer) get(MainCanvas.class, "frameCounter") + n;
        waitFor(n + " frames", () -> (Integer) get(MainCanvas.class, "frameCounter") >= end);
    }

    /** Presses the key and waits until the frame loop has ended (no frame for 300 ms). */
    static void pressToEnd(int code) {
        MyMIDlet.instance.canvas.keyPressed(code);
        waitFor("the game to end", () -> {
            Object before = get(MainCanvas.class, "frameCounter");
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            return before.equals(get(MainCanvas.class, "frameCounter"));
        });
    }

    static int state() {
        return (Byte) get(MainCanvas.class, "mainState");
    }

    /** Waits, up to 20 s, until the game reaches the main state. */
    static void waitState(int state) {
        waitFor("main state " + state, () -> state() == state);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (main state " + state() + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** A field of the owner: a static one where the owner is a class. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Pauses the game as the host does when it hides the canvas; the frame loop then updates nothing. */
    static void pause() {
        MyMIDlet.instance.canvas.hideNotify();
        frames(2);
    }

    /** From the splash with music off, through "press any key", to the main menu. */
    static void toMainMenu() {
        start();
        waitFor("the sound question", () -> !(Boolean) get(SplashScreen.class, "splashing"));
        press(F2);
        waitState(2);
        press(CENTRE);
        waitState(3);
    }

    /** The tune that Transition holds: whether it plays, and its level. */
    static boolean tunePlays() {
        javax.microedition.media.Player player = (javax.microedition.media.Player) get(Transition.class, "player");
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    static int tune() {
        return (Integer) get(Transition.class, "tune");
    }

    /** From the main menu's first label, through loading and the intro cards, into play. */
    static void toPlay() {
        press(CENTRE);
        waitState(8);
        waitFor("the loading", () -> !GameUtil.loading);
        while (MainCanvas.introMode) {
            waitFor("a card at rest", () -> (Integer) get(MainCanvas.class, "scrollOffset") == 0);
            press('5');
        }
    }
}

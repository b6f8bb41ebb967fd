package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager: one looping tune at a time, the menu tune in the menus and the game tune in
 * play, at the volume set on the sound screens.
 */
public final class Transition {

    /** The sound switch. */
    static boolean soundOn;
    /** 0 to 100, in steps of 20. */
    static int volume;
    /** The control of the tune that plays. */
    static VolumeControl volumeControl;
    /** Tune 0 is the menu tune, 1 the game tune. */
    private static String[] tunes = new String[]{"/res/menu.mid", "/res/game.mid"};
    private static Player player;
    /** The tune that player holds, -1 for none. */
    private static int tune = -1;

    /** Moves the volume within 0..100 and sets that level on the tune that plays. */
    static void changeVolume(int delta) {
        volume += delta;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    /**
     * With sound on, stops what plays and starts, looping, the tune of the main state: the game
     * tune for 8, the menu tune for the others.
     */
    static void play(int state) {
        if (!soundOn) {
            return;
        }
        stop();
        load(state == 8 ? 1 : 0);
        try {
            volumeControl.setLevel(volume);
            player.start();
        } catch (Exception ex) {
            System.out.println("play music ex = " + ex);
        }
    }

    static void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            System.out.println("stop music ex = " + ex);
        }
    }

    /**
     * Prepares tune n, so that the next play only starts it. The player of another tune is closed
     * first.
     */
    static void load(int n) {
        if (player != null && tune == n) {
            return;
        }
        if (player != null) {
            player.close();
        }
        player = null;
        volumeControl = null;
        tune = -1;
        InputStream in = null;
        try {
            in = Transition.class.getResourceAsStream(tunes[n]);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            tune = n;
        } catch (Exception ex) {
            System.out.println("load music ex = " + ex);
        }
        // Closed whether or not a player was made; one that was has read the whole tune.
        try {
            in.close();
        } catch (Exception ex) {
        }
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import running.MyMIDlet;

/** Jobs 1, 10, 12, 13 and 14 with the music turned on at the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @BeforeClass
    public static void startWithMusic() {
        Host.start();
        Host.waitFor("the sound question", () -> !(Boolean) Host.get(SplashScreen.class, "splashing"));
        Host.press(Host.F1);
        Host.waitState(2);
        // The splash sets the sound up right after it leaves for state 2.
        Host.frames(2);
    }

    /** The host's MIDI VolumeControl keeps no level (getLevel is always 0), so the volume is read. */
    private static void assertTune(int tune, int level) {
        assertTrue(Host.tunePlays());
        assertEquals(tune, Host.tune());
        assertEquals(level, Transition.volume);
    }

    @Test
    public void a_musicOnPlaysTheMenuTuneAt60() {
        assertTrue(Transition.soundOn);
        assertEquals(60, Transition.volume);
        assertTune(0, 60);
        Host.press(Host.CENTRE);
        Host.waitState(3);
    }

    @Test
    public void b_volumeStepsDownToOffAndBackUp() {
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.CENTRE);
        assertEquals(4, Host.state());
        for (int level = 40; level >= 0; level -= 20) {
            Host.press(Host.LEFT);
            assertEquals(level, Transition.volume);
        }
        assertFalse(Transition.soundOn);
        assertFalse(Host.tunePlays());
        Host.press(Host.RIGHT);
        assertTrue(Transition.soundOn);
        assertTune(0, 20);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        assertTune(0, 100);
        Host.press(Host.F2);
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
    }

    @Test
    public void c_tunesFollowPlayPauseAndTheMenus() {
        Host.toPlay();
        assertTune(1, 100);
        // The host pauses the MIDlet: the pause screen, and no tune.
        MIDletBridge.getMIDletAccess(MyMIDlet.instance).pauseApp();
        assertEquals(9, Host.state());
        assertFalse(Host.tunePlays());
        Host.press('1');
        assertEquals(8, Host.state());
        assertTune(1, 100);
        // In-game menu > sound: off, then on again with the game tune.
        Host.press(Host.F1);
        Host.press(Host.DOWN);
        Host.press(Host.CENTRE);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.LEFT);
        }
        assertFalse(Host.tunePlays());
        Host.press(Host.RIGHT);
        assertTune(1, 20);
        // Back to the main menu: the menu tune.
        Host.press(Host.F2);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.CENTRE);
        Host.press(Host.F1);
        assertEquals(3, Host.state());
        assertTune(0, 20);
    }

    @Test
    public void z_quitFromTheMainMenuEndsTheGame() {
        Host.press(Host.LEFT);
        Host.press(Host.CENTRE);
        assertEquals(7, Host.state());
        Host.pressToEnd(Host.F1);
        assertFalse(Host.tunePlays());
    }
}

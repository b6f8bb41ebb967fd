/*
 * Runs in name order on one MIDlet that Host starts with the music refused at the splash, driving
 * the canvas through key presses and reading its private state by reflection. Every test starts
 * and ends on the main menu's label 0, since open() and back() count their RIGHT and LEFT presses
 * from there. z_ ends the frame loop, so it has to come last: no frame runs after it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 9, 11, 13 and 15 with the music turned off at the start, and the rules they use. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startWithoutMusic() {
        // Answers the sound question with F2, the music-off answer that a_ checks, then passes
        // "press any key" with CENTRE.
        Host.toMainMenu();
    }

    /** Opens the main menu's label at index, from index 0. */
    private static void open(int index) {
        // Guard: a test that left the menu on another label would make every later open() land on
        // the wrong screen.
        assertEquals(0, Host.get(MainCanvas.class, "mainMenuIndex"));
        for (int i = 0; i < index; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.CENTRE);
    }

    /** Back from a screen with F2, then to label 0. */
    private static void back(int index) {
        Host.press(Host.F2);
        // F2 brings the screen back to the main menu, state 3; then as many LEFT presses as open()
        // made RIGHT presses return the index to 0.
        assertEquals(3, Host.state());
        for (int i = 0; i < index; i++) {
            Host.press(Host.LEFT);
        }
    }

    @Test
    public void a_musicOffLeavesSoundOffAndSilent() {
        // With soundOn false, Transition.play returns at once, so no tune is ever loaded or
        // started.
        assertFalse(Transition.soundOn);
        assertEquals(0, Transition.volume);
        assertFalse(Host.tunePlays());
    }

    @Test
    public void b_mainMenuWrapsAndOpensItsScreens() {
        Host.press(Host.LEFT);
        // LEFT from 0 wraps to 6, so the menu has labels 0 to 6, stepped as prevIndex(0, 6, index)
        // does.
        assertEquals(6, Host.get(MainCanvas.class, "mainMenuIndex"));
        Host.press(Host.RIGHT);
        assertEquals(0, Host.get(MainCanvas.class, "mainMenuIndex"));
        // Expected states of labels 2 to 6 in turn: label 2 opens 14 (the ranking), label 6 opens
        // 7 (the quit question).
        int[] screens = {14, 4, 5, 6, 7};
        for (int i = 0; i < screens.length; i++) {
            open(i + 2);
            assertEquals(screens[i], Host.state());
            back(i + 2);
        }
    }

    @Test
    public void c_rankingShowsTheSavedTopFive() {
        int[] saved = {900, 700, 500, 300, 100};
        // The table goes to the "panda" store and is then blanked in memory, so only the ranking
        // screen's own load can bring it back.
        System.arraycopy(saved, 0, MainCanvas.rankScores, 0, 5);
        GameUtil.saveRecords("panda");
        MainCanvas.rankScores = new int[5];
        open(2);
        assertArrayEquals(saved, MainCanvas.rankScores);
        back(2);
        // A store not made yet leaves the table as it is.
        GameUtil.loadRecords("none");
        assertArrayEquals(saved, MainCanvas.rankScores);
    }

    @Test
    public void d_helpAndAboutTurnPages() {
        for (int label = 4; label <= 5; label++) {
            open(label);
            // Read after the screen opens; help (label 4) must have more than one page, while
            // about (label 5) may have one.
            int last = (Integer) Host.get(MainCanvas.class, "maxPage");
            assertTrue(label == 5 || last > 0);
            // One DOWN more than there are steps: with last = 2, three presses still leave
            // pageIndex at 2, showing paging stops rather than wraps.
            for (int i = 0; i <= last; i++) {
                Host.press(Host.DOWN);
            }
            assertEquals(last, Host.get(MainCanvas.class, "pageIndex"));
            Host.press(Host.UP);
            // UP steps back one page, or stays on 0 when there is only one.
            assertEquals(Math.max(last - 1, 0), Host.get(MainCanvas.class, "pageIndex"));
            back(label);
        }
    }

    @Test
    public void e_quitAnsweredNoGoesBack() {
        open(6);
        assertEquals(7, Host.state());
        back(6);
    }

    @Test
    public void f_splitLinesBreaksAndWraps() {
        // System face, plain style, small size, as MIDP numbers them.
        Font font = Font.getFont(0, 0, 8);
        // Two break characters in a row give an empty line; 200 px is wide enough that nothing
        // wraps.
        assertArrayEquals(new String[]{"ab", "", "cd"}, GameUtil.splitLines("ab##cd", font, 200, '#'));
        String text = "本作品是一款生动有趣的奔跑动作类游戏，您需要操作一只武艺高强的熊猫";
        String[] lines = GameUtil.splitLines(text, font, 60, '@');
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= 60);
            // Each line but the last would be too wide with the next line's first character added,
            // so a break comes only where it must.
            assertTrue(i == lines.length - 1 || font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > 60);
            joined.append(lines[i]);
        }
        // Joining the lines gives the text back, as it holds no '@': wrapping neither drops nor
        // adds a character.
        assertEquals(text, joined.toString());
    }

    @Test
    public void g_indexesWrapAtBothEnds() {
        assertEquals(6, GameUtil.prevIndex(0, 6, 0));
        assertEquals(3, GameUtil.prevIndex(0, 6, 4));
        assertEquals(0, GameUtil.nextIndex(0, 4, 4));
        assertEquals(4, GameUtil.nextIndex(0, 4, 3));
    }

    @Test
    public void z_moreGamesAsksTheHostThenEnds() {
        // RIGHT from 0 reaches label 1; the test checks only that CENTRE there stops the frame
        // loop.
        Host.press(Host.RIGHT);
        Host.pressToEnd(Host.CENTRE);
    }
}

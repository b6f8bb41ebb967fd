/*
 * Plays one game that Host starts, in name order, against the shared statics of Player2, Enemy,
 * Traps, Options and Background, reaching private fields and methods by reflection. Most tests
 * begin with freshRun; the ones that call update or collision methods themselves first pause with
 * Host.pause, so the frame thread moves nothing between those calls. The expected numbers come
 * from the game's tuning: bar 100, energy 10, run speed 6, jump speed -20. j_ relies on the table
 * that i_ leaves, and z_ ends the frame loop, so it runs last.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 8, 12 and 14, and the rules of play they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Taken once; the tests use it after every replay, so they expect MainCanvas.player to stay
     * the same object.
     */
    private static Player2 player;

    @BeforeClass
    public static void startGame() {
        Host.toMainMenu();
        Host.toPlay();
        player = MainCanvas.player;
    }

    private static int score() {
        return (Integer) Host.get(MainCanvas.class, "score");
    }

    private static int subState() {
        // subState is a byte field, so it is read as a Byte; score is read as an Integer for the
        // same reason.
        return (Byte) Host.get(MainCanvas.class, "subState");
    }

    /** Ends the run that goes on, plays again with F1, and waits until the panda has landed. */
    private static void freshRun() {
        // State 9 is the pause screen, which any key leaves.
        if (Host.state() == 9) {
            Host.press('1');
        }
        if (Host.state() == 8) {
            // Dropping the panda far below the view ends the run in state 15, the result screen,
            // where F1 plays again.
            player.posY = 2000;
            Host.waitState(15);
        }
        Host.press(Host.F1);
        assertEquals(8, Host.state());
        // Gravity drops to 0 when the panda stands on a block.
        Host.waitFor("the landing", () -> Player2.gravity == 0);
    }

    /** Enemy 0 alone alive, of the type, its bottom centre at (x, y). */
    private static Enemy enemy(int type, int x, int y) {
        for (int i = 0; i < Enemy.enemies.length; i++) {
            // Every other enemy is killed so that collisions and aiming can only find enemy 0.
            Enemy.enemies[i].alive = false;
        }
        Enemy e = Enemy.enemies[0];
        e.type = (byte) type;
        // Height 22 puts the enemy's middle 11 above its bottom, which h_ uses to aim at a chosen
        // point.
        e.width = 20;
        e.height = 22;
        e.posX = x;
        e.posY = y;
        e.alive = true;
        return e;
    }

    private static boolean bursts() {
        for (int i = 0; i < Effects.effects.length; i++) {
            if (Effects.effects[i].active) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_introCardsLeadIntoPlay() {
        // Having passed the cards, toPlay leaves intro mode off, and the first card image slot is
        // left empty.
        assertFalse(MainCanvas.introMode);
        assertEquals(8, Host.state());
        assertNull(((Object[]) Host.get(MainCanvas.class, "cutsceneImages"))[0]);
    }

    @Test
    public void b_pandaRunsJumpsDoubleJumpsAndHovers() {
        freshRun();
        int score = score(), x = player.posX;
        Host.frames(4);
        // Over 4 frames the score must gain at least 3 and posX at least 18, three frames at a
        // speed of 6.
        assertTrue(score() >= score + 3);
        assertTrue(player.posX >= x + 18);
        // One '5' jumps (status 2), a second double-jumps (3), and holding it through 4 frames
        // hovers (4), which drains the bar by at least 3.
        Host.press('5');
        assertEquals(2, player.status);
        Host.press('5');
        assertEquals(3, player.status);
        int bar = MainCanvas.barWidth;
        canvas().keyPressed('5');
        Host.frames(4);
        assertEquals(4, player.status);
        assertTrue(MainCanvas.barWidth <= bar - 3);
        canvas().keyReleased('5');
    }

    private static MainCanvas canvas() {
        return running.MyMIDlet.instance.canvas;
    }

    @Test
    public void c_bambooDestroysTheEnemyAheadWithABurst() {
        freshRun();
        // An enemy 100 px ahead and 10 above the feet; firing with '0' costs one energy, and the
        // burst shows once the bamboo reaches it.
        Enemy e = enemy(0, player.posX + 100, player.posY - 10);
        int energy = MainCanvas.energy;
        Host.press('0');
        assertEquals(energy - 1, MainCanvas.energy);
        Host.waitFor("the burst", PlayTest::bursts);
        assertFalse(e.alive);
    }

    @Test
    public void d_touchingAnEnemyHurts() {
        freshRun();
        // Placed 6 px ahead at foot level, the enemy is touched within a few frames; the bar falls
        // from 100 to 50 and the cooldown starts.
        enemy(0, player.posX + 6, player.posY);
        Host.waitFor("the hurt", () -> player.status == 6);
        assertEquals(50, MainCanvas.barWidth);
        assertTrue(Player2.cooldown > 0);
    }

    @Test
    public void e_enemyTouchHurtsKnocksOffOrIsDestroyed() {
        freshRun();
        Host.pause();
        // Hurt: the bar loses 50 (not below 0), the cooldown starts, the enemy stays.
        MainCanvas.barWidth = 30;
        // Bar 30 minus 50 stops at 0; the cooldown is 12 frames.
        Enemy e = enemy(1, player.posX, player.posY);
        Enemy.checkCollisions();
        assertEquals(6, player.status);
        assertEquals(0, MainCanvas.barWidth);
        assertEquals(12, Player2.cooldown);
        assertTrue(e.alive);
        // Type 3 still reaches a hurt panda: it is destroyed and knocks the panda off.
        e = enemy(3, player.posX, player.posY);
        Enemy.checkCollisions();
        assertFalse(e.alive);
        assertTrue(bursts());
        assertEquals(5, player.status);
        assertEquals(0, player.speedX);
        // Invincible: whatever is touched is destroyed, and the panda is not hurt.
        player.setState((byte) 0);
        MainCanvas.barWidth = 100;
        Options.godMode = true;
        e = enemy(0, player.posX, player.posY);
        Enemy.checkCollisions();
        // Switched off at once, so it cannot carry over into later tests.
        Options.godMode = false;
        assertFalse(e.alive);
        assertEquals(0, player.status);
        assertEquals(100, MainCanvas.barWidth);
    }

    @Test
    public void f_pandaLandsOnABlockFromAboveOnly() {
        freshRun();
        Host.pause();
        Background block = null;
        // Takes the first active block; the loop assumes at least one exists.
        for (int i = 0; block == null; i++) {
            if (Background.items[i].active) {
                block = Background.items[i];
            }
        }
        // A block's y is its bottom, so its top is y - height.
        int top = block.y - block.height;
        player.setState((byte) 0);
        player.posX = block.getBounds()[0] + 16;
        // Starts 30 px above the top and falls; within 20 updates it lands with its feet at the
        // top and speedY 0.
        player.posY = top - 30;
        player.speedY = 0;
        Player2.gravity = 2;
        for (int i = 0; i < 20 && Player2.gravity != 0; i++) {
            player.update();
        }
        assertEquals(top, player.posY);
        assertEquals(0, player.speedY);
        // From below, the block is passed through.
        player.posY = top + 10;
        // Under the top and falling, the panda keeps gravity 2 and goes on down.
        player.speedY = 4;
        player.update();
        assertEquals(2, Player2.gravity);
        assertTrue(player.posY > top + 10);
        // Falling past its side, feet under the top by less than the speed: not snapped up.
        player.posY = top + 4;
        player.speedY = 10;
        player.update();
        // Speed 10 plus gravity 2 moves it 12 px: top + 4 becomes top + 16.
        assertEquals(top + 16, player.posY);
    }

    @Test
    public void g_pickUpsAppearOnNewWavesAndLastTheirTime() throws Exception {
        freshRun();
        Host.pause();
        // With every slot free, slot 0 is the one the next pick-up takes.
        for (int i = 0; i < Options.items.length; i++) {
            Options.items[i].active = false;
        }
        Options item = Options.items[0];
        // Each 32 px step of lastX counts as a new wave, offered a pick-up one time in three; 100
        // tries makes a miss very unlikely.
        for (int i = 0; i < 100 && !item.active; i++) {
            Background.lastX += 32;
            Options.update();
        }
        assertTrue(item.active);
        assertEquals(Background.lastX, Host.get(item, "posX"));
        assertEquals(Background.waveTopY, Host.get(item, "posY"));
        for (int kind = 0; kind < 4; kind++) {
            // Each kind is put on the panda's feet to be collected; lastX is unchanged, so these
            // updates place no new pick-up.
            Host.set(item, "kind", kind);
            Host.set(item, "posX", player.posX);
            Host.set(item, "posY", player.posY);
            Options.update();
            assertFalse(item.active);
            item.active = true;
        }
        assertTrue(Options.doubleScore && Options.godMode && Options.bonusActive && Options.highJump && Options.boosted);
        // Kind 3 sets the run speed to 10, and a high jump starts at speedY -28.
        assertEquals(10, player.speedX);
        player.setState((byte) 2);
        assertEquals(-28, player.speedY);
        // Each ends with its timer.
        Host.set(Options.class, "bonusTimer", 1);
        Options.updateBonus();
        assertFalse(Options.doubleScore || Options.godMode || Options.bonusActive);
        Options.highJumpTimer = 1;
        Options.boostTimer = 1;
        player.update();
        assertFalse(Options.highJump || Options.boosted);
        // Run speed returns to 6, and a jump from the ground starts at -20 again.
        assertEquals(6, player.speedX);
        player.setState((byte) 0);
        player.setState((byte) 2);
        assertEquals(-20, player.speedY);
    }

    @Test
    public void h_bambooAimsAtTheFirstLiveEnemyAhead() {
        freshRun();
        Host.pause();
        // The point enemies are placed around: the panda's horizontal middle, 6 px below its
        // vertical middle.
        int x = player.posX + player.width / 2, y = player.posY - player.height / 2 + 6;
        // Behind the panda: straight ahead.
        enemy(0, x - 50, y);
        Traps.fire();
        assertEquals(20, Host.get(Traps.bullets[0], "speedX"));
        assertEquals(0, Host.get(Traps.bullets[0], "speedY"));
        // Ahead and above: the bullet's course follows the line to the enemy's middle.
        Enemy e = enemy(0, x + 120, y - 60 + 11);
        Traps.fire();
        int speedX = (Integer) Host.get(Traps.bullets[1], "speedX"), speedY = (Integer) Host.get(Traps.bullets[1], "speedY");
        assertEquals(-0.5, speedY / (double) speedX, 0.1);
        // Up to 10 steps for the hit, which kills the enemy and frees the slot.
        for (int i = 0; i < 10 && e.alive; i++) {
            Traps.updateBullets();
        }
        assertFalse(e.alive);
        assertFalse(Traps.bullets[1].active);
        // Just ahead and far above: the steep shot, its target gone, leaves the view and frees
        // its slot.
        Traps.bullets[0].active = false;
        // Almost straight above, the shot gets speedX 0; with its target killed it must free the
        // slot on leaving the view.
        e = enemy(0, x + 1, y - 200);
        Traps.fire();
        assertEquals(0, Host.get(Traps.bullets[0], "speedX"));
        e.alive = false;
        for (int i = 0; i < 30 && Traps.bullets[0].active; i++) {
            Traps.updateBullets();
        }
        assertFalse(Traps.bullets[0].active);
    }

    @Test
    public void i_scoreEntersTheTopFiveInOrder() throws Exception {
        // insertScore is private and static, so it is made accessible and invoked with no
        // receiver.
        Method insert = MainCanvas.class.getDeclaredMethod("insertScore", int.class);
        insert.setAccessible(true);
        MainCanvas.rankScores = new int[]{50, 40, 30, 20, 10};
        // 35 goes between 40 and 30, and 10 drops off the end.
        insert.invoke(null, 35);
        assertArrayEquals(new int[]{50, 40, 35, 30, 20}, MainCanvas.rankScores);
        // A tie with the last entry, or a lower score, leaves the table.
        insert.invoke(null, 20);
        insert.invoke(null, 5);
        assertArrayEquals(new int[]{50, 40, 35, 30, 20}, MainCanvas.rankScores);
        insert.invoke(null, 60);
        assertArrayEquals(new int[]{60, 50, 40, 35, 30}, MainCanvas.rankScores);
        // The store is given this table, so j_ finds the same table on reload.
        GameUtil.saveRecords("panda");
    }

    @Test
    public void j_gameOverRanksThenPlaysAgainOrGoesBack() {
        freshRun();
        // A long high jump that the replay has to clear.
        Options.highJump = true;
        Options.highJumpTimer = 1000;
        Host.set(MainCanvas.class, "score", 45);
        player.posY = 2000;
        Host.waitState(15);
        int score = score();
        // The run ends at a score of about 45, placed third after 60 and 50; 30 drops off.
        int[] ranked = {60, 50, score, 40, 35};
        assertArrayEquals(ranked, MainCanvas.rankScores);
        // F2 asks; no goes back to the result without ranking it again.
        Host.press(Host.F2);
        assertEquals(11, Host.state());
        Host.press(Host.F2);
        assertEquals(15, Host.state());
        // A second insert would have given {60, 50, score, score, 40}, so the reload shows it was
        // ranked once.
        GameUtil.loadRecords("panda");
        assertArrayEquals(ranked, MainCanvas.rankScores);
        // F1 plays again from a clean state.
        Host.press(Host.F1);
        assertEquals(8, Host.state());
        assertTrue(score() < score);
        assertFalse(Options.highJump);
        assertEquals(100, MainCanvas.barWidth);
        assertEquals(10, MainCanvas.energy);
        // Yes goes back to the main menu, whose ranking shows the table; a new game has no cards.
        player.posY = 2000;
        // A second game over; its low score stays out of the table, then F2 and yes lead to the
        // main menu.
        Host.waitState(15);
        Host.press(Host.F2);
        Host.press(Host.F1);
        assertEquals(3, Host.state());
        // Blanked in memory, so the 60 shown must come from the store.
        MainCanvas.rankScores = new int[5];
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.CENTRE);
        assertEquals(14, Host.state());
        assertEquals(60, MainCanvas.rankScores[0]);
        Host.press(Host.F2);
        // Back to label 0 to start a game, which this time has no intro cards.
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.CENTRE);
        Host.waitState(8);
        Host.waitFor("the loading", () -> !GameUtil.loading);
        assertFalse(MainCanvas.introMode);
    }

    @Test
    public void k_inGameMenuOpensItsItemsAndContinues() {
        freshRun();
        // F1 in play opens the in-game menu, state 11, with its list at subState 0.
        Host.press(Host.F1);
        assertEquals(11, Host.state());
        int[] screens = {1, 2, 3, 4};
        for (int i = 0; i < screens.length; i++) {
            Host.press(Host.DOWN);
            Host.press(Host.CENTRE);
            assertEquals(screens[i], subState());
            Host.press(Host.F2);
            assertEquals(0, subState());
        }
        // A fifth DOWN wraps from item 4 to 0, and CENTRE on item 0 continues play.
        Host.press(Host.DOWN);
        assertEquals(0, Host.get(MainCanvas.class, "optionIndex"));
        int x = player.posX;
        Host.press(Host.CENTRE);
        assertEquals(8, Host.state());
        Host.frames(2);
        assertTrue(player.posX > x);
    }

    @Test
    public void l_pauseFreezesPlayAndAnyKeyResumes() {
        freshRun();
        Host.pause();
        assertEquals(9, Host.state());
        int x = player.posX;
        // Paused, three frames leave posX as it was; the key '7' resumes it.
        Host.frames(3);
        assertEquals(x, player.posX);
        Host.press('7');
        assertEquals(8, Host.state());
        Host.frames(2);
        assertTrue(player.posX > x);
    }

    @Test
    public void z_quitFromTheInGameMenuEndsTheGame() {
        freshRun();
        Host.press(Host.F1);
        // UP from item 0 wraps to item 4, the quit question, where F1 stops the frame loop.
        Host.press(Host.UP);
        Host.press(Host.CENTRE);
        assertEquals(4, subState());
        Host.pressToEnd(Host.F1);
    }
}

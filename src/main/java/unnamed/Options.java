package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed pool of pick-ups placed on the head block of new block waves. Kind 0 doubles the score
 * and kind 1 makes the panda invincible, both for a timed bonus; kind 2 gives high jumps and kind
 * 3 speed, each for its own number of frames.
 */
public final class Options {

    boolean active;
    private int posX, posY, kind;
    private static int width = 24, height = 24;
    private static Image[] images = new Image[4];
    static Options[] items = new Options[3];

    static boolean doubleScore;
    static boolean godMode;
    /** A timed bonus (double score or invincibility) runs; bonusTimer counts its frames down. */
    static boolean bonusActive;
    private static int bonusTimer;
    static boolean highJump;
    static int highJumpTimer;
    static boolean boosted;
    static int boostTimer;
    /** Background.lastX of the last wave seen, so each new wave is offered one pick-up. */
    private static int waveX;

    static void init() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = new Options();
            }
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = MainCanvas.loadImage(6, i + "");
        }
    }

    static void update() {
        // One draw in three puts a pick-up of a random kind on the new wave's head block.
        if (Background.lastX != waveX) {
            waveX = Background.lastX;
            if (GameUtil.random(0, 2) == 0) {
                for (int i = 0; i < items.length; i++) {
                    if (!items[i].active) {
                        items[i].active = true;
                        items[i].kind = GameUtil.random(0, 3);
                        items[i].posX = Background.lastX;
                        items[i].posY = Background.waveTopY;
                        break;
                    }
                }
            }
        }
        int[] pp = MainCanvas.player.getBounds();
        for (int i = 0; i < items.length; i++) {
            Options item = items[i];
            if (!item.active) {
                continue;
            }
            if (item.posX < Background.scrollX - 32) {
                item.active = false;
                continue;
            }
            // Bottom-centre box, as the blocks and enemies have.
            int x = item.posX - (width >> 1), y = item.posY - height;
            if (x <= pp[0] + pp[2] && x + width >= pp[0] && y <= pp[1] + pp[3] && y + height >= pp[1]) {
                item.active = false;
                switch (item.kind) {
                    case 0:
                        doubleScore = true;
                        bonusActive = true;
                        bonusTimer = 200;
                        break;
                    case 1:
                        godMode = true;
                        bonusActive = true;
                        bonusTimer = 200;
                        break;
                    case 2:
                        highJump = true;
                        highJumpTimer = 200;
                        break;
                    case 3:
                        boosted = true;
                        boostTimer = 100;
                        MainCanvas.player.speedX = 10;
                        break;
                }
            }
        }
    }

    /** Counts the timed bonus down; at zero double score and invincibility end. */
    static void updateBonus() {
        if (bonusActive && --bonusTimer <= 0) {
            doubleScore = godMode = bonusActive = false;
        }
    }

    static void paint(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].active) {
                g.setClip(0, 0, 240, 320);
                // Drawn from the box's bottom centre.
                g.drawImage(images[items[i].kind], Background.relativeX(items[i].posX), Background.relativeY(items[i].posY),
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /** The icons of the effects that run, in a row under the energy bar. */
    static void paintOverlay(Graphics g) {
        boolean[] running = {doubleScore, godMode, highJump, boosted};
        int x = 6;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < running.length; i++) {
            if (running[i]) {
                g.drawImage(images[i], x, 30, Graphics.TOP | Graphics.LEFT);
                x += width + 2;
            }
        }
    }
}

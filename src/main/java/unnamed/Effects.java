package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed pool of bursts shown where an enemy is destroyed. A burst steps once a frame through the
 * equal frames of a horizontal strip, then frees its slot.
 */
public final class Effects {

    boolean active;
    private int posX, posY, frame;
    private static int frameCount = 4;
    private static Image image;
    static Effects[] effects = new Effects[3];

    static void init() {
        image = MainCanvas.loadImage(8, "4");
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = new Effects();
            }
        }
    }

    /** Takes the first free slot at the world point (x, y); with none free nothing is shown. */
    static void spawnEffect(int x, int y) {
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].active) {
                effects[i].active = true;
                effects[i].posX = x;
                effects[i].posY = y;
                effects[i].frame = 0;
                return;
            }
        }
    }

    static void update() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active && ++effects[i].frame >= frameCount) {
                effects[i].active = false;
            }
        }
    }

    static void paint(Graphics g) {
        int w = image.getWidth() / frameCount, h = image.getHeight();
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                g.setClip(0, 0, 240, 320);
                // Bottom centre on the point, as enemies are placed.
                GameUtil.drawRegion(g, effects[i].frame * w, 0, w, h,
                        Background.relativeX(effects[i].posX) - (w >> 1), Background.relativeY(effects[i].posY) - h, image);
            }
        }
    }
}

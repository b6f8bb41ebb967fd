/*
 * Manages a pool of three player bullets. init loads the image and fills the pool, and must run
 * before fire, updateBullets or paintBullets, which all read every slot. fire activates the first
 * free slot at the player's right edge and aims it at the first alive enemy to its right by
 * searching cosTable for the closest direction index. updateBullets moves each active bullet,
 * frees it once off screen and destroys enemies it overlaps, and paintBullets draws the active
 * ones relative to the scrolled view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Traps {

    /**
     * Whether this slot is in flight; fire reuses inactive slots.
     */
    boolean active;
    /**
     * Bottom-centre position: the hitbox in updateBullets spans posX ± width / 2 and rises height
     * above posY.
     */
    private int posX, posY, width, height;
    private int speedX, speedY;
    /**
     * Index into cosTable, 0..39.
     */
    private int angle;
    private static Image bulletImage;
    /**
     * Fixed pool: at most three bullets fly at once, and fire does nothing when every slot is
     * active.
     */
    static Traps[] bullets = new Traps[3];
    /**
     * 40 entries, with indexes wrapping at 40. The largest magnitude is 64, whose square 4096
     * matches the 1 << 12 scale of the slope search in fire. fire reads index angle for speedX and
     * angle + 10 for speedY.
     */
    private static byte[] cosTable = new byte[]{
        64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63,
        -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63
    
    };

    static void init() {
        bulletImage = MainCanvas.loadImage(0, "bulletImg");
        for (int i = 0; i < bullets.length; i++) {
            // Existing bullets are kept, so calling init again only reloads the image.
            if (bullets[i] == null) {
                bullets[i] = new Traps();
            }
        }
    }

    static void fire() {
        for (int bulletIndex = 0; bulletIndex < bullets.length; bulletIndex++) {
            if (!bullets[bulletIndex].active) {
                Traps bullet = bullets[bulletIndex];
                bullet.active = true;
                bullet.width = 22;
                bullet.height = 20;
                // Starts at the right edge of the player's box, 6 pixels below its middle.
                // Example: posX 60, width 20, posY 30, height 47 gives 70 and 13.
                bullet.posX = MainCanvas.player.posX + MainCanvas.player.width / 2;
                bullet.posY = (MainCanvas.player.posY - MainCanvas.player.height / 2) + 6;

                for (int enemyIndex = 0; enemyIndex < Enemy.enemies.length; enemyIndex++) {
                    // Aims at the first alive enemy in array order lying strictly to the right,
                    // not the nearest one.
                    if (Enemy.enemies[enemyIndex].alive && Enemy.enemies[enemyIndex].posX > bullet.posX) {
                        int deltaX = Enemy.enemies[enemyIndex].posX - bullet.posX;
                        // Aims at the enemy's vertical middle; y grows downward on screen, so a
                        // negative deltaY means the enemy is higher.
                        int deltaY = Enemy.enemies[enemyIndex].posY - Enemy.enemies[enemyIndex].height / 2 - bullet.posY;

                        int angleResult;

                        findAngle:
                        {
                            // Exact axes and diagonals get fixed indexes; every other direction is
                            // narrowed to a five-step octant below.
                            if (deltaX == 0 && deltaY == 0) {
                                angleResult = 0;
                                break findAngle;
                            }

                            if (deltaX == 0) {
                                angleResult = deltaY < 0 ? 10 : 30;
                                break findAngle;
                            }

                            if (deltaY == 0) {
                                angleResult = deltaX < 0 ? 20 : 0;
                                break findAngle;
                            }

                            int absX = Math.abs(deltaX), absY = Math.abs(deltaY);
                            if (absX == absY) {
                                if (deltaX > 0) {
                                    angleResult = deltaY > 0 ? 35 : 5;
                                } else {
                                    angleResult = deltaY > 0 ? 25 : 15;
                                }
                                break findAngle;
                            }

                            int fromAngle, toAngle;
                            // Right and up uses 0..5 or 5..10, right and down 35..40 or 30..35,
                            // taking the half nearer the x axis when absX > absY.
                            if (deltaX > 0) {
                                if (deltaY > 0) {
                                    if (absX > absY) {
                                        fromAngle = 35;
                                        toAngle = 40;
                                    } else {
                                        fromAngle = 30;
                                        toAngle = 35;
                                    }
                                } else if (absX > absY) {
                                    fromAngle = 0;
                                    toAngle = 5;
                                } else {
                                    fromAngle = 5;
                                    toAngle = 10;
                                }
                            } else if (deltaY > 0) {
                                if (absX > absY) {
                                    fromAngle = 20;
                                    toAngle = 25;
                                } else {
                                    fromAngle = 25;
                                    toAngle = 30;
                                }
                            } else if (absX > absY) {
                                fromAngle = 15;
                                toAngle = 20;
                            } else {
                                fromAngle = 10;
                                toAngle = 15;
                            }

                            // Search the octant for the index whose squared cosine is closest to dx^2 / (dx^2 + dy^2)
                            int sqrX = deltaX * deltaX;
                            // Example: deltaX 30, deltaY -10 gives 900 * 4096 / 1000 = 3686 in
                            // octant 0..5. Squares run 4096, 3969, 3721, 3249, so the loop stops
                            // at index 3 with 3686 between 3721 and 3249. It steps back to 2
                            // because 3721 is closer, giving speedX 19 and speedY -7.
                            long targetSlope = (sqrX << 12) / (sqrX + deltaY * deltaY);
                            long prevSqCos = cosTable[fromAngle] * cosTable[fromAngle];
                            int angleIndex = fromAngle + 1;
                            boolean loop = true;
                            long diffSqCos;

                            do {
                                // Index 40 wraps to 0 and ends the search after this step, so the
                                // 35..40 octant can end on index 0.
                                if (angleIndex >= 40) {
                                    angleIndex -= 40;
                                    loop = false;
                                }

                                diffSqCos = cosTable[angleIndex] * cosTable[angleIndex];
                                // Stops when the target equals this square or lies strictly
                                // between the previous square and this one, which is when the two
                                // differences share a sign.
                                if (targetSlope == diffSqCos || (diffSqCos - targetSlope) * (targetSlope - prevSqCos) > 0L) {
                                    break;
                                }

                                angleIndex++;
                                prevSqCos = diffSqCos;
                            } while (angleIndex <= toAngle && loop);

                            // Keeps whichever neighbour is closer; a tie keeps the later index.
                            if (Math.abs(diffSqCos - targetSlope) > Math.abs(prevSqCos - targetSlope)) {
                                --angleIndex;
                            }
                            // Stepping back from the wrapped index 0 gives -1, which maps to 39.
                            if (angleIndex < 0) {
                                angleIndex += 40;
                            }
                            angleResult = angleIndex;
                        }

                        bullet.angle = angleResult;
                        // The shift undoes the 64 scale for a speed of 20 along the angle. >>
                        // rounds toward negative infinity, so a negative component comes out one
                        // larger in size, as -400 >> 6 = -7.
                        bullet.speedX = 20 * cosTable[bullet.angle] >> 6;
                        bullet.speedY = 20 * cosTable[(bullet.angle + 10) % 40] >> 6;
                        return;
                    }
                }

                // With no target, the bullet flies straight right at 20 per tick.
                bullet.speedX = 20;
                bullet.speedY = 0;
                return;
            }
        }
    }

    static void updateBullets() {
        for (int bulletIndex = 0; bulletIndex < bullets.length; bulletIndex++) {
            if (bullets[bulletIndex].active) {
                Traps bullet = bullets[bulletIndex];
                bullet.posX += bullet.speedX;
                bullet.posY += bullet.speedY;
                // Leaving past the right edge by half a width frees the slot, and so does leaving
                // above the view or below the 320-pixel bottom, where nothing is left to hit: a
                // steep shot has little or no speed to the right. The x test is relative to the
                // scrolled view.
                if (Background.relativeX(bullet.posX) > 240 + bullet.width / 2
                        || Background.relativeY(bullet.posY) < 0 || bullet.posY - bullet.height > 320) {
                    bullet.active = false;
                }

                // The loop goes on after a hit, so one bullet destroys every alive enemy it
                // overlaps in this tick.
                for (int i = 0; i < Enemy.enemies.length; i++) {
                    if (Enemy.enemies[i].alive) {
                        Enemy currentEnemy = Enemy.enemies[i];
                        // Same bottom-centre box as Player2.getBounds, but with no look-ahead,
                        // since posY has already moved this tick.
                        int[] hbBullet = new int[]{
                            bullet.posX - (bullet.width >> 1), bullet.posY - bullet.height, bullet.width, bullet.height
                        },
                                hbEnemy = currentEnemy.getBounds();
                        if (hbBullet[0] <= hbEnemy[0] + hbEnemy[2]) {
                            if (hbBullet[0] + hbBullet[2] >= hbEnemy[0]) {
                                if (hbBullet[1] <= hbEnemy[1] + hbEnemy[3]) {
                                    if (hbBullet[1] + hbBullet[3] >= hbEnemy[1]) {
                                        bullet.active = false;
                                        currentEnemy.destroy();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void paintBullets(Graphics g) {
        for (int bulletIndex = 0; bulletIndex < bullets.length; bulletIndex++) {
            if (bullets[bulletIndex].active) {
                Traps bullet = bullets[bulletIndex];
                // Sets the full 240 by 320 clip before each draw; anchor 33 is HCENTER | BOTTOM,
                // matching the bottom-centre position.
                g.setClip(0, 0, 240, 320);
                g.drawImage(bulletImage, Background.relativeX(bullet.posX), Background.relativeY(bullet.posY), 33);
            }
        }
    }
}

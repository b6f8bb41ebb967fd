/*
 * Keeps a pool of three enemies that other code fills through spawn, giving each a type, a hitbox
 * size and a start position taken from the given point. Each frame, checkCollisions tests every
 * live enemy against the player's box, applies the result of a hit, retires enemies left of the
 * screen and advances their animation. Drawing goes through the inherited Sprite.paint, which
 * chains getStep, getSequenceFrame, getAnchor, getPart and getImage over the static tables keyed
 * by type. initPool must run before spawn, paintAll or checkCollisions, since those read every
 * slot without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 敌人精灵类。
 *
 * <p>最多同屏 3 个敌人，每帧检测与玩家的 AABB 碰撞。
 * 敌人分 4 种类型（0~3），每种类型一张图片，由 MainCanvas.loadImage(5,i) 加载。</p>
 *
 * <p>动画帧索引查找表：frameSequences[类型][步骤][当前帧]，
 * 其值为 anchors 中的帧编号（从 1 开始）。</p>
 */
public final class Enemy extends Sprite {

    /** 当前活跃的敌人对象池 */
    static Enemy[] enemies = new Enemy[3];
    /** 4 种敌人的图片 */
    private static Image[] images = new Image[4];

    /** 敌人精灵子部件在图片中的源矩形（每 4 个值为 x、y、宽、高） */
    private static short[][] partData = {
            {0, 0, 32, 22, 32, 0, 32, 22, 64, 0, 32, 22},
            {0, 8, 34, 27, 34, 2, 32, 34, 66, 0, 32, 35, 98, 8, 37, 27},
            {0, 0, 28, 26, 28, 1, 30, 25, 58, 0, 32, 26},
            {0, 4, 21, 20, 21, 3, 23, 21, 44, 0, 25, 24}};
    /** 敌人各帧的部件索引锚点 */
    private static short[][][] anchors = {
            {{1, 1, -13, -22}, {1, 2, -14, -22}, {1, 3, -15, -22}, {1, 2, -14, -22}},
            {{1, 1, -17, -27}, {1, 2, -18, -34}, {1, 3, -18, -33}, {1, 4, -19, -26}},
            {{1, 1, -14, -26}, {1, 2, -15, -26}, {1, 3, -16, -26}},
            {{1, 1, -8, -20}, {1, 1, -8, -21}, {1, 1, -8, -24}}};
    /** 敌人动画帧索引的查找表 */
    private static byte[][][] frameSequences = {
            {{1, 1, 2, 2, 3, 3, 4, 4}},
            {{1, 1, 2, 2, 3, 3, 4, 4}},
            {{1, 1, 2, 2, 3, 3}},
            {{1, 1, 2, 2, 3, 3, 2, 2}}};

    /** 绘制所有活跃的敌人 */
    static void paintAll(Graphics g) {
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i].alive) enemies[i].paint(g);
    }

    /** 检测敌人与玩家的碰撞 */
    static void checkCollisions() {
        for (int i = 0; i < enemies.length; i++) {
            Enemy e = enemies[i];
            if (!e.alive) continue;

            // 玩家处于状态 5 时不检测；处于状态 6 时只检测类型 3 的敌人
            if (e.alive && MainCanvas.player.status != 5
                    && (MainCanvas.player.status != 6 || e.type == 3)) {
                int[] ep = e.getBounds();
                int[] pp = MainCanvas.player.getBounds();
                // Edges are inclusive, so boxes that merely touch count as a hit. For example, a
                // type 0 enemy at posX 100 spans 85..115, and a player whose left edge is 115 is
                // hit.
                if (ep[0] <= pp[0] + pp[2] && ep[0] + ep[2] >= pp[0]
                        && ep[1] <= pp[1] + pp[3] && ep[1] + ep[3] >= pp[1]) {
                    // In god mode, contact destroys the enemy and costs the player nothing.
                    if (Options.godMode) {
                        e.destroy();
                    } else if (e.type == 3) {
                        // 接触类型 3 的敌人：销毁敌人，玩家切换到状态 5
                        e.destroy();
                        e.speedY = 0;
                        MainCanvas.player.setState((byte) 5);
                    } else {
                        // 接触其他敌人：玩家切换到状态 6，barWidth 减少 50
                        MainCanvas.player.setState((byte) 6);
                        Player2.cooldown = 12;
                        Player2.jumpStage = 2;
                        // The bar is clamped at zero, so 30 becomes -20 and then 0.
                        if ((MainCanvas.barWidth -= 50) <= 0) MainCanvas.barWidth = 0;
                    }
                }
            }
            // 敌人移出屏幕左侧后销毁
            if (e.posX < Background.scrollX - 32) e.alive = false;

            // This still runs for an enemy killed or retired earlier in this same pass.
            e.nextFrame();
        }
    }

    /** 销毁敌人并在其位置生成特效 */
    final void destroy() {
        alive = false;
        Effects.spawnEffect(posX, posY);
    }

    /** 获取碰撞矩形 */
    final int[] getBounds() {
        // posX is the horizontal centre and posY the bottom edge. A type 1 enemy at (200, 100)
        // gives [183, 70, 34, 30].
        return new int[]{posX - (width >> 1), posY - height, width, height};
    }

    /** 在指定位置生成新敌人 */
    static void spawn(int px, int py) {
        // Takes the first dead slot; if all three are alive, nothing spawns.
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].alive) {
                enemies[i].alive = true;
                enemies[i].type = (byte) GameUtil.random(0, 3);
                switch (enemies[i].type) {
                    case 0:
                        enemies[i].width = 30;
                        enemies[i].height = 22;
                        enemies[i].posX = px;
                        // Since a background block is 32 tall with py at its bottom, py - 32 puts
                        // the enemy's feet on top of the block.
                        enemies[i].posY = py - 32;
                        return;
                    case 1:
                        enemies[i].width = 34;
                        enemies[i].height = 30;
                        enemies[i].posX = px;
                        enemies[i].posY = py - 32 - 64;
                        return;
                    case 2: // 随机高度
                        enemies[i].width = 28;
                        enemies[i].height = 26;
                        enemies[i].posX = px;
                        // This type ignores py and sits near the screen bottom, at 295 to 320
                        // depending on the random value.
                        enemies[i].posY = 320 - GameUtil.random(0, 25);
                        return;
                    case 3: // 随机高度层
                        enemies[i].width = 20;
                        enemies[i].height = 20;
                        enemies[i].posX = px;
                        // Picks a 32-pixel tier above the block, raised 4 more. A random value of
                        // 2 gives py - 100.
                        enemies[i].posY = py - 32 - 4 - (GameUtil.random(0, 3) << 5);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /** 初始化：创建对象池，加载 4 张敌人图片 */
    static void initPool() {
        // Only missing slots are created, so live enemies survive a second call, but the images
        // are reloaded every time.
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] == null) enemies[i] = new Enemy();
        for (int i = 0; i < images.length; i++)
            images[i] = MainCanvas.loadImage(5, i + "");
    }

    // ---- 继承自 Sprite 的抽象方法实现 ----

    /** 敌人动画帧推进：每次调用前进一帧，超过最大帧后回到 0 */
    final void nextFrame() {
        // Advances every call, without Sprite's delay counter, and keeps frame within
        // 0..getMaxFrame inclusive.
        if (frame < getMaxFrame()) frame++;
        else frame = 0;
    }

    /** 从帧索引查找表中获取当前运动状态下的帧编号 */
    final short getSequenceFrame(int status) {
        // Each type's table holds a single sequence, so only step 0 addresses a row.
        return frameSequences[type][status][frame];
    }

    /** 获取指定帧的锚点数据 */
    final short[] getAnchor(int frameId) {
        // Frame numbers in the sequences start at 1, while anchor rows start at 0.
        return anchors[type][frameId - 1];
    }

    /** 从 partData 数组中读取指定部件的源矩形 */
    final short[] getPart(int part) {
        // The sign of the part index is dropped here. Part 2 of type 0 gives i = 1 and reads
        // elements 4..7, which is {32, 0, 32, 22}.
        int i = Math.abs(part) - 1;
        short[] res = new short[4];
        for (int j = 0; j < res.length; j++) res[j] = partData[type][(i << 2) + j];
        return res;
    }

    final Image getImage() {
        return images[type];
    }

    /** 状态映射：0 → 0, 1 → 1 */
    final int getStep(int status) {
        switch (status) {
            case 0: return 0;
            case 1: return 1;
            default: return -1;
        }
    }

    /** 最大帧索引（当前帧 ≤ 此值） */
    public final int getMaxFrame() {
        // For status 0 and variant 0, type 2 reads a row of length 6, so the last valid frame is
        // 5.
        return (frameSequences[type][getStep(status) + variant]).length - 1;
    }
}

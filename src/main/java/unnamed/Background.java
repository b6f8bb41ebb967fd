package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏背景系统类。
 * 管理背景的水平滚动、多层地面图的平铺绘制，以及悬浮物块的生成与回收。
 *
 * 背景图片(0~4) 根据 scrollX 滚动位置偏移绘制，按 560 或 480 像素的周期循环平铺。
 * 悬浮物块每波由 2~8 个物块组成（头、身、尾），图片为 5~7。
 */
public final class Background {

	/** 背景物块池(30个槽) */
	static Background[] items = new Background[30];
	/** 水平滚动偏移量 */
	static int scrollX;
	/** 垂直滚动偏移量 */
	static int scrollY;
	/** 背景图片数组(0~4为地面图, 5~7为悬浮物块图) */
	private static Image[] layers = new Image[8];
	/** 物块世界X坐标 */
	private int x;
	/** 物块世界Y坐标 */
	int y;
	/** 物块类型(决定使用哪张图片) */
	private int kind;
	/** 物块宽度 */
	private int width;
	/** 物块高度 */
	int height;
	/** 物块是否存活中 */
	boolean active;
	/** 下一轮波浪相对上一轮起点的间距(下一轮波浪出现位置 = lastX + nextGap) */
	private static int nextGap;
	/** 上一轮波浪第一个物块的世界X坐标 */
	static int lastX;
	/** 最近一轮波浪的 Y 坐标减 32 */
	static int waveTopY;

	/**
	 * 初始化物块(从对象池复用一个对象设为活动状态)。
	 * 随机数命中时会在同一位置生成敌人。
	 *
	 * @param kind 物块类型 0=头, 1=身, 2=尾
	 * @param x    世界坐标X
	 * @param y    世界坐标Y
	 */
	private void init(int kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.width = 32;
		this.height = 32;
		this.active = true;
		// Only when the draw equals 3 does an enemy appear, at this block's coordinates.
		if (GameUtil.random(0, 16) == 3) {
			Enemy.spawn(this.x, this.y);
		}
	}

	/**
	 * 生成物块波浪。
	 * 每次调用生成一波物块，由 head(0), middle(1), tail(2) 组成。
	 * 如果已经有超过 8 个活动物块，则不生成。
	 *
	 * @param reset true表示重新开始，清除所有物块并重置间距
	 */
	static void spawnWave(boolean reset) {
		if (reset) {
			for (int i = 0; i < items.length; i++)
				items[i].active = false;
		}
		int activeCount = 0;
		// Returns on finding the ninth active block, so a wave is added only while at most 8 are
		// active.
		for (int i = 0; i < items.length; i++)
			if (items[i].active && ++activeCount > 8)
				return;
		int spawnY = GameUtil.random(130, 260);
		// spawnY 200 gives waveTopY 168.
		waveTopY = spawnY - 32;
		int length = GameUtil.random(2, 8);

		int count = 0; // 已生成数
		if (reset)
			nextGap = 0;
		// After a reset the wave starts 32 px right of the scroll position; otherwise it follows
		// the previous head by nextGap.
		int baseX = reset ? scrollX + 32 : lastX + nextGap;
		if (reset)
			length = 8; // 开始时固定8个

		// Blocks sit 32 px apart: baseX 500 with count 3 gives 596. With too few free slots the
		// wave is cut short without a tail, and nextGap keeps its old value.
		for (int i = 0; i < items.length; i++) {
			if (items[i].active)
				continue;
			if (count == 0) {
				items[i].init(0, baseX, spawnY); // 头
				lastX = items[i].x;
			} else if (count == length - 1) {
				items[i].init(2, baseX + (count << 5), spawnY); // 尾
			} else {
				items[i].init(1, baseX + (count << 5), spawnY); // 身
			}
			if (++count < length)
				continue;
			// The gap is measured from the head: length 5 and a draw of 3 give 160 + 96 = 256,
			// leaving a three-block space after this tail.
			nextGap = (length << 5) + (GameUtil.random(1, 7) << 5);
			break;
		}
	}

	/**
	 * 获取物块的碰撞矩形。
	 * 碰撞矩形 = [x - width/2, y - height, width, height]。
	 *
	 * @return [X坐标, Y坐标, 宽度, 高度]
	 */
	final int[] getBounds() {
		return new int[] {
				x - (width >> 1), // 左侧向左偏移半宽
				y - height, // 顶部向上偏移整高
				width, height };
	}

	/**
	 * 将世界X坐标转换为屏幕相对X坐标。
	 * @param x 世界坐标
	 * @return 屏幕坐标 = x - scrollX
	 */
	static int relativeX(int x) {
		return x - scrollX;
	}

	/**
	 * 将世界Y坐标转换为屏幕相对Y坐标。
	 * @param y 世界坐标
	 * @return 屏幕坐标 = y - scrollY
	 */
	static int relativeY(int y) {
		return y - scrollY;
	}

	/**
	 * 初始化背景系统。
	 * 创建物块对象池(30个)，加载8张背景图片。
	 */
	static void initLayers() {
		for (int i = 0; i < items.length; i++)
			if (items[i] == null)
				items[i] = new Background();
		for (int i = 0; i < layers.length; i++) {
			layers[i] = MainCanvas.loadImage(4, i + "");
		}
	}

	/**
	 * 滚动背景。
	 * 每帧 scrollX += player.speedX，
	 * 同时将移出屏幕左边界的物块标记为无效，然后尝试生成新波浪。
	 */
	static void scroll() {
		scrollX += MainCanvas.player.speedX;
		// 回收已完全移出屏幕的物块
		for (int i = 0; i < items.length; i++) {
			// A block more than 32 px left of the scroll position is recycled.
			if (items[i].x < scrollX - 32)
				items[i].active = false;
		}
		spawnWave(false);
	}

	/**
	 * 绘制背景和悬浮物块。
	 *
	 * layers[0]：顶部对齐铺在屏幕上方，若scrollY<0则先在上方填充颜色 0x6BD7DE。
	 * layers[1]/layers[2]：以 560 像素为周期交替平铺。
	 * layers[3]/layers[4]：以 480 像素为周期交替平铺在屏幕底部。
	 */
	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// With scrollY negative, layer 0 is drawn lower and the strip above it is filled with a
		// flat colour.
		if (scrollY < 0) {
			int h = -scrollY;
			g.setColor(0x6BD7DE);
			g.fillRect(0, 0, 240, h);
		}

		g.drawImage(layers[0], 0, 0 - scrollY, 20); // TOP|LEFT
		// MIDP Graphics锚点值：LEFT=4, TOP=16, BOTTOM=32, HCENTER=1
		// TOP|LEFT = 16+4=20, BOTTOM|LEFT = 32+4=36
		int groundY1 = 320 - layers[3].getHeight();
		// layer1：底边对齐到 layers[3] 的顶边，560 像素周期
		g.drawImage(layers[1], 0 - scrollX % 560, groundY1 - scrollY, 36); // BOTTOM|LEFT
		// layer2：紧接在 layer1 之后
		int groundY2 = 320 - layers[3].getHeight();
		// Copies start at 0, 280 and 560 minus the scroll within the 560 cycle: scrollX 600 gives
		// -40, 240 and 520.
		g.drawImage(layers[2], 280 - scrollX % 560, groundY2 - scrollY, 36); // BOTTOM|LEFT

		int groundY3 = 320 - layers[3].getHeight();
		// layer1 再画一次，接在 layer2 之后
		g.drawImage(layers[1], 560 - scrollX % 560, groundY3 - scrollY, 36); // BOTTOM|LEFT

		// layer3：底部地面，480 像素周期
		g.drawImage(layers[3], 0 - scrollX % 480, 320 - scrollY, 36); // BOTTOM|LEFT
		// layer4：紧接在 layer3 之后
		g.drawImage(layers[4], 240 - scrollX % 480, 320 - scrollY, 36); // BOTTOM|LEFT
		// layer3 再画一次，接在 layer4 之后
		g.drawImage(layers[3], 480 - scrollX % 480, 320 - scrollY, 36); // BOTTOM|LEFT

		// 绘制活动物块
		for (int i = 0; i < items.length; i++) {
			if (!items[i].active)
				continue;
			Background me = items[i];
			// The clip is reset before each block.
			g.setClip(0, 0, 240, 320);
			// 使用 HCENTER|BOTTOM(1+32=33) 以底边中点对齐绘制
			g.drawImage(layers[me.kind + 5], me.x - scrollX, me.y - scrollY, 33);
		}
	}
}

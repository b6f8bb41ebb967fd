package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵基类。
 *
 * <p>游戏实体的抽象基类（如 Enemy）。
 * 封装了精灵的通用状态（坐标、帧、生命周期），并提供基于锚点 + 部件列表的
 * 多部件绘制逻辑。绘制时根据 getFlipMode() 的返回值计算各部件的位置与变换码。</p>
 *
 * <p>子类须实现以下抽象方法：
 * <ul>
 *   <li>{@link #getSequenceFrame(int)} —— 根据运动状态返回帧编号</li>
 *   <li>{@link #getAnchor(int)} —— 根据帧编号返回锚点（部件索引 + 偏移坐标）</li>
 *   <li>{@link #getPart(int)} —— 根据部件索引返回部件在图片中的源矩形区域</li>
 *   <li>{@link #getImage()} —— 返回精灵使用的图片</li>
 *   <li>{@link #getStep(int)} —— 将状态码转换为动作步骤</li>
 * </ul>
 * </p>
 */
public abstract class Sprite {

	/** 静态初始化：预先创建一个 GameUtil 实例 */
	static {
		// Runs once, when Sprite is first loaded; the instance itself is not kept.
		new GameUtil();
	}

	// ---- 精灵基本属性 ----
	/** 世界坐标 */
	int posX;
	int posY;
	/** 精灵类型（子类定义含义） */
	byte type;
	/** 变体标识 */
	int variant;
	/** 当前动画帧 */
	int frame;
	/** 当前状态码（用于动画选择） */
	byte status;
	byte returnStatus;
	int defaultVariant;
	/** 每帧滚动量（Background.scroll 中累加到 scrollX） */
	int speedX;
	int speedY;
	/** 碰撞箱宽高 */
	int width;
	int height;
	/** 是否存活 */
	boolean alive;
	/** 动画帧间隔控制 */
	private byte frameDelay = 1;
	private byte delayCounter;

	/**
	 * 获取当前绘制时应使用的翻转方式。
	 * 子类可覆写以支持翻转绘制。
	 */
	int getFlipMode() {
		// 0 means no flip; a subclass that does not override this always draws unflipped.
		return 0;
	}

	/** 根据当前运动状态从动画帧序列中取出对应的帧编号 */
	abstract short getSequenceFrame(int status);

	/** 根据帧编号返回锚点数组（每 4 个值为一个部件：类型、索引、偏移X、偏移Y） */
	abstract short[] getAnchor(int frameId);

	/** 根据部件索引返回该部件在图片中的源矩形区域 [srcX, srcY, width, height] */
	abstract short[] getPart(int part);

	/** 返回精灵使用的图片 */
	abstract Image getImage();

	/** 将状态码转换为动作步骤值 */
	abstract int getStep(int status);

	/** 返回最大帧索引（供子类覆写） */
	public int getMaxFrame() {
		return 0;
	}

	/**
	 * 根据 x、y 的符号返回变换码：
	 * <ul>
	 *   <li>x>=0, y>=0 → 0</li>
	 *   <li>x>=0, y<0  → 1</li>
	 *   <li>x<0,  y>=0 → 2</li>
	 *   <li>x<0,  y<0  → 3</li>
	 * </ul>
	 *
	 * @param x 带符号的 x 值
	 * @param y 带符号的 y 值
	 * @return 变换码（0-3）
	 */
	private static final int quadrant(int x, int y) {
		// The signs of an anchor's first value and its part id pick the transform, and the flip
		// modes negate one or both before calling this. {1, 2, ...} gives 0 and {1, -2, ...} gives
		// 1.
		if (x >= 0 && y >= 0)
			return 0;
		if (x >= 0 && y < 0)
			return 1;
		if (x < 0 && y >= 0)
			return 2;
		return 3;
	}

	/**
	 * 绘制精灵的所有部件。
	 *
	 * <p>绘制流程：</p>
	 * <ol>
	 *   <li>根据当前状态选择动画帧，从动画帧查找表中取出帧编号</li>
	 *   <li>根据帧编号获取锚点数组，每个锚点对应一个精灵部件</li>
	 *   <li>对每个部件，根据 flipMode 和部件自身坐标计算绘制坐标并确定变换码</li>
	 *   <li>委托 GameUtil.drawParts 执行实际绘制</li>
	 * </ol>
	 */
	final void paint(Graphics g) {
		try {
			short[] action;
			Image image;
			int curX = 0;
			int curY = 0;
			int dir = 0;
			// 当前状态 → 步骤 → 帧编号 → 锚点
			action = getAnchor(getSequenceFrame(getStep(status)));
			// 遍历锚点中的每个部件
			for (int i = 0; i < (action.length >> 2); i++) {
				// 获取当前部件在图片中的源矩形区域
				short[] part = getPart(action[(i << 2) + 1]);
				// 根据 flipMode 决定绘制坐标和变换码
				image = this.getImage();
				switch (this.getFlipMode()) {
					case 0: // 不翻转
						dir = quadrant(action[i << 2], action[(i << 2) + 1]);
						// Offsets are added to the screen position. Enemy's {-13, -22} puts a
						// 32x22 part's top-left 13 left of and 22 above posX/posY, making that
						// point its bottom centre.
						curX = Background.relativeX(this.posX) + action[(i << 2) + 2];
						curY = Background.relativeY(this.posY) + action[(i << 2) + 3];
						break;
					case 1: // 水平翻转
						dir = quadrant(action[i << 2], -action[(i << 2) + 1]);
						// Mirrored: the offset is negated and the part width subtracted, so offset
						// -13 with width 32 lands at screenX - 19.
						curX = Background.relativeX(this.posX) - action[(i << 2) + 2] - part[2];
						curY = Background.relativeY(this.posY) + action[(i << 2) + 3];
						break;
					case 2: // 垂直翻转
						dir = quadrant(-action[i << 2], action[(i << 2) + 1]);
						curX = Background.relativeX(this.posX) + action[(i << 2) + 2];
						curY = Background.relativeY(this.posY) - action[(i << 2) + 3] - part[3];
						break;
					case 3: // 水平+垂直翻转
						dir = quadrant(-action[i << 2], -action[(i << 2) + 1]);
						curX = Background.relativeX(this.posX) - action[(i << 2) + 2] - part[2];
						curY = Background.relativeY(this.posY) - action[(i << 2) + 3] - part[3];
						break;
					default:
						break;
				}
				// 绘制当前部件
				GameUtil.drawParts(g, part, curX, curY, dir, image);
			}
		} catch (Exception e) {
			// Any exception, including an out-of-range table lookup, only skips this sprite for
			// one frame. Default toString is "package.Class@hash", so "unnamed.Enemy@1a" yields
			// "Enemy".
			String str = this.toString();
			String subStr = str.substring(str.indexOf(".") + 1, str.indexOf("@"));
			System.out.println("MyObject paint err: " + e + "  object = " + subStr + "  type = " + this.type + "  status = " + this.status + "  frame = " + this.frame);
		}
	}

	/**
	 * 推进精灵到下一帧。
	 * 根据 frameDelay 控制帧推进的速度，
	 * 当帧超过最大帧时重置为 0。
	 */
	void nextFrame() {
		// Post-decrement: with frameDelay 1 the frame advances on every second call (counter 0
		// advances and resets to 1, then 1 only drops to 0).
		if (delayCounter-- <= 0) {
			delayCounter = frameDelay;
			frame++;
		}
		// Checked on every call, so a frame left out of range by a status change is wrapped as
		// well.
		if (this.frame > getMaxFrame())
			this.frame = 0;
	}
}

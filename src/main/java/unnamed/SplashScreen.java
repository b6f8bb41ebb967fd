package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import running.MyMIDlet;

/**
 * 启动画面/片头动画类。
 * 依次显示：Logo → 是否开启音乐的询问画面 → 由 script 驱动的动画 → 切换到主界面。
 *
 * 两种模式：
 * setMusicMode(5)：开启音乐并播放背景音乐
 * setMusicMode(6)：不开启音乐
 *
 * 动画由二维数组 script[][] 驱动，逐行定义三个位置上绘制的图片及其Y偏移。
 * 
 * 帧切换控制：每行等待 script 中指定的毫秒数，并保证帧间隔不少于 frameDelayMs。
 */
public final class SplashScreen {

	/** 是否开启音乐 */
	private static boolean musicLoop = false;
	/** 动画是否正在播放中 */
	private static boolean running = true;
	/** 显示部1：黑色背景+Logo的界面 */
	private static boolean splashing = true;
	/** 显示部2：是否显示"是否开启音乐"的询问界面 */
	private static boolean askingSound = true;
	/** 游戏Logo图 */
	private static Image logoImage;
	/** 声音询问提示图 */
	private static Image soundAskImage;
	/** 是否已选择模式 */
	private static boolean ready;
	/** 模式：0=带音乐模式, 1=无音乐模式 */
	private static int stage = 0;
	/** 上一帧绘制的时间戳(毫秒) */
	private static long lastFrameTime = 0L;
	/** 帧间隔(毫秒)，40ms=25fps */
	private static int frameDelayMs = 40;
	/** 显示部1计数器，达到20次update后结束显示部1 */
	private static int splashTicks;

	/** logo51 图片 */
	private static Image logo51 = null;
	/** logo52 图片 */
	private static Image logo52 = null;
	/** 音乐播放器对象 */
	private static Player player;
	/** 动画背景图 */
	private static Image background = null;
	/** 动画用图片 logo0~logo5 */
	private static Image[] logoFrames;
	/** 当前动画帧索引 */
	private static int row = 0;

	/** 三个图标位置的X坐标 */
	private static int[] iconX = new int[] { 67, 120, 172 };
	/** 普通图片使用的Y偏移量 */
	private static int[] offsets = new int[] {
		16,14,5,1,-3,-2,2
	} ;
	/** 类型5使用的偏移值，用于选择绘制 logo51 / logoFrames[5] / logo52 */
	private static int[] iconIds = new int[] {
		18, 15, -2, 0,
	};

	/**
	 * 动画脚本数组。
	 * 每行：[位置1类型, 位置1偏移, 位置2类型, 位置2偏移, 位置3类型, 位置3偏移, 延迟毫秒]
	 * 
	 * 类型含义：
	 * -1 = 不绘制
	 *  3 = 在第一个位置的X处绘制 logoFrames[3]
	 *  4 = 在第三个位置的X处绘制 logoFrames[4]
	 *  5 = 按偏移值绘制 logo51、logoFrames[5] 或 logo52
	 *  其余值 = logoFrames 的下标
	 */
	private static int[][] script;
	static {
		// paint reads each row at indexes 0-5 and update reads index 6, the time update waits
		// before moving to the next row.
		script = new int[][] {
				{ 2, offsets[6], 0, offsets[6], 1, offsets[6], frameDelayMs },
				{ 2, offsets[2], 0, offsets[2], 1, offsets[2], 800 },
				{ 2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelayMs },
				{ 2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelayMs, 2 },
				{ -1, iconIds[0], -1, iconIds[0], -1, iconIds[0], frameDelayMs },
				{ -1, iconIds[0], 5, iconIds[0], -1, iconIds[0], frameDelayMs },
				{ -1, iconIds[0], 5, iconIds[1], -1, iconIds[0], frameDelayMs },
				{ -1, iconIds[0], 5, iconIds[2], -1, iconIds[0], frameDelayMs },
				{ -1, iconIds[0], 5, iconIds[3], -1, iconIds[0], frameDelayMs },
				{ -1, iconIds[0], 5, iconIds[0], -1, iconIds[0], frameDelayMs },
				{ -1, iconIds[0], 5, iconIds[1], 5, iconIds[0], frameDelayMs, 1 },
				{ -1, iconIds[0], 5, iconIds[2], 5, iconIds[1], frameDelayMs },
				{ 5, iconIds[0], 5, iconIds[3], 5, iconIds[2], frameDelayMs },
				{ 5, iconIds[1], 5, iconIds[0], 5, iconIds[3], frameDelayMs },
				{ 5, iconIds[2], 5, iconIds[1], 5, iconIds[0], frameDelayMs },
				{ 5, iconIds[3], 5, iconIds[2], 5, iconIds[1], frameDelayMs },
				{ 5, iconIds[0], 5, iconIds[3], 5, iconIds[2], frameDelayMs },
				{ 5, iconIds[1], 5, iconIds[0], 5, iconIds[3], frameDelayMs },
				{ 5, iconIds[2], 5, iconIds[1], 5, iconIds[0], frameDelayMs },
				{ 5, iconIds[3], 5, iconIds[2], 5, iconIds[1], frameDelayMs },
				{ 5, iconIds[0], 5, iconIds[3], 5, iconIds[2], frameDelayMs },
				{ 5, iconIds[1], 5, iconIds[0], 5, iconIds[3], frameDelayMs },
				{ 5, iconIds[2], 2, offsets[0], 5, iconIds[0], frameDelayMs },
				{ 5, iconIds[3], 2, offsets[1], 5, iconIds[1], frameDelayMs },
				{ 5, iconIds[0], 2, offsets[2], 5, iconIds[2], frameDelayMs },
				{ 5, iconIds[1], 2, offsets[3], 5, iconIds[3], frameDelayMs },
				{ 5, iconIds[2], 2, offsets[4], 5, iconIds[0], frameDelayMs },
				{ 5, iconIds[3], 2, offsets[5], 5, iconIds[1], frameDelayMs },
				{ 3, offsets[0], 2, offsets[6], 5, iconIds[2], frameDelayMs },
				{ 3, offsets[1], 2, offsets[6], 5, iconIds[3], frameDelayMs },
				{ 3, offsets[2], 2, offsets[6], 5, iconIds[0], frameDelayMs },
				{ 3, offsets[3], 2, offsets[6], 5, iconIds[1], frameDelayMs },
				{ 3, offsets[4], 2, offsets[6], 5, iconIds[2], frameDelayMs },
				{ 3, offsets[5], 2, offsets[6], 5, iconIds[3], frameDelayMs },
				{ 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelayMs },
				{ 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelayMs },
				{ 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelayMs },
				{ 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 }, // 最后延迟1秒
		};
	}

	/**
	 * 选择播放模式并开始动画。
	 * 仅在询问界面显示期间有效，其余时候忽略调用。
	 *
	 * @param key 模式值：5=开启音乐, 6=不开启音乐
	 */
	public static void setMusicMode(int key) {
		// Ignored during the logo screen and after a choice has been made, so only the first
		// choice counts.
		if (splashing)
			return;
		if (!askingSound)
			return;

		// 开启音乐：开始播放背景音乐
		if (key == 5) {
			SplashScreen.ready = true;
			musicLoop = true;
			SplashScreen.running = true;
			askingSound = false;
			SplashScreen.row = 0;
			SplashScreen.stage = 0;
			try {
				if (!musicLoop) {
					player.close();
					player = null;
				} else {
					// player is null when MIDI creation failed in the constructor; the choice
					// still takes effect, only without music.
					if (player == null)
						return;
					player.start();
				}
			} catch (Exception ex) {
				System.out.println("play G+ music ex = " + ex);
			}
			return;
		}
		// 不开启音乐
		if (key == 6) {
			SplashScreen.ready = true;
			musicLoop = false;
			SplashScreen.running = true;
			askingSound = false;
			SplashScreen.row = 0;
			// Stage 1 later leaves sound off with volume 0.
			SplashScreen.stage = 1;
		}
	}

	/**
	 * 绘制画面。
	 * 绘制阶段：
	 * 1) 单纯Logo显示部(splashing==true)
	 * 2) 声音询问界面(askingSound==true) 
	 * 3) 动画部分(running==true, 逐帧绘制 script 数据)
	 * 4) 动画完毕部分
	 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (splashing) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImage, 120, 160, 3); // HCENTER|VCENTER 中心的logo
			return;
		}
		if (askingSound) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImage, 120, 160, 3); // HCENTER|VCENTER 中心的logo
			// BOTTOM|LEFT at y 320 puts the prompt's bottom edge on the screen's bottom edge.
			g.drawImage(soundAskImage, 0, 320, 36); // BOTTOM|LEFT 底部询问信息
			return;
		}
		if (!running) {
			// 动画播放完成后：纯黑背景
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		// 动画播放中：白色背景 + 背景图 + script驱动的逐帧变化
		// The clip restarts at the origin with the current clip size.
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0xffffff);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight()); // 白色画布
		g.drawImage(background, 0, 0, 0); // 背景图
		// 遍历三个图标位置，根据script数组 row 行的类型和偏移绘制
		for (int j = 0; j < 3; j++)
			if (script[row][j << 1] != -1) { // 该位置有效
				int x = iconX[j];
				if (script[row][j << 1] == 3) // 类型3：使用第一个位置的X
					x = iconX[0];
				else if (script[row][j << 1] == 4) // 类型4：使用第三个位置的X
					x = iconX[2];

				if (script[row][j << 1] == 5) { // 类型5：由偏移值决定绘制的图片
					int[] tuningX = { 0, -1, -1 }; // 各位置的X坐标微调
					// For type 5 the offset selects the image; iconIds[3] (0) matches none of the
					// branches, so that position is blank on such rows.
					if (script[row][(j << 1) + 1] == iconIds[0]) {
						g.drawImage(logo51, x + tuningX[j], 100 + 29, Graphics.TOP | Graphics.HCENTER);
					} else if (script[row][(j << 1) + 1] == iconIds[1]) {
						// The type is 5 here, so this draws logoFrames[5].
						g.drawImage(logoFrames[script[row][j << 1]], x, 100 + 56, Graphics.HCENTER | Graphics.VCENTER);
					} else if (script[row][(j << 1) + 1] == iconIds[2]) {
						g.drawImage(logo52, x + tuningX[j], 100 + 28, Graphics.TOP | Graphics.HCENTER);
					}
				} else { // 普通类型
					// Centred at y = 156 + offset: offsets[6] (2) gives 158.
					g.drawImage(logoFrames[script[row][j << 1]], x, 100 + script[row][(j << 1) + 1] + 56, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
	}

	/**
	 * 动画核心循环。
	 * 逻辑：
	 * 显示部1：计数splashTicks，达到20后设置splashing=false
	 * 动画部分：每帧先Sleep(延迟时间)再取下一行，按需Sleep补偿帧间隔
	 * 结束时(row超出script长度且已选择模式)释放资源并切换到下一状态。
	 */
	public static void update() {
		try {
			// running starts true, so row also advances during the logo and question screens. Once
			// row passes the last entry, the lookup throws and the catch returns, until
			// setMusicMode resets row to 0.
			if (splashing) { // 显示部1：纯Logo停留20次update
				if (++splashTicks >= 20)
					splashing = false;
			}
			if (!running) // 动画播放完成后不再推进
				return;
			// Blocks the calling thread for this row's delay, e.g. 800 ms on row 1, before the
			// next row is shown.
			Thread.sleep(script[row][6]); // 从script取本帧延迟
			row++;
			long now;
			// Pads short frames up to frameDelayMs: 25 ms since the last frame adds 15 ms of
			// sleep.
			if (lastFrameTime != 0L && (now = System.currentTimeMillis() - lastFrameTime) < frameDelayMs)
				// 距上一帧的时间小于帧间隔时补睡
				Thread.sleep(frameDelayMs - now);
			lastFrameTime = System.currentTimeMillis();
			// Ends only after the last row has played and a mode has been chosen.
			if (row < script.length || !ready)
				return;
			// 动画播放完毕
			running = false;
			MyMIDlet.instance.canvas.changeMainState((byte) 2);
			// Music mode turns sound on at volume 60; silent mode turns it off at 0.
			if (stage == 0) {
				Transition.soundOn = true;
				Transition.volume = 60;
			} else {
				Transition.soundOn = false;
				Transition.volume = 0;
			}
			// Both paths release the images and close the logo player before Transition.load(0);
			// the music path then sets volume 60 and plays the menu tune (play(3)).
			if (!musicLoop) {
				releaseResources();
				Transition.load(0);
				Transition.volume = 0;
				return;
			}
			releaseResources();
			Transition.load(0);
			Transition.volume = 60;
			Transition.play(3);
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * 加载全部启动画面所需图片。
	 */
	private void loadImages() {
		try {
			// An exception stops loading at that image; every later image stays null and the error
			// is only logged.
			logoImage = MainCanvas.loadImage(0, "logo/gameLogo");
			soundAskImage = MainCanvas.loadImage(0, "logo/soundAsk");
			background = MainCanvas.loadImage(0, "logo/bg");
			logoFrames = new Image[6]; // 6帧动画图
			for (int i = 0; i < 6; i++)
				logoFrames[i] = MainCanvas.loadImage(0, "logo/logo" + i);
			logo51 = MainCanvas.loadImage(0, "logo/logo51");
			logo52 = MainCanvas.loadImage(0, "logo/logo52");
		} catch (Exception _ex) {
			System.out.println("there is a error when init");
		}
	}

	/** 释放所有图片和MIDI资源引用，并强制GC。 */
	private static void releaseResources() {
		logoImage = null;
		soundAskImage = null;
		background = null;
		logoFrames = null;
		logo51 = null;
		logo52 = null;
		try {
			// With a null player this throws and is only logged; player is cleared either way.
			player.deallocate();
			player.close();
		} catch (Exception ex) {
			System.out.println("GJ music ex = " + ex);
		}
		player = null;
		System.gc();
	}

	/**
	 * 初始化：加载所有图片资源，创建MIDI播放器。
	 */
	public SplashScreen() {
		// Images load first, so a MIDI failure below still leaves them available.
		loadImages();
		DataInputStream midiStream = null;
		try {
			// 通过 String 类获取资源流
			midiStream = new DataInputStream(
					"".getClass().getResourceAsStream("/res/logo/sound1.mid"));
			player = Manager.createPlayer(midiStream, "audio/midi"); // 音乐对象
			player.realize();
			player.prefetch();
			midiStream.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println("load G+ music ex = " + ex);
			// The stream is closed when no player could be made from it as well.
			try {
				midiStream.close();
			} catch (Exception e) {
			}
		}
	}
}

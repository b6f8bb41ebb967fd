/*
 * Runs the game's screen flow on one full-screen canvas: a thread loops at about 20 frames per
 * second, and each frame turns the latest key press into an action for the current main state,
 * advances gameplay, then repaints synchronously. keyPressed and keyReleased only record keys into
 * keyStates and keyCode, and the loop consumes them, so each press is acted on once.
 * changeMainState loads the images or records a screen needs as it is entered, while some paths
 * assign mainState directly to go back to a screen without reloading. Setting mainState to -1 ends
 * the loop and quits the MIDlet.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import running.MyMIDlet;

/**
 * Screen numbers used by mainState: 0 splash, 1 black screen after the splash, 2 press-any-key, 3
 * main menu, 4 sound, 5 help, 6 about, 7 quit prompt, 8 gameplay, 9 pause, 10 loading, 11 in-game
 * menu, 14 ranking, 15 result, and -1 to exit. Paint and the input and update phases of run all
 * switch on this value.
 */
public final class MainCanvas extends Canvas
  implements Runnable
{
  /**
   * The small, plain system face. Its line height sets the text row spacing on the help, about
   * and quit screens.
   */
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Raw device code of the last pressed key, kept until release, so handlers can tell the left
   * soft key (-6) apart from the other keys that also map to action 5.
   */
  static int keyCode;
  /**
   * Slot 3 is the action of the key held now and slot 2 a press not yet consumed, both written by
   * keyPressed; each frame run copies them into slots 0 (held) and 1 (pressed this frame) and
   * clears slot 2.
   */
  private static int[] keyStates = new int[4];
  private static byte mainState;
  /**
   * Sub-screen of the in-game menu (state 11): 0 option list, 1 sound, 2 help, 3
   * return-to-main-menu prompt, 4 quit prompt.
   */
  private static byte subState;
  private static GameUtil helper = new GameUtil();
  static Player2 player = new Player2();

  /**
   * Help text; splitLines gets '@' as the separator for this text and '#' for the about text.
   */
  private static String helpText = "本作品是一款生动有趣的奔跑动作类游戏，您需要操作一只武艺高强的熊猫，利用不同的技能和道具不断的跃过各种障碍，打破自己的最佳成绩。@操作说明：@游戏中按5键跳跃，跳跃后再次按5键可二段跳跃，二段跳跃后长按5键旋转飞翔（需消耗能量），0键扔竹笋攻击（需消耗竹笋），竹笋会自动瞄准锁定命中敌人。@左软键：确定/弹出菜单；右软键：返回/关闭菜单；方向键：选择菜单项目；数字5键/中心键：确定选项。";

  /**
   * Rows of wrapped text drawn per page on the help and about screens.
   */
  private static byte linesPerPage = 8;
  /**
   * Index of the last page, not the page count; 16 lines give maxPage 1, and 17 lines give 2.
   */
  private static int maxPage;
  private static int pageIndex;
  /**
   * Wrap width in pixels for help and about text; lines are drawn from x = (240 - 200) / 2 + 3 =
   * 23. textLines is shared by both screens and rebuilt each time one of them is entered.
   */
  private static short lineWidth = 200; private static String[] textLines;
  private static String aboutText = "甲号示例工作室为《熊猫大冒险-丛林风云》游戏的软件著作权人。甲号示例工作室授权乙号示例发行社在中国大陆从事本游戏的商业运营。乙号示例发行社同时负责处理本游戏运营的相关客户服务及技术支持。#游戏名称：#熊猫大冒险-丛林风云#发行商：#乙号示例发行社#开发商：#甲号示例工作室#客服电话：#000-00000000#客服邮箱：support@mail.example";

  private static Image buttonImage;

  private static Image[] anykeyImages = new Image[3];

  private static Image[] menuImages = new Image[6];

  private static Image[] loadingImages = new Image[1];

  /**
   * Gameplay HUD, result and ranking art, including the digit strips passed to drawNumber; these
   * are loaded lazily and kept between runs.
   */
  private static Image[] hudImages = new Image[13];

  private static Image[] dialogImages = new Image[3];

  /**
   * Five intro cards (0 to 4) plus a blinking prompt at index 5; they are loaded only while
   * introMode is set and released when the intro ends.
   */
  private static Image[] cutsceneImages = new Image[6];

  /**
   * Distance score of the current run; it gains 1 per moving frame, or 2 with doubleScore.
   */
  private static int score;

  /**
   * Pixel width of the clip that reveals the filled HUD bar from x = 8; resetGame sets it to 100.
   */
  static int barWidth;

  static int energy;

  /**
   * While true, gameplay is frozen and the intro cards play over it; the first press on the last
   * card clears it.
   */
  static boolean introMode = true;

  private static SplashScreen splash = new SplashScreen();

  private static Image quitImage;

  /**
   * Marks that a result screen exists for the finished run, so declining the return-to-main-menu
   * prompt goes back to it.
   */
  private static boolean hasResult;

  /**
   * Drive a ±6 oscillation that the menu and press-any-key paint steps once per frame.
   */
  private static boolean pulseDirection;

  private static int pulseOffset;

  /**
   * Selected main-menu entry, 0 to 6; it also picks the 20-pixel-high row of the menu label strip
   * to draw.
   */
  private static int mainMenuIndex;

  /**
   * Pixel width of the loading bar's reveal clip, 0 to about 240.
   */
  private static int loadingWidth;

  /**
   * Horizontal offset of the current intro card from the screen center; it falls by 30 per painted
   * frame.
   */
  private static int scrollOffset;

  private static int cardIndex;

  /**
   * Set when the player dismisses a centered card, so the card keeps sliding left off-screen
   * instead of stopping at 0.
   */
  private static boolean scrollingFlag;

  /**
   * High-score table kept in descending order; insertScore and the record calls with key "panda"
   * keep it.
   */
  static int[] rankScores = new int[5];
  /**
   * Highlighted row of the five-option in-game menu.
   */
  private static int optionIndex;
  /**
   * Screen that was showing when the canvas was hidden; the pause screen restores it.
   */
  private static byte savedMainState;
  /**
   * Counts loop frames; frameCounter % 10 < 5 makes blinking items show for 5 frames and hide for
   * 5.
   */
  private static int frameCounter;

  /**
   * Enters the splash state before starting the loop thread, so the first frame already has a
   * valid mainState.
   */
  public MainCanvas() { setFullScreenMode(true);
    changeMainState((byte)0);
    new Thread(this).start();
  }

  /**
   * Builds "/res/" + folder + name + ".png", with folder chosen by index into the list below; for
   * example, (2, "0") gives "/res/mainmenu/0.png". On any failure it logs the path and returns
   * null, so callers that null-check will retry on their next call.
   */
  static Image loadImage(int folder, String name) {
    try { String[] folders = { 
        "", 
        "game/", 
        "mainmenu/", 
        "actor/", 
        "map/", 
        "enemy/", 
        "prop/", 
        "caozuo/", 
        "enemy/", 
        "gamemenu/", 
        "tip/", 
        "select/", 
        "snow/", 
        "prelude/" };

      // The path is stored back into name so the log line shows the full path.
      return Image.createImage(name = new StringBuffer().append("/res/").append(folders[folder]).append(name).append(".png").toString()); }
    catch (Exception ex)
    {
      System.out.println(new StringBuffer().append("createImage er name = ").append(name).append(" ex = ").append(ex).toString());
    }return null;
  }

  // Translates the device key code into a game action code.
  public final void keyPressed(int code) {
    keyCode = code;
    // One action code goes both to the pending press and to the held slot. Confirm is 5 (keys -6,
    // -5, 5), back is 6 (-7), up, down, left and right are 1 to 4 (codes -1 to -4 or keys 2, 8, 4,
    // 6), other digits and star or pound get 7 to 14, and any unknown code gets 13.
    keyStates[3] = (keyStates[2] = 
      (code == -6) || (code == -5) || (code == KEY_NUM5) ? 5 : 
      (code == -7) ? 6 : 
      (code == -3) || (code == KEY_NUM4) ? 3 : 
      (code == -4) || (code == KEY_NUM6) ? 4 : 
      (code == -2) || (code == KEY_NUM8) ? 2 : 
      (code == -1) || (code == KEY_NUM2) ? 1 : 
      code == KEY_NUM1 ? 8 : 
      code == KEY_NUM3 ? 9 : 
      code == KEY_NUM9 ? 10 : 
      code == KEY_NUM0 ? 7 : 
      code == KEY_STAR ? 12 : 
      code == KEY_POUND ? 11 : 
      code == KEY_NUM7 ? 14 : 
      13);
  }

  public final void keyReleased(int code)
  {
    // Only the held slot is cleared, so a press that has not yet been consumed is still seen by
    // the next frame, although keyCode is reset to 0.
    keyStates[3] = 0;
    keyCode = 0;
  }

  /**
   * Sets the state first, then does that state's one-time setup; states not listed need none. Any
   * exception is logged and the new state stays in place.
   */
  static void changeMainState(byte state) {
    mainState = state;
    try { switch (mainState) {
      case 10:
        loadingWidth = 0;
        // Re-entering the loading screen while loading is still running does not start a second
        // load.
        if (!GameUtil.loading)
          helper.startLoading();
        break;
      case 0:
      case 1:
        break;
      case 2:
        buttonImage = loadImage(0, "button");
        // Images are loaded only when absent, so returning to this screen reuses what is already
        // in memory.
        int i; for (i = 0; i < anykeyImages.length; i++) {
          if (anykeyImages[i] == null) {
            anykeyImages[i] = loadImage(0, new StringBuffer().append("anykey").append(i).toString());
          }
        }

        for (i = 0; i < loadingImages.length; i++) {
          if (loadingImages[i] == null) {
            loadingImages[i] = loadImage(0, new StringBuffer().append("loading").append(i).toString());
          }
        }

        break;
      case 5:
        loadTextLines(); break;
      case 6:
        textLines = GameUtil.splitLines(aboutText, font, lineWidth, '#');
        pageIndex = 0;
        // Same page arithmetic as loadTextLines, applied to the about text.
        if (textLines.length % linesPerPage == 0)
          maxPage = (textLines.length / linesPerPage - 1);
        else {
          maxPage = (textLines.length / linesPerPage);
        }
        break;
      case 7:
      case 11:
        quitImage = loadImage(0, "more");
        break;
      case 14:
        GameUtil.loadRecords("panda");
        hudImages[10] = loadImage(1, "10");
        hudImages[12] = loadImage(1, "12");
        if (dialogImages[0] == null)
          dialogImages[0] = loadImage(9, "0");
        break;
      case 15:
        // Entering the result screen ranks the score and saves the table at once, so every entry
        // adds the current score again; the in-game menu therefore restores state 15 by
        // assignment.
        hasResult = true;
        GameUtil.loadRecords("panda");
        insertScore(score);
        GameUtil.saveRecords("panda");
        break;
      case 3:
        // The blinking press-any-key prompt is drawn only in state 2, so it is dropped here and
        // reloaded if state 2 is entered again.
        anykeyImages[2] = null;
        for (i = 0; i < menuImages.length; i++) {
          if (menuImages[i] == null)
            menuImages[i] = loadImage(2, new StringBuffer().append(i).toString());
        }
        break;
      }
    }
    catch (Exception ex) {
      System.out.println(new StringBuffer().append("changeMainState ex = ").append(ex).append("  mainState = ").append(mainState).toString());
    }
  }

  // Inserts the score into the descending high-score table, shifting lower entries down.
  private static void insertScore(int newScore) {
    // Finds the first slot the new score beats strictly; ties rank below the existing score. From
    // there the old values shift down one place and the last one drops. Example: [50,40,30,20,10]
    // with 35 becomes [50,40,35,30,20]. A score that beats no slot leaves the table unchanged.
    int i = 0;
    for (int k = 0; k < rankScores.length; k++) {
      if (newScore > rankScores[k]) {
        int m = rankScores[k];
        rankScores[k] = newScore;
        // m holds the value just replaced and i the value waiting to be written, so each later
        // slot takes its predecessor's old value.
        for (int n = k + 1; n < rankScores.length; n++) {
          if (n == k + 1) {
            i = rankScores[n];
            rankScores[n] = m;
          } else {
            m = rankScores[n];
            rankScores[n] = i;
            i = m;
          }
        }
        break;
      }
    }
  }

  private static void drawSoftKeys(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 240, 320);

    // Anchor 40 is right and bottom, so the soft-key art sits in the bottom-right corner at any
    // image size.
    paramGraphics.drawImage(buttonImage, 238, 318, 40);
  }

  private static void drawSoundScreen(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.drawImage(anykeyImages[1], 0, 0, 20);
    paramGraphics.drawImage(menuImages[3], 120, 32, 17);
    // Slider knob position: 45 + 13 * volume / 10, so volume 0 gives x 45, 60 gives 123 and 100
    // gives 175.
    paramGraphics.drawImage(menuImages[4], 45 + 13 * Transition.volume / 10, 143, 20);
    drawSoftKeys(paramGraphics);
  }

  /**
   * Left and right change the volume in steps of 20; back returns to the main menu, and confirm
   * does nothing.
   */
  private static void handleSoundKey(int key) {
    switch (key) {
    case 3:
      // Reaching 0 also turns sound off and stops playback, so volume 0 means muted rather than
      // silent playback.
      Transition.changeVolume(-20);
      if (Transition.volume == 0) {
        Transition.soundOn = false;
        Transition.stop();
      }
      break;
    case 4:
      // Raising from mute restarts the music first; the level and the stored volume are set to 0
      // so the following +20 step starts from silence.
      if (Transition.volume == 0) {
        Transition.soundOn = true;
        Transition.play(3);
        Transition.volumeControl.setLevel(0);
        Transition.volume = 0;
      }
      Transition.changeVolume(20);
      break;
    case 6:
      changeMainState((byte)3);
    case 5:
    }
  }

  /**
   * Wraps the help text and returns to the first page. Both the help screen and the in-game help
   * sub-screen use it.
   */
  private static void loadTextLines()
  {
    textLines = GameUtil.splitLines(helpText, font, lineWidth, '@');
    pageIndex = 0;
    if (textLines.length % linesPerPage == 0)
      maxPage = (textLines.length / linesPerPage - 1);
    else
      maxPage = (textLines.length / linesPerPage);
  }

  private static void drawHelpScreen(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.drawImage(anykeyImages[1], 0, 0, 20);
    drawOutlinedText(paramGraphics, "游戏帮助", 120, 23, 16078123, -1, 17);

    // Row i of page p shows textLines[p * 8 + i], and rows past the end of the text are skipped,
    // so the last page may be partly empty.
    for (int i = 0; i < linesPerPage; i++) {
      if (i + pageIndex * linesPerPage <= textLines.length - 1)
      {
        paramGraphics.setColor(0);
        paramGraphics.drawString(textLines[(i + pageIndex * linesPerPage)], (240 - lineWidth) / 2 + 3, 60 + i * font.getHeight(), 20);
      }

    }

    // The blinking marker shows only while later pages remain.
    if ((pageIndex != maxPage) && (frameCounter % 10 < 5))
    {
      drawLineBeam(paramGraphics, 120, 294, 1, 15209984, 4);
    }

    drawSoftKeys(paramGraphics);
  }

  /**
   * Up or left goes back a page and down or right goes forward, clamped to 0 and maxPage; back
   * returns to the main menu, and confirm is ignored.
   */
  private static void handleHelpKey(int key) {
    switch (key) {
    case 1:
    case 3:
      pageIndex -= 1;
      if (pageIndex < 0)
        pageIndex = 0;
      break;
    case 2:
    case 4:
      pageIndex += 1;
      if (pageIndex > maxPage)
        pageIndex = maxPage;
      break;
    case 6:
      changeMainState((byte)3);
    case 5:
    }
  }

  private static void drawOutlinedText(Graphics paramGraphics, String text, int x, int y, int outlineColor, int color, int anchor)
  {
    // Eight copies offset by one pixel in each direction form an outline, and the white copy drawn
    // last covers the middle.
    paramGraphics.setColor(16078123);
    paramGraphics.drawString(text, 121, 23, 17);
    paramGraphics.drawString(text, 119, 23, 17);
    paramGraphics.drawString(text, 120, 22, 17);
    paramGraphics.drawString(text, 120, 24, 17);
    paramGraphics.drawString(text, 121, 24, 17);
    paramGraphics.drawString(text, 121, 22, 17);
    paramGraphics.drawString(text, 119, 22, 17);
    paramGraphics.drawString(text, 119, 24, 17);
    paramGraphics.setColor(-1);
    paramGraphics.drawString(text, 120, 23, 17);
  }

  private static void drawQuitPrompt(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);
    paramGraphics.drawImage(quitImage, 120, 160, 3);
    paramGraphics.setColor(16777215);
    paramGraphics.drawString("是否退出游戏？", 120, 106, 17);
    // The prompt text sits at the bottom-left and bottom-right corners, over the two soft keys;
    // handleQuitKey accepts only the left soft key as yes.
    paramGraphics.drawString("是", 1, 320 - font.getHeight(), 20);
    paramGraphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
  }

  /**
   * Prepares every gameplay subsystem and loads gameplay art. HUD and dialog images are loaded
   * only if missing, while intro cards are loaded on every call made in intro mode.
   */
  static void loadGameImages() {
    Player2.loadSprites(0);
    Enemy.initPool();
    Options.init();
    Background.initLayers();
    Traps.init();
    Effects.init();
    int i;
    if (introMode)
      for (i = 0; i < cutsceneImages.length; i++)
        cutsceneImages[i] = loadImage(7, new StringBuffer().append(i).toString());

    for (i = 0; i < hudImages.length; i++) {
      if (hudImages[i] == null) {
        hudImages[i] = loadImage(1, new StringBuffer().append(i).toString());
      }
    }

    for (i = 0; i < dialogImages.length; i++)
      if (dialogImages[i] == null)
        dialogImages[i] = loadImage(9, new StringBuffer().append(i).toString());
  }

  /**
   * Puts every pooled object back to inactive so nothing from the last run shows up. The pick-up
   * flags are cleared too.
   */
  static void resetGame()
  {
    // Starting values for a run: empty score, a 100-pixel bar, and 10 energy.
    score = 0;
    barWidth = 100;
    energy = 10;
    Player2.cooldown = 0;
    Background.lastX = 0;
    Background.scrollX = 0;
    // One chained assignment clears hasResult together with all five option flags, so a new run
    // cannot return to the previous result screen.
    hasResult = (Options.doubleScore = Options.bonusActive = Options.godMode = Options.highJump = Options.boosted = false);
    player.reset();
    Background.spawnWave(true);
    int i;
    for (i = 0; i < Options.items.length; i++)
      Options.items[i].active = false;
    for (i = 0; i < Enemy.enemies.length; i++)
      Enemy.enemies[i].alive = false;
    for (i = 0; i < Traps.bullets.length; i++)
      Traps.bullets[i].active = false;
    for (i = 0; i < Effects.effects.length; i++)
      Effects.effects[i].active = false;
  }

  private static void drawGameplay(Graphics paramGraphics)
  {
    // Clips are reset between layers because painters such as Background may leave their own clip
    // set.
    paramGraphics.setClip(0, 0, 240, 320);
    Background.paint(paramGraphics);
    paramGraphics.setClip(0, 0, 240, 320);
    Options.paint(paramGraphics);
    Enemy.paintAll(paramGraphics);
    Traps.paintBullets(paramGraphics); Graphics localGraphics = paramGraphics;
    paramGraphics.setClip(0, 0, 240, 320);
    localGraphics.drawImage(hudImages[0], 6, 6, 20);
    // Clipping the filled bar image to barWidth over its empty frame makes it act as a gauge; 100
    // shows 100 pixels from x = 8.
    localGraphics.setClip(8, 6, barWidth, 320);
    localGraphics.drawImage(hudImages[1], 6, 6, 20);
    localGraphics.setClip(0, 0, 240, 320);
    localGraphics.drawImage(hudImages[3], 160, 3, 20);
    drawNumber(localGraphics, score, 202, 8, hudImages[4]);
    localGraphics.drawImage(hudImages[2], 4, 316, 36);
    localGraphics.drawImage(hudImages[5], 238, 318, 40);
    drawNumber(localGraphics, energy, 223, 306, hudImages[6]);
    // The player, overlays and effects are painted after the HUD, so they appear over it.
    player.paintClipped(paramGraphics);
    Options.paintOverlay(paramGraphics);
    Effects.paint(paramGraphics);
  }

  private static void handleEndKey(int key) {
    // On the result screen, only the left soft key restarts, going straight to gameplay because
    // the images are still loaded; back opens the return-to-main-menu prompt.
    if ((key == 5) && (keyCode == -6)) {
      resetGame();
      changeMainState((byte)8);
    }
    if (key == 6) {
      changeMainState((byte)11);
      setSubState((byte)3);
    }
  }

  /**
   * digits is a strip of ten equal cells for 0 to 9, and the number is centered on x. Example: 345
   * with 10-pixel cells draws at x - 10, x and x + 10. Negative numbers draw nothing.
   */
  private static void drawNumber(Graphics paramGraphics, int number, int x, int y, Image digits)
  {
    int cellWidth = digits.getWidth() / 10;
    int cellHeight = digits.getHeight();

    if (number >= 0) {
      String str = String.valueOf(number);

      for (int k = 0; k < str.length(); k++) {
        int m = Integer.parseInt(str.substring(k, k + 1));
        GameUtil.drawRegion(paramGraphics, m * cellWidth, 0, cellWidth, cellHeight, k * cellWidth - ((str.length() - 1) * cellWidth >> 1) + x, y, digits);
      }
    }
  }

  private static void handleQuitKey(int key) {
    // Confirm counts as yes only when it came from the left soft key; exiting sets -1 without
    // changeMainState, so the loop simply ends.
    if ((key == 5) && (keyCode == -6)) {
      Transition.stop();
      mainState = -1;
    }
    if (key == 6) {
      changeMainState((byte)3);
    }
  }

  private static void handleGameKey(int pressed, int held) {
    // During the intro only confirm from key 5 or the center key is used. It starts a centered
    // card sliding away, and on the last card it ends the intro and frees the cards.
    if (introMode) {
      if ((pressed == 5) && ((keyCode == KEY_NUM5) || (keyCode == -5))) {
        if (scrollOffset == 0)
          scrollingFlag = true;
        if (cardIndex == 4) {
          introMode = false;
          // Clearing the held key keeps the press that closed the intro from also reaching the
          // player.
          keyCode = (keyStates[3] = 0);
          for (int i = 0; i < cutsceneImages.length; i++)
            cutsceneImages[i] = null;
        }
      }
    }
    else {
      switch (pressed) {
      case 5:
        // Only the left soft key opens the in-game menu. The same press is still passed to the
        // player afterwards.
        if (keyCode == -6) {
          changeMainState((byte)11);
          setSubState((byte)0);
        }
        break;
      }

      player.handleKey(pressed, held);
    }
  }

  private static void handleMenuKey(int key) {
    // Key handling for the in-game menu, chosen by subState; option 0 resumes play, options 1 to 4
    // open the matching sub-screen, and back also resumes with the cursor reset.
    switch (subState) {
    case 0:
      switch (key) {
      case 5:
        switch (optionIndex) {
        case 0:
          changeMainState((byte)8);
          break;
        case 1:
          setSubState((byte)1);
          break;
        case 2:
          setSubState((byte)2);
          break;
        case 3:
          setSubState((byte)3);
          break;
        case 4:
          setSubState((byte)4);
        }

        break;
      case 1:
        optionIndex = GameUtil.prevIndex(0, 4, optionIndex);
        break;
      case 2:
        optionIndex = GameUtil.nextIndex(0, 4, optionIndex);
        break;
      case 6:
        optionIndex = 0;
        changeMainState((byte)8);
      case 3:
      case 4:  }
      break;
    case 1:
      // Same volume steps as the main sound screen, except that music restarts with track 8;
      // confirm or back returns to the option list.
      switch (key) {
      case 3:
        Transition.changeVolume(-20);
        if (Transition.volume == 0) {
          Transition.soundOn = false;
          Transition.stop();
        }
        break;
      case 4:
        if (Transition.volume == 0) {
          Transition.soundOn = true;
          Transition.play(8);
          Transition.volumeControl.setLevel(0);
          Transition.volume = 0;
        }
        Transition.changeVolume(20);
        break;
      case 5:
      case 6:
        setSubState((byte)0);
      case 1:
      case 2: }
      break;
    case 2:
      // Paging on the in-game help works as in handleHelpKey, but confirm or back goes to the
      // option list instead of the main menu.
      switch (key) {
      case 1:
      case 3:
        pageIndex -= 1;
        if (pageIndex < 0)
          pageIndex = 0;
        break;
      case 2:
      case 4:
        pageIndex += 1;
        if (pageIndex > maxPage)
          pageIndex = maxPage;
        break;
      case 5:
      case 6:
        setSubState((byte)0);
      }
      break;
    case 3:
      // Any confirm source counts as yes here, unlike the quit prompts, which need the left soft
      // key; the menu music restarts.
      if (key == 5) {
        optionIndex = 0;
        setSubState((byte)0);
        changeMainState((byte)3);
        Transition.play(3);
      }
      // No returns to the result screen if one exists, otherwise to the menu list. The result is
      // restored directly, so its score is not ranked a second time.
      if (key == 6)
        if (hasResult)
          mainState = 15;
        else
          setSubState((byte)0);
      break;
    case 4:
      if ((key == 5) && (keyCode == -6)) {
        Transition.stop();
        mainState = -1;
      }
      if (key == 6)
        setSubState((byte)0);
      break;
    }
  }

  private static void setSubState(byte state)
  {
    // Entering the help sub-screen rewraps the help text, since the about screen may have left its
    // own lines in textLines.
    switch (subState = state) {
    case 2:
      loadTextLines();
    case 0:
    case 1:
    case 3:  } }

  public final void hideNotify() {
    // Pausing is skipped while already paused, so savedMainState is never overwritten with the
    // pause state.
    if (mainState != 9) {
      Transition.stop();
      savedMainState = mainState;
      changeMainState((byte)9);
    }
  }

  private static void drawLineBeam(Graphics paramGraphics, int x, int y, int row, int color, int rows)
  {
    paramGraphics.setColor(15209984);
    // Draws four lines shrinking upward into a small triangle that points down, as a more-pages
    // marker.
    for (row = 0; row < 4; row++) {
      paramGraphics.drawLine(120 - row, 294 - row, row + 120, 294 - row);
    }
  }

  /**
   * Painting also advances some animations (pulse, intro card slide, loading bar), so their speed
   * follows the once-per-frame repaint in run. Any exception is logged, and the frame is left
   * partly drawn.
   */
  protected final void paint(Graphics paramGraphics) {
    try {
      paramGraphics.setFont(font);
      paramGraphics.setClip(0, 0, 240, 320);
      switch (mainState) {
      case 0:
        splash.paint(paramGraphics); break;
      case 1:
        Graphics localGraphics = paramGraphics;
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 240, 320);
        break;
      case 2:
        localGraphics = paramGraphics;
        paramGraphics.drawImage(anykeyImages[0], 0, 0, 20);
        // The pulse reverses once its magnitude reaches 6, so it swings between -6 and 6.
        if (pulseDirection)
          pulseOffset -= 1;
        else {
          pulseOffset += 1;
        }
        if (Math.abs(pulseOffset) >= 6)
          pulseDirection = (!pulseDirection);
        if (frameCounter % 10 < 5) {
          localGraphics.drawImage(anykeyImages[2], 120, 300, 33);
        }
        break;
      case 3:
        localGraphics = paramGraphics;
        paramGraphics.drawImage(anykeyImages[0], 0, 0, 20);
        if (pulseDirection)
          pulseOffset -= 1;
        else {
          pulseOffset += 1;
        }
        if (Math.abs(pulseOffset) >= 6)
          pulseDirection = (!pulseDirection);
        if (frameCounter % 10 < 5) {
          localGraphics.drawImage(menuImages[1], 53, 280, 20);
          localGraphics.drawImage(menuImages[2], 182, 280, 20);
        }
        // Copies row mainMenuIndex of the 74 by 20 label strip; entry 3 reads source y 60.
        GameUtil.drawRegion(localGraphics, 0, 20 * mainMenuIndex, 74, 20, 87, 277, menuImages[0]);
        break;
      case 4:
        drawSoundScreen(paramGraphics);
        break;
      case 5:
        drawHelpScreen(paramGraphics);
        break;
      case 6:
        localGraphics = paramGraphics;
        paramGraphics.setClip(0, 0, 240, 320);
        localGraphics.drawImage(anykeyImages[1], 0, 0, 20);
        drawOutlinedText(localGraphics, "游戏关于", 120, 23, 16078123, -1, 17);
        for (int i = 0; i < linesPerPage; i++)
          if (i + pageIndex * linesPerPage <= textLines.length - 1) {
            localGraphics.setColor(0);
            localGraphics.drawString(textLines[(i + pageIndex * linesPerPage)], (240 - lineWidth) / 2 + 3, 60 + i * font.getHeight(), 20);
          }
        if ((pageIndex != maxPage) && (frameCounter % 10 < 5))
          drawLineBeam(localGraphics, 120, 294, 1, 15209984, 4);
        drawSoftKeys(localGraphics);
        break;
      case 7:
        drawQuitPrompt(paramGraphics);
        break;
      case 8:
        if (introMode) {
          localGraphics = paramGraphics;
          drawGameplay(paramGraphics);
          localGraphics.setClip(0, 0, 240, 320);
          localGraphics.drawImage(cutsceneImages[cardIndex], 120 + scrollOffset, 53, 17);
          // Cards move 30 pixels per frame. A new card enters at 240 and settles at 0. A dismissed
          // card leaves past -240, then the next card is placed at 240.
          scrollOffset -= 30;
          if (scrollingFlag) {
            if (scrollOffset < -240) {
              scrollingFlag = false;
              scrollOffset = 240;
              cardIndex += 1;
            }
          }
          else if (scrollOffset <= 0)
            scrollOffset = 0;
          if ((frameCounter % 10 < 5) && (scrollOffset == 0))
            localGraphics.drawImage(cutsceneImages[5], 120, 243, 17);
        }
        else {
          drawGameplay(paramGraphics);
        }
        break;
      case 9:
        localGraphics = paramGraphics;
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 240, 320);
        localGraphics.setColor(-1);
        localGraphics.drawString("暂停中，按任意键继续", 120, 106, 17);
        break;
      case 10:
        localGraphics = paramGraphics;
        // The bar creeps 2 pixels per frame while loading runs and races 16 once it is done. At
        // 240 it waits for loading to finish, and once finished it switches to gameplay as soon as
        // it passes 240.
        if (GameUtil.loading)
          loadingWidth += 2;
        else {
          loadingWidth += 16;
        }
        localGraphics.drawImage(anykeyImages[1], 0, 0, 20);
        localGraphics.setClip(0, 0, loadingWidth, 320);
        for (int j = 0; j < 7; j++)
          localGraphics.drawImage(loadingImages[0], 2 + j * 34, 295 - 15 * (j % 2), 36);
        if (loadingWidth > 240)
          if (GameUtil.loading)
            loadingWidth = 240;
          else
            changeMainState((byte)8); break;
      case 11:
        localGraphics = paramGraphics;
        switch (subState) {
        case 0:
          drawGameplay(localGraphics);
          localGraphics.setClip(0, 0, 240, 320);
          localGraphics.drawImage(dialogImages[0], 120, 36, 17);
          for (int j = 0; j < 5; j++) {
            // The option art is one image split into five equal horizontal slices, one per row, 40
            // pixels apart; the cursor uses the same spacing.
            GameUtil.drawRegion(localGraphics, 0, j * dialogImages[1].getHeight() / 5, dialogImages[1].getWidth(), dialogImages[1].getHeight() / 5, 73, 70 + j * 40, dialogImages[1]);
          }

          localGraphics.drawImage(dialogImages[2], 43, 68 + optionIndex * 40, 20);

          break;
        case 1:
          drawSoundScreen(localGraphics);
          break;
        case 2:
          drawHelpScreen(localGraphics);
          break;
        case 3:
          localGraphics.setColor(0);
          localGraphics.fillRect(0, 0, 240, 320);
          localGraphics.setColor(-1);
          localGraphics.drawString("是否返回主菜单？", 120, 106, 17);
          localGraphics.drawString("是", 1, 319, 36);
          localGraphics.drawString("否", 239, 319, 40);
          break;
        case 4:
          drawQuitPrompt(localGraphics);
        }
        break;
      case 12:
      case 13:
      case 16:
      case 17: break;
      case 14:
        localGraphics = paramGraphics;
        paramGraphics.setClip(0, 0, 240, 320);
        localGraphics.drawImage(anykeyImages[1], 0, 0, 20);
        localGraphics.drawImage(dialogImages[0], 120, 30, 17);
        localGraphics.drawImage(menuImages[5], 120, 43, 17);
        // Each of the five rows shows its rank from 1 and the stored score, 36 pixels apart.
        for (int k = 0; k < rankScores.length; k++) {
          drawNumber(localGraphics, k + 1, 43, 90 + k * 36, hudImages[10]);
          drawNumber(localGraphics, rankScores[k], 136, 90 + k * 36, hudImages[12]);
        }
        drawSoftKeys(localGraphics);
        break;
      case 15:
        localGraphics = paramGraphics;
        Background.paint(paramGraphics);
        localGraphics.drawImage(dialogImages[0], 120, 36, 17);
        localGraphics.drawImage(hudImages[8], 120, 16, 17);
        localGraphics.drawImage(hudImages[9], 38, 104, 20);
        drawNumber(localGraphics, score, 180, 105, hudImages[10]);
        localGraphics.drawImage(hudImages[11], 38, 190, 20);
        // The best score shown is rankScores[0], which already includes this run's score if it
        // ranked first.
        drawNumber(localGraphics, rankScores[0], 180, 191, hudImages[12]);
        localGraphics.drawImage(hudImages[7], 2, 318, 36);
        drawSoftKeys(localGraphics);
      }
    } catch (Exception ex) { System.out.println(new StringBuffer().append("paint ex = ").append(ex).append(" mainState = ").append(mainState).toString());
    }
  }

  /**
   * Each iteration is one frame aimed at 50 ms: read input, update, repaint and wait. Exceptions
   * are caught per phase and per frame, so one failed frame does not stop the loop.
   */
  public final void run() {
    while (mainState != -1)
      try {
        long l = System.currentTimeMillis() + 50L;
        // Moves the pending press into this frame's slot and clears it, so each press is handled
        // once even if several frames pass before release.
        keyStates[1] = keyStates[2];
        keyStates[0] = keyStates[3];
        keyStates[2] = 0;
        try
        {
          switch (mainState) {
          case 0:
            splash.setMusicMode(keyStates[1]);
            break;
          case 1:
			int i;
			// The left soft key turns sound on at volume 60; back skips sound. Both go on to
			// press-any-key.
			if (((i = keyStates[1]) == 5) && (keyCode == -6)) {
              Transition.soundOn = true;
              Transition.volume = 60;
              Transition.play(3);
              changeMainState((byte)2);
            }
            if (i == 6)
              changeMainState((byte)2);
            break;
          case 2:
            if (keyStates[1] != 0)
              changeMainState((byte)3); break;
          case 3:
			int j;
			switch (j = keyStates[1]) {
            case 3:
              // The seven main-menu entries are stepped with left and right, not up and down.
              mainMenuIndex = GameUtil.prevIndex(0, 6, mainMenuIndex);
              break;
            case 4:
              mainMenuIndex = GameUtil.nextIndex(0, 6, mainMenuIndex);
              break;
            case 5:
              switch (mainMenuIndex) {
              case 0:
                mainMenuIndex = 0;
                changeMainState((byte)10);
                break;
              case 1:
                // After the platform request the game exits, whether or not the request succeeded.
                try { MyMIDlet.instance.platformRequest("http://wap.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
                } catch (ConnectionNotFoundException ex) { System.out.println(new StringBuffer().append("访问网站出错").append(ex).toString());
                }

                mainState = -1;
                break;
              case 2:
                changeMainState((byte)14);
                break;
              case 3:
                changeMainState((byte)4);
                break;
              case 4:
                changeMainState((byte)5);
                break;
              case 5:
                changeMainState((byte)6);
                break;
              case 6:
                changeMainState((byte)7);
              }

            }

            break;
          case 4:
            handleSoundKey(keyStates[1]);
            break;
          case 5:
          case 6:
            handleHelpKey(keyStates[1]);
            break;
          case 7:
            handleQuitKey(keyStates[1]);
            break;
          case 8:
            handleGameKey(keyStates[1], keyStates[0]);
            break;
          case 9:
            if (keyStates[1] != 0) {
              // Resumes by assignment, so no reload happens; the saved state number is also passed
              // as the track to play.
              mainState = savedMainState;
              Transition.play(savedMainState);
            }
            break;
          case 11:
            handleMenuKey(keyStates[1]);
            break;
          case 13:
            if (keyStates[1] == 6)
              changeMainState((byte)3);  break;
          case 14:
            if (keyStates[1] == 6)
              changeMainState((byte)3);
            break;
          case 15:
            handleEndKey(keyStates[1]);
            break;
          case 12:
          case 16:
          }
        }catch (Exception ex) {
          System.out.println(new StringBuffer().append("input ex = ").append(ex).append(" mainState = ").append(mainState).toString());
        }
        frameCounter += 1;
        switch (mainState) {
        case 0:
          splash.update(); break;
        case 8:
          if (!introMode) {
            // Score counts frames in which the player is moving, so a stopped player scores
            // nothing.
            if (player.speedX != 0) {
              score += 1;
              if (Options.doubleScore) {
                score += 1;
              }
            }
            player.update();
            Background.scroll();
            Enemy.checkCollisions();
            Options.update();
            Options.updateBonus();
            Traps.updateBullets();
            Effects.update();
          }
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        }
        // serviceRepaints makes paint finish before the wait, so each frame's update and paint
        // stay in step.
        repaint();
        serviceRepaints();
        // Busy-wait for the rest of the 50 ms frame.
        while (l > System.currentTimeMillis());
      } catch (Exception ex) {
        System.out.println(new StringBuffer().append(" run er : ").append(ex).toString());
      }

    // Reached only after mainState becomes -1.
    MyMIDlet.quit();
  }
}

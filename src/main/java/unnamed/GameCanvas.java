/*
 * Runs a grid puzzle of sliding pieces on a fixed 128 by 128 logical screen. startThread launches
 * run, which loops over the state number: it calls one update method per frame, repaints
 * synchronously so paint calls the matching draw method, then paces the frame to about 90 ms.
 * Every state change goes through changeState, which parks the loop in loading state 0 until
 * Loader.update has prepared the target state. Key presses arrive on the event thread as bitmasks
 * in pressedKeys and are taken once per frame under the class lock. All shared state lives in
 * static fields, and the settings and level results are kept in two record stores, which are saved
 * when state 6 ends the loop.
 */
package unnamed;

import Main.FirExit_MIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Public and not final, so other code can change the wait; updateSplash measures both of its
   * steps from this value.
   */
  public static int SPLASH_DELAY = 1000;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  /**
   * Wall-clock time of the previous limitFrameRate check; 0 means no frame has been timed yet, so
   * the first frame never sleeps.
   */
  public long lastFrameTime = 0;
  /**
   * prevState keeps the state left by the last changeState. state is what run and paint dispatch
   * on, and nextState is where state 0 goes once Loader.update reports it is done.
   */
  public static int prevState;
  public static int state;
  public static int nextState;
  /**
   * Shared by every menu screen and the in-game menu. Kind -1 means no menu is open; changeState
   * sets it so that the next state's update opens its own menu on its first frame.
   */
  public static MenuList menu = new MenuList();
  /**
   * Read by updateSplash as the start of the splash wait, and rewritten by drawAnimatedBorder each
   * time it advances the border colours.
   */
  public static long stateStartTime;
  /**
   * Cached pixel widths for the last left, right and centre soft-key captions; each is measured
   * again only when its caption string changes.
   */
  public static int topTextWidth;
  public static int bottomTextWidth;
  public static int subtitleWidth;
  public static String topText = "";
  public static String bottomText = "";
  public static String subtitle = "";
  /**
   * Time the transition banner started, taken when transitionX equals screenWidth; the banner
   * leaves the centre once 1500 ms have passed since then.
   */
  public static long scrollPauseStart;
  /**
   * -1 means no popup. showPopup sets a type from 0 to 4 and a pendingMessage, and drawPopup later
   * turns that message into dialog and clears it.
   */
  public static int popupType = -1;
  public static int popupHeight = -1;
  public static int popupWidth = -1;
  public static String pendingMessage = null;
  public static Dialog dialog;
  public static boolean musicOn;
  public static SoundPlayer soundPlayer;
  /**
   * Set when the player turns sound on at the prompt, so that updateTitleScreen starts sound 0
   * once and then clears it.
   */
  public static boolean playStartPending = false;
  public static boolean vibrateOn;
  /**
   * Maps a language menu position to the case used by languageCode; initLanguageMap makes it the
   * identity over seven entries.
   */
  public static int[] languageMap;
  /**
   * -1 until a language is loaded from the settings or chosen; updateSplash replaces -1 before
   * languageCode is called.
   */
  public static int languageIndex;
  public static TextBundle textBundle;
  /**
   * Help page count, set again by updatePages each time it builds its dialog.
   */
  private static int pageCount = 3;
  /**
   * Index of the help page shown; page 2 is the controls page.
   */
  public static int cursor = 0;
  public static TextRenderer textRenderer = new TextRenderer(0);
  /**
   * A font requested through requestFont is held here and applied by updateLoading, so the change
   * happens while the loading screen is shown.
   */
  private static boolean fontChangePending = false;
  private static int pendingFont = 0;
  public static Image backgroundImage;
  public static Image logoImage;
  public static Image helpImage;
  public static Image headerImage;
  public static Image pageArrowImage;
  public static Image navArrowImage;
  public static Image bulletImage;
  public static Image soundBoxImage;
  public static Image waveImage;
  /**
   * Vertical position of the logo while it slides in, both on the main menu and on the ending
   * screen.
   */
  public static int logoY;
  /**
   * When true, the next draw repaints its whole screen; when false, several draw methods clip to
   * the area that changes. Each draw method that reads it clears it after drawing.
   */
  public static boolean needsRedraw;
  /**
   * Set by startLevel so that drawBoard allocates fresh selection and highlight rectangles for the
   * new board.
   */
  public static boolean levelDataDirty;
  /**
   * Both hold x, y, width and height. selectionRect covers the cursor or the piece under it,
   * highlightRect widens it toward a drag, and unionRect merges the two into the clip for partial
   * repaints.
   */
  public static int[] highlightRect;
  public static int[] selectionRect;
  public static Board board;
  public static int levelNumber;
  /**
   * One entry per level; a value above 0 lets the level be opened from the grid.
   */
  public static int[] levelUnlocked;
  /**
   * Best move count per level, -1 when never solved; this is the array persistLevels writes.
   */
  public static int[] bestMoves;
  public static int moves;
  /**
   * Cursor cell, as column then row.
   */
  public static int[] cursorPos;
  /**
   * Index of the piece being moved, or -1 while the cursor moves freely.
   */
  public static int selectedPiece;
  /**
   * exiting is set by startExit and blocks player moves while the exit animation runs;
   * exitSoundPlayed makes the exit sound play only once.
   */
  public static boolean exiting;
  public static boolean exitSoundPlayed;
  /**
   * Three x, y points of the sweep drawn when a level ends: two moving base points and a fixed
   * apex. null means the sweep has not started.
   */
  public static int[][] sweepTriangles;
  public static boolean gameMenuVisible = false;
  /**
   * The y value menu.draw returned on the last frame; drawGameMenu uses it to clear the previous
   * highlight row on partial repaints.
   */
  private static int menuBottomY;
  /**
   * Banner shown at level start: transitionX is the caption's x and transitionHeight is the band
   * height, which shrinks to end the banner.
   */
  public static boolean transitionActive;
  public static int transitionX;
  public static int transitionHeight;
  /**
   * Set by updateLevelResult when completing a level opens the next one. It makes the result
   * screen show the unlock text and makes the confirm key save progress.
   */
  public static boolean newLevelUnlocked;
  public static boolean levelCompletePending;
  /**
   * allLevelsDone marks a first solve of the last level; on confirm it is turned into endingShown,
   * which switches the result screen to the ending.
   */
  public static boolean allLevelsDone;
  public static boolean endingShown = false;
  /**
   * Each array gives one colour per ring drawn by drawAnimatedBorder, so its length of 3 is also
   * the border thickness used by the grid and board code.
   */
  private static int[] colorsStandard = { 14748941, 14763021, 10157880 };
  // -1 leaves that ring of the border undrawn
  private static int[] colorsFixed = { 10157880, -1, 10157880 };
  private static int[] colorsCorrect = { 714767, 645902, 1686045 };
  private static int[] colorsActive = { 1966335, 5898495, 7864575 };
  private static int[] colorsIdle = { 9737364, 10993089, 10996432 };
  /**
   * Rotating index into the colour array, shared by every drawAnimatedBorder call.
   */
  private static int waveFrame = 0;
  /**
   * shakeOffset swings between -shakeAmplitude and +shakeAmplitude, one pixel per updateShake
   * call, and is used to wobble the arrows and the sweep.
   */
  public static int shakeOffset = 0;
  public static int shakeAmplitude = 3;
  private static boolean shakeRising = true;
  /**
   * Key bitmasks built by keyToMask. keyPressed ORs into pressedKeys, and takePressedKeys keeps
   * only the heldKeys bits afterwards. bufferedKeys and pendingKeys let one directional press wait
   * behind another.
   */
  public static int pressedKeys = 0;
  public static int heldKeys = 0;
  public static int bufferedKeys = 0;
  public static int pendingKeys = 0;
  /**
   * Value and time of the last readFilteredKeys result, used to drop a repeated read that comes
   * within 800 ms.
   */
  private static int lastKeyState = 0;
  public static long lastKeyTime = 0;
  public static long keyRepeatTime = 0;
  /**
   * True until updateSplash has loaded the saved settings.
   */
  public static boolean splashPending;
  /**
   * While it is set, updateMenuScreen calls prepareBuilding and drawBuilding draws nothing.
   */
  public static boolean layoutDirty;
  public static Image selectorImage;
  /**
   * Building size in wall tiles, set by prepareBuilding and cleared by unloadBuildingImages.
   */
  public static int buildingCols;
  public static int buildingRows;
  public static Image wallImage;
  public static Image windowImage;
  public static Image pipeImage;
  public static Image[] smokeImages;
  /**
   * For each smoke layer: x scroll offset, y, scroll speed in pixels per frame, and the fill
   * colour below the layer.
   */
  public static int[][] smokeState;

  public GameCanvas()
  {
    setFullScreenMode(true);
    // Fixes the logical screen at 128 by 128 whatever the real canvas size, so all layout below
    // works from the centre 64, 64.
    screenHeight = screenWidth = 128;
    
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
  }

  private static int abs(int value)
  {
    return value >= 0 ? value : -value;
  }

  public static int randomInRange(int min, int max)
  {
    return MathUtil.randomBetween(min, max);
  }

  /**
   * Arithmetic shift, so odd values round down: half(7) is 3 and half(-3) is -2.
   */
  private static int half(int value)
  {
    return value >> 1;
  }

  private static int twice(int value)
  {
    return value << 1;
  }

  /**
   * Must be called once after construction; the new thread runs initGame and then the frame loop
   * in run.
   */
  public final void startThread()
  {
    new Thread(this).start();
  }

  private void initGame()
  {
    // Enters the splash through the loading state without resetting the loader.
    changeState(1, false);
    // -1 marks the language as not yet chosen; the saved settings loaded during the splash may
    // replace it.
    languageIndex = -1;
    splashPending = true;
    initLanguageMap();
    soundPlayer = new SoundPlayer();
  }

  /**
   * The first call only places the points and draws nothing: the base at x 0 spans y-10 to y+10,
   * and the apex sits at (x, y). Each later call moves the base 5 px right and draws two triangles
   * whose base edges widen and narrow with shakeOffset.
   */
  private static void drawSweepTriangles(Graphics graphics, int x, int y)
  {
    if (sweepTriangles == null)
    {
      sweepTriangles = new int[3][2];
      sweepTriangles[0][0] = 0;
      sweepTriangles[0][1] = y - 10;
      sweepTriangles[1][0] = 0;
      sweepTriangles[1][1] = y + 10;
      sweepTriangles[2][0] = x;
      sweepTriangles[2][1] = y;
    }
    else
    {
      // The base's y falls 5 per step while its x is left of centerX, then grows: x runs 5, 10,
      // ... 60 with y falling, and from 65 on y rises again.
      sweepTriangles[0][0] += 5;
      sweepTriangles[1][0] += 5;
      if (sweepTriangles[0][0] < centerX)
      {
        sweepTriangles[0][1] -= 5;
        sweepTriangles[1][1] -= 5;
      }
      else
      {
        sweepTriangles[0][1] += 5;
        sweepTriangles[1][1] += 5;
      }
      graphics.setColor(5000429);
      graphics.fillTriangle(sweepTriangles[0][0], sweepTriangles[0][1] - shakeOffset, sweepTriangles[1][0], sweepTriangles[1][1] + shakeOffset, sweepTriangles[2][0], sweepTriangles[2][1]);
      graphics.setColor(9276892);
      graphics.fillTriangle(sweepTriangles[0][0], sweepTriangles[0][1] - shakeOffset + 3, sweepTriangles[1][0], sweepTriangles[1][1] + shakeOffset - 3, sweepTriangles[2][0], sweepTriangles[2][1]);
    }
    updateShake();
    // The sweep ends once the base passes the right edge; with screenWidth 128 that is the 26th
    // moving call, at x 130. It is cleared so the next level starts a new one, and the game goes
    // to the result state.
    if (sweepTriangles[0][0] > screenWidth)
    {
      exitSoundPlayed = false;
      sweepTriangles = null;
      changeState(10, true);
    }
  }

  /**
   * Seven entries, one for each language code case 0 to 6.
   */
  private static void initLanguageMap()
  {
    languageMap = new int[7];
    languageMap[0] = 0;
    languageMap[1] = 1;
    languageMap[2] = 2;
    languageMap[3] = 3;
    languageMap[4] = 4;
    languageMap[5] = 5;
    languageMap[6] = 6;
  }
  
  /**
   * Builds the bundle file prefix. For example, languageIndex 2 maps to case 2, and callers then
   * load /ES_main.txt.
   */
  private static String languageCode()
  {
    String prefix = "";
    switch (languageMap[languageIndex])
    {
      case 0:
        prefix = "EN";
        break;
      case 1:
        prefix = "DE";
        break;
      case 2:
        prefix = "ES";
        break;
      case 3:
        prefix = "FR";
        break;
      case 4:
        prefix = "IT";
        break;
      case 5:
        prefix = "PT";
        break;
      case 6:
        prefix = "PO";
        break;
      case 7:
        prefix = "RU";
        break;
    }
    return prefix;
  }

  public final void keyPressed(int keyCode)
  {
    // Presses are OR-ed in, so several keys pressed between two frames are all seen by the next
    // read. The class lock, which takePressedKeys also holds, keeps a press from being lost.
    synchronized (GameCanvas.class)
    {
      pressedKeys |= keyToMask(keyCode, true);
    }
    // Runs after the press is recorded, so that updateKeyBuffer sees the new bits.
    updateKeyBuffer();
  }
  
  /**
   * Passes the key's press mask to consumeKeys, which drops a waiting buffered press or promotes
   * it into bufferedKeys.
   */
  public final void keyReleased(int keyCode)
  {
    heldKeys &= keyToMask(keyCode, true);
    consumeKeys(keyToMask(keyCode, true));
  }

  /**
   * Keeps checks at least 90 ms apart: if the previous check was at 1000 and now is 1030, the
   * thread sleeps 60 ms. lastFrameTime stores the time before the sleep, so the sleep counts
   * toward the next frame's budget. An interrupted sleep is only printed.
   */
  private void limitFrameRate()
  {
    long now;
    try
    {
      now = System.currentTimeMillis();
      if (lastFrameTime > 0 && now < lastFrameTime + 90)
      {
        Thread.sleep((int) (90 - (now - lastFrameTime)));
      }
      lastFrameTime = now;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Frame loop: update for the current state, let SoundPlayer run its per-frame tick, repaint,
   * then pace. serviceRepaints blocks until paint has run, so each frame's drawing sees the state
   * its update just produced.
   */
  public final void run()
  {
    boolean active = true;
    initGame();
    while (active)
    {
      switch (state)
      {
        case 0:
          updateLoading();
          break;
        case 1:
          updateSplash();
          break;
        case 2:
          updateLanguageMenu();
          break;
        case 3:
          updateSoundPrompt();
          break;
        case 4:
          updateTitleScreen();
          break;
        case 5:
          updateMenuScreen();
          break;
        case 6:
          // State 6 ends the loop; both stores are saved before the MIDlet is told it is
          // destroyed.
          active = false;
          break;
        case 7:
          updatePlay();
          break;
        case 8:
          updatePages();
          break;
        case 9:
          updateLevelGrid();
          break;
        case 10:
          updateLevelResult();
          break;
      }
      SoundPlayer.tick();
      repaint();
      serviceRepaints();
      limitFrameRate();
    }
    persistSettings(true);
    persistLevels(true);
    FirExit_MIDlet.firexitMidlet.notifyDestroyed();
  }

  public final void paint(Graphics graphics)
  {
    // The clip is reset to the logical screen on each call, because draw methods narrow it for
    // partial repaints. State 6 and unknown states draw nothing.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    switch (state)
    {
      case 0:
        drawLoading(graphics);
        return;
      case 1:
        drawSplash(graphics);
        return;
      case 2:
        drawLanguageMenu(graphics);
        return;
      case 3:
        drawSoundPrompt(graphics);
        return;
      case 4:
        drawTitleScreen(graphics);
        return;
      case 5:
        drawMenuScreen(graphics);
        return;
      // The in-game menu replaces the board entirely, while the transition banner is drawn over
      // the board.
      case 7:
        if (gameMenuVisible)
        {
          drawGameMenu(graphics);
          return;
        }
        drawBoard(graphics);
        if (transitionActive)
        {
          drawTransition(graphics);
          return;
        }
        break;
      case 8:
        drawPages(graphics);
        return;
      case 9:
        drawLevelGrid(graphics);
        break;
      case 10:
        drawLevelResult(graphics);
        return;
    }
  }

  /**
   * Every change passes through loading state 0, and updateLoading moves on to targetState only
   * when Loader.update reports done. forceReload calls Loader.reset first. Clearing the menu makes
   * the next menu state open its own menu on its first frame.
   */
  private static void changeState(int targetState, boolean forceReload)
  {
    prevState = state;
    state = 0;
    nextState = targetState;
    needsRedraw = true;
    if (forceReload)
    {
      Loader.reset();
    }
    menu.kind = -1;
    menu.selected = -1;
  }

  /**
   * Releases and drops the dialog but keeps popupType, unlike resetPopup, which clears every popup
   * field.
   */
  public static void closePopup()
  {
    if (dialog != null)
    {
      dialog.release();
    }
    dialog = null;
    System.gc();
  }

  /**
   * Duration is in milliseconds and is passed to the Display; nothing happens while vibration is
   * switched off.
   */
  private static void vibrate(int duration)
  {
    if (!vibrateOn)
    {
      return;
    }
    FirExit_MIDlet.midletDisplay.vibrate(duration);
  }

  /**
   * Only queues the font; updateLoading applies it on the loading screen.
   */
  public static void requestFont(int font)
  {
    fontChangePending = true;
    pendingFont = font;
  }

  /**
   * Sets only the popup type and message; drawPopup builds the dialog later, once it can measure
   * the text. Font 0 is set first, so the text is measured in font 0. A type outside 0 to 4 keeps
   * the previous pendingMessage.
   */
  private static void showPopup(int type)
  {
    if (dialog != null)
    {
      dialog.release();
      dialog = null;
    }
    popupType = type;
    textRenderer.resetFont();
    textRenderer.setFont(0);
    switch (type)
    {
      case 0:
        pendingMessage = textBundle.getString(29);
        return;
      case 1:
        pendingMessage = textBundle.getString(31);
        return;
      case 2:
        // Shows the same address that openWebsite requests, with the scheme prefix cut off by
        // substring.
        pendingMessage = "http://wap.gamestore.example".substring("http://".length(), "http://wap.gamestore.example".length());
        return;
      case 3:
        pendingMessage = textBundle.getString(11);
        return;
      case 4:
        pendingMessage = textBundle.getString(30);
        break;
    }
  }

  /**
   * Returns true only when the popup was drawn this frame. The first call loads the box image and
   * returns false, and a later call builds the dialog from pendingMessage once; drawSoundPrompt
   * keeps needsRedraw set until this returns true.
   */
  private static boolean drawPopup(Graphics graphics)
  {
    if (popupType == -1)
    {
      return false;
    }
    if (soundBoxImage == null)
    {
      soundBoxImage = loadImage("/box_sound.png");
      return false;
    }
    if (dialog == null && pendingMessage != null)
    {
      // The popup is 120 px wide, with the text wrapped to 110. Its height is the box image height
      // plus 10, or the text height plus 10 when that is larger, capped at 100. Example: an image
      // 30 high gives 40; wrapped text 50 high gives a textHeight of 60, so the popup becomes 70
      // and the dialog 60.
      popupWidth = 0x78;
      int textHeight = textRenderer.wrappedHeight(pendingMessage, popupWidth - 0xa, 0) + 0xa;
      popupHeight = soundBoxImage.getHeight() + 0xa;
      if (textHeight > popupHeight)
      {
        popupHeight = textHeight + 0xa;
        if (popupHeight > 0x64)
        {
          popupHeight = 0x64;
        }
        dialog = new Dialog(textRenderer, centerX - half(popupWidth) + half(10), centerY - half(popupHeight) + half(10), popupWidth - 0xa, popupHeight - 0xa, 0, 1, false, false);
      }
      else
      {
        // Short text: the dialog keeps textHeight and is centred on it, inside the taller frame
        // sized by the image.
        dialog = new Dialog(textRenderer, centerX - half(popupWidth) + half(10), centerY - half(textHeight) + half(10), popupWidth - 0xa, textHeight, 0, 1, false, false);
      }
      dialog.setText(pendingMessage, false);
      // Cleared so that the dialog is built only once per popup.
      pendingMessage = null;
    }
    if (dialog == null)
    {
      return false;
    }
    // The frame is centred on screen with a shadow, and the box image sits at its bottom edge.
    drawRoundedFrame(graphics, 6000929, 8433952, centerX - half(popupWidth), centerY - half(popupHeight), popupWidth, popupHeight, true);
    drawImage(graphics, soundBoxImage, centerX - half(soundBoxImage.getWidth()), centerY + half(popupHeight) - soundBoxImage.getHeight(), 0);
    dialog.draw(graphics);
    return true;
  }

  /**
   * Scroll keys for an open popup. Mask 0x1002 is what keyToMask gives for code ±1 or the 2 key,
   * and 0x2080 is what it gives for code ±2 or the 8 key.
   */
  private static void handlePopupKey(int keys)
  {
    if (popupType == -1)
    {
      return;
    }
    if ((keys & 0x1002) > 0)
    {
      dialog.handleKey(1);
      return;
    }
    if ((keys & 0x2080) > 0)
    {
      dialog.handleKey(0);
    }
  }

  public static void resetPopup()
  {
    popupType = -1;
    popupHeight = -1;
    pendingMessage = null;
    soundBoxImage = null;
    if (dialog != null)
    {
      dialog.release();
    }
    dialog = null;
    System.gc();
  }

  /**
   * Draws soft-key tabs at the bottom corners in font 1. Each tab is the caption width plus 4, and
   * at least 34. Its frame is twice the bar height and starts 3 px below the top of a bar one font
   * height plus 2 tall, so its lower half falls off screen and only the top corners show rounded.
   * Example: a caption 18 px wide gets a 34 px tab, and one 40 px wide gets a 44 px tab.
   */
  private static void drawSoftKeyLabels(Graphics graphics, String leftCaption, String rightCaption)
  {
    int previousFont = textRenderer.currentFont;
    textRenderer.setFont(1);
    int barHeight = textRenderer.fontHeight() + 2;
    if (leftCaption != null)
    {
      int drawWidth;
      // Measuring is cached against the last caption, so an unchanged caption costs no
      // measureWidth call.
      if (!leftCaption.equals(topText))
      {
        topText = leftCaption;
        topTextWidth = textRenderer.measureWidth(leftCaption);
      }
      if (topTextWidth < 0x1e)
      {
        drawWidth = 0x1e;
      }
      else
      {
        drawWidth = topTextWidth;
      }
      drawWidth += 4;
      drawRoundedFrame(graphics, 5542961, 10079283, 2, screenHeight - barHeight + 3, drawWidth, barHeight << 1, false);
      textRenderer.drawText(graphics, leftCaption, 2 + (drawWidth >> 1), screenHeight - textRenderer.fontHeight(), 1);
    }
    if (rightCaption != null)
    {
      int drawWidth;
      if (!rightCaption.equals(bottomText))
      {
        bottomText = rightCaption;
        bottomTextWidth = textRenderer.measureWidth(rightCaption);
      }
      if (bottomTextWidth < 0x1e)
      {
        drawWidth = 0x1e;
      }
      else
      {
        drawWidth = bottomTextWidth;
      }
      drawWidth += 4;
      drawRoundedFrame(graphics, 9179668, 15213844, screenWidth - 2 - drawWidth, screenHeight - barHeight + 3, drawWidth, barHeight << 1, false);
      textRenderer.drawText(graphics, rightCaption, screenWidth - 2 - (drawWidth >> 1), screenHeight - textRenderer.fontHeight(), 1);
    }
    // Restores the caller's font so the labels do not change how the rest of the screen is drawn.
    if (previousFont != textRenderer.currentFont)
    {
      textRenderer.setFont(previousFont);
    }
  }

  /**
   * Same tab as drawSoftKeyLabels but centred, with its own width cache; drawBoard uses it while a
   * piece is selected.
   */
  private static void drawCenterLabel(Graphics graphics, String caption)
  {
    int previousFont = textRenderer.currentFont;
    textRenderer.setFont(1);
    int barHeight = textRenderer.fontHeight() + 2;
    if (caption != null)
    {
      int drawWidth;
      if (!caption.equals(subtitle))
      {
        subtitle = caption;
        subtitleWidth = textRenderer.measureWidth(caption);
      }
      if (subtitleWidth < 0x1e)
      {
        drawWidth = 0x1e;
      }
      else
      {
        drawWidth = subtitleWidth;
      }
      drawWidth += 4;
      drawRoundedFrame(graphics, 16692745, 16768515, centerX - (drawWidth >> 1), screenHeight - barHeight + 3, drawWidth, barHeight << 1, false);
      textRenderer.drawText(graphics, caption, centerX, screenHeight - textRenderer.fontHeight(), 1);
    }
    if (previousFont != textRenderer.currentFont)
    {
      textRenderer.setFont(previousFont);
    }
  }

  /**
   * Runs each frame in state 0. Keys read here go straight to consumeKeys, so presses made during
   * loading do not carry into the next state.
   */
  private void updateLoading()
  {
    boolean done = Loader.update(nextState);
    // Applies the value queued by requestFont once loading runs.
    consumeKeys(readFilteredKeys());
    if (fontChangePending)
    {
      fontChangePending = false;
      textRenderer.setFont(pendingFont);
    }
    // Assigned directly, because changeState would route back into state 0.
    if (done)
    {
      state = nextState;
    }
  }
  
  /**
   * On partial repaints, only the progress bar area is repainted.
   */
  private static void drawLoading(Graphics graphics)
  {
    if (!needsRedraw)
    {
      graphics.setClip(3, 106, 122, 14);
    }
    // The Loader decides whether this frame draws at all.
    if (Loader.shouldDraw(nextState))
    {
      textRenderer.setFont(1);
      drawGradientBands(graphics, 13044757, 16770562, 6, screenHeight / 15);
      if (logoImage != null)
      {
        drawImageCentered(graphics, logoImage, 0, 0, screenWidth, 0x58);
      }
      else
      {
        // Without a logo, the Loader's splash image is loaded on demand; a failed load leaves it
        // null, and drawImageCentered then draws its placeholder.
        if (Loader.splash == null)
        {
          try
          {
            Loader.splash = loadImage("/logo.png");
          }
          catch (Exception ignored) {}
        }
        drawImageCentered(graphics, Loader.splash, 0, 0, screenWidth, screenHeight);
      }
      textRenderer.drawText(graphics, textBundle.getString(8), screenWidth >> 1, 0x58, 1);
      graphics.setColor(0xffffff);
      graphics.fillRect(3, 106, 122, 14);
      graphics.setColor(4984857);
      graphics.fillRect(5, 108, 0x76, 0xa);
      graphics.setColor(14360634);
      // The clip limits the bar fill to the loaded share: progress 50 gives 50 * 118 / 100 = 59
      // px. The fills after it stay inside that clip.
      graphics.setClip(5, 108, Loader.progress() * 0x76 / 100, 0xa);
      graphics.fillRect(5, 108, 0x76, 0xa);
      graphics.setColor(16552343);
      graphics.fillRect(5, 110, 0x76, 6);
      graphics.setColor(16777215);
      graphics.fillRect(5, 112, 0x76, 2);
    }
    needsRedraw = false;
  }

  /**
   * SPLASH_DELAY is 1000 ms. Settings are loaded once at 500 ms, which may set
   * languageIndex, and the text bundle is chosen at 1000 ms.
   */
  private static void updateSplash()
  {
    if (splashPending && System.currentTimeMillis() - stateStartTime >= SPLASH_DELAY >> 1)
    {
      persistSettings(false);
      splashPending = false;
    }
    if (System.currentTimeMillis() - stateStartTime >= SPLASH_DELAY)
    {
      // If no language was saved and there is a choice, load the first bundle for the menu texts
      // and ask. Otherwise go straight to the sound prompt with the saved or default language.
      if (languageIndex == -1 && languageMap.length > 1)
      {
        languageIndex = 0;
        textBundle = new TextBundle("/" + languageCode() + "_main.txt");
        changeState(2, true);
        return;
      }
      else if (languageIndex == -1)
      {
        languageIndex = 0;
      }
      textBundle = new TextBundle("/" + languageCode() + "_main.txt");
      changeState(3, true);
    }
  }

  /**
   * Draws only once after each state change, because needsRedraw is cleared at the end.
   */
  private static void drawSplash(Graphics graphics)
  {
    if (!needsRedraw)
    {
      return;
    }
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    drawImageCentered(graphics, backgroundImage, 0, 0, screenWidth, screenHeight);
    
    needsRedraw = false;
  }

  /**
   * The first frame only builds the dialog. There are 3 pages for languageIndex 6 and 2 for all
   * others. The last page, index 2, is drawn by drawControlsPage instead of the dialog.
   */
  private void updatePages()
  {
    textRenderer.setFont(1);
    if (dialog == null)
    {
      if (languageIndex == 6)
      {
        pageCount = 3;
      }
      else
      {
        pageCount = 2;
      }
      dialog = new Dialog(textRenderer, 10, 20, screenWidth - twice(10), 0x53, 3, 1, false, false);
      cursor = 0;
      return;
    }
    // Fills the dialog when it asks for text: pages 0 and 1 use strings 50 and 51. Page 2 has no
    // dialog text because drawControlsPage draws it.
    if (dialog.needsText())
    {
      switch (cursor)
      {
        case 0:
          dialog.setText(getText(50), false);
          break;
        case 1:
          dialog.setText(getText(51), false);
          break;
      }
    }
    // Uses readKeys rather than readFilteredKeys. Scroll keys go to the dialog and any other keys
    // to consumeKeys.
    int keys = readKeys();
    if ((keys & 0x1002) > 0)
    {
      dialog.handleKey(1);
      needsRedraw = true;
    }
    else if ((keys & 0x2080) > 0)
    {
      dialog.handleKey(0);
      needsRedraw = true;
    }
    else
    {
      consumeKeys(keys);
    }
    // Left and right (code ±3 or the 4 key, code ±4 or the 6 key) turn pages with wraparound; for
    // example, left from page 0 goes to page pageCount - 1. clearText makes the dialog ask for the
    // new page's text on the next frame.
    if ((keys & 0x408) > 0)
    {
      cursor--;
      if (cursor < 0)
      {
        cursor = pageCount - 1;
      }
      
      dialog.clearText();
      
      needsRedraw = true;
      return;
    }
    else if ((keys & 0x820) > 0)
    {
      cursor++;
      if (cursor >= pageCount)
      {
        cursor = 0;
      }
      
      dialog.clearText();
      
      needsRedraw = true;
      return;
    }
    else if ((keys & 0x10000) > 0)
    {
      // Code ±7 returns to the menu screen.
      changeState(5, true);
    }
  }

  private void drawPages(Graphics graphics)
  {
    // Nothing is drawn while dialog text is loading, except on the page drawn by drawControlsPage.
    if (cursor != 2 && (dialog == null || dialog.needsText()))
    {
      return;
    }
    
    if (needsRedraw)
    {
      drawGradientBands(graphics, 13044757, 16770562, 6, screenHeight / 15);
    }
    
    // Page counter box reading, for example, 2/3, with an arrow on each side that moves apart and
    // together with shakeOffset.
    drawFramedRect(graphics, 175382, 3210312, centerX - 30, 5, 60, textRenderer.fontHeight(), false);
    // Transforms 6 and 5 are the Sprite rotations by 270 and 90 degrees, so the same arrow image
    // is rotated in opposite directions.
    drawImageRegion(graphics, navArrowImage, centerX - 17 - navArrowImage.getWidth() - shakeOffset, 8, 6, 0);
    drawImageRegion(graphics, navArrowImage, centerX + 17 + shakeOffset, 8, 5, 0);
    String pageText = (cursor + 1) + "/" + pageCount;  
    textRenderer.drawText(graphics, pageText, centerX, 5, 1);
    textRenderer.setFont(1);
    
    if (needsRedraw)
    {
      if (cursor != 2)
      {
        dialog.draw(graphics);
      }
      else
      {
        drawControlsPage(graphics);
      }
      drawSoftKeyLabels(graphics, null, textBundle.getString(14));
    }
    needsRedraw = false;
    // The shake advances once per drawn frame here.
    updateShake();
  }
  
  /**
   * Four bullet rows, each using the same bullet image with a different Sprite transform code
   * (rotated 270, rotated 90, mirrored, rotated 180) and followed by its text. Rows are spaced by
   * the bullet height plus 10, and a wrapped note follows below. The first two bullets sit at x 27
   * and the last two at 23.
   */
  private void drawControlsPage(Graphics graphics)
  {
    int currentY = textRenderer.fontHeight() + 10;
    // text column starts right of the bullet image
    int textX = 25 + bulletImage.getWidth() + 5;

    currentY -= 5;
    drawImageRegion(graphics, bulletImage, 25 +2, currentY, 6, 0);
    textRenderer.drawText(graphics, getText(53), textX, currentY, 0);
    currentY += bulletImage.getHeight() + 10;

    drawImageRegion(graphics, bulletImage, 25 +2, currentY, 5, 0);
    textRenderer.drawText(graphics, getText(54), textX, currentY, 0);
    currentY += bulletImage.getHeight() + 10;

    drawImageRegion(graphics, bulletImage, 25 -2, currentY, 2, 0);
    textRenderer.drawText(graphics, getText(55), textX, currentY, 0);
    currentY += bulletImage.getHeight() + 10;

    drawImageRegion(graphics, bulletImage, 25 -2, currentY, 3, 0);
    textRenderer.drawText(graphics, getText(56), textX, currentY, 0);
    currentY += bulletImage.getHeight() + 10;
    textRenderer.drawWrapped(graphics, getText(57), centerX, currentY, 1, screenWidth - 10, 0);
  }

  /**
   * The first frame only opens language menu kind 0. Confirm (code ±5, code ±6 or the 5 key)
   * applies the choice and moves on to the sound prompt.
   */
  private void updateLanguageMenu()
  {
    if (menu.kind == -1)
    {
      menu.open(0);
      return;
    }
    int keys = readFilteredKeys();
    if ((keys & 0x1002) > 0)
    {
      menu.move(0);
      return;
    }
    if ((keys & 0x2080) > 0)
    {
      menu.move(1);
      return;
    }
    if ((keys & 0xc010) > 0)
    {
      applyLanguage();
      changeState(3, true);
    }
  }
  
  /**
   * Takes the highlighted item as the language, reloads the text bundle, relabels the open menu in
   * the new language and saves the settings at once.
   */
  private void applyLanguage()
  {
    languageIndex = menu.selected;
    textBundle = new TextBundle("/" + languageCode() + "_main.txt");
    menu.rebuildLabels();
    persistSettings(true);
  }

  private static void drawLanguageMenu(Graphics graphics)
  {
    if (menu.kind == -1)
    {
      return;
    }
    drawImage(graphics, headerImage, 0, 0, 0);
    menu.draw(graphics, centerX, 45, 1, 20, 0, 0, 1);
  }

  /**
   * The first frame opens popup 3, and later frames pass keys to it. Code ±6 turns music on and
   * queues the start sound, code ±7 turns it off; both go to the title screen.
   */
  private void updateSoundPrompt()
  {
    int keys = readFilteredKeys();
    if (popupType == -1)
    {
      showPopup(3);
    }
    else
    {
      handlePopupKey(keys);
    }
    if ((keys & 0x8000) > 0)
    {
      musicOn = true;
      changeState(4, true);
      playStartPending = true;
      return;
    }
    if ((keys & 0x10000) > 0)
    {
      musicOn = false;
      changeState(4, true);
    }
  }

  private void drawSoundPrompt(Graphics graphics)
  {
    if (!needsRedraw)
    {
      return;
    }
    drawImage(graphics, headerImage, 0, 0, 0);
    boolean popupDrawn = drawPopup(graphics);
    drawSoftKeyLabels(graphics, textBundle.getString(9), textBundle.getString(10));
    // Repaints every frame until drawPopup manages to draw, because its first calls load the image
    // and build the dialog without drawing.
    needsRedraw = !popupDrawn;
  }

  /**
   * Starts the queued sound once, on the first title frame. Code ±5 or the 5 key goes to the menu
   * screen.
   */
  private static void updateTitleScreen()
  {
    int keys = readFilteredKeys();
    if (playStartPending)
    {
      soundPlayer.play((byte) 0, false);
      playStartPending = false;
    }
    if ((keys & 0x4010) > 0)
    {
      changeState(5, true);
    }
  }
  
  /**
   * Header, then the logo at y 10 and the help image at y 40, both centred horizontally, with an
   * outlined line two font heights above the bottom.
   */
  private void drawTitleScreen(Graphics graphics)
  {
    drawImage(graphics, headerImage, 0, 0, 0);
    drawImageCenteredX(graphics, logoImage, 0, 10, screenWidth);
    drawImageCenteredX(graphics, helpImage, 0, 40, screenWidth);
    textRenderer.drawOutlined(graphics, getText(48) + " " + 5, centerX, screenHeight - twice(textRenderer.fontHeight()), 1);
  }
  
  /**
   * The first frame opens main menu kind 1 and puts the logo just above the screen. The logo then
   * slides down 4 px per frame and settles at 5: with a height of 20 it goes -20, -16, ... 4, 8,
   * then 5.
   */
  private void updateMenuScreen()
  {
    if (menu.kind == -1)
    {
      menu.open(1);
      if (logoImage != null)
      {
        logoY = -logoImage.getHeight();
      }
      return;
    }
    if (logoY < 5)
    {
      logoY += 4;
    }
    else
    {
      logoY = 5;
    }
    if (layoutDirty)
    {
      prepareBuilding();
    }
    // start theme music
    soundPlayer.play((byte) 0, true); 
    
    int keys = readFilteredKeys();
    // Up and down scroll an open popup; otherwise they move the menu highlight.
    if ((keys & 0x1002) > 0)
    {
      if (popupType != -1)
      {
        dialog.handleKey(1);
        return;
      }
      menu.move(0);
      return;
    }
    if ((keys & 0x2080) > 0)
    {
      if (popupType != -1)
      {
        dialog.handleKey(0);
        return;
      }
      menu.move(1);
      return;
    }
    if ((keys & 0xc010) > 0)
    {
      // With a popup open, confirm acts on the popup: 0 quits through state 6, 2 opens the
      // website, 4 erases progress, and the other types only use up the key.
      if (popupType != -1)
      {
        switch (popupType)
        {
          case 0:
            changeState(6, true);
            return;
          case 2:
            openWebsite();
            break;
          // Progress reset: every best score becomes -1 and is saved, and then only the first
          // level stays unlocked in memory.
          case 4:
          {
            resetPopup();
            bestMoves = new int[LevelData.levels.length];
            levelUnlocked = new int[LevelData.levels.length];
            int levelIndex = 0;
            while (levelIndex < bestMoves.length)
            {
              bestMoves[levelIndex] = -1;
              levelIndex++;
            }
            persistLevels(true);
            levelUnlocked = new int[LevelData.levels.length];
            levelUnlocked[0] = 1;
            return;
          }
          default:
            break;
        }
        return;
      }
      // Without a popup, confirm is handled by the open menu kind; kind 0 applies a language and
      // returns to the main menu.
      switch (menu.kind)
      {
        case 0:
          applyLanguage();
          menu.open(1);
          return;
        case 1:
          updateMainMenu();
          return;
        case 2:
          updateOptionsMenu();
          return;
        case 4:
          updateExtrasMenu();
          break;
      }
      return;
    }
    if ((keys & 0x10000) > 0)
    {
      // Back closes popups 0, 2 and 4. From popup 1 it also reopens the extras menu, and popup 3
      // ignores it.
      if (popupType != -1)
      {
        switch (popupType)
        {
          case 0:
          case 2:
          case 4:
            resetPopup();
            return;
          case 1:
            menu.open(4);
            resetPopup();
            return;
          case 3:
            break;
        }
        return;
      }
      handleBack();
    }
  }

  /**
   * Dispatches on the item id: 17 opens the level grid, 20 the options menu, 21 the extras menu,
   * and 22 asks to quit. Other ids do nothing.
   */
  private void updateMainMenu()
  {
    switch (menu.itemIds[menu.selected])
    {
      case 17:
        levelNumber = -1;
        changeState(9, true);
        return;
      case 20:
        menu.open(2);
        return;
      case 21:
        menu.open(4);
        return;
      case 22:
        showPopup(0);
        break;
    }
  }

  /**
   * Turning music off stops all sound. Turning it on plays sound 0 only when playPreview is set,
   * which the options menu does and the in-game menu does not. The labels are rebuilt to show the
   * new setting.
   */
  private static void toggleMusic(boolean playPreview)
  {
    if (musicOn)
    {
      musicOn = false;
      soundPlayer.stopAll();
    }
    else
    {
      musicOn = true;
      if (playPreview)
      {
        soundPlayer.play((byte) 0, true);
      }
    }
    menu.rebuildLabels();
  }
  
  /**
   * The 200 ms buzz fires only when vibration was just turned on, because vibrate checks the new
   * flag.
   */
  private static void toggleVibrate()
  {
    vibrateOn = !vibrateOn;
    if (vibrateOn)
    {
      vibrate(200);
    }
    menu.rebuildLabels();
  }

  /**
   * Item 40 toggles music, 41 opens the language menu, 42 toggles vibration, and 43 asks before
   * erasing progress.
   */
  private void updateOptionsMenu()
  {
    switch (menu.itemIds[menu.selected])
    {
      case 40:
        toggleMusic(true);
        return;
      case 41:
        menu.open(0);
        return;
      case 42:
        toggleVibrate();
        return;
      case 43:
        showPopup(4);
        break;
    }
  }

  /**
   * If platformRequest returns, the game ends through state 6. If it throws, the exception is
   * dropped and the popup stays open.
   */
  private static void openWebsite()
  {
    try
    {
      FirExit_MIDlet.firexitMidlet.platformRequest("http://wap.gamestore.example");
      changeState(6, true);
      return;
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Item 31 shows the help pages, 32 opens popup 1, and 33 opens the website popup.
   */
  private void updateExtrasMenu()
  {
    switch (menu.itemIds[menu.selected])
    {
      case 31:
        changeState(8, true);
        return;
      case 32:
        showPopup(1);
        return;
      case 33:
        showPopup(2);
        break;
    }
  }
  
  /**
   * Back from the language, options or extras menu returns to the main menu; back on the main menu
   * asks to quit.
   */
  private void handleBack()
  {
		switch (menu.kind)
		{
			case 0:
			case 2:
			case 4:
				menu.open(1);
				return;
			case 1:
				showPopup(0);
        break;
		}
	}
	
  /**
   * Fills the screen with horizontal bands whose colour moves from startColor toward endColor, and
   * returns the last band's colour. The first band uses twice percentStep and each next band adds
   * percentStep. With screenHeight 128 and a band of 128 / 15 = 8 there are 17 bands, so a step of
   * 6 runs from 12 to 108 percent. Values above 100 go past endColor and are clamped per channel
   * by blendColor.
   */
  private static int drawGradientBands(Graphics graphics, int startColor, int endColor, int percentStep, int bandHeight)
  {
    int t = percentStep;
    int c = 0;
    for (int y = 0; y * bandHeight < screenHeight + bandHeight; y++)
    {
      t += percentStep;
      c = blendColor(startColor, endColor, t);
      graphics.setColor(c);
      graphics.fillRect(0, y * bandHeight, screenWidth, bandHeight);
    }
    // The colour is left at 0 for the caller; drawBoard uses the returned colour to fill its
    // bottom bar.
    graphics.setColor(0);
    return c;
  }

  /**
   * Linear mix per channel, in percent. With a start channel of 200, an end channel of 100 and 30
   * percent, (200 * 70 + 100 * 30) / 100 = 170. A result below 0 becomes 255, and one above 255
   * becomes 255.
   */
  private static int blendColor(int startColor, int endColor, int percent)
  {
    int r1 = (startColor & 0xff0000) >> 16;
    int g1 = (startColor & 0xff00) >> 8;
    int b1 = startColor & 0xff;
    int r2 = (endColor & 0xff0000) >> 16;
    int g2 = (endColor & 0xff00) >> 8;
    int b2 = endColor & 0xff;
    int r = (r1 * (100 - percent) + r2 * percent) / 100;
    int g = (g1 * (100 - percent) + g2 * percent) / 100;
    int b = (b1 * (100 - percent) + b2 * percent) / 100;
    r = r < 0 ? 255 : r;
    g = g < 0 ? 255 : g;
    b = b < 0 ? 255 : b;
    return (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
  }
  
  /**
   * The background is painted only when no popup was drawn over it. Soft-key captions then depend
   * on the popup type, or on the menu kind when no popup is open.
   */
  private void drawMenuScreen(Graphics graphics)
  {
    if (menu.kind == -1)
    {
      return;
    }
    boolean needBackground = true;
    if (popupType != -1)
    {
      needBackground = !drawPopup(graphics);
    }
    if (needBackground)
    {
      drawGradientBands(graphics, 2379677, 11652607, 12, screenHeight / 15);
      drawBuilding(graphics, 5, 10);
    }
    if (popupType == 0 || popupType == 4)
    {
      drawSoftKeyLabels(graphics, textBundle.getString(9), textBundle.getString(10));
      return;
    }
    if (popupType == 2)
    {
      drawSoftKeyLabels(graphics, textBundle.getString(13), textBundle.getString(14));
      return;
    }
    if (menu.kind != 1)
    {
      drawSoftKeyLabels(graphics, null, textBundle.getString(14));
      return;
    }
    drawSoftKeyLabels(graphics, textBundle.getString(13), textBundle.getString(23));
  }

  /**
   * The first frame builds a preview board for levelNumber. Left and right step one level with
   * wraparound. Up jumps to the next multiple of 5: from 7 it adds 5 to reach 12, then steps back
   * to 10. Down subtracts 5 and rounds up to a multiple of 5: 12 becomes 7, then 10; results below
   * 1 become 1. Any change frees the board, so the next frame builds the new one.
   */
  private static void updateLevelGrid()
  {
    if (board == null)
    {
      createLevel(levelNumber);
      return;
    }
    boolean changed = false;
    int keys = readFilteredKeys();
    if ((keys & 0x408) > 0)
    {
      if (levelNumber > 1)
      {
        levelNumber--;
      }
      else
      {
        levelNumber = LevelData.levels.length;
      }
      changed = true;
    }
    else if ((keys & 0x820) > 0)
    {
      if (levelNumber < LevelData.levels.length)
      {
        levelNumber++;
      }
      else
      {
        levelNumber = 1;
      }
      changed = true;
    }
    else if ((keys & 0x1002) > 0)
    {
      if (levelNumber < LevelData.levels.length)
      {
        levelNumber += 5;
        while (levelNumber % 5 > 0)
        {
          levelNumber--;
        }
        if (levelNumber > LevelData.levels.length)
        {
          levelNumber = LevelData.levels.length;
        }
        changed = true;
      }
    }
    else if ((keys & 0x2080) > 0)
    {
      if (levelNumber > 1)
      {
        levelNumber -= 5;
        if (levelNumber < 1)
        {
          levelNumber = 1;
        }
        else
        {
          while (levelNumber % 5 > 0)
          {
            levelNumber++;
          }
        }
      }
      changed = true;
    }
    else if ((keys & 0xc010) > 0)
    {
      // Confirm opens the level only if it is unlocked; a locked level ignores it.
      if (levelUnlocked[levelNumber - 1] > 0)
      {
        changeState(7, true);
      }
    }
    else if ((keys & 0x10000) > 0)
    {
      changeState(5, true);
    }
    if (changed)
    {
      board.release();
      board = null;
      needsRedraw = true;
    }
  }
  
  /**
   * The preview uses 11 px cells, centred under a title. On partial repaints only the grid band,
   * including its border, is redrawn. Until the board exists, it shows the loading text.
   */
  private void drawLevelGrid(Graphics graphics)
  {
    int gridWidth = 11 * Board.columns();
    int gridHeight = 11 * Board.rows();
    int originX = centerX - half(gridWidth);
    int frameThickness = colorsActive.length;
    // Locked levels show a lock text over the grid and no confirm caption.
    boolean isActive = levelUnlocked[levelNumber - 1] > 0;
    if (!needsRedraw)
    {
      graphics.setClip(0, 20 - frameThickness, screenWidth, gridHeight + twice(frameThickness));
    }
    textRenderer.setFont(0);
    drawImage(graphics, headerImage, 0, 0, 0);
    textRenderer.drawText(graphics, getText(32) + " " + levelNumber, centerX, 2, 1);
    if (board == null)
    {
      textRenderer.drawText(graphics, textBundle.getString(8), centerX, 20 + half(gridHeight) - textRenderer.baseline(), 1);
      drawSoftKeyLabels(graphics, null, getText(14));
      return;
    }
    drawGridCells(graphics, originX, 20, gridWidth, gridHeight, 11, frameThickness);
    // Arrows appear only where another level exists in that direction.
    drawArrowPair(graphics, levelNumber > 1? pageArrowImage : null, levelNumber < LevelData.levels.length? pageArrowImage : null, centerX, 20 + half(gridHeight)  - half(pageArrowImage.getHeight()), gridWidth);
    if (!isActive)
    {
      textRenderer.drawText(graphics, textBundle.getString(36), centerX, 20 + half(gridHeight) - textRenderer.baseline(), 1);
    }
    textRenderer.setFont(1);
    textRenderer.drawWrapped(graphics, getText(34) + " " + board.par, centerX, 86, 1, screenWidth - 20, 0);
    if (board != null && board.bestMoves != -1)
    {
      textRenderer.setFont(0);
      textRenderer.drawText(graphics, getText(35) + " " + board.bestMoves, centerX, 96, 1);
    }
    drawSoftKeyLabels(graphics, isActive? getText(18) : null, getText(14));
    needsRedraw = false;
  }

  /**
   * The border colour shows the level's status: a locked level uses colorsIdle; an unlocked level
   * with no best above 0 uses colorsStandard; one solved in exactly board.par moves uses
   * colorsCorrect; and one solved otherwise uses colorsActive. Piece 0 keeps its own colour, while
   * the other pieces take one fixed colour on locked levels.
   */
  private static void drawGridCells(Graphics graphics, int left, int top, int cellWidth, int cellHeight, int cellSize, int outline)
  {
    int i;
    drawAnimatedBorder(graphics, left - outline, top - outline, cellWidth + twice(outline), cellHeight + twice(outline), (levelUnlocked[levelNumber - 1] > 0) ? ((bestMoves[levelNumber - 1] > 0) ? ((bestMoves[levelNumber - 1] == board.par)? colorsCorrect : colorsActive) : colorsStandard) : colorsIdle);
    i = left;
    while (i <= cellWidth + left)
    {
      graphics.drawLine(i, top, i, cellHeight + top);
      i += cellSize;
    }
    i = top;
    while (i <= cellHeight + top)
    {
      graphics.drawLine(left, i, cellWidth + left, i);
      i += cellSize;
    }
    int color;
    for (i = 0; i < board.pieceCount(); i++)
    {
      color = board.piece(i).color();
      if (i != 0)
      {
        color = levelUnlocked[levelNumber - 1] > 0? color : 15592941;
      }
      int[][] cells = board.piece(i).shape();
      int pieceWidth = cellSize;
      int pieceHeight = cellSize;
      int originX = cells[0][0];
      int originY = cells[0][1];
      // Flag bits 0x1 or 0x2 make a piece tall; any other flag makes it wide. Its length equals
      // its shape cell count.
      if ((board.piece(i).flags & 0x3) > 0)
      {
        pieceHeight = cellSize * cells.length;
      }
      else
      {
        pieceWidth = cellSize * cells.length;
      }
      // For flag 2 or 8 the first shape cell is the far end, so the origin steps back by the
      // length minus 1: a 3-cell piece with flag 2 whose first cell is on row 5 covers rows 3 to
      // 5.
      if ((board.piece(i).flags & 0x2) > 0)
      {
        originY -= cells.length - 1;
      }
      else if ((board.piece(i).flags & 0x8) > 0)
      {
        originX -= cells.length - 1;
      }
      drawRoundedFrame(graphics, 0, color, left + originX * cellSize + 1, top + originY * cellSize + 1, pieceWidth - 1, pieceHeight - 1, false);
    }
  }

  /**
   * Keys are read even during the transition, so presses made then are dropped. Code ±7 opens or
   * closes the in-game menu, but only while no piece is selected; closing restores the font and
   * style, and opening highlights the first item.
   */
  private void updatePlay()
  {
    int keys = readFilteredKeys();
    if (transitionActive)
    {
      return;
    }
    if ((keys & 0x10000) > 0 && selectedPiece == -1)
    {
      gameMenuVisible = !gameMenuVisible;
      needsRedraw = true;
      if (!gameMenuVisible)
      {
        textRenderer.resetFont();
        textRenderer.setStyle(0);
      }
      else
      {
        menu.selected = 0;
      }
    }
    if (gameMenuVisible)
    {
      updateGameMenu(keys);
      return;
    }
    moveCursor(keys);
  }

  /**
   * With no selection, directions move the cursor with wraparound, and confirm selects the piece
   * under it, if any. With a selection, a running slide animation advances first; then directions
   * ask the board to move the piece, and the cursor follows only when tryMove succeeds.
   */
  private static void moveCursor(int keys)
  {
    if (selectedPiece == -1)
    {
      highlightRect = null;
      if ((keys & 0x1002) > 0)
      {
        cursorPos[1]--;
        if (cursorPos[1] < 0)
        {
          cursorPos[1] = Board.size[1] - 1;
          return;
        }
      }
      else if ((keys & 0x2080) > 0)
      {
        cursorPos[1]++;
        if (cursorPos[1] >= Board.size[1])
        {
          cursorPos[1] = 0;
          return;
        }
      }
      else if ((keys & 0x408) > 0)
      {
        cursorPos[0]--;
        if (cursorPos[0] < 0)
        {
          cursorPos[0] = Board.size[0] - 1;
          return;
        }
      }
      else if ((keys & 0x820) > 0)
      {
        cursorPos[0]++;
        if (cursorPos[0] >= Board.size[0])
        {
          cursorPos[0] = 0;
          return;
        }
      }
      else if ((keys & 0xc010) > 0 && board.cellAt(cursorPos[0], cursorPos[1]) != -1)
      {
        selectedPiece = board.cellAt(cursorPos[0], cursorPos[1]);
        return;
      }
    }
    else
    {
      // Slide animation: the dragged piece's offset moves toward 0 by 1 plus half its size, one
      // axis at a time. From 16 it goes 7, 3, 1, 0; from -16 it goes -7, -2, 0. When both axes are
      // 0, the drag ends.
      if (PieceSprites.draggingIndex != -1)
      {
        // During the exit, the piece rises 4 px per frame. From startExit's -4 it reaches -16
        // after three frames, and then sound 2 plays once.
        if (exiting)
        {
          if (abs(PieceSprites.dragOffset[1]) < 16)
          {
            PieceSprites.dragOffset[1] -= 4;
          }
          else if (!exitSoundPlayed)
          {
            soundPlayer.play((byte)2, false);
            exitSoundPlayed = true;
          }
        }
        else if (PieceSprites.dragOffset[0] > 0)
        {
          PieceSprites.dragOffset[0] -= 1 + abs(PieceSprites.dragOffset[0] >> 1);
        }
        else if (PieceSprites.dragOffset[0] < 0)
        {
          PieceSprites.dragOffset[0] += 1 + abs(PieceSprites.dragOffset[0] >> 1);
        }
        else if (PieceSprites.dragOffset[1] > 0)
        {
          PieceSprites.dragOffset[1] -= 1 + abs(PieceSprites.dragOffset[1] >> 1);
        }
        else if (PieceSprites.dragOffset[1] < 0)
        {
          PieceSprites.dragOffset[1] += 1 + abs(PieceSprites.dragOffset[1] >> 1);
        }
        else if (PieceSprites.dragOffset[0] == 0 && PieceSprites.dragOffset[1] == 0)
        {
          PieceSprites.draggingIndex = -1;
        }
      }
      if (!exiting)
      {
        // Direction numbers 0 to 3 pair with row up, row down, column left and column right, as
        // the cursor update after a successful move shows.
        if ((keys & 0x1002) > 0)
        {
          if (board.tryMove(selectedPiece, 0))
          {
            cursorPos[1]--;
            return;
          }
        }
        else if ((keys & 0x2080) > 0)
        {
          if (board.tryMove(selectedPiece, 1))
          {
            cursorPos[1]++;
            return;
          }
        }
        else if ((keys & 0x408) > 0)
        {
          if (board.tryMove(selectedPiece, 2))
          {
            cursorPos[0]--;
            return;
          }
        }
        else if ((keys & 0x820) > 0)
        {
          if (board.tryMove(selectedPiece, 3))
          {
            cursorPos[0]++;
            return;
          }
        }
        else if ((keys & 0xc010) > 0 && PieceSprites.draggingIndex == -1)
        {
          // Confirm drops the selection, but not while a slide is still animating.
          selectedPiece = -1;
          highlightRect = null;
        }
      }
    }
  }

  /**
   * Up and down move the highlight. On confirm, 40 toggles music without a preview, 42 toggles
   * vibration, 50 restarts the level, 51 returns to the level grid, and 52 returns to the main
   * menu.
   */
  private void updateGameMenu(int keys)
  {
    if ((keys & 0x1002) > 0)
    {
      menu.move(0);
      needsRedraw = true;
      return;
    }
    if ((keys & 0x2080) > 0)
    {
      menu.move(1);
      needsRedraw = true;
      return;
    }
    if ((keys & 0xc010) > 0)
    {
      switch (menu.itemIds[menu.selected])
      {
        case 40:
          toggleMusic(false);
          return;
        case 42:
          toggleVibrate();
          return;
        case 50:
          startLevel();
          return;
        case 51:
          changeState(9, true);
          return;
        case 52:
          changeState(5, true);
          break;
      }
    }
  }
  
  /**
   * Board cells are 16 px, and the board sits 10 px from the top. On partial repaints the first
   * clip limits the gradient to the top 6 px, and drawBoardTiles narrows the clip further for the
   * rest.
   */
  private void drawBoard(Graphics graphics)
  {
    if (levelDataDirty || selectionRect == null)
    {
      selectionRect = new int[4];
      highlightRect = new int[4];
      levelDataDirty = false;
    }
    int boardWidth = 16 * Board.columns();
    int boardHeight = 16 * Board.rows();
    int originX = centerX - half(boardWidth);
    int menuTop = 10;
    graphics.setClip(0, 0, screenWidth, needsRedraw? screenHeight : 6);
    // The returned colour is the last band's, reused below to fill the bottom bar.
    int menuBackground = drawGradientBands(graphics, 16762629, 59403, 5, screenHeight / 15);
    drawBoardTiles(graphics, originX, menuTop, boardWidth, boardHeight, 16, 3);
    if (transitionActive)
    {
      needsRedraw = false;
      return;
    }
    graphics.setClip(0, 0, screenWidth, needsRedraw? screenHeight : 6);
    // Centre x of the exit piece's column, used as the sweep's apex.
    int exitX = originX + board.piece(0).position[0] * 16 + half(16);
    if (exiting)
    {
      drawSweepTriangles(graphics, exitX, 0);
    }
    drawMoves(graphics);
    int menuHeight = textRenderer.fontHeight() + 2 - 3;
    graphics.setColor(menuBackground);
    if (!needsRedraw)
    {
      graphics.setClip(0, screenHeight - menuHeight, screenWidth, menuHeight);
    }
    graphics.fillRect(0, screenHeight - menuHeight, screenWidth, menuHeight);
    // Captions: while no piece is selected, the left one offers to select when the cursor is on a
    // piece, and the right one toggles the in-game menu. With a selection, only a centre caption
    // is shown, and none during the exit.
    if (!exiting)
    {
      if (selectedPiece == -1)
      {
        String topLabel = null;
        if (board.cellAt(cursorPos[0], cursorPos[1])!= -1 && selectedPiece == -1)
        {
          topLabel = getText(41);
        }
        String bottomLabel = gameMenuVisible ? getText(17) : getText(12);
        drawSoftKeyLabels(graphics, topLabel, bottomLabel);
      }
      else
      {
        drawCenterLabel(graphics, getText(40));
      }
    }
    needsRedraw = false;
  }
  
  /**
   * A full repaint paints the background. A partial repaint first covers the row at last frame's
   * menuBottomY with a filled, outlined strip, so the old highlight is erased before menu.draw
   * draws the new one.
   */
  private void drawGameMenu(Graphics graphics)
  {
    if (needsRedraw)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    if (needsRedraw)
    {
      drawGradientBands(graphics, 13044757, 16770562, 6, screenHeight / 15);
    }
    if (!needsRedraw)
    {
      graphics.setClip(0, menuBottomY - 1, screenWidth, textRenderer.fontHeight() + twice(1));
      graphics.setColor(4157614);
      graphics.fillRect(0, menuBottomY - 1, screenWidth, textRenderer.fontHeight() + twice(1));
      graphics.setColor(0);
      graphics.drawRect(-1, menuBottomY - 1, screenWidth + 2, textRenderer.fontHeight() + twice(1) - 1);
    }
    menuBottomY = menu.draw(graphics, centerX, 10, 1, 23, -1, 1, 1);
    drawSoftKeyLabels(graphics, null, getText(17));
    needsRedraw = false;
  }

  /**
   * Banner sequence started by startLevel, with transitionX at screenWidth. On that first frame
   * the pause timer starts, the band becomes 50 high and sound 3 plays. The caption then moves 15
   * px per frame to the centre (128, 113, 98, 83, 68, then clamped to 64). It waits there until
   * 1500 ms after the first frame, then leaves to the left at 5 px and then 15 px per frame. Once
   * x is below -32, the band shrinks 10 px per frame and ends at height 0.
   */
  private void drawTransition(Graphics graphics)
  {
    if (!transitionActive)
    {
      return;
    }
    // -centerX >> 1 parses as (-centerX) >> 1, which is -32.
    if (transitionX < -centerX >> 1)
    {
      if (transitionHeight <= 0)
      {
        transitionActive = false;
        needsRedraw = true;
        return;
      }
      else
      {
        transitionHeight -= 10;
        needsRedraw = true;
      }
    }
    if (transitionX == screenWidth)
    {
      scrollPauseStart = System.currentTimeMillis();
      transitionHeight = 50;
      soundPlayer.play((byte) 3, false);
    }
    if (transitionX > centerX)
    {
      transitionX -= 15;
      if (transitionX < centerX)
      {
        transitionX = centerX;
      }
    }
    else if (transitionX == centerX)
    {
      if (System.currentTimeMillis() - scrollPauseStart > 1500)
      {
        transitionX -= 5;
      }
    }
    else
    {
      transitionX -= 15;
    }
    // Three nested stripes, inset 0, 2 and 8 px from the band edges; the inner ones disappear once
    // the band is 4 or 16 px high or less.
    int bandY = centerY - half(transitionHeight);
    graphics.setClip(0, bandY, screenWidth, transitionHeight);
    graphics.setColor(16777215);
    graphics.fillRect(0, bandY, screenWidth, transitionHeight);
    graphics.setColor(10878976);
    if (transitionHeight > 4)
    {
      graphics.fillRect(0, bandY + 2, screenWidth, transitionHeight - 4);
    }
    graphics.setColor(16711680);
    if(transitionHeight > 16)
    {
      graphics.fillRect(0, bandY + 8, screenWidth, transitionHeight - 16);
    }
    // The caption shows only at full height.
    if (transitionHeight == 50)
    {
      textRenderer.drawText(graphics, getText(47), transitionX, bandY + half(50)  - textRenderer.fontHeight(), 1);
    }
  }

  /**
   * The counter box uses one colour while moves stay within par and another once they go above it.
   */
  private void drawMoves(Graphics graphics)
  {
    graphics.setClip(2, 104, 90, textRenderer.fontHeight() - 3);
    graphics.setColor(moves <= board.par? 7962344 : 16711680);
    graphics.fillRect(2, 104, 90, textRenderer.fontHeight() - 3);
    textRenderer.drawText(graphics, getText(44) + " " + moves, 2 + half(90), 101, 1);
  }

  /**
   * Clips to the union of the two rectangles; when neither is valid, the clip is left as it is.
   */
  private static void applyClip(Graphics graphics)
  {
    int[] unionRect;
    if ((unionRect = unionRect()) == null)
    {
      return;
    }
    graphics.setClip(unionRect[0], unionRect[1], unionRect[2], unionRect[3]);
  }
  
  /**
   * The first frame does the one-time completion work: it plays sound 1 and unlocks the next level
   * if that level was locked. levelNumber is 1-based, so levelUnlocked[levelNumber] is the next
   * level. Completing the last level for the first time marks the game as finished; this check
   * runs before confirm stores the new best, which would replace the -1.
   */
  private static void updateLevelResult()
  {
    if (levelCompletePending)
    {
      soundPlayer.play((byte) 1, false);
      levelCompletePending = false;
      if (levelNumber < levelUnlocked.length && levelUnlocked[levelNumber] == 0)
      {
        newLevelUnlocked = true;
        levelUnlocked[levelNumber] = 1;
      }
      else if (levelNumber == LevelData.levels.length && bestMoves[levelNumber - 1] == -1)
      {
        allLevelsDone = true;
      }
    }
    int keys = readFilteredKeys();
    if (endingShown)
    {
      if ((keys & 0xc010) > 0)
      {
        changeState(5, true);
        return;
      }
    }
    else
    {
      if ((keys & 0xc010) > 0)
      {
        // Stores the move count when this is the first solve or uses fewer moves than before.
        if (bestMoves[levelNumber - 1] == -1 || moves < bestMoves[levelNumber - 1])
        {
          bestMoves[levelNumber - 1] = moves;
        }
        // Progress is written to the store here only when a new level opened.
        if (newLevelUnlocked)
        {
          persistLevels(true);
        }
        // Finishing the game stays in this state and switches to the ending: the header is
        // dropped, the logo is loaded, and the next confirm goes to the main menu.
        if (allLevelsDone)
        {
          allLevelsDone = false;
          endingShown = true;
          headerImage = null;
          textRenderer.setStyle(0);
          System.gc();
          logoImage = loadImage("/logo.png");
          return;
        }
        changeState(9, true);
      }
    }
  }

  /**
   * Result screen: the moves at the top, the header image inside an animated border, and the
   * unlock message when a level opened. Ending: the logo slides down 5 px per frame until it
   * reaches 10, and only then are the three ending lines and the caption drawn.
   */
  private void drawLevelResult(Graphics graphics)
  {
    if (!endingShown)
    {
      graphics.setColor(2950018);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      int borderWidth = colorsCorrect.length;
      drawAnimatedBorder(graphics, 0 - borderWidth, 35 - borderWidth, screenWidth + twice(borderWidth), headerImage.getHeight() + twice(borderWidth) - 1, colorsCorrect);
      graphics.setClip(0, 35, screenWidth, headerImage.getHeight());
      drawGradientBands(graphics, 2379677, 11652607, 12, screenHeight / 15);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawImageCenteredX(graphics, headerImage, 0, 35, screenWidth);
      textRenderer.setFont(0);
      textRenderer.drawText(graphics, getText(44) + " " + moves, centerX, 2, 1);
      if (newLevelUnlocked)
      {
        textRenderer.setFont(1);
        textRenderer.drawWrapped(graphics, getText(32) + " " + (levelNumber + 1) + " " + getText(49), centerX, 2 +  textRenderer.fontHeight(), 1, screenWidth - 4, 0);
      }
      drawSoftKeyLabels(graphics, getText(17), null);
      return;
    }
    textRenderer.setFont(1);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (logoY < 10)
    {
      logoY += 5;
    }
    else
    {
      textRenderer.drawText(graphics, getText(42), centerX, 50, 1);
      int yPos = 50 + textRenderer.fontHeight();
      textRenderer.drawText(graphics, getText(45), centerX, yPos, 1);
      yPos += textRenderer.fontHeight();
      textRenderer.drawText(graphics, getText(46), centerX, yPos, 1);
      drawSoftKeyLabels(graphics, getText(17), null);
    }
    drawImageCenteredX(graphics, logoImage, 0, logoY, screenWidth);
  }

  /**
   * A rectangle counts as valid only when it is non-null and has exactly four entries.
   */
  private static boolean isRect(int[] rect)
  {
    if (rect == null || rect.length != 4)
    {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the bounding box of both rectangles, or whichever one is valid on its own. Example: a
   * selection of (10, 10, 16, 16) and a highlight of (26, 10, 18, 16) give x 10, y 10, width 44 -
   * 10 = 34, and height 16.
   */
  private static int[] unionRect()
  {
    boolean highlightValid = isRect(highlightRect);
    boolean selectionValid = isRect(selectionRect);
    if (highlightValid && !selectionValid)
    {
      return highlightRect;
    }
    if (!highlightValid && selectionValid)
    {
      return selectionRect;
    }
    if (!highlightValid && !selectionValid)
    {
      return null;
    }
    int[] union = new int[4];
    union[0] = selectionRect[0] < highlightRect[0]? selectionRect[0] : highlightRect[0];
    union[1] = selectionRect[1] < highlightRect[1]? selectionRect[1] : highlightRect[1];
    union[2] = selectionRect[0] + selectionRect[2] > highlightRect[0] + highlightRect[2]? selectionRect[0] + selectionRect[2] : highlightRect[0] + highlightRect[2];
    union[2] -= union[0];
    union[3] = selectionRect[1] + selectionRect[3] > highlightRect[1] + highlightRect[3]? selectionRect[1] + selectionRect[3] : highlightRect[1] + highlightRect[3];
    union[3] -= union[1];
    return union;
  }
  
  /**
   * Copies selectionRect, which must already exist, and widens it toward the drag: a positive x
   * offset adds 18 to the width, a negative one moves x left by 16, and y behaves the same way.
   * Only the first non-zero case in that order is applied.
   */
  public static void updateHighlightRect()
  {
    highlightRect = new int[4];
    highlightRect[0] = selectionRect[0];
    highlightRect[1] = selectionRect[1];
    highlightRect[2] = selectionRect[2];
    highlightRect[3] = selectionRect[3]; 
    if (PieceSprites.dragOffset[0] > 0)
    {
      highlightRect[2] += 0x12;
    }
    else if (PieceSprites.dragOffset[0] < 0)
    {
      highlightRect[0] -= 0x10;
    }
    else if (PieceSprites.dragOffset[1] > 0)
    {
      highlightRect[3] += 0x12;
    }
    else if (PieceSprites.dragOffset[1] < 0)
    {
      highlightRect[1] -= 0x10;
    }
  }
  
  /**
   * Starts the exit sequence. exiting makes drawBoard run the sweep, which leads to the result
   * state. The selection rect is stretched to the top of the screen so the rising piece gets
   * repainted.
   */
  public static void startExit()
  {
    PieceSprites.dragOffset[1] = -4;
    PieceSprites.draggingIndex = 0;
    exiting = true;
    // The exit step counts as one move.
    moves++;
    selectionRect[3] += 32;
    selectionRect[1] = 0;
    highlightRect = null;
  }

  /**
   * Picks the first level whose bestMoves is -1, as a 1-based number, or level 1 when all levels
   * are solved. If the unlock state is missing, the records are loaded first.
   */
  public static void selectFirstUnsolved()
  {
    levelNumber = -1;
    if (levelUnlocked == null)
    {
      refreshUnlocks();
    }
    for (int i = 0; i < levelUnlocked.length; i++)
    {
      if (bestMoves[i] == -1)
      {
        levelNumber = i + 1;
        return;
      }
    }
    levelNumber = 1;
  }

  /**
   * On the first call bestMoves is null, so the records are loaded; later calls save the current
   * array instead. Level 1 is always open, as is each level with a best above 0 and the level
   * after it. Example: bests of 5, -1, 7 open levels 1, 2, 3 and 4.
   */
  public static void refreshUnlocks()
  {
    if (bestMoves == null)
    {
      persistLevels(false);
    }
    else
    {
      persistLevels(true);
    }
    if (levelUnlocked == null)
    {
      levelUnlocked = new int[LevelData.levels.length];
    }
    levelUnlocked[0] = 1;
    int i = 0;
    while (i < LevelData.levels.length)
    {
      if (bestMoves[i] > 0)
      {
        levelUnlocked[i] = 1;
        if (i + 1 < LevelData.levels.length)
        {
          levelUnlocked[i + 1] = 1;
        }
      }
      i++;
    }
  }

  /**
   * Rebuilds the board for levelNumber, resets its pieces and the play flags, and starts the
   * banner from the right edge; levelDataDirty makes drawBoard allocate new rectangles.
   */
  public static void startLevel()
  {
    createLevel(levelNumber);
    for (int i = 0; i < board.pieceCount(); i++)
    {
      board.piece(i).reset();
    }
    gameMenuVisible = false;
    exiting = false;
    exitSoundPlayed = false;
    cursorPos = new int[2];
    levelDataDirty = true;
    selectedPiece = -1;
    moves = 0;
    transitionActive = true;
    transitionX = screenWidth;
    needsRedraw = true;
  }
  
  private static String getText(int index)
  {
    return textBundle.getString(index);
  }

  /**
   * A null image draws a 20 px placeholder square instead, so a missing resource shows on screen
   * without failing the draw. transform takes the Sprite transform codes that drawRegion uses.
   */
  private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int transform, int anchor)
  {
    if (image == null)
    {
      drawPlaceholder(graphics, x, y);
      return;
    }
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }

  public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor)
  {
    if (image == null)
    {
      drawPlaceholder(graphics, x, y);
      return;
    }
    drawImageRegion(graphics, image, x, y, 0, anchor);
  }

  /**
   * Centres the image within the box: an image 40 wide in a 128 box lands at x + 64 - 20 = x + 44.
   */
  private static void drawImageCentered(Graphics graphics, Image image, int x, int y, int width, int height)
  {
    if (image == null)
    {
      drawPlaceholder(graphics, x, y);
    }
    else
    {
      drawImage(graphics, image, x + (half(width) - half(image.getWidth())), y + (half(height) - half(image.getHeight())), 0);
    }
  }

  private static void drawImageCenteredX(Graphics graphics, Image image, int x, int y, int width)
  {
    if (image == null)
    {
      drawPlaceholder(graphics, x, y);
      return;
    }
    drawImage(graphics, image, x + (half(width) - half(image.getWidth())), y, 0);
  }

  private static void drawPlaceholder(Graphics graphics, int x, int y)
  {
    graphics.setColor(0xff0000);
    graphics.fillRect(x, y, 0x14, 0x14);
  }

  /**
   * The outer colour fills the rectangle and the inner colour is inset 1 px, leaving a 1 px rim;
   * the optional shadow is offset 2 px down and to the right.
   */
  private static void drawFramedRect(Graphics graphics, int outerColor, int innerColor, int x, int y, int width, int height, boolean shadow)
  {
    if (shadow)
    {
      graphics.setColor(7240587);
      graphics.fillRect(x + 2, y + 2, width, height);
    }
    graphics.setColor(outerColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(innerColor);
    graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
  }

  /**
   * The outer shape grows 1 px and the inner shape shrinks 1 px on every side, so the rim is 2 px
   * wide; the corners use 15 px arcs.
   */
  private static void drawRoundedFrame(Graphics graphics, int outerColor, int innerColor, int x, int y, int width, int height, boolean shadow)
  {
    if (shadow)
    {
      graphics.setColor(3684408);
      graphics.fillRoundRect(x + 2, y + 2, width, height, 0xf, 0xf);
    }
    graphics.setColor(outerColor);
    graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 0xf, 0xf);
    graphics.setColor(innerColor);
    graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 0xf, 0xf);
  }

  /**
   * Draws one 1 px ring per colour, stepping inward. Within a call, waveFrame advances once per
   * ring and so ends where it began; the only net change is the extra step every 100 ms, which
   * makes the colours rotate across the rings over time. Example with three colours and waveFrame
   * 0: the rings use colours 1, 2 and 0.
   */
  private static void drawAnimatedBorder(Graphics graphics, int x, int y, int width, int height, int[] colors)
  {
    if (System.currentTimeMillis() - stateStartTime > 100)
    {
      stateStartTime = System.currentTimeMillis();
      waveFrame++;
      if (waveFrame >= colors.length)
      {
        waveFrame = 0;
      }
    }
    for (int step = 0; step < colors.length; step++)
    {
      waveFrame++;
      if (waveFrame >= colors.length)
      {
        waveFrame = 0;
      }
      if(colors[waveFrame] == -1)
      {
        continue;
      }
      graphics.setColor(colors[waveFrame]);
      graphics.drawRect(x + step, y + step, width - (step << 1), height - (step << 1));
    }
  }

  /**
   * Triangle wave between -shakeAmplitude and +shakeAmplitude. With amplitude 3, successive calls
   * give 1, 2, 3, 3, 2, 1, 0, -1, -2, -3, -3, -2, and so on; each turn costs one call with no
   * change. Several draw paths call it in the same frame, which speeds the wobble there.
   */
  public static void updateShake()
  {
    if (shakeRising)
    {
      if (shakeOffset < shakeAmplitude)
      {
        shakeOffset++;
        return;
      }
      shakeRising = false;
      return;
    }
    if (shakeOffset > -shakeAmplitude)
    {
      shakeOffset--;
      return;
    }
    shakeRising = true;
  }
  
  /**
   * The left arrow sits outside the left edge of width, and the right arrow outside the right
   * edge, mirrored with transform 2; shakeOffset moves them apart and together.
   */
  private static void drawArrowPair(Graphics graphics, Image left, Image right, int centerX, int y, int width)
  {
    updateShake();
    if(left != null)
    {
      drawImage(graphics, left, centerX - half(width) - left.getWidth() - shakeOffset - 1, y, 0);
    }
    if(right != null)
    {
    drawImageRegion(graphics, right, centerX + half(width) + shakeOffset, y, 2, 0);
    }
  }

	/**
	 * Returns null when the resource cannot be read; the draw helpers then show their placeholder.
	 */
	public static Image loadImage(String path)
	{
			try
			{
				return Image.createImage(path);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
	}

  /**
   * Called after each press. If an earlier press is still buffered and the new presses include a
   * directional bit (0x408, 0x1002, 0x820 or 0x2080), the earlier press moves to pendingKeys;
   * otherwise pendingKeys is cleared. The new presses then become the buffer, and the repeat timer
   * restarts when nothing is pending.
   */
  private static synchronized void updateKeyBuffer()
  {
    if (bufferedKeys != 0 && ((pressedKeys & 0x408) > 0 || (pressedKeys & 0x1002) > 0 || (pressedKeys & 0x820) > 0 || (pressedKeys & 0x2080) > 0))
    {
      pendingKeys = bufferedKeys;
    }
    else
    {
      pendingKeys = 0;
    }
    bufferedKeys = pressedKeys;
    if (pendingKeys == 0)
    {
      keyRepeatTime = System.currentTimeMillis();
    }
  }

  /**
   * With nothing pending, the buffer is simply emptied. When a directional key is consumed and it
   * matches the buffer, the pending press takes the buffer's place; if it does not match, the
   * pending press is dropped. pendingKeys always ends at 0.
   */
  private static synchronized void consumeKeys(int keys)
  {
    if (pendingKeys == 0)
    {
      bufferedKeys = 0;
      return;
    }
    if ((keys & 0x408) > 0 || (keys & 0x1002) > 0 || (keys & 0x820) > 0 || (keys & 0x2080) > 0)
    {
      if ((keys & bufferedKeys) <= 0)
      {
        pendingKeys = 0;
        return;
      }
      bufferedKeys = pendingKeys;
    }
    pendingKeys = 0;
  }

  /**
   * Maps a key code to one bit. Codes are compared by absolute value, so 1 and -1 give the same
   * bit, and 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes. The release values are the 24-bit
   * complements of the press bits; for example, 0xFFFFFF minus 0x8000 is 16744447. Unknown codes
   * give 0.
   */
  private static int keyToMask(int keyCode, boolean pressed)
  {
    if (abs(keyCode) == 6)
    {
      if (pressed)
      {
        return 0x8000;
      }
      return 16744447;
    }
    else if (abs(keyCode) == 7)
    {
      if (pressed)
      {
        return 0x10000;
      }
      return 16711679;
    }
    switch (abs(keyCode))
    {
      case 1:
        if (pressed)
        {
          return 0x1000;
        }
        return 16773119;
      case 2:
        if (pressed)
        {
          return 0x2000;
        }
        return 16769023;
      case 3:
        if (pressed)
        {
          return 0x400;
        }
        return 16776191;
      case 4:
        if (pressed)
        {
          return 0x800;
        }
        return 16775167;
      case 5:
        if (pressed)
        {
          return 0x4000;
        }
        return 16760831;
      case 48:
        if (pressed)
        {
          return 0x200;
        }
        return 16776703;
      case 49:
        if (pressed)
        {
          return 0x1;
        }
        return 16777214;
      case 50:
        if (pressed)
        {
          return 0x2;
        }
        return 16777213;
      case 51:
        if (pressed)
        {
          return 0x4;
        }
        return 16777211;
      case 52:
        if (pressed)
        {
          return 0x8;
        }
        return 16777207;
      case 53:
        if (pressed)
        {
          return 0x10;
        }
        return 16777199;
      case 54:
        if (pressed)
        {
          return 0x20;
        }
        return 16777183;
      case 55:
        if (pressed)
        {
          return 0x40;
        }
        return 16777151;
      case 56:
        if (pressed)
        {
          return 0x80;
        }
        return 16777087;
      case 57:
        if (pressed)
        {
          return 0x100;
        }
        return 16776959;
    }
    return 0;
  }

  /**
   * Returns every bit pressed since the last take, then keeps only the heldKeys bits. heldKeys
   * starts at 0, so by default each take clears all presses. It shares the class lock with
   * keyPressed.
   */
  private static synchronized int takePressedKeys()
  {
    int keys = pressedKeys;
    pressedKeys &= heldKeys;
    return keys;
  }

  /**
   * Takes the presses but returns bufferedKeys, the buffer built by updateKeyBuffer and
   * consumeKeys. The repeat timer is refreshed when the take equals the buffer and either the
   * buffer is empty or the timer is at most 400 ms old.
   */
  private static int readKeys()
  {
    int keys = takePressedKeys();
    if ((bufferedKeys == 0 || System.currentTimeMillis() - keyRepeatTime <= 400) && bufferedKeys == keys)
    {
      keyRepeatTime = System.currentTimeMillis();
    }
    return bufferedKeys;
  }

  /**
   * Drops a read equal to the previous one if it comes within 800 ms. Because this runs every
   * frame, a frame with no presses sets lastKeyState to 0, so only back-to-back identical takes
   * are dropped. A dropped read itself stores 0, so a third identical take passes.
   */
  private static int readFilteredKeys()
  {
    int keys = takePressedKeys();
    if (lastKeyState == keys && System.currentTimeMillis() - lastKeyTime < 800)
    {
      keys = 0;
    }
    lastKeyState = keys;
    lastKeyTime = System.currentTimeMillis();
    return keys;
  }

  /**
   * The settings record is two bytes, languageIndex and the vibrate flag; music is not stored. A
   * save overwrites the first record or adds one. A load reads the first record; if that fails, as
   * in a new empty store, the store is closed, the current values are saved instead, and the call
   * returns false.
   */
  private static boolean persistSettings(boolean saveMode)
  {
    RecordStore store = null;
    RecordEnumeration records = null;
    try
    {
      byte[] buffer = new byte[2];
      
      store = RecordStore.openRecordStore("Firexit_Config", true);
      records = store.enumerateRecords(null, null, false);
      if (saveMode)
      {
        buffer[0] = (byte) languageIndex;
        buffer[1] = (byte) (vibrateOn ? 1 : 0);
        if (records.hasNextElement())
        {
          store.setRecord(records.nextRecordId(), buffer, 0, buffer.length);
          return true;
        }
        store.addRecord(buffer, 0, buffer.length);
        return true;
      }
      try
      {
        buffer = store.getRecord(records.nextRecordId());
        languageIndex = buffer[0];
        vibrateOn = buffer[1] != 0;
        return true;
      }
      catch (Exception ignored)
      {
        records.reset();
        if (records != null)
        {
          records.destroy();
          records = null;
        }
        if (store != null)
        {
          try
          {
            store.closeRecordStore();
          }
          catch (RecordStoreException rse)
          {
          }
          store = null;
        }
        persistSettings(true);
      }
    }
    catch (RecordStoreException ignored)
    {
      return false;
    }
    finally
    {
      // Runs on every return path, so the enumeration and the store are released even after a
      // successful save or load.
      if (records != null)
      {
        records.destroy();
      }
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (RecordStoreException ignored)
        {
        }
      }
      System.gc();
    }
    return false;
  }
  
  /**
   * Gameplay record layout is one signed byte per level holding the best move count, with -1
   * meaning never solved. A null bestMoves is first filled with -1, so a save before any load
   * writes "all unsolved".
   */
  private static boolean persistLevels(boolean saveMode)
  {
    RecordStore store = null;
    RecordEnumeration records = null;
    try
    {
      byte[] buffer = new byte[LevelData.levels.length];
      if (bestMoves == null)
      {
        bestMoves = new int[buffer.length];
        int j = 0;
        while (j < bestMoves.length)
        {
          bestMoves[j] = -1;
          j++;
        }
      }
      store = RecordStore.openRecordStore("Firexit_Gameplay", true);
      records = store.enumerateRecords(null, null, false);
      if (saveMode)
      {
        int j = 0;
        while (j < bestMoves.length)
        {
          // The byte cast keeps the low 8 bits, so only counts from -128 to 127 read back
          // unchanged.
          buffer[j] = (byte) bestMoves[j];
          j++;
        }
        if (records.hasNextElement())
        {
          store.setRecord(records.nextRecordId(), buffer, 0, buffer.length);
          return true;
        }
        store.addRecord(buffer, 0, buffer.length);
        return true;
      }

      // A load starts from all -1, so levels missing from a shorter record stay unsolved.
      bestMoves = new int[LevelData.levels.length];
      int i = 0;
      while (i < bestMoves.length)
      {
        bestMoves[i] = -1;
        i++;
      }
      try
      {
          buffer = store.getRecord(records.nextRecordId());
        int i2 = 0;
        while (i2 < buffer.length)
        {
          bestMoves[i2] = buffer[i2];
          i2++;
        }
        return true;
      }
      catch (Exception ignored)
      {
        // On any read failure, the store is closed and the all -1 array just built is written as
        // the new record.
        records.reset();
        if (records != null)
        {
          records.destroy();
          records = null;
        }
        
        if (store != null)
        {
          try
          {
            store.closeRecordStore();
          }
          catch (RecordStoreException rse)
          {
          }
          store = null;
        }
        persistLevels(true);
      }
    }
    catch (RecordStoreException rse)
    {
      return false;
    }
    finally
    {
      if (records != null)
      {
        records.destroy();
      }
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (RecordStoreException ignored)
        {
        }
      }
      System.gc();
    }
    return false;
  }
  
  public static void createLevel(int level)
  {
    // level is 1-based, so level 1 reads LevelData.levels[0]; the best score from bestMoves goes
    // with it.
    int index = level - 1;
    board = new Board(levelNumber, LevelData.levels[index][0][0], bestMoves[index], LevelData.levels[index]);
  }

  private static int buildingWidth()
  {
    // Walls overlap by 4 px, so 5 walls 24 px wide span 5 * 24 - 20 = 100 px.
    return buildingCols * wallImage.getWidth() - buildingCols * 4;
  }

  private static int buildingHeight()
  {
    return wallImage.getHeight() * buildingRows;
  }
  
 
  /**
   * Loads only the images still missing. smokeImages[0] is left empty here; drawBuilding draws
   * only layers 1 and 2.
   */
  public static void loadBuildingImages()
  {
    if (pipeImage == null)
    {
      pipeImage = loadImage("/pipe.png");
    }
    if (wallImage == null)
    {
      wallImage = loadImage("/wall.png");
    }
    if (windowImage == null)
    {
      windowImage = loadImage("/window.png");
    }
    if (selectorImage == null)
    {
      selectorImage = loadImage("/selector.png");
    }
    if (smokeImages == null)
    {
      smokeImages = new Image[3];
    }
    if (smokeImages[1] == null)
    {
      smokeImages[1] = loadImage("/smokeMidle.png");
    }
    if (smokeImages[2] == null)
    {
      smokeImages[2] = loadImage("/smokeFront.png");
    }
  }

  public static void unloadBuildingImages()
  {
    pipeImage = null;
    wallImage = null;
    windowImage = null;
    selectorImage = null;
    buildingCols = 0;
    buildingRows = 0;
    
    smokeImages = null;
  }

  /**
   * The building is 5 walls wide, or more as needed to fit the widest menu text plus 12 px, and it
   * has one wall row per menu item. Clearing layoutDirty lets drawBuilding draw.
   */
  private static void prepareBuilding()
  {
    loadBuildingImages();
    buildingRows = 0;
    buildingCols = 5;
    // The row count comes from the last menu index, and buildingRows is reset first.
    buildingRows = menu.lastIndex + 1;
    int maxWidth = 0;
    for (int i = 0; i < menu.itemIds.length; i++)
    {
      int width = textRenderer.measureWidth(menu.itemTexts[i]) + menu.itemTexts.length;
      if (maxWidth < width)
      {
        maxWidth = width;
      }
    }
    // Adds columns until the inner width holds the widest text plus 12. With 24 px walls and a
    // widest text of 90, 5 columns give 100, which is below 102, so 6 columns are used.
    while (buildingCols * wallImage.getWidth() - buildingCols * 4 < maxWidth + 0xa + 0x2)
    {
      buildingCols++;
    }
    // The smoke layers are set up only once, each with a random x from randomInRange(0, centerX).
    // They sit at 0, 20 and 40 px below the centre and scroll 1, 2 and 3 px per frame.
    if (smokeState == null)
    {
      smokeState = new int[3][4];
      smokeState[0][0] = randomInRange(0, centerX);
      smokeState[1][0] = randomInRange(0, centerX);
      smokeState[2][0] = randomInRange(0, centerX);
      smokeState[0][1] = centerY;
      smokeState[1][1] = centerY + 0x14;
      smokeState[2][1] = centerY + 40;
      smokeState[0][2] = 1;
      smokeState[1][2] = 2;
      smokeState[2][2] = 3;
      smokeState[0][3] = 12897505;
      smokeState[1][3] = 10725552;
      smokeState[2][3] = 8686223;
    }
    layoutDirty = false;
  }
  
  /**
   * Smoke layer 1 is drawn behind the building and layer 2 in front, except on the ending. A
   * building shorter than the space below top is moved down so it sits on the screen bottom. Each
   * row draws a 4 px ledge, walls stepping by their width minus 4, and a window on the second
   * column. The menu then draws one item per row, with the selector image to the right of the
   * building, placed from the value menu.draw returns.
   */
  private static void drawBuilding(Graphics graphics, int left, int top)
  {
    int i;
    if (layoutDirty)
    {
      return;
    }
    if (!endingShown)
    {
      drawSmokeLayer(graphics, 1);
    }
    if (top + buildingHeight() < screenHeight)
    {
      top = screenHeight - buildingHeight();
    }
    drawImage(graphics, pipeImage, left + half(buildingWidth()) - pipeImage.getWidth(), top - pipeImage.getHeight(), 0);
    graphics.setColor(11354663);
    graphics.fillRect(left + 2, top, buildingWidth() + 2, buildingHeight());
    int y = top;
    int x = left;
    i = 0;
    while (i < buildingRows)
    {
      graphics.setColor(11837040);
      graphics.fillRect(left - 1, y, buildingWidth() + 4 + 2, 4);
      for (int col = 0; col < buildingCols; col++)
      {
        drawImage(graphics, wallImage, x, y, 0);
        if (col == 1)
        {
          drawImage(graphics, windowImage, x - half(wallImage.getWidth()), y + wallImage.getHeight() - windowImage.getHeight() - 3, 0);
        }
        x += wallImage.getWidth() - 4;
      }
      x = left;
      y += wallImage.getHeight();
      i++;
    }
    x = left + 10;
    y = top + half(wallImage.getHeight()) - half(textRenderer.fontHeight());
    int menuBottom = menu.draw(graphics, x, y, 0, wallImage.getHeight(), 1, 0, 1);
    y = menuBottom + half(textRenderer.fontHeight()) - half(selectorImage.getHeight());
    drawImage(graphics, selectorImage, left + buildingWidth() + 1, y, 0);
    if (!endingShown)
    {
      drawSmokeLayer(graphics, 2);
    }
  }

  /**
   * Tiles the layer image across the screen from its scroll offset, adding a copy on the left when
   * the offset leaves a gap. It then advances and wraps the offset and fills the area below the
   * layer with its colour. Example: a width of 40 and an offset of 10 draw copies at -30, 10, 50
   * and 90.
   */
  private static void drawSmokeLayer(Graphics graphics, int direction)
  {
    if (smokeState == null)
    {
      return;
    }
    for (int x = smokeState[direction][0]; x < screenWidth; x += smokeImages[direction].getWidth())
    {
      if (x > 0 && x < smokeImages[direction].getWidth())
      {
        drawImage(graphics, smokeImages[direction], x - smokeImages[direction].getWidth(), smokeState[direction][1], 0);
      }
      drawImage(graphics, smokeImages[direction], x, smokeState[direction][1], 0);
    }
    smokeState[direction][0] += smokeState[direction][2];
    if (smokeState[direction][0] >= smokeImages[direction].getWidth())
    {
      smokeState[direction][0] = 0;
    }
    graphics.setColor(smokeState[direction][3]);
    graphics.fillRect(0, smokeState[direction][1] + smokeImages[direction].getHeight(),screenWidth, screenHeight - smokeState[direction][1] + smokeImages[direction].getHeight());
  }
  
  /**
   * Draws the exit column above the board: a cell image at top, a shadow that bobs with
   * shakeOffset, and further cells stacked upward until one reaches the screen top.
   */
  private static void drawFloorStrip(Graphics graphics, int left, int top)
  {
    graphics.setColor(11711154);
    drawImage(graphics, Board.cellImage, left, top, 0);
    drawImage(graphics, Board.shadowImage, left, top + shakeOffset + 3, 0);
    while (top + Board.cellImage.getHeight() > 0)
    {
      top -= Board.cellImage.getHeight();
      drawImage(graphics, Board.cellImage, left, top, 0);
    }
  }

  /**
   * Wave tiles, 16 px square, are laid every 13 px outward from both sides of the exit column.
   * Each one picks a random frame column, and tiles the sweep's base has already passed use the
   * second frame row.
   */
  private static void drawWaveBand(Graphics graphics, int x)
  {
    int y = 30 - waveImage.getHeight();
    int xPos = x - 16;
    while (xPos + 16 > 0)
    {
      int frameX = randomInRange(0, 2) * 16;
      int frameY = sweepTriangles == null || sweepTriangles[0][0] <= xPos ? 0 : 16;
      graphics.drawRegion(waveImage, frameX, frameY, 16, 16, 0, xPos + 5, y - half(16), 0);
      xPos -= 13;
    }
    xPos = x + Board.cellImage.getWidth();
    while (xPos < screenWidth)
    {
      int frameX = randomInRange(0, 2) * 16;
      int frameY = sweepTriangles == null || sweepTriangles[0][0] <= xPos ? 0 : 16;
      graphics.drawRegion(waveImage, frameX, frameY, 16, 16, 0, xPos - 5, y - half(16), 0);
      xPos += 13;
    }
  }
  
  /**
   * Draws the frame, the white board and the 16 px grid lines, then the exit column and waves
   * above the board, then each piece with its drag offset, then the cursor feedback. It also
   * rebuilds selectionRect each frame, and applyClip uses it on partial repaints.
   */
  private void drawBoardTiles(Graphics graphics, int left, int top, int cellWidth, int cellHeight, int cellSize, int outline)
  {
    if (!needsRedraw)
    {
      applyClip(graphics);
    }
    graphics.setColor(8750469);
    graphics.fillRect(left - outline - 1, top - outline - 1, cellWidth + twice(outline) + 2, cellHeight + twice(outline) + 2);
    graphics.setColor(16777215);
    graphics.fillRect(left, top, cellWidth, cellHeight);
    graphics.setColor(10974067);
    int i = left;
    while (i <= cellWidth + left)
    {
      graphics.drawLine(i, top, i, cellHeight + top);
      i += cellSize;
    }
    i = top;
    while (i <= cellHeight + top)
    {
      graphics.drawLine(left, i, cellWidth + left, i);
      i += cellSize;
    }
    // The exit column and the waves lie above the board, so partial repaints clip to the band
    // above top while drawing them.
    graphics.setClip(0, 0, screenWidth, needsRedraw ? screenHeight : top);
    drawFloorStrip(graphics, left + board.piece(0).position[0] * cellSize + 1, top - Board.cellImage.getHeight());
    int waveX = left + board.piece(0).position[0] * cellSize + 1;
    drawWaveBand(graphics, waveX);
    if (!needsRedraw)
    {
      applyClip(graphics);
    }
    int transform = 0;
    for (i = 0; i < board.pieceCount(); i++)
    {
      // The flags choose the sprite's Sprite transform: 1 gives none, 2 gives rotate 180 (3), 4
      // gives rotate 270 (6), and 8 gives rotate 90 (5). Any other flag value keeps the previous
      // piece's transform.
      switch (board.piece(i).flags)
      {
        case 1:
          transform = 0;
          break;
        case 2:
          transform = 3;
          break;
        case 4:
          transform = 6;
          break;
        case 8:
          transform = 5;
          break;
      }
      drawImageRegion(graphics, PieceSprites.images[PieceSprites.spriteMap[i][1]],
          left + cellSize * board.piece(i).position[0] + (PieceSprites.draggingIndex == i? PieceSprites.dragOffset[0] : 0),
          top + cellSize * board.piece(i).position[1] + (PieceSprites.draggingIndex == i? PieceSprites.dragOffset[1] : 0),
          transform, 0);
      
    }
    // No cursor or selection is drawn while the exit or the banner runs.
    if (exiting || transitionActive)
    {
      return;
    }
    int outerWidth = colorsStandard.length;
    int piece = board.cellAt(cursorPos[0], cursorPos[1]);
    int cursorX = left + cursorPos[0] * cellSize;
    int cursorY = top + cursorPos[1] * cellSize;
    int cursorWidth = cellSize;
    int cursorHeight = cellSize;
    int pieceLeft = 0;
    int pieceTop = 0;
    int pieceWidth = 0;
    int pieceHeight = 0;
    selectionRect[0] = cursorX;
    selectionRect[1] = cursorY;
    selectionRect[2] = cursorWidth;
    selectionRect[3] = cursorHeight;
    // Over a piece, the selection covers the piece at its board position plus the 3 px border and
    // a 2 px margin on each side, so the repaint clip includes the ring.
    if (piece != -1)
    {
      pieceLeft = left + board.piece(piece).position[0] * cellSize + (PieceSprites.draggingIndex == piece? PieceSprites.dragOffset[0] : 0);
      pieceTop = top + board.piece(piece).position[1] * cellSize + (PieceSprites.draggingIndex == piece? PieceSprites.dragOffset[1] : 0);
      pieceWidth = board.piece(piece).width() * cellSize;
      pieceHeight = board.piece(piece).height() * cellSize;
      selectionRect[0] = left + board.piece(piece).position[0] * cellSize - outerWidth - 2;
      selectionRect[1] = top + board.piece(piece).position[1] * cellSize - outerWidth - 2;
      selectionRect[2] = pieceWidth + twice(outerWidth) + 4;
      selectionRect[3] = pieceHeight + twice(outerWidth) + 4;
    }
    // On an empty cell, one ring is drawn inside the cell. On an occupied cell, a ring with its
    // middle band left out is drawn inside the cell, plus a ring around the piece.
    if (selectedPiece == -1)
    {
      if (!needsRedraw)
      {
        applyClip(graphics);
      }
      if (board.isEmpty(cursorPos[0], cursorPos[1]))
      {
        drawAnimatedBorder(graphics, cursorX + outerWidth, cursorY + outerWidth, cursorWidth - twice(outerWidth), cursorHeight - twice(outerWidth), colorsStandard);
      }
      else
      {
        drawAnimatedBorder(graphics, cursorX + twice(outerWidth), cursorY + twice(outerWidth), cursorWidth - twice(twice(outerWidth)), cursorHeight - twice(twice(outerWidth)), colorsFixed);
        drawAnimatedBorder(graphics, pieceLeft - outerWidth, pieceTop - outerWidth, pieceWidth + twice(outerWidth), pieceHeight + twice(outerWidth), colorsActive);
      }
    }
    else
    {
      drawAnimatedBorder(graphics, pieceLeft - outerWidth, pieceTop - outerWidth, pieceWidth + twice(outerWidth), pieceHeight + twice(outerWidth), colorsCorrect);
      // Once the slide has settled, arrows show on each free side along the piece's axis, and
      // selectionRect grows by the arrow height at both ends so they get repainted. Example: a
      // tall piece at row 2 with span 2 shows an up arrow if row 1 is empty, and a down arrow if
      // row 4 is on the board and empty.
      if (PieceSprites.draggingIndex == -1)
      {
        int[] pos = board.piece(piece).position;
        if ((board.piece(piece).flags & 0x3) > 0)
        {
          selectionRect[1] -= Board.arrowImage.getHeight();
          selectionRect[3] += twice(Board.arrowImage.getHeight());
          if (pos[1] > 0 && board.cellAt(pos[0], pos[1] - 1) == -1)
          {
            drawImageRegion(graphics, Board.arrowImage, pieceLeft + half(cellSize) - half(Board.arrowImage.getWidth()), pieceTop - Board.arrowImage.getHeight() - shakeOffset, 0, 0);
          }
          int bottom = pos[1] + board.piece(piece).span;
          if (bottom < Board.size[1] && board.cellAt(pos[0], bottom) == -1)
          {
            drawImageRegion(graphics, Board.arrowImage, pieceLeft + half(cellSize) - half(Board.arrowImage.getWidth()), pieceTop + pieceHeight + shakeOffset, 3, 0);
          }
        }
        else
        {
          selectionRect[0] -= Board.arrowImage.getHeight();
          selectionRect[2] += twice(Board.arrowImage.getHeight());
          if (pos[0] > 0 && board.cellAt(pos[0] - 1, pos[1]) == -1)
          {
            drawImageRegion(graphics, Board.arrowImage, pieceLeft - Board.arrowImage.getHeight() - shakeOffset, pieceTop + half(cellSize) - half(Board.arrowImage.getWidth()), 6, 0);
          }
          int right = pos[0] + board.piece(piece).span;
          if (right < Board.size[0] && board.cellAt(right, pos[1]) == -1)
          {
            drawImageRegion(graphics, Board.arrowImage, pieceLeft + pieceWidth + shakeOffset, pieceTop + half(cellSize) - half(Board.arrowImage.getWidth()), 5, 0);
          }
        }
      }
    }
    updateShake();
  }
}

package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Gets each state ready while GameCanvas shows the loading bar: update does one step of the
 * state's loading a frame, and the last step hands the state over with its screen cleared for it.
 */
public final class Loader
{
  /**
   * Steps of the loading of each state, by state number.
   */
  private static final int[] STEPS = { 0, 1, 1, 1, 3, 1, 0, 4, 2, 4, 1 };
  public static Image splash;
  private static int step;
  private static int steps = 1;

  public static void reset()
  {
    step = 0;
  }

  /**
   * Does the next step of the loading for state; true once all are done.
   */
  public static boolean update(int state)
  {
    steps = STEPS[state];
    if (step < steps)
    {
      load(state, step);
      step++;
      return false;
    }
    GameCanvas.resetPopup();
    GameCanvas.stateStartTime = System.currentTimeMillis();
    GameCanvas.needsRedraw = true;
    return true;
  }

  public static int progress()
  {
    return steps == 0 ? 100 : step * 100 / steps;
  }

  /**
   * The splash's own loading is not drawn: no text bundle exists before it.
   */
  public static boolean shouldDraw(int state)
  {
    return state != 1;
  }

  private static Image image(Image current, String path)
  {
    return current != null ? current : GameCanvas.loadImage(path);
  }

  private static void load(int state, int part)
  {
    switch (state)
    {
      case 1:
        GameCanvas.backgroundImage = image(GameCanvas.backgroundImage, "/background.png");
        return;
      case 4:
        if (part == 1)
        {
          GameCanvas.logoImage = image(GameCanvas.logoImage, "/logo.png");
          return;
        }
        if (part == 2)
        {
          GameCanvas.helpImage = image(GameCanvas.helpImage, "/help.png");
          return;
        }
        GameCanvas.headerImage = image(GameCanvas.headerImage, "/header.png");
        return;
      case 2:
      case 3:
        GameCanvas.headerImage = image(GameCanvas.headerImage, "/header.png");
        return;
      case 5:
        GameCanvas.loadBuildingImages();
        GameCanvas.layoutDirty = true;
        return;
      case 7:
        loadLevel(part);
        return;
      case 8:
        GameCanvas.navArrowImage = image(GameCanvas.navArrowImage, "/nav_arrow.png");
        GameCanvas.bulletImage = image(GameCanvas.bulletImage, "/bullet.png");
        return;
      case 9:
        loadPicker(part);
        return;
      case 10:
        GameCanvas.headerImage = image(GameCanvas.headerImage, "/header.png");
        GameCanvas.levelCompletePending = true;
        GameCanvas.newLevelUnlocked = false;
        GameCanvas.allLevelsDone = false;
        GameCanvas.endingShown = false;
        return;
    }
  }

  private static void loadLevel(int part)
  {
    switch (part)
    {
      case 0:
        GameCanvas.startLevel();
        return;
      case 1:
        Board.cellImage = image(Board.cellImage, "/cell.png");
        Board.shadowImage = image(Board.shadowImage, "/shadow.png");
        Board.arrowImage = image(Board.arrowImage, "/arrow.png");
        GameCanvas.waveImage = image(GameCanvas.waveImage, "/wave.png");
        return;
      case 2:
        // One sprite for each colour and length (2 or 3 cells): image colour * 2 + length - 2.
        if (PieceSprites.images == null)
        {
          PieceSprites.images = new Image[Piece.COLORS.length * 2];
          for (int i = 0; i < PieceSprites.images.length; i++)
          {
            PieceSprites.images[i] = GameCanvas.loadImage("/piece" + (i >> 1) + "_" + ((i & 1) + 2) + ".png");
          }
        }
        return;
      case 3:
        GameCanvas.menu.open(3);
        return;
    }
  }

  private static void loadPicker(int part)
  {
    switch (part)
    {
      case 0:
        GameCanvas.refreshUnlocks();
        if (GameCanvas.levelNumber == -1)
        {
          GameCanvas.selectFirstUnsolved();
        }
        return;
      case 1:
        if (GameCanvas.board != null)
        {
          GameCanvas.board.release();
          GameCanvas.board = null;
        }
        return;
      case 2:
        GameCanvas.headerImage = image(GameCanvas.headerImage, "/header.png");
        return;
      case 3:
        GameCanvas.pageArrowImage = image(GameCanvas.pageArrowImage, "/page_arrow.png");
        return;
    }
  }
}

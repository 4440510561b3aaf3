package unnamed;

import Main.FirExit_MIDlet;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and plays it through GameCanvas.keyPressed.
 */
public abstract class HeadlessGame
{
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int SELECT = -5;
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;
  protected static GameCanvas canvas;

  /**
   * rms "file" keeps the record stores in files under a new home folder, so that they outlast the
   * MIDlet and a later launch reads them; "memory" keeps them for this launch only.
   */
  protected static void launch(String rms) throws Exception
  {
    if (rms.equals("file") && System.getProperty("user.home").indexOf("game-home") == -1)
    {
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("game-home").toString());
    }
    FirExit_MIDlet.midletDisplay = null;
    Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "Main.FirExit_MIDlet" });
    long end = System.currentTimeMillis() + 10000;
    while (FirExit_MIDlet.midletDisplay == null || !(FirExit_MIDlet.midletDisplay.getCurrent() instanceof GameCanvas))
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("the MIDlet did not show its canvas");
      }
      Thread.sleep(20);
    }
    canvas = (GameCanvas) FirExit_MIDlet.midletDisplay.getCurrent();
  }

  /**
   * Waits until the game's state is state, failing after 10 s.
   */
  protected static void waitFor(int state) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (GameCanvas.state != state)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("state " + GameCanvas.state + " instead of " + state);
      }
      Thread.sleep(10);
    }
    // A few frames, so that the state's first update has run.
    Thread.sleep(400);
  }

  /**
   * Presses each key in turn, held for a frame or two and a few frames apart.
   */
  protected static void press(int... keys) throws InterruptedException
  {
    for (int key : keys)
    {
      canvas.keyPressed(key);
      Thread.sleep(120);
      canvas.keyReleased(key);
      Thread.sleep(300);
    }
  }

  /**
   * Waits until the MIDlet has ended and MicroEmulator's launcher has taken its place.
   */
  protected static void waitForExit() throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (org.microemu.MIDletBridge.getCurrentMIDlet() == FirExit_MIDlet.firexitMidlet)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("the MIDlet did not end");
      }
      Thread.sleep(20);
    }
  }

  /**
   * From the main menu into level 1, once its banner has gone.
   */
  protected static void startLevelOne() throws Exception
  {
    press(SELECT);
    waitFor(9);
    press(SELECT);
    waitFor(7);
    while (GameCanvas.transitionActive)
    {
      Thread.sleep(20);
    }
  }

  /**
   * Solves level 1 in its par of 5 moves, or in 6 with the detour: the blue piece goes left, the
   * hero up and out; the detour takes it one cell further.
   */
  protected static void solveLevelOne(boolean detour) throws Exception
  {
    press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, SELECT, LEFT);
    if (detour)
    {
      press(LEFT, SELECT, RIGHT);
    }
    else
    {
      press(SELECT);
    }
    press(RIGHT, RIGHT, DOWN, SELECT, UP, UP, UP, UP);
    waitFor(10);
  }

  /**
   * From the start of a first launch to the main menu, in English, with music off.
   */
  protected static void toMainMenu() throws Exception
  {
    waitFor(2);
    press(SELECT);
    waitFor(3);
    press(RIGHT_SOFT);
    waitFor(4);
    press(SELECT);
    waitFor(5);
  }
}

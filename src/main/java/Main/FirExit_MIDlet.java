package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: it hands GameCanvas the running MIDlet and its Display, and starts the game loop.
 */
public final class FirExit_MIDlet
  extends MIDlet
{
  public static FirExit_MIDlet firexitMidlet;
  public static Display midletDisplay;
  private GameCanvas canvas;

  public FirExit_MIDlet()
  {
    firexitMidlet = this;
  }

  /**
   * The first start creates the canvas and its thread; a resume after pauseApp only shows it again.
   */
  protected void startApp()
  {
    midletDisplay = Display.getDisplay(this);
    if (canvas == null)
    {
      canvas = new GameCanvas();
      midletDisplay.setCurrent(canvas);
      canvas.startThread();
      return;
    }
    midletDisplay.setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}

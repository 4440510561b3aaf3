/*
 * Checks that the splash (state 1) lasts at least SPLASH_DELAY ms from stateStartTime, then that
 * state 2 shows menu kind 0 with 7 items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest
  extends HeadlessGame
{
  @Test
  public void holdsTheSplashThenAsksForTheLanguage() throws Exception
  {
    launch("memory");
    waitFor(1);
    long start = GameCanvas.stateStartTime;
    while (GameCanvas.state == 1)
    {
      Thread.sleep(5);
    }
    assertTrue(System.currentTimeMillis() - start >= GameCanvas.SPLASH_DELAY);
    waitFor(2);
    assertEquals(0, GameCanvas.menu.kind);
    assertEquals(7, GameCanvas.menu.itemIds.length);
  }
}

/*
 * Solves level 1 at par to unlock level 2, then resets progress from the options item that opens
 * popup type 4. After SELECT confirms, the picker opens on level 1 with no best count, and
 * levelUnlocked[1] is back to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetProgressTest
  extends HeadlessGame
{
  @Test
  public void resetLocksAllButLevelOneAndForgetsBestCounts() throws Exception
  {
    launch("memory");
    toMainMenu();
    startLevelOne();
    solveLevelOne(false);
    press(SELECT);
    waitFor(9);
    assertEquals(1, GameCanvas.levelUnlocked[1]);
    press(RIGHT_SOFT);
    waitFor(5);
    press(DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
    assertEquals(4, GameCanvas.popupType);
    press(SELECT);
    assertEquals(-1, GameCanvas.popupType);
    press(RIGHT_SOFT, SELECT);
    waitFor(9);
    assertEquals(1, GameCanvas.levelNumber);
    assertEquals(-1, GameCanvas.board.bestMoves);
    assertEquals(0, GameCanvas.levelUnlocked[1]);
  }
}

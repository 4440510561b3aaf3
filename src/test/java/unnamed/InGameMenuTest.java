/*
 * Makes one move in level 1, then drives the in-game menu (kind 3), which RIGHT_SOFT both opens
 * and closes. Its first item turns music on. Its third item restarts the level, resetting the move
 * count to 0 and piece 1 to column 3. Its fourth item leads back to the picker (state 9). UP from
 * the first item wraps to the last one, which returns to the main menu (state 5).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest
  extends HeadlessGame
{
  @Test
  public void restartMusicPickerAndMainMenu() throws Exception
  {
    launch("memory");
    toMainMenu();
    startLevelOne();
    press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, SELECT, LEFT, SELECT);
    assertEquals(1, GameCanvas.moves);
    press(RIGHT_SOFT);
    assertTrue(GameCanvas.gameMenuVisible);
    assertEquals(3, GameCanvas.menu.kind);
    press(SELECT);
    assertTrue(GameCanvas.musicOn);
    press(DOWN, DOWN, SELECT);
    assertFalse(GameCanvas.gameMenuVisible);
    assertEquals(0, GameCanvas.moves);
    assertEquals(3, GameCanvas.board.piece(1).position[0]);
    // Waits out the restart's transition before the next key, as startLevelOne does after entering
    // a level.
    while (GameCanvas.transitionActive)
    {
      Thread.sleep(20);
    }
    press(RIGHT_SOFT);
    assertTrue(GameCanvas.gameMenuVisible);
    press(RIGHT_SOFT);
    assertFalse(GameCanvas.gameMenuVisible);
    press(RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT);
    waitFor(9);
    press(SELECT);
    waitFor(7);
    while (GameCanvas.transitionActive)
    {
      Thread.sleep(20);
    }
    press(RIGHT_SOFT, UP, SELECT);
    waitFor(5);
  }
}

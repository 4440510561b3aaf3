/*
 * Enters level 1 and plays it by keys alone. Arrows move the cursor, and SELECT takes piece 1. UP
 * then leaves its row at 2, while LEFT slides it to column 2 as one move. SELECT releases it. The
 * hero (piece 0) is then driven up until it reaches row 0, and one more UP makes it leave.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
  extends HeadlessGame
{
  @Test
  public void piecesSlideAlongTheirAxisAndTheHeroLeaves() throws Exception
  {
    launch("memory");
    toMainMenu();
    press(SELECT);
    waitFor(9);
    press(SELECT);
    waitFor(7);
    assertTrue(GameCanvas.transitionActive);
    while (GameCanvas.transitionActive)
    {
      Thread.sleep(20);
    }
    press(LEFT, UP);
    // From the start, LEFT then UP leaves the cursor at column 5, row 4; the presses below then
    // bring it onto piece 1.
    assertEquals(5, GameCanvas.cursorPos[0]);
    assertEquals(4, GameCanvas.cursorPos[1]);
    press(RIGHT, DOWN, RIGHT, RIGHT, RIGHT, DOWN, DOWN, SELECT);
    assertEquals(1, GameCanvas.selectedPiece);
    press(UP);
    assertEquals(2, GameCanvas.board.piece(1).position[1]);
    press(LEFT);
    assertEquals(2, GameCanvas.board.piece(1).position[0]);
    assertEquals(1, GameCanvas.moves);
    press(SELECT);
    assertEquals(-1, GameCanvas.selectedPiece);
    press(RIGHT, RIGHT, DOWN, SELECT, UP, UP, UP);
    assertEquals(0, GameCanvas.board.piece(0).position[1]);
    // With the hero already at row 0, this UP sets exiting and counts as the fifth move, level 1's
    // par.
    press(UP);
    assertTrue(GameCanvas.exiting);
    assertEquals(5, GameCanvas.moves);
    waitFor(10);
  }
}

/*
 * Fills bestMoves so that only level 1 is solved, in 6 moves; the picker (state 9) then opens on
 * level 2 with no best count. LEFT and RIGHT step one level and wrap between 1 and 10. UP goes
 * from 1 to 5 to 10, and DOWN goes back the same way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickerTest
  extends HeadlessGame
{
  /**
   * Waits 200 ms before comparing board.par with the first number of that level's data.
   */
  private static void expectLevel(int level) throws InterruptedException
  {
    assertEquals(level, GameCanvas.levelNumber);
    Thread.sleep(200);
    assertEquals(LevelData.levels[level - 1][0][0], GameCanvas.board.par);
  }

  @Test
  public void opensOnTheFirstUnsolvedLevelAndSteps() throws Exception
  {
    launch("memory");
    toMainMenu();
    GameCanvas.bestMoves = new int[LevelData.levels.length];
    for (int i = 0; i < GameCanvas.bestMoves.length; i++)
    {
      GameCanvas.bestMoves[i] = -1;
    }
    GameCanvas.bestMoves[0] = 6;
    press(SELECT);
    waitFor(9);
    expectLevel(2);
    assertEquals(-1, GameCanvas.board.bestMoves);
    press(LEFT);
    expectLevel(1);
    assertEquals(6, GameCanvas.board.bestMoves);
    press(LEFT);
    expectLevel(10);
    press(RIGHT);
    expectLevel(1);
    press(UP);
    expectLevel(5);
    press(UP);
    expectLevel(10);
    press(DOWN);
    expectLevel(5);
    press(DOWN);
    expectLevel(1);
    // SELECT on level 5, beyond the only solved level, leaves the state at 9 instead of starting
    // it.
    press(UP, SELECT);
    assertEquals(9, GameCanvas.state);
    press(RIGHT_SOFT);
    waitFor(5);
  }
}

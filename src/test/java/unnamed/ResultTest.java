/*
 * With file record stores, solves level 1 in 5 moves, which unlocks level 2 and records a best of
 * 5. A second solve in 6 moves keeps that best and unlocks nothing new. After a relaunch the
 * picker still shows the stored best. Finally it marks every other level solved and clears the
 * last level's way to reach the ending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest
  extends HeadlessGame
{
  @Test
  public void bestCountsUnlocksAndTheEnding() throws Exception
  {
    launch("file");
    toMainMenu();
    startLevelOne();
    solveLevelOne(false);
    assertTrue(GameCanvas.newLevelUnlocked);
    press(SELECT);
    waitFor(9);
    assertEquals(1, GameCanvas.levelUnlocked[1]);
    assertEquals(5, GameCanvas.board.bestMoves);
    press(SELECT);
    waitFor(7);
    while (GameCanvas.transitionActive)
    {
      Thread.sleep(20);
    }
    solveLevelOne(true);
    assertEquals(6, GameCanvas.moves);
    assertFalse(GameCanvas.newLevelUnlocked);
    press(SELECT);
    waitFor(9);
    assertEquals(5, GameCanvas.board.bestMoves);

    // Restarted, the picker still shows the best count.
    press(RIGHT_SOFT);
    waitFor(5);
    press(RIGHT_SOFT, SELECT);
    waitForExit();
    // Clearing the static array makes the relaunch load best counts from storage instead of
    // reusing this launch's values.
    GameCanvas.bestMoves = null;
    launch("file");
    waitFor(3);
    press(RIGHT_SOFT);
    waitFor(4);
    press(SELECT);
    waitFor(5);
    press(SELECT);
    waitFor(9);
    // The picker opens on level 2, the first unsolved one, so LEFT is needed to show level 1's
    // stored best.
    assertEquals(2, GameCanvas.levelNumber);
    press(LEFT);
    Thread.sleep(200);
    assertEquals(5, GameCanvas.board.bestMoves);

    // The last level, its way cleared but for the hero's last step, ends the game.
    for (int i = 0; i < LevelData.levels.length - 1; i++)
    {
      // Every level but the last gets its par, the first number of its data, so the picker opens
      // on the last level.
      GameCanvas.bestMoves[i] = LevelData.levels[i][0][0];
    }
    press(RIGHT_SOFT);
    waitFor(5);
    press(SELECT);
    waitFor(9);
    press(SELECT);
    waitFor(7);
    assertEquals(LevelData.levels.length, GameCanvas.levelNumber);
    // These rows put the hero at row 0 and move piece 3 out of its way, so selecting it and
    // pressing UP finishes the level.
    GameCanvas.board.piece(0).position[1] = 0;
    GameCanvas.board.piece(3).position[1] = 4;
    while (GameCanvas.transitionActive)
    {
      Thread.sleep(20);
    }
    press(RIGHT, RIGHT, RIGHT, SELECT, UP);
    waitFor(10);
    press(SELECT);
    assertTrue(GameCanvas.endingShown);
    press(SELECT);
    waitFor(5);
  }
}

/*
 * Checks Board's move rules and the level progress kept in GameCanvas, on one game launched for
 * the whole class. Each test builds its own Board from {x, y, flags, span} rows. The before-each
 * step resets the static move count and exit flag that tryMove changes. The par check runs a
 * breadth-first search that drives tryMove itself, so levels are judged by the rules the player
 * meets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardRulesTest
  extends HeadlessGame
{
  private static final int UP_D = 0;
  private static final int DOWN_D = 1;
  private static final int LEFT_D = 2;
  private static final int RIGHT_D = 3;

  @BeforeClass
  public static void start() throws Exception
  {
    launch("memory");
    waitFor(2);
  }

  @Before
  public void reset()
  {
    // Moves, the exit and the selection are static in GameCanvas, so each test starts them over.
    GameCanvas.selectionRect = new int[4];
    GameCanvas.exiting = false;
    GameCanvas.moves = 0;
  }

  @Test
  public void everyLevelIsSolvedInExactlyItsPar()
  {
    for (int i = 0; i < LevelData.levels.length; i++)
    {
      int par = LevelData.levels[i][0][0];
      // The fewest moves found must equal the par stored as data[0][0], with the exit counted as a
      // move.
      assertEquals("level " + (i + 1), par, solve(new Board(i + 1, par, -1, LevelData.levels[i])));
    }
  }

  @Test
  public void blockedMovesAreRefusedAndALegalMoveSlidesOneCell()
  {
    // Hero (0,2)-(0,3) up; piece 1 (0,4)-(1,4) right; piece 2 (0,0)-(0,1) down.
    Board board = new Board(1, 9, -1, new int[][] { { 9 }, { 0, 2, 1, 2 }, { 0, 4, 8, 2 }, { 0, 0, 2, 2 } });
    // Left of column 0 is x = -1, off the board.
    assertRefused(board, 1, LEFT_D);
    // Piece 2 ends at row 1, so the cell below it is (0,2), the hero's.
    assertRefused(board, 2, DOWN_D);
    // The hero ends at row 3, and the cell below it, (0,4), holds piece 1.
    assertRefused(board, 0, DOWN_D);
    // Across its axis: a vertical piece can't go right, and a horizontal one can't go up.
    assertRefused(board, 2, RIGHT_D);
    assertRefused(board, 1, UP_D);
    // Refused moves never start a slide, so the -1 the constructor set stays.
    assertEquals(-1, PieceSprites.draggingIndex);
    assertTrue(board.tryMove(1, RIGHT_D));
    assertEquals(1, GameCanvas.moves);
    // The cell ahead, (2,4), is free, so the piece shifts to (1,4) and is drawn 16 px back, where
    // it was, to slide in.
    assertArrayEquals(new int[] { 1, 4 }, board.piece(1).position);
    assertEquals(1, PieceSprites.draggingIndex);
    assertArrayEquals(new int[] { -16, 0 }, PieceSprites.dragOffset);
    assertFalse(GameCanvas.exiting);
  }

  @Test
  public void onlyTheHeroLeavesAndOnlyUpFromTheTopRow()
  {
    // Hero (5,1)-(5,2) up; piece 1 (0,0)-(0,1) down.
    Board board = new Board(1, 2, -1, new int[][] { { 2 }, { 5, 1, 1, 2 }, { 0, 0, 2, 2 } });
    // Only piece 0 may leave, so row -1 is simply off the board for piece 1.
    assertRefused(board, 1, UP_D);
    assertTrue(board.tryMove(0, UP_D));
    assertArrayEquals(new int[] { 5, 0 }, board.piece(0).position);
    assertFalse(GameCanvas.exiting);
    assertEquals(1, GameCanvas.moves);
    // From row 0 the cell ahead is row -1, so the hero exits, and the exit is expected to count as
    // the second move.
    assertTrue(board.tryMove(0, UP_D));
    assertTrue(GameCanvas.exiting);
    assertEquals(2, GameCanvas.moves);
  }

  @Test
  public void solvedLevelsUnlockTheNextAndTheRecordRoundTrips()
  {
    int[] stars = new int[LevelData.levels.length];
    Arrays.fill(stars, -1);
    stars[0] = 7;
    stars[3] = 12;
    int[] unlocked = new int[stars.length];
    // A solved level opens itself and the next: with 0 and 3 solved, 0, 1, 3 and 4 are open.
    unlocked[0] = unlocked[1] = unlocked[3] = unlocked[4] = 1;
    GameCanvas.bestMoves = stars.clone();
    GameCanvas.levelUnlocked = null;
    GameCanvas.refreshUnlocks();
    assertArrayEquals(unlocked, GameCanvas.levelUnlocked);
    // With both arrays dropped, the next call must bring back the stars the first call was given.
    GameCanvas.bestMoves = null;
    GameCanvas.levelUnlocked = null;
    GameCanvas.refreshUnlocks();
    assertArrayEquals(stars, GameCanvas.bestMoves);
    assertArrayEquals(unlocked, GameCanvas.levelUnlocked);
    GameCanvas.selectFirstUnsolved();
    // Index 1 is the first open, unsolved level, and levelNumber is expected to count from 1.
    assertEquals(2, GameCanvas.levelNumber);
  }

  /**
   * A refused move must leave every position, the move count and the exit flag as they were.
   */
  private static void assertRefused(Board board, int index, int direction)
  {
    int[] before = positions(board);
    int moves = GameCanvas.moves;
    assertFalse("piece " + index + " direction " + direction, board.tryMove(index, direction));
    assertArrayEquals(before, positions(board));
    assertEquals(moves, GameCanvas.moves);
    assertFalse(GameCanvas.exiting);
  }

  private static int[] positions(Board board)
  {
    // Two ints per piece, x then y, in piece order; solve uses this array as its search state.
    int[] state = new int[board.pieceCount() * 2];
    for (int k = 0; k < board.pieceCount(); k++)
    {
      state[2 * k] = board.piece(k).position[0];
      state[2 * k + 1] = board.piece(k).position[1];
    }
    return state;
  }

  /**
   * The fewest tryMove calls, the hero's exit included, that get the hero out, or -1.
   */
  private static int solve(Board board)
  {
    int n = board.pieceCount();
    List<int[]> layer = new ArrayList<int[]>();
    layer.add(positions(board));
    Set<String> seen = new HashSet<String>();
    seen.add(Arrays.toString(layer.get(0)));
    // Breadth first: depth is the number of moves behind each state in layer, so the first exit
    // found is the shortest.
    for (int depth = 0; !layer.isEmpty(); depth++)
    {
      List<int[]> next = new ArrayList<int[]>();
      for (int[] state : layer)
      {
        for (int k = 0; k < n; k++)
        {
          for (int d = 0; d < 4; d++)
          {
            // tryMove moves the shared pieces, so every try starts again from the state's own
            // positions.
            for (int j = 0; j < n; j++)
            {
              board.piece(j).position[0] = state[2 * j];
              board.piece(j).position[1] = state[2 * j + 1];
            }
            if (board.tryMove(k, d))
            {
              if (GameCanvas.exiting)
              {
                // Cleared here so the next level's search does not start with an exit pending.
                GameCanvas.exiting = false;
                return depth + 1;
              }
              int[] moved = positions(board);
              // States are keyed by their text; a state seen before is not searched again, which
              // keeps the search finite.
              if (seen.add(Arrays.toString(moved)))
              {
                next.add(moved);
              }
            }
          }
        }
      }
      layer = next;
    }
    return -1;
  }
}

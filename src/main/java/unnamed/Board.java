package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The pieces of one level on a grid of columns by rows, and the moves between its states.
 */
public final class Board
{
  public static int[] size = { 6, 5 };
  public static Image cellImage;
  public static Image shadowImage;
  public static Image arrowImage;
  public int par;
  /**
   * The level's best move count, -1 when it was never solved.
   */
  public int bestMoves;
  private Piece[] pieces;

  /**
   * data is the level from LevelData: data[0][0] its par, then each piece as {x, y, flags, span},
   * the hero first.
   */
  public Board(int levelNumber, int par, int best, int[][] data)
  {
    this.par = par;
    bestMoves = best;
    pieces = new Piece[data.length - 1];
    PieceSprites.spriteMap = new int[pieces.length][2];
    for (int i = 0; i < pieces.length; i++)
    {
      pieces[i] = new Piece(data[i + 1], i);
      PieceSprites.spriteMap[i][0] = i;
      PieceSprites.spriteMap[i][1] = i * 2 + pieces[i].span - 2;
    }
    PieceSprites.draggingIndex = -1;
    PieceSprites.dragOffset = new int[2];
  }

  public static int columns()
  {
    return size[0];
  }

  public static int rows()
  {
    return size[1];
  }

  public int pieceCount()
  {
    return pieces.length;
  }

  public Piece piece(int index)
  {
    return pieces[index];
  }

  /**
   * The index of the piece covering that cell, or -1.
   */
  public int cellAt(int x, int y)
  {
    for (int i = 0; i < pieces.length; i++)
    {
      int[] position = pieces[i].position;
      if (x >= position[0] && x < position[0] + pieces[i].width() && y >= position[1] && y < position[1] + pieces[i].height())
      {
        return i;
      }
    }
    return -1;
  }

  public boolean isEmpty(int x, int y)
  {
    return cellAt(x, y) == -1;
  }

  /**
   * Moves the piece one cell in direction (0 up, 1 down, 2 left, 3 right) when that is along its
   * axis and the cell ahead is on the board and free, counts the move and starts its slide. The
   * hero moving up from the top row leaves the building instead.
   */
  public boolean tryMove(int index, int direction)
  {
    Piece piece = pieces[index];
    if (((piece.flags & 0x3) > 0) != (direction < 2))
    {
      return false;
    }
    int dx = direction == 2 ? -1 : (direction == 3 ? 1 : 0);
    int dy = direction == 0 ? -1 : (direction == 1 ? 1 : 0);
    int aheadX = dx > 0 ? piece.position[0] + piece.width() : piece.position[0] + dx;
    int aheadY = dy > 0 ? piece.position[1] + piece.height() : piece.position[1] + dy;
    if (index == 0 && aheadY < 0)
    {
      GameCanvas.startExit();
      return true;
    }
    if (aheadX < 0 || aheadY < 0 || aheadX >= size[0] || aheadY >= size[1] || cellAt(aheadX, aheadY) != -1)
    {
      return false;
    }
    piece.position[0] += dx;
    piece.position[1] += dy;
    GameCanvas.moves++;
    PieceSprites.draggingIndex = index;
    PieceSprites.dragOffset[0] = -dx * 16;
    PieceSprites.dragOffset[1] = -dy * 16;
    GameCanvas.updateHighlightRect();
    return true;
  }

  public void release()
  {
    pieces = null;
  }
}

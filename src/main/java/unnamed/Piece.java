package unnamed;

/**
 * One piece of a level: a line of cells along its axis, from its top-left cell. Flags 1 and 2 make
 * it vertical (facing up or down), 4 and 8 horizontal (facing left or right).
 */
public final class Piece
{
  /**
   * The colours of the piece images, by piece index; piece 0, the hero, is red.
   */
  static final int[] COLORS = { 0xe02020, 0x2060e0, 0x20a040, 0x9040c0, 0xf08020, 0x20b0b0, 0xe0c020, 0x905030 };
  public int[] position;
  public int flags;
  public int span;
  private int startX;
  private int startY;
  private int colorIndex;

  /**
   * data is {x, y, flags, span}.
   */
  public Piece(int[] data, int colorIndex)
  {
    startX = data[0];
    startY = data[1];
    flags = data[2];
    span = data[3];
    this.colorIndex = colorIndex;
    position = new int[2];
    reset();
  }

  public int color()
  {
    return COLORS[colorIndex];
  }

  /**
   * The cells it covers, head first: for flags 2 and 8 the head is the bottom or right cell.
   */
  public int[][] shape()
  {
    int[][] cells = new int[span][2];
    boolean reversed = (flags & 0xa) > 0;
    for (int i = 0; i < span; i++)
    {
      int along = reversed ? span - 1 - i : i;
      cells[i][0] = position[0] + ((flags & 0x3) > 0 ? 0 : along);
      cells[i][1] = position[1] + ((flags & 0x3) > 0 ? along : 0);
    }
    return cells;
  }

  public int width()
  {
    return (flags & 0x3) > 0 ? 1 : span;
  }

  public int height()
  {
    return (flags & 0x3) > 0 ? span : 1;
  }

  public void reset()
  {
    position[0] = startX;
    position[1] = startY;
  }
}

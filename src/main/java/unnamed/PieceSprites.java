package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The pieces' images and the slide of the piece that moved last.
 */
public final class PieceSprites
{
  public static Image[] images;
  /**
   * For each piece of the board: its colour and the index of its image.
   */
  public static int[][] spriteMap;
  public static int draggingIndex = -1;
  /**
   * Where the sliding piece is drawn, in px from its cell.
   */
  public static int[] dragOffset = new int[2];
}

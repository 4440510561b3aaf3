package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one of two faces: 0 plain, 1 bold. Text is white over a black shadow, and outlined
 * text yellow inside a black outline, so both read on the light and the dark screens.
 */
public final class TextRenderer
{
  private static final int TEXT_COLOR = 0xffffff;
  private static final int OUTLINE_TEXT_COLOR = 0xffe000;
  private static final int SHADOW_COLOR = 0x000000;
  public int currentFont;
  private int defaultFont;
  private int style;
  private Font font;

  public TextRenderer(int font)
  {
    defaultFont = font;
    setFont(font);
  }

  public void setFont(int index)
  {
    currentFont = index;
    font = Font.getFont(Font.FACE_PROPORTIONAL, (index == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | style, Font.SIZE_SMALL);
  }

  /**
   * Back to the face the renderer was made with, in plain style.
   */
  public void resetFont()
  {
    style = Font.STYLE_PLAIN;
    setFont(defaultFont);
  }

  /**
   * Adds a Font style (italic, underlined) to both faces; 0 is plain.
   */
  public void setStyle(int fontStyle)
  {
    style = fontStyle;
    setFont(currentFont);
  }

  public int baseline()
  {
    return font.getBaselinePosition();
  }

  public int fontHeight()
  {
    return font.getHeight();
  }

  public int measureWidth(String text)
  {
    return font.stringWidth(text);
  }

  /**
   * Anchor 0 puts the text's left edge at x, 1 centres it on x; y is its top.
   */
  public void drawText(Graphics graphics, String text, int x, int y, int anchor)
  {
    int graphicsAnchor = Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT);
    graphics.setFont(font);
    graphics.setColor(SHADOW_COLOR);
    graphics.drawString(text, x + 1, y + 1, graphicsAnchor);
    graphics.setColor(TEXT_COLOR);
    graphics.drawString(text, x, y, graphicsAnchor);
  }

  public void drawOutlined(Graphics graphics, String text, int x, int y, int anchor)
  {
    int graphicsAnchor = Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT);
    graphics.setFont(font);
    graphics.setColor(SHADOW_COLOR);
    graphics.drawString(text, x - 1, y, graphicsAnchor);
    graphics.drawString(text, x + 1, y, graphicsAnchor);
    graphics.drawString(text, x, y - 1, graphicsAnchor);
    graphics.drawString(text, x, y + 1, graphicsAnchor);
    graphics.setColor(OUTLINE_TEXT_COLOR);
    graphics.drawString(text, x, y, graphicsAnchor);
  }

  /**
   * Draws the text broken into lines no wider than width, lineGap px apart beyond the font height.
   */
  public void drawWrapped(Graphics graphics, String text, int x, int y, int anchor, int width, int lineGap)
  {
    String[] lines = wrap(text, width);
    for (int i = 0; i < lines.length; i++)
    {
      drawText(graphics, lines[i], x, y + i * (fontHeight() + lineGap), anchor);
    }
  }

  public int wrappedHeight(String text, int width, int lineGap)
  {
    return wrap(text, width).length * (fontHeight() + lineGap);
  }

  /**
   * Breaks the text at spaces into lines no wider than width. A word wider than width on its own
   * is broken between letters.
   */
  public String[] wrap(String text, int width)
  {
    Vector lines = new Vector();
    String line = "";
    int start = 0;
    while (start < text.length())
    {
      int end = text.indexOf(' ', start);
      if (end == -1)
      {
        end = text.length();
      }
      String word = text.substring(start, end);
      start = end + 1;
      String joined = line.length() == 0 ? word : line + " " + word;
      if (measureWidth(joined) <= width)
      {
        line = joined;
        continue;
      }
      if (line.length() > 0)
      {
        lines.addElement(line);
      }
      while (measureWidth(word) > width && word.length() > 1)
      {
        int cut = word.length() - 1;
        while (cut > 1 && measureWidth(word.substring(0, cut)) > width)
        {
          cut--;
        }
        lines.addElement(word.substring(0, cut));
        word = word.substring(cut);
      }
      line = word;
    }
    if (line.length() > 0)
    {
      lines.addElement(line);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}

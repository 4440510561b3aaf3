package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text that scrolls a line at a time.
 */
public final class Dialog
{
  private TextRenderer renderer;
  private int x;
  private int y;
  private int width;
  private int height;
  private int lineGap;
  private int anchor;
  private boolean outlined;
  private boolean framed;
  private String[] lines;
  int topLine;

  /**
   * lineGap is added between lines, anchor is TextRenderer's (0 left, 1 centred), outlined draws
   * the text outlined and framed draws a border round the box.
   */
  public Dialog(TextRenderer renderer, int x, int y, int width, int height, int lineGap, int anchor, boolean outlined, boolean framed)
  {
    this.renderer = renderer;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.lineGap = lineGap;
    this.anchor = anchor;
    this.outlined = outlined;
    this.framed = framed;
  }

  /**
   * Wraps the text to the box's width, from the first line unless keepScroll is set.
   */
  public void setText(String text, boolean keepScroll)
  {
    lines = renderer.wrap(text, width);
    if (!keepScroll || topLine > lastTopLine())
    {
      topLine = 0;
    }
  }

  private int lineHeight()
  {
    return renderer.fontHeight() + lineGap;
  }

  /**
   * The highest first line that still fills the box: scrolling stops there.
   */
  private int lastTopLine()
  {
    int visible = height / lineHeight();
    if (visible < 1)
    {
      visible = 1;
    }
    return lines.length > visible ? lines.length - visible : 0;
  }

  public void draw(Graphics graphics)
  {
    if (lines == null)
    {
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    if (framed)
    {
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }
    graphics.clipRect(x, y, width, height);
    int textX = anchor == 1 ? x + (width >> 1) : x;
    for (int i = topLine; i < lines.length && (i - topLine + 1) * lineHeight() <= height; i++)
    {
      if (outlined)
      {
        renderer.drawOutlined(graphics, lines[i], textX, y + (i - topLine) * lineHeight(), anchor);
      }
      else
      {
        renderer.drawText(graphics, lines[i], textX, y + (i - topLine) * lineHeight(), anchor);
      }
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * 1 scrolls up a line and 0 down, stopping at either end.
   */
  public void handleKey(int direction)
  {
    if (lines == null)
    {
      return;
    }
    if (direction == 1 && topLine > 0)
    {
      topLine--;
    }
    else if (direction == 0 && topLine < lastTopLine())
    {
      topLine++;
    }
  }

  /**
   * True while the dialog holds no text, so the caller sets the text of its new page.
   */
  public boolean needsText()
  {
    return lines == null;
  }

  /**
   * Drops the text, so that the next page's text is set on the next frame.
   */
  public void clearText()
  {
    lines = null;
    topLine = 0;
  }

  public void release()
  {
    lines = null;
  }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menus, each a list of item ids with their labels from the current text bundle. Kind 0 lists
 * the languages, 1 is the main menu, 2 the options, 3 the in-game menu and 4 the extras.
 */
public final class MenuList
{
  private static final String[] LANGUAGE_NAMES = { "English", "Deutsch", "Español", "Français", "Italiano", "Português", "Polski" };
  private static final int[][] KIND_ITEMS = { null, { 17, 20, 21, 22 }, { 40, 41, 42, 43 }, { 40, 42, 50, 51, 52 }, { 31, 32, 33 } };
  public int kind = -1;
  public int selected = -1;
  public int[] itemIds;
  public String[] itemTexts;
  public int lastIndex;

  /**
   * Builds the menu of that kind and selects its first item. In the language menu an item's id is
   * its index in GameCanvas.languageMap.
   */
  public void open(int menuKind)
  {
    kind = menuKind;
    if (kind == 0)
    {
      itemIds = new int[GameCanvas.languageMap.length];
      for (int i = 0; i < itemIds.length; i++)
      {
        itemIds[i] = i;
      }
    }
    else
    {
      itemIds = KIND_ITEMS[kind];
    }
    lastIndex = itemIds.length - 1;
    selected = 0;
    rebuildLabels();
  }

  /**
   * 0 moves up and 1 down, wrapping round at either end.
   */
  public void move(int direction)
  {
    if (direction == 0)
    {
      selected = selected > 0 ? selected - 1 : lastIndex;
    }
    else
    {
      selected = selected < lastIndex ? selected + 1 : 0;
    }
  }

  /**
   * Rebuilds the labels, after the language or a setting shown in them changed. The building of
   * the main menu is laid out again for them.
   */
  public void rebuildLabels()
  {
    itemTexts = new String[itemIds.length];
    for (int i = 0; i < itemIds.length; i++)
    {
      itemTexts[i] = label(itemIds[i]);
    }
    GameCanvas.layoutDirty = true;
  }

  private static String label(int id)
  {
    TextBundle texts = GameCanvas.textBundle;
    switch (id)
    {
      case 17:
        return texts.getString(0);
      case 20:
        return texts.getString(1);
      case 21:
        return texts.getString(2);
      case 22:
        return texts.getString(3);
      case 31:
        return texts.getString(22);
      case 32:
        return texts.getString(24);
      case 33:
        return texts.getString(25);
      case 40:
        return texts.getString(4) + ": " + texts.getString(GameCanvas.musicOn ? 15 : 16);
      case 41:
        return texts.getString(6);
      case 42:
        return texts.getString(5) + ": " + texts.getString(GameCanvas.vibrateOn ? 15 : 16);
      case 43:
        return texts.getString(7);
      case 50:
        return texts.getString(19);
      case 51:
        return texts.getString(20);
      case 52:
        return texts.getString(21);
    }
    return LANGUAGE_NAMES[GameCanvas.languageMap[id]];
  }

  /**
   * Draws the items lineHeight apart from y in face font (-1 keeps the current one). The selected
   * item is outlined when outline is 1 and sits on a bar when bar is 1. Returns the selected row's y.
   */
  public int draw(Graphics graphics, int x, int y, int anchor, int lineHeight, int font, int bar, int outline)
  {
    TextRenderer renderer = GameCanvas.textRenderer;
    if (font != -1)
    {
      renderer.setFont(font);
    }
    // When not all rows fit above the screen bottom, the rows shown follow the selected one.
    int rows = (GameCanvas.screenHeight - y - renderer.fontHeight()) / lineHeight + 1;
    int first = selected >= rows ? selected - rows + 1 : 0;
    int selectedY = y;
    for (int i = first; i <= lastIndex && i < first + rows; i++)
    {
      int rowY = y + (i - first) * lineHeight;
      if (i != selected)
      {
        renderer.drawText(graphics, itemTexts[i], x, rowY, anchor);
        continue;
      }
      selectedY = rowY;
      if (bar == 1)
      {
        graphics.setColor(4157614);
        graphics.fillRect(0, rowY - 1, GameCanvas.screenWidth, renderer.fontHeight() + 2);
        graphics.setColor(0);
        graphics.drawRect(-1, rowY - 1, GameCanvas.screenWidth + 2, renderer.fontHeight() + 1);
      }
      if (outline == 1)
      {
        renderer.drawOutlined(graphics, itemTexts[i], x, rowY, anchor);
      }
      else
      {
        renderer.drawText(graphics, itemTexts[i], x, rowY, anchor);
      }
    }
    return selectedY;
  }
}

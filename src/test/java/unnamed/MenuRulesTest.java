/*
 * Tests the menu, dialog and wrapping helpers by calling them directly rather than through keys. A
 * single launch, waited on until state 2, comes before every test in the class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest
  extends HeadlessGame
{
  private static final String TEXT = "Slide the pieces aside to clear a way for the red hero, then move it up and out.";

  @BeforeClass
  public static void start() throws Exception
  {
    launch("memory");
    waitFor(2);
  }

  @Test
  public void menusWrapRoundAtBothEnds()
  {
    MenuList menu = new MenuList();
    // From the first of four items, move(0) goes to lastIndex, so 0 steps up and 1 steps down. The
    // next move(1) wraps from the last item back to 0, and another reaches 1.
    menu.open(4);
    menu.move(0);
    assertEquals(menu.lastIndex, menu.selected);
    menu.move(1);
    assertEquals(0, menu.selected);
    menu.move(1);
    assertEquals(1, menu.selected);
  }

  @Test
  public void dialogScrollingStopsAtItsEnds()
  {
    TextRenderer renderer = new TextRenderer(0);
    // The box is 60 wide and two lines tall, so with L wrapped lines topLine ranges from 0 to L -
    // 2. Key 1 at the top stays at 0, and L + 3 presses of key 0 stop at L - 2; for L = 8 that is
    // 6, and one key 1 then gives 5.
    Dialog dialog = new Dialog(renderer, 0, 0, 60, 2 * renderer.fontHeight(), 0, 0, false, false);
    dialog.setText(TEXT, false);
    dialog.handleKey(1);
    assertEquals(0, dialog.topLine);
    int lines = renderer.wrap(TEXT, 60).length;
    for (int i = 0; i < lines + 3; i++)
    {
      dialog.handleKey(0);
    }
    assertEquals(lines - 2, dialog.topLine);
    dialog.handleKey(1);
    assertEquals(lines - 3, dialog.topLine);
  }

  @Test
  public void wrappedLinesKeepEveryLetterWithinTheWidth()
  {
    TextRenderer renderer = new TextRenderer(1);
    String text = TEXT + " Unbreakablewordwiderthanthebox";
    // The added word is wider than 50, so wrap has to break inside it. Every line must fit, and
    // the letters without spaces must equal the text's, so nothing is dropped or added.
    // wrappedHeight with a third argument of 0 must be the line count times the font height.
    String[] lines = renderer.wrap(text, 50);
    StringBuffer letters = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      assertTrue(renderer.measureWidth(lines[i]) <= 50);
      letters.append(lines[i].replace(" ", ""));
    }
    assertEquals(text.replace(" ", ""), letters.toString());
    assertEquals(lines.length * renderer.fontHeight(), renderer.wrappedHeight(text, 50, 0));
  }
}

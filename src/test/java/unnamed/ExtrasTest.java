/*
 * Opens the submenu reached by the third main-menu entry (kind 4) with a memory record store, and
 * checks its text screen in state 8. There LEFT and RIGHT step a page cursor that wraps between
 * two pages, and DOWN and UP scroll the dialog. The test then opens popup type 1 and closes it
 * with RIGHT_SOFT. Finally it confirms popup type 2, which ends the MIDlet after a message that a
 * MessageListener records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ExtrasTest
  extends HeadlessGame
{
  @Test
  public void helpPagesAboutAndMoreGames() throws Exception
  {
    launch("memory");
    toMainMenu();
    press(DOWN, DOWN, SELECT);
    assertEquals(4, GameCanvas.menu.kind);
    press(SELECT);
    waitFor(8);
    press(RIGHT);
    assertEquals(1, GameCanvas.cursor);
    press(RIGHT);
    assertEquals(0, GameCanvas.cursor);
    press(LEFT);
    assertEquals(1, GameCanvas.cursor);
    press(DOWN);
    int scrolled = GameCanvas.dialog.topLine;
    assertTrue(scrolled > 0);
    press(UP);
    assertTrue(GameCanvas.dialog.topLine < scrolled);
    press(RIGHT_SOFT);
    waitFor(5);

    press(DOWN, DOWN, SELECT, DOWN, SELECT);
    assertEquals(1, GameCanvas.popupType);
    press(RIGHT_SOFT);
    assertEquals(-1, GameCanvas.popupType);
    assertEquals(4, GameCanvas.menu.kind);

    // The buffer is final so the anonymous listener can append to it, and it collects every
    // message text so the search below finds the link in any of them.
    final StringBuffer shown = new StringBuffer();
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable cause)
      {
        shown.append(text);
      }
    });
    press(DOWN, DOWN, SELECT);
    assertEquals(2, GameCanvas.popupType);
    press(SELECT);
    waitForExit();
    // The pause after waitForExit gives a message shown while the MIDlet ends time to reach the
    // listener before the buffer is searched.
    Thread.sleep(300);
    assertTrue(shown.toString().indexOf("http://wap.gamestore.example") != -1);
  }
}

/*
 * Checks that leaving from the main menu asks first: a second right soft key closes the question,
 * and a yes saves both record stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest
  extends HeadlessGame
{
  @Test
  public void exitAsksAndYesSavesAndEnds() throws Exception
  {
    launch("memory");
    toMainMenu();
    press(RIGHT_SOFT);
    assertEquals(0, GameCanvas.popupType);
    press(RIGHT_SOFT);
    assertEquals(-1, GameCanvas.popupType);
    assertEquals(5, GameCanvas.state);
    // The fourth main-menu item also asks; yes ends the game and saves one gameplay byte per
    // level.
    press(DOWN, DOWN, DOWN, SELECT);
    assertEquals(0, GameCanvas.popupType);
    press(SELECT);
    waitForExit();
    RecordStore settings = RecordStore.openRecordStore("Firexit_Config", false);
    assertEquals(0, settings.getRecord(1)[0]);
    RecordStore progress = RecordStore.openRecordStore("Firexit_Gameplay", false);
    assertEquals(LevelData.levels.length, progress.getRecord(1).length);
  }
}

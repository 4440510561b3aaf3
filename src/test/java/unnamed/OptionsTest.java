/*
 * Opens the options menu (kind 2) from the main menu. Music on starts sound 0 and music off stops
 * it (playingId -1), and each toggle flips its own label. Item 2 turns vibration on and changes
 * its label. Item 1 opens the language list (kind 0), where the third entry sets languageIndex 2
 * and returns to kind 1 with texts from ES_main.txt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
  extends HeadlessGame
{
  @Test
  public void musicVibrationAndLanguageChangeWithTheirLabels() throws Exception
  {
    launch("memory");
    toMainMenu();
    assertFalse(GameCanvas.musicOn);
    press(DOWN, SELECT);
    assertEquals(2, GameCanvas.menu.kind);
    // The labels are captured before toggling, so the checks only need them to change and come
    // back, whatever language is in use.
    String musicOff = GameCanvas.menu.itemTexts[0];
    press(SELECT);
    assertTrue(GameCanvas.musicOn);
    assertEquals(0, SoundPlayer.playingId);
    assertFalse(musicOff.equals(GameCanvas.menu.itemTexts[0]));
    press(SELECT);
    assertFalse(GameCanvas.musicOn);
    assertEquals(-1, SoundPlayer.playingId);
    assertEquals(musicOff, GameCanvas.menu.itemTexts[0]);
    String vibrationOff = GameCanvas.menu.itemTexts[2];
    press(DOWN, DOWN, SELECT);
    assertTrue(GameCanvas.vibrateOn);
    assertFalse(vibrationOff.equals(GameCanvas.menu.itemTexts[2]));
    press(UP, SELECT);
    assertEquals(0, GameCanvas.menu.kind);
    press(DOWN, DOWN, SELECT);
    assertEquals(2, GameCanvas.languageIndex);
    assertEquals(1, GameCanvas.menu.kind);
    assertEquals(new TextBundle("/ES_main.txt").getString(0), GameCanvas.menu.itemTexts[0]);
  }
}

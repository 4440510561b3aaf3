/*
 * Uses file record stores so the settings outlast the MIDlet. The first launch picks language 1,
 * checked against string 11 of DE_main.txt, turns vibration on in the options menu and exits. A
 * second launch in the same home folder must come back with language 1 and vibration on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest
  extends HeadlessGame
{
  @Test
  public void theChosenLanguageAndVibrationAreKeptForTheNextLaunch() throws Exception
  {
    launch("file");
    waitFor(2);
    press(DOWN, SELECT);
    waitFor(3);
    assertEquals(1, GameCanvas.languageIndex);
    assertEquals(new TextBundle("/DE_main.txt").getString(11), GameCanvas.textBundle.getString(11));
    press(RIGHT_SOFT);
    waitFor(4);
    press(SELECT);
    waitFor(5);
    // Options, then vibration on; back to the main menu, exit and Yes.
    press(DOWN, SELECT, DOWN, DOWN, SELECT);
    assertTrue(GameCanvas.vibrateOn);
    press(RIGHT_SOFT, RIGHT_SOFT, SELECT);
    waitForExit();
    // Statics outlive the MIDlet in this JVM, so clearing the flag makes the later assertion
    // depend on what the new launch reads back from storage.
    GameCanvas.vibrateOn = false;
    launch("file");
    while (GameCanvas.state < 2)
    {
      Thread.sleep(10);
    }
    waitFor(3);
    assertEquals(1, GameCanvas.languageIndex);
    assertTrue(GameCanvas.vibrateOn);
  }
}

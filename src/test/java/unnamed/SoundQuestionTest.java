package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest
  extends HeadlessGame
{
  @Test
  public void yesTurnsMusicOnAndTheTitleLeadsToTheMainMenu() throws Exception
  {
    launch("memory");
    waitFor(2);
    press(SELECT);
    waitFor(3);
    assertEquals(3, GameCanvas.popupType);
    press(LEFT_SOFT);
    waitFor(4);
    assertTrue(GameCanvas.musicOn);
    // Lets the Yes preview play out: with a sound output, a clip closed as it drains holds up the
    // host's sound, and so the game, for 2 s.
    Thread.sleep(1500);
    press('5');
    waitFor(5);
    assertEquals(-1, GameCanvas.popupType);
    assertEquals(1, GameCanvas.menu.kind);
    assertEquals(0, SoundPlayer.playingId);
    int smokeX = GameCanvas.smokeState[1][0];
    Thread.sleep(300);
    assertTrue(smokeX != GameCanvas.smokeState[1][0]);
  }
}

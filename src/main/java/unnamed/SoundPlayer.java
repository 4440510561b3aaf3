package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time while music is on: 0 the theme, 1 level solved, 2 the hero leaves the
 * building, 3 the level banner.
 */
public final class SoundPlayer
{
  private static final String[] FILES = { "/theme.wav", "/solved.wav", "/exit.wav", "/banner.wav" };
  private static Player player;
  static int playingId = -1;
  private static boolean looping;

  /**
   * Stops what plays and starts sound id. Asking again for the sound that loops does nothing, also
   * when it could not be played: a player that fails is dropped and the game goes on silent.
   */
  public void play(byte id, boolean loop)
  {
    if (!GameCanvas.musicOn || (looping && playingId == id))
    {
      return;
    }
    stopAll();
    playingId = id;
    looping = loop;
    try
    {
      player = Manager.createPlayer(getClass().getResourceAsStream(FILES[id]), "audio/x-wav");
      player.setLoopCount(loop ? -1 : 1);
      player.start();
    }
    catch (Exception e)
    {
      close();
    }
  }

  public void stopAll()
  {
    close();
    playingId = -1;
    looping = false;
  }

  private static void close()
  {
    if (player != null)
    {
      player.close();
    }
    player = null;
  }

  /**
   * Once a frame: a sound that has played to its end is freed.
   */
  public static void tick()
  {
    if (player != null && !looping && player.getState() != Player.STARTED)
    {
      close();
      playingId = -1;
    }
  }
}

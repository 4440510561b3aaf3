package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound at a time while music is on: 0 the theme, 1 level solved, 2 the hero leaves the
 * building, 3 the level banner.
 */
public final class SoundPlayer
  implements PlayerListener
{
  private static final String[] FILES = { "/theme.wav", "/solved.wav", "/exit.wav", "/banner.wav" };
  private static volatile Player player;
  /** The player whose sound has played to its end, told by the host on its own thread. */
  private static volatile Player ended;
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
      player.addPlayerListener(this);
      // One play is the default: MicroEmulator takes a loop count of 1 as one play more, with no end.
      if (loop)
      {
        player.setLoopCount(-1);
      }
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
   * Takes the end only of the player that plays now: a closed player tells of its end later.
   */
  public void playerUpdate(Player source, String event, Object data)
  {
    if (source == player && PlayerListener.END_OF_MEDIA.equals(event))
    {
      ended = source;
    }
  }

  /**
   * Once a frame: a sound that has played to its end is freed.
   */
  public static void tick()
  {
    if (player != null && !looping && ended == player)
    {
      close();
      playingId = -1;
    }
  }
}

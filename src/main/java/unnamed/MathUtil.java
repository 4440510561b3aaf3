package unnamed;

import java.util.Random;

public final class MathUtil
{
  private static final Random random = new Random();

  /**
   * A uniform random integer from min to max, both included.
   */
  public static int randomBetween(int min, int max)
  {
    return min + random.nextInt(max - min + 1);
  }
}

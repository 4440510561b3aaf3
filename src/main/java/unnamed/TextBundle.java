package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The strings of one language, read from a UTF-8 resource with one string a line: the string of
 * index i is on line i, counted from 0.
 */
public final class TextBundle
{
  private String[] strings;

  public TextBundle(String path)
  {
    Vector lines = new Vector();
    try
    {
      InputStream in = getClass().getResourceAsStream(path);
      Reader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = reader.read()) != -1)
      {
        if (c == '\n')
        {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        else if (c != '\r')
        {
          line.append((char) c);
        }
      }
      if (line.length() > 0)
      {
        lines.addElement(line.toString());
      }
      reader.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    strings = new String[lines.size()];
    lines.copyInto(strings);
  }

  public String getString(int index)
  {
    return strings[index];
  }
}

/*
 * Loads exactly 100 strings from a resource holding two UTF strings: all texts joined, then one
 * char per entry giving its length. Entries are cut out in order into the static array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
  public static String[] strings = new String[100];
  
  /**
   * Gives static code an object whose class can look up resources.
   */
  private static final StringTable instance = new StringTable();

  public static void load(String resName) throws IOException
  {
    InputStream is = instance.getClass().getResourceAsStream(resName);
    if (is != null)
    {
      DataInputStream dis = new DataInputStream(is);
      try
      {
        String data = dis.readUTF();
        String indices = dis.readUTF();

        int count = indices.length();
        if (count != 100) throw new IOException("Wrong string count: " + count);

        for (int i=0, pos=0; i<100; ++i)
        {
          // Each char's value is a length; lengths 3 and 5 take data[0,3) and data[3,8).
          int curLen = indices.charAt(i);
          strings[i] = data.substring(pos, pos+curLen);
          pos += curLen;
        }
      }
      finally
      {
        dis.close();
      }
    }
    else throw new IOException(resName + ": File not found");
  }
}

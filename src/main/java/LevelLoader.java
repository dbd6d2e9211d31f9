/*
 * Reads the level records from the maps resource into a static list, then hands them out by index;
 * getLevel needs loadLevels to have run first, since the list stays null until then.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class LevelLoader {
  private static Vector levels;


  public static Level getLevel(int levelIdx) {
    return (Level) levels.elementAt(levelIdx);
  }




  public static void loadLevels() {
    try {
      DataInputStream dataStream = new DataInputStream(GameAssets.openResource("/maps.bin"));
      DataInputStream mapStream = new DataInputStream(dataStream);
      // Skips a two-byte field that comes before the level count.
      mapStream.skip(2);
      short levelCount = mapStream.readShort();
      levels = new Vector();
      for (int i = 0; i < levelCount; i++) {
        // Each record starts with a two-byte prefix, which is read and discarded before the level
        // body.
        mapStream.readShort();
        Level level = Level.readLevel(mapStream);
        levels.addElement(level);
      }
      mapStream.close();

    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}

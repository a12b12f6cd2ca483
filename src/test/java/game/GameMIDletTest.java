/*
 * Checks GameMIDlet's static resource and record helpers once the MIDlet has started. A lookup
 * that misses by file or by entry index gives null. A hit gives exactly one entry, and syncRecord
 * writes saveData and reads it back.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Resource entries and the saved record. */
public class GameMIDletTest {
  @Test
  public void resourcesGiveExactEntriesOrNull() throws Exception {
    Midp.start();
    assertNull(GameMIDlet.readResource("/res/none.bin", 0));
    assertNull(GameMIDlet.openResource("/res/none.bin", 0));
    assertNull(GameMIDlet.loadImage("/res/none.bin", 0));
    assertNull(GameMIDlet.readResource("/res/m.bin", 4));
    assertNull(GameMIDlet.readResource("/res/m.bin", -1));
    assertNull(GameMIDlet.openResource("/res/m.bin", 4));
    assertNull(GameMIDlet.loadImage("/res/otherPng.bin", 2));

    // Entry 1 of m.bin holds two shorts, 90 and 100, then 90 * 100 bytes: 4 + 9000 = 9004 in all,
    // and after the shorts 9000 bytes remain in the stream.
    assertEquals(4 + 90 * 100, GameMIDlet.readResource("/res/m.bin", 1).length);
    InputStream in = GameMIDlet.openResource("/res/m.bin", 1);
    assertEquals(90, GameMIDlet.readShort(in));
    assertEquals(100, GameMIDlet.readShort(in));
    assertEquals(90 * 100, in.available());
    Image image = GameMIDlet.loadImage("/res/otherPng.bin", 1);
    assertEquals(160, image.getWidth());
    assertEquals(60, image.getHeight());
  }

  @Test
  public void recordRoundTrips() throws Exception {
    Midp.start();
    byte[] data = GameMIDlet.saveData;
    byte[] saved = {3, 1, 7, 0, 0};
    data[0] = 3;
    data[1] = 1;
    data[2] = 5;
    data[4] = 0;
    // Argument 1 writes the record and 0 reads it back. The second write must replace the first,
    // so byte 2 returns as 7, not 5.
    GameMIDlet.syncRecord(1);
    data[2] = 7;
    GameMIDlet.syncRecord(1);
    for (int i = 0; i < data.length; i++) {
      data[i] = 0;
    }
    GameMIDlet.syncRecord(0);
    assertArrayEquals(saved, data);
  }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: GameMIDlet shows the canvas, which runs intro, sound prompt, loading, title slide. */
public class StartTest {
  @Test
  public void startReachesMainMenu() throws Exception {
    Midp.start();
    // State 0 holds only when this is the first test in the JVM, because Midp.start runs the
    // MIDlet once.
    assertEquals(0, GameCanvas.state);
    assertTrue("sound prompt", Midp.paintUntil(19, 20));
    Midp.press(-6);
    Midp.paint(1);
    assertEquals("loading", 1, GameCanvas.state);
    // saveData[1] is 1 after a yes to sound.
    assertEquals(1, GameMIDlet.saveData[1]);
    assertTrue("title slide", Midp.paintUntil(22, 30));
    assertTrue("main menu", Midp.paintUntil(2, 200));
  }
}

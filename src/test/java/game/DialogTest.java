/*
 * Drives the shared canvas through Midp to check its dialogs: each test paints frames and presses
 * keys, then reads the static states of GameCanvas, PromoScreen and Player. The MIDlet starts only
 * once and its statics persist between tests. Each test therefore begins with Midp.play,
 * Midp.start or Midp.toMenu to bring the canvas to a known point.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The purchase dialog of a byte-0 = 100 record, the revive dialog after a death, the help and about
 * pages, and a paint that fails.
 */
public class DialogTest {
  @Test
  public void purchaseDialogStaysUnpaid() throws Exception {
    Player player = Midp.play(30);
    assertEquals(0, GameMIDlet.saveData[4]);
    // Positions are fixed point with ten fraction bits, so 320 << 10 is 327680, pixel 320; the
    // next frame must then open state 27 with PromoScreen in 100.
    player.xPos = 320 << 10;
    Midp.paint(1);
    assertEquals(27, GameCanvas.state);
    assertEquals(100, PromoScreen.state);
    // The stub AdBridge answers every order unpaid while testAnswerPaid is false, so the record's
    // byte 4 must still be 0 afterwards.
    Midp.press(-6);
    Midp.paint(1);
    assertEquals("send failed", 102, PromoScreen.state);
    assertEquals(0, GameMIDlet.saveData[4]);
  }

  @Test
  public void deathOpensReviveDialogThenMenu() throws Exception {
    Player player = Midp.play(11);
    player.hp = 5;
    // Raising the player 300 pixels with only 5 hp sets up the death; paintUntil allows up to 200
    // frames to reach the revive dialog.
    player.yPos -= 300 << 10;
    assertTrue("revive dialog", Midp.paintUntil(27, 200));
    assertEquals(44, player.state);
    assertEquals(103, PromoScreen.state);
    Midp.press(-7);
    assertTrue("main menu", Midp.paintUntil(2, 30));
  }

  @Test
  public void aboutReturnsToMainMenuAfterHelpInPlay() throws Exception {
    GameCanvas canvas = Midp.start();
    Midp.play(10);
    Midp.press(-6);
    Midp.paint(10);
    canvas.menuCursor = 3;
    Midp.press(-6);
    assertTrue("help", Midp.paintUntil(9, 5));
    Midp.press(-7);
    assertTrue("back in the settings", Midp.paintUntil(24, 5));
    canvas.menuCursor = 0;
    Midp.press(-6);
    assertTrue("main menu", Midp.paintUntil(2, 100));
    canvas.selectedItem = 5;
    Midp.press(-5);
    assertTrue("about", Midp.paintUntil(10, 5));
    Midp.press(-7);
    assertTrue("back to the main menu", Midp.paintUntil(2, 5));
  }

  @Test
  public void paintThatThrowsLetsTheNextPaintBeAsked() throws Exception {
    GameCanvas canvas = Midp.start();
    Midp.toMenu();
    // dialogText is private, so reflection is used to null it and make the paint of state 10
    // throw.
    Field text = GameCanvas.class.getDeclaredField("dialogText");
    text.setAccessible(true);
    text.set(canvas, null);
    GameCanvas.state = 10;
    try {
      // Midp.frame turns an exception that the game caught and printed into an AssertionError
      // carrying that text, so the catch checks the message.
      Midp.paint(1);
      fail("no dialog text");
    } catch (AssertionError e) {
      assertTrue(e.getMessage().contains("NullPointerException"));
    }
    Field painting = GameCanvas.class.getDeclaredField("painting");
    painting.setAccessible(true);
    // painting must be false again after the failed paint, so that the next paint can run;
    // gotoMainMenu then leaves the shared canvas usable.
    assertFalse((Boolean) painting.get(canvas));
    canvas.gotoMainMenu();
  }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The purchase dialog of a byte-0 = 100 record, and the revive dialog after a death. */
public class DialogTest {
  @Test
  public void purchaseDialogStaysUnpaid() throws Exception {
    Player player = Midp.play(30);
    assertEquals(0, GameMIDlet.saveData[4]);
    player.xPos = 320 << 10;
    Midp.paint(1);
    assertEquals(27, GameCanvas.state);
    assertEquals(100, PromoScreen.state);
    Midp.press(-6);
    Midp.paint(1);
    assertEquals("send failed", 102, PromoScreen.state);
    assertEquals(0, GameMIDlet.saveData[4]);
  }

  @Test
  public void deathOpensReviveDialogThenMenu() throws Exception {
    Player player = Midp.play(11);
    player.cooldown = 5;
    player.yPos -= 300 << 10;
    assertTrue("revive dialog", Midp.paintUntil(27, 200));
    assertEquals(44, player.state);
    assertEquals(103, PromoScreen.state);
    Midp.press(-7);
    assertTrue("main menu", Midp.paintUntil(2, 30));
  }
}

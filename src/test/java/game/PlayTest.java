package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play: a new game from the main menu, a strike and its combo on an enemy, a stage's exit
 * (script type 3) into the next one, and the boss of stage 9 beaten by its countdown tower.
 */
public class PlayTest {
  @Test
  public void newGameLoadsStage10AndPlays() throws Exception {
    GameCanvas canvas = Midp.start();
    Midp.toMenu();
    Midp.press(-5);
    assertTrue(Midp.paintUntil(4, 100));
    assertEquals(10, Engine.loadedIndex);
    assertEquals(10, canvas.stageIndex);
    assertTrue("story page", GameCanvas.inDialog);
    Midp.press(-5);
    Midp.paint(10);
    assertFalse(GameCanvas.inDialog);

    Player player = (Player) Engine.getInstance().getPlayer();
    assertTrue(player.isActive);
    int x = player.xPos;
    canvas.keyPressed(-4);
    Midp.paint(5);
    canvas.keyReleased(-4);
    assertTrue("walks right", player.xPos > x);

    player.yPos -= 64 << 10;
    Midp.paint(1);
    assertFalse(player.onGround);
    for (int i = 0; i < 30 && !player.onGround; i++) {
      Midp.paint(1);
    }
    assertTrue(player.onGround);
    assertEquals("lands on the floor tiles", 672, (player.yPos >> 10) + player.hitBottom);
  }

  @Test
  public void exitScriptLoadsNextStage() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(10);
    player.xPos = 600 << 10;
    Midp.paint(1);
    assertEquals(0, canvas.stageIndex);
    assertEquals("progress saved", 0, GameMIDlet.saveData[2]);
    assertTrue(Midp.paintUntil(3, 60));
    assertTrue(Midp.paintUntil(4, 60));
    assertEquals(0, Engine.loadedIndex);
    assertTrue(Engine.getInstance().getPlayer().isActive);
  }

  @Test
  public void strikeHoldsEnemyAndFireGoesOnWithCombo() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(0);
    Creature enemy = (Creature) Engine.entities[1];
    enemy.xPos = player.xPos + (40 << 10);
    enemy.yPos = player.yPos;
    int health = enemy.cooldown;
    canvas.keyPressed(-5);
    Midp.paint(1);
    canvas.keyReleased(-5);
    assertEquals("strike", 28, player.state);
    assertEquals("stunned and held", 12, enemy.state);
    assertEquals(health - 1, enemy.cooldown);
    assertEquals(enemy, Player.grabbed[0]);
    canvas.keyPressed(-5);
    Midp.paint(1);
    canvas.keyReleased(-5);
    for (int i = 0; i < 10 && player.state == 28; i++) {
      Midp.paint(1);
    }
    assertEquals("combo", 29, player.state);
    assertEquals(health - 2, enemy.cooldown);
  }

  @Test
  public void countdownEndDuringBossAttackLoadsStage29() throws Exception {
    Midp.play(9);
    BossActor boss = Engine.getInstance().getBoss();
    Tower tower = Engine.getInstance().getPanel();
    for (int i = 0; i < 100 && boss.state != 2; i++) {
      Midp.paint(1);
    }
    tower.cooldown = 1;
    for (int i = 0; i < 5 && tower.cooldown > 0; i++) {
      Midp.paint(1);
    }
    assertEquals("the player on the tower", 0, tower.cooldown);
    assertEquals("the boss attacks", 2, boss.state);
    assertTrue(Midp.paintUntil(3, 200));
    assertTrue(Midp.paintUntil(4, 60));
    assertEquals(29, Engine.loadedIndex);
    // The boss saved stage 10 as the one to continue from; a new game would ask first.
    GameMIDlet.saveData[2] = 0;
  }
}

/*
 * Plays stages on the shared canvas through Midp: each test enters a stage, moves entities or
 * holds keys, paints frames, then checks positions, states and the record. Positions are fixed
 * point with ten fraction bits, so tests write pixel << 10 and read xPos >> 10. The hold helper is
 * how a key stays down across frames. Tests that change byte 2 of saveData set it back to 0, so
 * that later tests start a new game the same way.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play: a new game from the main menu, jumps, a climb and a drop, a strike and its combo on an
 * enemy, the companion's patrol and carry, a stage's exit (script type 3) into the next one, and
 * the boss of stage 9 beaten by its countdown tower.
 */
public class PlayTest {
  @Test
  public void newGameLoadsStage10AndPlays() throws Exception {
    GameCanvas canvas = Midp.start();
    Midp.toMenu();
    // On a fresh main menu, key -5 starts a new game. State 4 is also what Midp.enter waits for
    // after loading, and the story page then stays open until a second -5.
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

    // Lifting the player 64 pixels leaves him airborne on the next frame. Up to 30 frames are
    // allowed for the fall, after which his bottom edge (yPos >> 10 plus hitBottom) must rest at
    // 672.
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
    // Stage 9 is left through its boss, which the last test covers. Stage 10 leads back to 0, and
    // every other stage leads to the next one.
    for (int stage = 0; stage < 30; stage++) {
      if (stage == 9) {
        continue;
      }
      int next = stage == 10 ? 0 : stage + 1;
      Sprite player = Midp.enter(stage);
      // The shift binds looser than the minus, so this is (pixelWidth - 40) << 10. A map 640 wide
      // puts the player at pixel 600, and the next frame must run the exit.
      player.xPos = Engine.getInstance().map.pixelWidth() - 40 << 10;
      Midp.paint(1);
      assertEquals(next, canvas.stageIndex);
      // Saved progress in byte 2 is checked only for stages 0 to 10.
      if (stage <= 10) {
        assertEquals("progress saved", next, GameMIDlet.saveData[2]);
      }
      assertTrue("from " + stage, Midp.paintUntil(3, 60));
      assertTrue(Midp.paintUntil(4, 60));
      assertEquals(next, Engine.loadedIndex);
      assertTrue(Engine.getInstance().getPlayer().isActive);
    }
    // Byte 2 is reset so the record left for later tests does not depend on this loop.
    GameMIDlet.saveData[2] = 0;
  }

  @Test
  public void strikeHoldsEnemyAndFireGoesOnWithCombo() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(0);
    Creature enemy = (Creature) Engine.entities[1];
    enemy.xPos = player.xPos + (40 << 10);
    enemy.yPos = player.yPos;
    int health = enemy.hp;
    // The enemy stands 40 pixels ahead at the same height, so one held frame must strike it. Each
    // hit costs it one hp.
    hold(canvas, -5, 1);
    assertEquals("strike", 28, player.state);
    assertEquals("stunned and held", 12, enemy.state);
    assertEquals(health - 1, enemy.hp);
    assertEquals(enemy, Player.grabbed[0]);
    hold(canvas, -5, 1);
    // Paints at most 10 frames until strike state 28 ends; the second press must turn it into
    // combo 29.
    for (int i = 0; i < 10 && player.state == 28; i++) {
      Midp.paint(1);
    }
    assertEquals("combo", 29, player.state);
    assertEquals(health - 2, enemy.hp);
    hold(canvas, -5, 1);
    for (int i = 0; i < 40 && player.state != 31; i++) {
      Midp.paint(1);
    }
    assertEquals("last strike, wipe, then the throw", 31, player.state);
    assertEquals(enemy, Player.grabbed[0]);
  }

  @Test
  public void dashGrabsEnemyFromBehind() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(0);
    Creature enemy = (Creature) Engine.entities[1];
    enemy.xPos = player.xPos + (70 << 10);
    enemy.setState(0, 0, 0);
    // Two separate holds of key -2, one of two frames and one of four, must end with the idle
    // enemy 70 pixels ahead grabbed, in state 17.
    hold(canvas, -2, 2);
    hold(canvas, -2, 4);
    assertEquals("grabbed", 17, player.state);
    assertEquals(enemy, Player.grabbed[0]);
  }

  @Test
  public void jumpLandsAndTheBlockIsClimbedHungFromAndDroppedOff() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(0);
    // A jump in place must land back at pixel 40 in state 0 within 20 frames. Fifty frames of key
    // -4 then carry the player to the block he climbs.
    hold(canvas, -1, 2);
    Midp.paint(20);
    assertEquals("a jump in place lands", 0, player.state);
    assertEquals(40, player.xPos >> 10);
    hold(canvas, -4, 50);
    hold(canvas, -1, 2);
    Midp.paint(25);
    assertEquals("climbed onto the block", 624, player.yPos >> 10);
    hold(canvas, -4, 20);
    assertEquals("hangs at its edge", 6, player.state);
    hold(canvas, -2, 2);
    assertEquals("lets go", 11, player.state);
  }

  @Test
  public void companionCarriesPlayerOnToTheSwingingArm() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(6);
    // Key -4 is pressed again each frame, for at most 200 frames, until state 42; grabbed[0] must
    // then be the first entity of group 16.
    for (int i = 0; i < 200 && player.state != 42; i++) {
      canvas.keyPressed(-4);
      Midp.paint(1);
    }
    canvas.keyReleased(-4);
    assertEquals("held by the arm", Engine.entityGroups[16][0], Player.grabbed[0]);
  }

  @Test
  public void companionPatrolsFacingLeftAndCarriesFromAWaypoint() throws Exception {
    Player player = Midp.play(6);
    player.xPos = 300 << 10;
    Companion companion = (Companion) Engine.entities[1];
    // These settings are forced on the companion, and with them the asserts expect a limit 160
    // pixels left of home and a return to home within 60 frames.
    Engine.entityTypeData[1][7] = 5;
    companion.setState(1, 0, Integer.MIN_VALUE | 1);
    int home = companion.xPos;
    Midp.paint(2);
    assertEquals("walks left", home - (160 << 10), companion.limitX);
    for (int i = 0; i < 60 && companion.xPos != home; i++) {
      Midp.paint(1);
    }
    assertEquals("turns at its limit and comes home", home, companion.xPos);
    companion.xPos = 352 << 10;
    Player.partner = companion;
    // The companion becomes the player's partner and is put in state 3, substate 2. think() runs
    // once before painting, and the carry must end with substate 2.
    companion.setState(3, 0, 2);
    companion.think();
    Midp.paint(2);
    assertEquals("the carry ends at the waypoint", 2, companion.subState);
  }

  @Test
  public void countdownEndDuringBossAttackLoadsStage29() throws Exception {
    Midp.play(9);
    BossActor boss = Engine.getInstance().getBoss();
    Tower tower = Engine.getInstance().getTower();
    for (int i = 0; i < 100 && boss.state != 2; i++) {
      Midp.paint(1);
    }
    // Once the boss reaches state 2, the tower is left at one hp. The player on it must take that
    // hp within five frames, and loading must then reach stage 29.
    tower.hp = 1;
    for (int i = 0; i < 5 && tower.hp > 0; i++) {
      Midp.paint(1);
    }
    assertEquals("the player on the tower", 0, tower.hp);
    assertEquals("the boss attacks", 2, boss.state);
    assertTrue(Midp.paintUntil(3, 200));
    assertTrue(Midp.paintUntil(4, 60));
    assertEquals(29, Engine.loadedIndex);
    // The boss saved stage 10 as the one to continue from; a new game would ask first.
    GameMIDlet.saveData[2] = 0;
  }

  /**
   * Keeps the key down through the given number of painted frames, then releases it; no frame is
   * painted after the release.
   */
  private static void hold(GameCanvas canvas, int key, int frames) {
    canvas.keyPressed(key);
    Midp.paint(frames);
    canvas.keyReleased(key);
  }
}

/*
 * Calls Engine.runScript directly with a stage's script ids, then reads the engine, canvas and
 * entity fields that each script type changes. Each test plays its stage first through Midp.play,
 * because the ids refer to the scripts of the loaded stage.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Engine.runScript, each type on the stage whose plan holds it (ids as the stage lists them). */
public class ScriptTest {
  @Test
  public void actionAndDialog() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(10);
    Engine engine = Engine.getInstance();
    engine.runScript(1);
    // Script 1 of stage 10 must set keyCode to 2, lock input and mark triggered[1].
    assertEquals("type 0 holds the right key", 2, canvas.keyCode);
    assertTrue(canvas.inputLocked);
    assertTrue(Engine.triggered[1]);
    engine.runScript(0);
    // Script 0 opens a dialog: 8 lines load, the first and last are checked by their text, and the
    // player waits in state 50.
    assertTrue("type 1", engine.dialogActive);
    assertEquals(50, player.state);
    assertEquals(8, engine.dialogLines.length);
    assertEquals("楚留香", engine.dialogLines[0]);
    assertEquals("对话0 第2句", engine.dialogLines[7]);
  }

  @Test
  public void hintAndMarker() throws Exception {
    Player player = Midp.play(0);
    Engine engine = Engine.getInstance();
    engine.runScript(0);
    assertTrue("type 5", Engine.triggered[0]);
    // The hint is the first sprite of group 33. It must follow the player with frame 12, 40 pixels
    // above him.
    FollowSprite hint = (FollowSprite) Engine.entityGroups[33][0];
    assertTrue(hint.isActive && hint.followLeader);
    assertEquals(12, hint.frameIndex);
    assertEquals(player.yPos - (40 << 10), hint.yPos);
    engine.runScript(1);
    assertTrue("type 4", Engine.triggered[1]);
  }

  @Test
  public void captureScene() throws Exception {
    Player player = Midp.play(1);
    player.xPos = 320 << 10;
    Midp.paint(1);
    assertEquals("type 7", 46, player.state);
    assertEquals(0, Player.stageIndex);
    Midp.paint(15);
    assertTrue("key prompt on screen", Engine.getInstance().effectSprite.isVisible);
  }

  @Test
  public void framesAndTargets() throws Exception {
    Midp.play(3);
    Engine engine = Engine.getInstance();
    engine.runScript(0);
    assertEquals("type 2", 1, Engine.entities[1].frameIndex);
    engine.runScript(1);
    assertTrue("type 6", ((Obstacle) Engine.entities[6]).activated);
    assertTrue(((Obstacle) Engine.entities[7]).activated);
    assertTrue(((Tower) Engine.entities[8]).armed);
    // scriptData is private and static, so reflection zeroes byte 19 of script 1. Entity 6 must
    // then stay unactivated, which shows the script reaches only the ids it lists.
    Field scripts = Engine.class.getDeclaredField("scriptData");
    scripts.setAccessible(true);
    ((byte[][]) scripts.get(null))[1][19] = 0;
    ((Obstacle) Engine.entities[6]).activated = false;
    engine.runScript(1);
    assertFalse("only listed ids", ((Obstacle) Engine.entities[6]).activated);
  }

  @Test
  public void cameraLock() throws Exception {
    Midp.play(4);
    Engine.getInstance().runScript(0);
    assertTrue("type 8", GameCanvas.cameraLocked);
    // The offsets must be 7 * 16 = 112 and 12 * 16 = 192.
    assertEquals(7 * 16, GameCanvas.lockOffsetX);
    assertEquals(12 * 16, GameCanvas.lockOffsetY);
  }

  @Test
  public void barsOpenAndClose() throws Exception {
    Midp.play(6);
    Engine engine = Engine.getInstance();
    engine.runScript(0);
    assertTrue("type 9", engine.overlayActive);
    assertEquals(0, engine.overlayPhase);
    // runExitScript(0) must move the bars from phase 0 to phase 1.
    engine.runExitScript(0);
    assertEquals(1, engine.overlayPhase);
  }

  @Test
  public void lastExitEndsGame() throws Exception {
    Midp.play(30);
    assertNotNull(Engine.getInstance());
    // Script 1 on stage 30 must bring the canvas to state 5 within 60 frames.
    Engine.getInstance().runScript(1);
    assertTrue("type 3 on 30", Midp.paintUntil(5, 60));
  }
}

/*
 * Checks single game rules on the shared canvas: the two-slot key ring, tile sweeps by a
 * TileMover, the side an Obstacle reports, the stage 3 lift and a tower shot. Stages are entered
 * through Midp.play so that map and sprite data are loaded. Positions are pixels shifted left by
 * ten.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key ring, the tile sweeps, the obstacle sides, the stage 3 lift and a tower's shot. */
public class RulesTest {
  @Test
  public void keyRingKeepsTwoDroppingOldest() throws Exception {
    GameCanvas canvas = Midp.start();
    canvas.clearKeyBuffer();
    assertEquals(0, canvas.pollKey());
    // Three pushes into a ring of two drop the oldest. 1 is lost, 2 and 4 come out in order, and
    // an empty ring polls 0.
    canvas.pushKey(1);
    canvas.pushKey(2);
    canvas.pushKey(4);
    assertEquals(2, canvas.pollKey());
    assertEquals(4, canvas.pollKey());
    assertEquals(0, canvas.pollKey());
  }

  @Test
  public void tileMoverLandsOnTileAndStopsAtWall() throws Exception {
    Midp.play(10);
    TileMover mover = new TileMover(2, SpriteData.getCached(2));
    mover.activate(99);
    mover.setFrame(0);
    mover.statusFlags = 1;
    mover.xPos = 100 << 10;
    mover.yPos = 640 << 10;
    // A fall of 80 pixels in one update from y 640 would go far past the floor at 672. The sweep
    // must stop the bottom edge there and set onGround.
    mover.velY = 80 << 10;
    mover.update();
    assertTrue(mover.onGround);
    assertEquals("fast fall stops on the floor", 672, (mover.yPos >> 10) + mover.hitBottom);

    mover.xPos = 600 << 10;
    mover.velX = 8 << 10;
    // Updates at 8 pixels each, at most 20, run until velX drops to 0. The right edge must then
    // sit at 639, short of the map side.
    for (int i = 0; i < 20 && mover.velX != 0; i++) {
      mover.update();
    }
    assertEquals(0, mover.velX);
    assertEquals("stops short of the map side", 639, (mover.xPos >> 10) + mover.hitRight);
    assertTrue(mover.onGround);

    // The right edge starts exactly on pixel 320, and a 20-pixel move must reach 340. A fall from
    // bottom 608 must likewise reach 628.
    mover.xPos = (320 - mover.hitRight) << 10;
    mover.velX = 20 << 10;
    mover.update();
    assertEquals("a move from a tile boundary goes its whole way", 340,
        (mover.xPos >> 10) + mover.hitRight);
    mover.yPos = (608 - mover.hitBottom) << 10;
    mover.velX = 0;
    mover.velY = 20 << 10;
    mover.update();
    assertEquals("so does a fall", 628, (mover.yPos >> 10) + mover.hitBottom);
  }

  @Test
  public void obstacleReportsSides() throws Exception {
    Midp.start();
    SpriteData data = SpriteData.load(10, 2);
    Obstacle block = new Obstacle(10, data);
    block.setFrame(0);
    block.xPos = 200 << 10;
    block.yPos = 300 << 10;
    Sprite other = new Sprite(10, data);
    other.setFrame(0);
    // Each row gives other's x, y and the side expected from both collidesWith and getSide. With
    // the block at 200, 300: y 283 expects 1, y 314 expects 2, x 160 expects 3, x 240 expects 4,
    // and x 300 expects 0.
    int[][] cases = {{200, 283, 1}, {200, 314, 2}, {160, 300, 3}, {240, 300, 4}, {300, 300, 0}};
    for (int[] c : cases) {
      other.xPos = c[0] << 10;
      other.yPos = c[1] << 10;
      assertEquals("at " + c[0] + "," + c[1], c[2], block.collidesWith(other));
      assertEquals(c[2], block.getSide());
    }
  }

  @Test
  public void stage3LiftLetsPlayerPassUnderLiftsItsRiderAndLetsHimJumpOff() throws Exception {
    GameCanvas canvas = Midp.start();
    Player player = Midp.play(3);
    Obstacle lift = (Obstacle) Engine.entities[2];
    player.xPos = 190 << 10;
    canvas.keyPressed(-4);
    Midp.paint(8);
    canvas.keyReleased(-4);
    Midp.paint(1);
    // From 190, eight walking frames and one more must end at 254, so the lift does not stop him
    // underneath it.
    assertEquals("walks on under it", 254, player.xPos >> 10);
    player.xPos = 150 << 10;
    // After key 51 at x 150 and 40 frames, the lift must be at 606, with the rider's yPos 17 << 10
    // above its own.
    canvas.keyPressed(51);
    Midp.paint(1);
    canvas.keyReleased(51);
    Midp.paint(40);
    assertEquals("risen two tiles", 606, lift.yPos >> 10);
    assertEquals("with its rider", lift.yPos - (17 << 10), player.yPos);
    canvas.keyPressed(-1);
    Midp.paint(8);
    canvas.keyReleased(-1);
    // The jump must take him more than 40 pixels above the lift's top.
    assertTrue("a jump leaves its top", player.yPos >> 10 < (lift.yPos >> 10) - 40);
  }

  @Test
  public void shotThatMeetsThePlayerAsItStopsEnds() throws Exception {
    Player player = Midp.play(3);
    // spawnEntity(8, -1) gives a BulletActor. Placed 16 pixels above the player with subState 1,
    // it must end and become inactive within 20 frames.
    BulletActor shot = (BulletActor) Engine.getInstance().spawnEntity(8, -1);
    shot.setFrame(6);
    shot.direction = 3;
    shot.subState = 1;
    shot.xPos = player.xPos;
    shot.yPos = player.yPos - (16 << 10);
    Midp.paint(20);
    assertFalse("removed once it ends", shot.isActive);
  }
}

package game;

/**
 * Solid platforms and blocks the player stands on, hangs from or grabs (kinds 10, 14 and 15).
 * Category 3 makes the engine update them first, even while paused, and findCollider test them.
 */
public final class Obstacle extends Sprite {
  /** This tick's move in fixed point, carried over to whoever rides on it. */
  public int dx;
  /**
   * Player.handleGrab adds dy to a rider's y so the rider follows a moving obstacle.
   */
  public int dy;
  /** Tick at which kinds 10 and 14 were triggered. */
  public int startTick;
  /** Set by a script: starts kinds 14 and 15. */
  public boolean activated;
  /**
   * Written by collidesWith and read back through getSide.
   */
  private int side;
  private int homeX;
  private int homeY;
  private int endX;
  private int endY;
  private int speed;
  private int delay;
  private boolean returning;

  public Obstacle(int type, SpriteData spriteData) {
    super(type, spriteData);
  }

  /**
   * Bytes 7 and 8 give the far end as signed tile offsets across and down, byte 9 the speed in
   * pixels per tick (at least 1), byte 10 the ticks kinds 10 and 14 wait once triggered.
   */
  protected boolean load(byte[] data) {
    super.load(data);
    category = 3;
    homeX = xPos;
    homeY = yPos;
    // Tile offsets are scaled to pixels, then to fixed point. data[7] 2 with tileWidth 16 gives 32
    // px, which is 32768.
    endX = xPos + (data[7] * tileMap.tileWidth << 10);
    endY = yPos + (data[8] * tileMap.tileHeight << 10);
    // data[9] 3 gives 3072, which is 3 px per tick.
    speed = data[9] << 10;
    delay = data[10];
    subState = 0;
    activated = false;
    returning = false;
    dx = 0;
    dy = 0;
    return true;
  }

  /**
   * Kinds 10 and 14 rest in subState 0 until triggered (1: the player lands on or grabs them,
   * or a script activates a kind 14), wait delay ticks from startTick, travel once to the far end
   * and stop there in 2. Kind 15 shuttles between its two ends once activated.
   */
  public void update() {
    advanceFrame();
    int oldX = xPos;
    int oldY = yPos;
    if (kind == 15) {
      // Arrival flips returning, so the next tick heads for the other end. Until activated, kind
      // 15 does not move.
      if (activated && (returning ? moveTo(homeX, homeY) : moveTo(endX, endY))) {
        returning = !returning;
      }
    } else {
      // A script trigger takes the same entry as a landing: startTick is set and the next frame is
      // shown, but only once, from subState 0.
      if (kind == 14 && activated && subState == 0) {
        subState = 1;
        startTick = canvas.animTick;
        setFrame(frameIndex + 1);
      }
      // The check is a strict greater-than, so delay 0 starts moving on the tick after the
      // trigger.
      if (subState == 1 && canvas.animTick - startTick > delay && moveTo(endX, endY)) {
        subState = 2;
      }
    }
    // Measured after all movement, so a resting obstacle reports 0 and carries no rider.
    dx = xPos - oldX;
    dy = yPos - oldY;
  }

  /** One step toward (x, y); true on arrival. */
  private boolean moveTo(int x, int y) {
    int[] step = computeVelocity(xPos, yPos, x, y, 0, speed);
    return moveToward(x, y, step[0], step[1]);
  }

  /**
   * Touching counts from 2 pixels above the top, so a rider snapped 1 pixel above still touches;
   * a sprite moving up off the top is not landing on it.
   * Returns the side other sinks into least and keeps it for getSide: 1 top, 2 bottom, 3 left,
   * 4 right; 0 when apart.
   */
  public int collidesWith(Sprite other) {
    side = 0;
    if (collidesWithFeet(other, 0)) {
      // other's bottom at 101 and this top at 100 give 101 - 98 = 3 px of depth, counting the 2 px
      // allowance.
      int top = (other.yPos >> 10) + other.hitBottom - ((yPos >> 10) + hitTop - 2);
      int bottom = (yPos >> 10) + hitBottom - ((other.yPos >> 10) + other.hitTop);
      int left = (other.xPos >> 10) + other.hitRight - ((xPos >> 10) + hitLeft);
      int right = (xPos >> 10) + hitRight - ((other.xPos >> 10) + other.hitLeft);
      int least = top;
      // A sprite moving up that sinks least through the top gets 0. It still counts as touching a
      // side when that depth is smaller.
      side = other.velY < 0 ? 0 : 1;
      if (bottom < least) {
        least = bottom;
        side = 2;
      }
      if (left < least) {
        least = left;
        side = 3;
      }
      // Ties keep the earlier side, in the order top, bottom, left, right.
      if (right < least) {
        side = 4;
      }
    }
    return side;
  }

  public int getSide() {
    return side;
  }
}

/*
 * Base game object holding a fixed-point position and velocity, the current animation frame with
 * its two collision boxes, status flags, and links to the engine, canvas and map. create picks a
 * subclass by kind, activate binds it to a slot and the Engine singleton before remove or anything
 * using stage runs, and load fills position and frame from a spawn record. Each tick, update
 * advances the frame and integrates motion, think lets subclasses act, and draw culls against a
 * 240 by 320 view before handing the frame to SpriteData. The collision helpers build pixel boxes
 * from the hit or alt offsets and test them with overlapsRect on the other sprite.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Sprite {
  private static int idSeed = 0;
  /**
   * Block base plus one for each setFrame call that passes the range check, so uid changes
   * whenever the frame is set.
   */
  private int uid;
  protected int kind;
  public boolean isActive;
  public boolean isVisible;
  /**
   * Bits 31 and 30 flip horizontally and vertically; setFrame takes the low 16 bits as the frame
   * index.
   */
  protected int frameInfo;
  protected int frameIndex;
  protected int frameTick;
  protected int category;
  protected int groupFlags;
  protected boolean facingLeft;
  protected boolean loops;
  /**
   * Set once the tick reaches frameLength and kept until the next setFrame.
   */
  protected boolean frameEnded;
  public boolean pushing;
  protected short frameLength;
  /**
   * Hit box edges in pixels relative to xPos and yPos shifted right by 10, already mirrored for
   * the current flip bits.
   */
  protected int hitLeft;
  protected int hitRight;
  protected int hitTop;
  protected int hitBottom;
  protected int altLeft;
  protected int altRight;
  protected int altTop;
  protected int altBottom;
  public static final int[] defaultTypeData = new int[8];
  public int hp;
  public int subState;
  public boolean onGround;
  public int slot;
  /**
   * Positions and velocities carry 10 fraction bits, so 1024 is one pixel.
   */
  public int xPos;
  public int yPos;
  public int prevVelX;
  public int prevVelY;
  public int velX;
  public int velY;
  public int accelX;
  public int accelY;
  public int maxVelX;
  public int maxVelY;
  public int effect;
  public int palette;
  public int state;
  public int tickStartState;
  /**
   * Bit 4 lets a sprite receive onCollide from notifyOverlaps, bit 8 is needed on both sides for
   * findOverlap, and bit 16 adds the canCollideWith call.
   */
  public int statusFlags;
  protected int flashTimer;
  protected GameCanvas canvas;
  protected Engine stage;
  protected Controller tileMap;
  protected SpriteData frameSet;

  public Sprite(int type, SpriteData spriteData) {
    kind = type;
    frameSet = spriteData;
    isActive = false;
    category = 0;
    assignId();
  }

  private void assignId() {
    uid = idSeed;
    idSeed += 1000000;
  }

  private void incrementId() {
    uid++;
  }

  /**
   * Kinds not listed fall back to a plain Sprite, whose think, onCollide and collision hooks do
   * nothing.
   */
  public static final Sprite create(int type, SpriteData spriteData) {
    switch (type) {
      case 0:
        return new Player(type, spriteData);
      case 1:
      case 6:
      case 33:
        return new FollowSprite(type, spriteData);
      case 2:
      case 3:
      case 20:
        return new Creature(type, spriteData);
      case 5:
        return new Companion(type, spriteData);
      case 4:
      case 8:
      case 13:
        return new BulletActor(type, spriteData);
      case 7:
      case 9:
      case 11:
      case 12:
      case 16:
      case 17:
      case 19:
      case 34:
      case 35:
      case 36:
        return new Tower(type, spriteData);
      case 10:
      case 14:
      case 15:
        return new Obstacle(type, spriteData);
      case 18:
        return new BossActor(type, spriteData);
      case 28:
        return new TerrainWalker(type, spriteData);
      case 31:
        return new Carrier(type, spriteData);
      default:
        return new Sprite(type, spriteData);
    }
  }

  protected boolean load(byte[] spriteDataParam) {
    // The coordinate read at offset 1 (offset 3 for y) is in pixels and is shifted into fixed
    // point, e.g. 100 becomes 102400.
    xPos = GameMIDlet.readInt(spriteDataParam, 1, 2) << 10;
    yPos = GameMIDlet.readInt(spriteDataParam, 3, 2) << 10;
    palette = spriteDataParam[6];
    // the two high bits of byte 5 carry the horizontal and vertical flip flags
    int frameIndexParam = spriteDataParam[5] & 63;
    // Bit 7 maps to frameInfo bit 31 and bit 6 to bit 30; the low six bits are the frame, so a
    // record can only start on frames 0 to 63.
    if ((spriteDataParam[5] & 128) != 0) {
      frameIndexParam |= -2147483648;
    }
    if ((spriteDataParam[5] & 64) != 0) {
      frameIndexParam |= 1073741824;
    }
    setFrame(frameIndexParam);
    velY = prevVelY = 0;
    velX = prevVelX = 0;
    accelX = accelY = 0;
    // In pixels per tick these caps are 15.5 horizontally and 21 vertically.
    maxVelX = 15872;
    maxVelY = 21504;
    flashTimer = 0;
    effect = 0;
    onGround = true;
    loops = true;
    category = 0;
    return true;
  }

  public final Sprite activate(int entityIdParam) {
    slot = entityIdParam;
    isActive = true;
    stage = Engine.getInstance();
    canvas = stage.game;
    tileMap = stage.map;
    return this;
  }

  public final void remove() {
    stage.removeEntity(slot);
  }

  public final void setFrame(int frameInfoParam) {
    // frameInfo is stored even when the index fails the check; in that case the boxes, tick and
    // frameIndex keep their old values.
    frameInfo = frameInfoParam;
    int frameIndexParam = frameInfoParam & 0xFFFF;
    if ((frameIndexParam >= 0) && (frameIndexParam <= this.frameSet.getFrameCount())) {
      if ((frameInfo & Integer.MIN_VALUE) == 0) {
        hitLeft = this.frameSet.frameLeft[frameIndexParam];
        hitRight = this.frameSet.frameTop[frameIndexParam];
        altLeft = this.frameSet.frameClipX[frameIndexParam];
        altRight = this.frameSet.frameClipY[frameIndexParam];
      } else {
        // A horizontal flip negates and swaps the two edges so left stays below right: edges -8
        // and 6 become -6 and 8.
        hitLeft = -this.frameSet.frameTop[frameIndexParam];
        hitRight = -this.frameSet.frameLeft[frameIndexParam];
        altLeft = -this.frameSet.frameClipY[frameIndexParam];
        altRight = -this.frameSet.frameClipX[frameIndexParam];
      }
      // Vertical extents come from frameRight and frameBottom and are mirrored the same way under
      // bit 30.
      if ((frameInfo & 1073741824) == 0) {
        hitTop = this.frameSet.frameRight[frameIndexParam];
        hitBottom = this.frameSet.frameBottom[frameIndexParam];
        altTop = this.frameSet.frameClipWidth[frameIndexParam];
        altBottom = this.frameSet.frameClipHeight[frameIndexParam];
      } else {
        hitTop = -this.frameSet.frameBottom[frameIndexParam];
        hitBottom = -this.frameSet.frameRight[frameIndexParam];
        altTop = -this.frameSet.frameClipHeight[frameIndexParam];
        altBottom = -this.frameSet.frameClipWidth[frameIndexParam];
      }

      this.frameLength = frameSet.getFrameLength(frameIndexParam);
      // Restarting the tick and clearing frameEnded makes every setFrame replay the frame from its
      // start, even when the frame is the same one.
      this.frameTick = 0;
      this.frameEnded = false;
      this.frameIndex = frameIndexParam;
      // The flip bits go to groupFlags, so any mirrored frame sets facingLeft.
      this.groupFlags = frameInfo & 0xF0000000;
      this.facingLeft = ((frameInfo & 0xF0000000) != 0);
      incrementId();
    }
  }

  public final void advanceFrame() {
    frameTick += 1;
    // With frameLength 4 the tick runs 0 to 3; the call that reaches 4 wraps it to 0 when looping
    // or holds it at 3, and marks the frame ended in both cases.
    if (frameTick >= frameLength) {
      if (loops) {
        frameTick = 0;
      } else {
        frameTick -= 1;
      }
      frameEnded = true;
    }
  }

  public final boolean isFrameEnded() {
    return frameEnded;
  }

  public void update() {
    advanceFrame();
    // Position moves by the velocity from before this tick's acceleration, so a change in accelX
    // shows in xPos one tick later.
    prevVelX = velX;
    prevVelY = velY;
    velX += accelX;
    // The cap applies only in the direction of the acceleration; a velocity already beyond maxVelX
    // with zero or opposite acceleration is left as it is.
    if ((accelX > 0) && (velX > maxVelX)) {
      velX = maxVelX;
    }
    if ((accelX < 0) && (velX < -maxVelX)) {
      velX = -maxVelX;
    }
    velY += accelY;
    if ((accelY > 0) && (velY > maxVelY)) {
      velY = maxVelY;
    }
    if ((accelY < 0) && (velY < -maxVelY)) {
      velY = -maxVelY;
    }
    xPos += prevVelX;
    yPos += prevVelY;
  }

  public void think() {
  }

  public final void draw(Graphics graphics, int cameraX, int cameraY) {
    // While flashTimer is nonzero it is decremented on each call, and the sprite is drawn only on
    // odd results: from 4 it draws at 3 and 1 and skips 2 and 0, then draws on every call.
    if ((flashTimer == 0) || (--flashTimer > 0 && (flashTimer & 0x1) != 0)) {
      int deltaX = (xPos >> 10) - cameraX;
      int deltaY = (yPos >> 10) - cameraY;
      int isFlippedX = frameInfo & Integer.MIN_VALUE;
      int isFlippedY = frameInfo & 1073741824;
      int xOffsetFlip;
      int xOffsetDraw;
      // frameSet.height is the right reach and width the left reach, both negated and exchanged
      // when flipped; vertically anchorY is the lower reach and anchorX the upper.
      if (isFlippedX != 0) {
        xOffsetFlip = -this.frameSet.height;
        xOffsetDraw = -this.frameSet.width;
      } else {
        xOffsetFlip = this.frameSet.width;
        xOffsetDraw = this.frameSet.height;
      }
      if (deltaX + xOffsetDraw < 0 || deltaX + xOffsetFlip > 240) {
        isVisible = false;
        return;
      }
      int yOffsetFlip;
      int yOffsetDraw;
      if (isFlippedY != 0) {
        yOffsetFlip = -this.frameSet.anchorY;
        yOffsetDraw = -this.frameSet.anchorX;
      } else {
        yOffsetFlip = this.frameSet.anchorX;
        yOffsetDraw = this.frameSet.anchorY;
      }
      if (deltaY + yOffsetDraw < 0 || deltaY + yOffsetFlip > 320) {
        isVisible = false;
        return;
      }
      // isVisible is only written when the flash test lets the sprite through, so a skipped blink
      // frame keeps the previous value.
      isVisible = true;
      this.frameSet.draw(graphics, deltaX, deltaY, frameInfo, frameTick, palette, effect);
    }
  }

  public final int getCategory() {
    return category;
  }

  public int getMass() {
    if (kind == 0) {
      return 20;
    }
    if (kind == 6) {
      return 50;
    }
    return 0;
  }

  /**
   * The lighter sprite wins and equal masses go to the smaller yPos, e.g. a kind 0 sprite (20)
   * beats a FollowSprite (30).
   */
  public final boolean hasPriorityOver(Sprite other) {
    int thisMass = getMass();
    int otherMass = other.getMass();
    if (thisMass < otherMass) {
      return true;
    }
    if (thisMass > otherMass) {
      return false;
    }
    if (yPos < other.yPos) {
      return true;
    }
    return false;
  }

  public final boolean overlapsRect(int x1, int y1, int x2, int y2) {
    // A zero-width or zero-height box on either side never overlaps.
    if (hitLeft == hitRight || hitTop == hitBottom ||
        x1 == x2 || y1 == y2) {
      return false;
    }
    int adjustedX1_a = (xPos >> 10) + hitLeft;
    int adjustedX1_b = (xPos >> 10) + hitRight;
    int adjustedY1_a = (yPos >> 10) + hitTop;
    int adjustedY1_b = (yPos >> 10) + hitBottom;
    // Edges are inclusive, so boxes that only touch count as overlapping.
    if ((adjustedX1_b < x1 || adjustedX1_a > x2) ||
        (adjustedY1_b < y1 || adjustedY1_a > y2)) {
      return false;
    }
    return true;
  }

  protected final boolean collidesWithBox(Sprite other, int boxType) {
    int leftOffset = 0;
    int rightOffset = 0;
    int topOffset = 0;
    int bottomOffset = 0;
    // Any boxType other than 0 or 1 leaves a zero-size box, which overlapsRect always rejects.
    if (boxType == 0) {
      leftOffset = hitLeft;
      rightOffset = hitRight;
      topOffset = hitTop;
      bottomOffset = hitBottom;
    } else if (boxType == 1) {
      leftOffset = altLeft;
      rightOffset = altRight;
      topOffset = altTop;
      bottomOffset = altBottom;
    }
    int left = leftOffset + (xPos >> 10);
    int right = rightOffset + (xPos >> 10);
    int top = topOffset + (yPos >> 10);
    int bottom = bottomOffset + (yPos >> 10);
    return other.overlapsRect(left, top, right, bottom);
  }

  protected final boolean overlapsAt(Sprite other, int boxType, int xOffset, int yOffset) {
    int leftOffset = 0;
    int rightOffset = 0;
    int topOffset = 0;
    int bottomOffset = 0;
    if (boxType == 0) {
      leftOffset = hitLeft;
      rightOffset = hitRight;
      topOffset = hitTop;
      bottomOffset = hitBottom;
    } else if (boxType == 1) {
      leftOffset = altLeft;
      rightOffset = altRight;
      topOffset = altTop;
      bottomOffset = altBottom;
    }
    int left = leftOffset + xOffset;
    int right = rightOffset + xOffset;
    int top = topOffset + yOffset;
    int bottom = bottomOffset + yOffset;
    return other.overlapsRect(left, top, right, bottom);
  }

  protected final boolean collidesWithFeet(Sprite other, int boxType) {
    int leftOffset = 0;
    int rightOffset = 0;
    int topOffset = 0;
    int bottomOffset = 0;
    if (boxType == 0) {
      leftOffset = hitLeft;
      rightOffset = hitRight;
      topOffset = hitTop;
      bottomOffset = hitBottom;
    } else if (boxType == 1) {
      leftOffset = altLeft;
      rightOffset = altRight;
      topOffset = altTop;
      bottomOffset = altBottom;
    }
    int left = leftOffset + (xPos >> 10);
    int right = rightOffset + (xPos >> 10);
    // The top edge is raised two pixels, so another sprite up to two pixels above the box still
    // registers.
    int top = topOffset + (yPos >> 10) - 2;
    int bottom = bottomOffset + (yPos >> 10);
    return other.overlapsRect(left, top, right, bottom);
  }

  protected final void clearFlag(int flags) {
    statusFlags &= ~flags;
  }

  protected final void setFlag(int flags) {
    statusFlags |= flags;
  }

  protected final boolean hasFlag(int flags) {
    if ((statusFlags & flags) != 0) {
      return true;
    }
    return false;
  }

  /**
   * True for a sprite spawned at run time: its slot is at or beyond Engine.freeSlotStart.
   */
  protected final boolean isSpawned() {
    if (slot >= Engine.freeSlotStart) {
      return true;
    }
    return false;
  }

  protected int getDamage() {
    return 0;
  }

  public boolean canCollideWith(Sprite other) {
    return false;
  }

  protected final void notifyOverlaps() {
    for (int i = 0; i < Engine.activeCount; i++) {
      Sprite entity = Engine.activeEntities[i];
      // This sprite's alt box is tested against the other sprite's hit box, and the other sprite
      // receives onCollide.
      if (entity.isActive && entity != this && entity.hasFlag(4) && collidesWithBox(entity, 1)) {
        entity.onCollide(this);
        if (hasFlag(16)) {
          canCollideWith(entity);
        }
      }
    }
  }

  public void onCollide(Sprite other) {
  }

  protected final Sprite findOverlap(int x, int y) {
    for (int i = 0; i < Engine.activeCount; i++) {
      Sprite entity = Engine.activeEntities[i];
      if (entity.isActive && entity != this && hasFlag(8) && entity.hasFlag(8) &&
          overlapsAt(entity, 0, x, y)) {
        return entity;
      }
    }
    return null;
  }

  protected final Sprite findGroupedOverlap(int x, int y) {
    for (int i = 0; i < Engine.activeCount; i++) {
      Sprite entity = Engine.activeEntities[i];
      // Only kinds 2 and 3 facing the opposite way to this sprite count, and both sprites need
      // flag 8.
      if (entity.isActive && entity != this &&
          (entity.kind == 2 || entity.kind == 3) &&
          hasFlag(8) && entity.hasFlag(8) &&
          overlapsAt(entity, 0, x, y) &&
          ((facingLeft && !entity.facingLeft) || (!facingLeft && entity.facingLeft))) {
        return entity;
      }
    }
    return null;
  }

  /**
   * Every sprite reaching here must be a Creature, or the first cast throws ClassCastException.
   * Sets flags 1, 2, 4, 8 and 16.
   */
  public final void reset() {
    statusFlags = 0x1F;

    // Pick the starting state from defaultTypeData[0], unless on frame 11
    if (this.frameIndex != 11) {
      int lotteryResult;
      if ((lotteryResult = defaultTypeData[0]) == 0) {
        ((Creature) this).setState(0, 0, (0x0 | this.groupFlags));
      } else if (lotteryResult == 1) {
        ((Creature) this).setState(23, 0, (0x1 | this.groupFlags));
      } else {
        ((Creature) this).setState(24, 0, (0x1 | this.groupFlags));
      }
    } else {
      ((Creature) this).setState(23, 1, this.frameInfo);
    }
    if (this.kind == 2) {
      this.hp = 20;
    } else {
      this.hp = 12;
    }
    ((Creature) this).shot = null;
  }

  /**
   * Returns a per-step velocity from (x1,y1) toward (x2,y2): the axis picked by mode (0 for x)
   * gets maxStep and the other gets its distance divided by the rounded-up step count; maxStep
   * must be nonzero because it divides the distance.
   */
  public final int[] computeVelocity(
      int x1,
      int y1,
      int x2,
      int y2,
      int mode,
      int maxStep) {
    int dx = Math.abs(x1 - x2);
    int dy = Math.abs(y1 - y2);
    int steps = 0;
    int tempVel2 = 0;
    int tempVel3 = 0;
    int velX;
    int velY;
    if (mode == 0) {
      velX = maxStep;
      // number of steps = horizontal distance / step size, rounded up if needed
      steps = (dx / maxStep);
      if ((dx % maxStep) != 0) {
        steps++;
      }
      // A zero horizontal distance gives zero steps, so all the motion goes onto y at maxStep.
      if (steps == 0) {
        velX = 0;
        velY = maxStep;
      } else {
        velY = dy / steps;
      }
      // clamp step size and adjust number of steps
      if (velY > maxStep) {
        // Example: dx 10, dy 100, maxStep 20 gives 1 step and velY 100, which is clamped to 20
        // over 5 steps with velX 2.
        velY = maxStep;
        steps = (dy / velY);
        if ((dy % velY) != 0) {
          steps++;
        }
        velX = dx / steps;
      }
    } else {
      velY = maxStep;
      steps = (dy / maxStep);
      if ((dy % maxStep) != 0) {
        steps++;
      }
      if (steps == 0) {
        velY = 0;
        velX = maxStep;
      } else {
        velX = dx / steps;
      }
      if (velX > maxStep) {
        velX = maxStep;
        steps = (dx / velX);
        if ((dx % velX) != 0) {
          steps++;
        }
        velY = dy / steps;
      }
    }
    // Signs point from the first point to the second, e.g. (0,0) to (100,30) with maxStep 20 gives
    // [20, 6].
    if (x1 - x2 >= 0) {
      velX = -velX;
    }
    if (y1 - y2 > 0) {
      velY = -velY;
    }
    int[] result = new int[2];
    result[0] = velX;
    result[1] = velY;
    return result;
  }

  public final boolean moveToward(
      int xTarget,
      int yTarget,
      int xStep,
      int yStep) {
    // Each axis snaps to its target once the step reaches or passes it, so it never overshoots;
    // the result is true only when both axes sit on the target.
    xPos += xStep;
    if (xStep >= 0) {
      if (xPos >= xTarget) {
        xPos = xTarget;
      }
    } else if (xPos <= xTarget) {
      xPos = xTarget;
    }
    yPos += yStep;
    if (yStep >= 0) {
      if (yPos >= yTarget) {
        yPos = yTarget;
      }
    } else if (yPos <= yTarget) {
      yPos = yTarget;
    }
    if (xPos == xTarget && yPos == yTarget) {
      return true;
    }
    return false;

  }

  public final void resolveCollisions() {
    // Scans the whole entities array, skipping null and inactive slots, rather than the active
    // list.
    for (int i = 0; i < Engine.entities.length; i++) {
      if (Engine.entities[i] != null &&
          Engine.entities[i].isActive &&
          Engine.entities[i] != this &&
          isBlockedBy(Engine.entities[i]) &&
          !Engine.entities[i].blocks(this)) {
        // other.blocks(this) runs first, and this sprite's blocks(other) runs only when that
        // returns false; the base versions of both hooks return false.
        blocks(Engine.entities[i]);
      }
    }
  }

  public boolean isBlockedBy(Sprite other) {
    return false;
  }

  public boolean blocks(Sprite other) {
    return false;
  }
}

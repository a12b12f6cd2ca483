package game;

/**
 * Moves a projectile whose behaviour depends on kind. Kind 4 runs states 0 to 2 through tick: it
 * travels forward to a stop point, swings along an arc around a pivot below it, then flies flat
 * until it stops. At that point it is removed and its Creature shooter is reset. Kinds 8 and 13
 * run updateBody, a three-step sequence kept in subState. Each tick, both scan
 * Engine.activeEntities and hit active sprites of kind 0, 2 or 3 that have flag 4 and overlap box
 * 1.
 */
public final class BulletActor extends TileMover {
    /**
     * Static and so shared by all bullets: 8 units per tick in 22.10.
     */
    public static int maxSpeed = 8192;
    public Sprite shooter;
    /**
     * Used by kinds 8 and 13: 0 moves +y, 1 moves -y, 2 moves +x, 3 moves -x.
     */
    public int direction;
    public int stopX;
    public int pivotX;
    public int pivotY;
    public int range = 24;
    /**
     * 1 when the bullet faced right at the start of the arc, 0 when it faced left.
     */
    public int side;
    /**
     * 0 while swinging out from the pivot, 1 after reversing.
     */
    public int phase;

    public BulletActor(int id, SpriteData data) {
       super(id, data);
    }

    public final int getMass() {
       return 40;
    }

    public final void think() {
       if (this.kind == 4) {
          this.tick();
       } else if (this.kind == 8 || this.kind == 13) {
          this.updateBody();
       }

    }

    public final void setState(int action, int subState, int frame) {
       this.state = action;
       this.subState = subState;
       this.setFrame(frame);
       if (this.kind == 4) {
          switch(this.state) {
          case 0:
             this.loops = true;
             if (!this.facingLeft) {
                // The stop point is 80 units (81920) ahead in the facing direction.
                this.stopX = this.xPos + 81920;
             } else {
                this.stopX = this.xPos - 81920;
             }
             break;
          case 1:
             this.onGround = false;
             // The pivot is kept in whole units, range units below the bullet, so the arc starts
             // from the bullet's position.
             this.pivotX = this.xPos >> 10;
             this.pivotY = (this.yPos >> 10) + this.range;
             if (!this.facingLeft) {
                this.side = 1;
             } else {
                this.side = 0;
             }

             this.phase = 0;
             // The first arc step runs at once, in the same call that set the state.
             this.pursueTarget();
             break;
          case 2:
             if (!this.facingLeft) {
                this.velX = maxSpeed;
             } else {
                this.velX = -maxSpeed;
             }

             this.velY = 0;
          }
       }

    }

    public final void tick() {
       if (this.state == 0) {
          this.moveUntilStop();
       } else if (this.state == 1) {
          this.pursueTarget();
       } else if (this.state == 2) {
          this.fireAtTarget();
       }

       // This check comes after the state step. hitTargets reads shooter.slot, so it must not run
       // without a shooter.
       if (this.shooter == null) {
          this.remove();
          return;
       }

       this.hitTargets();
    }

    public final void moveUntilStop() {
       if (!this.facingLeft) {
          // A velX of 0 also ends this state, so a blocked bullet still starts its arc.
          if (this.xPos >= this.stopX || this.velX == 0) {
             this.setState(1, 0, this.frameInfo);
          }
       } else if (this.xPos <= this.stopX || this.velX == 0) {
          this.setState(1, 0, this.frameInfo);
       }

    }

    public final void pursueTarget() {
       int dy = (this.yPos >> 10) - this.pivotY;
       // dx uses the position after this tick's velX, so the turn is decided one step ahead.
       int dx = (this.xPos + this.velX >> 10) - this.pivotX;
       if (this.phase != 1 && !this.onGround) {
          if (this.phase == 0) {
             // Example: with side 1, pivotX 100, a bullet reaching x 124 gives dx 24, which equals
             // range, so velX becomes -8192 and phase 1 begins.
             if (this.side == 0 && dx <= -this.range) {
                this.velX = maxSpeed;
                this.phase = 1;
             } else if (this.side == 1 && dx >= this.range) {
                this.velX = -maxSpeed;
                this.phase = 1;
             }
          }
       } else {
          // After the turn, or on landing, the arc ends once the bullet crosses back past the
          // pivot, stops, or is grounded. The side selects frame 0 or the top-bit frame for the
          // flat flight.
          if (this.side == 0 && (dx > 0 || this.velX == 0)) {
             this.setState(2, 0, 0);
             return;
          }

          if (this.side == 1 && (dx < 0 || this.velX == 0)) {
             this.setState(2, 0, Integer.MIN_VALUE);
             return;
          }

          if (this.onGround) {
             if (this.side == 0) {
                this.setState(2, 0, 0);
             } else if (this.side == 1) {
                this.setState(2, 0, Integer.MIN_VALUE);
             }
          }
       }

       // vertical speed follows a circle of radius range around the anchor
       int root;
       if (this.phase == 1) {
          root = GameCanvas.isqrt(this.range * this.range - dx * dx) - dy;
          this.velY = root << 10;
       } else {
          root = GameCanvas.isqrt(this.range * this.range - dx * dx);
          this.velY = root << 10;
       }

       if (this.velX == 0) {
          if (this.side == 0) {
             this.setState(2, 0, 0);
             return;
          }

          if (this.side == 1) {
             this.setState(2, 0, Integer.MIN_VALUE);
          }
       }

    }

    public final void fireAtTarget() {
       // Stopping horizontally ends the shot. The shooter must be a Creature; it loses its
       // projectile reference and goes to state 25.
       if (this.velX == 0) {
          this.remove();
          Creature owner;
          (owner = (Creature)this.shooter).shot = null;
          owner.setState(25, 0, 0 | owner.groupFlags);
       }

    }

    protected final void hitTargets() {
       for(int i = 0; i < Engine.activeCount; ++i) {
          Sprite other;
          if ((other = Engine.activeEntities[i]).isActive && other != this && (other.kind == 0 || other.kind == 2 || other.kind == 3) && other.hasFlag(4) && this.collidesWithBox(other, 1)) {
             // Touching its own shooter removes the bullet and sets the shooter to
             // state 25 instead of hitting.
             if (other.slot != this.shooter.slot) {
                other.onCollide(this);
                // For kind 4, canCollideWith returns at once; other kinds jump to their end
                // frames.
                if (this.hasFlag(16)) {
                   this.canCollideWith(other);
                }
             } else {
                this.remove();
                Creature owner = (Creature)this.shooter;
                owner.setState(25, 0, 0 | owner.groupFlags);
             }
          }
       }

    }

    /**
     * Same scan without the special case for the shooter. Kinds 8 and 13 use it.
     */
    protected final void hitTargetsPass() {
       for(int i = 0; i < Engine.activeCount; ++i) {
          Sprite other;
          if ((other = Engine.activeEntities[i]).isActive && other != this && (other.kind == 0 || other.kind == 2 || other.kind == 3) && other.hasFlag(4) && this.collidesWithBox(other, 1)) {
             other.onCollide(this);
             if (this.hasFlag(16)) {
                this.canCollideWith(other);
             }
          }
       }

    }

    /**
     * Non-4 kinds skip ahead to the end animation. subState 0 adds 2 frames and subState 1 adds 1,
     * then subState 2 lets updateBody remove the bullet when the frame ends. Example: frame 5 in
     * subState 0 becomes frame 7.
     */
    public final boolean canCollideWith(Sprite other) {
       if (this.kind == 4) {
          return true;
       } else {
          if (this.subState == 0) {
             this.setFrame(this.frameIndex + 2);
          } else if (this.subState == 1) {
             this.setFrame(this.frameIndex + 1);
          }

          this.loops = false;
          this.subState = 2;
          return true;
       }
    }

    public final void updateBody() {
       switch(this.subState) {
       case 0:
          // After the first frame ends, the bullet steps 16 units (16384) along direction and then
          // moves on at 8 units per tick.
          if (this.isFrameEnded()) {
             this.setFrame(this.frameIndex + 1);
             switch(this.direction) {
             case 0:
                this.yPos += 16384;
                this.velY = 8192;
                break;
             case 1:
                this.yPos -= 16384;
                this.velY = -8192;
                break;
             case 2:
                this.xPos += 16384;
                this.velX = 8192;
                break;
             case 3:
                this.xPos -= 16384;
                this.velX = -8192;
                break;
             default:
                break;
             }

             ++this.subState;
          }
          break;
       case 1:
          // Touching the player, or stopping on its own axis, advances to the end frame.
          if (this.stage.getPlayer().collidesWithBox(this, 1)) {
             this.setFrame(this.frameIndex + 1);
             this.loops = false;
             ++this.subState;
          }

          // Each branch here returns after its own scan, so the scan at the end runs only for the
          // other subStates. Either way there is one scan per tick.
          switch(this.direction) {
          case 0:
          case 1:
             // The subState test stops a second advance when the player hit above has already
             // moved it to subState 2.
             if (this.velY == 0 && this.subState == 1) {
                ++this.subState;
                this.setFrame(this.frameIndex + 1);
             }

             this.hitTargetsPass();
             return;
          case 2:
          case 3:
             if (this.velX == 0 && this.subState == 1) {
                ++this.subState;
                this.setFrame(this.frameIndex + 1);
             }

             this.hitTargetsPass();
             return;
          default:
             this.hitTargetsPass();
             return;
          }
       case 2:
          if (this.isFrameEnded()) {
             this.remove();
          }
          break;
       default:
          break;
       }

       this.hitTargetsPass();
    }
 }

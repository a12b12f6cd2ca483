/*
 * Drives one enemy creature through a per-tick state machine and one screen-edge runner. For kinds
 * 2 and 3, think() dispatches on state. setState sets the entry velocity, frame and flags for the
 * new state, and each update method advances the subState counter until it calls setState again.
 * onCollide and checkHealth turn hits into hurt, knockback or grab states, and kind 3 fires a
 * BulletActor when it enters state 26. Kind 20 instead runs updateRunner, which sets its speed
 * from the distance to the player, drains player energy while it is near or past the right screen
 * edge, and spawns towers every 30 units. Positions and velocities are fixed point with 10
 * fractional bits, so `>> 10` gives whole units.
 */
package game;

/**
 * The public int fields are tuning values and per-state scratch values. The sight fields are in
 * whole units. The tick fields are compared with canvas.animTick differences.
 */
public final class Creature extends TileMover {
   /**
    * Counts consecutive runner ticks near or past the right screen edge. It is reset to 0 when the
    * runner is back inside.
    */
   private int edgeTicks;
   /**
    * Last tower column handled by spawnTowers, where column = (x in units - 20) / 30.
    */
   private int spawnColumn;
   /**
    * Bullet made by fireShot for kind 3. clearShot removes it once the state is no longer 26.
    */
   public Sprite shot;
   /**
    * Ticks spent in landing state 1 on frame 5 or 6. Reaching 5 returns the creature to idle.
    */
   private int landTicks;
   /**
    * Reset to 0 on entering state 20. The second frame end in updateJumpWait ends the jump.
    */
   public int jumpCount;
   /**
    * Horizontal speed held while updateWalk is airborne, and restored on landing.
    */
   public int savedVelX;
   /**
    * Fixed-point x where the patrol began. patrolEnd is offset from it by the configured distance.
    */
   public int patrolStart;
   public int patrolEnd;
   /**
    * Tick at which the current patrol pause began. The pause lasts more than patrolPause ticks.
    */
   public int patrolPauseStart;
   public int patrolPause = 10;
   /**
    * canSeePlayer box: sightFar and sightNear extend the width on the two sides, and sightHeight
    * reaches upward from hitBottom.
    */
   public int sightFar = 80;
   public int sightNear = 16;
   public int sightHeight = 64;
   /**
    * Horizontal distance in units under which updateChase switches to stalking: sightRange for
    * kind 2, sightRangeWide for kind 3.
    */
   public int sightRange = 64;
   public int sightRangeWide = 80;
   /**
    * Ticks one chase step lasts before updateChase re-aims.
    */
   public int chaseStepTicks = 15;
   public int chaseStepTick;
   /**
    * Stalk ticks after lastSeenTick before attack state 26 starts.
    */
   public int alertTicks = 20;
   public int lastSeenTick;
   /**
    * Length of a stalk move, randomised in stalk step 0. Step 1 reuses the last value.
    */
   public int waitTicks;
   public int idleTicks = 5;
   public int lastActionTick;
   /**
    * Stalk step (0 or 1) to resume after the idle pause of step 3.
    */
   public int nextStep;
   /**
    * Divisor used by checkHealth. Health that is a multiple of it triggers knockback.
    */
   public int knockEvery = 4;
   /**
    * Target and per-tick step sizes for state 32. stepX and stepY are chosen in setState from the
    * frame.
    */
   public int destX;
   public int destY;
   public int stepX;
   public int stepY;
   /**
    * Velocities in 10-bit fixed point, so 2048 is 2 whole units. The *_GRAVITY values are starting
    * vertical velocities set by setState. updateKnockback waits for velY to climb back to 0 after
    * KNOCK_GRAVITY -8192, so negative values start the arc in the opposite direction to falling.
    */
   public static int WALK_SPEED = 2048;
   public static int WALK_STEP = 4096;
   public static int WALK_GRAVITY = -8192;
   public static int SHOT_SPEED = 8192;
   public static int KNOCK_SPEED = 4096;
   public static int KNOCK_GRAVITY = -8192;
   public static int STEP_Y_DEFAULT = 0;
   public static int DROP_SPEED = 0;
   public static int DASH_SPEED = 16384;
   public static int DASH_GRAVITY = 16384;
   public static int JUMP_SPEED = 12288;
   public static int JUMP_GRAVITY = -12288;
   public static int BOUNCE_GRAVITY = 12288;
   public static int RUSH_SPEED = 24576;
   public static int RUSH_GRAVITY = 0;
   public static int CHARGE_SPEED = 8192;
   public static int CHARGE_GRAVITY = -16384;
   public static int TURN_SPEED = 4096;
   public static int TURN_GRAVITY = -10240;
   public static int FALL_LIMIT = -16384;

   /**
    * Starts every creature in idle state 0 with frame 0 in its group.
    */
   public Creature(int id, SpriteData data) {
      super(id, data);
      this.setState(0, 0, 0 | this.groupFlags);
   }

   /**
    * Applies the loaded data, then picks the starting state. Kind 20 records its current tower
    * column: at x = 200 units, (200 - 20) / 30 = 6, so no tower spawns until it reaches column 7.
    * For other kinds, a non-zero column 10 of the type row means waiting state 34. Otherwise
    * column 7 selects idle (0), walk (1) or patrol (any other value).
    */
   protected final boolean load(byte[] data) {
      super.load(data);
      this.statusFlags = 31;
      if (this.kind == 20) {
         this.spawnColumn = ((this.xPos >> 10) - 20) / 30;
         this.edgeTicks = 0;
      } else if (Engine.entityTypeData[this.slot][10] == 0) {
         // Zeroing state before setState keeps a leftover state 34 from counting as leaving state
         // 34, which would mark the dirty entry.
         this.state = 0;
         byte mode;
         if ((mode = Engine.entityTypeData[this.slot][7]) == 0) {
            this.setState(0, 0, 0 | this.groupFlags);
         } else if (mode == 1) {
            this.setState(23, 0, 1 | this.groupFlags);
         } else {
            this.setState(24, 0, 1 | this.groupFlags);
         }
      } else {
         this.setState(34, 0, 0 | this.groupFlags);
      }

      // Type 2 takes 20 health and every other type takes 12. The multiple-of-knockEvery rule in
      // checkHealth starts from these.
      this.hp = this.kind == 2 ? 20 : 12;
      this.shot = null;
      return true;
   }

   /**
    * Per-tick entry. Kinds 2 and 3 first drop a finished kind-3 shot, then run the handler for the
    * current state. States with no case here (3 to 11, 14, 15, 22, 30, 31, 33) have no per-tick
    * logic in this class. Kind 20 moves only when column 7 of its type row is non-zero, and other
    * kinds do nothing.
    */
   public final void think() {
      switch(this.kind) {
      case 2:
      case 3:
         this.clearShot();
         switch(this.state) {
         case 0:
            this.updateIdle();
            break;
         case 1:
            this.updateLanding();
            break;
         case 2:
            this.updateDying();
            break;
         case 12:
            this.updateHurt();
            break;
         case 13:
            this.updateHurtAlt();
            break;
         case 16:
            this.updateRush();
            break;
         case 17:
            this.updateCharge();
            break;
         case 18:
            this.updateDrop();
            break;
         case 19:
            this.updateDash();
            break;
         case 20:
            this.updateJumpWait();
            break;
         case 21:
            this.updateRecoil();
            break;
         case 23:
            this.updateWalk();
            break;
         case 24:
            this.updatePatrol();
            break;
         case 25:
            this.updateChase();
            break;
         case 26:
            this.tryAttack();
            break;
         case 27:
            this.updateStalk();
            break;
         case 28:
            this.updateKnockback();
            break;
         case 29:
            this.updateGrabAttack();
            break;
         case 32:
            this.updateMoveTo();
            break;
         case 34:
            this.updateWaiting();
         }
         break;
      case 20:
         if (Engine.entityTypeData[this.slot][7] != 0) {
            this.updateRunner();
         }
      }

   }

   /**
    * Kind 20 returns 35, every other kind returns 5.
    */
   public final int getMass() {
      return this.kind == 20 ? 35 : 5;
   }

   /**
    * Per-tick update for attack state 26. Only kind 2 strikes here, because kind 3 fired its shot
    * on entering the state. The player is hit only while it has flag 4, its cooldown is ready and
    * the boxes overlap. The hit puts the player in state 39 on frame 22, with the top bit when
    * facingLeft is false. It then starts the player's cooldown so one swing lands once.
    */
   public final void tryAttack() {
      Sprite player = Engine.getInstance().scene;
      switch(this.kind) {
      case 2:
         if (player.hasFlag(4) && ((Player)player).isCooldownReady() && this.collidesWithBox(player, 1)) {
            if (!this.facingLeft) {
               ((Player)player).setState(39, 0, -2147483626);
            } else {
               ((Player)player).setState(39, 0, 22);
            }

            ((Player)player).takeDamage(this.kind, 0);
            ((Player)player).startCooldown();
         }

         // When the swing animation ends, kind 2 returns to chasing.
         if (this.isFrameEnded()) {
            this.setState(25, 0, 0 | this.groupFlags);
         }
      }

   }

   /**
    * Applies a hit from another sprite, chosen by its kind. A kind 0 sprite acts by its
    * frameIndex. Frames 39 and 40 cost 1 health and enter hurt state 12. Frame 41 enters state 12
    * with an upward push and no damage. Frame 7 enters state 3 unless the other sprite is on the
    * side selected by facingLeft. Kinds 4, 7, 8, 11, 13, 35 and 36 cost 4 health, release this
    * creature if the player holds it, and start knockback 28.
    */
   public final void onCollide(Sprite other) {
      switch(other.kind) {
      case 0:
         switch(other.frameIndex) {
         case 7:
            if (!this.facingLeft && other.xPos >= this.xPos || this.facingLeft && other.xPos <= this.xPos) {
               return;
            }

            // Keeps the current frame value and only changes the state.
            this.setState(3, 0, this.frameInfo);
            this.clearFlag(12);
            return;
         case 39:
            if (!Engine.getInstance().scene.facingLeft) {
               this.setState(12, 0, -2147483643);
            } else {
               this.setState(12, 0, 5);
            }

            // Flag 4 is cleared on a hit. States 0 and 34 and the end of knockback set it again.
            this.clearFlag(4);
            --this.hp;
            return;
         case 40:
            if (!Engine.getInstance().scene.facingLeft) {
               this.setState(12, 0, -2147483642);
            } else {
               this.setState(12, 0, 6);
            }

            this.clearFlag(4);
            --this.hp;
            return;
         case 41:
            if (!Engine.getInstance().scene.facingLeft) {
               this.setState(12, 0, -2147483643);
            } else {
               this.setState(12, 0, 5);
            }

            // Assigned after setState, because state 12 zeroes velY on entry. Case 41 then falls
            // through to default and returns.
            this.velY = -8192;
         default:
            return;
         }
      case 4:
         if (Player.grabbed[0] == this) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
         }

         this.hp -= 4;
         // Knockback direction follows the kind 4 sprite's facingLeft: frame 6, with the top bit
         // when facingLeft is false.
         if (!other.facingLeft) {
            this.setState(28, 0, -2147483642);
         } else {
            this.setState(28, 0, 6);
         }

         this.clearFlag(4);
         return;
      case 7:
      case 11:
      case 35:
      case 36:
         if (Player.grabbed[0] == this) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
         }

         this.hp -= 4;
         // These kinds always use frame 6 in this creature's group, whatever side they come from.
         this.setState(28, 0, 6 | this.groupFlags);
         this.clearFlag(4);
         return;
      case 8:
      case 13:
         if (Player.grabbed[0] == this) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
         }

         this.hp -= 4;
         // Direction comes from the other sprite's velX sign. A velX of 0 gives the frame without
         // the top bit.
         if (other.velX > 0) {
            this.setState(28, 0, -2147483642);
         } else {
            this.setState(28, 0, 6);
         }

         this.clearFlag(4);
         return;
      default:
      }
   }

   /**
    * Enters a state. It stores the state, resets subState to newStep and applies anim, then sets
    * that state's entry velocity and flags. Leaving state 34 marks the dirty entry named in column
    * 11 of the type row, but only when slot is inside entityTypeData. For states 2, 16 to 20 and
    * 28, velX is negative when facingLeft is false. States 21 and 23 use the opposite sign. States
    * not listed only get the state, step and frame.
    */
   public final void setState(int newState, int newStep, int anim) {
      if (this.state == 34 && newState != 34 && this.slot < Engine.entityTypeData.length) {
         Engine.dirty[Engine.entityTypeData[this.slot][11]] = true;
      }

      this.state = newState;
      this.subState = newStep;
      this.setFrame(anim);
      switch(this.state) {
      case 0:
         this.velX = 0;
         this.velY = 0;
         this.setFlag(4);
         return;
      case 1:
         this.landTicks = 0;
         this.setFlag(1);
         return;
      case 2:
         if (!this.facingLeft) {
            this.velX = -WALK_STEP;
         } else {
            this.velX = WALK_STEP;
         }

         // State 2 also runs stopAtEdge at once, so the first tick never carries the sprite past a
         // ledge.
         this.velY = WALK_GRAVITY;
         this.setFlag(1);
         this.stopAtEdge();
         return;
      // States 3 to 9, 11, 14, 15, 31 and 33 freeze the sprite in the air and clear flag 13. Hurt
      // states 12 and 13 do the same but leave flag 13 alone.
      case 3:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 4:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 5:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 6:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 7:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 8:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 9:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 11:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 12:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         return;
      case 13:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         return;
      case 14:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 15:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 31:
      case 33:
         this.velX = 0;
         this.velY = 0;
         this.onGround = false;
         this.clearFlag(13);
         return;
      case 16:
         if (!this.facingLeft) {
            this.velX = -RUSH_SPEED;
         } else {
            this.velX = RUSH_SPEED;
         }

         this.velY = RUSH_GRAVITY;
         // States 16 to 21 turn on flag 1, which blocks() requires, and clear flag 8. States 16 to
         // 20 also stop the animation looping.
         this.loops = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 17:
         if (!this.facingLeft) {
            this.velX = -CHARGE_SPEED;
         } else {
            this.velX = CHARGE_SPEED;
         }

         this.velY = CHARGE_GRAVITY;
         this.loops = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 18:
         if (!this.facingLeft) {
            this.velX = -DROP_SPEED;
         } else {
            this.velX = DROP_SPEED;
         }

         this.velY = FALL_LIMIT;
         this.loops = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 19:
         if (!this.facingLeft) {
            this.velX = -DASH_SPEED;
         } else {
            this.velX = DASH_SPEED;
         }

         this.velY = DASH_GRAVITY;
         this.loops = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 20:
         this.clearFlag(8);
         if (!this.facingLeft) {
            this.velX = -JUMP_SPEED;
         } else {
            this.velX = JUMP_SPEED;
         }

         this.velY = JUMP_GRAVITY;
         this.loops = false;
         // jumpCount restarts so updateJumpWait plays the jump frame exactly twice.
         this.jumpCount = 0;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 21:
         if (!this.facingLeft) {
            this.velX = TURN_SPEED;
         } else {
            this.velX = -TURN_SPEED;
         }

         this.velY = TURN_GRAVITY;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      default:
         break;
      case 23:
         if (!this.facingLeft) {
            this.velX = WALK_SPEED;
         } else {
            this.velX = -WALK_SPEED;
         }

         this.velY = 0;
         return;
      case 24:
         return;
      case 25:
         // Starts the stalk alert timer, which updateStalk compares with alertTicks.
         this.lastSeenTick = canvas.animTick;
         this.loops = true;
         return;
      case 26:
         this.velX = 0;
         this.loops = false;
         // Kind 3 fires immediately. Kind 2 strikes later in tryAttack.
         if (this.kind == 3) {
            this.fireShot();
            return;
         }
         break;
      case 27:
         return;
      case 28:
         if (!this.facingLeft) {
            this.velX = -KNOCK_SPEED;
         } else {
            this.velX = KNOCK_SPEED;
         }

         this.velY = KNOCK_GRAVITY;
         return;
      case 29:
         this.clearFlag(4);
         return;
      case 32:
         // frameIndex selects the move step. Frame 1 gives (2048, 0), frame 3 gives (8192, 8192)
         // and frame 11 gives (0, 8192). Any other frame keeps the previous steps.
         switch(this.frameIndex) {
         case 1:
            this.stepX = WALK_SPEED;
            this.stepY = STEP_Y_DEFAULT;
            break;
         case 3:
            this.stepX = 8192;
            this.stepY = 8192;
            break;
         case 11:
            this.stepX = 0;
            this.stepY = 8192;
         }

         this.clearFlag(13);
         return;
      case 34:
         this.velX = 0;
         this.velY = 0;
         this.setFlag(4);
      }

   }

   /**
    * Frames 5 and 6 count up to 5 ticks and then go idle. Frame 7 with step 1 is the landing
    * entered from states 16 to 21. Once it is grounded and velY is no longer negative, it becomes
    * state 2, which removes the sprite.
    */
   public final void updateLanding() {
      if (this.frameIndex == 5 || this.frameIndex == 6) {
         ++this.landTicks;
         if (this.landTicks >= 5) {
            this.setState(0, 0, 0 | this.groupFlags);
         }
      }

      if (this.frameIndex == 7 && this.subState == 1 && this.velY >= 0 && this.onGround) {
         this.setState(2, 0, 8 | this.groupFlags);
      }

   }

   /**
    * Counts subState up one per tick from 0. Frame 7 shows at step 2, frame 10 shows and motion
    * stops at step 5, and remove runs at step 7. stopAtEdge runs each tick so the sprite never
    * slides off a ledge on the way.
    */
   public final void updateDying() {
      this.stopAtEdge();
      switch(this.subState) {
      case 2:
         this.setFrame(7 | this.groupFlags);
         break;
      case 5:
         this.setFrame(10 | this.groupFlags);
         this.velX = 0;
         break;
      case 7:
         this.remove();
      }

      ++this.subState;
   }

   /**
    * Probes the tile at the next x plus the leading box edge, 3 units below yPos, and stops
    * horizontal motion when that tile is 0. For example, with x = 100 units, velX = 2048 and
    * hitRight = 8, it tests column 110. A velX of 0 takes the left-edge branch.
    */
   public final void stopAtEdge() {
      int probeX;
      if (this.velX > 0) {
         probeX = (this.xPos + this.velX >> 10) + this.hitRight;
         if (tileMap.tileAt(probeX, (this.yPos >> 10) + 3) == 0) {
            this.velX = 0;
            return;
         }
      } else {
         probeX = (this.xPos + this.velX >> 10) + this.hitLeft;
         if (tileMap.tileAt(probeX, (this.yPos >> 10) + 3) == 0) {
            this.velX = 0;
            return;
         }
      }

   }

   /**
    * subState goes 0, 1, 2, 3 from entry, so checkHealth runs on the third tick. Later ticks only
    * increase the counter, and the sprite stays hurt unless checkHealth changed the state.
    */
   public final void updateHurt() {
      ++this.subState;
      if (this.subState == 3) {
         this.checkHealth();
      }

   }

   public final void updateHurtAlt() {
      ++this.subState;
      if (this.subState == 3) {
         this.checkHealth();
      }

   }

   /**
    * While velY is 0 or more, bounceUp resets it to 12288. Frame 5 switches to frame 6 once velY
    * reaches FALL_LIMIT / 2 = -8192. Frame 6 with a non-negative velY enters the landing, so from
    * CHARGE_GRAVITY -16384 the sprite changes frame halfway back to zero.
    */
   public final void updateCharge() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      if (this.frameIndex == 5 && this.velY >= FALL_LIMIT / 2) {
         this.setFrame(6 | this.groupFlags);
      } else {
         if (this.frameIndex == 6 && this.velY >= 0) {
            this.setState(1, 1, 7 | this.groupFlags);
         }

      }
   }

   /**
    * Same sequence as updateCharge. Entry velY is FALL_LIMIT -16384, and velX is DROP_SPEED.
    */
   public final void updateDrop() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      if (this.frameIndex == 5 && this.velY >= FALL_LIMIT / 2) {
         this.setFrame(6 | this.groupFlags);
      } else {
         if (this.frameIndex == 6 && this.velY >= 0) {
            this.setState(1, 1, 7 | this.groupFlags);
         }

      }
   }

   /**
    * The first frame end replays the frame and sets jumpCount to 1. The second frame end lands
    * with velX halved, for example 12288 becomes 6144. The halving holds because entering state 1
    * does not touch velX.
    */
   public final void updateJumpWait() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      if (this.isFrameEnded()) {
         if (this.jumpCount == 1) {
            this.setState(1, 1, 7 | this.groupFlags);
            this.velX /= 2;
         } else {
            ++this.jumpCount;
            this.setFrame(this.frameInfo);
         }

      }
   }

   /**
    * A dash lasts one tick, then enters the landing.
    */
   public final void updateDash() {
      this.setState(1, 1, 7 | this.groupFlags);
   }

   /**
    * velY starts at RUSH_GRAVITY 0, so bounceUp fires on the first tick unless velY has been
    * changed. The rush then enters the landing at once.
    */
   public final void updateRush() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      this.setState(1, 1, 7 | this.groupFlags);
   }

   /**
    * Waits for frame 5 and a non-negative velY, then lands on frame 7, with the top bit when
    * facingLeft is false.
    */
   public final void updateRecoil() {
      if (this.frameIndex == 5 && this.velY >= 0) {
         if (!this.facingLeft) {
            this.setState(1, 1, -2147483641);
         } else {
            this.setState(1, 1, 7);
         }
      }

   }

   public final void bounceUp() {
      this.velY = BOUNCE_GRAVITY;
   }

   /**
    * Idle (state 0) only watches for the player. Seeing it stops the sprite and starts chasing
    * with the same frame.
    */
   public final void updateIdle() {
      if (this.canSeePlayer()) {
         this.velX = 0;
         this.setState(25, 0, this.frameInfo);
      }
   }

   /**
    * Step 0 walks and step 1 waits in the air. The velX == 0 test also catches collidesWith and
    * blocksEntity zeroing velX against an obstacle, which turns the walker around.
    */
   public final void updateWalk() {
      switch(this.subState) {
      case 0:
         if (this.canSeePlayer()) {
            this.velX = 0;
            this.setState(25, 0, this.frameInfo);
            return;
         }

         // velX is 0 here on entry, or after being stopped, and this reverses the walk.
         // Integer.MIN_VALUE marks the leftward frame with the top bit.
         if (this.velX == 0) {
            if (!this.facingLeft) {
               this.setFrame(this.frameIndex | Integer.MIN_VALUE);
               this.velX = -WALK_SPEED;
            } else {
               this.setFrame(this.frameIndex);
               this.velX = WALK_SPEED;
            }
         }

         // Leaving the ground stores the speed and holds x still on frame 11 until landing.
         if (!this.onGround) {
            this.savedVelX = this.velX;
            this.velX = 0;
            this.setFrame(11 | this.groupFlags);
            ++this.subState;
            return;
         }
         break;
      case 1:
         if (this.onGround) {
            this.velX = this.savedVelX;
            this.setFrame(1 | this.groupFlags);
            --this.subState;
         }
      }

   }

   /**
    * Walks between patrolStart and patrolEnd, pausing patrolPause ticks at each end. Step 0
    * records the start and the end. Steps 1 and 3 walk toward the end and the start. Steps 2 and 4
    * pause and then reverse. A walk step finishes when xPos equals the target exactly or when velX
    * has been zeroed by a collision. Seeing the player switches to chasing.
    */
   public final void updatePatrol() {
      if (this.canSeePlayer()) {
         this.velX = 0;
         this.setState(25, 0, this.frameInfo);
      } else {
         switch(this.subState) {
         case 0:
            this.patrolStart = this.xPos;
            if (!this.facingLeft) {
               this.velX = WALK_SPEED;
               this.velY = 0;
               if (this.slot < Engine.entityTypeData.length) {
                  // The distance is column 7 times tileWidth times 2, in fixed point. With column
                  // 7 = 3 and tileWidth = 8, that is 48 units, or 49152.
                  this.patrolEnd = this.patrolStart + (Engine.entityTypeData[this.slot][7] * tileMap.tileWidth * 2 << 10);
               } else {
                  // A slot outside entityTypeData falls back to the first default type value.
                  this.patrolEnd = this.patrolStart + (Sprite.defaultTypeData[0] * tileMap.tileWidth * 2 << 10);
               }

               this.subState = 1;
               return;
            }

            this.velX = -WALK_SPEED;
            this.velY = 0;
            if (this.slot < Engine.entityTypeData.length) {
               this.patrolEnd = this.patrolStart - (Engine.entityTypeData[this.slot][7] * tileMap.tileWidth * 2 << 10);
            } else {
               this.patrolEnd = this.patrolStart - (Sprite.defaultTypeData[0] * tileMap.tileWidth * 2 << 10);
            }

            this.subState = 3;
            return;
         case 1:
            if (this.xPos == this.patrolEnd || this.velX == 0) {
               this.velX = 0;
               this.velY = 0;
               this.subState = 2;
               this.patrolPauseStart = canvas.animTick;
            }
            break;
         case 2:
            if (canvas.animTick - this.patrolPauseStart > this.patrolPause) {
               // A positive end-minus-start means the end lies at larger x, so the walk back goes
               // negative on frame 1 with the top bit.
               if (this.patrolEnd - this.patrolStart > 0) {
                  this.velX = -WALK_SPEED;
                  this.velY = 0;
                  this.setFrame(-2147483647);
                  this.subState = 3;
               } else {
                  this.velX = WALK_SPEED;
                  this.velY = 0;
                  this.subState = 3;
                  this.setFrame(1);
               }
            }
            break;
         case 3:
            if (this.xPos == this.patrolStart || this.velX == 0) {
               this.velX = 0;
               this.velY = 0;
               this.subState = 4;
               this.patrolPauseStart = canvas.animTick;
            }
            break;
         case 4:
            if (canvas.animTick - this.patrolPauseStart > this.patrolPause) {
               // A positive start-minus-end means the end lies at smaller x, so the walk toward it
               // goes negative.
               if (this.patrolStart - this.patrolEnd > 0) {
                  this.velX = -WALK_SPEED;
                  this.velY = 0;
                  this.setFrame(-2147483647);
                  this.subState = 1;
               } else {
                  this.velX = WALK_SPEED;
                  this.velY = 0;
                  this.subState = 1;
                  this.setFrame(1);
               }
            }
         }

      }
   }

   // The player's point is measured with this enemy's own box offsets.
   public final boolean canSeePlayer() {
      Sprite player = Engine.getInstance().scene;
      int left;
      int right;
      if (!this.facingLeft) {
         left = (this.xPos >> 10) + this.hitLeft - this.sightNear;
         right = (this.xPos >> 10) + this.hitRight + this.sightFar;
      } else {
         left = (this.xPos >> 10) + this.hitLeft - this.sightFar;
         right = (this.xPos >> 10) + this.hitRight + this.sightNear;
      }

      int top = (this.yPos >> 10) + this.hitBottom - this.sightHeight;
      int bottom = (this.yPos >> 10) + this.hitBottom;
      int playerX;
      if (!player.facingLeft) {
         playerX = (player.xPos >> 10) + this.hitRight;
      } else {
         playerX = (player.xPos >> 10) + this.hitLeft;
      }

      int playerY = (player.yPos >> 10) + this.hitBottom;
      if (playerX >= left && playerX <= right && playerY <= bottom && playerY >= top) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * dx is the player's x minus this x in whole units. Losing sight returns to idle. In step 0,
    * kind 2 within sightRange or kind 3 within sightRangeWide starts stalking, facing by the sign
    * of dx. Otherwise the creature takes one step toward the player. Step 1 waits chaseStepTicks
    * and then re-aims.
    */
   public final void updateChase() {
      int dx = Engine.getInstance().scene.xPos - this.xPos >> 10;
      if (!this.canSeePlayer()) {
         this.setState(0, 0, 0 | this.groupFlags);
      } else {
         switch(this.subState) {
         case 0:
            switch(this.kind) {
            case 2:
               if (Math.abs(dx) < this.sightRange) {
                  if (dx >= 0) {
                     this.setState(27, 0, 1);
                  } else {
                     this.setState(27, 0, -2147483647);
                  }

                  this.lastSeenTick = canvas.animTick;
                  return;
               }
               break;
            case 3:
               if (Math.abs(dx) < this.sightRangeWide) {
                  if (dx >= 0) {
                     this.setState(27, 0, 1);
                  } else {
                     this.setState(27, 0, -2147483647);
                  }

                  this.lastSeenTick = canvas.animTick;
                  return;
               }
            }

            // dx of 0 takes the negative branch. When isFree reports the tile ahead is not type 1,
            // the chase gives up and the creature goes idle.
            if (dx > 0) {
               if (this.isFree(this.xPos + WALK_SPEED + (this.hitRight << 10), this.yPos)) {
                  this.setState(0, 0, 0 | this.groupFlags);
                  return;
               }

               this.velX = WALK_SPEED;
               if (this.frameInfo != 1) {
                  this.setFrame(1);
               }
            } else {
               if (this.isFree(this.xPos - WALK_SPEED + (this.hitLeft << 10), this.yPos)) {
                  this.setState(0, 0, 0 | this.groupFlags);
                  return;
               }

               this.velX = -WALK_SPEED;
               if (this.frameInfo != -2147483647) {
                  this.setFrame(-2147483647);
               }
            }

            // Stamps the step start so case 1 can time it.
            this.chaseStepTick = canvas.animTick;
            ++this.subState;
            return;
         case 1:
            if (canvas.animTick - this.chaseStepTick > this.chaseStepTicks) {
               --this.subState;
            }
         default:
         }
      }
   }

   /**
    * Checks sight first, then the alert timeout, before the move steps. After alertTicks ticks
    * since lastSeenTick, the stalk ends in attack state 26.
    */
   public final void updateStalk() {
      if (!this.canSeePlayer()) {
         this.setState(0, 0, 0 | this.groupFlags);
      } else {
         if (canvas.animTick - this.lastSeenTick > this.alertTicks) {
            this.setState(26, 0, 4 | this.groupFlags);
         } else {
            // Step 0 sets velX against the direction frame 1 or its top-bit form faces, and step 1
            // sets it along that direction. nextStep alternates between them, with steps 2 (move)
            // and 3 (idle pause) in between.
            switch(this.subState) {
            case 0:
               if (!this.facingLeft) {
                  if (this.isFree(this.xPos - WALK_SPEED + (this.hitLeft << 10), this.yPos)) {
                     this.velX = 0;
                  } else {
                     this.velX = -WALK_SPEED;
                  }

                  if (this.frameInfo != 1) {
                     this.setFrame(1);
                  }
               } else {
                  if (this.isFree(this.xPos + WALK_SPEED + (this.hitRight << 10), this.yPos)) {
                     this.velX = 0;
                  } else {
                     this.velX = WALK_SPEED;
                  }

                  if (this.frameInfo != -2147483647) {
                     this.setFrame(-2147483647);
                  }
               }

               this.lastActionTick = canvas.animTick;
               // Step length: for example 5 + 7 = 12 ticks when the remainder is 7.
               this.waitTicks = 5 + Math.abs(GameMIDlet.random.nextInt()) % 10;
               this.nextStep = 1;
               this.subState = 2;
               return;
            case 1:
               if (!this.facingLeft) {
                  if (this.isFree(this.xPos + WALK_SPEED + (this.hitRight << 10), this.yPos)) {
                     this.velX = 0;
                  } else {
                     this.velX = WALK_SPEED;
                  }

                  if (this.frameInfo != 1) {
                     this.setFrame(1);
                  }
               } else {
                  if (this.isFree(this.xPos - WALK_SPEED + (this.hitLeft << 10), this.yPos)) {
                     this.velX = 0;
                  } else {
                     this.velX = -WALK_SPEED;
                  }

                  if (this.frameInfo != -2147483647) {
                     this.setFrame(-2147483647);
                  }
               }

               this.lastActionTick = canvas.animTick;
               this.nextStep = 0;
               this.subState = 2;
               return;
            case 2:
               // During a move, stepping toward a tile that isFree reports as not type 1 stops the
               // sprite but keeps the timer running.
               if (this.velX > 0 && this.isFree(this.xPos + WALK_SPEED + (this.hitRight << 10), this.yPos)) {
                  this.velX = 0;
               }

               if (this.velX < 0 && this.isFree(this.xPos - WALK_SPEED + (this.hitLeft << 10), this.yPos)) {
                  this.velX = 0;
               }

               if (canvas.animTick - this.lastActionTick > this.waitTicks) {
                  this.subState = 3;
                  this.lastActionTick = canvas.animTick;
                  this.setFrame(0 | this.groupFlags);
                  this.velX = 0;
                  return;
               }
               break;
            case 3:
               if (canvas.animTick - this.lastActionTick > this.idleTicks) {
                  this.subState = this.nextStep;
                  this.lastActionTick = canvas.animTick;
               }
            default:
            }
         }
      }
   }

   /**
    * Runs from the hurt handlers at step 3. When neither branch fires, for example health 11 after
    * a 1-point hit from 12, the creature stays in its hurt state.
    */
   public final void checkHealth() {
      if (stage.getPlayer().frameIndex == 41) {
         return;
      } else {
         // The type-2 check runs first, so at health 10 the grab wins over the knockback that the
         // multiple-of-knockEvery rule would otherwise give. While the player shows frame 41,
         // neither reaction happens.
         if (this.hp == 10 && this.kind == 2) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
            this.setState(29, 0, 12 | this.groupFlags);
            return;
         }

         // checkHealth runs at step 3 of a hurt state. Single-point hits lead to knockback
         // whenever health is a multiple of knockEvery. From 12 that is 8, 4 and 0. Type 2 starts
         // at 20, and at exactly 10 it switches to the grab attack instead.
         if (this.hp % this.knockEvery == 0) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
            this.setState(28, 0, 6 | this.groupFlags);
         }

      }
   }

   /**
    * Knockback timeline by step. Step 0 waits for velY to reach 0 and shows frame 7. Step 1 waits
    * for the ground and shows frame 8. Steps 2 to 4 last one tick each. Step 5 shows frame 10 and
    * stops. Steps 6 to 8 remove the sprite if health is 0 or less, for example 4 - 4 = 0. Step 9
    * shows frame 2 and sets flag 4. Step 12 returns to idle.
    */
   public final void updateKnockback() {
      switch(this.subState) {
      case 0:
         if (this.velY >= 0) {
            this.setFrame(7 | this.groupFlags);
            ++this.subState;
         }
         break;
      case 1:
         if (this.onGround) {
            this.setFrame(8 | this.groupFlags);
            ++this.subState;
         }
         break;
      case 2:
      case 3:
      case 4:
         ++this.subState;
         break;
      case 5:
         this.setFrame(10 | this.groupFlags);
         this.velX = 0;
         ++this.subState;
         break;
      case 6:
      case 7:
      case 8:
         if (this.hp <= 0) {
            this.remove();
         }

         ++this.subState;
         break;
      case 9:
         this.setFrame(2 | this.groupFlags);
         this.setFlag(4);
         ++this.subState;
         break;
      case 10:
      case 11:
         ++this.subState;
         break;
      case 12:
         this.setState(0, 0, 0 | this.groupFlags);
         this.setFlag(4);
      }

   }

   /**
    * Steps 0 to 3 are a four-tick windup. Step 4 starts non-looping frame 13 and tests for a hit.
    * Step 5 tests every tick until the frame ends, then returns to idle. No cooldown is checked,
    * so each overlapping tick of step 5 calls takeDamage. A hit puts the player in state 40 on
    * frame 21, with the top bit when facingLeft is false.
    */
   public final void updateGrabAttack() {
      Sprite player = Engine.getInstance().scene;
      switch(this.subState) {
      case 0:
      case 1:
      case 2:
      case 3:
         ++this.subState;
         return;
      case 4:
         ++this.subState;
         this.setFrame(13 | this.groupFlags);
         this.loops = false;
         if (player.hasFlag(4) && this.collidesWithBox(player, 1)) {
            if (!this.facingLeft) {
               ((Player)player).setState(40, 0, -2147483627);
            } else {
               ((Player)player).setState(40, 0, 21);
            }

            ((Player)player).takeDamage(this.kind, 1);
            return;
         }
         break;
      case 5:
         if (player.hasFlag(4) && this.collidesWithBox(player, 1)) {
            if (!this.facingLeft) {
               ((Player)player).setState(40, 0, -2147483627);
            } else {
               ((Player)player).setState(40, 0, 21);
            }

            ((Player)player).takeDamage(this.kind, 1);
         }

         if (this.isFrameEnded()) {
            this.setState(0, 0, 0 | this.groupFlags);
            this.setFlag(4);
            this.loops = true;
         }
      }

   }

   /**
    * Spawns a kind 4 sprite. When spawnEntity returns null, no shot is made and shot stays null.
    * The shot starts 3 box offsets out, for example 24 units for hitRight = 8, at the hitTop
    * height. It moves at SHOT_SPEED, with the sign set by facingLeft, and records this creature as
    * its shooter.
    */
   public final void fireShot() {
      this.shot = Engine.getInstance().spawnEntity(4, -1);
      if (this.shot != null) {
         if (!this.facingLeft) {
            this.shot.xPos = this.xPos + 3 * (this.hitRight << 10);
            this.shot.velX = SHOT_SPEED;
         } else {
            this.shot.xPos = this.xPos + 3 * (this.hitLeft << 10);
            this.shot.velX = -SHOT_SPEED;
         }

         this.shot.yPos = this.yPos + (this.hitTop << 10);
         ((BulletActor)this.shot).setState(0, 0, 0 | this.groupFlags);
         ((BulletActor)this.shot).shooter = this;
         this.shot.statusFlags = 31;
         this.shot.clearFlag(8);
      }

   }

   /**
    * think calls this first every tick, so a kind 3 shot lasts only while the creature stays in
    * attack state 26.
    */
   public final void clearShot() {
      if (this.kind == 3 && this.shot != null && this.state != 26) {
         this.shot.remove();
         this.shot = null;
      }

   }

   /**
    * Moves toward destX and destY by direct position change, without velX or velY. For example, x
    * = 1000, destX = 5000 and stepX = 8192 gives 9192, which is clamped to 5000. Nothing here
    * leaves state 32.
    */
   public final void updateMoveTo() {
      // stepX and stepY are magnitudes. The direction comes from comparing against destX and destY,
      // and the clamp means the target is never overshot.
      if (this.destX - this.xPos >= 0) {
         this.xPos += this.stepX;
         if (this.xPos > this.destX) {
            this.xPos = this.destX;
         }
      } else {
         this.xPos -= this.stepX;
         if (this.xPos < this.destX) {
            this.xPos = this.destX;
         }
      }

      if (this.destY - this.yPos >= 0) {
         this.yPos += this.stepY;
         if (this.yPos > this.destY) {
            this.yPos = this.destY;
         }
      } else {
         this.yPos -= this.stepY;
         if (this.yPos < this.destY) {
            this.yPos = this.destY;
         }
      }

   }

   /**
    * Waiting state 34 reacts like idle. Leaving it through setState marks the dirty entry.
    */
   public final void updateWaiting() {
      if (this.canSeePlayer()) {
         this.velX = 0;
         this.setState(25, 0, this.frameInfo);
      }
   }

   /**
    * Sets runner speed from distance = runner x minus player x in units. Under 120 units, it
    * accelerates by 3072 until capped at 14336. At 120 or more, speed is capped at 8192, and
    * beyond 260 the runner stops. A stopped runner starts again at acceleration 1024. While the
    * player moves at 8192 or more, the runner holds 8192 unless it is 40 units from passing
    * screenRight, where it stops and restarts at acceleration 2048.
    */
   protected final void updateRunner() {
      if (this.frameIndex != 2) {
         this.setFrame(2);
      }

      Player player = (Player)stage.scene;
      // 240 px past cameraX, in fixed point.
      int screenRight = canvas.cameraX + (240 << 10);
      int distance;
      if ((distance = this.xPos - player.xPos >> 10) < 120) {
         if (this.velX < 14336) {
            this.accelX = 3072;
         } else {
            this.accelX = 0;
            this.velX = 14336;
         }
      } else {
         if (this.velX > 8192) {
            this.accelX = 0;
            this.velX = 8192;
         }

         if (distance > 260) {
            this.velX = 0;
            this.accelX = 0;
         } else if (this.velX == 0) {
            this.accelX = 1024;
         } else if (player.velX >= 8192) {
            int lookAhead;
            // 40960 is 40 units ahead of the runner. The stop and restart happen only while accelX
            // is 0, so it is not repeated every tick.
            if ((lookAhead = this.xPos + 40960) > screenRight) {
               if (this.accelX == 0) {
                  this.velX = 0;
                  this.accelX = 2048;
               }
            } else {
               this.accelX = 0;
               this.velX = 8192;
            }
         }
      }

      // Drains the player while this runner is past the right screen edge.
      if (this.xPos + 5120 > screenRight) {
         ++this.edgeTicks;
         if (this.edgeTicks % 8 == 0) {
            --player.energy;
         }
      } else {
         this.edgeTicks = 0;
      }

      this.spawnTowers();
   }

   /**
    * Advances spawnColumn by one per call whenever the current column differs, so crossing several
    * columns spawns one tower per tick. The tower x is column * 30 plus a random offset of 6 -
    * randomInt(12), shifted into fixed point. For column 7 and a random value of 4, that is 212
    * units. If spawnEntity returns null, no tower is placed.
    */
   private void spawnTowers() {
      int coord;
      if ((coord = ((this.xPos >> 10) - 20) / 30) != this.spawnColumn) {
         ++this.spawnColumn;
         coord = this.spawnColumn * 30 + (6 - GameMIDlet.randomInt(12)) << 10;
         Tower tower;
         if ((tower = (Tower)stage.spawnEntity(35, -1)) != null) {
            tower.onInit(0, coord, this.yPos);
         }

      }
   }

   /**
    * Only kinds 2 and 3, and only while this sprite is on the ground, count as blocking. The final
    * answer then comes from box test 0.
    */
   public final boolean isBlockedBy(Sprite other) {
      if (other.kind != 2 && other.kind != 3) {
         return false;
      } else if (!this.onGround) {
         return false;
      } else if (this.collidesWithBox(other, 0)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Works only while grounded with flag 1 set. It computes the x that places this box 1 unit
    * beyond the other box, on the side this sprite is already on. If the probe tile there is
    * non-zero and neither tile above it (tileWidth up or 2 up) is type 1, it snaps xPos to that
    * whole-unit x and reports a block. The snap drops any fraction.
    */
   public final boolean blocks(Sprite other) {
      if (this.onGround && this.hasFlag(1)) {
         int tileY = this.yPos >> 10;
         int edge;
         int offset;
         int sideOffset;
         int targetX;
         if (this.xPos >= other.xPos) {
            edge = other.xPos + (other.hitRight << 10) + 1024;
            offset = this.hitLeft << 10;
            targetX = edge - offset;
            sideOffset = this.hitRight;
         } else {
            edge = other.xPos + (other.hitLeft << 10) - 1024;
            offset = this.hitRight << 10;
            targetX = edge - offset;
            sideOffset = this.hitLeft;
         }

         int targetTileX = targetX >> 10;
         int probeTileX = targetTileX + sideOffset;
         if (tileMap.tileAt(probeTileX, tileY) == 0) {
            return false;
         } else if (tileMap.tileAt(probeTileX, tileY - tileMap.tileWidth) != 1 && tileMap.tileAt(probeTileX, tileY - 2) != 1) {
            this.xPos = targetTileX << 10;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Zeroing velX is the stop signal that updatePatrol steps 1 and 3 and updateWalk step 0 react
    * to.
    */
   public final boolean collidesWith(Sprite other) {
      this.velX = 0;
      this.xStepsLeft = 0;
      return true;
   }

   public final boolean blocksEntity(Sprite other) {
      this.velX = 0;
      this.xStepsLeft = 0;
      return true;
   }

   /**
    * True for any tile value other than 1 at the whole-unit position.
    */
   public final boolean isFree(int x, int y) {
      return tileMap.tileAt(x >> 10, y >> 10) != 1;
   }
}

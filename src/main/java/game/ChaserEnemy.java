package game;

public final class ChaserEnemy extends TileMover {
   private int edgeTicks;
   private int spawnColumn;
   public MovableEntity shot;
   private int landTicks;
   public int jumpCount;
   public int savedVelX;
   public int patrolStart;
   public int patrolEnd;
   public int patrolPauseStart;
   public int patrolPause = 10;
   public int sightFar = 80;
   public int sightNear = 16;
   public int sightHeight = 64;
   public int sightRange = 64;
   public int sightRangeWide = 80;
   public int chaseStepTicks = 15;
   public int chaseStepTick;
   public int alertTicks = 20;
   public int lastSeenTick;
   public int waitTicks;
   public int idleTicks = 5;
   public int lastActionTick;
   public int nextState;
   public int turnEvery = 4;
   public int maxX;
   public int maxY;
   public int stepX;
   public int stepY;
   /**
    * Speeds and gravities use the same 10 fractional bits as positions, which are read with >> 10.
    * WALK_SPEED 2048 is 2 px.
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

   public ChaserEnemy(int id, Level level) {
      super(id, level);
      this.setState(0, 0, 0 | this.mirrorBit);
   }

   protected final boolean load(byte[] data) {
      super.load(data);
      this.collisionMask = 31;
      Object ignored = null;
      if (this.type == 20) {
         // spawnColumn is seeded from the spawn x, so spawnTowers does not fire on the first tick.
         this.spawnColumn = ((this.posX >> 10) - 20) / 30;
         this.edgeTicks = 0;
      } else if (Engine.optionsData[this.dataIndex][10] == 0) {
         // Setting state directly first stops the state-34 exit hook in setState from firing on a
         // reload.
         this.state = 0;
         byte mode;
         if ((mode = Engine.optionsData[this.dataIndex][7]) == 0) {
            this.setState(0, 0, 0 | this.mirrorBit);
         } else if (mode == 1) {
            this.setState(23, 0, 1 | this.mirrorBit);
         } else {
            this.setState(24, 0, 1 | this.mirrorBit);
         }
      } else {
         this.setState(34, 0, 0 | this.mirrorBit);
      }

      // Type 2 takes 20 health and every other type takes 12. The multiple-of-turnEvery rule in
      // checkHealth starts from these.
      this.health = this.type == 2 ? 20 : 12;
      this.shot = null;
      return true;
   }

   public final void think() {
      switch(this.type) {
      case 2:
      case 3:
         // This runs before dispatch so that a stale shot is gone before the state logic runs.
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
            this.updateFleeA();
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
         // Runners with option 7 at 0 never move.
         if (Engine.optionsData[this.dataIndex][7] != 0) {
            this.updateRunner();
         }
      }

   }

   /**
    * Type 20 weighs 35, and all other types weigh 5.
    */
   public final int getMass() {
      return this.type == 20 ? 35 : 5;
   }

   public final void tryAttack() {
      MovableEntity player = Engine.getInstance().scene;
      switch(this.type) {
      case 2:
         // startCooldown limits this to one hit per cooldown, even though the check runs on every
         // tick of the attack frame.
         if (player.hasFlag(4) && ((Player)player).isCooldownReady() && this.collidesWithBox(player, 1)) {
            if (!this.mirrored) {
               ((Player)player).setState(39, 0, -2147483626);
            } else {
               ((Player)player).setState(39, 0, 22);
            }

            ((Player)player).takeDamage(this.type, 0);
            ((Player)player).startCooldown();
         }

         // Type 3 has no branch here, so it never leaves state 26 through this method.
         if (this.isFrameEnded()) {
            this.setState(25, 0, 0 | this.mirrorBit);
         }
      }

   }

   public final void onCollide(MovableEntity other) {
      switch(other.type) {
      case 0:
         switch(other.frameId) {
         case 7:
            // This is ignored when other is at or right of this enemy while unmirrored, or at or
            // left while mirrored.
            if (!this.mirrored && other.posX >= this.posX || this.mirrored && other.posX <= this.posX) {
               return;
            }

            this.setState(3, 0, this.frame);
            this.clearFlag(12);
            return;
         case 39:
            if (!Engine.getInstance().scene.mirrored) {
               this.setState(12, 0, -2147483643);
            } else {
               this.setState(12, 0, 5);
            }

            this.clearFlag(4);
            --this.health;
            return;
         case 40:
            if (!Engine.getInstance().scene.mirrored) {
               this.setState(12, 0, -2147483642);
            } else {
               this.setState(12, 0, 6);
            }

            this.clearFlag(4);
            --this.health;
            return;
         case 41:
            if (!Engine.getInstance().scene.mirrored) {
               this.setState(12, 0, -2147483643);
            } else {
               this.setState(12, 0, 5);
            }

            // Frame 41 launches the enemy without costing health.
            this.velY = -8192;
         default:
            return;
         }
      case 4:
         // A grabbed enemy is released before it takes the 4-point hit and the knockback.
         if (Player.grabbed[0] == this) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
         }

         this.health -= 4;
         if (!other.mirrored) {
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

         this.health -= 4;
         this.setState(28, 0, 6 | this.mirrorBit);
         this.clearFlag(4);
         return;
      case 8:
      case 13:
         if (Player.grabbed[0] == this) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
         }

         this.health -= 4;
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

   public final void setState(int newState, int newStep, int anim) {
      // Leaving state 34 for any other state raises the data flag named by option 11, once per
      // exit. The bound check keeps entities without an options row from indexing past the table.
      if (this.state == 34 && newState != 34 && this.dataIndex < Engine.optionsData.length) {
         Engine.dataFlags[Engine.optionsData[this.dataIndex][11]] = true;
      }

      this.state = newState;
      this.step = newStep;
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
         if (!this.mirrored) {
            this.velX = -WALK_STEP;
         } else {
            this.velX = WALK_STEP;
         }

         this.velY = WALK_GRAVITY;
         this.setFlag(1);
         this.stopAtEdge();
         return;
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
         if (!this.mirrored) {
            this.velX = -RUSH_SPEED;
         } else {
            this.velX = RUSH_SPEED;
         }

         this.velY = RUSH_GRAVITY;
         this.canTurn = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 17:
         if (!this.mirrored) {
            this.velX = -CHARGE_SPEED;
         } else {
            this.velX = CHARGE_SPEED;
         }

         this.velY = CHARGE_GRAVITY;
         this.canTurn = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 18:
         if (!this.mirrored) {
            this.velX = -DROP_SPEED;
         } else {
            this.velX = DROP_SPEED;
         }

         this.velY = FALL_LIMIT;
         this.canTurn = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 19:
         if (!this.mirrored) {
            this.velX = -DASH_SPEED;
         } else {
            this.velX = DASH_SPEED;
         }

         this.velY = DASH_GRAVITY;
         this.canTurn = false;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      case 20:
         this.clearFlag(8);
         if (!this.mirrored) {
            this.velX = -JUMP_SPEED;
         } else {
            this.velX = JUMP_SPEED;
         }

         this.velY = JUMP_GRAVITY;
         this.canTurn = false;
         this.jumpCount = 0;
         this.setFlag(1);
         this.clearFlag(8);
         return;
      // TURN_SPEED takes the opposite sign to states 16 to 20 for the same mirrored value.
      case 21:
         if (!this.mirrored) {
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
         if (!this.mirrored) {
            this.velX = WALK_SPEED;
         } else {
            this.velX = -WALK_SPEED;
         }

         this.velY = 0;
         return;
      case 24:
         return;
      case 25:
         this.lastSeenTick = Clock.ticks;
         this.canTurn = true;
         return;
      case 26:
         this.velX = 0;
         this.canTurn = false;
         if (this.type == 3) {
            this.fireShot();
            return;
         }
         break;
      case 27:
         return;
      case 28:
         if (!this.mirrored) {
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
         // For other frame ids, stepX and stepY keep their previous values.
         switch(this.frameId) {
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

   public final void updateLanding() {
      if (this.frameId == 5 || this.frameId == 6) {
         ++this.landTicks;
         if (this.landTicks >= 5) {
            this.setState(0, 0, 0 | this.mirrorBit);
         }
      }

      // Landing in frame 7 leads to state 2, which removes the enemy.
      if (this.frameId == 7 && this.step == 1 && this.velY >= 0 && this.onGround) {
         this.setState(2, 0, 8 | this.mirrorBit);
      }

   }

   public final void updateDying() {
      this.stopAtEdge();
      // The step rises after the switch, so removal happens on the eighth call. Frames change on
      // the third and sixth calls.
      switch(this.step) {
      case 2:
         this.setFrame(7 | this.mirrorBit);
         break;
      case 5:
         this.setFrame(10 | this.mirrorBit);
         this.velX = 0;
         break;
      case 7:
         this.remove();
      }

      ++this.step;
   }

   public final void stopAtEdge() {
      int probeX;
      if (this.velX > 0) {
         probeX = this.posX + this.velX >> 10 + this.boxRight;
         if (TileMap.getTile(probeX, (this.posY << 10) + 3) == 0) {
            this.velX = 0;
            return;
         }
      } else {
         probeX = this.posX + this.velX >> 10 + this.boxLeft;
         if (TileMap.getTile(probeX, (this.posY << 10) + 3) == 0) {
            this.velX = 0;
            return;
         }
      }

   }

   public final void updateHurt() {
      ++this.step;
      if (this.step == 3) {
         this.checkHealth();
      }

   }

   public final void updateHurtAlt() {
      ++this.step;
      if (this.step == 3) {
         this.checkHealth();
      }

   }

   public final void updateCharge() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      // FALL_LIMIT / 2 is -8192. Frame 6 then waits until velY is 0 or above.
      if (this.frameId == 5 && this.velY >= FALL_LIMIT / 2) {
         this.setFrame(6 | this.mirrorBit);
      } else {
         if (this.frameId == 6 && this.velY >= 0) {
            this.setState(1, 1, 7 | this.mirrorBit);
         }

      }
   }

   public final void updateDrop() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      if (this.frameId == 5 && this.velY >= FALL_LIMIT / 2) {
         this.setFrame(6 | this.mirrorBit);
      } else {
         if (this.frameId == 6 && this.velY >= 0) {
            this.setState(1, 1, 7 | this.mirrorBit);
         }

      }
   }

   public final void updateJumpWait() {
      // Once velY reaches 0 or more, it is reset to BOUNCE_GRAVITY before the frame checks that
      // follow.
      if (this.velY >= 0) {
         this.bounceUp();
      }

      // jumpCount starts at 0 in setState. The first frame end replays the frame, and the second
      // one lands with velX halved.
      if (this.isFrameEnded()) {
         if (this.jumpCount == 1) {
            this.setState(1, 1, 7 | this.mirrorBit);
            this.velX /= 2;
         } else {
            ++this.jumpCount;
            this.setFrame(this.frame);
         }

      }
   }

   /**
    * State 19 lasts a single think call before landing.
    */
   public final void updateDash() {
      this.setState(1, 1, 7 | this.mirrorBit);
   }

   public final void updateFleeA() {
      if (this.velY >= 0) {
         this.bounceUp();
      }

      this.setState(1, 1, 7 | this.mirrorBit);
   }

   public final void updateRecoil() {
      if (this.frameId == 5 && this.velY >= 0) {
         if (!this.mirrored) {
            this.setState(1, 1, -2147483641);
         } else {
            this.setState(1, 1, 7);
         }
      }

   }

   public final void bounceUp() {
      this.velY = BOUNCE_GRAVITY;
   }

   public final void updateIdle() {
      if (this.canSeePlayer()) {
         this.velX = 0;
         this.setState(25, 0, this.frame);
      }
   }

   public final void updateWalk() {
      switch(this.step) {
      case 0:
         if (this.canSeePlayer()) {
            this.velX = 0;
            this.setState(25, 0, this.frame);
            return;
         }

         // velX is 0 here on entry, or after being stopped, and this reverses the walk. 677 marks
         // the leftward frame with the top bit.
         if (this.velX == 0) {
            if (!this.mirrored) {
               this.setFrame(this.frameId | -2147483648);
               this.velX = -WALK_SPEED;
            } else {
               this.setFrame(this.frameId);
               this.velX = WALK_SPEED;
            }
         }

         // Off the ground, horizontal speed is saved and zeroed. It is restored once the enemy is
         // grounded again.
         if (!this.onGround) {
            this.savedVelX = this.velX;
            this.velX = 0;
            this.setFrame(11 | this.mirrorBit);
            ++this.step;
            return;
         }
         break;
      case 1:
         if (this.onGround) {
            this.velX = this.savedVelX;
            this.setFrame(1 | this.mirrorBit);
            --this.step;
         }
      }

   }

   public final void updatePatrol() {
      if (this.canSeePlayer()) {
         this.velX = 0;
         this.setState(25, 0, this.frame);
      } else {
         switch(this.step) {
         case 0:
            this.patrolStart = this.posX;
            if (!this.mirrored) {
               this.velX = WALK_SPEED;
               this.velY = 0;
               if (this.dataIndex < Engine.optionsData.length) {
                  // The multiply binds before the shift. For example, option 3 with tileSize 16
                  // gives 96 px, which is 98304 units.
                  this.patrolEnd = this.patrolStart + (Engine.optionsData[this.dataIndex][7] * TileMap.tileSize * 2 << 10);
               } else {
                  this.patrolEnd = this.patrolStart + (MovableEntity.defaultData[0] * TileMap.tileSize * 2 << 10);
               }

               this.step = 1;
               return;
            }

            this.velX = -WALK_SPEED;
            this.velY = 0;
            if (this.dataIndex < Engine.optionsData.length) {
               this.patrolEnd = this.patrolStart - (Engine.optionsData[this.dataIndex][7] * TileMap.tileSize * 2 << 10);
            } else {
               this.patrolEnd = this.patrolStart - (MovableEntity.defaultData[0] * TileMap.tileSize * 2 << 10);
            }

            this.step = 3;
            return;
         case 1:
            // The end is reached only on exact equality. A velX of 0, set when the enemy was
            // stopped, also ends the leg.
            if (this.posX == this.patrolEnd || this.velX == 0) {
               this.velX = 0;
               this.velY = 0;
               this.step = 2;
               this.patrolPauseStart = Clock.ticks;
            }
            break;
         case 2:
            if (Clock.ticks - this.patrolPauseStart > this.patrolPause) {
               if (this.patrolEnd - this.patrolStart > 0) {
                  this.velX = -WALK_SPEED;
                  this.velY = 0;
                  this.setFrame(-2147483647);
                  this.step = 3;
               } else {
                  this.velX = WALK_SPEED;
                  this.velY = 0;
                  this.step = 3;
                  this.setFrame(1);
               }
            }
            break;
         case 3:
            if (this.posX == this.patrolStart || this.velX == 0) {
               this.velX = 0;
               this.velY = 0;
               this.step = 4;
               this.patrolPauseStart = Clock.ticks;
            }
            break;
         case 4:
            if (Clock.ticks - this.patrolPauseStart > this.patrolPause) {
               if (this.patrolStart - this.patrolEnd > 0) {
                  this.velX = -WALK_SPEED;
                  this.velY = 0;
                  this.setFrame(-2147483647);
                  this.step = 1;
               } else {
                  this.velX = WALK_SPEED;
                  this.velY = 0;
                  this.step = 1;
                  this.setFrame(1);
               }
            }
         }

      }
   }

   // The player's point is measured with this enemy's own box offsets.
   public final boolean canSeePlayer() {
      MovableEntity player = Engine.getInstance().scene;
      int left;
      int right;
      if (!this.mirrored) {
         // The box reaches sightFar ahead of the facing side and sightNear behind it. For example,
         // at 100 px with box offsets -8 and 8 unmirrored, it spans 76 to 188.
         left = (this.posX >> 10) + this.boxLeft - this.sightNear;
         right = (this.posX >> 10) + this.boxRight + this.sightFar;
      } else {
         left = (this.posX >> 10) + this.boxLeft - this.sightFar;
         right = (this.posX >> 10) + this.boxRight + this.sightNear;
      }

      // The box extends from the enemy's box bottom to sightHeight above it.
      int top = (this.posY >> 10) + this.boxBottom - this.sightHeight;
      int bottom = (this.posY >> 10) + this.boxBottom;
      int playerX;
      if (!player.mirrored) {
         playerX = (player.posX >> 10) + this.boxRight;
      } else {
         playerX = (player.posX >> 10) + this.boxLeft;
      }

      int playerY = (player.posY >> 10) + this.boxBottom;
      if (playerX >= left && playerX <= right && playerY <= bottom && playerY >= top) {
         return true;
      } else {
         return false;
      }
   }

   public final void updateChase() {
      int dx = Engine.getInstance().scene.posX - this.posX >> 10;
      if (!this.canSeePlayer()) {
         this.setState(0, 0, 0 | this.mirrorBit);
      } else {
         // Step 0 picks stalk or approach. Step 1 keeps walking for more than chaseStepTicks ticks
         // before re-evaluating.
         switch(this.step) {
         case 0:
            switch(this.type) {
            case 2:
               // Type 3 switches to stalking from 80 px away, and type 2 from 64 px. A dx of 0
               // counts as facing right.
               if (Math.abs(dx) < this.sightRange) {
                  if (dx >= 0) {
                     this.setState(27, 0, 1);
                  } else {
                     this.setState(27, 0, -2147483647);
                  }

                  this.lastSeenTick = Clock.ticks;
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

                  this.lastSeenTick = Clock.ticks;
                  return;
               }
            }

            // isFree is true for any tile other than 1. Chase gives up to idle when the probe
            // point one step ahead is not tile 1.
            if (dx > 0) {
               if (this.isFree(this.posX + WALK_SPEED + (this.boxRight << 10), this.posY)) {
                  this.setState(0, 0, 0 | this.mirrorBit);
                  return;
               }

               this.velX = WALK_SPEED;
               if (this.frame != 1) {
                  this.setFrame(1);
               }
            } else {
               if (this.isFree(this.posX - WALK_SPEED + (this.boxLeft << 10), this.posY)) {
                  this.setState(0, 0, 0 | this.mirrorBit);
                  return;
               }

               this.velX = -WALK_SPEED;
               if (this.frame != -2147483647) {
                  this.setFrame(-2147483647);
               }
            }

            this.chaseStepTick = Clock.ticks;
            ++this.step;
            return;
         case 1:
            if (Clock.ticks - this.chaseStepTick > this.chaseStepTicks) {
               --this.step;
            }
         default:
         }
      }
   }

   public final void updateStalk() {
      if (!this.canSeePlayer()) {
         this.setState(0, 0, 0 | this.mirrorBit);
      } else {
         // lastSeenTick is stamped when chase starts and when stalking begins. Stalking therefore
         // turns into the attack state once more than alertTicks (20) ticks have passed.
         if (Clock.ticks - this.lastSeenTick > this.alertTicks) {
            this.setState(26, 0, 4 | this.mirrorBit);
         } else {
            // Step 0 sets velX against the direction frame 1 or its top-bit form faces, and step 1
            // sets it along that direction. nextState alternates between them, with steps 2 (move)
            // and 3 (idle pause) in between.
            switch(this.step) {
            case 0:
               if (!this.mirrored) {
                  if (this.isFree(this.posX - WALK_SPEED + (this.boxLeft << 10), this.posY)) {
                     this.velX = 0;
                  } else {
                     this.velX = -WALK_SPEED;
                  }

                  if (this.frame != 1) {
                     this.setFrame(1);
                  }
               } else {
                  if (this.isFree(this.posX + WALK_SPEED + (this.boxRight << 10), this.posY)) {
                     this.velX = 0;
                  } else {
                     this.velX = WALK_SPEED;
                  }

                  if (this.frame != -2147483647) {
                     this.setFrame(-2147483647);
                  }
               }

               this.lastActionTick = Clock.ticks;
               // 5 plus 0..9 gives a pause of 5 to 14 ticks. Integer.MIN_VALUE stays negative
               // under Math.abs, which gives -3, so the pause ends at the next check.
               this.waitTicks = 5 + Math.abs(GameMIDlet.random.nextInt()) % 10;
               this.nextState = 1;
               this.step = 2;
               return;
            case 1:
               if (!this.mirrored) {
                  if (this.isFree(this.posX + WALK_SPEED + (this.boxRight << 10), this.posY)) {
                     this.velX = 0;
                  } else {
                     this.velX = WALK_SPEED;
                  }

                  if (this.frame != 1) {
                     this.setFrame(1);
                  }
               } else {
                  if (this.isFree(this.posX - WALK_SPEED + (this.boxLeft << 10), this.posY)) {
                     this.velX = 0;
                  } else {
                     this.velX = -WALK_SPEED;
                  }

                  if (this.frame != -2147483647) {
                     this.setFrame(-2147483647);
                  }
               }

               this.lastActionTick = Clock.ticks;
               this.nextState = 0;
               this.step = 2;
               return;
            case 2:
               // Movement stops as soon as the next step's probe point is not tile 1.
               if (this.velX > 0 && this.isFree(this.posX + WALK_SPEED + (this.boxRight << 10), this.posY)) {
                  this.velX = 0;
               }

               if (this.velX < 0 && this.isFree(this.posX - WALK_SPEED + (this.boxLeft << 10), this.posY)) {
                  this.velX = 0;
               }

               if (Clock.ticks - this.lastActionTick > this.waitTicks) {
                  this.step = 3;
                  this.lastActionTick = Clock.ticks;
                  this.setFrame(0 | this.mirrorBit);
                  this.velX = 0;
                  return;
               }
               break;
            case 3:
               if (Clock.ticks - this.lastActionTick > this.idleTicks) {
                  this.step = this.nextState;
                  this.lastActionTick = Clock.ticks;
               }
            default:
            }
         }
      }
   }

   public final void checkHealth() {
      if (World.getPlayer().frameId == 41) {
         return;
      } else {
         // The type-2 check runs first, so at health 10 the grab wins over the knockback that the
         // multiple-of-turnEvery rule would otherwise give. While the player shows frame 41,
         // neither reaction happens.
         if (this.health == 10 && this.type == 2) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
            this.setState(29, 0, 12 | this.mirrorBit);
            return;
         }

         // checkHealth runs at step 3 of a hurt state. Single-point hits lead to knockback
         // whenever health is a multiple of turnEvery. From 12 that is 8, 4 and 0. Type 2 starts
         // at 20, and at exactly 10 it switches to the grab attack instead.
         if (this.health % this.turnEvery == 0) {
            Player.grabbed[0] = null;
            Player.attacksPending = true;
            this.setState(28, 0, 6 | this.mirrorBit);
         }

      }
   }

   public final void updateKnockback() {
      // Steps 0 and 1 wait for velY to reach 0 or more and then for the ground. Later steps each
      // take one tick. Death is checked on three consecutive ticks, and idle follows at step 12.
      switch(this.step) {
      case 0:
         if (this.velY >= 0) {
            this.setFrame(7 | this.mirrorBit);
            ++this.step;
         }
         break;
      case 1:
         if (this.onGround) {
            this.setFrame(8 | this.mirrorBit);
            ++this.step;
         }
         break;
      case 2:
      case 3:
      case 4:
         ++this.step;
         break;
      case 5:
         this.setFrame(10 | this.mirrorBit);
         this.velX = 0;
         ++this.step;
         break;
      case 6:
      case 7:
      case 8:
         if (this.health <= 0) {
            this.remove();
         }

         ++this.step;
         break;
      case 9:
         // Flag 4, which is cleared on every hit, is set again here, before the return to idle.
         this.setFrame(2 | this.mirrorBit);
         this.setFlag(4);
         ++this.step;
         break;
      case 10:
      case 11:
         ++this.step;
         break;
      case 12:
         this.setState(0, 0, 0 | this.mirrorBit);
         this.setFlag(4);
      }

   }

   public final void updateGrabAttack() {
      MovableEntity player = Engine.getInstance().scene;
      // Steps 0 to 3 are a four-tick wind-up. Step 4 strikes once, and step 5 strikes on every
      // overlapping tick until the frame ends.
      switch(this.step) {
      case 0:
      case 1:
      case 2:
      case 3:
         ++this.step;
         return;
      case 4:
         ++this.step;
         this.setFrame(13 | this.mirrorBit);
         this.canTurn = false;
         if (player.hasFlag(4) && this.collidesWithBox(player, 1)) {
            if (!this.mirrored) {
               ((Player)player).setState(40, 0, -2147483627);
            } else {
               ((Player)player).setState(40, 0, 21);
            }

            ((Player)player).takeDamage(this.type, 1);
            return;
         }
         break;
      case 5:
         if (player.hasFlag(4) && this.collidesWithBox(player, 1)) {
            if (!this.mirrored) {
               ((Player)player).setState(40, 0, -2147483627);
            } else {
               ((Player)player).setState(40, 0, 21);
            }

            ((Player)player).takeDamage(this.type, 1);
         }

         if (this.isFrameEnded()) {
            this.setState(0, 0, 0 | this.mirrorBit);
            this.setFlag(4);
            this.canTurn = true;
         }
      }

   }

   public final void fireShot() {
      this.shot = Engine.getInstance().spawnEntity(4, -1);
      if (this.shot != null) {
         if (!this.mirrored) {
            // The shot starts three right-box offsets ahead, level with the box top. If
            // spawnEntity returns null, no shot is fired.
            this.shot.posX = this.posX + 3 * (this.boxRight << 10);
            this.shot.velX = SHOT_SPEED;
         } else {
            this.shot.posX = this.posX + 3 * (this.boxLeft << 10);
            this.shot.velX = -SHOT_SPEED;
         }

         this.shot.posY = this.posY + (this.boxTop << 10);
         ((BulletActor)this.shot).setState(0, 0, 0 | this.mirrorBit);
         ((BulletActor)this.shot).target = this;
         this.shot.collisionMask = 31;
         this.shot.clearFlag(8);
      }

   }

   public final void clearShot() {
      // think calls this first each tick, so a type-3 shot exists only while its shooter stays in
      // state 26.
      if (this.type == 3 && this.shot != null && this.state != 26) {
         this.shot.remove();
         this.shot = null;
      }

   }

   public final void updateMoveTo() {
      // stepX and stepY are magnitudes. The direction comes from comparing against maxX and maxY,
      // and the clamp means the target is never overshot.
      if (this.maxX - this.posX >= 0) {
         this.posX += this.stepX;
         if (this.posX > this.maxX) {
            this.posX = this.maxX;
         }
      } else {
         this.posX -= this.stepX;
         if (this.posX < this.maxX) {
            this.posX = this.maxX;
         }
      }

      if (this.maxY - this.posY >= 0) {
         this.posY += this.stepY;
         if (this.posY > this.maxY) {
            this.posY = this.maxY;
         }
      } else {
         this.posY -= this.stepY;
         if (this.posY < this.maxY) {
            this.posY = this.maxY;
         }
      }

   }

   public final void updateWaiting() {
      if (this.canSeePlayer()) {
         this.velX = 0;
         this.setState(25, 0, this.frame);
      }
   }

   protected final void updateRunner() {
      if (this.frameId != 2) {
         this.setFrame(2);
      }

      Player player = (Player)World.player;
      // 240 px past scrollX, in fixed point.
      int screenRight = Clock.scrollX + (240 << 10);
      int distance;
      // The subtraction binds before the shift, so distance is in whole pixels. A runner behind
      // the player gives a negative distance and takes the accelerating branch.
      if ((distance = this.posX - player.posX >> 10) < 120) {
         if (this.velX < 14336) {
            // Adds 3072 per tick until velX reaches the 14336 cap, which is 14 px.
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

         // Beyond 260 px the runner halts. Below that, a stopped runner restarts with accelX 1024.
         if (distance > 260) {
            this.velX = 0;
            this.accelX = 0;
         } else if (this.velX == 0) {
            this.accelX = 1024;
         } else if (player.velX >= 8192) {
            int lookAhead;
            // 40960 is 40 px ahead. The restart from velX 0 happens only while accelX is 0, so it
            // is not repeated on every tick past the edge.
            if ((lookAhead = this.posX + 40960) > screenRight) {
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
      if (this.posX + 5120 > screenRight) {
         // Each 8th consecutive tick past the edge costs 1 energy, so 24 ticks cost 3. Coming back
         // on screen resets the count.
         ++this.edgeTicks;
         if (this.edgeTicks % 8 == 0) {
            --player.energy;
         }
      } else {
         this.edgeTicks = 0;
      }

      this.spawnTowers();
   }

   private void spawnTowers() {
      int coord;
      // The column index is the x in pixels minus 20, divided by 30 with Java's truncation toward
      // zero. For example, 49 px gives 0 and 50 px gives 1. When the index differs from
      // spawnColumn, spawnColumn moves up by exactly one per call, whichever way the index
      // changed, so a jump of several columns is caught up over several ticks.
      if ((coord = ((this.posX >> 10) - 20) / 30) != this.spawnColumn) {
         ++this.spawnColumn;
         // The shift binds after the addition, so the whole pixel sum becomes fixed point. For
         // example, column 5 gives a base of 150 px, then 6 - randomInt(12) jitters it.
         coord = this.spawnColumn * 30 + (6 - GameMIDlet.randomInt(12)) << 10;
         Tower tower;
         if ((tower = (Tower)World.spawnEntity(35, -1)) != null) {
            tower.onInit(0, coord, this.posY);
         }

      }
   }

   /**
    * Only types 2 and 3 block, and only while this enemy is grounded and the boxes overlap.
    */
   public final boolean isBlockedBy(MovableEntity other) {
      if (other.type != 2 && other.type != 3) {
         return false;
      } else if (!this.onGround) {
         return false;
      } else if (this.collidesWithBox(other, 0)) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean blocks(MovableEntity other) {
      if (this.onGround && this.hasFlag(1)) {
         int unusedX = 0;
         int tileY = this.posY >> 10;
         int unusedY = 0;
         int edge;
         int offset;
         int sideOffset;
         int targetX;
         // This snaps the enemy beside other, 1 px beyond other's box edge, with its own opposite
         // box offset subtracted. It moves only if the probed tile is nonzero and neither tile
         // above it is 1.
         if (this.posX >= other.posX) {
            edge = other.posX + (other.boxRight << 10) + 1024;
            offset = this.boxLeft << 10;
            targetX = edge - offset;
            sideOffset = this.boxRight;
         } else {
            edge = other.posX + (other.boxLeft << 10) - 1024;
            offset = this.boxRight << 10;
            targetX = edge - offset;
            sideOffset = this.boxLeft;
         }

         int targetTileX = targetX >> 10;
         int probeTileX = targetTileX + sideOffset;
         if (TileMap.getTile(probeTileX, tileY) == 0) {
            return false;
         } else if (TileMap.getTile(probeTileX, tileY - TileMap.tileSize) != 1 && TileMap.getTile(probeTileX, tileY - 2) != 1) {
            this.posX = targetTileX << 10;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Stops horizontal motion at once, including the steps still pending this tick.
    */
   public final boolean haltOnContact(MovableEntity other) {
      this.velX = 0;
      this.xStepsLeft = 0;
      return true;
   }

   public final boolean blocksEntity(MovableEntity other) {
      this.velX = 0;
      this.xStepsLeft = 0;
      return true;
   }

   public final boolean isFree(int x, int y) {
      return TileMap.getTile(x >> 10, y >> 10) != 1;
   }
}

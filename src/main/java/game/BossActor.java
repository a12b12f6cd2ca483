/*
 * Drives a boss that holds the player, which is the stage's scene cast to Player, through scripted
 * moves read from cstt.bin into an AnimationData. think dispatches on state to a handler, and
 * setState does each action's entry setup, such as taking the boss position as the player's anchor
 * when action 2 starts. While action 2 plays, updateMovement uses slot 4 entries to spawn
 * projectiles. It uses slot 0 entries to set the player's frame and to move the player by the
 * change in key-frame offset, pushing the boss back by any distance the player could not move.
 * phase, stalled, inRange and the static attackBlocked carry choices from one attack cycle into
 * the next.
 */
package game;

import java.io.InputStream;

/**
 * Boss that drags the player through scripted sequences from cstt.bin. One attack cycle runs
 * actions 5, 1, 6, 2 and 7. Action 7 then returns to 5, drops to 0 after phase 3, or goes to 8
 * once the player's hp is spent.
 */
public final class BossActor extends TileMover {
   /**
    * These values go into nextAction, which serves both as the sequence id looked up in animData
    * and as the frame passed to setState for action 2.
    */
   public static int aPattern = 2;
   public static int bPattern = 3;
   public static int cPattern = 4;
   public static int dPattern = 5;
   public static int ePattern = 6;
   public static int fPattern = 7;
   public static int gPattern = 8;
   public static int hPattern = 9;
   public static int iPattern = 10;
   public static int jPattern = 11;
   public AnimationData animData;
   /**
    * Player anchor in 22.10 units. It is set from the boss position when action 2 starts, advanced
    * by each step in updateMovement and copied to the player.
    */
   private int savedX2;
   private int savedY2;
   /**
    * Sized to findFrame's six-value output. frameBuf2 holds an earlier key frame or the aiming
    * entry.
    */
   public short[] frameBuf = new short[6];
   public short[] frameBuf2 = new short[6];
   public short[] offsetBuf = new short[2];
   /**
    * Set to 1 when a slot 0 entry has a positive chain flag. While it is nonzero, updateMovement
    * skips all slot 0 handling and only spawns projectiles.
    */
   public short chainState;
   public short chainParam;
   public short chainParam2;
   /**
    * True when the player could not take the full x step. updateTransition reads it in phase 0.
    */
   public boolean stalled;
   /**
    * attackBlocked and the prompt fields are static, so every boss instance shares and overwrites
    * them.
    */
   public static int promptKey;
   public static int promptX;
   public static int promptY;
   public static boolean attackBlocked;
   public int nextAction;
   public int targetX;
   public int targetY;
   /**
    * Selects frame 0 or 1 for later actions, and player state 44 or 40 on death. The pickers clear
    * it for out-of-range choices.
    */
   public boolean readyToFire;
   /**
    * Cycle phase 0 to 3. It is advanced in updateTransition and set to 0 by load and
    * checkPlayerRange.
    */
   public int phase;
   public boolean inRange;
   public boolean playerNear;
   public boolean pendingSwitch;
   /**
    * Starting at -1 means the first roll is never rejected.
    */
   public int lastRandomA = -1;
   public int lastRandomB = -1;
   public int timer;
   /**
    * The updateCounter value seen on the previous handleDeath call in frame 0.
    */
   public int lastCounter;

    public BossActor(int id, SpriteData data) {
      super(id, data);
      if (this.animData == null) {
         InputStream stream = GameMIDlet.openResource("/res/cstt.bin", 1);
         this.animData = new AnimationData(stream);

         try {
            // A failure to close is ignored, because the data has already been parsed.
            stream.close();
         } catch (Exception e) {
         }
      }

      // The prompt position is static, so each new boss rewrites it.
      promptX = 210;
      promptY = 30;
      this.hp = 1;
   }

    protected final boolean load(byte[] data) {
      super.load(data);
      // Starts in action 5 with frame 0 of the current group, at phase 0.
      this.setState(5, 0, 0 | this.groupFlags);
      this.phase = 0;
      this.playerNear = false;
      this.statusFlags = 1;
      return true;
   }

    public final void think() {
      // A zero in column 7 of this slot's type data stops all boss logic.
      if (Engine.entityTypeData[this.slot][7] != 0) {
         switch(this.state) {
         case 0:
            this.checkPlayerRange();
            return;
         case 1:
            this.finishAttack();
            return;
         case 2:
            this.performJump();
            return;
         case 3:
         case 4:
         default:
            return;
         case 5:
            this.startAttack();
            return;
         case 6:
            this.stepTowardTarget();
            return;
         case 7:
            this.updateTransition();
            return;
         case 8:
            this.handleFinish();
            return;
         case 9:
            this.handleDeath();
            return;
         case 10:
            this.handleExit();
         }
      }

   }

    /**
     * Stores the action, then applies that action's entry setup. Actions 1, 3 and 4 only change
     * the frame.
     */
    public final void setState(int action, int subState, int frame) {
      this.state = action;
      this.subState = subState;
      this.setFrame(frame);
      switch(this.state) {
      case 0:
         this.setFlag(1);
         // 4096 is 4 units per tick in 22.10.
         this.velX = 4096;
         this.velY = 0;
         return;
      case 1:
      case 3:
      case 4:
      default:
         return;
      case 2:
         this.savedX2 = this.xPos;
         this.savedY2 = this.yPos;
         this.loops = false;
         return;
      case 5:
         this.clearFlag(1);
         return;
      case 6:
         this.stalled = false;
         return;
      case 7:
         this.velX = 0;
         this.velY = 0;
         return;
      case 8:
         this.velX = 0;
         this.loops = false;
         this.setFlag(1);
         return;
      case 9:
         this.velX = 0;
         this.setFlag(1);
         this.timer = 15;
         return;
      case 10:
         this.velX = 0;
         this.setFlag(1);
      }
   }

   public final void updateMovement() {
      Player player = (Player)this.stage.scene;
      // In a slot 4 entry, frameBuf[0] is the projectile frame, and [1] and [2] are whole-unit
      // offsets that the shift turns into 22.10. The x offset is mirrored by facing.
      if (this.animData.findFrameDefault(this.frameIndex, this.frameTick, this.frameBuf)) {
         Sprite projectile = this.stage.spawnEntity(1, -1);
         projectile.setFrame(this.frameBuf[0]);
         if (!this.facingLeft) {
            projectile.xPos = this.xPos + (this.frameBuf[1] << 10);
         } else {
            projectile.xPos = this.xPos - (this.frameBuf[1] << 10);
         }

         projectile.yPos = this.yPos + (this.frameBuf[2] << 10);
         projectile.loops = false;
      }

      if (this.chainState != 0) {
         return;
      }

      if (this.animData.findFrame(this.frameIndex, this.frameTick, 0, this.frameBuf)) {
         if (this.frameBuf[3] > 0) {
            this.chainState = 1;
            this.chainParam = this.frameBuf[4];
            this.chainParam2 = this.frameBuf[5];
         }

         // Bit 7 of the entry value is a flip flag and bits 0 to 6 are the frame. The player frame
         // gets the top bit when the flag differs from the boss facing. Facing right with the flag
         // set gives frame | MIN_VALUE; facing left with the flag set gives the plain frame.
         int flipBit = this.frameBuf[0] & 128;
         int frame = this.frameBuf[0] & 127;
         if (!this.facingLeft) {
            if (flipBit == 0) {
               player.setFrame(frame);
            } else {
               player.setFrame(frame | Integer.MIN_VALUE);
            }
         } else if (flipBit != 0) {
            player.setFrame(frame);
         } else {
            player.setFrame(frame | Integer.MIN_VALUE);
         }

         // steps are the offset change since the previous key frame, in 22.10 fixed point
         int stepX = -1;
         int stepY = -1;
         if (this.frameTick == 0) {
            stepX = this.frameBuf[1] << 10;
         }

         // Searches back for the nearest earlier tick that has a slot 0 entry. Example: key frames
         // at tick 0 with x 10 and at tick 4 with x 16 give, at tick 4, stepX = 6 << 10 = 6144.
         // With no earlier key frame, the whole offset is the step.
         for(int tick = this.frameTick - 1; tick >= 0; --tick) {
            if (this.animData.findFrame(this.frameIndex, tick, 0, this.frameBuf2)) {
               stepX = this.frameBuf[1] - this.frameBuf2[1] << 10;
               break;
            }

            if (tick == 0) {
               stepX = this.frameBuf[1] << 10;
            }
         }

         int moveX;
         if (!this.facingLeft && stepX != -1) {
            moveX = stepX;
         } else {
            moveX = -stepX;
         }

         if (this.frameTick == 0) {
            stepY = this.frameBuf[2] << 10;
         }

         for(int tick = this.frameTick - 1; tick >= 0; --tick) {
            if (this.animData.findFrame(this.frameIndex, tick, 0, this.frameBuf2)) {
               stepY = this.frameBuf[2] - this.frameBuf2[2] << 10;
               break;
            }

            if (tick == 0) {
               stepY = this.frameBuf[2] << 10;
            }
         }

         if (moveX == -1 && stepY == -1) {
            return;
         }

         // The player is put back on the anchor first, so simulateMove measures the step from
         // there and not from the player's current spot.
         player.xPos = this.savedX2;
         player.yPos = this.savedY2;
         int[] moved = player.simulateMove(moveX, stepY);
         player.velX = moved[0];
         if (moveX != -1) {
            // When the move is cut short, the anchor advances only by the distance actually moved,
            // and the boss is pulled back by the shortfall to keep their spacing. Example: moveX
            // 6144 and moved[0] 2048 give savedX2 += 2048 and boss xPos -= 4096.
            if (moveX != moved[0]) {
               this.stalled = true;
               if (!this.facingLeft) {
                  this.savedX2 += moved[0];
                  player.xPos = this.savedX2;
                  this.xPos -= moveX - moved[0];
               } else {
                  this.savedX2 += moved[0];
                  player.xPos = this.savedX2;
                  this.xPos -= moveX - moved[0];
               }
            } else {
               this.stalled = false;
               if (!this.facingLeft) {
                  this.savedX2 += moveX;
                  player.xPos = this.savedX2;
               } else {
                  this.savedX2 += moveX;
                  player.xPos = this.savedX2;
               }
            }
         }

         if (stepY != -1) {
            player.velY = moved[1];
            // The same rule applies to y: a shortened vertical step shifts the boss by the
            // shortfall.
            if (stepY != moved[1]) {
               this.savedY2 += moved[1];
               player.yPos = this.savedY2;
               this.yPos += -(stepY - moved[1]);
               return;
            }

            this.savedY2 += stepY;
            player.yPos = this.savedY2;
         }
      }
   }

    /**
     * prepareAttack must run first, so that attackBlocked and promptKey are set for this phase
     * before finishAttack chooses and applies the attack. Only phases 0 and 2 start stage
     * transition 3.
     */
    public final void startAttack() {
      this.prepareAttack();
      this.startRecovery();
      this.setState(1, 0, this.frameInfo);
      if (this.phase != 1 && this.phase != 3) {
         this.stage.beginTransition(3, 0);
      }

   }

    /**
     * chooseAttack must come before aimAtTarget, which looks up the newly chosen nextAction.
     */
    public final void finishAttack() {
      this.chooseAttack(this.phase);
      this.aimAtTarget();
      // prepareAttack clears attackBlocked in phases 0 and 2, so only those phases take 2 off the
      // player's hp.
      this.applyDamage(attackBlocked);
      this.setState(6, 0, 1 | this.groupFlags);
   }

   /**
    * Damage is 2, and hp is floored at 0. An hp of 1 goes to -1 and is clamped to 0.
    */
   public final void applyDamage(boolean blocked) {
      if (!blocked) {
         this.stage.scene.hp -= 2;
         if (this.stage.scene.hp < 0) {
            this.stage.scene.hp = 0;
         }
      }

   }

   public final boolean isDead() {
      if (this.stage.scene.hp <= 0) {
         return true;
      } else {
         return false;
      }
   }

    /**
     * Once the boss sits on its target, action 2 starts with the chosen pattern as its frame, and
     * the first movement step runs in the same tick.
     */
    public final void stepTowardTarget() {
      if (this.reachedTarget()) {
         this.setState(2, 0, this.nextAction | this.groupFlags);
         this.setPaused(false);
         this.updateMovement();
      }
   }

   /**
    * Moves up to 32 units in x and 64 in y per call (32768 and 65536 in 22.10), clamping at the
    * target. Example: a target 40 units to the right takes two calls, moving 32768 and then 8192.
    * Returns true only when both axes match.
    */
   public final boolean reachedTarget() {
      if (this.targetX - this.xPos >= 0) {
         this.xPos += 32768;
         if (this.xPos > this.targetX) {
            this.xPos = this.targetX;
         }
      } else {
         this.xPos -= 32768;
         if (this.xPos < this.targetX) {
            this.xPos = this.targetX;
         }
      }

      if (this.targetY - this.yPos >= 0) {
         this.yPos += 65536;
         if (this.yPos > this.targetY) {
            this.yPos = this.targetY;
         }
      } else {
         this.yPos -= 65536;
         if (this.yPos < this.targetY) {
            this.yPos = this.targetY;
         }
      }

      if (this.xPos == this.targetX && this.yPos == this.targetY) {
         return true;
      } else {
         return false;
      }
   }

   public final void performJump() {
      if (this.isFrameEnded()) {
         this.applyOffset(frameSet.offsetIndex(this.frameIndex, this.frameTick));
         this.loops = true;
         this.setFlag(1);
         if (this.phase == 1) {
            if (!this.facingLeft) {
               // -2147483647 is Integer.MIN_VALUE | 1, which is frame 1 with the top bit set. It
               // is used in phase 1 when facing right; facing left gets a plain 1.
               this.setState(7, 0, -2147483647);
            } else {
               this.setState(7, 0, 1);
            }
         } else if (this.readyToFire) {
            this.setState(7, 0, 0 | this.groupFlags);
         } else {
            this.setState(7, 0, 1 | this.groupFlags);
         }

         this.setPaused(false);
      } else {
         this.updateMovement();
      }

   }

   /**
    * readyToFire is set first, and the pickers clear it for the out-of-range choices.
    */
   public final void chooseAttack(int phase) {
      this.readyToFire = true;
      switch(phase) {
      case 0:
         this.pickAttackSet();
         return;
      case 1:
         this.pickAlternateAttack();
         return;
      case 2:
         this.pickRandomAttack();
         return;
      case 3:
         this.pickSingleAttack();
      default:
      }
   }

   public final void pickSingleAttack() {
      if (this.inRange) {
         this.nextAction = gPattern;
      } else {
         this.nextAction = hPattern;
         this.readyToFire = false;
      }

   }

   /**
    * Phase 2 choice. In range and blocked: one of three patterns at random, repeats allowed. In
    * range and not blocked: iPattern. Out of range: dPattern or jPattern, depending on
    * attackBlocked.
    */
   public final void pickRandomAttack() {
      int roll;
      if (this.inRange) {
         if (attackBlocked) {
            roll = Math.abs(GameMIDlet.random.nextInt()) % 3;
            switch(roll) {
            case 0:
               this.nextAction = aPattern;
               break;
            case 1:
               this.nextAction = bPattern;
               break;
            case 2:
               this.nextAction = cPattern;
            }
         } else {
            this.nextAction = iPattern;
         }
      } else {
         if (attackBlocked) {
            this.nextAction = dPattern;
         } else {
            this.nextAction = jPattern;
         }

         this.readyToFire = false;
      }

   }

    /**
     * Phase 1 choice. With only two possible rolls and the previous one excluded, successive rolls
     * alternate between ePattern (in range) and fPattern (out of range). pendingSwitch overrides
     * this once with ePattern without updating lastRandomA.
     */
    public final void pickAlternateAttack() {
      int roll;
      if (this.pendingSwitch) {
         this.inRange = true;
         this.pendingSwitch = false;
         this.nextAction = ePattern;
      } else {
         // never repeat the previous roll
         while((roll = Math.abs(GameMIDlet.random.nextInt()) % 2) == this.lastRandomA) {
         }

         this.lastRandomA = roll;
         if (roll != 0 && !this.pendingSwitch) {
            this.nextAction = fPattern;
            this.inRange = false;
            this.readyToFire = false;
         } else {
            this.nextAction = ePattern;
            this.inRange = true;
         }
      }

   }

   /**
    * Phase 0 choice. When blocked, one of three patterns, never the same roll twice in a row;
    * otherwise iPattern. inRange is not touched here.
    */
   public final void pickAttackSet() {
      if (attackBlocked) {
         int roll;
         while((roll = Math.abs(GameMIDlet.random.nextInt()) % 3) == this.lastRandomB) {
         }

         this.lastRandomB = roll;
         switch(roll) {
         case 0:
            this.nextAction = aPattern;
            return;
         case 1:
            this.nextAction = bPattern;
            return;
         case 2:
            this.nextAction = cPattern;
            return;
         default:
            return;
         }
      } else {
         this.nextAction = iPattern;
      }
   }

    /**
     * Runs in action 0. The boss walks at 8 units per tick (8192) when grounded and holds still in
     * the air.
     */
    public final void checkPlayerRange() {
      if (!this.onGround) {
         this.velX = 0;
      } else {
         this.velX = 8192;
         if (this.frameIndex != 1) {
            this.setFrame(1 | this.groupFlags);
         }
      }

      // 49152 is 48 units in 22.10. Inside it the boss stops and restarts the cycle at phase 0,
      // unless the player's hp is spent.
      if (Math.abs(this.xPos - this.stage.getPlayer().xPos) < 49152) {
         this.velX = 0;
         this.velY = 0;
         this.playerNear = true;
         if (this.stage.getPlayer().hp <= 0) {
            return;
         }

         this.setState(5, 0, 0 | this.groupFlags);
         this.phase = 0;
      }

   }

    /**
     * Adds 1 to a remainder modulo 9, which gives 1 to 9 for a nonnegative draw.
     */
    public final int randomRoll() {
      return Math.abs(GameMIDlet.random.nextInt()) % 9 + 1;
   }

   /**
    * Phases 0 and 2 leave the attack unblocked so finishAttack deals damage; phases 1 and 3 block
    * it.
    */
   public final void prepareAttack() {
      promptKey = this.randomRoll();
      switch(this.phase) {
      case 0:
      case 2:
         attackBlocked = false;
         this.timer = 20;
         return;
      case 1:
      case 3:
         attackBlocked = true;
         this.timer = 0;
      default:
      }
   }

   public final void startRecovery() {
      Player player = (Player)this.stage.scene;
      // Puts the player in state 52 with its current frame, then clears Player.grabReleased.
      player.setState(52, 0, player.frameInfo);
      this.setPaused(false);
   }

   /**
    * Places the target so that the chosen pattern's tick 0, slot 0 offset, applied from the boss,
    * lands on the player: target = player position minus offset, mirrored by facing. If the lookup
    * fails, frameBuf2 keeps its earlier values.
    */
   public final void aimAtTarget() {
      this.animData.findFrame(this.nextAction, 0, 0, this.frameBuf2);
      Sprite player = this.stage.scene;
      if (!this.facingLeft) {
         this.targetX = player.xPos - (this.frameBuf2[1] << 10);
      } else {
         this.targetX = player.xPos + (this.frameBuf2[1] << 10);
      }

      this.targetY = player.yPos - (this.frameBuf2[2] << 10);
   }

   public final void applyOffset(int offsetId) {
      // A failed lookup leaves offsetBuf with its previous values, and those are applied.
      this.animData.findOffset(offsetId, this.offsetBuf);
      if (!this.facingLeft) {
         this.xPos += this.offsetBuf[0] << 10;
      } else {
         this.xPos -= this.offsetBuf[0] << 10;
      }

      this.yPos += this.offsetBuf[1] << 10;
   }

   /**
    * Runs in action 7, after the move ends. If the player's hp is spent, the boss goes to action 8
    * and the player to 44 or 40. Otherwise the phase moves on: phase 0 goes to 1 if stalled and
    * blocked, else stays 0; phase 1 goes to 0 if the player came near, else 2; phase 2 goes to 3;
    * phase 3 ends the cycle with action 0, player state 53 and grabReleased set.
    */
   public final void updateTransition() {
      if (this.isDead()) {
         Player player = (Player)this.stage.scene;
         if (this.inRange) {
            this.setState(8, 0, 0 | this.groupFlags);
         } else {
            this.setState(8, 0, 1 | this.groupFlags);
         }

         if (this.readyToFire) {
            player.setState(44, 0, 25 | player.groupFlags);
         } else {
            player.setState(40, 0, 21 | player.groupFlags);
         }

      } else {
         switch(this.phase) {
         case 0:
            if (this.stalled && attackBlocked) {
               if (this.playerNear) {
                  this.pendingSwitch = true;
               }

               this.phase = 1;
            } else {
               this.phase = 0;
            }

            this.setState(5, 0, 0 | this.groupFlags);
            break;
         case 1:
            if (this.playerNear) {
               this.phase = 0;
               this.playerNear = false;
            } else {
               this.phase = 2;
            }

            if (this.inRange) {
               this.setState(5, 0, 0 | this.groupFlags);
            } else {
               this.setState(5, 0, 1 | this.groupFlags);
            }

            this.stalled = false;
            break;
         case 2:
            this.phase = 3;
            if (this.readyToFire) {
               this.setState(5, 0, 0 | this.groupFlags);
            } else {
               this.setState(5, 0, 1 | this.groupFlags);
            }
            break;
         case 3:
            if (this.readyToFire) {
               this.setState(0, 0, 0 | this.groupFlags);
            } else {
               this.setState(0, 0, 1 | this.groupFlags);
            }

            Player target = (Player)this.stage.getPlayer();
            target.setState(53, 0, target.frameInfo);
            this.setPaused(true);
         }

      }
   }

   /**
    * In action 8, frame 1 is swapped for frame 0 on landing.
    */
   public final void handleFinish() {
      if (this.onGround && this.frameIndex == 1) {
         this.setFrame(0 | this.groupFlags);
      }

   }

   /**
    * Writes a static on Player, so the value is shared by every boss.
    */
   public final void setPaused(boolean paused) {
      Player.grabReleased = paused;
   }

   public final void handleDeath() {
      switch(this.frameIndex) {
      case 0:
         // Resets only when the canvas updateCounter equals the value seen on the previous call. Frame 12 then
         // takes over.
         if (canvas.updateCounter == this.lastCounter) {
            this.stage.resetCell();
            this.stage.beginTransition(5, 20);
            this.setFrame(12 | this.groupFlags);
            this.loops = false;
         }

         this.lastCounter = canvas.updateCounter;
         return;
      case 1:
         if (this.onGround) {
            this.setFrame(0 | this.groupFlags);
            return;
         }
         break;
      case 12:
         // Frame 12 waits while the stage's subState is positive. Then, at frame end, it saves
         // progress, sets stageIndex to 29 and switches the sound.
         if (this.stage.subState > 0) {
            return;
         }

         if (this.isFrameEnded()) {
            this.stage.startOverlayAction(1);
            canvas.saveProgress();
            canvas.stageIndex = 29;
            GameMIDlet.stopSound();
            GameMIDlet.playSound(6, 1, 0);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Action 10 does the same landing swap as handleFinish.
    */
   public final void handleExit() {
      if (this.frameIndex == 1 && this.onGround) {
         this.setFrame(0 | this.groupFlags);
      }

   }
}

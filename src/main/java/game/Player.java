/*
 * Drives the player character as a per-tick state machine keyed by integer state numbers. think
 * runs once per tick: it drops key 1 on stage 8, then updateState dispatches to the handler for
 * the current state, then it checks for a fall off the map, the stage 8 auto-run and the damage
 * cooldown. Every transition goes through setState, which snapshots the old state, sets up the new
 * one and calls notifyCompanion, which moves the creatures in the shared static grabbed array
 * along poses from animData. Positions are fixed point with 1024 units per pixel, converted with
 * >> 10 for tile probes, where tileAt results 0 and 1 are told apart.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Inherits the position, velocity, hit box, frame and tile map fields (xPos, hitLeft, frameIndex,
 * tileMap and so on), which this class reads and writes directly.
 */
public final class Player extends DrawableEntity {

	// Creatures currently held by the player
	public static Sprite[] grabbed;
	// Creatures prepared for the next bonus scene
	public static Sprite[] children;
	/**
	 * Every use casts it to Companion; tickPlayerInput, tickCharge and releasePartner drive its
	 * state, and only releasePartner checks it for null first.
	 */
	public static Sprite partner;

	/**
	 * Key code (4, 64 or 128) stored while airborne for handleAirborne to turn into a follow-up
	 * jump; setState clears it on every transition.
	 */
	public int pendingHit;
	/**
	 * Starts at 17 in load. On stage 8 draw shows it as energy * 5 px, capped at 81, and
	 * tickAutoRun ends the run once it is 0 or below.
	 */
	public int energy;
	public boolean hangingOnPlatform;
	public boolean hangingOnBar;
	public AnimationData animData;
	/**
	 * When non-null in state 15 subState 1, handleGrab makes the player follow this obstacle's
	 * position and dy and watches its subState.
	 */
	public Obstacle target;
	protected boolean holdStill;
	public static GameCanvas sharedCanvas;
	/**
	 * -1 hides the gauge. setBarScale sets it to 80 and draw shrinks it by gaugeStep on each frame
	 * until it goes negative.
	 */
	public int gaugeWidth = -1;
	public int gaugeStep;
	public int lastHp;
	/**
	 * Ticks left before onCollide and takeDamage accept another hit; startCooldown sets 40 and
	 * think counts it down once per tick.
	 */
	public int cooldown;
	/**
	 * startLift uses states 19 and 20 when this is 0, and 21 and 27 otherwise.
	 */
	public int phase;
	/**
	 * Compared with the creature's top in collidesWith, blocksEntity and pushesEntity to choose
	 * between lifting and pushing.
	 */
	public int previousY;
	/**
	 * Vertical shift in fixed point from the wall snap in moveTowardEdgeLeft and
	 * moveTowardEdgeRight: new yPos minus old yPos.
	 */
	public int climbDeltaY;
	/**
	 * canvas.animTick when state 0 or 2 was entered; decideIdle starts the idle animation once
	 * more than 30 ticks have passed.
	 */
	public int stateStartTick;
	/**
	 * y at which the current leap began. y grows downward, so handleAirborne frame 12 ends the
	 * rise once yPos is back at or below this value.
	 */
	private int jumpStartY;
	/**
	 * Position saved on entering state 8. State 18 moves the player back here, and getFeetTile
	 * measures step height from takeoffY.
	 */
	private int takeoffY;
	private int takeoffX;
	/**
	 * Set when the player leaves a hold in handleGrab. handleAirborne uses it once to reverse
	 * direction or to make a turn a wall kick, and entering state 8 clears it.
	 */
	public boolean justLeapt;
	/**
	 * True when the upward jump from a hold found no solid tile above. It inverts which frame
	 * variant handleAirborne frame 12 picks.
	 */
	private boolean grabLocked;
	/**
	 * Set by the wall kick in handleAirborne and cleared on entering state 8. While true, the wall
	 * snaps always place the player one tile lower.
	 */
	private boolean wallKicked;
	/**
	 * 0 after entering state 5 and 1 after entering state 10. handleCatch uses it to pick the
	 * subState of climb state 7.
	 */
	public int hangFromAir;
	/**
	 * animTick on entering state 13; handleRecover ends that state after more than 7 ticks or when
	 * velX is 0.
	 */
	public int dashStartTick;
	/**
	 * animTick on entering state 14; handleIdleTimeout ends that state after more than 7 ticks or
	 * when velX is 0.
	 */
	public int wallStickTick;
	/**
	 * Set when a frame 39 or 40 hit lands in canCollideWith. Together with pendingRelease,
	 * tickExit and tickPostAttack need it to chain to the next state.
	 */
	public boolean canCounter = false;
	/**
	 * Latched by key 16 at any point during states 28 and 29, and cleared when either state is
	 * entered.
	 */
	public boolean pendingRelease = false;

	// State saved before every state change except 49
	public int savedState;
	/**
	 * restoreState copies these fields back: savedAction holds subState, savedTarget frameInfo,
	 * savedFace frameTick, savedDir velX and savedSpeed velY.
	 */
	public int savedAction;
	public int savedTarget;
	public int savedFace;
	public int savedDir;
	public int savedSpeed;

	// Ledge grab position
	public int ledgeX;
	/**
	 * Both are fixed point. canClimbLedge and getFeetTile set them, and handleHitReaction moves
	 * the player to them at frame 17.
	 */
	public int ledgeY;
	/**
	 * Scratch copies with which tickWait carries the velocity across setState(8), which would
	 * otherwise replace it with a jump.
	 */
	int heldVelX;
	int heldVelY;
	/**
	 * animTick on entering state 23; tickFire leaps forward once more than 3 ticks have passed.
	 */
	public int fireTick;
	/**
	 * notifyCompanion sets it true on each call, false in the carry states, and true again once
	 * every grabbed slot is null.
	 */
	public static boolean attacksPending = true;
	/**
	 * Anchor set by resetTarget on every setState. In notifyCompanion, carried creatures are
	 * placed relative to it and it advances by each real step.
	 */
	private int frameStartX;
	private int frameStartY;

	// Carry animation buffers
	public short[] poseData = new short[6];
	public short[] prevPoseData = new short[6];
	/**
	 * x and y pixel offsets that animData.findOffset fills for applyOffset and tickRebound.
	 */
	public short[] offsetBuf = new short[2];
	/**
	 * Per grabbed slot: nonzero once a pose with poseData[3] > 0 has been seen. On the next
	 * notifyCompanion call that creature is released into the reaction stored in hitType and
	 * hitFlip, and resetTarget zeroes all four.
	 */
	public short[] hitDone = new short[4];
	public short[] hitType = new short[4];
	public short[] hitFlip = new short[4];
	/**
	 * 24 px. rangeFront bounds the gap in canStandUp and canStandDown; rangeBack bounds it in
	 * grabsCreatureRight and grabsCreatureLeft.
	 */
	int rangeFront = 24576;
	int rangeBack = 24576;

	/**
	 * Set to 5 on entering state 38. tickPlayerInput counts it down and moves on once it is 0 and
	 * the player is grounded.
	 */
	public int entryDelay;
	/**
	 * yPos on entering state 39; tickWindup2 waits until the player is back at or below it.
	 */
	public int landY;
	/**
	 * Gauge width for states 42 and 43. Key 16 in handleArmGrip fills it up to 85, it drains by 4
	 * per tick, and draw shows it.
	 */
	public int swingWidth;
	public int lastTurnY;
	public boolean airbornePending;
	/**
	 * handleAirborne frame 11 acts on pendingHit only while this is true, and otherwise clears it
	 * and records lastTurnY.
	 */
	public boolean turning;
	/**
	 * Row of Engine.script used by tickStageTransition; members[stageIndex] lists the entity
	 * indices that become grabbed.
	 */
	public static int stageIndex;
	public static int bonusIndex;
	/**
	 * When true, nextStage names the bonus script that notifyCompanion, tickBoost and tickWait2
	 * load into stageInfo2.
	 */
	public static boolean hasBonusLoad = false;
	public static int nextStage = 0;
	/**
	 * Ticks to wait in the stage and bonus scenes, taken from the spawned effect's frameLength or
	 * set to 0 when there is no effect.
	 */
	public int wakeTimer;
	/**
	 * Read from stageInfo[14] or stageInfo2[13]. applyOffset uses it for the closing frame of
	 * states 47 and 49: 0 gives the Integer.MIN_VALUE variant.
	 */
	public int exitFacing;
	/**
	 * Destination for stepTowardTarget, in fixed point.
	 */
	public int moveTargetX;
	public int moveTargetY;
	/**
	 * Filled by Engine.script.loadStage; this class reads entries 1 to 6, 13 and 14.
	 */
	public int[] stageInfo = new int[15];
	public int stageX;
	public int stageY;
	/**
	 * Filled by Engine.script.loadBonus; this class reads entries 1, 2, 4 to 8, 10, 12 and 13.
	 */
	public int[] stageInfo2 = new int[14];
	/**
	 * Copy of children[0]'s position taken in tickRebound to choose the facing.
	 */
	public int partnerX;
	public int partnerY;
	/**
	 * Destination of state 51. setAimTarget derives the per-tick steps chargeStepX and chargeStepY
	 * from it.
	 */
	public int aimX;
	public int aimY;
	public int chargeStepY;
	public int chargeStepX;
	/**
	 * Pixel y recorded by saveLastPosition; checkFallDamage and wouldFallKill measure the drop
	 * from it.
	 */
	private int fallStartY;
	/**
	 * Stops tickReturn frame 0 from spawning more than one marker until frame 4 or 11 clears it.
	 */
	private boolean bombUsed;
	static boolean grabReleased;

	/**
	 * Reads the carry and offset table from /res/cstt.bin into animData, and swallows any
	 * exception during the read. grabbed and children are static, so each new Player replaces the
	 * four-slot arrays that every instance shares.
	 */
	public Player(int typeIdx, SpriteData level) {
		super(typeIdx, level);
		statusFlags = 31;
		if (animData == null) {
			try {
				InputStream is = GameMIDlet.openResource("/res/cstt.bin", 0);
				animData = new AnimationData(is);
				is.close();
			} catch (Exception e) {
			}
		}
		grabbed = new Sprite[4];
		children = new Sprite[4];
	}

	/**
	 * Gives 20 hp, the value draw treats as full, and 17 energy. It also takes the static
	 * sharedCanvas, which must be set beforehand, and enters idle state 0 with the current
	 * groupFlags.
	 */
	protected final boolean load(byte[] src) {
		super.load(src);
		hp = 20;
		lastHp = 20;
		canvas = sharedCanvas;
		resetInputFlags();
		setState(0, 0, 0 | groupFlags);
		energy = 17;
		return true;
	}

	/**
	 * maxVal 0 gives width 0. Otherwise the step is an integer division: maxVal 4 gives step 20,
	 * so draw shows 80, 60, 40, 20 and 0 and then stops at -20. Any maxVal above 80 gives step 0,
	 * and the gauge then never shrinks.
	 */
	public final void setBarScale(int maxVal) {
		if (maxVal != 0) {
			gaugeWidth = 80;
			gaugeStep = gaugeWidth / maxVal;
			return;
		}
		gaugeWidth = 0;
	}

	/**
	 * Full hp (20) uses maxWidth, and anything less gives 5 px per point, so hp 12 draws 60 px.
	 * The second bar shows energy on stage 8, swingWidth in states 42 and 43, and the countdown
	 * gauge otherwise. lastHp is updated after drawing, so each change starts only one flash.
	 */
	protected final void draw(Graphics g, int px, int py, int maxWidth, int gx, int gy, int gaugeW) {
		// Health changed: start the flash effect
		if (lastHp != hp && stage.flashTimer <= 0) {
			stage.flashTimer = 10;
		}
		int barWidth;
		if (hp == 20) {
			barWidth = maxWidth;
		} else {
			barWidth = hp * 5;
		}
		if (barWidth != 0) {
			// With flashTimer just set to 10 the bar alternates: a solid white 3 px block on the
			// even values 10, 8, …, 2 and the four coloured lines on the odd ones, since the timer
			// drops by one per draw.
			if (stage.flashTimer > 0 && stage.flashTimer % 2 == 0) {
				g.setColor(255, 255, 255);
				g.fillRect(px, py, barWidth, 3);
			} else {
				g.setColor(255, 248, 89);
				g.drawLine(px, py, px + barWidth, py);
				g.setColor(255, 255, 244);
				g.drawLine(px, py + 1, px + barWidth, py + 1);
				g.setColor(205, 120, 10);
				g.drawLine(px, py + 2, px + barWidth, py + 2);
				g.setColor(84, 16, 21);
				g.drawLine(px, py + 3, px + barWidth, py + 3);
			}
		}
		// energy * 5 capped at 81, so the starting energy of 17 (85) draws as 81 px.
		if (canvas.stageIndex == 8) {
			int v;
			if ((v = energy * 5) > 81) {
				v = 81;
			}
			g.setColor(1, 255, 255);
			g.drawLine(gx, gy, gx + v, gy);
			g.setColor(238, 252, 255);
			g.drawLine(gx, gy + 1, gx + v, gy + 1);
			g.setColor(29, 137, 164);
			g.drawLine(gx, gy + 2, gx + v, gy + 2);
			g.setColor(16, 57, 61);
			g.drawLine(gx, gy + 3, gx + v, gy + 3);
		} else if (state != 42 && state != 43) {
			// A negative gaugeWidth is the hidden state that setBarScale's countdown ends in.
			if (gaugeWidth >= 0) {
				g.setColor(1, 255, 255);
				g.drawLine(gx, gy, gx + gaugeWidth, gy);
				g.setColor(238, 252, 255);
				g.drawLine(gx, gy + 1, gx + gaugeWidth, gy + 1);
				g.setColor(29, 137, 164);
				g.drawLine(gx, gy + 2, gx + gaugeWidth, gy + 2);
				g.setColor(16, 57, 61);
				g.drawLine(gx, gy + 3, gx + gaugeWidth, gy + 3);
				// Shrinks once per drawn frame, so after setBarScale(n) the gauge empties in about
				// n frames.
				gaugeWidth -= gaugeStep;
			}
		} else {
			g.setColor(1, 255, 255);
			g.drawLine(gx, gy, gx + swingWidth, gy);
			g.setColor(238, 252, 255);
			g.drawLine(gx, gy + 1, gx + swingWidth, gy + 1);
			g.setColor(29, 137, 164);
			g.drawLine(gx, gy + 2, gx + swingWidth, gy + 2);
			g.setColor(16, 57, 61);
			g.drawLine(gx, gy + 3, gx + swingWidth, gy + 3);
		}
		lastHp = hp;
		if (stage.flashTimer > 0) {
			stage.flashTimer--;
		}
	}

	/**
	 * 40 ticks in which onCollide and takeDamage ignore hits.
	 */
	public final void startCooldown() {
		cooldown = 40;
	}

	public final boolean isCooldownReady() {
		if (cooldown > 0) {
			return false;
		}
		return true;
	}

	public final void tickCooldown() {
		if (cooldown > 0) {
			cooldown--;
		}
	}

	/**
	 * tickStartState records which state this tick began in. The grounded states 0, 2, 4 and 12
	 * switch to a fall as soon as onGround is false. States not listed, such as 16 or 32 to 36,
	 * and states 37 and 54 do nothing here.
	 */
	public final void updateState() {
		tickStartState = state;
		switch (state) {
			case 0:
				if (onGround) {
					decideIdle();
					checkLedgeEdge();
					return;
				}
				startFalling();
				return;
			case 1:
				updateWaiting();
				return;
			case 2:
				if (onGround) {
					decideIdle();
					checkLedgeEdge();
					return;
				}
				startFalling();
				return;
			case 3:
				updateWaiting();
				return;
			case 4:
				if (onGround) {
					handleWalk();
					checkLedgeEdge();
					return;
				}
				startFalling();
				return;
			case 5:
				handleGuard();
				return;
			case 6:
				handleCatch();
				return;
			case 7:
				handleJump();
				return;
			case 8:
				handleAirborne();
				return;
			case 9:
				handleTurnAround();
				return;
			case 10:
				handleHitReaction();
				return;
			case 11:
				handleFall();
				return;
			case 12:
				if (onGround) {
					handleCrouch();
					checkLedgeEdge();
					return;
				}
				startFalling();
				return;
			case 13:
				handleRecover();
				checkLedgeEdge();
				notifyOverlaps();
				return;
			case 14:
				handleIdleTimeout();
				checkLedgeEdge();
				return;
			case 15:
				handleGrab();
				return;
			case 17:
				tickWindup();
				return;
			case 18:
				tickRespawn();
				return;
			case 19:
				tickCombo();
				return;
			case 20:
				tickLoadBonus();
				return;
			case 21:
				tickLoadStage();
				return;
			case 22:
				tickWait();
				return;
			case 23:
				tickFire();
				return;
			case 24:
				tickUnlock();
				return;
			case 25:
				tickIdleSelf();
				return;
			case 26:
				tickCombo2();
				return;
			case 27:
				tickSpecial();
				return;
			case 28:
				tickExit();
				return;
			case 29:
				tickPostAttack();
				return;
			case 30:
				tickStageLoad();
				return;
			case 31:
				tickLoadBonus2();
				return;
			case 37:
				return;
			case 38:
				tickPlayerInput();
				return;
			case 39:
				tickWindup2();
				return;
			case 40:
				tickStance();
				// Above subState 2 the landing frame has been shown, so losing the ground
				// afterwards drops into a fall with flag 4 set.
				if (subState > 2 && !onGround) {
					setFlag(4);
					startFalling();
					return;
				}
				break;
			case 41:
				tickAir();
				if (subState > 2 && !onGround) {
					setFlag(4);
					startFalling();
					return;
				}
				break;
			case 42:
			case 43:
				handleArmGrip();
				return;
			case 44:
				tickDying();
				return;
			case 45:
				tickRide();
				return;
			case 46:
				tickStageTransition();
				return;
			case 47:
				tickBoost();
				return;
			case 48:
				tickRebound();
				return;
			case 49:
				tickWait2();
				return;
			case 50:
				tickEscape();
				return;
			case 51:
				tickCharge();
				break;
			case 52:
				tickLanding();
				return;
			case 53:
				tickReturn();
				return;
			case 54:
				return;
			default:
				break;
		}
	}

	/**
	 * Input is filtered before the state handler reads canvas.keyCode. checkFellOffMap runs after
	 * the handler, so it can override whatever state the handler chose this tick.
	 */
	public final void think() {
		discardLeftOnStage8();
		updateState();
		checkFellOffMap();
		tickAutoRun();
		tickCooldown();
	}

	/**
	 * On stage 8 key code 1 is cleared before any handler sees it, so that key has no effect
	 * there.
	 */
	public final void discardLeftOnStage8() {
		if (canvas.stageIndex == 8 && canvas.keyCode == 1) {
			canvas.resetKeyState();
		}
	}

	public final void resetInputFlags() {
		onGround = true;
		pushing = false;
	}

	public final int getDamage() {
		return 0;
	}

	/**
	 * Maps the current key to the next grounded state. Keys 1 and 2 walk (4) when already facing
	 * that way and turn (9) otherwise. Key 8 crouches (12), key 4 jumps straight up, and keys 64
	 * and 128 enter state 24 when canStandUp or canStandDown finds a creature on that side, or
	 * jump otherwise. Keys 256 and 512 enter 14 and key 16 enters 28. -2147483644 is
	 * Integer.MIN_VALUE | 4.
	 */
	private void decideIdle() {
		int key;
		if ((key = canvas.keyCode) == 1) {
			if (facingLeft) {
				setState(4, 0, -2147483644);
				return;
			}
			setState(9, 0, Integer.MIN_VALUE);
			return;
		}
		if (key == 2) {
			if (!facingLeft) {
				setState(4, 0, 4);
				return;
			}
			setState(9, 0, 0);
			return;
		}
		if (key == 8) {
			setState(12, 0, 6 | groupFlags);
			return;
		}
		if (key == 4) {
			setState(8, 0, 9 | groupFlags);
			velX = 0;
			return;
		}
		if (key == 64) {
			if (canStandUp()) {
				setState(24, 0, -2147483610);
				return;
			}
			setState(8, 0, -2147483639);
			return;
		}
		if (key == 128) {
			if (canStandDown()) {
				setState(24, 0, 38);
				return;
			}
			setState(8, 0, 9);
			return;
		}
		if (key == 256) {
			setState(14, 0, -2147483640);
			return;
		}
		if (key == 512) {
			setState(14, 0, 8);
			return;
		}
		if (key == 16) {
			setState(28, 0, 0x27 | groupFlags);
			return;
		}
		// Idle animation after a while without input
		if (canvas.animTick - stateStartTick > 30) {
			// State 0 moves to 1 and state 2 to 3. updateWaiting then moves from 1 to 2 and from 3
			// to 0 when each one-shot animation ends, so idling cycles 0, 1, 2, 3, 0 with 30-tick
			// waits in 0 and 2.
			if (state == 0) {
				setState(1, 0, 1 | groupFlags);
				return;
			}
			if (state == 2) {
				setState(3, 0, 3 | groupFlags);
			}
		}
	}

	/**
	 * Runs for states 1 and 3, which setState makes one-shot by clearing loops.
	 */
	private void updateWaiting() {
		if (isFrameEnded()) {
			if (state == 1) {
				setState(2, 0, 2 | groupFlags);
			} else if (state == 3) {
				setState(0, 0, 0 | groupFlags);
			}
			// loops was cleared on entering 1 or 3 and is set back when that animation ends.
			loops = true;
		}
	}

	/**
	 * canvas.inputLocked changes the responses. Unlocked, no key stops (state 0), the faced
	 * direction only renews the walking speed of ±8192, and the opposite direction also stops
	 * instead of turning. Locked, no key changes nothing, keys 1 and 2 walk or turn, and key 0
	 * does not stop the walk.
	 */
	private void handleWalk() {
		int key = canvas.keyCode;
		if (!canvas.inputLocked) {
			if (key == 4) {
				setState(8, 0, 9 | groupFlags);
				velX = 0;
				return;
			}
			if (key == 64) {
				setState(8, 0, -2147483639);
				return;
			}
			if (key == 128) {
				setState(8, 0, 9);
				return;
			}
			if (key == 0) {
				setState(0, 0, 0 | groupFlags);
				return;
			}
			if (key == 1) {
				if (facingLeft) {
					velX = -8192;
					return;
				}
				setState(0, 0, 0);
				return;
			}
			if (key == 2) {
				if (!facingLeft) {
					velX = 8192;
					return;
				}
				setState(0, 0, Integer.MIN_VALUE);
				return;
			}
		} else {
			if (key == 1) {
				if (facingLeft) {
					// State 4 is restarted only when the frame differs, so a held key does not
					// rewind the walk animation.
					if (frameInfo != -2147483644) {
						setState(4, 0, -2147483644);
					}
				} else {
					setState(9, 0, Integer.MIN_VALUE);
				}
			} else if (key == 2) {
				if (!facingLeft) {
					if (frameInfo != 4) {
						setState(4, 0, 4);
					}
				} else {
					setState(9, 0, 0);
				}
			}
			if (key == 4) {
				setState(8, 0, 9 | groupFlags);
				velX = 0;
				return;
			}
			if (key == 64) {
				setState(8, 0, -2147483639);
				return;
			}
			if (key == 128) {
				setState(8, 0, 9);
			}
		}
	}

	/**
	 * Every path leaves state 9, so the turn lasts one updateState call. The faced direction
	 * walks, the opposite one idles on that direction's frame variant, and no key idles keeping
	 * groupFlags.
	 */
	private void handleTurnAround() {
		int key;
		if ((key = canvas.keyCode) == 1) {
			if (facingLeft) {
				setState(4, 0, -2147483644);
				return;
			}
			setState(0, 0, Integer.MIN_VALUE);
			return;
		}
		if (key == 2) {
			if (!facingLeft) {
				setState(4, 0, 4);
				return;
			}
			setState(0, 0, 0);
			return;
		}
		setState(0, 0, 0 | groupFlags);
	}

	/**
	 * State 8 uses the frame index as its phase: 9 is the takeoff, 10 the top of the arc, 11 the
	 * fall and 12 a directed leap. subState 1 only returns to idle on the next tick. At the end of
	 * subState 0, a key of 4, 64 or 128 is stored in pendingHit for the next tick.
	 */
	private void handleAirborne() {
		switch (subState) {
			case 0: {
				if (frameIndex == 9) {
					// Moves to frame 10 once velY has risen to -6144 or above, so the top of the
					// arc uses its own frame.
					if (velY >= -6144) {
						setFrame(0xa | groupFlags);
					}
					// getFeetTile may itself enter state 10 and return 64. Only a return of 32,
					// meaning a step top at most 32 px above takeoff, together with a free box
					// from canSpawnAlly, leads to state 18.
					if (getFeetTile() == 32 && canSpawnAlly()) {
						setState(18, 0, 0x14 | groupFlags);
					}
				} else if (frameIndex == 10) {
					// 64 means getFeetTile has already switched to state 10 this tick.
					if (getFeetTile() == 64) {
						pendingHit = 0;
						return;
					}
					// On the tick velY is exactly -1024, a stored key launches a follow-up at velY
					// -12288: key 4 straight up, key 64 with velX -8192 on frame Integer.MIN_VALUE
					// | 12, and key 128 with velX 8192 on frame 12. With no stored key,
					// markAirborne records the height.
					if (velY == -1024) {
						if (pendingHit == 4) {
							setFrame(0xc | groupFlags);
							velY = -12288;
							velX = 0;
						} else if (pendingHit == 64) {
							setFrame(-2147483636);
							velY = -12288;
							velX = -8192;
						} else if (pendingHit == 128) {
							setFrame(12);
							velY = -12288;
							velX = 8192;
						} else {
							markAirborne();
						}
						pendingHit = 0;
						jumpStartY = yPos;
					} else {
						if (velY == 0 && !airbornePending) {
							markAirborne();
						}
						// Past velY 6144 the fall frame 11 starts, and saveLastPosition marks the
						// fall start for checkFallDamage.
						if (velY > 6144) {
							setFrame(0xb | groupFlags);
							saveLastPosition();
							markAirborne();
						}
					}
					if (onGround) {
						setState(0, 0, 0 | groupFlags);
					}
				} else if (frameIndex == 11) {
					// The order matters. A fall-damage landing ends the state first, then a ledge
					// grab (state 10), then a wall stick. Only then does a plain landing set
					// subState 1 so that idle follows on the next tick.
					if (checkFallDamage()) {
						return;
					}
					if (canClimbLedge()) {
						setState(10, 0, 0x10 | groupFlags);
						return;
					}
					if (handleWallStickCheck()) {
						return;
					}
					if (onGround) {
						subState = 1;
						velX = 0;
					} else if (turning) {
						if (justLeapt) {
							wallKicked = true;
							if (!facingLeft) {
								pendingHit = 64;
							} else {
								pendingHit = 128;
							}
						}
						if (pendingHit != 0) {
							if (pendingHit == 4) {
								setFrame(0xc | groupFlags);
								velY = -12288;
								velX = 0;
							} else if (pendingHit == 64) {
								if (justLeapt) {
									setFrame(12);
								} else {
									setFrame(-2147483636);
								}
								if (!justLeapt) {
									velY = -12288;
								} else {
									velY = 0;
									justLeapt = false;
								}
								velX = -8192;
							} else if (pendingHit == 128) {
								if (justLeapt) {
									setFrame(-2147483636);
								} else {
									setFrame(12);
								}
								if (!justLeapt) {
									velY = -12288;
								} else {
									velY = 0;
									justLeapt = false;
								}
								velX = 8192;
							}
							pendingHit = 0;
							jumpStartY = yPos;
							airbornePending = false;
							accelY = 0;
						} else {
							turning = false;
							lastTurnY = yPos;
						}
					}
				} else if (frameIndex == 12) {
					if (handleWallStickCheck()) {
						return;
					}
					// On the first falling tick after a leap from a hold, velX turns away from the
					// current facing. grabLocked, set by the high jump, inverts which frame
					// variant goes with it.
					if (justLeapt && velY > 0) {
						if (!facingLeft) {
							if (grabLocked) {
								setFrame(frameIndex | 0x80000000);
							} else {
								setFrame(frameIndex);
							}
							velX = -8192;
						} else {
							if (grabLocked) {
								setFrame(frameIndex);
							} else {
								setFrame(frameIndex | 0x80000000);
							}
							velX = 8192;
						}
						justLeapt = false;
					}
					// Falling back to jumpStartY or below ends the leap: fall frame 11 starts, the
					// jump state is cleared and the fall start is recorded.
					if (yPos >= jumpStartY) {
						setFrame(0xb | groupFlags);
						turning = false;
						airbornePending = false;
						pendingHit = 0;
						saveLastPosition();
					}
					if (onGround) {
						setState(0, 0, 0 | groupFlags);
					} else {
						// Both wall checks run on every airborne tick. Each returns at once when
						// velX points away from its side, and either may switch to state 15.
						moveTowardEdgeLeft();
						moveTowardEdgeRight();
					}
				}
				// Remember a direction pressed in the air
				int key;
				if ((key = canvas.keyCode) != 4 && key != 64 && key != 128) {
					break;
				}
				pendingHit = key;
				return;
			}
			case 1:
				setState(0, 0, 0 | groupFlags);
				break;
			default:
				break;
		}
	}

	/**
	 * Hanging (state 6). Key 8 lets go into drop state 11, 1 px outside the box edge on the facing
	 * side. Keys 4, 64 and 128, or subState 1 from a ledge climb, climb: onto a creature within
	 * rangeBack when one is found (grabsCreatureRight when facing left, grabsCreatureLeft
	 * otherwise), or else into climb state 7. Any other key does nothing.
	 */
	public final void handleCatch() {
		int key;
		if ((key = canvas.keyCode) != 4 && key != 128 && key != 64 && subState != 1) {
			if (key == 8) {
				if (facingLeft) {
					setState(11, 0, 18);
					xPos = xPos + (hitLeft << 10) - 1024;
				} else {
					setState(11, 0, -2147483630);
					xPos = xPos + (hitRight << 10) + 1024;
				}
				setFlag(4);
			}
			return;
		}
		int grabFlip = Integer.MIN_VALUE;
		int rollFlip = 0;
		if (facingLeft) {
			grabFlip = 0;
			rollFlip = Integer.MIN_VALUE;
		}
		if (facingLeft && grabsCreatureRight() || !facingLeft && grabsCreatureLeft()) {
			int grip;
			// Creature types beyond entityTypeData use Sprite.defaultTypeData[1] as their grip
			// kind. Grip 0 pairs player state 25 with creature state 8, and grip 1 pairs 26 with
			// 9; any other grip leaves both unchanged.
			if (grabbed[0].slot < Engine.entityTypeData.length) {
				grip = Engine.entityTypeData[grabbed[0].slot][8];
			} else {
				grip = Sprite.defaultTypeData[1];
			}
			switch (grip) {
				case 0:
					setState(25, 0, 0x20 | grabFlip);
					((Creature) grabbed[0]).setState(8, 0, 0 | grabbed[0].groupFlags);
					break;
				case 1:
					setState(26, 0, 0x21 | grabFlip);
					((Creature) grabbed[0]).setState(9, 0, 0 | grabbed[0].groupFlags);
					break;
				default:
					break;
			}
			return;
		}
		// hangFromAir is 0 after state 5 and 1 after state 10. subState 1 makes handleJump move the
		// player 4 px out with a small hop back.
		if (hangFromAir == 0) {
			setState(7, 1, 0x13 | rollFlip);
		} else {
			setState(7, 0, 0x13 | rollFlip);
		}
		setFlag(4);
	}

	/**
	 * Once the one-shot climb frame ends, state 7 hands over to state 8 on frame 9, using the
	 * plain frame when facing left and Integer.MIN_VALUE | 9 otherwise. With subState 1 the player
	 * moves 4 px in the facing direction and drifts back at velX ±4096 with velY -5120, which
	 * replaces the jump velocity that setState(8) set.
	 */
	public final void handleJump() {
		if (isFrameEnded()) {
			int fromLedge = 0;
			if (subState == 1) {
				fromLedge = 1;
			}
			loops = true;
			if (facingLeft) {
				setState(8, 0, 9);
				if (fromLedge == 1) {
					xPos -= 4096;
					velX = 4096;
					velY = -5120;
					return;
				}
			} else {
				setState(8, 0, -2147483639);
				if (fromLedge == 1) {
					xPos += 4096;
					velX = -4096;
					velY = -5120;
				}
			}
		}
	}

	/**
	 * State 5 is entered by checkLedgeEdge at a drop. It plays once and then hangs in state 6.
	 */
	public final void handleGuard() {
		if (isFrameEnded()) {
			loops = true;
			setState(6, 0, 0x11 | groupFlags);
		}
	}

	/**
	 * Ledge climb from the air (state 10): frame 16 moves to 17 with the facing variant, and frame
	 * 17 snaps to the ledge corner and enters state 6 with subState 1, which handleCatch climbs at
	 * once.
	 */
	public final void handleHitReaction() {
		if (frameIndex == 16) {
			if (facingLeft) {
				setFrame(17);
			} else {
				setFrame(-2147483631);
			}
		}
		if (frameIndex == 17) {
			yPos = ledgeY;
			xPos = ledgeX;
			setState(6, 1, 0x11 | groupFlags);
		}
	}

	/**
	 * When the drop animation of state 11 ends, the player enters state 8 on fall frame 11
	 * (Integer.MIN_VALUE | 11 when not facing left) with both velocities zeroed, which cancels the
	 * jump launch of setState.
	 */
	public final void handleFall() {
		if (isFrameEnded()) {
			loops = true;
			if (facingLeft) {
				setState(8, 0, 11);
			} else {
				setState(8, 0, -2147483637);
			}
			velY = 0;
			velX = 0;
		}
	}

	/**
	 * Crouch (state 12). subState 1, reached after recoveries, stands as soon as hasHeadroom
	 * allows. subState 0 reads keys: the faced direction stands and walks if there is headroom,
	 * the other direction only flips the crouch frame, key 4 stands and clears the key, and key 8
	 * starts a crawl dash (13). The dash needs an empty tile above the next column and no
	 * overlapping entity at the current column or at the two next ones.
	 */
	public final void handleCrouch() {
		int key = canvas.keyCode;
		switch (subState) {
			case 0:
				if (key == 1) {
					if (facingLeft) {
						if (hasHeadroom()) {
							setState(4, 0, -2147483644);
							return;
						}
						break;
					}
					setFrame(-2147483642);
					return;
				}
				if (key == 2) {
					if (facingLeft) {
						setFrame(6);
						return;
					}
					if (hasHeadroom()) {
						setState(4, 0, 4);
						return;
					}
					break;
				}
				if (key == 4) {
					if (hasHeadroom()) {
						setState(0, 0, 0 | groupFlags);
						canvas.resetKeyState();
						return;
					}
					break;
				}
				if (key == 8) {
					// These are the columns just beyond each box edge and the row above the feet
					// row, in pixels. With tileWidth 16, x 100 and hitRight 8: (108 / 16 + 1) * 16
					// = 112.
					int leftTileX = (((xPos >> 10) + hitLeft) / tileMap.tileWidth - 1) * tileMap.tileWidth;
					int rightTileX = (((xPos >> 10) + hitRight) / tileMap.tileWidth + 1) * tileMap.tileWidth;
					int aboveY = (((yPos >> 10) + hitBottom) / tileMap.tileHeight - 1) * tileMap.tileHeight;
					boolean clear = true;
					int nudge;
					if (!facingLeft) {
						nudge = tileMap.tileWidth;
					} else {
						nudge = -tileMap.tileWidth;
					}
					for (int i = 0; i < 3; i++) {
						if (findOverlap((xPos >> 10) + i * nudge, yPos >> 10) != null) {
							clear = false;
							break;
						}
					}
					if (!facingLeft) {
						if (tileMap.tileAt(rightTileX, aboveY) == 0 && clear) {
							setState(13, 0, 7 | groupFlags);
							return;
						}
					} else if (tileMap.tileAt(leftTileX, aboveY) == 0 && clear) {
						setState(13, 0, 7 | groupFlags);
						return;
					}
				}
				break;
			case 1:
				if (hasHeadroom()) {
					setState(0, 0, 0 | groupFlags);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * State 13 ends after more than 7 ticks from dashStartTick, or as soon as velX is 0, and
	 * returns to the crouch.
	 */
	public final void handleRecover() {
		if (canvas.animTick - dashStartTick > 7 || velX == 0) {
			setState(12, 0, 6 | groupFlags);
		}
	}

	/**
	 * State 14 ends after more than 7 ticks from wallStickTick, or as soon as velX is 0, and
	 * returns to idle.
	 */
	public final void handleIdleTimeout() {
		if (canvas.animTick - wallStickTick > 7 || velX == 0) {
			setState(0, 0, 0 | groupFlags);
		}
	}

	/**
	 * Holding a wall edge (state 15). Every exit first moves the player by pushBack so the box
	 * leaves the wall. Key 8 drops with justLeapt set, so the airborne code can kick away. Key 64
	 * jumps only when facing left and key 128 only when facing right. Key 4 jumps up.
	 */
	public final void handleGrab() {
		int key = canvas.keyCode;
		int pushBack;
		if (facingLeft) {
			// + binds tighter than <<, so this is -((hitRight + 3) << 10).
			pushBack = -(hitRight + 3 << 10);
		} else {
			// With hitLeft -8 this is +11 px (11264), the mirror of the facing-left case.
			pushBack = -(hitLeft - 3 << 10);
		}
		// Riding along with a moving obstacle
		if (subState == 1 && target != null) {
			if (facingLeft) {
				xPos = target.xPos + (target.hitLeft << 10) - 1024;
			} else {
				xPos = target.xPos + (target.hitRight << 10) + 1024;
			}
			yPos += target.dy;
			// A kind 10 or 14 obstacle that reaches subState 2 throws the player off as if key 8
			// had been pressed, with airbornePending cleared.
			if ((target.kind == 14 || target.kind == 10) && target.subState == 2) {
				xPos += pushBack;
				setState(8, 0, 0xb | groupFlags);
				setFlag(1);
				justLeapt = true;
				markAirborne();
				airbornePending = false;
				velX = 0;
				velY = 0;
			}
			// Called with the position just computed, so if following the obstacle pushed the box
			// into a solid tile the player dies there.
			if (stepBoxes(xPos, yPos)) {
				return;
			}
		}
		if (key == 8) {
			xPos += pushBack;
			setState(8, 0, 0xb | groupFlags);
			setFlag(1);
			justLeapt = true;
			markAirborne();
			velX = 0;
			velY = 0;
			return;
		}
		if (key == 64) {
			if (facingLeft) {
				xPos += pushBack;
				setState(8, 0, 9 | groupFlags);
				setFlag(1);
				return;
			}
		} else if (key == 128) {
			if (!facingLeft) {
				xPos += pushBack;
				setState(8, 0, 9);
				setFlag(1);
				return;
			}
		} else if (key == 4) {
			// Probes half a tile away from the wall, at one tile above the feet plus hitTop.
			int probeX;
			if (!facingLeft) {
				probeX = (xPos >> 10) - tileMap.tileWidth / 2;
			} else {
				probeX = (xPos >> 10) + tileMap.tileWidth / 2;
			}
			int probeY = (yPos >> 10) - tileMap.tileHeight + hitTop;
			xPos += pushBack;
			setState(8, 0, 0xc | groupFlags);
			// A solid tile above gives a short hop; open space gives the high jump, and grabLocked
			// marks it for the mirroring in handleAirborne frame 12.
			if (tileMap.tileAt(probeX, probeY) == 1) {
				velY = -12288;
				grabLocked = false;
			} else {
				velY = -20480;
				grabLocked = true;
			}
			velX = 0;
			justLeapt = true;
			jumpStartY = yPos;
			airbornePending = false;
			accelY = 0;
			setFlag(1);
		}
	}

	/**
	 * setState calls this for every state except 49. tickBoost and tickWait2 call it directly
	 * before they set state 48 without setState.
	 */
	public final void saveState() {
		savedState = state;
		savedAction = subState;
		savedTarget = frameInfo;
		savedFace = frameTick;
		savedDir = velX;
		savedSpeed = velY;
	}

	/**
	 * Restores state, subState, frame info, frame tick and velocities, without calling setFrame or
	 * any entry work and without touching the position.
	 */
	public final void restoreState() {
		state = savedState;
		subState = savedAction;
		frameInfo = savedTarget;
		frameTick = savedFace;
		velX = savedDir;
		velY = savedSpeed;
	}

	/**
	 * The snapshot is skipped for 49, so the one taken before 49 survives. Entry work runs after
	 * setFrame, and a caller that writes velX or velY after setState overrides the entry values;
	 * startFalling does this to turn the state 8 launch into a plain fall.
	 */
	public final void setState(int newState, int newSub, int frame) {
		if (newState != 49) {
			saveState();
		}
		state = newState;
		subState = newSub;
		setFrame(frame);
		pendingHit = 0;
		switch (state) {
			case 0:
				velX = 0;
				accelX = 0;
				velY = 0;
				accelY = 0;
				stateStartTick = canvas.animTick;
				break;
			case 1:
				loops = false;
				break;
			case 2:
				stateStartTick = canvas.animTick;
				break;
			case 3:
				loops = false;
				break;
			case 4:
				if (facingLeft) {
					velX = -8192;
					break;
				}
				velX = 8192;
				break;
			case 5:
				velX = 0;
				accelX = 0;
				velY = 0;
				accelY = 0;
				loops = false;
				hangFromAir = 0;
				break;
			case 6:
				clearFlag(4);
				break;
			case 7:
				loops = false;
				break;
			// Entering state 8 always launches with velY -16384 and velX ±8192 and clears the
			// stored keys. When the frame just set left frameIndex at 11, the fall start is
			// recorded at once.
			case 8:
				takeoffY = yPos;
				takeoffX = xPos;
				velY = -16384;
				if (facingLeft) {
					velX = -8192;
				} else {
					velX = 8192;
				}
				canvas.resetKeyState();
				pendingHit = 0;
				justLeapt = false;
				wallKicked = false;
				if (frameIndex == 11) {
					markAirborne();
					saveLastPosition();
				}
				onGround = false;
				break;
			case 10:
				velX = 0;
				accelX = 0;
				velY = 0;
				accelY = 0;
				hangFromAir = 1;
				break;
			case 11:
				loops = false;
				break;
			case 12:
				velX = 0;
				accelX = 0;
				velY = 0;
				accelY = 0;
				canvas.resetKeyState();
				break;
			case 13:
				dashStartTick = canvas.animTick;
				if (facingLeft) {
					velX = -8192;
				} else {
					velX = 8192;
				}
				velY = 0;
				break;
			case 14:
				wallStickTick = canvas.animTick;
				if (facingLeft) {
					velX = -8192;
				} else {
					velX = 8192;
				}
				velY = 0;
				break;
			case 15:
				velX = 0;
				accelX = 0;
				velY = 0;
				accelY = 0;
				clearFlag(1);
				break;
			case 16:
				canCounter = false;
				loops = false;
				break;
			case 17: {
				velX = 0;
				int gx = xPos >> 10;
				int gy = yPos >> 10;
				// Step up to two tiles forward until a solid tile is hit
				if (facingLeft) {
					int step = 1;
					for (; step < 3 && tileMap.tileAt(gx - tileMap.tileWidth, gy) != 1; gx -= tileMap.tileWidth, step++) {
					}
				} else {
					int step = 1;
					for (; step < 3 && tileMap.tileAt(gx + tileMap.tileWidth, gy) != 1; gx += tileMap.tileWidth, step++) {
					}
				}
				// At most two tile widths are moved. With tileWidth 16 and both next columns open
				// the player ends 32 px ahead; a solid tile in the first column ahead keeps the
				// current pixel column. Shifting back by 10 drops the sub-pixel fraction.
				xPos = gx << 10;
				loops = false;
				clearFlag(4);
				break;
			}
			// Moves the player back to the point recorded when state 8 began.
			case 18:
				velX = 0;
				velY = 0;
				yPos = takeoffY;
				xPos = takeoffX;
				loops = false;
				break;
			case 19:
				velX = 0;
				velY = 0;
				loops = false;
				clearFlag(1);
				clearFlag(4);
				break;
			case 20:
				loops = false;
				velX = 0;
				velY = 0;
				clearFlag(1);
				clearFlag(4);
				break;
			case 21:
				loops = false;
				velX = 0;
				velY = 0;
				clearFlag(1);
				clearFlag(4);
				break;
			case 22:
				loops = false;
				clearFlag(4);
				break;
			case 23:
				velX = 0;
				velY = 0;
				fireTick = canvas.animTick;
				break;
			case 24:
				loops = false;
				velX = 0;
				velY = 0;
				clearFlag(1);
				break;
			case 25:
				loops = false;
				velX = 0;
				velY = 0;
				clearFlag(1);
				clearFlag(4);
				break;
			case 26:
				loops = false;
				velX = 0;
				velY = 0;
				if (grabbed[0] != null) {
					clearFlag(1);
					clearFlag(4);
				}
				break;
			case 27:
				loops = false;
				velX = 0;
				velY = 0;
				clearFlag(1);
				clearFlag(4);
				break;
			case 28:
				canCounter = false;
				pendingRelease = false;
				loops = false;
				velX = 0;
				velY = 0;
				notifyOverlaps();
				break;
			case 29:
				pendingRelease = false;
				canCounter = false;
				loops = false;
				velX = 0;
				velY = 0;
				notifyOverlaps();
				clearFlag(4);
				break;
			case 30:
				loops = false;
				velX = 0;
				velY = 0;
				notifyOverlaps();
				clearFlag(1);
				clearFlag(4);
				if (grabbed[0] != null) {
					grabbed[0].clearFlag(4);
				}
				break;
			case 31:
				loops = false;
				velX = 0;
				velY = 0;
				clearFlag(1);
				clearFlag(4);
				if (grabbed[0] != null) {
					grabbed[0].clearFlag(4);
				}
				break;
			case 37:
				velX = 0;
				velY = 0;
				break;
			// entryDelay 5 gives tickPlayerInput a five-tick wait before it checks for ground.
			case 38:
				entryDelay = 5;
				onGround = false;
				setFlag(1);
				setFlag(4);
				break;
			case 39:
				if (!facingLeft) {
					velX = -8192;
				} else {
					velX = 8192;
				}
				velY = -8192;
				landY = yPos;
				clearFlag(4);
				setFlag(1);
				loops = true;
				// States 39 and 40 both drop the reference in grabbed slot 0 on entry.
				grabbed[0] = null;
				break;
			case 40:
				if (!facingLeft) {
					velX = -4096;
				} else {
					velX = 4096;
				}
				velY = -16384;
				clearFlag(4);
				setFlag(1);
				loops = true;
				grabbed[0] = null;
				break;
			case 41:
				if (!facingLeft) {
					velX = -4096;
				} else {
					velX = 4096;
				}
				velY = -8192;
				clearFlag(4);
				setFlag(1);
				loops = true;
				break;
			case 42:
			case 43:
				velX = 0;
				velY = 0;
				clearFlag(1);
				swingWidth = 0;
				break;
			case 44:
				// The delay is set here only outside the falling frame; tickDying sets it itself
				// once frame 11 is shown.
				if (frameIndex != 11 && subState == 0) {
					flashTimer = 10;
				}
				velX = 0;
				velY = 0;
				break;
			case 45:
				velX = 0;
				velY = 0;
				clearFlag(1);
				break;
			case 46:
				clearFlag(1);
				clearFlag(4);
				break;
			case 47:
				clearFlag(1);
				clearFlag(4);
				loops = false;
				break;
			case 48:
				clearFlag(1);
				clearFlag(4);
				break;
			case 49:
				clearFlag(1);
				clearFlag(4);
				loops = false;
				break;
			case 51:
				clearFlag(1);
				clearFlag(4);
				break;
			// removeAlly deletes the kind 33 marker that spawnMarker placed relative to this
			// position, and the engine's key state is cleared.
			case 52:
				removeAlly();
				Engine.getInstance().game.resetKeyState();
				clearFlag(1);
				break;
			case 53:
				loops = true;
				setFlag(1);
				pushing = false;
				break;
			case 54:
				removeAlly();
				break;
			default:
				break;
		}
		// resetTarget re-arms hit tracking and the carry anchor, then notifyCompanion places the
		// carried creatures for the first tick of the new frame.
		resetTarget();
		notifyCompanion(frameIndex, frameTick, grabbed);
	}

	// Handles standing on the edge of a tile
	public final void checkLedgeEdge() {
		// Acts only when one bottom corner is over solid tile 1 and the other over empty tile 0,
		// and not while isOnPlatform. With floor two tiles below the open side, the player either
		// moves half a tile toward the open side or drops a full tile over it into a fall with
		// zero velocity, depending on facing. With no floor there, the player enters state 5
		// snapped to the open column.
		if (onGround && !isOnPlatform()) {
			int leftX = (xPos >> 10) + hitLeft;
			int rightX = (xPos >> 10) + hitRight;
			int footY = yPos >> 10;
			int leftTile = tileMap.tileAt(leftX, footY);
			int rightTile = tileMap.tileAt(rightX, footY);
			int twoTiles = tileMap.tileHeight * 2;
			if (leftTile == 1 && rightTile == 0 || leftTile == 0 && rightTile == 1) {
				if (leftTile == 1) {
					if (tileMap.tileAt(rightX, footY + twoTiles) == 1) {
						if (facingLeft) {
							xPos += (tileMap.tileWidth << 10) / 2;
							return;
						}
						setState(8, 0, 11);
						velX = 0;
						velY = 0;
						xPos += tileMap.tileWidth << 10;
						return;
					}
					setState(5, 0, 5);
					int tx = leftX / tileMap.tileWidth * tileMap.tileWidth;
					// The scan starts at the solid column and stops at the first empty one. The
					// right corner is over an empty tile, so the scan stops at rightX's column at
					// the latest.
					while (true) {
						if (tileMap.tileAt(tx, footY) == 0) {
							xPos = tx << 10;
							return;
						}
						tx += tileMap.tileWidth;
					}
				}
				if (tileMap.tileAt(leftX, footY + twoTiles) == 1) {
					if (!facingLeft) {
						xPos -= (tileMap.tileWidth << 10) / 2;
						return;
					}
					setState(8, 0, -2147483637);
					velX = 0;
					velY = 0;
					xPos -= tileMap.tileWidth << 10;
					return;
				}
				setState(5, 0, -2147483643);
				int tx = rightX / tileMap.tileWidth * tileMap.tileWidth;
				// The mirror scan goes left and places xPos at the right edge of the first empty
				// column, which is at most leftX's column.
				while (true) {
					if (tileMap.tileAt(tx, footY) == 0) {
						xPos = tx + tileMap.tileWidth << 10;
						return;
					}
					tx -= tileMap.tileWidth;
				}
			}
		}
	}

	/**
	 * Only while falling (velY > 0). Scans the column half a tile beyond the facing edge, from
	 * head to feet one tile at a time, and the first solid tile decides. It counts as a ledge only
	 * with empty space above it and no solid tile two tiles below the centre. ledgeY is the tile
	 * top, so y 37 with tileHeight 16 gives 32 px.
	 */
	public final boolean canClimbLedge() {
		if (velY <= 0) {
			return false;
		}
		int edgeX;
		if (facingLeft) {
			edgeX = (xPos >> 10) + hitLeft - tileMap.tileHeight / 2;
		} else {
			edgeX = (xPos >> 10) + hitRight + tileMap.tileHeight / 2;
		}
		int midX = xPos >> 10;
		int topY = (yPos >> 10) + hitTop;
		int bottomY = (yPos >> 10) + hitBottom;
		for (int y = topY; y <= bottomY; y += tileMap.tileHeight) {
			if (tileMap.tileAt(edgeX, y) == 1) {
				if (tileMap.tileAt(midX, y + tileMap.tileHeight * 2) == 1) {
					return false;
				}
				if (tileMap.tileAt(edgeX, y - tileMap.tileHeight) == 0) {
					ledgeY = y / tileMap.tileHeight * tileMap.tileHeight << 10;
					if (!facingLeft) {
						ledgeX = edgeX / tileMap.tileWidth * tileMap.tileWidth << 10;
					} else {
						// Facing left, the corner is the right edge of the solid column: edgeX 37
						// with tileWidth 16 gives 48 px.
						ledgeX = (edgeX / tileMap.tileWidth + 1) * tileMap.tileWidth << 10;
					}
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Uses the same one-solid-corner test as checkLedgeEdge but while airborne: it slides the box
	 * off the solid column and stops horizontal motion, and the caller skips the rest of the tick.
	 */
	public final boolean handleWallStickCheck() {
		int footY = yPos >> 10;
		int leftX = (xPos >> 10) + hitLeft;
		int rightX = (xPos >> 10) + hitRight;
		int leftTile = tileMap.tileAt(leftX, footY);
		int rightTile = tileMap.tileAt(rightX, footY);
		if (leftTile == 1 && rightTile == 0 || leftTile == 0 && rightTile == 1) {
			if (leftTile == 1) {
				// Puts the right edge 1 px inside the tile column below rightX's: tileWidth 16,
				// rightX 37, hitRight 8 give 32 - 1 - 8 = 23 px.
				xPos = rightX / tileMap.tileWidth * tileMap.tileWidth - 1 - hitRight << 10;
			} else {
				// Mirror case: the left edge goes 1 px past the right side of leftX's column, so
				// leftX 37 and hitLeft -8 give 48 + 1 + 8 = 57 px.
				xPos = (leftX / tileMap.tileWidth + 1) * tileMap.tileWidth + 1 - hitLeft << 10;
			}
			velX = 0;
			return true;
		}
		return false;
	}

	/**
	 * Probes 3 px beyond the facing edge. A tile solid at the feet but open at head height is a
	 * step, and its top is found by climbing the column to the first empty tile, with ledgeY one
	 * tile below it. A top within 32 px of takeoffY returns 32 without changing state. A higher
	 * one locates the step's edge for ledgeX, enters state 10 and returns 64. 0 means no step.
	 */
	public final int getFeetTile() {
		int probeX;
		if (facingLeft) {
			probeX = (xPos >> 10) + hitLeft - 3;
		} else {
			probeX = (xPos >> 10) + hitRight + 3;
		}
		int footY = yPos >> 10;
		int headY = (yPos >> 10) + hitTop;
		if (tileMap.tileAt(probeX, footY) == 1 && tileMap.tileAt(probeX, headY) == 0) {
			int y;
			for (y = footY / tileMap.tileHeight * tileMap.tileHeight; tileMap.tileAt(probeX, y) != 0; y -= tileMap.tileHeight) {
			}
			ledgeY = y + tileMap.tileHeight << 10;
			// y grows downward, so this is how far the step top lies above the takeoff point;
			// 32768 is 32 px.
			if (takeoffY - ledgeY <= 32768) {
				return 32;
			}
			int x = probeX / tileMap.tileWidth * tileMap.tileWidth;
			int edgeX;
			while (true) {
				if (facingLeft) {
					if (tileMap.tileAt(x, y) != 0) {
						x += tileMap.tileHeight;
						continue;
					}
					edgeX = x / tileMap.tileHeight * tileMap.tileHeight + tileMap.tileHeight << 10;
				} else {
					if (tileMap.tileAt(x, y) != 0) {
						x -= tileMap.tileHeight;
						continue;
					}
					edgeX = x / tileMap.tileHeight * tileMap.tileHeight << 10;
				}
				break;
			}
			ledgeX = edgeX;
			setState(10, 0, 0x10 | groupFlags);
			return 64;
		}
		return 0;
	}

	/**
	 * While moving left or standing still, if the column 2 px left of the box is solid at both
	 * head and feet, the player grabs that wall. x goes to the column's right edge. y snaps to the
	 * feet row, or one tile lower unless the head row is solid with a non-empty tile above it and
	 * no wall kick happened. Then state 15 starts. The probe stops at the map's left edge.
	 */
	public final void moveTowardEdgeLeft() {
		if (velX > 0) {
			return;
		}
		int probeX;
		if ((probeX = (xPos >> 10) + hitLeft - 2) <= 0) {
			return;
		}
		int bottomY = (yPos >> 10) + hitBottom;
		int topY = (yPos >> 10) + hitTop;
		if (tileMap.tileAt(probeX, bottomY) == 1 && tileMap.tileAt(probeX, topY) == 1) {
			climbDeltaY = yPos;
			xPos = probeX / tileMap.tileWidth * tileMap.tileWidth + tileMap.tileWidth << 10;
			int snapY = bottomY / tileMap.tileHeight * tileMap.tileHeight << 10;
			if (tileMap.tileAt(probeX, (snapY >> 10) + hitTop) == 1
					&& tileMap.tileAt(probeX, (snapY >> 10) + hitTop - tileMap.tileHeight) != 0 && !wallKicked) {
				yPos = snapY;
			} else {
				yPos = snapY + (tileMap.tileHeight << 10);
			}
			climbDeltaY = yPos - climbDeltaY;
			setState(15, 0, 13);
		}
	}

	/**
	 * Mirror of moveTowardEdgeLeft for the right side. x goes to the wall column's left edge, and
	 * the probe stops at the map's pixel width.
	 */
	public final void moveTowardEdgeRight() {
		if (velX < 0) {
			return;
		}
		int probeX = (xPos >> 10) + hitRight + 2;
		int bottomY = (yPos >> 10) + hitBottom;
		int topY = (yPos >> 10) + hitTop;
		if (probeX >= tileMap.pixelWidth()) {
			return;
		}
		if (tileMap.tileAt(probeX, bottomY) == 1 && tileMap.tileAt(probeX, topY) == 1) {
			climbDeltaY = yPos;
			xPos = probeX / tileMap.tileWidth * tileMap.tileWidth << 10;
			int snapY = bottomY / tileMap.tileHeight * tileMap.tileHeight << 10;
			if (tileMap.tileAt(probeX, (snapY >> 10) + hitTop) == 1
					&& tileMap.tileAt(probeX, (snapY >> 10) + hitTop - tileMap.tileHeight) != 0 && !wallKicked) {
				yPos = snapY;
			} else {
				yPos = snapY + (tileMap.tileHeight << 10);
			}
			climbDeltaY = yPos - climbDeltaY;
			setState(15, 0, -2147483635);
		}
	}

	/**
	 * Frame 7 refuses (returns false) when the other faces right and the player is level with or
	 * right of it, or faces left and the player is level with or left of it. Otherwise it grabs
	 * the other, moves onto its x and enters state 17 with the other's groupFlags. Frames 39 and
	 * 40 record a counter hit, and every other frame just returns true.
	 */
	public final boolean canCollideWith(Sprite other) {
		switch (frameIndex) {
			case 7:
				if (!other.facingLeft && xPos >= other.xPos || other.facingLeft && xPos <= other.xPos) {
					return false;
				}
				setGrabbed(other);
				xPos = other.xPos;
				setState(17, 0, 0x1e | other.groupFlags);
				break;
			case 39:
				canCounter = true;
				releaseOther(other);
				setGrabbed(other);
				break;
			case 40:
				canCounter = true;
				releaseOther(other);
				setGrabbed(other);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * When slot 0 holds a different Creature, a creature in its state 12 or 13 is put back to
	 * state 0 and reset. canCounter is cleared as well, so a hit on a creature other than the one
	 * held ends with canCounter false, even though canCollideWith set it just before.
	 */
	public final void releaseOther(Sprite other) {
		if (grabbed[0] != null && other != grabbed[0] && grabbed[0] instanceof Creature) {
			if (((Creature) grabbed[0]).state == 12 || ((Creature) grabbed[0]).state == 13) {
				((Creature) grabbed[0]).setState(0, 0, 0 | other.groupFlags);
				((Creature) grabbed[0]).reset();
			}
			canCounter = false;
		}
	}

	/**
	 * Ignored during cooldown. Otherwise every collision, even with an unlisted kind, restarts the
	 * 40-tick cooldown. Kinds 4, 7, 8, 11, 13, 35 and 36 knock the player into state 41 and take
	 * damage. The knockback frame follows the other's facing for kind 4 and its velX for kinds 8
	 * and 13. takeDamage runs before startCooldown, so its own cooldown check still passes.
	 */
	public final void onCollide(Sprite other) {
		if (!isCooldownReady()) {
			return;
		}
		switch (other.kind) {
			case 4:
				if (!other.facingLeft) {
					setState(41, 0, -2147483626);
				} else {
					setState(41, 0, 22);
				}
				takeDamage(other.kind, 0);
				break;
			case 7:
			case 11:
			case 35:
			case 36:
				setState(41, 0, 0x16 | groupFlags);
				takeDamage(other.kind, 0);
				break;
			case 8:
			case 13:
				// Already in 45: the player stays there on frame 64 with subState 0, which
				// tickRide counts to 6.
				if (state == 45) {
					setFrame(0x40 | groupFlags);
					subState = 0;
					loops = true;
				} else if (other.velX > 0) {
					setState(41, 0, -2147483626);
				} else {
					setState(41, 0, 22);
				}
				takeDamage(other.kind, 0);
				break;
			default:
				break;
		}
		startCooldown();
	}

	/**
	 * Directed leap on frame 12 at velX ±8192 and velY -12288, replacing the launch that
	 * setState(8) set. jumpStartY marks where handleAirborne ends the rise.
	 */
	public final void leapForward() {
		if (facingLeft) {
			setState(8, 0, -2147483636);
			velY = -12288;
			velX = -8192;
		} else {
			setState(8, 0, 12);
			velY = -12288;
			velX = 8192;
		}
		jumpStartY = yPos;
	}

	/**
	 * The carry states share this pattern: notifyCompanion moves the creatures each tick, and when
	 * the one-shot frame ends the frame's end offset is applied before the next state. State 17
	 * continues with fire state 23.
	 */
	public final void tickWindup() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			loops = true;
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(23, 0, 0xb | groupFlags);
			setFlag(4);
		}
	}

	/**
	 * State 18 shifts by the end offset and crouches in subState 1, which stands once there is
	 * headroom.
	 */
	public final void tickRespawn() {
		if (isFrameEnded()) {
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(12, 1, 6 | groupFlags);
			loops = true;
		}
	}

	/**
	 * State 19 also drops the reference in grabbed slot 0 when it ends.
	 */
	public final void tickCombo() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			velX = 0;
			velY = 0;
			loops = true;
			setFlag(5);
			grabbed[0] = null;
			setState(12, 1, 6 | groupFlags);
		}
	}

	public final void tickLoadBonus() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			loops = true;
			setFlag(5);
			setState(8, 0, 9 | groupFlags);
			notifyOverlaps();
			grabbed[0] = null;
		}
	}

	public final void tickLoadStage() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			loops = true;
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(8, 0, 0xb | groupFlags);
			velX = 0;
			velY = 0;
			setFlag(5);
			grabbed[0] = null;
		}
	}

	public final void tickSpecial() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			loops = true;
			setState(8, 0, 9 | groupFlags);
			setFlag(5);
			notifyOverlaps();
		}
	}

	/**
	 * The velocity reached during state 22 is carried across setState(8), so the fall continues at
	 * that speed instead of the jump launch.
	 */
	public final void tickWait() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			loops = true;
			heldVelX = velX;
			heldVelY = velY;
			setState(8, 0, 0xb | groupFlags);
			velX = heldVelX;
			velY = heldVelY;
			setFlag(5);
		}
	}

	/**
	 * State 23 waits more than 3 ticks after fireTick and then leaps forward.
	 */
	public final void tickFire() {
		if (canvas.animTick - fireTick > 3) {
			leapForward();
		}
	}

	/**
	 * State 24 ends in a crouch, on frame Integer.MIN_VALUE | 6 when not facing left and plain 6
	 * otherwise.
	 */
	public final void tickUnlock() {
		if (isFrameEnded()) {
			loops = true;
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(12, 0, 6 | (facingLeft ? 0 : Integer.MIN_VALUE));
			setFlag(1);
		}
	}

	public final void tickIdleSelf() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			loops = true;
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(0, 0, 0 | groupFlags);
			velX = 0;
			velY = 0;
			setFlag(5);
		}
	}

	public final void tickCombo2() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			loops = true;
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(8, 0, 9 | groupFlags);
			setFlag(5);
			notifyOverlaps();
		}
	}

	/**
	 * State 28: key 16 at any time latches pendingRelease. On frame tick 1, with a kind 2 or 3
	 * creature held, an effect is spawned 10 px beyond it on its facing side and 52 px above it.
	 * When the animation ends, a latched press with canCounter continues to state 29; otherwise
	 * the player idles and the creature goes back to its state 0.
	 */
	public final void tickExit() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (canvas.keyCode == 16) {
			pendingRelease = true;
			canvas.resetKeyState();
		}
		if (frameTick == 1 && grabbed[0] != null && (grabbed[0].kind == 2 || grabbed[0].kind == 3)) {
			Sprite effect = Engine.getInstance().spawnEntity(1, -1);
			effect.setFrame(0);
			effect.loops = false;
			if (!grabbed[0].facingLeft) {
				effect.xPos = grabbed[0].xPos + 10240;
			} else {
				effect.xPos = grabbed[0].xPos - 10240;
			}
			effect.yPos = grabbed[0].yPos - 53248;
		}
		if (isFrameEnded()) {
			if (pendingRelease && canCounter && grabbed[0] != null) {
				grabbed[0].setFlag(4);
				setState(29, 0, 0x28 | groupFlags);
				return;
			}
			loops = true;
			setState(0, 0, 0 | groupFlags);
			setFlag(5);
			if (grabbed[0] != null) {
				grabbed[0].setFlag(4);
				((Creature) grabbed[0]).setState(0, 0, 0 | grabbed[0].groupFlags);
				grabbed[0] = null;
			}
		}
	}

	/**
	 * The same pattern one step later: the effect is centred 32 px above the creature, and the
	 * chain continues to state 30.
	 */
	public final void tickPostAttack() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (canvas.keyCode == 16) {
			pendingRelease = true;
			canvas.resetKeyState();
		}
		if (frameTick == 1 && grabbed[0] != null && (grabbed[0].kind == 2 || grabbed[0].kind == 3)) {
			Sprite effect = Engine.getInstance().spawnEntity(1, -1);
			effect.setFrame(0);
			effect.loops = false;
			effect.xPos = grabbed[0].xPos;
			effect.yPos = grabbed[0].yPos - 32768;
		}
		if (isFrameEnded()) {
			if (pendingRelease && canCounter && grabbed[0] != null) {
				grabbed[0].setFlag(4);
				setState(30, 0, 0x29 | groupFlags);
				return;
			}
			loops = true;
			setState(0, 0, 0 | groupFlags);
			if (grabbed[0] != null) {
				grabbed[0].setFlag(4);
				((Creature) grabbed[0]).setState(0, 0, 0 | grabbed[0].groupFlags);
				grabbed[0] = null;
			}
			setFlag(5);
		}
	}

	/**
	 * State 30 does not change state here. When the animation ends and the engine is not paused it
	 * asks the stage for transition 0, which it repeats on every later tick.
	 */
	public final void tickStageLoad() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (frameTick == 1 && grabbed[0] != null && (grabbed[0].kind == 2 || grabbed[0].kind == 3)) {
			Sprite effect = Engine.getInstance().spawnEntity(1, -1);
			effect.setFrame(1);
			effect.loops = false;
			if (!grabbed[0].facingLeft) {
				effect.xPos = grabbed[0].xPos + 10240;
			} else {
				effect.xPos = grabbed[0].xPos - 10240;
			}
			effect.yPos = grabbed[0].yPos - 53248;
		}
		if (isFrameEnded() && !Engine.paused) {
			stage.beginTransition(0, 0);
		}
	}

	public final void tickLoadBonus2() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (isFrameEnded()) {
			loops = true;
			applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
			setState(8, 0, 0xb | groupFlags);
			velX = 0;
			velY = 0;
			setFlag(5);
		}
	}

	public final void resetTarget() {
		for (int i = 0; i < hitDone.length; i++) {
			hitDone[i] = 0;
		}
		frameStartX = xPos;
		frameStartY = yPos;
	}

	// Moves the carried creatures along with the current carry animation frame
	public final void notifyCompanion(int frame, int tick, Sprite[] carried) {
		// Only the carry states listed below do work; every other state leaves attacksPending
		// true. Pose lookups use frameIndex and frameTick, and tick drives the search for the
		// previous pose.
		attacksPending = true;
		switch (state) {
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 25:
			case 26:
			case 27:
			case 30:
			case 31:
			case 47:
			case 49:
				attacksPending = false;
				// An optional effect for this frame tick, spawned poseData[1] and poseData[2]
				// pixels from the player, with x mirrored when facing left.
				if (animData.findFrameDefault(frameIndex, frameTick, poseData)) {
					Sprite effect = stage.spawnEntity(1, -1);
					effect.setFrame(poseData[0]);
					if (!facingLeft) {
						effect.xPos = xPos + (poseData[1] << 10);
					} else {
						effect.xPos = xPos - (poseData[1] << 10);
					}
					effect.yPos = yPos + (poseData[2] << 10);
					effect.loops = false;
				}
				for (int slot = 0; slot < carried.length; slot++) {
					if (carried[slot] != null) {
						// A slot marked on an earlier tick is released now. The creature enters
						// reaction state 16 to 21 chosen by hitType, mirrored when its stored flip
						// disagrees with the player's facing, and the slot is emptied. A hit
						// therefore shows one tick after the pose that carried it.
						if (hitDone[slot] != 0) {
							int flip = 0;
							if (facingLeft && hitFlip[slot] == 0 || !facingLeft && hitFlip[slot] != 0) {
								flip = Integer.MIN_VALUE;
							}
							Creature creature = (Creature) carried[slot];
							switch (hitType[slot]) {
								case 0:
									creature.setState(16, 0, 7 | flip);
									creature.notifyOverlaps();
									break;
								case 1:
									creature.setState(17, 0, 5 | flip);
									creature.notifyOverlaps();
									break;
								case 2:
									creature.setState(18, 1, 5 | flip);
									creature.notifyOverlaps();
									break;
								case 3:
									creature.setState(19, 0, 7 | flip);
									creature.notifyOverlaps();
									break;
								case 4:
									creature.setState(20, 0, 9 | flip);
									creature.notifyOverlaps();
									break;
								case 5:
									creature.setState(21, 0, 5 | flip);
									creature.notifyOverlaps();
									break;
								default:
									break;
							}
							carried[slot] = null;
						} else if (animData.findFrame(frameIndex, frameTick, slot, poseData)) {
							if (poseData[3] > 0) {
								hitDone[slot] = 1;
								hitType[slot] = poseData[4];
								hitFlip[slot] = poseData[5];
							}
							// Bit 0x80 mirrors the pose relative to the player's facing; the low
							// seven bits are the frame.
							int mirrored = poseData[0] & 0x80;
							int pose = poseData[0] & 0x7f;
							if (!facingLeft) {
								if (mirrored == 0) {
									carried[slot].setFrame(pose);
								} else {
									carried[slot].setFrame(pose | 0x80000000);
								}
							} else if (mirrored != 0) {
								carried[slot].setFrame(pose);
							} else {
								carried[slot].setFrame(pose | 0x80000000);
							}
							// Outside 47 and 49, creatures move by the change in offset since this
							// slot's previous pose, found by scanning back through earlier ticks
							// to 0; with no earlier pose the full offset is used. An offset of 6
							// px now and 2 px at tick 3 gives dx 4 px (4096). Facing left negates
							// the x move.
							if (state != 47 && state != 49) {
								// Offset relative to the previous pose of this slot
								int dx = -1;
								int dy = -1;
								if (tick == 0) {
									dx = poseData[1] << 10;
								}
								for (int prev = tick - 1; prev >= 0; prev--) {
									if (animData.findFrame(frameIndex, prev, slot, prevPoseData)) {
										dx = poseData[1] - prevPoseData[1] << 10;
										break;
									}
									if (prev == 0) {
										dx = poseData[1] << 10;
									}
								}
								int moveX;
								if (!facingLeft && dx != -1) {
									moveX = dx;
								} else {
									moveX = -dx;
								}
								if (tick == 0) {
									dy = poseData[2] << 10;
								}
								for (int prev = tick - 1; prev >= 0; prev--) {
									if (animData.findFrame(frameIndex, prev, slot, prevPoseData)) {
										dy = poseData[2] - prevPoseData[2] << 10;
										break;
									}
									if (prev == 0) {
										dy = poseData[2] << 10;
									}
								}
								if (moveX == -1 && dy == -1) {
									continue;
								}
								carried[slot].xPos = frameStartX;
								carried[slot].yPos = frameStartY;
								// simulateMove returns how far the creature can really move. When
								// that is less, the shortfall is taken off the player, so player
								// and creature stay together, and the anchor advances by the real
								// step.
								int[] step = ((Creature) carried[slot]).simulateMove(moveX, dy);
								carried[slot].velX = step[0];
								if (moveX != -1) {
									if (moveX != step[0]) {
										if (!facingLeft) {
											frameStartX += step[0];
											carried[slot].xPos = frameStartX;
											xPos -= moveX - step[0];
										} else {
											frameStartX += step[0];
											carried[slot].xPos = frameStartX;
											xPos -= moveX - step[0];
										}
									} else if (!facingLeft) {
										frameStartX += moveX;
										carried[slot].xPos = frameStartX;
									} else {
										frameStartX += moveX;
										carried[slot].xPos = frameStartX;
									}
								}
								if (dy != -1) {
									carried[slot].velY = step[1];
									if (dy != step[1]) {
										frameStartY += step[1];
										carried[slot].yPos = frameStartY;
										yPos += -(dy - step[1]);
										continue;
									}
									frameStartY += dy;
									carried[slot].yPos = frameStartY;
								}
								continue;
							}
							// States 47 and 49 instead place creatures at absolute offsets from
							// the player, with no collision check.
							int offX = poseData[1] << 10;
							int offY = poseData[2] << 10;
							int moveX;
							if (!facingLeft) {
								moveX = offX;
							} else {
								moveX = -offX;
							}
							carried[slot].xPos = xPos + moveX;
							carried[slot].yPos = yPos + offY;
						}
					}
				}
				// The loop body runs for the last index only when every earlier slot and the last
				// slot are null, so attacksPending turns true again only when nothing is carried.
				if (!attacksPending) {
					for (int slot = 0; slot < carried.length && carried[slot] == null; slot++) {
						if (slot == carried.length - 1) {
							attacksPending = true;
						}
					}
				}
				// With a bonus pending and a script cue for nextStage at this frame tick, the
				// bonus table is loaded into stageInfo2 and its effect started. Each linked actor
				// is then spawned at its script position with destX and destY, sent to state 32
				// and stored in children by its slot, which tickRebound later moves into grabbed.
				if (hasBonusLoad) {
					int[] cue = new int[2];
					if (Engine.script.findCue(nextStage, frameTick, cue)) {
						Engine.script.loadBonus(nextStage, stageInfo2);
						Engine.getInstance().startEffect(stageInfo2[10], stageInfo2[7], stageInfo2[8], stageInfo2[6]);
						int count = Engine.script.secondaryLinks[cue[0]][cue[1]].length;
						for (int n = 0; n < count; n++) {
							short actorType = Engine.script.secondaryLinks[cue[0]][cue[1]][n][0];
							short actorFrame = Engine.script.secondaryLinks[cue[0]][cue[1]][n][6];
							short actorFacing = Engine.script.secondaryLinks[cue[0]][cue[1]][n][5];
							short actorX = Engine.script.secondaryLinks[cue[0]][cue[1]][n][1];
							short actorY = Engine.script.secondaryLinks[cue[0]][cue[1]][n][2];
							short actorPathX = Engine.script.secondaryLinks[cue[0]][cue[1]][n][3];
							short actorPathY = Engine.script.secondaryLinks[cue[0]][cue[1]][n][4];
							short actorSlot = Engine.script.secondaryLinks[cue[0]][cue[1]][n][7];
							Sprite actor = Engine.getInstance().spawnEntity(actorType, -1);
							if (actorFacing != 0) {
								actor.setFrame(actorFrame);
							} else {
								actor.setFrame(actorFrame | 0x80000000);
							}
							actor.maxVelX = 15872;
							actor.maxVelY = 21504;
							actor.xPos = actorX << 10;
							actor.yPos = actorY << 10;
							((Creature) actor).destX = actorPathX << 10;
							((Creature) actor).destY = actorPathY << 10;
							((Creature) actor).setState(32, 0, actor.frameInfo);
							children[actorSlot] = actor;
						}
						return;
					}
				}
				return;
			default:
				return;
		}
	}

	/**
	 * True for an active Creature with flag 8 at exactly the same yPos whose right edge lies 0 to
	 * rangeFront (24 px) left of the player's left edge, with hasClearPath allowing it. A left
	 * edge at 100 px and a creature right edge at 90 px give a gap of 10 px, which is accepted.
	 */
	public final boolean canStandUp() {
		for (int n = 0; n < Engine.activeCount; n++) {
			Sprite other = Engine.activeEntities[n];
			if (other.isActive && other != this && other instanceof Creature && other.yPos == yPos && other.hasFlag(8)
					&& hasClearPath(other)) {
				int gap = xPos + (hitLeft << 10) - (other.xPos + (other.hitRight << 10));
				if (gap >= 0 && gap <= rangeFront) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirror test on the right: the gap runs from the player's right edge to the creature's left
	 * edge.
	 */
	public final boolean canStandDown() {
		for (int n = 0; n < Engine.activeCount; n++) {
			Sprite other = Engine.activeEntities[n];
			if (other.isActive && other != this && other instanceof Creature && other.yPos == yPos && other.hasFlag(8)
					&& hasClearPath(other)) {
				int gap = other.xPos + (other.hitLeft << 10) - (xPos + (hitRight << 10));
				if (gap >= 0 && gap <= rangeFront) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same left-side gap test as canStandUp but without flag 8 or hasClearPath, bounded by
	 * rangeBack; the first match in activeEntities order is stored in grabbed[0].
	 */
	public final boolean grabsCreatureLeft() {
		for (int n = 0; n < Engine.activeCount; n++) {
			Sprite other = Engine.activeEntities[n];
			if (other.isActive && other != this && other instanceof Creature && other.yPos == yPos) {
				int gap = xPos + (hitLeft << 10) - (other.xPos + (other.hitRight << 10));
				if (gap >= 0 && gap <= rangeBack) {
					setGrabbed(other);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of grabsCreatureLeft on the right side, also storing the first match in grabbed[0].
	 */
	public final boolean grabsCreatureRight() {
		for (int n = 0; n < Engine.activeCount; n++) {
			Sprite other = Engine.activeEntities[n];
			if (other.isActive && other != this && other instanceof Creature && other.yPos == yPos) {
				int gap = other.xPos + (other.hitLeft << 10) - (xPos + (hitRight << 10));
				if (gap >= 0 && gap <= rangeBack) {
					setGrabbed(other);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs the two tile rows above the head row to be empty at both box edges, and no category 3
	 * entity at the point 24 px above the feet.
	 */
	public final boolean hasHeadroom() {
		int rightX = (xPos >> 10) + hitRight;
		int leftX = (xPos >> 10) + hitLeft;
		int aboveY = (((yPos >> 10) + hitTop) / tileMap.tileHeight - 1) * tileMap.tileHeight;
		int aboveY2 = aboveY - tileMap.tileHeight;
		Sprite blocker = findSolidAt(xPos >> 10, (yPos >> 10) - 24);
		if (tileMap.tileAt(rightX, aboveY) == 0 && tileMap.tileAt(leftX, aboveY) == 0 && tileMap.tileAt(rightX, aboveY2) == 0
				&& tileMap.tileAt(leftX, aboveY2) == 0 && blocker == null) {
			return true;
		}
		return false;
	}

	/**
	 * Scans the whole Engine.entities array, not only the active list. The player must have flag 8
	 * itself, otherwise nothing is found.
	 */
	protected final Sprite findSolidAt(int x, int y) {
		for (int n = 0; n < Engine.entities.length; n++) {
			Sprite other = Engine.entities[n];
			if (other != null && other.isActive && other.getCategory() == 3 && other != this && hasFlag(8) && other.hasFlag(8)
					&& overlapsAt(other, 0, x, y)) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Arguments are in pixels. Any active entity with flag 8 that overlaps the rectangle counts,
	 * except this one and ignore.
	 */
	public final boolean isAreaBlocked(int left, int bottom, int right, int top, Sprite ignore) {
		for (int n = 0; n < Engine.activeCount; n++) {
			Sprite other = Engine.activeEntities[n];
			if (other.isActive && other != this && (ignore == null || other != ignore) && other.hasFlag(8)
					&& other.overlapsRect(left, top, right, bottom)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Box 32 px wide beyond the facing edge. Its top is bottom + hitTop - 32, so its height
	 * depends on hitTop: hitTop -32 gives 64 px.
	 */
	public final boolean canSpawnAlly() {
		int left;
		int bottom;
		int right;
		int top;
		if (!facingLeft) {
			left = (xPos >> 10) + hitRight;
			bottom = (yPos >> 10) + hitBottom;
			right = left + 32;
			top = bottom + hitTop - 32;
		} else {
			right = (xPos >> 10) + hitLeft;
			bottom = (yPos >> 10) + hitBottom;
			left = right - 32;
			top = bottom + hitTop - 32;
		}
		if (isAreaBlocked(left, bottom, right, top, null)) {
			return false;
		}
		return true;
	}

	// True when the tiles and entities between the player and the other one leave room
	public final boolean hasClearPath(Sprite other) {
		// Builds a tile-aligned box about 56 px wide on the facing side and 56 px tall above the
		// feet. Every tile in it must be empty, the far column must be solid at foot level, and no
		// flagged entity other than the target may overlap it. Facing left with the edge less than
		// 56 px from the map's left side always fails.
		int left;
		int right;
		if (!facingLeft) {
			left = ((xPos >> 10) + hitRight) / tileMap.tileWidth * tileMap.tileWidth;
			right = (left + 56) / tileMap.tileWidth * tileMap.tileWidth;
		} else {
			int edge;
			if ((edge = ((xPos >> 10) + hitLeft) / tileMap.tileWidth * tileMap.tileWidth) - 56 < 0) {
				return false;
			}
			left = (edge - 56) / tileMap.tileWidth * tileMap.tileWidth;
			right = edge;
		}
		int bottom = ((yPos >> 10) + hitBottom - 3) / tileMap.tileHeight * tileMap.tileHeight;
		int top = (bottom - 56) / tileMap.tileHeight * tileMap.tileHeight;
		for (int y = top; y <= bottom; y += tileMap.tileHeight) {
			for (int x = left; x <= right; x += tileMap.tileWidth) {
				if (tileMap.tileAt(x, y) != 0) {
					return false;
				}
			}
		}
		if (!facingLeft && tileMap.tileAt(right, yPos >> 10) == 0) {
			return false;
		}
		if (facingLeft && tileMap.tileAt(left, yPos >> 10) == 0) {
			return false;
		}
		if (isAreaBlocked(left, bottom, right, top, other)) {
			return false;
		}
		return true;
	}

	/**
	 * Stops vertical motion. On frames 10, 11, 12 or 14 it aligns with grabbed[0], which the
	 * caller must have set, and chooses paired states by the creature's grip kind. With phase 0
	 * the player's feet go onto the creature's top with states 19 or 20 (creature 4 or 5);
	 * otherwise the player takes the creature's position with states 21 or 27 (creature 6 or 11).
	 */
	public final void startLift() {
		velY = 0;
		yStepsLeft = 0;
		switch (frameIndex) {
			case 10:
			case 11:
			case 12:
			case 14: {
				if (phase == 0) {
					// The feet go on the creature's top: its y plus its hitTop, minus the player's
					// hitBottom.
					yPos = grabbed[0].yPos + (grabbed[0].hitTop << 10) - (hitBottom << 10);
					xPos = grabbed[0].xPos;
					int grip;
					if (grabbed[0].slot < Engine.entityTypeData.length) {
						grip = Engine.entityTypeData[grabbed[0].slot][8];
					} else {
						grip = Sprite.defaultTypeData[1];
					}
					switch (grip) {
						case 0:
							setState(19, 0, 0x24 | groupFlags);
							((Creature) grabbed[0]).setState(4, 0, 0 | grabbed[0].groupFlags);
							break;
						case 1:
							setState(20, 0, 0x25 | groupFlags);
							((Creature) grabbed[0]).setState(5, 0, 0 | grabbed[0].groupFlags);
							break;
						default:
							break;
					}
					break;
				}
				yPos = grabbed[0].yPos;
				xPos = grabbed[0].xPos;
				int grip;
				if (grabbed[0].slot < Engine.entityTypeData.length) {
					grip = Engine.entityTypeData[grabbed[0].slot][8];
				} else {
					grip = Sprite.defaultTypeData[1];
				}
				switch (grip) {
					case 0:
						setState(21, 0, 0x22 | groupFlags);
						((Creature) grabbed[0]).setState(6, 0, 0 | grabbed[0].groupFlags);
						break;
					case 1:
						setState(27, 0, 0x23 | groupFlags);
						((Creature) grabbed[0]).setState(11, 0, 0 | grabbed[0].groupFlags);
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
		prevVelY = 0;
		releasePartner();
	}

	/**
	 * On leap frame 12 the contact becomes push state 22, with grabbed[0] in its state 7. On any
	 * other frame horizontal motion stops and pushing is cleared.
	 */
	public final void pushLeft() {
		switch (frameIndex) {
			case 12:
				setState(22, 0, -2147483617);
				((Creature) grabbed[0]).setState(7, 0, 0 | grabbed[0].groupFlags);
				break;
			default:
				velX = 0;
				xStepsLeft = 0;
				prevVelX = 0;
				pushing = false;
				break;
		}
		releasePartner();
	}

	/**
	 * Mirror of pushLeft, except that the non-leap case sets pushing to true.
	 */
	public final void pushRight() {
		switch (frameIndex) {
			case 12:
				setState(22, 0, 31);
				((Creature) grabbed[0]).setState(7, 0, 0 | grabbed[0].groupFlags);
				break;
			default:
				velX = 0;
				xStepsLeft = 0;
				prevVelX = 0;
				pushing = true;
				break;
		}
		releasePartner();
	}

	/**
	 * State 38. subState 0 waits out entryDelay and for ground, then dashes (13) and sends the
	 * partner to state 4 subState 1. subState 1 reads keys by frame. On frame 6, key 8 sends the
	 * partner to state 4 subState 0, and keys 64 and 128 jump. On frame 14, key 8 does the same
	 * for the partner and key 4 plays one-shot frame 15, which returns to frame 6 after its end
	 * offset.
	 */
	public final void tickPlayerInput() {
		if (subState == 0) {
			if (entryDelay != 0) {
				entryDelay--;
			}
			if (entryDelay == 0 && onGround) {
				setState(13, 0, 7 | groupFlags);
				((Companion) partner).setState(4, 1, 1 | partner.groupFlags);
				return;
			}
		} else if (subState == 1) {
			int key = canvas.keyCode;
			switch (frameIndex) {
				case 6:
					if (key == 8) {
						((Companion) partner).setState(4, 0, 1 | partner.groupFlags);
						return;
					}
					if (key == 64) {
						setState(8, 0, -2147483639);
						((Companion) partner).setState(4, 1, 1 | partner.groupFlags);
						return;
					}
					if (key == 128) {
						setState(8, 0, 9);
						((Companion) partner).setState(4, 1, 1 | partner.groupFlags);
					}
					break;
				case 14:
					if (key == 8) {
						((Companion) partner).setState(4, 0, 1 | partner.groupFlags);
						return;
					}
					if (key == 4) {
						setFrame(0xf | groupFlags);
						loops = false;
						return;
					}
					break;
				case 15:
					if (isFrameEnded()) {
						applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
						setFrame(6 | groupFlags);
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	public final void releasePartner() {
		if (partner != null) {
			((Companion) partner).setState(4, 1, 1 | partner.groupFlags);
		}
	}

	/**
	 * State 39 acts once the player is back at or below landY. Grounded, it idles or dies
	 * depending on hp. Airborne, it falls on frame 11 and keeps the current velocity, which
	 * setState would otherwise replace.
	 */
	public final void tickWindup2() {
		if (yPos >= landY) {
			if (onGround) {
				if (hp > 0) {
					setState(0, 0, 0 | groupFlags);
				} else {
					setState(44, 0, 0x19 | groupFlags);
				}
			} else {
				int keepVelX = velX;
				int keepVelY = velY;
				if (hp > 0) {
					setState(8, 0, 0xb | groupFlags);
				} else {
					setState(44, 0, 0xb | groupFlags);
				}
				velX = keepVelX;
				velY = keepVelY;
			}
			setFlag(4);
		}
	}

	/**
	 * State 40 uses subState as a counter. 0 waits for the rise to end and then pushes down; 1
	 * waits for ground; 2 to 4 hold three ticks; 5 dies at hp 0 or shows frame 25 and stops; 6 to
	 * 10 hold five ticks; 11 crouches.
	 */
	public final void tickStance() {
		switch (subState) {
			case 0:
				if (velY >= 0) {
					setFrame(0x17 | groupFlags);
					bounceUp();
					subState++;
					return;
				}
				break;
			case 1:
				if (onGround) {
					setFrame(0x18 | groupFlags);
					subState++;
					return;
				}
				break;
			case 2:
			case 3:
			case 4:
				subState++;
				return;
			case 5:
				if (hp <= 0) {
					setState(44, 0, 0x19 | groupFlags);
					return;
				}
				setFrame(0x19 | groupFlags);
				velX = 0;
				subState++;
				return;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				subState++;
				return;
			case 11:
				setState(12, 0, 6 | groupFlags);
				setFlag(4);
				break;
			default:
				break;
		}
	}

	/**
	 * Positive velY moves down, so this sets a downward speed of 12288.
	 */
	public final void bounceUp() {
		velY = 12288;
	}

	/**
	 * State 41 follows the same count as tickStance but without the downward push. Frame 6 is
	 * shown at subState 9, and the player idles at subState 12.
	 */
	public final void tickAir() {
		switch (subState) {
			case 0:
				if (velY >= 0) {
					setFrame(0x17 | groupFlags);
					subState++;
					return;
				}
				break;
			case 1:
				if (onGround) {
					setFrame(0x18 | groupFlags);
					subState++;
					return;
				}
				break;
			case 2:
			case 3:
			case 4:
				subState++;
				return;
			case 5:
				if (hp > 0) {
					setFrame(0x19 | groupFlags);
					velX = 0;
					subState++;
					return;
				}
				setState(44, 0, 0x19 | groupFlags);
				return;
			case 6:
			case 7:
			case 8:
				subState++;
				return;
			case 9:
				setFrame(6 | groupFlags);
				subState++;
				return;
			case 10:
			case 11:
				subState++;
				return;
			case 12:
				setState(0, 0, 0 | groupFlags);
				setFlag(4);
				break;
			default:
				break;
		}
	}

	/**
	 * Tests two points one tile left and one tile right of xPos, half a tile below the feet,
	 * against the boxes of active kind 10 and 14 entities. While either point is inside one,
	 * checkLedgeEdge does nothing.
	 */
	public final boolean isOnPlatform() {
		int probeY = yPos + (tileMap.tileHeight / 2 << 10);
		int rightX = xPos + (tileMap.tileWidth << 10);
		int leftX = xPos - (tileMap.tileWidth << 10);
		for (int n = 0; n < Engine.activeCount; n++) {
			Sprite other = Engine.activeEntities[n];
			if (other.isActive && other != this && (other.kind == 14 || other.kind == 10)) {
				int bottom = other.yPos + (other.hitBottom << 10);
				int top = other.yPos + (other.hitTop << 10);
				int left = other.xPos + (other.hitLeft << 10);
				int right = other.xPos + (other.hitRight << 10);
				if (pointInBox(rightX, probeY, bottom, top, left, right) || pointInBox(leftX, probeY, bottom, top, left, right)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Edges are inclusive; note the argument order bottom, top, left, right.
	 */
	public final boolean pointInBox(int x, int y, int bottom, int top, int left, int right) {
		if (y <= bottom && y >= top && x >= left && x <= right) {
			return true;
		}
		return false;
	}

	/**
	 * States 42 and 43 share this: frames 26 and 28 are the grip, and 27 and 29 the release.
	 * Pressing every tick gains a net 12 per tick and reaches 85 on the eighth press (84 + 16,
	 * capped). That releases grabbed[0] into subState 2 on its frame plus 7 and plays release
	 * frame 27 in state 42 or 29 in state 43.
	 */
	public final void handleArmGrip() {
		switch (frameIndex) {
			case 26:
			case 28:
				// Each press fills the swing gauge; it drains by 4 every tick
				if (canvas.keyCode == 16) {
					canvas.resetKeyState();
					swingWidth += 16;
					if (swingWidth >= 85) {
						swingWidth = 85;
					}
					if (swingWidth == 85) {
						if (state == 42) {
							setFrame(0x1b | groupFlags);
						} else {
							setFrame(0x1d | groupFlags);
						}
						loops = false;
						grabbed[0].subState = 2;
						grabbed[0].setFrame(grabbed[0].frameInfo + 7);
						grabbed[0].loops = false;
						grabbed[0] = null;
					}
				}
				swingWidth -= 4;
				if (swingWidth < 0) {
					swingWidth = 0;
					return;
				}
				break;
			case 27:
			case 29:
				if (isFrameEnded()) {
					if (state == 42) {
						setState(0, 0, 0 | groupFlags);
					} else {
						setState(8, 0, 0xb | groupFlags);
						velX = 0;
						velY = 0;
					}
					loops = true;
					setFlag(1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Records the height at which the player left the ground or turned, and clears turning.
	 */
	public final void markAirborne() {
		lastTurnY = yPos;
		airbornePending = true;
		turning = false;
	}

	/**
	 * Applies only outside cooldown. Kind 2 costs 5 (variant 0) or 8; kinds 4, 7, 8, 35 and 36
	 * cost 3; kinds 11 and 13 cost 4; others cost nothing. hp is clamped at 0 but the state is not
	 * changed here.
	 */
	public final void takeDamage(int kind, int variant) {
		if (!isCooldownReady()) {
			return;
		}
		switch (kind) {
			case 2:
				if (variant == 0) {
					hp -= 5;
					break;
				}
				hp -= 8;
				break;
			case 4:
				hp -= 3;
				break;
			case 7:
			case 8:
				hp -= 3;
				break;
			case 11:
			case 13:
				hp -= 4;
				break;
			case 35:
			case 36:
				hp -= 3;
				break;
			default:
				break;
		}
		if (hp < 0) {
			hp = 0;
		}
	}

	/**
	 * State 44. In subState 0, while fall frame 11 shows, flashTimer is held at 10 (switching to
	 * frame 25 on ground). On any other frame, flashTimer reaching 0 starts the overlay and sound.
	 * subStates 1 to 5 count down to 0 and then recover into a crouch.
	 */
	public final void tickDying() {
		switch (subState) {
			case 0:
				if (frameIndex == 11) {
					if (onGround) {
						setFrame(0x19 | groupFlags);
					}
					flashTimer = 10;
					return;
				}
				// flashTimer reaching 0 ends the game: sound off, all stopped, screen 5.
				if (flashTimer == 0) {
					stage.startOverlayAction(0);
					GameMIDlet.stopSound();
					GameMIDlet.playSound(5, 1, 0);
					return;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				subState--;
				if (subState == 0) {
					setState(12, 1, 6 | groupFlags);
				}
				break;
			default:
				break;
		}
	}

	// Falling below the bottom of the map
	public final void checkFellOffMap() {
		// Fires once the top of the box is below the map's pixel height. Excluding state 44 keeps
		// the dying state from being re-entered on every tick.
		if (yPos + (hitTop << 10) > tileMap.pixelHeight() << 10 && state != 44) {
			setState(44, 0, 25);
		}
	}

	/**
	 * Only slot 0 changes. The other overloads clear the slots they do not fill.
	 */
	public final void setGrabbed(Sprite first) {
		grabbed[0] = first;
	}

	public final void setGrabbed(Sprite first, Sprite second) {
		grabbed[0] = first;
		grabbed[1] = second;
		grabbed[2] = null;
		grabbed[3] = null;
	}

	public final void setGrabbed(Sprite first, Sprite second, Sprite third) {
		grabbed[0] = first;
		grabbed[1] = second;
		grabbed[2] = third;
		grabbed[3] = null;
	}

	public final void setGrabbed(Sprite first, Sprite second, Sprite third, Sprite fourth) {
		grabbed[0] = first;
		grabbed[1] = second;
		grabbed[2] = third;
		grabbed[3] = fourth;
	}

	/**
	 * Empties all four bonus slots after tickRebound has moved them into grabbed.
	 */
	public final void clearChildren() {
		for (int i = 0; i < children.length; i++) {
			children[i] = null;
		}
	}

	/**
	 * Shifts by the frame's end offset, mirrored in x when facing left. In states 47 and 49 it
	 * also ends the scene with zero velocity: a nonzero vertical offset drops into a fall and no
	 * offset idles, facing by exitFacing.
	 */
	public final void applyOffset(int index) {
		animData.findOffset(index, offsetBuf);
		if (!facingLeft) {
			xPos += offsetBuf[0] << 10;
		} else {
			xPos -= offsetBuf[0] << 10;
		}
		yPos += offsetBuf[1] << 10;
		if (state == 47 || state == 49) {
			if (offsetBuf[1] != 0) {
				if (exitFacing == 0) {
					setState(8, 0, -2147483637);
				} else {
					setState(8, 0, 11);
				}
				velX = 0;
				velY = 0;
				return;
			}
			if (exitFacing == 0) {
				setState(0, 0, Integer.MIN_VALUE);
			} else {
				setState(0, 0, 0);
			}
			velX = 0;
			velY = 0;
		}
	}

	/**
	 * State 45. At hp 0 or below the player is knocked off into state 41. Frame 43 is the hold:
	 * key 8 drops, key 16 plays one-shot frame 44, which returns to 43, and keys 64 and 128 jump
	 * only when facing left and right respectively. Frame 64, set by onCollide with subState 0,
	 * lasts six ticks before returning to 43.
	 */
	public final void tickRide() {
		if (hp <= 0) {
			setState(41, 0, 0x16 | groupFlags);
			setFlag(1);
			clearFlag(4);
			return;
		}
		switch (frameIndex) {
			case 43: {
				setFlag(4);
				switch (canvas.keyCode) {
					case 8:
						setState(8, 0, 0xb | groupFlags);
						velX = 0;
						velY = 0;
						setFlag(1);
						break;
					case 16:
						setFrame(0x2c | groupFlags);
						loops = false;
						break;
					case 64:
						if (facingLeft) {
							setState(8, 0, -2147483639);
							setFlag(1);
						}
						break;
					case 128:
						if (!facingLeft) {
							setState(8, 0, 9);
							setFlag(1);
						}
						break;
					default:
						break;
				}
				return;
			}
			case 44:
				clearFlag(4);
				if (isFrameEnded()) {
					setFrame(0x2b | groupFlags);
					loops = true;
					return;
				}
				break;
			case 64:
				clearFlag(4);
				subState++;
				if (subState > 5) {
					setFrame(0x2b | groupFlags);
					loops = true;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * State 46 runs a scripted scene in subStates. 0 loads stage table stageIndex and starts the
	 * engine transition. 1 reads the anchor, bonus and facing if the effect is done, and otherwise
	 * undoes everything with restoreState and resets the scene members. 2 waits, 3 and 4 walk to
	 * the anchor offset, and 5 grabs the members and starts carry state 47.
	 */
	public final void tickStageTransition() {
		switch (subState) {
			case 0:
				Engine.script.loadStage(stageIndex, stageInfo);
				Engine.getInstance().beginTransition(1, 0);
				subState++;
				return;
			case 1: {
				if (Engine.getInstance().effectDone) {
					stage.stopEffect();
					exitFacing = stageInfo[14];
					int anchor = stageInfo[6];
					stageX = Engine.entities[anchor].xPos;
					stageY = Engine.entities[anchor].yPos;
					if (Engine.entityTypeData[anchor][13] != 0) {
						hasBonusLoad = true;
						nextStage = Engine.entityTypeData[anchor][14];
					} else {
						hasBonusLoad = false;
					}
					// The high bit of groupFlags is set when the player is at or right of the
					// anchor.
					if (xPos - stageX >= 0) {
						groupFlags = Integer.MIN_VALUE;
					} else {
						groupFlags = 0;
					}
					if (onGround) {
						setFrame(0x36 | groupFlags);
					} else if (yPos < stageY) {
						setFrame(0x37 | groupFlags);
					} else {
						setFrame(0x36 | groupFlags);
					}
					// A negative stageInfo[13] means no effect: wakeTimer is 0 and the wait
					// subState is skipped.
					if (stageInfo[13] >= 0) {
						Sprite effect = Engine.getInstance().spawnEntity(1, -1);
						effect.setFrame(stageInfo[13]);
						effect.loops = false;
						effect.xPos = xPos;
						if (frameIndex == 54) {
							effect.yPos = yPos - 32768;
						} else {
							effect.yPos = yPos - 24576;
						}
						wakeTimer = effect.frameLength;
						Engine.getInstance().state = 1;
						subState++;
						return;
					}
					wakeTimer = 0;
					subState += 2;
					return;
				}
				restoreState();
				setFlag(5);
				loops = true;
				int count = Engine.script.members[stageIndex].length;
				for (int n = 0; n < count; n++) {
					Engine.entities[Engine.script.members[stageIndex][n][0]].reset();
				}
				return;
			}
			case 2:
				// Post-decrement, so the check sees wakeTimer, …, 0, -1 and waits wakeTimer + 2
				// ticks; 3 gives 5.
				if (wakeTimer-- < 0) {
					Engine.getInstance().state = 0;
					subState++;
					return;
				}
				break;
			case 3: {
				if (frameIndex == 54) {
					setFrame(0x30 | groupFlags);
				} else {
					setFrame(0x31 | groupFlags);
				}
				if (groupFlags == 0) {
					// The target lies stageInfo[4] px from the anchor, on the side given by
					// groupFlags, and stageInfo[5] px below it.
					moveTargetX = stageX + (stageInfo[4] << 10);
				} else {
					moveTargetX = stageX - (stageInfo[4] << 10);
				}
				moveTargetY = stageY + (stageInfo[5] << 10);
				stepTowardTarget();
				subState++;
				return;
			}
			case 4:
				if (stepTowardTarget()) {
					subState++;
					return;
				}
				break;
			case 5: {
				// Points the view at stageInfo[2] and stageInfo[3] less 32 px each, in fixed
				// point.
				canvas.setTarget(stageInfo[2] - 32 << 10, stageInfo[3] - 32 << 10);
				int count;
				switch (count = Engine.script.members[stageIndex].length) {
					case 1:
						setGrabbed(Engine.entities[Engine.script.members[stageIndex][0][0]]);
						break;
					case 2:
						setGrabbed(Engine.entities[Engine.script.members[stageIndex][0][0]],
								Engine.entities[Engine.script.members[stageIndex][1][0]]);
						break;
					case 3:
						setGrabbed(Engine.entities[Engine.script.members[stageIndex][0][0]],
								Engine.entities[Engine.script.members[stageIndex][1][0]],
								Engine.entities[Engine.script.members[stageIndex][2][0]]);
						break;
					case 4:
						setGrabbed(Engine.entities[Engine.script.members[stageIndex][0][0]],
								Engine.entities[Engine.script.members[stageIndex][1][0]],
								Engine.entities[Engine.script.members[stageIndex][2][0]],
								Engine.entities[Engine.script.members[stageIndex][3][0]]);
						break;
					default:
						break;
				}
				// Each of the count members enters state 31 with its current frame.
				for (int n = 0; n < count; n++) {
					((Creature) grabbed[n]).setState(31, 0, grabbed[n].frameInfo);
				}
				setState(47, 0, stageInfo[1] | groupFlags);
				subState++;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * State 47 keeps polling the stage effect while it is busy. When the scene ends with no bonus,
	 * the end offset is applied (which also leaves 47 through applyOffset) and the transition
	 * ends. With a bonus it switches straight to state 48 without setState. The snapshot and a new
	 * transition happen only when the effect is not yet done.
	 */
	public final void tickBoost() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (stage.effectBusy && !stage.effectDone) {
			stage.checkEffect();
		}
		if (isFrameEnded()) {
			if (!hasBonusLoad) {
				loops = true;
				setFlag(5);
				applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
				canvas.resetScroll();
				stage.endTransition();
				return;
			}
			bonusIndex = nextStage;
			if (stage.effectDone) {
				state = 48;
				subState = 0;
				Engine.script.loadBonus(bonusIndex, stageInfo2);
				return;
			}
			saveState();
			state = 48;
			subState = 0;
			Engine.script.loadBonus(bonusIndex, stageInfo2);
			Engine.getInstance().beginTransition(1, 0);
			stage.endTransition();
		}
	}

	/**
	 * State 48 mirrors tickStageTransition with the bonus table stageInfo2 and the actors in
	 * children. A missed effect restores the snapshot, applies the end offset and resets the
	 * children.
	 */
	public final void tickRebound() {
		switch (subState) {
			case 0:
				if (Engine.getInstance().effectDone) {
					exitFacing = stageInfo2[13];
					stage.stopEffect();
					animData.findOffset(frameSet.offsetIndex(frameIndex, frameTick), offsetBuf);
					if (!facingLeft) {
						xPos += offsetBuf[0] << 10;
					} else {
						xPos -= offsetBuf[0] << 10;
					}
					yPos += offsetBuf[1] << 10;
					if (stageInfo2[2] == 0) {
						hasBonusLoad = false;
					} else {
						hasBonusLoad = true;
						nextStage = stageInfo2[2];
					}
					// Reads children[0], which notifyCompanion filled when it handled the bonus
					// cue.
					partnerX = children[0].xPos;
					partnerY = children[0].yPos;
					if (xPos - partnerX >= 0) {
						groupFlags = Integer.MIN_VALUE;
					} else {
						groupFlags = 0;
					}
					if (onGround) {
						setFrame(0x36 | groupFlags);
					} else if (yPos < partnerY) {
						setFrame(0x37 | groupFlags);
					} else {
						setFrame(0x36 | groupFlags);
					}
					if (stageInfo2[12] >= 0) {
						Sprite effect = Engine.getInstance().spawnEntity(1, -1);
						effect.setFrame(stageInfo2[12]);
						effect.loops = false;
						effect.xPos = xPos;
						if (frameIndex == 54) {
							effect.yPos = yPos - 32768;
						} else {
							effect.yPos = yPos - 24576;
						}
						wakeTimer = effect.frameLength;
						Engine.getInstance().state = 1;
						subState++;
						return;
					}
					wakeTimer = 0;
					subState += 2;
					return;
				}
				restoreState();
				setFlag(5);
				applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
				hasBonusLoad = false;
				loops = true;
				canvas.resetScroll();
				for (int i = 0; i < children.length; i++) {
					if (children[i] != null) {
						children[i].reset();
					}
				}
				return;
			case 1:
				if (wakeTimer-- < 0) {
					Engine.getInstance().state = 0;
					subState++;
					return;
				}
				break;
			case 2: {
				if (frameIndex == 54) {
					setFrame(0x30 | groupFlags);
				} else {
					setFrame(0x31 | groupFlags);
				}
				if (groupFlags == 0) {
					moveTargetX = children[0].xPos + (stageInfo2[4] << 10);
				} else {
					moveTargetX = children[0].xPos - (stageInfo2[4] << 10);
				}
				moveTargetY = children[0].yPos + (stageInfo2[5] << 10);
				stepTowardTarget();
				subState++;
				return;
			}
			case 3:
				if (stepTowardTarget()) {
					subState++;
					return;
				}
				break;
			case 4:
				// The children move into grabbed and enter state 33, then state 49 is entered.
				// setState skips the snapshot for 49, so the one from before the bonus remains.
				grabbed[0] = children[0];
				grabbed[1] = children[1];
				grabbed[2] = children[2];
				grabbed[3] = children[3];
				for (int i = 0; i < 4; i++) {
					if (grabbed[i] != null) {
						((Creature) grabbed[i]).setState(33, 0, grabbed[i].frameInfo);
					}
				}
				setState(49, 0, stageInfo2[1] | groupFlags);
				clearChildren();
				subState++;
				break;
			default:
				break;
		}
	}

	/**
	 * State 49 ends like tickBoost. It also loads the next bonus the same way when another is
	 * pending.
	 */
	public final void tickWait2() {
		notifyCompanion(frameIndex, frameTick, grabbed);
		if (stage.effectBusy && !stage.effectDone) {
			stage.checkEffect();
		}
		if (isFrameEnded()) {
			if (!hasBonusLoad) {
				loops = true;
				setFlag(5);
				applyOffset(frameSet.offsetIndex(frameIndex, frameTick));
				canvas.resetScroll();
				stage.endTransition();
				return;
			}
			if (stage.effectDone) {
				bonusIndex = nextStage;
				state = 48;
				subState = 0;
				Engine.script.loadBonus(bonusIndex, stageInfo2);
				return;
			}
			saveState();
			bonusIndex = nextStage;
			state = 48;
			subState = 0;
			Engine.script.loadBonus(bonusIndex, stageInfo2);
			stage.beginTransition(1, 0);
			stage.endTransition();
		}
	}

	// Moves toward the target in fixed steps; true once it is reached
	public final boolean stepTowardTarget() {
		// Moves 32 px per call in x and 64 px in y, clamped so it never overshoots: a 100 px gap
		// in x takes four calls (32, 64, 96, 100).
		if (moveTargetX - xPos >= 0) {
			xPos += 32768;
			if (xPos > moveTargetX) {
				xPos = moveTargetX;
			}
		} else {
			xPos -= 32768;
			if (xPos < moveTargetX) {
				xPos = moveTargetX;
			}
		}
		if (moveTargetY - yPos >= 0) {
			yPos += 65536;
			if (yPos > moveTargetY) {
				yPos = moveTargetY;
			}
		} else {
			yPos -= 65536;
			if (yPos < moveTargetY) {
				yPos = moveTargetY;
			}
		}
		if (xPos == moveTargetX && yPos == moveTargetY) {
			return true;
		}
		return false;
	}

	public final void tickEscape() {
		if (onGround) {
			setState(0, 0, 0 | groupFlags);
		}
	}

	/**
	 * Stores the aim and the per-tick steps that computeVelocity returns for speed argument 16384;
	 * tickCharge then moves by those steps.
	 */
	public final void setAimTarget(int aimX, int aimY) {
		this.aimX = aimX;
		this.aimY = aimY;
		int[] step = computeVelocity(xPos, yPos, aimX, aimY, 0, 16384);
		chargeStepX = step[0];
		chargeStepY = step[1];
	}

	/**
	 * State 51 continues until moveToward reports arrival, then enters entry state 38 and sends
	 * the partner to state 3.
	 */
	public final void tickCharge() {
		if (moveToward(aimX, aimY, chargeStepX, chargeStepY)) {
			setState(38, 0, 0xe | groupFlags);
			((Companion) partner).setState(3, 0, 2 | partner.groupFlags);
		}
	}

	public final void saveLastPosition() {
		fallStartY = yPos >> 10;
	}

	// Fall damage: 5 per started 16 px beyond a 176 px drop
	public final boolean checkFallDamage() {
		// A 200 px drop exceeds 176 by 24, which is one full 16 px step plus a remainder, so 2 × 5
		// = 10 hp is lost. Survivors crouch with velX 0; reaching 0 hp enters dying state 44.
		if (onGround) {
			int drop = (yPos >> 10) - fallStartY;
			if (drop > 176) {
				int excess = drop - 176;
				int penalty = excess / 16;
				if (excess % 16 != 0) {
					penalty++;
				}
				hp -= penalty * 5;
				if (hp <= 0) {
					setState(44, 0, 0x19 | groupFlags);
					hp = 0;
				} else {
					setState(12, 0, 6 | groupFlags);
					velX = 0;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same calculation without side effects, checked only on fall frame 11; landOn uses it so a
	 * fatal landing does not start the platform.
	 */
	public final boolean wouldFallKill() {
		if (frameIndex == 11) {
			int drop = (yPos >> 10) - fallStartY;
			int health = hp;
			if (drop > 176) {
				int excess = drop - 176;
				int penalty = excess / 16;
				if (excess % 16 != 0) {
					penalty++;
				}
				if (health - penalty * 5 <= 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Kinds 10 and 14: yPos goes 1 px above the obstacle's top, and an obstacle in subState 0 is
	 * started (subState 1, startTick, next frame) unless the landing is fatal or hp is gone. Kind
	 * 15 places the box bottom 1 px above the top and leaves velY as it is. prevVelY keeps the
	 * applied correction.
	 */
	public final void landOn(Sprite other) {
		switch (other.kind) {
			case 10:
			case 14:
				if (other.subState == 0 && !wouldFallKill() && hp > 0) {
					((Obstacle) other).startTick = canvas.animTick;
					other.subState = 1;
					other.setFrame(other.frameIndex + 1);
				}
				prevVelY = other.yPos + (other.hitTop << 10) - yPos - 1024;
				yPos += prevVelY;
				velY = 0;
				accelY = 0;
				onGround = true;
				hangingOnPlatform = true;
				return;
			case 15:
				prevVelY = other.yPos + (other.hitTop << 10) - (yPos + (hitBottom << 10)) - 1024;
				yPos += prevVelY;
				accelY = 0;
				hangingOnBar = true;
				onGround = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Kinds 10, 14 and 15 put the box top 2 px below the obstacle's bottom, stop vertical motion
	 * and cancel any remaining vertical steps.
	 */
	public final void hitHead(Sprite other) {
		switch (other.kind) {
			case 10:
			case 14:
				prevVelY = other.yPos + (other.hitBottom << 10) - (yPos + (hitTop << 10)) + 2048;
				yPos += prevVelY;
				velY = 0;
				onGround = false;
				yStepsLeft = 0;
				return;
			case 15:
				prevVelY = other.yPos + (other.hitBottom << 10) - (yPos + (hitTop << 10)) + 2048;
				yPos += prevVelY;
				velY = 0;
				onGround = false;
				yStepsLeft = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Side contact for kinds 10, 14 and 15 normally puts the right edge 1 px left of the obstacle
	 * and stops. On leap frame 12 against an obstacle on frame 3 or later (later than 3 for kind
	 * 15) whose vertical span contains the box, the player hangs instead: state 15 subState 1,
	 * which handleGrab rides along with, and a kind 10 or 14 obstacle in subState 0 is started.
	 */
	public final void pushOutLeft(Sprite other) {
		switch (other.kind) {
			case 10:
			case 14:
				if (other.frameIndex >= 3 && frameIndex == 12) {
					int top = yPos + (hitTop << 10);
					int bottom = yPos + (hitBottom << 10);
					int otherTop = other.yPos + (other.hitTop << 10);
					int otherBottom = other.yPos + (other.hitBottom << 10);
					if (top >= otherTop && bottom <= otherBottom) {
						xPos = other.xPos + (other.hitLeft << 10) - 1024;
						setState(15, 1, -2147483635);
						if (other.subState == 0) {
							other.subState = 1;
							((Obstacle) other).startTick = canvas.animTick;
							other.setFrame(other.frameIndex + 1);
							return;
						}
						break;
					}
					xPos = other.xPos + (other.hitLeft << 10) - 1024 - (hitRight << 10);
					velX = 0;
					pushing = false;
					return;
				}
				xPos = other.xPos + (other.hitLeft << 10) - 1024 - (hitRight << 10);
				velX = 0;
				pushing = false;
				return;
			case 15:
				xPos = other.xPos + (other.hitLeft << 10) - 1024 - (hitRight << 10);
				velX = 0;
				pushing = false;
				if (other.frameIndex > 3 && frameIndex == 12) {
					int top = yPos + (hitTop << 10);
					int bottom = yPos + (hitBottom << 10);
					int otherTop = other.yPos + (other.hitTop << 10);
					int otherBottom = other.yPos + (other.hitBottom << 10);
					if (top >= otherTop && bottom <= otherBottom) {
						xPos = other.xPos + (other.hitLeft << 10) - 1024;
						setState(15, 1, -2147483635);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Mirror of pushOutLeft: the left edge goes 1 px right of the obstacle, and a hang uses frame
	 * 13.
	 */
	public final void pushOutRight(Sprite other) {
		switch (other.kind) {
			case 10:
			case 14:
				if (other.frameIndex >= 3 && frameIndex == 12) {
					int top = yPos + (hitTop << 10);
					int bottom = yPos + (hitBottom << 10);
					int otherTop = other.yPos + (other.hitTop << 10);
					int otherBottom = other.yPos + (other.hitBottom << 10);
					if (top >= otherTop && bottom <= otherBottom) {
						xPos = other.xPos + (other.hitRight << 10) + 1024;
						setState(15, 1, 13);
						if (other.subState == 0) {
							other.subState = 1;
							((Obstacle) other).startTick = canvas.animTick;
							other.setFrame(other.frameIndex + 1);
							return;
						}
						break;
					}
					xPos = other.xPos + (other.hitRight << 10) + 1024 - (hitLeft << 10);
					velX = 0;
					pushing = false;
					return;
				}
				xPos = other.xPos + (other.hitRight << 10) + 1024 - (hitLeft << 10);
				velX = 0;
				pushing = false;
				return;
			case 15:
				xPos = other.xPos + (other.hitRight << 10) + 1024 - (hitLeft << 10);
				velX = 0;
				pushing = false;
				if (other.frameIndex > 3 && frameIndex == 12) {
					int top = yPos + (hitTop << 10);
					int bottom = yPos + (hitBottom << 10);
					int otherTop = other.yPos + (other.hitTop << 10);
					int otherBottom = other.yPos + (other.hitBottom << 10);
					if (top >= otherTop && bottom <= otherBottom) {
						xPos = other.xPos + (other.hitRight << 10) + 1024;
						setState(15, 1, 13);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs when a hang flag is set but the ground is lost, outside states 8 and 38 and with
	 * nothing in slot 0. States 41, 10, 5 and 11 keep their state; all others fall. In every case
	 * both flags and both velocities are cleared.
	 */
	public final void clearHangFlags() {
		if ((hangingOnPlatform || hangingOnBar) && !onGround && state != 8 && state != 38 && grabbed[0] == null) {
			if (state != 41 && state != 10 && state != 5 && state != 11) {
				setState(8, 0, 0xb | groupFlags);
			}
			if (hangingOnPlatform) {
				hangingOnPlatform = false;
			}
			if (hangingOnBar) {
				hangingOnBar = false;
			}
			velX = 0;
			velY = 0;
		}
	}

	/**
	 * The entry launch of state 8 is zeroed so the player drops straight down.
	 */
	public final void startFalling() {
		setState(8, 0, 0xb | groupFlags);
		velX = 0;
		velY = 0;
	}

	// Dies and restores the given position when stuck inside a solid tile
	public final boolean stepBoxes(int restoreX, int restoreY) {
		// Tests the four box corners, the bottom row one pixel above the feet row, so standing on
		// a tile does not count as being stuck.
		int left = (xPos >> 10) + hitLeft;
		int right = (xPos >> 10) + hitRight;
		int top = (yPos >> 10) + hitTop;
		int bottom = (yPos >> 10) + hitBottom - 1;
		if (tileMap.tileAt(left, top) != 1 && tileMap.tileAt(right, top) != 1 && tileMap.tileAt(left, bottom) != 1
				&& tileMap.tileAt(right, bottom) != 1) {
			return false;
		}
		setState(44, 0, 0x19 | groupFlags);
		xPos = restoreX;
		yPos = restoreY;
		return true;
	}

	/**
	 * State 53. Grounded and pushing: velX is zeroed and the frame drives it. Frame 0 spawns one
	 * marker and key 16 plays one-shot frame 39; frames 39 and 40 return to 0 when done; frames 4
	 * and 11 reset to 0 and re-arm the marker. Otherwise a grounded player moves on frame 4 at
	 * velX 8192, and an airborne one falls on frame 11 with velX 0.
	 */
	public final void tickReturn() {
		if (onGround && pushing) {
			velX = 0;
			int key = canvas.keyCode;
			switch (frameIndex) {
				case 0:
					if (!bombUsed) {
						spawnMarker();
						bombUsed = true;
					}
					if (key == 16) {
						setFrame(0x27 | groupFlags);
						loops = false;
					}
					break;
				case 4:
				case 11:
					setFrame(0 | groupFlags);
					bombUsed = false;
					break;
				case 39:
				case 40:
					if (isFrameEnded()) {
						setFrame(0 | groupFlags);
						loops = true;
					}
					break;
				default:
					break;
			}
			return;
		}
		if (onGround && frameIndex != 4) {
			velX = 8192;
			setFrame(4);
			return;
		}
		if (!onGround && frameIndex != 11) {
			setFrame(0xb | groupFlags);
			velX = 0;
		}
	}

	/**
	 * In state 52, pressing Hint.requiredKey marks the hint as done.
	 */
	public final void tickLanding() {
		if (!Hint.done && canvas.keyCode == Hint.requiredKey) {
			Hint.done = true;
		}
	}

	/**
	 * Stage 8 only. Frame 0 without holdStill restarts run frame 4 at velX 8192. Energy at 0 or
	 * below shows overlay 0, resets the game state and plays sound 5, and it repeats this on every
	 * tick until the state changes elsewhere.
	 */
	protected final void tickAutoRun() {
		if (canvas.stageIndex != 8) {
			return;
		}
		if (frameIndex == 0 && !holdStill) {
			setFrame(4);
			velX = 8192;
			velY = 0;
		}
		if (energy <= 0) {
			stage.startOverlayAction(0);
			canvas.resetGameState();
			GameMIDlet.stopSound();
			GameMIDlet.playSound(5, 1, 0);
		}
	}

	/**
	 * Spawns a kind 33 entity on frame 15, 100 px (102400) above the player; removeAlly finds it
	 * by this exact position.
	 */
	public final void spawnMarker() {
		int x = xPos;
		int y = yPos - 102400;
		Sprite marker;
		if ((marker = stage.spawnEntity(33, -1)) != null) {
			marker.setFrame(15);
			marker.loops = true;
			marker.xPos = x;
			marker.yPos = y;
		}
	}

	/**
	 * Removes every active kind 33 entity at exactly the spawn point, so it matches only while the
	 * player has not moved since the marker was spawned.
	 */
	public final void removeAlly() {
		int x = xPos;
		int y = yPos - 102400;
		for (int i = 0; i < Engine.entityGroups[33].length; i++) {
			if (Engine.entityGroups[33][i].isActive && Engine.entityGroups[33][i].xPos == x && Engine.entityGroups[33][i].yPos == y) {
				Engine.entityGroups[33][i].remove();
			}
		}
	}

	/**
	 * Returns true only for kinds 2 and 3, which are always stored in grabbed slot 0 first.
	 */
	public final boolean collidesWith(Sprite other) {
		switch (other.kind) {
			case 2:
			case 3:
				setGrabbed(other);
				// Lifts when the previous y is above the creature's top, measured with the
				// player's own hitTop; otherwise pushes.
				if (previousY < other.yPos + (hitTop << 10)) {
					startLift();
				} else {
					pushLeft();
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Same as collidesWith, but the non-lift case pushes with pushRight.
	 */
	public final boolean blocksEntity(Sprite other) {
		switch (other.kind) {
			case 2:
			case 3:
				setGrabbed(other);
				if (previousY < other.yPos + (hitTop << 10)) {
					startLift();
				} else {
					pushRight();
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only lifts. A kind 2 or 3 creature that is not lifted is still left in grabbed[0], and false
	 * is returned.
	 */
	public final boolean pushesEntity(Sprite other) {
		switch (other.kind) {
			case 2:
			case 3:
				setGrabbed(other);
				if (previousY < other.yPos + (hitTop << 10)) {
					startLift();
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}
}

/*
 * Drives an entity that either patrols, stands still or waits, then carries the player. load picks
 * the starting state from type-data byte 7, and think dispatches each frame on state. Patrol runs
 * between homeX and limitX until the player's box is touched. The carry state then pins the player
 * at a fixed offset while flying through waypoint pairs read from type-data bytes 8 to 13. After a
 * delay it switches to state 4 and flies off up and away. The static Player.partner is set to this
 * companion when the player is taken and cleared once it flies off.
 */
package game;

/**
 * States: 0 stop, 1 patrol, 3 carrying, 4 defeated, 5 waiting to be caught.
 * subState holds the step within a state.
 */
public final class Companion extends TileMover {
	/**
	 * Pixel offset of the carried player; it is shifted by 10 to fixed point and the x part is
	 * mirrored when facing left.
	 */
	public static int offsetX = -26;
	public static int offsetY = 52;

	/**
	 * Offset used instead while the player shows frame 6.
	 */
	public static int altOffsetX = -3;
	public static int altOffsetY = -16;
	
	/**
	 * Index of the next waypoint pair; setState(3) resets it to 0.
	 */
	public int stepIndex = 0;
	/**
	 * Ticks of canvas.animTick between the last arrival and the switch to state 4.
	 */
	public int retreatDelay = 30;
	public int arrivalTime;
	public int targetX;
	public int targetY;
	/**
	 * Vertical speed of the last leg; a nonzero value makes arrival switch the player to frame 15.
	 */
	public int savedVelY;
	/**
	 * Patrol end points in fixed point, set when patrol subState 0 runs.
	 */
	public int homeX;
	public int limitX;
	public int waitStartTime;
	public int waitDuration = 20;

	public Companion(int index, SpriteData data) {
		super(index, data);
	}

	/**
	 * Flags are set to 31 with flag 4 cleared. A positive byte 7 (also the patrol length) starts
	 * patrol, and zero picks stop or wait by the loaded frameIndex. A negative value sets no state
	 * here.
	 */
	protected final boolean load(byte[] data) {
		super.load(data);

		statusFlags = 31;
		clearFlag(4);

		byte d = Engine.entityTypeData[slot][7];
		if (d > 0) {
			setState(1, 0, 1 | groupFlags);
		} else if (d == 0) {
			if (frameIndex == 0) {
				setState(0, 0, 0 | groupFlags);
			} else {
				setState(5, 0, 5 | groupFlags);
			}
		}

		return true;
	}

	public final void think() {
		switch (state) {
		case 0: // Stop
			break;
		case 1: // Patrol
			updatePatrol();
			break;
		case 2:
			break;
		case 3: // Attack
			updateAttack();
			break;
		case 4: // Defeated
			updateDefeat();
			break;
		case 5: // Waiting pickup
			updateCatch();
			break;
		}
	}

	public final int getMass() {
		return 25;
	}

	/**
	 * Sets state, subState and frame, then resets motion for the new state. Flag 1 is set for
	 * states 1 to 3, cleared for 0 and 5, and state 4 clears flags 31.
	 */
	public final void setState(int state, int index, int frame) {
		this.state = state;
		subState = index;
		setFrame(frame);

		/* Reset parameters */
		switch (state) {
		case 0:
			velX = 0;
			accelX = 0;
			velY = 0;
			accelY = 0;
			clearFlag(1);
			break;
		case 1:
			setFlag(1);
			break;
		case 2:
			velX = 0;
			velY = -8192; // 1024 << 3
			setFlag(1);
			break;
		case 3:
			stepIndex = 0;
			velX = 8192; // 1024 << 3
			velY = -8192; // 1024 << 3
			setFlag(1);
			break;
		case 4:
			clearFlag(31);
			break;
		case 5:
			clearFlag(1);
			break;
		}
	}

	public final void updateAttack() {
		Sprite player = stage.scene;

		// The player is pinned at an offset each frame, mirrored when facing left. Frame 6
		// uses the alternative offset.
		if (player.frameIndex != 6) {
			// The offset is applied from the companion's position every frame, so the player
			// follows it exactly.
			if (facingLeft) {
				player.xPos = xPos - (offsetX << 10);
			} else {
				player.xPos = xPos + (offsetX << 10);
			}
			player.yPos = yPos + (offsetY << 10);
		} else {
			if (facingLeft) {
				player.xPos = xPos - (altOffsetX << 10);
			} else {
				player.xPos = xPos + (altOffsetX << 10);
			}
			player.yPos = yPos + (altOffsetY << 10);
		}

		// The player's velocity is overwritten too, so its own physics cannot drift it off the
		// pinned point.
		player.velX = velX;
		player.velY = 8192;
		switch (subState) {
		case 0:
			// Waypoint bytes are in tiles; with byte 3 and tileWidth 16 this gives 3*16=48,
			// doubled to 96 px, then 98304 in fixed point.
			targetX = Engine.entityTypeData[slot][8 + (stepIndex << 1)] * tileMap.tileWidth;
			targetX <<= 1;
			targetX <<= 10;
			int dx = xPos - targetX;
			targetY = Engine.entityTypeData[slot][9 + (stepIndex << 1)] * tileMap.tileHeight;
			targetY <<= 1;
			targetY <<= 10;
			int dy = yPos - targetY;
			int px = Math.abs(dx) >> 10;
			int py = Math.abs(dy) >> 10;
			// Horizontal speed is 16 px per frame toward the target, and the high bit of the frame
			// mirrors it for leftward travel.
			if (dx > 0) {
				velX = -(1024 << 4);
				setFrame(frameIndex | 0x80000000);
			} else {
				velX = (1024 << 4);
				setFrame(frameIndex);
			}
			// Vertical speed is scaled by py/px (px at least 1) for a straight path. Both speeds are
			// then halved until the vertical one fits 16 pixels.
			if (dy > 0) {
				// Example: px 10, py 40 gives velY 65536, and halving twice leaves velX 4096 and
				// velY 16384.
				velY = -(1024 << 4) * py / Math.max(px, 1);
				setFrame(2 | groupFlags);
			} else {
				velY = (1024 << 4) * py / Math.max(px, 1);
				setFrame(3 | groupFlags);
			}
			while (Math.abs(velY) > (1024 << 4)) {
				velX >>= 1;
				velY >>= 1;
			}
			savedVelY = velY;

			// stepIndex advances now, so subState 1 tests whether a following pair exists.
			subState++;
			stepIndex++;

			// The player enters state 38 with frame 14, mirrored by the sign bit when moving left.
			if (velX > 0) {
				((Player) player).setState(38, 0, 14);
			} else {
				((Player) player).setState(38, 0, Integer.MIN_VALUE | 14);
			}
			break;
		case 1:
			// Arrival is judged only by passing targetX; targetY is not checked.
			if ((velX > 0 && xPos >= targetX) || (velX < 0 && xPos <= targetX)) {
				int f = 8 + (stepIndex << 1);
				velX = 0;
				velY = 0;
				// Index 14 ends the route after three pairs, and a zero x byte ends it early.
				// Otherwise subState drops back to 0 to plan the next leg.
				if (f >= 14 || Engine.entityTypeData[slot][f] == 0) {
					subState++;
					arrivalTime = canvas.animTick;
					if (savedVelY != 0) {
						((Player) player).setFrame(0xf | player.groupFlags);
					}
					// loops false lets frame 4 play once before subState 2 restores looping frame
					// 2.
					player.subState = 1;
					setFrame(4 | groupFlags);
					loops = false;
				} else {
					subState--;
				}
			}
			break;
		case 2:
			if (frameIndex == 4) {
				if (isFrameEnded()) {
					setFrame(2 | groupFlags);
					loops = true;
				}
			}
			// After retreatDelay ticks since arrival the companion switches to state 4.
			if (canvas.animTick - arrivalTime > retreatDelay) {
				setState(4, 0, 1 | groupFlags);
			}
			break;
		}
	}

	/**
	 * On the first call it sets an outward and upward velocity, puts the player in state 8 and
	 * stops it. Later calls also move xPos 16 px and yPos 8 px directly each frame. Every call
	 * drops the partner link if it points here.
	 */
	public final void updateDefeat() {
		Sprite player = stage.scene;
		if (subState == 0) {
			if (facingLeft) {
				velX = -(1024 << 4);
			} else {
				velX = (1024 << 4);
			}
			velY = -(1024 << 3);
			((Player) player).setState(8, 0, 11 | player.groupFlags);
			player.velX = 0;
			player.velY = 0;
			subState++;
		} else {
			if (facingLeft) {
				xPos -= (1024 << 4);
			} else {
				xPos += (1024 << 4);
			}
			yPos -= (1024 << 3);
		}
		if (Player.partner == this) {
			Player.partner = null;
		}
	}

	/**
	 * SubStates: 0 sets up, 1 goes out, 2 waits, 3 returns, 4 waits. limitX lies byte 7 times
	 * tileHeight times 2 px away; byte 2 with tileHeight 16 gives 64 px.
	 */
	public final void updatePatrol() {
		switch (subState) {
		case 0:
			/* Initialize patrol direction based on facing */
			homeX = xPos;
			if (!facingLeft) {
				velX = 1024 << 4;
				velY = 0;
				limitX = homeX + ((Engine.entityTypeData[slot][7] * tileMap.tileHeight) << 11);
				subState = 1;
				setFrame(1);
			} else {
				velX = -(1024 << 4);
				velY = 0;
				limitX = homeX - ((Engine.entityTypeData[slot][7] * tileMap.tileHeight) << 11);
				subState = 1;
				setFrame(Integer.MIN_VALUE | 1);
			}
			break;
		// The test is exact equality, so the turn happens only when movement lands exactly on
		// limitX.
		case 1:
			/* Hold on until it moves towards limit point */
			if (xPos == limitX) {
				velX = 0;
				velY = 0;
				subState = 2;
				waitStartTime = canvas.animTick;
			}
			break;
		case 2:
			// Waits waitDuration ticks, then heads back toward homeX on the side opposite limitX.
			if (canvas.animTick - waitStartTime > waitDuration) {
				if (limitX - homeX > 0) {
					velX = -(1024 << 4);
					velY = 0;
					setFrame(Integer.MIN_VALUE | 1);
					subState = 3;
				} else {
					velX = 1024 << 4;
					velY = 0;
					subState = 3;
					setFrame(1);
				}
			}
			break;
		case 3:
			if (xPos == homeX) {
				velX = 0;
				velY = 0;
				subState = 4;
				waitStartTime = canvas.animTick;
			}
			break;
		case 4:
			if (canvas.animTick - waitStartTime > waitDuration) {
				if (homeX - limitX > 0) {
					velX = -(1024 << 4);
					velY = 0;
					setFrame(Integer.MIN_VALUE | 1);
					subState = 1;
				} else {
					velX = 1024 << 4;
					velY = 0;
					subState = 1;
					setFrame(1);
				}
			}
			break;
		}

		Player player = (Player) stage.scene;
		// Contact is tested in every subState; a hit puts the player in state 38 and starts
		// carrying.
		if (collidesWithBox(player, 1)) {
			player.setState(38, 0, 0xe | groupFlags);
			Player.partner = this;
			setState(3, 0, 2 | groupFlags);
		}
	}

	/**
	 * Catch box in pixels is 40 either side of x and 56 above to 24 below y. On overlap the player
	 * enters state 51 aiming at the carry offset, and the companion moves to state 6.
	 */
	public final void updateCatch() {
		Player player = (Player) stage.scene;
		int left = (xPos >> 10) - 40;
		int right = (xPos >> 10) + 40;
		if (player.overlapsRect(left, (yPos >> 10) - 56, right, (yPos >> 10) + 24)) {
			Player.partner = this;
			player.setState(51, 0, player.frameInfo);
			if (facingLeft) {
				player.setAimTarget(xPos - (offsetX << 10), yPos + (offsetY << 10));
			} else {
				player.setAimTarget(xPos + (offsetX << 10), yPos + (offsetY << 10));
			}
			setState(6, 0, frameInfo);
		}
	}
}

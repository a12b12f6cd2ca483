/*
 * Runs a side-scrolling character forward at a minimum speed over terrain built from surface tiles
 * 2, 3 and 4. It sorts the ground under it into five slope states: 0 flat, 1 gentle up, 2 steep
 * up, 3 gentle down, 4 steep down. update integrates velocity, then updateMovement finds the
 * surface, measures the slope once per stretch of slope and snaps y onto the slope line before
 * setting per-state accelerations. think turns key input into pose changes or one-tile slides.
 * Frames 0 to 4 are running poses, 5 to 9 the matching landing poses, 10 a crash and 11 the fall
 * after it. Landing in a pose whose rank differs from the ground costs health, and a wall while
 * airborne or zero health leads to frame 10.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TerrainWalker extends DrawableEntity {
	/**
	 * Indexed by the current pose frame, these give the frame one stateRank step up or down,
	 * stopping at frame 2 and frame 4.
	 */
	private static final int[] upTransition = { 1, 2, 2, 0, 3 };
	private static final int[] downTransition = { 3, 0, 1, 4, 4 };

	/**
	 * Rank of each pose from steep uphill (0) to steep downhill (4), used for pose stepping and
	 * landing damage.
	 */
	public static final int[] stateRank = { 2, 1, 0, 3, 4 };

	/**
	 * Pixel offsets of running dust per slope state; dustDy is the landing dust offset.
	 */
	private static final int[] jumpDx = { -11, -14, -10, -13, -11 };
	private static final int[] jumpDy = { 15, 25, 32, -14, -22 };

	private static final int[] dustDy = { 12, 16, 21, 11, 16 };

	/**
	 * Speeds are fixed point with 1024 per pixel.
	 */
	protected int baseSpeed;
	protected int gravity;
	protected int health;
	
	/**
	 * Frames spent airborne, reset on each grounded step.
	 */
	private int fallTimer;
	private int animTick;

	/**
	 * Two frames of grounded history, restored when the surface is found only in the lowest probe
	 * row.
	 */
	private boolean prevWasGrounded;
	private boolean wasGrounded;
	private boolean pendingLand; // Indicates whether waiting for landing anim to finish

	private int maxYX, minYX, maxY, minY; // Slope measurements
	private int subTileY; // The vertical offset within the tile
	private int probeIndex; // Row of the probe in which the surface was last found
	private int surfaceTile; // The tile index of the current surface
	private int cellRow; // The vertical index of last known on-tile position

	/**
	 * Slope classes of the last and current grounded step; these are separate from super.state,
	 * which load sets to -100.
	 */
	private int prevState, state;
	/**
	 * Pixels still to shift vertically, a quarter tile per think.
	 */
	private int slideSteps;
	/**
	 * checkSlope allows one measureSlope per slope stretch and is set again on flat ground or in
	 * the air.
	 */
	private boolean checkSlope, wallAhead;

	public int lastHealth;

	// Slope ratios (dy << 10 / dx) for angles 0..79
	private static final int[] slopeTable = { 0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255,
			274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717,
			743, 771, 800, 829, 859, 890, 922, 954, 988, 1024, 1060, 1098, 1137, 1177, 1220, 1264, 1310, 1358, 1409,
			1462, 1518, 1576, 1638, 1704, 1773, 1847, 1925, 2009, 2099, 2195, 2299, 2412, 2534, 2667, 2813, 2973,
			3151, 3349, 3571, 3821, 4107, 4435, 4817, 5268 };

	public TerrainWalker(int index, SpriteData data) {
		super(index, data);
	}

	protected final boolean load(byte[] data) {
		super.load(data);
		// If spawned on a surface tile, it starts grounded on that tile, keeping its pixel offset
		// inside the row (y 50 with tileHeight 16 gives 2).
		int[] tile = new int[] { 0 };
		if (probeTile(xPos >> 10, yPos >> 10, tile)) {
			surfaceTile = tile[0];
			onGround = true;
			wasGrounded = true;
			pendingLand = false;
			checkSlope = true;
			animTick = 0;
			subTileY = (yPos >> 10) % tileMap.tileHeight;
		}
		baseSpeed = 8192; // 8
		gravity = 3072; // 3
		velX = baseSpeed;
		health = 20;
		lastHealth = 20;
		super.state = -100;
		isVisible = true;
		return true;
	}

	protected final void draw(Graphics g, int x, int y, int width, int dx, int dy, int maxW) {
		if (lastHealth != health) {
			if (stage.flashTimer <= 0) {
				stage.flashTimer = 10;
			}
		}
		
		// The bar stays at the given width at full health and is otherwise 5 px per point, so
		// health 8 draws 40 px.
		width = (health == 20) ? width : 5 * health;
		if (width > 0) {
			// A health change starts a 10-draw flash; even counts draw a solid white strip, the
			// rest a four-colour bar.
			if (stage.flashTimer > 0 && stage.flashTimer % 2 == 0) {
				g.setColor(255, 255, 255);
				g.fillRect(x, y, width, 3);
			} else {
				g.setColor(255, 248, 89);
				g.drawLine(x, y, x + width, y);
				g.setColor(255, 255, 244);
				g.drawLine(x, y + 1, x + width, y + 1);
				g.setColor(205, 120, 10);
				g.drawLine(x, y + 2, x + width, y + 2);
				g.setColor(84, 16, 21);
				g.drawLine(x, y + 3, x + width, y + 3);
			}
		}

		lastHealth = health;
		
		if (stage.flashTimer > 0) {
			stage.flashTimer--;
		}
	}

	public final void update() {
		advanceFrame();

		/* Force minimum velocity, except on the slower fall after a crash */
		if (velX < baseSpeed && frameIndex != 11) {
			velX = baseSpeed;
		}

		/* Define velocities */
		prevVelX = velX;
		// Displacement uses the velocity from before this frame's acceleration, so new
		// acceleration moves it only from the next frame. Each limit is applied only in the
		// direction the acceleration pushes.
		prevVelY = velY;
		velX = velX + accelX;

		maxVelX = 12288;
		if (accelX > 0 && velX > maxVelX) {
			velX = maxVelX;
		}
		if (accelX < 0 && velX < -maxVelX) {
			velX = -maxVelX;
		}

		velY = velY + accelY;

		maxVelY = 15360;
		if (accelY > 0 && velY > maxVelY) {
			velY = maxVelY;
		}
		if (accelY < 0 && velY < -maxVelY) {
			velY = -maxVelY;
		}

		/* Check for a wall ahead */
		if (frameIndex < 10) {
			// The wall check runs only below frame 10 and only while airborne.
			if (!onGround) {
				wallAhead = isBlockedAhead();
			} else {
				wallAhead = false;
			}
		}

		/* Displacement */
		xPos += prevVelX;
		yPos += prevVelY;

		/* Follow the terrain */
		if (frameIndex < 10) {
			// Crash frames skip terrain following and keep moving freely.
			updateMovement();
		}
	}

	public final void think() {
		// When the character is no longer visible in frame 11 or below 10, the game-over overlay
		// starts, keys reset and sound 5 plays.
		if (frameIndex < 10) {
			applyGroundMotion();
			handleInput();
			/* Show the game over screen once no longer visible */
			if (!isVisible) {
				stage.startOverlayAction(0);
				canvas.resetKeyState();
				GameMIDlet.stopSound();
				GameMIDlet.playSound(5, 1, 0);
				return;
			}
		} else if (frameIndex == 10) {
			if (isFrameEnded()) {
				canvas.setTarget(canvas.cameraX, canvas.cameraY);

				setFrame(11);
				// With baseSpeed 8192 this gives velX 5461 and velY -8192 with no acceleration.
				velX = baseSpeed * 2 / 3;
				velY = -baseSpeed;
				accelY = 0;
				accelX = 0;
			}
		} else if (frameIndex == 11) {
			if (!isVisible) {
				stage.startOverlayAction(0);
				canvas.resetKeyState();
				GameMIDlet.stopSound();
				GameMIDlet.playSound(5, 1, 0);
			}
		}
	}

	public final void handleInput() {
		// Key codes 4, 8 and 16 map to up, down and boost, one per think.
		switch (canvas.keyCode) {
		case 4:
			onUpPressed();
			break;
		case 8:
			onDownPressed();
			break;
		case 16:
			applyBoost();
			break;
		default:
			break;
		}
	}

	protected final void applyGroundMotion() {
		if (onGround) {
			// A landing pose (state+5) plays once, then drops back by 5 to the running pose.
			if (pendingLand) {
				if (!isLandingPose() || frameIndex != state + 5) {
					setFrame(state + 5);
				} else if (isFrameEnded()) {
					pendingLand = false;
					setFrame(frameIndex - 5);
				}
			} else if (frameIndex != state) {
				// Otherwise the pose moves one rank per call toward the ground state; frame 2 on
				// state 4 steps 2, 1, 0, 3, 4.
				if (stateRank[state] > stateRank[frameIndex]) {
					setFrame(downTransition[frameIndex]);
				} else {
					setFrame(upTransition[frameIndex]);
				}
			}

			/* Slide vertically towards the target row */
			if (slideSteps != 0) {
				// With tileHeight 16 a slide of -16 takes four 4 px steps, and subTileY wraps, so
				// 2 becomes 14.
				if (slideSteps > 0) {
					yPos += (tileMap.tileHeight / 4) << 10;
					slideSteps -= tileMap.tileHeight / 4;
					subTileY = (subTileY + tileMap.tileHeight / 4) % tileMap.tileHeight;
				} else if (slideSteps < 0) {
					yPos -= (tileMap.tileHeight / 4) << 10;
					slideSteps += tileMap.tileHeight / 4;
					if (subTileY < tileMap.tileHeight / 4) {
						subTileY =
								tileMap.tileHeight - ((tileMap.tileHeight / 4) - subTileY);
					} else {
						subTileY = subTileY - tileMap.tileHeight / 4;
					}
				}

				// Re-probing after each step keeps surfaceTile matched to the row now under the
				// character.
				int x = xPos >> 10, y = yPos >> 10;
				int[] tile = new int[] { 0 };
				if (probeTile(x, y, tile)) {
					surfaceTile = tile[0];
				}
			}
		} else {
			// Airborne: a wall ahead crashes with health zeroed, and a landing pose returns to its
			// running pose.
			if (wallAhead) {
				setFrame(10);
				health = 0;
				accelY = 0;
				velY = 0;
				return;
			} else if (isLandingPose()) {
				pendingLand = false;
				setFrame(frameIndex - 5);
			}
		}
	}

	/**
	 * Try to walk along the terrain.<br />
	 * Return true if standing on the terrain.
	 */
	protected final boolean updateMovement() {
		prevWasGrounded = wasGrounded;
		wasGrounded = onGround;

		onGround = findSurfaceNearby();

		if (onGround) {
			// Probe row 3 is the lowest row, one tile below the current one.
			if (probeIndex + 1 == 4) {
				/* Surface only found in the lowest probe row: keep the previous state */
				onGround = wasGrounded;
				wasGrounded = prevWasGrounded;
				return false;
			}

			prevState = state;
			fallTimer = 0;
			// On flat ground slope data is cleared and stage.savedX/savedY take the current
			// position.
			if (!isOnSlope()) {
				minYX = maxYX = 0;
				state = 0;
				checkSlope = true;
				
				stage.savedX = xPos;
				stage.savedY = yPos;
			} else if (checkSlope) {
				checkSlope = false;
				measureSlope();
			}
			alignToSlope();

			// On the first grounded step a pose that differs from the ground costs health and may
			// crash, which ends the step early. Otherwise landing starts with its dust.
			if (!wasGrounded) {
				if (frameIndex != state) {
					applySlopePenalty();
					if (frameIndex == 10) {
						return true;
					}
				}
				
				animTick = 0;
				pendingLand = true;

				spawnEffectDown();
			} else {
				// While still grounded, running dust spawns every second step.
				animTick++;
				if (animTick % 2 == 0) {
					spawnEffectUp();
				}
			}

			switch (state) {
			case 0: /* Flat */
				accelX = 0;
				velY = 0;
				accelY = 0;
				// Flat ground slows the character by 2048 per frame down to baseSpeed. Uphill
				// acceleration (from boosts) fades by 1024 per frame, and downhill acceleration
				// grows by 1024 per frame.
				if (velX > baseSpeed) {
					accelX = -2048;
				} else if (velX < baseSpeed) {
					velX = baseSpeed;
				}
				break;
			case 1: /* Gentle uphill */
				if (prevState != state) {
					accelX = 0;
				} else {
					accelX -= 1024;
					if (accelX < 0) {
						accelX = 0;
					}
				}
				accelY = 0;
				velY = 0;
				break;
			case 2: /* Steep uphill */
				if (prevState != state) {
					accelX = 0;
				} else {
					accelX -= 1024;
					if (accelX < 0) {
						accelX = 0;
					}
				}
				accelY = 0;
				velY = 0;
				break;
			case 3: /* Gentle downhill */
				if (prevState != state) {
					accelX = 0;
				} else {
					accelX += 1024;
				}
				velY = 6144;
				break;
			case 4: /* Steep downhill */
				if (prevState != state) {
					accelX = 0;
				} else {
					accelX += 1024;
				}
				velY = 10240;
				break;
			default:
				break;
			}
		} else {
			/* Still use previous state so that the character can continue to perform
			 * the same motion. */
			fallTimer++;
			
			// Extra speed in pixels sets how many airborne frames hold the slope's motion before
			// gravity. velX 12288 at base 8192 gives 4 frames, and at base speed gravity starts on
			// the first airborne frame.
			int floatTime = (velX - baseSpeed) >> 10;
			if (fallTimer > floatTime) {
				accelY = gravity;
				accelX = -256;
				checkSlope = true;
			} else {
				// During that hold, velY follows the last grounded slope state so the motion
				// carries on.
				switch (state) {
				case 0: /* Flat */
					velY = 2048;
					accelY = 0;
					break;
				case 1: /* Gentle uphill */
					velY = -1024;
					accelY = 0;
					break;
				case 2: /* Steep uphill */
					velY = -9216;
					accelY = 0;
					break;
				case 3: /* Gentle downhill */
					velY = 8192;
					accelY = 2048;
					accelX = -1024;
					break;
				case 4: /* Steep downhill */
					velY = 12288;
					accelY = 2048;
					accelX = -1024;
					break;
				default:
					break;
				}
				checkSlope = true;
			}
		}

		return onGround;
	}

	/**
	 * Scans three tile columns from the current one, each from two rows above to one below. The
	 * first tile matching surfaceTile is accepted and its row is recorded.
	 */
	protected final boolean findSurfaceNearby() {
		int x = (xPos >> 10) / tileMap.tileWidth;
		int y = (yPos >> 10) / tileMap.tileHeight;
		int hit;
		int[] tile = new int[] { 0 };
		y -= 2;
		for (int col = 0; col < 3; col++, x++) {
			for (int row = 0, yy = y; row < 4; row++, yy++) {
				hit = 0;
				if (probeTile(x * tileMap.tileWidth, yy * tileMap.tileHeight, tile)) {
					hit = (tile[0] == surfaceTile) ? 1 : 0;
				}
				if (hit != 0) {
					probeIndex = row;
					cellRow = yy;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no horizontal extent y snaps to cellRow times tileHeight plus subTileY. Otherwise it
	 * interpolates linearly from the lowest row's column. Example, tile 16: minYX 2, maxYX 4, minY
	 * 5, maxY 7 give px 80, dx 32, dy 32. At x 70 the height is 10, so y becomes 112-10=102.
	 */
	protected final void alignToSlope() {
		int px;
		int x = xPos >> 10, dx;
		if (minYX < maxYX) {
			px = maxYX + 1;
			dx = maxYX - minYX;
		} else {
			px = maxYX;
			dx = minYX - maxYX;
		}
		int dy = maxY - minY;
		if (dx == 0) {
			yPos = (cellRow * tileMap.tileHeight + subTileY) << 10;
			return;
		} else {
			dx = dx * tileMap.tileWidth;
			dy = dy * tileMap.tileHeight;
			px = px * tileMap.tileWidth;
		}

		int height;
		if (minYX < maxYX) {
			height = Math.abs((px - x) * dy / dx);
		} else {
			height = Math.abs((x - px) * dy / dx);
		}

		int surfaceY;
		int yi = maxY;
		yi *= tileMap.tileHeight;
		yi += subTileY;

		surfaceY = yi - height;
		surfaceY <<= 10;
		surfaceY -= yPos;
		yPos += surfaceY;
	}

	protected final boolean isOnSlope() {
		int x = (xPos >> 10) / tileMap.tileWidth;
		int y = (yPos >> 10) / tileMap.tileHeight;
		// Samples 64 px of columns centred on x and 80 px of rows from half above, taking the
		// first surface tile per column.
		int w = 64 / tileMap.tileWidth;
		int h = 80 / tileMap.tileHeight;

		int minXRow, maxXRow;
		int minX, maxX;

		/* Initialize values */
		minXRow = 80000;
		maxXRow = 0;
		minX = 0;
		maxX = 0;

		int yy;
		int tile;

		x = x - w / 2;
		for (int c = 0; c < w; c++, x++) {
			yy = y - h / 2;
			for (int r = 0; r < h; r++, yy++) {
				tile = tileMap.tileAt(x * tileMap.tileWidth, yy * tileMap.tileHeight);
				if (tile == surfaceTile) {
					if (yy < minXRow) {
						minXRow = yy;
						minX = x;
					}
					if (yy > maxXRow) {
						maxXRow = yy;
						maxX = x;
					}
					break;
				}
			}
		}

		// It is a slope only when the highest and lowest hits differ in both column and row; with
		// no hits both columns stay 0.
		if (minX == maxX || minXRow == maxXRow) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Calculate the slope on the current position of the character.
	 */
	private int measureSlope() {
		// Columns are walked rightward, and each scan centres on the extreme row found so far. The
		// walk stops at a column without surface or after three equal rows in the ring lastRows.
		int x = (xPos >> 10) / tileMap.tileWidth;
		int y = (yPos >> 10) / tileMap.tileHeight;
		int h = 80 / tileMap.tileHeight;

		/* Initialize values */
		minYX = 0;
		minY = 80000;
		maxYX = maxY = 0;
		int offset = 0;

		int yy;
		int tile;

		int[] lastRows = new int[] { 0, 0, 0 };
		for (;;) {
			yy = y - h / 2;
			int r;
			for (r = 0; r < h; r++, yy++) {
				tile = tileMap.tileAt(x * tileMap.tileWidth, yy * tileMap.tileHeight);
				if (tile == surfaceTile) {
					lastRows[offset] = yy;
					if (yy < minY) {
						minY = yy;
						minYX = x;
					}
					if (yy > maxY) {
						maxY = yy;
						maxYX = x;
					}
					break;
				}
			}

			if (r >= h) {
				break;
			}

			offset++;
			if (minYX > maxYX) {
				y = minY;
			} else if (minYX < maxYX) {
				y = maxY;
			}

			offset %= 3;
			if (lastRows[0] == lastRows[1] && lastRows[1] == lastRows[2]) {
				break;
			}
			x++;
		}

		int dx, dy;
		int slope;
		if ((dx = Math.abs(minYX - maxYX)) == 0) {
			state = 0;
			return state;
		}
		dy = Math.abs(maxY - minY);
		// Rise over run scaled by 1024 is binary searched in slopeTable for an angle index.
		slope = (dy << 10) / dx;
		int left, right, middle;
		left = 0;
		right = 80;
		while (left < right) {
			middle = (left + right) / 2;
			if (slope == slopeAt(middle)) {
				break;
			} else if (slope > slopeAt(middle)) {
				left = middle + 1;
			} else {
				right = middle - 1;
			}
		}

		int slp;
		// A high point left of the low point means descending ground and a negative index. Past 40
		// is steep, past 23 gentle, and anything else is flat.
		if ((slp = left * (minYX < maxYX ? -1 : 1)) > 40) {
			state = 2;
		} else if (slp > 23) {
			state = 1;
		} else if (slp < -40) {
			state = 4;
		} else if (slp < -23) {
			state = 3;
		} else {
			state = 0;
		}

		return state;
	}

	/**
	 * Blocked when the tile at the right hit edge and current height is id 1.
	 */
	protected final boolean isBlockedAhead() {
		int x = (xPos >> 10) + hitRight;
		int y = yPos >> 10;

		if (tileMap.tileAt(x, y) == 1) {
			return true;
		}
		return false;
	}

	private void applySlopePenalty() {
		int dx = Math.abs(stateRank[frameIndex] - stateRank[state]);
		// Each rank between pose and ground costs 2 health, so frame 2 landing on state 4 loses 8.
		health -= dx * 2;
		if (health <= 0) {
			health = 0;
			accelY = 0;
			velY = 0;
			setFrame(10);
		}
	}

	public final void onCollide(Sprite other) {
		health -= other.getDamage();
		if (health <= 0) {
			health = 0;
			accelY = 0;
			velY = 0;
			setFrame(10);
		}
	}

	/**
	 * On the ground it queues a one-tile slide up if a surface tile is there. In the air it steps
	 * the pose up a rank, only while state equals prevState and only for running frames.
	 */
	private void onUpPressed() {
		if (onGround) {
			if (canMoveDir(4)) {
				slideSteps = -tileMap.tileHeight;
			}
		} else {
			if (prevState == state) {
				if (frameIndex >= upTransition.length) {
					return;
				}
				int next = upTransition[frameIndex];
				if (frameIndex != next) {
					setFrame(next);
				}
			}
		}
	}

	private void onDownPressed() {
		if (onGround) {
			if (canMoveDir(8)) {
				slideSteps = tileMap.tileHeight;
			}
		} else {
			if (prevState == state) {
				if (frameIndex >= downTransition.length) {
					return;
				}
				int next = downTransition[frameIndex];
				if (frameIndex != next) {
					setFrame(next);
				}
			}
		}
	}

	/**
	 * Only uphill states take a boost, which the uphill cases then fade.
	 */
	private void applyBoost() {
		if (onGround) {
			if (state == 1) {
				accelX += 2048;
			} else if (state == 2) {
				accelX += 4096;
			}
		}
	}

	private boolean canMoveDir(int dir) {
		// A new slide cannot start until the current one finishes.
		if (slideSteps != 0) {
			return false;
		}

		int x = xPos >> 10;
		int y = yPos >> 10;

		boolean passable = false;
		int[] tile = new int[] { 0 };
		switch (dir) {
		case 4:
			y -= tileMap.tileHeight;
			passable = probeTile(x, y, tile);
			break;
		case 8:
			y += tileMap.tileHeight;
			passable = probeTile(x, y, tile);
			break;
		default:
			break;
		}

		return passable;
	}

	private boolean isLandingPose() {
		return ((frameIndex < 5 || frameIndex >= 10) ? false : true);
	}

	/**
	 * Always stores the tile id; it returns true only for surface ids 2, 3 and 4.
	 */
	private boolean probeTile(int x, int y, int[] result) {
		result[0] = tileMap.tileAt(x, y);
		if (result[0] != 2 && result[0] != 3 && result[0] != 4) {
			return false;
		}
		return true;
	}

	/**
	 * Spawns entity type 31, skipped if spawning returns null; mode 0 is running dust and 1 is
	 * landing dust.
	 */
	private void spawnEffectUp() {
		Carrier dust = (Carrier) stage.spawnEntity(31, -1);
		if (dust != null) {
			dust.onInit(xPos + (jumpDx[state] << 10), yPos + (jumpDy[state] << 10), 0);
		}
	}

	private void spawnEffectDown() {
		Carrier dust = (Carrier) stage.spawnEntity(31, -1);
		if (dust != null) {
			int y = yPos + (dustDy[state] << 10);
			dust.onInit(xPos, y, 1);
		}
	}

	public final int getSurfaceTile() {
		return surfaceTile;
	}

	private int slopeAt(int row) {
		return slopeTable[row];
	}
}

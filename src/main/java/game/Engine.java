/*
 * Runs one level's sprites and scripted trigger zones as a single shared instance. loadLevel is
 * called with steps 0 to 7 in order. These steps read the level resource (cell sizes, sprite-group
 * schedule, script records, entity records and per-cell id lists), and only step 7 returns the
 * instance. Each tick updates category-3 sprites before the others and, in phase 0, checks the
 * scripts listed for the current cell. Scripts fire through runScript when the player enters their
 * rectangle and are undone by runExitScript when the player leaves. The triggered and disabled
 * arrays hold that per-script state. render draws the map or a paused-mode scene, then the
 * depth-sorted sprites, the HUD, the dialog and the letterbox overlay.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import swordmansms.TextCache;

public final class Engine
{

	/**
	 * Sum of the middle byte of every schedule row read in step 2; added to freeSlotStart to size
	 * the entity slot arrays.
	 */
	public static int totalCount;

	/**
	 * Pools of preallocated sprites indexed by kind; spawnEntity reuses the first inactive member,
	 * so a pool's length caps how many of that kind can be live at once.
	 */
	public static Sprite entityGroups[][] = new Sprite[90][];

	/**
	 * Per fixed entity id; spawnEntity refuses an id whose flag is set, and reset clears every
	 * flag.
	 */
	private static boolean spawned[];

	/**
	 * Per script; set when a script runs so runEnterScript does not run it again while the player
	 * stays inside its rectangle. Exit cases 0, 5 and 8 clear it.
	 */
	public static boolean triggered[];

	/**
	 * Per script; while set, runEnterScript neither runs nor exits the script. A nonzero byte 0 in
	 * the record sets it at load time and again in resetCell.
	 */
	private static boolean disabled[];

	/**
	 * Slot table: indexes below freeSlotStart hold fixed level entities at their own id, and
	 * indexes from freeSlotStart up take dynamically spawned sprites.
	 */
	public static Sprite entities[];

	/**
	 * Scratch list of live sprites that updateObstacles, updateActive and collectVisible each
	 * refill; only the first activeCount entries are meaningful.
	 */
	public static Sprite activeEntities[];

	/**
	 * Rows of (kind, pool size) read in loadLevel step 2 and loaded a batch at a time by
	 * loadSchedule.
	 */
	private static int schedule[][] = new int[90][2];

	/**
	 * Ids collected by updateCell so that new entities are spawned only after the old cell's
	 * entities have been removed.
	 */
	private static byte pendingIds[] = new byte[90];

	/**
	 * Count of fixed entity records, read in step 4; it is also the first slot spawnEntity tries
	 * for dynamic sprites.
	 */
	public static int freeSlotStart;

	public static int activeCount;

	public static int loadedIndex = -1;

	private static byte scriptData[][];

	public static byte entityTypeData[][];

	private static byte initIds[];

	public static boolean visible[];

	public static boolean dirty[];

	private static byte onEnterIds[][];

	private static byte cellEntities[][];

	/**
	 * Cell size in pixels, read from the level header; the map is split into a grid of such cells
	 * for entity streaming and enter scripts.
	 */
	private int cellWidth;

	private int cellHeight;

	private int cellCount;

	/**
	 * Cell index computed as row * cellsPerRow + column from the camera's pixel position.
	 */
	private int currentCell;

	private int cellTimer;

	private int initCount;

	private int scheduleCount = 0;

	/**
	 * Selects the tick branch: 0 also runs enter scripts, 1 to 3 only update sprites, and any
	 * other value only advances cellTimer and the camera.
	 */
	private int phase; 

	/**
	 * While true, render draws the scene chosen by mode instead of state, and updateActive skips
	 * non-obstacle sprites.
	 */
	public static boolean paused;

	private static Engine instance;

	public GameCanvas game; 

	public Controller map; 

	/**
	 * The player-side sprite, taken from slot 0 in reset; many methods cast it to Player.
	 */
	public DrawableEntity scene; 

	/**
	 * Step counter inside the paused scene chosen by mode; in mode 5 it counts down to zero.
	 */
	public int subState;

	public int mode;

	public boolean waiting;

	public int state = 0;

	/**
	 * One fill color per ring of the circle wipe, outermost first; its length sets how many rings
	 * the first wipe frame draws.
	 */
	public final int colors[] =
	{
		-13434880, -10079488, -3394816, -39424, -26317, -13159, -52, -1
	};

	public int circleX;

	public int circleY;

	public int circleSize;

	public int circleSteps;

	public Sprite burstSprite;

	/**
	 * Open from loadLevel step 1 until step 5 closes it; the steps read it sequentially, so their
	 * order matters.
	 */
	static InputStream dataStream = null;

	static int tileStride;

	public static CaptureData script = null;

	private static int scheduleIndex;

	private static int scheduleBatch;

	static int viewX;

	static int viewY;

	static int viewScale;

	static int viewFlags;

	public int flashTimer;

	/**
	 * Dialog entries of four strings each: a speaker line, two further lines, and the text at
	 * offset 3.
	 */
	public String dialogLines[];

	public boolean dialogActive;

	public int dialogStep;

	/**
	 * Index of the first line of the dialog entry being shown; it advances by four per entry.
	 */
	public int dialogIndex;

	public int dialogEntityIndex;

	/**
	 * When savedX is nonzero, reset moves the player to this position and ORs savedFlag into its
	 * frame.
	 */
	public int savedX;

	public int savedY;

	public int savedFlag;

	/**
	 * Tick at which startEffect began; isWaitOver compares game.animTick against it plus
	 * waitTicks.
	 */
	public int startTick;

	public int waitTicks;

	public Sprite effectSprite;

	public boolean effectDone;

	public int effectMask;

	public boolean effectBusy;

	public boolean overlayActive;

	/**
	 * Letterbox state used by drawOverlay: 0 opening, 2 held, 1 closing, 3 closing fully before an
	 * action.
	 */
	public int overlayPhase; 

	public int overlayTop;

	public int overlayBottom;

	public int overlaySpeed = 5;

	public int overlayMid = 35;

	public int overlayAction;

	private static PromoScreen messageBox;

	public static TextCache textCache = new TextCache();

	/**
	 * Null until loadLevel step 0 has run.
	 */
	public final static Engine getInstance()
	{
		return instance;
	}

	private Engine()
	{
		int adjMap8[][] =
		{
			{
				-2, -1, 0, 1, 2
			}, 
			{
				-2, -1, 0, 1, 2
			}
		};
		dialogIndex = 0;
		messageBox = GameCanvas.archiveScreen; 
	}

	/**
	 * Runs the enter check for each script id listed for the current cell; cells without scripts
	 * hold null.
	 */
	private final void runEnterScripts()
	{
		if (onEnterIds[currentCell] == null)
			return;
		for (int j = 0; j < onEnterIds[currentCell].length; j++)
			runEnterScript(onEnterIds[currentCell][j]);

	} 

	/**
	 * Obstacles go first so that they move before the other sprites are updated.
	 */
	private final void updateEntities()
	{
		updateObstacles();
		updateActive();
	} 

	/**
	 * Skipped while paused or while a dialog is shown with the player on the ground. Every
	 * sprite's update runs before any sprite's think, so think sees the new state of all sprites.
	 */
	private final void updateActive()
	{
		if (paused || dialogActive && scene.onGround)
			return;
		activeCount = 0;
		for (int k = 0; k < entities.length; k++)
		{
			Sprite sprite;
			if ((sprite = entities[k]) == null || !sprite.isActive || sprite.getCategory() >= 3)
				continue;
			activeEntities[activeCount++] = sprite;
		}

		for (int l = 0; l < activeCount; l++)
			activeEntities[l].update();

		for (int l = 0; l < activeCount; l++)
			activeEntities[l].think();

	} 

	/**
	 * Sprites with category 3 are updated even while paused or in dialog, and before the other
	 * sprites. activeEntities is scratch space that updateActive then overwrites.
	 */
	private final void updateObstacles()
	{
		int k = 0;
		for (int l = 0; l < entities.length; l++)
		{
			Sprite sprite;
			if ((sprite = entities[l]) == null || !sprite.isActive || sprite.getCategory() != 3)
				continue;
			activeEntities[k++] = sprite;
		}

		for (int l = 0; l < k; l++)
		{
			Sprite sprite1;
			(sprite1 = activeEntities[l]).update();
			sprite1.think();
		}

	} 

	/**
	 * Returns the first active category-3 sprite whose collidesWith gives a nonzero result for the
	 * given sprite, or null.
	 */
	public final Obstacle findCollider(Sprite sprite)
	{
		for (int j = 0; j < entities.length; j++)
		{
			Sprite sprite1;
			Obstacle obstacle;
			// Only category-3 sprites are cast to Obstacle, so every sprite with that category must be
			// one.
			if ((sprite1 = entities[j]) != null && sprite1.isActive && sprite1.getCategory() == 3 && (obstacle = (Obstacle) sprite1).collidesWith(sprite) != 0)
				return obstacle;
		}

		return null;
	} 

	/**
	 * cellTimer advances every tick whatever the phase, and the camera follows even when no sprite
	 * is updated.
	 */
	public final void tick()
	{
		cellTimer++;
		switch (phase)
		{
			default:
				break;

			case 0: 
				runEnterScripts();
				updateEntities();
				break;

			case 1: 
			case 2: 
			case 3:
				updateEntities();
				break;
		}
		game.updateCamera();
	} 

	/**
	 * Pauses play and makes render draw scene mode j from sub-state k; endTransition resumes play.
	 */
	public final void beginTransition(int j, int k)
	{
		paused = true;
		subState = k;
		mode = j;
	} 

	public final void endTransition()
	{
		paused = false;
	} 

	/**
	 * Not paused, state 0 draws the map and state 1 clears the screen. Paused, mode picks the
	 * scene, and mode 2 draws nothing from the switch. Sprites, HUD, dialog and overlay are drawn
	 * over either result.
	 */
	public final void render(Graphics g)
	{
		if (!paused)
		{
			switch (state)
			{
				case 0: 
					map.draw(g);
					break;

				case 1: 
					fillScreen(g, 0xFF000000);
					break;
			}
		} else
		{
			switch (mode)
			{
				case 0: 
					runIntro(g);
					break;

				case 1: 
					runEffectScene(g);
					break;

				case 3: 
					runCameraScene(g);
					break;

				case 4: 
					map.draw(g);
					break;

				case 5: 
					// Flash pattern with a period of five frames: sub-states 7 and 5 give
					// remainders 2 and 0 and use the first color, while 8 gives 3 and uses the
					// second. The mode ends when the countdown reaches zero.
					if (subState % 5 < 3)
						game.clearScreen(g, -1);
					else
						game.clearScreen(g, -65536);
					if (subState > 0)
						subState--;
					else
						paused = false;
					break;
			}
		}
		drawEntities(g);

		// The HUD appears only on stages below 10, and the tower health bar only on stage 9 while
		// the tower is active.
		if (game.stageIndex < 10)
			drawHud(g);
		if (game.stageIndex == 9 && entityGroups[19][0].isActive)
		{
			Tower tower = (Tower) entityGroups[19][0];
			tower.drawBar(g, 164, 300, 3, tower.hp);
		}

		if (dialogActive && scene.onGround)
			drawDialog(g);

		drawOverlay(g);
	} 

	public final void startParticles()
	{
		game.initParticles();
	} 

	/**
	 * Converts the player's fixed-point position (10 fraction bits) to screen pixels and places a
	 * 200-pixel square so that its centre sits 32 pixels above the player. For example, a player
	 * at pixel x 120 on screen gives circleX 20.
	 */
	public final void initCircleWipe()
	{
		circleX = (scene.xPos - game.cameraX >> 10) - 100;
		circleY = (scene.yPos - game.cameraY >> 10) - 32 - 100;
		circleSize = 200;
		circleSteps = colors.length;
	} 

	/**
	 * Each call draws circleSteps concentric rings, each 16 pixels smaller, offset by j so they
	 * share a centre. Each call then shrinks the circle by 40 and moves its corner by 20 to keep
	 * the centre fixed. From 200 the size goes 160, 120, 80, 40 and 0, so the fifth call returns
	 * true. At that point a kind-1 burst sprite is spawned 32 pixels (32768 in fixed point) above
	 * the player.
	 */
	public final boolean drawCircleWipe(Graphics g)
	{
		for (int i = 0; i < circleSteps; i++)
		{
			g.setColor(colors[i]);
			int j = circleSize / 2 - (circleSize - i * 16) / 2;
			g.fillArc(circleX + j, circleY + j, circleSize - i * 16, circleSize - i * 16, 0, 360);
		}

		circleSteps--;
		circleSize -= 40;
		circleX += 20;
		circleY += 20;
		if (circleSize < 40)
		{
			burstSprite = spawnEntity(1, -1);
			burstSprite.xPos = scene.xPos;
			burstSprite.yPos = scene.yPos - 32768;
			burstSprite.setFrame(4);
			burstSprite.loops = false;
			return true;
		}

		return false;
	} 

	/**
	 * Unlike updateActive, this includes every category, so obstacles are drawn too.
	 */
	private final void collectVisible()
	{
		activeCount = 0;
		for (int j = 0; j < entities.length; j++)
			if (entities[j] != null && entities[j].isActive)
				activeEntities[activeCount++] = entities[j];

	} 

	/**
	 * Sorts the visible sprites so hasPriorityOver decides the drawing order, then draws them with
	 * the camera's pixel offset, followed by the hint labels.
	 */
	private final void drawEntities(Graphics g)
	{
		collectVisible();
		sortByDepth(activeEntities, activeCount);
		int i = game.cameraX >> 10;
		int j = game.cameraY >> 10;
		for (int k = 0; k < activeCount; k++)
			activeEntities[k].draw(g, i, j);

		drawHints(g);
	} 

	private final void drawHud(Graphics g)
	{
		if (GameObject.pool[4] != null)
		{
			GameObject.pool[4].paint(g, 2, 3, 8, 0, 0);
			GameObject.pool[4].paint(g, 62, 3, 9, 0, 0);
			GameObject.pool[4].paint(g, 0, 311, 5, 0, 0);
			if (scene != null)
				scene.draw(g, 37, 6, 101, 37, 14, 101);
		}
	} 

	/**
	 * Deactivates every pooled sprite, clears every slot and flag, and respawns the fixed entities
	 * in initIds. Slot 0 must be among those ids because scene is read from it. The entities of
	 * the camera's cell are then spawned. Setting currentCell makes the next updateCell see no
	 * change until the camera leaves that cell.
	 */
	public final void reset()
	{
		for (int j = 0; j < entityGroups.length; j++)
		{
			for (int k = 0; entityGroups[j] != null && k < entityGroups[j].length; k++)
				entityGroups[j][k].isActive = false;

		}

		for (int l = 0; l < spawned.length; l++)
		{
			spawned[l] = false;
			dirty[l] = false;
			visible[l] = true;
		}

		for (int l = 0; l < triggered.length; l++)
			triggered[l] = false;

		for (int l = 0; l < entities.length; l++)
			entities[l] = null;

		for (int l = 0; l < activeEntities.length; l++)
			activeEntities[l] = null;

		for (int l = 0; l < initIds.length; l++)
			spawnEntity(-1, initIds[l]);

		scene = (DrawableEntity) entities[0];
		if (savedX != 0)
		{
			scene.xPos = savedX;
			scene.yPos = savedY;
			scene.setFrame(scene.frameIndex | savedFlag);
		}

		game.centerCamera();
		int x = game.cameraX >> 10;
		int y = game.cameraY >> 10;
		// Example: camera pixel (250, 100), cells 120 by 160 on a 480-pixel-wide map give 4 cells
		// per row, row 0 and column 2, so the cell is 2.
		int yCell = y / cellHeight;
		int cellsPerRow = map.pixelWidth() / cellWidth;
		int nextCell = yCell * cellsPerRow + x / cellWidth;
		int k = 0;
		do
		{
			// The loop stops at the end of the cell's list or at once if the cell lists nothing;
			// ids already present are not spawned twice.
			if (cellEntities[nextCell] == null || k >= cellEntities[nextCell].length)
				break;
			if (entities[cellEntities[nextCell][k]] == null)
				spawnEntity(-1, cellEntities[nextCell][k]);
			k++;
		} while (true);
		map.update();
		map.setCenter(x, y);
		currentCell = nextCell;
		cellTimer = 0;
		resetCell();
	} 

	/**
	 * On stages 2 and 5, or when group 0 is absent, the player is the first kind-28 sprite, or
	 * null if that group is not loaded.
	 */
	public final DrawableEntity getPlayer()
	{
		if (game.stageIndex == 2 || game.stageIndex == 5 || entityGroups[0] == null)
		{
			if (entityGroups[28] != null)
				return (DrawableEntity) entityGroups[28][0];
			return null;
		} else
		{
			return (DrawableEntity) entityGroups[0][0];
		}
	} 

	public final BossActor getBoss()
	{
		return (BossActor) entityGroups[18][0];
	}

	public final Tower getTower()
	{
		return (Tower) entityGroups[19][0];
	} 

	/**
	 * Recentres the map and, when the cell changes, diffs the two cells' ascending id lists.
	 * Example: old [3,5,8] and new [5,9]: 3 is removed, 5 stays, 8 is removed, and 9 is queued.
	 * Removals happen before the queued spawns, so pool members freed by the old cell can be
	 * reused by the new one.
	 */
	public final void updateCell(int nextX, int nextY)
	{
		map.setCenter(nextX, nextY);
		int row = nextY / cellHeight;
		int col = nextX / cellWidth;
		int cellsPerRow = map.pixelWidth() / cellWidth;
		int nextCell = row * cellsPerRow + col;
		if (nextCell == currentCell)
			return;
		int cur_i = 0;
		int next_i = 0;
		int pri_i = 0;
		// walk both sorted id lists: ids only in the old cell are removed, ids only in the new cell are queued
		while (cellEntities.length > 0 && cellEntities[currentCell] != null && cellEntities[nextCell] != null && cur_i < cellEntities[currentCell].length && next_i < cellEntities[nextCell].length)
		{
			byte c_id = cellEntities[currentCell][cur_i];
			byte n_id = cellEntities[nextCell][next_i];
			if (c_id < n_id)
			{
				if (entities[c_id] != null)
					entities[c_id].remove();
				cur_i++;
			} else
			if (c_id > n_id)
				pendingIds[pri_i++] = cellEntities[nextCell][next_i++];
			else
			{
				cur_i++;
				next_i++;
			}
		}
		if (cellEntities.length > 0)
		{
			for (; cellEntities[currentCell] != null && cur_i < cellEntities[currentCell].length; cur_i++)
			{
				if (entities[cellEntities[currentCell][cur_i]] != null)
					entities[cellEntities[currentCell][cur_i]].remove();
			}

			// In the tail of the new list, id 0 is skipped; ids found during the merge pass are
			// queued without that check.
			for (; cellEntities[nextCell] != null && next_i < cellEntities[nextCell].length; next_i++)
			{
				if (cellEntities[nextCell][next_i] == 0)
					continue;
				pendingIds[pri_i++] = cellEntities[nextCell][next_i];
			}

		}
		for (int e = 0; e < pri_i; e++)
			spawnEntity(-1, pendingIds[e]);

		currentCell = nextCell;
	} 

	/**
	 * Reads the rectangle from bytes 10 to 17 as four 2-byte values. A record with byte 0 equal to
	 * 100 shows a one-time message box while saveData[4] is 0, and this branch ignores disabled.
	 * Every other enabled script runs on entering the rectangle and runs its exit action on
	 * leaving while still triggered.
	 */
	private final void runEnterScript(byte id)
	{
		int x1 = GameMIDlet.readInt(scriptData[id], 10, 2);
		int x2 = GameMIDlet.readInt(scriptData[id], 12, 2);
		int y1 = GameMIDlet.readInt(scriptData[id], 14, 2);
		int y2 = GameMIDlet.readInt(scriptData[id], 16, 2);
		if (GameMIDlet.saveData[4] == 0 && scriptData[id][0] == 100)
		{
			if (!triggered[id] && scene.overlapsRect(x1, x2, y1, y2))
			{
				String s = "\u524d\u65b9\u8fd8\u6709\u66f4\u52a0\u7cbe\u5f69\u523a\u6fc0\u7684\u6e38\u620f\u65c5\u7a0b\u7b49\u5f85\u60a8\u53bb\u63a2\u7d22,\u8d76\u5feb\u5f00\u59cb\u8fdb\u884c\u6e38\u620f\u5427!\u6309\u7ee7\u7eed\u6fc0\u6d3b\u6e38\u620f,\u7ee7\u7eed\u6e38\u620f\u77ed\u4fe11\u5143\u6bcf\u6761,\u4e0d\u542b\u901a\u8baf\u8d39\u3002";
				// Bytes 19 to 21 of the record are passed to the message box with the string.
				byte strlit_id = scriptData[id][19];
				byte strlit_x = scriptData[id][20];
				byte strlit_y = scriptData[id][21];
				triggered[id] = true;

				messageBox.showContinueDialog(s, strlit_id, strlit_x, strlit_y, game.font, 0xffff00); 
			}
		} else
		if (!disabled[id])
			if (scene.overlapsRect(x1, x2, y1, y2))
			{
				if (!triggered[id])
					runScript(id);
			} else
			if (triggered[id])
				runExitScript(id);
	} 

	/**
	 * A negative kind is taken from byte 0 of the entity record. The method returns null when the
	 * kind's pool has no inactive member. A negative id takes the first empty slot from
	 * freeSlotStart and appends the sprite to activeEntities, or returns null if none is empty. A
	 * fixed id goes into its own slot and loads its record, unless spawned marks it.
	 */
	public final Sprite spawnEntity(int kind, int id)
	{
		Sprite sprite = null;
		if (kind < 0)
			kind = entityTypeData[id][0];
		int poolIndex;
		// first inactive instance in the pool of this kind
		for (poolIndex = 0; poolIndex < entityGroups[kind].length && (sprite = entityGroups[kind][poolIndex]).isActive; poolIndex++);
		if (poolIndex < entityGroups[kind].length)
			if (id < 0)
			{
				for (int k = freeSlotStart; k < entities.length; k++)
				{
					if (entities[k] == null)
					{
						entities[k] = sprite.activate(k);
						activeEntities[activeCount++] = entities[k];
						return sprite;
					}
				}

				return null;
			} else
			if (!spawned[id])
			{
				entities[id] = sprite.activate(id);
				sprite.load(entityTypeData[id]);
				return sprite;
			}

		return null;
	} 

	/**
	 * If the player is grabbing the sprite in this slot, the grab is dropped first so no reference
	 * to the freed sprite remains.
	 */
	public final void removeEntity(int i)
	{
		if (entities[i] == null)
			return;
		if (isPlayer(scene))
		{
			if (Player.grabbed[0] != null && i == Player.grabbed[0].slot)
				Player.grabbed[0] = null;
		}
		entities[i].isActive = false;
		entities[i] = null;
	} 

	/**
	 * Undoes a script when the player leaves its rectangle, by the type in byte 18. Type 0 unlocks
	 * input, uses byte 20 as the input delay, returns a player in state 4 to state 0 and enables
	 * the script named in byte 25. Types with no case stay triggered, so they fire once until
	 * resetCell.
	 */
	public final void runExitScript(int id)
	{
		switch (scriptData[id][18])
		{
			case 0: 
				game.resetKeyState();
				game.inputLocked = false;
				triggered[id] = false;
				Player player = (Player) scene;
				game.inputDelay = scriptData[id][20];
				if (player.state == 4)
					player.setState(0, 0, 0 | scene.groupFlags);
				if (scriptData[id][25] >= 0)
					disabled[scriptData[id][25]] = false;
				break;
			
			case 5: 
				// Recomputes the offset that spawnEffect used, and removes each active kind-33
				// sprite found exactly at the player's position plus that offset.
				int exitX = scene.xPos + (scriptData[id][19] * 100 + scriptData[id][20] << 10);
				int exitY = scene.yPos + (scriptData[id][21] * 100 + scriptData[id][22] << 10);
				for (int k = 0; k < entityGroups[33].length; k++)
				{
					if (!entityGroups[33][k].isActive || entityGroups[33][k].xPos != exitX || entityGroups[33][k].yPos != exitY)
						continue;
					entityGroups[33][k].remove();
					((FollowSprite) entityGroups[33][k]).followLeader = false;
				}
	
				triggered[id] = false;
				break;

			case 1: 
			case 2: 
			case 3: 
			case 4: 
			case 6: 
			case 7: 
			default:
				break;

			case 8: 
				triggered[id] = false;
				GameCanvas.cameraLocked = false;
				break;

			// Closes the letterbox and disables the script, so it cannot fire again until
			// resetCell restores the load-time flags.
			case 9: 
				setOverlayClosing();
				disabled[id] = true;
				break;
		}
	} 

	/**
	 * Dispatches on the script type in byte 18; each handler reads its arguments from byte 19
	 * onward and marks the script triggered.
	 */
	public final void runScript(int id)
	{
		switch (scriptData[id][18])
		{
			default:
				break;

			case 0: 
				runAction(id);
				return;

			case 1: 
				startDialog(id);
				return;

			case 2: 
				applyFlags(id);
				return;

			case 3: 
				changeScene(id);
				return;

			case 4: 
				markDone(id);
				return;

			case 5: 
				spawnEffect(id);
				return;

			case 6: 
				triggerTargets(id);
				return;

			case 7: 
				startCapture(id);
				return;

			case 8: 
				setCameraOffset(id);
				return;

			case 9: 
				openPanel(id);
				break;
		}
	} 

	/**
	 * Does nothing if the kind's pool exists, so a pool survives from one level to the next until
	 * release drops it.
	 */
	private static void loadEntityGroup(int kind, int count)
	{
		if (entityGroups[kind] != null)
			return;
		entityGroups[kind] = new Sprite[count];
		for (int i = 0; i < count; i++)
			entityGroups[kind][i] = Sprite.create(kind, SpriteData.getCached(kind));

	} 

	/**
	 * Selection sort: each pass moves to the front the remaining sprite that hasPriorityOver
	 * prefers, so equal sprites may change order between frames.
	 */
	private final void sortByDepth(Sprite objs[], int count)
	{
		for (int i = 0; i < count - 1; i++)
		{
			int k = i;
			for (int j = i + 1; j < count; j++)
				if (objs[j].hasPriorityOver(objs[k]))
					k = j;

			if (i != k)
			{
				Sprite sprite = objs[i];
				objs[i] = objs[k];
				objs[k] = sprite;
			}
		}

	} 

	/**
	 * Drops the map, every slot, the level tables and every pool except group 0, so the pool built
	 * in setup outlives the level. instance must be set.
	 */
	public final static void release()
	{
		instance.map.dispose();
		instance.map = null;
		if (Player.grabbed != null)
			Player.grabbed[0] = null;
		for (int j = 0; j < entities.length; j++)
			entities[j] = null;

		entities = null;
		for (int j = 0; j < activeEntities.length; j++)
			activeEntities[j] = null;

		activeEntities = null;
		for (int i = 1; i < entityGroups.length; i++)
		{
			if (entityGroups[i] != null)
			{
				for (int k = 0; k < entityGroups[i].length; k++)
					entityGroups[i][k] = null;

				entityGroups[i] = null;
			}
		}

		for (int j = 0; j < cellEntities.length; j++)
			cellEntities[j] = null;

		cellEntities = null;
		for (int k = 0; k < entityTypeData.length; k++)
			entityTypeData[k] = null;

		entityTypeData = null;
		for (int k = 0; k < scriptData.length; k++)
			scriptData[k] = null;

		for (int k = 0; k < onEnterIds.length; k++)
			onEnterIds[k] = null;

		onEnterIds = null;
		cellEntities = null;
		scriptData = null;
		dirty = null;
		visible = null;
		triggered = null;
		spawned = null;
		initIds = null;
	} 

	/**
	 * Builds the single-member pool of kind 0 before any level is loaded.
	 */
	public static final void setup(GameCanvas game)
	{
		SpriteData.load(0, 1);
		loadEntityGroup(0, 1);
	} 

	public final static void setHost(GameCanvas game)
	{
		Player.sharedCanvas = game;
	} 

	private static void resetSchedule(int i)
	{
		scheduleIndex = 0;
		scheduleBatch = i;
	} 

	// loads the next batch of scheduled sprite groups, or all remaining ones when flag is set
	private static void loadSchedule(boolean flag)
	{
		// With a batch of 2, steps 2 to 5 each load up to two scheduled groups, and step 6 passes
		// true to load whatever remains. Rows whose kind is 0 are skipped.
		int i = flag ? instance.scheduleCount : scheduleIndex + scheduleBatch;
		do
		{
			if (scheduleIndex >= i)
				break;
			if (scheduleIndex >= instance.scheduleCount)
				break;
			if (schedule[scheduleIndex][0] != 0)
			{
				SpriteData.load(schedule[scheduleIndex][0], 2);
				loadEntityGroup(schedule[scheduleIndex][0], schedule[scheduleIndex][1]);
			}
			scheduleIndex++;
		} while (true);
	} 

	/**
	 * Must be called with steps 0 to 7 in order and the same mapIndex. It returns the instance
	 * only at step 7 and null otherwise, so callers can spread loading over frames. Any exception
	 * drops the stream and returns null.
	 */
	public final static Engine loadLevel(GameCanvas game, int mapIndex, int step)
	{
		try
		{
			switch (step)
			{
				case 0: 
					instance = null;
					instance = new Engine();
					instance.map = new Controller(240, 320);
					instance.game = game;
					game.world = instance;
					break;

				case 1: 
					byte my8 = 0;
					int tileIndex = 0;
					// Header: cell width and height as shorts and a mode byte. Mode 2 adds a
					// skipped byte and the viewY byte. A skipped byte then comes before viewX and
					// tileStride.
					dataStream = GameMIDlet.openResource("/res/s.bin", mapIndex);
					instance.cellWidth = GameMIDlet.readShort(dataStream);
					instance.cellHeight = GameMIDlet.readShort(dataStream);
					tileIndex = dataStream.read();
					if (tileIndex == 2)
					{
						GameMIDlet.readByte(dataStream);
						my8 = GameMIDlet.readByte(dataStream);
					}
					GameMIDlet.readByte(dataStream);
					byte tileX = GameMIDlet.readByte(dataStream);
					tileStride = GameMIDlet.readByte(dataStream);
					viewX = tileX;
					viewY = my8;
					viewScale = tileIndex;
					viewFlags = tileStride;
					instance.map.setupLayer(viewX, viewY, viewScale, viewFlags, 0);
					break;

				case 2: 
					instance.scheduleCount = dataStream.read();
					totalCount = 0;
					for (int k = 0; k < instance.scheduleCount; k++)
					{
						// Each row is three bytes: kind, a count added to totalCount, and the pool
						// size used by loadEntityGroup.
						schedule[k][0] = GameMIDlet.readByte(dataStream);
						byte key = GameMIDlet.readByte(dataStream);
						totalCount += key;
						schedule[k][1] = GameMIDlet.readByte(dataStream);
					}

					resetSchedule(2);
					loadSchedule(false);
					break;

				case 3: 
					byte scriptCount;
					scriptData = new byte[scriptCount = GameMIDlet.readByte(dataStream)][];
					triggered = new boolean[scriptCount];
					disabled = new boolean[scriptCount];
					for (int l = 0; l < scriptCount; l++)
					{
						int infoLen = GameMIDlet.readByte(dataStream);
						// Each script record is its length byte plus 18 header bytes.
						infoLen += 18;
						scriptData[l] = new byte[infoLen];
						dataStream.read(scriptData[l]);
						// A script runs only while its disabled flag is false, so a zero byte 0
						// leaves the script armed.
						if (scriptData[l][0] == 0)
							disabled[l] = false;
						else
							disabled[l] = true;
					}

					loadSchedule(false);
					instance.map.setupLayer(viewX, viewY, viewScale, viewFlags, 1);
					break;

				case 4: 
					freeSlotStart = dataStream.read();
					entities = new Sprite[freeSlotStart + totalCount];
					activeEntities = new Sprite[freeSlotStart + totalCount];
					entityTypeData = new byte[freeSlotStart][];
					spawned = new boolean[freeSlotStart];
					dirty = new boolean[freeSlotStart];
					visible = new boolean[freeSlotStart];
					for (int m = 0; m < freeSlotStart; m++)
					{
						int dataLen = GameMIDlet.readByte(dataStream);
						// Each entity record is its length byte plus 7 bytes.
						dataLen += 7;
						entityTypeData[m] = new byte[dataLen];
						dataStream.read(entityTypeData[m]);
					}

					// Rows times columns; for example, a 480 by 640 map with 120 by 160 cells
					// gives 4 * 4 = 16 cells.
					instance.cellCount = instance.map.pixelHeight() / instance.cellHeight * (instance.map.pixelWidth() / instance.cellWidth);
					onEnterIds = new byte[instance.cellCount][];
					for (int n = 0; n < instance.cellCount; n++)
					{
						byte byte1;
						if ((byte1 = GameMIDlet.readByte(dataStream)) > 0)
						{
							onEnterIds[n] = new byte[byte1];
							dataStream.read(onEnterIds[n]);
						}
					}

					loadSchedule(false);
					instance.map.setupLayer(viewX, viewY, viewScale, viewFlags, 2);
					break;

				case 5: 
					instance.initCount = GameMIDlet.readByte(dataStream);
					initIds = new byte[instance.initCount];
					dataStream.read(initIds);
					cellEntities = new byte[instance.cellCount][];
					for (int i1 = 0; i1 < instance.cellCount; i1++)
					{
						int idLen;
						if ((idLen = dataStream.read()) > 0)
						{
							cellEntities[i1] = new byte[idLen];
							dataStream.read(cellEntities[i1]);
						}
					}

					dataStream.close();
					loadSchedule(false);
					instance.map.setupLayer(viewX, viewY, viewScale, viewFlags, 3);
					break;

				case 6: 
					loadSchedule(true);
					instance.map.setupLayer(viewX, viewY, viewScale, viewFlags, 4);
					break;

				case 7: 
					if (script == null)
						script = new CaptureData();
					dataStream = null;
					loadedIndex = mapIndex;
					return instance;
			}
			return null;
		} catch (Exception e)
		{
			dataStream = null;
			return null;
		}


	} 

	/**
	 * True only for a Player; other sprite types used as scene skip the player-only resets.
	 */
	public final boolean isPlayer(DrawableEntity scene)
	{
		return scene instanceof Player;
	} 

	/**
	 * Restores a cell's starting conditions: clears the player's grab and movement flags and sets
	 * statusFlags to 31. It also unlocks input and the camera, re-arms each script from byte 0,
	 * and closes the dialog, pause and overlay.
	 */
	public final void resetCell()
	{
		flashTimer = 0;
		Player player;
		if (isPlayer(scene))
		{
			(player = (Player) scene).statusFlags = 31;
			Player.grabbed[0] = null;
			game.inputLocked = false;
			player.airbornePending = false;
			player.turning = false;
			player.hangingOnBar = false;
			player.hangingOnPlatform = false;
			player.gaugeWidth = -1;
		}
		GameCanvas.cameraLocked = false;
		for (int j = 0; j < scriptData.length; j++)
			if (scriptData[j][0] == 0)
				disabled[j] = false;
			else
				disabled[j] = true;

		dialogActive = false;
		paused = false;
		overlayActive = false;
	} 

	/**
	 * Locks player input and stands in for a key press by writing the key code chosen by byte 19.
	 * Type 5 stays re-triggerable unless the player is in state 30. Exit case 0 unlocks input
	 * again.
	 */
	public final void runAction(int id)
	{
		triggered[id] = true;
		game.inputLocked = true;
		switch (scriptData[id][19])
		{
			default:
				break;

			case 0:
				break;
			case 1: 
				game.keyCode = 64;
				break;

			case 2: 
				game.keyCode = 4;
				break;

			case 3: 
				game.keyCode = 128;
				break;

			case 4: 
				game.keyCode = 1;
				break;

			case 5: 
				game.keyCode = 16;
				if (scene.state != 30)
					triggered[id] = false;
				break;

			case 6: 
				game.keyCode = 2;
				break;

			case 7: 
				game.keyCode = 256;
				break;

			case 8: 
				game.keyCode = 8;
				break;

			case 9: 
				game.keyCode = 512;
				break;
		}
	} 

	/**
	 * Loads the dialog set chosen by byte 19 and puts the player in state 50. render draws the
	 * dialog only once the player is on the ground.
	 */
	public final void startDialog(int id)
	{
		dialogLines = GameCanvas.loadLines(scriptData[id][19], "/res/dialog.bin");
		dialogActive = true;
		dialogStep = 0;
		triggered[id] = true;
		dialogEntityIndex = id;
		scene.state = 50;
	} 

	/**
	 * One step per frame: open and slide the panel in, set the title from the entry's first line,
	 * wrap and page its text, and loop per entry. It then slides the panel out and enables the
	 * script in byte 25. Example: 8 lines form two entries; after the second, dialogIndex is 8,
	 * which ends the loop.
	 */
	public final void drawDialog(Graphics g)
	{
		switch (dialogStep)
		{
			case 0: 
				game.startPanelOpen();
				dialogIndex = 0;
				dialogStep++;
				return;

			case 1: 
				if (game.slidePanelIn(g))
					dialogStep++;
				break;

			case 2: 
				// The title changes only when the entry's first line equals one of these names;
				// otherwise the previous title stays.
				if (dialogLines[dialogIndex].compareTo("\u695a\u7559\u9999") == 0)
					game.title = "\u695a\u7559\u9999";
				else
				if (dialogLines[dialogIndex].compareTo("\u80e1\u94c1\u82b1") == 0)
					game.title = "\u80e1\u94c1\u82b1";
				else
				if (dialogLines[dialogIndex].compareTo("\u59ec\u51b0\u96c1") == 0)
					game.title = "\u59ec\u51b0\u96c1";
				else
				if (dialogLines[dialogIndex].compareTo("\u4e00\u70b9\u7ea2") == 0)
					game.title = "\u4e00\u70b9\u7ea2";
				else
				if (dialogLines[dialogIndex].compareTo("\u7435\u7436\u516c\u4e3b") == 0)
					game.title = "\u7435\u7436\u516c\u4e3b";
				else
				if (dialogLines[dialogIndex].compareTo("\u9f9f\u5179\u738b") == 0)
					game.title = "\u9f9f\u5179\u738b";
				else
				if (dialogLines[dialogIndex].compareTo("\u66f2\u65e0\u5bb9") == 0)
					game.title = "\u66f2\u65e0\u5bb9";
				else
				if (dialogLines[dialogIndex].compareTo("\u5434\u83ca\u8f69") == 0)
					game.title = "\u5434\u83ca\u8f69";
				else
				if (dialogLines[dialogIndex].compareTo("\u77f3\u89c2\u97f3") == 0)
					game.title = "\u77f3\u89c2\u97f3";
				else
				if (dialogLines[dialogIndex].compareTo("\u77f3\u9a7c") == 0)
					game.title = "\u77f3\u9a7c";
				dialogLines[dialogIndex + 1].compareTo("1");
				if (dialogLines[dialogIndex + 2].compareTo("0") != 0)
					dialogLines[dialogIndex + 2].compareTo("1");
				game.drawPanel(g);
				dialogStep++;
				return;

			case 3: 
				game.drawPanel(g);
				dialogStep++;
				return;

			case 4: 
				game.drawPanel(g);
				game.lines = game.wrapText(dialogLines[dialogIndex + 3], g.getFont());
				game.drawTextPage(g);
				game.drawArrowBlink(g);
				game.clearKeyBuffer();
				dialogStep++;
				return;

			case 5: 
				game.drawPanel(g);
				if (game.drawTextPage(g))
				{
					dialogIndex += 4;
					dialogStep++;
				}
				game.drawArrowBlink(g);
				return;

			case 6: 
				if (dialogIndex >= dialogLines.length)
					dialogStep++;
				else
					dialogStep = 2;
				game.drawPanel(g);
				game.drawTextPage(g);
				game.drawArrowBlink(g);
				return;

			case 7: 
				if (game.slidePanelOut(g))
					dialogStep++;
				break;

			case 8: 
				dialogActive = false;
				dialogLines = null;
				game.lines = null;
				if (scriptData[dialogEntityIndex][25] >= 0)
					disabled[scriptData[dialogEntityIndex][25]] = false;
				break;
		}
	} 

	public final void applyFlags(int id)
	{
		boolean mirror = false;
		// Up to three (entity, frame) pairs sit at bytes 19 to 24, and a negative entity index
		// ends the list. A frame value of 100 or more gives frame % 100 with bit 31 set, so 105
		// gives frame 5 with that bit. Once set, mirror stays true for the later pairs too.
		for (int j = 0; j < 6; j += 2)
		{
			byte entityIdx;
			if ((entityIdx = scriptData[id][19 + j]) < 0)
				break;
			if (entityIdx < entities.length && entities[entityIdx] != null && entities[entityIdx].isActive)
			{
				if (scriptData[id][19 + j + 1] / 100 != 0)
					mirror = true;
				
				if (mirror == true)
					entities[entityIdx].setFrame(scriptData[id][19 + j + 1] % 100 | 0x80000000);
				else
					entities[entityIdx].setFrame(scriptData[id][19 + j + 1] % 100);
			}
		}

		// A nonnegative byte 25 names a script that this one enables.
		if (scriptData[id][25] >= 0)
			disabled[scriptData[id][25]] = false;
		triggered[id] = true;
	} 

	/**
	 * Stage 30 ends the game through overlay action 2; any other stage saves and goes to stage
	 * loading through action 1. On stages 2 and 5 the kind-0 player takes the kind-28 sprite's
	 * position. The next stage comes from byte 19.
	 */
	public final void changeScene(int id)
	{
		if (game.stageIndex != 30)
		{
			game.saveProgress();
			startOverlayAction(1);
		} else
		{
			startOverlayAction(2);
		}
		if (game.stageIndex == 2 || game.stageIndex == 5)
		{
			entityGroups[0][0].xPos = entityGroups[28][0].xPos;
			entityGroups[0][0].yPos = entityGroups[28][0].yPos;
		}
		game.stageIndex = scriptData[id][19];
		triggered[id] = true;

		GameMIDlet.stopSound();
		GameMIDlet.playSound(6, 1, 0);
	} 

	public final void markDone(int id)
	{
		triggered[id] = true;
	} 

	/**
	 * The offset in pixels is byte19 * 100 + byte20, shifted into fixed point; 1 and 20 give 120
	 * pixels, or 122880. The script is marked triggered only if a kind-33 sprite was free.
	 */
	public final void spawnEffect(int id)
	{
		int effectX = scriptData[id][19] * 100 + scriptData[id][20] << 10;
		int effectY = scriptData[id][21] * 100 + scriptData[id][22] << 10;
		Sprite sprite;
		if ((sprite = spawnEntity(33, -1)) != null)
		{
			sprite.setFrame(scriptData[id][23]);
			sprite.loops = true;
			sprite.xPos = scene.xPos + effectX;
			sprite.yPos = scene.yPos + effectY;
			triggered[id] = true;
			((FollowSprite) sprite).followLeader = true;
			((FollowSprite) sprite).offsetX = effectX;
			((FollowSprite) sprite).offsetY = effectY;
		}
	} 

	public final void openPanel(int id)
	{
		startOverlay();
		triggered[id] = true;
	} 

	public final void triggerTargets(int id)
	{
		// Reads eight ids from bytes 19 to 26 and skips zeros. Kinds 14 and 15 are cast to
		// Obstacle and every other kind to Tower.
		for (int j = 0; j < 8; j++)
		{
			if (scriptData[id][19 + j] == 0 || entities[scriptData[id][19 + j]] == null)
				continue;
			Sprite sprite;
			if ((sprite = entities[scriptData[id][19 + j]]).kind == 15 || sprite.kind == 14)
				((Obstacle) sprite).activated = true;
			else
				((Tower) sprite).armed = true;
			// dirty marks fixed entities that a script changed.
			dirty[scriptData[id][19 + j]] = true;
		}

		triggered[id] = true;
	} 

	/**
	 * Byte 19 sets Player.stageIndex, and state 46 is what runEffectScene checks to read the
	 * player's stageInfo.
	 */
	public final void startCapture(int id)
	{
		triggered[id] = true;
		effectBusy = false;
		Player.stageIndex = scriptData[id][19];
		Player player;
		(player = (Player) scene).setState(46, 0, player.frameInfo);
	} 

	/**
	 * Offsets are bytes 19 and 20 times 16 pixels, so 3 gives 48.
	 */
	public final void setCameraOffset(int id)
	{
		triggered[id] = true;
		GameCanvas.cameraLocked = true;
		GameCanvas.lockOffsetX = scriptData[id][19] * 16;
		GameCanvas.lockOffsetY = scriptData[id][20] * 16;
	} 

	/**
	 * Ignored while an effect is busy, until stopEffect clears the flag. i is the wait in ticks, j
	 * and k are pixel positions shifted into fixed point, and l is the prompt frame. Its last
	 * digit picks the expected key mask, with the same table runAction uses for 1 to 9; for
	 * example, 23 gives 3 and mask 128.
	 */
	public final void startEffect(int i, int j, int k, int l)
	{
		if (effectBusy)
		{
			return;
		} else
		{
			startTick = game.animTick;
			((Player) scene).setBarScale(i);
			waitTicks = i;
			// With every hint sprite in use the effect runs without its sprite.
			if ((effectSprite = spawnEntity(33, -1)) != null)
			{
				effectSprite.setFrame(l);
				effectSprite.xPos = j << 10;
				effectSprite.yPos = k << 10;
				effectSprite.loops = true;
			}
			effectDone = false;
			switch (l % 10)
			{
				case 0: 
					effectMask = 32;
					break;

				case 1: 
					effectMask = 64;
					break;

				case 2: 
					effectMask = 4;
					break;

				case 3: 
					effectMask = 128;
					break;

				case 4: 
					effectMask = 1;
					break;

				case 5: 
					effectMask = 16;
					break;

				case 6: 
					effectMask = 2;
					break;

				case 7: 
					effectMask = 256;
					break;

				case 8: 
					effectMask = 8;
					break;

				case 9: 
					effectMask = 512;
					break;
			}
			game.resetKeyState();
			effectBusy = true;
			return;
		}
	} 

	public final boolean isWaitOver()
	{
		if (game.animTick - startTick >= waitTicks)
			return true;
		else
			return false;
	} 

	/**
	 * The effect completes only when keyCode equals the mask exactly; on success the prompt sprite
	 * is removed and the player's bar scale reset to zero.
	 */
	public final void checkEffect()
	{
		int key = game.keyCode;
		if (!effectDone && key == effectMask)
		{
			if (effectSprite != null)
				effectSprite.remove();
			effectDone = true;
			((Player) scene).setBarScale(0);
		}
	} 

	public final void stopEffect()
	{
		if (effectSprite != null)
			effectSprite.remove();
		effectBusy = false;
	} 

	/**
	 * Resets the clip to the full 240 by 320 screen before filling it.
	 */
	public final void fillScreen(Graphics g, int color)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	} 

	/**
	 * Clears the screen, then runs the circle wipe to its end and plays the burst sprite. When the
	 * burst's frames end, play resumes and both the player and the grabbed creature get new
	 * states, so grabbed[0] must be non-null here.
	 */
	public final void runIntro(Graphics g)
	{
		fillScreen(g, 0xFF000000);
		switch (subState)
		{
			default:
				break;

			case 0: 
				initCircleWipe();
				subState++;
				return;

			case 1: 
				if (drawCircleWipe(g))
					subState++;
				break;

			case 2: 
				burstSprite.advanceFrame();
				if (burstSprite.isFrameEnded())
				{
					endTransition();
					Player player;
					(player = (Player) scene).setState(31, 0, 0x2a | scene.groupFlags);
					((Creature)Player.grabbed[0]).setState(15, 0, Player.grabbed[0].frameInfo);
					Player.grabbed[0].clearFlag(4);
				}
				break;
		}
	} 

	/**
	 * On the first frame, state 46 reads stageInfo at 11, 8, 9 and 7 (wait, x, y, frame), with
	 * index 10 deciding on particles. State 48 reads stageInfo2 at indexes one lower. The scene
	 * ends on the matching key press or when the wait runs out.
	 */
	public final void runEffectScene(Graphics g)
	{
		if (effectSprite != null)
			effectSprite.advanceFrame();
		Player player = (Player) scene;
		switch (subState)
		{
			case 0: 
				if (scene.state == 46)
				{
					int info[] = player.stageInfo;
					startEffect(info[11], info[8], info[9], info[7]);
					if (info[10] >= 0 && !effectDone)
					{
						waiting = true;
						startParticles();
					} else
					{
						waiting = false;
					}
				} else
				if (scene.state == 48)
				{
					int info2[] = player.stageInfo2;
					startEffect(info2[10], info2[7], info2[8], info2[6]);
					if (info2[9] >= 0 && !effectDone)
					{
						waiting = true;
						startParticles();
					} else
					{
						waiting = false;
					}
				}
				game.resetKeyState();
				subState++;
				return;

			case 1: 
				if (waiting)
				{
					game.drawParticles(g);
					game.updateParticles();
				} else
				{
					map.draw(g);
				}
				checkEffect();
				if (effectDone)
				{
					game.clearParticles();
					stopEffect();
					endTransition();
					return;
				}
				if (isWaitOver())
				{
					game.clearParticles();
					stopEffect();
					endTransition();
				}
				break;
		}
	} 

	public final void runCameraScene(Graphics g)
	{
		if (effectSprite != null)
			effectSprite.advanceFrame();
		// The boss prompt is placed at BossActor.promptX and promptY plus the camera, so it is
		// drawn at those screen coordinates.
		BossActor boss = (BossActor) entityGroups[18][0];
		switch (subState)
		{
			default:
				break;

			case 0: 
				startEffect(boss.timer, BossActor.promptX, BossActor.promptY, BossActor.promptKey);
				if (effectSprite != null)
				{
					effectSprite.xPos += game.cameraX;
					effectSprite.yPos += game.cameraY;
				}
				waiting = true;
				startParticles();
				game.resetKeyState();
				subState++;
				return;

			case 1: 
				game.drawParticles(g);
				game.updateParticles();
				checkEffect();
				if (effectDone)
				{
					game.clearParticles();
					stopEffect();
					endTransition();
					// attackBlocked is true only when the key was pressed before the wait ran out.
					BossActor.attackBlocked = true;
					return;
				}
				if (isWaitOver())
				{
					game.clearParticles();
					stopEffect();
					endTransition();
					BossActor.attackBlocked = false;
				}
				break;
		}
	} 

	/**
	 * Does nothing if the overlay is already showing; otherwise the bars start fully open and move
	 * in at phase 0.
	 */
	public final void startOverlay()
	{
		if (!overlayActive)
		{
			overlayActive = true;
			overlayPhase = 0;
			overlayTop = 0;
			overlayBottom = 320;
		}
	} 

	/**
	 * Closes the bars from fully open while pausing with mode 4, so the map is still drawn; the
	 * action runs once the bars meet.
	 */
	public final void startOverlayAction(int action)
	{
		if (!overlayActive)
		{
			overlayActive = true;
			overlayPhase = 3;
			overlayTop = 0;
			overlayBottom = 320;
			overlayAction = action;
			beginTransition(4, 0);
		}
	} 

	/**
	 * Unlike startOverlayAction, this runs even when the overlay is active and keeps the current
	 * bar positions.
	 */
	public final void startOverlayForced(int action)
	{
		overlayActive = true;
		overlayPhase = 3;
		overlayAction = action;
		beginTransition(4, 0);
	} 

	public final void setOverlayClosing()
	{
		overlayPhase = 1;
	} 

	// letterbox bars: phase 0 opens, 2 holds, 1 closes, 3 closes fully and then runs overlayAction
	public final void drawOverlay(Graphics g)
	{
		if (!overlayActive)
			return;
		g.setClip(0, 0, 240, 320);
		g.setColor(0, 0, 0);
		// The top bar covers rows 0 to overlayTop and the bottom bar covers rows from
		// overlayBottom down, each edged by a divider.
		g.fillRect(0, 0, 240, overlayTop);
		game.drawDivider(g, 0, overlayTop - 4, 240);
		g.setColor(0, 0, 0);
		g.fillRect(0, overlayBottom, 240, 320);
		game.drawDivider(g, 0, overlayBottom, 240);
		if (overlayPhase == 0)
		{
			// With speed 5 and mid 35, the bars reach their held position after seven frames.
			overlayTop += overlaySpeed;
			overlayBottom -= overlaySpeed;
			if (overlayTop >= overlayMid)
			{
				overlayTop = overlayMid;
				overlayBottom = 320 - overlayMid;
				overlayPhase = 2;
			}
		} else
		if (overlayPhase == 2)
		{
			return;
		} else
		if (overlayPhase == 1)
		{
			overlayTop -= overlaySpeed;
			overlayBottom += overlaySpeed;
			if (overlayTop <= 0)
			{
				overlayTop = 0;
				overlayBottom = 320;
				overlayActive = false;
			}
		} else
		if (overlayPhase == 3)
		{
			// At double speed the bars meet at 160 after 16 frames. They are then snapped to 160,
			// and the chosen action runs again on each later frame that phase 3 lasts.
			overlayTop += overlaySpeed * 2;
			overlayBottom -= overlaySpeed * 2;
			if (overlayTop >= 160)
			{
				overlayTop = 160 / overlaySpeed * overlaySpeed;
				overlayBottom = 160 / overlaySpeed * overlaySpeed;
				switch (overlayAction)
				{
					default:
						break;
					case 0: 
						String s = "\u522b\u6c14\u9981\uff0c\u6210\u529f\u5c31\u5728\u60a8\u773c\u524d\uff0c\u60a8\u53ef\u4ee5\u9009\u62e9\u590d\u6d3b\u6765\u7ee7\u7eed\u6311\u6218\uff0c\u89d2\u8272\u590d\u6d3b\u77ed\u4fe1\u6bcf\u67611\u5143\uff0c\u4e0d\u542b\u901a\u8baf\u8d39";

						messageBox.showConfirmDialog(s, 2 , 93, 40, game.font, 0xffff00);
						return;

					case 1:
						game.gotoStageLoading();
						return;

					case 2:
						game.gotoEnding();
						break;
				}
			}
		}
	} 

	/**
	 * Labels each active kind-33 sprite whose frame is 10 to 19 with text 15 pixels above its
	 * screen position.
	 */
	public final void drawHints(Graphics g)
	{
		if (entityGroups[33] == null)
			return;
		for (int i = 0; i < entityGroups[33].length; i++)
		{
			Sprite sprite;
			if ((sprite = entityGroups[33][i]).frameIndex >= 10 && sprite.frameIndex <= 19 && sprite.isActive)
				game.drawOutlinedText(g, "\u5feb\u901f\u8fde\u6309", sprite.xPos - game.cameraX >> 10, (sprite.yPos - game.cameraY >> 10) - 15, -12571861, -1278161, 33);
		}

	} 
}

/*
 * Runs the game's screen-state machine. A background thread paces repaints, and paint dispatches
 * on the static state to a drawing method that also advances that screen's logic and reads input.
 * Most screens count through stateStep, one step per frame, until a final value switches state and
 * resets the counter to 0. Key presses go into a three-slot ring buffer read by pollKey and into
 * the keyCode field for held input. During play (state 4) the Engine singleton ticks and renders,
 * and updateCamera moves a fixed-point camera toward a framing position chosen from the target
 * sprite's state.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import swordmansms.AdBridge;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Last mapped key flag. keyPressed and keyRepeated set it, and keyReleased or resetKeyState
	 * clear it; unlike the ring buffer it is not consumed when read.
	 */
	public int keyCode;
	public int frameCount;
	/**
	 * Target milliseconds between repaints in run, which sleeps four fifths of the remaining time:
	 * with 30 ms already spent, (100 - 30) * 4 / 5 = 56 ms.
	 */
	public static int frameTime = 100;
	protected Thread gameThread;
	protected GameMIDlet midlet;
	/**
	 * Volatile because paint writes painting on the UI thread while run reads both flags on the
	 * game thread; run requests no repaint while painting is true.
	 */
	private volatile boolean running;
	private volatile boolean painting;
	/**
	 * Set after a level finishes loading and when the canvas is hidden; updateLoading combines it
	 * with whether the stage changed to decide whether engine data is released and reloaded.
	 */
	private boolean resumePending;
	/**
	 * The 240 by 320 pixel view in fixed point with 10 fractional bits, so 240 px is stored as
	 * 245760.
	 */
	private int viewWidthFixed;
	private int viewHeightFixed;
	/**
	 * Top-left corner of the view in world coordinates, fixed point with 10 fractional bits;
	 * clampCamera keeps it inside the map.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Per-frame camera step, at most 20 px horizontally and 21 px vertically, rebuilt on every
	 * updateCamera call.
	 */
	private int scrollDX;
	private int scrollDY;
	/**
	 * Set either by setTarget, which makes updateCamera skip automatic framing, or by updateCamera
	 * itself each frame.
	 */
	private int targetX;
	private int targetY;
	private boolean hasTarget;
	public int animTick;
	/**
	 * Per-screen sub-step counter whose meaning depends on state: a loading step, the first text
	 * line of a dialog page, an intro phase, or the settings phase.
	 */
	private int stateStep;
	/**
	 * Static so any class can switch screens; paint dispatches on it once per frame.
	 */
	public static int state;
	/**
	 * Main menu cursor, kept between minItem and maxItem and wrapped at both ends by drawMainMenu.
	 */
	public int selectedItem;
	public int minItem;
	public int maxItem;
	/**
	 * Indexed by main menu item number; entry 6 replaces entry 3 when sound is off (saveData[1] ==
	 * 0).
	 */
	public static final String[] menuItems = {
		"\u8fd4\u56de\u6e38\u620f", "\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", " \u58f0\u97f3  \u5f00", "    \u5e2e\u52a9", "    \u5173\u4e8e", " \u58f0\u97f3  \u5173"
	};
	/**
	 * Engine captured at loading step 11; null before the first level load and again after a stage
	 * change releases the engine.
	 */
	public Engine world;
	public int stageIndex;
	Font font;
	private String dialogText;
	/**
	 * State shown before the most recent state change, recorded at the end of paint; updateLoading
	 * compares it with 27 to decide whether saved positions survive.
	 */
	int prevState;
	int lastState;
	/**
	 * When set, updateCamera aims at a fixed offset from the target and skips both the per-state
	 * framing and the scroll gating.
	 */
	public static boolean cameraLocked;
	public static int lockOffsetX;
	public static int lockOffsetY;
	public boolean allowScrollX;
	public boolean allowScrollY;
	/**
	 * Entry 0 is the sound prompt text; entries 1 and 2 are drawn at the left and right soft key
	 * positions on every yes/no screen.
	 */
	String[] optionLabels = {
		"\u662f\u5426\u5f00\u542f\u6e38\u620f\u97f3\u6548", "\u662f", "\u5426"
	};
	private String storyText;
	/**
	 * Stage index of the last fresh load; -1 means none yet.
	 */
	int selectedSlot = -1;
	/**
	 * Where the help dialog returns: 0 goes to the main menu, 1 goes back to the in-game settings
	 * overlay.
	 */
	public int storyMode;
	/**
	 * Page layout shared by every text screen, overwritten by each loadText call.
	 */
	static int pageLineCount;
	static int linesPerPage;
	static int pageTextX;
	static int pageTextY;
	static int pageLineHeight;
	/**
	 * Counts repaints in run and wraps from 5 back to 0.
	 */
	int updateCounter;
	/**
	 * canAcceptInput rejects input while locked and spends one inputDelay tick on each call.
	 */
	public boolean inputLocked;
	public int inputDelay;
	/**
	 * Rectangle of the sliding text panel; startPanelOpen, slidePanelIn and slidePanelOut animate
	 * panelY and panelH.
	 */
	public int panelX = 12;
	public int panelY = 120;
	public int panelW = 216;
	public int panelH = 70;
	public long lastTick;
	public int arrowFrame;
	/**
	 * One row of identical ARGB pixels, shared by fillRowsWithColor and fillAlphaRows, which
	 * refill it before each use.
	 */
	private static int[] rowBuffer = new int[240];
	public String title;
	/**
	 * Lines produced by wrapText and paged by drawTextPage; firstLine is the index of the first
	 * visible line.
	 */
	public String[] lines;
	public int lineHeight = 10;
	public int firstLine = 0;
	public int linesVisible = 2;
	public int titleX;
	public int titleY;
	public int textX;
	public int textY;
	/**
	 * Pixel width that wrapText fills before starting a new line.
	 */
	public int wrapWidth = 112;
	private static Image[] cachedImages = new Image[4];
	public static boolean tintAndClipEnabled = false;
	public static int drawClipX;
	public static int drawClipY;
	public static int drawClipWidth;
	public static int drawClipHeight;
	public static int tintAlpha;
	public static short tintColor;
	/**
	 * Three-slot ring buffer. One slot always stays empty so full and empty can be told apart, so
	 * at most two unread keys are held.
	 */
	private static int[] keyBuffer = new int[3];
	private static int keyWriteIndex = 0;
	private static int keyReadIndex = 0;

	/**
	 * Indexed as [row][segment][field]; allocated by initParticles and dropped by clearParticles.
	 */
	private int[][][] particles;
	/**
	 * Both images come from /res/otherPng.bin, scrollImage from index 0 and slideImage from index
	 * 1.
	 */
	public Image scrollImage;
	public Image slideImage;
	public int scrollX1;
	public int scrollX2;
	public int scrollSpeed;
	/**
	 * Y positions of the upper and lower decorative bands; drawScrollBg clips its drawing to the
	 * space between them.
	 */
	public int bandTop;
	public int bandBottom;
	public int slideSpeed;
	public int stepCounter;
	public int slideX;
	public int slideY;
	/**
	 * Created in startNewGame, animated on the intro slide and drawn on the menu screens.
	 */
	public static Sprite hero;
	/**
	 * Each cloud moves left by cloudSpeed per frame and jumps back to x 138 once below 23; the
	 * second cloud waits cloudDelay frames before it first appears.
	 */
	public int cloudX1;
	public int cloudX2;
	public int cloudDelay;
	public int cloudSpeed;
	/**
	 * True while the story page overlays play in state 4; the engine renders but does not tick
	 * during that time.
	 */
	public static boolean inDialog;
	/**
	 * Frame countdowns: blankTimer sets how long the empty-archive screen stays, and messageTimer
	 * makes the story page read keys only on every tenth frame.
	 */
	public int blankTimer;
	public int messageTimer;
	/**
	 * Direction codes passed to drawCursorLines.
	 */
	public static int arrowLeft = 0;
	public static int arrowRight = 1;
	/**
	 * Indexed by menuCursor in the settings overlay; entry 4 replaces entry 2 when sound is off.
	 */
	public String[] menuLabels;
	public int menuCursor;
	public int menuMax;
	public int menuMin;
	/**
	 * Painted and updated by paint while state is 27.
	 */
	public static PromoScreen archiveScreen;


	/**
	 * The view size is stored in fixed point and the first frame starts the intro sequence (state
	 * 0). The thread starts before running is set, and its loop requests no repaint until running
	 * becomes true.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.scrollSpeed = 4;
		this.slideSpeed = 10;
		this.cloudX1 = 138;
		this.cloudX2 = 138;
		this.cloudDelay = 15;
		this.cloudSpeed = 4;
		this.blankTimer = 10;
		this.messageTimer = 10;
		this.menuLabels = new String[]{
			"\u8fd4\u56de\u4e3b\u83dc\u5355", "\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3 \u5f00", "\u5e2e  \u52a9", "\u58f0\u97f3 \u5173"
		};
		this.midlet = midlet;
		this.gameThread = new Thread(this);
		this.gameThread.start();
		this.running = true;
		this.painting = false;
		GameCanvas.state = 0;
		this.viewWidthFixed = 240 * 1024;
		this.viewHeightFixed = 320 * 1024;
		this.setFullScreenMode(true);
		archiveScreen = new PromoScreen(this);
	}

	/**
	 * Overrides automatic framing in updateCamera until resetScroll. The camera still approaches
	 * the point at no more than 20 px horizontally or 21 px vertically per frame, and no scroll
	 * gating applies.
	 */
	public final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
		this.hasTarget = true;
	}

	public final void resetScroll() {
		this.hasTarget = false;
	}

	/**
	 * Game logic runs inside paint, once per repaint. The painting flag keeps run from requesting
	 * another repaint until this frame ends. Font.getFont(0, 0, 16) asks for the system face,
	 * plain style and large size.
	 */
	public final void paint(Graphics g) {
		++this.frameCount;
		this.painting = true;
		g.setFont(Font.getFont(0, 0, 16));
		this.font = g.getFont();

		try {
			switch (GameCanvas.state) {
				case 0 -> this.drawIntro(g);
				case 1 -> this.drawLoadingScreen(g);
				case 2 -> this.drawMainMenu(g);
				case 3 -> this.drawLevelLoading(g);
				case 4 -> {
					// While the story page is open the world is drawn frozen, because tick is
					// skipped and only render runs.
					++this.animTick;
					if (!inDialog) {
						Engine.getInstance().tick();
					}
					Engine.getInstance().render(g);
					if (inDialog) {
						this.drawStoryPage(g);
					}
				}
				case 5 -> this.drawEnding(g);
				case 9, 10 -> this.drawDialog(g);
				case 18 -> this.drawConfirmLeave(g);
				case 19 -> this.drawSoundPrompt(g);
				case 20 -> this.drawSaveConfirm(g);
				case 21 -> this.drawLevelSelect(g);
				case 22 -> this.drawIntroSlide(g);
				case 23 -> this.drawEmptyArchive(g);
				case 24 -> this.drawSettings(g);
				case 25 -> this.drawStartup(g);
				case 27 -> {
					GameCanvas.archiveScreen.paint(g);
					GameCanvas.archiveScreen.dispatchUpdate();
				}
				default -> {
				}
			}

			// prevState changes only on a transition, so it keeps the state that came before the
			// current one for as long as the current one lasts.
			if (this.lastState != GameCanvas.state) {
				this.prevState = this.lastState;
			}

			this.lastState = GameCanvas.state;
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.painting = false;

	}

	/**
	 * Lines end at '\r' followed by one more character, so the next line starts two characters
	 * later. The method skips skipLines lines, draws at most maxLinesToDraw, and returns true once
	 * the last line is reached. For "A\r\nB\r\nC" with skip 1 and max 1 it draws "B" and returns
	 * false; with skip 2 it draws "C" and returns true.
	 */
	public final boolean drawWrappedText(Graphics g, String text, int skipLines, int maxLinesToDraw, int x, int y, int lineHeight, int anchor) {
		int tail = 0;
		int newlineAt;
		do {
			newlineAt = text.indexOf('\r', tail);
			if (--skipLines < 0) {
				--maxLinesToDraw;
				if (newlineAt == -1) {
					g.drawString(text.substring(tail), x, y, anchor);
				} else {
					g.drawString(text.substring(tail, newlineAt), x, y, anchor);
				}

				y += lineHeight;
			}

			tail = newlineAt + 2;
		} while (newlineAt >= 0 && maxLinesToDraw > 0);

		return newlineAt < 0;
	}

	/**
	 * Snaps straight to the default player framing without any gradual scroll: 48 px from the left
	 * edge when facing right, 192 px otherwise, and 192 px below the top. It then clamps the
	 * camera and passes the pixel corner to updateCell.
	 */
	public final void centerCamera() {
		this.resetScroll();
		this.cameraX = this.world.scene.xPos - this.viewWidthFixed / 2;
		this.cameraY = this.world.scene.yPos - this.viewHeightFixed * 3 / 4;
		if (!this.world.scene.facingLeft) {
			this.cameraX = this.world.scene.xPos - 48 * 1024;
		} else {
			this.cameraX = this.world.scene.xPos - 192 * 1024;
		}

		this.cameraY = this.world.scene.yPos - 192 * 1024;
		this.scrollDY = 0;
		this.scrollDX = 0;
		this.clampCamera();
		this.world.updateCell(this.cameraX >> 10, this.cameraY >> 10);
	}

	/**
	 * Each frame this picks a target sprite, works out where the camera should be, decides per
	 * axis whether scrolling is allowed, and then either steps toward that point or snaps onto it.
	 * The target is the player while Player.attacksPending is set and Player.grabbed[0] otherwise.
	 * A null target leaves the camera where it is for this frame.
	 */
	public final void updateCamera() {
		this.allowScrollX = true;
		this.allowScrollY = true;
		Sprite target;
		if (Player.attacksPending) {
			target = this.world.getPlayer();
		} else {
			target = Player.grabbed[0];
		}

		if (target == null) {
			return;
		}

		if (!this.hasTarget) {
			if (GameCanvas.cameraLocked) {
				// lockOffsetX/Y are shifted by 10 like every other position here, giving a fixed
				// offset from the target.
				this.targetX = target.xPos - (GameCanvas.lockOffsetX << 10);
				this.targetY = target.yPos - (GameCanvas.lockOffsetY << 10);
			} else {
				// Player framing depends on its state. States 7 and 11 and state 6 with
				// hangFromAir set use the opposite facing sense, so the player is kept near the
				// other edge. State 38 uses wider margins of 32 and 208 px.
				if (target == this.world.getPlayer()) {
					if (target.state == 15) {
						// An offset of 48 px puts the target 48 px from the left edge. With
						// facingLeft, 192 px puts it 48 px from the right of the 240 px view.
						// Subtracting 192 px vertically leaves it 128 px above the bottom of the
						// 320 px view.
						if (!target.facingLeft) {
							this.targetX = target.xPos - 48 * 1024 + 10 * 1024;
						} else {
							this.targetX = target.xPos - 192 * 1024 - 10 * 1024;
						}

						this.targetY = target.yPos - 192 * 1024;
					} else if (target.state == 6) {
						if (((Player) target).hangFromAir == 0) {
							if (!target.facingLeft) {
								this.targetX = target.xPos - 48 * 1024;
							} else {
								this.targetX = target.xPos - 192 * 1024;
							}

							this.targetY = target.yPos - 80 * 1024;
						} else {
							if (target.facingLeft) {
								this.targetX = target.xPos - 48 * 1024;
							} else {
								this.targetX = target.xPos - 192 * 1024;
							}

							this.targetY = target.yPos - 192 * 1024;
						}
					} else if (target.state != 7 && target.state != 11) {
						if (target.state == 8) {
							if (!target.facingLeft) {
								this.targetX = target.xPos - 48 * 1024;
							} else {
								this.targetX = target.xPos - 192 * 1024;
							}

							this.targetY = target.yPos - 192 * 1024;
						} else if (target.state == 45) {
							if (!target.facingLeft) {
								this.targetX = target.xPos - 48 * 1024;
							} else {
								this.targetX = target.xPos - 192 * 1024;
							}

							this.targetY = target.yPos - 192 * 1024;
						} else if (target.state == 38) {
							if (!target.facingLeft) {
								this.targetX = target.xPos - 32 * 1024;
							} else {
								this.targetX = target.xPos - 208 * 1024;
							}

							this.targetY = target.yPos - 192 * 1024;
						} else {
							if (!target.facingLeft) {
								this.targetX = target.xPos - 48 * 1024;
							} else {
								this.targetX = target.xPos - 192 * 1024;
							}

							this.targetY = target.yPos - 192 * 1024;
						}
					} else {
						if (target.facingLeft) {
							this.targetX = target.xPos - 48 * 1024;
						} else {
							this.targetX = target.xPos - 192 * 1024;
						}

						this.targetY = target.yPos - 192 * 1024;
					}
				} else {
					// A non-player target is framed by the scene's facing. In scene states 30 and
					// 31 it sits 96 or 144 px from the left edge, 24 px either side of the 120 px
					// centre.
					if (Engine.getInstance().scene.state != 31 && Engine.getInstance().scene.state != 30) {
						if (!Engine.getInstance().scene.facingLeft) {
							this.targetX = target.xPos - 48 * 1024;
						} else {
							this.targetX = target.xPos - 192 * 1024;
						}
					} else if (!Engine.getInstance().scene.facingLeft) {
						this.targetX = target.xPos - 96 * 1024;
					} else {
						this.targetX = target.xPos - 144 * 1024;
					}

					this.targetY = target.yPos - 192 * 1024;
				}

				int velocity;
				int delta;
				// An axis is frozen while the target moves one way and the camera would have to
				// move the other, so the view never scrolls back against the motion. For example,
				// velX > 0 with targetX below cameraX stops horizontal scrolling.
				if (target.velX != 0) {
					delta = this.targetX - this.cameraX;
					velocity = target.velX;
					if (velocity > 0 && delta < 0 || velocity < 0 && delta > 0) {
						this.allowScrollX = false;
					}
				} else if (target == this.world.getPlayer() && (target.state == 25 || target.tickStartState == 25 || target.state == 31 || target.tickStartState == 31)) {
					this.allowScrollX = false;
				}

				if (target.velY != 0) {
					delta = this.targetY - this.cameraY;
					velocity = target.velY;
					if (velocity > 0 && delta < 0 || velocity < 0 && delta > 0) {
						this.allowScrollY = false;
					}
				} else if (target == this.world.getPlayer() && (target.state == 11 || target.tickStartState == 11 || target.state == 25 || target.tickStartState == 25 || target.state == 31 || target.tickStartState == 31)) {
					this.allowScrollY = false;
				}

				// Kind 0 targets are treated as Player here. State 38 or hanging on a bar
				// re-enables both axes after the gating above.
				if (target.kind == 0 && (target.state == 38 || ((Player) target).hangingOnBar)) {
					this.allowScrollX = true;
					this.allowScrollY = true;
				}
			}
		}

		// This check runs even with a manual target or a camera lock, so a player with a set
		// target always allows scrolling on both axes.
		if (target != null && target.kind == 0 && ((Player) target).target != null) {
			this.allowScrollX = true;
			this.allowScrollY = true;
		}

		this.scrollDY = 0;
		this.scrollDX = 0;
		// Far targets are approached at a capped speed and near ones are snapped to. With the
		// camera at 100 px and the target at 130 px, this frame moves 20 px and the next frame
		// snaps the remaining 10 px.
		if (this.allowScrollX) {
			if (this.cameraX < this.targetX) {
				if (this.targetX - this.cameraX > 20 * 1024) {
					this.scrollDX = 20 * 1024;
				} else {
					this.cameraX = this.targetX;
				}
			} else if (this.cameraX > this.targetX) {
				if (this.cameraX - this.targetX > 20 * 1024) {
					this.scrollDX = -(20 * 1024);
				} else {
					this.cameraX = this.targetX;
				}
			}
		} else {
			this.scrollDX = 0;
		}

		if (this.allowScrollY) {
			if (this.cameraY < this.targetY) {
				if (this.targetY - this.cameraY > 21 * 1024) {
					this.scrollDY = 21 * 1024;
				} else {
					this.cameraY = this.targetY;
				}
			} else if (this.cameraY > this.targetY) {
				if (this.cameraY - this.targetY > 21 * 1024) {
					this.scrollDY = -(21 * 1024);
				} else {
					this.cameraY = this.targetY;
				}
			}
		} else {
			this.scrollDY = 0;
		}

		// Any snap above has already set the position directly; the step only adds a non-zero
		// amount in the capped case.
		this.cameraX += this.scrollDX;
		this.cameraY += this.scrollDY;
		this.clampCamera();
		this.world.updateCell(this.cameraX >> 10, this.cameraY >> 10);
	}

	// Camera coordinates are fixed point with 10 fractional bits.
	private void clampCamera() {
		// Dropping the fraction snaps the camera to whole pixels. The view is kept inside the map,
		// so a 480 px wide map allows x up to 239. A map smaller than the view makes the upper
		// bound negative, and the max then pins the camera at 0.
		int pixelX = this.cameraX >> 10;
		int pixelY = this.cameraY >> 10;
		int clampedX = Math.max(Math.min(pixelX, this.world.map.pixelWidth() - 240 - 1), 0);
		int clampedY = Math.max(Math.min(pixelY, this.world.map.pixelHeight() - 320 - 1), 0);
		this.cameraX = clampedX << 10;
		this.cameraY = clampedY << 10;
	}

	/**
	 * Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, so the labels sit in the bottom
	 * corners at 304 px.
	 */
	public final void drawSoftKeys(Graphics g, boolean showPage, boolean showBack) {
		if (showPage) {
			this.drawOutlinedText(g, "\u7ffb\u9875", 16, 304, -12950184, -7609142, 36);
		}

		if (showBack) {
			this.drawOutlinedText(g, "\u8fd4\u56de", 224, 304, -12950184, -7609142, 40);
		}

	}

	public final void startNewGame() {
		// drawIntro calls this on its first step, before any screen paints GameObject.pool[4] or
		// hero.
		GameMIDlet.syncRecord(0);
		GameMIDlet.initialize();
		GameObject.create(4, 1);
		SpriteData.load(38, 1);
		hero = Sprite.create(38, SpriteData.getCached(38));
	}

	private void drawIntro(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// Each step runs on its own frame, so the intro takes five frames and then opens the sound
		// prompt (state 19) with an empty key buffer.
		if (this.stateStep == 0) {
			this.startNewGame();
			++this.stateStep;
			System.currentTimeMillis();
		} else if (this.stateStep == 1) {
			System.currentTimeMillis();
			++this.stateStep;
			System.currentTimeMillis();
			cachedImages[0] = null;
		} else if (this.stateStep == 2) {
			System.currentTimeMillis();
			++this.stateStep;
			System.currentTimeMillis();
			cachedImages[1] = null;
			cachedImages[2] = null;
		} else if (this.stateStep == 3) {
			System.currentTimeMillis();
			++this.stateStep;
			cachedImages[3] = null;
		} else if (this.stateStep == 4) {
			this.stateStep = 0;
			GameCanvas.state = 19;
			this.clearKeyBuffer();
		}

	}

	/**
	 * Stores the sound choice in saveData[1]: the key mapped from device code -6 stores 1 and the
	 * one from -7 stores 0. Either key then starts the first loading screen (state 1) at step 0.
	 * Any other key leaves the prompt showing.
	 */
	private final void drawSoundPrompt(Graphics g) {
		this.clearScreen(g, 0);
		g.setColor(-16768478);
		g.fillRect(10, 206, 220, 104);
		this.drawDivider(g, 0, 200, 240);
		this.drawDivider(g, 0, 310, 240);
		this.drawOutlinedText(g, this.optionLabels[0], 120, 256, -11529967, -1278161, 33);
		this.drawOutlinedText(g, this.optionLabels[1], 20, 300, -13412018, -8393267, 36);
		this.drawOutlinedText(g, this.optionLabels[2], 220, 300, -13412018, -8393267, 40);
		int key = this.pollKey();
		if (key == 262144 || key == 524288) {
			if (key == 262144) {
				GameMIDlet.saveData[1] = (byte) 1;
			} else {
				GameMIDlet.saveData[1] = (byte) 0;
			}

			GameCanvas.state = 1;
			this.stateStep = 0;
		}

	}

	private final void drawLoading(Graphics g) {
		// Only steps 10 to 13 do work. Steps 0 to 9 are empty frames that fill the progress bar,
		// and setHost runs before setup. drawLoadingScreen leaves once the counter reaches 14.
		switch (this.stateStep) {
			case 10 -> {
				this.slideImage = GameMIDlet.loadImage("/res/otherPng.bin", 1);
				this.scrollX1 = 44;
				this.scrollX2 = -152;
			}
			case 11 -> Engine.setHost(this);
			case 12 -> this.scrollImage = GameMIDlet.loadImage("/res/otherPng.bin", 0);
			case 13 -> {
				Engine.setup(this);
				this.clearKeyBuffer();
			}
		}

		++this.stateStep;
	}

	public final void updateLoading(Graphics g, int index) {
		// Steps 0 to 12 run one per frame; drawLevelLoading leaves at 14. Step 10 has no work.
		boolean isNewLevel = Engine.loadedIndex != index;

		try {
			switch (this.stateStep) {
				case 0 -> SpriteData.clearUnlocked();
				case 1 -> {
					// A stage change after an earlier load releases the engine and the unlocked
					// sprite data before the new level loads.
					if (this.resumePending && isNewLevel) {
						Engine.release();
						SpriteData.disposeUnlocked();
						this.world = null;
					}
				}
				// Steps 2 to 9 load level parts 0 to 7. They are skipped when resuming the same
				// stage, which keeps the loaded world.
				case 2, 3, 4, 5, 6, 7, 8, 9 -> {
					if (!this.resumePending || isNewLevel) {
						Engine.loadLevel(this, index, this.stateStep - 2);
					}
				}
				case 11 -> {
					this.world = Engine.getInstance();
					// The saved position survives only when the same stage is reloaded straight
					// from state 27; otherwise it is cleared.
					if (index != this.selectedSlot || this.prevState != 27) {
						this.selectedSlot = index;
						this.world.savedX = 0;
						this.world.savedY = 0;
					}
				}
				case 12 -> {
					this.world.reset();
					this.resumePending = true;
				}
			}

			// The increment sits inside the try, so a step that throws is retried on the next
			// frame instead of being skipped.
			++this.stateStep;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawDialog(Graphics g) {
		switch (GameCanvas.state) {
			case 9, 10 -> {
				this.clearScreen(g, 0);
				g.setColor(-16768478);
				g.fillRect(12, 8, 216, 304);
				this.drawDivider(g, 0, 1, 240);
				this.drawDivider(g, 0, 312, 240);
				// The page soft key is shown only when the text has more lines than one page
				// holds.
				this.drawSoftKeys(g, GameCanvas.pageLineCount > GameCanvas.linesPerPage, true);
				g.setColor(255, 136, 51);
				boolean finished = this.drawWrappedText(g, this.dialogText, this.stateStep, GameCanvas.linesPerPage, GameCanvas.pageTextX, GameCanvas.pageTextY, GameCanvas.pageLineHeight, 20);
				int key = this.pollKey();
				if (key == 262144) {
					if (finished) {
						this.stateStep = 0;
					} else {
						this.stateStep += GameCanvas.linesPerPage;
					}

					this.clearKeyBuffer();
				} else if (key == 524288) {
					this.stateStep = 10;
					this.dialogText = null;
					this.clearKeyBuffer();
					// In storyMode 1 the dialog returns to settings at step 1, so the menu is
					// usable at once without waiting for the overlay to open again. Loading text
					// index 2 there also resets the shared page layout.
					if (this.storyMode == 0) {
						this.gotoMainMenu();
					} else {
						GameCanvas.state = 24;
						this.storyText = null;
						this.storyText = loadText("/res/string.bin", 2);
						this.stateStep = 1;
					}
				}
			}
			default -> {
			}
		}
	}

	/**
	 * The clip is reset first so the fill covers the whole screen whatever clip the previous
	 * drawing left.
	 */
	public final void clearScreen(Graphics g, int color) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static final String loadText(String path, int index) {
		String result = null;
		byte[] data;
		if ((data = GameMIDlet.readResource(path, index)) != null) {
			// Header layout: bytes 0-1 pageLineCount, byte 2 linesPerPage, byte 3 pageTextX, byte 4
			// pageTextY, byte 5 pageLineHeight, bytes 6-7 the length in bytes. Two-byte characters
			// start at byte 8. These statics are shared, so each load replaces the layout used by
			// any text already on screen. A missing resource returns null and leaves them
			// unchanged.
			GameCanvas.pageLineCount = GameMIDlet.readInt(data, 0, 2);
			GameCanvas.linesPerPage = GameMIDlet.readInt(data, 2, 1);
			GameCanvas.pageTextX = GameMIDlet.readInt(data, 3, 1);
			GameCanvas.pageTextY = GameMIDlet.readInt(data, 4, 1);
			GameCanvas.pageLineHeight = GameMIDlet.readInt(data, 5, 1);
			// The length field counts bytes, so 40 bytes give 20 characters read from bytes 8 to
			// 47.
			int len = GameMIDlet.readInt(data, 6, 2) / 2;
			char[] chars = new char[len];
			for (int i = 0; i < len; ++i) {
				chars[i] = (char) GameMIDlet.readInt(data, i * 2 + 8, 2);
			}
			result = new String(chars);
		}

		return result;
	}

	/**
	 * repaint only requests a frame, and paint runs later on the UI thread. The loop ends when
	 * stopThread clears gameThread, and any exception, including an interrupted sleep, ends it
	 * silently.
	 */
	public final void run() {
		try {
			long start = System.currentTimeMillis();
			this.updateCounter = 0;
			System.currentTimeMillis();
			while (this.gameThread != null) {
				if (this.running && !this.painting) {
					long delta;
					if ((delta = System.currentTimeMillis() - start) < frameTime) {
						Thread.sleep((frameTime - delta) * 4L / 5L);
					}

					this.repaint();
					start = System.currentTimeMillis();
					if (++this.updateCounter == 5) {
						this.updateCounter = 0;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// Translates device key codes into the game's key bit flags.
	private int mapKey(int keyCode) {
		// Codes with no case map to 0, the same value pollKey returns for an empty buffer.
		return switch (keyCode) {
			case -7 -> 524288;
			case -6 -> 262144;
			case -5, 53 -> 16;
			case -4, 5, 54 -> 2;
			case -3, 2, 52 -> 1;
			case -2, 6, 56 -> 8;
			case -1, 1, 50 -> 4;
			case 35 -> 2048;
			case 42 -> 1024;
			case 48 -> 32;
			case 49 -> 64;
			case 51 -> 128;
			case 55 -> 256;
			case 57 -> 512;
			default -> 0;
		};
	}

	public final void keyPressed(int keyCode) {
		// Every key is buffered even while input is locked. Only keyCode is gated, and the -6 soft
		// key gets through regardless. During play that key opens settings and pauses the text
		// cache.
		int mapped = this.mapKey(keyCode);
		this.pushKey(mapped);
		if (!this.canAcceptInput() && mapped != 262144) {
			return;
		}

		this.keyCode = mapped;
		if (this.keyCode == 262144 && GameCanvas.state == 4) {
			this.openSettings();
			Engine.textCache.pause();
		}

	}

	public final boolean canAcceptInput() {
		// Short-circuit evaluation means inputDelay is spent only while unlocked. Starting from 2,
		// the first two calls return false and the third returns true. Key press, release and
		// repeat each spend a tick.
		return !this.inputLocked && --this.inputDelay < 0;
	}

	public final void keyReleased(int keyCode) {
		if (this.canAcceptInput()) {
			this.keyCode = 0;
		}

	}

	public final void keyRepeated(int keyCode) {
		// Only flags 1 and 2 repeat while held; any other repeated key clears keyCode.
		if (this.canAcceptInput()) {
			this.keyCode = this.mapKey(keyCode);
			if (this.keyCode != 1 && this.keyCode != 2) {
				this.keyCode = 0;
			}
		}

	}

	protected final void clearKeyBuffer() {
		// Setting both indices equal empties the buffer without clearing its slots.
		GameCanvas.keyWriteIndex = GameCanvas.keyReadIndex = 0;
	}

	protected final void pushKey(int key) {
		keyBuffer[GameCanvas.keyWriteIndex] = key;
		++GameCanvas.keyWriteIndex;
		if (GameCanvas.keyWriteIndex >= 3) {
			GameCanvas.keyWriteIndex = 0;
		}

		// When writing catches up with reading, the oldest key is dropped. With keys A, B and C
		// pushed and none polled, write wraps to 0, read moves to 1, and polling returns B and
		// then C.
		if (GameCanvas.keyWriteIndex == GameCanvas.keyReadIndex) {
			++GameCanvas.keyReadIndex;
			if (GameCanvas.keyReadIndex >= 3) {
				GameCanvas.keyReadIndex = 0;
			}
		}

	}

	/**
	 * Returns 0 when the buffer is empty; each key is returned once.
	 */
	public final int pollKey() {
		if (GameCanvas.keyWriteIndex == GameCanvas.keyReadIndex) {
			return 0;
		} else {
			int key = keyBuffer[GameCanvas.keyReadIndex];
			++GameCanvas.keyReadIndex;
			if (GameCanvas.keyReadIndex == 3) {
				GameCanvas.keyReadIndex = 0;
			}

			return key;
		}
	}

	public final void resetKeyState() {
		this.keyCode = 0;
	}

	public final void hideNotify() {
		// Hiding the canvas during play or settings parks the game in the settings overlay.
		// resumePending lets the next load of the same stage skip reloading.
		if (GameCanvas.state == 4 || GameCanvas.state == 24) {
			this.openSettings();
			this.clearKeyBuffer();
			this.resumePending = true;
			GameMIDlet.stopSound();
		}

	}

	public final void showNotify() {
		// Only play (state 4) restarts music, using the track recorded in GameMIDlet.currentTrack.
		if (GameCanvas.state == 4) {
			GameMIDlet.playSound(GameMIDlet.currentTrack, -1, 0);
		}

	}

	public final void stopThread() {
		// run leaves its loop on its next check of gameThread.
		this.running = false;
		this.gameThread = null;
	}

	public final void fillRowsWithColor(Graphics g, int rgb, int fixedAlpha) {
		// The alpha goes in the top byte, so alpha 170 with 0x110022 gives 0xAA110022. drawRGB is
		// called with processAlpha true, so the panel is translucent. The clip limits drawing to
		// the panel and is restored to the full screen afterwards.
		int color = fixedAlpha << 24 | rgb;

		int row;
		for (row = 0; row < rowBuffer.length; ++row) {
			rowBuffer[row] = color;
		}

		g.setClip(this.panelX, this.panelY, this.panelW, this.panelH);

		for (row = 0; row < this.panelH; ++row) {
			g.drawRGB(rowBuffer, 0, rowBuffer.length, this.panelX, this.panelY + row, this.panelW, 1, true);
		}

		g.setClip(0, 0, 240, 320);
	}

	public final void startPanelOpen() {
		// The panel starts collapsed at y 225 with height 0, and the blinking arrow starts on
		// frame 3.
		this.lastTick = System.currentTimeMillis();
		this.arrowFrame = 3;
		this.panelY = 225;
		this.panelH = 0;
	}

	/**
	 * Eight black copies offset by one pixel in each direction form an outline, and the top-left
	 * anchored text is drawn last on top in a light colour.
	 */
	public final void drawShadowText(Graphics g, String text, int x, int y) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0, 0, 0);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x + 1, y - 1, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x + 1, y + 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.drawString(text, x - 1, y + 1, 20);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x - 1, y - 1, 20);
		g.setColor(255, 221, 136);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Same eight-way outline as drawShadowText, but with caller-chosen colours and anchor.
	 */
	public final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
		g.setClip(0, 0, 240, 320);
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	public final boolean slidePanelIn(Graphics g) {
		// Height grows by 10 and y rises by 5 per call. From startPanelOpen it returns true on the
		// ninth call, with height 90 and y 185.
		if (this.panelH < 90) {
			this.panelH += 10;
		}

		if (this.panelY > 185) {
			this.panelY -= 5;
		}

		this.drawPanel(g);
		return this.panelY <= 185 && this.panelH >= 90;
	}

	public final boolean slidePanelOut(Graphics g) {
		// Reverses slidePanelIn: from height 90 at y 185 it returns true on the ninth call, with
		// height 0 and y 225.
		if (this.panelH > 0) {
			this.panelH -= 10;
		}

		if (this.panelY < 225) {
			this.panelY += 5;
		}

		this.drawPanel(g);
		return this.panelY >= 225 && this.panelH <= 0;
	}

	public static final int isqrt(int value) {
		if (value == 0 || value == 1) {
			return value;
		} else {
			// Runs nine Newton steps starting from value / 2; for 100 the guesses go 50, 26, 14,
			// 10, 10. Values 0 and 1 return early because the first guess would be zero.
			int root = value / 2;
			int iter = 10;

			while (--iter > 0) {
				root = (root + value / root) / 2;
			}

			return root;
		}
	}

	/**
	 * The first two bytes are skipped. Lines end at character 13, the character after it is
	 * skipped, and the final character belongs to the last line: "ab\r\ncd" gives "ab" and "cd". A
	 * resource of exactly two bytes gives an empty array, and a missing resource gives null.
	 */
	public static final String[] loadLines(int resIndex, String binPath) {
		byte[] data;
		if ((data = GameMIDlet.readResource(binPath, resIndex)) != null) {
			char[] buffer = new char[data.length / 2 - 1];

			int i;
			int count;
			for (i = 1; i < data.length / 2; ++i) {
				buffer[i - 1] = (char) GameMIDlet.readInt(data, i * 2, 2);
			}

			count = 0;

			for (i = 0; i < buffer.length; ++i) {
				if (buffer[i] == 13 || i == buffer.length - 1) {
					++count;
				}
			}

			String[] result = new String[count];
			int start = 0;
			int lineLen = 0;
			int lineIndex = 0;

			for (i = 0; i < buffer.length; ++i) {
				if (buffer[i] != 13 && i != buffer.length - 1) {
					if (buffer[i] != 10) {
						++lineLen;
					}
				} else {
					if (i == buffer.length - 1) {
						++lineLen;
					}

					result[lineIndex++] = new String(buffer, start, lineLen);
					start = i + 2;
					lineLen = 0;
				}
			}

			return result;
		} else {
			return null;
		}
	}

	public final void drawPanel(Graphics g) {
		// Draws a translucent fill, then matching top and bottom edges of stacked coloured lines
		// with two dark lines under each. GameObject.pool[4] pieces are painted at both ends of
		// each edge and 6 px beyond them.
		g.setClip(0, 0, 240, 320);
		g.setColor(17, 0, 34);
		this.fillRowsWithColor(g, 1114146, 170);
		g.setColor(119, 51, 0);
		g.drawLine(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY);
		g.drawLine(this.panelX, this.panelY + this.panelH, this.panelX + this.panelW, this.panelY + this.panelH);
		g.setColor(255, 204, 68);
		g.drawLine(this.panelX, this.panelY + 1, this.panelX + this.panelW, this.panelY + 1);
		g.drawLine(this.panelX, this.panelY + this.panelH + 1, this.panelX + this.panelW, this.panelY + this.panelH + 1);
		g.setColor(255, 255, 238);
		g.drawLine(this.panelX, this.panelY + 2, this.panelX + this.panelW, this.panelY + 2);
		g.drawLine(this.panelX, this.panelY + this.panelH + 2, this.panelX + this.panelW, this.panelY + this.panelH + 2);
		g.setColor(221, 119, 34);
		g.drawLine(this.panelX, this.panelY + 3, this.panelX + this.panelW, this.panelY + 3);
		g.drawLine(this.panelX, this.panelY + this.panelH + 3, this.panelX + this.panelW, this.panelY + this.panelH + 3);
		g.setColor(104, 51, 0);
		g.drawLine(this.panelX, this.panelY + 4, this.panelX + this.panelW, this.panelY + 4);
		g.drawLine(this.panelX, this.panelY + this.panelH + 4, this.panelX + this.panelW, this.panelY + this.panelH + 4);
		g.setColor(17, 0, 0);
		g.drawLine(this.panelX, this.panelY + 5, this.panelX + this.panelW, this.panelY + 5);
		g.drawLine(this.panelX, this.panelY + 6, this.panelX + this.panelW, this.panelY + 6);
		g.drawLine(this.panelX, this.panelY + this.panelH + 5, this.panelX + this.panelW, this.panelY + this.panelH + 5);
		g.drawLine(this.panelX, this.panelY + this.panelH + 6, this.panelX + this.panelW, this.panelY + this.panelH + 6);
		GameObject.pool[4].paint(g, this.panelX, this.panelY - 1, 1, 0, 0);
		GameObject.pool[4].paint(g, this.panelX, this.panelY + this.panelH - 1, 1, 0, 0);
		GameObject.pool[4].paint(g, this.panelX + this.panelW, this.panelY - 1, -2147483647, 0, 0);
		GameObject.pool[4].paint(g, this.panelX + this.panelW, this.panelY + this.panelH - 1, -2147483647, 0, 0);
		GameObject.pool[4].paint(g, this.panelX - 6, this.panelY - 1, 0, 0, 0);
		GameObject.pool[4].paint(g, this.panelX - 6, this.panelY + this.panelH - 1, 0, 0, 0);
		GameObject.pool[4].paint(g, this.panelX + this.panelW + 6, this.panelY - 1, Integer.MIN_VALUE, 0, 0);
		GameObject.pool[4].paint(g, this.panelX + this.panelW + 6, this.panelY + this.panelH - 1, Integer.MIN_VALUE, 0, 0);
	}

	public final void drawDivider(Graphics g, int x, int y, int width) {
		// The coloured lines are inset 6 px at each end, so a 240 px divider runs from x 6 to x
		// 234. End pieces are painted at both the inset and the outer points.
		int sx = x + 6;
		int sw = width - 12;
		g.setColor(119, 51, 0);
		g.drawLine(sx, y, sx + sw, y);
		g.setColor(255, 204, 68);
		g.drawLine(sx, y + 1, sx + sw, y + 1);
		g.setColor(255, 255, 238);
		g.drawLine(sx, y + 2, sx + sw, y + 2);
		g.setColor(221, 119, 34);
		g.drawLine(sx, y + 3, sx + sw, y + 3);
		g.setColor(104, 51, 0);
		g.drawLine(sx, y + 4, sx + sw, y + 4);
		GameObject.pool[4].paint(g, sx, y - 2, 1, 0, 0);
		GameObject.pool[4].paint(g, sx + sw, y - 2, -2147483647, 0, 0);
		GameObject.pool[4].paint(g, x, y - 1, 0, 0, 0);
		GameObject.pool[4].paint(g, x + width, y - 1, Integer.MIN_VALUE, 0, 0);
	}

	public final void drawArrowBlink(Graphics g) {
		// Frame 3 stays for 2 s and frame 4 for 1 s, timed from lastTick. Any other frame value
		// draws nothing.
		switch (this.arrowFrame) {
			case 3 -> {
				GameObject.pool[4].paint(g, this.panelX + this.panelW - 6 + 14 - 30, this.panelY + this.panelH - 10, this.arrowFrame, 0, 0);
				if (System.currentTimeMillis() - this.lastTick > 2000L) {
					this.lastTick = System.currentTimeMillis();
					this.arrowFrame = 4;
				}
			}
			case 4 -> {
				GameObject.pool[4].paint(g, this.panelX + this.panelW - 6 + 14 - 30, this.panelY + this.panelH - 10, this.arrowFrame, 0, 0);
				if (System.currentTimeMillis() - this.lastTick > 1000L) {
					this.lastTick = System.currentTimeMillis();
					this.arrowFrame = 3;
				}
			}
			default -> {
			}
		}

	}

	/**
	 * Returns true when paging would pass the end, and moves firstLine back so the last page stays
	 * on screen. With 5 lines and 2 visible, firstLine goes 0, 2, 4, then 6, which is set back to
	 * 4. Only flag 16 pages, and never in state 24.
	 */
	public final boolean drawTextPage(Graphics g) {
		this.drawOutlinedText(g, this.title, this.titleX, this.titleY, -16777216, -26264, 20);

		for (int line = this.firstLine; line < this.firstLine + this.linesVisible; ++line) {
			if (line < this.lines.length) {
				this.drawShadowText(g, this.lines[line], this.textX, this.textY + (line - this.firstLine) * this.lineHeight);
			}
		}

		if (GameCanvas.state != 24 && this.pollKey() == 16) {
			this.clearKeyBuffer();
			this.firstLine += this.linesVisible;
			if (this.firstLine >= this.lines.length) {
				this.firstLine -= this.linesVisible;
				return true;
			}
		}

		return false;
	}

	/**
	 * Positions title and text relative to the current panel, so the panel should be placed first.
	 * The array is sized from the total width rounded up: a width of 250 with wrapWidth 112 gives
	 * 3 lines. Each line grows one character at a time until its measured width reaches wrapWidth
	 * or the text ends, and unused slots are trimmed. Null input returns null.
	 */
	public final String[] wrapText(String input, Font font) {
		if (input == null) {
			return null;
		} else {
			this.titleX = this.panelX + 10;
			this.titleY = this.panelY + 7;
			this.textX = this.panelX + 37;
			this.textY = this.panelY + 33;
			this.firstLine = 0;
			int charIndex = 0;
			int textLen = input.length();
			int totalWidth = font.substringWidth(input, 0, textLen - 1);
			this.lineHeight = font.getHeight();
			int lineCount;
			if ((lineCount = totalWidth % this.wrapWidth) == 0) {
				lineCount = totalWidth / this.wrapWidth;
			} else {
				lineCount = totalWidth / this.wrapWidth + 1;
			}

			String[] result = new String[lineCount];
			int lineIndex = 0;

			while (charIndex < textLen) {
				int tx = this.textX;
				int end = charIndex + 1;

				for (tx = this.textX;
						tx < this.textX + this.wrapWidth && end < textLen; ++end) {
					tx = this.textX + font.substringWidth(input, charIndex, end - charIndex);
				}

				result[lineIndex] = input.substring(charIndex, charIndex + end - charIndex);
				charIndex = end;
				++lineIndex;
			}

			if (lineIndex <= result.length - 1) {
				String[] trimmed = new String[lineIndex];

				for (int i = 0; i < trimmed.length; ++i) {
					trimmed[i] = result[i];
				}

				return trimmed;
			} else {
				return result;
			}
		}

	}

	/**
	 * Like fillRowsWithColor, but for any rectangle and without touching the clip. The width must
	 * not exceed the 240 px buffer.
	 */
	public final void fillAlphaRows(Graphics g, int x, int y, int w, int h, int alpha, int rgb) {
		int color = rgb | alpha << 24;

		int i;
		for (i = 0; i < rowBuffer.length; ++i) {
			rowBuffer[i] = color;
		}

		for (i = 0; i < h; ++i) {
			g.drawRGB(rowBuffer, 0, rowBuffer.length, x, y + i, w, 1, true);
		}

	}

	public final void drawConfirmLeave(Graphics g) {
		// Reads keyCode instead of the ring buffer, so a held key acts on every frame it is held.
		// Key -6 reloads the stage and key -7 goes to the startup screen (state 25).
		int key = this.keyCode;
		this.clearScreen(g, 0);
		g.setColor(-16768478);
		g.fillRect(10, 206, 220, 104);
		this.drawDivider(g, 0, 200, 240);
		this.drawDivider(g, 0, 310, 240);
		this.drawOutlinedText(g, " 是否继续本关 ? ", 120, 256, -11529967, -1278161, 33);
		this.drawOutlinedText(g, this.optionLabels[1], 20, 300, -13412018, -8393267, 36);
		this.drawOutlinedText(g, this.optionLabels[2], 220, 300, -13412018, -8393267, 40);
		switch (key) {
			case 262144 -> this.gotoStageLoading();
			case 524288 -> {
				GameCanvas.state = 25;
				this.stateStep = 0;
			}
			default -> {
			}
		}

	}

	public final void initParticles() {
		// Each particle holds x, y, width, height and colour at indices 0 to 4. 160 rows of 2 px
		// cover the 320 px screen, with five segments of 64 to 128 px per row. Without facingLeft,
		// rows are laid out leftward from 240; otherwise rightward from 0. world must be set
		// before this is called.
		this.particles = new int[160][5][5];

		for (int i = 0; i < 160; ++i) {
			for (int j = 0; j < 5; ++j) {
				// Math.abs of the remainder modulo 65 gives 0 to 64, which is where the 64 to 128
				// px width range comes from.
				this.particles[i][j][2] = 64 + Math.abs(GameMIDlet.random.nextInt() % 65);
				this.particles[i][j][1] = i * 2;
				this.particles[i][j][3] = 2;
				this.particles[i][j][4] = this.randomColor();
				if (!this.world.scene.facingLeft) {
					if (j == 0) {
						this.particles[i][j][0] = 240 - this.particles[i][j][2];
					} else {
						this.particles[i][j][0] = this.particles[i][j - 1][0] - this.particles[i][j][2];
					}
				} else if (j == 0) {
					this.particles[i][j][0] = 0;
				} else {
					this.particles[i][j][0] = this.particles[i][j - 1][0] + this.particles[i][j - 1][2];
				}
			}
		}

	}

	/**
	 * Each segment is a filled rectangle in its own colour; the clip is reset first so segments
	 * are not cut off by an earlier clip.
	 */
	public final void drawParticles(Graphics g) {
		g.setClip(0, 0, 240, 320);

		for (int rowIndex = 0; rowIndex < 160; ++rowIndex) {
			for (int segIndex = 0; segIndex < 5; ++segIndex) {
				g.setColor(this.particles[rowIndex][segIndex][4]);
				g.fillRect(this.particles[rowIndex][segIndex][0], this.particles[rowIndex][segIndex][1], this.particles[rowIndex][segIndex][2], this.particles[rowIndex][segIndex][3]);
			}
		}

	}

	/**
	 * Moves every segment 32 px per call, toward the facing side. When a segment leaves the
	 * screen, the row shifts down one index and a new random-width segment is added behind the
	 * last one, taking the old first segment's y, height and colour. segIndex is decremented so
	 * the segment shifted into that slot is still moved in this pass.
	 */
	public final void updateParticles() {
		for (int rowIndex = 0; rowIndex < 160; ++rowIndex) {
			for (int segIndex = 0; segIndex < 5; ++segIndex) {
				int savedY;
				int savedHeight;
				if (!this.world.scene.facingLeft) {
					this.particles[rowIndex][segIndex][0] += 32;
					if (this.particles[rowIndex][segIndex][0] > 240) {
						int savedX = 0;
						savedY = this.particles[rowIndex][0][1];
						int savedWidth = 0;
						savedHeight = this.particles[rowIndex][0][3];
						int savedColor = this.particles[rowIndex][0][4];

						int newWidth;
						for (newWidth = 0; newWidth < 4; ++newWidth) {
							this.particles[rowIndex][newWidth][0] = this.particles[rowIndex][newWidth + 1][0];
							this.particles[rowIndex][newWidth][1] = this.particles[rowIndex][newWidth + 1][1];
							this.particles[rowIndex][newWidth][2] = this.particles[rowIndex][newWidth + 1][2];
							this.particles[rowIndex][newWidth][3] = this.particles[rowIndex][newWidth + 1][3];
							this.particles[rowIndex][newWidth][4] = this.particles[rowIndex][newWidth + 1][4];
						}

						newWidth = 64 + Math.abs(GameMIDlet.random.nextInt() % 65);
						this.particles[rowIndex][4][0] = this.particles[rowIndex][3][0] - newWidth;
						this.particles[rowIndex][4][1] = savedY;
						this.particles[rowIndex][4][2] = newWidth;
						this.particles[rowIndex][4][3] = savedHeight;
						this.particles[rowIndex][4][4] = savedColor;
						--segIndex;
					}
				} else {
					this.particles[rowIndex][segIndex][0] -= 32;
					if (this.particles[rowIndex][segIndex][0] + this.particles[rowIndex][segIndex][2] < 0) {
						savedY = this.particles[rowIndex][0][1];
						savedHeight = this.particles[rowIndex][0][3];
						int savedColor2 = this.particles[rowIndex][0][4];

						int newWidth2;
						for (newWidth2 = 0; newWidth2 < 4; ++newWidth2) {
							this.particles[rowIndex][newWidth2][0] = this.particles[rowIndex][newWidth2 + 1][0];
							this.particles[rowIndex][newWidth2][1] = this.particles[rowIndex][newWidth2 + 1][1];
							this.particles[rowIndex][newWidth2][2] = this.particles[rowIndex][newWidth2 + 1][2];
							this.particles[rowIndex][newWidth2][3] = this.particles[rowIndex][newWidth2 + 1][3];
							this.particles[rowIndex][newWidth2][4] = this.particles[rowIndex][newWidth2 + 1][4];
						}

						newWidth2 = 64 + Math.abs(GameMIDlet.random.nextInt() % 65);
						this.particles[rowIndex][4][0] = this.particles[rowIndex][3][0] + this.particles[rowIndex][3][2];
						this.particles[rowIndex][4][1] = savedY;
						this.particles[rowIndex][4][2] = newWidth2;
						this.particles[rowIndex][4][3] = savedHeight;
						this.particles[rowIndex][4][4] = savedColor2;
						--segIndex;
					}
				}
			}
		}

	}

	public final int randomColor() {
		// Picks one of six fixed colours from the absolute value of a random remainder modulo 6.
		return switch (Math.abs(GameMIDlet.random.nextInt() % 6)) {
			case 1 -> -16737025;
			case 2 -> -16721665;
			case 3 -> -14501121;
			case 4 -> -12277505;
			case 5 -> -15624449;
			default -> -16755457;
		};
	}

	public final void clearParticles() {
		this.particles = null;
	}

	public final void drawIntroSlide(Graphics g) {
		// Each phase runs one frame per call. Phase 0 holds the bands for six frames. Phase 1
		// parts them by slideSpeed until bandTop is exactly 0, so the start value 70 must be a
		// multiple of slideSpeed (10). Phase 4 slides the image from 240 to 62. Phase 5 plays hero
		// frames 1 to 17 and holds until the counter passes 22. Phase 7 opens the main menu.
		switch (this.stateStep) {
			case 0 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, 70, g);
				this.drawTopBand(0, 75, g);
				this.bandTop = 70;
				this.bandBottom = 75;
				++this.stepCounter;
				if (this.stepCounter > 5) {
					++this.stateStep;
					this.stepCounter = 0;
					this.scrollX1 = 44;
					this.scrollX2 = -152;
				}
			}
			case 1 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				this.bandTop -= this.slideSpeed;
				this.bandBottom += this.slideSpeed;
				if (this.bandTop == 0) {
					// After seven steps of 10 the lower band sits at 145, and these 3 px move it
					// to 148 for the rest of the sequence.
					this.bandBottom += 3;
					++this.stateStep;
					this.stepCounter = 0;
				}
			}
			case 2 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				++this.stepCounter;
				if (this.stepCounter > 5) {
					++this.stateStep;
					this.stepCounter = 0;
				}
			}
			case 3 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
				++this.stepCounter;
				if (this.stepCounter > 5) {
					++this.stateStep;
					this.stepCounter = 0;
					this.slideX = 240;
					this.slideY = 40;
				}
			}
			case 4 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				g.setClip(0, 0, 240, 320);
				g.drawImage(this.slideImage, this.slideX, this.slideY, 20);
				GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
				this.slideX -= this.slideSpeed;
				// Steps of 10 from 240 reach 60 after 18 frames, so x is clamped to 62 rather than
				// expected to land on it exactly.
				if (this.slideX <= 62) {
					this.slideX = 62;
					++this.stateStep;
					this.stepCounter = 0;
					GameCanvas.hero.setFrame(0);
					GameCanvas.hero.xPos = 34 * 1024;
					GameCanvas.hero.yPos = 124 * 1024;
					this.stepCounter = 0;
				}
			}
			case 5 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				g.setClip(0, 0, 240, 320);
				g.drawImage(this.slideImage, this.slideX, this.slideY, 20);
				GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
				GameCanvas.hero.draw(g, 0, 0);
				++this.stepCounter;
				if (this.stepCounter < 18) {
					GameCanvas.hero.setFrame(this.stepCounter);
				} else if (this.stepCounter > 22) {
					this.stepCounter = 0;
					++this.stateStep;
				}
			}
			case 6 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				g.setClip(0, 0, 240, 320);
				g.drawImage(this.slideImage, this.slideX, this.slideY, 20);
				GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
				GameObject.pool[22].paint(g, 80, 175, 19, 0, 0);
				GameCanvas.hero.draw(g, 0, 0);
				++this.stepCounter;
				if (this.stepCounter > 5) {
					this.stepCounter = 0;
					++this.stateStep;
				}
			}
			case 7 -> {
				this.clearScreen(g, 0);
				this.drawBottomBand(0, this.bandTop, g);
				this.drawTopBand(0, this.bandBottom, g);
				this.drawScrollBg(g);
				g.setClip(0, 0, 240, 320);
				GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
				GameCanvas.hero.draw(g, 0, 0);
				g.drawImage(this.slideImage, this.slideX, this.slideY, 20);
				this.stateStep = 0;
				GameCanvas.state = 2;
				this.clearKeyBuffer();
				GameMIDlet.stopSound();
				GameMIDlet.playSound(2, 1, 0);
			}
			default -> {
			}
		}

	}

	/**
	 * Mirror of drawBottomBand: the same colours in reverse order, so a pair of bands frames the
	 * space between them.
	 */
	public final void drawTopBand(int x, int y, Graphics g) {
		g.setColor(119, 51, 0);
		g.drawLine(x, y + 1, x + 240, y + 1);
		g.setColor(255, 204, 68);
		g.drawLine(x, y + 2, x + 240, y + 2);
		g.setColor(255, 255, 238);
		g.drawLine(x, y + 3, x + 240, y + 3);
		g.setColor(221, 119, 34);
		g.drawLine(x, y + 4, x + 240, y + 4);
		g.setColor(104, 51, 0);
		g.drawLine(x, y + 5, x + 240, y + 5);
		g.setColor(17, 0, 0);
		g.drawLine(x, y + 6, x + 240, y + 6);
		g.drawLine(x, y + 7, x + 240, y + 7);
		GameObject.pool[4].paint(g, x, y, 1, 0, 0);
		GameObject.pool[4].paint(g, x + 240, y, -2147483647, 0, 0);
	}

	public final void drawBottomBand(int x, int y, Graphics g) {
		g.setColor(17, 0, 0);
		g.drawLine(x, y + 1, x + 240, y + 1);
		g.drawLine(x, y + 2, x + 240, y + 2);
		g.setColor(104, 51, 0);
		g.drawLine(x, y + 3, x + 240, y + 3);
		g.setColor(221, 119, 34);
		g.drawLine(x, y + 4, x + 240, y + 4);
		g.setColor(255, 255, 238);
		g.drawLine(x, y + 5, x + 240, y + 5);
		g.setColor(255, 204, 68);
		g.drawLine(x, y + 6, x + 240, y + 6);
		g.setColor(119, 51, 0);
		g.drawLine(x, y + 7, x + 240, y + 7);
		GameObject.pool[4].paint(g, x, y + 2, 1, 0, 0);
		GameObject.pool[4].paint(g, x + 240, y + 2, -2147483647, 0, 0);
	}

	public final void drawScrollBg(Graphics g) {
		// Clips to the space between the two bands. Each copy moves scrollSpeed px per frame and
		// jumps from 240 back to -152. The copies start at 44 and -152, 196 px apart, and a third
		// draw 196 px to the left covers the gap while one copy wraps.
		g.setClip(0, this.bandTop + 7, 240, this.bandBottom - this.bandTop - 6);
		g.drawImage(this.scrollImage, this.scrollX1, 8, 20);
		g.drawImage(this.scrollImage, this.scrollX2, 8, 20);
		if (this.scrollX1 >= 196 && this.scrollX1 < 240) {
			g.drawImage(this.scrollImage, this.scrollX2 - 196, 8, 20);
		} else if (this.scrollX2 >= 196 && this.scrollX1 < 240) {
			g.drawImage(this.scrollImage, this.scrollX1 - 196, 8, 20);
		}

		this.scrollX1 += this.scrollSpeed;
		if (this.scrollX1 >= 240) {
			this.scrollX1 = -152;
		}

		this.scrollX2 += this.scrollSpeed;
		if (this.scrollX2 >= 240) {
			this.scrollX2 = -152;
		}

		this.drawCloudSprites(g);
	}

	public final void drawCloudSprites(Graphics g) {
		GameObject.pool[4].paint(g, this.cloudX1, this.bandTop + 8, 1073741826, 0, 0);
		this.cloudX1 -= this.cloudSpeed;
		if (this.cloudX1 < 23) {
			this.cloudX1 = 138;
		}

		if (this.cloudDelay > 0) {
			--this.cloudDelay;
		} else {
			GameObject.pool[4].paint(g, this.cloudX2, this.bandBottom + 1, 2, 0, 0);
			this.cloudX2 -= this.cloudSpeed;
			if (this.cloudX2 < 23) {
				this.cloudX2 = 138;
			}
		}

	}

	public final void drawLoadingScreen(Graphics g) {
		// Runs drawLoading one step per frame with input discarded. At step 14 it starts the intro
		// slide (state 22) with stage 10 and the menu range 1 to 5.
		this.clearScreen(g, 0);
		this.drawLoading(g);
		this.drawProgressBar(g, 14);
		this.clearKeyBuffer();
		if (this.stateStep == 14) {
			this.stageIndex = 10;
			this.stateStep = 0;
			this.resumePending = false;
			this.minItem = 1;
			this.maxItem = 5;
			this.selectedItem = 1;
			GameCanvas.state = 22;
			this.clearKeyBuffer();
		}

	}

	public final void drawProgressBar(Graphics g, int maxStep) {
		// The bar fills from x 20 to 220 in proportion to stateStep; step 7 of 14 ends at x 120.
		int endX = 20 + this.stateStep * 200 / maxStep;
		g.setColor(-14142410);
		g.fillRect(18, 270, 204, 10);
		g.setColor(-14450070);
		g.drawLine(20, 272, endX, 272);
		g.drawLine(20, 273, endX, 273);
		g.setColor(-11730972);
		g.drawLine(20, 274, endX, 274);
		g.drawLine(20, 275, endX, 275);
		g.setColor(-13611193);
		g.drawLine(20, 276, endX, 276);
		g.drawLine(20, 277, endX, 277);
		GameObject.pool[4].paint(g, endX - 8, 259, 24, 0, 0);
		GameObject.pool[4].paint(g, 95, 280, 31, 0, 0);
	}

	/**
	 * Drives updateLoading for stageIndex. At step 14 play starts: the text cache starts only for
	 * stages 0 to 9, and stage 10 opens the story page with text index 2.
	 */
	public final void drawLevelLoading(Graphics g) {
		this.clearScreen(g, 0);
		this.updateLoading(g, this.stageIndex);
		this.drawProgressBar(g, 14);
		this.clearKeyBuffer();
		if (this.stateStep == 14) {
			this.stateStep = 0;
			GameCanvas.state = 4;
			if (this.stageIndex <= 9) {
				Engine.textCache.start();
			}

			this.playStageMusic();
			this.resetKeyState();
			this.clearKeyBuffer();
			if (this.stageIndex == 10) {
				inDialog = true;
				this.storyText = loadText("/res/string.bin", 2);
				this.arrowFrame = 3;
			} else {
				inDialog = false;
			}
		}

	}

	public final void gotoStageLoading() {
		// Stops music and clears all input so nothing pressed earlier leaks into the next stage.
		this.stateStep = 0;
		GameCanvas.state = 3;
		GameMIDlet.stopSound();
		this.resetKeyState();
		this.clearKeyBuffer();
	}

	public final void gotoMainMenu() {
		this.stateStep = 0;
		GameCanvas.state = 2;
		this.resetKeyState();
		this.clearKeyBuffer();
	}

	public final void saveProgress() {
		// Stages below 10 record the next stage, for example 3 stores 4, but only while
		// saveData[0] is below 9. Stage 10 stores 0.
		if (this.stageIndex < 10) {
			if (GameMIDlet.saveData[0] < 9) {
				GameMIDlet.saveData[2] = (byte) (this.stageIndex + 1);
				GameMIDlet.syncRecord(1);
			}
		} else if (this.stageIndex == 10) {
			GameMIDlet.saveData[2] = 0;
			GameMIDlet.syncRecord(1);
		}

	}

	public final void gotoEnding() {
		GameCanvas.state = 5;
		this.stateStep = 0;
	}

	public final void drawEnding(Graphics g) {
		this.clearScreen(g, 0);
		g.setColor(-16768478);
		g.fillRect(12, 8, 216, 304);
		this.drawDivider(g, 0, 1, 240);
		this.drawDivider(g, 0, 312, 240);
		Sprite player;
		// Forces frame 2 only when needed, so advanceFrame can animate from there on later frames.
		// The player is placed at the centre of the screen each frame. Key -7 goes to the startup
		// screen with the menu range reset.
		if ((player = Engine.getInstance().getPlayer()).frameInfo != 2) {
			player.setFrame(2);
		}

		player.xPos = 120 * 1024;
		player.yPos = 130 * 1024;
		player.draw(g, 0, 0);
		player.advanceFrame();
		g.setClip(0, 0, 240, 320);
		this.drawOutlinedText(g, "\u8fd4\u56de", 224, 304, -12950184, -7609142, 40);
		g.setColor(255, 136, 51);
		g.drawString("\u606d\u559c\u60a8\u901a\u8fc7\u6240\u6709\u5173\u5361", 120, 185, 33);
		g.drawString("\u656c\u8bf7\u671f\u5f85:", 120, 215, 36);
		g.drawString("\u300a\u695a\u7559\u9999\u2014\u2014\u753b\u7709\u9e1f\u300b", 120, 245, 33);
		int key;
		if ((key = this.pollKey()) == 524288) {
			GameCanvas.state = 25;
			this.stateStep = 0;
			this.minItem = 1;
			this.maxItem = 5;
			this.selectedItem = 1;
			this.resetKeyState();
			this.clearKeyBuffer();
		}

	}

	public final void drawLevelSelect(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int key;
		// Up and down wrap the stage number through 0 to 29. Flag 16 starts loading that stage and
		// stores 0 in saveData[0].
		if ((key = this.pollKey()) == 4) {
			--this.stageIndex;
			if (this.stageIndex < 0) {
				this.stageIndex = 29;
			}
		} else if (key == 8) {
			++this.stageIndex;
			this.clearKeyBuffer();
			if (this.stageIndex > 29) {
				this.stageIndex = 0;
			}

			this.clearKeyBuffer();
		} else if (key == 16) {
			this.gotoStageLoading();
			g.fillRect(0, 0, 240, 320);
			GameMIDlet.saveData[0] = 0;
			GameMIDlet.syncRecord(1);
			this.clearKeyBuffer();
		}

		g.setColor(255, 0, 0);
		g.drawString("" + this.stageIndex, 120, 160, 33);
	}

	public final void drawMainMenu(Graphics g) {
		this.clearScreen(g, 0);
		this.drawBottomBand(0, this.bandTop, g);
		this.drawTopBand(0, this.bandBottom, g);
		this.drawScrollBg(g);
		GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
		g.setClip(0, 0, 240, 320);
		GameCanvas.hero.draw(g, 0, 0);
		g.drawImage(this.slideImage, this.slideX, this.slideY, 20);
		this.drawOutlinedText(g, "\u9009\u62e9", 0, 320, -13412018, -8393267, 36);
		this.drawOutlinedText(g, "\u9000\u51fa", 240, 320, -13412018, -8393267, 40);
		GameObject.pool[4].paint(g, 48, 159 + this.selectedItem * 25 - 13, 24, 0, 0);
		GameObject.pool[4].paint(g, 174, 159 + this.selectedItem * 25 - 13, 24, 0, 0);

		// Items are drawn at 164 + item * 25, so item 1 sits at y 189, and markers at 48 and 174
		// px flank the selected row.
		for (int item = this.minItem; item <= this.maxItem; ++item) {
			int color = this.selectedItem == item ? -15073322 : -5854247;
			int menuIndex = item;
			if (item == 3) {
				if (GameMIDlet.saveData[1] == 0) {
					menuIndex = 6;
				} else {
					menuIndex = item;
				}
			}

			this.drawOutlinedText(g, GameCanvas.menuItems[menuIndex], 75, 164 + item * 25, -16777216, color, 36);
		}

		int key;
		// Flag 16 and the -6 soft key both pick the current item; -7 exits the application.
		if ((key = this.pollKey()) != 16 && key != 262144) {
			if (key == 4) {
				--this.selectedItem;
				if (this.selectedItem < this.minItem) {
					this.selectedItem = this.maxItem;
				}
			} else if (key == 8) {
				++this.selectedItem;
				if (this.selectedItem > this.maxItem) {
					this.selectedItem = this.minItem;
				}
			} else if (key == 524288) {
				this.midlet.notifyDestroyed();
			}
		} else {
			if (this.selectedItem == 0) {
				GameCanvas.state = 4;
				this.playStageMusic();
				return;
			}

			if (this.selectedItem == 1) {
				this.stateStep = 0;
				GameCanvas.state = 20;
				this.scrollImage = null;
				GameMIDlet.stopSound();
				return;
			}

			// A non-negative saveData[2] resumes from that stage; a negative one shows the
			// empty-archive screen.
			if (this.selectedItem == 2) {
				AdBridge.trigger(8);
				if (GameMIDlet.saveData[2] >= 0) {
					this.stageIndex = GameMIDlet.saveData[2];
					this.gotoStageLoading();
					this.scrollImage = null;
					GameMIDlet.stopSound();
					return;
				}

				GameCanvas.state = 23;
				return;
			}

			// Turning sound off stops the music at once; turning it on starts no track here.
			if (this.selectedItem == 3) {
				GameMIDlet.saveData[1] = (byte) (GameMIDlet.saveData[1] ^ 1);
				if (GameMIDlet.saveData[1] == 0) {
					GameMIDlet.stopSound();
					return;
				}
			} else if (this.selectedItem == 4) {
				this.dialogText = loadText("/res/string.bin", 0);
				this.stateStep = 0;
				GameCanvas.state = 9;
				this.storyMode = 0;
				return;
			}

			if (this.selectedItem == 5) {
				this.dialogText = loadText("/res/string.bin", 1);
				this.stateStep = 0;
				GameCanvas.state = 10;
				this.storyMode = 0;
				this.clearKeyBuffer();
				return;
			}
		}

	}

	public final void drawSaveConfirm(Graphics g) {
		// A positive saveData[2] means progress exists, so the player must confirm overwriting it.
		// Otherwise a new game starts at once. Both paths load stage 10 with story text index 2.
		if (GameMIDlet.saveData[2] > 0) {
			this.clearScreen(g, 0);
			g.setColor(-16768478);
			g.fillRect(10, 206, 220, 104);
			this.drawDivider(g, 0, 200, 240);
			this.drawDivider(g, 0, 310, 240);
			this.drawOutlinedText(g, "\u662f\u5426\u8986\u76d6\u4ee5\u524d\u7684\u5b58\u6863", 120, 256, -11529967, -1278161, 33);
			this.drawOutlinedText(g, this.optionLabels[1], 20, 300, -13412018, -8393267, 36);
			this.drawOutlinedText(g, this.optionLabels[2], 220, 300, -13412018, -8393267, 40);
			int key;
			if ((key = this.pollKey()) == 262144) {
				GameMIDlet.saveData[2] = 0;
				GameMIDlet.syncRecord(1);
				GameCanvas.state = 3;
				GameCanvas.archiveScreen.resetOverlay();
				this.stageIndex = 10;
				this.stateStep = 0;
				this.storyText = loadText("/res/string.bin", 2);
				this.clearKeyBuffer();
			} else if (key == 524288) {
				GameCanvas.state = 25;
				this.stateStep = 0;
				this.clearKeyBuffer();
			}
		} else {
			this.stateStep = 0;
			GameCanvas.archiveScreen.resetOverlay();
			GameCanvas.state = 3;
			this.storyText = loadText("/res/string.bin", 2);
			this.stageIndex = 10;
			this.clearKeyBuffer();
		}

	}

	public final void drawEmptyArchive(Graphics g) {
		// Shows the menu scene with a message for 10 frames, then returns to the main menu and
		// resets the timer for the next visit.
		this.clearScreen(g, 0);
		this.drawBottomBand(0, this.bandTop, g);
		this.drawTopBand(0, this.bandBottom, g);
		this.drawScrollBg(g);
		GameObject.pool[22].paint(g, 5, 15, 18, 0, 0);
		g.setClip(0, 0, 240, 320);
		GameCanvas.hero.draw(g, 0, 0);
		g.drawImage(this.slideImage, this.slideX, this.slideY, 20);
		this.drawOutlinedText(g, "\u9009\u62e9", 0, 320, -13412018, -8393267, 36);
		this.drawOutlinedText(g, "\u9000\u51fa", 240, 320, -13412018, -8393267, 40);
		this.drawOutlinedText(g, "\u6682\u65e0\u8bb0\u5f55", 120, 230, -11529967, -1278161, 17);
		--this.blankTimer;
		if (this.blankTimer <= 0) {
			this.blankTimer = 10;
			GameCanvas.state = 2;
		}

	}

	public final void drawStoryPage(Graphics g) {
		g.setClip(0, 0, 240, 320);
		this.fillAlphaRows(g, 28, 25, 182, 275, 170, 1114146);
		this.drawDivider(g, 19, 21, 200);
		this.drawDivider(g, 19, 300, 200);
		g.setColor(255, 136, 51);
		// stateStep is 0 when play starts, so the story always shows from its first line. The
		// arrow blinks with the same timing as drawArrowBlink.
		this.drawWrappedText(g, this.storyText, this.stateStep, GameCanvas.linesPerPage, GameCanvas.pageTextX, GameCanvas.pageTextY, GameCanvas.pageLineHeight, 20);
		switch (this.arrowFrame) {
			case 3 -> {
				GameObject.pool[4].paint(g, 189, 273, this.arrowFrame, 0, 0);
				if (System.currentTimeMillis() - this.lastTick > 2000L) {
					this.lastTick = System.currentTimeMillis();
					this.arrowFrame = 4;
				}
			}
			case 4 -> {
				GameObject.pool[4].paint(g, 189, 273, this.arrowFrame, 0, 0);
				if (System.currentTimeMillis() - this.lastTick > 1000L) {
					this.lastTick = System.currentTimeMillis();
					this.arrowFrame = 3;
				}
			}
			default -> {
			}
		}

		--this.messageTimer;
		// Keys are read only on every tenth frame, so a single buffered press may wait up to ten
		// frames. Flag 16 closes the page and lets the engine tick again.
		if (this.messageTimer <= 0) {
			this.messageTimer = 10;
			int key;
			if ((key = this.pollKey()) == 16) {
				inDialog = false;
				this.storyText = null;
			}

		}
	}

	public final void openSettings() {
		// No change while the overlay is in phase 3. An active overlay is rewound to phase 0
		// instead of started again. The cursor range is 0 to 3.
		if (this.world.overlayActive && this.world.overlayPhase == 3) {
			return;
		}
		GameCanvas.state = 24;
		this.stateStep = 0;
		this.menuCursor = 0;
		this.menuMax = 3;
		this.menuMin = 0;
		if (this.world.overlayActive) {
			this.world.overlayPhase = 0;
		} else {
			this.world.startOverlay();
		}
	}

	public final void drawSettings(Graphics g) {
		this.drawSettingsBase(g);

		if (this.stateStep == 1) {
			int key;
			// Key -7 returns to play and starts the overlay's closing. Flags 1 and 2 move the
			// cursor with wrapping. Key -6 acts on the current item: restart from startup, reload
			// the stage, toggle sound, or open help with storyMode 1.
			if ((key = this.pollKey()) == 524288) {
				GameCanvas.state = 4;
				Engine.textCache.resume();
				this.world.setOverlayClosing();
			} else if (key == 1) {
				--this.menuCursor;
				if (this.menuCursor < this.menuMin) {
					this.menuCursor = this.menuMax;
				}

				this.clearKeyBuffer();
			} else if (key == 2) {
				++this.menuCursor;
				if (this.menuCursor > this.menuMax) {
					this.menuCursor = this.menuMin;
				}

				this.clearKeyBuffer();
			} else if (key == 262144) {
				switch (this.menuCursor) {
					case 0 -> {
						GameCanvas.state = 25;
						this.stateStep = 0;
						this.world.savedX = 0;
						this.world.savedY = 0;
					}
					case 1 -> {
						GameCanvas.state = 3;
						this.world.savedX = 0;
						this.world.savedY = 0;
						this.stateStep = 0;
						GameMIDlet.stopSound();
					}
					case 2 -> {
						// Turning sound on restarts the stage's music through playStageMusic.
						GameMIDlet.saveData[1] = (byte) (GameMIDlet.saveData[1] ^ 1);
						if (GameMIDlet.saveData[1] == 0) {
							GameMIDlet.stopSound();
						} else {
							this.playStageMusic();
						}
					}
					case 3 -> {
						this.dialogText = loadText("/res/string.bin", 0);
						GameCanvas.state = 9;
						this.stateStep = 0;
						this.storyMode = 1;
					}
				}
			}

		}
	}

	public final void drawSettingsBase(Graphics g) {
		// Phase 0 renders the world until the overlay reaches phase 2, then clears input and moves
		// to phase 1, where the menu is drawn and drawSettings accepts keys.
		switch (this.stateStep) {
			case 0 -> {
				this.world.render(g);
				if (this.world.overlayPhase == 2) {
					++this.stateStep;
					this.clearKeyBuffer();
				}
			}
			case 1 -> {
				this.world.render(g);
				int itemIndex = 0;
				if (this.menuCursor != 2) {
					itemIndex = this.menuCursor;
				} else if (GameMIDlet.saveData[1] == 0) {
					itemIndex = 4;
				} else {
					itemIndex = this.menuCursor;
				}

				this.drawOutlinedText(g, this.menuLabels[itemIndex], 120, 315, -12571861, -1278161, 33);
				this.drawOutlinedText(g, "\u9009\u62e9", 5, 315, -13543604, -7609142, 36);
				this.drawOutlinedText(g, "\u8fd4\u56de", 235, 315, -13543604, -7609142, 40);
				this.drawCursorLines(g, 55, 304, GameCanvas.arrowLeft, 6, -1278161);
				this.drawCursorLines(g, 185, 304, GameCanvas.arrowRight, 6, -1278161);
			}
			default -> {
			}
		}

	}

	public final void playStageMusic() {
		// Stages in the first list use track 2, those in the second use track 3, and all others
		// use track 4; for example stage 5 plays track 4.
		int track = 4;
		switch (this.stageIndex) {
			case 0, 3, 8, 11, 14, 16, 19, 21, 23, 24 -> track = 2;
			case 1, 4, 6, 10, 15, 18, 26, 28, 30 -> track = 3;
		}

		GameMIDlet.stopSound();
		GameMIDlet.playSound(track, -1, 0);
	}

	/**
	 * Each pass draws one vertical line that is 2 px taller than the last, moving away from baseX.
	 * Six passes with arrowLeft draw lines from x 55 to 60, the tallest 11 px, forming a triangle
	 * that points left.
	 */
	public final void drawCursorLines(Graphics g, int baseX, int baseY, int direction, int count, int color) {
		g.setColor(color);
		int x0 = baseX;
		int y0 = baseY;
		int x1 = baseX;
		int y1 = baseY;
		int xStep = 0;
		int yStep = 0;
		int xStep2 = 0;
		int yStep2 = 0;
		if (direction == GameCanvas.arrowLeft) {
			xStep = 1;
			xStep2 = 1;
			yStep = -1;
			yStep2 = 1;
		} else if (direction == GameCanvas.arrowRight) {
			xStep = -1;
			xStep2 = -1;
			yStep = -1;
			yStep2 = 1;
		}

		for (int i = 0; i < count; ++i) {
			g.drawLine(x0, y0, x1, y1);
			x0 += xStep;
			y0 += yStep;
			x1 += xStep2;
			y1 += yStep2;
		}

	}

	public final void drawStartup(Graphics g) {
		// Counts from 0 to 13 with the progress bar showing. Step 10 reloads scrollImage, and step
		// 13 opens the main menu, clears any world overlay and restarts the menu music.
		switch (this.stateStep) {
			case 10 -> {
				this.scrollImage = GameMIDlet.loadImage("/res/otherPng.bin", 0);
				++this.stateStep;
			}
			default -> ++this.stateStep;
		}

		this.clearScreen(g, 0);
		this.drawProgressBar(g, 13);
		if (this.stateStep == 13) {
			this.gotoMainMenu();
			if (this.world != null) {
				this.world.overlayActive = false;
			}

			this.selectedItem = 1;
			this.minItem = 1;
			this.clearKeyBuffer();
			GameMIDlet.stopSound();
			GameMIDlet.playSound(2, 1, 0);
		}

	}

	public final void resetGameState() {
		// Sends the game to the startup screen and clears the world's saved position, so the next
		// stage load starts fresh.
		GameCanvas.state = 25;
		this.stateStep = 0;
		this.world.savedX = 0;
		this.world.savedY = 0;
	}

	public final void restartGame() {
		// Returns to play without any reload, with input cleared.
		this.stateStep = 0;
		GameCanvas.state = 4;
		this.resetKeyState();
		this.clearKeyBuffer();
	}
}

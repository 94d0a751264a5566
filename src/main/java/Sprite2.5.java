import javax.microedition.lcdui.Graphics;

// Game actor with its per-frame state machine.
public final class Sprite2 {
	public int kind;
	public int subKind;
	private int prevState = -1;
	private int nextState = -1;
	public int state = -1;
	public int frame;
	private int frameTick;
	public int[] bounds;
	public int[] hitBounds;
	private boolean animPaused;
	private boolean animEnded;
	public Animation animation;
	public Sprite2 linked;
	public Sprite2 grabbed;
	public int velX;
	public int velY;
	public int accX;
	public int accY;
	public int x;
	public int y;
	public int layer;
	private short[] frameData = null;
	private Sprite2[] children = null;
	public boolean facingLeft;
	public int tag;
	public int type;
	public int priority;
	public int groupId;
	public int health;
	private int flashTimer;
	public int maxHealth;
	private int timer;
	public int counter;
	public int mode;
	public Sprite2 platform;
	public static Sprite2 partner;
	private static int grabState;
	private int tileCenter;
	private int tileBelowLeft;
	private int tileBelow;
	private int tileBelowRight;
	private int tileLeft;
	private int tileRight;
	private int tileLowLeft;
	private int tileLowRight;
	private int stepLeft;
	private int stepRight;
	public boolean onGround;
	private boolean grabBlocked;
	private boolean hitLeftWall;
	private boolean hitRightWall;
	public static final int[] TABLE;
	public static Graphics graphics;
	private static int cooldown;
	private static int jumpStartY;
	private static int fallStartY;
	private static int cameraAnchorY;
	private static int maxFallFrames;
	private static int runFrames;
	private static boolean inputEnabled;
	private static boolean actionEnabled;
	private static boolean ledgeCheck;
	private static boolean hanging;
	private static boolean airborne;
	private static boolean sequenceDone;
	private static boolean swinging;
	private static int jumpDirection;
	private static boolean turnRequested;
	private static boolean climbReady;
	private static boolean jumpQueued;
	private static int targetX;
	private static int targetY;
	public static boolean clampX;
	public static int minX;
	public static int maxX;
	public static int effectTimer;
	public static boolean debugMove;
	private static int lastState;
	private static int struggleTicks;
	private static boolean captured;
	private static boolean released;
	private static byte eventStep;
	public static int gauge;
	private static Sprite2[] candidates;
	public static byte[] sharedData;
	private static int balance;
	private static boolean balanceLeft;
	private Sprite2 nextLink = null;
	private static byte[] buffer;

	/**
	 * Per-frame update for the player actor. It runs the pause and debug exits first, then timers
	 * and the camera, then one state handler, then the shared hazard, grab, jump, ledge and clamp
	 * checks.
	 */
	private void updatePlayer() {
		// Pausing hands over to game state 15 and returns, so no movement or state logic runs on
		// the frame the key is taken.
		if (GameCanvas.pauseEnabled && GameCanvas.isKeyPressed(1024)) {
			GameCanvas.setGameState(15);
			return;
		}
		// free movement with the direction keys
		if (debugMove) {
			// The debug keys are checked in a fixed order and only the first match moves the
			// actor, by 20 on one axis. Every branch returns, so health, hazards and the x clamp
			// are all skipped while debugMove is set.
			velY = 0;
			velX = 0;
			if (!GameCanvas.isKeyPressed(4112) && !GameCanvas.isKeyDown(4112)) {
				if (!GameCanvas.isKeyPressed(8256) && !GameCanvas.isKeyDown(8256)) {
					if (!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyDown(16388)) {
						if (!GameCanvas.isKeyPressed(33024) && !GameCanvas.isKeyDown(33024)) {
							return;
						}
						y += 20;
					} else {
						y -= 20;
					}
					return;
				}
				x += 20;
				return;
			}
			x -= 20;
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// flashTimer drops by 3 and is floored at 0, for example 7, 4, 1, 0.
		if (flashTimer > 0) {
			flashTimer -= 3;
			if (flashTimer < 0) {
				flashTimer = 0;
			}
		}
		// Death is decided before the switch, so state 39's handler runs on this same frame with
		// health pinned at 0.
		if (health <= 0) {
			flashTimer = 0;
			health = 0;
			setState(39);
		}
		// Downward speed is capped at 5120. maxFallFrames counts consecutive capped frames and
		// goes back to 0 on the first frame below the cap.
		if (velY > 5120) {
			velY = 5120;
			maxFallFrames = maxFallFrames + 1;
		} else {
			maxFallFrames = 0;
		}
		updateTiles(state <= 24 || state == 27);
		// These flags describe only the current frame. The switch and its shared tails set them,
		// and the checks after the switch read them.
		inputEnabled = false;
		actionEnabled = false;
		ledgeCheck = false;
		hanging = false;
		airborne = false;
		if (lastState != state) {
			lastState = state;
		}
		scanTiles();
		// When blockRight is set, it cancels the rightward run and jump-start states 1, 2 and 15.
		if (GameCanvas.blockRight && !facingLeft && (state == 1 || state == 2 || state == 15)) {
			setState(0);
		}
		// camera follows downwards once the actor has dropped far enough
		int rowsBelowCamera = (y - cameraAnchorY) / 24;
		// Rows are whole 24-unit cells, with integer division truncating toward zero: a drop of 71
		// gives 2 rows and 72 gives 3. Rising above the anchor never re-anchors here. cameraLocked
		// only matters on level 0.
		if (rowsBelowCamera >= 3 && state != 47) {
			if (state == 25 && prevState == 5 || state == 25 && prevState == 24 || state == 25 && prevState == 0
					|| state == 25 && prevState == 1 && !GameCanvas.cameraLocked && GameCanvas.levelIndex == 0
					|| state == 25 && prevState == 1 && GameCanvas.levelIndex != 0
					|| state == 25 && prevState == 26 || state == 26 && !GameCanvas.cameraLocked && GameCanvas.levelIndex == 0
					|| state == 26 && GameCanvas.levelIndex != 0
					|| state == 25 && prevState == 28 || state == 25 && prevState == 85
					|| state == 25 && prevState == 13 && !GameCanvas.cameraLocked && GameCanvas.levelIndex == 0
					|| state == 25 && prevState == 13 && GameCanvas.levelIndex != 0 || state == 44) {
				// The anchor moves to the actor and the camera is placed 120 above it.
				cameraAnchorY = y;
				GameCanvas.cameraY = y - 120;
			}
		} else if (rowsBelowCamera >= 2 && state != 47
				&& (state == 25 && prevState == 13 && !GameCanvas.cameraLocked && GameCanvas.levelIndex == 0
						|| state == 25 && prevState == 13 && GameCanvas.levelIndex != 0 || state == 25 && prevState == 0)) {
			// This is reached only when a 3-row drop matched none of the listed combinations, or
			// at 2 rows. The camera is placed rows*24*2 above the actor, which is 96 at 2 rows.
			cameraAnchorY = y;
			GameCanvas.cameraY = y - (rowsBelowCamera * 24 << 1);
		}
		// Each labelled break jumps to the shared tail after that block, and later tails run on
		// into the outer ones. prepareJump reaches the jump setup, holdStill the hold, air the
		// airborne physics, and hang the hang checks. stand applies friction and continues into
		// checkFall, which settles or else continues into fall, which calls startFall. done skips
		// to the common checks. A plain break out of the switch runs the camera code directly
		// after it.
		done: {
			fall: {
				checkFall: {
					stand: {
						hang: {
							air: {
								holdStill: {
									prepareJump: {
										switch (state) {
											case 0:
												break stand;
											case 1:
												runFrames++;
												if (velX != 0) {
													int step = facingLeft ? stepLeft : stepRight;
													int frontTile = facingLeft ? tileLeft : tileRight;
													// Front tiles 19 to 23 count as a wall. Without a
													// platform, a step height of 1, 2 or 3 picks the
													// climb states 31, 32 or 33.
													if (frontTile >= 19 && frontTile <= 23) {
														if (step == 1 && platform == null) {
															velX = 0;
															velY = 0;
															setState(31);
															break done;
														}
														if (step == 2 && platform == null) {
															velX = 0;
															velY = 0;
															setState(32);
															break done;
														}
														if (step == 3 && platform == null) {
															velX = 0;
															velY = 0;
															setState(33);
															break done;
														}
														// After more than 2 running frames against a taller
														// wall, the actor grabs a ledge if one is reachable,
														// and otherwise jumps straight up in state 9.
														if (runFrames > 2 && canClimbUp(velX < 0, 0)) {
															if (tryGrabLedge(0)) {
																accY = 0;
																velY = 0;
																velX = 0;
																break done;
															}
															setState(9);
															velX = 0;
															velY = -3072;
															break done;
														}
													}
												}
												break stand;
											case 3:
												trySettle();
												break done;
											case 4:
												break hang;
											case 5:
											case 7:
											case 8:
											case 24:
											case 25:
											case 26:
											case 44:
											case 66:
												break air;
											case 6:
												accY = 0;
												accX = 0;
												velY = 0;
												velX = 0;
												// Frame 1, tick 0 happens once per entry into the
												// state, so the jump start height is recorded a
												// single time.
												if (frame == 1 && frameTick == 0) {
													jumpStartY = y;
												}
												if (isAnimDone()) {
													facingLeft = !facingLeft;
													velX = facingLeft ? -3840 : 3840;
													// A center tile of 20 gives no upward push, and the
													// actor then falls instead of entering state 10.
													velY = tileCenter == 20 ? 0 : -2560;
													if (velY == 0) {
														break fall;
													}
													updateBounds();
													// Shift binds after addition, so this is the
													// horizontal center of bounds.
													x = bounds[0] + bounds[2] >> 1;
													y = bounds[3];
													setState(10);
												}
												break done;
											case 9:
												accY = 512;
												// The climb is abandoned once neither the
												// facing-side key nor 16388 is held, or once upward
												// speed is spent (velY >= 0).
												if ((facingLeft ? !GameCanvas.isKeyDown(4112) : !GameCanvas.isKeyDown(8256))
														&& !GameCanvas.isKeyDown(16388) || velY >= 0) {
													ledgeCheck = false;
													velX = 0;
													velY = 0;
													accY = 0;
													setStateFrame(90, 36);
													break done;
												}
												ledgeCheck = true;
												if (isAnimDone()) {
													boolean found = false;
													int row = (bounds[1] + 12) / 24;
													int wallCol;
													int openCol;
													if (facingLeft) {
														wallCol = (bounds[0] - 12) / 24;
														openCol = wallCol + 1;
													} else {
														wallCol = (bounds[2] + 12) / 24;
														openCol = wallCol - 1;
													}
													for (int attempt = 0; attempt < 2; attempt++) {
														// row -= attempt is cumulative, so attempt 0 tests
														// the top row and attempt 1 the row above it. A
														// match needs a solid wall cell with empty space
														// above it and an empty cell beside it at both
														// heights.
														row -= attempt;
														if (GameCanvas.tileAt(wallCol, row) >= 19 && GameCanvas.tileAt(wallCol, row - 1) <= 0
																&& GameCanvas.tileAt(openCol, row) <= 0 && GameCanvas.tileAt(openCol, row - 1) <= 0) {
															found = true;
															break;
														}
													}
													if (found && tryGrabLedge(0)) {
														accY = 0;
														velY = 0;
														velX = 0;
													}
												}
												break done;
											case 10:
											case 16:
											case 21:
											case 22:
											case 100:
											case 101:
												{
													ledgeCheck = true;
													// On levels 5 and 2 the camera is pinned to the
													// actor throughout state 16.
													if (state == 16 && (GameCanvas.levelIndex == 5 || GameCanvas.levelIndex == 2)) {
														GameCanvas.cameraX = x - (facingLeft ? 280 : 40);
														GameCanvas.cameraY = y - 120;
													}
													if (state == 16) {
														accY = 3328;
													} else if (state != 100 && state != 101) {
														accY = 1536;
													} else {
														accY = 0;
													}
													if (state == 16) {
														if (jumpDirection == 0 && GameCanvas.isKeyDown(8256) || jumpDirection == 1) {
															facingLeft = false;
															velX = 2560;
														} else if (jumpDirection == 0 && GameCanvas.isKeyDown(4112) || jumpDirection == 2) {
															facingLeft = true;
															velX = -2560;
														}
														if (velY >= 0) {
															setState(17);
															accY = 3328;
														}
													} else if (frame == 1 && frameTick == 0 && prevState != 52) {
														if (state == 10) {
															velX = facingLeft ? -3840 : 3840;
														} else {
															velX = facingLeft ? -2304 : 2304;
														}
														if (state == 10) {
															velY = -2560;
														} else if (state != 100 && state != 101) {
															velY = -3840;
														}
													}
													if (hitWall()) {
														if (airborne && prevState != 46 && (facingLeft
																&& GameCanvas.tileAt((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
																|| !facingLeft && GameCanvas.tileAt((bounds[2] + 1) / 24, bounds[1] / 24) >= 12)
																&& counter != 0 && !grabBlocked && (!facingLeft ? tileRight == 20 : tileLeft == 20)) {
															counter = 0;
															accY = 0;
															accX = 0;
															velY = 0;
															velX = 0;
															if (facingLeft) {
																// Snaps just inside the wall's cell: cell start + 1
																// on the left, or cell end - 1 (cell*24 + 23) on the
																// right.
																x = bounds[0] / 24 * 24 + 1;
															} else {
																x = bounds[2] / 24 * 24 + 24 - 1;
															}
															setState(8);
															nextState = 6;
															break done;
														}
														if (state == 21) {
															velX = 0;
														}
													}
													if (tileCenter >= 20 && velY <= 0) {
														startFall(0);
													}
													// Values of 12 and above count as floor for landing.
													// Landing is tested only while moving down.
													if (velY > 0 && (tileBelow >= 12 && tileBelowLeft >= 12 && tileBelowLeft != 23
															|| tileBelow >= 12 || tileBelowRight >= 12)) {
														land(false);
													}
													if (isAnimDone() && state != 16) {
														if (state == 10) {
															setState(7);
															if (frame == 0) {
																GameCanvas.playSound(11);
															}
														} else {
															setStateFrame(24, 36);
														}
														// Tiles are sampled again because the new state can
														// change which rows updateTiles is asked to check.
														updateTiles(true);
													}
													break done;
												}
											case 11:
											case 14:
												velX = 0;
												if (isAnimDone()) {
													if (state == 11) {
														setState(12);
													} else {
														setState(0);
													}
												}
												break done;
											case 12:
												break checkFall;
											case 13:
												inputEnabled = false;
												if (!onGround && platform == null) {
													inputEnabled = false;
													break fall;
												}
												if (state == 13) {
													velX = facingLeft ? -2304 : 2304;
												}
												// Hitting a wall, or facing one without 12368 held,
												// jumps the animation to frame 4 and zeroes counter,
												// so no repeat follows.
												if ((hitWall() || isFacingWall() && !GameCanvas.isKeyDown(12368)) && velX != 0) {
													velX = 0;
													setStateFrame(state, 4);
													counter = 0;
												}
												if (isAnimDone()) {
													// counter holds the remaining repeats. The animation
													// is restarted by resetting frame, tick and the end
													// flag rather than calling setState again.
													if (counter > 0) {
														counter--;
														setState(13);
														animEnded = false;
														frame = 0;
														frameTick = 0;
													} else {
														velX = 0;
														setState(prevState == 12 ? 12 : 0);
														if (state == 0) {
															probeGround();
															if (tileCenter > 12) {
																setState(12);
															}
														}
													}
												}
												break done;
											case 15:
												{
													ledgeCheck = true;
													velX = 0;
													velY = 0;
													int direction = 0;
													// jumpDirection 0 follows the keys held now, 1
													// forces right and 2 forces left. These are the
													// values chosen at takeoff further down.
													if (jumpDirection == 0 && GameCanvas.isKeyDown(8256) || jumpDirection == 1) {
														facingLeft = false;
														direction = 1;
														velX = 2560;
													} else if (jumpDirection == 0 && GameCanvas.isKeyDown(4112) || jumpDirection == 2) {
														facingLeft = true;
														direction = -1;
														velX = -2560;
													}
													if (frame == 0) {
														GameCanvas.playSound(11);
													}
													// Coming from a run (prevState 1) takes off at once
													// without waiting for the animation. The 10-unit
													// nudge moves the actor off its start cell. When
													// probeGround does not return 99, the actor is
													// lifted a full cell.
													if (isAnimDone() || prevState == 1) {
														setState(16);
														if (direction == -1) {
															x -= 10;
															velX = -2560;
														} else if (direction == 1) {
															x += 10;
															velX = 2560;
														}
														velY = -6144;
														accY = 3328;
														if (probeGround() != 99) {
															y -= 24;
														}
													}
													if (tileCenter >= 20 && velY <= 0) {
														setState(26);
														velY = 0;
														accY = 1536;
													}
													break done;
												}
											case 17:
												ledgeCheck = true;
												accY = 3328;
												if (isAnimDone()) {
													setState(26);
													y += 4;
													accY = 3328;
												}
												break done;
											case 18:
												ledgeCheck = true;
												break holdStill;
											case 19:
												if ((y - cameraAnchorY) / 24 >= 3) {
													cameraAnchorY = y;
													GameCanvas.cameraX = x - (facingLeft ? 280 : 40);
													GameCanvas.cameraY = y - 120;
												}
												break prepareJump;
											case 20:
												break prepareJump;
											case 23:
												{
													GameCanvas.cameraX = x - (facingLeft ? 280 : 40);
													GameCanvas.cameraY = y - 120;
													break air;
												}
											case 27:
												break holdStill;
											case 28:
												velX = 0;
												if (GameCanvas.isKeyDown(16388) || facingLeft && GameCanvas.isKeyDown(4114)
														|| !facingLeft && GameCanvas.isKeyDown(8264)) {
													setState(30);
												}
												hanging = true;
												break done;
											case 29:
												// The pre-decrement fires only when timer was 1. A
												// timer starting at 0 or below goes negative, and
												// only the missing-wall test can end the hold.
												if (--timer == 0 || GameCanvas.tileAt((x + (facingLeft ? -12 : 12)) / 24,
														(y + 12) / 24) < 12) {
													releaseLinked();
													// The actor drops by its own height before falling,
													// so it starts below the grip.
													y += bounds[3] - bounds[1];
													startFall(0);
												}
												if (!GameCanvas.isKeyDown(16388) && (!facingLeft || !GameCanvas.isKeyDown(4114))
														&& (facingLeft || !GameCanvas.isKeyDown(8264))) {
													break done;
												}
												releaseLinked();
												setState(30);
												break done;
											case 30:
												velX = 0;
												if (isAnimDone()) {
													if (prevState == 106) {
														// A target of (0, 0) means none was set, and the
														// player gets a fixed push in state 19. Otherwise
														// (dx << 8) / 14 spreads the distance over 14 steps:
														// dx 70 gives 1280, and 1280 >> 8 is 5.
														if (targetX == 0 && targetY == 0) {
															GameCanvas.player.setState(19);
															GameCanvas.player.velX = GameCanvas.player.facingLeft ? -2048 : 2048;
														} else {
															GameCanvas.player.velX = (targetX - GameCanvas.player.x << 8) / 14;
															GameCanvas.player.velY = (targetY - GameCanvas.player.y << 8) / 14;
															GameCanvas.player.setState(48);
														}
													} else {
														x += facingLeft ? -12 : 12;
														setStateFrame(tileCenter > 12 ? 12 : 0, 9);
													}
												}
												break done;
											case 31:
											case 32:
											case 33:
												if (isAnimDone()) {
													if (platform == null) {
														// Rises (state - 30) cells: 24 for 31, 48 for 32, 72
														// for 33. On a platform it rests 1 below the
														// platform's top instead. State 33 steps 24 forward,
														// the others 12.
														y = y - (state - 31 + 1) * 24;
													} else {
														y = platform.bounds[1] + 1;
													}
													int step = state == 33 ? 24 : 12;
													x += !facingLeft ? step : -step;
													setState(0);
												}
												break done;
											case 36:
											case 37:
											case 38:
												// velX halves every frame, so sliding decays
												// quickly: 2048, 1024, 512 and so on.
												velX /= 2;
												velY = 0;
												accY = 0;
												if (linked != null && (linked.type != 3 || linked.state != 5)) {
													linked.facingLeft = facingLeft;
													linked.x = x;
													linked.y = y;
												}
												if (!onGround && platform == null) {
													startFall(0);
												}
												if ((facingLeft ? tileRight : tileLeft) >= 19) {
													velX = 0;
												}
												if (isAnimDone()) {
													linked = null;
													if (state == 37) {
														setState(12);
													} else {
														trySettle();
													}
												}
												break done;
											case 39:
												if (frame == 1 && frameTick == 0) {
													health = 0;
													linked = null;
												}
												// The quarter shift decays motion each frame.
												// Returning skips every shared check, the x clamp
												// included, while dying.
												velX >>= 2;
												velY = 0;
												accY = 0;
												if (isAnimDone()) {
													GameCanvas.setGameState(12);
												}
												return;
											case 40:
												velY = 0;
												velX = 0;
												// sequenceDone is cleared at the end of every frame
												// that reaches the shared checks.
												if (!sequenceDone && (GameCanvas.isKeyPressed(61780) || GameCanvas.isKeyDown(61780))) {
													setState(41);
													break done;
												}
												if (sequenceDone && isAnimDone()) {
													setState(49);
												}
												break done;
											case 41:
												velY = 0;
												velX = 0;
												if (isAnimDone()) {
													if (GameCanvas.isKeyDown(61780)) {
														setState(42);
													} else {
														setState(40);
													}
												}
												break done;
											case 42:
												{
													velY = 0;
													velX = 0;
													if (prevState != 51 && (turnRequested || !GameCanvas.isKeyPressed(81966))) {
														if (!climbReady && prevState != 51 && (!facingLeft && GameCanvas.isKeyPressed(4112)
																|| facingLeft && GameCanvas.isKeyPressed(8256))) {
															turnRequested = true;
															GameCanvas.resetKeys();
														}
													} else {
														climbReady = true;
														if (!facingLeft && GameCanvas.isKeyPressed(2) || facingLeft && GameCanvas.isKeyPressed(8)) {
															turnRequested = true;
														}
													}
													int frameCount = animation.frameCount(state);
													// frameCount must not be zero. Because of the
													// modulo, with 10 frames the trigger frames are 8,
													// 9, 0 and 1.
													if (climbReady && (frame == 8 || frame == 9 % frameCount || frame == 10 % frameCount
															|| frame == 11 % frameCount)) {
														climbReady = false;
														if (turnRequested) {
															turnRequested = false;
															facingLeft = !facingLeft;
														}
														setState(43);
														jumpStartY = y;
														fallStartY = y;
														cameraAnchorY = y;
														GameCanvas.resetKeys();
													}
													// A turn requested while not ready to climb waits
													// for the animation to wrap to frame 0.
													if (turnRequested && frame == 0) {
														turnRequested = false;
														facingLeft = !facingLeft;
													}
													break done;
												}
											case 43:
												if (hitLeftWall || hitRightWall) {
													accY = 0;
													velY = 0;
													accX = 0;
													velX = 0;
													updateBounds();
													if (!facingLeft) {
														// Snaps x against the wall cell while keeping the
														// actor's offset from its bounds edge.
														x = bounds[0] / 24 * 24 + (x - bounds[0]);
													} else {
														x = bounds[2] / 24 * 24 + 24 - (bounds[2] - x);
													}
												}
												if (isAnimDone()) {
													updateBounds();
													x = (bounds[0] + bounds[2]) / 2;
													y = bounds[3];
													velX = facingLeft ? -1536 : 1536;
													velY = 768;
													setState(44);
												}
												break done;
											case 46:
												{
													int tile = GameCanvas.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[3] / 24);
													// Sliding continues only while 16398 is held or
													// counter is 1, and only on tile 4, on tile 3 facing
													// left, or on tile 5 facing right. Anything else
													// drops the actor with half its horizontal speed.
													if (!GameCanvas.isKeyDown(16398) && counter != 1
															|| tile != 4 && (tile != 3 || !facingLeft) && (tile != 5 || facingLeft)) {
														startFall(-1024);
														velX /= 2;
														counter = 0;
														break done;
													}
													if (counter != 1) {
														if (GameCanvas.isKeyDown(2)) {
															facingLeft = true;
														} else if (GameCanvas.isKeyDown(8)) {
															facingLeft = false;
														}
													}
													accY = 256;
													if (onGround) {
														setState(0);
														accY = 0;
														accX = 0;
														velY = 0;
														velX = 0;
														counter = 0;
														break done;
													}
													if (!hitLeftWall && !hitRightWall) {
														break done;
													}
													startFall(-1024);
													velX /= 2;
													counter = 0;
													break done;
												}
											case 47:
												break;
											case 48:
												if (frame >= 14) {
													velX = 0;
													velY = 0;
												}
												if (isAnimDone()) {
													setState(24);
												}
												break done;
											case 49:
												if (isAnimDone()) {
													// Only a pending 75 is honoured after state 49.
													// Every other value goes to 50 and leaves nextState
													// untouched.
													if (nextState == 75) {
														setState(nextState);
														nextState = -1;
													} else {
														setState(50);
													}
												}
												break done;
											case 53:
											case 54:
											case 110:
												// States 53, 54 and 110 fall through into 55 and 56,
												// which stop horizontal motion. Both then fall into
												// 91's attack handling.
												if (state == 54 && frame == 0) {
													GameCanvas.playSound(19);
												}
											case 55:
											case 56:
												accX = 0;
												velX = 0;
											case 91:
												actionEnabled = false;
												updateAttack();
												if (isAnimDone()) {
													// A pending 110 is discarded. Any other pending
													// state is entered once and then cleared.
													if (nextState == 110) {
														nextState = -1;
													}
													if (nextState != -1) {
														setState(nextState);
														if (nextState == 110) {
															effectTimer = 25;
														}
														nextState = -1;
													} else {
														trySettle();
													}
												}
												break done;
											case 58:
												{
													int footY = bounds[3];
													int edgeX = bounds[0];
													if (facingLeft) {
														edgeX = bounds[2];
													}
													// Checks the trailing edge: bounds[0] when facing
													// right, bounds[2] when facing left. While that edge
													// has floor below and open cells at its foot and
													// head rows, x moves one unit backwards per frame.
													if (GameCanvas.tileAt(edgeX / 24, footY / 24 + 1) >= 12
															&& GameCanvas.tileAt(edgeX / 24, footY / 24) < 12
															&& GameCanvas.tileAt(edgeX / 24, bounds[1] / 24) < 12) {
														if (facingLeft) {
															x++;
														} else {
															x--;
														}
													}
													velX = 0;
													velY = 0;
													if (isAnimDone()) {
														trySettle();
													}
													break done;
												}
											case 61:
												if (isAnimDone()) {
													setState(62);
													GameCanvas.npc.releaseLinked();
												}
												break done;
											case 62:
												if (isAnimDone()) {
													x += facingLeft ? -70 : 70;
													setState(0);
													facingLeft = !facingLeft;
												}
												break done;
											case 63:
												if (isAnimDone()) {
													updateBounds();
													x = (bounds[0] + bounds[2]) / 2;
													setState(0);
													// The actor is given a priority above its partner's.
													priority = 101;
													partner.priority = 100;
												}
												break done;
											case 64:
												accY = 1536;
												if (GameCanvas.tileAt(x / 24, y / 24) >= 12) {
													// Snaps to the top of the cell, for example 245
													// becomes 240.
													y = y / 24 * 24;
													accY = 0;
													velY = 0;
													land(false);
													priority = 101;
													partner.priority = 100;
												}
												break done;
											case 65:
												accY = 0;
												velY = 0;
												accX = 0;
												velX = 0;
												if (isAnimDone()) {
													y -= 31;
													velY = 0;
													velX = 0;
													setState(66);
												}
												break done;
											case 67:
											case 68:
											case 69:
											case 70:
											case 71:
												{
													GameCanvas.playLoopSound(-1);
													if (linked != null) {
														linked.y = y - 50;
														linked.x = x + (facingLeft ? -90 : 90);
													}
													if (GameCanvas.isKeyPressed(4112)) {
														balanceLeft = true;
													} else if (GameCanvas.isKeyPressed(8256)) {
														balanceLeft = false;
													}
													// balance moves 13 per frame toward the last pressed
													// side. b/10 truncates toward zero, so the safe band
													// -15 < b/10 < 15 is -149 to 149. Poses: b/10 <= -9
													// gives 69, -8 to -3 gives 68, -2 to 3 gives 70, 4
													// to 9 gives 67, and above 9 gives 71. A plain break
													// leaves the switch into the camera code.
													balance = balanceLeft ? balance - 13 : balance + 13;
													if (balance / 10 > -15 && balance / 10 < 15) {
														int pose;
														if (balance / 10 <= -9) {
															pose = 69;
														} else if (balance / 10 > 9) {
															pose = 71;
														} else if (balance / 10 <= -3 && balance / 10 > -9) {
															pose = 68;
														} else if (balance / 10 <= 3 && balance / 10 > -3) {
															pose = 70;
														} else {
															if (balance / 10 > 9 || balance / 10 <= 3) {
																break;
															}
															pose = 67;
														}
														setState(pose);
														break;
													}
													// Leaving the band drops the player into state 24
													// unless swinging was set this frame.
													if (!swinging) {
														GameCanvas.player.velX = 0;
														GameCanvas.player.velY = 0;
														GameCanvas.player.linked = null;
														GameCanvas.player.setState(24);
														break done;
													}
													break;
												}
											case 72:
											case 73:
											case 74:
												{
													showIcon(32, (x + partner.x) / 2, partner.bounds[1] - 57);
													// struggleTicks counts consecutive frames with gauge
													// 0 and restarts at -1 otherwise. Gauge above 26
													// picks state 74, below 13 picks 72, and 13 to 26
													// picks 73.
													struggleTicks = gauge == 0 ? struggleTicks + 1 : -1;
													if (gauge > 26) {
														setState(74);
														if (partner.type == 38) {
															partner.x = x + (facingLeft ? -37 : 37);
															partner.setState(15);
														}
													} else if (gauge < 13) {
														setState(72);
														if (partner.type == 38) {
															partner.x = x + (facingLeft ? -60 : 60);
															partner.setState(13);
														}
													} else {
														setState(73);
														if (partner.type == 38) {
															partner.x = x + (facingLeft ? -40 : 40);
															partner.setState(14);
														}
													}
													// Escape comes after 30 zero-gauge frames or a
													// successful key mash.
													if (struggleTicks < 30 && !checkKeyMash(65568, 40, 12, 2)) {
														break done;
													}
													struggleTicks = -1;
													setState(53);
													if (partner.type == 18) {
														grabState = -1;
														partner.health = 0;
														partner.setState(8);
													} else if (partner.type == 38) {
														partner.timer = 15;
														partner.setState(5);
													}
													gauge = -1;
													linked = null;
													break done;
												}
											case 78:
												{
													velX = 0;
													velY = 0;
													if (GameCanvas.tileAt(bounds[0] / 24, y / 24) >= 12
															|| GameCanvas.tileAt(bounds[2] / 24, y / 24) >= 12) {
														accY = 0;
														velY = 0;
														// Snaps down to the cell top, for example 250
														// becomes 240.
														y -= y % 24;
													}
													if (linked != null) {
														linked.y = y - 50;
														linked.x = x + (facingLeft ? -90 : 90);
													}
													if (GameCanvas.isKeyPressed(4112)) {
														balanceLeft = true;
													} else if (GameCanvas.isKeyPressed(8256)) {
														balanceLeft = false;
													}
													// This works like the balance states but drifts 8
													// per frame. Inside the band the timer runs down and
													// ends the mode normally. Leaving the band puts the
													// player in state 79 and the timer at -8.
													balance = balanceLeft ? balance - 8 : balance + 8;
													if (balance / 10 > -15 && balance / 10 < 15) {
														if (--timer <= 0) {
															linked = null;
															GameCanvas.switchMode(0, true);
															setState(0);
														}
														break done;
													}
													GameCanvas.player.velX = 0;
													GameCanvas.player.velY = 0;
													GameCanvas.player.setState(79);
													timer = -8;
													linked = null;
													GameCanvas.switchMode(0, true);
													break done;
												}
											case 80:
												{
													// Result 0 waits. 1 drops out through state 64, and
													// 2 returns through 63 at the recorded jump height.
													// Both clear candidates.
													int transition = checkTransition();
													if (transition != 0) {
														if (transition == 1) {
															accY = 1536;
															y = bounds[3];
															velX = facingLeft ? 256 : -256;
															facingLeft = !facingLeft;
															setState(64);
															if (partner != null) {
																partner.accY = 1536;
																partner.y = partner.bounds[3];
																partner.setState(12);
															}
															candidates = null;
														} else if (transition == 2) {
															facingLeft = !facingLeft;
															setState(63);
															y = jumpStartY;
															if (partner != null) {
																partner.setState(15);
																partner.y = jumpStartY;
															}
															candidates = null;
														}
													}
													break done;
												}
											case 81:
											case 82:
												{
													velY = 0;
													if (GameCanvas.isKeyDown(16388)) {
														velY = -1536;
													} else if (GameCanvas.isKeyDown(33024)) {
														velY = 1536;
													}
													// grabbed must be set here. Climbing stops at the
													// grabbed object's top and bottom.
													if (velY < 0 && bounds[1] < grabbed.bounds[1]
															|| velY > 0 && bounds[3] > grabbed.bounds[3]) {
														velY = 0;
													}
													if (velY == 0) {
														setState(81);
													} else {
														setState(82);
														GameCanvas.playLoopSound(-1);
													}
													if (GameCanvas.isKeyPressed(10)) {
														facingLeft = GameCanvas.isKeyPressed(2);
														setState(22);
													}
													break done;
												}
											case 83:
											case 84:
											case 85:
											case 86:
												updateSpecialState();
												break done;
											case 88:
											case 89:
												velX = 0;
												if (isAnimDone()) {
													setState(0);
													setGrabbed(null);
												}
												break done;
											case 90:
												if (isAnimDone()) {
													velX = 0;
													velY = 256;
													accY = 1536;
													setState(4);
												}
												break hang;
											case 93:
												if (tileBelow >= 12 && tileBelowLeft >= 12 && tileBelowLeft != 23 || tileBelow >= 12
														|| tileBelowRight >= 12) {
													accY = 0;
													velY = 0;
												}
											case 94:
												if (isAnimDone()) {
													trySettle();
												}
												break done;
											case 95:
											case 96:
												{
													velY = 0;
													if (GameCanvas.isKeyDown(16388)) {
														velY = -1536;
													} else if (GameCanvas.isKeyDown(33024)) {
														velY = 1536;
													}
													if (grabbed == null) {
														priority = 101;
														y -= 24;
														setState(24);
														return;
													}
													int centerX = (grabbed.bounds[0] + grabbed.bounds[2]) / 2;
													// The side offset is 5 for type 31 and 8 otherwise,
													// measured from the grabbed object's center.
													int offset = grabbed.type == 31 ? 5 : 8;
													if (GameCanvas.isKeyPressed(4112)) {
														facingLeft = false;
														GameCanvas.player.x = centerX - offset;
													} else if (GameCanvas.isKeyPressed(8256)) {
														facingLeft = true;
														GameCanvas.player.x = centerX + offset;
													}
													if (grabbed.type == 31) {
														// For type 31, the top limit is 20 below the
														// object's top. The release test looks ahead by the
														// next step, velY >> 8, which is 6 for 1536.
														if (velY < 0 && bounds[1] < grabbed.bounds[1] + 20) {
															velY = 0;
														} else if (velY > 0 && bounds[1] + (velY >> 8) > grabbed.bounds[3]) {
															trySettle();
															GameCanvas.player.setGrabbed(null);
															break done;
														}
													} else {
														// find the last element of the chain
														Sprite2 link = grabbed;
														Sprite2 last = null;
														for (; link.nextLink != null; link = link.nextLink) {
															last = link.nextLink;
														}
														if (grabbed != null) {
															grabbed.updateBounds();
														}
														if (last != null) {
															last.updateBounds();
														}
														// A grabbed timer of 2 selects a different pair of
														// limits, using the chain's last element for the
														// bottom.
														if (grabbed.timer == 2) {
															if (velY < 0 && bounds[1] < grabbed.bounds[3]) {
																velY = 0;
															} else if (velY > 0 && bounds[1] + (velY >> 8) > last.bounds[3]) {
																trySettle();
																GameCanvas.player.setGrabbed(null);
																break done;
															}
														} else if (velY < 0 && bounds[1] < last.bounds[3]) {
															velY = 0;
														} else if (velY > 0 && bounds[3] > grabbed.bounds[3]) {
															setState(0);
															GameCanvas.player.setGrabbed(null);
															break done;
														}
													}
													if (velY == 0) {
														setState(96);
														if (grabbed.type == 31) {
															// Idling on type 31 slides the actor down at 384.
															// Passing the bottom releases it.
															velY = 384;
															if (bounds[1] + (velY >> 8) > grabbed.bounds[3]) {
																trySettle();
																GameCanvas.player.setGrabbed(null);
																break done;
															}
														}
													} else {
														setState(95);
													}
													if (GameCanvas.isKeyPressed(10)) {
														facingLeft = GameCanvas.isKeyPressed(2);
														setState(22);
													}
													break done;
												}
											case 97:
												inputEnabled = true;
												break done;
											case 98:
											case 99:
												{
													velY = 0;
													velX = 0;
													if (!GameCanvas.isKeyPressed(16388) && (!facingLeft || !GameCanvas.isKeyPressed(16390))
															&& (facingLeft || !GameCanvas.isKeyPressed(16396))) {
														break done;
													}
													// State 98 leaps as 100 and 99 as 101. When grabbed
													// holds another object, the jump aims at it over 7
													// steps: dx 70 gives 2560, which is 10 after >> 8.
													int jumpState = GameCanvas.player.state == 98 ? 100 : 101;
													GameCanvas.player.setState(jumpState);
													grabbed.timer = -5;
													if (grabbed.grabbed != null) {
														velX = (grabbed.grabbed.x - grabbed.x << 8) / 7;
														velY = (grabbed.grabbed.y - grabbed.y << 8) / 7;
													} else {
														velX = facingLeft ? -4608 : 4608;
														velY = 0;
													}
													grabbed = null;
													break done;
												}
											case 103:
												accX = 0;
												velX = 0;
												actionEnabled = false;
												if (isAnimDone()) {
													actionEnabled = true;
													setState(12);
												}
												break done;
											case 106:
												{
													// timer counts up to counter, then the actor drops
													// 70 into state 24. linked must be set, since it is
													// moved every frame.
													timer++;
													if (GameCanvas.isKeyDown(16388)) {
														setState(30);
													} else if (timer > counter) {
														y += 70;
														setState(24);
													}
													showIcon(29, GameCanvas.player.x, GameCanvas.player.y - 40);
													linked.y = y - 40;
													if (state != 106) {
														releaseLinked();
													}
													break done;
												}
											case 107:
												break done;
											case 108:
												if (isAnimDone()) {
													setState(107);
												}
												break done;
											default:
												// Any other state settles once its animation ends,
												// and falls if it cannot.
												if (isAnimDone() && !trySettle()) {
													break fall;
												}
												break done;
										}
										// Reached only by a plain break from the switch. The
										// camera sits 280 behind a left-facing actor or 40 behind
										// a right-facing one, and 120 above.
										GameCanvas.cameraX = x - (facingLeft ? 280 : 40);
										GameCanvas.cameraY = y - 120;
										if (swinging && (GameCanvas.isKeyPressed(16398) || GameCanvas.isKeyDown(16398))) {
											jumpQueued = true;
										}
										break done;
									}
									if (state == 20) {
										velX = 0;
									}
									velY = 0;
									if (isAnimDone()) {
										// nextState 46 is set by the slide setup further down. It
										// launches the slide one cell forward and up.
										if (nextState == 46) {
											x += facingLeft ? -24 : 24;
											y -= 24;
											velX = facingLeft ? -3328 : 3328;
											velY = -1280;
											accY = 128;
											setState(nextState);
											nextState = -1;
										} else if (state == 19) {
											setState(23);
											accY = 1536;
										} else {
											setState(21);
											velX = facingLeft ? -2304 : 2304;
											velY = -3840;
										}
									}
									break done;
								}
								updateHeld();
								applyFriction();
								velX = 0;
								velY = 0;
								accY = 0;
								// 94324 interrupts the hold at once. Otherwise the hold ends with
								// the animation.
								if (GameCanvas.isKeyDown(94324)) {
									linked = null;
									trySettle();
								} else if (isAnimDone()) {
									linked = null;
									setState(tileCenter > 12 ? 12 : 0);
								}
								if ((y - cameraAnchorY) / 24 >= 3) {
									cameraAnchorY = y;
									GameCanvas.cameraY = y - 120;
								}
								break done;
							}
							airborne = true;
							ledgeCheck = true;
							if (state == 26) {
								applyAirControl();
								if (jumpDirection == 0 && GameCanvas.isKeyDown(8256) || jumpDirection == 1) {
									facingLeft = false;
									velX = 2560;
								} else if (jumpDirection == 0 && GameCanvas.isKeyDown(4112) || jumpDirection == 2) {
									facingLeft = true;
									velX = -2560;
								}
							}
							// A reverse key in 24 or 25 tries a ledge on the far side. Facing is
							// restored if no ledge is found.
							if ((state == 24 || state == 25) && prevState != 6
									&& (facingLeft && (GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyDown(8256))
											|| !facingLeft && (GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyDown(4112)))) {
								facingLeft = !facingLeft;
								if (tryGrabLedge(1)) {
									accY = 0;
									velY = 0;
									velX = 0;
									ledgeCheck = false;
									break done;
								}
								facingLeft = !facingLeft;
							}
							if (tileBelow >= 12 && tileBelowLeft >= 12 && tileBelowLeft != 23 || tileBelow >= 12
									|| tileBelowRight >= 12) {
								land(false);
								break done;
							}
							if (state == 26) {
								accY = 3328;
							} else if (state == 66) {
								accY = 1024;
							} else if (state == 7) {
								// State 7 decelerates against its facing and stops outright once
								// velX points backwards.
								accX = facingLeft ? 512 : -512;
								if (velX > 0 && facingLeft || velX < 0 && !facingLeft) {
									accX = 0;
									velX = 0;
								}
								accY = 4608;
							} else {
								accY = 1536;
							}
							if (hitWall()) {
								updateTiles(true);
								// counter is set to 1 while grab keys are held in the air, and it
								// is consumed on the first wall catch.
								if (airborne && (state != 8 || frame >= 9)
										&& (facingLeft && GameCanvas.tileAt((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
												|| !facingLeft && GameCanvas.tileAt((bounds[2] + 1) / 24, bounds[1] / 24) >= 12)
										&& counter != 0 && !grabBlocked
										&& ((!facingLeft ? tileRight == 20 : tileLeft == 20)
												|| (!facingLeft ? tileRight == 22 : tileLeft == 22))) {
									counter = 0;
									if (state == 5 || state == 8) {
										accY = 0;
										accX = 0;
										velY = 0;
										velX = 0;
										y = bounds[3];
										setState(6);
										updateBounds();
										if (facingLeft) {
											x = bounds[0] / 24 * 24 + (x - bounds[0]);
											break done;
										}
										x = bounds[2] / 24 * 24 + 24 - (bounds[2] - x);
										break done;
									}
								} else if (velX != 0) {
									// Wall contact that is not a catch keeps the direction but
									// cuts the speed to 1024.
									velX = velX > 0 ? 1024 : -1024;
								}
								// A wall tile of 22 enters 8 and then 5. Wall tiles of 20 at both
								// head and foot enter 5 directly.
								if (state != 5 && prevState != 5 && state != 8) {
									if (!facingLeft ? tileRight == 22 : tileLeft == 22) {
										accY = 0;
										accX = 0;
										velY = 0;
										velX = 0;
										setState(8);
										nextState = 5;
									} else if (!facingLeft
											? GameCanvas.tileAt((bounds[2] + 1) / 24, bounds[1] / 24 - 1) == 20
													&& GameCanvas.tileAt((bounds[2] + 1) / 24, bounds[3] / 24) == 20
											: GameCanvas.tileAt((bounds[0] - 1) / 24, bounds[1] / 24 - 1) == 20
													&& GameCanvas.tileAt((bounds[0] - 1) / 24, bounds[3] / 24) == 20) {
										accY = 0;
										accX = 0;
										velY = 0;
										velX = 0;
										setState(5);
									}
								}
								if (state == 8) {
									accY = 0;
									accX = 0;
									velY = 0;
									velX = 0;
									if (isAnimDone()) {
										if (nextState == 5) {
											setState(nextState);
										} else {
											y = bounds[3];
											setState(6);
										}
										nextState = -1;
									}
								}
								updateBounds();
								if (facingLeft) {
									x = bounds[0] / 24 * 24 + (x - bounds[0]);
								} else {
									x = bounds[2] / 24 * 24 + 24 - (bounds[2] - x);
								}
							}
							if (state == 24 && isAnimDone()) {
								setState(25);
								break done;
							}
							if (state == 5) {
								// From state 8, the slide accelerates from 256 by 85 and is capped
								// at 2560. Otherwise it is fixed at 2560. When the low tile ahead
								// is neither 20 nor 22, the actor falls.
								if (prevState == 8) {
									accY = 85;
									if (velY == 0) {
										velY = 256;
									}
									if (velY > 2560) {
										velY = 2560;
									}
								} else {
									velY = 2560;
								}
								if ((facingLeft ? tileLowLeft : tileLowRight) != 20 && (facingLeft ? tileLowLeft : tileLowRight) != 22) {
									velX = 0;
									accX = 0;
									startFall(2560);
								}
								// The fall and camera anchors move with the slide, so the drop is
								// measured from where it ends.
								fallStartY = y;
								cameraAnchorY = y;
								ledgeCheck = false;
							}
							break done;
						}
						// Shared hang tail for 4 and 90. Climb keys pull up unless the center tile
						// is 20, and a missing wall of 20 or 22 drops the actor.
						if ((GameCanvas.isKeyDown(16388) || facingLeft && GameCanvas.isKeyDown(8776)
								|| !facingLeft && GameCanvas.isKeyDown(4242)) && tileCenter != 20) {
							setState(6);
						}
						if ((facingLeft ? tileLeft : tileRight) != 20 && (facingLeft ? tileLeft : tileRight) != 22) {
							startFall(0);
						}
						if (tileBelow >= 12) {
							trySettle();
						}
						break done;
					}
					applyFriction();
				}
				// Shared by the stand and checkFall paths. The actor falls only when it cannot
				// settle.
				if (state == 12) {
					velX = 0;
				}
				if (trySettle()) {
					break done;
				}
				linked = null;
				inputEnabled = false;
			}
			startFall(0);
		}
		// Tile 2 at center or below, or isInHazard, skips every check below and kills the actor.
		if (tileBelow != 2 && tileCenter != 2 && !isInHazard()) {
			if (captured) {
				setState(93);
				if (partner.type == 18) {
					partner.health = 0;
					partner.setState(12);
				} else {
					partner.setState(17);
				}
				return;
			}
			checkTriggers();
			released = false;
			if (false != false) {
				setState(94);
				if (partner.type == 18) {
					partner.setState(23);
				} else {
					partner.setState(18);
				}
				return;
			}
			// Tile 6 spawns the effect once every 30 frames.
			if ((tileCenter == 6 || tileBelow == 6 || tileBelowLeft == 6) && GameCanvas.frameCounter % 30 == 0) {
				spawnEffect(42, 4, 0, this);
			}
			if (actionEnabled) {
				if (GameCanvas.isKeyPressed(65568)) {
					velX = 0;
					velY = 0;
					accY = 0;
					if (state != 12) {
						setState(53);
					}
					grabState = 0;
					nextState = -1;
				} else if ((GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388)) && canGrabPartner()) {
					inputEnabled = false;
					velX = 0;
					velY = 0;
					accY = 0;
					setState(91);
					partner.setState(16);
					GameCanvas.setCameraTarget(0);
					partner.linked = null;
					grabState = 0;
					nextState = -1;
				}
			}
			if (GameCanvas.npc != null && GameCanvas.npc.mode == 1 && GameCanvas.npc.state == 16
					&& (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388)
							|| facingLeft && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2))
							|| !facingLeft && (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8)))
					&& facingLeft == GameCanvas.npc.facingLeft
					&& x > GameCanvas.npc.bounds[0] && x < GameCanvas.npc.bounds[2] && canInteract(GameCanvas.player.state)) {
				if (eventStep == 0) {
					if (GameCanvas.npc.counter == 70) {
						GameCanvas.player.setState(61);
						eventStep = 1;
					} else {
						GameCanvas.player.setState(108);
						GameCanvas.npc.timer = 0;
					}
					GameCanvas.player.velX = 0;
					GameCanvas.player.velY = 0;
					GameCanvas.player.accY = 0;
					GameCanvas.player.x = GameCanvas.npc.x + (GameCanvas.player.facingLeft ? 30 : -30);
					GameCanvas.player.y = GameCanvas.npc.y - 70;
				}
				inputEnabled = false;
			}
			if (inputEnabled) {
				updateBounds();
				// Tile 4 under both top corners starts a slide in either direction. Tile 3 forces
				// a slide left and tile 5 a slide right.
				if (GameCanvas.isKeyDown(16398) && GameCanvas.tileAt(bounds[0] / 24, bounds[1] / 24) == 4
						&& GameCanvas.tileAt(bounds[2] / 24, bounds[1] / 24) == 4) {
					if (GameCanvas.isKeyPressed(2)) {
						facingLeft = true;
					} else if (GameCanvas.isKeyPressed(8)) {
						facingLeft = false;
					}
					setState(20);
					nextState = 46;
				} else if ((GameCanvas.isKeyDown(16388) && facingLeft || GameCanvas.isKeyDown(2))
						&& (GameCanvas.tileAt(bounds[0] / 24, bounds[1] / 24) == 3
								|| GameCanvas.tileAt(bounds[2] / 24, bounds[1] / 24) == 3)) {
					facingLeft = true;
					setState(20);
					nextState = 46;
				} else if ((GameCanvas.isKeyDown(16388) && !facingLeft || GameCanvas.isKeyDown(8))
						&& (GameCanvas.tileAt(bounds[0] / 24, bounds[1] / 24) == 5
								|| GameCanvas.tileAt(bounds[2] / 24, bounds[1] / 24) == 5)) {
					facingLeft = false;
					setState(20);
					nextState = 46;
				} else if (!GameCanvas.isKeyDown(16388) && state != 97 || !canClimbUp(facingLeft, 0)) {
					if ((GameCanvas.isKeyPressed(16398) || GameCanvas.isKeyDown(16398) || isKeyBuffered(16398))
							&& state != 12 && state != 13 && (onGround || platform != null)) {
						setState(15);
						jumpStartY = y;
						// Later keys override earlier ones, so a held 8 wins over 2. 16388 keeps
						// the direction of the current motion.
						if (isStandingStill()) {
							jumpDirection = 0;
							GameCanvas.consumeKey(28766);
							velX = 0;
						}
						if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388) || isKeyBuffered(16388)) {
							jumpDirection = velX > 0 ? 1 : velX < 0 ? 2 : 0;
							GameCanvas.consumeKey(16388);
						}
						if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2) || isKeyBuffered(2)) {
							GameCanvas.consumeKey(2);
							jumpDirection = 2;
							facingLeft = true;
						}
						if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8) || isKeyBuffered(8)) {
							GameCanvas.consumeKey(8);
							jumpDirection = 1;
							facingLeft = false;
						}
						// Only a running start keeps horizontal speed.
						if (prevState != 1) {
							velX = 0;
						}
						updateBounds();
						// A wall in the adjacent cell cancels the horizontal part of the jump.
						if (velX < 0 && GameCanvas.tileAt(bounds[0] / 24 - 1, bounds[1] / 24) >= 12
								|| velX > 0 && GameCanvas.tileAt(bounds[2] / 24 + 1, bounds[1] / 24) >= 12) {
							velX = 0;
							if (jumpDirection > 0) {
								jumpDirection = 0;
							}
						}
					}
				} else if (tryGrabLedge(0)) {
					accY = 0;
					velY = 0;
					velX = 0;
				} else {
					setState(9);
					velX = 0;
					velY = -3072;
				}
				updateHeld();
			}
			// The ledge grab is tried before the hang, and both stop all motion.
			if (ledgeCheck && tryGrabLedge(0)) {
				velX = 0;
				accX = 0;
				velY = 0;
				accY = 0;
			}
			if (ledgeCheck && tryHang()) {
				velX = 0;
				accX = 0;
				velY = 0;
				accY = 0;
			}
			if (hanging && GameCanvas.isKeyPressed(33024)) {
				startFall(2560);
				if (linked != null && linked.type == 3) {
					releaseLinked();
				}
				// Dropping from state 28 snaps the actor to the wall and nudges it 1 unit away
				// before it falls.
				if (prevState == 28) {
					updateBounds();
					if (facingLeft) {
						snapLeft();
						x++;
					} else {
						snapRight();
						x--;
					}
				}
				fallStartY = y;
				cameraAnchorY = y;
			}
			if (airborne && (GameCanvas.isKeyDown(16388) || GameCanvas.isKeyPressed(16388)
					|| facingLeft && (GameCanvas.isKeyDown(8264) || GameCanvas.isKeyPressed(8264))
					|| !facingLeft && (GameCanvas.isKeyDown(4114) || GameCanvas.isKeyPressed(4114)))) {
				counter = 1;
			}
			// Tiles 24 and 25 push right at 1536, and tiles 26 and 27 push left.
			if ((tileBelow == 24 || tileBelow == 25 || tileBelow == 26 || tileBelow == 27)
					&& (velX == 0 && (state == 0 || state == 12) || state == 13)) {
				velX = tileBelow != 26 && tileBelow != 27 ? 1536 : -1536;
				velY = 768;
			}
			sequenceDone = false;
			swinging = false;
			// keep the actor inside the allowed horizontal range
			if (clampX) {
				// Keeps x within minX to maxX inclusive.
				if (x < minX) {
					x = minX;
				} else {
					if (x <= maxX) {
						return;
					}
					x = maxX;
				}
			}
			return;
		}
		velY = 0;
		accY = 0;
		setState(39);
	}
}

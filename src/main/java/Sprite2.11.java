import javax.microedition.lcdui.Graphics;

/**
 * 游戏中的对象（玩家、平台、机关、触发区域等）
 */
public final class Sprite2
{
	private static int frameCounter;
	private static int globalTimer;

	// 核心属性
	public int id;
	public int type;
	public int state = -1;
	public int mode;
	public int phase;
	public boolean facingLeft;
	public int speedX;
	public int speedY;
	public int accelX;
	public int accelY;
	public int damageTaken;
	public Sprite animator;
	public Sprite2 attached;
	public Sprite2 carried;
	static public boolean cameraLocked;

	// 内部状态
	public int xFixed;
	public int flags;
	public int depth;
	public int posX;
	public int posY;
	private int animId;
	private int lane = 0;
	public int distance = 10;
	private int maxDistance = 1;
	private short[] frameData = null;
	public int[] bounds;
	public int[] hitBox;
	public int[] altBounds;
	public int subState;
	private int timer;
	private int minX;
	private int maxX;
	private int anchorY;
	private int hitStreak;
	public int waitTime;
	private int stepCounter;
	private boolean dirty;
	private boolean active;
	private int targetId;
	private int attackTimer;
	private int chargeLevel;
	public int ammo;
	private int delayTimer;
	public Sprite2 target;
	public static Sprite2 current;
	public static Sprite2 spawned;
	public static byte defaultType;
	public static Graphics graphics;
	private static boolean pendingFlag;
	private static byte[] tileData;
	public static boolean invincible = false;

	// 相机锁定
	public static boolean clampX;
	public static int grabLeft;
	public static int grabRight;

	public static int[][] solidRects;

	/**
	 * Distance from the camera centre counts in half-screen units (160 by 120). For example, dx =
	 * 340 and dy = 50 give 2 + 0 = 2. The result is also stored in distance. Types 9 and 0x3c skip
	 * this distance cull.
	 */
	public final boolean isOnScreen()
	{
		int dx = posX - (GameCanvas.cameraX + 160);
		int dy = posY - (GameCanvas.cameraY + 120);
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		distance = (dx / 160 + dy / 120);
		if (distance > maxDistance && type != 9 && type != 0x3c)
		{
			return false;
		}
		computeBounds();
		// Type 3 tests against the player's bounds, not the camera. If it has no bounds it always
		// counts as visible.
		if (type == 3)
		{
			if (bounds == null)
			{
				return true;
			}
			return overlaps(GameCanvas.player.bounds, bounds);
		}
		return overlaps(GameCanvas.cameraBounds, altBounds);
	}

	/**
	 * minX and maxX are the travel limits. They are x in modes 0 and 2 and y in the other modes.
	 * hitStreak is the speed, and its sign gives the direction.
	 */
	private void updatePatrol()
	{
		Sprite2 sprite;
		computeBounds();
		// Modes 2 to 4 move only while the player is inside hitBox with feet between the
		// platform's top and bottom.
		if (mode == 2 || mode == 3 || mode == 4)
		{
			if (overlaps(GameCanvas.player.bounds, hitBox) && GameCanvas.player.posY >= bounds[1] && GameCanvas.player.posY <= bounds[3] && GameCanvas.player.state != 0x1e)
			{
				phase = 1;
				if (GameCanvas.isKeyDown(65568))
				{
					frameCounter = -1;
				}
			}
			else
			{
				phase = 0;
			}
		}
		GameCanvas.player.computeBounds();
		if (mode == 4)
		{
			if (GameCanvas.player.carried == this && posX <= anchorY)
			{
				if (GameCanvas.player.bounds[0] < bounds[0])
				{
					// This keeps the carried player inside the platform by half the player's
					// width. For example, bounds[0] = 100 and a width of 20 give posX = 110.
					GameCanvas.player.posX = bounds[0] + (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0] >> 1);
				}
				if (GameCanvas.player.bounds[2] > bounds[2])
				{
					GameCanvas.player.posX = bounds[2] - (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0] >> 1);
				}
				cameraLocked = true;
			}
			else
			{
				cameraLocked = false;
			}
		}
		else
		{
			if (GameCanvas.player.carried == this && (speedX != 0 || speedY != 0))
			{
				if (GameCanvas.player.bounds[0] < bounds[0])
				{
					GameCanvas.player.posX = bounds[0] + (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0] >> 1);
				}
				if (GameCanvas.player.bounds[2] > bounds[2])
				{
					GameCanvas.player.posX = bounds[2] - (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0] >> 1);
				}
				cameraLocked = true;
			}
			if (GameCanvas.player.carried == this && speedX == 0 && speedY == 0)
			{
				cameraLocked = false;
			}
		}
		// Player state 0x1c halts the platform as well as phase 0.
		if (phase == 0 || GameCanvas.player.state == 0x1c)
		{
			speedX = 0;
			speedY = 0;
			setState(0);
		}
		else
		{
			if (mode == 4)
			{
				// Mode 4 shares stepCounter across two waits. It rises for waitTime frames before
				// moving up to minX, then up to 2*waitTime before moving right past anchorY.
				if (posY >= minX)
				{
					if (stepCounter >= waitTime)
					{
						speedY = -hitStreak;
						stepCounter = waitTime;
					}
					else
					{
						stepCounter++;
						speedY = 0;
					}
				}
				else
				{
					speedY = 0;
				}
				if (posX <= anchorY)
				{
					if (stepCounter < (waitTime << 1))
					{
						stepCounter++;
						speedX = 0;
					}
					else
					{
						speedX = hitStreak;
						stepCounter = (waitTime << 1);
					}
				}
				else
				{
					speedX = 0;
				}
			}
			else if (mode == 0 || mode == 2)
			{
				speedX = hitStreak;
				// At either limit the platform pauses for waitTime frames and then reverses.
				if ((speedX < 0 && posX <= minX) || (speedX > 0 && posX >= maxX) || (speedX == 0 && stepCounter > 0))
				{
					if (stepCounter < waitTime)
					{
						stepCounter++;
						speedX = 0;
					}
					else
					{
						stepCounter = 0;
						hitStreak = -hitStreak;
						speedX = hitStreak;
					}
				}
			}
			else
			{
				speedY = hitStreak;
				if ((speedY < 0 && posY <= minX) || (speedY > 0 && posY >= maxX) || (speedY == 0 && stepCounter > 0))
				{
					if (stepCounter < waitTime)
					{
						stepCounter++;
						sprite = this;
						sprite.speedY = 0;
					}
					else
					{
						stepCounter = 0;
						hitStreak = -hitStreak;
						sprite = this;
						sprite.speedY = hitStreak;
					}
				}
			}
			setState(1);
		}
		resolveCollision();
	}

	private void updateGate()
	{
		switch (state)
		{
			case 0:
				// stepCounter records which state already wrote its tiles, so the three tiles are
				// marked once per entry. For example, posX = 100 covers columns 3 to 5.
				if (stepCounter != 1)
				{
					stepCounter = 1;
					for (int col = posX / 24 - 1; col <= posX / 24 + 1; col++)
					{
						GameCanvas.markTile(col, posY / 24, 0x14);
					}
				}
				if (phase == 0)
				{
					return;
				}
				waitTime++;
				// A negative duration keeps waitTime at minX - 1, so the gate never leaves this
				// state.
				if (minX < 0)
				{
					waitTime = minX - 1;
				}
				if (waitTime > minX)
				{
					waitTime = 0;
					setState(3);
				}
				return;
			case 1:
				if (stepCounter != 2)
				{
					stepCounter = 2;
					for (int col = posX / 24 - 1; col <= posX / 24 + 1; col++)
					{
						GameCanvas.markTile(col, posY / 24, 0);
					}
					if (isOnScreen() && GameCanvas.player.state == 0x1c)
					{
						GameCanvas.player.setSpeed(0);
					}
				}
				if (phase == 0)
				{
					return;
				}
				waitTime++;
				if (maxX < 0)
				{
					waitTime = maxX - 1;
				}
				if (waitTime > maxX)
				{
					waitTime = 0;
					setState(2);
				}
				return;
			// States 2 and 3 are transitions. They wait for the animation and then settle into 0
			// or 1.
			case 2:
				if (isAnimDone())
				{
					waitTime = 0;
					stepCounter = 0;
					setState(0);
				}
				return;
			case 3:
				if (isAnimDone())
				{
					waitTime = 0;
					stepCounter = 0;
					setState(1);
				}
				return;
			default:
				return;
		}
	}

	private void tickBehavior()
	{
		if (target == null)
		{
			// frameData[9] is the target id. A value of 0 or less means no target.
			targetId = frameData[9];
			if (targetId > 0)
			{
				target = GameCanvas.findObjectById(targetId);
			}
		}
		switch (state)
		{
			// Other states step back one state when their animation ends.
			default:
				if (isAnimDone())
				{
					setState(state - 1);
				}
				return;
			case 0:
			case 2:
				if (state != frameData[7] && frameData[8] >= 0)
				{
					timer++;
					// The timer runs frameData[8]*66 ticks. While the player stands on it, the
					// state change is skipped and the countdown starts again.
					if (timer >= frameData[8] * 66)
					{
						timer = 0;
						if (!isStandingOn(GameCanvas.player))
						{
							// This steps back one state within its group of four and wraps. For
							// example, 2 becomes 1 and 4 becomes 7.
							setState(((state / 4) << 2) + ((state % 4 + 3) % 4));
						}
					}
					return;
				}
				if (!isStandingOn(GameCanvas.player) || state == 0)
				{
					return;
				}
				if (subState == 0)
				{
					GameCanvas.queueEvent(-1);
				}
				setState(((state / 4) << 2) + ((state % 4 + 3) % 4));
				return;
		}
	}

	/**
	 * This uses the bounds as last computed and is true only in states 0 and 2.
	 */
	private boolean isStandingOn(Sprite2 sprite2)
	{
		if (sprite2 == null)
		{
			return false;
		}
		if (overlaps(sprite2.bounds, bounds))
		{
			switch (state)
			{
				case 0:
				case 2:
					return true;
			}
		}
		return false;
	}

	private void updateAttack()
	{
		if (phase == 1)
		{
			switch (state)
			{
				case 0:
					// stepCounter -1 marks the first shot. Each finished animation spawns the next
					// one until stepCounter reaches waitTime.
					if (stepCounter == -1)
					{
						stepCounter = 0;
						spawn(27, 25, 1, 99);
						spawned.flags |= 0x10;
						spawned.waitTime = waitTime;
						spawned.stepCounter = stepCounter;
						spawned.maxX = maxX;
						spawned.posX = (facingLeft ? bounds[0] : bounds[2]);
						spawned.facingLeft = facingLeft;
						spawned.phase = 1;
						GameCanvas.addSprite(spawned);
						// The static spawned slot is cleared after hand-off so later spawns start
						// empty.
						spawned = null;
						GameCanvas.findObjectById(GameCanvas.findObjectById(maxX).targetId).posX = (facingLeft ? bounds[0] : bounds[2]);
						return;
					}
					break;
				case 1:
					if (isAnimDone())
					{
						setState(2);
						computeBounds();
						stepCounter++;
						if (stepCounter < waitTime)
						{
							spawn(27, 25, 1, 99);
							spawned.flags |= 0x10;
							spawned.waitTime = waitTime;
							spawned.stepCounter = stepCounter;
							spawned.maxX = maxX;
							spawned.posX = (facingLeft ? bounds[0] : bounds[2]);
							spawned.facingLeft = facingLeft;
							spawned.phase = 1;
							GameCanvas.addSprite(spawned);
							spawned = null;
							return;
						}
					}
					else
					{
						computeBounds();
						GameCanvas.findObjectById(GameCanvas.findObjectById(maxX).targetId).posX = (facingLeft ? bounds[0] : bounds[2]);
					}
					break;
				case 2:
					phase = 2;
					flags &= ~0x10;
					int startCol = bounds[0] / 24;
					int topRow = bounds[1] / 24;
					int endCol = bounds[2] / 24;
					int bottomRow = bounds[3] / 24;
					// The painted span extends one column behind when facing left, or two columns
					// ahead otherwise.
					if (facingLeft)
					{
						startCol--;
					}
					else
					{
						endCol += 2;
					}
					for (int col = startCol; col < endCol; col++)
					{
						GameCanvas.paintTile(col, topRow, 0x14);
						GameCanvas.paintTile(col, bottomRow, 0x14);
					}
					break;
			}
		}
	}

	private void checkTrigger()
	{
		int[] area = computeBounds();
		// facingLeft is reset on every check.
		facingLeft = false;
		if (area == null)
		{
			return;
		}
		if (target == null && targetId != -1)
		{
			target = GameCanvas.findObjectById(targetId);
		}
		Sprite2 hero = GameCanvas.player;
		if (target != null)
		{
			hero = target;
		}
		if (overlaps(hero.bounds, area))
		{
			if (target != null)
			{
				posX = target.posX;
				// The trigger moves to 50 px above its target, and 90 px ahead during the listed
				// player states.
				posY = target.posY - 50;
				if (target == GameCanvas.player)
				{
					if (GameCanvas.player.state == 0x2f || GameCanvas.player.state == 0x43 || GameCanvas.player.state == 0x44 ||
						GameCanvas.player.state == 0x45 || GameCanvas.player.state == 0x46 || GameCanvas.player.state == 0x47)
					{
						posX += GameCanvas.player.facingLeft ? -90 : 90;
					}
				}
				if (target.attached != null)
				{
					target.clearAttached();
				}
			}
			waitTime = 1;
			flags &= ~0x80;
			// Mode 1 copies the area into bounds only on the first entry and then becomes mode 0.
			if (mode == 1)
			{
				bounds[0] = area[0];
				bounds[1] = area[1];
				bounds[2] = area[2];
				bounds[3] = area[3];
				mode = 0;
			}
		}
		// waitTime 1 marks the trigger as fired. Leaving the area then registers the sprite,
		// except in mode 2.
		if (waitTime == 1 && !overlaps(hero.bounds, area) && mode != 2)
		{
			attach(null);
			GameCanvas.registerSprite(this);
		}
	}

	private void updateCameraLock()
	{
		Sprite2 hero = GameCanvas.player;
		// waitTime selects the camera behaviour. Case 7 releases the lock once and sets waitTime
		// to -1. Case 6 does nothing.
		switch (waitTime)
		{
			case 1:
				if (overlaps(GameCanvas.cameraBounds, bounds) && bounds[0] < hero.posX && bounds[2] > hero.posX && 
					!invincible)
				{
					GameCanvas.lockMinX = bounds[0];
					GameCanvas.lockMaxX = bounds[2];
					int leftLimit = bounds[0] + 10;
					int rightLimit = bounds[2] - 10;
					int camLeft = GameCanvas.cameraBounds[0] + 10;
					int camRight = GameCanvas.cameraBounds[2] - 10;
					// The hero is pushed 20 px inward when within 10 px of the lock edges, and 10
					// px off the camera edge being faced.
					if (hero.posX <= leftLimit)
					{
						hero.posX += 20;
					}
					else if (hero.posX >= rightLimit)
					{
						hero.posX -= 20;
					}
					if (hero.facingLeft)
					{
						if (hero.bounds[2] >= camRight)
						{
							hero.posX -= 10;
						}
					}
					else if (hero.bounds[0] <= camLeft)
					{
						hero.posX += 10;
					}
					clampX = true;
					grabLeft = bounds[0];
					grabRight = bounds[2];
				}
				else if (invincible)
				{
					clampX = false;
					GameCanvas.lockMinX = 0;
					GameCanvas.lockMaxX = 0;
					GameCanvas.lockMinY = 0;
					GameCanvas.lockMaxY = 0;
				}
				break;
			case 0:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.offsetX = posX - minX;
				}
				break;
			case 7:
			case 6:
				if (waitTime == 7)
				{
					flags &= ~0x20;
					flags &= ~0x80;
					clampX = false;
					GameCanvas.lockMinX = 0;
					GameCanvas.lockMaxX = 0;
					GameCanvas.lockMinY = 0;
					GameCanvas.lockMaxY = 0;
					waitTime = -1;
				}
				break;
			case 3:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.offsetY = posY - minX;
				}
				break;
			case 4:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.offsetX = hero.posX - minX;
				}
				break;
			case 5:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.offsetY = hero.posY - minX;
				}
				break;
			case 8:
				// The lock applies only when the zone extends past the camera on both sides.
				if (overlaps(GameCanvas.cameraBounds, bounds) && bounds[0] < GameCanvas.cameraBounds[0] && 
					bounds[2] > GameCanvas.cameraBounds[2])
				{
					GameCanvas.lockMinX = bounds[0];
					GameCanvas.lockMaxX = bounds[2];
					clampX = true;
					grabLeft = bounds[0];
					grabRight = bounds[2];
				}
				break;
		}
	}

	private void updateCapture()
	{
		Sprite2 sprite;
		switch (state)
		{
			case 0:
				return;
			case 1:
				if (isAnimDone())
				{
					timer--;
					if (timer <= 0)
					{
						timer = 1;
					}
					if (overlaps(GameCanvas.player.bounds, bounds))
					{
						speedY = 0;
						speedX = 0;
						// The sprite snaps to the centre of the player's box. For example, x
						// 100..120 gives posX = 110.
						posX = (GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2]) / 2;
						posY = (GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3]) / 2;
						damageTaken = 200;
						sprite = this;
						sprite.setState(3);
					}
				}
				break;
			case 2:
				if (overlaps(GameCanvas.player.bounds, bounds))
				{
					speedY = 0;
					speedX = 0;
					posX = (GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2]) / 2;
					posY = (GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3]) / 2;
					damageTaken = 200;
					sprite = this;
					sprite.setState(3);
				}
				break;
			case 3:
				if (isAnimDone())
				{
					damageTaken = 3;
					GameCanvas.resetInput();
					GameCanvas.kills++;
					GameCanvas.eventFlags |= 1 << mode;
					GameCanvas.setScreen(17);
					GameCanvas.registerSprite(this);
					sprite = null;
					sprite.setState(GameCanvas.nextIndex);
				}
				break;
		}
	}

	public final int[] computeBounds()
	{
		// These types and states keep their bounds as they are and return them without recomputing
		// from the animation.
		if (type == 36 || (type == 35 && state != 20 && state != 21) || (type == 34 && state != 8 && state != 16) ||
			type == 37 || type == 9)
		{
			return bounds;
		}
		if (type == 3)
		{
			// In mode 1, type 3 bounds are offsets. A new world-space array is returned and bounds
			// itself is left unchanged.
			if (mode == 1 && bounds != null)
			{
				int[] result = new int[4];
				result[0] = bounds[0] + posX;
				result[1] = bounds[1] + posY;
				result[2] = bounds[2] + posX;
				result[3] = bounds[3] + posY;
				return result;
			}
			else
			{
				return bounds;
			}
		}
		else
		{
			dirty = false;
			// The three arrays are allocated once and then overwritten in place on every call.
			if (bounds == null)
			{
				bounds = new int[4];
				hitBox = new int[4];
				altBounds = new int[4];
			}
			if (animator != null)
			{
				if (animId >= 0)
				{
					animator.getCellBounds(bounds, state, subState, 0, flags, 0, 0);
				}
				else if (state >= 0)
				{
					animator.getFrameRect(bounds, state);
				}
				else if (subState >= 0)
				{
					animator.getFrameBounds(bounds, subState, 0, flags, 0, 0);
				}
				if (animId >= 0)
				{
					animator.getCellBounds(hitBox, state, subState, 1, flags, 0, 0);
				}
				else
				{
					animator.getFrameBounds(hitBox, state, 1, flags, 0, 0);
				}
				// Type 12 doubles the bottom edge. The hit box is a 10-pixel strip starting there.
				// For example, bounds[3] = 15 gives hitBox 30..40 and bounds[3] = 30.
				if (type == 12 && ammo != -1 && state != 7 && state != 6)
				{
					if (state != 0 && state != 1)
					{
						hitBox[0] = bounds[0];
						hitBox[1] = bounds[3] << 1;
					}
					else
					{
						hitBox[0] = bounds[0];
						hitBox[1] = bounds[3] << 1;
					}
					hitBox[2] = bounds[2];
					hitBox[3] = hitBox[1] + 10;
					bounds[3] <<= 1;
					altBounds[0] = bounds[0];
					altBounds[1] = bounds[1];
					altBounds[2] = bounds[2];
					altBounds[3] = bounds[3];
				}
				else if (type == 60 && lane != 0)
				{
					// This is an effectively unbounded cull box, so it always overlaps the camera.
					// Adding posX or posY to ±268435455 stays far from int overflow.
					altBounds[0] = (altBounds[1] = -268435455);
					altBounds[2] = (altBounds[3] = 268435455);
				}
				else
				{
					// 动画没有给出范围时使用默认范围
					if (animId >= 0)
					{
						for (int n = 0; n < 4; n++)
						{
							altBounds[n] = bounds[n];
						}
						// An all-zero rect from the animation is replaced by a default box 40
						// wide, reaching 60 above and 10 below the position.
						if (altBounds[0] == 0 && altBounds[1] == 0 && altBounds[2] == 0 && altBounds[3] == 0)
						{
							altBounds[0] = -20;
							altBounds[1] = -60;
							altBounds[2] = 20;
							altBounds[3] = 10;
						}
					}
					else
					{
						for (int n = 0; n < 4; n++)
						{
							altBounds[n] = bounds[n];
						}
						if (altBounds[0] == 0 && altBounds[1] == 0 && altBounds[2] == 0 && altBounds[3] == 0)
						{
							altBounds[0] = -20;
							altBounds[1] = -60;
							altBounds[2] = 20;
							altBounds[3] = 10;
						}
					}
				}
			}
			// 转换为世界坐标
			bounds[0] += posX;
			bounds[1] += posY;
			bounds[2] += posX;
			bounds[3] += posY;
			hitBox[0] += posX;
			hitBox[1] += posY;
			hitBox[2] += posX;
			hitBox[3] += posY;
			altBounds[0] += posX;
			altBounds[1] += posY;
			altBounds[2] += posX;
			altBounds[3] += posY;
			return bounds;
		}
	}

	/**
	 * Edges are inclusive, so touching rects overlap. A zero-size rect never overlaps anything. A
	 * null or short array gives false instead of throwing.
	 */
	private static boolean overlaps(int[] rect1, int[] rect2)
	{
		try
		{
			if (rect1[0] > rect2[2])
			{
				return false;
			}
			if (rect1[2] < rect2[0])
			{
				return false;
			}
			if (rect1[1] > rect2[3])
			{
				return false;
			}
			if (rect1[3] < rect2[1])
			{
				return false;
			}
			if (rect1[0] == rect1[2] && rect1[1] == rect1[3])
			{
				return false;
			}
			if (rect2[0] == rect2[2] && rect2[1] == rect2[3])
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Only the x ranges are compared, with inclusive edges.
	 */
	private static boolean overlapsHoriz(int[] rect1, int[] rect2)
	{
		if (rect1 == null || rect2 == null)
		{
			return false;
		}
		try
		{
			if (rect1[0] > rect2[2])
			{
				return false;
			}
			if (rect1[2] >= rect2[0])
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Edges are inclusive. A null rect throws here, unlike in overlaps.
	 */
	private static boolean containsPoint(int x, int y, int[] rect)
	{
		if (x < rect[0])
		{
			return false;
		}
		if (x > rect[2])
		{
			return false;
		}
		if (y < rect[1])
		{
			return false;
		}
		if (y > rect[3])
		{
			return false;
		}
		return true;
	}
}

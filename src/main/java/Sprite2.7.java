import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
	public int xFixed;
	private int flags;
	public int yFixed;
	// state
	private int lastAction = -1;
	private int nextAction = -1;
	public int state = -1;
	public int subState;
	private int animId;
	// bounds arrays
	public int[] bounds;
	public int[] hitBox;
	public Sprite2 attached;
	// velocity
	public int speedX;
	public int speedY;
	public int accelX;
	// position
	public int posX;
	public int posY;
	private short[] frameData = null;
	// direction and type
	public boolean facingLeft;
	public int type;

	public int damageTaken;
	public int health;
	public int ammo;
	// behaviour timing
	private int timer;
	private int hitCount;
	public int mode;
	// static fields
	public static boolean paused;
	private static boolean paused3;
	private static int[] scratch = new int[4];
	public static Sprite2 current;
	private int animId2;
	private boolean active3;
	public static final int[] animTable2;

	public static Graphics graphics;
	private static boolean bossActive;
	public static boolean allowInput;
	static boolean hasShield;
	private boolean canHit;
	boolean active2;
	private boolean canStrike;
	private boolean aggressive;
	int depth2;
	private int actionTime;
	private int actionTarget;
	private int actionLength;
	private static int[] speedTable;
	private int cooldown = 0;
	// Boolean for aim high or low
	private boolean aimHigh = false;
	private boolean wasAimed = false;
	private boolean finished=false;
	private int stepIndex=0;
	private int startX=0;
	private int startY=0;
	private int targetX=0;
	private int targetY=0;
	private int moveSpeed=0;
	private int moveDelta=0;
	private static int landThreshold;

	private void updateMovement() {
		int _speed = computeSpeed();
		if ((this.isGroundState(this.animId2)))
			this.posY -= _speed;
		this.computeBounds();
		this.updateEdgeDistance();
		// line of sight from this sprite to the player, tile by tile
		Sprite2 _player = GameCanvas.player;
		Sprite2 _bat = this;
		boolean _obstacle;
		obstacle: {
		if (this.type != 50) {
			{
				int _centerBatX;
				int _centerBatY;
				int _centerPlX;
				int _centerPlY;
				{
					// Addition binds before the shift, so this is (left + right) / 2. For example
					// 10 and 50 give 30.
					_centerBatX = _bat.bounds[0] + _bat.bounds[2] >> 1;
					_centerBatY = _bat.bounds[1] + _bat.bounds[3] >> 1;
					_centerPlX = _player.bounds[0] + _player.bounds[2] >> 1;
					_centerPlY = _player.bounds[1] + _player.bounds[3] >> 1;
				}
				{
					int _batX = _centerBatX / 24;
					int _plX = _centerPlX / 24;
					int _batY = _centerBatY / 24;
					int _plY = _centerPlY / 24;
					{
						int _dx = _plX - _batX;
						int _dirX = 1;
						if (_dx < 0) {
							_dx = -_dx;
							_dirX = -1;
						}
						int _dy = _plY - _batY;
						int _dirY = 1;
						if (_dy < 0) {
							_dy = -_dy;
							_dirY = -1;
						}
						// Stepping walks the major axis one tile at a time. err starts at half the
						// major span and moves the minor axis once it passes that span. The
						// player's own tile is never tested, because the loop stops on reaching
						// it.
						if (_dx > _dy) {
							int _err = _dx >> 1;
							while (_batX != _plX) {
								int _tile = GameCanvas.getTile(_batX, _batY);
								// Tile values 18 to 27 block the line; the first such tile ends
								// the search with _obstacle true.
								if ((_tile >= 18 && _tile <= 23) || (_tile >= 24 && _tile <= 27)) {
									_obstacle = true;
									break obstacle;
								}
								_batX += _dirX;
								_err += _dy;
								if (_err > _dx) {
									_batY += _dirY;
									_err -= _dx;
								}
							}
						} else {
							int _err = _dy >> 1;
							while (_batY != _plY) {
								int _tile = GameCanvas.getTile(_batX, _batY);
								if ((_tile >= 18 && _tile <= 23) || (_tile >= 24 && _tile <= 27)) {
									_obstacle = true;
									break obstacle;
								}
								_batY += _dirY;
								_err += _dx;
								if (_err > _dy) {
									_batX += _dirX;
									_err -= _dy;
								}
							}
						}
					}
				}
			}
		}
		// Reached when type 50 skips the check or no blocking tile was found on the line.
		_obstacle = false;
		}
		if (!_obstacle && _bat.health > 0) {
			int _dx = Math.abs(_bat.posX - _player.posX);
			boolean _inRange;
			attackRange: {
				{
					Sprite2 _ATTACKER = _bat;
					Sprite2 _DEFENDER = _player;
					int _offLeft = 0;
					int _offRight = 0;
					int _offTop = 0;
					int _offBottom = 0;
					// attack area relative to the attacker's centre, per type
					switch (_ATTACKER.type) {
						case 18:
							// Types 18, 26 and 38 react only within 2 whole tiles vertically. A
							// gap of 71 gives 2 and passes; 72 gives 3 and fails.
							if ((Math.abs(_ATTACKER.posY - _DEFENDER.posY) / 24) > 2) {
								_inRange = false;
								break attackRange;
							}
							_offLeft = 0;
							_offRight = 320;
							_offTop = -50;
							_offBottom = 144;
							break;
						case 26:
							if ((Math.abs(_ATTACKER.posY - _DEFENDER.posY) / 24) > 2) {
								_inRange = false;
								break attackRange;
							}
							_offLeft = 0;
							_offRight = 180;
							_offTop = -72;
							_offBottom = 72;
							break;
						case 38:
							if ((Math.abs(_ATTACKER.posY - _DEFENDER.posY) / 24) > 2) {
								_inRange = false;
								break attackRange;
							}
							_offLeft = 0;
							_offRight = 260;
							_offTop = -70;
							_offBottom = 144;
							break;
						case 50:
							_offLeft = -250;
							_offRight = 250;
							_offTop = -300;
							_offBottom = 300;
							break;
					}
					int _defCenterX = _DEFENDER.bounds[0] + _DEFENDER.bounds[2] >> 1;
					int _defCenterY = _DEFENDER.bounds[1] + _DEFENDER.bounds[3] >> 1;
					int _attCenterX = _ATTACKER.bounds[0] + _ATTACKER.bounds[2] >> 1;
					int _attCenterY = _ATTACKER.bounds[1] + _ATTACKER.bounds[3] >> 1;
					int _absLeft;
					int _absNear;
					// With facingLeft the box spans centre + offLeft to centre + offRight;
					// otherwise it is mirrored. For type 26 that is c to c + 180, or c - 180 to c.
					// Types not listed keep zero offsets, so the box shrinks to the centre point.
					if (_ATTACKER.facingLeft) {
						_absLeft = _offLeft;
						_absNear = _offRight;
					} else {
						_absLeft = -_offRight;
						_absNear = -_offLeft;
					}
					// scratch is a shared static buffer, so its contents hold only until the next
					// call.
					scratch[0] = _attCenterX + _absLeft;
					scratch[1] = _attCenterY + _offTop;
					scratch[2] = _attCenterX + _absNear;
					scratch[3] = _attCenterY + _offBottom;
					_inRange = containsPoint(_defCenterX, _defCenterY, scratch);
				}
			}
			// && binds before ||, so touching bounds count only when hasObstacle() is false.
			_inRange = _inRange || overlaps(_player.bounds, _bat.bounds) && !hasObstacle();
			this.active2 = _inRange;
		} else {
			this.active2 = false;
		}
		// if active is true
		if (this.active2) {
			// Type 38 never turns here. Type 50 does not turn in modes 2 or 3, nor in states 13
			// and 15 to 18.
			if ((!((this.type == 50) && ((this.mode == 2) || (this.mode == 3) || (this.state == 15) || (this.state == 17)
					|| (this.state == 16) || (this.state == 18) || (this.state == 13))))
					&& !(this.type == 38)) {
				prepareTurn();
				this.facingLeft = !this.facingLeft;
			}
			if (!(this.type == 50)) {
				// keep the player within the allowed distance range
				int _distance = this.actionTime;
				int _frames = this.actionTarget;
				Sprite2 _OBSTACLE = this;
				Sprite2 _GRABBER = GameCanvas.player;
				if (isFlyingType(GameCanvas.player.state) && (!isHazardTile(GameCanvas.player.state)))
					_distance = -1;
				if (_distance != -1) {
					if ((_GRABBER.posX <= _OBSTACLE.posX) && ((_OBSTACLE.posX - _GRABBER.posX) < _distance)
							&& (_GRABBER.speedX > 0)) {
						_GRABBER.posX = _OBSTACLE.posX - _distance;
						_GRABBER.accelX = 0;
						_GRABBER.speedX = 0;
					} else if ((_GRABBER.posX > _OBSTACLE.posX) && ((_GRABBER.posX - _OBSTACLE.posX) < _distance)
							&& (_GRABBER.speedX < 0)) {
						_GRABBER.posX = _OBSTACLE.posX + _distance;
						_GRABBER.accelX = 0;
						_GRABBER.speedX = 0;
					}
				}
				if (_frames != -1) {
					if ((_GRABBER.posX <= _OBSTACLE.posX) && ((_OBSTACLE.posX - _GRABBER.posX) > _frames)
							&& (_GRABBER.speedX < 0)) {
						_GRABBER.posX = _OBSTACLE.posX - _frames;
						_GRABBER.accelX = 0;
						_GRABBER.speedX = 0;
					} else if ((_GRABBER.posX > _OBSTACLE.posX) && ((_GRABBER.posX - _OBSTACLE.posX) > _frames)
							&& (_GRABBER.speedX > 0)) {
						_GRABBER.posX = _OBSTACLE.posX + _frames;
						_GRABBER.accelX = 0;
						_GRABBER.speedX = 0;
					}
				}
			}

		}
		if (this.health <= 0)
			this.attached = null;
		if (this.type == 50) {
			// depth2 windows: type 50 hits at most actionLength away or within 94 to 140. Others
			// hit within 95 to actionLength, or at 35 or closer.
			this.canHit = (this.active2 && ((this.depth2 <= this.actionLength) || ((this.depth2 <= 140)
					&& (this.depth2 >= 94))));
		} else {
			this.canHit = (this.active2 && ((this.depth2 <= this.actionLength && this.depth2 >= 95)
					|| (this.depth2 <= 35)));
		}
		int _footY = this.bounds[3];
		int _edgeX = this.facingLeft ? this.bounds[2] : this.bounds[0];
		int _aheadX = this.facingLeft ? this.bounds[0] : this.bounds[2];
		// The row below the feet is _footY / 24 + 1. Tile values of 12 or more there allow
		// striking.
		this.canStrike = (GameCanvas.getTile(_edgeX / 24, _footY / 24 + 1) >= 12);
		// This needs 12 or more below the leading edge, and values below 12 at foot height and at
		// the top of the bounds.
		this.aggressive = ((GameCanvas.getTile(_aheadX / 24, _footY / 24 + 1) >= 12)
				&& (GameCanvas.getTile(_aheadX / 24, _footY / 24) < 12) && (GameCanvas.getTile(_aheadX / 24,
				this.bounds[1] / 24) < 12));
		// Type 18 cannot strike toward an object of type 54, or type 56 not in state 2. That
		// object must cover this posY and lie within 20 units of the edge.
		if (this.type == 18) {
			for (int i = 0; i < GameCanvas.objectCount; i++) {
				if (GameCanvas.gameObjects[i] != null
						&& ((GameCanvas.gameObjects[i].type == 54) || ((GameCanvas.gameObjects[i].type == 56) && (GameCanvas.gameObjects[i].state != 2)))
						&& (this.posY <= GameCanvas.gameObjects[i].bounds[3] && this.posY >= GameCanvas.gameObjects[i].bounds[1])
						&& ((this.facingLeft && (_edgeX + 20 >= GameCanvas.gameObjects[i].bounds[0]))
								|| ((!this.facingLeft) && (_edgeX - 20 <= GameCanvas.gameObjects[i].bounds[2]))))
					this.canStrike = false;
			}
		}
	}

	/**
	 * depth2 is the horizontal gap between the facing edges of this sprite and the player. It is 0
	 * when posX is equal and negative when they overlap. Type 50 in states 4 or 9 keeps its old
	 * value.
	 */
	final void updateEdgeDistance() {
		if ((this.type == 50) && ((this.state == 4) || (this.state == 9)))
			return;
		Sprite2 _player = GameCanvas.player;
		int _dx = this.posX - _player.posX;
		int _distance = (_dx > 0) ? (this.bounds[0] - _player.bounds[2])
				: ((_dx < 0) ? (_player.bounds[0] - this.bounds[2]) : 0);
		this.depth2 = _distance;
	}
	// Runs the behaviour state machine for one frame
	private void updateBehavior() {
		// Decrement cooldown
		if (cooldown > 0)
			cooldown--;
		// States 11 and 14 scale this (x2, x6) before moveHorizontal uses it at the end.
		int _walkSpeed = speedTable[GameCanvas.currentCharacter];
		this.updateMovement();
		// behaviour according to Sprite2 state
		if (this.nextAction != -1) {
			this.setState(this.nextAction);
			this.nextAction = -1;
		}
		
		switch (this.state) {
			case 0: {
				this.speedX = 0;
				if (this.active2) {
					if (this.canHit) {
						// Wait longer (10 frames) when farther than 95, otherwise 5.
						this.timer = ((this.depth2 > 95) ? 10 : 5);
						this.setState(1);
					} else if (--this.timer <= 0 && this.canStrike) {
						
						this.setState(2);
					}
				}
				break;
				
			}
			case 1: {
				this.speedX = 0;
				if (--this.timer <= 0) {
					if (!this.canHit) {
						if (this.active2 && this.canStrike)
							this.setState(2);
					} else if (this.depth2 <= 95) {
						this.setState(5);
					} else {
						// Randomly decide to aim high or low

						this.aimHigh = (GameCanvas.randomInt(0, 2) == 0 ? true: false);
		            	this.wasAimed=false;
		            	this.finished=false;
		            	this.stepIndex=0;
		            	this.startX=(this.posX+(this.facingLeft?48:-48)) << 8;
		            	this.startY=(this.posY-24) << 8;
		            	this.targetX=(GameCanvas.player.posX+(this.facingLeft?-25:25)) << 8;
		            	this.targetY=((this.aimHigh)?(GameCanvas.player.posY-50):(GameCanvas.player.posY+15)) << 8;
		            	this.moveSpeed=this.facingLeft?1792:-1792;
	   	                // Offsets are shifted left by 8, a fixed point with 8 fraction bits.
	   	                // moveDelta is the vertical step for each horizontal step of moveSpeed:
	   	                // for dx = 200 << 8 and dy = 50 << 8, 1792 * 12800 / 51200 = 448. If dx is
	   	                // zero, the previous moveDelta is kept. The product fits an int only while
	   	                // |targetY - startY| stays under about 4680 units.
	   	                this.moveDelta=(targetX-startX)==0?(moveDelta):(((moveSpeed)*(targetY-startY))/(targetX-startX));
	   	                this.setState(0);
					}
				}
				break;
				
			}
			case 2: {
				this.hitCount = 0;
				this.speedX = (this.facingLeft ? 1280 : (-1280));
				if (this.active2) {
					if (this.canHit) {
						this.timer = 5;
						if (this.isAnimDone())
							this.setState(1);
					}
				} else if (this.isAnimDone())
					this.setState(0);
				// Without ground under the edge, a sprite that canRetreat finishes its animation
				// first; otherwise it stops at once.
				if (!this.canStrike) {
					if (this.canRetreat()) {
						if (this.isAnimDone())
							this.setState(0);
					} else
						this.setState(0);
				}
				
				break;
				
			}
			case 3:
			case 4: {
				this.speedX = 0;
				if (this.isAnimDone()) {
					this.timer = 5;
					this.setState(1);
					break;
				}
				// Equal left and right mean an empty hit box, which is skipped.
				if (this.hitBox[0] != this.hitBox[2]) {
					if (overlaps(GameCanvas.player.bounds, hitBox)) {
						if (isFlyingType(GameCanvas.player.state))
							GameCanvas.player.applyEvent(20, 0, 0, this);
						else {
							if (GameCanvas.player.state == 60 && isOnRope())
								GameCanvas.player.applyEvent(34, 0, 0, this);
							else
								GameCanvas.player.applyEvent(4, 0, 0, this);
						}
					}
				}
				break;
				
			}
			case 5: {
				if (this.isAnimDone()) {
					this.hitCount = 0;
					this.clearAttached();
					this.setState((GameCanvas.randomInt(0, 2) == 0 ? 3 : 4));
				}
				break;

			}
			case 6:
			case 7: {
				this.speedX = 0;
				if (this.isAnimDone()) {
					this.timer = 10;
					this.setState(1);
				}
				break;

			}
			case 8: {
				if (!hasShield && this.subState == 0) {
					GameCanvas.getSpriteAt(animTable2[57]).currentPalette = 0;
					this.releaseHold();
				}
				this.speedX = 0;
				GameCanvas.player.speedX = this.speedX / 2;
				if (this.isAnimDone()) {
					this.prepareTurn();
					this.facingLeft = !this.facingLeft;
					this.speedX = 0;
					if (this.health > 0) {
						if (this.cooldown > 0)
							this.setState(20);
						else
							this.setState(0);
					} else
						this.setState(12);
				}
				break;
				
			}
			case 9: {
				if (this.attached != null && this.state == 9) {
					this.attached = null;
					this.hitCount = 0;
				}
				this.active2 = true;
				this.speedX = (this.speedY = 0);
				if (this.isAnimDone())
					this.setState(10);
				break;
				
			}
			case 10: {
				this.speedX = (this.speedY = 0);
				if (this.isAnimDone())
					this.setState(11);
				break;
				
			}
			case 11: {
				_walkSpeed <<= 1;
				break;

			}
			case 12: {
				if (this.isAnimDone()) {
					if (this.health <= 0) {
						this.setState(13);
						if (!hasShield) {
							GameCanvas.getSpriteAt(animTable2[57]).currentPalette = 0;
							this.releaseHold();
						}
						GameCanvas.showEffect(28);
					} else
						this.setState(0);
				}
				break;
				
			}
			case 13: {
				this.speedX = 0;
				this.speedY = 0;
				if (this.isAnimDone()) {
					this.computeBounds();
					// Clear the shared current reference only if it points here.
					if (current == this)
						current = null;
					this.setState(16);
				}
				
				break;
				
			}
			case 14: {
				_walkSpeed *= 6;
				break;

			}
			case 15: {
				if (this.subState == 5 && this.animId == 0)
					GameCanvas.player.applyEvent(42, 4, 0, this);
				if (this.isAnimDone())
					this.setState(0);
				break;
				
			}
			
			case 16: {
				this.hitCount = 0;
				this.clearAttached();
				this.health = 0;
				GameCanvas.removeSprite(this);
				break;
				
			}
			case 17: {
				if (this.isAnimDone())
					this.setState(0);
				break;
				
			}
			case 18: {
				if (this.isClimbable(GameCanvas.player.state) && this.depth2 < 330) {
					if (this.depth2 < 150) {
						this.speedX = 0;
						if (this.isAnimDone())
							this.setState(17);
					} else
						this.speedX = (this.facingLeft ? 2560 : (-2560));
				} else
					this.speedX = 0;
				break;
				
			}
			case 19: {
				this.speedX = (this.speedY = 0);
				// hitCount rises once, only when the timer runs out while it equals landThreshold.
				if (--this.timer <= 0 && this.hitCount == landThreshold)
					++this.hitCount;
				if (this.isAnimDone()) {
					if (this.lastAction == 5)
						this.setState(5);
					else
						this.setState(0);
				}
				break;
				
			}
			case 20: {
				if (this.cooldown <= 0)
					this.setState(0);
				break;

			}
			case 22:
			case 23: {
				if (this.isAnimDone()) {
					this.health = 0;
					this.setState(16);
					GameCanvas.showEffect(28);
				}
				break;

			}
		}
		if ((this.mode == 1) && (this.state < 0))
			this.state = this.state;
		//behaviour after state machine
		if (this.hitCount >= landThreshold) {
			if (GameCanvas.player.posX - this.posX > this.actionTime) {
				if (this.attached != null) {
					if (this.attached.state != 14) {
						this.attached = null;
						this.ensureChild(14, (GameCanvas.player.posX + this.posX) / 2, this.bounds[3] - 5);
					} else
						this.attached.posX = ((GameCanvas.player.posX + this.posX) / 2);
				} else
					this.ensureChild(14, (GameCanvas.player.posX + this.posX) / 2, this.bounds[3] - 5);
			} else if (this.posX - GameCanvas.player.posX > this.actionTime) {
				if (this.attached != null) {
					if (this.attached.state != 17) {
						this.attached = null;
						this.ensureChild(17, (GameCanvas.player.posX + this.posX) / 2, this.bounds[3] - 5);
					} else
						this.attached.posX = ((GameCanvas.player.posX + this.posX) / 2);
				} else
					this.ensureChild(17, (GameCanvas.player.posX + this.posX) / 2, this.bounds[3] - 5);
			}
		} else
			this.clearAttached();
		this.moveHorizontal(_walkSpeed);
		return;
	}
}

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {

    public int xFixed;
    public int flags;

    private int lastAction = -1;
    public int state = -1;
    public int subState;
    private int animId;
    public int[] bounds;
    public int[] hitBox;
    public int[] altBounds;

    private boolean actionPressed;

    // relationships
    public Sprite2 attached;
    public Sprite2 target;

    // physics / vectors
    public int speedX;
    public int speedY;
    public int accelY;
    public int posX;
    public int posY;

    private short frameData[] = null;
    private Sprite2 children[] = null;
    private int counters[] = null;

    private int cachedTile = -1;

    public boolean facingLeft;
    public int type;
    public int damageTaken;

    public int health;
    public int cooldown2;

    private int minX;
    private int maxX;
    public int waitTime;

    public int mode;
    private int targetId;

    public static boolean invincible = false;

    public Sprite2 carried;

    public static Sprite2 current;
    public static Sprite2 spawned;

    private int slopeLeft;
    private int slopeRight;
    private int homeX;
    private int homeY;
    private int leftLimit;
    private int rightLimit;
    private int topLimit;
    private int bottomLimit;
    private int stepSize;

    public boolean onGround;
    private boolean pressedState;

    public static final int animTable2[];

	public static Graphics g;

    private static boolean desiredFacing;
    private static boolean controlsEnabled;

    private static int direction;

    private static boolean holdingUp;

    private boolean aggressive;
    int depth2;
    public static final int damageTable[];
 
	private boolean moveComplete = false;

	private static int lastSwitchTick;

	private int lane = 0;

	private void reactToPlayer() {
		Sprite2 p2 = GameCanvas.player;
		boolean overlap = false;
		computeBounds();
		if(overlaps(bounds, p2.bounds))
			overlap = true;

		switch(state)
		{
			case 0:
				// Only states 0 and 1 react, and only to an overlapping player outside states 27,
				// 24 and 39.
				if(overlap == true && p2.state != 27 && p2.state != 24 && p2.state != 39)
					break;
				return;
			case 1:
				if(overlap == true && p2.state != 27 && p2.state != 24 && p2.state != 39)
					break;
				return;
			default:
				return;
		}
		GameCanvas.player.applyEvent(20, 0, 0, this);
	}

	private void handleCatchState() {
		switch(state)
		{
		case 5:
			computeBounds();
			Sprite2 p2 = GameCanvas.player;
			if(overlaps(bounds, p2.bounds))
			{
				// The event is queued only when subState is 0; the state change to 6 happens
				// either way.
				if(subState == 0)
					GameCanvas.queueEvent(-1);
				setState(6);
			}
			break;
		case 6:
			isAnimDone();
			break;
		}
	}

	private void handleJumpState() {
		switch(state)
		{
		case 0:	// bounce the player up
			if(overlaps(GameCanvas.player.bounds, bounds) && GameCanvas.player.speedY > 0)
			{
				if(GameCanvas.player.posX > bounds[0] && GameCanvas.player.posX < bounds[2])
				{
			        // -(25<<9) = -12800 upward and 5<<9 = 2560 sideways, in the player's facing
			        // direction.
			        GameCanvas.player.speedY = -(25 << 9);
			        GameCanvas.player.speedX = (GameCanvas.player.facingLeft) ? (-(5 << 9)) : (5 << 9);
					setState(1);
					GameCanvas.player.setState(16);
					computeBounds();
					// The player is placed at the horizontal centre of this sprite, one unit below
					// its top edge.
					GameCanvas.player.posX = (bounds[0] + bounds[2]) >> 1;									
					GameCanvas.player.posY = bounds[1] + 1;
					GameCanvas.queueEvent(11);
				}
			}
		// Case 0 has no break and falls into case 1, so a state-0 sprite also runs the isAnimDone
		// check on the same tick, including the tick it bounces the player.
		case 1:
			if(isAnimDone())
				setState(0);
			break;
		}
	}

	private void chooseNextState() {
        boolean hasChild = false;
        short behavior = frameData[7];

        if(behavior != -1)
        {
	        if(children[0] == null)
	        {
				children[0] = GameCanvas.findObjectById(behavior);
	        }
	        // A linked object counts as present only while its state equals frameData[8].
	        hasChild = (children[0].state==frameData[8]);
        }
		switch(state)
		{
		case 3:
		case 0:
			if(hasChild == false && children[0] != null)
			{
				setState((state/3)*3 + 1);
			}
			else if(tryHitPlayer() == true && children[0] == null && frameData[9] == -1)
			{
				setState(state == 0 ? 1 : 4);
			}
			break;
		case 4:
		case 1:
			tryHitPlayer();
			if(isAnimDone())
				setState((state/3)*3 + 2);
			break;
		}
	}

	private boolean tryHitPlayer() {
		computeBounds();
		boolean hit = false;
		Sprite2 p2 = GameCanvas.player;
		if(overlaps(hitBox, p2.bounds))
		{
			p2.applyEvent(4, 93, 0, this);
			hit = true;
		}
		return hit;

	}

	private void updateAi() {
		
		boolean flag1 = false;
		if(isBlockedAhead(0) || isBlockedAhead(12) || isBlockedAhead(36))
			flag1 = true;

		Sprite2 p2 = GameCanvas.player;
		computeBounds();
		if(children[0] != null)
		{
			children[0].computeBounds();
			// The child is dropped once off screen, so every later use re-checks it for null.
			if(children[0].isOnScreen() == false)
				children[0] = null;
			
			boolean hit = false;
			// Zero-width child bounds never count as a hit.
			if(children[0] != null && children[0].bounds[0] != children[0].bounds[2] && overlaps(p2.bounds, children[0].bounds))
				hit = true;
			if(hit && p2.state != 36)
			{
				// A player in state 60 who faces this sprite's centre stops the child, which is
				// parked in state 23, instead of taking event 4; facing away still takes the hit.
				if(p2.state != 60 || (p2.facingLeft ^ p2.posX > (bounds[0] + bounds[2]) / 2) == true)
					p2.applyEvent(4, 0, 0, this);
				else
				{
					children[0].setState(23);
					children[0].speedY = 0;
					children[0].speedX = 0;
				}
			}

			if(children[0] != null)
			{
				switch(children[0].state)
				{
				case 23: {
					int p2end;
					Sprite2 near;
					if(facingLeft)
					{
						p2end = p2.bounds[0];
						near = this;
					} else
					{
						p2end = this.bounds[0];
						near = p2;
					}
					
					// Within a 120 gap the parked child is kept until its animation reports
					// actionPressed; beyond that it is released at once.
					if(p2end - near.bounds[2] < 120)
					{
						if(children[0].actionPressed)
							children[0] = null;
					} else
					{
						children[0] = null;
					}
					break; }
				default:
					children[0].applyVelocity();
					// A falling child snaps to the floor and a rising one to the ceiling; with no
					// contact it keeps accelerating at 512.
					if(children[0].speedY > 0)
					{
						if(children[0].snapToFloor(10, -1, children[0].state))
						{
							children[0].speedY = 0;
							children[0].speedX = 0;
							children[0].setState(23);
						} else
							children[0].accelY = 512;
					}
					else
					{
						if(children[0].snapToCeiling(10, -1, children[0].state))
						{
							children[0].speedY = 0;
							children[0].speedX = 0;
							children[0].setState(23);
						} else
							children[0].accelY = 512;
					}
									
					break;
				}				
			}
		}
		int _dist;
		// Comparing edge sums compares centres without halving, for example 100+140 against 90+120
		// means this sprite lies to the right.
		if((bounds[0] + bounds[2]) > (p2.bounds[0] + p2.bounds[2]))
			_dist = slopeLeft;
		else
			_dist = slopeRight;
		int x1;
		switch(this.lane)
		{
			case 11:
				x1 = ((bounds[0] + bounds[2]) >> 1);
				int x2 = ((p2.bounds[0] + p2.bounds[2]) >> 1);
				if(isFlyingType(p2.state) == false || (p2.facingLeft ^ (x2 > x1)) == true)
				{
					boolean _change = aggressive && (flag1 == false);
					refreshState(_change);
				}
				break;
			case 45:
			case 13:
			case 15:
				refreshState(_dist >= 10);
				break;
			default:
				boolean _change = aggressive && (flag1 == false);
				refreshState(_change);
				break;
		}

		// This counts ticks spent in the current lane: setMode resets it to 0, while applyOffset
		// changes the lane without resetting it.
		cachedTile = cachedTile + 1;

        boolean done = false;
        switch(lane)
        {
        case 45: {
			updateFacing();
	 		if (depth2 <= 10 && depth2 >= 0)
			{
				speedX = 0;
				applyOffset(46, 5);
				return;
			}
			else
			{
	 			int p;
				if(facingLeft) p = bounds[2]+1;
				else p = bounds[0]-1;
				// Pixel x becomes a tile column for tileAt by dividing by 24; Java truncates
				// toward zero, so an x of -1 still probes column 0.
				p /= 24;

	 			int q;
	 			q = (bounds[3] + bounds[1])>>1;
	 			q /= 24;

	 			int ahead = GameCanvas.tileAt(p, q);
	 			int above = GameCanvas.tileAt(p, (bounds[1]-1)/24);
	 			// Moving requires the tile ahead at mid-height to be below 10 and the tile just
	 			// above the top edge to be 10 or more; otherwise speedX is zeroed.
	 			if(ahead < 10 && above >= 10)
	 			{
	 				if(facingLeft)
	 				{
	 					if (depth2 >= 0)
	 						p = (5<<8);
	 					else
	 						p = -(5<<8);
	 				}
	 				else
	 				{
	 					if (depth2 >= 0)
	 						p = -(5<<8);
	 					else
	 						p = (5<<8);
	 				}
	 				speedX = p;
					if(facingLeft)
					{
						// Movement stops 140 units short of the level edge the sprite is walking
						// toward, and the lane switches to 46.
						if(posX >= GameCanvas.levelRight - 30 - 110)
						{
							speedX = 0;
							applyOffset(46, 5);
							return;
						}
					}
					else
					{
	 					if(posX <= GameCanvas.levelLeft + 30 + 110)
	 					{
	 						speedX = 0;
	 						applyOffset(46, 5);
	 						return;
	 					}
					}	 			
	 				// Speed is scaled by counters[5] as a percentage, so 5<<8 = 1280 at 80 gives
	 				// 1024.
	 				speedX = (speedX * counters[5]) / 100;
	 			}
	 			else
	 			{
	 				speedX = 0;
	 			}
			}
        	} return;
		case 60: {
			switch(state)
			{
			case 19:
				if(actionPressed)
				{
					setState(20);
					speedY = ((11<<9) * counters[5]) / 100;
				}
				break;
			default:
				accelY = ((3<<8) * counters[5]) / 100;
				break;
			}
			snapToFloor(10, 10, 21);
			} return;
        case 0:
			flags = (flags & ~0x20);
			flags = (flags | 0x10);
			counters[0] = 0;
			if(state == 0)
			{
				updateSlopeSpeed();
				setMode(10);
			}
			else if(state == 1)
			{
				setMode(40);
			}
			break;
        case 10:
			if(state == 21)
			{
				if(actionPressed)
					setState(0);
			}
			updateSlopeSpeed();

			if((facingLeft == (p2.posX < this.posX)))
			{
				counters[0] = 0;
				setMode(79);
				return;
			}

			// At counters[5] = 100 this fires after 45 ticks and at 50 after 90; a counters[5] of
			// 0 throws ArithmeticException here.
			done = counters[0] >= 4500 / counters[5];

			// The counter restarts from 0 on the tick it fires, so the check repeats on a fixed
			// period.
			counters[0] = done ? 0 : (counters[0] + 1);

			if(frameData[23] == 2)
			{
				if(done)
				{
					// The start point is saved here, and lane 30 keeps charging only while within
					// 173 of it.
					counters[1] = this.posX;
					counters[2] = this.posY;
					applyOffset(30, 26);
				}
			}
			else if(frameData[23] == 1)
			{
				if(done)
				{
					if(depth2 <= 10 && depth2 >= 0)
						applyOffset(20, 4);
					else if(facingLeft)
					{
						if(this.posX <= GameCanvas.levelLeft + 110 && p2.posX <= this.posX + 30)
							applyOffset(20, 4);
						else
							applyOffset(15, 2);
					}
					else if(this.posX >= GameCanvas.levelRight - 110 && p2.posX >= this.posX - 30)
						applyOffset(20, 4);
					else
						applyOffset(15, 2);
				}
			}
			if(isOnPlayer())
			{
				p2.applyEvent(34, 0, 0, this);
				applyOffset(11, 13);
				counters[6] = 1;
				return;
			}
			return;
        case 11:
			if(((p2.facingLeft && p2.posX < this.posX && facingLeft) || (!p2.facingLeft && p2.posX > this.posX && !facingLeft))
			   && (GameCanvas.ticks - lastSwitchTick < -1 || (isAttackState(p2.lastAction) && !isAttackState(p2.state))))
			{
				p2.facingLeft = p2.posX > this.posX;
				lastSwitchTick = GameCanvas.ticks;
				counters[6] = 0;
			}
			if((p2.facingLeft && p2.posX < this.posX && !facingLeft) || (!p2.facingLeft && p2.posX > this.posX && facingLeft && isFlyingType(p2.state)))
			{
				counters[6] = 1;
			}
			if(isFlyingType(p2.state))
				return;
			if(counters[6] == 1 && (p2.lastAction == 59 || (p2.state == 59 && p2.subState == 4 && p2.animId == 1)))
			{
				p2.setState(15);
				direction = p2.posX < this.posX ? 1 : 2;
				return;
			}
			switch(state)
			{
			case 13:
				if(actionPressed)
				{
					setState(14);
					counters[0] = 0;
				}
				break;
			case 14:
				counters[0]++;
				// Unlike the 75-tick limit in lane 12, this wait scales with counters[5] and gives
				// 75 ticks at 100.
				if(counters[0] >= 7500 / counters[5])
					setState(15);
				break;
			case 15:
				if(actionPressed)
				{
					counters[0] = 0;
					applyOffset(50, 9);
				}
				break;
			}
			if(isOnPlayer())
			{
				if((p2.posX > this.posX && !facingLeft) ||
				   (p2.posX < this.posX && facingLeft))
				{
					counters[0] = 0;
					updateTimer(50);
					applyOffset(12, 25);
					GameCanvas.playSound(-1);
					if(health <= 0)
					{
						moveComplete = false;
						p2.carried = null;
						dispose();
						GameCanvas.removeSprite(this);
					}
					return;
				}
				p2.applyEvent(34, 0, 0, this);
				counters[0] = 0;
			}
			return;
        case 15:
			updateFacing();
	 		if (depth2 <= 10 && depth2 >= 0)
	 		{
				speedX = 0;
	 			applyOffset(20, 4);
	 		}
	 		else
	 		{
	 			int p;
				if(facingLeft) p = bounds[2]+1;
				else p = bounds[0]-1;
				p /= 24;

	 			int q;
	 			q = (bounds[3] + bounds[1])>>1;
	 			q /= 24;

	 			if(GameCanvas.tileAt(p, q) < 10)
	 			{
					if(facingLeft)
					{
						if(this.posX >= GameCanvas.levelRight - 30 - 110)
						{
							speedX = 0;
							applyOffset(20, 4);
							return;
						}
					}
					else
					{
	 					if(this.posX <= GameCanvas.levelLeft + 30 + 110)
	 					{
	 						speedX = 0;
	 						applyOffset(20, 4);
	 						return;
	 					}
					}	 			

					if(facingLeft)
					{
						if(depth2 >= 0)
							speedX = (5<<8);
						else
							speedX = -(5<<8);
					} else
					{
						if(depth2 >= 0)
							speedX = -(5<<8);
						else
							speedX = (5<<8);
					}
	 				speedX = (speedX * counters[5]) / 100;
	 			}
	 			else
	 			{
	 				speedX = 0;
	 			}
	 		}
			moveHorizontally();

        	return;
        case 20: {
			if(children[0] == null)
	        {
	        	// counters[4] allows only one projectile per visit, even after children[0] is
	        	// cleared; it is reset only when the animation finishes.
	        	if(counters[4] != 1)
	        	{
			    	GameCanvas.playSound(-1);
			    	spawn(-1, 47, 22, 302);
				    // The static spawned is read right after spawn, before any other spawn can
				    // replace it.
				    children[0] = spawned;
		        	
		   			children[0].posX = facingLeft ? (this.posX + 15) : (this.posX - 15);
		   			// 14<<7 = 1792 sideways and 22<<7 = 2816 upward; lane 46 uses the same values
		   			// but downward.
		   			children[0].speedX = facingLeft ? (14<<7) : -(14<<7);
		   			children[0].speedY = -(22<<7);
	   				children[0].flags = this.flags;
	   				counters[4] = 1;
	        	}
			}
			if(actionPressed)
			{
				applyOffset(50, 9);
   				counters[4] = 0;
   				return;
			}
        	} return;
        case 30:
			if(state == 26 && actionPressed)
				setState(27);
			// The charge at 1536 per tick continues only while flag1 is set, meaning something
			// blocks one of the probed heights.
			if(GameCanvas.distance(this.posX - counters[1], posY - counters[2]) < 173 && flag1)
			{
				if(bounds[0] != bounds[2] && overlaps(GameCanvas.player.bounds, bounds) && p2.state != 36)
					p2.applyEvent(4, 0, 0, this);
				speedX = facingLeft ? 1536 : -1536;
				moveHorizontally();
				return;
			}
			applyOffset(10, 0);
			speedY = 0;
			speedX = 0;
			return;
        case 40: {
			switch(state)
			{
			case 11:
				if(actionPressed)
				{
					setState(1);
				}
				break;
			}
			updateFacing();
			accelY = 0;
			speedY = 0;
			done = counters[0] >= 4500 / counters[5];

			counters[0] = done ? 0 : (counters[0] + 1);

			if(done)
			{
	 			if(depth2 > 10 || depth2 < 0)
	 			{
					if(facingLeft)
					{
						if(this.posX <= GameCanvas.levelLeft + 110)
							applyOffset(46, 5);
						else	
							applyOffset(45, 3);
					} else
					{
					 	if(this.posX >= GameCanvas.levelRight - 110)
		 					applyOffset(46, 5);
		 				else
		 					applyOffset(45, 3);
					}
	 			}
	 			else
	 			{
	 				applyOffset(46, 5);
	 			}
			}

			if(isOnPlayer())
			{
				applyOffset(41, 16);
				p2.applyEvent(34, 0, 0, this);
				return;
			}
            return; }
        case 41: {
			switch(state)
			{
			case 16:
				if(actionPressed)
				{
					setState(17);
					counters[0] = 0;
				}
				break;
			case 17:
				counters[0]++;
				if(counters[0] >= 7500 / counters[5])
					applyOffset(40, 1);
				break;
			}
			if(isOnPlayer())
			{
				p2.applyEvent(34, 0, 0, this);
				counters[0] = 0;
				return;
			}
            return; }
        case 46: {
			if(children[0] == null)
	        {
	        	if(counters[4] != 1)
	        	{
			    	GameCanvas.playSound(-1);
			    	spawn(-1, 47, 24, 302);
				    children[0] = spawned;
		        	
		   			children[0].posX = facingLeft ? (this.posX + 15) : (this.posX - 15);
		   			children[0].posY = posY + 15;
		   			children[0].speedX = facingLeft ? (14<<7) : -(14<<7);
		   			children[0].speedY = (22<<7);
	   				children[0].flags = this.flags;
	   				counters[4] = 1;
	        	}
			}
			if(actionPressed)
			{
				applyOffset(60, 19);
   				counters[4] = 0;
   				return;
			}
        	} return;
        case 50: {
			switch(state)
			{
			case 9:
				if(actionPressed)
				{
					setState(10);
					speedY = -((11<<9) * counters[5]) / 100;
				}
				break;
			default:
				accelY = ((3<<8) * counters[5]) / 100;
				break;
			}
			snapToCeiling(10, 40, 11);
			}
			return;
        case 13:
        	counters[0] += 1;
        	int _neg, _new;
	        if((!facingLeft && this.posX > GameCanvas.levelLeft + 30)||(facingLeft && this.posX < GameCanvas.levelRight - 30))
	        {
		   		applyOffset(10, 0);
	        	counters[0] = 0;
        		return;
	        }
        	if(facingLeft)
        		_neg = bounds[2] + 1;
        	else
        		_neg = (bounds[0] - 1);
        	_neg /= 24;
        	_new = GameCanvas.tileAt(_neg, ((bounds[3]+bounds[1])>>1) / 24);
        	if(_new < 10 && flag1 == false)
        	{
				if((!facingLeft && this.posX > GameCanvas.levelLeft + 30) || (facingLeft && this.posX < GameCanvas.levelRight - 30))
				{
		        	speedX = facingLeft ? (11<<8) : -(11<<8);

					speedX = (speedX * counters[5]) / 100;
				}
				else
					speedX = 0;
        	} else
        		speedX = 0;
			moveHorizontally();
        	return;
		case 79: {
			int _i;
			// The post-increment tests the old value; lane 10 sets counters[0] to 0 before
			// switching here, so the switch to lane 80 happens on the first tick.
			_i = counters[0]++;
			if(_i >= 0)
			{
                applyOffset(80, 28);
			}
			return; }
		case 70:
			if(actionPressed)
			{
				GameCanvas.removeSprite(this);
				dispose();
			}
			done = true;
			break;
		case 80:
			if(isOnPlayer())
			{
				p2.applyEvent(34, 0, 0, this);
			}
			if(actionPressed)
			{
				facingLeft = !facingLeft;
				applyOffset(15, 2);
			}
			return;
        case 12:
        	resolveCollision(false, true);
        	counters[0] += 1;
        	// This timeout is a fixed 75 ticks and is not scaled by counters[5].
        	if(counters[0] >= 75)
        	{
				applyOffset(13, 2);
	        	counters[0] = 0;
	        	return;
        	}
			if(isOnPlayer()) {
				if((p2.posX > this.posX && !facingLeft) ||
				   (p2.posX < this.posX && facingLeft))
				{
					counters[0] = 0;
			    	updateTimer(50);
			    	GameCanvas.playSound(-1);
    				if(health <= 0)
					{
						setMode(90);
					}
				}
				else
				{
					p2.applyEvent(34, 0, 0, this);
					counters[0] = 0;
				}
			}
			return;
		case 90:
			if((p2.facingLeft ^ p2.posX > this.posX) == false && p2.facingLeft != facingLeft)
			{
				if((p2.onGround && p2.state == 53) ||
				   (p2.state == 54 ||
				   (p2.state == 55 ||
				   (p2.state == 56))))
				{
					p2.setState(115);
					applyOffset(70, 33);
					GameCanvas.playSound(-1);
				}
				else if(isOnPlayer())
					updateTimer(0);
			}
			return;
        default:
        	return;
        }
		// Only lanes 0 and 70 reach this line, since every other lane returns; lane 0 leaves done
		// false and lane 70 sets it true, so this static is written only from those two lanes.
		invincible = done;
	}

	/**
	 * setMode leaves the state unchanged and restarts the lane tick count.
	 */
	private void setMode(int i) {
		cachedTile = 0;
		lane = i;
	}

	/**
	 * A newState of -1 switches the lane and keeps the current state.
	 */
	private void applyOffset(int newLane, int newState) {
		lane = newLane;
		if(newState != -1)
		setState(newState);
	}

	private void checkOverlapHit() {
		computeBounds();
		Sprite2 p2 = GameCanvas.player;
		switch(state)
		{
		case 0:
			if(overlaps(bounds, p2.bounds))
			{
				waitTime = 1;
				flags = flags&(~0x80);
			}
			// waitTime stays 1 after the first overlap, so holding up later removes the sprite
			// even without a current overlap.
			if(holdingUp && waitTime == 1)
			{
				GameCanvas.removeSprite(this);
				Sprite2 dust;
				if(targetId != -1 && (dust = GameCanvas.findObjectById(targetId)) != null)
				{
					if(dust.type == 3)
						GameCanvas.removeSprite(dust);
				}				
			}
			break;
		}	
	}

    private static boolean exitFlag;

	private void setSoundFlag() {
		switch(state) {
		case 6:
			GameCanvas.getSpriteAt(animTable2[41]).value = 1;
			if(holdingUp)
				setState(0);
			exitFlag = false;
			break;
		case 0:
			GameCanvas.getSpriteAt(animTable2[41]).value = 0;
			exitFlag = true;
			break;
            default: return;
		}
	}

	private void restoreVelocityOrRemove() {
		computeBounds();
		switch(state) {
		case 0:
			speedX = minX;
			speedY = maxX;
			if(GameCanvas.currentLevel == 6 && overlaps(bounds, GameCanvas.sideObject.bounds) && GameCanvas.sideObject.state != 12)
			{
				// The integer division means table values below 20 deal no damage.
				GameCanvas.sideObject.health -= (damageTable[GameCanvas.currentCharacter] / 20);
				if(GameCanvas.sideObject.health > 0)
				{
					GameCanvas.sideObject.setState(14);
					return;
				}
				else
				{
					GameCanvas.sideObject.setState(10);
					GameCanvas.sideObject.speedX = 0;
					GameCanvas.sideObject.speedX = 0;
				}
				GameCanvas.removeSprite(this);
				break;
			}
			// remove once outside the visible screen area
			if(posX - GameCanvas.cameraX > 320 || posX - GameCanvas.cameraX < 0 ||
			posY - GameCanvas.cameraY > 240 || posY - GameCanvas.cameraY < 0)
			{
				GameCanvas.removeSprite(this);
			}
			break;
		}
	}

}

import javax.microedition.lcdui.Graphics;

/**
 * 游戏精灵核心类
 */
public final class Sprite2 {

    public int spriteId;
    private int layer;
    public int flags;
    private int lastAction = -1;
    private int pendingState = -1;   // State applied at the start of the next update
    public int state = -1;
    public int subState;             // Animation frame within the current state
    private int animId;              // Tick within the current animation frame
    public int[] bounds;             // [left, top, right, bottom] collision box
    public int[] hitBox;             // Attack box
    public int[] altBounds;
    public Sprite2 attached;         // Sprite carried along with this one
    public Sprite2 target;           // Linked sprite, looked up by targetId
    public int velX;
    public int velY;
    public int gravity;
    public int xFixed;
    public int yFixed;
    private int lastFrame = -1;
    public boolean facingRight;
    public int imageIndex;
    public int category;
    public int characterId;
    public int health;
    private int extraTimer;
    public int score;
    private int stateTimer;
    private int paramX;              // Limit or step on the X axis, depending on state
    private int paramY;              // Limit or step on the Y axis, depending on state
    private int hitFlags;            // Hits taken since the last long pause
    public int pauseFrames;
    public int mode;
    private int targetId;
    public static boolean requestPause;
    private static boolean requestPause2;
    public Sprite2 child;
    public static Sprite2 activeEnemy;
    public static Sprite2 spawned;   // Sprite created by the last spawn call
    public static Graphics graphics;
    private static boolean portalTouched;
    private static byte attackStep;
    private boolean canHit;
    boolean active;
    private boolean canStrike;
    int depth;                       // Distance to the player
    private int moveTimer;
    private int groupBound;
    public static final int[] damageTable;
    private static int[] contactDamage;
    private static boolean grabSucceeded;
    private static int shotCount;
    private static boolean hasSpawned;
    private static int arenaLeft;
    private static int arenaRight;
    private static int returnX;
    private static int returnY;
    private static int targetX;
    private static int targetY;
    private static boolean ropeActive;
    private static int spawnMode;
    private static byte[] tileCollision;

    /**
     * Updates the sprite's logic: movement, collision with the player and state
     * transitions for the current mode.
     */
    private void updateLogic() {
        // This runs before the mode 0 return, so idle on-screen sprites still become
        // GameCanvas.focus. The last such sprite updated wins, and state 18 later acts on it.
        if ((mode == 1 || mode == 2 || mode == 3 || mode == 0) && isOnScreen()) {
            GameCanvas.focus = this;
        }

        // A mode 0 sprite only claims focus and does nothing else. State 1 sets mode 0 when a
        // walker reaches its limit, which stops it from the next tick on.
        if (mode == 0) {
            return;
        }

        Sprite2 eventTarget = GameCanvas.player;
        groupBound = 20;
        moveTimer = 65;
        updateMovement();

        // The queued state is applied after movement and before the switch, so the switch already
        // runs it this tick. Resetting to -1 keeps it from being applied again.
        if (pendingState != -1) {
            setState(pendingState);
            pendingState = -1;
        }

        // targetX and targetY are static and shared by every sprite. The last sprite updated
        // outside states 4 and 9 sets them, and state 4 reads them when it aims its spawn.
        if (state != 9 && state != 4) {
            targetX = xFixed;
            targetY = (bounds[1] + bounds[3]) / 2;
        }

        switch (state) {
            case 0:
                velX = 0;
                if (active) {
                    if (mode == 1) { // boss
                        if (activeEnemy == null) {
                            activeEnemy = this;
                        }

                        if (!canHit) {
                            setState(1);
                        } else if (depth >= 94) {
                            setState(!hasSpawned ? 8 : 0);
                        } else {
                            setState(23);
                        }
                    } else if (mode == 2 || mode == 3) {
                        setState(1);
                    }
                } else {
                    setState(1);
                }
                break;

            case 1:
                if (mode == 3) {
                    velX = facingRight ? 1792 : -1792;
                } else {
                    velX = facingRight ? 1280 : -1280;
                }
                if (mode == 1) {
                    if (active) {
                        if (canHit) {
                            velX = 0;
                            if (depth < 94) {
                                setState(23);
                            } else {
                                setState(!hasSpawned ? 8 : 0);
                            }
                        }
                    } else {
                        setState(1);
                    }

                } else if (mode == 2 || mode == 3) {
                    if (overlaps(bounds, eventTarget.bounds)) {
                        if (xFixed >= eventTarget.xFixed) {
                            eventTarget.xFixed = bounds[0] + (eventTarget.bounds[0] - eventTarget.xFixed);
                        } else if (xFixed <= eventTarget.xFixed) {
                            eventTarget.xFixed = bounds[2] + (eventTarget.bounds[2] - eventTarget.xFixed);
                        }
                    }

                    // In this state paramX is the left limit and paramY the right limit. Reaching
                    // the limit for the current facing stops the sprite and puts it in mode 0.
                    if (!facingRight && xFixed <= paramX || facingRight && xFixed >= paramY) {
                        velX = 0;
                        mode = 0;
                        setState(0);
                    }
                }
                break;

            case 4:
                if (xFixed > arenaLeft && xFixed < arenaRight) {
                    if (overlaps(bounds, GameCanvas.player.hitBox)) {
                        velY = 0;
                        velX = 0;
                        setState(5);
                        spawn(62, 51, 0, 302);
                        spawned.xFixed = GameCanvas.player.xFixed + (GameCanvas.player.facingRight ? -60 : 60);
                        spawned.yFixed = GameCanvas.player.yFixed - 40;
                        // The shift binds looser than the minus, so the whole difference is scaled
                        // by 256 and then spread over 10 steps. For example, 50 units apart gives
                        // 50 * 256 / 10 = 1280.
                        spawned.paramX = (targetX - spawned.xFixed << 8) / 10;
                        spawned.paramY = (targetY - spawned.yFixed << 8) / 10;
                        GameCanvas.addSprite(spawned);
                        GameCanvas.player.clearAttached();
                        break;
                    }

                    if (overlaps(bounds, eventTarget.bounds)) {
                        velY = 0;
                        velX = 0;
                        if (eventTarget.state != 60) {
                            eventTarget.applyEvent(42, 4, 0, this);
                        } else {
                            eventTarget.applyEvent(34, 0, 0, this);
                        }
                        break;
                    }

                    if (GameCanvas.player.attached == null) {
                        GameCanvas.player.createAttached(3, 4, 32, 302);
                    }
                    GameCanvas.player.attached.yFixed = GameCanvas.player.yFixed - 80;
                    GameCanvas.player.attached.xFixed = GameCanvas.player.xFixed;
                    GameCanvas.player.attached.facingRight = false;
                    if (yFixed >= eventTarget.yFixed) {
                        paramX = (eventTarget.xFixed - xFixed << 8) / 6;
                        velX = paramX;
                        velY = 0;
                        break;
                    }
                    velX = 0;
                    velY = paramY;
                    break;
                }

                // The sprite has left the arena. A fresh aim at the player's vertical middle is
                // stored before it leaves the canvas.
                paramX = (eventTarget.xFixed - xFixed << 8) / 6;
                paramY = ((eventTarget.bounds[1] + eventTarget.bounds[3]) / 2 - yFixed << 8) / 6;
                setState(23);
                GameCanvas.removeSprite(this);
                hasSpawned = false;
                GameCanvas.player.clearAttached();
                break;

            case 5:
                if (isAnimDone()) {
                    GameCanvas.removeSprite(this);
                    hasSpawned = false;
                }
                break;

            case 7:
                if (isAnimDone()) {
                    setState(0);
                }
                break;

            case 8:
                velX = 0;
                // This runs only on the first tick of frame 4, so each shooting animation fires at
                // most one shot.
                if (subState == 4 && animId == 0) {
                    shotCount++;
                    spawn(50, 41, GameCanvas.randomRange(0, 2) == 0 ? 4 : 9, characterId);
                    spawned.xFixed += !facingRight ? -50 : 50;
                    spawned.yFixed -= 72;
                    spawned.paramX = (eventTarget.xFixed - xFixed << 8) / 6;
                    spawned.paramY = (eventTarget.yFixed - yFixed << 8) / 6;
                    // Facing comes from whether the player is higher (smaller yFixed) than the
                    // shooter, not from which side the player is on.
                    spawned.facingRight = eventTarget.yFixed < yFixed;
                    spawned.flags |= 0x10;
                    spawned.mode = -1;
                    GameCanvas.addSprite(spawned);
                    // Clearing spawned keeps later code from touching a sprite that now belongs to
                    // the canvas.
                    spawned = null;
                    // While this is true, states 0 and 1 pick idle over another shot, so only one
                    // projectile is out at a time. Every path that removes it resets the flag.
                    hasSpawned = true;
                }

                // This runs on every tick of state 8. Resetting shotCount makes it trigger once
                // per fifth shot, and only in level mode 4.
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 4 && shotCount != 0 && shotCount % 5 == 0) {
                    setState(22);
                    GameCanvas.lockInput = true;
                    GameCanvas.hudVisible = false;
                    shotCount = 0;
                }

                if (isAnimDone()) {
                    setState(0);
                }
                break;

            case 9:
                velX = paramX;
                velY = paramY;

                if (overlaps(bounds, GameCanvas.player.hitBox)) {
                    velY = 0;
                    velX = 0;
                    setState(5);
                    break;
                }

                if (overlaps(bounds, eventTarget.bounds)) {
                    velY = 0;
                    velX = 0;
                    setState(5);
                    if (eventTarget.state != 60) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    } else {
                        eventTarget.applyEvent(34, 0, 0, this);
                    }
                    break;
                }

                // Remove once it leaves the visible area
                if (xFixed - GameCanvas.cameraX > 320 || xFixed - GameCanvas.cameraX < 0
                        || yFixed - GameCanvas.cameraY > 240 || yFixed - GameCanvas.cameraY < 0) {
                    GameCanvas.removeSprite(this);
                    hasSpawned = false;
                }
                break;

            case 10:
                if (subState == 0 && animId == 0) {
                    GameCanvas.playEffect(28);
                }

                GameCanvas.player.clearAttached();

                if (isAnimDone()) {
                    spawn(34, 32, 8, 301);
                    spawned.mode = spawnMode;
                    spawned.flags |= 0x10;
                    spawned.xFixed = GameCanvas.player.xFixed;
                    spawned.yFixed = GameCanvas.player.yFixed;
                    // The new sprite keeps this imageIndex as its targetId, and checkContact looks
                    // the target up by it later.
                    spawned.targetId = imageIndex;
                    GameCanvas.addSprite(spawned);
                    spawned = null;
                }
                break;

            case 11:
                if (isAnimDone()) {
                    if (mode == 1) {
                        setState(0);
                        GameCanvas.musicTrack = 27;
                        GameCanvas.player.characterId = 101;
                        GameCanvas.player.setState(92);
                    } else {
                        setState(1);
                    }
                }
                break;

            case 12:
                // Once level with or below the player, aim back at the return point saved in state
                // 23. ropeActive is static, so only one sprite can be in this phase at a time.
                if (yFixed >= eventTarget.yFixed) {
                    paramX = (returnX - xFixed << 8) / 6;
                    paramY = (returnY - yFixed << 8) / 6;
                    ropeActive = true;
                }

                // The return ends when the sprite climbs back to the saved height.
                if (ropeActive && yFixed <= returnY) {
                    velX = 0;
                    velY = 0;
                    setState(7);
                    ropeActive = false;
                    break;
                }

                // At the arena edges horizontal travel stops, but vertical travel continues.
                if (xFixed <= arenaLeft || xFixed >= arenaRight) {
                    paramX = 0;
                }

                if (overlaps(bounds, eventTarget.bounds)) {
                    velY = 0;
                    velX = 0;
                    if (eventTarget.state != 60) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    } else {
                        eventTarget.applyEvent(34, 0, 0, this);
                    }
                }

                velX = paramX;
                velY = paramY;
                break;

            case 13:
                // Frame 4 of each 14-frame cycle plays the sound. From frame 4 on, the player is
                // pulled 7 units per tick while within 140 units in front.
                if (subState % 14 == 4) {
                    GameCanvas.playSound(10, false);
                }

                // Pull the player towards this sprite
                if (subState % 14 >= 4) {
                    if (facingRight && GameCanvas.player.xFixed > xFixed && GameCanvas.player.xFixed < xFixed + 140) {
                        GameCanvas.player.xFixed += 7;
                    } else if (!facingRight && GameCanvas.player.xFixed < xFixed && GameCanvas.player.xFixed > xFixed - 140) {
                        GameCanvas.player.xFixed -= 7;
                    }
                }

                // Damage lands only during frame 4. A player in state 60 facing the same way gets
                // event 34 instead of 4.
                if (overlaps(hitBox, eventTarget.bounds) && subState == 4) {
                    if (GameCanvas.player.state == 60 && GameCanvas.player.facingRight == facingRight) {
                        eventTarget.applyEvent(34, 0, 0, this);
                    } else {
                        eventTarget.applyEvent(4, 4, 0, this);
                    }
                }

                if (isAnimDone()) {
                    setState(15);
                    attackStep = 0;
                }
                break;

            case 14:
                if (subState == 0 && animId == 0) {
                    GameCanvas.playEffect(27);
                }

                if (isAnimDone()) {
                    setState(0);
                }
                break;

            case 15:
                if (isAnimDone()) {
                    setState(16);
                    stateTimer = 0;
                    // After fewer than two hits the pause is 70 ticks. Otherwise it is 140 ticks
                    // and the hit count starts over.
                    if (hitFlags < 2) {
                        pauseFrames = 70;
                    } else {
                        hitFlags = 0;
                        pauseFrames = 140;
                    }
                }
                break;

            case 16:
                // A hit needs the player's attack box and opposite facing. Setting stateTimer to
                // pauseFrames ends the pause this tick: with 70, the increment gives 71, which
                // passes the check below.
                if (overlaps(bounds, eventTarget.hitBox) && facingRight == !eventTarget.facingRight) {
                    hitFlags++;
                    stateTimer = pauseFrames;
                    // Integer division: a table entry of 250 costs 2 health, and any entry under
                    // 100 costs nothing.
                    health -= damageTable[GameCanvas.currentCharacter] / 100;

                    if (health <= 0) {
                        setState(10);
                        velX = 0;
                        break;
                    }
                }

                stateTimer++;

                if (GameCanvas.player.state == 107) {
                    if (attached == null || attached.category == 3 && attached.state != 5) {
                        attached = null;
                    }

                    // Facing is reversed at x 1083 and 1281 before the carry in state 17 starts,
                    // so the carry heads back inside that range.
                    if (GameCanvas.isKeyHeld(65568)) {
                        if (!facingRight && xFixed <= 1083) {
                            facingRight = true;
                        }

                        if (facingRight && xFixed >= 1281) {
                            facingRight = false;
                        }

                        setState(17);

                        velX = facingRight ? 768 : -768;
                        break;
                    }
                }

                if (stateTimer >= pauseFrames) {
                    velX = 0;
                    setState(0);
                    if (GameCanvas.player.state == 107) {
                        GameCanvas.player.setState(62);
                    }
                    attached = null;
                }
                break;

            case 17:
                // The player is held 30 units ahead of this sprite, on the side the player faces,
                // while it moves.
                GameCanvas.player.xFixed = xFixed + (GameCanvas.player.facingRight ? 30 : -30);
                if (attached != null) {
                    attached.xFixed = xFixed;
                }

                if (isAnimDone()) {
                    velX = 0;
                    if (!grabSucceeded) {
                        setState(16);
                        break;
                    }
                    GameCanvas.musicTrack = 27;
                    GameCanvas.player.characterId = 100;
                    setState(18);
                    attached = null;
                    stateTimer = 0;
                }
                break;

            case 18:
                stateTimer++;
                // After 300 ticks the focused sprite, which may differ from this one, is sent to
                // state 11.
                if (stateTimer > 300) {
                    GameCanvas.focus.setState(11);
                    GameCanvas.player.setState(62);
                }
                break;

            // State 19 has no break and also runs the state 21 body. In modes 2 and 3 the overlap
            // check can send event 42 twice in one tick, and in level mode 4 pendingSound ends as
            // 9, not 4.
            case 19:
                if (mode == 2 || mode == 3) {
                    GameCanvas.pendingSound = 4;
                    computeBounds();
                    if (overlaps(bounds, eventTarget.bounds)) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    }
                }
                // falls through

            case 21:
                velX = 0;
                velY = 0;
                if (mode == 2 || mode == 3) {
                    if (GameCanvas.levelModes[GameCanvas.currentLevel] == 4) {
                        GameCanvas.pendingSound = 9;
                    }

                    computeBounds();

                    if (overlaps(bounds, eventTarget.bounds)) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    }
                }
                break;

            case 22:
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 4) {
                    facingRight = false;
                }
                if (mode == 2 || mode == 3) {
                    computeBounds();
                    // Flag 0x80 turns off this contact check.
                    if ((flags & 0x80) == 0) {
                        if (overlaps(bounds, eventTarget.bounds)) {
                            GameCanvas.lockInput = false;
                            eventTarget.setState(39);
                        } else if (eventTarget.state == 1 || eventTarget.state == 2) {
                            // While the player is in state 1 or 2, the test box is the player's
                            // box widened by 10 on each side.
                            int[] _bound = new int[4];
                            _bound[0] = eventTarget.bounds[0] - 10;
                            _bound[1] = eventTarget.bounds[1];
                            _bound[2] = eventTarget.bounds[2] + 10;
                            _bound[3] = eventTarget.bounds[3];
                            if (overlaps(bounds, _bound)) {
                                GameCanvas.lockInput = false;
                                eventTarget.setState(39);
                            }
                        }
                    }
                }
                break;

            case 23:
                if (subState == 0 && animId == 0) {
                    GameCanvas.playEffect(-1);
                }

                if (isAnimDone()) {
                    // The return point is 60 units to the side away from the player, at the
                    // current height.
                    paramX = (eventTarget.xFixed - xFixed << 8) / 6;
                    paramY = ((eventTarget.bounds[1] + eventTarget.bounds[3]) / 2 - yFixed << 8) / 6;
                    returnX = xFixed + (eventTarget.xFixed < xFixed ? 60 : -60);
                    returnY = yFixed;
                    setState(12);
                }
                break;

            default:
                break;
        }

        // The grab flag is cleared at the end of every mode 1 update. State 17 only sees it as
        // true if it was set after this point and before the next update.
        if (mode == 1) {
            grabSucceeded = false;
        }
    }

    /**
     * 更新状态
     */
    private void updateState() {
        // Update for the second family of sprites: it chases, delays, lunges, turns and dies, and
        // refreshes its bounds at the end.
        updateMovement();

        // Image 340 on level 0 acts on the player's attached sprite as well as its own state.
        if (imageIndex == 340 && GameCanvas.currentLevel == 0) {
            if (health > 0
                    && Math.abs(xFixed - GameCanvas.player.xFixed) < 160
                    && Math.abs(yFixed - GameCanvas.player.yFixed) < 50) {
                // Within 160 units across and 50 vertically of a live sprite, the player spawns
                // something 80 units above its middle.
                GameCanvas.player.spawnAt(5, (GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2]) / 2, GameCanvas.player.yFixed - 80);
            }
            if (health > 0 && Math.abs(xFixed - GameCanvas.player.xFixed) > 63
                    && GameCanvas.player.attached != null) {
                GameCanvas.player.clearAttached();
            }
            if (health <= 0) {
                GameCanvas.player.clearAttached();
            }

            // An attached sprite of category 3 in state 5 is kept centred 80 units above the
            // player.
            if (GameCanvas.player.attached != null && GameCanvas.player.attached.category == 3 && GameCanvas.player.attached.state == 5) {
                GameCanvas.player.attached.xFixed = (GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2]) / 2;
                GameCanvas.player.attached.yFixed = GameCanvas.player.yFixed - 80;
            }
        }

        switch (state) {
            case 0: // idle
                velX = 0;

                if (active) {
                    if (canHit) {
                        setState(4);
                    } else if (canStrike) {
                        setState(3);
                    }
                }

                if (isAnimDone()) {
                    setState(0);
                }
                break;

            case 1:
                // It chases only a player in a hunting state, closer than 320, and facing the same
                // way as this sprite.
                if (!isHunting(GameCanvas.player.state) || depth >= 320 || facingRight != GameCanvas.player.facingRight) {
                    velX = 0;
                    break;
                }

                if (depth < 150) {
                    velX = 0;
                    if (isAnimDone()) {
                        setState(2);
                    }
                } else {
                    // It closes in at 3840, faster than the 2560 charge of state 3.
                    velX = facingRight ? 3840 : -3840;
                }
                break;

            case 2:
                if (isAnimDone()) {
                    setState(3);
                }
                break;

            case 3:
                velX = facingRight ? 2560 : -2560;
                if (active) {
                    if (canHit) {
                        setState(4);
                    }
                } else {
                    setState(0); // idle
                }

                if (!canStrike) {
                    setState(0); // idle
                }
                break;

            case 4:
                velX = 0;
                if (isAnimDone()) {
                    // The delay before the lunge is drawn from randomRange(5, 15) and counted down
                    // in state 5.
                    stateTimer = GameCanvas.randomRange(5, 15);
                    setState(5);
                }
                break;

            case 5: // delay
                velX = 0;
                stateTimer--;
                if (stateTimer <= 0) {
                    setState(6); // lunge
                }
                break;

            case 6: // lunge
                velX = 0;

                if (isAnimDone()) {
                    stateTimer = 10;
                    setState(7); // post-lunge cooldown
                } else {
                    // An attack box with equal left and right edges is empty, so no hit is tested
                    // on that frame.
                    if (hitBox[0] != hitBox[2]) {
                        if (overlaps(GameCanvas.player.bounds, hitBox)) {
                            if (GameCanvas.player.state == 60 && isOnRope()) {
                                GameCanvas.player.applyEvent(34, 0, 0, this);
                            } else {
                                GameCanvas.player.applyEvent(4, 0, 0, this);
                            }
                        }
                    }
                }
                break;

            case 7: // post-lunge cooldown
                velX = 0;
                stateTimer--;

                if (stateTimer <= 0) {
                    if (canHit) {
                        setState(4);
                    } else if (active && canStrike) {
                        setState(3);
                    }
                }
                break;

            case 8: // turn around
                velX = 0;

                if (isAnimDone()) {
                    prepareTurn();
                    facingRight = !facingRight;
                    velX = 0;

                    if (health > 0) {
                        setState(7); // back to cooldown
                    } else {
                        setState(9); // death animation
                    }
                }
                break;

            case 9: // death animation
                velX = 0;
                velY = 0;

                if (isAnimDone()) {
                    // Releasing activeEnemy lets another boss claim the slot.
                    if (activeEnemy == this) {
                        activeEnemy = null;
                    }
                    setState(12);
                    flags &= ~0x10;
                }
                break;

            case 12: // dead
                if (activeEnemy == this) {
                    activeEnemy = null;
                }
                health = 0;
                flags &= ~0x10;
                break;

            case 15: {
                velX = 0;
                velY = 0;

                int edgeY = bounds[3];
                int edgeX = bounds[2];
                if (facingRight) {
                    edgeX = bounds[0];
                }

                // Solid tile below the edge, free space in front of it
                boolean onLedge = GameCanvas.tileAt(edgeX / 24, edgeY / 24 + 1) >= 12
                        && GameCanvas.tileAt(edgeX / 24, edgeY / 24) < 12
                        && GameCanvas.tileAt(edgeX / 24, bounds[1] / 24) < 12;

                if (onLedge) {
                    // The sprite is nudged back 10 units each tick while its rear edge is over a
                    // ledge.
                    xFixed = facingRight ? xFixed - 10 : xFixed + 10;
                }

                if (isAnimDone()) {
                    setState(0); // idle
                }
                break;
            }

            case 16:
                gravity = 0;
                velX = 0;

                if (isAnimDone()) {
                    prepareTurn();
                    facingRight = !facingRight;
                    velX = 0;
                    health = 0;
                    setState(12);
                }
                break;

            case 17:
            case 18:
                if (isAnimDone()) {
                    health = 0;
                    GameCanvas.incrementStat(0);
                    setState(12);
                }
                break;

            default:
                break;
        }

        // Contact bounds are rebuilt from the entry for the current character.
        updateBounds(contactDamage[GameCanvas.currentCharacter]);
    }

    /**
     * Player capture for idle portal and trap sprites. paramY 1 marks a portal.
     */
    private void checkContact() {
        switch (state) {
            case 0:
                // Last actions 42 and 45 exclude a player who was just captured, so the capture
                // does not repeat.
                if ((isFlyingType(GameCanvas.player.state) || GameCanvas.player.state == 24
                        || GameCanvas.player.state == 25 || GameCanvas.player.state == 21
                        || GameCanvas.player.state == 22 || GameCanvas.player.state == 20)
                        && overlaps(GameCanvas.player.bounds, bounds)
                        && GameCanvas.player.lastAction != 42
                        && GameCanvas.player.lastAction != 45) {
                    GameCanvas.resetInput();
                    GameCanvas.player.xFixed = xFixed;
                    GameCanvas.player.yFixed = yFixed;
                    GameCanvas.player.velY = 0;
                    GameCanvas.player.velX = 0;

                    GameCanvas.player.setState(paramY == 1 ? 40 : 42);
                    GameCanvas.playEffect(-1);
                }

                if (paramY == 1 && overlaps(GameCanvas.player.bounds, bounds)) {
                    portalTouched = true;
                    // The linked target is looked up once, on first touch. A targetId of -1 means
                    // there is none.
                    if (target == null && targetId != -1) {
                        target = GameCanvas.findObjectById(targetId);
                    }
                }
                break;
            default:
                break;
        }
    }

}

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {

    public int xFixed;
    private int yFixed;
    public int flags;
    public int state = -1;
    public int[] bounds; // {left, top, right, bottom}
    public int[] hitBox;
    public Sprite2 attached;
    public Sprite2 target;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    private Sprite2[] children = null;
    public boolean facingLeft;
    public int frame;
    public int type;
    public int damageTaken;
    public int phase;
    public int health;
    private int animTick;
    private int timer;
    public boolean active;
    public int cooldown2;
    private int minX;
    private int maxX;
    private int hitStreak;
    public int waitTime;
    private int payload;
    public int mode;
    private int targetId;
    private int delayTimer;
    public static boolean paused;
    private static boolean paused3;
    private static int chargeLevel;
    public static boolean invincible = false;
    public Sprite2 carried;
    public static Sprite2 current;
    public static Sprite2 spawned;
    private int airTime;
    private int animId2;
    private int slopeLeft;
    private int slopeRight;
    public boolean onGround;
    private boolean grounded;
    private boolean attacking;
    private boolean active3;
    private boolean blocked;
    public static Graphics graphics;
    private static int attackCount;
    private static boolean controlsEnabled;
    private static boolean holdingUp;
    private static boolean dodging;
    private static boolean airborne;
    private static boolean blinking;
    private static boolean enableExtra;
    private static boolean keyFire;
    private static boolean keyJump;
    private static boolean attackHeld;
    public static boolean clampX;
    public static int levelIndex;
    private static boolean spawnedFlag;
    public static boolean bossActive;
    private static boolean gameOver;
    private static boolean clampOn;
    private static int inputMask;
    private static byte lastKey;
    private static boolean alerted;
    public static int alertLevel;
    private static long lastTimeMs;
    private static int elapsedMs;
    int depth2;
    public static final int[][] lookupTable;
    private static Sprite2[] spritePool;
    public static boolean cameraLocked;
    public static byte[] resourceBytes;
    private static short[] cacheShorts;
    private static byte[] cacheBytes;

    // ========================================================================
    // Sprite2.handleInput
    // ========================================================================

    private boolean handleInput() {
        waitTime = 0;
        computeBounds();
        controlsEnabled = true;
        holdingUp = true;
        // Overrides the true just set: controls stay on unless the hero carries something while
        // cameraLocked is set.
        controlsEnabled = Game.hero.carried == null || !cameraLocked;

        if (state == 12) {
            controlsEnabled = false;
            if (Game.wasKeyPressed(4112)) {
                // moving left...
                if (facingLeft) {
                    setState(13);
                    Sprite2 s1 = this;
                    // This reads Game.levelIndex, not this class's static field of the same name.
                    // Speed is 0 when a wall is ahead or canRetreat holds.
                    s1.speedX = !isWallAhead() && !canRetreat() ? Game.levelIndex < 4 ? -2560 : -2304 : 0;
                } else {
                    facingLeft = true;
                }
            } else if (Game.wasKeyPressed(8256)) {
                // moving right...
                if (!facingLeft) {
                    setState(13);
                    Sprite2 s1 = this;
                    s1.speedX = !isWallAhead() && !canRetreat() ? Game.levelIndex < 4 ? 2560 : 2304 : 0;
                } else {
                    facingLeft = false;
                }
            }
            // In state 12 the method ends here unless 16388 was pressed; only that key lets the
            // later checks run.
            if (!Game.wasKeyPressed(16388)) {
                if (!onGround && carried == null) {
                    return false;
                }
                return true;
            }
        }
        if (state == 3) {
            speedX = 0;
            // The turn completes only after its animation: facing flips and walking resumes
            // through updateVelocity.
            if (isAnimDone()) {
                facingLeft = !facingLeft;
                updateVelocity();
            }
            return true;
        }
        if (Game.wasKeyPressed(33024)) {
            if (speedX != 0 && carried == null) {
                setState(13);
                return true;
            }
        } else {
            if (Game.wasKeyPressed(1) && (onGround || carried != null)) {
                speedX = 0;
                speedY = 0;
                setState(60);
                return true;
            }
            if (Game.wasKeyPressed(8256)) {
                if (Game.abortRequested) {
                    setState(0);
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                    speedX = 0;
                    return true;
                }
                if (!facingLeft) {
                    return updateVelocity();
                }
                if (state == 1) {
                    speedX = 0;
                    setState(3);
                    return true;
                }
                facingLeft = false;
            } else if (Game.wasKeyPressed(4112)) {
                if (facingLeft) {
                    return updateVelocity();
                }
                if (state == 1) {
                    speedX = 0;
                    setState(3);
                    return true;
                }
                facingLeft = true;
            } else if (state == 1 && attackCount >= 8 && !isAnimDone()) {
                setState(0);
                speedX = 0;
                return true;
            }
        }

        // Every path that set a state above has already returned, so reaching here stops the
        // sprite.
        Sprite2 s = this;
        s.speedX = 0;
        s.speedY = 0;

        // Neither on the ground nor carried: controls go off and false is reported.
        if (!s.onGround && s.carried == null) {
            s.setSpeed(0);
            controlsEnabled = false;
            holdingUp = false;
            return false;
        }

        if (s.airTime > 12) {
            s.setState(12);
        }
        if (s.state == 12) {
            // Tile coordinates are pixels / 24. posX 100 with top 50 reads column 4, row 1, the
            // row above the top edge.
            if (Game.getTile(s.posX / 24, s.bounds[1] / 24 - 1) <= 12 && Game.wasKeyPressed(16388)) {
                s.setState(14);
                Game.resetInput();
            }
        } else if (Game.wasKeyPressed(33024)) {
            s.setState(11);
        } else if (Game.stateTimer % 40 == 0) {
            s.setState(0);
        } else if (s.state == 0 && !s.isAnimDone()) {
            // keep state 0 while its animation runs
        } else {
            s.setState(0);
        }
        return true;
    }

    // ========================================================================
    // Sprite2.updateVelocity
    // ========================================================================

    private boolean updateVelocity() {
        speedY = 0;
        if (!onGround && carried == null) {
            setSpeed(0);
            controlsEnabled = false;
            holdingUp = false;
            return false;
        }
        // Reads the tile at the sprite's top row. Values from 10 up switch to state 11 instead of
        // walking.
        if (Game.getTile(posX / 24, bounds[1] / 24) >= 10) {
            setState(11);
            return false;
        }
        // Animations 19 to 23 stop the walk when the slope value on the facing side is 8.
        if (animId2 > 18 && animId2 <= 23
                && (facingLeft && slopeLeft == 8 || !facingLeft && slopeRight == 8)) {
            setState(0);
            speedX = 0;
        } else if (state != 12 && state != 13) {
            if (state != 1) {
                // attackCount restarts only when walking begins, not while state 1 continues.
                attackCount = 0;
            }
            setState(1);
            if (Game.isKeyTapped(8256)
                    || Game.isKeyTapped(4112)) {
                speedX = facingLeft ? -3840 : 3840;
                Game.scrollX = facingLeft && Game.currentLevel == 0 ? -9 : 9;
            }
            // Facing left, animations 24 and 25 give -512 and 26 and 27 give -3072. Facing right
            // it is the reverse.
            if (animId2 == 25 || animId2 == 24 || animId2 == 26 || animId2 == 27) {
                if (facingLeft) {
                    if (animId2 == 25 || animId2 == 24) {
                        speedX = -512;
                    } else {
                        speedX = -3072;
                    }
                } else if (animId2 == 26 || animId2 == 27) {
                    speedX = 512;
                } else {
                    speedX = 3072;
                }
            } else if (facingLeft) {
                speedX = slopeLeft >= 18 && slopeLeft <= 23 ? -1024 : -2560;
            } else {
                speedX = slopeRight >= 18 && slopeRight <= 23 ? 1024 : 2560;
            }
        }
        // speedY is derived from speedX by the ground animation. Anim 14 with speedX 2560 gives
        // 1280, anim 12 copies speedX, and anims 28 to 30 take a third (3840 gives 1280). Negative
        // results are clamped to 0 below, so only the downward part is kept.
        if (animId2 != 14 && animId2 != 15 && animId2 != 24 && animId2 != 25) {
            if (animId2 != 17 && animId2 != 16 && animId2 != 27 && animId2 != 26) {
                if (animId2 == 12) {
                    speedY = speedX;
                } else if (animId2 == 13) {
                    speedY = -speedX;
                } else if (animId2 == 28 || animId2 == 29 || animId2 == 30) {
                    speedY = speedX / 3;
                } else if (animId2 == 33 || animId2 == 32 || animId2 == 31) {
                    speedY = -speedX / 3;
                }
            } else {
                // Unary minus binds before the shift, so this is (-speedX) >> 1. speedX -2560
                // gives 1280, and 2560 gives -1280, which is then clamped to 0.
                speedY = -speedX >> 1;
            }
        } else {
            speedY = speedX >> 1;
        }
        if (speedY < 0) {
            speedY = 0;
        }
        return true;
    }

    // ========================================================================
    // Sprite2.canStompTarget (STATIC)
    // ========================================================================

    private static boolean canStompTarget() {
        if (current == null || current.health <= 0 || !current.isOnRope()) {
            return false;
        }
        if (current.type != 26 || current.state == 16 || current.state == 9
                || current.state == 6) {
            return false;
        }
        current.updateEdgeDistance();
        // Requires an edge distance under 40 and a vertical gap to the hero under 12.
        return current.depth2 < 40 && Math.abs(current.posY - Game.hero.posY) < 12;
    }

    // ========================================================================
    // Sprite2.checkGrab
    // ========================================================================

    private void checkGrab() {
        // Cleared first, so gameOver is true only for a call whose grab condition held.
        gameOver = false;
        if (state == 93 || state == 94) {
            return;
        }
        if (current == null) {
            return;
        }
        if (current.type != 18 && current.type != 26) {
            return;
        }
        if (current.health <= 0) {
            return;
        }
        computeBounds();
        int centerX = (bounds[0] + bounds[2]) / 2;
        int bottomY = bounds[3];
        current.updateEdgeDistance();
        // The grab window is within 32 of the centre horizontally, with the bottom edge below
        // current.posY - 65, while moving down. On success the sprite snaps to 20 above current.
        if (current.posX < centerX + 32 && current.posX > centerX - 32
                && bottomY > current.posY - 65 && speedY > 0
                && Sprite2.isFlyingType(Game.hero.state)
                && !Sprite2.isHazardTile(Game.hero.state)) {
            accelX = 0;
            speedX = 0;
            posX = current.posX;
            posY = current.posY - 20;
            gameOver = true;
        }
    }

    // ========================================================================
    // Sprite2.checkDuck
    // ========================================================================

    private void checkDuck() {
        // Cleared first, so clampOn reflects only this call.
        clampOn = false;
        if (state == 93 || state == 94) {
            return;
        }
        if (current == null) {
            return;
        }
        if (current.type != 18 && current.type != 26) {
            return;
        }
        if (current.health <= 0) {
            return;
        }
        current.updateEdgeDistance();
        if (current.depth2 < 45 && current.isOnRope()) {
            // sameSide holds when current faces away from the hero. At equal posX it is always
            // true, so clampOn cannot be set there.
            boolean sameSide =
                    Game.hero.posX <= current.posX && !current.facingLeft
                            || Game.hero.posX >= current.posX && current.facingLeft;
            if (!sameSide && Game.isKeyHeld(65568) && holdingUp) {
                clampOn = true;
            }
        }
    }

    // ========================================================================
    // Sprite2.isInputSet (STATIC)
    // ========================================================================

    private static boolean isInputSet(int bits) {
        return (inputMask & bits) != 0;
    }

    // ========================================================================
    // Sprite2.collectInput (STATIC)
    // ========================================================================

    private static void collectInput() {
        if (Game.isKeyHeld(16388) || Game.wasKeyPressed(16388)) {
            // 0x4004 equals 16388, so both bits that mask tests are set. Bits only accumulate;
            // clearInput is the only reset.
            inputMask |= 0x4004;
        }
        if (Game.isKeyHeld(8) || Game.wasKeyPressed(8)) {
            inputMask |= 8;
        }
        if (Game.isKeyHeld(2) || Game.wasKeyPressed(2)) {
            inputMask |= 2;
        }
    }

    // ========================================================================
    // Sprite2.clearInput (STATIC)
    // ========================================================================

    public static void clearInput() {
        inputMask = 0;
    }

    // ========================================================================
    // Sprite2.updateSequence
    // ========================================================================

    private void updateSequence() {
        if (type != 15) {
            return;
        }
        switch (state) {
        case 0:
            if (isAnimDone()) {
                setState(1);
            }
            break;

        case 1:
        case 2:
            computeBounds();
            Sprite2 s = Game.hero;
            // alerted is static, so every type-15 sprite shares one hit per cycle. Any sprite
            // leaving state 3 clears it.
            if (overlaps(hitBox, s.bounds) && !alerted) {
                s.applyEvent(42, 4, 0, this);
                alerted = true;
            }
            // While hitStreak is 2, the sprite stays in state 1 or 2 and keeps testing the hero.
            if (hitStreak != 2) {
                if (isAnimDone()) {
                    setState(3);
                }
            }
            break;

        case 3:
            isAnimDone();
            // mode must be non-zero, or the remainder throws ArithmeticException. This matches
            // whenever stateTimer % mode equals delayTimer, e.g. mode 60 with delayTimer 15
            // matches at 15, 75 and 135. For a non-negative stateTimer, a delayTimer outside 0 to
            // mode-1 never matches.
            if (Game.stateTimer % mode == delayTimer) {
                timer = maxX;
                alerted = false;
                setState(5);
            }
            break;

        case 5:
            timer--;
            // timer starts at maxX and the state ends only once it drops below 0, so state 5 lasts
            // maxX + 1 calls, e.g. 31 for maxX 30.
            if (timer < 0) {
                setState(0);
            }
            break;
        }
    }

    // ========================================================================
    // Sprite2.accumulateAlert (STATIC)
    // ========================================================================

    private static boolean accumulateAlert(int x1, int y1, int x2, int y2) {
        // Rises by 12 per call while the key is held and falls by 2 otherwise, kept within 0 to
        // 40. From 0, a held key gives 12, 24, 36, 40, so it returns true on the fourth call. From
        // 40 it takes 20 released calls to reach 0.
        if (Game.isKeyHeld(65568)) {
            alertLevel += 12;
        } else {
            alertLevel -= 2;
        }
        if (alertLevel < 0) {
            alertLevel = 0;
        }
        if (alertLevel > 40) {
            alertLevel = 40;
        }
        return alertLevel >= 40;
    }

    // ========================================================================
    // Sprite2.applyTrigger
    // ========================================================================

    private void applyTrigger() {
        // These four checks run on every call before the camera test. A limit this trigger set is
        // reset to 0 each time, and cases 10 to 13 restore it only while the trigger still
        // overlaps Game.cameraBounds. Any limit that merely equals this bound is also reset.
        if (waitTime == 10 && bounds[0] == Game.cameraMinX) {
            Game.cameraMinX = 0;
        }
        if (waitTime == 11 && bounds[2] == Game.cameraMaxX) {
            Game.cameraMaxX = 0;
        }
        if (waitTime == 12 && bounds[1] == Game.cameraMinY) {
            Game.cameraMinY = 0;
        }
        if (waitTime == 13 && bounds[3] == Game.cameraMaxY) {
            Game.cameraMaxY = 0;
        }

        // Nothing below runs while the trigger is outside the camera bounds.
        if (!overlaps(bounds, Game.cameraBounds)) {
            return;
        }

        Sprite2 hero = Game.hero;
        if (waitTime == 1) {
            if (!overlaps(hero.bounds, hitBox)) {
                return;
            }
        }

        switch (waitTime) {
        case 0:
        case 2:
            if (overlaps(hero.bounds, bounds)) {
                Game.registerObject(this);
            } else if (Game.targetObject != null && !overlaps(hero.bounds, Game.targetObject.bounds)) {
                Game.stopAudio();
            }
            if (overlaps(hero.bounds, bounds)) {
                if (Game.targetObject != null && Game.findObjectById(Game.targetObject.payload) != null) {
                    // acts only if the second lookup comes back empty
                    Sprite2 obj = Game.findObjectById(Game.targetObject.payload);
                    if (obj == null) {
                        Game.stopAudio();
                        Game.queueObject(this);
                    }
                }
            }
            break;

        case 1:
            if (Game.targetObject == null && overlaps(hero.bounds, hitBox)) {
                Game.registerObject(this);
            }
            if (Game.targetObject != null) {
                Sprite2 obj = Game.findObjectById(Game.targetObject.payload);
                if (obj == null) {
                    Game.stopAudio();
                    Game.queueObject(this);
                }
            }
            break;

        case 3:
            if (overlaps(hero.bounds, bounds)) {
                if (hitBox[2] - posX != 0) {
                    // hitBox[2] 340 with posX 300 gives an offset of 40, so with the player at
                    // 500, scrollX becomes 460. A zero offset leaves the scroll unchanged.
                    Game.scrollX = Game.playerObject.posX - (hitBox[2] - posX);
                }
                if (hitBox[3] - posY != 0) {
                    Game.scrollY = Game.playerObject.posY - (hitBox[3] - posY);
                }
                Game.queueObject(this);
            }
            break;

        case 10:
            if (overlaps(bounds, Game.cameraBounds)) {
                Game.cameraMinX = bounds[0];
            }
            break;

        case 11:
            if (overlaps(bounds, Game.cameraBounds)) {
                Game.cameraMaxX = bounds[2];
            }
            break;

        case 12:
            if (overlaps(bounds, Game.cameraBounds)) {
                Game.cameraMinY = bounds[1];
            }
            break;

        case 13:
            if (overlaps(bounds, Game.cameraBounds)) {
                Game.cameraMaxY = bounds[3];
            }
            break;
        }
    }

    // ========================================================================
    // Sprite2.applyAction
    // ========================================================================

    private void applyAction() {
        // No action fires while the hero is dead.
        if (Game.hero.health <= 0) {
            return;
        }

        switch (state) {
        case 3:
            // paused3 and chargeLevel are static. While paused3 is set, every state-3 sprite takes
            // this branch and counts down its own timer.
            if (paused3) {
                if (--timer <= 0) {
                    paused3 = false;
                    // Flag 0x20 is what isStandable falls back to for the types it does not list.
                    flags |= 0x20;
                    Game.queueObject(this);
                }
            } else if (overlaps(Game.hero.bounds, bounds)) {
                int charge = payload;
                paused3 = true;
                chargeLevel = charge;
                if (charge <= 0) {
                    chargeLevel = 1;
                }
                // waitTime 1000 gives 15 countdown calls. A waitTime below 66 gives 0, which ends
                // the countdown on the next call.
                timer = waitTime / 66;
            }
            break;

        case 4:
            if (Game.hero.state == 39) {
                break;
            }
            if (overlaps(Game.hero.bounds, bounds)) {
                Game.setScreen(15);
            }
            break;

        case 8:
        case 18:
            if (target == null) {
                target = Game.hero;
            }
            if (overlaps(target.bounds, bounds)) {
                if (target.type == 49 && target.state != 9) {
                    break;
                }
                if (target.type == 29 && target.state == 5 && target.phase == 1) {
                    target.phase = 4;
                }
                triggerTarget(mode, waitTime);
                Game.queueObject(this);
            }
            break;

        case 11:
            Game.setScreen(12);
            break;

        case 15:
            // Unlike cases 16, 17, 19 and 20, a targetId of 0 or below skips the lookup, and a
            // missing target fires at once.
            if (target == null && targetId > 0) {
                target = Game.findObjectById(targetId);
            }
            if (target == null || target.isStandable()) {
                triggerTarget(mode, waitTime);
                Game.queueObject(this);
            }
            break;

        case 16:
            if (target == null && targetId != -1) {
                target = Game.findObjectById(targetId);
            }
            // The hero is only assigned here, so the overlap test starts on the next call.
            if (target == null) {
                target = Game.hero;
                break;
            }
            computeBounds();
            if (overlaps(target.bounds, bounds)) {
                if (target.type == 49 && target.state != 9) {
                    break;
                }
                if (target.type == 0 || target.type == 53) {
                    Game.hero.damageTaken = 100;
                    if (payload != 0) {
                        Game.hero.setState(0);
                    } else {
                        Game.hero.setState(92);
                    }
                } else {
                    Game.hero.damageTaken = 101;
                    Game.hero.setState(92);
                }
                target.accelY = 0;
                target.accelX = 0;
                target.speedY = 0;
                target.speedX = 0;
                Game.pendingAction = 27;
                triggerTarget(mode, waitTime);
                Game.queueObject(this);
            }
            break;

        case 17:
            if (target == null && targetId != -1) {
                target = Game.findObjectById(targetId);
            }
            if (target == null) {
                target = Game.hero;
            }
            if (overlaps(target.bounds, bounds)) {
                if (target.type == 49 && target.state != 9) {
                    break;
                }
                if (target.type == 29 && target.state == 5 && target.phase == 1) {
                    target.phase = 4;
                    Game.queueObject(this);
                    break;
                }
                Sprite2 obj = Game.findObjectById(mode);
                if (obj != null) {
                    obj.accelY = 0;
                    obj.accelX = 0;
                    obj.speedY = 0;
                    obj.speedX = 0;
                    // waitTime and payload give the absolute position the object is moved to, not
                    // offsets.
                    obj.posX = waitTime;
                    obj.posY = payload;
                    // minX is read as the state to give the moved object. A negative value leaves
                    // its state unchanged.
                    if (minX >= 0) {
                        obj.setState(minX);
                    }
                }
                Game.queueObject(this);
            }
            break;

        case 19:
            if (target == null && targetId != -1) {
                target = Game.findObjectById(targetId);
            }
            if (target == null) {
                target = Game.hero;
                break;
            }
            if (overlaps(target.bounds, bounds) && Game.isKeyHeld(65568)) {
                Game.consumeEvent();
                triggerTarget(mode, waitTime);
                spawnedFlag = true;
                Game.queueObject(this);
            }
            break;

        case 20:
            if (target == null && targetId != -1) {
                target = Game.findObjectById(targetId);
            }
            if (target == null) {
                target = Game.hero;
                break;
            }
            if (overlaps(target.bounds, bounds)) {
                Game.hero.active = true;
                // the hero dies once the accumulated time reaches 20000 ms
                if (lastTimeMs == 0L) {
                    lastTimeMs = System.currentTimeMillis();
                    elapsedMs = 0;
                } else {
                    elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastTimeMs));
                    if (elapsedMs >= 20000) {
                        Game.hero.setState(39);
                        Game.hero.health = 0;
                        Game.setScreen(12);
                        lastTimeMs = 0L;
                        elapsedMs = 0;
                    }
                }
            }
            if (overlaps(target.bounds, bounds) && Game.isKeyHeld(65568)) {
                Game.consumeEvent();
                triggerTarget(mode, waitTime);
                Game.queueObject(this);
                lastTimeMs = 0L;
                elapsedMs = 0;
            }
            break;
        }
    }

    // ========================================================================
    // Sprite2.resetCharge (STATIC)
    // ========================================================================

    private static void resetCharge() {
        paused3 = false;
    }

    // ========================================================================
    // Sprite2.triggerTarget (STATIC)
    // ========================================================================

    private static void triggerTarget(int id, int kind) {
        // The id is tried as a level event first, so an object with the same id is then never
        // reached.
        if (Game.findLevelIndex(id) >= 0) {
            if (kind == 0) {
                Game.inCutscene = true;
            }
            Game.triggerEvent(Game.findLevelIndex(id));
            return;
        }

        Sprite2 obj = Game.findObjectById(id);
        if (obj == null) {
            return;
        }

        if (obj.type == 37) {
            // A waitTime of 2 only steps to 1, so the second trigger is the one that clears the
            // flags and the camera X limits. Afterwards waitTime is -1, and later triggers change
            // neither.
            if (obj.waitTime == 1 || obj.waitTime == 7) {
                obj.flags &= ~0x20;
                obj.flags &= ~0x80;
                clampX = false;
                Game.cameraMinX = 0;
                Game.cameraMaxX = 0;
                obj.waitTime = -1;
            } else if (obj.waitTime == 2) {
                obj.waitTime = 1;
            }
        } else if (obj.type == 28) {
            obj.phase = 1;
            obj.setState(1);
        }

        if (obj.type == 25) {
            // turn the state two steps within its group of four
            obj.setState((obj.state / 4 << 2) + (obj.state % 4 + 2) % 4);
            return;
        }

        // Every type other than 25 ends by toggling phase: 0 becomes 1, and any other value
        // becomes 0.
        obj.phase = obj.phase == 0 ? 1 : 0;
    }

    // ========================================================================
    // Sprite2.isStandable
    // ========================================================================

    private boolean isStandable() {
        // A positive cooldown2 blocks standing for every type.
        if (cooldown2 > 0) {
            return false;
        }
        if (type == 18) {
            if (minX == 1) {
                return health <= 0;
            }
            return state == 16;
        }
        if (type == 38) {
            // Parsed as (health <= 0 && mode != 1) || state == 7.
            return health <= 0 && mode != 1 || state == 7;
        }
        if (type == 50) {
            return state == 12;
        }
        if (type == 26) {
            return health <= 0 && state == 12;
        }
        if (type == 58) {
            return state == 8;
        }
        if (type == 19) {
            return false;
        }
        if (type == 28) {
            return state == 3;
        }
        return (flags & 0x20) != 0;
    }

    // ========================================================================
    // Sprite2.applyDamage
    // ========================================================================

    private void applyDamage(int amount) {
        // Difficulty scales the hit before the pause check, e.g. 3 becomes 6 on difficulty 1 and
        // 300 on difficulty 2. fadeAlpha is set even when the paused hero takes nothing.
        if (Game.difficulty == 1) {
            amount *= 2;
        } else if (Game.difficulty == 2) {
            amount *= 100;
        }
        Game.fadeAlpha = 8;
        if (paused && this == Game.hero) {
            return;
        }
        // animTick accumulates the total damage taken, separately from health.
        animTick += amount;
        health -= amount;
    }

    // ========================================================================
    // Sprite2.releaseHold
    // ========================================================================

    private void releaseHold() {
        int offset = Game.randomInRange(0, 2);
        spawn(57, 46, offset, 101);
        // spawn must leave the new object in the static spawned. It is cleared after adding, so a
        // later call cannot reuse it.
        spawned.flags |= 0x10;
        spawned.posX = posX;
        spawned.posY = posY;
        // Faces away from the hero, the opposite of prepareTurn.
        spawned.facingLeft = Game.hero.posX > posX;
        Game.addObject(spawned);
        spawned = null;
    }

    // ========================================================================
    // Sprite2.prepareTurn
    // ========================================================================

    private void prepareTurn() {
        facingLeft = Game.hero.posX < posX;
    }

    // ========================================================================
    // Sprite2.ensureChild
    // ========================================================================

    private void ensureChild(int code, int offsetX, int offsetY) {
        // The child is rebuilt whenever its state differs from code. setTarget must leave attached
        // non-null.
        if (attached != null && attached.state != code) {
            attached = null;
        }
        if (attached == null) {
            setTarget(3, 4, code, 302);
            // offsetX and offsetY are assigned as the child's position, not added to this
            // sprite's.
            attached.posX = offsetX;
            attached.posY = offsetY;
            attached.facingLeft = false;
        }
    }

    // ========================================================================
    // Sprite2.isOnRope
    // ========================================================================

    final boolean isOnRope() {
        // True when the hero is at or left of this sprite facing right, or at or right of it
        // facing left. At equal posX it is always true.
        return Game.hero.posX <= posX && !Game.hero.facingLeft
                || Game.hero.posX >= posX && Game.hero.facingLeft;
    }

}

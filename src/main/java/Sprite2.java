import javax.microedition.lcdui.Graphics;

// Game sprite/entity logic

public final class Sprite2 {
    public int xFixed;
    private int yFixed;
    /**
     * Bit 64 stops render() from advancing the animation and is cleared by every state change. Bit
     * 256 is set on a sprite while another sprite's attach() holds it as target.
     */
    public int flags;
    /**
     * The state before the current one, except that leaving state 25 is never recorded here.
     */
    private int prevState = -1;
    private int nextState = -1;
    public int state = -1;
    public int stateParam;
    int animId;
    private int chaseTicks;
    public int[] bounds;
    public int[] hitBox;
    public int[] altBounds;
    private boolean dirty;
    private boolean animEnded;
    public Sprite sprite;
    public Sprite2 attached;
    public Sprite2 target;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int x;
    public int y;
    public int saveIndex;
    private short[] frameData = null;
    private Sprite2[] children = null;
    private int[] counters = null;
    private int cachedTile = -1;
    public boolean facingLeft;
    public int id;
    public int type;
    public int damageTaken;
    public int value;
    public int health;
    private int flashTimer;
    public int ammo;
    private int stateTimer;
    public boolean active;
    public int cooldown2;
    private int minX;
    private int maxX;
    private int anchorY;
    private int hitStreak;
    public int zoneType;
    private int payload;
    public int mode;
    private int targetId;
    private int delayTimer;
    private int[] flags2;


    public static boolean cheatToggle;
    private static boolean paused3;
    private static int chargeLevel;

    public static boolean invincible = false;
    private static int[] scratch = new int[4];

    public Sprite2 carried;
    public static Sprite2 current;
    /**
     * Holds the sprite made by the last spawn call until a caller claims it.
     */
    public static Sprite2 lastSpawned;
    private boolean canHit;
    boolean active2;
    private boolean canStrike;
    private boolean aggressive;
    int depth2;
    private int actionTime;
    private int actionTarget;
    private int actionLength;
    private static int landThreshold = 1;
    private static int[] emptyFrames1 = new int[0];
    private static int[] emptyFrames2 = new int[0];
    private static int[] alertDurations = new int[5];
    private static int attempts;
    private static Sprite2[] candidates;
    private static boolean grabSucceeded;
    private static int shotCount;
    private static boolean hasSpawned = false;
    private static int arenaLeft;
    private static int arenaRight;
    private static int returnX;
    private static int returnY;
    private static int centerX2;
    private static int centerY;
    private static boolean returning = false;
    public static boolean bossActive2 = false;
    private static int bulletType = -1;
    private static int idleLimit = 20;
    public static int lastCode;
    private static int frameCounter;
    public static boolean cameraLocked = false;
    private boolean arrived = false;
    public static byte[] checkpointData = new byte[32];
    static int savedX = 0;
    static int savedY = 0;
    private static int balance;
    private static boolean balanceLeft;
    public static int spawnCount;
    public int distance = 10;
    private int maxDistance = 1;
    private Sprite2 nextLink = null;
    private Sprite2 chainHead = null;
    static Sprite2 focus = null;
    private static short[] eventQueue;
    public static int spawnIndex;
    private static byte[] tileData;
    private static int position = 0;
    private int lane = 0;
    private static boolean exitFlag = true;
    /**
     * The first half holds combo states and the second half the keys that advance them. With 9
     * entries, half = (9 + 1) / 2 = 5, so the states are entries 0..4 and the keys are entries
     * 5..8.
     */
    private static int[] keyCodes = {
        53, 54, 55, 56, 110, 65568, 65568, 65568, 65568
    };
    private int centerX;
    private int attackTimer;
    private int tileCenter;
    private int fallTimer;
    private int groundDistA;
    private int tileBelow;
    private int groundDistC;
    private int slopeLeft;
    private int slopeRight;
    private int tileBelowLeft;
    private int tileBelowRight;
    private int wallLeft;
    private int wallRight;
    private int ceilingLeft;
    private int ceilingRight;
    private int tileLowLeft;
    private int tileLowRight;
    private int prevTile;
    private int stepLeft;
    private int stepRight;
    public boolean grounded;
    private boolean grabBlocked;
    private boolean hitLeftWall;
    private boolean hitRightWall;
    private boolean blocked;
    private boolean aimed;
    public static final int[] typeToSprite = {
        1, 3, -1, 4, -1, -1, -1, -1, 9, 10, -1, -1, 12, -1, 13, -1, 16, -1, 17, 18, -1, -1, 19, -1, -1, 23, -1, -1, -1, -1, -1, 30, -1, 32, 32, 33, -1, -1, 34, -1, -1, 36, -1, -1, -1, -1, -1, -1, -1, -1, 41, -1, -1, 1, 43, 44, 45, 46, 47, 48, 49, 50, 51
    };
    public static byte objectCount = 0;
    public static Graphics graphics;
    private int waitTicks = 0;
    private static int[] sameTypes = {
        58
    };
    private static int invulnTimer;
    public static boolean paused2;
    private static int jumpStartY;
    private static int lastStableY;
    private static int cameraAnchorY;
    private static int maxFallFrames;
    private static int runFrames;
    private static boolean controlsEnabled;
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
    private static int targetX3;
    private static int targetY3;
    public static boolean clampX;
    public static int grabLeft;
    public static int grabRight;
    public static int levelIndex;
    private static boolean bossActive;
    public static boolean allowInput = false;
    private static int prevStateCopy;
    private static int struggleTicks = -1;
    private static boolean captured = false;
    private static boolean clampOn = false;
    private static int inputMask;
    private static byte eventStep = 0;
    private static boolean alerted = false;
    public static int alertLevel;
    private static long lastTimeMs = 0L;
    private static int elapsedMs = 0;
    static boolean hasShield = false;
    private int cooldown = 0;
    private boolean wasDucking = false;
    private boolean aimHigh = false;
    private boolean wasAimed = false;
    private boolean finished = false;
    private int stepIndex = 0;
    private int startX = 0;
    private int startY = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int moveSpeed = 0;
    private int moveDelta = 0;
    public static final int[][] solidRects = {
        {
            50, 100, 100
        }, {
            500, 500, 500
        }
    };
    public static final int[] frameTableA = {
        1000, 1000, 1000
    };
    public static final int[] frameTableB = {
        1400, 1400, 1400
    };
    private static int[] frameTableC = {
        120, 120, 120
    };
    public static final int[] damageTable = {
        1000, 1200, 1400
    };
    private static int[] speedTable = {
        60, 60, 60
    };
    public static final int[] lookupTable = {
        1000, 1000, 1000
    };
    static Sprite2 attacker = null;
    private static int spawnCounter;
    private static boolean shieldActive;
    private static int scrollPos;
    private static int grabState;
    private static boolean spawnedFlag;
    private static boolean portalTouched;
    private static byte attackStep;
    private static int lastSwitchTick;
    /**
     * Counts gameplay frames; GameCanvas advances it once per frame.
     */
    static int eventCount;
    static boolean levelReady;
    static boolean levelFlag;
    static boolean resumed;
    static boolean powerFlag;
    static boolean alarmFlag;
    static int hitCount;
    static int hitTimer;

    /**
     * After this, bounds must be computed again before calling any method that reads bounds[].
     */
    final void reset() {
        bounds = null;
        hitBox = null;
        altBounds = null;
        attached = null;
        flags2 = null;
    }

    /**
     * -257 is ~256. The old target loses bit 256 before the new one gains it, so switching targets
     * leaves no stale mark.
     */
    private void attach(Sprite2 other) {
        if (target != null) {
            target.flags &= -257;
            target = null;
        }
        if (other != null) {
            target = other;
            other.flags |= 256;
        }
    }

    final void setState(int newState) {
        // For these types this runs even when the state does not change, so cameraAnchorY follows
        // y on every call.
        if (type == 0 || type == 53) {
            if (newState == 24 || newState == 25 || newState == 15
                    || newState == 7 || newState == 23 || newState == 65
                    || newState == 6) {
                lastStableY = y;
            }
            cameraAnchorY = y;
            // Going from 29 to 24 moves y down by the current bounds height.
            if (newState == 24 && state == 29) {
                y += bounds[3] - bounds[1];
            }
        }
        // Setting the same state again does not restart its animation.
        if (newState != state) {
            if (state != 25) {
                prevState = state;
            }
            state = newState;
            stateParam = 0;
            animId = 0;
            chaseTicks = 0;
            flags &= -65;
            dirty = true;
            animEnded = false;
        }
    }

    private boolean isAnimDone() {
        if (animEnded) {
            // Holds the last cell once the cycle has wrapped, because render() has already reset
            // stateParam to 0.
            stateParam = sprite.getTicks(state) - 1;
        }
        return animEnded;
    }

    final void adjustPosition(int offsetX, int offsetY) {
        if (sprite == null) {
            return;
        }
        int drawX = x;
        int drawY = y;
        // Cell drawing takes priority over frame drawing, which takes priority over sequence
        // drawing. A negative state draws only by stateParam.
        if (animId >= 0 && state >= 0) {
            sprite.drawCell(graphics, state, stateParam, drawX, drawY, flags, offsetX, offsetY);
            return;
        }
        if (state >= 0) {
            sprite.drawFrame(graphics, state, drawX, drawY, flags);
            return;
        }
        if (stateParam >= 0) {
            sprite.drawSequence(graphics, stateParam, drawX, drawY, flags, offsetX, offsetY);
        }
    }

    /*
     *  Frame Update.
     */
    final void render() {
        int frames;
        // A cell attribute of 0 holds the current cell forever. A negative animId or bit 64 also
        // freezes the animation.
        if ((flags & 64) != 0 || sprite == null || animId < 0
                || (frames = sprite.getCellAttribute(state, stateParam)) == 0) {
            return;
        }
        animId++;
        chaseTicks++;
        // With frames = 3, animId reaches 1 and 2 and returns, then at 3 the cell advances. Each
        // cell therefore lasts 3 calls. chaseTicks keeps counting across cells.
        if (frames > animId) {
            return;
        }
        animId = 0;
        stateParam++;
        if (stateParam >= sprite.getTicks(state)) {
            stateParam = 0;
            waitTicks = 0;
            // Marks one full cycle. isAnimDone() then pins the last cell.
            animEnded = true;
        }
    }

    public final boolean canAttackPlayer() {
        // Only types 18 and 38 can attack, and only when within distance 100 of the player in one
        // of the listed states.
        if (active2 && health > 0) {
            if (type == 18) {
                if (GameCanvas.approxDistance(x - GameCanvas.hero.x, y - GameCanvas.hero.y) < 100 && (state == 20 || state == 8 || state == 0)) {
                    return true;
                }
            } else if (type == 38 && GameCanvas.approxDistance(x - GameCanvas.hero.x, y - GameCanvas.hero.y) < 100 && (state == 9 || state == 10 || state == 18 || state == 0)) {
                return true;
            }
        }
        return false;
    }

    public Sprite2() {
    }

    private void updateBounds(int newState, int mask) {
        // Without bit 1, the new state and its bounds are set first and the alignment below uses
        // them. With bit 1, alignment uses the old bounds and the state changes afterwards.
        if ((mask & 1) == 0) {
            setState(newState);
            computeBounds();
        }
        if ((mask & 2048) != 0) {
            x = bounds[0];
        } else if ((mask & 4096) != 0) {
            x = bounds[2];
        } else if ((mask & 4) != 0) {
            int mid = bounds[0] + bounds[2] >> 1;
            x += centerX - mid;
        } else if ((mask & 8) != 0) {
            // Snaps to the centre of the 24-pixel column. For x = 50: 50 % 24 = 2, so 50 - (2 -
            // 12) = 60 = 2 * 24 + 12. This holds for non-negative values; Java's / and % truncate
            // toward zero for negatives.
            x -= x % 24 - 12;
        }
        if ((mask & 64) != 0) {
            y = bounds[1];
        } else if ((mask & 128) != 0) {
            y = bounds[3];
        } else if ((mask & 8192) != 0) {
            // Puts y on the last pixel above the tile row holding the bottom edge. bounds[3] =
            // 100 gives 96 - 1 = 95.
            y = bounds[3] / 24 * 24 - 1;
        } else if ((mask & 16384) != 0) {
            // Rounds to the nearest row boundary. bounds[3] = 100 gives 95, and 110 gives 119.
            y = (bounds[3] + 12) / 24 * 24 - 1;
        } else if ((mask & 256) != 0) {
            y = bounds[1] / 24 * 24 - 1;
        } else if ((mask & 512) != 0) {
            // The last pixel of the tile row holding the top edge.
            y = (bounds[1] / 24 + 1) * 24 - 1;
        } else if ((mask & 32) != 0) {
            int mid = bounds[1] + bounds[3] >> 1;
            y += attackTimer - mid;
        } else if ((mask & 1024) != 0) {
            y += y - bounds[1];
        }
        if ((mask & 16) != 0) {
            y -= y % 24 - 12;
        }
        if ((mask & 1) != 0) {
            setState(newState);
        }
    }

    /**
     * Non-player sprites get state -1 through updateBounds(). Mask 32 recomputes bounds for the
     * new state, then centres them vertically on attackTimer before the 12-pixel drop.
     */
    private void setSpeed(int speed) {
        int anim = -1;
        if (this == GameCanvas.hero) {
            switch (state) {
                case 16:
                    anim = 26;
                    break;
                case 34:
                case 35:
                    anim = 35;
                    break;
                default:
                    anim = 25;
                    break;
            }
        }
        updateBounds(anim, 32);
        y += 12;
        speedY = speed;
        accelY = 1536;
    }

    private void checkKeyCombo() {
        // A combo step still pending blocks further matching.
        if (nextState != -1) {
            return;
        }
        boolean result = false;
        int[] keys = keyCodes;
        Sprite2 self = this;
        if (frameCounter >= 0 && !self.isWallAhead()) {
            // frameCounter is the combo position. It wraps to 0 on reaching half - 1 and does not
            // clear attached on that last step.
            int half = (keys.length + 1) / 2;
            for (int k = frameCounter; k < half - 1; k++) {
                if (self.state == keys[k] && GameCanvas.isKeyHeld(keys[k + half])) {
                    self.nextState = keys[k + 1];
                    if (++frameCounter >= half - 1) {
                        frameCounter = 0;
                        break;
                    }
                    self.attached = null;
                    result = true;
                    break;
                }
            }
        } else {
            // A negative frameCounter or a wall ahead cancels any pending step.
            if (self.depth2 >= 330 && self.isWallAhead()) {
                self.setState(38);
            }
            self.nextState = -1;
        }
        if (result) {
            return;
        }
    }

    private boolean tryWallStep(int mode) {
        int col;
        int colA;
        int colB;
        // Tiles of 19 or more block movement. Tiles of 10 or less are open. The column probed sits
        // 12 pixels, half a tile, beyond the facing edge.
        int row = (bounds[1] - 12) / 24 + 1;
        if (facingLeft) {
            col = (bounds[0] - 12) / 24;
            colA = col + 1;
            colB = col - 1;
        } else {
            col = (bounds[2] + 12) / 24;
            colA = col - 1;
            colB = col + 1;
        }
        // colC is the cell behind the grabbed column. Mode 0 skips the check above it.
        int colC = colB;
        if (GameCanvas.getTile(col, row) < 19) {
            row++;
        }
        int tileHere = GameCanvas.getTile(col, row);
        int tileFront = GameCanvas.getTile(col + (facingLeft ? -1 : 1), row);
        if (mode == 0) {
            tileFront = 18;
        }
        // A grab needs a solid tile in front, open cells above it and in the adjacent column, and
        // a previous state other than 29.
        if (tileHere >= 19 && prevState != 29 && GameCanvas.getTile(col, row - 1) <= 10 && GameCanvas.getTile(colA, row) <= 10 && GameCanvas.getTile(colA, row - 1) <= 10 && (GameCanvas.getTile(colC, row - 1) <= 10 || mode == 0) && GameCanvas.getTile(colA, row + 1) <= 10 && GameCanvas.getTile(colA, row + 2) <= 10) {
            x = facingLeft ? col * 24 + 24 : col * 24;
            if (tileHere < 19 && tileFront >= 19) {
                x += facingLeft ? -24 : 24;
            }
            // Stands on the grabbed tile's top: the last pixel of the row above.
            y = row * 24 - 1;
            setState(28);
            return true;
        }
        return false;
    }



    private boolean isHunting() {
        int col = x / 24;
        int row = (bounds[1] - 12) / 24;
        int colLeft = col - 1;
        int colRight = col + 1;
        // The sprite's own column is tried first, then the one it faces.
        if (canPassThrough(col, row)) {
            return true;
        }
        if (facingLeft && canPassThrough(colLeft, row)) {
            return true;
        }
        if (!facingLeft && canPassThrough(colRight, row)) {
            return true;
        }
        return false;
    }

    private boolean canPassThrough(int col, int row) {
        // A held direction only allows columns on that side of the sprite
        if ((GameCanvas.isKeyHeld(2) || GameCanvas.wasKeyPressed(2) || isInputSet(2))
                && x / 24 < col) {
            return false;
        }
        if ((GameCanvas.isKeyHeld(8) || GameCanvas.wasKeyPressed(8) || isInputSet(8))
                && x / 24 > col) {
            return false;
        }
        // If the cell above is solid, the probe moves up one row.
        if (GameCanvas.getTile(col, row - 1) >= 19) {
            row--;
        }
        if (GameCanvas.getTile(col, row) >= 19) {
            int colLeft = col - 1;
            // The left side is tried first. A match changes x and facingLeft as well as
            // returning true.
            if (GameCanvas.getTile(col, row - 1) <= 10 && GameCanvas.getTile(colLeft, row) <= 10 && GameCanvas.getTile(colLeft, row - 1) <= 10 && GameCanvas.getTile(colLeft, row + 1) <= 10 && GameCanvas.getTile(colLeft, row + 2) <= 10) {
                x = col * 24;
                facingLeft = false;
                return true;
            }
            int colRight = col + 1;
            if (GameCanvas.getTile(col, row - 1) <= 10 && GameCanvas.getTile(colRight, row) <= 10 && GameCanvas.getTile(colRight, row - 1) <= 10 && GameCanvas.getTile(colRight, row + 1) <= 10 && GameCanvas.getTile(colRight, row + 2) <= 10) {
                facingLeft = true;
                x = col * 24 + 24;
                return true;
            }
        }
        return false;
    }



    private boolean tryStartDive() {
        // Both timers must be exactly 9, not merely at least 9.
        if (exitFlag && isFlyingType(GameCanvas.hero.state) && wallLeft == 9 && wallRight == 9) {
            setState(84);
            return true;
        }
        return false;
    }

    private void updateCrouch() {
        // Entry animation 84 ends in state 83, standing on the bottom of the newly computed
        // bounds.
        if (state == 84) {
            if (isAnimDone()) {
                computeBounds();
                facingLeft = false;
                setState(83);
                y = bounds[3];
            }
            return;
        }
        if (state == 85 || state == 83) {
            boolean turn = false;
            speedX = 0;
            speedY = 0;
            if (GameCanvas.wasKeyPressed(4112)) {
                facingLeft = true;
                // Thresholds of 12 block horizontal movement and thresholds of 9 allow it.
                // Otherwise the sprite drops out through setSpeed(0). facingLeft changes even when
                // speedX stays 0.
                if (ceilingLeft >= 12 || tileLowLeft >= 12 || wallLeft >= 12) {
                    speedX = 0;
                } else if (tileCenter >= 9 || tileBelow >= 9 || wallLeft >= 9) {
                    speedX = -2560;
                } else {
                    turn = true;
                }
            } else if (GameCanvas.wasKeyPressed(8256)) {
                facingLeft = false;
                if (ceilingRight >= 12 || tileLowRight >= 12 || wallRight >= 12) {
                    speedX = 0;
                } else if ((tileCenter >= 9 || tileBelow >= 9 || wallRight >= 9) && tileBelow < 12) {
                    speedX = 2560;
                } else {
                    turn = true;
                }
            }
            if (GameCanvas.wasKeyPressed(16388)) {
                // tileCenter 21 switches to state 86 and aligns y to the top of the tile row
                // holding the top edge.
                if (tileCenter == 21) {
                    setState(86);
                    y = bounds[1] / 24 * 24;
                    return;
                }
                if (tileCenter == 9) {
                    speedY = -2560;
                } else if (tileCenter < 12) {
                }
            } else if (GameCanvas.wasKeyPressed(33024)) {
                if (tileBelow >= 12) {
                    turn = true;
                    speedY = 0;
                } else if (tileCenter < 9) {
                    turn = true;
                } else {
                    speedY = 2560;
                }
            }
            if (turn) {
                setSpeed(0);
                return;
            }
            // State 83 is still and state 85 is moving, chosen again each call from the speeds set
            // above.
            setState((speedX == 0 && speedY == 0) ? 83 : 85);
            return;
        }
        if (state == 86 && isAnimDone()) {
            setState(0);
        }
    }



    private boolean isOnSpecialTile() {
        // Both the tile at x, y and the tile under the bottom centre of bounds must be 2.
        if (GameCanvas.getTile(x / 24, y / 24) == 2 && GameCanvas.getTile((bounds[2] + bounds[0] >> 1) / 24, bounds[3] / 24) == 2) {
            return true;
        }
        return false;
    }

    // Samples the tiles around the sprite and returns how far its feet sit
    // into the floor or slope tile below it.
    private int computeSpeed() {
        int k;
        int bottomEdge;
        while(true) {
            prevTile = tileBelow;
            int flag = 0;
            if(this == GameCanvas.hero) {
                // Only the player on slope tiles 12..17 or 28..33 gets the resample loop below.
                if((tileBelow >= 12 && tileBelow <= 17) || (tileBelow >= 28 && tileBelow <= 33)) {
                    flag = 1;
                }
            }

            computeBounds();

            k = 0;
            if((type == 0 || type == 53) && isFlyingType(state)) {
                if(speedY <= 0 && (GameCanvas.getTile(x / 24, bounds[1] / 24) >= 12 || GameCanvas.getTile(x / 24, (bounds[1] - 12) / 24) >= 12)) {
                    int k2 = y - bounds[1];
                    while(GameCanvas.getTile(x / 24, (y - k2) / 24) < 12) {
                        y--;
                    }
                    // Positions are kept with 8 fraction bits, so the fixed copy is resynced after
                    // every pixel move.
                    yFixed = y << 8;
                    k = 99;
                }

                int bl = GameCanvas.getTile(bounds[0] / 24, bounds[3] / 24);
                int br = GameCanvas.getTile(bounds[2] / 24, bounds[3] / 24);
                int tl = GameCanvas.getTile(bounds[0] / 24, bounds[1] / 24);
                int tr = GameCanvas.getTile(bounds[2] / 24, bounds[1] / 24);

                // Wall tiles are 18..23 and 8. A sprite moving left, or standing still, is pushed
                // out only when the opposite side is open.
                if(speedX <= 0 && (((bl >= 18 && bl <= 23) || bl == 8) && br < 12 || ((tl >= 18 && tl <= 23) || tl == 8) && tr < 12)) {
                    snapLeft();
                } else if(speedX >= 0 && (((br >= 18 && br <= 23) || br == 8) && bl < 12 || ((tr >= 18 && tr <= 23) || tr == 8) && tl < 12)) {
                    snapRight();
                }
            }

            computeBounds();
            int topEdge = bounds[1];
            bottomEdge = bounds[3] + 1;
            grounded = false;
            // aimed starts true whenever the sprite moves; slopes below force it true and the head
            // check can clear it.
            aimed = speedY != 0 || speedX != 0;
            int col = x / 24;
            tileCenter = GameCanvas.getTile(col, topEdge / 24);
            fallTimer = GameCanvas.getTile(col, topEdge / 24 + 1);
            tileBelow = GameCanvas.getTile(col, bottomEdge / 24);
            groundDistA = GameCanvas.getTile(col, bottomEdge / 24 - 1);
            groundDistC = GameCanvas.getTile(col, bottomEdge / 24 + 1);
            tileBelowLeft = GameCanvas.getTile(col - 1, bottomEdge / 24);
            tileBelowRight = GameCanvas.getTile(col + 1, bottomEdge / 24);
            wallLeft = GameCanvas.getTile(bounds[0] / 24, ((bounds[1] + bounds[3]) / 2) / 24);
            wallRight = GameCanvas.getTile(bounds[2] / 24, ((bounds[1] + bounds[3]) / 2) / 24);
            ceilingLeft = GameCanvas.getTile(bounds[0] / 24, bounds[1] / 24);
            ceilingRight = GameCanvas.getTile(bounds[2] / 24, bounds[1] / 24);
            tileLowLeft = GameCanvas.getTile(bounds[0] / 24, bounds[3] / 24);
            tileLowRight = GameCanvas.getTile(bounds[2] / 24, bounds[3] / 24);

            // the player leaving a slope tile is snapped to the row and sampled again
            if(this == GameCanvas.hero && flag != 0 && tileBelow != prevTile) {
                snapToRow();
                continue;
            }
            break;
        }

        if(tileBelow >= 10) {
            // k is how many pixels the feet sit into the tile row. When the row above is floor
            // too, that row becomes the floor and k grows by one tile.
            k = bottomEdge % 24;
            // With both head tiles solid, the sprite is not lifted out of the floor in scanWalls.
            if(tileCenter >= 12 && fallTimer >= 12) {
                aimed = false;
            } else if(groundDistA >= 10) {
                k += 24;
                groundDistC = tileBelow;
                tileBelow = groundDistA;
                blocked = false;
            }

            grounded = true;
            // half runs 0..11 across a tile, so tiles 14..17 and 24..27 rise 12 pixels per tile.
            // At x % 24 == 10, tile 14 takes 5 off k.
            int half = (x % 24) >> 1;

            if((tileBelow >= 14 && tileBelow <= 17) || (tileBelow >= 24 && tileBelow <= 27)) {
                if(tileBelow == 14 || tileBelow == 24) {
                    k -= half;
                } else if(tileBelow == 15 || tileBelow == 25) {
                    k -= half + 12;
                } else if(tileBelow == 16 || tileBelow == 26) {
                    k -= (12 - half) + 12;
                } else if(tileBelow == 17 || tileBelow == 27) {
                    k -= 12 - half;
                }
            } else if(tileBelow == 12) {
                k -= x % 24;
            } else if(tileBelow == 13) {
                k -= 24 - x % 24;
            } else if(tileBelow >= 28 && tileBelow <= 33) {
                // step runs 0..7, so tiles 28..33 rise 8 pixels per tile over three tiles. At x
                // % 24 == 21, tile 29 takes 15 off k.
                int step = (x % 24) / 3;
                if(tileBelow == 28) {
                    k -= step;
                }
                if(tileBelow == 29) {
                    k -= step + 8;
                } else if(tileBelow == 30) {
                    k -= step + 16;
                } else if(tileBelow == 31) {
                    k -= 24 - step;
                } else if(tileBelow == 32) {
                    k -= 16 - step;
                } else if(tileBelow == 33) {
                    k -= 8 - step;
                }
            } else {
                // On flat floor, k is returned without clearing blocked or setting aimed.
                return k;
            }

            blocked = false;
            aimed = true;
        }

        return k;
    }

    public final void checkGround() {
        computeBounds();
        int k = bounds[3] + 1;
        grounded = false;
        // Only the centre column one pixel below the box is sampled, and ids 10 and up count as
        // ground.
        if(GameCanvas.getTile(x / 24, k / 24) >= 10) {
            grounded = true;
        }
    }

    private void scanWalls(boolean flag) {
        blocked = true;
        int dist = computeSpeed();
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        // The lowest 12 pixels of the box, 24 in state 1, are left out of the wall scan.
        int bottom = bounds[3] - 12;

        if(state == 1) {
            bottom -= 12;
        }

        hitLeftWall = false;
        hitRightWall = false;
        grabBlocked = false;
        slopeLeft = 0;
        slopeRight = 0;

        if(flag) {
            if(aimed) {
                if(tileBelow >= 10) {
                    y -= dist;
                } else if(tileCenter >= 12 && tileCenter != 23) {
                    grabBlocked = true;
                    // When the head is inside a solid row, this moves down to one pixel below that
                    // row. A top of 50 gives a push of 23, putting the top at 73.
                    y += 24 - top % 24 + 1;
                }
            }
            computeBounds();
            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1];
            bottom = bounds[3] - 12;
        }

        int l3 = GameCanvas.getTile(left / 24, top / 24 - 1);
        int l5 = GameCanvas.getTile(right / 24, top / 24 - 1);
        // Keeps the highest tile id per side. stepLeft and stepRight count rows from the first
        // wall row, or from the row above the box when that is also a wall, down to bottom. The
        // scan stops at the first wall found on either side.
        for(int r = top / 24; r <= bottom / 24; r++) {
            int cl;
            if((cl = GameCanvas.getTile(left / 24, r)) > slopeLeft) {
                slopeLeft = cl;
                if((slopeLeft >= 18 && slopeLeft <= 23) || slopeLeft == 8) {
                    if(l3 >= 18 && l3 <= 23) {
                        stepLeft = (bottom / 24 - (top / 24 - 1)) + 1;
                    } else {
                        stepLeft = (bottom / 24 - r) + 1;
                    }
                    hitLeftWall = true;
                }
            }
            int cr;
            if((cr = GameCanvas.getTile(right / 24, r)) > slopeRight) {
                slopeRight = cr;
                if((slopeRight >= 18 && slopeRight <= 23) || slopeRight == 8) {
                    if(l5 >= 18 && l5 <= 23) {
                        stepRight = (bottom / 24 - (top / 24 - 1)) + 1;
                    } else {
                        stepRight = (bottom / 24 - r) + 1;
                    }
                    hitRightWall = true;
                }
            }
            if(hitLeftWall || hitRightWall) break;
        }

        if(flag && blocked) {
            // Walls on both sides cancel each other and nothing is pushed.
            if(hitLeftWall == hitRightWall) {
                hitRightWall = false;
                hitLeftWall = false;
            } else if(speedX <= 0) {
                if(hitLeftWall) {
                    // Adding 24 keeps the remainder non-negative when left is -1, since Java's %
                    // keeps the sign; a left of -1 gives no push.
                    x += 24 - ((left + 24) % 24) - 1;
                    // Tiles are resampled after each push so later checks see the new position.
                    computeSpeed();
                } else {
                    x -= right % 24;
                    computeSpeed();
                }
            } else {
                if(hitRightWall) {
                    x -= right % 24;
                    computeSpeed();
                } else {
                    x += 24 - ((left + 24) % 24) - 1;
                    computeSpeed();
                }
            }
        }

        computeBounds();
        // attackTimer holds the vertical midpoint of the box.
        centerX = (bounds[0] + bounds[2]) >> 1;
        attackTimer = (bounds[1] + bounds[3]) >> 1;
    }

    private boolean canRetreat() {
        if(isGroundState(tileBelow)) return false;
        // Returns true when not on a slope, standing on a tile over 18, and the neighbour column
        // on the facing side has no floor under the feet and no wall.
        if(tileBelow > 18 && (facingLeft && tileBelowLeft < 12 && !hitLeftWall || !facingLeft && tileBelowRight < 12 && !hitRightWall)) {
            return true;
        }
        return false;
    }

    private static boolean isGroundState(int state) {
        if((state >= 14 && state <= 17) || (state >= 24 && state <= 27) || (state >= 12 && state <= 13) || (state >= 28 && state <= 33)) {
            return true;
        }
        return false;
    }

    private boolean isWallAhead() {
        // Moving sprites check the side they move toward; standing ones check the side they face.
        if(speedX < 0) return hitLeftWall;
        if(speedX > 0) return hitRightWall;
        if(facingLeft) {
            return hitLeftWall;
        } else {
            return hitRightWall;
        }
    }

    private boolean checkHit(boolean flag, int output) {
        int col;
        if(flag) {
            col = (bounds[0] - 1) / 24;
        } else {
            col = (bounds[2] + 1) / 24;
        }
        int r1 = bounds[1] / 24 - 1;
        int r2 = bounds[3] / 24;
        for(int row = r1; row <= r2; row++) {
            // Returns true only if every row from one above the box down to its bottom, in the
            // column just outside the chosen side, holds a tile of 19 or more.
            if(GameCanvas.getTile(col, row) < 19) {
                return false;
            }
        }
        return true;
    }

    private void setGrounded(boolean flag) {
        int i = state;
        int j = prevState;
        // Puts the feet on the last pixel of the row above the floor row. When the row under the
        // feet is empty but the next one is solid, it drops one more row.
        y = ((bounds[3] + 1) / 24) * 24;
        y--;

        if(tileBelow < 12 && groundDistC >= 12) {
            y += 24;
        }

        speedY = 0;

        if(tileBelow >= 24 && tileBelow <= 27) {
            // Slope tiles 24..27 set facing from the tile and leave the state alone.
            facingLeft = tileBelow == 27 || tileBelow == 26;
        } else if((y - lastStableY) / 24 >= 4 && facingLeft == speedX < 0 && Math.abs(speedX) >= 2304 || state == 44) {
            setState(13);
            speedX = 0;
            if((y - lastStableY) / 24 >= 4) {
                zoneType = 2;
            }
        } else {
            if(state != 16 && state != 26) {
                setState(27);
            } else {
                setState(18);
                controlsEnabled = true;
            }
            speedX = 0;
        }

        // falls of six rows or more hurt, scaled up to the full amount at eleven rows
        int rows = (y - lastStableY) / 24;
        // i and j hold the state and last action from before the setState calls above, so this
        // pair takes full damage at any height.
        if(i == 25 && j == 45) {
            applyEvent(21, GameCanvas.maxHealth, 0, this);
        } else {
            if(rows < 6) return;
            if(rows >= 11) {
                applyEvent(21, GameCanvas.maxHealth, 0, this);
            } else {
                // Damage grows linearly from a sixth of GameCanvas.maxHealth at six rows toward seven
                // tenths at ten rows. With eventScale 60, six rows give 10 and ten rows give 10 +
                // 32 = 42.
                int k = GameCanvas.maxHealth / 6;
                k += (((GameCanvas.maxHealth * 7) / 10 - k) * (rows - 6)) / 4;
                applyEvent(21, k, 0, this);
            }
        }
    }

    private boolean updateTargetRow() {
        boolean flag = false;
        int i;
        // Uses the same fall-damage scale as setGrounded and returns true only when the fall was
        // six rows or more.
        if((i = (y - lastStableY) / 24) >= 6) {
            flag = true;
            if(i >= 11) {
                applyEvent(21, GameCanvas.maxHealth, 0, this);
            } else {
                int j = GameCanvas.maxHealth / 6;
                j += (((GameCanvas.maxHealth * 7) / 10 - j) * (i - 6)) / 4;
                applyEvent(21, j, 0, this);
            }
        }
        return flag;
    }

    private boolean isCollidable() {
        // Only types 0 and 53 can be collidable, and only in the listed states.
        if(type != 0 && type != 53) {
            return false;
        }
        switch(state) {
        case 5:
        case 7:
        case 8:
        case 10:
        case 16:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 44:
        case 66:
        case 100:
        case 101:
            return true;
        }
        return false;
    }

    private void snapLeft() {
        int tiles = (x - bounds[0]) / 24;
        // Moves the left edge to the start of the next column. With bounds[0] 50 and x 60, x
        // becomes 82 and the left edge 72. The tiles term covers boxes reaching a tile or more
        // left of x.
        x += 24 - (bounds[0] % 24);
        x += tiles * 24;
        xFixed = x << 8;
    }

    private void snapRight() {
        int tiles = (bounds[2] - x) / 24;
        // Moves the right edge to the last pixel of the previous column. With bounds[2] 50 and
        // x 40, x becomes 37 and the right edge 47.
        x -= bounds[2] % 24 + 1;
        x -= tiles * 24;
        xFixed = x << 8;
    }

    private void snapToRow() {
        // Rounds to the nearest row and stands on its last pixel, so y 130 becomes 119.
        y = ((y + 12) / 24) * 24 - 1;
        yFixed = y << 8;
    }

    private boolean moveHorizontal(int dmg) {
        // Returns false when there is no obstacle, when health is gone with no cooldown2, or when
        // the player's hit box has zero width or misses this sprite.
        if(!hasObstacle() || (health <= 0 && cooldown2 <= 0)) return false;
        if(GameCanvas.hero.hitBox[0] == GameCanvas.hero.hitBox[2] || !overlaps(bounds, GameCanvas.hero.hitBox)) return false;
        int i = health;
        if(health > 0) health -= dmg;
        if(cooldown2 > 0) {
            if(type == 18) {
                setState(8);
                return true;
            } else if(type == 38) {
                setState(5);
                return true;
            } else return true;
        }
        if(type == 18) {
            if(GameCanvas.hero.state == 80) {
                setState(14); stateParam = 0; animId = 0;
            } else if(state == 20) {
                setState(8);
            } else if(state == 8) {
                if(cooldown > 0 || mode != 1) {
                    stateParam = 0; animId = 0; chaseTicks = 0;
                } else if(GameCanvas.randomRange(0, 4) == 0 && ammo != 0) {
                    // Adding dmg back cancels the hit, so only hits that still lower health reach
                    // the block at the end.
                    health += dmg; setState(19); payload++;
                    GameCanvas.hero.setState(58); GameCanvas.playSound(14);
                } else setState(8);
            } else if((state == 3 || state == 4) && stateParam < 6) {
                health += dmg;
            } else if(mode == 1 && GameCanvas.hero.facingLeft == facingLeft && (state != 3 && state != 4 || stateParam < 6) && GameCanvas.randomRange(0, 4) == 0 && ammo != 0) {
                health += dmg; setState(19); payload++;
                GameCanvas.hero.setState(58); GameCanvas.playSound(14);
            } else {
                if(state == 3 || state == 4) cooldown = 36;
                setState(8);
            }
        } else if(type == 38) {
            if(state == 9) {
                health += dmg; GameCanvas.hero.setState(73); setState(14); levelIndex = 20;
            } else if(state == 10) {
                setState(5); flags2[4] = 1;
            } else if(state == 18 || state == 0 || state == 2 || state == 19) {
                zoneType = 100; setState(5); stateTimer = 0; flags2[4] = 1;
            } else health += dmg;
        } else if(type == 26) {
            if(GameCanvas.randomRange(0, 4) <= 0 && state != 6 && payload == 0) {
                health += dmg; setState(15); payload = 1;
            } else if(health > 0) setState(8);
            else if(GameCanvas.stateTimer % 2 != 0 && GameCanvas.getTile(x / 24 + (facingLeft ? 4 : -4), y / 24 + 1) >= 12) {
                setState(9); x = GameCanvas.hero.x; y = GameCanvas.hero.y;
            } else setState(9);
        }
        // i is health before the hit. On a kill, health is lowered once more and stat 0 is
        // counted.
        if(i > health) {
            attached = null;
            if(type == 18 && payload > landThreshold) payload = 0;
            if(health <= 0) {
                health -= dmg;
                GameCanvas.incrementStat(0);
                return true;
            }
        }
        return true;
    }

    public static void resetStatics() {
        paused3 = false;
        chargeLevel = 1;
        current = null;
        lastSpawned = null;
        spawnCounter = 0;
        // Also drops GameCanvas.hero, and chargeLevel restarts at 1, not 0.
        GameCanvas.hero = null;
        levelIndex = 0;
        bossActive = false;
    }

    public Sprite2(int type, short[] data) {
        this.type = data[0];
        this.id = data[1];
        this.x = data[2];
        this.y = data[3];
        // xFixed and yFixed hold x and y scaled by 256, e.g. x 12 gives xFixed 3072.
        this.xFixed = this.x << 8;
        this.yFixed = this.y << 8;
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];
        if (typeToSprite[this.type] != -1) {
            this.sprite = GameCanvas.getSprite(typeToSprite[this.type]);
        }
        // The parameter type is a length here, not the object type (that comes from data[0]); the
        // first type entries of data are copied, so data needs at least that many entries, and
        // types 25 and 58 later read frameData[8] and frameData[24].
        this.frameData = new short[type];
        for (int i = 0; i < type; i++) {
            this.frameData[i] = data[i];
        }
        switch (this.type) {
            case 0:
            case 53:
                this.damageTaken = 101;
                GameCanvas.maxHealth = 80;
                this.health = GameCanvas.maxHealth;
                this.flashTimer = 0;
                this.snapToRow();
                break;
            case 3:
                this.damageTaken = 302;
                this.minX = data[7];
                this.hitStreak = data[8];
                this.targetId = data[11];
                this.mode = data[12];
                if (this.mode == 1) {
                    this.flags |= 0x10;
                }
                break;
            case 7:
                this.damageTaken = 2;
                this.mode = objectCount;
                objectCount++;
                // Each type-7 object takes the next objectCount value as its mode, so creation
                // order picks which unlockMask bit is tested. A set bit starts the object in state
                // 0, a clear bit in state 2.
                data[5] = (short) ((GameCanvas.unitLevel & 1 << this.mode) != 0 ? 0 : 2);
                break;
            case 8:
                this.minX = data[7];
                this.maxX = data[8];
                this.zoneType = data[9];
                this.payload = data[4];
                this.damageTaken = 1;
                if (data[5] == 0 || data[5] == 1) {
                    this.damageTaken = 100;
                }
                this.targetId = data[10];
                break;
            case 9:
                this.hitStreak = data[4];
                break;
            case 12:
                this.maxDistance = 3;
                this.flags |= 0x10;
                this.damageTaken = 99;
                this.mode = 0;
                if (data[4] == 1) {
                    this.mode = 1;
                }
                this.hitStreak = 0;
                this.minX = this.id;
                this.payload = -1;
                this.zoneType = data[7];
                this.targetId = data[8];
                break;
            case 15:
                this.damageTaken = 0;
                this.minX = data[4];
                this.hitStreak = data[5];
                this.zoneType = data[7];
                this.payload = data[8];
                this.maxX = data[9];
                this.delayTimer = data[10];
                if (this.type == 15) {
                    if (data[5] == 0 || data[5] == 1 || data[5] == 3 || data[5] == 2 || data[5] == 5) {
                        this.damageTaken = 1;
                        if (this.maxX <= 0) {
                            this.maxX = 10;
                        }
                        // An unset or negative maxX falls back to 10, which gives mode 10 + 17 +
                        // 20 + 9 = 56.
                        this.mode = this.maxX + 17 + 20 + 9;
                    }
                    // Every listed start state except 2 is forced to state 3 and marked with 0x10
                    // and animEnded.
                    if (data[5] == 1 || data[5] == 0 || data[5] == 1 || data[5] == 5 || data[5] == 3) {
                        data[5] = 3;
                        this.animEnded = true;
                        this.flags |= 0x10;
                    }
                }
                this.maxDistance = 2;
                break;
            case 16:
                this.damageTaken = 1;
                break;
            case 18:
                this.damageTaken = 100;
                this.ammo = data[12];
                this.health = solidRects[this.ammo][GameCanvas.currentCharacter];
                // Values of 16 or more carry an extra marker: minX becomes 1 and 16 is removed, so
                // the mode test below sees only the remainder, e.g. 17 becomes 1.
                if (data[4] >= 16) {
                    this.minX = 1;
                    data[4] -= 16;
                }
                this.mode = data[4] == 1 || data[5] >= 0 ? 1 : 0;
                if (this.mode == 1 && data[5] < 0) {
                    this.state = this.state;
                }
                this.payload = 0;
                this.actionTime = 50;
                this.actionTarget = -1;
                this.actionLength = 150;
                this.snapToRow();
                break;
            case 19:
            case 44:
            case 46:
            case 48:
                this.damageTaken = 102;
                this.zoneType = data[7];
                this.targetId = data[8];
                this.mode = data[4];
                break;
            case 22:
                this.flags |= 0x10;
                this.damageTaken = 99;
                // Speed is shifted by 8 to match the scale of xFixed and yFixed.
                this.hitStreak = data[11] << 8;
                this.zoneType = data[12];
                this.payload = 0;
                this.mode = data[4];
                // Mode 4 and the modes other than 0 and 2 set their range from y with data[8]
                // and data[10]. Modes 0 and 2 set it from x with data[7] and data[9] and move
                // horizontally.
                if (this.mode == 4) {
                    this.minX = this.y + data[8];
                    this.maxX = this.y + data[8] + data[10];
                    this.anchorY = this.x + data[13] + data[15];
                } else if (this.mode == 0 || this.mode == 2) {
                    this.minX = this.x + data[7];
                    this.maxX = this.x + data[7] + data[9];
                    this.speedX = this.hitStreak;
                    this.speedY = 0;
                } else {
                    this.minX = this.y + data[8];
                    this.maxX = this.y + data[8] + data[10];
                    this.speedX = 0;
                    this.speedY = this.hitStreak;
                }
                // A negative extent is allowed; swapping keeps minX <= maxX. For example, x
                // 100, data[7] 40 and data[9] -30 give 140..110, stored as 110..140.
                if (this.minX > this.maxX) {
                    int tmp = this.minX;
                    this.minX = this.maxX;
                    this.maxX = tmp;
                }
                this.value = 1;
                // Start state 0 leaves the object still: phase 0 and no speed.
                if (data[5] == 0) {
                    this.value = 0;
                    this.speedX = 0;
                    this.speedY = 0;
                }
                break;
            case 23:
                this.flags |= 0x10;
                this.damageTaken = 98;
                this.minX = data[7];
                this.maxX = data[8];
                this.zoneType = 0;
                this.payload = 0;
                this.value = data[4];
                break;
            case 25:
                data[5] = data[7];
                if (this.frameData[8] >= 0) {
                    this.flags |= 0x10;
                }
                this.damageTaken = 99;
                break;
            case 26:
                this.flags |= 0x10;
                this.damageTaken = 100;
                this.health = frameTableC[GameCanvas.currentCharacter];
                this.actionTime = 40;
                this.actionTarget = -1;
                this.actionLength = 25;
                this.snapToRow();
                break;
            case 27:
                this.damageTaken = 99;
                this.payload = -1;
                this.zoneType = data[7];
                this.minX = 0;
                this.maxX = 0;
                this.targetId = data[8];
                if (data[5] == 0) {
                    this.maxX = this.id;
                }
                this.value = 0;
                break;
            case 28:
                this.damageTaken = 0;
                this.targetId = data[7];
                this.zoneType = data[8];
                data[5] = 0;
                this.value = 0;
                this.flags |= 0x80;
                this.flags |= 0x10;
                break;
            case 29:
                this.damageTaken = 102;
                this.maxDistance = 2;
                if (data[4] == 0) {
                    this.value = 4;
                    this.mode = 0;
                    break;
                } else {
                    this.value = 0;
                    this.mode = 1;
                    break;
                }
            case 31:
                this.damageTaken = 99;
                if (data[5] <= 2) {
                    this.flags |= 0x10;
                    this.hitStreak = this.y;
                    this.minX = data[7];
                    break;
                } else if (data[5] <= 5) {
                    this.flags |= 0x10;
                    this.stateTimer = data[7];
                    break;
                }
                break;
            case 34:
                this.damageTaken = 300;
                this.hitStreak = data[4];
                this.zoneType = data[7];
                this.payload = data[8];
                this.mode = data[9];
                this.minX = data[10];
                this.maxX = data[11];
                this.targetId = data[14];
                // The target must be looked up before the flag test below, which checks its type.
                // Ids of 0 or less leave target null.
                if (this.targetId > 0) {
                    this.target = GameCanvas.findActorById(this.targetId);
                }
                this.flags |= 0x80;
                if (data[5] == 15 || data[5] == 16 || this.target != null && this.target.type == 29) {
                    this.flags |= 0x10;
                    break;
                }
                break;
            case 35:
                this.damageTaken = 0;
                this.zoneType = data[11];
                this.targetId = data[12];
                this.delayTimer = data[13];
                this.mode = data[14];
                this.flags |= 0x80;
                this.minX = data[2];
                this.maxX = this.minX + data[9];
                break;
            case 36:
                this.zoneType = data[13];
                this.payload = data[14];
                this.flags |= 0x10;
                break;
            case 37:
                this.flags |= 0x10;
                this.zoneType = data[11];
                this.minX = data[12];
                // -1 means no value given: waiting modes 0 and 4 use 160, and 3 and 5 use 120.
                if ((this.zoneType == 0 || this.zoneType == 4) && this.minX == -1) {
                    this.minX = 160;
                }
                if ((this.zoneType == 3 || this.zoneType == 5) && this.minX == -1) {
                    this.minX = 120;
                    break;
                }
                break;
            case 38:
                this.flags |= 0x10;
                this.damageTaken = 100;
                this.flags2 = new int[6];
                if (data[4] == 1) {
                    this.mode = 1;
                    this.payload = -1;
                    for (int i = 0; i < 3; i++) {
                        this.flags2[i] = data[i + 10];
                    }
                    this.flags2[3] = 1;
                    this.targetId = data[9];
                    this.health = frameTableB[GameCanvas.currentCharacter];
                } else {
                    this.mode = 0;
                    this.health = frameTableA[GameCanvas.currentCharacter];
                }
                this.flags2[4] = 0;
                this.flags2[5] = 0;
                this.actionTime = 65;
                this.actionTarget = 9999;
                this.actionLength = 20;
                this.minX = this.x + data[7];
                this.maxX = this.x + data[7] + data[8];
                this.hitStreak = 0;
                this.zoneType = 100;
                this.snapToRow();
                break;
            case 39:
            case 41:
                this.damageTaken = 0;
                break;
            case 42:
                this.flags |= 0x10;
                this.damageTaken = 98;
                this.targetId = data[7];
                this.value = data[4];
                break;
            case 49:
                this.damageTaken = 99;
                this.value = 0;
                this.mode = data[4];
                if (this.mode == 1) {
                    this.flags |= 0x10;
                    this.value = 1;
                }
                this.zoneType = data[7];
                this.payload = 0;
                if (data[8] != 0) {
                    this.stateTimer = data[8];
                } else {
                    // With no explicit data[8], timer is built from two parts: bit 0 is set when
                    // the start state is 12 or more, and 2 is added when facing. For example,
                    // state 14 while facing gives 3.
                    this.stateTimer = data[5] < 12 ? 0 : 1;
                    this.stateTimer += this.facingLeft ? 2 : 0;
                }
                if (this.stateTimer == 2) {
                    this.flags |= 0x02;
                }
                break;
            case 50:
                this.maxDistance = 3;
                this.damageTaken = 102;
                this.health = damageTable[GameCanvas.currentCharacter];
                this.mode = data[7];
                this.minX = data[9] + this.x;
                this.maxX = data[9] + data[11] + this.x;
                this.actionTime = 65;
                this.actionTarget = 320;
                this.actionLength = 20;
                this.flags |= 0x10;
                if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] == 4) {
                    GameCanvas.autoScroll = true;
                    break;
                } else {
                    GameCanvas.autoScroll = false;
                    break;
                }
            case 52:
                this.damageTaken = 101;
                break;
            case 54:
                this.damageTaken = 100;
                break;
            case 56:
                this.damageTaken = 0;
                this.children = new Sprite2[1];
                this.flags |= 0x10;
                break;
            case 58:
                this.counters = new int[7];
                this.counters[5] = this.frameData[24] == 0 ? 200 : 100;
                this.children = new Sprite2[1];
                this.health = 500;
                break;
            case 60:
                this.counters = new int[9];
                this.children = new Sprite2[10];
                this.health = 1000;
                break;
            case 61:
                this.damageTaken = 0;
                this.zoneType = 0;
                this.targetId = data[7];
                break;
            default:
                break;
        }
        if (this.type != 36) {
            // data[5] is the initial state, and several cases above overwrite it first (types 7,
            // 15, 25 and 28), so those writes must stay before this call. Type 36 never gets a
            // state here and keeps -1.
            this.setState(data[5]);
        }
        if (this.type != 0 && this.type != 53) {
            if (this.type == 9) {
                int yOffset;
                int top;
                int bottom;
                int x1;
                if (this.state == 3) {
                    yOffset = -17;
                    top = -387;
                    bottom = 410;
                    x1 = 231;
                } else if (this.state == 2) {
                    yOffset = -19;
                    top = -433;
                    bottom = 457;
                    x1 = 256;
                } else {
                    yOffset = -19;
                    top = -221;
                    bottom = 245;
                    x1 = 146;
                }
                // Worked case for the default state: y0 = -19 + 146 = 127 and x0 = -221 + 245 =
                // 24, so the box spans x-221..x+24 and y-19..y+127.
                int y1 = x1;
                int y0 = yOffset + y1;
                int x0 = top + bottom;
                // The arrays are reused if they already exist, so repeated calls do not reallocate
                // them.
                if (this.bounds == null) {
                    this.bounds = new int[4];
                    this.hitBox = new int[4];
                    this.altBounds = new int[4];
                }
                // Mirrored objects flip the horizontal extent around x, and the 15-unit hitBox
                // strip moves from the left edge to the right edge. It always sits in the bottom
                // 15 rows.
                if ((this.flags & 1) != 0) {
                    this.bounds[0] = -x0 + this.x;
                    this.bounds[2] = -top + this.x;
                    this.hitBox[0] = this.bounds[2] - 15;
                    this.hitBox[2] = this.bounds[2];
                } else {
                    this.bounds[0] = top + this.x;
                    this.bounds[2] = x0 + this.x;
                    this.hitBox[0] = this.bounds[0];
                    this.hitBox[2] = this.bounds[0] + 15;
                }
                this.bounds[1] = yOffset + this.y;
                this.bounds[3] = y0 + this.y;
                this.hitBox[1] = this.bounds[3] - 15;
                this.hitBox[3] = this.bounds[3];
                this.altBounds[0] = this.bounds[0];
                this.altBounds[1] = this.bounds[1];
                this.altBounds[2] = this.bounds[2];
                this.altBounds[3] = this.bounds[3];
            } else if (this.type == 3 || this.type == 36 || this.type == 37 || this.type == 35) {
                this.bounds = new int[4];
                this.hitBox = new int[4];
                this.altBounds = new int[4];
                this.bounds[0] = data[7] + this.x;
                this.bounds[1] = data[8] + this.y;
                this.bounds[2] = this.bounds[0] + data[9];
                this.bounds[3] = this.bounds[1] + data[10];
                if (this.type == 36) {
                    this.hitBox[0] = this.x;
                    this.hitBox[1] = this.y;
                    this.hitBox[2] = this.hitBox[0] + data[11];
                    this.hitBox[3] = this.hitBox[1] + data[12];
                }
                // In mode 1, type 3 uses data[7] and data[8] as absolute coordinates, not offsets
                // from its position.
                if (this.type == 3 && this.mode == 1) {
                    this.bounds[0] = data[7];
                    this.bounds[1] = data[8];
                    this.bounds[2] = this.bounds[0] + data[9];
                    this.bounds[3] = this.bounds[1] + data[10];
                }
            } else if (this.type == 34) {
                this.bounds = new int[4];
                this.hitBox = new int[4];
                this.altBounds = new int[4];
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.bounds[0] + data[12];
                this.bounds[3] = this.bounds[1] + data[13];
            } else {
                this.computeBounds();
            }
        } else {
            // Player types get no box here. They drop onto the ground instead.
            this.settle();
        }
    }

    public final void settle() {
        // Probes downward one unit at a time through scanWalls, moving 24 units per miss. It needs
        // ground somewhere below, otherwise the loop does not end. speedY is put back to 0 so the
        // probe leaves no motion behind.
        while (true) {
            this.speedY = 1;
            this.scanWalls(true);
            this.speedY = 0;
            if (this.grounded) {
                break;
            }
            this.y += 24;
        }
    }

    /**
     * Unknown commands and parameters do nothing. Command 1 with parameter 1 clears 0x20, with 0
     * sets it, and with 2 sets 0x10. Command 0 adds the parameter to damageTaken.
     */
    final void applyCommand(int cmd, int param) {
        switch (cmd) {
            case 1:
                if (param == 1) {
                    this.flags &= ~0x20;
                } else if (param == 0) {
                    this.flags |= 0x20;
                } else if (param == 2) {
                    this.flags |= 0x10;
                }
                break;
            case 2:
                GameCanvas.removeActor(this);
                break;
            case 0:
                if (param != 0) {
                    this.damageTaken += param;
                }
                break;
        }
    }

    public final boolean render2() {
        boolean visible = this.isOnScreen();
        if (visible) {
            // On levels whose tile type is 4, flag 0x80 is left as it is. Elsewhere, types 34, 35
            // and 33 keep it set, which skips adjustPosition below.
            if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] != 4) {
                if (visible && this.type != 34 && this.type != 35 && this.type != 33) {
                    this.flags &= ~0x80;
                } else {
                    this.flags |= 0x80;
                }
            }
            if (this.type == 9) {
                // Draws the first, last, second and second-to-last frames of the sequence, so the
                // sequence needs at least two frames.
                int animIdx = this.sprite.getCellFlags(this.state, 0);
                int len = this.sprite.getSequenceLength(animIdx);
                this.sprite.drawSequenceFrame(graphics, animIdx, 0, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.sprite.drawSequenceFrame(graphics, animIdx, len - 1, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.sprite.drawSequenceFrame(graphics, animIdx, 1, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.sprite.drawSequenceFrame(graphics, animIdx, len - 2, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
            } else if (this.type != 29 || this.state == 5 || this.state == 6) {
                if ((this.flags & 0x80) == 0) {
                    this.adjustPosition(GameCanvas.cameraX, GameCanvas.cameraY);
                }
            }
            if ((this.type == 0 || this.type == 53) && ((this.state == 67 || this.state == 68 || this.state == 69 || this.state == 70 || this.state == 71) && !jumpQueued || this.state == 78)) {
                // The ±90 offset matches where event 43 places the player's target.
                GameCanvas.drawPowerGauge(graphics, this.x + (this.facingLeft ? -90 : 90) - GameCanvas.cameraX, this.y - GameCanvas.cameraY - 54, 15, scrollPos);
            } else if ((this.type == 0 || this.type == 53) && (this.state == 98 || this.state == 99)) {
                // The fill is stateTimer * 50 / zoneType, e.g. stateTimer 30 of 60 fills 25 of 50. The
                // player's target must exist and have nonzero zoneType.
                GameCanvas.drawGradientBar(graphics, GameCanvas.hero.x - GameCanvas.cameraX, GameCanvas.hero.y - 92 - GameCanvas.cameraY, 50, GameCanvas.hero.target.stateTimer * 50 / GameCanvas.hero.target.zoneType, 0);
            } else if ((this.type == 0 || this.type == 53) && this.state == 106) {
                GameCanvas.drawGradientBar(graphics, GameCanvas.hero.x - GameCanvas.cameraX, GameCanvas.hero.y - 20 - GameCanvas.cameraY, 50, GameCanvas.hero.stateTimer * 50 / GameCanvas.hero.zoneType, 0);
            } else if (this.type == 58) {
                this.sprite.drawCell(graphics, this.state, this.stateParam, this.x, this.y, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                if (this.children[0] != null) {
                    this.children[0].sprite.drawCell(graphics, this.children[0].state, this.children[0].stateParam, this.children[0].x, this.children[0].y, this.children[0].flags, GameCanvas.cameraX, GameCanvas.cameraY);
                    this.children[0].render();
                }
                this.updateEdgeDistance();
                if (this.depth2 < 45) {
                    if (this.facingLeft != (GameCanvas.hero.x < this.x) && this.lane == 11) {
                        GameCanvas.sprites[4].drawCell(graphics, this.facingLeft ? 28 : 30, GameCanvas.stateTimer % 4, this.x, this.y - 68, 0, GameCanvas.cameraX, GameCanvas.cameraY);
                    }
                    if (GameCanvas.hero.facingLeft != (GameCanvas.hero.x < this.x) && this.lane == 10) {
                        GameCanvas.sprites[4].drawCell(graphics, 32, GameCanvas.stateTimer % 4, this.x, this.y - 68, 0, GameCanvas.cameraX, GameCanvas.cameraY);
                    }
                    if (this.frameData[24] == 1 && this.facingLeft == (GameCanvas.hero.x < this.x) && this.lane == 11 && this.state != 25) {
                        GameCanvas.sprites[4].drawCell(graphics, 32, GameCanvas.stateTimer % 4, this.x, this.y - 68, 0, GameCanvas.cameraX, GameCanvas.cameraY);
                    }
                }
            }
        }
        // While paused3 is set, objects other than type 3 update only on frames where stateTimer
        // is a multiple of chargeLevel. For example, chargeLevel 3 updates one frame in three.
        // chargeLevel must not be 0.
        if (paused3 && this.type != 3) {
            if (GameCanvas.stateTimer % chargeLevel != 0) {
                return true;
            }
        }
        if (!GameCanvas.paused || this.sprite == GameCanvas.sprites[3]) {
            // A positive waitTicks skips render for that many frames. The frame on which it reaches
            // zero is still skipped, and it ends at -1, so updates resume on the next frame.
            if (waitTicks > 0) {
                waitTicks--;
                if (waitTicks == 0) {
                    waitTicks--;
                }
            } else {
                this.render();
            }
        }
        // && binds tighter than ||: type 48 is checked in every state, type 52 only in state 4.
        if (this.type == 48 || this.type == 52 && this.state == 4) {
            this.isAnimDone();
        }
        return true;
    }

    private void applyEvent(int eventId, int damage, int param2, Sprite2 source) {
        // While the player is in a flying state, a hit of kind 4 is treated as 18 and horizontal
        // speed stops.
        if (eventId == 4 && isFlyingType(GameCanvas.hero.state)) {
            eventId = 18;
            this.speedX = 0;
        }
        switch (eventId) {
            case 4:
                // If the player is in state 39 or 91, the hit is ignored entirely. The return also
                // skips the bounds refresh at the end.
                if (GameCanvas.hero.state != 39 && GameCanvas.hero.state != 91) {
                    // An object already in a hit state keeps that state but still takes damage.
                    // States 12 and 13 use the alternate reaction 37.
                    if (this.state != 36 && this.state != 38 && this.state != 37 && this.state != 77) {
                        if (this.state != 12 && this.state != 13) {
                            this.setState(36);
                        } else {
                            this.setState(37);
                        }
                        if ((source.type == 18 || source.type == 38 || source.type == 26) && this.state == 36) {
                            this.setState(38);
                        }
                    }
                    GameCanvas.playSound(12);
                    // Only a type-56 source passes its own damage through. Every other source
                    // deals a fixed 4. source must not be null for events 4 and 18.
                    if (source.type == 56) {
                        this.applyDamage(damage);
                    } else {
                        this.applyDamage(4);
                    }
                    break;
                }
                return;
            case 18:
                this.setState(24);
                GameCanvas.playSound(12);
                if (source.type == 56) {
                    this.applyDamage(damage);
                } else {
                    this.applyDamage(4);
                }
                break;
            case 20:
                this.applyDamage(4);
                this.setState(24);
                GameCanvas.playSound(12);
                break;
            case 21:
                this.applyDamage(damage);
                GameCanvas.startShake(10, false);
                GameCanvas.playSound(12);
                break;
            case 34:
                this.accelX = 0;
                this.speedY = 0;
                this.speedX = 0;
                // Pushes 5 units toward the facing side.
                this.x = this.facingLeft ? this.x + 5 : this.x - 5;
                GameCanvas.playSound(14);
                break;
            case 37:
                this.x = damage;
                this.y = 0;
                break;
            case 42:
                this.attached = null;
                this.applyDamage(damage);
                break;
            case 43:
                this.stateTimer = 30;
                GameCanvas.startShake(5, true);
                GameCanvas.hero.setState(78);
                GameCanvas.hero.settle();
                GameCanvas.hero.speedX = GameCanvas.hero.speedY = 0;
                scrollPos = 0;
                // Creates the target only if missing, then places it 50 above the player and 90 to
                // the side it faces, where render2 draws the icon.
                if (GameCanvas.hero.attached == null) {
                    GameCanvas.hero.setTarget(3, 4, 39, 302);
                }
                GameCanvas.hero.attached.y = GameCanvas.hero.y - 50;
                GameCanvas.hero.attached.x = GameCanvas.hero.x + (GameCanvas.hero.facingLeft ? -90 : 90);
                GameCanvas.hero.attached.facingLeft = false;
                break;
        }
        // Runs after every handled event, so a hit that changes state also gets a fresh collision
        // box.
        if (this.dirty) {
            this.computeBounds();
        }
    }

    private void setTarget(int kind, int animIndex, int state, int damage) {
        if (this.attached != null) {
            this.attached = null;
        }
        this.spawn(3, 4, state, 302);
        // spawned is cleared once taken, so the new sprite is reachable only through target.
        this.attached = Sprite2.lastSpawned;
        Sprite2.lastSpawned = null;
    }

    /**
     * The result is left in the static spawned field. The caller must take it before the next
     * spawn call overwrites it. Position and facing are copied from this object before
     * computeBounds, which depends on them.
     */
    public final void spawn(int spawnType, int animIndex, int state, int damage) {
        Sprite2.lastSpawned = new Sprite2();
        Sprite2.lastSpawned.id = -1;
        Sprite2.lastSpawned.distance = 0;
        Sprite2.lastSpawned.type = spawnType;
        Sprite2.lastSpawned.sprite = GameCanvas.getSprite(animIndex);
        Sprite2.lastSpawned.setState(state);
        Sprite2.lastSpawned.damageTaken = damage;
        Sprite2.lastSpawned.x = this.x;
        Sprite2.lastSpawned.y = this.y;
        Sprite2.lastSpawned.facingLeft = this.facingLeft;
        Sprite2.lastSpawned.computeBounds();
    }

    private void clearAttached() {
        // The target is reset before the reference is dropped.
        if (this.attached != null) {
            this.attached.reset();
            this.attached = null;
        }
    }

    private void resetCooldown() {
        this.health = 0;
        GameCanvas.statCounters[0]++;
    }

    private void updateTimer(int amount) {
        // Health is reduced only while positive and may go below zero, e.g. 3 - 5 = -2.
        if (this.health > 0) this.health -= amount;
        // Without a shield, type 58 switches the sprite at typeToSprite[57] to palette 1, and every
        // type releases its hold.
        if (!hasShield) {
            switch (this.type) {
                case 58:
                    GameCanvas.getSprite(typeToSprite[57]).currentPalette = 1;
                    break;
            }
            this.releaseHold();
        }
    }

    private void refreshState(boolean z) {
        this.resolveCollision(z, true);
    }

    /**
     * Pushes the player, or this sprite when pushable, out of overlap. Bounds are [left, top,
     * right, bottom], and both boxes are recomputed on exit.
     */
    private void resolveCollision(boolean pushable, boolean flag) {
        Sprite2 player = GameCanvas.hero;
        int myCenter = (bounds[0] + bounds[2]) >> 1;
        int playerCenter = (player.bounds[0] + player.bounds[2]) >> 1;
        // A zero-width box has no collision.
        if (bounds[0] != bounds[2]) {
            if (isFlyingType(player.state)) {
                int known = 0;
                for (int k = 0; k < sameTypes.length; k++) {
                    if (type == sameTypes[k]) {
                        known = 1;
                    }
                }
                // True when the player faces this sprite: facing left while to its right, or
                // facing right while at or left of it.
                if ((player.facingLeft ^ player.x > x) == false && known != 0
                        && overlapsHoriz(bounds, player.bounds)
                        && isBlockedAhead(0)) {
                    player.accelX = 0;
                    player.speedX = 0;
                    if (player.facingLeft) {
                        // Puts the player's left edge on this sprite's right edge.
                        player.x += bounds[2] - player.bounds[0];
                    } else {
                        player.x -= player.bounds[2] - bounds[0];
                    }
                }
            }
            if (overlaps(bounds, player.bounds)) {

                // A player moving into the sprite is stopped flush against the side it came from.
                if (playerCenter <= myCenter && player.speedX > 0) {
                    player.x -= player.bounds[2] - bounds[0];
                    player.accelX = 0;
                    player.speedX = 0;
                } else if (playerCenter >= myCenter && player.speedX < 0) {
                    player.x += bounds[2] - player.bounds[0];
                    player.accelX = 0;
                    player.speedX = 0;
                } else if (pushable) {
                    if (playerCenter <= myCenter) {
                        x += player.bounds[2] - bounds[0];
                    } else {
                        x -= bounds[2] - player.bounds[0];
                    }
                    accelX = 0;
                    speedX = 0;
                } else {
                    // A non-pushable sprite pushes the player one pixel past touching.
                    if (playerCenter <= myCenter) {
                        player.x = player.x
                                - ((player.bounds[2] - bounds[0]) + 1);
                    } else {
                        if (playerCenter < myCenter) {
                            player.computeBounds();
                            computeBounds();
                            return;
                        }
                        player.x = player.x
                                + (bounds[2] - player.bounds[0] + 1);
                    }
                    player.accelX = 0;
                    player.speedX = 0;
                }
            }
        }

        player.computeBounds();
        computeBounds();
    }

    /**
     * When both X positions are equal, the sprite faces left.
     */
    private void updateFacing() {
        facingLeft = GameCanvas.hero.x >= x;
    }

    private boolean isOnPlayer() {
        if (health <= 0)
            return false;
        // A zero-width hit box means the player has no active hit.
        if (GameCanvas.hero.hitBox[0] != GameCanvas.hero.hitBox[2]
                && overlaps(bounds, GameCanvas.hero.hitBox)) {
            return true;
        }
        return false;
    }

    /**
     * Probes one pixel past the side away from the player, at mid-height, where the sprite would
     * be pushed. Tiles are 24 pixels, and only values above 10 count as solid here. Division
     * truncates toward zero, so pixel -1 falls in column 0.
     */
    private boolean isBlockedAhead(int distance) {
        Sprite2 player = GameCanvas.hero;
        int checkX = player.x > x ? bounds[0] - distance - 1
                : bounds[2] + distance + 1;
        int tileX = checkX / 24;
        int tileY = ((bounds[1] + bounds[3]) / 2) / 24;
        boolean blocked = GameCanvas.getTile(tileX, tileY) > 10;
        // the edges of the clamp area count as walls
        if (clampX) {
            // Within 9 pixels of grabLeft or grabRight counts as blocked.
            if ((bounds[0] - distance - 1 <= grabLeft + 9
                    && player.x > x)
                    || (bounds[2] + distance + 1 >= grabRight - 9
                    && player.x <= x)) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Moves the position by one frame in 8-bit fixed point: speed is added before acceleration, so
     * a new acceleration first shows up next frame. Acceleration is cleared afterwards, so callers
     * must set it again every frame.
     */
    private void applyVelocity() {
        // keep the 8-bit fixed-point position in step with the integer position
        xFixed = xFixed + (x - (xFixed >> 8) << 8);
        yFixed = yFixed + (y - (yFixed >> 8) << 8);
        xFixed += speedX;
        yFixed += speedY;
        speedX += accelX;
        speedY += accelY;
        accelX = 0;
        accelY = 0;
        x = xFixed >> 8;
        y = yFixed >> 8;
    }

    /**
     * Sets vertical speed from the tile under the trailing edge, which is the right edge when
     * facing left. If that tile is 0, it checks one tile lower. Other tile values leave speedY
     * unchanged.
     */
    private void updateSlopeSpeed() {
        int tile = GameCanvas.getTile(facingLeft ? bounds[2] / 24 : bounds[0] / 24,
                        (bounds[3] + 1) / 24);
        if (tile == 0) {
            tile = GameCanvas.getTile(facingLeft ? bounds[2] / 24
                    : bounds[0] / 24, (bounds[3] + 24 + 1) / 24);
        }
        switch (tile) {
            case 0:
                // An empty tile only stops upward motion.
                if (speedY >= 0)
                    break;
                speedY = 0;
                break;

            case 20:
                speedY = 0;
                break;

            case 14:
            case 15:
            case 24:
            case 25:
                // Half slope. Example: speedX 512 gives 256. The arithmetic shift rounds down, so
                // -1 stays -1.
                speedY = speedX >> 1;
                break;

            case 16:
            case 17:
            case 26:
            case 27:
                // Unary minus applies before the shift.
                speedY = -speedX >> 1;
                break;

            case 12:
                speedY = speedX;
                break;

            case 13:
                speedY = -speedX;
                break;
        }
    }


    /**
     * If the tile just above the top is 10 or more, it scans down through the solid column
     * (stopping at row 1024) and puts the top on the last pixel of the lowest solid row. Example:
     * row 3 puts the top at 95.
     */
    private boolean overlapsHorizSnap(int unused, int offsetX, int offsetY) {
        if (GameCanvas.getTile(((bounds[0] + bounds[2]) >> 1) / 24,
                (bounds[1] - 1) / 24) >= 10) {
            int column = ((bounds[0] + bounds[2]) >> 1) / 24;
            int row = (bounds[1] - 1) / 24;
            while (true) {
                if (GameCanvas.getTile(column, row + 1) >= 10) {
                    if (row >= 1024) {
                        break;
                    }
                    row++;
                } else {
                    break;
                }
            }

            // The offset must be applied before computeBounds so the snap uses the shifted box.
            applyOffset(offsetX, offsetY);
            computeBounds();
            y = y - bounds[1] + (row * 24 + 24 - 1);
            // Rebuilding from y drops the sub-pixel fraction.
            yFixed = y << 8;
            accelY = 0;
            speedY = 0;
            return true;
        }
        return false;
    }


    /**
     * If the tile just below the bottom is 10 or more, it scans up to the topmost solid row and
     * puts the bottom one pixel above it. Example: row 5 puts the bottom at 119.
     */
    private boolean snapToFloor(int unused, int offsetX, int offsetY) {
        if (GameCanvas.getTile(((bounds[0] + bounds[2]) >> 1) / 24,
                (bounds[3] + 1) / 24) >= 10) {
            int column = ((bounds[0] + bounds[2]) >> 1) / 24;
            int row = (bounds[3] + 1) / 24;
            while (true) {
                if (GameCanvas.getTile(column, row - 1) >= 10) {
                    if (row < 0) {
                        break;
                    }
                    row--;
                } else {
                    break;
                }
            }

            applyOffset(offsetX, offsetY);
            computeBounds();
            y = y - bounds[3] + (row * 24 - 1);
            yFixed = y << 8;
            accelY = 0;
            speedY = 0;
            return true;
        }
        return false;
    }


    /**
     * Drops in 24-pixel steps until the tile under the feet is 10 or more, or y reaches 0x1900.
     */
    private void fallToGround() {
        for (; y < 0x1900; y += 24) {
            computeBounds();
            grounded = false;
            if (GameCanvas.getTile(((bounds[0] + bounds[2]) >> 1) / 24, (bounds[3] + 1) / 24) >= 10) {
                grounded = true;
            }
            if (grounded) {
                break;
            }
        }

        // Aligns the bottom to a multiple of 24. Example: a bottom of 100 becomes 96.
        y = y - bounds[3] + (bounds[3] + 1) / 24 * 24;
        speedY = 0;
        yFixed = y << 8;
    }


    public final void update() {
        int playerX = GameCanvas.hero.x;
        // Only types 0 and 53 keep updating while allowInput is set; every other sprite freezes,
        // including the cooldown2 clamp at the end.
        if (type != 0 && type != 53 && allowInput) {
            return;
        }
        // These types never take the one-frame skip below.
        if (type == 19 || type == 46 || type == 44 || type == 48) {
            active = false;
        }
        // A set active flag skips exactly one frame and is cleared here.
        if (active) {
            active = false;
            return;
        }
        // The slowed path divides by chargeLevel, which must be non-zero whenever paused3 is set.
        // Division truncates toward zero, so small speeds stop entirely. Example: speedX 300 with
        // chargeLevel 4 adds 75; speedX 3 adds 0.
        if (paused3) {
            xFixed = xFixed + (x - (xFixed >> 8) << 8);
            yFixed = yFixed + (y - (yFixed >> 8) << 8);
            xFixed += speedX / chargeLevel;
            yFixed += speedY / chargeLevel;
            speedX += accelX / chargeLevel;
            speedY += accelY / chargeLevel;
        } else {
            xFixed = xFixed + (x - (xFixed >> 8) << 8);
            yFixed = yFixed + (y - (yFixed >> 8) << 8);
            xFixed += speedX;
            yFixed += speedY;
            speedX += accelX;
            speedY += accelY;
        }
        accelX = 0;
        accelY = 0;
        x = xFixed >> 8;
        y = yFixed >> 8;
        // This local shadows the mode field within update.
        int mode = GameCanvas.levelKinds[GameCanvas.currentLevelIdx];
        if (mode == 4) {
            if (type == 50) {
                if (state == 22) {
                    x = GameCanvas.cameraX;
                    y = GameCanvas.cameraY + 120;
                }
                if (state == 21 || state == 19) {
                    x = GameCanvas.cameraX + 20;
                    y = GameCanvas.cameraY + 120;
                }
                if (state == 8) {
                    if (GameCanvas.hero.facingLeft
                            && GameCanvas.hero.x == GameCanvas.cameraX + 40) {
                        facingLeft = true;
                        x = GameCanvas.cameraX + 320 - 40;
                    } else {
                        facingLeft = false;
                        x = GameCanvas.cameraX + 40;
                    }
                }
            }
        } else if (type == 50 && state == 22) {
            x = facingLeft ? GameCanvas.cameraX + 320 : GameCanvas.cameraX;
            y = GameCanvas.cameraY + 120;
        }
        if (type == 50 && (state == 4 || state == 9)
                && y < GameCanvas.hero.y) {
            y += 6;
        }
        switch (type) {
            case 0:
            case 53:
                updatePlayer();
                break;

            case 3:
                checkTrigger();
                break;

            case 7:
                updateCapture();
                break;

            case 8:
                checkContact();
                break;

            case 9: {
                Sprite2 self = this;
                switch (self.state) {
                    case 2:
                    case 3:
                    case 4:
                        if ((GameCanvas.hero.state == 47
                                || GameCanvas.hero.state == 67
                                || GameCanvas.hero.state == 68
                                || GameCanvas.hero.state == 69
                                || GameCanvas.hero.state == 70 || GameCanvas.hero.state == 71)
                                && overlaps(GameCanvas.hero.bounds, self.hitBox)) {
                            if (jumpQueued) {
                                if (targetX3 == 0 && targetY3 == 0) {
                                    GameCanvas.hero.setState(19);
                                    // 2048 is 8 pixels per frame in the 8-bit fixed-point scale.
                                    GameCanvas.hero.speedX = self.facingLeft ? 2048
                                            : -2048;
                                } else {
                                    // Gives the speed that covers the distance in 14 frames.
                                    // Example: a 28-pixel gap gives 28*256/14 = 512, which is 2
                                    // pixels per frame.
                                    GameCanvas.hero.speedX = (targetX3 - GameCanvas.hero.x << 8) / 14;
                                    GameCanvas.hero.speedY = (targetY3 - GameCanvas.hero.y << 8) / 14;
                                    GameCanvas.hero.setState(48);
                                }
                            } else {
                                GameCanvas.hero.speedX = 0;
                                GameCanvas.hero.speedY = 0;
                                GameCanvas.hero.setState(106);
                                GameCanvas.hero.stateTimer = 0;
                                GameCanvas.hero.zoneType = 30;
                            }
                        }
                        break;
                }
            }
            break;

            case 12:
                updateAI2();
                break;

            case 15:
                updateSequence();
                break;

            case 16:
                handleCatchState();
                break;

            case 19:
            case 44:
            case 46:
            case 48:
                advanceState();
                break;

            case 22:
                updatePatrol();
                break;

            case 23:
                updateGate();
                break;

            case 25:
                tickBehavior();
                break;

            case 27:
                updateAttack();
                break;

            case 28:
                followTarget();
                break;

            case 34:
                applyAction();
                break;

            case 35:
                interact();
                break;

            case 31:
                updateMovement2();
                break;

            case 18:
            case 26:
            case 38:
            case 50: {
                Sprite2 self2 = this;
                self2.computeBounds();
                // Only a negative cooldown2 restarts the 25-frame count. The end of update resets
                // negative values to 0.
                if (self2.cooldown2 < 0
                        && GameCanvas.hero.state == 110) {
                    self2.cooldown2 = 25;
                }
                switch (self2.type) {
                    default:
                        break;

                    case 18:
                        if (self2.cooldown2 > 0) {
                            self2.cooldown2--;
                            Sprite2 other = self2;
                            int speed = speedTable[GameCanvas.currentCharacter];
                            other.updateMovement();
                            switch (other.state) {
                                case 0:
                                    other.speedX = 0;
                                    break;

                                case 8:
                                    other.speedX = 0;
                                    if (!other.isAnimDone()) {
                                        break;
                                    }
                                    other.prepareTurn();
                                    other.facingLeft = !other.facingLeft;
                                    other.speedX = 0;
                                    other.setState(0);
                                    if (other.health <= 0) {
                                        other.nextState = 12;
                                    }
                                    break;

                                default:
                                    other.speedX = 0;
                                    other.setState(0);
                                    break;
                            }

                            if (other.mode == 1 && other.state < 0) {
                                other.state = other.state;
                            }
                            if (other.attached != null) {
                                other.attached.x = other.x;
                            }
                            other.moveHorizontal(speed);
                            break;
                        }
                        self2.updateBehavior();
                        break;

                    case 26:
                        self2.updateState();
                        break;

                    case 38:
                        if (GameCanvas.currentLevelIdx == 3 && bossActive2) {
                            if (self2.health <= 230) {
                                self2.setState(0);
                                self2.active2 = false;
                                self2.spawn(34, 32, 8, 301);
                                lastSpawned.mode = bulletType;
                                lastSpawned.flags |= 0x10;
                                lastSpawned.x = GameCanvas.hero.x;
                                lastSpawned.y = self2.y;
                                lastSpawned.targetId = self2.id;
                                // The static spawned is cleared straight away, so later code
                                // cannot reach this sprite through it.
                                GameCanvas.addActor(lastSpawned);
                                lastSpawned = null;
                                self2.clearAttached();
                                break;
                            }
                            if (self2.cooldown2 > 0) {
                                self2.cooldown2--;
                                self2.updateSimple();
                                break;
                            }
                            self2.updateAI();
                        }
                        break;

                    case 50:
                        if (self2.cooldown2 > 0) {
                            self2.cooldown2--;
                            break;
                        }
                        self2.updateLogic();
                        break;
                }
            }
            break;

            case 29: {
                Sprite2 self3 = this;
                if (self3.state == 5) {
                    self3.advance();
                }
                break;
            }
            case 36:
                applyTrigger();
                break;

            case 37:
                updateCameraLock();
                break;

            case 41:
                setSoundFlag();
                break;

            case 42:
                revertToIdle();
                break;

            case 49:
                updateOrders();
                break;

            case 52:
                updateAction();
                break;

            case 54:
                reactToPlayer();
                break;

            case 55:
                handleJumpState();
                break;

            case 56:
                chooseNextState();
                break;

            case 57:
            {
                Sprite2 self4 = this;
                if (self4.isAnimDone()) {
                    GameCanvas.removeActor(self4);
                }
            }
            break;

            case 58:
                updateAi();
                break;

            case 61:
                checkOverlapHit();
                break;

            case 62:
                restoreVelocityOrRemove();
                break;
        }

        // Bounds are recomputed only when dirty is set; otherwise they keep the values from before
        // this frame's move.
        if (dirty) {
            computeBounds();
        }
        Sprite2 self5;
        int newFlags;
        // Bit 0 of flags mirrors facingLeft; -2 clears only that bit.
        if (facingLeft) {
            self5 = this;
            newFlags = self5.flags | 1;
        } else {
            self5 = this;
            newFlags = self5.flags & -2;
        }
        self5.flags = newFlags;
        // if this sprite moved the player, undo it when the player stands against a wall slope
        if (GameCanvas.hero.x != playerX && this != GameCanvas.hero) {
            // Refreshes the player's probe fields before slopeLeft and slopeRight are read.
            GameCanvas.hero.scanWalls(true);
            if (GameCanvas.hero.state == 1) {
                if ((GameCanvas.hero.facingLeft == false
                        && GameCanvas.hero.slopeLeft >= 18
                        && GameCanvas.hero.slopeLeft <= 23)
                        || (GameCanvas.hero.facingLeft
                        && GameCanvas.hero.slopeRight >= 18 && GameCanvas.hero.slopeRight <= 23)) {
                    GameCanvas.hero.x = playerX;
                }
            }
        }

        if (cooldown2 < 0) {
            cooldown2 = 0;
        }
    }


    private static boolean hasObstacle() {
        switch (GameCanvas.hero.state) {
            case 53:
            case 54:
            case 55:
            case 56:
            case 103:
            case 110:
                return true;
            default:
                return false;
        }
    }


    private static boolean isFlyingType(int type) {
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 34:
            case 35:
            case 44:
            case 46:
            case 66:
            case 90:
            case 100:
            case 101:
                return true;
            default:
                return false;
        }
    }


    private static boolean isHazardTile(int tile) {
        switch (tile) {
            case 15:
            case 16:
            case 17:
            case 26:
                return true;
            default:
                return false;
        }
    }


    private static boolean isClimbable(int tile) {
        switch (tile) {
            case 0:
            case 1:
            case 3:
            case 12:
                return true;
            default:
                return false;
        }
    }


    private static boolean isWalkable(int tile) {
        switch (tile) {
            case 61:
            case 62:
            case 107:
            case 108:
                return false;
            default:
                return true;
        }
    }

}

import javax.microedition.lcdui.Graphics;

// Game sprite/entity logic

public final class Sprite2 {
    public int xFixed;
    private int yFixed;
    /**
     * Bit 64 stops animate() from advancing the animation and is cleared by every state change. Bit
     * 256 is set on a sprite while another sprite's attach() holds it as target.
     */
    public int flags;
    /**
     * The state before the current one, except that leaving state 25 is never recorded here.
     */
    private int prevState = -1;
    private int nextState = -1;
    public int state = -1;
    public int animFrame;
    int animTick;
    private int stateTicks;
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
    private int laneTicks = -1;
    public boolean facingLeft;
    public int id;
    public int type;
    public int drawPriority;
    public int value;
    public int health;
    private int flashTimer;
    public int healthClass;
    private int stateTimer;
    public boolean skipNextUpdate;
    public int stunTimer;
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
    private static boolean slowMotion;
    private static int slowFactor;

    public static boolean invincible = false;
    private static int[] scratch = new int[4];

    public Sprite2 carried;
    public static Sprite2 current;
    /**
     * Holds the sprite made by the last spawn call until a caller claims it.
     */
    public static Sprite2 lastSpawned;
    private boolean canHit;
    boolean playerInRange;
    private boolean canStrike;
    private boolean aggressive;
    int edgeDistance;
    private int minGap;
    private int maxGap;
    private int reach;
    private static int blockLimit = 1;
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
    private static int aimX;
    private static int aimY;
    private static boolean returning = false;
    public static boolean bossTriggered = false;
    private static int bulletType = -1;
    private static int idleLimit = 20;
    public static int lastCode;
    private static int comboStep;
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
    private int centerY;
    private int tileAtHead;
    private int tileBelowHead;
    private int tileAboveFeet;
    private int tileBelow;
    private int tileUnderFeet;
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
    public static byte upgradeCounter = 0;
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
    private static int launchX;
    private static int launchY;
    public static boolean clampX;
    public static int grabLeft;
    public static int grabRight;
    public static int effectTimer;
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
    static boolean bloodHidden = false;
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
    public static final int[][] type18Health = {
        {
            50, 100, 100
        }, {
            500, 500, 500
        }
    };
    public static final int[] type38Health = {
        1000, 1000, 1000
    };
    public static final int[] type38Mode1Health = {
        1400, 1400, 1400
    };
    private static int[] type26Health = {
        120, 120, 120
    };
    public static final int[] damageTable = {
        1000, 1200, 1400
    };
    private static int[] heroDamage = {
        60, 60, 60
    };
    public static final int[] type60Health = {
        1000, 1000, 1000
    };
    static Sprite2 attacker = null;
    private static int spawnCounter;
    private static boolean shieldActive;
    private static int gaugeValue;
    private static int grabState;
    private static boolean spawnedFlag;
    private static boolean portalTouched;
    private static byte attackStep;
    private static int lastSwitchTick;
    /**
     * Counts gameplay frames; GameCanvas advances it once per frame.
     */
    static int gameplayFrames;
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
            animFrame = 0;
            animTick = 0;
            stateTicks = 0;
            flags &= -65;
            dirty = true;
            animEnded = false;
        }
    }

    private boolean isAnimDone() {
        if (animEnded) {
            // Holds the last cell once the cycle has wrapped, because animate() has already reset
            // animFrame to 0.
            animFrame = sprite.getCellLength(state) - 1;
        }
        return animEnded;
    }

    final void drawSprite(int offsetX, int offsetY) {
        if (sprite == null) {
            return;
        }
        int drawX = x;
        int drawY = y;
        // Cell drawing takes priority over frame drawing, which takes priority over sequence
        // drawing. A negative state draws only by animFrame.
        if (animTick >= 0 && state >= 0) {
            sprite.drawCell(graphics, state, animFrame, drawX, drawY, flags, offsetX, offsetY);
            return;
        }
        if (state >= 0) {
            sprite.drawFrame(graphics, state, drawX, drawY, flags);
            return;
        }
        if (animFrame >= 0) {
            sprite.drawSequence(graphics, animFrame, drawX, drawY, flags, offsetX, offsetY);
        }
    }

    /*
     *  Frame Update.
     */
    final void animate() {
        int frames;
        // A cell attribute of 0 holds the current cell forever. A negative animTick or bit 64 also
        // freezes the animation.
        if ((flags & 64) != 0 || sprite == null || animTick < 0
                || (frames = sprite.getCellDuration(state, animFrame)) == 0) {
            return;
        }
        animTick++;
        stateTicks++;
        // With frames = 3, animTick reaches 1 and 2 and returns, then at 3 the cell advances. Each
        // cell therefore lasts 3 calls. stateTicks keeps counting across cells.
        if (frames > animTick) {
            return;
        }
        animTick = 0;
        animFrame++;
        if (animFrame >= sprite.getCellLength(state)) {
            animFrame = 0;
            waitTicks = 0;
            // Marks one full cycle. isAnimDone() then pins the last cell.
            animEnded = true;
        }
    }

    public final boolean canAttackPlayer() {
        // Only types 18 and 38 can attack, and only when within distance 100 of the player in one
        // of the listed states.
        if (playerInRange && health > 0) {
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

    private void setStateAligned(int newState, int mask) {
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
            y += centerY - mid;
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
     * Non-player sprites get state -1 through setStateAligned(). Mask 32 recomputes bounds for the
     * new state, then centres them vertically on centerY before the 12-pixel drop.
     */
    private void startFall(int speed) {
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
        setStateAligned(anim, 32);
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
        if (comboStep >= 0 && !self.isWallAhead()) {
            // comboStep is the combo position. It wraps to 0 on reaching half - 1 and does not
            // clear attached on that last step.
            int half = (keys.length + 1) / 2;
            for (int k = comboStep; k < half - 1; k++) {
                if (self.state == keys[k] && GameCanvas.isKeyPressed(keys[k + half])) {
                    self.nextState = keys[k + 1];
                    if (++comboStep >= half - 1) {
                        comboStep = 0;
                        break;
                    }
                    self.attached = null;
                    result = true;
                    break;
                }
            }
        } else {
            // A negative comboStep or a wall ahead cancels any pending step.
            if (self.edgeDistance >= 330 && self.isWallAhead()) {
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



    private boolean findClimbColumn() {
        int col = x / 24;
        int row = (bounds[1] - 12) / 24;
        int colLeft = col - 1;
        int colRight = col + 1;
        // The sprite's own column is tried first, then the one it faces.
        if (canClimbAt(col, row)) {
            return true;
        }
        if (facingLeft && canClimbAt(colLeft, row)) {
            return true;
        }
        if (!facingLeft && canClimbAt(colRight, row)) {
            return true;
        }
        return false;
    }

    private boolean canClimbAt(int col, int row) {
        // A held direction only allows columns on that side of the sprite
        if ((GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2) || isInputSet(2))
                && x / 24 < col) {
            return false;
        }
        if ((GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8) || isInputSet(8))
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
        if (exitFlag && isAirState(GameCanvas.hero.state) && wallLeft == 9 && wallRight == 9) {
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
            if (GameCanvas.isKeyDown(4112)) {
                facingLeft = true;
                // Thresholds of 12 block horizontal movement and thresholds of 9 allow it.
                // Otherwise the sprite drops out through startFall(0). facingLeft changes even when
                // speedX stays 0.
                if (ceilingLeft >= 12 || tileLowLeft >= 12 || wallLeft >= 12) {
                    speedX = 0;
                } else if (tileAtHead >= 9 || tileBelow >= 9 || wallLeft >= 9) {
                    speedX = -2560;
                } else {
                    turn = true;
                }
            } else if (GameCanvas.isKeyDown(8256)) {
                facingLeft = false;
                if (ceilingRight >= 12 || tileLowRight >= 12 || wallRight >= 12) {
                    speedX = 0;
                } else if ((tileAtHead >= 9 || tileBelow >= 9 || wallRight >= 9) && tileBelow < 12) {
                    speedX = 2560;
                } else {
                    turn = true;
                }
            }
            if (GameCanvas.isKeyDown(16388)) {
                // tileAtHead 21 switches to state 86 and aligns y to the top of the tile row
                // holding the top edge.
                if (tileAtHead == 21) {
                    setState(86);
                    y = bounds[1] / 24 * 24;
                    return;
                }
                if (tileAtHead == 9) {
                    speedY = -2560;
                } else if (tileAtHead < 12) {
                }
            } else if (GameCanvas.isKeyDown(33024)) {
                if (tileBelow >= 12) {
                    turn = true;
                    speedY = 0;
                } else if (tileAtHead < 9) {
                    turn = true;
                } else {
                    speedY = 2560;
                }
            }
            if (turn) {
                startFall(0);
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
    private int sampleTiles() {
        int depth;
        int bottomEdge;
        while(true) {
            prevTile = tileBelow;
            int onSlope = 0;
            if(this == GameCanvas.hero) {
                // Only the player on slope tiles 12..17 or 28..33 gets the resample loop below.
                if((tileBelow >= 12 && tileBelow <= 17) || (tileBelow >= 28 && tileBelow <= 33)) {
                    onSlope = 1;
                }
            }

            computeBounds();

            depth = 0;
            if((type == 0 || type == 53) && isAirState(state)) {
                if(speedY <= 0 && (GameCanvas.getTile(x / 24, bounds[1] / 24) >= 12 || GameCanvas.getTile(x / 24, (bounds[1] - 12) / 24) >= 12)) {
                    int headOffset = y - bounds[1];
                    while(GameCanvas.getTile(x / 24, (y - headOffset) / 24) < 12) {
                        y--;
                    }
                    // Positions are kept with 8 fraction bits, so the fixed copy is resynced after
                    // every pixel move.
                    yFixed = y << 8;
                    depth = 99;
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
            tileAtHead = GameCanvas.getTile(col, topEdge / 24);
            tileBelowHead = GameCanvas.getTile(col, topEdge / 24 + 1);
            tileBelow = GameCanvas.getTile(col, bottomEdge / 24);
            tileAboveFeet = GameCanvas.getTile(col, bottomEdge / 24 - 1);
            tileUnderFeet = GameCanvas.getTile(col, bottomEdge / 24 + 1);
            tileBelowLeft = GameCanvas.getTile(col - 1, bottomEdge / 24);
            tileBelowRight = GameCanvas.getTile(col + 1, bottomEdge / 24);
            wallLeft = GameCanvas.getTile(bounds[0] / 24, ((bounds[1] + bounds[3]) / 2) / 24);
            wallRight = GameCanvas.getTile(bounds[2] / 24, ((bounds[1] + bounds[3]) / 2) / 24);
            ceilingLeft = GameCanvas.getTile(bounds[0] / 24, bounds[1] / 24);
            ceilingRight = GameCanvas.getTile(bounds[2] / 24, bounds[1] / 24);
            tileLowLeft = GameCanvas.getTile(bounds[0] / 24, bounds[3] / 24);
            tileLowRight = GameCanvas.getTile(bounds[2] / 24, bounds[3] / 24);

            // the player leaving a slope tile is snapped to the row and sampled again
            if(this == GameCanvas.hero && onSlope != 0 && tileBelow != prevTile) {
                snapToRow();
                continue;
            }
            break;
        }

        if(tileBelow >= 10) {
            // k is how many pixels the feet sit into the tile row. When the row above is floor
            // too, that row becomes the floor and k grows by one tile.
            depth = bottomEdge % 24;
            // With both head tiles solid, the sprite is not lifted out of the floor in scanWalls.
            if(tileAtHead >= 12 && tileBelowHead >= 12) {
                aimed = false;
            } else if(tileAboveFeet >= 10) {
                depth += 24;
                tileUnderFeet = tileBelow;
                tileBelow = tileAboveFeet;
                blocked = false;
            }

            grounded = true;
            // half runs 0..11 across a tile, so tiles 14..17 and 24..27 rise 12 pixels per tile.
            // At x % 24 == 10, tile 14 takes 5 off k.
            int half = (x % 24) >> 1;

            if((tileBelow >= 14 && tileBelow <= 17) || (tileBelow >= 24 && tileBelow <= 27)) {
                if(tileBelow == 14 || tileBelow == 24) {
                    depth -= half;
                } else if(tileBelow == 15 || tileBelow == 25) {
                    depth -= half + 12;
                } else if(tileBelow == 16 || tileBelow == 26) {
                    depth -= (12 - half) + 12;
                } else if(tileBelow == 17 || tileBelow == 27) {
                    depth -= 12 - half;
                }
            } else if(tileBelow == 12) {
                depth -= x % 24;
            } else if(tileBelow == 13) {
                depth -= 24 - x % 24;
            } else if(tileBelow >= 28 && tileBelow <= 33) {
                // step runs 0..7, so tiles 28..33 rise 8 pixels per tile over three tiles. At x
                // % 24 == 21, tile 29 takes 15 off k.
                int step = (x % 24) / 3;
                if(tileBelow == 28) {
                    depth -= step;
                }
                if(tileBelow == 29) {
                    depth -= step + 8;
                } else if(tileBelow == 30) {
                    depth -= step + 16;
                } else if(tileBelow == 31) {
                    depth -= 24 - step;
                } else if(tileBelow == 32) {
                    depth -= 16 - step;
                } else if(tileBelow == 33) {
                    depth -= 8 - step;
                }
            } else {
                // On flat floor, k is returned without clearing blocked or setting aimed.
                return depth;
            }

            blocked = false;
            aimed = true;
        }

        return depth;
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

    private void scanWalls(boolean adjust) {
        blocked = true;
        int dist = sampleTiles();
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

        if(adjust) {
            if(aimed) {
                if(tileBelow >= 10) {
                    y -= dist;
                } else if(tileAtHead >= 12 && tileAtHead != 23) {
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

        int aboveLeft = GameCanvas.getTile(left / 24, top / 24 - 1);
        int aboveRight = GameCanvas.getTile(right / 24, top / 24 - 1);
        // Keeps the highest tile id per side. stepLeft and stepRight count rows from the first
        // wall row, or from the row above the box when that is also a wall, down to bottom. The
        // scan stops at the first wall found on either side.
        for(int r = top / 24; r <= bottom / 24; r++) {
            int cl;
            if((cl = GameCanvas.getTile(left / 24, r)) > slopeLeft) {
                slopeLeft = cl;
                if((slopeLeft >= 18 && slopeLeft <= 23) || slopeLeft == 8) {
                    if(aboveLeft >= 18 && aboveLeft <= 23) {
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
                    if(aboveRight >= 18 && aboveRight <= 23) {
                        stepRight = (bottom / 24 - (top / 24 - 1)) + 1;
                    } else {
                        stepRight = (bottom / 24 - r) + 1;
                    }
                    hitRightWall = true;
                }
            }
            if(hitLeftWall || hitRightWall) break;
        }

        if(adjust && blocked) {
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
                    sampleTiles();
                } else {
                    x -= right % 24;
                    sampleTiles();
                }
            } else {
                if(hitRightWall) {
                    x -= right % 24;
                    sampleTiles();
                } else {
                    x += 24 - ((left + 24) % 24) - 1;
                    sampleTiles();
                }
            }
        }

        computeBounds();
        // centerY holds the vertical midpoint of the box.
        centerX = (bounds[0] + bounds[2]) >> 1;
        centerY = (bounds[1] + bounds[3]) >> 1;
    }

    private boolean canRetreat() {
        if(isSlopeTile(tileBelow)) return false;
        // Returns true when not on a slope, standing on a tile over 18, and the neighbour column
        // on the facing side has no floor under the feet and no wall.
        if(tileBelow > 18 && (facingLeft && tileBelowLeft < 12 && !hitLeftWall || !facingLeft && tileBelowRight < 12 && !hitRightWall)) {
            return true;
        }
        return false;
    }

    private static boolean isSlopeTile(int tile) {
        if((tile >= 14 && tile <= 17) || (tile >= 24 && tile <= 27) || (tile >= 12 && tile <= 13) || (tile >= 28 && tile <= 33)) {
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

    private boolean isWallColumn(boolean left, int output) {
        int col;
        if(left) {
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
        int oldState = state;
        int oldPrevState = prevState;
        // Puts the feet on the last pixel of the row above the floor row. When the row under the
        // feet is empty but the next one is solid, it drops one more row.
        y = ((bounds[3] + 1) / 24) * 24;
        y--;

        if(tileBelow < 12 && tileUnderFeet >= 12) {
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
        if(oldState == 25 && oldPrevState == 45) {
            applyEvent(21, GameCanvas.maxHealth, 0, this);
        } else {
            if(rows < 6) return;
            if(rows >= 11) {
                applyEvent(21, GameCanvas.maxHealth, 0, this);
            } else {
                // Damage grows linearly from a sixth of GameCanvas.maxHealth at six rows toward seven
                // tenths at ten rows. With eventScale 60, six rows give 10 and ten rows give 10 +
                // 32 = 42.
                int damage = GameCanvas.maxHealth / 6;
                damage += (((GameCanvas.maxHealth * 7) / 10 - damage) * (rows - 6)) / 4;
                applyEvent(21, damage, 0, this);
            }
        }
    }

    private boolean checkFallDamage() {
        boolean hurt = false;
        int rows;
        // Uses the same fall-damage scale as setGrounded and returns true only when the fall was
        // six rows or more.
        if((rows = (y - lastStableY) / 24) >= 6) {
            hurt = true;
            if(rows >= 11) {
                applyEvent(21, GameCanvas.maxHealth, 0, this);
            } else {
                int damage = GameCanvas.maxHealth / 6;
                damage += (((GameCanvas.maxHealth * 7) / 10 - damage) * (rows - 6)) / 4;
                applyEvent(21, damage, 0, this);
            }
        }
        return hurt;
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

    private boolean takeHit(int dmg) {
        // Returns false when there is no obstacle, when health is gone with no stunTimer, or when
        // the player's hit box has zero width or misses this sprite.
        if(!isHeroAttacking() || (health <= 0 && stunTimer <= 0)) return false;
        if(GameCanvas.hero.hitBox[0] == GameCanvas.hero.hitBox[2] || !overlaps(bounds, GameCanvas.hero.hitBox)) return false;
        int oldHealth = health;
        if(health > 0) health -= dmg;
        if(stunTimer > 0) {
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
                setState(14); animFrame = 0; animTick = 0;
            } else if(state == 20) {
                setState(8);
            } else if(state == 8) {
                if(cooldown > 0 || mode != 1) {
                    animFrame = 0; animTick = 0; stateTicks = 0;
                } else if(GameCanvas.randomRange(0, 4) == 0 && healthClass != 0) {
                    // Adding dmg back cancels the hit, so only hits that still lower health reach
                    // the block at the end.
                    health += dmg; setState(19); payload++;
                    GameCanvas.hero.setState(58); GameCanvas.playSound(14);
                } else setState(8);
            } else if((state == 3 || state == 4) && animFrame < 6) {
                health += dmg;
            } else if(mode == 1 && GameCanvas.hero.facingLeft == facingLeft && (state != 3 && state != 4 || animFrame < 6) && GameCanvas.randomRange(0, 4) == 0 && healthClass != 0) {
                health += dmg; setState(19); payload++;
                GameCanvas.hero.setState(58); GameCanvas.playSound(14);
            } else {
                if(state == 3 || state == 4) cooldown = 36;
                setState(8);
            }
        } else if(type == 38) {
            if(state == 9) {
                health += dmg; GameCanvas.hero.setState(73); setState(14); effectTimer = 20;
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
        if(oldHealth > health) {
            attached = null;
            if(type == 18 && payload > blockLimit) payload = 0;
            if(health <= 0) {
                health -= dmg;
                GameCanvas.incrementStat(0);
                return true;
            }
        }
        return true;
    }

    public static void resetStatics() {
        slowMotion = false;
        slowFactor = 1;
        current = null;
        lastSpawned = null;
        spawnCounter = 0;
        // Also drops GameCanvas.hero, and slowFactor restarts at 1, not 0.
        GameCanvas.hero = null;
        effectTimer = 0;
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
                this.drawPriority = 101;
                GameCanvas.maxHealth = 80;
                this.health = GameCanvas.maxHealth;
                this.flashTimer = 0;
                this.snapToRow();
                break;
            case 3:
                this.drawPriority = 302;
                this.minX = data[7];
                this.hitStreak = data[8];
                this.targetId = data[11];
                this.mode = data[12];
                if (this.mode == 1) {
                    this.flags |= 0x10;
                }
                break;
            case 7:
                this.drawPriority = 2;
                this.mode = upgradeCounter;
                upgradeCounter++;
                // Each type-7 object takes the next upgradeCounter value as its mode, so creation
                // order picks which upgradeMask bit is tested. A set bit starts the object in state
                // 0, a clear bit in state 2.
                data[5] = (short) ((GameCanvas.upgradeMask & 1 << this.mode) != 0 ? 0 : 2);
                break;
            case 8:
                this.minX = data[7];
                this.maxX = data[8];
                this.zoneType = data[9];
                this.payload = data[4];
                this.drawPriority = 1;
                if (data[5] == 0 || data[5] == 1) {
                    this.drawPriority = 100;
                }
                this.targetId = data[10];
                break;
            case 9:
                this.hitStreak = data[4];
                break;
            case 12:
                this.maxDistance = 3;
                this.flags |= 0x10;
                this.drawPriority = 99;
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
                this.drawPriority = 0;
                this.minX = data[4];
                this.hitStreak = data[5];
                this.zoneType = data[7];
                this.payload = data[8];
                this.maxX = data[9];
                this.delayTimer = data[10];
                if (this.type == 15) {
                    if (data[5] == 0 || data[5] == 1 || data[5] == 3 || data[5] == 2 || data[5] == 5) {
                        this.drawPriority = 1;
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
                this.drawPriority = 1;
                break;
            case 18:
                this.drawPriority = 100;
                this.healthClass = data[12];
                this.health = type18Health[this.healthClass][GameCanvas.currentCharacter];
                // Values of 16 or more carry an extra marker: minX becomes 1 and 16 is removed, so
                // the mode test below sees only the remainder, e.g. 17 becomes 1.
                if (data[4] >= 16) {
                    this.minX = 1;
                    data[4] -= 16;
                }
                this.mode = data[4] == 1 || data[5] >= 0 ? 1 : 0;
                this.payload = 0;
                this.minGap = 50;
                this.maxGap = -1;
                this.reach = 150;
                this.snapToRow();
                break;
            case 19:
            case 44:
            case 46:
            case 48:
                this.drawPriority = 102;
                this.zoneType = data[7];
                this.targetId = data[8];
                this.mode = data[4];
                break;
            case 22:
                this.flags |= 0x10;
                this.drawPriority = 99;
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
                this.drawPriority = 98;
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
                this.drawPriority = 99;
                break;
            case 26:
                this.flags |= 0x10;
                this.drawPriority = 100;
                this.health = type26Health[GameCanvas.currentCharacter];
                this.minGap = 40;
                this.maxGap = -1;
                this.reach = 25;
                this.snapToRow();
                break;
            case 27:
                this.drawPriority = 99;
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
                this.drawPriority = 0;
                this.targetId = data[7];
                this.zoneType = data[8];
                data[5] = 0;
                this.value = 0;
                this.flags |= 0x80;
                this.flags |= 0x10;
                break;
            case 29:
                this.drawPriority = 102;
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
                this.drawPriority = 99;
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
                this.drawPriority = 300;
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
                this.drawPriority = 0;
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
                this.drawPriority = 100;
                this.flags2 = new int[6];
                if (data[4] == 1) {
                    this.mode = 1;
                    this.payload = -1;
                    for (int i = 0; i < 3; i++) {
                        this.flags2[i] = data[i + 10];
                    }
                    this.flags2[3] = 1;
                    this.targetId = data[9];
                    this.health = type38Mode1Health[GameCanvas.currentCharacter];
                } else {
                    this.mode = 0;
                    this.health = type38Health[GameCanvas.currentCharacter];
                }
                this.flags2[4] = 0;
                this.flags2[5] = 0;
                this.minGap = 65;
                this.maxGap = 9999;
                this.reach = 20;
                this.minX = this.x + data[7];
                this.maxX = this.x + data[7] + data[8];
                this.hitStreak = 0;
                this.zoneType = 100;
                this.snapToRow();
                break;
            case 39:
            case 41:
                this.drawPriority = 0;
                break;
            case 42:
                this.flags |= 0x10;
                this.drawPriority = 98;
                this.targetId = data[7];
                this.value = data[4];
                break;
            case 49:
                this.drawPriority = 99;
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
                this.drawPriority = 102;
                this.health = damageTable[GameCanvas.currentCharacter];
                this.mode = data[7];
                this.minX = data[9] + this.x;
                this.maxX = data[9] + data[11] + this.x;
                this.minGap = 65;
                this.maxGap = 320;
                this.reach = 20;
                this.flags |= 0x10;
                if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] == 4) {
                    GameCanvas.autoScroll = true;
                    break;
                } else {
                    GameCanvas.autoScroll = false;
                    break;
                }
            case 52:
                this.drawPriority = 101;
                break;
            case 54:
                this.drawPriority = 100;
                break;
            case 56:
                this.drawPriority = 0;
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
                this.drawPriority = 0;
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
     * sets it, and with 2 sets 0x10. Command 0 adds the parameter to drawPriority.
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
                    this.drawPriority += param;
                }
                break;
        }
    }

    public final boolean draw() {
        boolean visible = this.isOnScreen();
        if (visible) {
            // On levels whose tile type is 4, flag 0x80 is left as it is. Elsewhere, types 34, 35
            // and 33 keep it set, which skips drawSprite below.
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
                int animIdx = this.sprite.getCellSequence(this.state, 0);
                int len = this.sprite.getSequenceLength(animIdx);
                this.sprite.drawSequenceEntry(graphics, animIdx, 0, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.sprite.drawSequenceEntry(graphics, animIdx, len - 1, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.sprite.drawSequenceEntry(graphics, animIdx, 1, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.sprite.drawSequenceEntry(graphics, animIdx, len - 2, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
            } else if (this.type != 29 || this.state == 5 || this.state == 6) {
                if ((this.flags & 0x80) == 0) {
                    this.drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
                }
            }
            if ((this.type == 0 || this.type == 53) && ((this.state == 67 || this.state == 68 || this.state == 69 || this.state == 70 || this.state == 71) && !jumpQueued || this.state == 78)) {
                // The ±90 offset matches where event 43 places the player's target.
                GameCanvas.drawPowerGauge(graphics, this.x + (this.facingLeft ? -90 : 90) - GameCanvas.cameraX, this.y - GameCanvas.cameraY - 54, 15, gaugeValue);
            } else if ((this.type == 0 || this.type == 53) && (this.state == 98 || this.state == 99)) {
                // The fill is stateTimer * 50 / zoneType, e.g. stateTimer 30 of 60 fills 25 of 50. The
                // player's target must exist and have nonzero zoneType.
                GameCanvas.drawGradientBar(graphics, GameCanvas.hero.x - GameCanvas.cameraX, GameCanvas.hero.y - 92 - GameCanvas.cameraY, 50, GameCanvas.hero.target.stateTimer * 50 / GameCanvas.hero.target.zoneType, 0);
            } else if ((this.type == 0 || this.type == 53) && this.state == 106) {
                GameCanvas.drawGradientBar(graphics, GameCanvas.hero.x - GameCanvas.cameraX, GameCanvas.hero.y - 20 - GameCanvas.cameraY, 50, GameCanvas.hero.stateTimer * 50 / GameCanvas.hero.zoneType, 0);
            } else if (this.type == 58) {
                this.sprite.drawCell(graphics, this.state, this.animFrame, this.x, this.y, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                if (this.children[0] != null) {
                    this.children[0].sprite.drawCell(graphics, this.children[0].state, this.children[0].animFrame, this.children[0].x, this.children[0].y, this.children[0].flags, GameCanvas.cameraX, GameCanvas.cameraY);
                    this.children[0].animate();
                }
                this.updateEdgeDistance();
                if (this.edgeDistance < 45) {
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
        // While slowMotion is set, objects other than type 3 update only on frames where stateTimer
        // is a multiple of slowFactor. For example, slowFactor 3 updates one frame in three.
        // slowFactor must not be 0.
        if (slowMotion && this.type != 3) {
            if (GameCanvas.stateTimer % slowFactor != 0) {
                return true;
            }
        }
        if (!GameCanvas.paused || this.sprite == GameCanvas.sprites[3]) {
            // A positive waitTicks skips animate for that many frames. The frame on which it reaches
            // zero is still skipped, and it ends at -1, so updates resume on the next frame.
            if (waitTicks > 0) {
                waitTicks--;
                if (waitTicks == 0) {
                    waitTicks--;
                }
            } else {
                this.animate();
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
        if (eventId == 4 && isAirState(GameCanvas.hero.state)) {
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
                gaugeValue = 0;
                // Creates the target only if missing, then places it 50 above the player and 90 to
                // the side it faces, where draw draws the icon.
                if (GameCanvas.hero.attached == null) {
                    GameCanvas.hero.createAttached(3, 4, 39, 302);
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

    private void createAttached(int kind, int animIndex, int state, int damage) {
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
    public final void spawn(int spawnType, int animIndex, int state, int priority) {
        Sprite2.lastSpawned = new Sprite2();
        Sprite2.lastSpawned.id = -1;
        Sprite2.lastSpawned.distance = 0;
        Sprite2.lastSpawned.type = spawnType;
        Sprite2.lastSpawned.sprite = GameCanvas.getSprite(animIndex);
        Sprite2.lastSpawned.setState(state);
        Sprite2.lastSpawned.drawPriority = priority;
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

    private void kill() {
        this.health = 0;
        GameCanvas.statCounters[0]++;
    }

    private void hurt(int amount) {
        // Health is reduced only while positive and may go below zero, e.g. 3 - 5 = -2.
        if (this.health > 0) this.health -= amount;
        // Unless bloodHidden is set, type 58 switches the sprite at typeToSprite[57] to palette 1, and every
        // type releases its hold.
        if (!bloodHidden) {
            switch (this.type) {
                case 58:
                    GameCanvas.getSprite(typeToSprite[57]).currentPalette = 1;
                    break;
            }
            this.releaseHold();
        }
    }

    private void pushApart(boolean pushable) {
        this.resolveCollision(pushable, true);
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
            if (isAirState(player.state)) {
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
    private boolean snapToCeiling(int unused, int offsetX, int offsetY) {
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
            setLane(offsetX, offsetY);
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

            setLane(offsetX, offsetY);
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
        // including the stunTimer clamp at the end.
        if (type != 0 && type != 53 && allowInput) {
            return;
        }
        // These types never take the one-frame skip below.
        if (type == 19 || type == 46 || type == 44 || type == 48) {
            skipNextUpdate = false;
        }
        // A set skipNextUpdate flag skips exactly one frame and is cleared here.
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        // The slowed path divides by slowFactor, which must be non-zero whenever slowMotion is set.
        // Division truncates toward zero, so small speeds stop entirely. Example: speedX 300 with
        // slowFactor 4 adds 75; speedX 3 adds 0.
        if (slowMotion) {
            xFixed = xFixed + (x - (xFixed >> 8) << 8);
            yFixed = yFixed + (y - (yFixed >> 8) << 8);
            xFixed += speedX / slowFactor;
            yFixed += speedY / slowFactor;
            speedX += accelX / slowFactor;
            speedY += accelY / slowFactor;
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
        int levelKind = GameCanvas.levelKinds[GameCanvas.currentLevelIdx];
        if (levelKind == 4) {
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
                                if (launchX == 0 && launchY == 0) {
                                    GameCanvas.hero.setState(19);
                                    // 2048 is 8 pixels per frame in the 8-bit fixed-point scale.
                                    GameCanvas.hero.speedX = self.facingLeft ? 2048
                                            : -2048;
                                } else {
                                    // Gives the speed that covers the distance in 14 frames.
                                    // Example: a 28-pixel gap gives 28*256/14 = 512, which is 2
                                    // pixels per frame.
                                    GameCanvas.hero.speedX = (launchX - GameCanvas.hero.x << 8) / 14;
                                    GameCanvas.hero.speedY = (launchY - GameCanvas.hero.y << 8) / 14;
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
                updateType12();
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
                updateLift();
                break;

            case 18:
            case 26:
            case 38:
            case 50: {
                Sprite2 self = this;
                self.computeBounds();
                // Only a negative stunTimer restarts the 25-frame count. The end of update resets
                // negative values to 0.
                if (self.stunTimer < 0
                        && GameCanvas.hero.state == 110) {
                    self.stunTimer = 25;
                }
                switch (self.type) {
                    default:
                        break;

                    case 18:
                        if (self.stunTimer > 0) {
                            self.stunTimer--;
                            Sprite2 other = self;
                            int damage = heroDamage[GameCanvas.currentCharacter];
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

                            if (other.attached != null) {
                                other.attached.x = other.x;
                            }
                            other.takeHit(damage);
                            break;
                        }
                        self.updateBehavior();
                        break;

                    case 26:
                        self.updateState();
                        break;

                    case 38:
                        if (GameCanvas.currentLevelIdx == 3 && bossTriggered) {
                            if (self.health <= 230) {
                                self.setState(0);
                                self.playerInRange = false;
                                self.spawn(34, 32, 8, 301);
                                lastSpawned.mode = bulletType;
                                lastSpawned.flags |= 0x10;
                                lastSpawned.x = GameCanvas.hero.x;
                                lastSpawned.y = self.y;
                                lastSpawned.targetId = self.id;
                                // The static spawned is cleared straight away, so later code
                                // cannot reach this sprite through it.
                                GameCanvas.addActor(lastSpawned);
                                lastSpawned = null;
                                self.clearAttached();
                                break;
                            }
                            if (self.stunTimer > 0) {
                                self.stunTimer--;
                                self.updateSimple();
                                break;
                            }
                            self.updateAI();
                        }
                        break;

                    case 50:
                        if (self.stunTimer > 0) {
                            self.stunTimer--;
                            break;
                        }
                        self.updateLogic();
                        break;
                }
            }
            break;

            case 29: {
                if (state == 5) {
                    advance();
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
                if (isAnimDone()) {
                    GameCanvas.removeActor(this);
                }
            }
            break;

            case 58:
                updateType58();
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
        // Bit 0 of flags mirrors facingLeft; -2 clears only that bit.
        if (facingLeft) {
            flags |= 1;
        } else {
            flags &= -2;
        }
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

        if (stunTimer < 0) {
            stunTimer = 0;
        }
    }


    private static boolean isHeroAttacking() {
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


    private static boolean isAirState(int state) {
        switch (state) {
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


    private static boolean isHazardTile(int state) {
        switch (state) {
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


    private static boolean isWalkable(int state) {
        switch (state) {
            case 61:
            case 62:
            case 107:
            case 108:
                return false;
            default:
                return true;
        }
    }


	/**
	 * Per-frame update for the player actor. It runs the pause and debug exits first, then timers
	 * and the camera, then one state handler, then the shared hazard, grab, jump, ledge and clamp
	 * checks.
	 */
	private void updatePlayer() {
		// Pausing hands over to game state 15 and returns, so no movement or state logic runs on
		// the frame the key is taken.
		if (GameCanvas.debugKeysOn && GameCanvas.isKeyPressed(1024)) {
			GameCanvas.setScreen(15);
			return;
		}
		// free movement with the direction keys
		if (allowInput) {
			// The debug keys are checked in a fixed order and only the first match moves the
			// actor, by 20 on one axis. Every branch returns, so health, hazards and the x clamp
			// are all skipped while allowInput is set.
			speedY = 0;
			speedX = 0;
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
		if (invulnTimer > 0) {
			invulnTimer--;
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
		if (speedY > 5120) {
			speedY = 5120;
			maxFallFrames = maxFallFrames + 1;
		} else {
			maxFallFrames = 0;
		}
		scanWalls(state <= 24 || state == 27);
		// These flags describe only the current frame. The switch and its shared tails set them,
		// and the checks after the switch read them.
		controlsEnabled = false;
		actionEnabled = false;
		ledgeCheck = false;
		hanging = false;
		airborne = false;
		if (prevStateCopy != state) {
			prevStateCopy = state;
		}
		tryStartDive();
		// When blockRight is set, it cancels the rightward run and jump-start states 1, 2 and 15.
		if (GameCanvas.heroAtEdge && !facingLeft && (state == 1 || state == 2 || state == 15)) {
			setState(0);
		}
		// camera follows downwards once the actor has dropped far enough
		int rowsBelowCamera = (y - cameraAnchorY) / 24;
		// Rows are whole 24-unit cells, with integer division truncating toward zero: a drop of 71
		// gives 2 rows and 72 gives 3. Rising above the anchor never re-anchors here. cameraLocked
		// only matters on level 0.
		if (rowsBelowCamera >= 3 && state != 47) {
			if (state == 25 && prevState == 5 || state == 25 && prevState == 24 || state == 25 && prevState == 0
					|| state == 25 && prevState == 1 && !cameraLocked && GameCanvas.currentLevelIdx == 0
					|| state == 25 && prevState == 1 && GameCanvas.currentLevelIdx != 0
					|| state == 25 && prevState == 26 || state == 26 && !cameraLocked && GameCanvas.currentLevelIdx == 0
					|| state == 26 && GameCanvas.currentLevelIdx != 0
					|| state == 25 && prevState == 28 || state == 25 && prevState == 85
					|| state == 25 && prevState == 13 && !cameraLocked && GameCanvas.currentLevelIdx == 0
					|| state == 25 && prevState == 13 && GameCanvas.currentLevelIdx != 0 || state == 44) {
				// The anchor moves to the actor and the camera is placed 120 above it.
				cameraAnchorY = y;
				GameCanvas.cameraY = y - 120;
			}
		} else if (rowsBelowCamera >= 2 && state != 47
				&& (state == 25 && prevState == 13 && !cameraLocked && GameCanvas.currentLevelIdx == 0
						|| state == 25 && prevState == 13 && GameCanvas.currentLevelIdx != 0 || state == 25 && prevState == 0)) {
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
												if (speedX != 0) {
													int step = facingLeft ? stepLeft : stepRight;
													int frontTile = facingLeft ? slopeLeft : slopeRight;
													// Front tiles 19 to 23 count as a wall. Without a
													// platform, a step height of 1, 2 or 3 picks the
													// climb states 31, 32 or 33.
													if (frontTile >= 19 && frontTile <= 23) {
														if (step == 1 && carried == null) {
															speedX = 0;
															speedY = 0;
															setState(31);
															break done;
														}
														if (step == 2 && carried == null) {
															speedX = 0;
															speedY = 0;
															setState(32);
															break done;
														}
														if (step == 3 && carried == null) {
															speedX = 0;
															speedY = 0;
															setState(33);
															break done;
														}
														// After more than 2 running frames against a taller
														// wall, the actor grabs a ledge if one is reachable,
														// and otherwise jumps straight up in state 9.
														if (runFrames > 2 && isWallColumn(speedX < 0, 0)) {
															if (tryWallStep(0)) {
																accelY = 0;
																speedY = 0;
																speedX = 0;
																break done;
															}
															setState(9);
															speedX = 0;
															speedY = -3072;
															break done;
														}
													}
												}
												break stand;
											case 3:
												handleInput();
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
												accelY = 0;
												accelX = 0;
												speedY = 0;
												speedX = 0;
												// Frame 1, tick 0 happens once per entry into the
												// state, so the jump start height is recorded a
												// single time.
												if (animFrame == 1 && animTick == 0) {
													jumpStartY = y;
												}
												if (isAnimDone()) {
													facingLeft = !facingLeft;
													speedX = facingLeft ? -3840 : 3840;
													// A center tile of 20 gives no upward push, and the
													// actor then falls instead of entering state 10.
													speedY = tileAtHead == 20 ? 0 : -2560;
													if (speedY == 0) {
														break fall;
													}
													computeBounds();
													// Shift binds after addition, so this is the
													// horizontal center of bounds.
													x = bounds[0] + bounds[2] >> 1;
													y = bounds[3];
													setState(10);
												}
												break done;
											case 9:
												accelY = 512;
												// The climb is abandoned once neither the
												// facing-side key nor 16388 is held, or once upward
												// speed is spent (speedY >= 0).
												if ((facingLeft ? !GameCanvas.isKeyDown(4112) : !GameCanvas.isKeyDown(8256))
														&& !GameCanvas.isKeyDown(16388) || speedY >= 0) {
													ledgeCheck = false;
													speedX = 0;
													speedY = 0;
													accelY = 0;
													setStateAligned(90, 36);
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
														if (GameCanvas.getTile(wallCol, row) >= 19 && GameCanvas.getTile(wallCol, row - 1) <= 0
																&& GameCanvas.getTile(openCol, row) <= 0 && GameCanvas.getTile(openCol, row - 1) <= 0) {
															found = true;
															break;
														}
													}
													if (found && tryWallStep(0)) {
														accelY = 0;
														speedY = 0;
														speedX = 0;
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
													if (state == 16 && (GameCanvas.currentLevelIdx == 5 || GameCanvas.currentLevelIdx == 2)) {
														GameCanvas.cameraX = x - (facingLeft ? 280 : 40);
														GameCanvas.cameraY = y - 120;
													}
													if (state == 16) {
														accelY = 3328;
													} else if (state != 100 && state != 101) {
														accelY = 1536;
													} else {
														accelY = 0;
													}
													if (state == 16) {
														if (jumpDirection == 0 && GameCanvas.isKeyDown(8256) || jumpDirection == 1) {
															facingLeft = false;
															speedX = 2560;
														} else if (jumpDirection == 0 && GameCanvas.isKeyDown(4112) || jumpDirection == 2) {
															facingLeft = true;
															speedX = -2560;
														}
														if (speedY >= 0) {
															setState(17);
															accelY = 3328;
														}
													} else if (animFrame == 1 && animTick == 0 && prevState != 52) {
														if (state == 10) {
															speedX = facingLeft ? -3840 : 3840;
														} else {
															speedX = facingLeft ? -2304 : 2304;
														}
														if (state == 10) {
															speedY = -2560;
														} else if (state != 100 && state != 101) {
															speedY = -3840;
														}
													}
													if (isWallAhead()) {
														if (airborne && prevState != 46 && (facingLeft
																&& GameCanvas.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
																|| !facingLeft && GameCanvas.getTile((bounds[2] + 1) / 24, bounds[1] / 24) >= 12)
																&& zoneType != 0 && !grabBlocked && (!facingLeft ? slopeRight == 20 : slopeLeft == 20)) {
															zoneType = 0;
															accelY = 0;
															accelX = 0;
															speedY = 0;
															speedX = 0;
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
															speedX = 0;
														}
													}
													if (tileAtHead >= 20 && speedY <= 0) {
														startFall(0);
													}
													// Values of 12 and above count as floor for landing.
													// Landing is tested only while moving down.
													if (speedY > 0 && (tileBelow >= 12 && tileBelowLeft >= 12 && tileBelowLeft != 23
															|| tileBelow >= 12 || tileBelowRight >= 12)) {
														setGrounded(false);
													}
													if (isAnimDone() && state != 16) {
														if (state == 10) {
															setState(7);
															if (animFrame == 0) {
																GameCanvas.playSound(11);
															}
														} else {
															setStateAligned(24, 36);
														}
														// Tiles are sampled again because the new state can
														// change which rows scanWalls is asked to check.
														scanWalls(true);
													}
													break done;
												}
											case 11:
											case 14:
												speedX = 0;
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
												controlsEnabled = false;
												if (!grounded && carried == null) {
													controlsEnabled = false;
													break fall;
												}
												if (state == 13) {
													speedX = facingLeft ? -2304 : 2304;
												}
												// Hitting a wall, or facing one without 12368 held,
												// jumps the animation to frame 4 and zeroes counter,
												// so no repeat follows.
												if ((isWallAhead() || canRetreat() && !GameCanvas.isKeyDown(12368)) && speedX != 0) {
													speedX = 0;
													setStateAligned(state, 4);
													zoneType = 0;
												}
												if (isAnimDone()) {
													// counter holds the remaining repeats. The animation
													// is restarted by resetting frame, tick and the end
													// flag rather than calling setState again.
													if (zoneType > 0) {
														zoneType--;
														setState(13);
														animEnded = false;
														animFrame = 0;
														animTick = 0;
													} else {
														speedX = 0;
														setState(prevState == 12 ? 12 : 0);
														if (state == 0) {
															sampleTiles();
															if (tileAtHead > 12) {
																setState(12);
															}
														}
													}
												}
												break done;
											case 15:
												{
													ledgeCheck = true;
													speedX = 0;
													speedY = 0;
													int direction = 0;
													// jumpDirection 0 follows the keys held now, 1
													// forces right and 2 forces left. These are the
													// values chosen at takeoff further down.
													if (jumpDirection == 0 && GameCanvas.isKeyDown(8256) || jumpDirection == 1) {
														facingLeft = false;
														direction = 1;
														speedX = 2560;
													} else if (jumpDirection == 0 && GameCanvas.isKeyDown(4112) || jumpDirection == 2) {
														facingLeft = true;
														direction = -1;
														speedX = -2560;
													}
													if (animFrame == 0) {
														GameCanvas.playSound(11);
													}
													// Coming from a run (prevState 1) takes off at once
													// without waiting for the animation. The 10-unit
													// nudge moves the actor off its start cell. When
													// sampleTiles does not return 99, the actor is
													// lifted a full cell.
													if (isAnimDone() || prevState == 1) {
														setState(16);
														if (direction == -1) {
															x -= 10;
															speedX = -2560;
														} else if (direction == 1) {
															x += 10;
															speedX = 2560;
														}
														speedY = -6144;
														accelY = 3328;
														if (sampleTiles() != 99) {
															y -= 24;
														}
													}
													if (tileAtHead >= 20 && speedY <= 0) {
														setState(26);
														speedY = 0;
														accelY = 1536;
													}
													break done;
												}
											case 17:
												ledgeCheck = true;
												accelY = 3328;
												if (isAnimDone()) {
													setState(26);
													y += 4;
													accelY = 3328;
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
												speedX = 0;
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
												if (--stateTimer == 0 || GameCanvas.getTile((x + (facingLeft ? -12 : 12)) / 24,
														(y + 12) / 24) < 12) {
													clearAttached();
													// The actor drops by its own height before falling,
													// so it starts below the grip.
													y += bounds[3] - bounds[1];
													startFall(0);
												}
												if (!GameCanvas.isKeyDown(16388) && (!facingLeft || !GameCanvas.isKeyDown(4114))
														&& (facingLeft || !GameCanvas.isKeyDown(8264))) {
													break done;
												}
												clearAttached();
												setState(30);
												break done;
											case 30:
												speedX = 0;
												if (isAnimDone()) {
													if (prevState == 106) {
														// A target of (0, 0) means none was set, and the
														// player gets a fixed push in state 19. Otherwise
														// (dx << 8) / 14 spreads the distance over 14 steps:
														// dx 70 gives 1280, and 1280 >> 8 is 5.
														if (launchX == 0 && launchY == 0) {
															GameCanvas.hero.setState(19);
															GameCanvas.hero.speedX = GameCanvas.hero.facingLeft ? -2048 : 2048;
														} else {
															GameCanvas.hero.speedX = (launchX - GameCanvas.hero.x << 8) / 14;
															GameCanvas.hero.speedY = (launchY - GameCanvas.hero.y << 8) / 14;
															GameCanvas.hero.setState(48);
														}
													} else {
														x += facingLeft ? -12 : 12;
														setStateAligned(tileAtHead > 12 ? 12 : 0, 9);
													}
												}
												break done;
											case 31:
											case 32:
											case 33:
												if (isAnimDone()) {
													if (carried == null) {
														// Rises (state - 30) cells: 24 for 31, 48 for 32, 72
														// for 33. On a platform it rests 1 below the
														// platform's top instead. State 33 steps 24 forward,
														// the others 12.
														y = y - (state - 31 + 1) * 24;
													} else {
														y = carried.bounds[1] + 1;
													}
													int step = state == 33 ? 24 : 12;
													x += !facingLeft ? step : -step;
													setState(0);
												}
												break done;
											case 36:
											case 37:
											case 38:
												// speedX halves every frame, so sliding decays
												// quickly: 2048, 1024, 512 and so on.
												speedX /= 2;
												speedY = 0;
												accelY = 0;
												if (attached != null && (attached.type != 3 || attached.state != 5)) {
													attached.facingLeft = facingLeft;
													attached.x = x;
													attached.y = y;
												}
												if (!grounded && carried == null) {
													startFall(0);
												}
												if ((facingLeft ? slopeRight : slopeLeft) >= 19) {
													speedX = 0;
												}
												if (isAnimDone()) {
													attached = null;
													if (state == 37) {
														setState(12);
													} else {
														handleInput();
													}
												}
												break done;
											case 39:
												if (animFrame == 1 && animTick == 0) {
													health = 0;
													attached = null;
												}
												// The quarter shift decays motion each frame.
												// Returning skips every shared check, the x clamp
												// included, while dying.
												speedX >>= 2;
												speedY = 0;
												accelY = 0;
												if (isAnimDone()) {
													GameCanvas.setScreen(12);
												}
												return;
											case 40:
												speedY = 0;
												speedX = 0;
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
												speedY = 0;
												speedX = 0;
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
													speedY = 0;
													speedX = 0;
													if (prevState != 51 && (turnRequested || !GameCanvas.isKeyPressed(81966))) {
														if (!climbReady && prevState != 51 && (!facingLeft && GameCanvas.isKeyPressed(4112)
																|| facingLeft && GameCanvas.isKeyPressed(8256))) {
															turnRequested = true;
															GameCanvas.resetInput();
														}
													} else {
														climbReady = true;
														if (!facingLeft && GameCanvas.isKeyPressed(2) || facingLeft && GameCanvas.isKeyPressed(8)) {
															turnRequested = true;
														}
													}
													int frameCount = sprite.getCellLength(state);
													// frameCount must not be zero. Because of the
													// modulo, with 10 frames the trigger frames are 8,
													// 9, 0 and 1.
													if (climbReady && (animFrame == 8 || animFrame == 9 % frameCount || animFrame == 10 % frameCount
															|| animFrame == 11 % frameCount)) {
														climbReady = false;
														if (turnRequested) {
															turnRequested = false;
															facingLeft = !facingLeft;
														}
														setState(43);
														jumpStartY = y;
														lastStableY = y;
														cameraAnchorY = y;
														GameCanvas.resetInput();
													}
													// A turn requested while not ready to climb waits
													// for the animation to wrap to frame 0.
													if (turnRequested && animFrame == 0) {
														turnRequested = false;
														facingLeft = !facingLeft;
													}
													break done;
												}
											case 43:
												if (hitLeftWall || hitRightWall) {
													accelY = 0;
													speedY = 0;
													accelX = 0;
													speedX = 0;
													computeBounds();
													if (!facingLeft) {
														// Snaps x against the wall cell while keeping the
														// actor's offset from its bounds edge.
														x = bounds[0] / 24 * 24 + (x - bounds[0]);
													} else {
														x = bounds[2] / 24 * 24 + 24 - (bounds[2] - x);
													}
												}
												if (isAnimDone()) {
													computeBounds();
													x = (bounds[0] + bounds[2]) / 2;
													y = bounds[3];
													speedX = facingLeft ? -1536 : 1536;
													speedY = 768;
													setState(44);
												}
												break done;
											case 46:
												{
													int tile = GameCanvas.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[3] / 24);
													// Sliding continues only while 16398 is held or
													// counter is 1, and only on tile 4, on tile 3 facing
													// left, or on tile 5 facing right. Anything else
													// drops the actor with half its horizontal speed.
													if (!GameCanvas.isKeyDown(16398) && zoneType != 1
															|| tile != 4 && (tile != 3 || !facingLeft) && (tile != 5 || facingLeft)) {
														startFall(-1024);
														speedX /= 2;
														zoneType = 0;
														break done;
													}
													if (zoneType != 1) {
														if (GameCanvas.isKeyDown(2)) {
															facingLeft = true;
														} else if (GameCanvas.isKeyDown(8)) {
															facingLeft = false;
														}
													}
													accelY = 256;
													if (grounded) {
														setState(0);
														accelY = 0;
														accelX = 0;
														speedY = 0;
														speedX = 0;
														zoneType = 0;
														break done;
													}
													if (!hitLeftWall && !hitRightWall) {
														break done;
													}
													startFall(-1024);
													speedX /= 2;
													zoneType = 0;
													break done;
												}
											case 47:
												break;
											case 48:
												if (animFrame >= 14) {
													speedX = 0;
													speedY = 0;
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
												if (state == 54 && animFrame == 0) {
													GameCanvas.playSound(19);
												}
											case 55:
											case 56:
												accelX = 0;
												speedX = 0;
											case 91:
												actionEnabled = false;
												checkKeyCombo();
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
														handleInput();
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
													if (GameCanvas.getTile(edgeX / 24, footY / 24 + 1) >= 12
															&& GameCanvas.getTile(edgeX / 24, footY / 24) < 12
															&& GameCanvas.getTile(edgeX / 24, bounds[1] / 24) < 12) {
														if (facingLeft) {
															x++;
														} else {
															x--;
														}
													}
													speedX = 0;
													speedY = 0;
													if (isAnimDone()) {
														handleInput();
													}
													break done;
												}
											case 61:
												if (isAnimDone()) {
													setState(62);
													GameCanvas.partner.clearAttached();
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
													computeBounds();
													x = (bounds[0] + bounds[2]) / 2;
													setState(0);
													// The actor is given a priority above its partner's.
													drawPriority = 101;
													current.drawPriority = 100;
												}
												break done;
											case 64:
												accelY = 1536;
												if (GameCanvas.getTile(x / 24, y / 24) >= 12) {
													// Snaps to the top of the cell, for example 245
													// becomes 240.
													y = y / 24 * 24;
													accelY = 0;
													speedY = 0;
													setGrounded(false);
													drawPriority = 101;
													current.drawPriority = 100;
												}
												break done;
											case 65:
												accelY = 0;
												speedY = 0;
												accelX = 0;
												speedX = 0;
												if (isAnimDone()) {
													y -= 31;
													speedY = 0;
													speedX = 0;
													setState(66);
												}
												break done;
											case 67:
											case 68:
											case 69:
											case 70:
											case 71:
												{
													GameCanvas.playSound(-1);
													if (attached != null) {
														attached.y = y - 50;
														attached.x = x + (facingLeft ? -90 : 90);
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
														GameCanvas.hero.speedX = 0;
														GameCanvas.hero.speedY = 0;
														GameCanvas.hero.attached = null;
														GameCanvas.hero.setState(24);
														break done;
													}
													break;
												}
											case 72:
											case 73:
											case 74:
												{
													ensureChild(32, (x + current.x) / 2, current.bounds[1] - 57);
													// struggleTicks counts consecutive frames with gauge
													// 0 and restarts at -1 otherwise. Gauge above 26
													// picks state 74, below 13 picks 72, and 13 to 26
													// picks 73.
													struggleTicks = alertLevel == 0 ? struggleTicks + 1 : -1;
													if (alertLevel > 26) {
														setState(74);
														if (current.type == 38) {
															current.x = x + (facingLeft ? -37 : 37);
															current.setState(15);
														}
													} else if (alertLevel < 13) {
														setState(72);
														if (current.type == 38) {
															current.x = x + (facingLeft ? -60 : 60);
															current.setState(13);
														}
													} else {
														setState(73);
														if (current.type == 38) {
															current.x = x + (facingLeft ? -40 : 40);
															current.setState(14);
														}
													}
													// Escape comes after 30 zero-gauge frames or a
													// successful key mash.
													if (struggleTicks < 30 && !accumulateAlert(65568, 40, 12, 2)) {
														break done;
													}
													struggleTicks = -1;
													setState(53);
													if (current.type == 18) {
														grabState = -1;
														current.health = 0;
														current.setState(8);
													} else if (current.type == 38) {
														current.stateTimer = 15;
														current.setState(5);
													}
													alertLevel = -1;
													attached = null;
													break done;
												}
											case 78:
												{
													speedX = 0;
													speedY = 0;
													if (GameCanvas.getTile(bounds[0] / 24, y / 24) >= 12
															|| GameCanvas.getTile(bounds[2] / 24, y / 24) >= 12) {
														accelY = 0;
														speedY = 0;
														// Snaps down to the cell top, for example 250
														// becomes 240.
														y -= y % 24;
													}
													if (attached != null) {
														attached.y = y - 50;
														attached.x = x + (facingLeft ? -90 : 90);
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
														if (--stateTimer <= 0) {
															attached = null;
															GameCanvas.startShake(0, true);
															setState(0);
														}
														break done;
													}
													GameCanvas.hero.speedX = 0;
													GameCanvas.hero.speedY = 0;
													GameCanvas.hero.setState(79);
													stateTimer = -8;
													attached = null;
													GameCanvas.startShake(0, true);
													break done;
												}
											case 80:
												{
													// Result 0 waits. 1 drops out through state 64, and
													// 2 returns through 63 at the recorded jump height.
													// Both clear candidates.
													int transition = tickAlert();
													if (transition != 0) {
														if (transition == 1) {
															accelY = 1536;
															y = bounds[3];
															speedX = facingLeft ? 256 : -256;
															facingLeft = !facingLeft;
															setState(64);
															if (current != null) {
																current.accelY = 1536;
																current.y = current.bounds[3];
																current.setState(12);
															}
															candidates = null;
														} else if (transition == 2) {
															facingLeft = !facingLeft;
															setState(63);
															y = jumpStartY;
															if (current != null) {
																current.setState(15);
																current.y = jumpStartY;
															}
															candidates = null;
														}
													}
													break done;
												}
											case 81:
											case 82:
												{
													speedY = 0;
													if (GameCanvas.isKeyDown(16388)) {
														speedY = -1536;
													} else if (GameCanvas.isKeyDown(33024)) {
														speedY = 1536;
													}
													// grabbed must be set here. Climbing stops at the
													// grabbed object's top and bottom.
													if (speedY < 0 && bounds[1] < target.bounds[1]
															|| speedY > 0 && bounds[3] > target.bounds[3]) {
														speedY = 0;
													}
													if (speedY == 0) {
														setState(81);
													} else {
														setState(82);
														GameCanvas.playSound(-1);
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
												updateCrouch();
												break done;
											case 88:
											case 89:
												speedX = 0;
												if (isAnimDone()) {
													setState(0);
													attach(null);
												}
												break done;
											case 90:
												if (isAnimDone()) {
													speedX = 0;
													speedY = 256;
													accelY = 1536;
													setState(4);
												}
												break hang;
											case 93:
												if (tileBelow >= 12 && tileBelowLeft >= 12 && tileBelowLeft != 23 || tileBelow >= 12
														|| tileBelowRight >= 12) {
													accelY = 0;
													speedY = 0;
												}
											case 94:
												if (isAnimDone()) {
													handleInput();
												}
												break done;
											case 95:
											case 96:
												{
													speedY = 0;
													if (GameCanvas.isKeyDown(16388)) {
														speedY = -1536;
													} else if (GameCanvas.isKeyDown(33024)) {
														speedY = 1536;
													}
													if (target == null) {
														drawPriority = 101;
														y -= 24;
														setState(24);
														return;
													}
													int centerX = (target.bounds[0] + target.bounds[2]) / 2;
													// The side offset is 5 for type 31 and 8 otherwise,
													// measured from the grabbed object's center.
													int offset = target.type == 31 ? 5 : 8;
													if (GameCanvas.isKeyPressed(4112)) {
														facingLeft = false;
														GameCanvas.hero.x = centerX - offset;
													} else if (GameCanvas.isKeyPressed(8256)) {
														facingLeft = true;
														GameCanvas.hero.x = centerX + offset;
													}
													if (target.type == 31) {
														// For type 31, the top limit is 20 below the
														// object's top. The release test looks ahead by the
														// next step, speedY >> 8, which is 6 for 1536.
														if (speedY < 0 && bounds[1] < target.bounds[1] + 20) {
															speedY = 0;
														} else if (speedY > 0 && bounds[1] + (speedY >> 8) > target.bounds[3]) {
															handleInput();
															GameCanvas.hero.attach(null);
															break done;
														}
													} else {
														// find the last element of the chain
														Sprite2 link = target;
														Sprite2 last = null;
														for (; link.nextLink != null; link = link.nextLink) {
															last = link.nextLink;
														}
														if (target != null) {
															target.computeBounds();
														}
														if (last != null) {
															last.computeBounds();
														}
														// A grabbed timer of 2 selects a different pair of
														// limits, using the chain's last element for the
														// bottom.
														if (target.stateTimer == 2) {
															if (speedY < 0 && bounds[1] < target.bounds[3]) {
																speedY = 0;
															} else if (speedY > 0 && bounds[1] + (speedY >> 8) > last.bounds[3]) {
																handleInput();
																GameCanvas.hero.attach(null);
																break done;
															}
														} else if (speedY < 0 && bounds[1] < last.bounds[3]) {
															speedY = 0;
														} else if (speedY > 0 && bounds[3] > target.bounds[3]) {
															setState(0);
															GameCanvas.hero.attach(null);
															break done;
														}
													}
													if (speedY == 0) {
														setState(96);
														if (target.type == 31) {
															// Idling on type 31 slides the actor down at 384.
															// Passing the bottom releases it.
															speedY = 384;
															if (bounds[1] + (speedY >> 8) > target.bounds[3]) {
																handleInput();
																GameCanvas.hero.attach(null);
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
												controlsEnabled = true;
												break done;
											case 98:
											case 99:
												{
													speedY = 0;
													speedX = 0;
													if (!GameCanvas.isKeyPressed(16388) && (!facingLeft || !GameCanvas.isKeyPressed(16390))
															&& (facingLeft || !GameCanvas.isKeyPressed(16396))) {
														break done;
													}
													// State 98 leaps as 100 and 99 as 101. When grabbed
													// holds another object, the jump aims at it over 7
													// steps: dx 70 gives 2560, which is 10 after >> 8.
													int jumpState = GameCanvas.hero.state == 98 ? 100 : 101;
													GameCanvas.hero.setState(jumpState);
													target.stateTimer = -5;
													if (target.target != null) {
														speedX = (target.target.x - target.x << 8) / 7;
														speedY = (target.target.y - target.y << 8) / 7;
													} else {
														speedX = facingLeft ? -4608 : 4608;
														speedY = 0;
													}
													target = null;
													break done;
												}
											case 103:
												accelX = 0;
												speedX = 0;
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
													stateTimer++;
													if (GameCanvas.isKeyDown(16388)) {
														setState(30);
													} else if (stateTimer > zoneType) {
														y += 70;
														setState(24);
													}
													ensureChild(29, GameCanvas.hero.x, GameCanvas.hero.y - 40);
													attached.y = y - 40;
													if (state != 106) {
														clearAttached();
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
												if (isAnimDone() && !handleInput()) {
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
										speedX = 0;
									}
									speedY = 0;
									if (isAnimDone()) {
										// nextState 46 is set by the slide setup further down. It
										// launches the slide one cell forward and up.
										if (nextState == 46) {
											x += facingLeft ? -24 : 24;
											y -= 24;
											speedX = facingLeft ? -3328 : 3328;
											speedY = -1280;
											accelY = 128;
											setState(nextState);
											nextState = -1;
										} else if (state == 19) {
											setState(23);
											accelY = 1536;
										} else {
											setState(21);
											speedX = facingLeft ? -2304 : 2304;
											speedY = -3840;
										}
									}
									break done;
								}
								collectInput();
								applyFriction();
								speedX = 0;
								speedY = 0;
								accelY = 0;
								// 94324 interrupts the hold at once. Otherwise the hold ends with
								// the animation.
								if (GameCanvas.isKeyDown(94324)) {
									attached = null;
									handleInput();
								} else if (isAnimDone()) {
									attached = null;
									setState(tileAtHead > 12 ? 12 : 0);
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
									speedX = 2560;
								} else if (jumpDirection == 0 && GameCanvas.isKeyDown(4112) || jumpDirection == 2) {
									facingLeft = true;
									speedX = -2560;
								}
							}
							// A reverse key in 24 or 25 tries a ledge on the far side. Facing is
							// restored if no ledge is found.
							if ((state == 24 || state == 25) && prevState != 6
									&& (facingLeft && (GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyDown(8256))
											|| !facingLeft && (GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyDown(4112)))) {
								facingLeft = !facingLeft;
								if (tryWallStep(1)) {
									accelY = 0;
									speedY = 0;
									speedX = 0;
									ledgeCheck = false;
									break done;
								}
								facingLeft = !facingLeft;
							}
							if (tileBelow >= 12 && tileBelowLeft >= 12 && tileBelowLeft != 23 || tileBelow >= 12
									|| tileBelowRight >= 12) {
								setGrounded(false);
								break done;
							}
							if (state == 26) {
								accelY = 3328;
							} else if (state == 66) {
								accelY = 1024;
							} else if (state == 7) {
								// State 7 decelerates against its facing and stops outright once
								// speedX points backwards.
								accelX = facingLeft ? 512 : -512;
								if (speedX > 0 && facingLeft || speedX < 0 && !facingLeft) {
									accelX = 0;
									speedX = 0;
								}
								accelY = 4608;
							} else {
								accelY = 1536;
							}
							if (isWallAhead()) {
								scanWalls(true);
								// counter is set to 1 while grab keys are held in the air, and it
								// is consumed on the first wall catch.
								if (airborne && (state != 8 || animFrame >= 9)
										&& (facingLeft && GameCanvas.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
												|| !facingLeft && GameCanvas.getTile((bounds[2] + 1) / 24, bounds[1] / 24) >= 12)
										&& zoneType != 0 && !grabBlocked
										&& ((!facingLeft ? slopeRight == 20 : slopeLeft == 20)
												|| (!facingLeft ? slopeRight == 22 : slopeLeft == 22))) {
									zoneType = 0;
									if (state == 5 || state == 8) {
										accelY = 0;
										accelX = 0;
										speedY = 0;
										speedX = 0;
										y = bounds[3];
										setState(6);
										computeBounds();
										if (facingLeft) {
											x = bounds[0] / 24 * 24 + (x - bounds[0]);
											break done;
										}
										x = bounds[2] / 24 * 24 + 24 - (bounds[2] - x);
										break done;
									}
								} else if (speedX != 0) {
									// Wall contact that is not a catch keeps the direction but
									// cuts the speed to 1024.
									speedX = speedX > 0 ? 1024 : -1024;
								}
								// A wall tile of 22 enters 8 and then 5. Wall tiles of 20 at both
								// head and foot enter 5 directly.
								if (state != 5 && prevState != 5 && state != 8) {
									if (!facingLeft ? slopeRight == 22 : slopeLeft == 22) {
										accelY = 0;
										accelX = 0;
										speedY = 0;
										speedX = 0;
										setState(8);
										nextState = 5;
									} else if (!facingLeft
											? GameCanvas.getTile((bounds[2] + 1) / 24, bounds[1] / 24 - 1) == 20
													&& GameCanvas.getTile((bounds[2] + 1) / 24, bounds[3] / 24) == 20
											: GameCanvas.getTile((bounds[0] - 1) / 24, bounds[1] / 24 - 1) == 20
													&& GameCanvas.getTile((bounds[0] - 1) / 24, bounds[3] / 24) == 20) {
										accelY = 0;
										accelX = 0;
										speedY = 0;
										speedX = 0;
										setState(5);
									}
								}
								if (state == 8) {
									accelY = 0;
									accelX = 0;
									speedY = 0;
									speedX = 0;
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
								computeBounds();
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
									accelY = 85;
									if (speedY == 0) {
										speedY = 256;
									}
									if (speedY > 2560) {
										speedY = 2560;
									}
								} else {
									speedY = 2560;
								}
								if ((facingLeft ? tileLowLeft : tileLowRight) != 20 && (facingLeft ? tileLowLeft : tileLowRight) != 22) {
									speedX = 0;
									accelX = 0;
									startFall(2560);
								}
								// The fall and camera anchors move with the slide, so the drop is
								// measured from where it ends.
								lastStableY = y;
								cameraAnchorY = y;
								ledgeCheck = false;
							}
							break done;
						}
						// Shared hang tail for 4 and 90. Climb keys pull up unless the center tile
						// is 20, and a missing wall of 20 or 22 drops the actor.
						if ((GameCanvas.isKeyDown(16388) || facingLeft && GameCanvas.isKeyDown(8776)
								|| !facingLeft && GameCanvas.isKeyDown(4242)) && tileAtHead != 20) {
							setState(6);
						}
						if ((facingLeft ? slopeLeft : slopeRight) != 20 && (facingLeft ? slopeLeft : slopeRight) != 22) {
							startFall(0);
						}
						if (tileBelow >= 12) {
							handleInput();
						}
						break done;
					}
					applyFriction();
				}
				// Shared by the stand and checkFall paths. The actor falls only when it cannot
				// settle.
				if (state == 12) {
					speedX = 0;
				}
				if (handleInput()) {
					break done;
				}
				attached = null;
				controlsEnabled = false;
			}
			startFall(0);
		}
		// Tile 2 at center or below, or isOnSpecialTile, skips every check below and kills the actor.
		if (tileBelow != 2 && tileAtHead != 2 && !isOnSpecialTile()) {
			if (captured) {
				setState(93);
				if (current.type == 18) {
					current.health = 0;
					current.setState(12);
				} else {
					current.setState(17);
				}
				return;
			}
			checkTriggers();
			clampOn = false;
			if (false != false) {
				setState(94);
				if (current.type == 18) {
					current.setState(23);
				} else {
					current.setState(18);
				}
				return;
			}
			// Tile 6 spawns the effect once every 30 frames.
			if ((tileAtHead == 6 || tileBelow == 6 || tileBelowLeft == 6) && gameplayFrames % 30 == 0) {
				applyEvent(42, 4, 0, this);
			}
			if (actionEnabled) {
				if (GameCanvas.isKeyPressed(65568)) {
					speedX = 0;
					speedY = 0;
					accelY = 0;
					if (state != 12) {
						setState(53);
					}
					grabState = 0;
					nextState = -1;
				} else if ((GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388)) && canStompTarget()) {
					controlsEnabled = false;
					speedX = 0;
					speedY = 0;
					accelY = 0;
					setState(91);
					current.setState(16);
					GameCanvas.updateCamera(0);
					current.attached = null;
					grabState = 0;
					nextState = -1;
				}
			}
			if (GameCanvas.partner != null && GameCanvas.partner.mode == 1 && GameCanvas.partner.state == 16
					&& (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388)
							|| facingLeft && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2))
							|| !facingLeft && (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8)))
					&& facingLeft == GameCanvas.partner.facingLeft
					&& x > GameCanvas.partner.bounds[0] && x < GameCanvas.partner.bounds[2] && isWalkable(GameCanvas.hero.state)) {
				if (eventStep == 0) {
					if (GameCanvas.partner.zoneType == 70) {
						GameCanvas.hero.setState(61);
						eventStep = 1;
					} else {
						GameCanvas.hero.setState(108);
						GameCanvas.partner.stateTimer = 0;
					}
					GameCanvas.hero.speedX = 0;
					GameCanvas.hero.speedY = 0;
					GameCanvas.hero.accelY = 0;
					GameCanvas.hero.x = GameCanvas.partner.x + (GameCanvas.hero.facingLeft ? 30 : -30);
					GameCanvas.hero.y = GameCanvas.partner.y - 70;
				}
				controlsEnabled = false;
			}
			if (controlsEnabled) {
				computeBounds();
				// Tile 4 under both top corners starts a slide in either direction. Tile 3 forces
				// a slide left and tile 5 a slide right.
				if (GameCanvas.isKeyDown(16398) && GameCanvas.getTile(bounds[0] / 24, bounds[1] / 24) == 4
						&& GameCanvas.getTile(bounds[2] / 24, bounds[1] / 24) == 4) {
					if (GameCanvas.isKeyPressed(2)) {
						facingLeft = true;
					} else if (GameCanvas.isKeyPressed(8)) {
						facingLeft = false;
					}
					setState(20);
					nextState = 46;
				} else if ((GameCanvas.isKeyDown(16388) && facingLeft || GameCanvas.isKeyDown(2))
						&& (GameCanvas.getTile(bounds[0] / 24, bounds[1] / 24) == 3
								|| GameCanvas.getTile(bounds[2] / 24, bounds[1] / 24) == 3)) {
					facingLeft = true;
					setState(20);
					nextState = 46;
				} else if ((GameCanvas.isKeyDown(16388) && !facingLeft || GameCanvas.isKeyDown(8))
						&& (GameCanvas.getTile(bounds[0] / 24, bounds[1] / 24) == 5
								|| GameCanvas.getTile(bounds[2] / 24, bounds[1] / 24) == 5)) {
					facingLeft = false;
					setState(20);
					nextState = 46;
				} else if (!GameCanvas.isKeyDown(16388) && state != 97 || !isWallColumn(facingLeft, 0)) {
					if ((GameCanvas.isKeyPressed(16398) || GameCanvas.isKeyDown(16398) || isInputSet(16398))
							&& state != 12 && state != 13 && (grounded || carried != null)) {
						setState(15);
						jumpStartY = y;
						// Later keys override earlier ones, so a held 8 wins over 2. 16388 keeps
						// the direction of the current motion.
						if (isStandingStill()) {
							jumpDirection = 0;
							GameCanvas.clearKeys(28766);
							speedX = 0;
						}
						if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388) || isInputSet(16388)) {
							jumpDirection = speedX > 0 ? 1 : speedX < 0 ? 2 : 0;
							GameCanvas.clearKeys(16388);
						}
						if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2) || isInputSet(2)) {
							GameCanvas.clearKeys(2);
							jumpDirection = 2;
							facingLeft = true;
						}
						if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8) || isInputSet(8)) {
							GameCanvas.clearKeys(8);
							jumpDirection = 1;
							facingLeft = false;
						}
						// Only a running start keeps horizontal speed.
						if (prevState != 1) {
							speedX = 0;
						}
						computeBounds();
						// A wall in the adjacent cell cancels the horizontal part of the jump.
						if (speedX < 0 && GameCanvas.getTile(bounds[0] / 24 - 1, bounds[1] / 24) >= 12
								|| speedX > 0 && GameCanvas.getTile(bounds[2] / 24 + 1, bounds[1] / 24) >= 12) {
							speedX = 0;
							if (jumpDirection > 0) {
								jumpDirection = 0;
							}
						}
					}
				} else if (tryWallStep(0)) {
					accelY = 0;
					speedY = 0;
					speedX = 0;
				} else {
					setState(9);
					speedX = 0;
					speedY = -3072;
				}
				collectInput();
			}
			// The ledge grab is tried before the hang, and both stop all motion.
			if (ledgeCheck && tryWallStep(0)) {
				speedX = 0;
				accelX = 0;
				speedY = 0;
				accelY = 0;
			}
			if (ledgeCheck && findClimbColumn()) {
				speedX = 0;
				accelX = 0;
				speedY = 0;
				accelY = 0;
			}
			if (hanging && GameCanvas.isKeyPressed(33024)) {
				startFall(2560);
				if (attached != null && attached.type == 3) {
					clearAttached();
				}
				// Dropping from state 28 snaps the actor to the wall and nudges it 1 unit away
				// before it falls.
				if (prevState == 28) {
					computeBounds();
					if (facingLeft) {
						snapLeft();
						x++;
					} else {
						snapRight();
						x--;
					}
				}
				lastStableY = y;
				cameraAnchorY = y;
			}
			if (airborne && (GameCanvas.isKeyDown(16388) || GameCanvas.isKeyPressed(16388)
					|| facingLeft && (GameCanvas.isKeyDown(8264) || GameCanvas.isKeyPressed(8264))
					|| !facingLeft && (GameCanvas.isKeyDown(4114) || GameCanvas.isKeyPressed(4114)))) {
				zoneType = 1;
			}
			// Tiles 24 and 25 push right at 1536, and tiles 26 and 27 push left.
			if ((tileBelow == 24 || tileBelow == 25 || tileBelow == 26 || tileBelow == 27)
					&& (speedX == 0 && (state == 0 || state == 12) || state == 13)) {
				speedX = tileBelow != 26 && tileBelow != 27 ? 1536 : -1536;
				speedY = 768;
			}
			sequenceDone = false;
			swinging = false;
			// keep the actor inside the allowed horizontal range
			if (clampX) {
				// Keeps x within grabLeft to grabRight inclusive.
				if (x < grabLeft) {
					x = grabLeft;
				} else {
					if (x <= grabRight) {
						return;
					}
					x = grabRight;
				}
			}
			return;
		}
		speedY = 0;
		accelY = 0;
		setState(39);
	}


    /**
     * Runs the grab check and the sneak-attack check, which set captured and clampOn.
     */
    private void checkTriggers() {
        checkGrab();
        checkDuck();
    }

    // Halves the horizontal speed of a sprite standing on the ground.
    private void applyFriction() {
        speedX /= 2;
    }

    /**
     * A fall keeps no sideways speed of its own: only a held direction or a forced jump direction
     * moves it sideways afterwards.
     */
    private void applyAirControl() {
        speedX = 0;
    }

    // True when the sprite does not move and no sideways key (12378) is held.
    private boolean isStandingStill() {
        return speedX == 0 && !GameCanvas.isKeyDown(12378);
    }

    private boolean handleInput() {
        zoneType = 0;
        computeBounds();
        controlsEnabled = true;
        actionEnabled = true;
        // Overrides the true just set: controls stay on unless the hero carries something while
        // cameraLocked is set.
        controlsEnabled = GameCanvas.hero.carried == null || !cameraLocked;

        if (state == 12) {
            controlsEnabled = false;
            if (GameCanvas.isKeyDown(4112)) {
                // moving left...
                if (facingLeft) {
                    setState(13);
                    // Speed is 0 when a wall is ahead or canRetreat holds.
                    speedX = !isWallAhead() && !canRetreat() ? GameCanvas.currentLevelIdx < 4 ? -2560 : -2304 : 0;
                } else {
                    facingLeft = true;
                }
            } else if (GameCanvas.isKeyDown(8256)) {
                // moving right...
                if (!facingLeft) {
                    setState(13);
                    speedX = !isWallAhead() && !canRetreat() ? GameCanvas.currentLevelIdx < 4 ? 2560 : 2304 : 0;
                } else {
                    facingLeft = false;
                }
            }
            // In state 12 the method ends here unless 16388 was pressed; only that key lets the
            // later checks run.
            if (!GameCanvas.isKeyDown(16388)) {
                if (!grounded && carried == null) {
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
        if (GameCanvas.isKeyDown(33024)) {
            if (speedX != 0 && carried == null) {
                setState(13);
                return true;
            }
        } else {
            if (GameCanvas.isKeyDown(1) && (grounded || carried != null)) {
                speedX = 0;
                speedY = 0;
                setState(60);
                return true;
            }
            if (GameCanvas.isKeyDown(8256)) {
                if (GameCanvas.heroAtEdge) {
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
            } else if (GameCanvas.isKeyDown(4112)) {
                if (facingLeft) {
                    return updateVelocity();
                }
                if (state == 1) {
                    speedX = 0;
                    setState(3);
                    return true;
                }
                facingLeft = true;
            } else if (state == 1 && runFrames >= 8 && !isAnimDone()) {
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
        if (!s.grounded && s.carried == null) {
            s.startFall(0);
            controlsEnabled = false;
            actionEnabled = false;
            return false;
        }

        if (s.tileAtHead > 12) {
            s.setState(12);
        }
        if (s.state == 12) {
            // Tile coordinates are pixels / 24. x 100 with top 50 reads column 4, row 1, the
            // row above the top edge.
            if (GameCanvas.getTile(s.x / 24, s.bounds[1] / 24 - 1) <= 12 && GameCanvas.isKeyDown(16388)) {
                s.setState(14);
                GameCanvas.resetInput();
            }
        } else if (GameCanvas.isKeyDown(33024)) {
            s.setState(11);
        } else if (GameCanvas.stateTimer % 40 == 0) {
            s.setState(0);
        } else if (s.state == 0 && !s.isAnimDone()) {
            // keep state 0 while its animation runs
        } else {
            s.setState(0);
        }
        return true;
    }

    private boolean updateVelocity() {
        speedY = 0;
        if (!grounded && carried == null) {
            startFall(0);
            controlsEnabled = false;
            actionEnabled = false;
            return false;
        }
        // Reads the tile at the sprite's top row. Values from 10 up switch to state 11 instead of
        // walking.
        if (GameCanvas.getTile(x / 24, bounds[1] / 24) >= 10) {
            setState(11);
            return false;
        }
        // Animations 19 to 23 stop the walk when the slope value on the facing side is 8.
        if (tileBelow > 18 && tileBelow <= 23
                && (facingLeft && slopeLeft == 8 || !facingLeft && slopeRight == 8)) {
            setState(0);
            speedX = 0;
        } else if (state != 12 && state != 13) {
            if (state != 1) {
                // runFrames restarts only when walking begins, not while state 1 continues.
                runFrames = 0;
            }
            setState(1);
            if (GameCanvas.isKeyDoubleTapped(8256)
                    || GameCanvas.isKeyDoubleTapped(4112)) {
                speedX = facingLeft ? -3840 : 3840;
                GameCanvas.scrollTargetX = facingLeft && GameCanvas.currentLevelIdx == 0 ? -9 : 9;
            }
            // Facing left, animations 24 and 25 give -512 and 26 and 27 give -3072. Facing right
            // it is the reverse.
            if (tileBelow == 25 || tileBelow == 24 || tileBelow == 26 || tileBelow == 27) {
                if (facingLeft) {
                    if (tileBelow == 25 || tileBelow == 24) {
                        speedX = -512;
                    } else {
                        speedX = -3072;
                    }
                } else if (tileBelow == 26 || tileBelow == 27) {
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
        if (tileBelow != 14 && tileBelow != 15 && tileBelow != 24 && tileBelow != 25) {
            if (tileBelow != 17 && tileBelow != 16 && tileBelow != 27 && tileBelow != 26) {
                if (tileBelow == 12) {
                    speedY = speedX;
                } else if (tileBelow == 13) {
                    speedY = -speedX;
                } else if (tileBelow == 28 || tileBelow == 29 || tileBelow == 30) {
                    speedY = speedX / 3;
                } else if (tileBelow == 33 || tileBelow == 32 || tileBelow == 31) {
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
        return current.edgeDistance < 40 && Math.abs(current.y - GameCanvas.hero.y) < 12;
    }

    private void checkGrab() {
        // Cleared first, so captured is true only for a call whose grab condition held.
        captured = false;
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
        // current.y - 65, while moving down. On success the sprite snaps to 20 above current.
        if (current.x < centerX + 32 && current.x > centerX - 32
                && bottomY > current.y - 65 && speedY > 0
                && Sprite2.isAirState(GameCanvas.hero.state)
                && !Sprite2.isHazardTile(GameCanvas.hero.state)) {
            accelX = 0;
            speedX = 0;
            x = current.x;
            y = current.y - 20;
            captured = true;
        }
    }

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
        if (current.edgeDistance < 45 && current.isOnRope()) {
            // sameSide holds when current faces away from the hero. At equal x it is always
            // true, so clampOn cannot be set there.
            boolean sameSide =
                    GameCanvas.hero.x <= current.x && !current.facingLeft
                            || GameCanvas.hero.x >= current.x && current.facingLeft;
            if (!sameSide && GameCanvas.isKeyPressed(65568) && actionEnabled) {
                clampOn = true;
            }
        }
    }

    private static boolean isInputSet(int bits) {
        return (inputMask & bits) != 0;
    }

    private static void collectInput() {
        if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyDown(16388)) {
            // 0x4004 equals 16388, so both bits that mask tests are set. Bits only accumulate;
            // clearInput is the only reset.
            inputMask |= 0x4004;
        }
        if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8)) {
            inputMask |= 8;
        }
        if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2)) {
            inputMask |= 2;
        }
    }

    public static void clearInput() {
        inputMask = 0;
    }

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
            Sprite2 s = GameCanvas.hero;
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
            if (GameCanvas.stateTimer % mode == delayTimer) {
                stateTimer = maxX;
                alerted = false;
                setState(5);
            }
            break;

        case 5:
            stateTimer--;
            // timer starts at maxX and the state ends only once it drops below 0, so state 5 lasts
            // maxX + 1 calls, e.g. 31 for maxX 30.
            if (stateTimer < 0) {
                setState(0);
            }
            break;
        }
    }

    private static boolean accumulateAlert(int x1, int y1, int x2, int y2) {
        // Rises by 12 per call while the key is held and falls by 2 otherwise, kept within 0 to
        // 40. From 0, a held key gives 12, 24, 36, 40, so it returns true on the fourth call. From
        // 40 it takes 20 released calls to reach 0.
        if (GameCanvas.isKeyPressed(65568)) {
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

    private void applyTrigger() {
        // These four checks run on every call before the camera test. A limit this trigger set is
        // reset to 0 each time, and cases 10 to 13 restore it only while the trigger still
        // overlaps GameCanvas.cameraBounds. Any limit that merely equals this bound is also reset.
        if (zoneType == 10 && bounds[0] == GameCanvas.lockMinX) {
            GameCanvas.lockMinX = 0;
        }
        if (zoneType == 11 && bounds[2] == GameCanvas.lockMaxX) {
            GameCanvas.lockMaxX = 0;
        }
        if (zoneType == 12 && bounds[1] == GameCanvas.lockMinY) {
            GameCanvas.lockMinY = 0;
        }
        if (zoneType == 13 && bounds[3] == GameCanvas.lockMaxY) {
            GameCanvas.lockMaxY = 0;
        }

        // Nothing below runs while the trigger is outside the camera bounds.
        if (!overlaps(bounds, GameCanvas.cameraBounds)) {
            return;
        }

        Sprite2 hero = GameCanvas.hero;
        if (zoneType == 1) {
            if (!overlaps(hero.bounds, hitBox)) {
                return;
            }
        }

        switch (zoneType) {
        case 0:
        case 2:
            if (overlaps(hero.bounds, bounds)) {
                GameCanvas.setCameraZone(this);
            } else if (GameCanvas.cameraZone != null && !overlaps(hero.bounds, GameCanvas.cameraZone.bounds)) {
                GameCanvas.releaseCameraZone();
            }
            if (overlaps(hero.bounds, bounds)) {
                if (GameCanvas.cameraZone != null && GameCanvas.findActorById(GameCanvas.cameraZone.payload) != null) {
                    // acts only if the second lookup comes back empty
                    Sprite2 obj = GameCanvas.findActorById(GameCanvas.cameraZone.payload);
                    if (obj == null) {
                        GameCanvas.releaseCameraZone();
                        GameCanvas.removeActor(this);
                    }
                }
            }
            break;

        case 1:
            if (GameCanvas.cameraZone == null && overlaps(hero.bounds, hitBox)) {
                GameCanvas.setCameraZone(this);
            }
            if (GameCanvas.cameraZone != null) {
                Sprite2 obj = GameCanvas.findActorById(GameCanvas.cameraZone.payload);
                if (obj == null) {
                    GameCanvas.releaseCameraZone();
                    GameCanvas.removeActor(this);
                }
            }
            break;

        case 3:
            if (overlaps(hero.bounds, bounds)) {
                if (hitBox[2] - x != 0) {
                    // hitBox[2] 340 with x 300 gives an offset of 40, so with the player at
                    // 500, scrollX becomes 460. A zero offset leaves the scroll unchanged.
                    GameCanvas.scrollTargetX = GameCanvas.cameraTarget.x - (hitBox[2] - x);
                }
                if (hitBox[3] - y != 0) {
                    GameCanvas.scrollTargetY = GameCanvas.cameraTarget.y - (hitBox[3] - y);
                }
                GameCanvas.removeActor(this);
            }
            break;

        case 10:
            if (overlaps(bounds, GameCanvas.cameraBounds)) {
                GameCanvas.lockMinX = bounds[0];
            }
            break;

        case 11:
            if (overlaps(bounds, GameCanvas.cameraBounds)) {
                GameCanvas.lockMaxX = bounds[2];
            }
            break;

        case 12:
            if (overlaps(bounds, GameCanvas.cameraBounds)) {
                GameCanvas.lockMinY = bounds[1];
            }
            break;

        case 13:
            if (overlaps(bounds, GameCanvas.cameraBounds)) {
                GameCanvas.lockMaxY = bounds[3];
            }
            break;
        }
    }

    private void applyAction() {
        // No action fires while the hero is dead.
        if (GameCanvas.hero.health <= 0) {
            return;
        }

        switch (state) {
        case 3:
            // slowMotion and slowFactor are static. While slowMotion is set, every state-3 sprite takes
            // this branch and counts down its own timer.
            if (slowMotion) {
                if (--stateTimer <= 0) {
                    slowMotion = false;
                    // Flag 0x20 is what isStandable falls back to for the types it does not list.
                    flags |= 0x20;
                    GameCanvas.removeActor(this);
                }
            } else if (overlaps(GameCanvas.hero.bounds, bounds)) {
                int charge = payload;
                slowMotion = true;
                slowFactor = charge;
                if (charge <= 0) {
                    slowFactor = 1;
                }
                // zoneType 1000 gives 15 countdown calls. A zoneType below 66 gives 0, which ends
                // the countdown on the next call.
                stateTimer = zoneType / 66;
            }
            break;

        case 4:
            if (GameCanvas.hero.state == 39) {
                break;
            }
            if (overlaps(GameCanvas.hero.bounds, bounds)) {
                GameCanvas.setScreen(15);
            }
            break;

        case 8:
        case 18:
            if (target == null) {
                target = GameCanvas.hero;
            }
            if (overlaps(target.bounds, bounds)) {
                if (target.type == 49 && target.state != 9) {
                    break;
                }
                if (target.type == 29 && target.state == 5 && target.value == 1) {
                    target.value = 4;
                }
                triggerTarget(mode, zoneType);
                GameCanvas.removeActor(this);
            }
            break;

        case 11:
            GameCanvas.setScreen(12);
            break;

        case 15:
            // Unlike cases 16, 17, 19 and 20, a targetId of 0 or below skips the lookup, and a
            // missing target fires at once.
            if (target == null && targetId > 0) {
                target = GameCanvas.findActorById(targetId);
            }
            if (target == null || target.isStandable()) {
                triggerTarget(mode, zoneType);
                GameCanvas.removeActor(this);
            }
            break;

        case 16:
            if (target == null && targetId != -1) {
                target = GameCanvas.findActorById(targetId);
            }
            // The hero is only assigned here, so the overlap test starts on the next call.
            if (target == null) {
                target = GameCanvas.hero;
                break;
            }
            computeBounds();
            if (overlaps(target.bounds, bounds)) {
                if (target.type == 49 && target.state != 9) {
                    break;
                }
                if (target.type == 0 || target.type == 53) {
                    GameCanvas.hero.drawPriority = 100;
                    if (payload != 0) {
                        GameCanvas.hero.setState(0);
                    } else {
                        GameCanvas.hero.setState(92);
                    }
                } else {
                    GameCanvas.hero.drawPriority = 101;
                    GameCanvas.hero.setState(92);
                }
                target.accelY = 0;
                target.accelX = 0;
                target.speedY = 0;
                target.speedX = 0;
                GameCanvas.savedMusic = 27;
                triggerTarget(mode, zoneType);
                GameCanvas.removeActor(this);
            }
            break;

        case 17:
            if (target == null && targetId != -1) {
                target = GameCanvas.findActorById(targetId);
            }
            if (target == null) {
                target = GameCanvas.hero;
            }
            if (overlaps(target.bounds, bounds)) {
                if (target.type == 49 && target.state != 9) {
                    break;
                }
                if (target.type == 29 && target.state == 5 && target.value == 1) {
                    target.value = 4;
                    GameCanvas.removeActor(this);
                    break;
                }
                Sprite2 obj = GameCanvas.findActorById(mode);
                if (obj != null) {
                    obj.accelY = 0;
                    obj.accelX = 0;
                    obj.speedY = 0;
                    obj.speedX = 0;
                    // zoneType and payload give the absolute position the object is moved to, not
                    // offsets.
                    obj.x = zoneType;
                    obj.y = payload;
                    // minX is read as the state to give the moved object. A negative value leaves
                    // its state unchanged.
                    if (minX >= 0) {
                        obj.setState(minX);
                    }
                }
                GameCanvas.removeActor(this);
            }
            break;

        case 19:
            if (target == null && targetId != -1) {
                target = GameCanvas.findActorById(targetId);
            }
            if (target == null) {
                target = GameCanvas.hero;
                break;
            }
            if (overlaps(target.bounds, bounds) && GameCanvas.isKeyPressed(65568)) {
                GameCanvas.clearKeys(65568);
                triggerTarget(mode, zoneType);
                spawnedFlag = true;
                GameCanvas.removeActor(this);
            }
            break;

        case 20:
            if (target == null && targetId != -1) {
                target = GameCanvas.findActorById(targetId);
            }
            if (target == null) {
                target = GameCanvas.hero;
                break;
            }
            if (overlaps(target.bounds, bounds)) {
                GameCanvas.hero.skipNextUpdate = true;
                // the hero dies once the accumulated time reaches 20000 ms
                if (lastTimeMs == 0L) {
                    lastTimeMs = System.currentTimeMillis();
                    elapsedMs = 0;
                } else {
                    elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastTimeMs));
                    if (elapsedMs >= 20000) {
                        GameCanvas.hero.setState(39);
                        GameCanvas.hero.health = 0;
                        GameCanvas.setScreen(12);
                        lastTimeMs = 0L;
                        elapsedMs = 0;
                    }
                }
            }
            if (overlaps(target.bounds, bounds) && GameCanvas.isKeyPressed(65568)) {
                GameCanvas.clearKeys(65568);
                triggerTarget(mode, zoneType);
                GameCanvas.removeActor(this);
                lastTimeMs = 0L;
                elapsedMs = 0;
            }
            break;
        }
    }

    private static void resetCharge() {
        slowMotion = false;
    }

    private static void triggerTarget(int id, int kind) {
        // The id is tried as a level event first, so an object with the same id is then never
        // reached.
        if (GameCanvas.findEventIndex(id) >= 0) {
            if (kind == 0) {
                GameCanvas.inCutscene = true;
            }
            GameCanvas.startEvent(GameCanvas.findEventIndex(id));
            return;
        }

        Sprite2 obj = GameCanvas.findActorById(id);
        if (obj == null) {
            return;
        }

        if (obj.type == 37) {
            // A zoneType of 2 only steps to 1, so the second trigger is the one that clears the
            // flags and the camera X limits. Afterwards zoneType is -1, and later triggers change
            // neither.
            if (obj.zoneType == 1 || obj.zoneType == 7) {
                obj.flags &= ~0x20;
                obj.flags &= ~0x80;
                clampX = false;
                GameCanvas.lockMinX = 0;
                GameCanvas.lockMaxX = 0;
                obj.zoneType = -1;
            } else if (obj.zoneType == 2) {
                obj.zoneType = 1;
            }
        } else if (obj.type == 28) {
            obj.value = 1;
            obj.setState(1);
        }

        if (obj.type == 25) {
            // turn the state two steps within its group of four
            obj.setState((obj.state / 4 << 2) + (obj.state % 4 + 2) % 4);
            return;
        }

        // Every type other than 25 ends by toggling phase: 0 becomes 1, and any other value
        // becomes 0.
        obj.value = obj.value == 0 ? 1 : 0;
    }

    private boolean isStandable() {
        // A positive stunTimer blocks standing for every type.
        if (stunTimer > 0) {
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

    private void applyDamage(int amount) {
        // Difficulty scales the hit before the pause check, e.g. 3 becomes 6 on difficulty 1 and
        // 300 on difficulty 2. fadeAlpha is set even when the paused hero takes nothing.
        if (GameCanvas.currentCharacter == 1) {
            amount *= 2;
        } else if (GameCanvas.currentCharacter == 2) {
            amount *= 100;
        }
        GameCanvas.hurtBorder = 8;
        if (cheatToggle && this == GameCanvas.hero) {
            return;
        }
        // flashTimer accumulates the total damage taken, separately from health.
        flashTimer += amount;
        health -= amount;
    }

    private void releaseHold() {
        int offset = GameCanvas.randomRange(0, 2);
        spawn(57, 46, offset, 101);
        // spawn must leave the new object in the static spawned. It is cleared after adding, so a
        // later call cannot reuse it.
        lastSpawned.flags |= 0x10;
        lastSpawned.x = x;
        lastSpawned.y = y;
        // Faces away from the hero, the opposite of prepareTurn.
        lastSpawned.facingLeft = GameCanvas.hero.x > x;
        GameCanvas.addActor(lastSpawned);
        lastSpawned = null;
    }

    private void prepareTurn() {
        facingLeft = GameCanvas.hero.x < x;
    }

    private void ensureChild(int code, int offsetX, int offsetY) {
        // The child is rebuilt whenever its state differs from code. createAttached must leave attached
        // non-null.
        if (attached != null && attached.state != code) {
            attached = null;
        }
        if (attached == null) {
            createAttached(3, 4, code, 302);
            // offsetX and offsetY are assigned as the child's position, not added to this
            // sprite's.
            attached.x = offsetX;
            attached.y = offsetY;
            attached.facingLeft = false;
        }
    }

    final boolean isOnRope() {
        // True when the hero is at or left of this sprite facing right, or at or right of it
        // facing left. At equal x it is always true.
        return GameCanvas.hero.x <= x && !GameCanvas.hero.facingLeft
                || GameCanvas.hero.x >= x && GameCanvas.hero.facingLeft;
    }

	private void updateMovement() {
		int depth = sampleTiles();
		if ((this.isSlopeTile(this.tileBelow)))
			this.y -= depth;
		this.computeBounds();
		this.updateEdgeDistance();
		// line of sight from this sprite to the player, tile by tile
		Sprite2 player = GameCanvas.hero;
		Sprite2 self = this;
		boolean obstacle;
		obstacle: {
		if (this.type != 50) {
			{
				int selfCenterX;
				int selfCenterY;
				int playerCenterX;
				int playerCenterY;
				{
					// Addition binds before the shift, so this is (left + right) / 2. For example
					// 10 and 50 give 30.
					selfCenterX = self.bounds[0] + self.bounds[2] >> 1;
					selfCenterY = self.bounds[1] + self.bounds[3] >> 1;
					playerCenterX = player.bounds[0] + player.bounds[2] >> 1;
					playerCenterY = player.bounds[1] + player.bounds[3] >> 1;
				}
				{
					int selfCol = selfCenterX / 24;
					int playerCol = playerCenterX / 24;
					int selfRow = selfCenterY / 24;
					int playerRow = playerCenterY / 24;
					{
						int dx = playerCol - selfCol;
						int stepX = 1;
						if (dx < 0) {
							dx = -dx;
							stepX = -1;
						}
						int dy = playerRow - selfRow;
						int stepY = 1;
						if (dy < 0) {
							dy = -dy;
							stepY = -1;
						}
						// Stepping walks the major axis one tile at a time. err starts at half the
						// major span and moves the minor axis once it passes that span. The
						// player's own tile is never tested, because the loop stops on reaching
						// it.
						if (dx > dy) {
							int err = dx >> 1;
							while (selfCol != playerCol) {
								int tile = GameCanvas.getTile(selfCol, selfRow);
								// Tile values 18 to 27 block the line; the first such tile ends
								// the search with obstacle true.
								if ((tile >= 18 && tile <= 23) || (tile >= 24 && tile <= 27)) {
									obstacle = true;
									break obstacle;
								}
								selfCol += stepX;
								err += dy;
								if (err > dx) {
									selfRow += stepY;
									err -= dx;
								}
							}
						} else {
							int err = dy >> 1;
							while (selfRow != playerRow) {
								int tile = GameCanvas.getTile(selfCol, selfRow);
								if ((tile >= 18 && tile <= 23) || (tile >= 24 && tile <= 27)) {
									obstacle = true;
									break obstacle;
								}
								selfRow += stepY;
								err += dx;
								if (err > dy) {
									selfCol += stepX;
									err -= dy;
								}
							}
						}
					}
				}
			}
		}
		// Reached when type 50 skips the check or no blocking tile was found on the line.
		obstacle = false;
		}
		if (!obstacle && self.health > 0) {
			int dx = Math.abs(self.x - player.x);
			boolean inRange;
			attackRange: {
				{
					Sprite2 striker = self;
					Sprite2 defender = player;
					int offLeft = 0;
					int offRight = 0;
					int offTop = 0;
					int offBottom = 0;
					// attack area relative to the attacker's centre, per type
					switch (striker.type) {
						case 18:
							// Types 18, 26 and 38 react only within 2 whole tiles vertically. A
							// gap of 71 gives 2 and passes; 72 gives 3 and fails.
							if ((Math.abs(striker.y - defender.y) / 24) > 2) {
								inRange = false;
								break attackRange;
							}
							offLeft = 0;
							offRight = 320;
							offTop = -50;
							offBottom = 144;
							break;
						case 26:
							if ((Math.abs(striker.y - defender.y) / 24) > 2) {
								inRange = false;
								break attackRange;
							}
							offLeft = 0;
							offRight = 180;
							offTop = -72;
							offBottom = 72;
							break;
						case 38:
							if ((Math.abs(striker.y - defender.y) / 24) > 2) {
								inRange = false;
								break attackRange;
							}
							offLeft = 0;
							offRight = 260;
							offTop = -70;
							offBottom = 144;
							break;
						case 50:
							offLeft = -250;
							offRight = 250;
							offTop = -300;
							offBottom = 300;
							break;
					}
					int defenderX = defender.bounds[0] + defender.bounds[2] >> 1;
					int defenderY = defender.bounds[1] + defender.bounds[3] >> 1;
					int strikerX = striker.bounds[0] + striker.bounds[2] >> 1;
					int strikerY = striker.bounds[1] + striker.bounds[3] >> 1;
					int left;
					int right;
					// With facingLeft the box spans centre + offLeft to centre + offRight;
					// otherwise it is mirrored. For type 26 that is c to c + 180, or c - 180 to c.
					// Types not listed keep zero offsets, so the box shrinks to the centre point.
					if (striker.facingLeft) {
						left = offLeft;
						right = offRight;
					} else {
						left = -offRight;
						right = -offLeft;
					}
					// scratch is a shared static buffer, so its contents hold only until the next
					// call.
					scratch[0] = strikerX + left;
					scratch[1] = strikerY + offTop;
					scratch[2] = strikerX + right;
					scratch[3] = strikerY + offBottom;
					inRange = containsPoint(defenderX, defenderY, scratch);
				}
			}
			// && binds before ||, so touching bounds count only when isHeroAttacking() is false.
			inRange = inRange || overlaps(player.bounds, self.bounds) && !isHeroAttacking();
			this.playerInRange = inRange;
		} else {
			this.playerInRange = false;
		}
		// if playerInRange is true
		if (this.playerInRange) {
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
				int near = this.minGap;
				int far = this.maxGap;
				Sprite2 blocker = this;
				Sprite2 pushed = GameCanvas.hero;
				if (isAirState(GameCanvas.hero.state) && (!isHazardTile(GameCanvas.hero.state)))
					near = -1;
				if (near != -1) {
					if ((pushed.x <= blocker.x) && ((blocker.x - pushed.x) < near)
							&& (pushed.speedX > 0)) {
						pushed.x = blocker.x - near;
						pushed.accelX = 0;
						pushed.speedX = 0;
					} else if ((pushed.x > blocker.x) && ((pushed.x - blocker.x) < near)
							&& (pushed.speedX < 0)) {
						pushed.x = blocker.x + near;
						pushed.accelX = 0;
						pushed.speedX = 0;
					}
				}
				if (far != -1) {
					if ((pushed.x <= blocker.x) && ((blocker.x - pushed.x) > far)
							&& (pushed.speedX < 0)) {
						pushed.x = blocker.x - far;
						pushed.accelX = 0;
						pushed.speedX = 0;
					} else if ((pushed.x > blocker.x) && ((pushed.x - blocker.x) > far)
							&& (pushed.speedX > 0)) {
						pushed.x = blocker.x + far;
						pushed.accelX = 0;
						pushed.speedX = 0;
					}
				}
			}

		}
		if (this.health <= 0)
			this.attached = null;
		if (this.type == 50) {
			// edgeDistance windows: type 50 hits at most reach away or within 94 to 140. Others
			// hit within 95 to reach, or at 35 or closer.
			this.canHit = (this.playerInRange && ((this.edgeDistance <= this.reach) || ((this.edgeDistance <= 140)
					&& (this.edgeDistance >= 94))));
		} else {
			this.canHit = (this.playerInRange && ((this.edgeDistance <= this.reach && this.edgeDistance >= 95)
					|| (this.edgeDistance <= 35)));
		}
		int footY = this.bounds[3];
		int edgeX = this.facingLeft ? this.bounds[2] : this.bounds[0];
		int aheadX = this.facingLeft ? this.bounds[0] : this.bounds[2];
		// The row below the feet is footY / 24 + 1. Tile values of 12 or more there allow
		// striking.
		this.canStrike = (GameCanvas.getTile(edgeX / 24, footY / 24 + 1) >= 12);
		// This needs 12 or more below the leading edge, and values below 12 at foot height and at
		// the top of the bounds.
		this.aggressive = ((GameCanvas.getTile(aheadX / 24, footY / 24 + 1) >= 12)
				&& (GameCanvas.getTile(aheadX / 24, footY / 24) < 12) && (GameCanvas.getTile(aheadX / 24,
				this.bounds[1] / 24) < 12));
		// Type 18 cannot strike toward an object of type 54, or type 56 not in state 2. That
		// object must cover this y and lie within 20 units of the edge.
		if (this.type == 18) {
			for (int i = 0; i < GameCanvas.actorCount; i++) {
				if (GameCanvas.actors[i] != null
						&& ((GameCanvas.actors[i].type == 54) || ((GameCanvas.actors[i].type == 56) && (GameCanvas.actors[i].state != 2)))
						&& (this.y <= GameCanvas.actors[i].bounds[3] && this.y >= GameCanvas.actors[i].bounds[1])
						&& ((this.facingLeft && (edgeX + 20 >= GameCanvas.actors[i].bounds[0]))
								|| ((!this.facingLeft) && (edgeX - 20 <= GameCanvas.actors[i].bounds[2]))))
					this.canStrike = false;
			}
		}
	}

	/**
	 * edgeDistance is the horizontal gap between the facing edges of this sprite and the player. It is 0
	 * when x is equal and negative when they overlap. Type 50 in states 4 or 9 keeps its old
	 * value.
	 */
	final void updateEdgeDistance() {
		if ((this.type == 50) && ((this.state == 4) || (this.state == 9)))
			return;
		Sprite2 player = GameCanvas.hero;
		int dx = this.x - player.x;
		int gap = (dx > 0) ? (this.bounds[0] - player.bounds[2])
				: ((dx < 0) ? (player.bounds[0] - this.bounds[2]) : 0);
		this.edgeDistance = gap;
	}

	// Runs the behaviour state machine for one frame
	private void updateBehavior() {
		// Decrement cooldown
		if (cooldown > 0)
			cooldown--;
		// States 11 and 14 scale this (x2, x6) before takeHit uses it at the end.
		int damage = heroDamage[GameCanvas.currentCharacter];
		this.updateMovement();
		// behaviour according to Sprite2 state
		if (this.nextState != -1) {
			this.setState(this.nextState);
			this.nextState = -1;
		}
		
		switch (this.state) {
			case 0: {
				this.speedX = 0;
				if (this.playerInRange) {
					if (this.canHit) {
						// Wait longer (10 frames) when farther than 95, otherwise 5.
						this.stateTimer = ((this.edgeDistance > 95) ? 10 : 5);
						this.setState(1);
					} else if (--this.stateTimer <= 0 && this.canStrike) {
						
						this.setState(2);
					}
				}
				break;
				
			}
			case 1: {
				this.speedX = 0;
				if (--this.stateTimer <= 0) {
					if (!this.canHit) {
						if (this.playerInRange && this.canStrike)
							this.setState(2);
					} else if (this.edgeDistance <= 95) {
						this.setState(5);
					} else {
						// Randomly decide to aim high or low

						this.aimHigh = (GameCanvas.randomRange(0, 2) == 0 ? true: false);
		            	this.wasAimed=false;
		            	this.finished=false;
		            	this.stepIndex=0;
		            	this.startX=(this.x+(this.facingLeft?48:-48)) << 8;
		            	this.startY=(this.y-24) << 8;
		            	this.targetX=(GameCanvas.hero.x+(this.facingLeft?-25:25)) << 8;
		            	this.targetY=((this.aimHigh)?(GameCanvas.hero.y-50):(GameCanvas.hero.y+15)) << 8;
		            	this.moveSpeed=this.facingLeft?1792:-1792;
	   	                // Offsets are shifted left by 8, a fixed point with 8 fraction bits.
	   	                // moveDelta is the vertical step for each horizontal step of moveSpeed:
	   	                // for dx = 200 << 8 and dy = 50 << 8, 1792 * 12800 / 51200 = 448. If dx is
	   	                // zero, the previous moveDelta is kept. The product fits an int only while
	   	                // |targetY - startY| stays under about 4680 units.
	   	                this.moveDelta=(targetX-startX)==0?(moveDelta):(((moveSpeed)*(targetY-startY))/(targetX-startX));
	   	                this.setState(this.aimHigh ? 6 : 7);
					}
				}
				break;
				
			}
			case 2: {
				this.payload = 0;
				this.speedX = (this.facingLeft ? 1280 : (-1280));
				if (this.playerInRange) {
					if (this.canHit) {
						this.stateTimer = 5;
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
					this.stateTimer = 5;
					this.setState(1);
					break;
				}
				// Equal left and right mean an empty hit box, which is skipped.
				if (this.hitBox[0] != this.hitBox[2]) {
					if (overlaps(GameCanvas.hero.bounds, hitBox)) {
						if (isAirState(GameCanvas.hero.state))
							GameCanvas.hero.applyEvent(20, 0, 0, this);
						else {
							if (GameCanvas.hero.state == 60 && isOnRope())
								GameCanvas.hero.applyEvent(34, 0, 0, this);
							else
								GameCanvas.hero.applyEvent(4, 0, 0, this);
						}
					}
				}
				break;
				
			}
			case 5: {
				if (this.isAnimDone()) {
					this.payload = 0;
					this.clearAttached();
					this.setState((GameCanvas.randomRange(0, 2) == 0 ? 3 : 4));
				}
				break;

			}
			case 6:
			case 7: {
				this.speedX = 0;
				if (this.isAnimDone()) {
					this.stateTimer = 10;
					this.setState(1);
				}
				break;

			}
			case 8: {
				if (!bloodHidden && this.animFrame == 0) {
					GameCanvas.getSprite(typeToSprite[57]).currentPalette = 0;
					this.releaseHold();
				}
				this.speedX = 0;
				GameCanvas.hero.speedX = this.speedX / 2;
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
					this.payload = 0;
				}
				this.playerInRange = true;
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
				damage <<= 1;
				break;

			}
			case 12: {
				if (this.isAnimDone()) {
					if (this.health <= 0) {
						this.setState(13);
						if (!bloodHidden) {
							GameCanvas.getSprite(typeToSprite[57]).currentPalette = 0;
							this.releaseHold();
						}
						GameCanvas.playSound(28);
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
				damage *= 6;
				break;

			}
			case 15: {
				if (this.animFrame == 5 && this.animTick == 0)
					GameCanvas.hero.applyEvent(42, 4, 0, this);
				if (this.isAnimDone())
					this.setState(0);
				break;
				
			}
			
			case 16: {
				this.payload = 0;
				this.clearAttached();
				this.health = 0;
				GameCanvas.removeActor(this);
				break;
				
			}
			case 17: {
				if (this.isAnimDone())
					this.setState(0);
				break;
				
			}
			case 18: {
				if (this.isClimbable(GameCanvas.hero.state) && this.edgeDistance < 330) {
					if (this.edgeDistance < 150) {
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
				// payload rises once, only when the timer runs out while it equals blockLimit.
				if (--this.stateTimer <= 0 && this.payload == blockLimit)
					++this.payload;
				if (this.isAnimDone()) {
					if (this.prevState == 5)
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
					GameCanvas.playSound(28);
				}
				break;

			}
		}
		//behaviour after state machine
		if (this.payload >= blockLimit) {
			if (GameCanvas.hero.x - this.x > this.minGap) {
				if (this.attached != null) {
					if (this.attached.state != 14) {
						this.attached = null;
						this.ensureChild(14, (GameCanvas.hero.x + this.x) / 2, this.bounds[3] - 5);
					} else
						this.attached.x = ((GameCanvas.hero.x + this.x) / 2);
				} else
					this.ensureChild(14, (GameCanvas.hero.x + this.x) / 2, this.bounds[3] - 5);
			} else if (this.x - GameCanvas.hero.x > this.minGap) {
				if (this.attached != null) {
					if (this.attached.state != 17) {
						this.attached = null;
						this.ensureChild(17, (GameCanvas.hero.x + this.x) / 2, this.bounds[3] - 5);
					} else
						this.attached.x = ((GameCanvas.hero.x + this.x) / 2);
				} else
					this.ensureChild(17, (GameCanvas.hero.x + this.x) / 2, this.bounds[3] - 5);
			}
		} else
			this.clearAttached();
		this.takeHit(damage);
		return;
	}

    // Full enemy behaviour: attacks, spawning projectiles, retreating and dying.
    private void updateAI() {
        updateMovement();
        // A queued action is applied once and reset to -1 before bounds are computed, so the box
        // matches the new state.
        if (nextState != -1) { setState(nextState); nextState = -1; }
        computeBounds();

        // && binds tighter than ||, so this reads as (hit box touches the player in state 17) or
        // (state 16, player within 80 px, on rope and not in state 60).
        if (overlaps(hitBox, GameCanvas.hero.hitBox) && state == 17
                || state == 16 && Math.abs(GameCanvas.hero.x - x) < 80 && isOnRope()
                && GameCanvas.hero.state != 60) {
            GameCanvas.hero.state = 58;
        }

        if (lastSpawned != null) {
            lastSpawned.computeBounds();
            // The projectile is removed and cleared before the static reference is dropped,
            // because both calls still use it.
            if (overlaps(lastSpawned.bounds, GameCanvas.hero.bounds)
                    && (GameCanvas.hero.state != 60 || !isOnRope())) {
                if (GameCanvas.hero.health <= 0) {
                    GameCanvas.hero.setState(39); speedX = 0; speedY = 0;
                } else {
                    speedX = 0; speedY = 0;
                    GameCanvas.hero.applyEvent(42, 4, 0, lastSpawned);
                    GameCanvas.removeActor(lastSpawned);
                    lastSpawned.clearAttached();
                    lastSpawned = null;
                }
            }
        }

        // Recomputed every tick. Only the player's horizontal distance counts.
        playerInRange = Math.abs(GameCanvas.hero.x - x) < 200;

        switch (state) {
            case 0:
                prepareTurn(); speedX = 0;
                if (playerInRange) {
                    current = this;
                    stateTimer--;
                    if (stateTimer <= 0) {
                        payload = pickRandomBehavior();
                        flags2[4] = 0;
                        switch (payload) {
                            case 0:
                                prepareTurn();
                                setState(2);
                                break;
                            case 1:
                                setState(17);
                                for (int i = 0; i < 3; i++) {
                                    spawn(19, 18, 5, 102);
                                    lastSpawned.flags |= 16;
                                    // Offsets (i - 1) * 24 place the three drops at -24, 0 and +24
                                    // px around the player, plus a small random jitter.
                                    lastSpawned.x = GameCanvas.hero.x + (i - 1) * 24 + GameCanvas.randomRange(-2, 2);
                                    lastSpawned.y = y + 4;
                                    lastSpawned.targetId = id;
                                    GameCanvas.addActor(lastSpawned);
                                    // The static slot is cleared after each drop. This keeps these
                                    // three out of the contact check above and out of the
                                    // single-projectile test in case 0.
                                    lastSpawned = null;
                                }
                                break;
                            case 2:
                                zoneType = 100; stateTimer = 11;
                                setState(19);
                                GameCanvas.hero.settle();
                                break;
                        }
                    }
                }
                if ((GameCanvas.hero.state < 53 || GameCanvas.hero.state > 56)
                        && stateTimer > 4 && Math.abs(GameCanvas.hero.x - x) < 80) {
                    stateTimer--;
                    if (Math.abs(GameCanvas.hero.x - x) < 40) setState(18);
                    else if (GameCanvas.hero.state == 60 && isOnRope()) setState(17);
                    else setState(3);
                }
                if (GameCanvas.hero.state >= 54 && GameCanvas.hero.state <= 56
                        && Math.abs(GameCanvas.hero.x - x) < 40
                        && containsPoint((GameCanvas.hero.bounds[0]+GameCanvas.hero.bounds[2])/2,
                                         (GameCanvas.hero.bounds[1]+GameCanvas.hero.bounds[3])/2, bounds)) {
                    // Pushes the player 12 px opposite to the way the player faces.
                    GameCanvas.hero.x = GameCanvas.hero.facingLeft ? GameCanvas.hero.x + 12 : GameCanvas.hero.x - 12;
                }
                if (Math.abs(GameCanvas.hero.x - x) > 60) {
                    if (GameCanvas.randomRange(0, 4) < 2) setState(4);
                    else if (lastSpawned == null && Math.abs(GameCanvas.hero.x - x) > 80) {
                        setState(33);
                        spawn(62, 51, 0, 302);
                        lastSpawned.x = x + (facingLeft ? -40 : 40);
                        lastSpawned.y = y - 30;
                        // minX and maxX are reused on the projectile as per-step deltas in 8.8
                        // fixed point: the gap is shifted left 8 before dividing by 5, e.g. a 100
                        // px gap gives (100 << 8) / 5 = 5120, i.e. 20 px per step.
                        lastSpawned.minX = (GameCanvas.hero.x - lastSpawned.x << 8) / 5;
                        lastSpawned.maxX = (GameCanvas.hero.y - lastSpawned.y << 8) / 5;
                        GameCanvas.addActor(lastSpawned);
                    }
                }
                break;

            case 2:
                prepareTurn(); speedX = 0;
                // timer == -8 is a second way out besides the animation ending.
                if (isAnimDone() || stateTimer == -8) {
                    stateTimer = 0;
                    if (canHit) { stateTimer = 0; setState(3); }
                    else {
                        if (playerInRange && canStrike) setState(4);
                    }
                }
                break;

            case 3:
                speedX = 0;
                if (isAnimDone()) {
                    setState(0);
                    if (overlaps(bounds, GameCanvas.hero.bounds)) {
                        if (GameCanvas.hero.state == 60 && isOnRope()) GameCanvas.hero.applyEvent(34, 0, 0, this);
                        else GameCanvas.hero.applyEvent(42, 4, 0, this);
                    }
                } else if (hitBox[0] != hitBox[2] && overlaps(hitBox, GameCanvas.hero.bounds)) {
                    if (GameCanvas.hero.state == 60 && isOnRope()) GameCanvas.hero.applyEvent(34, 0, 0, this);
                    else { stateTimer = 1; GameCanvas.hero.applyEvent(42, 4, 0, this); }
                }
                break;

            case 4:
                payload = 0;
                // 5120 in 8.8 fixed point is 20 px per tick.
                speedX = facingLeft ? -5120 : 5120;
                if (playerInRange) {
                    if (canHit) {
                        stateTimer = 5;
                        if (isAnimDone()) setState(0);
                    }
                } else {
                    if (isAnimDone()) setState(0);
                }
                if (!canStrike && isAnimDone()) setState(0);
                if (Math.abs(GameCanvas.hero.x - x) < 80) {
                    setState(GameCanvas.randomRange(0, 3) == 0 ? 3 : 11);
                }
                break;

            case 5:
                attached = null;
                GameCanvas.hero.speedX = 0; speedX = 0;
                prepareTurn();
                if (isAnimDone()) {
                    prepareTurn(); speedX = 0;
                    if (health > 0) { prepareTurn(); setState(10); }
                    else { setState(6); playerInRange = false; }
                }
                break;

            case 6:
                speedX = 0; speedY = 0;
                if (isAnimDone()) {
                    if (current == this) setState(0);
                    setState(7);
                }
                break;

            case 7:
                GameCanvas.removeActor(this);
                break;

            case 8:
                speedX = 0;
                if (isAnimDone()) { stateTimer = 25; setState(9); attached = null; }
                break;

            case 9:
            case 10:
                speedX = 0;
                prepareTurn();
                if (health > 0) {
                    stateTimer--;
                    // The else branch decrements timer a second time, so it counts down by two per
                    // tick there.
                    if (stateTimer > 23) {
                        if (targetId >= 0) {
                            Sprite2 obj = GameCanvas.findActorById(targetId);
                            if (obj != null) {
                                obj.setState(5);
                                // Damage is three times the speed table entry for the current
                                // character.
                                obj.health -= heroDamage[GameCanvas.currentCharacter] * 3;
                                obj.flags2[4] = 1;
                                targetId = -1;
                                if (!bloodHidden) releaseHold();
                            }
                        }
                    } else {
                        stateTimer--;
                        if (stateTimer > 10) setState(11);
                        else setState(0);
                    }
                    if (!bloodHidden) releaseHold();
                } else { setState(6); playerInRange = false; }
                break;

            case 11:
                attached = null; speedX = 0;
                if (isAnimDone() && GameCanvas.randomRange(0, 5) <= 2) {
                    setState(16);
                    // pick a spot 180 px to either side of the player, kept within minX..maxX
                    int result = 0; int tries = 0;
                    // Tries 180 px left or right of the player. A miss by less than 36 px is
                    // clamped to the nearer edge. After 5000 plain misses it falls back to the
                    // edge on the opposite half of minX..maxX, so the loop always ends.
                    while (result == 0) {
                        hitStreak = GameCanvas.hero.x + (GameCanvas.randomRange(0, 2) == 0 ? 180 : -180);
                        if (hitStreak > minX && hitStreak < maxX) result = 1;
                        else if (hitStreak < minX && hitStreak > minX - 36) { hitStreak = minX; result = 1; }
                        else if (hitStreak > maxX && hitStreak < maxX + 36) { hitStreak = maxX; result = 1; }
                        else if (tries++ > 5000) {
                            hitStreak = x > (minX+maxX)/2 ? minX : maxX; result = 1;
                        }
                    }
                    x = facingLeft ? x - 15 : x + 15;
                } else {
                    setState(3);
                }
                break;

            case 12:
                speedX = 0;
                if (isAnimDone()) setState(0);
                break;

            case 13:
            case 14:
            case 15:
                attached = null; setState(9);
                break;

            case 16:
                playerInRange = true;
                // Arrival is when the remaining distance is within one step (speedX >> 8 px).
                // Snapping to hitStreak stops it overshooting and turning back.
                if (Math.abs(x - hitStreak) - Math.abs(speedX >> 8) <= 0) {
                    speedX = 0; x = hitStreak; setState(12);
                } else {
                    facingLeft = x < hitStreak ? false : true;
                    speedX = facingLeft ? -5120 : 5120;
                }
                break;

            case 17:
                if (isAnimDone()) { setState(18); stateTimer = 30; }
                break;

            case 18:
                stateTimer--;
                if (stateTimer <= 0) setState(0);
                break;

            case 19:
                speedX = 0;
                if (isAnimDone()) { stateTimer = 5; setState(0); }
                else if (hitBox[0] != hitBox[2]) {
                    GameCanvas.hero.settle();
                    GameCanvas.hero.applyEvent(43, 0, 0, this);
                }
                break;

            case 31: setState(0); break;

            case 33:
                if (isAnimDone()) setState(0);
                break;

            default:
                setState(0);
                break;
        }

        // Movement runs after the switch, so speeds set in any case take effect this tick.
        takeHit(heroDamage[GameCanvas.currentCharacter]);
    }

    // Reduced behaviour: only idles, takes hits and dies.
    private void updateSimple() {
        updateMovement();
        switch (state) {
            case 0: speedX = 0; break;
            case 5:
                attached = null;
                if (isAnimDone()) {
                    prepareTurn(); speedX = 0;
                    // Only the health-depleted path through state 5 reports the defeat.
                    if (health > 0) setState(10);
                    else { setState(6); GameCanvas.incrementStat(0); }
                }
                break;
            default:
                // Any other state falls back to dying or idling depending on health.
                if (health <= 0) setState(6);
                else setState(0);
                break;
        }
        takeHit(heroDamage[GameCanvas.currentCharacter]);
    }

    /**
     * A choice of 0 is followed by 1 or 0, a 1 by 0 or the rarer 2, and anything else by 1.
     */
    private int pickRandomBehavior() {
        switch (payload) {
            case 0: return GameCanvas.randomRange(0, 10) > 3 ? 1 : 0;
            case 1: return GameCanvas.randomRange(0, 10) > 1 ? 0 : 2;
            case 2: return 1;
            default: return 1;
        }
    }

    /**
     * Each elapsed alertDurations[attempts] advances attempts, so the table needs at least three
     * entries. The third switches to state 80. Returns 1 only after three attempts with the
     * animation done, else 0.
     */
    private int tickAlert() {
        if (attempts >= 3 && isAnimDone()) return 1;
        if (attempts < 3) {
            if (((Sprite2)null).x < 100) return 2;
            if (GameCanvas.timerElapsed(alertDurations[attempts])) {
                attempts++;
                if (attempts >= 3) setState(80);
            }
        }
        return 0;
    }

    /**
     * Updates the sprite's logic: movement, collision with the player and state
     * transitions for the current mode.
     */
    private void updateLogic() {
        // This runs before the mode 0 return, so idle on-screen sprites still become
        // GameCanvas.focus. The last such sprite updated wins, and state 18 later acts on it.
        if ((mode == 1 || mode == 2 || mode == 3 || mode == 0) && isOnScreen()) {
            focus = this;
        }

        // A mode 0 sprite only claims focus and does nothing else. State 1 sets mode 0 when a
        // walker reaches its limit, which stops it from the next tick on.
        if (mode == 0) {
            return;
        }

        Sprite2 eventTarget = GameCanvas.hero;
        reach = 20;
        minGap = 65;
        updateMovement();

        // The queued state is applied after movement and before the switch, so the switch already
        // runs it this tick. Resetting to -1 keeps it from being applied again.
        if (nextState != -1) {
            setState(nextState);
            nextState = -1;
        }

        // aimX and aimY are static and shared by every sprite. The last sprite updated
        // outside states 4 and 9 sets them, and state 4 reads them when it aims its spawn.
        if (state != 9 && state != 4) {
            aimX = x;
            aimY = (bounds[1] + bounds[3]) / 2;
        }

        switch (state) {
            case 0:
                speedX = 0;
                if (playerInRange) {
                    if (mode == 1) { // boss
                        if (current == null) {
                            current = this;
                        }

                        if (!canHit) {
                            setState(1);
                        } else if (edgeDistance >= 94) {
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
                    speedX = facingLeft ? 1792 : -1792;
                } else {
                    speedX = facingLeft ? 1280 : -1280;
                }
                if (mode == 1) {
                    if (playerInRange) {
                        if (canHit) {
                            speedX = 0;
                            if (edgeDistance < 94) {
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
                        if (x >= eventTarget.x) {
                            eventTarget.x = bounds[0] + (eventTarget.bounds[0] - eventTarget.x);
                        } else if (x <= eventTarget.x) {
                            eventTarget.x = bounds[2] + (eventTarget.bounds[2] - eventTarget.x);
                        }
                    }

                    // In this state minX is the left limit and maxX the right limit. Reaching
                    // the limit for the current facing stops the sprite and puts it in mode 0.
                    if (!facingLeft && x <= minX || facingLeft && x >= maxX) {
                        speedX = 0;
                        mode = 0;
                        setState(0);
                    }
                }
                break;

            case 4:
                if (x > arenaLeft && x < arenaRight) {
                    if (overlaps(bounds, GameCanvas.hero.hitBox)) {
                        speedY = 0;
                        speedX = 0;
                        setState(5);
                        spawn(62, 51, 0, 302);
                        lastSpawned.x = GameCanvas.hero.x + (GameCanvas.hero.facingLeft ? -60 : 60);
                        lastSpawned.y = GameCanvas.hero.y - 40;
                        // The shift binds looser than the minus, so the whole difference is scaled
                        // by 256 and then spread over 10 steps. For example, 50 units apart gives
                        // 50 * 256 / 10 = 1280.
                        lastSpawned.minX = (aimX - lastSpawned.x << 8) / 10;
                        lastSpawned.maxX = (aimY - lastSpawned.y << 8) / 10;
                        GameCanvas.addActor(lastSpawned);
                        GameCanvas.hero.clearAttached();
                        break;
                    }

                    if (overlaps(bounds, eventTarget.bounds)) {
                        speedY = 0;
                        speedX = 0;
                        if (eventTarget.state != 60) {
                            eventTarget.applyEvent(42, 4, 0, this);
                        } else {
                            eventTarget.applyEvent(34, 0, 0, this);
                        }
                        break;
                    }

                    if (GameCanvas.hero.attached == null) {
                        GameCanvas.hero.createAttached(3, 4, 32, 302);
                    }
                    GameCanvas.hero.attached.y = GameCanvas.hero.y - 80;
                    GameCanvas.hero.attached.x = GameCanvas.hero.x;
                    GameCanvas.hero.attached.facingLeft = false;
                    if (y >= eventTarget.y) {
                        minX = (eventTarget.x - x << 8) / 6;
                        speedX = minX;
                        speedY = 0;
                        break;
                    }
                    speedX = 0;
                    speedY = maxX;
                    break;
                }

                // The sprite has left the arena. A fresh aim at the player's vertical middle is
                // stored before it leaves the canvas.
                minX = (eventTarget.x - x << 8) / 6;
                maxX = ((eventTarget.bounds[1] + eventTarget.bounds[3]) / 2 - y << 8) / 6;
                setState(23);
                GameCanvas.removeActor(this);
                hasSpawned = false;
                GameCanvas.hero.clearAttached();
                break;

            case 5:
                if (isAnimDone()) {
                    GameCanvas.removeActor(this);
                    hasSpawned = false;
                }
                break;

            case 7:
                if (isAnimDone()) {
                    setState(0);
                }
                break;

            case 8:
                speedX = 0;
                // This runs only on the first tick of frame 4, so each shooting animation fires at
                // most one shot.
                if (animFrame == 4 && animTick == 0) {
                    shotCount++;
                    spawn(50, 41, GameCanvas.randomRange(0, 2) == 0 ? 4 : 9, drawPriority);
                    lastSpawned.x += !facingLeft ? -50 : 50;
                    lastSpawned.y -= 72;
                    lastSpawned.minX = (eventTarget.x - x << 8) / 6;
                    lastSpawned.maxX = (eventTarget.y - y << 8) / 6;
                    // Facing comes from whether the player is higher (smaller y) than the
                    // shooter, not from which side the player is on.
                    lastSpawned.facingLeft = eventTarget.y < y;
                    lastSpawned.flags |= 0x10;
                    lastSpawned.mode = -1;
                    GameCanvas.addActor(lastSpawned);
                    // Clearing spawned keeps later code from touching a sprite that now belongs to
                    // the canvas.
                    lastSpawned = null;
                    // While this is true, states 0 and 1 pick idle over another shot, so only one
                    // projectile is out at a time. Every path that removes it resets the flag.
                    hasSpawned = true;
                }

                // This runs on every tick of state 8. Resetting shotCount makes it trigger once
                // per fifth shot, and only in level mode 4.
                if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] == 4 && shotCount != 0 && shotCount % 5 == 0) {
                    setState(22);
                    GameCanvas.autoScroll = true;
                    GameCanvas.hudDirty = false;
                    shotCount = 0;
                }

                if (isAnimDone()) {
                    setState(0);
                }
                break;

            case 9:
                speedX = minX;
                speedY = maxX;

                if (overlaps(bounds, GameCanvas.hero.hitBox)) {
                    speedY = 0;
                    speedX = 0;
                    setState(5);
                    break;
                }

                if (overlaps(bounds, eventTarget.bounds)) {
                    speedY = 0;
                    speedX = 0;
                    setState(5);
                    if (eventTarget.state != 60) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    } else {
                        eventTarget.applyEvent(34, 0, 0, this);
                    }
                    break;
                }

                // Remove once it leaves the visible area
                if (x - GameCanvas.cameraX > 320 || x - GameCanvas.cameraX < 0
                        || y - GameCanvas.cameraY > 240 || y - GameCanvas.cameraY < 0) {
                    GameCanvas.removeActor(this);
                    hasSpawned = false;
                }
                break;

            case 10:
                if (animFrame == 0 && animTick == 0) {
                    GameCanvas.playSound(28);
                }

                GameCanvas.hero.clearAttached();

                if (isAnimDone()) {
                    spawn(34, 32, 8, 301);
                    lastSpawned.mode = bulletType;
                    lastSpawned.flags |= 0x10;
                    lastSpawned.x = GameCanvas.hero.x;
                    lastSpawned.y = GameCanvas.hero.y;
                    // The new sprite keeps this id as its targetId, and checkContact looks
                    // the target up by it later.
                    lastSpawned.targetId = id;
                    GameCanvas.addActor(lastSpawned);
                    lastSpawned = null;
                }
                break;

            case 11:
                if (isAnimDone()) {
                    if (mode == 1) {
                        setState(0);
                        GameCanvas.savedMusic = 27;
                        GameCanvas.hero.drawPriority = 101;
                        GameCanvas.hero.setState(92);
                    } else {
                        setState(1);
                    }
                }
                break;

            case 12:
                // Once level with or below the player, aim back at the return point saved in state
                // 23. returning is static, so only one sprite can be in this phase at a time.
                if (y >= eventTarget.y) {
                    minX = (returnX - x << 8) / 6;
                    maxX = (returnY - y << 8) / 6;
                    returning = true;
                }

                // The return ends when the sprite climbs back to the saved height.
                if (returning && y <= returnY) {
                    speedX = 0;
                    speedY = 0;
                    setState(7);
                    returning = false;
                    break;
                }

                // At the arena edges horizontal travel stops, but vertical travel continues.
                if (x <= arenaLeft || x >= arenaRight) {
                    minX = 0;
                }

                if (overlaps(bounds, eventTarget.bounds)) {
                    speedY = 0;
                    speedX = 0;
                    if (eventTarget.state != 60) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    } else {
                        eventTarget.applyEvent(34, 0, 0, this);
                    }
                }

                speedX = minX;
                speedY = maxX;
                break;

            case 13:
                // Frame 4 of each 14-frame cycle plays the sound. From frame 4 on, the player is
                // pulled 7 units per tick while within 140 units in front.
                if (animFrame % 14 == 4) {
                    GameCanvas.startShake(10, false);
                }

                // Pull the player towards this sprite
                if (animFrame % 14 >= 4) {
                    if (facingLeft && GameCanvas.hero.x > x && GameCanvas.hero.x < x + 140) {
                        GameCanvas.hero.x += 7;
                    } else if (!facingLeft && GameCanvas.hero.x < x && GameCanvas.hero.x > x - 140) {
                        GameCanvas.hero.x -= 7;
                    }
                }

                // Damage lands only during frame 4. A player in state 60 facing the same way gets
                // event 34 instead of 4.
                if (overlaps(hitBox, eventTarget.bounds) && animFrame == 4) {
                    if (GameCanvas.hero.state == 60 && GameCanvas.hero.facingLeft == facingLeft) {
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
                if (animFrame == 0 && animTick == 0) {
                    GameCanvas.playSound(27);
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
                    if (hitStreak < 2) {
                        zoneType = 70;
                    } else {
                        hitStreak = 0;
                        zoneType = 140;
                    }
                }
                break;

            case 16:
                // A hit needs the player's attack box and opposite facing. Setting stateTimer to
                // zoneType ends the pause this tick: with 70, the increment gives 71, which
                // passes the check below.
                if (overlaps(bounds, eventTarget.hitBox) && facingLeft == !eventTarget.facingLeft) {
                    hitStreak++;
                    stateTimer = zoneType;
                    // Integer division: a table entry of 250 costs 2 health, and any entry under
                    // 100 costs nothing.
                    health -= damageTable[GameCanvas.currentCharacter] / 100;

                    if (health <= 0) {
                        setState(10);
                        speedX = 0;
                        break;
                    }
                }

                stateTimer++;

                if (GameCanvas.hero.state == 107) {
                    if (attached == null || attached.type == 3 && attached.state != 5) {
                        attached = null;
                    }

                    // Facing is reversed at x 1083 and 1281 before the carry in state 17 starts,
                    // so the carry heads back inside that range.
                    if (GameCanvas.isKeyPressed(65568)) {
                        if (!facingLeft && x <= 1083) {
                            facingLeft = true;
                        }

                        if (facingLeft && x >= 1281) {
                            facingLeft = false;
                        }

                        setState(17);

                        speedX = facingLeft ? 768 : -768;
                        break;
                    }
                }

                if (stateTimer >= zoneType) {
                    speedX = 0;
                    setState(0);
                    if (GameCanvas.hero.state == 107) {
                        GameCanvas.hero.setState(62);
                    }
                    attached = null;
                }
                break;

            case 17:
                // The player is held 30 units ahead of this sprite, on the side the player faces,
                // while it moves.
                GameCanvas.hero.x = x + (GameCanvas.hero.facingLeft ? 30 : -30);
                if (attached != null) {
                    attached.x = x;
                }

                if (isAnimDone()) {
                    speedX = 0;
                    if (!grabSucceeded) {
                        setState(16);
                        break;
                    }
                    GameCanvas.savedMusic = 27;
                    GameCanvas.hero.drawPriority = 100;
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
                    focus.setState(11);
                    GameCanvas.hero.setState(62);
                }
                break;

            // State 19 has no break and also runs the state 21 body. In modes 2 and 3 the overlap
            // check can send event 42 twice in one tick, and in level mode 4 pendingSound ends as
            // 9, not 4.
            case 19:
                if (mode == 2 || mode == 3) {
                    GameCanvas.scrollTargetX = 4;
                    computeBounds();
                    if (overlaps(bounds, eventTarget.bounds)) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    }
                }
                // falls through

            case 21:
                speedX = 0;
                speedY = 0;
                if (mode == 2 || mode == 3) {
                    if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] == 4) {
                        GameCanvas.scrollTargetX = 9;
                    }

                    computeBounds();

                    if (overlaps(bounds, eventTarget.bounds)) {
                        eventTarget.applyEvent(42, 4, 0, this);
                    }
                }
                break;

            case 22:
                if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] == 4) {
                    facingLeft = false;
                }
                if (mode == 2 || mode == 3) {
                    computeBounds();
                    // Flag 0x80 turns off this contact check.
                    if ((flags & 0x80) == 0) {
                        if (overlaps(bounds, eventTarget.bounds)) {
                            GameCanvas.autoScroll = false;
                            eventTarget.setState(39);
                        } else if (eventTarget.state == 1 || eventTarget.state == 2) {
                            // While the player is in state 1 or 2, the test box is the player's
                            // box widened by 10 on each side.
                            int[] reachBox = new int[4];
                            reachBox[0] = eventTarget.bounds[0] - 10;
                            reachBox[1] = eventTarget.bounds[1];
                            reachBox[2] = eventTarget.bounds[2] + 10;
                            reachBox[3] = eventTarget.bounds[3];
                            if (overlaps(bounds, reachBox)) {
                                GameCanvas.autoScroll = false;
                                eventTarget.setState(39);
                            }
                        }
                    }
                }
                break;

            case 23:
                if (animFrame == 0 && animTick == 0) {
                    GameCanvas.playSound(-1);
                }

                if (isAnimDone()) {
                    // The return point is 60 units to the side away from the player, at the
                    // current height.
                    minX = (eventTarget.x - x << 8) / 6;
                    maxX = ((eventTarget.bounds[1] + eventTarget.bounds[3]) / 2 - y << 8) / 6;
                    returnX = x + (eventTarget.x < x ? 60 : -60);
                    returnY = y;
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
        if (id == 340 && GameCanvas.currentLevelIdx == 0) {
            if (health > 0
                    && Math.abs(x - GameCanvas.hero.x) < 160
                    && Math.abs(y - GameCanvas.hero.y) < 50) {
                // Within 160 units across and 50 vertically of a live sprite, the player spawns
                // something 80 units above its middle.
                GameCanvas.hero.ensureChild(5, (GameCanvas.hero.bounds[0] + GameCanvas.hero.bounds[2]) / 2, GameCanvas.hero.y - 80);
            }
            if (health > 0 && Math.abs(x - GameCanvas.hero.x) > 63
                    && GameCanvas.hero.attached != null) {
                GameCanvas.hero.clearAttached();
            }
            if (health <= 0) {
                GameCanvas.hero.clearAttached();
            }

            // An attached sprite of category 3 in state 5 is kept centred 80 units above the
            // player.
            if (GameCanvas.hero.attached != null && GameCanvas.hero.attached.type == 3 && GameCanvas.hero.attached.state == 5) {
                GameCanvas.hero.attached.x = (GameCanvas.hero.bounds[0] + GameCanvas.hero.bounds[2]) / 2;
                GameCanvas.hero.attached.y = GameCanvas.hero.y - 80;
            }
        }

        switch (state) {
            case 0: // idle
                speedX = 0;

                if (playerInRange) {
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
                if (!isClimbable(GameCanvas.hero.state) || edgeDistance >= 320 || facingLeft != GameCanvas.hero.facingLeft) {
                    speedX = 0;
                    break;
                }

                if (edgeDistance < 150) {
                    speedX = 0;
                    if (isAnimDone()) {
                        setState(2);
                    }
                } else {
                    // It closes in at 3840, faster than the 2560 charge of state 3.
                    speedX = facingLeft ? 3840 : -3840;
                }
                break;

            case 2:
                if (isAnimDone()) {
                    setState(3);
                }
                break;

            case 3:
                speedX = facingLeft ? 2560 : -2560;
                if (playerInRange) {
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
                speedX = 0;
                if (isAnimDone()) {
                    // The delay before the lunge is drawn from randomRange(5, 15) and counted down
                    // in state 5.
                    stateTimer = GameCanvas.randomRange(5, 15);
                    setState(5);
                }
                break;

            case 5: // delay
                speedX = 0;
                stateTimer--;
                if (stateTimer <= 0) {
                    setState(6); // lunge
                }
                break;

            case 6: // lunge
                speedX = 0;

                if (isAnimDone()) {
                    stateTimer = 10;
                    setState(7); // post-lunge cooldown
                } else {
                    // An attack box with equal left and right edges is empty, so no hit is tested
                    // on that frame.
                    if (hitBox[0] != hitBox[2]) {
                        if (overlaps(GameCanvas.hero.bounds, hitBox)) {
                            if (GameCanvas.hero.state == 60 && isOnRope()) {
                                GameCanvas.hero.applyEvent(34, 0, 0, this);
                            } else {
                                GameCanvas.hero.applyEvent(4, 0, 0, this);
                            }
                        }
                    }
                }
                break;

            case 7: // post-lunge cooldown
                speedX = 0;
                stateTimer--;

                if (stateTimer <= 0) {
                    if (canHit) {
                        setState(4);
                    } else if (playerInRange && canStrike) {
                        setState(3);
                    }
                }
                break;

            case 8: // turn around
                speedX = 0;

                if (isAnimDone()) {
                    prepareTurn();
                    facingLeft = !facingLeft;
                    speedX = 0;

                    if (health > 0) {
                        setState(7); // back to cooldown
                    } else {
                        setState(9); // death animation
                    }
                }
                break;

            case 9: // death animation
                speedX = 0;
                speedY = 0;

                if (isAnimDone()) {
                    // Releasing current lets another boss claim the slot.
                    if (current == this) {
                        current = null;
                    }
                    setState(12);
                    flags &= ~0x10;
                }
                break;

            case 12: // dead
                if (current == this) {
                    current = null;
                }
                health = 0;
                flags &= ~0x10;
                break;

            case 15: {
                speedX = 0;
                speedY = 0;

                int edgeY = bounds[3];
                int edgeX = bounds[2];
                if (facingLeft) {
                    edgeX = bounds[0];
                }

                // Solid tile below the edge, free space in front of it
                boolean onLedge = GameCanvas.getTile(edgeX / 24, edgeY / 24 + 1) >= 12
                        && GameCanvas.getTile(edgeX / 24, edgeY / 24) < 12
                        && GameCanvas.getTile(edgeX / 24, bounds[1] / 24) < 12;

                if (onLedge) {
                    // The sprite is nudged back 10 units each tick while its rear edge is over a
                    // ledge.
                    x = facingLeft ? x - 10 : x + 10;
                }

                if (isAnimDone()) {
                    setState(0); // idle
                }
                break;
            }

            case 16:
                accelY = 0;
                speedX = 0;

                if (isAnimDone()) {
                    prepareTurn();
                    facingLeft = !facingLeft;
                    speedX = 0;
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
        takeHit(heroDamage[GameCanvas.currentCharacter]);
    }

    /**
     * Player capture for idle portal and trap sprites. maxX 1 marks a portal.
     */
    private void checkContact() {
        switch (state) {
            case 0:
                // Last actions 42 and 45 exclude a player who was just captured, so the capture
                // does not repeat.
                if ((isAirState(GameCanvas.hero.state) || GameCanvas.hero.state == 24
                        || GameCanvas.hero.state == 25 || GameCanvas.hero.state == 21
                        || GameCanvas.hero.state == 22 || GameCanvas.hero.state == 20)
                        && overlaps(GameCanvas.hero.bounds, bounds)
                        && GameCanvas.hero.prevState != 42
                        && GameCanvas.hero.prevState != 45) {
                    GameCanvas.resetInput();
                    GameCanvas.hero.x = x;
                    GameCanvas.hero.y = y;
                    GameCanvas.hero.speedY = 0;
                    GameCanvas.hero.speedX = 0;

                    GameCanvas.hero.setState(maxX == 1 ? 40 : 42);
                    GameCanvas.playSound(-1);
                }

                if (maxX == 1 && overlaps(GameCanvas.hero.bounds, bounds)) {
                    portalTouched = true;
                    // The linked target is looked up once, on first touch. A targetId of -1 means
                    // there is none.
                    if (target == null && targetId != -1) {
                        target = GameCanvas.findActorById(targetId);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Trigger handling when the player touches this sprite
    private void interact() {
        Sprite2 player = GameCanvas.hero;
        switch (state) {
            case 5:
                if (overlaps(bounds, GameCanvas.hero.bounds)
                        && (GameCanvas.isKeyDown(16388) || GameCanvas.isKeyPressed(16388)
                        || (GameCanvas.hero.facingLeft ? GameCanvas.isKeyDown(2) : GameCanvas.isKeyDown(8)))) {
                    GameCanvas.hero.setState(21);
                }
                return;
            case 12:
                if (overlaps(bounds, player.bounds)) {
                    GameCanvas.startShake(zoneType, false);
                    GameCanvas.removeActor(this);
                }
                return;
            case 20:
                if (!GameCanvas.paused) {
                    // The trigger is ignored while currentLevel is below the save-slot value at
                    // index 11 plus currentCharacter.
                    int threshold = GameCanvas.readByte(GameCanvas.saveBlob, 11 + GameCanvas.currentCharacter);
                    if (GameCanvas.currentLevelIdx < threshold) return;
                    computeBounds();
                    if (overlaps(player.bounds, bounds) && effectTimer == 0) {
                        // When minX is 16388 the player must be in state 4 or 90; any other minX
                        // accepts any touch.
                        if (minX != 16388 || player.state == 4 || player.state == 90) {
                            if (GameCanvas.showDialog(0, 4 + GameCanvas.currentLevelIdx, zoneType, -1)) {
                                GameCanvas.setScreen(21);
                                GameCanvas.dialogCloseKeys = minX;
                            }
                            // The sprite is released whether or not tryPlace succeeds, so the
                            // trigger fires only once.
                            GameCanvas.removeActor(this);
                        }
                    }
                }
                return;
            case 21:
                if (overlaps(player.bounds, bounds) && effectTimer == 0) {
                    if (GameCanvas.showDialog(2, 4 + GameCanvas.currentLevelIdx, zoneType, delayTimer)) {
                        GameCanvas.setScreen(21);
                    }
                    // Flag 0x20 is set even when tryPlace fails.
                    flags |= 0x20;
                    GameCanvas.removeActor(this);
                }
                return;
            case 25:
                // deactivate the linked type-36 sprite
                if (overlaps(player.bounds, bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        // A linked sprite with zoneType 1 is never removed here.
                        if (s != null && s.type == 36 && s.zoneType != 1) {
                            // Each link is cleared only if it still holds this sprite's matching
                            // edge, so a link set by another sprite is kept.
                            if (s.zoneType == 10 && s.bounds[0] == GameCanvas.lockMinX) GameCanvas.lockMinX = 0;
                            if (s.zoneType == 11 && s.bounds[2] == GameCanvas.lockMaxX) GameCanvas.lockMaxX = 0;
                            if (s.zoneType == 12 && s.bounds[1] == GameCanvas.lockMinY) GameCanvas.lockMinY = 0;
                            if (s.zoneType == 13 && s.bounds[3] == GameCanvas.lockMaxY) GameCanvas.lockMaxY = 0;
                            if (GameCanvas.cameraZone != null) GameCanvas.cameraZone = null;
                            GameCanvas.removeActor(s);
                        }
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 28:
                if (overlaps(GameCanvas.hero.bounds, bounds)) {
                    int pState = GameCanvas.hero.state;
                    // The launch states are skipped, so a launch in progress is not restarted.
                    if (pState != 47 && pState != 67 && pState != 68 && pState != 69 &&
                        pState != 70 && pState != 71 && pState != 48) {
                        jumpQueued = false;
                        if (target == null && targetId != -1) {
                            target = GameCanvas.findActorById(targetId);
                        }
                        // Copies this sprite's position first, then a found target's position
                        // overrides it.
                        GameCanvas.hero.x = x;
                        GameCanvas.hero.y = y;
                        if (target != null) {
                            GameCanvas.hero.accelY = 0;
                            GameCanvas.hero.x = target.x;
                            GameCanvas.hero.y = target.y - 3;
                            GameCanvas.hero.facingLeft = !target.facingLeft;
                        }
                        // A hitStreak of 0 gives the stronger launch (2560, 1328, state 47);
                        // otherwise a weaker one (2304, 1196, state 67) with the attached sprite
                        // 90 units ahead and 50 above.
                        if (target.hitStreak == 0) {
                            GameCanvas.hero.speedX = target.facingLeft ? 2560 : -2560;
                            GameCanvas.hero.speedY = 1328;
                            GameCanvas.hero.setState(47);
                        } else {
                            GameCanvas.hero.speedX = target.facingLeft ? 2304 : -2304;
                            GameCanvas.hero.speedY = 1196;
                            GameCanvas.hero.setState(67);
                            gaugeValue = 0;
                            GameCanvas.hero.createAttached(3, 4, 39, 302);
                            GameCanvas.hero.attached.y = GameCanvas.hero.y - 50;
                            GameCanvas.hero.attached.x = GameCanvas.hero.x + (GameCanvas.hero.facingLeft ? -90 : 90);
                            GameCanvas.hero.attached.facingLeft = false;
                        }
                    }
                }
                return;
            case 30:
                if (overlaps(GameCanvas.hero.bounds, bounds)) {
                    int pState = GameCanvas.hero.state;
                    if (pState != 47 && pState != 67 && pState != 68 && pState != 69 &&
                        pState != 70 && pState != 71) {
                        // Outside the launch states the attached sprite is dropped, except in
                        // state 106, and nothing more is done.
                        if (GameCanvas.hero.attached != null && GameCanvas.hero.state != 106) {
                            GameCanvas.hero.clearAttached();
                        }
                        return;
                    }
                    if (!jumpQueued) {
                        // Attaches a new marker only when no type-3 sprite in state 29 is attached
                        // already.
                        if (GameCanvas.hero.attached == null || GameCanvas.hero.attached.type != 3
                                || GameCanvas.hero.attached.state != 29) {
                            GameCanvas.hero.createAttached(3, 4, 29, 302);
                        }
                    }
                    if (GameCanvas.hero.attached != null) {
                        GameCanvas.hero.attached.y = GameCanvas.hero.y - 50;
                        // Keeps the attached sprite 60 units ahead of the player and 50 above it
                        // on every overlapping frame.
                        GameCanvas.hero.attached.x = GameCanvas.hero.x + 60 * (GameCanvas.hero.facingLeft ? -1 : 1);
                        GameCanvas.hero.attached.facingLeft = false;
                    }
                    if (GameCanvas.hero.attached != null && jumpQueued) {
                        GameCanvas.hero.clearAttached();
                    }
                    if (target == null && targetId != -1) {
                        target = GameCanvas.findActorById(targetId);
                    }
                    swinging = true;
                    if (target == null) {
                        // With no target the stored coordinates fall back to 0,0.
                        launchX = 0;
                        launchY = 0;
                    } else {
                        launchX = target.x;
                        launchY = target.y;
                    }
                }
                return;
            case 32:
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 19 && s.state == 0) {
                            s.flags |= 16;
                            s.setState(1);
                        }
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 34:
                if (overlaps(bounds, player.bounds)) {
                    GameCanvas.chaseLeft = player.facingLeft;
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50) {
                            // -129 clears flag 128; facing right sets it instead and leaves the
                            // linked sprite's state unchanged.
                            if (!player.facingLeft) {
                                s.flags |= 128;
                            } else {
                                s.flags &= -129;
                                s.setState(22);
                            }
                        }
                    }
                }
                return;
            case 35:
                if (overlaps(bounds, player.bounds)) {
                    GameCanvas.startShake(zoneType, false);
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50 && s.state == 22) {
                            s.flags |= 16;
                            s.setState(8);
                        }
                    }
                    GameCanvas.chaseLeft = false;
                    GameCanvas.autoScroll = true;
                    shotCount = 0;
                    GameCanvas.removeActor(this);
                }
                return;
            case 36:
                if (overlaps(bounds, player.bounds)) {
                    GameCanvas.startShake(zoneType, false);
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(22);
                        }
                    }
                    GameCanvas.chaseLeft = true;
                    if (GameCanvas.hero.type != 53) {
                        GameCanvas.hero.type = 53;
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 37:
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(19);
                            s.facingLeft = true;
                        }
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 38:
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(21);
                            s.facingLeft = true;
                        }
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 39:
                if (overlaps(bounds, player.bounds)) {
                    GameCanvas.chaseLeft = false;
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(22);
                            s.facingLeft = !GameCanvas.partner.facingLeft;
                        }
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 40:
                if (overlaps(bounds, player.bounds)) {
                    bossTriggered = true;
                    if (targetId != -1) {
                        // bulletType is replaced only when a link id is set.
                        bulletType = targetId;
                    }
                    GameCanvas.removeActor(this);
                }
                return;
            case 41:
                // This trigger is not released, so arenaLeft and arenaRight are written again on
                // every overlapping frame.
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        if (s != null && s.type == 50) {
                            arenaLeft = minX;
                            arenaRight = maxX;
                        }
                    }
                }
                return;
        }
    }

    private void updateType12() {
        // maxX counts frames; event 42 fires at most once per idleLimit + 1 frames while the
        // player overlaps.
        maxX++;
        switch (state) {
            case 4:
                if (isAnimDone()) {
                    payload = 0;
                    setState(5);
                }
                if (maxX > idleLimit && overlaps(GameCanvas.hero.bounds, bounds)) {
                    maxX = 0;
                    GameCanvas.hero.applyEvent(42, 4, 0, this);
                }
                return;
            case 5:
                if (payload < zoneType) {
                    payload++;
                    // When bounds[3] reaches hitStreak, shots jumps past zoneType, so no child is
                    // spawned.
                    if (bounds[3] >= hitStreak) payload = zoneType + 1;
                    // Spawns exactly once, when shots first equals zoneType.
                    if (payload == zoneType) {
                        spawn(12, 12, 4, 100);
                        lastSpawned.y = bounds[3];
                        lastSpawned.flags |= 0x10;
                        lastSpawned.zoneType = zoneType;
                        lastSpawned.minX = minX;
                        lastSpawned.hitStreak = hitStreak;
                        GameCanvas.addActor(lastSpawned);
                        // spawned is a shared static; clearing it after addSprite keeps the next
                        // spawn from acting on this child.
                        lastSpawned = null;
                    }
                }
                if (maxX > idleLimit && overlaps(GameCanvas.hero.bounds, bounds)) {
                    maxX = 0;
                    GameCanvas.hero.applyEvent(42, 4, 0, this);
                }
                return;
            case 6:
            case 7:
                if (target == null && targetId > 0) {
                    target = GameCanvas.findActorById(targetId);
                }
                // timer 0 means ready. After a grab it counts up to zoneType; then it is set to
                // -15 and counts back up to 0, which gives 15 frames before the next grab.
                if (stateTimer != 0) stateTimer++;
                if (GameCanvas.hero.y < bounds[3] && isAirState(GameCanvas.hero.state) &&
                    overlaps(GameCanvas.hero.bounds, bounds) && stateTimer == 0) {
                    GameCanvas.hero.x = x;
                    GameCanvas.hero.y = y;
                    GameCanvas.hero.speedY = GameCanvas.hero.speedX = 0;
                    if (target != null) {
                        GameCanvas.hero.facingLeft = target.x - x < 0;
                    }
                    stateTimer = 1;
                    int pstate = GameCanvas.randomRange(98, 100);
                    // A player already in state 100 or 101 gets state 99 or 98 in place of the
                    // random one.
                    if (GameCanvas.hero.state == 100) pstate = 99;
                    else if (GameCanvas.hero.state == 101) pstate = 98;
                    GameCanvas.hero.setState(pstate);
                    GameCanvas.hero.target = this;
                }
                if (stateTimer > zoneType && (GameCanvas.hero.state == 98 || GameCanvas.hero.state == 99)) {
                    stateTimer = -15;
                    GameCanvas.hero.setState(24);
                }
                return;
            default:
                // Flag 0x100 blocks grabbing, and a player whose target is already this sprite is
                // not grabbed again.
                if (isAirState(GameCanvas.hero.state) && overlaps(GameCanvas.hero.bounds, bounds) &&
                    GameCanvas.hero.target != this && (flags & 0x100) == 0 &&
                    GameCanvas.getTile(GameCanvas.hero.x / 24, GameCanvas.hero.y / 24 + 2) < 12) {
                    GameCanvas.hero.attach(this);
                    GameCanvas.hero.setState(81);
                    GameCanvas.resetInput();
                    // Centres the player horizontally on this sprite's box.
                    GameCanvas.hero.x = (bounds[0] + bounds[2]) / 2;
                    GameCanvas.hero.accelX = GameCanvas.hero.accelY = GameCanvas.hero.speedX = 0;
                    GameCanvas.hero.speedY = mode == 1 ? 0 : 1536;
                }
                if (GameCanvas.hero.target == this) {
                    // Touching hitBox drops the player 24 units and detaches it; leaving bounds
                    // only detaches it.
                    if (overlaps(GameCanvas.hero.bounds, hitBox)) {
                        GameCanvas.hero.drawPriority = 101;
                        GameCanvas.hero.attach(null);
                        GameCanvas.hero.y += 24;
                        GameCanvas.hero.setState(24);
                    }
                    if (!overlaps(GameCanvas.hero.bounds, bounds)) {
                        GameCanvas.hero.drawPriority = 101;
                        GameCanvas.hero.attach(null);
                    }
                    // In mode 1 a shots value of -1 spawns one child; setting shots to 0 stops
                    // further spawns until it is -1 again.
                    if (mode == 1 && payload == -1) {
                        payload = 0;
                        spawn(12, 12, 4, 100);
                        lastSpawned.flags |= 0x10;
                        lastSpawned.zoneType = zoneType;
                        lastSpawned.minX = minX;
                        lastSpawned.hitStreak = bounds[3];
                        GameCanvas.addActor(lastSpawned);
                        lastSpawned = null;
                    }
                }
                return;
        }
    }

    // Per-type state advancement for types 19 and 48
    private void advanceState() {
        switch (type) {
            case 19:
                switch (state) {
                    case 0:
                        return;
                    case 1:
                        // Wakes the linked type-19 sprite only while it is still in state 0, so a
                        // chain of linked sprites starts one link per frame.
                        if (targetId != -1) {
                            Sprite2 s = GameCanvas.findActorById(targetId);
                            if (s != null && s.type == 19 && s.state == 0) {
                                s.flags |= 16;
                                s.setState(1);
                            }
                        }
                        if (--zoneType < 0) setState(2);
                        return;
                    case 2:
                        if (overlaps(GameCanvas.hero.bounds, bounds)) {
                            if (mode == 0) {
                                GameCanvas.hero.applyEvent(42, 93, 0, this);
                            } else if (zoneType <= 0) {
                                zoneType = 1;
                                GameCanvas.hero.applyEvent(4, 0, 0, this);
                            }
                        }
                        // -17 clears flag 16.
                        if (isAnimDone()) { flags &= -17; setState(3); }
                        return;
                    case 3:
                    case 4:
                        if (mode == 0 && overlaps(GameCanvas.hero.bounds, bounds)) {
                            if (GameCanvas.hero.state != 39) {
                                // Stops the player only when it faces into this sprite: facing
                                // right with the sprite's left edge at or past the player's, or
                                // facing left with the sprite's right edge at or before the
                                // player's.
                                if ((bounds[0] >= GameCanvas.hero.bounds[0] || GameCanvas.hero.facingLeft) &&
                                    (bounds[2] <= GameCanvas.hero.bounds[2] || !GameCanvas.hero.facingLeft)) {
                                    GameCanvas.hero.setState(0);
                                    GameCanvas.hero.speedX = 0;
                                    GameCanvas.resetInput();
                                }
                            }
                        }
                        return;
                    case 5:
                        // Level 3 keeps the sprite in state 5.
                        if (GameCanvas.currentLevelIdx != 3) {
                            setState(6);
                            zoneType = 25 + GameCanvas.randomRange(0, 8);
                            createAttached(3, 4, 44, 302);
                            attached.x = x;
                            attached.y = y - 50;
                        }
                        return;
                    case 6:
                        if (--zoneType < 0) { attached = null; setState(7); }
                        return;
                    case 7: {
                        Sprite2 s = GameCanvas.findActorById(targetId);
                        // Setting the linked sprite's timer to 1 lets it apply event 4 only once
                        // until its timer drops back to 0 or below.
                        if (s != null && s.stateTimer <= 0 && overlaps(GameCanvas.hero.bounds, bounds)) {
                            s.stateTimer = 1;
                            GameCanvas.hero.applyEvent(4, 0, 0, this);
                        }
                        if (state == 7) {
                            // Starting at zoneType 5, state 8 releases the sprite on its sixth
                            // frame.
                            if (isAnimDone()) { setState(8); zoneType = 5; }
                        } else if (--zoneType < 0) {
                            GameCanvas.removeActor(this);
                        }
                        return;
                    }
                    case 8:
                        if (--zoneType < 0) GameCanvas.removeActor(this);
                        return;
                    default:
                        return;
                }
            case 44:
                return;
            case 46:
                return;
            case 48:
                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                        // When the animation ends, state 1 moves to 3, state 2 returns to 0 and
                        // state 3 stays.
                        if (isAnimDone()) {
                            if (state == 2) {
                                setState(0);
                                return;
                            }
                            if (state == 1) {
                                setState(3);
                            }
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    // Lets the player stand on, push against or ride along with this sprite
    private void carryPlayer() {
        Sprite2 player = GameCanvas.hero;
        if (player.state == 28 || player.state == 30) {
            // While the player hangs or rides (states 28 and 30), the sprite carries the player
            // only if already latched and the player faces toward the sprite's centre, so turning
            // away lets the player drop off.
            if (arrived && (!player.facingLeft && player.x < x || player.facingLeft && player.x > x)) {
                player.speedX += speedX;
                player.speedY = speedY;
                player.y = bounds[1] + 1;
            }
            return;
        }

        // Both boxes are rebuilt first so every test below uses this frame's positions.
        computeBounds();
        player.computeBounds();
        if (!arrived) {
            boolean onTop = false;
            boolean atEdge = false;
            boolean touching = false;
            // strip along the player's feet
            int[] feet = new int[4];
            feet[0] = player.bounds[0];
            feet[1] = player.bounds[3] - 25;
            feet[2] = player.bounds[2];
            feet[3] = player.bounds[3];
            // onTop needs this sprite's top edge inside the 25-unit strip at the player's feet;
            // e.g. a player box bottom of 200 gives a strip of 175..200, so a top edge at 190
            // lands the player and one at 170 does not.
            if (overlaps(feet, bounds) && bounds[1] >= feet[1] && bounds[1] <= feet[3]) {
                onTop = true;
            }
            if (!onTop) {
                // widened area around the player's upper body, used for grabbing the ledge
                int[] reach = new int[4];
                // The reach box is 12 units wider on each side and shifted 20 units up, so the
                // sprite's top edge is found near the player's upper body rather than the feet.
                reach[0] = player.bounds[0] - 12;
                reach[1] = player.bounds[1] - 20;
                reach[2] = player.bounds[2] + 12;
                reach[3] = player.bounds[3] - 20;
                // A ledge grab needs the player moving sideways or in a flying state, with the
                // player still on the near side of the edge it faces, so walking away from a ledge
                // never grabs it.
                if ((player.speedX != 0 || isAirState(player.state)) && overlaps(reach, bounds)
                        && bounds[1] >= reach[1] && bounds[1] <= reach[3]
                        && (!player.facingLeft && player.x < bounds[0] || player.facingLeft && player.x > bounds[2])) {
                    atEdge = true;
                }
            }
            if (!onTop && !atEdge && overlaps(player.bounds, bounds)) {
                touching = true;
            }
            if (onTop) {
                // A hurt, knocked-back player with no health is not latched; arrived stays false
                // and the checks run again next frame.
                if (player.isHurt() && player.isKnockedBack() && player.health <= 0) {
                    return;
                }
                arrived = true;
                player.carried = this;
                if (player.speedY != 0) {
                    player.setState(27);
                }
                // The +1 keeps the player's box touching the sprite's top edge; once the boxes
                // stop overlapping, the branch at 592 clears arrived and carried.
                player.y = bounds[1] + 1;
                player.speedX += speedX;
                player.speedY = speedY;
            } else if (atEdge) {
                if (player.isHurt() && player.isKnockedBack() && player.health <= 0) {
                    return;
                }
                arrived = true;
                player.carried = this;
                player.setState(28);
                player.x = player.facingLeft ? bounds[2] : bounds[0];
                player.y = bounds[1];
                player.accelX = 0;
                player.accelY = 0;
                player.speedX = speedX;
                player.speedY = 0;
            } else if (touching) {
                // A touching contact never sets arrived, so the player is only pushed out and
                // never carried.
                if (speedY <= 0) {
                    player.speedY = 0;
                    // Pushes the player below the sprite, keeping the player's y-to-box-top
                    // offset; e.g. sprite bottom 100, y 130, box top 110 gives y 121 and box
                    // top 101.
                    player.y = bounds[3] + (player.y - player.bounds[1]) + 1;
                } else if (!player.facingLeft && speedX > 0) {
                    // Places the player's right box edge one unit before the sprite's left edge,
                    // keeping the x offset, so a sprite moving right shoves the player ahead of
                    // it.
                    player.x = bounds[0] - (player.bounds[0] - player.x) - 1;
                    player.accelX = 0;
                    player.speedX = 0;
                } else if (player.facingLeft && speedX < 0) {
                    player.x = bounds[2] + (player.x - player.bounds[0]) + 1;
                    player.accelX = 0;
                    player.speedX = 0;
                }
            }
        } else if (!overlaps(player.bounds, bounds)) {
            arrived = false;
            if (player.carried == this) {
                player.carried = null;
            }
        } else {
            // Restores carried if it was cleared while the boxes still overlap, so a latched
            // player keeps riding.
            if (player.carried == null) {
                player.carried = this;
                if (player.speedY > 0) player.setState(27);
            }
            if (player.state == 25) player.setState(27);
            player.y = bounds[1] + 1;
            // When isHeroAttacking() holds, the player's speed is replaced by this sprite's speed
            // rather than added to it.
            player.speedX = !isHeroAttacking() ? player.speedX + speedX : speedX;
            player.speedY = speedY;
        }
    }

    // A recent hit keeps flashTimer above 0 until it has counted down.
    private boolean isHurt() {
        return flashTimer > 0;
    }

    // The hit reactions 36 to 38 slide the sprite back.
    private boolean isKnockedBack() {
        return state >= 36 && state <= 38;
    }

	/**
	 * Distance from the camera centre counts in half-screen units (160 by 120). For example, dx =
	 * 340 and dy = 50 give 2 + 0 = 2. The result is also stored in distance. Types 9 and 0x3c skip
	 * this distance cull.
	 */
	public final boolean isOnScreen()
	{
		int dx = x - (GameCanvas.cameraX + 160);
		int dy = y - (GameCanvas.cameraY + 120);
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
			return overlaps(GameCanvas.hero.bounds, bounds);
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
			if (overlaps(GameCanvas.hero.bounds, hitBox) && GameCanvas.hero.y >= bounds[1] && GameCanvas.hero.y <= bounds[3] && GameCanvas.hero.state != 0x1e)
			{
				value = 1;
				if (GameCanvas.isKeyDown(65568))
				{
					comboStep = -1;
				}
			}
			else
			{
				value = 0;
			}
		}
		GameCanvas.hero.computeBounds();
		if (mode == 4)
		{
			if (GameCanvas.hero.carried == this && x <= anchorY)
			{
				if (GameCanvas.hero.bounds[0] < bounds[0])
				{
					// This keeps the carried player inside the platform by half the player's
					// width. For example, bounds[0] = 100 and a width of 20 give x = 110.
					GameCanvas.hero.x = bounds[0] + (GameCanvas.hero.bounds[2] - GameCanvas.hero.bounds[0] >> 1);
				}
				if (GameCanvas.hero.bounds[2] > bounds[2])
				{
					GameCanvas.hero.x = bounds[2] - (GameCanvas.hero.bounds[2] - GameCanvas.hero.bounds[0] >> 1);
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
			if (GameCanvas.hero.carried == this && (speedX != 0 || speedY != 0))
			{
				if (GameCanvas.hero.bounds[0] < bounds[0])
				{
					GameCanvas.hero.x = bounds[0] + (GameCanvas.hero.bounds[2] - GameCanvas.hero.bounds[0] >> 1);
				}
				if (GameCanvas.hero.bounds[2] > bounds[2])
				{
					GameCanvas.hero.x = bounds[2] - (GameCanvas.hero.bounds[2] - GameCanvas.hero.bounds[0] >> 1);
				}
				cameraLocked = true;
			}
			if (GameCanvas.hero.carried == this && speedX == 0 && speedY == 0)
			{
				cameraLocked = false;
			}
		}
		// Player state 0x1c halts the platform as well as phase 0.
		if (value == 0 || GameCanvas.hero.state == 0x1c)
		{
			speedX = 0;
			speedY = 0;
			setState(0);
		}
		else
		{
			if (mode == 4)
			{
				// Mode 4 shares payload across two waits. It rises for zoneType frames before
				// moving up to minX, then up to 2*zoneType before moving right past anchorY.
				if (y >= minX)
				{
					if (payload >= zoneType)
					{
						speedY = -hitStreak;
						payload = zoneType;
					}
					else
					{
						payload++;
						speedY = 0;
					}
				}
				else
				{
					speedY = 0;
				}
				if (x <= anchorY)
				{
					if (payload < (zoneType << 1))
					{
						payload++;
						speedX = 0;
					}
					else
					{
						speedX = hitStreak;
						payload = (zoneType << 1);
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
				// At either limit the platform pauses for zoneType frames and then reverses.
				if ((speedX < 0 && x <= minX) || (speedX > 0 && x >= maxX) || (speedX == 0 && payload > 0))
				{
					if (payload < zoneType)
					{
						payload++;
						speedX = 0;
					}
					else
					{
						payload = 0;
						hitStreak = -hitStreak;
						speedX = hitStreak;
					}
				}
			}
			else
			{
				speedY = hitStreak;
				if ((speedY < 0 && y <= minX) || (speedY > 0 && y >= maxX) || (speedY == 0 && payload > 0))
				{
					if (payload < zoneType)
					{
						payload++;
						sprite = this;
						sprite.speedY = 0;
					}
					else
					{
						payload = 0;
						hitStreak = -hitStreak;
						sprite = this;
						sprite.speedY = hitStreak;
					}
				}
			}
			setState(1);
		}
		carryPlayer();
	}

	private void updateGate()
	{
		switch (state)
		{
			case 0:
				// payload records which state already wrote its tiles, so the three tiles are
				// marked once per entry. For example, x = 100 covers columns 3 to 5.
				if (payload != 1)
				{
					payload = 1;
					for (int col = x / 24 - 1; col <= x / 24 + 1; col++)
					{
						GameCanvas.setTileRaw(col, y / 24, 0x14);
					}
				}
				if (value == 0)
				{
					return;
				}
				zoneType++;
				// A negative duration keeps zoneType at minX - 1, so the gate never leaves this
				// state.
				if (minX < 0)
				{
					zoneType = minX - 1;
				}
				if (zoneType > minX)
				{
					zoneType = 0;
					setState(3);
				}
				return;
			case 1:
				if (payload != 2)
				{
					payload = 2;
					for (int col = x / 24 - 1; col <= x / 24 + 1; col++)
					{
						GameCanvas.setTileRaw(col, y / 24, 0);
					}
					if (isOnScreen() && GameCanvas.hero.state == 0x1c)
					{
						GameCanvas.hero.startFall(0);
					}
				}
				if (value == 0)
				{
					return;
				}
				zoneType++;
				if (maxX < 0)
				{
					zoneType = maxX - 1;
				}
				if (zoneType > maxX)
				{
					zoneType = 0;
					setState(2);
				}
				return;
			// States 2 and 3 are transitions. They wait for the animation and then settle into 0
			// or 1.
			case 2:
				if (isAnimDone())
				{
					zoneType = 0;
					payload = 0;
					setState(0);
				}
				return;
			case 3:
				if (isAnimDone())
				{
					zoneType = 0;
					payload = 0;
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
				target = GameCanvas.findActorById(targetId);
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
					stateTimer++;
					// The timer runs frameData[8]*66 ticks. While the player stands on it, the
					// state change is skipped and the countdown starts again.
					if (stateTimer >= frameData[8] * 66)
					{
						stateTimer = 0;
						if (!isStandingOn(GameCanvas.hero))
						{
							// This steps back one state within its group of four and wraps. For
							// example, 2 becomes 1 and 4 becomes 7.
							setState(((state / 4) << 2) + ((state % 4 + 3) % 4));
						}
					}
					return;
				}
				if (!isStandingOn(GameCanvas.hero) || state == 0)
				{
					return;
				}
				if (animFrame == 0)
				{
					GameCanvas.playSound(-1);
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
		if (value == 1)
		{
			switch (state)
			{
				case 0:
					// payload -1 marks the first shot. Each finished animation spawns the next
					// one until payload reaches zoneType.
					if (payload == -1)
					{
						payload = 0;
						spawn(27, 25, 1, 99);
						lastSpawned.flags |= 0x10;
						lastSpawned.zoneType = zoneType;
						lastSpawned.payload = payload;
						lastSpawned.maxX = maxX;
						lastSpawned.x = (facingLeft ? bounds[0] : bounds[2]);
						lastSpawned.facingLeft = facingLeft;
						lastSpawned.value = 1;
						GameCanvas.addActor(lastSpawned);
						// The static spawned slot is cleared after hand-off so later spawns start
						// empty.
						lastSpawned = null;
						GameCanvas.findActorById(GameCanvas.findActorById(maxX).targetId).x = (facingLeft ? bounds[0] : bounds[2]);
						return;
					}
					break;
				case 1:
					if (isAnimDone())
					{
						setState(2);
						computeBounds();
						payload++;
						if (payload < zoneType)
						{
							spawn(27, 25, 1, 99);
							lastSpawned.flags |= 0x10;
							lastSpawned.zoneType = zoneType;
							lastSpawned.payload = payload;
							lastSpawned.maxX = maxX;
							lastSpawned.x = (facingLeft ? bounds[0] : bounds[2]);
							lastSpawned.facingLeft = facingLeft;
							lastSpawned.value = 1;
							GameCanvas.addActor(lastSpawned);
							lastSpawned = null;
							return;
						}
					}
					else
					{
						computeBounds();
						GameCanvas.findActorById(GameCanvas.findActorById(maxX).targetId).x = (facingLeft ? bounds[0] : bounds[2]);
					}
					break;
				case 2:
					value = 2;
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
						GameCanvas.setTileRaw(col, topRow, 0x14);
						GameCanvas.setTileRaw(col, bottomRow, 0x14);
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
			target = GameCanvas.findActorById(targetId);
		}
		Sprite2 hero = GameCanvas.hero;
		if (target != null)
		{
			hero = target;
		}
		if (overlaps(hero.bounds, area))
		{
			if (target != null)
			{
				x = target.x;
				// The trigger moves to 50 px above its target, and 90 px ahead during the listed
				// player states.
				y = target.y - 50;
				if (target == GameCanvas.hero)
				{
					if (GameCanvas.hero.state == 0x2f || GameCanvas.hero.state == 0x43 || GameCanvas.hero.state == 0x44 ||
						GameCanvas.hero.state == 0x45 || GameCanvas.hero.state == 0x46 || GameCanvas.hero.state == 0x47)
					{
						x += GameCanvas.hero.facingLeft ? -90 : 90;
					}
				}
				if (target.attached != null)
				{
					target.clearAttached();
				}
			}
			zoneType = 1;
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
		// zoneType 1 marks the trigger as fired. Leaving the area then registers the sprite,
		// except in mode 2.
		if (zoneType == 1 && !overlaps(hero.bounds, area) && mode != 2)
		{
			attach(null);
			GameCanvas.removeActor(this);
		}
	}

	private void updateCameraLock()
	{
		Sprite2 hero = GameCanvas.hero;
		// zoneType selects the camera behaviour. Case 7 releases the lock once and sets zoneType
		// to -1. Case 6 does nothing.
		switch (zoneType)
		{
			case 1:
				if (overlaps(GameCanvas.cameraBounds, bounds) && bounds[0] < hero.x && bounds[2] > hero.x && 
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
					if (hero.x <= leftLimit)
					{
						hero.x += 20;
					}
					else if (hero.x >= rightLimit)
					{
						hero.x -= 20;
					}
					if (hero.facingLeft)
					{
						if (hero.bounds[2] >= camRight)
						{
							hero.x -= 10;
						}
					}
					else if (hero.bounds[0] <= camLeft)
					{
						hero.x += 10;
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
					GameCanvas.pendingScrollX = x - minX;
				}
				break;
			case 7:
			case 6:
				if (zoneType == 7)
				{
					flags &= ~0x20;
					flags &= ~0x80;
					clampX = false;
					GameCanvas.lockMinX = 0;
					GameCanvas.lockMaxX = 0;
					GameCanvas.lockMinY = 0;
					GameCanvas.lockMaxY = 0;
					zoneType = -1;
				}
				break;
			case 3:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.pendingScrollY = y - minX;
				}
				break;
			case 4:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.pendingScrollX = hero.x - minX;
				}
				break;
			case 5:
				if (overlaps(hero.bounds, bounds))
				{
					GameCanvas.pendingScrollY = hero.y - minX;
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
					stateTimer--;
					if (stateTimer <= 0)
					{
						stateTimer = 1;
					}
					if (overlaps(GameCanvas.hero.bounds, bounds))
					{
						speedY = 0;
						speedX = 0;
						// The sprite snaps to the centre of the player's box. For example, x
						// 100..120 gives x = 110.
						x = (GameCanvas.hero.bounds[0] + GameCanvas.hero.bounds[2]) / 2;
						y = (GameCanvas.hero.bounds[1] + GameCanvas.hero.bounds[3]) / 2;
						drawPriority = 200;
						sprite = this;
						sprite.setState(3);
					}
				}
				break;
			case 2:
				if (overlaps(GameCanvas.hero.bounds, bounds))
				{
					speedY = 0;
					speedX = 0;
					x = (GameCanvas.hero.bounds[0] + GameCanvas.hero.bounds[2]) / 2;
					y = (GameCanvas.hero.bounds[1] + GameCanvas.hero.bounds[3]) / 2;
					drawPriority = 200;
					sprite = this;
					sprite.setState(3);
				}
				break;
			case 3:
				if (isAnimDone())
				{
					drawPriority = 3;
					GameCanvas.resetInput();
					GameCanvas.upgradeCount++;
					GameCanvas.upgradeMask |= 1 << mode;
					GameCanvas.setScreen(17);
					GameCanvas.removeActor(this);
					sprite = null;
					sprite.setState(GameCanvas.upgradeProgress);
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
				result[0] = bounds[0] + x;
				result[1] = bounds[1] + y;
				result[2] = bounds[2] + x;
				result[3] = bounds[3] + y;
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
			if (sprite != null)
			{
				if (animTick >= 0)
				{
					sprite.getCellBounds(bounds, state, animFrame, 0, flags, 0, 0);
				}
				else if (state >= 0)
				{
					sprite.getFrameRect(bounds, state);
				}
				else if (animFrame >= 0)
				{
					sprite.getSequenceBounds(bounds, animFrame, 0, flags, 0, 0);
				}
				if (animTick >= 0)
				{
					sprite.getCellBounds(hitBox, state, animFrame, 1, flags, 0, 0);
				}
				else
				{
					sprite.getSequenceBounds(hitBox, state, 1, flags, 0, 0);
				}
				// Type 12 doubles the bottom edge. The hit box is a 10-pixel strip starting there.
				// For example, bounds[3] = 15 gives hitBox 30..40 and bounds[3] = 30.
				if (type == 12 && healthClass != -1 && state != 7 && state != 6)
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
					// Adding x or y to ±268435455 stays far from int overflow.
					altBounds[0] = (altBounds[1] = -268435455);
					altBounds[2] = (altBounds[3] = 268435455);
				}
				else
				{
					// 动画没有给出范围时使用默认范围
					if (animTick >= 0)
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
			bounds[0] += x;
			bounds[1] += y;
			bounds[2] += x;
			bounds[3] += y;
			hitBox[0] += x;
			hitBox[1] += y;
			hitBox[2] += x;
			hitBox[3] += y;
			altBounds[0] += x;
			altBounds[1] += y;
			altBounds[2] += x;
			altBounds[3] += y;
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

    private void updateOrders() {
        l1: {
            if (value != 0) {
                if (value == 1) {
                    switch (state) {
                        case 0:
                            {
                                // The chain starts when the opening animation finishes, or at once
                                // in mode 1, and is seeded with two segments.
                                if (!isAnimDone() && mode != 1) {
                                    break;
                                }
                                setState(4);
                                value = 2;
                                this.chainHead = this;
                                computeBounds();
                                spawn(49, -1, 3, 99);
                                lastSpawned.flags = flags;
                                lastSpawned.zoneType = zoneType;
                                lastSpawned.payload = payload + 1;
                                lastSpawned.stateTimer = stateTimer;
                                // The first segment is offset by the head's own size. Timer 0
                                // places it toward lower y, 1 to the right, 2 toward higher y (one
                                // pixel less), and 3 to the left. For example, a head 24 high at
                                // y 100 with timer 0 puts it at y 76.
                                switch (stateTimer) {
                                    case 0:
                                        lastSpawned.x = this.x;
                                        lastSpawned.y = y - (bounds[3] - bounds[1]);
                                        break;
                                    case 1:
                                        lastSpawned.x = this.x + (bounds[2] - bounds[0]);
                                        lastSpawned.y = y;
                                        break;
                                    case 2:
                                        lastSpawned.x = this.x;
                                        lastSpawned.y = y + (bounds[3] - bounds[1]) - 1;
                                        break;
                                    case 3:
                                        lastSpawned.x = this.x - (bounds[2] - bounds[0]);
                                        lastSpawned.y = y;
                                        break;
                                    default:
                                        break;
                                }
                                lastSpawned.facingLeft = facingLeft;
                                lastSpawned.value = 1;
                                GameCanvas.addActor(lastSpawned);
                                // The second segment sits past the first, so it needs the first
                                // one's bounds.
                                int[] firstBounds = lastSpawned.computeBounds();
                                Sprite2 firstSpawn = lastSpawned;
                                lastSpawned.chainHead = this;
                                // Links run head, first, second. The second ends the chain with
                                // nextLink null, and every segment points back to the head through
                                // chainHead.
                                this.nextLink = lastSpawned;
                                lastSpawned = null;
                                spawn(49, -1, 5, 99);
                                lastSpawned.flags = flags;
                                lastSpawned.zoneType = zoneType;
                                lastSpawned.payload = payload + 2;
                                lastSpawned.stateTimer = stateTimer;
                                switch (stateTimer) {
                                    case 0:
                                        lastSpawned.x = this.x;
                                        lastSpawned.y = y - (bounds[3] - bounds[1]) - (firstBounds[3] - firstBounds[1]);
                                        break;
                                    case 1:
                                        lastSpawned.x = this.x + (bounds[2] - bounds[0]) + (firstBounds[2] - firstBounds[0]);
                                        lastSpawned.y = y;
                                        break;
                                    case 2:
                                        lastSpawned.x = this.x;
                                        lastSpawned.y = y + (bounds[3] - bounds[1]) + (firstBounds[3] - firstBounds[1]) - 1;
                                        break;
                                    case 3:
                                        lastSpawned.x = this.x - (bounds[2] - bounds[0]) - (firstBounds[2] - firstBounds[0]);
                                        lastSpawned.y = y;
                                        break;
                                    default:
                                        break;
                                }
                                lastSpawned.facingLeft = facingLeft;
                                lastSpawned.value = 2;
                                GameCanvas.addActor(lastSpawned);
                                lastSpawned.chainHead = this;
                                lastSpawned.nextLink = null;
                                firstSpawn.nextLink = lastSpawned;
                                lastSpawned = null;
                                break;
                            }
                        case 1:
                        case 2:
                        case 3:
                            {
                                if (!isAnimDone() && this.chainHead.mode != 1) {
                                    break;
                                }
                                Sprite2 node = this;
                                while (true) {
                                    node.value = 2;
                                    // Growth stops once a segment's payload reaches zoneType.
                                    // zoneType is copied to every segment, so it is the chain's
                                    // target length in payload steps. The head then moves to
                                    // phase 3 to lay tiles.
                                    if (node.payload >= node.zoneType) {
                                        this.chainHead.value = 3;
                                        lastSpawned = null;
                                        break;
                                    }
                                    node.computeBounds();
                                    // Segment kinds cycle 3, 2, 1 as payload rises. For
                                    // example, index 4 gives 3 - 1 = 2.
                                    spawn(49, -1, 3 - node.payload % 3, 99);
                                    lastSpawned.flags = node.flags;
                                    lastSpawned.zoneType = node.zoneType;
                                    lastSpawned.payload = node.payload + 1;
                                    lastSpawned.stateTimer = node.stateTimer;
                                    lastSpawned.computeBounds();
                                    Sprite2 nextNode;
                                    int i;
                                    // This reads this.timer, not node.timer. Every segment copies
                                    // timer from the one it grew from, so both hold the same
                                    // value.
                                    switch (stateTimer) {
                                        case 0:
                                            lastSpawned.x = node.x;
                                            lastSpawned.y = node.y - (node.bounds[3] - node.bounds[1]);
                                            // The new segment goes right after node. Only
                                            // node.nextLink is pushed outward by the new segment's
                                            // size; segments after it keep their positions.
                                            node.nextLink.y -= lastSpawned.bounds[3] - lastSpawned.bounds[1];
                                            break;
                                        case 1:
                                            lastSpawned.x = node.x + (node.bounds[2] - node.bounds[0]);
                                            lastSpawned.y = node.y;
                                            nextNode = node.nextLink;
                                            i = nextNode.x + (lastSpawned.bounds[2] - lastSpawned.bounds[0]);
                                            nextNode.x = i;
                                            break;
                                        case 2:
                                            lastSpawned.x = node.x;
                                            lastSpawned.y = node.y + (node.bounds[3] - node.bounds[1]);
                                            node.nextLink.y += lastSpawned.bounds[3] - lastSpawned.bounds[1];
                                            break;
                                        case 3:
                                            lastSpawned.x = node.x - (node.bounds[2] - node.bounds[0]);
                                            lastSpawned.y = node.y;
                                            nextNode = node.nextLink;
                                            i = nextNode.x - (lastSpawned.bounds[2] - lastSpawned.bounds[0]);
                                            nextNode.x = i;
                                            break;
                                        default:
                                            break;
                                    }
                                    lastSpawned.facingLeft = node.facingLeft;
                                    lastSpawned.value = 1;
                                    GameCanvas.addActor(lastSpawned);
                                    lastSpawned.chainHead = node.chainHead;
                                    lastSpawned.nextLink = node.nextLink;
                                    node.nextLink = lastSpawned;
                                    // While the node is on screen and the head is not in mode 1,
                                    // only one segment is inserted per call. Off screen or in mode
                                    // 1 the loop keeps inserting until zoneType is reached.
                                    if (node.isOnScreen() && node.chainHead.mode != 1) {
                                        lastSpawned = null;
                                        break;
                                    }
                                    node = lastSpawned;
                                    lastSpawned = null;
                                }
                                break;
                            }
                        case 11:
                            setState(0);
                            break;
                        default:
                            break;
                    }
                } else {
                    if (value == 3) {
                        Sprite2 node = this;
                        // Walks the whole chain from the head. The only exit is break l1 once past
                        // the tail, so phase 4 handling starts on a later call.
                        while (true) {
                            Sprite2 cur = node;
                            if (node == null) {
                                break l1;
                            }
                            cur.flags &= ~0x10;
                            cur.value = 4;
                            cur.setState(cur.state + 5);
                            // Only segments whose state reaches 12 or more after the +5 write
                            // tiles. This holds for any state already lifted by the odd-timer
                            // offset.
                            if (cur.state >= 12) {
                                cur.computeBounds();
                                // Bounds are divided into 24-pixel tiles. The row under the
                                // segment's bottom edge, from its left to its right tile column,
                                // is filled with tile 34.
                                int tileLo = cur.bounds[0] / 24;
                                int tileHi = cur.bounds[2] / 24;
                                int rowY = cur.bounds[3] / 24;
                                // The tail segment gives up one tile column at the far end: the
                                // right one when timer is 1, otherwise the left one.
                                if (cur.nextLink == null) {
                                    if (stateTimer == 1) {
                                        tileHi--;
                                    } else {
                                        tileLo++;
                                    }
                                }
                                for (int tx = tileLo; tx <= tileHi; tx++) {
                                    GameCanvas.setTileRaw(tx, rowY, 34);
                                }
                            }
                            node = cur.nextLink;
                        }
                    }
                    if (value == 4) {
                        switch (state) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                {
                                    if (GameCanvas.hero.target == this.chainHead) {
                                        // While the player hangs on this chain, it is released as
                                        // soon as no segment overlaps the player's bounds.
                                        int found = 0;
                                        Sprite2 cursor = this.chainHead;
                                        while (true) {
                                            Sprite2 node = cursor;
                                            if (cursor == null) {
                                                break;
                                            }
                                            node.computeBounds();
                                            if (overlaps(node.bounds, GameCanvas.hero.bounds)) {
                                                found = 1;
                                                break;
                                            }
                                            cursor = node.nextLink;
                                        }
                                        if (found == 0) {
                                            GameCanvas.hero.attach(null);
                                        }
                                        break;
                                    }
                                    // Grabbing needs either key code 16388 or a flying player
                                    // state, plus overlap with this segment, plus the player not
                                    // already on this chain. Note that && binds tighter than ||.
                                    if (!GameCanvas.isKeyDown(16388) && !isAirState(GameCanvas.hero.state) || !overlaps(bounds, GameCanvas.hero.bounds) || GameCanvas.hero.target == this.chainHead) {
                                        break;
                                    }
                                    // On a timer 0 chain, touching the last segment only lines the
                                    // player up 8 pixels from the head's centre and does not
                                    // attach.
                                    if (stateTimer == 0) {
                                        Sprite2 node = this;
                                        Sprite2 last;
                                        while (true) {
                                            last = node;
                                            if (node.nextLink == null) {
                                                break;
                                            }
                                            node = last.nextLink;
                                        }
                                        last.computeBounds();
                                        if (overlaps(last.bounds, GameCanvas.hero.bounds)) {
                                            Sprite2 player = GameCanvas.hero;
                                            GameCanvas.hero.accelX = 0;
                                            player.speedX = 0;
                                            int mid;
                                            if ((mid = (this.chainHead.bounds[0] + this.chainHead.bounds[2]) / 2) >= GameCanvas.hero.x) {
                                                GameCanvas.hero.facingLeft = false;
                                                GameCanvas.hero.x = mid - 8;
                                                break;
                                            }
                                            if (mid < GameCanvas.hero.x) {
                                                GameCanvas.hero.facingLeft = true;
                                                GameCanvas.hero.x = mid + 8;
                                            }
                                            break;
                                        }
                                    }
                                    // The hanging pose (state 95) is tried first so overlap is
                                    // tested with that pose's bounds. If it misses, the player's
                                    // state, animFrame and bounds are restored.
                                    int savedState = GameCanvas.hero.state;
                                    int savedSub = GameCanvas.hero.animFrame;
                                    GameCanvas.hero.state = 95;
                                    GameCanvas.hero.animFrame = 0;
                                    GameCanvas.hero.computeBounds();
                                    if (!overlaps(bounds, GameCanvas.hero.bounds)) {
                                        GameCanvas.hero.state = savedState;
                                        GameCanvas.hero.animFrame = savedSub;
                                        GameCanvas.hero.computeBounds();
                                        break;
                                    }
                                    GameCanvas.hero.setState(95);
                                    GameCanvas.hero.attach(this.chainHead);
                                    int mid;
                                    // The player is put 8 pixels left of the head's centre facing
                                    // right if at or left of it, otherwise 8 pixels right facing
                                    // left. All velocity is then cleared.
                                    if ((mid = (this.chainHead.bounds[0] + this.chainHead.bounds[2]) / 2) >= GameCanvas.hero.x) {
                                        GameCanvas.hero.facingLeft = false;
                                        GameCanvas.hero.x = mid - 8;
                                    } else if (mid < GameCanvas.hero.x) {
                                        GameCanvas.hero.facingLeft = true;
                                        GameCanvas.hero.x = mid + 8;
                                    }
                                    GameCanvas.hero.speedX = 0;
                                    GameCanvas.hero.accelX = 0;
                                    GameCanvas.hero.speedY = 0;
                                    GameCanvas.hero.accelY = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // By the end of every call an odd timer (the two side-on layouts) leaves state at 12 or
        // more, so the phase 4 grab cases 6 to 10 only ever match when timer is even.
        if (stateTimer % 2 == 1 && state < 12) {
            state += 12;
        }
    }

    private void followTarget() {
        // The target is looked up by targetId on demand, where -1 means none. With no target the
        // method does nothing.
        if (target == null && targetId != -1) {
            target = GameCanvas.findActorById(targetId);
        }
        if (target == null) {
            return;
        }
        switch (value) {
            // Phase 0 stores the target's health and state, with payload holding the state, and
            // sets flag 0x80 on it.
            case 0:
                health = target.health;
                payload = target.state;
                target.flags |= 0x80;
                return;
            case 1:
                switch (state) {
                    case 1:
                        flags &= ~0x80;
                        if (isAnimDone()) {
                            setState(2);
                            return;
                        }
                        return;
                    case 2:
                        // The target is restored here with the stored health and state whenever
                        // its flag 0x80 is set, or while zoneType is above 0 and it is standable.
                        // Each restore uses up one zoneType.
                        if (zoneType > 0 && target.isStandable() || (target.flags & 0x80) != 0) {
                            target.flags &= ~0x80;
                            target.x = x;
                            target.y = y;
                            target.health = health;
                            target.setState(payload);
                            target.snapToRow();
                            zoneType--;
                        }
                        // Ends only when zoneType is used up and the target is standable; state 3
                        // then removes this object after its animation.
                        if (zoneType <= 0 && target.isStandable()) {
                            setState(3);
                            return;
                        }
                        return;
                    case 3:
                        if (isAnimDone()) {
                            GameCanvas.removeActor(this);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void advance() {
        // Mode 0 keeps the object inert, and nothing moves while the global pause timer runs.
        if (mode == 0) {
            return;
        }
        if (effectTimer > 0) {
            return;
        }
        if (value == 0) {
            value = 1;
            flags |= 0x10;
        } else if (value == 1) {
            int step = 1;
            // Rises 1 pixel per call, or 3 while its y exceeds the player's by more than 133.
            if (y - GameCanvas.hero.y > 133) {
                step = 3;
            }
            if (effectTimer <= 0) {
                y -= step;
            }
        }
        computeBounds();
        Sprite2 node;
        int newTimer;
        // Contact calls applyEvent, then timer 6 blocks it for the next six calls, so it
        // repeats at most every seventh call.
        if (stateTimer <= 0) {
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
                GameCanvas.hero.applyEvent(42, 4, 0, this);
                node = this;
                newTimer = 6;
                node.stateTimer = newTimer;
            }
        } else {
            node = this;
            newTimer = node.stateTimer - 1;
            node.stateTimer = newTimer;
        }
        // Once the player's bottom edge exceeds y the player goes to state 39, which also hides
        // all events through isInView.
        if (GameCanvas.hero.bounds[3] > y) {
            GameCanvas.hero.setState(39);
        }
    }

    /**
     * Picks the first object of type 29 in state 5 and phase 1. attacker is set to null when
     * none matches.
     */
    static boolean findPendingUnit() {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == 29 && GameCanvas.actors[i].state == 5 && GameCanvas.actors[i].value == 1) {
                attacker = GameCanvas.actors[i];
                return true;
            }
        }
        attacker = null;
        return false;
    }

    /**
     * Phase 0 idles in state 0 and phase 1 in state 1. setState is called only when the state
     * differs, and other phases are left alone.
     */
    private void revertToIdle() {
        Sprite2 node;
        int newState;
        switch (value) {
            case 0:
                if (state != 0) {
                    node = this;
                    newState = 0;
                    break;
                }
                return;
            case 1:
                if (state != 1) {
                    node = this;
                    newState = 1;
                    break;
                }
                return;
            default:
                return;
        }
        node.setState(newState);
    }

    private void updateLift() {
        Sprite2 player = GameCanvas.hero;
        // An enemy touching this object in state 3 or 4 sends it to state 5. When arrived is set,
        // the player is released and its carried link cleared.
        if (current != null && overlaps(current.bounds, bounds) && (state == 3 || state == 4)) {
            setState(5);
            carryPlayer();
            if (arrived) {
                player.startFall(0);
                player.carried = null;
            }
            return;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                {
                    Sprite2 node;
                    int newTimer;
                    // hitStreak is the resting y here. With arrived set, the object and player
                    // move down one pixel per call, except that at rest timer is waited out first.
                    if (arrived) {
                        if (y != hitStreak || stateTimer <= 0) {
                            y++;
                            player.y++;
                        } else {
                            node = this;
                            newTimer = node.stateTimer - 1;
                            node.stateTimer = newTimer;
                        }
                    } else if (y >= hitStreak) {
                        int step = 1;
                        if (1 > y - hitStreak) {
                            step = y - hitStreak;
                        }
                        y -= step;
                        if (step == 0) {
                            node = this;
                            newTimer = minX;
                            node.stateTimer = newTimer;
                        }
                    }
                    // States 0 to 2 shift to 8 to 10 while exactly at rest, and back when it
                    // leaves.
                    if (y == hitStreak && state <= 2) {
                        setState(state + 8);
                    } else if (y != hitStreak && state >= 8) {
                        setState(state - 8);
                    }
                    carryPlayer();
                    return;
                }
            case 3:
                carryPlayer();
                if (arrived) {
                    setState(4);
                    return;
                }
                break;
            case 4:
                carryPlayer();
                // timer counts calls in state 4. At 0 the object goes to state 5 and the player is
                // released if arrived.
                stateTimer--;
                if (stateTimer <= 0) {
                    setState(5);
                    if (arrived) {
                        player.startFall(0);
                        player.carried = null;
                        return;
                    }
                }
                break;
            case 5:
                // The sound plays only while animFrame is 0.
                if (this.animFrame == 0) {
                    GameCanvas.playSound(-1);
                }
                if (isAnimDone()) {
                    GameCanvas.removeActor(this);
                    return;
                }
                break;
            case 6:
            case 7:
                {
                    if (GameCanvas.hero.target == this && !overlaps(bounds, GameCanvas.hero.bounds)) {
                        GameCanvas.hero.attach(null);
                        return;
                    }
                    if (!GameCanvas.isKeyDown(16388) && !isAirState(GameCanvas.hero.state) || !overlaps(bounds, GameCanvas.hero.bounds) || GameCanvas.hero.target == this) {
                        break;
                    }
                    int savedState = GameCanvas.hero.state;
                    int savedSub = GameCanvas.hero.animFrame;
                    GameCanvas.hero.state = 95;
                    GameCanvas.hero.animFrame = 0;
                    GameCanvas.hero.computeBounds();
                    if (!overlaps(bounds, GameCanvas.hero.bounds)) {
                        GameCanvas.hero.state = savedState;
                        GameCanvas.hero.animFrame = savedSub;
                        GameCanvas.hero.computeBounds();
                        return;
                    }
                    GameCanvas.hero.setState(95);
                    GameCanvas.hero.attach(this);
                    int mid;
                    // Same grab as the chain, but the player is set 5 pixels either side of this
                    // object's centre.
                    if ((mid = (bounds[0] + bounds[2]) / 2) >= GameCanvas.hero.x) {
                        GameCanvas.hero.facingLeft = false;
                        GameCanvas.hero.x = mid - 5;
                    } else {
                        GameCanvas.hero.facingLeft = true;
                        GameCanvas.hero.x = mid + 5;
                    }
                    GameCanvas.hero.speedX = 0;
                    GameCanvas.hero.accelX = 0;
                    GameCanvas.hero.speedY = 0;
                    GameCanvas.hero.accelY = 0;
                    break;
                }
            default:
                break;
        }
    }

    private void updateAction() {
        switch (state) {
            case 0:
                // Sets the shared static grabSucceeded when an enemy in mode 1 has greater y and
                // lies within 10 pixels of this object's horizontal bounds.
                if (current != null && current.mode == 1 && current.y > y && current.x - 10 < bounds[2] && current.x + 10 > bounds[0]) {
                    grabSucceeded = true;
                    return;
                }
                break;
            case 1:
                if (isAnimDone()) {
                    setState(2);
                    // The projectile starts 65 pixels lower with speedY 1536 and flag 0x10.
                    spawn(52, 42, 3, drawPriority);
                    lastSpawned.y += 65;
                    lastSpawned.speedY = 1536;
                    lastSpawned.flags |= 0x10;
                    GameCanvas.addActor(lastSpawned);
                    lastSpawned = null;
                    return;
                }
                break;
            case 2:
                if (isAnimDone()) {
                    setState(0);
                    return;
                }
                break;
            case 3:
                {
                    // Falls with accelY 1536. Landing while overlapping the enemy stops vertical
                    // speed and switches to state 4.
                    accelY = 1536;
                    checkGround();
                    int ok = 1;
                    if (grounded && overlaps(current.bounds, bounds)) {
                        speedY = 0;
                        setState(4);
                        ok = 0;
                    }
                    if (grounded && ok != 0) {
                        return;
                    }
                    break;
                }
            case 4:
                if (isAnimDone()) {
                    // Damage is a third of the current character's table entry plus 1; for
                    // example, 10 gives 10 / 3 + 1 = 4. The enemy then takes state 10 if its
                    // health is gone, 11 otherwise.
                    current.health -= damageTable[GameCanvas.currentCharacter] / 3 + 1;
                    Sprite2 hitTarget;
                    int anim;
                    if (current.health <= 0) {
                        hitTarget = current;
                        anim = 10;
                    } else {
                        hitTarget = current;
                        anim = 11;
                    }
                    hitTarget.setState(anim);
                    GameCanvas.hero.setState(62);
                    GameCanvas.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    public static void initEvents() {
        // 800 shorts hold 100 events of 8 shorts each. tileData keeps one saved flag byte per
        // event slot.
        eventQueue = new short[800];
        spawnIndex = 0;
        tileData = new byte[100];
    }

    // Each event takes 8 shorts: kind, flag, x, y and unused padding.
    public static boolean recordEvent(short[] ev, boolean withTile) {
        short type = ev[0];
        short x = ev[2];
        short y = ev[3];
        int base = 8 * spawnIndex;
        switch (type) {
            case 14:
                eventQueue[base] = type;
                eventQueue[base + 1] = withTile ? (short) tileData[spawnIndex] : (short) 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                spawnIndex++;
                spawnCount++;
                return true;
            case 33:
                eventQueue[base] = type;
                eventQueue[base + 1] = withTile ? (short) tileData[spawnIndex] : (short) 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                spawnIndex++;
                return true;
            default:
                return false;
        }
    }

    public static void processEvents() {
        for (int idx = 0; idx < spawnIndex; idx++) {
            int base = idx * 8;
            short flag;
            // A negative flag marks an event as used up. It is skipped here and in renderEvents.
            if ((flag = eventQueue[base + 1]) >= 0) {
                short kind = eventQueue[base];
                short ex = eventQueue[base + 2];
                short ey = eventQueue[base + 3];
                switch (kind) {
                    case 14:
                        // A kind-14 item is tested only while in view, but once its flag is 1 it
                        // is counted even off screen.
                        if (!isInView(ex, ey) && flag != 1) {
                            break;
                        }
                        // Flag 0 waits for contact, 1 counts it once in stat 3 on the next call,
                        // and -1 retires it.
                        switch (flag) {
                            case 0:
                                {
                                    int[] box;
                                    (box = new int[4])[0] = ex;
                                    box[1] = ey + 8;
                                    box[2] = ex + 10;
                                    box[3] = ey + 17;
                                    if (overlaps(GameCanvas.hero.bounds, box)) {
                                        eventQueue[base + 1] = 1;
                                        GameCanvas.playSound(-1);
                                    }
                                    continue;
                                }
                            case 1:
                                GameCanvas.incrementStat(3);
                                eventQueue[base + 1] = -1;
                                continue;
                            default:
                                continue;
                        }
                    case 33:
                        if (isInView(ex, ey)) {
                            int[] box;
                            (box = new int[4])[0] = ex - 5;
                            box[1] = ey - 5;
                            box[2] = ex + 5;
                            box[3] = ey + 5;
                            // The checkpoint box extends 5 pixels each way. Touching the same
                            // checkpoint as the last save does nothing.
                            if (overlaps(GameCanvas.hero.bounds, box) && (GameCanvas.lastCheckpointX != ex || GameCanvas.lastCheckpointY != ey)) {
                                GameCanvas.lastCheckpointX = ex;
                                GameCanvas.lastCheckpointY = ey;
                                // Save record layout in checkpointData: offset 0 holds marker 1, 2
                                // holds x, 4 holds y, 6 holds facing, 8 and 10 hold stats 0 and 3,
                                // and 12 holds stat 2 in thousands. Offsets 14 and 15 hold
                                // upgradeCount and upgradeMask, each narrowed to a byte.
                                GameCanvas.writeShort(checkpointData, 0, (short) 1);
                                GameCanvas.writeShort(checkpointData, 2, ex);
                                GameCanvas.writeShort(checkpointData, 4, ey);
                                if (GameCanvas.levelKinds[GameCanvas.currentLevelIdx] == 4) {
                                    // The camera position is kept separately only for level type
                                    // 4.
                                    savedX = GameCanvas.cameraX;
                                    savedY = GameCanvas.cameraY;
                                }
                                GameCanvas.writeShort(checkpointData, 6, (short) (GameCanvas.hero.facingLeft ? 1 : 0));
                                GameCanvas.writeShort(checkpointData, 8, (short) GameCanvas.statCounters[0]);
                                GameCanvas.writeShort(checkpointData, 10, (short) GameCanvas.statCounters[3]);
                                GameCanvas.writeShort(checkpointData, 12, (short) (GameCanvas.statCounters[2] / 1000));
                                GameCanvas.writeByte(checkpointData, 14, (byte) GameCanvas.upgradeCount);
                                GameCanvas.writeByte(checkpointData, 15, (byte) GameCanvas.upgradeMask);
                                // Retiring the checkpoint before the snapshot stores it as -1, so
                                // it stays used after a reload.
                                eventQueue[base + 1] = -1;
                                for (int n = 0; n < GameCanvas.actorCount; n++) {
                                    if (GameCanvas.actors[n] != null && GameCanvas.actors[n].saveIndex != -98) {
                                        GameCanvas.saveActorState(GameCanvas.actors[n], GameCanvas.actors[n].saveIndex);
                                    }
                                }
                                // Snapshots all 100 flag slots, not just the first spawnIndex. The
                                // byte cast keeps -1, 0 and 1 intact.
                                for (int n = 0; n < 100; n++) {
                                    tileData[n] = (byte) eventQueue[n * 8 + 1];
                                }
                                // Slots of kind -99 get -99 written at the start of their 14-entry
                                // record.
                                for (int n = 0; n < GameCanvas.maxActors; n++) {
                                    if (GameCanvas.actorState[n] == -99) {
                                        GameCanvas.actorSaveData[n * 14] = -99;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The visible area is 320 by 240 from the camera, with edges included. Nothing counts as
     * visible while the player is in state 39.
     */
    private static boolean isInView(int x, int y) {
        if (x < GameCanvas.cameraX) {
            return false;
        }
        if (x > GameCanvas.cameraX + 320) {
            return false;
        }
        if (y < GameCanvas.cameraY) {
            return false;
        }
        if (y > GameCanvas.cameraY + 240) {
            return false;
        }
        if (GameCanvas.hero.state == 39) {
            return false;
        }
        return true;
    }

    /**
     * Only unused kind-14 events in view are drawn, at camera-relative coordinates. Checkpoints
     * are not drawn here.
     */
    public static void renderEvents() {
        for (int idx = 0; idx < spawnIndex; idx++) {
            int base = idx * 8;
            if (eventQueue[base + 1] >= 0) {
                short type = eventQueue[base];
                short x = eventQueue[base + 2];
                short y = eventQueue[base + 3];
                switch (type) {
                    case 14:
                        if (isInView(x, y)) {
                            GameCanvas.sprites[13].drawAnimated(graphics, 0, true, x - GameCanvas.cameraX, y - GameCanvas.cameraY, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

	private void reactToPlayer() {
		Sprite2 player = GameCanvas.hero;
		boolean overlap = false;
		computeBounds();
		if(overlaps(bounds, player.bounds))
			overlap = true;

		switch(state)
		{
			case 0:
				// Only states 0 and 1 react, and only to an overlapping player outside states 27,
				// 24 and 39.
				if(overlap == true && player.state != 27 && player.state != 24 && player.state != 39)
					break;
				return;
			case 1:
				if(overlap == true && player.state != 27 && player.state != 24 && player.state != 39)
					break;
				return;
			default:
				return;
		}
		GameCanvas.hero.applyEvent(20, 0, 0, this);
	}

	private void handleCatchState() {
		switch(state)
		{
		case 5:
			computeBounds();
			Sprite2 player = GameCanvas.hero;
			if(overlaps(bounds, player.bounds))
			{
				// The event is queued only when animFrame is 0; the state change to 6 happens
				// either way.
				if(animFrame == 0)
					GameCanvas.playSound(-1);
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
			if(overlaps(GameCanvas.hero.bounds, bounds) && GameCanvas.hero.speedY > 0)
			{
				if(GameCanvas.hero.x > bounds[0] && GameCanvas.hero.x < bounds[2])
				{
			        // -(25<<9) = -12800 upward and 5<<9 = 2560 sideways, in the player's facing
			        // direction.
			        GameCanvas.hero.speedY = -(25 << 9);
			        GameCanvas.hero.speedX = (GameCanvas.hero.facingLeft) ? (-(5 << 9)) : (5 << 9);
					setState(1);
					GameCanvas.hero.setState(16);
					computeBounds();
					// The player is placed at the horizontal centre of this sprite, one unit below
					// its top edge.
					GameCanvas.hero.x = (bounds[0] + bounds[2]) >> 1;									
					GameCanvas.hero.y = bounds[1] + 1;
					GameCanvas.playSound(11);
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
				children[0] = GameCanvas.findActorById(behavior);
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
		Sprite2 player = GameCanvas.hero;
		if(overlaps(hitBox, player.bounds))
		{
			player.applyEvent(4, 93, 0, this);
			hit = true;
		}
		return hit;

	}

	private void updateType58() {
		
		boolean wallAhead = false;
		if(isBlockedAhead(0) || isBlockedAhead(12) || isBlockedAhead(36))
			wallAhead = true;

		Sprite2 player = GameCanvas.hero;
		computeBounds();
		if(children[0] != null)
		{
			children[0].computeBounds();
			// The child is dropped once off screen, so every later use re-checks it for null.
			if(children[0].isOnScreen() == false)
				children[0] = null;
			
			boolean hit = false;
			// Zero-width child bounds never count as a hit.
			if(children[0] != null && children[0].bounds[0] != children[0].bounds[2] && overlaps(player.bounds, children[0].bounds))
				hit = true;
			if(hit && player.state != 36)
			{
				// A player in state 60 who faces this sprite's centre stops the child, which is
				// parked in state 23, instead of taking event 4; facing away still takes the hit.
				if(player.state != 60 || (player.facingLeft ^ player.x > (bounds[0] + bounds[2]) / 2) == true)
					player.applyEvent(4, 0, 0, this);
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
					int gapEnd;
					Sprite2 near;
					if(facingLeft)
					{
						gapEnd = player.bounds[0];
						near = this;
					} else
					{
						gapEnd = this.bounds[0];
						near = player;
					}
					
					// Within a 120 gap the parked child is kept until its animation reports
					// animEnded; beyond that it is released at once.
					if(gapEnd - near.bounds[2] < 120)
					{
						if(children[0].animEnded)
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
		int sideTile;
		// Comparing edge sums compares centres without halving, for example 100+140 against 90+120
		// means this sprite lies to the right.
		if((bounds[0] + bounds[2]) > (player.bounds[0] + player.bounds[2]))
			sideTile = slopeLeft;
		else
			sideTile = slopeRight;
		int selfX;
		switch(this.lane)
		{
			case 11:
				selfX = ((bounds[0] + bounds[2]) >> 1);
				int playerX = ((player.bounds[0] + player.bounds[2]) >> 1);
				if(isAirState(player.state) == false || (player.facingLeft ^ (playerX > selfX)) == true)
				{
					boolean push = aggressive && (wallAhead == false);
					pushApart(push);
				}
				break;
			case 45:
			case 13:
			case 15:
				pushApart(sideTile >= 10);
				break;
			default:
				boolean push = aggressive && (wallAhead == false);
				pushApart(push);
				break;
		}

		// This counts ticks spent in the current lane: enterLane resets it to 0, while setLane
		// changes the lane without resetting it.
		laneTicks = laneTicks + 1;

        boolean done = false;
        switch(lane)
        {
        case 45: {
			updateFacing();
	 		if (edgeDistance <= 10 && edgeDistance >= 0)
			{
				speedX = 0;
				setLane(46, 5);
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

	 			int row;
	 			row = (bounds[3] + bounds[1])>>1;
	 			row /= 24;

	 			int ahead = GameCanvas.getTile(p, row);
	 			int above = GameCanvas.getTile(p, (bounds[1]-1)/24);
	 			// Moving requires the tile ahead at mid-height to be below 10 and the tile just
	 			// above the top edge to be 10 or more; otherwise speedX is zeroed.
	 			if(ahead < 10 && above >= 10)
	 			{
	 				if(facingLeft)
	 				{
	 					if (edgeDistance >= 0)
	 						p = (5<<8);
	 					else
	 						p = -(5<<8);
	 				}
	 				else
	 				{
	 					if (edgeDistance >= 0)
	 						p = -(5<<8);
	 					else
	 						p = (5<<8);
	 				}
	 				speedX = p;
					if(facingLeft)
					{
						// Movement stops 140 units short of the level edge the sprite is walking
						// toward, and the lane switches to 46.
						if(x >= GameCanvas.lockMaxX - 30 - 110)
						{
							speedX = 0;
							setLane(46, 5);
							return;
						}
					}
					else
					{
	 					if(x <= GameCanvas.lockMinX + 30 + 110)
	 					{
	 						speedX = 0;
	 						setLane(46, 5);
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
				if(animEnded)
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
				enterLane(10);
			}
			else if(state == 1)
			{
				enterLane(40);
			}
			break;
        case 10:
			if(state == 21)
			{
				if(animEnded)
					setState(0);
			}
			updateSlopeSpeed();

			if((facingLeft == (player.x < this.x)))
			{
				counters[0] = 0;
				enterLane(79);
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
					counters[1] = this.x;
					counters[2] = this.y;
					setLane(30, 26);
				}
			}
			else if(frameData[23] == 1)
			{
				if(done)
				{
					if(edgeDistance <= 10 && edgeDistance >= 0)
						setLane(20, 4);
					else if(facingLeft)
					{
						if(this.x <= GameCanvas.lockMinX + 110 && player.x <= this.x + 30)
							setLane(20, 4);
						else
							setLane(15, 2);
					}
					else if(this.x >= GameCanvas.lockMaxX - 110 && player.x >= this.x - 30)
						setLane(20, 4);
					else
						setLane(15, 2);
				}
			}
			if(isOnPlayer())
			{
				player.applyEvent(34, 0, 0, this);
				setLane(11, 13);
				counters[6] = 1;
				return;
			}
			return;
        case 11:
			if(((player.facingLeft && player.x < this.x && facingLeft) || (!player.facingLeft && player.x > this.x && !facingLeft))
			   && (gameplayFrames - lastSwitchTick < -1 || (isAttackState(player.prevState) && !isAttackState(player.state))))
			{
				player.facingLeft = player.x > this.x;
				lastSwitchTick = gameplayFrames;
				counters[6] = 0;
			}
			if((player.facingLeft && player.x < this.x && !facingLeft) || (!player.facingLeft && player.x > this.x && facingLeft && isAirState(player.state)))
			{
				counters[6] = 1;
			}
			if(isAirState(player.state))
				return;
			if(counters[6] == 1 && (player.prevState == 59 || (player.state == 59 && player.animFrame == 4 && player.animTick == 1)))
			{
				player.setState(15);
				jumpDirection = player.x < this.x ? 1 : 2;
				return;
			}
			switch(state)
			{
			case 13:
				if(animEnded)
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
				if(animEnded)
				{
					counters[0] = 0;
					setLane(50, 9);
				}
				break;
			}
			if(isOnPlayer())
			{
				if((player.x > this.x && !facingLeft) ||
				   (player.x < this.x && facingLeft))
				{
					counters[0] = 0;
					hurt(50);
					setLane(12, 25);
					GameCanvas.playSound(-1);
					if(health <= 0)
					{
						finished = false;
						player.carried = null;
						kill();
						GameCanvas.removeActor(this);
					}
					return;
				}
				player.applyEvent(34, 0, 0, this);
				counters[0] = 0;
			}
			return;
        case 15:
			updateFacing();
	 		if (edgeDistance <= 10 && edgeDistance >= 0)
	 		{
				speedX = 0;
	 			setLane(20, 4);
	 		}
	 		else
	 		{
	 			int p;
				if(facingLeft) p = bounds[2]+1;
				else p = bounds[0]-1;
				p /= 24;

	 			int row;
	 			row = (bounds[3] + bounds[1])>>1;
	 			row /= 24;

	 			if(GameCanvas.getTile(p, row) < 10)
	 			{
					if(facingLeft)
					{
						if(this.x >= GameCanvas.lockMaxX - 30 - 110)
						{
							speedX = 0;
							setLane(20, 4);
							return;
						}
					}
					else
					{
	 					if(this.x <= GameCanvas.lockMinX + 30 + 110)
	 					{
	 						speedX = 0;
	 						setLane(20, 4);
	 						return;
	 					}
					}	 			

					if(facingLeft)
					{
						if(edgeDistance >= 0)
							speedX = (5<<8);
						else
							speedX = -(5<<8);
					} else
					{
						if(edgeDistance >= 0)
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
			fallToGround();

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
				    children[0] = lastSpawned;
		        	
		   			children[0].x = facingLeft ? (this.x + 15) : (this.x - 15);
		   			// 14<<7 = 1792 sideways and 22<<7 = 2816 upward; lane 46 uses the same values
		   			// but downward.
		   			children[0].speedX = facingLeft ? (14<<7) : -(14<<7);
		   			children[0].speedY = -(22<<7);
	   				children[0].flags = this.flags;
	   				counters[4] = 1;
	        	}
			}
			if(animEnded)
			{
				setLane(50, 9);
   				counters[4] = 0;
   				return;
			}
        	} return;
        case 30:
			if(state == 26 && animEnded)
				setState(27);
			// The charge at 1536 per tick continues only while flag1 is set, meaning something
			// blocks one of the probed heights.
			if(GameCanvas.approxDistance(this.x - counters[1], y - counters[2]) < 173 && wallAhead)
			{
				if(bounds[0] != bounds[2] && overlaps(GameCanvas.hero.bounds, bounds) && player.state != 36)
					player.applyEvent(4, 0, 0, this);
				speedX = facingLeft ? 1536 : -1536;
				fallToGround();
				return;
			}
			setLane(10, 0);
			speedY = 0;
			speedX = 0;
			return;
        case 40: {
			switch(state)
			{
			case 11:
				if(animEnded)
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
	 			if(edgeDistance > 10 || edgeDistance < 0)
	 			{
					if(facingLeft)
					{
						if(this.x <= GameCanvas.lockMinX + 110)
							setLane(46, 5);
						else	
							setLane(45, 3);
					} else
					{
					 	if(this.x >= GameCanvas.lockMaxX - 110)
		 					setLane(46, 5);
		 				else
		 					setLane(45, 3);
					}
	 			}
	 			else
	 			{
	 				setLane(46, 5);
	 			}
			}

			if(isOnPlayer())
			{
				setLane(41, 16);
				player.applyEvent(34, 0, 0, this);
				return;
			}
            return; }
        case 41: {
			switch(state)
			{
			case 16:
				if(animEnded)
				{
					setState(17);
					counters[0] = 0;
				}
				break;
			case 17:
				counters[0]++;
				if(counters[0] >= 7500 / counters[5])
					setLane(40, 1);
				break;
			}
			if(isOnPlayer())
			{
				player.applyEvent(34, 0, 0, this);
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
				    children[0] = lastSpawned;
		        	
		   			children[0].x = facingLeft ? (this.x + 15) : (this.x - 15);
		   			children[0].y = y + 15;
		   			children[0].speedX = facingLeft ? (14<<7) : -(14<<7);
		   			children[0].speedY = (22<<7);
	   				children[0].flags = this.flags;
	   				counters[4] = 1;
	        	}
			}
			if(animEnded)
			{
				setLane(60, 19);
   				counters[4] = 0;
   				return;
			}
        	} return;
        case 50: {
			switch(state)
			{
			case 9:
				if(animEnded)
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
        	int col, ahead;
	        if(!((!facingLeft && this.x > GameCanvas.lockMinX + 30)||(facingLeft && this.x < GameCanvas.lockMaxX - 30)))
	        {
		   		setLane(10, 0);
	        	counters[0] = 0;
        		return;
	        }
        	if(facingLeft)
        		col = bounds[2] + 1;
        	else
        		col = (bounds[0] - 1);
        	col /= 24;
        	ahead = GameCanvas.getTile(col, ((bounds[3]+bounds[1])>>1) / 24);
        	if(ahead < 10 && wallAhead == false)
        	{
				if((!facingLeft && this.x > GameCanvas.lockMinX + 30) || (facingLeft && this.x < GameCanvas.lockMaxX - 30))
				{
		        	speedX = facingLeft ? (11<<8) : -(11<<8);

					speedX = (speedX * counters[5]) / 100;
				}
				else
					speedX = 0;
        	} else
        		speedX = 0;
			fallToGround();
        	return;
		case 79: {
			int ticks;
			// The post-increment tests the old value; lane 10 sets counters[0] to 0 before
			// switching here, so the switch to lane 80 happens on the first tick.
			ticks = counters[0]++;
			if(ticks >= 0)
			{
                setLane(80, 28);
			}
			return; }
		case 70:
			if(animEnded)
			{
				GameCanvas.removeActor(this);
				kill();
			}
			done = true;
			break;
		case 80:
			if(isOnPlayer())
			{
				player.applyEvent(34, 0, 0, this);
			}
			if(animEnded)
			{
				facingLeft = !facingLeft;
				setLane(15, 2);
			}
			return;
        case 12:
        	resolveCollision(false, true);
        	counters[0] += 1;
        	// This timeout is a fixed 75 ticks and is not scaled by counters[5].
        	if(counters[0] >= 75)
        	{
				setLane(13, 2);
	        	counters[0] = 0;
	        	return;
        	}
			if(isOnPlayer()) {
				if((player.x > this.x && !facingLeft) ||
				   (player.x < this.x && facingLeft))
				{
					counters[0] = 0;
			    	hurt(50);
			    	GameCanvas.playSound(-1);
    				if(health <= 0)
					{
						enterLane(90);
					}
				}
				else
				{
					player.applyEvent(34, 0, 0, this);
					counters[0] = 0;
				}
			}
			return;
		case 90:
			if((player.facingLeft ^ player.x > this.x) == false && player.facingLeft != facingLeft)
			{
				if((player.grounded && player.state == 53) ||
				   (player.state == 54 ||
				   (player.state == 55 ||
				   (player.state == 56))))
				{
					player.setState(115);
					setLane(70, 33);
					GameCanvas.playSound(-1);
				}
				else if(isOnPlayer())
					hurt(0);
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
	 * enterLane leaves the state unchanged and restarts the lane tick count.
	 */
	private void enterLane(int newLane) {
		laneTicks = 0;
		lane = newLane;
	}

	/**
	 * A newState of -1 switches the lane and keeps the current state.
	 */
	private void setLane(int newLane, int newState) {
		lane = newLane;
		if(newState != -1)
		setState(newState);
	}

	private void checkOverlapHit() {
		computeBounds();
		Sprite2 player = GameCanvas.hero;
		switch(state)
		{
		case 0:
			if(overlaps(bounds, player.bounds))
			{
				zoneType = 1;
				flags = flags&(~0x80);
			}
			// zoneType stays 1 after the first overlap, so holding up later removes the sprite
			// even without a current overlap.
			if(actionEnabled && zoneType == 1)
			{
				GameCanvas.removeActor(this);
				Sprite2 dust;
				if(targetId != -1 && (dust = GameCanvas.findActorById(targetId)) != null)
				{
					if(dust.type == 3)
						GameCanvas.removeActor(dust);
				}				
			}
			break;
		}	
	}

	private void setSoundFlag() {
		switch(state) {
		case 6:
			GameCanvas.getSprite(typeToSprite[41]).currentPalette = 1;
			if(actionEnabled)
				setState(0);
			exitFlag = false;
			break;
		case 0:
			GameCanvas.getSprite(typeToSprite[41]).currentPalette = 0;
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
			if(GameCanvas.currentLevelIdx == 6 && overlaps(bounds, current.bounds) && current.state != 12)
			{
				// The integer division means table values below 20 deal no damage.
				current.health -= (damageTable[GameCanvas.currentCharacter] / 20);
				if(current.health > 0)
				{
					current.setState(14);
					return;
				}
				else
				{
					current.setState(10);
					current.speedX = 0;
					current.speedX = 0;
				}
				GameCanvas.removeActor(this);
				break;
			}
			// remove once outside the visible screen area
			if(x - GameCanvas.cameraX > 320 || x - GameCanvas.cameraX < 0 ||
			y - GameCanvas.cameraY > 240 || y - GameCanvas.cameraY < 0)
			{
				GameCanvas.removeActor(this);
			}
			break;
		}
	}

    // The player's attack states, as in isHeroAttacking.
    private static boolean isAttackState(int state) {
        switch (state) {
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
}

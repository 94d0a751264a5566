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
    private int lastAction = -1;
    private int nextAction = -1;
    public int state = -1;
    public int subState;
    private int animId;
    private int chaseTicks;
    public int[] bounds;
    public int[] hitBox;
    public int[] altBounds;
    private boolean dirty;
    private boolean actionPressed;
    public Sprite animator;
    public Sprite2 attached;
    public Sprite2 target;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    private short[] frameData = null;
    private Sprite2[] children = null;
    private int[] counters = null;
    private int cachedTile = -1;
    public boolean facingLeft;
    public int frame;
    public int type;
    public int damageTaken;
    public int phase;
    public int health;
    private int animTick;
    public int ammo;
    private int timer;
    public boolean active;
    public int cooldown2;
    private int minX;
    private int maxX;
    private int anchorY;
    private int hitStreak;
    public int waitTime;
    private int pendingState;
    public int mode;
    private int targetId;
    private int delayTimer;
    private int[] flags2;


    public static boolean paused;
    private static boolean paused3;
    private static int chargeLevel;

    public static boolean invincible = false;
    private static int[] scratch = new int[4];

    public Sprite2 carried;
    public static Sprite2 current;
    public static Sprite2 secondary;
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
    private static Sprite2[] actors;
    private static boolean alerted2;
    private static int counter;
    private static boolean hasFired = false;
    private static int savedCode;
    private static int savedTick;
    private static int targetX2;
    private static int targetY2;
    private static int centerX2;
    private static int centerY;
    private static boolean returning = false;
    public static boolean bossActive2 = false;
    private static int bulletType = -1;
    private static int idleLimit = 20;
    public static int lastCode;
    private static int frameCounter;
    public static boolean cameraLocked = false;
    private boolean marked = false;
    public static byte[] buffer = new byte[32];
    static int originX = 0;
    static int originY = 0;
    private static int stepCount;
    private static boolean toggled;
    public static int total;
    public int limit = 10;
    private int step = 1;
    private Sprite2 leader = null;
    private Sprite2 follower = null;
    static Sprite2 focus = null;
    private static short[] shortData;
    public static int index;
    private static byte[] bytes;
    private static int position = 0;
    private int stage = 0;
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
    private int airTime;
    private int fallTimer;
    private int groundDistA;
    private int animId2;
    private int groundDistC;
    private int slopeLeft;
    private int slopeRight;
    private int animDelay;
    private int animIndex;
    private int hitTimer;
    private int attackTimer2;
    private int bounceTimer;
    private int deathTimer;
    private int grabTimer;
    private int tileBR;
    private int prevTile;
    private int tileLeft;
    private int tileRight;
    public boolean onGround;
    private boolean grounded;
    private boolean attacking;
    private boolean active3;
    private boolean blocked;
    private boolean aimed;
    public static final int[] animTable2 = {
        1, 3, -1, 4, -1, -1, -1, -1, 9, 10, -1, -1, 12, -1, 13, -1, 16, -1, 17, 18, -1, -1, 19, -1, -1, 23, -1, -1, -1, -1, -1, 30, -1, 32, 32, 33, -1, -1, 34, -1, -1, 36, -1, -1, -1, -1, -1, -1, -1, -1, 41, -1, -1, 1, 43, 44, 45, 46, 47, 48, 49, 50, 51
    };
    public static byte defaultType = 0;
    public static Graphics graphics;
    private int waitTicks = 0;
    private static int[] sameTypes = {
        58
    };
    private static int invulnTimer;
    public static boolean paused2;
    private static int fallStartY;
    private static int lastStableY;
    private static int checkpointY;
    private static int fallStep;
    private static int attackCount;
    private static boolean controlsEnabled;
    private static boolean holdingUp;
    private static boolean attacking2;
    private static boolean dodging;
    private static boolean airborne;
    private static boolean blinking;
    private static boolean enableExtra;
    private static int direction;
    private static boolean keyFire;
    private static boolean keyJump;
    private static boolean attackHeld;
    private static int targetX3;
    private static int targetY3;
    public static boolean clampX;
    public static int grabLeft;
    public static int grabRight;
    public static int levelIndex;
    private static boolean bossActive;
    public static boolean allowInput = false;
    private static int prevStateCopy;
    private static int countdown = -1;
    private static boolean gameOver = false;
    private static boolean clampOn = false;
    private static int inputMask;
    private static byte lastKey = 0;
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
        // For these types this runs even when the state does not change, so checkpointY follows
        // posY on every call.
        if (type == 0 || type == 53) {
            if (newState == 24 || newState == 25 || newState == 15
                    || newState == 7 || newState == 23 || newState == 65
                    || newState == 6) {
                lastStableY = posY;
            }
            checkpointY = posY;
            // Going from 29 to 24 moves posY down by the current bounds height.
            if (newState == 24 && state == 29) {
                posY += bounds[3] - bounds[1];
            }
        }
        // Setting the same state again does not restart its animation.
        if (newState != state) {
            if (state != 25) {
                lastAction = state;
            }
            state = newState;
            subState = 0;
            animId = 0;
            chaseTicks = 0;
            flags &= -65;
            dirty = true;
            actionPressed = false;
        }
    }

    private boolean isAnimDone() {
        if (actionPressed) {
            // Holds the last cell once the cycle has wrapped, because render() has already reset
            // subState to 0.
            subState = animator.getTicks(state) - 1;
        }
        return actionPressed;
    }

    final void adjustPosition(int offsetX, int offsetY) {
        if (animator == null) {
            return;
        }
        int drawX = posX;
        int drawY = posY;
        // Cell drawing takes priority over frame drawing, which takes priority over sequence
        // drawing. A negative state draws only by subState.
        if (animId >= 0 && state >= 0) {
            animator.drawCell(graphics, state, subState, drawX, drawY, flags, offsetX, offsetY);
            return;
        }
        if (state >= 0) {
            animator.drawFrame(graphics, state, drawX, drawY, flags);
            return;
        }
        if (subState >= 0) {
            animator.drawSequence(graphics, subState, drawX, drawY, flags, offsetX, offsetY);
        }
    }

    /*
     *  Frame Update.
     */
    final void render() {
        int frames;
        // A cell attribute of 0 holds the current cell forever. A negative animId or bit 64 also
        // freezes the animation.
        if ((flags & 64) != 0 || animator == null || animId < 0
                || (frames = animator.getCellAttribute(state, subState)) == 0) {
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
        subState++;
        if (subState >= animator.getTicks(state)) {
            subState = 0;
            waitTicks = 0;
            // Marks one full cycle. isAnimDone() then pins the last cell.
            actionPressed = true;
        }
    }

    public final boolean canAttackPlayer() {
        // Only types 18 and 38 can attack, and only when within distance 100 of the player in one
        // of the listed states.
        if (active2 && health > 0) {
            if (type == 18) {
                if (canvas.distanceOf(posX - canvas.playerSprite.posX, posY - canvas.playerSprite.posY) < 100 && (state == 20 || state == 8 || state == 0)) {
                    return true;
                }
            } else if (type == 38 && canvas.distanceOf(posX - canvas.playerSprite.posX, posY - canvas.playerSprite.posY) < 100 && (state == 9 || state == 10 || state == 18 || state == 0)) {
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
            posX = bounds[0];
        } else if ((mask & 4096) != 0) {
            posX = bounds[2];
        } else if ((mask & 4) != 0) {
            int mid = bounds[0] + bounds[2] >> 1;
            posX += centerX - mid;
        } else if ((mask & 8) != 0) {
            // Snaps to the centre of the 24-pixel column. For posX = 50: 50 % 24 = 2, so 50 - (2 -
            // 12) = 60 = 2 * 24 + 12. This holds for non-negative values; Java's / and % truncate
            // toward zero for negatives.
            posX -= posX % 24 - 12;
        }
        if ((mask & 64) != 0) {
            posY = bounds[1];
        } else if ((mask & 128) != 0) {
            posY = bounds[3];
        } else if ((mask & 8192) != 0) {
            // Puts posY on the last pixel above the tile row holding the bottom edge. bounds[3] =
            // 100 gives 96 - 1 = 95.
            posY = bounds[3] / 24 * 24 - 1;
        } else if ((mask & 16384) != 0) {
            // Rounds to the nearest row boundary. bounds[3] = 100 gives 95, and 110 gives 119.
            posY = (bounds[3] + 12) / 24 * 24 - 1;
        } else if ((mask & 256) != 0) {
            posY = bounds[1] / 24 * 24 - 1;
        } else if ((mask & 512) != 0) {
            // The last pixel of the tile row holding the top edge.
            posY = (bounds[1] / 24 + 1) * 24 - 1;
        } else if ((mask & 32) != 0) {
            int mid = bounds[1] + bounds[3] >> 1;
            posY += attackTimer - mid;
        } else if ((mask & 1024) != 0) {
            posY += posY - bounds[1];
        }
        if ((mask & 16) != 0) {
            posY -= posY % 24 - 12;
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
        if (this == canvas.playerSprite) {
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
        posY += 12;
        speedY = speed;
        accelY = 1536;
    }

    private void checkKeyCombo() {
        // A combo step still pending blocks further matching.
        if (nextAction != -1) {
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
                if (self.state == keys[k] && canvas.isKeyHeld(keys[k + half])) {
                    self.nextAction = keys[k + 1];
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
            self.nextAction = -1;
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
        if (canvas.getTile(col, row) < 19) {
            row++;
        }
        int tileHere = canvas.getTile(col, row);
        int tileFront = canvas.getTile(col + (facingLeft ? -1 : 1), row);
        if (mode == 0) {
            tileFront = 18;
        }
        // A grab needs a solid tile in front, open cells above it and in the adjacent column, and
        // a previous state other than 29.
        if (tileHere >= 19 && lastAction != 29 && canvas.getTile(col, row - 1) <= 10 && canvas.getTile(colA, row) <= 10 && canvas.getTile(colA, row - 1) <= 10 && (canvas.getTile(colC, row - 1) <= 10 || mode == 0) && canvas.getTile(colA, row + 1) <= 10 && canvas.getTile(colA, row + 2) <= 10) {
            posX = facingLeft ? col * 24 + 24 : col * 24;
            if (tileHere < 19 && tileFront >= 19) {
                posX += facingLeft ? -24 : 24;
            }
            // Stands on the grabbed tile's top: the last pixel of the row above.
            posY = row * 24 - 1;
            setState(28);
            return true;
        }
        return false;
    }



    private boolean isHunting() {
        int col = posX / 24;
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
        if ((canvas.isKeyHeld(2) || canvas.wasKeyPressed(2) || isInputSet(2))
                && posX / 24 < col) {
            return false;
        }
        if ((canvas.isKeyHeld(8) || canvas.wasKeyPressed(8) || isInputSet(8))
                && posX / 24 > col) {
            return false;
        }
        // If the cell above is solid, the probe moves up one row.
        if (canvas.getTile(col, row - 1) >= 19) {
            row--;
        }
        if (canvas.getTile(col, row) >= 19) {
            int colLeft = col - 1;
            // The left side is tried first. A match changes posX and facingLeft as well as
            // returning true.
            if (canvas.getTile(col, row - 1) <= 10 && canvas.getTile(colLeft, row) <= 10 && canvas.getTile(colLeft, row - 1) <= 10 && canvas.getTile(colLeft, row + 1) <= 10 && canvas.getTile(colLeft, row + 2) <= 10) {
                posX = col * 24;
                facingLeft = false;
                return true;
            }
            int colRight = col + 1;
            if (canvas.getTile(col, row - 1) <= 10 && canvas.getTile(colRight, row) <= 10 && canvas.getTile(colRight, row - 1) <= 10 && canvas.getTile(colRight, row + 1) <= 10 && canvas.getTile(colRight, row + 2) <= 10) {
                facingLeft = true;
                posX = col * 24 + 24;
                return true;
            }
        }
        return false;
    }



    private boolean tryStartDive() {
        // Both timers must be exactly 9, not merely at least 9.
        if (exitFlag && isFlyingType(canvas.playerSprite.state) && hitTimer == 9 && attackTimer2 == 9) {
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
                posY = bounds[3];
            }
            return;
        }
        if (state == 85 || state == 83) {
            boolean turn = false;
            speedX = 0;
            speedY = 0;
            if (canvas.wasKeyPressed(4112)) {
                facingLeft = true;
                // Thresholds of 12 block horizontal movement and thresholds of 9 allow it.
                // Otherwise the sprite drops out through setSpeed(0). facingLeft changes even when
                // speedX stays 0.
                if (bounceTimer >= 12 || grabTimer >= 12 || hitTimer >= 12) {
                    speedX = 0;
                } else if (airTime >= 9 || animId2 >= 9 || hitTimer >= 9) {
                    speedX = -2560;
                } else {
                    turn = true;
                }
            } else if (canvas.wasKeyPressed(8256)) {
                facingLeft = false;
                if (deathTimer >= 12 || tileBR >= 12 || attackTimer2 >= 12) {
                    speedX = 0;
                } else if ((airTime >= 9 || animId2 >= 9 || attackTimer2 >= 9) && animId2 < 12) {
                    speedX = 2560;
                } else {
                    turn = true;
                }
            }
            if (canvas.wasKeyPressed(16388)) {
                // airTime 21 switches to state 86 and aligns posY to the top of the tile row
                // holding the top edge.
                if (airTime == 21) {
                    setState(86);
                    posY = bounds[1] / 24 * 24;
                    return;
                }
                if (airTime == 9) {
                    speedY = -2560;
                } else if (airTime < 12) {
                }
            } else if (canvas.wasKeyPressed(33024)) {
                if (animId2 >= 12) {
                    turn = true;
                    speedY = 0;
                } else if (airTime < 9) {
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
        // Both the tile at posX, posY and the tile under the bottom centre of bounds must be 2.
        if (canvas.getTile(posX / 24, posY / 24) == 2 && canvas.getTile((bounds[2] + bounds[0] >> 1) / 24, bounds[3] / 24) == 2) {
            return true;
        }
        return false;
    }

}

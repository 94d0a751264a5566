import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int xFixed;
    private int yFixed;
    public int flags;
    private int lastAction = -1;
    private int nextAction = -1;
    public int state = -1;
    private int animId;
    private int chaseTicks;
    public int[] bounds;
    public int[] hitBox;
    private boolean dirty;
    public Sprite2 attached;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    private int cachedTile = -1;
    public boolean facingLeft;
    public int frame;
    public int type;
    public int extraValue;
    public int health;
    private int animTick;
    public int variant;
    private int timer;
    public boolean active;
    public int cooldown2;
    private int minX;
    private int maxX;
    private int anchorY;
    public int waitTime;
    private int pendingCount;
    public int mode;
    private int targetId;
    private int auxValue;
    private static boolean paused3;
    private static int chargeLevel;
    public static Sprite2 spawned;
    private static int sharedCount;
    private int probeUp;
    private int probeDown;
    private int probeUpLeft;
    private int probeUpRight;
    private int probeDownLeft;
    private int probeDownRight;
    private int probeFront;
    private int slopeLeft;
    private int slopeRight;
    private int probeBack;
    private int wallLeft;
    private int wallRight;
    private int ledgeLeft;
    private int ledgeRight;
    private int ceilingLeft;
    private int ceilingRight;
    public boolean onGround;

    /**
     * Pushes the player, or this sprite when pushable, out of overlap. Bounds are [left, top,
     * right, bottom], and both boxes are recomputed on exit.
     */
    private void resolveCollision(boolean pushable, boolean flag) {
        Sprite2 player = gameCanvas.player;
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
                if ((player.facingLeft ^ player.posX > posX) == false && known != 0
                        && overlapsHoriz(bounds, player.bounds)
                        && isBlockedAhead(0)) {
                    player.accelX = 0;
                    player.speedX = 0;
                    if (player.facingLeft) {
                        // Puts the player's left edge on this sprite's right edge.
                        player.posX += bounds[2] - player.bounds[0];
                    } else {
                        player.posX -= player.bounds[2] - bounds[0];
                    }
                }
            }
            if (overlaps(bounds, player.bounds)) {

                // A player moving into the sprite is stopped flush against the side it came from.
                if (playerCenter <= myCenter && player.speedX > 0) {
                    player.posX -= player.bounds[2] - bounds[0];
                    player.accelX = 0;
                    player.speedX = 0;
                } else if (playerCenter >= myCenter && player.speedX < 0) {
                    player.posX += bounds[2] - player.bounds[0];
                    player.accelX = 0;
                    player.speedX = 0;
                } else if (pushable) {
                    if (playerCenter <= myCenter) {
                        posX += player.bounds[2] - bounds[0];
                    } else {
                        posX -= bounds[2] - player.bounds[0];
                    }
                    accelX = 0;
                    speedX = 0;
                } else {
                    // A non-pushable sprite pushes the player one pixel past touching.
                    if (playerCenter <= myCenter) {
                        player.posX = player.posX
                                - ((player.bounds[2] - bounds[0]) + 1);
                    } else {
                        if (playerCenter < myCenter) {
                            player.computeBounds();
                            computeBounds();
                            return;
                        }
                        player.posX = player.posX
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
        facingLeft = gameCanvas.player.posX >= posX;
    }

    private boolean isOnPlayer() {
        if (health <= 0)
            return false;
        // A zero-width hit box means the player has no active hit.
        if (gameCanvas.player.hitBox[0] != gameCanvas.player.hitBox[2]
                && overlaps(bounds, gameCanvas.player.hitBox)) {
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
        Sprite2 player = gameCanvas.player;
        int checkX = player.posX > posX ? bounds[0] - distance - 1
                : bounds[2] + distance + 1;
        int tileX = checkX / 24;
        int tileY = ((bounds[1] + bounds[3]) / 2) / 24;
        boolean blocked = gameCanvas.getTile(tileX, tileY) > 10;
        // the edges of the clamp area count as walls
        if (clampX) {
            // Within 9 pixels of grabLeft or grabRight counts as blocked.
            if ((bounds[0] - distance - 1 <= grabLeft + 9
                    && player.posX > posX)
                    || (bounds[2] + distance + 1 >= grabRight - 9
                    && player.posX <= posX)) {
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
        xFixed = xFixed + (posX - (xFixed >> 8) << 8);
        yFixed = yFixed + (posY - (yFixed >> 8) << 8);
        xFixed += speedX;
        yFixed += speedY;
        speedX += accelX;
        speedY += accelY;
        accelX = 0;
        accelY = 0;
        posX = xFixed >> 8;
        posY = yFixed >> 8;
    }

    /**
     * Sets vertical speed from the tile under the trailing edge, which is the right edge when
     * facing left. If that tile is 0, it checks one tile lower. Other tile values leave speedY
     * unchanged.
     */
    private void updateSlopeSpeed() {
        int tile = gameCanvas
                .getTile(facingLeft ? bounds[2] / 24 : bounds[0] / 24,
                        (bounds[3] + 1) / 24);
        if (tile == 0) {
            tile = gameCanvas.getTile(facingLeft ? bounds[2] / 24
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
        if (gameCanvas.getTile(((bounds[0] + bounds[2]) >> 1) / 24,
                (bounds[1] - 1) / 24) >= 10) {
            int column = ((bounds[0] + bounds[2]) >> 1) / 24;
            int row = (bounds[1] - 1) / 24;
            while (true) {
                if (gameCanvas.getTile(column, row + 1) >= 10) {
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
            posY = posY - bounds[1] + (row * 24 + 24 - 1);
            // Rebuilding from posY drops the sub-pixel fraction.
            yFixed = posY << 8;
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
        if (gameCanvas.getTile(((bounds[0] + bounds[2]) >> 1) / 24,
                (bounds[3] + 1) / 24) >= 10) {
            int column = ((bounds[0] + bounds[2]) >> 1) / 24;
            int row = (bounds[3] + 1) / 24;
            while (true) {
                if (gameCanvas.getTile(column, row - 1) >= 10) {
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
            posY = posY - bounds[3] + (row * 24 - 1);
            yFixed = posY << 8;
            accelY = 0;
            speedY = 0;
            return true;
        }
        return false;
    }

    /**
     * Drops in 24-pixel steps until the tile under the feet is 10 or more, or posY reaches 0x1900.
     */
    private void fallToGround() {
        for (; posY < 0x1900; posY += 24) {
            computeBounds();
            onGround = false;
            if (gameCanvas.getTile(((bounds[0] + bounds[2]) >> 1) / 24, (bounds[3] + 1) / 24) >= 10) {
                onGround = true;
            }
            if (onGround) {
                break;
            }
        }

        // Aligns the bottom to a multiple of 24. Example: a bottom of 100 becomes 96.
        posY = posY - bounds[3] + (bounds[3] + 1) / 24 * 24;
        speedY = 0;
        yFixed = posY << 8;
    }

    public final void update() {
        int playerX = gameCanvas.player.posX;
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
            xFixed = xFixed + (posX - (xFixed >> 8) << 8);
            yFixed = yFixed + (posY - (yFixed >> 8) << 8);
            xFixed += speedX / chargeLevel;
            yFixed += speedY / chargeLevel;
            speedX += accelX / chargeLevel;
            speedY += accelY / chargeLevel;
        } else {
            xFixed = xFixed + (posX - (xFixed >> 8) << 8);
            yFixed = yFixed + (posY - (yFixed >> 8) << 8);
            xFixed += speedX;
            yFixed += speedY;
            speedX += accelX;
            speedY += accelY;
        }
        accelX = 0;
        accelY = 0;
        posX = xFixed >> 8;
        posY = yFixed >> 8;
        // This local shadows the mode field within update.
        int mode = gameCanvas.levelTypes[gameCanvas.currentLevel];
        if (mode == 4) {
            if (type == 50) {
                if (state == 22) {
                    posX = gameCanvas.cameraX;
                    posY = gameCanvas.cameraY + 120;
                }
                if (state == 21 || state == 19) {
                    posX = gameCanvas.cameraX + 20;
                    posY = gameCanvas.cameraY + 120;
                }
                if (state == 8) {
                    if (gameCanvas.player.facingLeft
                            && gameCanvas.player.posX == gameCanvas.cameraX + 40) {
                        facingLeft = true;
                        posX = gameCanvas.cameraX + 320 - 40;
                    } else {
                        facingLeft = false;
                        posX = gameCanvas.cameraX + 40;
                    }
                }
            }
        } else if (type == 50 && state == 22) {
            posX = facingLeft ? gameCanvas.cameraX + 320 : gameCanvas.cameraX;
            posY = gameCanvas.cameraY + 120;
        }
        if (type == 50 && (state == 4 || state == 9)
                && posY < gameCanvas.player.posY) {
            posY += 6;
        }
        switch (type) {
            case 0:
            case 53:
                updateState3();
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
                        if ((gameCanvas.player.state == 47
                                || gameCanvas.player.state == 67
                                || gameCanvas.player.state == 68
                                || gameCanvas.player.state == 69
                                || gameCanvas.player.state == 70 || gameCanvas.player.state == 71)
                                && overlaps(gameCanvas.player.bounds, self.hitBox)) {
                            if (attackHeld) {
                                if (targetX3 == 0 && targetY3 == 0) {
                                    gameCanvas.player.setState(19);
                                    // 2048 is 8 pixels per frame in the 8-bit fixed-point scale.
                                    gameCanvas.player.speedX = self.facingLeft ? 2048
                                            : -2048;
                                } else {
                                    // Gives the speed that covers the distance in 14 frames.
                                    // Example: a 28-pixel gap gives 28*256/14 = 512, which is 2
                                    // pixels per frame.
                                    gameCanvas.player.speedX = (targetX3 - gameCanvas.player.posX << 8) / 14;
                                    gameCanvas.player.speedY = (targetY3 - gameCanvas.player.posY << 8) / 14;
                                    gameCanvas.player.setState(48);
                                }
                            } else {
                                gameCanvas.player.speedX = 0;
                                gameCanvas.player.speedY = 0;
                                gameCanvas.player.setState(106);
                                gameCanvas.player.timer = 0;
                                gameCanvas.player.waitTime = 30;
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
                updateRetreat();
                break;

            case 23:
                updateState2();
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
                updateSpawned();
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
                        && gameCanvas.player.state == 110) {
                    self2.cooldown2 = 25;
                }
                switch (self2.type) {
                    default:
                        break;

                    case 18:
                        if (self2.cooldown2 > 0) {
                            self2.cooldown2--;
                            Sprite2 other = self2;
                            int speed = speedTable[gameCanvas.currentCharacter];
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
                                        other.nextAction = 12;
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
                                other.attached.posX = other.posX;
                            }
                            other.moveHorizontal(speed);
                            break;
                        }
                        self2.updateFree();
                        break;

                    case 26:
                        self2.updateState();
                        break;

                    case 38:
                        if (gameCanvas.currentLevel == 3 && bossActive2) {
                            if (self2.health <= 230) {
                                self2.setState(0);
                                self2.active2 = false;
                                self2.spawn(34, 32, 8, 301);
                                spawned.mode = bulletType;
                                spawned.flags |= 0x10;
                                spawned.posX = gameCanvas.player.posX;
                                spawned.posY = self2.posY;
                                spawned.targetId = self2.frame;
                                // The static spawned is cleared straight away, so later code
                                // cannot reach this sprite through it.
                                gameCanvas.removeSprite(spawned);
                                spawned = null;
                                self2.clearAttached();
                                break;
                            }
                            if (self2.cooldown2 > 0) {
                                self2.cooldown2--;
                                self2.updateBossStunned();
                                break;
                            }
                            self2.updateBoss();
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
                    gameCanvas.triggerEvent(self4);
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
        if (gameCanvas.player.posX != playerX && this != gameCanvas.player) {
            // Refreshes the player's probe fields before slopeLeft and slopeRight are read.
            gameCanvas.player.scanWalls(true);
            if (gameCanvas.player.state == 1) {
                if ((gameCanvas.player.facingLeft == false
                        && gameCanvas.player.slopeLeft >= 18
                        && gameCanvas.player.slopeLeft <= 23)
                        || (gameCanvas.player.facingLeft
                        && gameCanvas.player.slopeRight >= 18 && gameCanvas.player.slopeRight <= 23)) {
                    gameCanvas.player.posX = playerX;
                }
            }
        }

        if (cooldown2 < 0) {
            cooldown2 = 0;
        }
    }

    private static boolean hasObstacle() {
        switch (gameCanvas.player.state) {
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

    public static Graphics graphics;
    private static int[] sameTypes;
    public static boolean paused2;
    private static boolean controlsEnabled;
    private static boolean enableExtra;
    private static boolean stageFlag;
    private static boolean eventFlag;
    private static boolean bonusFlag;
    private static boolean lockFlag;
    private static boolean attackHeld;
    private static int targetX3;
    private static int targetY3;
    public static boolean clampX;
    public static int grabLeft;
    public static int grabRight;
    public static boolean allowInput;
    boolean active2;
    private static int[] speedTable;
    public static boolean bossActive2;
    private static int bulletType;
    private static byte[] tileData;
}

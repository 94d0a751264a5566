import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int xFixed;
    private int yFixed;
    public int auxValue;
    private int lastAction = -1;
    public int state = -1;
    public int subState;
    private int animId;
    private int chaseTicks;
    public int[] bounds;
    public int[] hitBox;
    private boolean actionPressed;
    public Sprite2 attached;
    public Sprite2 target;
    public int speedX;
    public int speedY;
    public int posX;
    public int posY;
    public int depth;
    private short[] shortData = null;
    public boolean facingLeft;
    public int type;
    public int globalTick;
    public int health;
    public int ammo;
    private int timer;
    public int cooldown2;
    public int waitTime;
    private int pickupCount;
    public int mode;
    private int[] flags2;

    private static boolean paused3;
    private static int chargeLevel;
    public static Sprite2 current;
    public static Sprite2 aiProjectile;
    private static int[] keyCodes = { 53, 54, 55, 56, 110, 65568, 65568, 65568, 65568 };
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
    public static Graphics graphics;
    private static int spawnCounter;
    private static int lastStableY;
    private static boolean controlsEnabled;
    private static boolean bossActive;
    public static int effectTimer;
    private int cooldown = 0;
    private static int landThreshold;

    // Samples the tiles around the sprite and returns how far its feet sit
    // into the floor or slope tile below it.
    private int computeSpeed() {
        int k;
        int bottomEdge;
        while(true) {
            prevTile = animId2;
            int flag = 0;
            if(this == Game.player) {
                // Only the player on slope tiles 12..17 or 28..33 gets the resample loop below.
                if((animId2 >= 12 && animId2 <= 17) || (animId2 >= 28 && animId2 <= 33)) {
                    flag = 1;
                }
            }

            computeBounds();

            k = 0;
            if((type == 0 || type == 53) && isFlyingType(state)) {
                if(speedY <= 0 && (Game.tileAt(posX / 24, bounds[1] / 24) >= 12 || Game.tileAt(posX / 24, (bounds[1] - 12) / 24) >= 12)) {
                    int k2 = posY - bounds[1];
                    while(Game.tileAt(posX / 24, (posY - k2) / 24) < 12) {
                        posY--;
                    }
                    // Positions are kept with 8 fraction bits, so the fixed copy is resynced after
                    // every pixel move.
                    yFixed = posY << 8;
                    k = 99;
                }

                int bl = Game.tileAt(bounds[0] / 24, bounds[3] / 24);
                int br = Game.tileAt(bounds[2] / 24, bounds[3] / 24);
                int tl = Game.tileAt(bounds[0] / 24, bounds[1] / 24);
                int tr = Game.tileAt(bounds[2] / 24, bounds[1] / 24);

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
            onGround = false;
            // aimed starts true whenever the sprite moves; slopes below force it true and the head
            // check can clear it.
            aimed = speedY != 0 || speedX != 0;
            int col = posX / 24;
            airTime = Game.tileAt(col, topEdge / 24);
            fallTimer = Game.tileAt(col, topEdge / 24 + 1);
            animId2 = Game.tileAt(col, bottomEdge / 24);
            groundDistA = Game.tileAt(col, bottomEdge / 24 - 1);
            groundDistC = Game.tileAt(col, bottomEdge / 24 + 1);
            animDelay = Game.tileAt(col - 1, bottomEdge / 24);
            animIndex = Game.tileAt(col + 1, bottomEdge / 24);
            hitTimer = Game.tileAt(bounds[0] / 24, ((bounds[1] + bounds[3]) / 2) / 24);
            attackTimer2 = Game.tileAt(bounds[2] / 24, ((bounds[1] + bounds[3]) / 2) / 24);
            bounceTimer = Game.tileAt(bounds[0] / 24, bounds[1] / 24);
            deathTimer = Game.tileAt(bounds[2] / 24, bounds[1] / 24);
            grabTimer = Game.tileAt(bounds[0] / 24, bounds[3] / 24);
            tileBR = Game.tileAt(bounds[2] / 24, bounds[3] / 24);

            // the player leaving a slope tile is snapped to the row and sampled again
            if(this == Game.player && flag != 0 && animId2 != prevTile) {
                snapToRow();
                continue;
            }
            break;
        }

        if(animId2 >= 10) {
            // k is how many pixels the feet sit into the tile row. When the row above is floor
            // too, that row becomes the floor and k grows by one tile.
            k = bottomEdge % 24;
            // With both head tiles solid, the sprite is not lifted out of the floor in scanWalls.
            if(airTime >= 12 && fallTimer >= 12) {
                aimed = false;
            } else if(groundDistA >= 10) {
                k += 24;
                groundDistC = animId2;
                animId2 = groundDistA;
                blocked = false;
            }

            onGround = true;
            // half runs 0..11 across a tile, so tiles 14..17 and 24..27 rise 12 pixels per tile.
            // At posX % 24 == 10, tile 14 takes 5 off k.
            int half = (posX % 24) >> 1;

            if((animId2 >= 14 && animId2 <= 17) || (animId2 >= 24 && animId2 <= 27)) {
                if(animId2 == 14 || animId2 == 24) {
                    k -= half;
                } else if(animId2 == 15 || animId2 == 25) {
                    k -= half + 12;
                } else if(animId2 == 16 || animId2 == 26) {
                    k -= (12 - half) + 12;
                } else if(animId2 == 17 || animId2 == 27) {
                    k -= 12 - half;
                }
            } else if(animId2 == 12) {
                k -= posX % 24;
            } else if(animId2 == 13) {
                k -= 24 - posX % 24;
            } else if(animId2 >= 28 && animId2 <= 33) {
                // step runs 0..7, so tiles 28..33 rise 8 pixels per tile over three tiles. At posX
                // % 24 == 21, tile 29 takes 15 off k.
                int step = (posX % 24) / 3;
                if(animId2 == 28) {
                    k -= step;
                }
                if(animId2 == 29) {
                    k -= step + 8;
                } else if(animId2 == 30) {
                    k -= step + 16;
                } else if(animId2 == 31) {
                    k -= 24 - step;
                } else if(animId2 == 32) {
                    k -= 16 - step;
                } else if(animId2 == 33) {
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
        onGround = false;
        // Only the centre column one pixel below the box is sampled, and ids 10 and up count as
        // ground.
        if(Game.tileAt(posX / 24, k / 24) >= 10) {
            onGround = true;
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

        attacking = false;
        active3 = false;
        grounded = false;
        slopeLeft = 0;
        slopeRight = 0;

        if(flag) {
            if(aimed) {
                if(animId2 >= 10) {
                    posY -= dist;
                } else if(airTime >= 12 && airTime != 23) {
                    grounded = true;
                    // When the head is inside a solid row, this moves down to one pixel below that
                    // row. A top of 50 gives a push of 23, putting the top at 73.
                    posY += 24 - top % 24 + 1;
                }
            }
            computeBounds();
            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1];
            bottom = bounds[3] - 12;
        }

        int l3 = Game.tileAt(left / 24, top / 24 - 1);
        int l5 = Game.tileAt(right / 24, top / 24 - 1);
        // Keeps the highest tile id per side. tileLeft and tileRight count rows from the first
        // wall row, or from the row above the box when that is also a wall, down to bottom. The
        // scan stops at the first wall found on either side.
        for(int r = top / 24; r <= bottom / 24; r++) {
            int cl;
            if((cl = Game.tileAt(left / 24, r)) > slopeLeft) {
                slopeLeft = cl;
                if((slopeLeft >= 18 && slopeLeft <= 23) || slopeLeft == 8) {
                    if(l3 >= 18 && l3 <= 23) {
                        tileLeft = (bottom / 24 - (top / 24 - 1)) + 1;
                    } else {
                        tileLeft = (bottom / 24 - r) + 1;
                    }
                    attacking = true;
                }
            }
            int cr;
            if((cr = Game.tileAt(right / 24, r)) > slopeRight) {
                slopeRight = cr;
                if((slopeRight >= 18 && slopeRight <= 23) || slopeRight == 8) {
                    if(l5 >= 18 && l5 <= 23) {
                        tileRight = (bottom / 24 - (top / 24 - 1)) + 1;
                    } else {
                        tileRight = (bottom / 24 - r) + 1;
                    }
                    active3 = true;
                }
            }
            if(attacking || active3) break;
        }

        if(flag && blocked) {
            // Walls on both sides cancel each other and nothing is pushed.
            if(attacking == active3) {
                active3 = false;
                attacking = false;
            } else if(speedX <= 0) {
                if(attacking) {
                    // Adding 24 keeps the remainder non-negative when left is -1, since Java's %
                    // keeps the sign; a left of -1 gives no push.
                    posX += 24 - ((left + 24) % 24) - 1;
                    // Tiles are resampled after each push so later checks see the new position.
                    computeSpeed();
                } else {
                    posX -= right % 24;
                    computeSpeed();
                }
            } else {
                if(active3) {
                    posX -= right % 24;
                    computeSpeed();
                } else {
                    posX += 24 - ((left + 24) % 24) - 1;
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
        if(isGroundState(animId2)) return false;
        // Returns true when not on a slope, standing on a tile over 18, and the neighbour column
        // on the facing side has no floor under the feet and no wall.
        if(animId2 > 18 && (facingLeft && animDelay < 12 && !attacking || !facingLeft && animIndex < 12 && !active3)) {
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
        if(speedX < 0) return attacking;
        if(speedX > 0) return active3;
        if(facingLeft) {
            return attacking;
        } else {
            return active3;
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
            if(Game.tileAt(col, row) < 19) {
                return false;
            }
        }
        return true;
    }

    private void setGrounded(boolean flag) {
        int i = state;
        int j = lastAction;
        // Puts the feet on the last pixel of the row above the floor row. When the row under the
        // feet is empty but the next one is solid, it drops one more row.
        posY = ((bounds[3] + 1) / 24) * 24;
        posY--;

        if(animId2 < 12 && groundDistC >= 12) {
            posY += 24;
        }

        speedY = 0;

        if(animId2 >= 24 && animId2 <= 27) {
            // Slope tiles 24..27 set facing from the tile and leave the state alone.
            facingLeft = animId2 == 27 || animId2 == 26;
        } else if((posY - lastStableY) / 24 >= 4 && facingLeft == speedX < 0 && Math.abs(speedX) >= 2304 || state == 44) {
            setState(13);
            speedX = 0;
            if((posY - lastStableY) / 24 >= 4) {
                waitTime = 2;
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
        int rows = (posY - lastStableY) / 24;
        // i and j hold the state and last action from before the setState calls above, so this
        // pair takes full damage at any height.
        if(i == 25 && j == 45) {
            applyEvent(21, Game.eventScale, 0, this);
        } else {
            if(rows < 6) return;
            if(rows >= 11) {
                applyEvent(21, Game.eventScale, 0, this);
            } else {
                // Damage grows linearly from a sixth of Game.eventScale at six rows toward seven
                // tenths at ten rows. With eventScale 60, six rows give 10 and ten rows give 10 +
                // 32 = 42.
                int k = Game.eventScale / 6;
                k += (((Game.eventScale * 7) / 10 - k) * (rows - 6)) / 4;
                applyEvent(21, k, 0, this);
            }
        }
    }

    private boolean updateTargetRow() {
        boolean flag = false;
        int i;
        // Uses the same fall-damage scale as setGrounded and returns true only when the fall was
        // six rows or more.
        if((i = (posY - lastStableY) / 24) >= 6) {
            flag = true;
            if(i >= 11) {
                applyEvent(21, Game.eventScale, 0, this);
            } else {
                int j = Game.eventScale / 6;
                j += (((Game.eventScale * 7) / 10 - j) * (i - 6)) / 4;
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
        int tiles = (posX - bounds[0]) / 24;
        // Moves the left edge to the start of the next column. With bounds[0] 50 and posX 60, posX
        // becomes 82 and the left edge 72. The tiles term covers boxes reaching a tile or more
        // left of posX.
        posX += 24 - (bounds[0] % 24);
        posX += tiles * 24;
        xFixed = posX << 8;
    }

    private void snapRight() {
        int tiles = (bounds[2] - posX) / 24;
        // Moves the right edge to the last pixel of the previous column. With bounds[2] 50 and
        // posX 40, posX becomes 37 and the right edge 47.
        posX -= bounds[2] % 24 + 1;
        posX -= tiles * 24;
        xFixed = posX << 8;
    }

    private void snapToRow() {
        // Rounds to the nearest row and stands on its last pixel, so posY 130 becomes 119.
        posY = ((posY + 12) / 24) * 24 - 1;
        yFixed = posY << 8;
    }

    private boolean moveHorizontal(int dmg) {
        // Returns false when there is no obstacle, when health is gone with no cooldown2, or when
        // the player's hit box has zero width or misses this sprite.
        if(!hasObstacle() || (health <= 0 && cooldown2 <= 0)) return false;
        if(Game.player.hitBox[0] == Game.player.hitBox[2] || !overlaps(bounds, Game.player.hitBox)) return false;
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
            if(Game.player.state == 80) {
                setState(14); subState = 0; animId = 0;
            } else if(state == 20) {
                setState(8);
            } else if(state == 8) {
                if(cooldown > 0 || mode != 1) {
                    subState = 0; animId = 0; chaseTicks = 0;
                } else if(Game.randomInRange(0, 4) == 0 && ammo != 0) {
                    // Adding dmg back cancels the hit, so only hits that still lower health reach
                    // the block at the end.
                    health += dmg; setState(19); pickupCount++;
                    Game.player.setState(58); Game.playSound(14);
                } else setState(8);
            } else if((state == 3 || state == 4) && subState < 6) {
                health += dmg;
            } else if(mode == 1 && Game.player.facingLeft == facingLeft && (state != 3 && state != 4 || subState < 6) && Game.randomInRange(0, 4) == 0 && ammo != 0) {
                health += dmg; setState(19); pickupCount++;
                Game.player.setState(58); Game.playSound(14);
            } else {
                if(state == 3 || state == 4) cooldown = 36;
                setState(8);
            }
        } else if(type == 38) {
            if(state == 9) {
                health += dmg; Game.player.setState(73); setState(14); effectTimer = 20;
            } else if(state == 10) {
                setState(5); flags2[4] = 1;
            } else if(state == 18 || state == 0 || state == 2 || state == 19) {
                waitTime = 100; setState(5); timer = 0; flags2[4] = 1;
            } else health += dmg;
        } else if(type == 26) {
            if(Game.randomInRange(0, 4) <= 0 && state != 6 && pickupCount == 0) {
                health += dmg; setState(15); pickupCount = 1;
            } else if(health > 0) setState(8);
            else if(Game.stateTimer % 2 != 0 && Game.tileAt(posX / 24 + (facingLeft ? 4 : -4), posY / 24 + 1) >= 12) {
                setState(9); posX = Game.player.posX; posY = Game.player.posY;
            } else setState(9);
        }
        // i is health before the hit. On a kill, health is lowered once more and stat 0 is
        // counted.
        if(i > health) {
            attached = null;
            if(type == 18 && pickupCount > landThreshold) pickupCount = 0;
            if(health <= 0) {
                health -= dmg;
                Game.incrementStat(0);
                return true;
            }
        }
        return true;
    }

    public static void resetStatics() {
        paused3 = false;
        chargeLevel = 1;
        current = null;
        aiProjectile = null;
        spawnCounter = 0;
        // Also drops Game.player, and chargeLevel restarts at 1, not 0.
        Game.player = null;
        effectTimer = 0;
        bossActive = false;
    }
}

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int kind;
    private int animId;
    public int flags;
    private int lastAction = -1;
    private int nextAction = -1;
    public int state = -1;
    private int xFixed;
    private int yFixed;
    public int[] bounds;
    public int[] hitBox;
    public Sprite2 attached;
    public int speedX;
    public int speedY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int frame;
    public int damageTaken;
    public int health;
    public int ammo;
    private int timer;
    public boolean active;
    private int minX;
    private int maxX;
    private int hitStreak;
    public int waitTime;
    private int randomBehavior;
    private int targetId;
    private int[] flags2;
    public static boolean paused;
    public Sprite2 carried;
    public static Sprite2 current;
    public static Sprite2 spawned;
    public static Graphics graphics;
    private static boolean shieldActive;
    static boolean hasShield;
    private boolean canHit;
    boolean active2;
    private boolean canStrike;
    private static int[] speedTable;
    private static int[] alertDurations;
    private static int attempts;
    private static byte[] tileData;

    // Full enemy behaviour: attacks, spawning projectiles, retreating and dying.
    private void updateAI() {
        updateMovement();
        // A queued action is applied once and reset to -1 before bounds are computed, so the box
        // matches the new state.
        if (nextAction != -1) { setState(nextAction); nextAction = -1; }
        computeBounds();

        // && binds tighter than ||, so this reads as (hit box touches the player in state 17) or
        // (state 16, player within 80 px, on rope and not in state 60).
        if (overlaps(hitBox, Game.player.hitBox) && state == 17
                || state == 16 && Math.abs(Game.player.posX - posX) < 80 && isOnRope()
                && Game.player.state != 60) {
            Game.player.state = 58;
        }

        if (spawned != null) {
            spawned.computeBounds();
            // The projectile is removed and cleared before the static reference is dropped,
            // because both calls still use it.
            if (overlaps(spawned.bounds, Game.player.bounds)
                    && (Game.player.state != 60 || !isOnRope())) {
                if (Game.player.health <= 0) {
                    Game.player.setState(39); speedX = 0; speedY = 0;
                } else {
                    speedX = 0; speedY = 0;
                    Game.player.applyEvent(42, 4, 0, spawned);
                    Game.removeObject(spawned);
                    spawned.clearAttached();
                    spawned = null;
                }
            }
        }

        // Recomputed every tick. Only the player's horizontal distance counts.
        active2 = Math.abs(Game.player.posX - posX) < 200;

        switch (state) {
            case 0:
                prepareTurn(); speedX = 0;
                if (active2) {
                    current = this;
                    timer--;
                    if (timer <= 0) {
                        randomBehavior = pickRandomBehavior();
                        flags2[4] = 0;
                        switch (randomBehavior) {
                            case 0:
                                prepareTurn();
                                setState(2);
                                break;
                            case 1:
                                setState(17);
                                for (int i = 0; i < 3; i++) {
                                    spawn(19, 18, 5, 102);
                                    spawned.flags |= 16;
                                    // Offsets (i - 1) * 24 place the three drops at -24, 0 and +24
                                    // px around the player, plus a small random jitter.
                                    spawned.posX = Game.player.posX + (i - 1) * 24 + Game.randomInt(-2, 2);
                                    spawned.posY = posY + 4;
                                    spawned.targetId = frame;
                                    Game.addObject(spawned);
                                    // The static slot is cleared after each drop. This keeps these
                                    // three out of the contact check above and out of the
                                    // single-projectile test in case 0.
                                    spawned = null;
                                }
                                break;
                            case 2:
                                waitTime = 100; timer = 11;
                                setState(19);
                                Game.player.settle();
                                break;
                        }
                    }
                }
                if ((Game.player.state < 53 || Game.player.state > 56)
                        && timer > 4 && Math.abs(Game.player.posX - posX) < 80) {
                    timer--;
                    if (Math.abs(Game.player.posX - posX) < 40) setState(18);
                    else if (Game.player.state == 60 && isOnRope()) setState(17);
                    else setState(3);
                }
                if (Game.player.state >= 54 && Game.player.state <= 56
                        && Math.abs(Game.player.posX - posX) < 40
                        && containsPoint((Game.player.bounds[0]+Game.player.bounds[2])/2,
                                         (Game.player.bounds[1]+Game.player.bounds[3])/2, bounds)) {
                    // Pushes the player 12 px opposite to the way the player faces.
                    Game.player.posX = Game.player.facingLeft ? Game.player.posX + 12 : Game.player.posX - 12;
                }
                if (Math.abs(Game.player.posX - posX) > 60) {
                    if (Game.randomInt(0, 4) < 2) setState(4);
                    else if (spawned == null && Math.abs(Game.player.posX - posX) > 80) {
                        setState(33);
                        spawn(62, 51, 0, 302);
                        spawned.posX = posX + (facingLeft ? -40 : 40);
                        spawned.posY = posY - 30;
                        // minX and maxX are reused on the projectile as per-step deltas in 8.8
                        // fixed point: the gap is shifted left 8 before dividing by 5, e.g. a 100
                        // px gap gives (100 << 8) / 5 = 5120, i.e. 20 px per step.
                        spawned.minX = (Game.player.posX - spawned.posX << 8) / 5;
                        spawned.maxX = (Game.player.posY - spawned.posY << 8) / 5;
                        Game.addObject(spawned);
                    }
                }
                break;

            case 2:
                prepareTurn(); speedX = 0;
                // timer == -8 is a second way out besides the animation ending.
                if (isAnimDone() || timer == -8) {
                    timer = 0;
                    if (canHit) { timer = 0; setState(3); }
                    else {
                        if (active2 && canStrike) setState(4);
                    }
                }
                break;

            case 3:
                speedX = 0;
                if (isAnimDone()) {
                    setState(0);
                    if (overlaps(bounds, Game.player.bounds)) {
                        if (Game.player.state == 60 && isOnRope()) Game.player.applyEvent(34, 0, 0, this);
                        else Game.player.applyEvent(42, 4, 0, this);
                    }
                } else if (hitBox[0] != hitBox[2] && overlaps(hitBox, Game.player.bounds)) {
                    if (Game.player.state == 60 && isOnRope()) Game.player.applyEvent(34, 0, 0, this);
                    else { timer = 1; Game.player.applyEvent(42, 4, 0, this); }
                }
                break;

            case 4:
                randomBehavior = 0;
                // 5120 in 8.8 fixed point is 20 px per tick.
                speedX = facingLeft ? -5120 : 5120;
                if (active2) {
                    if (canHit) {
                        timer = 5;
                        if (isAnimDone()) setState(0);
                    }
                } else {
                    if (isAnimDone()) setState(0);
                }
                if (!canStrike && isAnimDone()) setState(0);
                if (Math.abs(Game.player.posX - posX) < 80) {
                    setState(Game.randomInt(0, 3) == 0 ? 3 : 11);
                }
                break;

            case 5:
                attached = null;
                Game.player.speedX = 0; speedX = 0;
                prepareTurn();
                if (isAnimDone()) {
                    prepareTurn(); speedX = 0;
                    if (health > 0) { prepareTurn(); setState(10); }
                    else { setState(6); active2 = false; }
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
                Game.removeObject(this);
                break;

            case 8:
                speedX = 0;
                if (isAnimDone()) { timer = 25; setState(9); attached = null; }
                break;

            case 9:
            case 10:
                speedX = 0;
                prepareTurn();
                if (health > 0) {
                    timer--;
                    // The else branch decrements timer a second time, so it counts down by two per
                    // tick there.
                    if (timer > 23) {
                        if (targetId >= 0) {
                            Sprite2 obj = Game.findObjectById(targetId);
                            if (obj != null) {
                                obj.setState(5);
                                // Damage is three times the speed table entry for the current
                                // character.
                                obj.health -= speedTable[Game.currentCharacter] * 3;
                                obj.flags2[4] = 1;
                                targetId = -1;
                                if (!hasShield) releaseHold();
                            }
                        }
                    } else {
                        timer--;
                        if (timer > 10) setState(11);
                        else setState(0);
                    }
                    if (!hasShield) releaseHold();
                } else { setState(6); active2 = false; }
                break;

            case 11:
                attached = null; speedX = 0;
                if (isAnimDone() && Game.randomInt(0, 5) <= 2) {
                    setState(16);
                    // pick a spot 180 px to either side of the player, kept within minX..maxX
                    int result = 0; int tries = 0;
                    // Tries 180 px left or right of the player. A miss by less than 36 px is
                    // clamped to the nearer edge. After 5000 plain misses it falls back to the
                    // edge on the opposite half of minX..maxX, so the loop always ends.
                    while (result == 0) {
                        hitStreak = Game.player.posX + (Game.randomInt(0, 2) == 0 ? 180 : -180);
                        if (hitStreak > minX && hitStreak < maxX) result = 1;
                        else if (hitStreak < minX && hitStreak > minX - 36) { hitStreak = minX; result = 1; }
                        else if (hitStreak > maxX && hitStreak < maxX + 36) { hitStreak = maxX; result = 1; }
                        else if (tries++ > 5000) {
                            hitStreak = posX > (minX+maxX)/2 ? minX : maxX; result = 1;
                        }
                    }
                    posX = facingLeft ? posX - 15 : posX + 15;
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
                active2 = true;
                // Arrival is when the remaining distance is within one step (speedX >> 8 px).
                // Snapping to hitStreak stops it overshooting and turning back.
                if (Math.abs(posX - hitStreak) - Math.abs(speedX >> 8) <= 0) {
                    speedX = 0; posX = hitStreak; setState(12);
                } else {
                    facingLeft = posX < hitStreak ? false : true;
                    speedX = facingLeft ? -5120 : 5120;
                }
                break;

            case 17:
                if (isAnimDone()) { setState(18); timer = 30; }
                break;

            case 18:
                timer--;
                if (timer <= 0) setState(0);
                break;

            case 19:
                speedX = 0;
                if (isAnimDone()) { timer = 5; setState(0); }
                else if (hitBox[0] != hitBox[2]) {
                    Game.player.settle();
                    Game.player.applyEvent(43, 0, 0, this);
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
        moveHorizontal(speedTable[Game.currentCharacter]);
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
                    else { setState(6); Game.onEnemyDefeated(0); }
                }
                break;
            default:
                // Any other state falls back to dying or idling depending on health.
                if (health <= 0) setState(6);
                else setState(0);
                break;
        }
        moveHorizontal(speedTable[Game.currentCharacter]);
    }

    /**
     * A choice of 0 is followed by 1 or 0, a 1 by 0 or the rarer 2, and anything else by 1.
     */
    private int pickRandomBehavior() {
        switch (randomBehavior) {
            case 0: return Game.randomInt(0, 10) > 3 ? 1 : 0;
            case 1: return Game.randomInt(0, 10) > 1 ? 0 : 2;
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
            if (((Sprite2)null).posX < 100) return 2;
            if (Game.timerElapsed(alertDurations[attempts])) {
                attempts++;
                if (attempts >= 3) setState(80);
            }
        }
        return 0;
    }
}

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int xFixed;
    public int flags;
    public int state = -1;
    public int[] bounds;
    public int[] hitBox;
    public int[] altBounds;
    public Sprite2 attached;
    public Sprite2 target;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public boolean facingLeft;
    public int frame;
    public int type;
    public int damageTaken;
    public int health;
    public int ammo;
    private int timer;
    private int minX;
    private int maxX;
    private int anchorY;
    private int hitStreak;
    public int waitTime;
    private int shots;
    public int mode;
    private int targetId;
    private int delayTimer;
    private static boolean paused3;
    public Sprite2 carried;
    public static Sprite2 spawned;
    private static int[] keyCodes = {53, 54, 55, 56, 110, 65568, 65568, 65568, 65568};
    public static Graphics graphics;
    private static boolean enableExtra;
    private static boolean attackHeld;
    private static int targetX3;
    private static int targetY3;
    private static byte lastKey;

    public static final int[] lookupTable;

    private static Sprite2[] actors;
    private static int counter;
    private static int savedCode;
    private static int savedTick;
    public static boolean bossActive2;
    private static int bulletType;
    private static int idleLimit;

    public static int lastCode;
    private boolean arrived = false;
    public static byte[] animTable;
    private static int scrollPos;
    private static byte[] tileData;

    // Trigger handling when the player touches this sprite
    private void interact() {
        Sprite2 player = canvas.playerObject;
        switch (state) {
            case 5:
                if (overlaps(bounds, canvas.playerObject.bounds)
                        && (canvas.isKeyPressed(16388) || canvas.isKeyHeld(16388)
                        || (canvas.playerObject.facingLeft ? canvas.isKeyPressed(2) : canvas.isKeyPressed(8)))) {
                    canvas.playerObject.setState(21);
                }
                return;
            case 12:
                if (overlaps(bounds, player.bounds)) {
                    canvas.playSound(waitTime, false);
                    canvas.releaseSprite(this);
                }
                return;
            case 20:
                if (canvas.inGame) {
                    // The trigger is ignored while currentLevel is below the save-slot value at
                    // index 11 plus currentCharacter.
                    int threshold = canvas.readSaveSlot(canvas.saveData, 11 + canvas.currentCharacter);
                    if (canvas.currentLevel < threshold) return;
                    computeBounds();
                    if (overlaps(player.bounds, bounds) && canvas.blockTimer == 0) {
                        // When minX is 16388 the player must be in state 4 or 90; any other minX
                        // accepts any touch.
                        if (minX != 16388 || player.state == 4 || player.state == 90) {
                            if (canvas.tryPlace(0, 4 + canvas.currentLevel, waitTime, -1)) {
                                canvas.setScreen(21);
                                canvas.lastCode = minX;
                            }
                            // The sprite is released whether or not tryPlace succeeds, so the
                            // trigger fires only once.
                            canvas.releaseSprite(this);
                        }
                    }
                }
                return;
            case 21:
                if (overlaps(player.bounds, bounds) && canvas.blockTimer == 0) {
                    if (canvas.tryPlace(2, 4 + canvas.currentLevel, waitTime, delayTimer)) {
                        canvas.setScreen(21);
                    }
                    // Flag 0x20 is set even when tryPlace fails.
                    flags |= 0x20;
                    canvas.releaseSprite(this);
                }
                return;
            case 25:
                // deactivate the linked type-36 sprite
                if (overlaps(player.bounds, bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        // A linked sprite with waitTime 1 is never removed here.
                        if (s != null && s.type == 36 && s.waitTime != 1) {
                            // Each link is cleared only if it still holds this sprite's matching
                            // edge, so a link set by another sprite is kept.
                            if (s.waitTime == 10 && s.bounds[0] == canvas.linkA) canvas.linkA = 0;
                            if (s.waitTime == 11 && s.bounds[2] == canvas.linkB) canvas.linkB = 0;
                            if (s.waitTime == 12 && s.bounds[1] == canvas.linkC) canvas.linkC = 0;
                            if (s.waitTime == 13 && s.bounds[3] == canvas.linkD) canvas.linkD = 0;
                            if (canvas.targetObject != null) canvas.targetObject = null;
                            canvas.releaseSprite(s);
                        }
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 28:
                if (overlaps(canvas.playerObject.bounds, bounds)) {
                    int pState = canvas.playerObject.state;
                    // The launch states are skipped, so a launch in progress is not restarted.
                    if (pState != 47 && pState != 67 && pState != 68 && pState != 69 &&
                        pState != 70 && pState != 71 && pState != 48) {
                        attackHeld = false;
                        if (target == null && targetId != -1) {
                            target = canvas.findObjectById(targetId);
                        }
                        // Copies this sprite's position first, then a found target's position
                        // overrides it.
                        canvas.playerObject.posX = posX;
                        canvas.playerObject.posY = posY;
                        if (target != null) {
                            canvas.playerObject.accelY = 0;
                            canvas.playerObject.posX = target.posX;
                            canvas.playerObject.posY = target.posY - 3;
                            canvas.playerObject.facingLeft = !target.facingLeft;
                        }
                        // A hitStreak of 0 gives the stronger launch (2560, 1328, state 47);
                        // otherwise a weaker one (2304, 1196, state 67) with the attached sprite
                        // 90 units ahead and 50 above.
                        if (target.hitStreak == 0) {
                            canvas.playerObject.speedX = target.facingLeft ? 2560 : -2560;
                            canvas.playerObject.speedY = 1328;
                            canvas.playerObject.setState(47);
                        } else {
                            canvas.playerObject.speedX = target.facingLeft ? 2304 : -2304;
                            canvas.playerObject.speedY = 1196;
                            canvas.playerObject.setState(67);
                            scrollPos = 0;
                            canvas.playerObject.setTarget(3, 4, 39, 302);
                            canvas.playerObject.attached.posY = canvas.playerObject.posY - 50;
                            canvas.playerObject.attached.posX = canvas.playerObject.posX + (canvas.playerObject.facingLeft ? -90 : 90);
                            canvas.playerObject.attached.facingLeft = false;
                        }
                    }
                }
                return;
            case 30:
                if (overlaps(canvas.playerObject.bounds, bounds)) {
                    int pState = canvas.playerObject.state;
                    if (pState != 47 && pState != 67 && pState != 68 && pState != 69 &&
                        pState != 70 && pState != 71) {
                        // Outside the launch states the attached sprite is dropped, except in
                        // state 106, and nothing more is done.
                        if (canvas.playerObject.attached != null && canvas.playerObject.state != 106) {
                            canvas.playerObject.clearAttached();
                        }
                        return;
                    }
                    if (!attackHeld) {
                        // Attaches a new marker only when no type-3 sprite in state 29 is attached
                        // already.
                        if (canvas.playerObject.attached == null || canvas.playerObject.attached.type != 3
                                || canvas.playerObject.attached.state != 29) {
                            canvas.playerObject.setTarget(3, 4, 29, 302);
                        }
                    }
                    if (canvas.playerObject.attached != null) {
                        canvas.playerObject.attached.posY = canvas.playerObject.posY - 50;
                        // Keeps the attached sprite 60 units ahead of the player and 50 above it
                        // on every overlapping frame.
                        canvas.playerObject.attached.posX = canvas.playerObject.posX + 60 * (canvas.playerObject.facingLeft ? -1 : 1);
                        canvas.playerObject.attached.facingLeft = false;
                    }
                    if (canvas.playerObject.attached != null && attackHeld) {
                        canvas.playerObject.clearAttached();
                    }
                    if (target == null && targetId != -1) {
                        target = canvas.findObjectById(targetId);
                    }
                    enableExtra = true;
                    if (target == null) {
                        // With no target the stored coordinates fall back to 0,0.
                        targetX3 = 0;
                        targetY3 = 0;
                    } else {
                        targetX3 = target.posX;
                        targetY3 = target.posY;
                    }
                }
                return;
            case 32:
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 19 && s.state == 0) {
                            s.flags |= 16;
                            s.setState(1);
                        }
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 34:
                if (overlaps(bounds, player.bounds)) {
                    canvas.flagLeft = player.facingLeft;
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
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
                    canvas.playSound(waitTime, false);
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 50 && s.state == 22) {
                            s.flags |= 16;
                            s.setState(8);
                        }
                    }
                    canvas.flagLeft = false;
                    canvas.pauseFlag = true;
                    counter = 0;
                    canvas.releaseSprite(this);
                }
                return;
            case 36:
                if (overlaps(bounds, player.bounds)) {
                    canvas.playSound(waitTime, false);
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(22);
                        }
                    }
                    canvas.flagLeft = true;
                    if (canvas.playerObject.type != 53) {
                        canvas.playerObject.type = 53;
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 37:
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(19);
                            s.facingLeft = true;
                        }
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 38:
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(21);
                            s.facingLeft = true;
                        }
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 39:
                if (overlaps(bounds, player.bounds)) {
                    canvas.flagLeft = false;
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 50) {
                            s.flags &= -129;
                            s.setState(22);
                            s.facingLeft = !canvas.leader.facingLeft;
                        }
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 40:
                if (overlaps(bounds, player.bounds)) {
                    bossActive2 = true;
                    if (targetId != -1) {
                        // bulletType is replaced only when a link id is set.
                        bulletType = targetId;
                    }
                    canvas.releaseSprite(this);
                }
                return;
            case 41:
                // This trigger is not released, so savedCode and savedTick are written again on
                // every overlapping frame.
                if (overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Sprite2 s = canvas.findObjectById(targetId);
                        if (s != null && s.type == 50) {
                            savedCode = minX;
                            savedTick = maxX;
                        }
                    }
                }
                return;
        }
    }

    private void updateAI2() {
        // maxX counts frames; event 42 fires at most once per idleLimit + 1 frames while the
        // player overlaps.
        maxX++;
        switch (state) {
            case 4:
                if (isAnimDone()) {
                    shots = 0;
                    setState(5);
                }
                if (maxX > idleLimit && overlaps(canvas.playerObject.bounds, bounds)) {
                    maxX = 0;
                    canvas.playerObject.applyEvent(42, 4, 0, this);
                }
                return;
            case 5:
                if (shots < waitTime) {
                    shots++;
                    // When bounds[3] reaches hitStreak, shots jumps past waitTime, so no child is
                    // spawned.
                    if (bounds[3] >= hitStreak) shots = waitTime + 1;
                    // Spawns exactly once, when shots first equals waitTime.
                    if (shots == waitTime) {
                        spawn(12, 12, 4, 100);
                        spawned.posY = bounds[3];
                        spawned.flags |= 0x10;
                        spawned.waitTime = waitTime;
                        spawned.minX = minX;
                        spawned.hitStreak = hitStreak;
                        canvas.addSprite(spawned);
                        // spawned is a shared static; clearing it after addSprite keeps the next
                        // spawn from acting on this child.
                        spawned = null;
                    }
                }
                if (maxX > idleLimit && overlaps(canvas.playerObject.bounds, bounds)) {
                    maxX = 0;
                    canvas.playerObject.applyEvent(42, 4, 0, this);
                }
                return;
            case 6:
            case 7:
                if (target == null && targetId > 0) {
                    target = canvas.findObjectById(targetId);
                }
                // timer 0 means ready. After a grab it counts up to waitTime; then it is set to
                // -15 and counts back up to 0, which gives 15 frames before the next grab.
                if (timer != 0) timer++;
                if (canvas.playerObject.posY < bounds[3] && isFlyingType(canvas.playerObject.state) &&
                    overlaps(canvas.playerObject.bounds, bounds) && timer == 0) {
                    canvas.playerObject.posX = posX;
                    canvas.playerObject.posY = posY;
                    canvas.playerObject.speedY = canvas.playerObject.speedX = 0;
                    if (target != null) {
                        canvas.playerObject.facingLeft = target.posX - posX < 0;
                    }
                    timer = 1;
                    int pstate = canvas.randRange(98, 100);
                    // A player already in state 100 or 101 gets state 99 or 98 in place of the
                    // random one.
                    if (canvas.playerObject.state == 100) pstate = 99;
                    else if (canvas.playerObject.state == 101) pstate = 98;
                    canvas.playerObject.setState(pstate);
                    canvas.playerObject.target = this;
                }
                if (timer > waitTime && (canvas.playerObject.state == 98 || canvas.playerObject.state == 99)) {
                    timer = -15;
                    canvas.playerObject.setState(24);
                }
                return;
            default:
                // Flag 0x100 blocks grabbing, and a player whose target is already this sprite is
                // not grabbed again.
                if (isFlyingType(canvas.playerObject.state) && overlaps(canvas.playerObject.bounds, bounds) &&
                    canvas.playerObject.target != this && (flags & 0x100) == 0 &&
                    canvas.tileAt(canvas.playerObject.posX / 24, canvas.playerObject.posY / 24 + 2) < 12) {
                    canvas.playerObject.attach(this);
                    canvas.playerObject.setState(81);
                    canvas.resetInput();
                    // Centres the player horizontally on this sprite's box.
                    canvas.playerObject.posX = (bounds[0] + bounds[2]) / 2;
                    canvas.playerObject.accelX = canvas.playerObject.accelY = canvas.playerObject.speedX = 0;
                    canvas.playerObject.speedY = mode == 1 ? 0 : 1536;
                }
                if (canvas.playerObject.target == this) {
                    // Touching hitBox drops the player 24 units and detaches it; leaving bounds
                    // only detaches it.
                    if (overlaps(canvas.playerObject.bounds, hitBox)) {
                        canvas.playerObject.damageTaken = 101;
                        canvas.playerObject.attach(null);
                        canvas.playerObject.posY += 24;
                        canvas.playerObject.setState(24);
                    }
                    if (!overlaps(canvas.playerObject.bounds, bounds)) {
                        canvas.playerObject.damageTaken = 101;
                        canvas.playerObject.attach(null);
                    }
                    // In mode 1 a shots value of -1 spawns one child; setting shots to 0 stops
                    // further spawns until it is -1 again.
                    if (mode == 1 && shots == -1) {
                        shots = 0;
                        spawn(12, 12, 4, 100);
                        spawned.flags |= 0x10;
                        spawned.waitTime = waitTime;
                        spawned.minX = minX;
                        spawned.hitStreak = bounds[3];
                        canvas.addSprite(spawned);
                        spawned = null;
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
                            Sprite2 s = canvas.findObjectById(targetId);
                            if (s != null && s.type == 19 && s.state == 0) {
                                s.flags |= 16;
                                s.setState(1);
                            }
                        }
                        if (--waitTime < 0) setState(2);
                        return;
                    case 2:
                        if (overlaps(canvas.playerObject.bounds, bounds)) {
                            if (mode == 0) {
                                canvas.playerObject.applyEvent(42, 93, 0, this);
                            } else if (waitTime <= 0) {
                                waitTime = 1;
                                canvas.playerObject.applyEvent(4, 0, 0, this);
                            }
                        }
                        // -17 clears flag 16.
                        if (isAnimDone()) { flags &= -17; setState(3); }
                        return;
                    case 3:
                    case 4:
                        if (mode == 0 && overlaps(canvas.playerObject.bounds, bounds)) {
                            if (canvas.playerObject.state != 39) {
                                // Stops the player only when it faces into this sprite: facing
                                // right with the sprite's left edge at or past the player's, or
                                // facing left with the sprite's right edge at or before the
                                // player's.
                                if ((bounds[0] >= canvas.playerObject.bounds[0] || canvas.playerObject.facingLeft) &&
                                    (bounds[2] <= canvas.playerObject.bounds[2] || !canvas.playerObject.facingLeft)) {
                                    canvas.playerObject.setState(0);
                                    canvas.playerObject.speedX = 0;
                                    canvas.resetInput();
                                }
                            }
                        }
                        return;
                    case 5:
                        // Level 3 keeps the sprite in state 5.
                        if (canvas.currentLevel != 3) {
                            setState(6);
                            waitTime = 25 + canvas.randRange(0, 8);
                            setTarget(3, 4, 44, 302);
                            attached.posX = posX;
                            attached.posY = posY - 50;
                        }
                        return;
                    case 6:
                        if (--waitTime < 0) { attached = null; setState(7); }
                        return;
                    case 7: {
                        Sprite2 s = canvas.findObjectById(targetId);
                        // Setting the linked sprite's timer to 1 lets it apply event 4 only once
                        // until its timer drops back to 0 or below.
                        if (s != null && s.timer <= 0 && overlaps(canvas.playerObject.bounds, bounds)) {
                            s.timer = 1;
                            canvas.playerObject.applyEvent(4, 0, 0, this);
                        }
                        if (state == 7) {
                            // Starting at waitTime 5, state 8 releases the sprite on its sixth
                            // frame.
                            if (isAnimDone()) { setState(8); waitTime = 5; }
                        } else if (--waitTime < 0) {
                            canvas.releaseSprite(this);
                        }
                        return;
                    }
                    case 8:
                        if (--waitTime < 0) canvas.releaseSprite(this);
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
    private void resolveCollision() {
        Sprite2 player = canvas.playerObject;
        if (player.state == 28 || player.state == 30) {
            // While the player hangs or rides (states 28 and 30), the sprite carries the player
            // only if already latched and the player faces toward the sprite's centre, so turning
            // away lets the player drop off.
            if (arrived && (!player.facingLeft && player.posX < posX || player.facingLeft && player.posX > posX)) {
                player.speedX += speedX;
                player.speedY = speedY;
                player.posY = bounds[1] + 1;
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
                if ((player.speedX != 0 || isFlyingType(player.state)) && overlaps(reach, bounds)
                        && bounds[1] >= reach[1] && bounds[1] <= reach[3]
                        && (!player.facingLeft && player.posX < bounds[0] || player.facingLeft && player.posX > bounds[2])) {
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
                player.posY = bounds[1] + 1;
                player.speedX += speedX;
                player.speedY = speedY;
            } else if (atEdge) {
                if (player.isHurt() && player.isKnockedBack() && player.health <= 0) {
                    return;
                }
                arrived = true;
                player.carried = this;
                player.setState(28);
                player.posX = player.facingLeft ? bounds[2] : bounds[0];
                player.posY = bounds[1];
                player.accelX = 0;
                player.accelY = 0;
                player.speedX = speedX;
                player.speedY = 0;
            } else if (touching) {
                // A touching contact never sets arrived, so the player is only pushed out and
                // never carried.
                if (speedY <= 0) {
                    player.speedY = 0;
                    // Pushes the player below the sprite, keeping the player's posY-to-box-top
                    // offset; e.g. sprite bottom 100, posY 130, box top 110 gives posY 121 and box
                    // top 101.
                    player.posY = bounds[3] + (player.posY - player.bounds[1]) + 1;
                } else if (!player.facingLeft && speedX > 0) {
                    // Places the player's right box edge one unit before the sprite's left edge,
                    // keeping the posX offset, so a sprite moving right shoves the player ahead of
                    // it.
                    player.posX = bounds[0] - (player.bounds[0] - player.posX) - 1;
                    player.accelX = 0;
                    player.speedX = 0;
                } else if (player.facingLeft && speedX < 0) {
                    player.posX = bounds[2] + (player.posX - player.bounds[0]) + 1;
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
            player.posY = bounds[1] + 1;
            // When hasObstacle() holds, the player's speed is replaced by this sprite's speed
            // rather than added to it.
            player.speedX = !hasObstacle() ? player.speedX + speedX : speedX;
            player.speedY = speedY;
        }
    }
}

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int objectId;
    public int flags;
    public int state = -1;
    public int subState;
    public int[] bounds;
    public Sprite2 target;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    private int[] counters = null;
    public boolean facingLeft;
    public int damageTaken;
    public int phase;
    public int health;
    private int timer;
    private int minX;
    private int hitStreak;
    public int waitTime;
    private int chainIndex;
    public int mode;
    private int targetId;
    private int[] flags2;
    private static boolean paused3;
    private static int[] scratch = new int[4];
    public Sprite2 carried;
    public static Sprite2 current;
    public static Sprite2 spawned;
    private int airTime;
    private int fallTimer;
    private int groundDistA;
    private int animId2;
    private int groundDistC;
    private int slopeLeft;
    public boolean onGround;
    private boolean blocked;
    public static Graphics graphics;
    private static byte pauseState;
    public static final int[] damageTable;
    private static boolean alerted2;
    private boolean arrived = false;
    public static byte[] animTable;
    static int savedX;
    static int savedY;
    public static int spawnCount;
    private Sprite2 next2 = null;
    private Sprite2 chainHead = null;
    static Sprite2 pendingUnit;
    private static short[] eventQueue;
    public static int eventCount;
    private static byte[] tileData;

    private void updateOrders() {
        l1: {
            if (phase != 0) {
                if (phase == 1) {
                    switch (state) {
                        case 0:
                            {
                                // The chain starts when the opening animation finishes, or at once
                                // in mode 1, and is seeded with two segments.
                                if (!isAnimDone() && mode != 1) {
                                    break;
                                }
                                setState(4);
                                phase = 2;
                                this.chainHead = this;
                                computeBounds();
                                spawn(49, -1, 3, 99);
                                spawned.flags = flags;
                                spawned.waitTime = waitTime;
                                spawned.chainIndex = chainIndex + 1;
                                spawned.timer = timer;
                                Sprite2 spawned1;
                                int y1;
                                Sprite2 spawned2;
                                int x1;
                                // The first segment is offset by the head's own size. Timer 0
                                // places it toward lower y, 1 to the right, 2 toward higher y (one
                                // pixel less), and 3 to the left. For example, a head 24 high at
                                // posY 100 with timer 0 puts it at posY 76.
                                switch (timer) {
                                    case 0:
                                        spawned.posX = this.posX;
                                        spawned1 = spawned;
                                        y1 = posY - (bounds[3] - bounds[1]);
                                        spawned1.posY = y1;
                                        break;
                                    case 1:
                                        spawned2 = spawned;
                                        x1 = this.posX + (bounds[2] - bounds[0]);
                                        spawned2.posX = x1;
                                        spawned1 = spawned;
                                        y1 = posY;
                                        spawned1.posY = y1;
                                        break;
                                    case 2:
                                        spawned.posX = this.posX;
                                        spawned1 = spawned;
                                        y1 = posY + (bounds[3] - bounds[1]) - 1;
                                        spawned1.posY = y1;
                                        break;
                                    case 3:
                                        spawned2 = spawned;
                                        x1 = this.posX - (bounds[2] - bounds[0]);
                                        spawned2.posX = x1;
                                        spawned1 = spawned;
                                        y1 = posY;
                                        spawned1.posY = y1;
                                        break;
                                    default:
                                        break;
                                }
                                spawned.facingLeft = facingLeft;
                                spawned.phase = 1;
                                GameCanvas.addObject(spawned);
                                // The second segment sits past the first, so it needs the first
                                // one's bounds.
                                int[] firstBounds = spawned.computeBounds();
                                Sprite2 firstSpawn = spawned;
                                spawned.chainHead = this;
                                // Links run head, first, second. The second ends the chain with
                                // next2 null, and every segment points back to the head through
                                // chainHead.
                                this.next2 = spawned;
                                spawned = null;
                                spawn(49, -1, 5, 99);
                                spawned.flags = flags;
                                spawned.waitTime = waitTime;
                                spawned.chainIndex = chainIndex + 2;
                                spawned.timer = timer;
                                Sprite2 spawned3;
                                int y2;
                                Sprite2 spawned4;
                                int x2;
                                switch (timer) {
                                    case 0:
                                        spawned.posX = this.posX;
                                        spawned3 = spawned;
                                        y2 = posY - (bounds[3] - bounds[1]) - (firstBounds[3] - firstBounds[1]);
                                        spawned3.posY = y2;
                                        break;
                                    case 1:
                                        spawned4 = spawned;
                                        x2 = this.posX + (bounds[2] - bounds[0]) + (firstBounds[2] - firstBounds[0]);
                                        spawned4.posX = x2;
                                        spawned3 = spawned;
                                        y2 = posY;
                                        spawned3.posY = y2;
                                        break;
                                    case 2:
                                        spawned.posX = this.posX;
                                        spawned3 = spawned;
                                        y2 = posY + (bounds[3] - bounds[1]) + (firstBounds[3] - firstBounds[1]) - 1;
                                        spawned3.posY = y2;
                                        break;
                                    case 3:
                                        spawned4 = spawned;
                                        x2 = this.posX - (bounds[2] - bounds[0]) - (firstBounds[2] - firstBounds[0]);
                                        spawned4.posX = x2;
                                        spawned3 = spawned;
                                        y2 = posY;
                                        spawned3.posY = y2;
                                        break;
                                    default:
                                        break;
                                }
                                spawned.facingLeft = facingLeft;
                                spawned.phase = 2;
                                GameCanvas.addObject(spawned);
                                spawned.chainHead = this;
                                spawned.next2 = null;
                                firstSpawn.next2 = spawned;
                                spawned = null;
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
                                    node.phase = 2;
                                    // Growth stops once a segment's chainIndex reaches waitTime.
                                    // waitTime is copied to every segment, so it is the chain's
                                    // target length in chainIndex steps. The head then moves to
                                    // phase 3 to lay tiles.
                                    if (node.chainIndex >= node.waitTime) {
                                        this.chainHead.phase = 3;
                                        spawned = null;
                                        break;
                                    }
                                    node.computeBounds();
                                    // Segment kinds cycle 3, 2, 1 as chainIndex rises. For
                                    // example, index 4 gives 3 - 1 = 2.
                                    spawn(49, -1, 3 - node.chainIndex % 3, 99);
                                    spawned.flags = node.flags;
                                    spawned.waitTime = node.waitTime;
                                    spawned.chainIndex = node.chainIndex + 1;
                                    spawned.timer = node.timer;
                                    spawned.computeBounds();
                                    Sprite2 nextNode;
                                    int i;
                                    // This reads this.timer, not node.timer. Every segment copies
                                    // timer from the one it grew from, so both hold the same
                                    // value.
                                    switch (timer) {
                                        case 0:
                                            spawned.posX = node.posX;
                                            spawned.posY = node.posY - (node.bounds[3] - node.bounds[1]);
                                            // The new segment goes right after node. Only
                                            // node.next2 is pushed outward by the new segment's
                                            // size; segments after it keep their positions.
                                            node.next2.posY -= spawned.bounds[3] - spawned.bounds[1];
                                            break;
                                        case 1:
                                            spawned.posX = node.posX + (node.bounds[2] - node.bounds[0]);
                                            spawned.posY = node.posY;
                                            nextNode = node.next2;
                                            i = nextNode.posX + (spawned.bounds[2] - spawned.bounds[0]);
                                            nextNode.posX = i;
                                            break;
                                        case 2:
                                            spawned.posX = node.posX;
                                            spawned.posY = node.posY + (node.bounds[3] - node.bounds[1]);
                                            node.next2.posY += spawned.bounds[3] - spawned.bounds[1];
                                            break;
                                        case 3:
                                            spawned.posX = node.posX - (node.bounds[2] - node.bounds[0]);
                                            spawned.posY = node.posY;
                                            nextNode = node.next2;
                                            i = nextNode.posX - (spawned.bounds[2] - spawned.bounds[0]);
                                            nextNode.posX = i;
                                            break;
                                        default:
                                            break;
                                    }
                                    spawned.facingLeft = node.facingLeft;
                                    spawned.phase = 1;
                                    GameCanvas.addObject(spawned);
                                    spawned.chainHead = node.chainHead;
                                    spawned.next2 = node.next2;
                                    node.next2 = spawned;
                                    // While the node is on screen and the head is not in mode 1,
                                    // only one segment is inserted per call. Off screen or in mode
                                    // 1 the loop keeps inserting until waitTime is reached.
                                    if (node.isOnScreen() && node.chainHead.mode != 1) {
                                        spawned = null;
                                        break;
                                    }
                                    node = spawned;
                                    spawned = null;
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
                    if (phase == 3) {
                        Sprite2 node = this;
                        // Walks the whole chain from the head. The only exit is break l1 once past
                        // the tail, so phase 4 handling starts on a later call.
                        while (true) {
                            Sprite2 cur = node;
                            if (node == null) {
                                break l1;
                            }
                            cur.flags &= ~0x10;
                            cur.phase = 4;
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
                                if (cur.next2 == null) {
                                    if (timer == 1) {
                                        tileHi--;
                                    } else {
                                        tileLo++;
                                    }
                                }
                                for (int tx = tileLo; tx <= tileHi; tx++) {
                                    GameCanvas.drawTileAt(tx, rowY, 34);
                                }
                            }
                            node = cur.next2;
                        }
                    }
                    if (phase == 4) {
                        switch (state) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                {
                                    if (GameCanvas.player.target == this.chainHead) {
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
                                            if (overlaps(node.bounds, GameCanvas.player.bounds)) {
                                                found = 1;
                                                break;
                                            }
                                            cursor = node.next2;
                                        }
                                        if (found == 0) {
                                            GameCanvas.player.attach(null);
                                        }
                                        break;
                                    }
                                    // Grabbing needs either key code 16388 or a flying player
                                    // state, plus overlap with this segment, plus the player not
                                    // already on this chain. Note that && binds tighter than ||.
                                    if (!GameCanvas.wasKeyPressed(16388) && !isFlyingType(GameCanvas.player.state) || !overlaps(bounds, GameCanvas.player.bounds) || GameCanvas.player.target == this.chainHead) {
                                        break;
                                    }
                                    // On a timer 0 chain, touching the last segment only lines the
                                    // player up 8 pixels from the head's centre and does not
                                    // attach.
                                    if (timer == 0) {
                                        Sprite2 node = this;
                                        Sprite2 last;
                                        while (true) {
                                            last = node;
                                            if (node.next2 == null) {
                                                break;
                                            }
                                            node = last.next2;
                                        }
                                        last.computeBounds();
                                        if (overlaps(last.bounds, GameCanvas.player.bounds)) {
                                            Sprite2 player = GameCanvas.player;
                                            GameCanvas.player.accelX = 0;
                                            player.speedX = 0;
                                            int mid;
                                            if ((mid = (this.chainHead.bounds[0] + this.chainHead.bounds[2]) / 2) >= GameCanvas.player.posX) {
                                                GameCanvas.player.facingLeft = false;
                                                GameCanvas.player.posX = mid - 8;
                                                break;
                                            }
                                            if (mid < GameCanvas.player.posX) {
                                                GameCanvas.player.facingLeft = true;
                                                GameCanvas.player.posX = mid + 8;
                                            }
                                            break;
                                        }
                                    }
                                    // The hanging pose (state 95) is tried first so overlap is
                                    // tested with that pose's bounds. If it misses, the player's
                                    // state, subState and bounds are restored.
                                    int savedState = GameCanvas.player.state;
                                    int savedSub = GameCanvas.player.subState;
                                    GameCanvas.player.state = 95;
                                    GameCanvas.player.subState = 0;
                                    GameCanvas.player.computeBounds();
                                    if (!overlaps(bounds, GameCanvas.player.bounds)) {
                                        GameCanvas.player.state = savedState;
                                        GameCanvas.player.subState = savedSub;
                                        GameCanvas.player.computeBounds();
                                        break;
                                    }
                                    GameCanvas.player.setState(95);
                                    GameCanvas.player.attach(this.chainHead);
                                    int mid;
                                    Sprite2 pl;
                                    int newX;
                                    // The player is put 8 pixels left of the head's centre facing
                                    // right if at or left of it, otherwise 8 pixels right facing
                                    // left. All velocity is then cleared.
                                    if ((mid = (this.chainHead.bounds[0] + this.chainHead.bounds[2]) / 2) >= GameCanvas.player.posX) {
                                        GameCanvas.player.facingLeft = false;
                                        pl = GameCanvas.player;
                                        newX = mid - 8;
                                        pl.posX = newX;
                                    } else if (mid < GameCanvas.player.posX) {
                                        GameCanvas.player.facingLeft = true;
                                        pl = GameCanvas.player;
                                        newX = mid + 8;
                                        pl.posX = newX;
                                    }
                                    GameCanvas.player.speedX = 0;
                                    GameCanvas.player.accelX = 0;
                                    GameCanvas.player.speedY = 0;
                                    GameCanvas.player.accelY = 0;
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
        if (timer % 2 == 1 && state < 12) {
            state += 12;
        }
    }

    private void followTarget() {
        // The target is looked up by targetId on demand, where -1 means none. With no target the
        // method does nothing.
        if (target == null && targetId != -1) {
            target = GameCanvas.findObjectById(targetId);
        }
        if (target == null) {
            return;
        }
        switch (phase) {
            // Phase 0 stores the target's health and state, with chainIndex holding the state, and
            // sets flag 0x80 on it.
            case 0:
                health = target.health;
                chainIndex = target.state;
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
                        // its flag 0x80 is set, or while waitTime is above 0 and it is standable.
                        // Each restore uses up one waitTime.
                        if (waitTime > 0 && target.isStandable() || (target.flags & 0x80) != 0) {
                            target.flags &= ~0x80;
                            target.posX = posX;
                            target.posY = posY;
                            target.health = health;
                            target.setState(chainIndex);
                            target.snapToRow();
                            waitTime--;
                        }
                        // Ends only when waitTime is used up and the target is standable; state 3
                        // then removes this object after its animation.
                        if (waitTime <= 0 && target.isStandable()) {
                            setState(3);
                            return;
                        }
                        return;
                    case 3:
                        if (isAnimDone()) {
                            GameCanvas.removeObject(this);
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
        if (GameCanvas.pauseTimer > 0) {
            return;
        }
        if (phase == 0) {
            phase = 1;
            flags |= 0x10;
        } else if (phase == 1) {
            int step = 1;
            // Rises 1 pixel per call, or 3 while its posY exceeds the player's by more than 133.
            if (posY - GameCanvas.player.posY > 133) {
                step = 3;
            }
            if (GameCanvas.pauseTimer <= 0) {
                posY -= step;
            }
        }
        computeBounds();
        Sprite2 node;
        int newTimer;
        // Contact calls spawnFromEvent, then timer 6 blocks it for the next six calls, so it
        // repeats at most every seventh call.
        if (timer <= 0) {
            if (overlaps(bounds, GameCanvas.player.bounds)) {
                GameCanvas.player.spawnFromEvent(42, 4, 0, this);
                node = this;
                newTimer = 6;
                node.timer = newTimer;
            }
        } else {
            node = this;
            newTimer = node.timer - 1;
            node.timer = newTimer;
        }
        // Once the player's bottom edge exceeds posY the player goes to state 39, which also hides
        // all events through isInView.
        if (GameCanvas.player.bounds[3] > posY) {
            GameCanvas.player.setState(39);
        }
    }

    /**
     * Picks the first object of type 29 in state 5 and phase 1. pendingUnit is set to null when
     * none matches.
     */
    static boolean findPendingUnit() {
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            if (GameCanvas.gameObjects[i] != null && GameCanvas.gameObjects[i].type == 29 && GameCanvas.gameObjects[i].state == 5 && GameCanvas.gameObjects[i].phase == 1) {
                pendingUnit = GameCanvas.gameObjects[i];
                return true;
            }
        }
        pendingUnit = null;
        return false;
    }

    /**
     * Phase 0 idles in state 0 and phase 1 in state 1. setState is called only when the state
     * differs, and other phases are left alone.
     */
    private void revertToIdle() {
        Sprite2 node;
        int newState;
        switch (phase) {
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

    private void updateMovement2() {
        Sprite2 player = GameCanvas.player;
        // An enemy touching this object in state 3 or 4 sends it to state 5. When arrived is set,
        // the player is released and its carried link cleared.
        if (GameCanvas.enemy != null && overlaps(GameCanvas.enemy.bounds, bounds) && (state == 3 || state == 4)) {
            setState(5);
            resolveCollision();
            if (arrived) {
                player.release(0);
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
                        if (posY != hitStreak || timer <= 0) {
                            posY++;
                            player.posY++;
                        } else {
                            node = this;
                            newTimer = node.timer - 1;
                            node.timer = newTimer;
                        }
                    } else if (posY >= hitStreak) {
                        int step = 1;
                        if (1 > posY - hitStreak) {
                            step = posY - hitStreak;
                        }
                        posY -= step;
                        if (step == 0) {
                            node = this;
                            newTimer = minX;
                            node.timer = newTimer;
                        }
                    }
                    Sprite2 cur;
                    int newState2;
                    // States 0 to 2 shift to 8 to 10 while exactly at rest, and back when it
                    // leaves.
                    if (posY == hitStreak && state <= 2) {
                        cur = this;
                        newState2 = state + 8;
                        cur.setState(newState2);
                    } else if (posY != hitStreak && state >= 8) {
                        cur = this;
                        newState2 = state - 8;
                        cur.setState(newState2);
                    }
                    resolveCollision();
                    return;
                }
            case 3:
                resolveCollision();
                if (arrived) {
                    setState(4);
                    return;
                }
                break;
            case 4:
                resolveCollision();
                // timer counts calls in state 4. At 0 the object goes to state 5 and the player is
                // released if arrived.
                timer--;
                if (timer <= 0) {
                    setState(5);
                    if (arrived) {
                        player.release(0);
                        player.carried = null;
                        return;
                    }
                }
                break;
            case 5:
                // The sound plays only while subState is 0.
                if (this.subState == 0) {
                    GameCanvas.playSound(-1);
                }
                if (isAnimDone()) {
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            case 6:
            case 7:
                {
                    if (GameCanvas.player.target == this && !overlaps(bounds, GameCanvas.player.bounds)) {
                        GameCanvas.player.attach(null);
                        return;
                    }
                    if (!GameCanvas.wasKeyPressed(16388) && !isFlyingType(GameCanvas.player.state) || !overlaps(bounds, GameCanvas.player.bounds) || GameCanvas.player.target == this) {
                        break;
                    }
                    int savedState = GameCanvas.player.state;
                    int savedSub = GameCanvas.player.subState;
                    GameCanvas.player.state = 95;
                    GameCanvas.player.subState = 0;
                    GameCanvas.player.computeBounds();
                    if (!overlaps(bounds, GameCanvas.player.bounds)) {
                        GameCanvas.player.state = savedState;
                        GameCanvas.player.subState = savedSub;
                        GameCanvas.player.computeBounds();
                        return;
                    }
                    GameCanvas.player.setState(95);
                    GameCanvas.player.attach(this);
                    int mid;
                    Sprite2 pl;
                    int newX;
                    // Same grab as the chain, but the player is set 5 pixels either side of this
                    // object's centre.
                    if ((mid = (bounds[0] + bounds[2]) / 2) >= GameCanvas.player.posX) {
                        GameCanvas.player.facingLeft = false;
                        pl = GameCanvas.player;
                        newX = mid - 5;
                    } else {
                        GameCanvas.player.facingLeft = true;
                        pl = GameCanvas.player;
                        newX = mid + 5;
                    }
                    pl.posX = newX;
                    GameCanvas.player.speedX = 0;
                    GameCanvas.player.accelX = 0;
                    GameCanvas.player.speedY = 0;
                    GameCanvas.player.accelY = 0;
                    break;
                }
            default:
                break;
        }
    }

    private void updateAction() {
        switch (state) {
            case 0:
                // Sets the shared static alerted2 when an enemy in mode 1 has greater posY and
                // lies within 10 pixels of this object's horizontal bounds.
                if (GameCanvas.enemy != null && GameCanvas.enemy.mode == 1 && GameCanvas.enemy.posY > posY && GameCanvas.enemy.posX - 10 < bounds[2] && GameCanvas.enemy.posX + 10 > bounds[0]) {
                    alerted2 = true;
                    return;
                }
                break;
            case 1:
                if (isAnimDone()) {
                    setState(2);
                    // The projectile starts 65 pixels lower with speedY 1536 and flag 0x10.
                    spawn(52, 42, 3, damageTaken);
                    spawned.posY += 65;
                    spawned.speedY = 1536;
                    spawned.flags |= 0x10;
                    GameCanvas.addObject(spawned);
                    spawned = null;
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
                    if (onGround && overlaps(GameCanvas.enemy.bounds, bounds)) {
                        speedY = 0;
                        setState(4);
                        ok = 0;
                    }
                    if (onGround && ok != 0) {
                        return;
                    }
                    break;
                }
            case 4:
                if (isAnimDone()) {
                    // Damage is a third of the current character's table entry plus 1; for
                    // example, 10 gives 10 / 3 + 1 = 4. The enemy then takes state 10 if its
                    // health is gone, 11 otherwise.
                    GameCanvas.enemy.health -= damageTable[GameCanvas.currentCharacter] / 3 + 1;
                    Sprite2 hitTarget;
                    int anim;
                    if (GameCanvas.enemy.health <= 0) {
                        hitTarget = GameCanvas.enemy;
                        anim = 10;
                    } else {
                        hitTarget = GameCanvas.enemy;
                        anim = 11;
                    }
                    hitTarget.setState(anim);
                    GameCanvas.player.setState(62);
                    GameCanvas.removeObject(this);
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
        eventCount = 0;
        tileData = new byte[100];
    }

    // Each event takes 8 shorts: kind, flag, x, y and unused padding.
    public static boolean recordEvent(short[] ev, boolean withTile) {
        short type = ev[0];
        short x = ev[2];
        short y = ev[3];
        int base = 8 * eventCount;
        switch (type) {
            case 14:
                eventQueue[base] = type;
                eventQueue[base + 1] = withTile ? (short) tileData[eventCount] : (short) 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                eventCount++;
                spawnCount++;
                return true;
            case 33:
                eventQueue[base] = type;
                eventQueue[base + 1] = withTile ? (short) tileData[eventCount] : (short) 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                eventCount++;
                return true;
            default:
                return false;
        }
    }

    public static void processEvents() {
        for (int idx = 0; idx < eventCount; idx++) {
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
                                    if (overlaps(GameCanvas.player.bounds, box)) {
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
                            if (overlaps(GameCanvas.player.bounds, box) && (GameCanvas.lastSavedSlot != ex || GameCanvas.lastSavedPos != ey)) {
                                GameCanvas.lastSavedSlot = ex;
                                GameCanvas.lastSavedPos = ey;
                                // Save record layout in animTable: offset 0 holds marker 1, 2
                                // holds x, 4 holds y, 6 holds facing, 8 and 10 hold stats 0 and 3,
                                // and 12 holds stat 2 in thousands. Offsets 14 and 15 hold the
                                // pointer coordinates, each narrowed to a byte.
                                GameCanvas.writeValue(animTable, 0, (short) 1);
                                GameCanvas.writeValue(animTable, 2, ex);
                                GameCanvas.writeValue(animTable, 4, ey);
                                if (GameCanvas.levelTypes[GameCanvas.currentLevel] == 4) {
                                    // The camera position is kept separately only for level type
                                    // 4.
                                    savedX = GameCanvas.cameraX;
                                    savedY = GameCanvas.cameraY;
                                }
                                GameCanvas.writeValue(animTable, 6, (short) (GameCanvas.player.facingLeft ? 1 : 0));
                                GameCanvas.writeValue(animTable, 8, (short) GameCanvas.statCounters[0]);
                                GameCanvas.writeValue(animTable, 10, (short) GameCanvas.statCounters[3]);
                                GameCanvas.writeValue(animTable, 12, (short) (GameCanvas.statCounters[2] / 1000));
                                GameCanvas.writeValue(animTable, 14, (int) (byte) GameCanvas.pointerX);
                                GameCanvas.writeValue(animTable, 15, (int) (byte) GameCanvas.pointerY);
                                // Retiring the checkpoint before the snapshot stores it as -1, so
                                // it stays used after a reload.
                                eventQueue[base + 1] = -1;
                                for (int n = 0; n < GameCanvas.objectCount; n++) {
                                    if (GameCanvas.gameObjects[n] != null && GameCanvas.gameObjects[n].depth != -98) {
                                        GameCanvas.applyPending(GameCanvas.gameObjects[n], GameCanvas.gameObjects[n].depth);
                                    }
                                }
                                // Snapshots all 100 flag slots, not just the first eventCount. The
                                // byte cast keeps -1, 0 and 1 intact.
                                for (int n = 0; n < 100; n++) {
                                    tileData[n] = (byte) eventQueue[n * 8 + 1];
                                }
                                // Slots of kind -99 get -99 written at the start of their 14-entry
                                // record.
                                for (int n = 0; n < GameCanvas.saveSlotCount; n++) {
                                    if (GameCanvas.slotKinds[n] == -99) {
                                        GameCanvas.objectSaveData[n * 14] = -99;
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
        if (GameCanvas.player.state == 39) {
            return false;
        }
        return true;
    }

    /**
     * Only unused kind-14 events in view are drawn, at camera-relative coordinates. Checkpoints
     * are not drawn here.
     */
    public static void renderEvents() {
        GameCanvas.cameraX = GameCanvas.cameraX;
        GameCanvas.cameraY = GameCanvas.cameraY;
        for (int idx = 0; idx < eventCount; idx++) {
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
        GameCanvas.cameraX = GameCanvas.cameraX;
        GameCanvas.cameraY = GameCanvas.cameraY;
    }
}

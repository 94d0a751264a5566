import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int xFixed;          // fixed point x (x << 8)
    public Sprite animator;      // animation renderer for current state
    public int state = -1;                  // animation state index
    public int frameIndex;            // current animation frame
    public int flags;
    public int[] bounds;        // collision bounding box [x0, y0, x1, y1]
    public int[] altBounds;      // secondary collision box
    public int[] hitBox;        // hit detection sub-box [x0,y0,x1,y1]
    public int waitTicks;
    // gameplay
    public int ammo;
    public int cooldown2;
    public Sprite2 target;
    public Sprite2 linked;
    public boolean facingDir;         // starts as bit 0 of the flags (mirrored)
    public boolean onGround;
    private static boolean paused3;
    private static int chargeLevel;
    public static Sprite2 current;
    /**
     * Holds the sprite made by the last spawn call until a caller claims it.
     */
    public static Sprite2 spawned;
    private static boolean shieldOn;
    private static boolean alertActive;
    private static boolean bossActive;
    private int actionTime;
    private int actionTarget;
    private int actionLength;
    public int distance = 10;
    private int sizeClass = 1;
    private short[] frameData = null;
    private int yFixed;
    private boolean dirty;
    private boolean actionPressed;
    public int speedX;
    public int speedY;
    public int accel;
    public int phase;
    public int posY;
    private int timer;
    public int count;
    private int minX;
    private int maxX;
    private int anchorY;
    private int hitStreak;
    private Sprite2[] children = null;
    private int[] counters = null;
    public int frame;
    public int type;
    public int damageTaken;
    public int health;
    private int animTick;
    private int waitTime = 0;       // frames to hold before the next update
    private int aux;
    public int mode;
    private int targetId;
    private int delayTimer;
    private int[] flags2;
    public static boolean invincible = false;
    public static final int[] animTable;
    public static byte defaultType;
    public static Graphics graphics;
    public static boolean allowInput;
    static boolean hasShield;
    int depth2;
    public static final int[][] solidRects;
    public static final int[] frameTableA;
    public static final int[] frameTableB;
    private static int[] frameTableC;
    public static final int[] damageTable;
    private static int scrollPos;
    private static byte[] tileData;
    private int lane = 0;

    public Sprite2(int type, short[] data) {
        this.type = data[0];
        this.frame = data[1];
        this.posY = data[2];
        this.count = data[3];
        // xFixed and yFixed hold posY and count scaled by 256, e.g. posY 12 gives xFixed 3072.
        this.xFixed = this.posY << 8;
        this.yFixed = this.count << 8;
        this.facingDir = (data[6] & 1) != 0;
        this.flags = data[6];
        if (animTable[this.type] != -1) {
            this.animator = GameCanvas.getSpriteAt(animTable[this.type]);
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
                GameCanvas.playerMaxHealth = 80;
                this.health = GameCanvas.playerMaxHealth;
                this.animTick = 0;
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
                this.mode = defaultType;
                defaultType++;
                // Each type-7 object takes the next defaultType value as its mode, so creation
                // order picks which unlockMask bit is tested. A set bit starts the object in state
                // 0, a clear bit in state 2.
                data[5] = (short) ((GameCanvas.unlockMask & 1 << this.mode) != 0 ? 0 : 2);
                break;
            case 8:
                this.minX = data[7];
                this.maxX = data[8];
                this.waitTicks = data[9];
                this.aux = data[4];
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
                this.sizeClass = 3;
                this.flags |= 0x10;
                this.damageTaken = 99;
                this.mode = 0;
                if (data[4] == 1) {
                    this.mode = 1;
                }
                this.hitStreak = 0;
                this.minX = this.frame;
                this.aux = -1;
                this.waitTicks = data[7];
                this.targetId = data[8];
                break;
            case 15:
                this.damageTaken = 0;
                this.minX = data[4];
                this.hitStreak = data[5];
                this.waitTicks = data[7];
                this.aux = data[8];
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
                    // and actionPressed.
                    if (data[5] == 1 || data[5] == 0 || data[5] == 1 || data[5] == 5 || data[5] == 3) {
                        data[5] = 3;
                        this.actionPressed = true;
                        this.flags |= 0x10;
                    }
                }
                this.sizeClass = 2;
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
                this.aux = 0;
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
                this.waitTicks = data[7];
                this.targetId = data[8];
                this.mode = data[4];
                break;
            case 22:
                this.flags |= 0x10;
                this.damageTaken = 99;
                // Speed is shifted by 8 to match the scale of xFixed and yFixed.
                this.hitStreak = data[11] << 8;
                this.waitTicks = data[12];
                this.aux = 0;
                this.mode = data[4];
                // Mode 4 and the modes other than 0 and 2 set their range from count with data[8]
                // and data[10]. Modes 0 and 2 set it from posY with data[7] and data[9] and move
                // horizontally.
                if (this.mode == 4) {
                    this.minX = this.count + data[8];
                    this.maxX = this.count + data[8] + data[10];
                    this.anchorY = this.posY + data[13] + data[15];
                } else if (this.mode == 0 || this.mode == 2) {
                    this.minX = this.posY + data[7];
                    this.maxX = this.posY + data[7] + data[9];
                    this.speedX = this.hitStreak;
                    this.speedY = 0;
                } else {
                    this.minX = this.count + data[8];
                    this.maxX = this.count + data[8] + data[10];
                    this.speedX = 0;
                    this.speedY = this.hitStreak;
                }
                // A negative extent is allowed; swapping keeps minX <= maxX. For example, posY
                // 100, data[7] 40 and data[9] -30 give 140..110, stored as 110..140.
                if (this.minX > this.maxX) {
                    int tmp = this.minX;
                    this.minX = this.maxX;
                    this.maxX = tmp;
                }
                this.phase = 1;
                // Start state 0 leaves the object still: phase 0 and no speed.
                if (data[5] == 0) {
                    this.phase = 0;
                    this.speedX = 0;
                    this.speedY = 0;
                }
                break;
            case 23:
                this.flags |= 0x10;
                this.damageTaken = 98;
                this.minX = data[7];
                this.maxX = data[8];
                this.waitTicks = 0;
                this.aux = 0;
                this.phase = data[4];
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
                this.aux = -1;
                this.waitTicks = data[7];
                this.minX = 0;
                this.maxX = 0;
                this.targetId = data[8];
                if (data[5] == 0) {
                    this.maxX = this.frame;
                }
                this.phase = 0;
                break;
            case 28:
                this.damageTaken = 0;
                this.targetId = data[7];
                this.waitTicks = data[8];
                data[5] = 0;
                this.phase = 0;
                this.flags |= 0x80;
                this.flags |= 0x10;
                break;
            case 29:
                this.damageTaken = 102;
                this.sizeClass = 2;
                if (data[4] == 0) {
                    this.phase = 4;
                    this.mode = 0;
                    break;
                } else {
                    this.phase = 0;
                    this.mode = 1;
                    break;
                }
            case 31:
                this.damageTaken = 99;
                if (data[5] <= 2) {
                    this.flags |= 0x10;
                    this.hitStreak = this.count;
                    this.minX = data[7];
                    break;
                } else if (data[5] <= 5) {
                    this.flags |= 0x10;
                    this.timer = data[7];
                    break;
                }
                break;
            case 34:
                this.damageTaken = 300;
                this.hitStreak = data[4];
                this.waitTicks = data[7];
                this.aux = data[8];
                this.mode = data[9];
                this.minX = data[10];
                this.maxX = data[11];
                this.targetId = data[14];
                // The linked object must be looked up before the flag test below, which checks its
                // type. Ids of 0 or less leave linked null.
                if (this.targetId > 0) {
                    this.linked = GameCanvas.findObjectById(this.targetId);
                }
                this.flags |= 0x80;
                if (data[5] == 15 || data[5] == 16 || this.linked != null && this.linked.type == 29) {
                    this.flags |= 0x10;
                    break;
                }
                break;
            case 35:
                this.damageTaken = 0;
                this.waitTicks = data[11];
                this.targetId = data[12];
                this.delayTimer = data[13];
                this.mode = data[14];
                this.flags |= 0x80;
                this.minX = data[2];
                this.maxX = this.minX + data[9];
                break;
            case 36:
                this.waitTicks = data[13];
                this.aux = data[14];
                this.flags |= 0x10;
                break;
            case 37:
                this.flags |= 0x10;
                this.waitTicks = data[11];
                this.minX = data[12];
                // -1 means no value given: waiting modes 0 and 4 use 160, and 3 and 5 use 120.
                if ((this.waitTicks == 0 || this.waitTicks == 4) && this.minX == -1) {
                    this.minX = 160;
                }
                if ((this.waitTicks == 3 || this.waitTicks == 5) && this.minX == -1) {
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
                    this.aux = -1;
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
                this.minX = this.posY + data[7];
                this.maxX = this.posY + data[7] + data[8];
                this.hitStreak = 0;
                this.waitTicks = 100;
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
                this.phase = data[4];
                break;
            case 49:
                this.damageTaken = 99;
                this.phase = 0;
                this.mode = data[4];
                if (this.mode == 1) {
                    this.flags |= 0x10;
                    this.phase = 1;
                }
                this.waitTicks = data[7];
                this.aux = 0;
                if (data[8] != 0) {
                    this.timer = data[8];
                } else {
                    // With no explicit data[8], timer is built from two parts: bit 0 is set when
                    // the start state is 12 or more, and 2 is added when facing. For example,
                    // state 14 while facing gives 3.
                    this.timer = data[5] < 12 ? 0 : 1;
                    this.timer += this.facingDir ? 2 : 0;
                }
                if (this.timer == 2) {
                    this.flags |= 0x02;
                }
                break;
            case 50:
                this.sizeClass = 3;
                this.damageTaken = 102;
                this.health = damageTable[GameCanvas.currentCharacter];
                this.mode = data[7];
                this.minX = data[9] + this.posY;
                this.maxX = data[9] + data[11] + this.posY;
                this.actionTime = 65;
                this.actionTarget = 320;
                this.actionLength = 20;
                this.flags |= 0x10;
                if (GameCanvas.tileTypes[GameCanvas.currentLevel] == 4) {
                    GameCanvas.cutsceneFlag = true;
                    break;
                } else {
                    GameCanvas.cutsceneFlag = false;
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
                this.waitTicks = 0;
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
                // 24, so the box spans posY-221..posY+24 and count-19..count+127.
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
                // Mirrored objects flip the horizontal extent around posY, and the 15-unit hitBox
                // strip moves from the left edge to the right edge. It always sits in the bottom
                // 15 rows.
                if ((this.flags & 1) != 0) {
                    this.bounds[0] = -x0 + this.posY;
                    this.bounds[2] = -top + this.posY;
                    this.hitBox[0] = this.bounds[2] - 15;
                    this.hitBox[2] = this.bounds[2];
                } else {
                    this.bounds[0] = top + this.posY;
                    this.bounds[2] = x0 + this.posY;
                    this.hitBox[0] = this.bounds[0];
                    this.hitBox[2] = this.bounds[0] + 15;
                }
                this.bounds[1] = yOffset + this.count;
                this.bounds[3] = y0 + this.count;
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
                this.bounds[0] = data[7] + this.posY;
                this.bounds[1] = data[8] + this.count;
                this.bounds[2] = this.bounds[0] + data[9];
                this.bounds[3] = this.bounds[1] + data[10];
                if (this.type == 36) {
                    this.hitBox[0] = this.posY;
                    this.hitBox[1] = this.count;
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
                this.bounds[0] = this.posY;
                this.bounds[1] = this.count;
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
            if (this.onGround) {
                break;
            }
            this.count += 24;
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
                GameCanvas.triggerEvent(this);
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
            if (GameCanvas.tileTypes[GameCanvas.currentLevel] != 4) {
                if (visible && this.type != 34 && this.type != 35 && this.type != 33) {
                    this.flags &= ~0x80;
                } else {
                    this.flags |= 0x80;
                }
            }
            if (this.type == 9) {
                // Draws the first, last, second and second-to-last frames of the sequence, so the
                // sequence needs at least two frames.
                int animIdx = this.animator.getCellFlags(this.state, 0);
                int len = this.animator.getSequenceLength(animIdx);
                this.animator.drawSequenceFrame(graphics, animIdx, 0, this.posY - GameCanvas.cameraX, this.count - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.animator.drawSequenceFrame(graphics, animIdx, len - 1, this.posY - GameCanvas.cameraX, this.count - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.animator.drawSequenceFrame(graphics, animIdx, 1, this.posY - GameCanvas.cameraX, this.count - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                this.animator.drawSequenceFrame(graphics, animIdx, len - 2, this.posY - GameCanvas.cameraX, this.count - GameCanvas.cameraY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
            } else if (this.type != 29 || this.state == 5 || this.state == 6) {
                if ((this.flags & 0x80) == 0) {
                    this.adjustPosition(GameCanvas.cameraX, GameCanvas.cameraY);
                }
            }
            if ((this.type == 0 || this.type == 53) && ((this.state == 67 || this.state == 68 || this.state == 69 || this.state == 70 || this.state == 71) && !alertActive || this.state == 78)) {
                // The ±90 offset matches where event 43 places the player's target.
                GameCanvas.drawIcon(graphics, this.posY + (this.facingDir ? -90 : 90) - GameCanvas.cameraX, this.count - GameCanvas.cameraY - 54, 15, scrollPos);
            } else if ((this.type == 0 || this.type == 53) && (this.state == 98 || this.state == 99)) {
                // The fill is timer * 50 / waitTicks, e.g. timer 30 of 60 fills 25 of 50. The
                // player's linked object must exist and have nonzero waitTicks.
                GameCanvas.drawBar(graphics, GameCanvas.player.posY - GameCanvas.cameraX, GameCanvas.player.count - 92 - GameCanvas.cameraY, 50, GameCanvas.player.linked.timer * 50 / GameCanvas.player.linked.waitTicks, 0);
            } else if ((this.type == 0 || this.type == 53) && this.state == 106) {
                GameCanvas.drawBar(graphics, GameCanvas.player.posY - GameCanvas.cameraX, GameCanvas.player.count - 20 - GameCanvas.cameraY, 50, GameCanvas.player.timer * 50 / GameCanvas.player.waitTicks, 0);
            } else if (this.type == 58) {
                this.animator.drawCell(graphics, this.state, this.frameIndex, this.posY, this.count, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);
                if (this.children[0] != null) {
                    this.children[0].animator.drawCell(graphics, this.children[0].state, this.children[0].frameIndex, this.children[0].posY, this.children[0].count, this.children[0].flags, GameCanvas.cameraX, GameCanvas.cameraY);
                    this.children[0].render();
                }
                this.updateEdgeDistance();
                if (this.depth2 < 45) {
                    if (this.facingDir != (GameCanvas.player.posY < this.posY) && this.lane == 11) {
                        GameCanvas.sprites[4].drawCell(graphics, this.facingDir ? 28 : 30, GameCanvas.stateTimer % 4, this.posY, this.count - 68, 0, GameCanvas.cameraX, GameCanvas.cameraY);
                    }
                    if (GameCanvas.player.facingDir != (GameCanvas.player.posY < this.posY) && this.lane == 10) {
                        GameCanvas.sprites[4].drawCell(graphics, 32, GameCanvas.stateTimer % 4, this.posY, this.count - 68, 0, GameCanvas.cameraX, GameCanvas.cameraY);
                    }
                    if (this.frameData[24] == 1 && this.facingDir == (GameCanvas.player.posY < this.posY) && this.lane == 11 && this.state != 25) {
                        GameCanvas.sprites[4].drawCell(graphics, 32, GameCanvas.stateTimer % 4, this.posY, this.count - 68, 0, GameCanvas.cameraX, GameCanvas.cameraY);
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
        if (!GameCanvas.paused || this.animator == GameCanvas.sprites[3]) {
            // A positive waitTime skips render for that many frames. The frame on which it reaches
            // zero is still skipped, and it ends at -1, so updates resume on the next frame.
            if (waitTime > 0) {
                waitTime--;
                if (waitTime == 0) {
                    waitTime--;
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
        if (eventId == 4 && isFlyingType(GameCanvas.player.state)) {
            eventId = 18;
            this.speedX = 0;
        }
        switch (eventId) {
            case 4:
                // If the player is in state 39 or 91, the hit is ignored entirely. The return also
                // skips the bounds refresh at the end.
                if (GameCanvas.player.state != 39 && GameCanvas.player.state != 91) {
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
                    GameCanvas.playSfx(12);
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
                GameCanvas.playSfx(12);
                if (source.type == 56) {
                    this.applyDamage(damage);
                } else {
                    this.applyDamage(4);
                }
                break;
            case 20:
                this.applyDamage(4);
                this.setState(24);
                GameCanvas.playSfx(12);
                break;
            case 21:
                this.applyDamage(damage);
                GameCanvas.playTrack(10, false);
                GameCanvas.playSfx(12);
                break;
            case 34:
                this.accel = 0;
                this.speedY = 0;
                this.speedX = 0;
                // Pushes 5 units toward the facing side.
                this.posY = this.facingDir ? this.posY + 5 : this.posY - 5;
                GameCanvas.playSfx(14);
                break;
            case 37:
                this.posY = damage;
                this.count = 0;
                break;
            case 42:
                this.target = null;
                this.applyDamage(damage);
                break;
            case 43:
                this.timer = 30;
                GameCanvas.playTrack(5, true);
                GameCanvas.player.setState(78);
                GameCanvas.player.settle();
                GameCanvas.player.speedX = GameCanvas.player.speedY = 0;
                scrollPos = 0;
                // Creates the target only if missing, then places it 50 above the player and 90 to
                // the side it faces, where render2 draws the icon.
                if (GameCanvas.player.target == null) {
                    GameCanvas.player.setTarget(3, 4, 39, 302);
                }
                GameCanvas.player.target.count = GameCanvas.player.count - 50;
                GameCanvas.player.target.posY = GameCanvas.player.posY + (GameCanvas.player.facingDir ? -90 : 90);
                GameCanvas.player.target.facingDir = false;
                break;
        }
        // Runs after every handled event, so a hit that changes state also gets a fresh collision
        // box.
        if (this.dirty) {
            this.computeBounds();
        }
    }

    private void setTarget(int kind, int animIndex, int state, int damage) {
        if (this.target != null) {
            this.target = null;
        }
        this.spawn(3, 4, state, 302);
        // spawned is cleared once taken, so the new sprite is reachable only through target.
        this.target = Sprite2.spawned;
        Sprite2.spawned = null;
    }

    /**
     * The result is left in the static spawned field. The caller must take it before the next
     * spawn call overwrites it. Position and facing are copied from this object before
     * computeBounds, which depends on them.
     */
    public final void spawn(int spawnType, int animIndex, int state, int damage) {
        Sprite2.spawned = new Sprite2();
        Sprite2.spawned.frame = -1;
        Sprite2.spawned.distance = 0;
        Sprite2.spawned.type = spawnType;
        Sprite2.spawned.animator = GameCanvas.getSpriteAt(animIndex);
        Sprite2.spawned.setState(state);
        Sprite2.spawned.damageTaken = damage;
        Sprite2.spawned.posY = this.posY;
        Sprite2.spawned.count = this.count;
        Sprite2.spawned.facingDir = this.facingDir;
        Sprite2.spawned.computeBounds();
    }

    private void clearAttached() {
        // The target is reset before the reference is dropped.
        if (this.target != null) {
            this.target.reset();
            this.target = null;
        }
    }

    private void resetCooldown() {
        this.health = 0;
        GameCanvas.statCounters[0]++;
    }

    private void updateTimer(int amount) {
        // Health is reduced only while positive and may go below zero, e.g. 3 - 5 = -2.
        if (this.health > 0) this.health -= amount;
        // Without a shield, type 58 switches the sprite at animTable[57] to palette 1, and every
        // type releases its hold.
        if (!hasShield) {
            switch (this.type) {
                case 58:
                    GameCanvas.getSpriteAt(animTable[57]).currentPalette = 1;
                    break;
            }
            this.releaseHold();
        }
    }

    private void refreshState(boolean z) {
        this.resolveCollision(z, true);
    }
}

/*
 * Runs the whole game from one Canvas. run repaints about every 66 ms until screenState is 11, and
 * paint dispatches on screenState to the logo, loading, menu, level-load, gameplay, dialog, stats
 * and credits screens. All state is static and shared with Sprite2, which reads and writes the
 * camera, input, actor and event fields here. Levels come from packed resources read through
 * loadResource, seekResource and readResource, are built one step per frame by loadLevelStep, then
 * played by runGameplay, which updates actors, scripted events and the camera before drawWorld
 * renders. Key callbacks collect presses that updateInputState latches once per frame, and
 * progress is kept in a 512-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds every screen, the level, actors, events, audio and input as static state; an instance is
 * both the display and the Runnable that drives frames.
 */
final class GameCanvas extends Canvas implements Runnable
{
	private static BitmapFont fontRenderer;
	private static SoundManager soundManager;
	private static Sprite hudSprite;
	private static Sprite[] tileSprites = new Sprite[2];
	public static Sprite[] sprites;
	private static Image backgroundImage;
	private static Image titleImage;
	private static Random random;
	private static Graphics graphics;
	/**
	 * Screen id that paint switches on. setScreen also resets stateTimer and input when it changes
	 * this; restoreScreen and the quit confirm assign it directly, which skips both.
	 */
	public static int screenState;
	private static int previousScreenState;
	/**
	 * Frames spent on the current screen. setScreen zeroes it and paint increments it before
	 * dispatch, so a screen's first frame sees 1; several screens run their loading steps on exact
	 * values.
	 */
	public static int stateTimer;
	private static long frameStartTime;
	private static long frameDelta;
	public static boolean paused;
	/**
	 * World-pixel position of the 320 x 240 view's top-left corner, written by updateCamera and by
	 * event tracks of type 1.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Position that updateCamera eases toward. On auto-scroll levels it instead carries the signed
	 * per-frame step (4 or 9) written at the end of the previous call, which is then used directly
	 * as cameraVelX.
	 */
	public static int scrollTargetX;
	public static int scrollTargetY;
	private static int cameraVelX;
	private static int cameraVelY;
	/**
	 * One-shot scroll targets: a non-zero value replaces the computed target for one updateCamera
	 * call and is then cleared. 0 means none, so a target of exactly 0 cannot be requested this
	 * way.
	 */
	public static int pendingScrollX;
	public static int pendingScrollY;
	/**
	 * Extra camera limits applied outside events; each side is ignored while it is 0. The max
	 * values are right and bottom edges, so the view's corner is held at lockMaxX - 320 and
	 * lockMaxY - 240.
	 */
	public static int lockMinX;
	public static int lockMaxX;
	public static int lockMinY;
	public static int lockMaxY;
	private static int followSpeed;
	private static int lastTargetAnim;
	/**
	 * While set, updateCamera skips all follow logic and only clamps; startEvent sets it for
	 * cutscenes and updateEvents clears it once no event remains active.
	 */
	public static boolean cameraSnap;
	/**
	 * View rectangle as x0, y0, x1, y1, rebuilt at the end of every updateCamera call after shake
	 * is applied.
	 */
	public static int[] cameraBounds = new int[4];
	public static boolean autoScroll;
	/**
	 * Facing of the chase that the type-35 triggers start; Sprite2.interact sets it.
	 */
	static boolean chaseLeft;
	/**
	 * Set while auto-scroll holds the hero against the leading edge; the scroll step then rises
	 * from 4 to 9.
	 */
	static boolean heroAtEdge = false;
	private static int FLAG_SMOOTH = 1;
	/**
	 * Bits for updateCamera's flags. FLAG_RESET places the camera on its target at once and clears
	 * the lock limits; FLAG_HOLD keeps horizontal movement going while the target has no x speed.
	 */
	private static int FLAG_RESET = 2;
	private static int FLAG_HOLD = 4;
	private static boolean spareFlag = false;
	public static Sprite2 cameraTarget;
	/**
	 * Frames left in which vertical camera steps are capped at 7 px instead of 28; set to 10 when
	 * a pending vertical scroll arrives while the hero has no y speed.
	 */
	private static int fastScrollFrames;
	/**
	 * Zone actor shaping the camera: zoneType 0 and 2 offset the target, 1 clamps it and walls the
	 * zone in with tiles.
	 */
	public static Sprite2 cameraZone;
	/**
	 * Flat stack of (old tile, map index) pairs written by setTileUndo, room for 250 pairs;
	 * undoTop is the last used slot and -1 when empty.
	 */
	private static int[] undoStack = new int[500];
	private static int undoTop = -1;
	/**
	 * Shake strength in pixels added to cameraY; it decays by 1 per call unless shakeReverse is
	 * set.
	 */
	private static int shakeAmount;
	private static boolean shakeReverse;
	private static boolean confirmOpen;
	private static boolean infoOpen;
	private static Image logoImage;
	private static boolean introPlayed = false;
	private static boolean introSkipped = false;
	private static Sprite loadingSprite;
	private static int scorePage = 0;
	/**
	 * Page count of the current help topic, set by drawHelpPages each frame before the cursor
	 * wraps against it.
	 */
	private static int helpPageCount = -1;
	private static int helpTopic = 0;
	/**
	 * Kind per level index. Levels of kind 4 restore Sprite2.savedX and savedY into the camera on
	 * resume; kind 4 levels and level 0 both use the auto-scroll rules in updateCamera.
	 */
	static final int[] levelKinds = {0, 4, 0, 0, 4, 2, 1};
	public static int currentLevelIdx;
	private static int chapterCount;
	public static boolean inCutscene;
	public static boolean needsTextRefresh;
	/**
	 * Thickness in pixels of the red screen border; drawWorld draws it and lowers it by 1 each
	 * frame until 0.
	 */
	public static byte hurtBorder;
	public static boolean frameFlag;
	public static boolean debugKeysOn;
	/**
	 * Per-level counters cleared by resetStats. Indices 0 and 3 each earn scoreStep on the stats
	 * screen, 2 is level time in milliseconds added by run, 3 is also the HUD counter, and
	 * startGame adds 1 to index 1 on every resume.
	 */
	public static int[] statCounters = new int[5];
	/**
	 * Indexed by currentCharacter. The score is scoreBase plus scoreStep for each unit in
	 * statCounters[0] and statCounters[3], plus a time bonus.
	 */
	private static final int[] scoreBase = {200, 300, 500};
	private static final int[] scoreStep = {50, 100, 150};
	/**
	 * Time bonus tables by character: A below 180 s, B below 300 s, C below 600 s, and nothing
	 * from 600 s on.
	 */
	private static final int[] timeBonusA = {150, 200, 300};
	private static final int[] timeBonusB = {100, 150, 200};
	private static final int[] timeBonusC = {50, 100, 150};
	private static boolean needsRedraw = true;
	private static boolean redrawMenu = true;
	public static int currentCharacter = 0;
	private static int menuPage = 0;
	private static int menuCursor;
	/**
	 * One row per menu page; each entry is both a string id in table 0 and the action code that
	 * handleMenuInput switches on.
	 */
	private static int[][] menuItems = {{1, 3, 5, 4, 6, 7, 8}, {13, 14, 25, 6, 0, 8}, {12}, {2, 1, 3, 5, 4, 6, 7, 8},
			{30, 31, 32}, {25, 97}, {109, 111, 45, 46}};
	/**
	 * Title string id per menu page, or -1 for no title.
	 */
	private static int[] menuTitleIds = {0, -1, 3, 0, 96, 4, 6};
	/**
	 * Menu back-stack of eight entries: pushMenuState saves screen, page and cursor, and
	 * restoreScreen pops them; stackTop is -1 when empty.
	 */
	private static int[] stackScreen = new int[8];
	private static int[] stackPage = new int[8];
	private static int[] stackCursor = new int[8];
	private static int stackTop = -1;
	private static boolean chapterSelect = false;
	static boolean showGore = true;
	private static Image[] logoImages = new Image[3];
	private static Sprite2 hudBar;
	private static Sprite2 hudCounter;
	/**
	 * Full health, recomputed by initPlayerStats from upgradeCount; the HUD scales the bar against
	 * it.
	 */
	public static byte maxHealth = 80;
	private static int hudFlash;
	private static int hudDrain;
	private static String hudText;
	public static int cameraLockFrames;
	static boolean hudDirty = false;
	public static Sprite2 mainPlayer;
	/**
	 * Bar length in pixels at full health, set by initPlayerStats to maxHealth + 29.
	 */
	private static int healthBarWidth;
	public static int upgradeProgress;
	private static Sprite2 spareActor;
	/**
	 * Tile sprite ids, three per level; entries currentLevelIdx * 3 and currentLevelIdx * 3 + 1
	 * are the sprites for tile layers 0 and 1.
	 */
	private static byte[] tileSpriteIds = {4, 5, -1, 0, 1, -1, 2, 3, -1, 0, 1, -1, 0, 1, -1, 2, 3, -1, 4, 5, -1};
	/**
	 * Read with the same three-per-level stride as tileSpriteIds.
	 */
	private static byte[] paletteIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Wrap-around tile buffer of 360 x 264, that is 15 x 11 tiles of 24 px, one tile wider and
	 * taller than the view so a scroll only needs the newly exposed edge drawn.
	 */
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static boolean fullRedraw;
	/**
	 * Tile column and row range already drawn into bufferImage, compared by drawWorld to find what
	 * scrolled in.
	 */
	private static int dirtyX0;
	private static int dirtyY0;
	private static int dirtyX1;
	private static int dirtyY1;
	public static Sprite2 hero;
	public static Sprite2 partner;
	public static int maxActors = 200;
	/**
	 * Live actors in slots 0 to actorCount - 1. removeActor leaves null holes, listed in
	 * freeSlots, which addActor reuses before appending.
	 */
	public static Sprite2[] actors = new Sprite2[maxActors];
	public static int actorCount;
	private static Sprite2[] drawOrder = new Sprite2[maxActors];
	private static int drawCount;
	private static int[] freeSlots = new int[maxActors];
	private static int freeCount = 0;
	private static int maxExtra = 10;
	/**
	 * Temporary actors spawned by type-3 event tracks, at most maxExtra, cleared whenever an event
	 * finishes.
	 */
	private static Sprite2[] extraActors = new Sprite2[maxExtra];
	private static int extraCount;
	/**
	 * Fourteen bytes per save slot, in the layout written by saveActorState.
	 */
	public static byte[] actorSaveData = new byte[maxActors * 14];
	/**
	 * One byte per save slot; removeActor writes -99 at a removed actor's slot, and loadActors
	 * zeroes all of it on a fresh load.
	 */
	public static byte[] actorState = new byte[maxActors];
	public static int lastCheckpointX = -1;
	public static int lastCheckpointY = -1;
	private static byte[] stageData;
	private static String[] levelFilePrefixes = {"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
	/**
	 * Set to 1 during level step 9 for every sprite that some stage record's type maps to; steps
	 * 10 to 61 load only those.
	 */
	private static int[] spritesNeeded = new int[52];
	/**
	 * Becomes 1 once sprite 1 has been built. unloadLevel keeps sprites 1 and 3, so later levels
	 * neither reload nor rebuild sprite 1.
	 */
	private static int heroSpriteBuilt = 0;
	public static int upgradeCount = 0;
	public static int upgradeMask = 0;
	private static int hudTimer = -1;
	private static int mapWidth;
	private static int mapHeight;
	private static int worldWidth;
	private static int worldHeight;
	/**
	 * Two drawing layers, one byte per tile, where 255 means empty. Layer 1 is drawn first, so
	 * layer 0 appears on top.
	 */
	private static byte[][] tileLayers = new byte[2][];
	/**
	 * Flip bits per layer: two per tile and four tiles per byte, the first tile in the high bits.
	 */
	private static byte[][] tileFlags = new byte[2][];
	/**
	 * Collision layer read by getTile and edited by setTileUndo and setTileRaw; it is mapWidth
	 * wide, and -1 values are turned into 0 on load.
	 */
	private static byte[] tileMap;
	private static int tileCols;
	private static int tileRows;
	private static int[] colorTable;
	/**
	 * String tables from pack /10: 0 holds screen text and labels, 1 the credits, 2 per-level
	 * titles and descriptions, 3 banner text, and 4 + level that level's dialog; unloadLevel frees
	 * 4 to 10.
	 */
	private static String[][] stringTable = new String[11][];
	private static String resourceName;
	private static InputStream resourceStream;
	/**
	 * Bytes consumed from resourceStream since it was opened; seekResource compares it with an
	 * entry's offset to decide between skipping forward and reopening.
	 */
	private static int resourceOffset;
	private static short resourceCount;
	/**
	 * Offsets of the current segment's entries plus one end offset, so an entry's span is the gap
	 * to the next offset.
	 */
	private static int[] entryOffsets;
	private static short resourceSegments;
	/**
	 * First entry id of each segment. Segment 0 is the named resource and segment n is the
	 * resource named name + "." + n.
	 */
	private static short[] segmentStarts;
	private static int segmentIndex;
	private static byte[] skipBuffer;
	private static boolean allChaptersOpen = false;
	/**
	 * Per event, per track, the raw track bytes plus two trailing bytes storing the start of the
	 * key list, so resetEvents can rewind a track.
	 */
	private static byte[][][] eventTables;
	private static short[] eventIds;
	/**
	 * Per event: -1 idle, -2 finished, and 0 or more the frame count of a running event;
	 * hasActiveEvents looks for any value of 0 or more.
	 */
	private static short[] eventTimers;
	private static int[][] eventOffsets;
	private static boolean resetPending;
	private static boolean skipRequested;
	/**
	 * Event queued to start when the running one finishes: -1 none, an index when command 101
	 * chains, and -2 when a different event was started meanwhile, which makes the next 101 reset
	 * it to -1.
	 */
	private static int nextEvent;
	/**
	 * Argument byte counts for commands 100 to 107, indexed by command - 100.
	 */
	private static int[] eventSizes = {6, 2, 2, 0, 2, 6, 2, 2};
	/**
	 * Persistent 512-byte save record. Besides the bytes listed in drawStatsScreen, best scores
	 * are shorts at 38 + character * 14 + level * 2, spawn counts at 80 + level * 2, and found
	 * counts at 94 + character * 14 + level * 2.
	 */
	static byte[] saveBlob = new byte[512];
	private static boolean inFinalSave = false;
	private static int keysPressed;
	/**
	 * Presses collected by keyPressed since the last latch; updateInputState moves them into
	 * keysPressed, so isKeyPressed sees each press for exactly one frame.
	 */
	private static int keysPressPending;
	private static int keyMask;
	/**
	 * Keys currently down according to the callbacks; keyReleased clears bits at once, and
	 * updateInputState copies this into keysHeld.
	 */
	private static int keysDown;
	/**
	 * Held set read by isKeyDown. keyPressed adds presses to it immediately, while releases only
	 * reach it at the next latch.
	 */
	private static int keysHeld;
	/**
	 * Frames the held set has stayed the same: reset to -1 when it changes, then counted up while
	 * any key is held.
	 */
	static int heldFrames;
	private static int keysReleased;
	private static int keysReleasePending;
	private static int lastKeysPressed;
	private static int framesSincePress;
	/**
	 * Last four non-empty press sets, oldest first, created lazily and dropped after a combo
	 * matches.
	 */
	private static int[] comboHistory;
	// Key sequences that toggle the hidden options
	private static int[][] comboTable = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
	/**
	 * Text scroll position in pixels, counting down from textBufferHeight by 1 per frame (3 while
	 * down is held) and reset once all lines have passed.
	 */
	private static int scrollOffset;
	private static int textViewHeight;
	private static int textBufferHeight;
	private static Image textImage;
	private static Graphics textGraphics;
	private static boolean textDirty;
	/**
	 * Character index at which each credits line starts; line n covers lineStarts[n] to
	 * lineStarts[n + 1], and lineCount is the number of lines.
	 */
	private static int[] lineStarts = new int[400];
	private static int lineCount;
	/**
	 * Priority per track; playMusicTrack refuses a request whose priority number is higher than
	 * the playing track's while that player is started.
	 */
	private static byte[] musicPriority = {1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static byte[][] musicData = new byte[30][];
	public static Player musicPlayer;
	public static int savedMusic = -1;
	public static boolean musicOn = true;
	private static boolean sfxOn = true;
	public static int currentMusic = -1;
	private static boolean titleMusicPending = false;
	public static Player[] musicPlayers;
	/**
	 * Maps a track id to its index in musicPlayers, or -1.
	 */
	public static int[] trackPlayerIndex;
	private static int[] musicTrackIds = {11, 12, -1, -1, -1, -1, 27, 14, -1, 19, -1, 28};
	private static Sprite2 portrait;
	/**
	 * Mode of drawDialogScreen: negative values wait for one specific key, 0, 4 and 5 show one
	 * text, 1 to 3 page through portrait lines, and 8 is the sliding banner.
	 */
	private static int dialogType;
	/**
	 * Key mask that may also close a dialog; setScreen clears it on entering screen 21.
	 */
	static int dialogCloseKeys = 0;
	private static int dialogIndex;
	private static int dialogCount;
	private static String[] dialogTexts = new String[15];
	private static int[] dialogKinds = new int[15];
	private static int animStep;
	private static int dialogDelay;
	/**
	 * Time a key prompt began, 0 when none; prompts on screen 21 time out after 8 s.
	 */
	private static long idleStart = 0L;
	private static int idleMs = 0;

	/**
	 * Seeds the shared Random from the clock. Has_Blood sets Sprite2.bloodHidden only when it is
	 * exactly one character long; "0" gives true and any other single character false.
	 */
	GameCanvas()
	{
		setFullScreenMode(true);

		paused = false;

		random = new Random(System.currentTimeMillis());
		screenState = 0;
		previousScreenState = -1;
		stateTimer = 0;

		soundManager = new SoundManager(true);

		String hasBlood;

		if((hasBlood = ((MIDlet)(GloftPP10.instance)).getAppProperty("Has_Blood")) != null && hasBlood.length() == 1)
			Sprite2.bloodHidden = hasBlood.startsWith("0");
	}

	/**
	 * Pauses the game when the canvas is hidden and stops all sound, remembering the playing track
	 * in savedMusic so showNotify can resume it.
	 */
	protected final void hideNotify()
	{
		// Once gm2010.isTrialOver() holds, hiding changes nothing.
		if(gm2010.isTrialOver())
			return;

		needsRedraw = true;

		// A second hide without a show is ignored, so savedMusic keeps the first value.
		if(paused)
			return;

		paused = true;

		redrawMenu = true;

		// The loading screen leaves the music state alone.
		if(screenState == 1)
			return;

		savedMusic = -1;

		// savedMusic ends as -1 unless the music player was actually started, so only music that
		// was audible gets resumed.
		int musicIndex = currentMusic;

		if(musicPlayer == null || musicPlayer.getState() != Player.STARTED)
			musicIndex = -1;

		soundManager.stopAll();

		savedMusic = musicIndex;
	}

	/**
	 * Resumes after hideNotify: forces redraws, sends gameplay to the pause menu, restarts the
	 * saved track and drops keys pressed while hidden.
	 */
	protected final void showNotify()
	{
		if(!paused)
			return;

		paused = false;

		if(screenState == 1)
			return;

		needsRedraw = true;
		redrawMenu = true;

		// The timed screens 1, 9, 15 and 26 keep their frame count, so their loading or reveal
		// sequences continue where they stopped.
		if(screenState != 1 && screenState != 9 && screenState != 15 && screenState != 26)
			stateTimer = 0;

		// Gameplay resumes into the pause menu unless a cutscene event is running or the
		// level-start HUD timer is still counting.
		if(screenState == 8 && (!hasActiveEvents() || !inCutscene) && hudTimer == -1)
		{
			menuCursor = 0;

			setScreen(14);
		}

		// Restarting the frame clock keeps run from counting the hidden time into the level timer.
		frameStartTime = System.currentTimeMillis();

		// The pause menu and the level intro do not resume music here; gameplay gets it back when
		// setScreen(8) leaves the pause menu.
		if(savedMusic >= 0 && screenState != 14 && screenState != 9)
			playMusicTrack(savedMusic);

		resetInput();

		try
		{
			Thread.sleep(100L);
		}
		catch(Exception exception) { }
	}

	/**
	 * Renders and runs one frame of the current screen, then latches input. graphics and
	 * Sprite2.graphics are set only for the duration of this call.
	 */
	public final void paint(Graphics g)
	{
		// hudTimer counts 0, 1, 2 over the frames after initPlayerStats, then returns to -1;
		// runGameplay starts track 1 when it reads 2, and keyPressed ignores gameplay keys until
		// it is -1 again.
		if(hudTimer >= 0)
			hudTimer++;

		if(hudTimer > 2)
			hudTimer = -1;

		try
		{
			graphics = g;
			Sprite2.graphics = g;

			stateTimer++;

			if(screenState != 21)
				hudDirty = true;

			switch(screenState)
			{
				case 0:
				{
					// Screen 0 shows each logo for 20 frames. Slots 1 and 2 are shown only when
					// non-null, and the background turns white when slot 1 is present.
					sprites = new Sprite[52];

					if(stateTimer == 1)
						logoImages[0] = Image.createImage("/logo.png");

					if(stateTimer < 20)
					{
						graphics.setClip(0, 0, 320, 240);
						graphics.setColor(logoImages[1] != null ? 0xffffff : 0);
						graphics.fillRect(0, 0, 320, 240);

						graphics.drawImage(logoImages[0], 160, 120, 3);
					}
					else if(stateTimer < 20 + (logoImages[1] == null ? 0 : 20))
					{
						graphics.setClip(0, 0, 320, 240);
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 0, 320, 240);

						graphics.drawImage(logoImages[1], 160, 120, 3);
					}
					else if(stateTimer < 20 + (logoImages[1] == null ? 0 : 20) + (logoImages[2] == null ? 0 : 20))
					{
						graphics.setClip(0, 0, 320, 240);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 240);

						graphics.drawImage(logoImages[2], 160, 120, 3);
					}
					else
					{
						// After the last logo the loading screen starts and the logo images are
						// dropped.
						setScreen(1);

						for(int i = 0; i < logoImages.length; i++)
							logoImages[i] = null;
					}

					break;
				}

				case 1:
				{
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(0xffffff);

					// Loading does fixed work on given frames: 1 loads the progress bar and the
					// font, 2 reads the save, 3 the sounds, 5 the strings, 8 sprite 3 and the
					// portrait, and from frame 46 the sound prompt, screen 23, follows.
					if(stateTimer == 1 && loadingSprite == null)
					{
						loadResource("/1");

						hudSprite = loadSprite(3);
						(loadingSprite = loadSprite(2)).buildImages(0, 0, -1, -1);

						(fontRenderer = new BitmapFont()).load("/bmf_s");

						closeResource();
					}

					if(stateTimer > 1)
					{
						if(needsRedraw)
						{
							graphics.setColor(0xffffff);
							graphics.fillRect(0, 0, 320, 240);

							needsRedraw = false;
						}

						// The bar advances with stateTimer against 46, the frame on which loading
						// ends.
						graphics.fillRect(0, 165, 320, 62);
						drawProgress(stateTimer, 46);
					}

					if(stateTimer == 2)
					{
						saveGame(false);

						// Gore stays on unless save byte 4 is non-zero.
						showGore = saveBlob[4] == 0;
						loadColorTable();

						introPlayed = false;
						introSkipped = false;
					}
					else if(stateTimer == 3)
					{
						loadSounds();
					}
					else if(stateTimer == 5)
					{
						loadResource("/10");

						loadStrings(0);
						loadStrings(3);
						loadStrings(1);
						loadStrings(2);

						closeResource();
					}
					else if(stateTimer == 8)
					{
						loadResource("/2");

						sprites[3] = loadSprite(3);

						createPortrait();

						closeResource();
					}
					else if(stateTimer != 13 && stateTimer != 14 && stateTimer != 15 && stateTimer >= 46)
					{
						logoImage = null;

						needsRedraw = true;

						setScreen(23);
					}

					// Requests garbage collection after every loading frame.
					System.gc();

					break;
				}

				case 2:
				{
					int cheat;

					// A completed key combo returns its index. Combo 0 toggles allChaptersOpen and combo 1
					// toggles the cheat flag.
					if((cheat = findKeyCombo()) == 0)
						allChaptersOpen = !allChaptersOpen;
					else if(cheat == 1)
						Sprite2.cheatToggle = !Sprite2.cheatToggle;

					graphics.setClip(0, 0, 320, 240);

					if(backgroundImage == null)
						loadBackground(1);

					if(redrawMenu)
						graphics.drawImage(backgroundImage, 0, 0, 0);

					if(redrawMenu)
						drawMenuPage(menuPage, 160, 70);

					// Page 4 redraws only on frames with a key press; every other page redraws
					// each frame.
					redrawMenu = isAnyKeyPressed() || menuPage != 4;

					if(confirmOpen)
						drawMessageBox(menuPage);
					else if(infoOpen)
					{
						graphics.setClip(0, 90, 320, 60);
						graphics.setColor(0);

						graphics.fillRect(0, 90, 319, 59);
						graphics.setColor(0xffffff);

						graphics.drawRect(0, 90, 319, 59);
						BitmapFont.selectColors(0);

						String info = getString(0, 99);

						fontRenderer.drawAnchored(graphics, info, 160, 120, 3);

						drawSoftKeys("", getString(0, 18));
					}
					else
						moveMenuCursor(menuPage == 2 ? chapterCount : menuItems[menuPage].length);

					if(titleMusicPending)
					{
						titleMusicPending = false;

						playMusicHere(0);
					}

					handleMenuInput(menuPage);

					break;
				}

				case 4:
				{
					drawBestScores();
					break;
				}

				case 5:
				{
					drawHelpPages();
					break;
				}

				case 6:
				case 20:
				{
					drawCreditsScreen();
					break;
				}

				case 8:
				{
					runGameplay();
					break;
				}

				case 9:
				{
					drawLevelIntro();

					// loadLevelStep runs on every frame and returns true only from frame 81 on, so
					// the confirm key is ignored until the level is loaded; the checkpoint is then
					// cleared so the level starts fresh.
					if(loadLevelStep(stateTimer) && isKeyPressed(0x10020))
					{
						writeShort(Sprite2.checkpointData, 0, (short)0);
						initPlayerStats();
						resetCamera();
						createHudObjects();
						setScreen(8);
					}

					break;
				}

				case 12:
				case 13:
				{
					drawConfirmScreen();
					break;
				}

				case 14:
				{
					drawPauseMenu();
					break;
				}

				case 15:
				{
					drawStatsScreen();
					break;
				}

				case 17:
				{
					drawWorld();
					break;
				}

				case 18:
				{
					graphics.setClip(0, 0, 320, 240);

					if(backgroundImage == null)
						loadBackground(0);

					graphics.drawImage(backgroundImage, 0, 0, 0);

					if(titleImage != null)
						graphics.drawImage(titleImage, 160, 50, 17);

					drawSelectionBar(166, 0);

					BitmapFont.selectColors(2);

					// The prompt blinks, shown on 5 of every 10 frames.
					if((stateTimer % 10) < 5)
						fontRenderer.drawText(graphics, getString(0, 9), 160, 165, 17);

					BitmapFont.selectColors(0);
					fontRenderer.drawAnchored(graphics, getString(0, 42), 160, 220, 3);

					if(titleMusicPending)
					{
						titleMusicPending = false;

						playMusicTrack(0);
					}

					// The background is dropped before the menu so screen 2 loads its own entry.
					if(isKeyPressed(0x10020))
					{
						backgroundImage = null;

						setScreen(2);
					}

					break;
				}

				case 21:
				{
					hudDirty = false;

					drawDialogScreen();

					break;
				}

				case 23:
				{
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);

					fontRenderer.drawAnchoredAlt(graphics, stringTable[0][22], 160, 120, 3);

					String rightLabel = stringTable[0][17];
					String leftLabel = stringTable[0][16];

					drawSoftKeyLabels(rightLabel, leftLabel);

					// Choose whether sound is on before entering the title screen
					if(isKeyPressed(0x20000))
					{
						sfxOn = false;
						musicOn = false;

						setScreen(18);
					}
					else if(isKeyPressed(0x40000))
					{
						sfxOn = true;
						musicOn = true;

						setScreen(18);

						titleMusicPending = true;
					}

					break;
				}

				case 24:
				{
					drawCreditsScreen();
					break;
				}

				case 26:
				{
					graphics.setClip(0, 0, 320, 240);

					try
					{
						// Screen 26 uses the first frame of loadingSprite as its logo.
						if(logoImage == null)
							logoImage = loadingSprite.frameImages[0][0];
					}
					catch(Exception exception) { exception.printStackTrace(); }

					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);

					// Frames 1, 40, 80 and 120 each perform one reload step while the text is
					// shown.
					if(stateTimer == 1)
					{
						loadResource("/10");
						loadStrings(0);
						loadStrings(3);
						loadStrings(1);
						loadStrings(2);
						closeResource();
					}
					else if(stateTimer == 40)
					{
						loadColorTable();

						introPlayed = false;
						introSkipped = false;
					}
					else if(stateTimer == 80)
					{
						loadSounds();
					}
					else if(stateTimer == 120)
					{
						loadResource("/2");
						sprites[3] = loadSprite(3);
						sprites[3].buildImages(0, 0, 5, -1);

						createPortrait();
						closeResource();
					}

					// Three text phases: frames up to 36 with the logo, then up to 79, then up to
					// 144; from 145 the overlay buffer is dropped and the sound prompt follows.
					if(stateTimer < 37)
					{
						// A fresh 320 x 240 overlay image is created on each of these frames,
						// because drawOverlayTextAt draws into textGraphics.
						textGraphics = (textImage = Image.createImage(320, 240)).getGraphics();
						drawOverlayTextAt(graphics, stringTable[0][38], 160, 169);

						graphics.drawImage(logoImage, 160, 95, 3);
					}
					else if(stateTimer < 80)
					{
						drawOverlayText(graphics, stringTable[0][39], 160, 120);
					}
					else if(stateTimer < 145)
					{
						drawOverlayText(graphics, stringTable[0][40], 160, 120);
					}
					else
					{
						textImage = null;

						textGraphics = null;

						setScreen(23);

						logoImage = null;
					}

					break;
				}

				case 27:
				{
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);

					fontRenderer.drawAnchoredAlt(graphics, getString(0, 85), 160, 120, 3);

					drawSoftKeys("", getString(0, 18));

					if(isKeyPressed(0x50020))
					{
						setScreen(2);
					}

					break;
				}

				default:
				{
					break;
				}
			}

			// graphics is only set while paint runs.
			graphics = null;

			// Runs after the screen logic, so a press received between frames is seen in
			// keysPressed by exactly one frame.
			updateInputState();
		}
		catch(Exception exception) { }
	}

	/**
	 * Changes screen and does the per-screen set-up: stopping sounds, playing menu music,
	 * preparing text buffers, inserting the version into the credits and clearing stats before a
	 * level intro. It then zeroes stateTimer and records previousScreenState.
	 */
	public static void setScreen(int newScreen)
	{
		if(newScreen == 3 || newScreen == 4 || newScreen == 5 || newScreen == 6 || newScreen == 6 || newScreen == 11)
			soundManager.stopAll();
		else if(newScreen == 21)
			dialogCloseKeys = 0;

		// The chain below stops sounds for the intro, confirm and stats screens, starts track 9
		// for the confirm screens, and turns a return to gameplay into screen 17 when the screen
		// before the current one was 17, unless the level intro is being left.
		if(newScreen == 9)
			soundManager.stopAll();
		else if(newScreen == 12 || newScreen == 13)
		{
			soundManager.stopAll();

			playMusicTrack(9);
		}
		else if(newScreen == 15)
			soundManager.stopAll();
		else if(newScreen == 8 && screenState != 9 && previousScreenState == 17)
			newScreen = 17;

		// Credits screens get a 320 x 214 line buffer (textViewHeight 192 plus 22). scrollOffset starts
		// at textBufferHeight, so text enters from the bottom.
		if(newScreen == 6 || newScreen == 20 || newScreen == 24)
		{
			textViewHeight = 192;

			textBufferHeight = 22 + textViewHeight;
			textGraphics = (textImage = Image.createImage(320, textBufferHeight)).getGraphics();
			textDirty = true;

			scrollOffset = textBufferHeight;
		}

		if(newScreen == 2 || newScreen == 24)
		{
			if(stringTable[1] == null)
			{
				try
				{
					loadResource("/10");
					loadStrings(1);
					closeResource();
				}
				catch(Exception exception) { exception.printStackTrace(); }
			}

			// Open the difficulty menu when a campaign is in progress
			int page = 0;

			// Byte 5 is the last character played and 11 + character that character's next level;
			// a value from 1 to 6 means a campaign is underway.
			if(saveBlob[11 + saveBlob[5]] != 0 && saveBlob[11 + saveBlob[5]] < 7)
				page = 3;

			menuPage = page;

			menuCursor = 0;
			stackTop = -1;

			// Coming from menu-family screens keeps the music; from any other screen sounds stop
			// and title music is queued for screen 2's next frame.
			switch(screenState)
			{
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 18:
				case 19:
				case 20:
				case 30:
					break;

				default:
					soundManager.stopAll();
					titleMusicPending = true;
					break;
			}
		}

		if(newScreen == 6 || newScreen == 24)
		{
			String creditsText = stringTable[1][0];

			String version = ((MIDlet)(GloftPP10.instance)).getAppProperty("MIDlet-Version");
			String from = stringTable[1][3];

			int placeholderAt;

			// The first "X.X.X" is replaced by a space, the MIDlet version and string 3, and
			// string 1 is appended; later entries find no placeholder and leave the text as it is.
			if((placeholderAt = creditsText.indexOf("X.X.X")) != -1)
				stringTable[1][0] = creditsText.substring(0, placeholderAt) + " " + version + from + creditsText.substring(placeholderAt + 5) + stringTable[1][1];
		}

		if(newScreen == 14)
			soundManager.stopAll();

		if(newScreen == 14)
		{
			menuPage = 1;
		}

		// A level intro starts with cleared stats and no menu images.
		if(newScreen == 9)
		{
			resetStats();

			backgroundImage = null;
			titleImage = null;
		}

		needsTextRefresh = false;

		// Dialog, confirm and screens 16 and 17 get needsTextRefresh set; every other screen
		// clears it.
		if(newScreen == 21 || newScreen == 13 || newScreen == 12 || newScreen == 17 || newScreen == 16)
			needsTextRefresh = true;

		// Returning from the pause menu to gameplay resumes the track saved by hideNotify.
		if(newScreen == 8 && savedMusic >= 0 && screenState == 14)
			playMusicTrack(savedMusic);

		// Input is discarded on every change, except when leaving screen 21 with a key from
		// dialogCloseKeys latched.
		if(screenState != 21 || !isKeyDown(dialogCloseKeys))
			resetInput();

		stateTimer = 0;

		previousScreenState = screenState;
		screenState = newScreen;
	}

	/**
	 * Frame loop: repaint and wait for paint, then spin until 66 ms have passed since the frame
	 * began. It exits through destroyApp once screenState is 11; while paused it only re-tests the
	 * flags.
	 */
	public final void run()
	{
		setFullScreenMode(true);

		while(screenState != 11)
		{
			if(!paused)
			{
				frameStartTime = System.currentTimeMillis();

				repaint();
				serviceRepaints();

				// Hold each frame for about 66 ms
				while((frameDelta = System.currentTimeMillis() - frameStartTime) >= 0L && frameDelta < 66L)
					Thread.yield();

				long timeDiff;

				// Gameplay frames without an active event add their full length, wait included, to
				// statCounters[2]; a gap of 3 s or more, as after a suspend, is not counted.
				if(screenState == 8 && !hasActiveEvents() && System.currentTimeMillis() > frameStartTime
						&& (timeDiff = System.currentTimeMillis() - frameStartTime) < 3000L)
					statCounters[2] += timeDiff;
			}
		}

		GloftPP10.instance.destroyApp(true);
	}

	private static void setClipRect(int x, int y, int w, int h) { graphics.setClip(x, y, w, h); }

	/**
	 * Puts the camera at the origin, or at Sprite2's saved position on kind-4 levels when both
	 * coordinates are non-zero, then calls updateCamera with FLAG_RESET, which recomputes the
	 * target from the hero and jumps to it.
	 */
	private static void resetCamera()
	{
		cameraY = 0;
		cameraX = 0;
		scrollTargetY = 0;
		scrollTargetX = 0;

		if(levelKinds[currentLevelIdx] == 4 && Sprite2.savedX != 0 && Sprite2.savedY != 0)
		{
			cameraX = Sprite2.savedX;
			cameraY = Sprite2.savedY;
			scrollTargetX = Sprite2.savedX;
			scrollTargetY = Sprite2.savedY;
		}

		cameraVelY = 0;
		cameraVelX = 0;

		cameraSnap = false;

		followSpeed = 0;

		updateCamera(FLAG_RESET);
	}

	/**
	 * Moves the camera one frame: picks a target from the hero, the current zone, pending scrolls
	 * and special states, eases toward it, then applies auto-scroll, world clamping, locks and
	 * shake, and republishes cameraBounds. runGameplay calls it after the actor updates.
	 */
	static void updateCamera(int flags)
	{
		// When Sprite2.findPendingUnit() reports a unit, the vertical target is left alone here
		// and the view later snaps to that unit.
		boolean attackerFound = Sprite2.findPendingUnit();

		if((flags & FLAG_RESET) != 0)
		{
			hero.computeBounds();

			cameraZone = null;
			pendingScrollY = 0;
			pendingScrollX = 0;
		}

		// The hero is always the follow target; cameraZone only shapes the target.
		cameraTarget = hero;

		// Caps on the per-frame step in pixels; a type-38 current actor halves the horizontal cap
		// and fastScrollFrames lowers the vertical one.
		int maxSpeed = 28;
		int maxSpeedY = 28;

		if(!cameraSnap)
		{
			boolean targetXSet = false;
			boolean targetYSet = false;

			// The trailing ternary inverts the long test. fastFollow is true when the hero is in
			// one of the listed states, is type 53, carries a type-22 object, or a live on-screen
			// type-38 actor has edgeDistance of at most 180. When true, the camera keeps moving
			// horizontally even while the hero stands still.
			boolean fastFollow = cameraTarget.state != 28 && cameraTarget.state != 29 && cameraTarget.state != 30
					&& (Sprite2.current == null || Sprite2.current.type != 38 || Sprite2.current.health <= 0 || !Sprite2.current.isOnScreen() || Sprite2.current.edgeDistance > 180)
					&& cameraTarget.state != 42 && cameraTarget.state != 43 && cameraTarget.state != 44 && cameraTarget.state != 76 && cameraTarget.state != 102 && cameraTarget.state != 58
					&& cameraTarget.state != 60 && cameraTarget.state != 61 && cameraTarget.state != 108 && cameraTarget.state != 107 && cameraTarget.state != 62 && cameraTarget.type != 53
					&& (cameraTarget.carried == null || cameraTarget.carried.type != 22) ? false : true;

			if(cameraZone != null && cameraZone.hitBox != null)
			{
				// Zone type 0 keeps the hero at a fixed spot given by hitBox's far corner relative
				// to the zone's position, on both axes. Type 2 does this per axis: an offset of 1
				// only freezes that axis, a larger one sets the target, and 0 leaves normal
				// follow.
				switch(cameraZone.zoneType)
				{
					case 0:
					{
						scrollTargetX = cameraTarget.x - (cameraZone.hitBox[2] - cameraZone.x);
						scrollTargetY = cameraTarget.y - (cameraZone.hitBox[3] - cameraZone.y);

						fastFollow = true;
						targetYSet = true;
						targetXSet = true;

						break;
					}

					case 2:
					{
						int diffx = cameraZone.hitBox[2] - cameraZone.x;
						int diffy = cameraZone.hitBox[3] - cameraZone.y;

						if(diffx == 1)
							targetXSet = true;
						else if(diffx > 1)
						{
							scrollTargetX = cameraTarget.x - diffx;

							targetXSet = true;
						}

						if(diffy == 1)
							targetYSet = true;
						else if(diffy > 1)
						{
							scrollTargetY = cameraTarget.y - diffy;

							targetYSet = true;
						}

						break;
					}

					default:
						break;
				}
			}

			if(attackerFound)
				targetYSet = true;

			// On auto-scroll levels the x target is not recomputed while scrolling or in hero
			// state 39, because it holds the scroll step.
			if((levelKinds[currentLevelIdx] == 4 || currentLevelIdx == 0) && !hasActiveEvents() && (autoScroll || cameraTarget.state == 39))
				targetXSet = true;

			if(pendingScrollX != 0)
			{
				scrollTargetX = pendingScrollX;
				pendingScrollX = 0;
			}
			else if(!targetXSet)
			{
				// The listed hero states centre the hero horizontally. Default framing puts the
				// hero 80 px from the left edge when facing right and 240 px when facing left,
				// leaving 240 px of view ahead.
				if(cameraTarget == hero && (cameraTarget.state == 28 || cameraTarget.state == 29 || cameraTarget.state == 30 || cameraTarget.state >= 83 && cameraTarget.state <= 86
						|| cameraTarget.state == 81 || cameraTarget.state == 82 || cameraTarget.state == 76 || cameraTarget.state == 102))
				{
					scrollTargetX = cameraTarget.x - 160;
				}
				else if(cameraTarget.carried != null && cameraTarget.carried.type == 22)
				{
					// Carrying a type-22 object centres the view 32 px ahead of the hero's facing.
					scrollTargetX = cameraTarget.x - 160 + (cameraTarget.facingLeft ? -32 : 32);
				}
				else if(Sprite2.current != null && Sprite2.current.type == 38 && Sprite2.current.health > 0 && Sprite2.current.isOnScreen() && Sprite2.current.edgeDistance <= 180)
				{
					// With a type-38 current actor in reach the view centres between it and the
					// hero: hero x 500 and actor x 700 give a target of 440, centre 600.
					scrollTargetX = (cameraTarget.x + Sprite2.current.x - 320) / 2;

					maxSpeed = 14;
				}
				else
					scrollTargetX = cameraTarget.facingLeft ? cameraTarget.x - 240 : cameraTarget.x - 80;
			}

			if(pendingScrollY != 0)
			{
				scrollTargetY = pendingScrollY;

				pendingScrollY = 0;

				// A pending vertical scroll while the hero has no y speed caps vertical steps at 7
				// px for the next 10 frames.
				if(cameraTarget == hero && cameraTarget.speedY == 0)
					fastScrollFrames = 10;
			}
			else if(!targetYSet)
			{
				// An airborne hero is re-tested for ground first, except during a cutscene.
				if(!cameraTarget.grounded && (!hasActiveEvents() || !inCutscene))
					cameraTarget.checkGround();

				// Vertical framing: grounded or reset puts the hero 180 px below the top, 60 px
				// above the bottom; the other states raise the hero to 160 or 120 px.
				if(cameraTarget.grounded || (flags & FLAG_RESET) != 0)
					scrollTargetY = cameraTarget.y - 180;
				else if(cameraTarget.state == 42)
					scrollTargetY = cameraTarget.y - 120;
				else if(cameraTarget.state == 65 || cameraTarget.state == 66 || cameraTarget.state == 10 || (cameraTarget.state >= 5 && cameraTarget.state <= 9) || (cameraTarget.carried != null && cameraTarget.carried.type == 22))
					scrollTargetY = cameraTarget.y - 160;
				else if((cameraTarget.state >= 83 && cameraTarget.state <= 86) || cameraTarget.state == 81 || cameraTarget.state == 82)
					scrollTargetY = cameraTarget.y - 120;
				else if(cameraTarget == hero && (cameraTarget.state == 95 || cameraTarget.state == 96))
				{
					// States 95 and 96 only scroll when altBounds comes within 48 px of the top or
					// bottom edge.
					if(cameraTarget.altBounds[1] < scrollTargetY + 48)
						scrollTargetY = cameraTarget.altBounds[1] - 48;
					else if(cameraTarget.altBounds[3] > scrollTargetY + 240 - 48)
						scrollTargetY = cameraTarget.altBounds[3] + 48 - 240;
				}
			}

			// A type-1 zone clamps the target so the whole view stays inside the zone's bounds.
			if(cameraZone != null && cameraZone.bounds != null && cameraZone.zoneType == 1)
			{
				int x0 = cameraZone.bounds[0];
				int y0 = cameraZone.bounds[1];
				int x1 = cameraZone.bounds[2];
				int y1 = cameraZone.bounds[3];

				if(scrollTargetX < x0)
					scrollTargetX = x0;
				else if(scrollTargetX + 320 > x1)
					scrollTargetX = x1 - 320;

				if(scrollTargetY < y0)
					scrollTargetY = y0;
				else if(scrollTargetY + 240 > y1)
					scrollTargetY = y1 - 240;
			}

			// followSpeed grows by 1 per frame, up to maxSpeed, while the target animates, and
			// drops to half of maxSpeed on a frame its animTick did not change: 14 for the usual
			// 28.
			if(lastTargetAnim != cameraTarget.animTick)
			{
				if(followSpeed < maxSpeed)
					followSpeed++;
			}
			else
				followSpeed = maxSpeed / 2;

			lastTargetAnim = cameraTarget.animTick;

			// A reset jumps straight to the target and clears the lock limits.
			if((flags & FLAG_RESET) != 0)
			{
				cameraX = scrollTargetX;
				cameraY = scrollTargetY;
				cameraVelX = 0;
				cameraVelY = 0;

				lockMaxY = 0;
				lockMaxX = 0;
				lockMinY = 0;
				lockMinX = 0;
			}
			else
			{
				// Horizontal velocity is 0 while the target has no x speed, unless FLAG_HOLD or
				// fastFollow applies; on auto-scroll it is the step held in scrollTargetX;
				// otherwise clampCameraStep halves the gap within followSpeed.
				cameraVelX = cameraTarget.speedX == 0 && (flags & FLAG_HOLD) == 0 && !fastFollow ? 0
						: levelKinds[currentLevelIdx] != 4 && currentLevelIdx != 0 || !autoScroll && cameraTarget.state != 39 ? clampCameraStep(scrollTargetX - cameraX, followSpeed) : scrollTargetX;

				if(fastScrollFrames > 0)
				{
					maxSpeedY = 7;
					fastScrollFrames--;
				}

				cameraVelY = clampCameraStep(scrollTargetY - cameraY, maxSpeedY);

				cameraX += cameraVelX;
				cameraY += cameraVelY;
			}

			// While attackerFound holds, the view snaps so Sprite2.attacker sits on its bottom
			// edge.
			if(attackerFound)
				cameraY = scrollTargetY = Sprite2.attacker.y - 240;
		}

		// With Sprite2.allowInput, toggled in runGameplay, the camera centres on the target with
		// no easing.
		if(Sprite2.allowInput)
		{
			cameraX = cameraTarget.x - 160;
			cameraY = cameraTarget.y - 120;
		}

		// Auto-scrolling levels push the camera sideways
		if(levelKinds[currentLevelIdx] == 4 || currentLevelIdx == 0)
		{
			if(!hasActiveEvents() && autoScroll)
			{
				cameraTarget.computeBounds();

				// edgeGap is the target's width plus 5 px, the margin kept from the leading edge.
				int edgeGap = cameraTarget.bounds[2] - cameraTarget.bounds[0] + 5;

				// On level 0 with a left-facing partner the scroll runs leftward: the hero is held
				// edgeGap inside the left edge, and falling behind to the right edge sets state 39
				// and ends auto-scroll.
				if(partner != null && partner.facingLeft && currentLevelIdx == 0)
				{
					if(cameraTarget.x > cameraX && cameraTarget.x - cameraX < edgeGap)
					{
						cameraTarget.x = cameraX + edgeGap;
						heroAtEdge = true;
					}
					else if(cameraTarget.x - (cameraX + 320) <= 160)
					{
						heroAtEdge = false;

						if(cameraTarget.x >= cameraX + 320 - edgeGap)
						{
							cameraTarget.setState(39);

							autoScroll = false;
						}
					}
				}
				else if(cameraTarget.x > cameraX && cameraTarget.x - cameraX > 320 - edgeGap)
				{
					// The rightward scroll mirrors it: the hero is stopped edgeGap short of the
					// right edge, and reaching the left edge sets state 39 and ends auto-scroll.
					cameraTarget.x = cameraX + (320 - edgeGap);
					heroAtEdge = true;
				}
				else if(cameraTarget.x - cameraX <= 160)
				{
					heroAtEdge = false;

					if(cameraTarget.x - edgeGap <= cameraX)
					{
						cameraTarget.setState(39);

						autoScroll = false;
					}
				}

				// The step becomes next frame's cameraVelX: 4 px, 9 px when the hero presses the
				// leading edge or is in state 2, negative when scrolling left.
				scrollTargetX = partner != null && partner.facingLeft && currentLevelIdx == 0 ? -4 : 4;

				if(heroAtEdge || cameraTarget.state == 2)
					scrollTargetX = partner != null && partner.facingLeft && currentLevelIdx == 0 ? -9 : 9;
			}
			else
				scrollTargetX = 0;
		}

		// World clamp: the camera corner stays within 0 to worldWidth - 320 and 0 to worldHeight -
		// 240.
		if(cameraX < 0)
		{
			cameraX = 0;
			cameraVelX = 0;
		}
		else if(cameraX > worldWidth - 320)
		{
			cameraX = worldWidth - 320;
			cameraVelX = 0;
		}

		if(cameraY < 0)
		{
			cameraY = 0;
			cameraVelY = 0;
		}
		else if(cameraY > worldHeight - 240)
		{
			cameraY = worldHeight - 240;
			cameraVelY = 0;
		}

		// During cameraLockFrames the view centres on the target horizontally and takes
		// scrollTargetY directly, skipping the lock limits.
		if(cameraLockFrames > 0)
		{
			cameraX = cameraTarget.x - 160;
			cameraY = scrollTargetY;
			cameraVelX = 0;
		}
		else if(!hasActiveEvents())
		{
			if(lockMinX > 0 && cameraX < lockMinX)
			{
				cameraX = lockMinX;
				cameraVelX = 0;
			}
			else if(lockMaxX > 0 && cameraX > lockMaxX - 320)
			{
				cameraX = lockMaxX - 320;
				cameraVelX = 0;
			}

			if(lockMinY > 0 && cameraY < lockMinY)
			{
				cameraY = lockMinY;
				cameraVelY = 0;
			}
			else if(lockMaxY > 0 && cameraY > lockMaxY - 240)
			{
				cameraY = lockMaxY - 240;
				cameraVelY = 0;
			}
		}

		// On the dialog screen both velocities are zeroed; the position is kept.
		if(screenState == 21)
		{
			cameraVelX = 0;
			cameraVelY = 0;
		}

		// Vibrate mode alternates by stateTimer parity at full strength on each call. Otherwise
		// the offset shrinks by 1 per call with its sign set by parity: 3 gives -3, +2, -1.
		if(shakeAmount > 0)
		{
			if(shakeReverse)
			{
				int offset = stateTimer % 2 > 0 ? shakeAmount : -shakeAmount;
				cameraY += offset;
			}
			else
			{
				int offset = shakeAmount;

				if((shakeAmount & 1) != 0)
					offset = -offset;

				cameraY += offset;
				shakeAmount--;
			}
		}

		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + 320;
		cameraBounds[3] = cameraY + 240;
	}

	/**
	 * Returns half the remaining distance, limited to plus or minus vel. Division truncates toward
	 * zero, so diff 100 with vel 28 gives 28, diff 30 gives 15, and diff 1 or -1 gives 0, leaving
	 * the camera 1 px short.
	 */
	private static int clampCameraStep(int diff, int vel)
	{
		int step;

		if((step = diff / 2) > vel)
			return vel;

		if(step >= -vel)
			return step;

		return -vel;
	}

	/**
	 * Makes s the camera zone. For a type-1 zone the bounds are turned into tile coordinates, and
	 * walls of tile 20, the value getTile returns off the map, are written through setTileUndo so
	 * releaseCameraZone can remove them.
	 */
	public static void setCameraZone(Sprite2 s)
	{
		cameraZone = s;

		if(s.zoneType == 1)
		{
			int x0 = cameraZone.bounds[0] / 24;
			int y0 = cameraZone.bounds[1] / 24;
			int x1 = cameraZone.bounds[2] / 24;
			int y1 = cameraZone.bounds[3] / 24;

			// The side walls are skipped when either x bound falls in tile column 0, and the top
			// and bottom walls when either y bound falls in row 0.
			if(x0 != 0 && x1 != 0)
				for(int y = y0; y < y1; y++)
				{
					// Each wall covers the bound tile and its outer neighbour, running from y0 up
					// to y1 - 1 for sides and x0 up to x1 - 1 for top and bottom.
					setTileUndo(x0, y, 20);
					setTileUndo(x0 - 1, y, 20);
					setTileUndo(x1, y, 20);
					setTileUndo(x1 + 1, y, 20);
				}

			if(y0 != 0 && y1 != 0)
				for(int x = x0; x < x1; x++)
				{
					setTileUndo(x, y0, 20);
					setTileUndo(x, y0 - 1, 20);
					setTileUndo(x, y1, 20);
					setTileUndo(x, y1 + 1, 20);
				}
		}
	}

	/**
	 * Releases the camera target and restores the tiles of a type-1 zone first. cameraZone must
	 * be non-null.
	 */
	public static void releaseCameraZone()
	{
		if(cameraZone.zoneType == 1)
			restoreTiles();

		cameraZone = null;
	}

	/**
	 * Pushes the old value, then the index. restoreTiles pops them in reverse, so a tile written
	 * twice returns to its oldest value.
	 */
	static void setTileUndo(int x, int y, int tile)
	{
		int index;

		// Indices past the end of the map are ignored and leave no undo record.
		if((index = x + y * mapWidth) >= tileMap.length)
			return;

		undoStack[++undoTop] = tileMap[index];
		undoStack[++undoTop] = index;

		tileMap[index] = (byte)tile;
	}

	// Restores the tiles recorded by setTileUndo
	private static void restoreTiles()
	{
		// Each pop takes the index first, then the old value, so writes are undone newest first
		// and undoTop returns to -1.
		while(undoTop > 0)
		{
			int i = undoStack[undoTop--];
			tileMap[i] = (byte)undoStack[undoTop--];
		}
	}

	/**
	 * Same write as setTileUndo but without an undo record, so restoreTiles never reverts it.
	 */
	static void setTileRaw(int x, int y, int tile)
	{
		int index;

		if((index = x + y * mapWidth) >= tileMap.length)
			return;

		tileMap[index] = (byte)tile;
	}

	/**
	 * Starts a screen shake of |amount| pixels; vibrate selects updateCamera's non-decaying
	 * alternating mode.
	 */
	static void startShake(int amount, boolean vibrate)
	{
		shakeReverse = vibrate;
		shakeAmount = Math.abs(amount);
	}

	/**
	 * True once the level time, statCounters[2], has reached ms milliseconds.
	 */
	static boolean timerElapsed(int ms)
	{
		return statCounters[2] >= ms;
	}

	private static void drawSoftKeys(String rightLabel, String leftLabel) { drawSoftKeyLabels(rightLabel, leftLabel); }

	/**
	 * Draws the soft key labels on the bottom row: leftLabel at x 2 with a TOP | LEFT anchor,
	 * rightLabel at x 318 with TOP | RIGHT. A null label is skipped.
	 */
	private static void drawSoftKeyLabels(String rightLabel, String leftLabel)
	{
		graphics.setClip(0, 0, 320, 240);

		if(leftLabel != null && leftLabel != "")
			fontRenderer.drawText(graphics, leftLabel, 2, 225, 20);

		if(rightLabel != null && rightLabel != "")
			fontRenderer.drawText(graphics, rightLabel, 318, 225, 24);
	}

	/**
	 * Draws the 60 px confirmation band across the middle with string 98 on page 5 and string 15
	 * otherwise, plus both soft key labels.
	 */
	private static void drawMessageBox(int page)
	{
		graphics.setClip(0, 90, 320, 60);
		graphics.setColor(0);

		graphics.fillRect(0, 90, 319, 59);
		graphics.setColor(0xffffff);

		graphics.drawRect(0, 90, 319, 59);
		BitmapFont.selectColors(0);

		String messageText = page == 5 ? stringTable[0][98] : stringTable[0][15];

		fontRenderer.drawAnchored(graphics, messageText, 160, 120, 3);

		String rightLabel = stringTable[0][17];
		String leftLabel = stringTable[0][16];

		drawSoftKeyLabels(rightLabel, leftLabel);
	}

	/**
	 * Reads pack /1: frame entry of sprite 1 becomes backgroundImage, and on screens 0 and 18
	 * frame 0 of sprite 2 becomes titleImage. loadingSprite is released and left null; a failure
	 * only prints and leaves the images as they were.
	 */
	private static void loadBackground(int entry)
	{
		try
		{
			loadResource("/1");

			(loadingSprite = loadSprite(1)).buildImages(entry, 0, -1, -1);
			backgroundImage = loadingSprite.frameImages[entry][0];

			(loadingSprite = loadSprite(2)).buildImages(0, 0, -1, -1);

			if(screenState == 18 || screenState == 0)
				titleImage = loadingSprite.frameImages[0][0];

			loadingSprite.release();
			loadingSprite = null;

			closeResource();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Confirm screens 12 and 13: the key mapped to 0x20000 (code -7) unloads and returns to the
	 * menu, and the one mapped to 0x40000 (code -6) restarts from the save.
	 */
	private static void drawConfirmScreen()
	{
		graphics.setColor(0);

		graphics.fillRect(0, 0, 320, 240);

		fontRenderer.drawText(graphics, stringTable[0][44], 160, 80, 3);
		fontRenderer.drawAnchoredAlt(graphics, stringTable[0][28], 160, 120, 3);

		String rightLabel = stringTable[0][17];
		String leftLabel = stringTable[0][16];

		drawSoftKeyLabels(rightLabel, leftLabel);

		if(isKeyPressed(0x20000))
		{
			soundManager.stopAll();
			unloadLevel();

			setScreen(2);
		}
		else if(isKeyPressed(0x40000))
		{
			soundManager.stopAll();
			startGame(true);
		}
	}

	/**
	 * Best-score table for character scorePage: seven rows read as shorts from saveBlob at 38 +
	 * scorePage * 14 + row * 2, offset by menuCursor. Left and right switch character and 0x20000
	 * returns through the menu stack.
	 */
	private static void drawBestScores()
	{
		graphics.setClip(0, 0, 320, 240);
		graphics.drawImage(backgroundImage, 0, 0, 0);

		BitmapFont.selectColors(2);

		fontRenderer.drawText(graphics, stringTable[0][5], 160, 13, 17);
		BitmapFont.selectColors(0);

		fontRenderer.drawText(graphics, stringTable[0][30 + scorePage], 160, 50, 3);

		sprites[3].drawCell(graphics, 8, stateTimer % sprites[3].getCellLength(8), 12, 45, 0, 0, 0);
		sprites[3].drawCell(graphics, 9, stateTimer % sprites[3].getCellLength(9), 308, 45, 0, 0, 0);

		for(int i = 0; i < 7; i++)
		{
			fontRenderer.drawText(graphics, getMenuString(2, 0) + " " + (menuCursor + i + 1), 30, 70 + i * 21, 20);
			fontRenderer.drawText(graphics, "" + readShort(saveBlob, 38 + (scorePage * 7 << 1) + (menuCursor + i << 1)), 290, 70 + i * 21, 24);
		}

		String rightLabel = stringTable[0][19];
		String leftLabel = "";

		drawSoftKeyLabels(rightLabel, leftLabel);

		if(isKeyPressed(0x4004))
		{
			if(menuCursor > 0)
				--menuCursor;
		}
		else if(isKeyPressed(0x8100))
		{
			if(menuCursor < -1)
				++menuCursor;
		}
		else if(isKeyPressed(0x2040))
		{
			// scorePage picks the character page and wraps through 0, 1, 2 in both
			// directions.
			scorePage = ++scorePage % 3;
		}
		else if(isKeyPressed(0x1010))
		{
			if(--scorePage < 0)
				scorePage = 2;
		}
		else if(isKeyPressed(0x20000))
			restoreScreen();
	}

	/**
	 * Help pages. helpTopic picks the title, the text range and the page count; row 2 has 11 pages
	 * starting at string 47.
	 */
	private static void drawHelpPages()
	{
		String helpText = "";
		String helpTitle = "";

		switch(helpTopic)
		{
			case 0:
			{
				helpPageCount = 1;
				helpTitle = stringTable[0][109];
				helpText = stringTable[0][110];
				break;
			}

			case 1:
			{
				helpPageCount = 1;
				helpTitle = stringTable[0][111];
				helpText = stringTable[0][112];
				break;
			}

			case 2:
			{
				helpPageCount = 11;
				helpTitle = stringTable[0][45];
				helpText = stringTable[0][47 + menuCursor];
				break;
			}

			case 3:
			{
				helpPageCount = 3;
				helpTitle = stringTable[0][46];
				helpText = stringTable[0][82 + menuCursor];
				break;
			}

			default:
				break;
		}

		graphics.setClip(0, 0, 320, 240);

		// Opened from the pause menu the page is drawn on black; otherwise over backgroundImage.
		if(previousScreenState == 14)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
		}
		else
			graphics.drawImage(backgroundImage, 0, 0, 0);

		BitmapFont.selectColors(2);
		fontRenderer.drawText(graphics, stringTable[0][6], 160, 13, 17);
		BitmapFont.selectColors(0);

		int count = fontRenderer.lineCountOf(helpText);

		// The box is centred on y 120 for the text's line count plus a title line; its height is
		// the text lines plus 31 px for the title and borders.
		int boxY = 120 - (count + 1) * fontRenderer.height / 2;
		int height = count * fontRenderer.height + 31;

		graphics.setColor(0);
		graphics.fillRect(0, boxY - 5, 320, height);

		graphics.setColor(13138000);
		graphics.fillRect(0, boxY - 7, 320, 1);

		graphics.setColor(8405016);
		graphics.fillRect(0, boxY - 6, 320, 1);

		graphics.setColor(13138000);
		graphics.fillRect(0, boxY + 13, 320, 1);

		graphics.setColor(8405016);
		graphics.fillRect(0, boxY + 14, 320, 1);
		graphics.setColor(8405016);
		graphics.fillRect(0, boxY + height - 6, 320, 1);

		graphics.setColor(13138000);
		graphics.fillRect(0, boxY + height - 5, 320, 1);

		fontRenderer.drawAnchored(graphics, helpTitle, 160, boxY + 3, 17);

		boxY += 25;
		fontRenderer.drawAnchoredAlt(graphics, helpText, 160, boxY, 17);
		fontRenderer.drawAnchored(graphics, (menuCursor + 1) + "/" + helpPageCount, 160, 230, 17);

		sprites[3].drawCell(graphics, 8, stateTimer % sprites[3].getCellLength(8), 138, 228, 0, 0, 0);
		sprites[3].drawCell(graphics, 9, stateTimer % sprites[3].getCellLength(9), 182, 228, 0, 0, 0);

		String rightLabel = stringTable[0][19];
		String leftLabel = "";

		drawSoftKeyLabels(rightLabel, leftLabel);

		// Back pops the menu stack; stateTimer is zeroed here because restoreScreen does not do
		// it.
		if(isKeyPressed(0x20000))
		{
			stateTimer = 0;
			restoreScreen();

			return;
		}

		// Both directions wrap through helpPageCount.
		if(isKeyPressed(0x1010))
		{
			if(--menuCursor < 0)
				menuCursor = helpPageCount - 1;
		}
		else if(isKeyPressed(0x2040) && ++menuCursor >= helpPageCount)
			menuCursor = 0;
	}

	/**
	 * Pause menu. Combo 2 toggles debugKeysOn, which enables the allowInput key in gameplay.
	 */
	private static void drawPauseMenu()
	{
		int type;

		if((type = findKeyCombo()) == 0)
			allChaptersOpen = !allChaptersOpen;
		else if(type == 1)
			Sprite2.cheatToggle = !Sprite2.cheatToggle;
		else if(type == 2)
			debugKeysOn = !debugKeysOn;

		// The page is redrawn only for the first five frames after entry or after a key press,
		// which zeroes stateTimer.
		if(stateTimer <= 5)
		{
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0);

			graphics.fillRect(0, 0, 320, 240);

			drawMenuPage(menuPage, 160, 60);

			if(confirmOpen)
				drawMessageBox(menuPage);
		}

		if(isAnyKeyPressed())
			stateTimer = 0;

		if(!confirmOpen)
			moveMenuCursor(menuItems[menuPage].length);

		handleMenuInput(menuPage);
	}

	// Insert sorted by draw depth
	private static void addToDrawOrder(Sprite2 a)
	{
		int i;
		// Entries of equal priority keep their arrival order, since the scan passes over every
		// entry with priority at or below the new one.
		for(i = 0; i < drawCount && drawOrder[i].drawPriority <= a.drawPriority; i++) { }

		for(int j = drawCount; j > i; j--)
			drawOrder[j] = drawOrder[j - 1];

		drawOrder[i] = a;
		drawCount++;
	}

	/**
	 * Cutscene update: only actors of the listed types that are near (distance below 2 without
	 * flag 0x20) or forced by flag 0x10, and lack flag 0x100, are updated. The hero is not updated
	 * here.
	 */
	private static void updateActors()
	{
		for(int i = 0; i < actorCount; i++)
		{
			Sprite2 actor;
			if((actor = actors[i]) != null && (actor.flags & 0x100) == 0 && ((actor.distance < 2 && (actor.flags & 0x20) == 0) || (actor.flags & 0x10) != 0)
					&& ((actor.type == 15) || (actor.type == 22) || (actor.type == 27) || (actor.type == 49) || (actor.type == 29) || (actor.type == 30)
					|| ((actor.type == 34) && (actor.target != null) && (actor.target.type == 29)) || (actor.type == 14) || (actor.type == 28) || (actor.type == 42)))
				actor.update();
		}
	}

	/**
	 * One gameplay frame: events advance, actors update fully or cutscene-only, a requested skip
	 * fast-forwards events, the camera follows and the world is drawn; the key mapped to 0x40000
	 * then opens the pause menu outside cutscenes.
	 */
	private static void runGameplay()
	{
		// Level music starts on the frame hudTimer reaches 2.
		if(hudTimer == 2)
			playMusicTrack(1);

		try
		{
			// With debugKeysOn set, key 0x800 toggles Sprite2.allowInput.
			if(debugKeysOn && isKeyPressed(0x800))
				Sprite2.allowInput = !Sprite2.allowInput;

			frameFlag = false;

			// While the hero is in state 56, every awake actor with stunTimer of 0 gets -1.
			for(int i = 0; i < actorCount; i++)
			{
				Sprite2 actor;

				if((actor = actors[i]) != null && actor.canAttackPlayer() && hero.state == 56 && actor.stunTimer == 0)
					actor.stunTimer = -1;
			}

			if(hasActiveEvents())
				updateEvents();

			// Cutscenes and camera locks run only updateActors, so the hero and other actors stay
			// frozen.
			if(inCutscene || cameraLockFrames != 0)
				updateActors();
			else
			{
				// A type-38 current actor is kept. Otherwise the nearest on-screen rope actor
				// (type 18, 26 or 58) within 100 px of the hero's y is chosen, the one with the
				// smallest edgeDistance.
				if(Sprite2.current == null || Sprite2.current.type != 38)
				{
					Sprite2.current = null;

					for(int i = 0; i < actorCount; i++)
					{
						if(actors[i] != null && (actors[i].type == 18 || actors[i].type == 26 || actors[i].type == 58) && actors[i].isOnScreen()
								&& actors[i].y < hero.y + 100 && actors[i].y > hero.y - 100 && actors[i].isOnRope())
						{
							// Both candidates' edgeDistance is refreshed before comparing, so the
							// nearer one wins; ties keep the earlier actor.
							if(Sprite2.current != null)
							{
								Sprite2.current.updateEdgeDistance();
								actors[i].updateEdgeDistance();

								if(actors[i].edgeDistance >= Sprite2.current.edgeDistance)
									continue;
							}

							Sprite2.current = actors[i];
						}
					}
				}

				// The hero updates first, then its target and its attachment, so actors updated
				// below see its new position.
				hero.update();

				if(hero.target != null)
					hero.target.update();
				if(hero.attached != null)
					hero.attached.update();

				// Full update set: near or flag-0x10 actors without flag 0x100, on-screen type 58,
				// every type 9, and type 35 in state 41; each actor's attachment updates right
				// after it.
				for(int i = 0; i < actorCount; i++)
					if((actors[i] != null && (actors[i].flags & 0x100) == 0 && (actors[i].distance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0))
							|| (actors[i] != null && actors[i].type == 58 && actors[i].isOnScreen()) || (actors[i] != null && actors[i].type == 9)
							|| (actors[i] != null && actors[i].type == 35 && actors[i].state == 41))
					{
						actors[i].update();

						if(actors[i] != null && actors[i].attached != null)
							actors[i].attached.update();
					}

				Sprite2.processEvents();
				Sprite2.gameplayFrames++;
			}

			if(skipRequested)
			{
				// A skip runs events and cutscene updates within one frame until no event is
				// active or a dialog clears skipRequested.
				while(hasActiveEvents() && skipRequested)
				{
					updateEvents();
					updateActors();
				}

				skipRequested = false;
			}

			updateCamera(FLAG_SMOOTH);

			drawWorld();

			if(isKeyPressed(0x40000) && !inCutscene)
			{
				menuCursor = 0;
				setScreen(14);
			}
		}
		catch(Exception exception) { exception.printStackTrace(); }
	}

	/**
	 * Renders the tile buffer, sprites, health bars, alert bar, event overlays, HUD and hurt
	 * border. Only tiles newly in view are drawn into bufferImage, which is then copied to the
	 * screen in up to four pieces because it wraps.
	 */
	private static void drawWorld()
	{
		int viewX = cameraX;
		int viewY = cameraY;

		int startX = viewX;

		// For negative y one tile is subtracted before dividing, since Java division truncates
		// toward zero: y -10 gives tile -1, not 0. The tile is added back afterwards.
		if(viewY < 0)
			viewY -= 24;

		int tileBX = startX / 24;
		int drawBX = tileBX;
		int tileEX = (startX + 320 - 1) / 24;
		int drawEX = tileEX;
		int tileBY = viewY / 24;
		int tileEY = (viewY + 240 - 1) / 24;

		if(viewY < 0)
			viewY += 24;

		if(tileBX < 0)
		{
			tileBX = 0;
			drawBX = 0;
		}
		else if(tileBX > tileCols - 1)
		{
			tileBX = tileCols - 1;
			drawBX = tileBX;
		}

		if(tileBY < 0)
			tileBY = 0;
		else if(tileBY > tileRows - 1)
			tileBY = tileRows - 1;

		// Only redraw the tile columns and rows that scrolled into view
		if(!fullRedraw && (tileBX != dirtyX0 || tileEX != dirtyX1))
		{
			// When the old and new column ranges overlap, only the strip that entered is drawn and
			// drawBX or drawEX shrink to the old range so the row pass below does not repeat it;
			// disjoint ranges, a jump over a whole view, force a full redraw.
			if(tileEX >= dirtyX0 && tileBX <= dirtyX1)
			{
				if(tileBX < dirtyX0)
				{
					drawBX = dirtyX0;
					drawTileMap(tileBX, tileBY, dirtyX0 - 1, tileEY);
				}
				else if(tileEX > dirtyX1)
				{
					drawEX = dirtyX1;
					drawTileMap(dirtyX1 + 1, tileBY, tileEX, tileEY);
				}
			}
			else
				fullRedraw = true;
		}

		if(!fullRedraw && (tileBY != dirtyY0 || tileEY != dirtyY1))
		{
			// Rows work the same way, limited to the columns that were already in the buffer.
			if(tileEY >= dirtyY0 && tileBY <= dirtyY1)
			{
				if(tileBY < dirtyY0)
					drawTileMap(drawBX, tileBY, drawEX, dirtyY0 - 1);
				else if(tileEY > dirtyY1)
					drawTileMap(drawBX, dirtyY1 + 1, drawEX, tileEY);
			}
			else
				fullRedraw = true;
		}

		if(fullRedraw)
		{
			fullRedraw = false;
			drawTileMap(tileBX, tileBY, tileEX, tileEY);
		}

		// The drawn range is remembered for next frame's comparison.
		dirtyX0 = tileBX;
		dirtyY0 = tileBY;
		dirtyX1 = tileEX;
		dirtyY1 = tileEY;

		// The tile buffer wraps around, so the view may need up to four pieces
		int wrapY = viewY;
		int wrapX = viewX;

		// Negative y is folded into 0 to 263 before wrapping.
		if(wrapY < 0)
			wrapY = wrapY % 264 + 264;

		// Example: cameraX 100 gives srcX 100 and endX 60. The view then wraps: 260 px come from
		// x 100 to 360 of the buffer and 60 px from 0 to 60, drawn at 260.
		int srcX = wrapX % 360;
		int srcY = wrapY % 264;
		int endX = (wrapX + 320) % 360;
		int endY = (wrapY + 240) % 264;

		int x, y, w, h, dstX, dstY;

		// No wrap copies one piece; a wrap in y only or in x only needs two; a wrap in both needs
		// four, the last of which is drawn after the branch.
		if(endX > srcX)
		{
			if(endY > srcY)
			{
				x = srcX;
				y = srcY;
				w = 320;
				h = 240;
				dstX = 0;
				dstY = 0;
			}
			else
			{
				drawBufferedRegion(srcX, srcY, 320, 240 - endY, 0, 0);

				x = srcX;
				y = 0;
				w = 320;
				h = endY;
				dstX = 0;
				dstY = 240 - endY;
			}
		}
		else if(endY > srcY)
		{
			drawBufferedRegion(srcX, srcY, 320 - endX, 240, 0, 0);

			x = 0;
			y = srcY;
			w = endX;
			h = 240;
			dstX = 320 - endX;
			dstY = 0;
		}
		else
		{
			drawBufferedRegion(srcX, srcY, 320 - endX, 240 - endY, 0, 0);
			drawBufferedRegion(srcX, 0, 320 - endX, endY, 0, 240 - endY);
			drawBufferedRegion(0, srcY, endX, 240 - endY, 320 - endX, 0);

			x = 0;
			y = 0;
			w = endX;
			h = endY;
			dstX = 320 - endX;
			dstY = 240 - endY;
		}

		drawBufferedRegion(x, y, w, h, dstX, dstY);
		setClipRect(0, 0, 320, 240);

		// The draw list is rebuilt every frame. Types 33 to 37 are never drawn here, and type 57
		// is hidden when bloodHidden is set.
		drawCount = 0;

		for(int i = 0; i < actorCount; i++)
		{
			Sprite2 spr;

			if(actors[i] != null && ((spr = actors[i]).isOnScreen() || (spr.flags & 0x10) != 0 || (spr.flags & 0x100) != 0)
					&& spr.type != 33 && spr.type != 34 && spr.type != 35 && spr.type != 36 && spr.type != 37
					&& (!Sprite2.bloodHidden || spr.type != 57))
				addToDrawOrder(spr);
		}

		// Temporary event actors are drawn only while an event runs and only without flag 0x80,
		// the same flag that hides the hero and attachments.
		if(hasActiveEvents())
			for(int i = 0; i < extraCount; i++)
			{
				Sprite2 actor;
				if(extraActors[i] != null && (actor = extraActors[i]).isOnScreen() && (actor.flags & 0x80) == 0)
					addToDrawOrder(actor);
			}

		if((hero.flags & 0x80) == 0)
			addToDrawOrder(hero);

		for(int i = 0; i < drawCount; i++)
		{
			Sprite2 actor;
			(actor = drawOrder[i]).draw();

			if(actor.attached != null && actor.attached.isOnScreen() && (actor.attached.flags & 0x80) == 0)
				actor.attached.draw();
		}

		// Health bars for types 26, 38 and 50 (mode not 0 or 2) that are in range and alive. Fill
		// is health * maxWidth / maxHealthValue: 100 of 200 on the 146 px bar gives 73 px, green
		// above half, otherwise flashing every 4 frames.
		for(int i = 0; i < drawCount; i++)
		{
			Sprite2 spr;
			if(((spr = drawOrder[i]).type == 26 || spr.type == 38 || spr.type == 50 && spr.mode != 0 && spr.mode != 2) && spr.playerInRange && spr.health > 0)
			{
				Sprite2 bar = spr;

				int startx = 0;
				int maxWidth = 0;
				int barHeight = 0;
				int maxHealthValue = 0;
				int starty = 0;

				if(bar.type == 18)
				{
					maxWidth = 30;
					barHeight = 3;
					startx = bar.x - cameraX - 15;
					maxHealthValue = Sprite2.type18Health[bar.healthClass][currentCharacter];
					starty = bar.y - 65 - cameraY;
				}
				else
				{
					if(bar.type == 26)
						continue;

					if(bar.type == 38)
					{
						maxWidth = 146;
						barHeight = 5;
						startx = 87;
						maxHealthValue = (bar.mode == 0 ? Sprite2.type38Health : Sprite2.type38Mode1Health)[currentCharacter];
						starty = 215;
					}
					else if(bar.type == 50)
					{
						maxWidth = 146;
						barHeight = 5;
						startx = 87;
						maxHealthValue = Sprite2.damageTable[currentCharacter];
						starty = 222;
					}
					else if(bar.type == 60)
					{
						startx = 20;
						starty = 220;
						maxWidth = 180;
						barHeight = 5;
						maxHealthValue = Sprite2.type60Health[currentCharacter];
					}
				}

				graphics.setColor(0xffffff);
				graphics.drawRect(startx, starty, maxWidth + 1, barHeight);

				int fill = bar.health * maxWidth / maxHealthValue;

				int color = bar.health > maxHealthValue >> 1 ? 0xff00 : stateTimer / 4 % 2 == 0 ? 8978312 : 16746632;

				graphics.setColor(color);
				graphics.fillRect(startx + 1, starty + 1, fill, barHeight - 1);
			}
		}

		// Sprite2.effectTimer counts down once per drawn frame.
		if(Sprite2.effectTimer > 0)
			Sprite2.effectTimer--;

		// The alert bar sits 22 px above the top bound of the current rope actor, the hero's
		// target or the hero, centred between hero and current actor when there is one;
		// drawGradientBar caps it at 39 px.
		if(Sprite2.alertLevel > 0 && !hasActiveEvents())
		{
			int barX;
			Sprite2 anchor;

			if(Sprite2.current != null)
			{
				barX = (hero.x + Sprite2.current.x) / 2;
				anchor = Sprite2.current;
			}
			else if(hero.target != null)
			{
				barX = hero.target.x;
				anchor = hero.target;
			}
			else
			{
				barX = hero.x;
				anchor = hero;
			}

			int barY = anchor.bounds[1] - 22;

			drawGradientBar(graphics, barX - cameraX, barY - cameraY, 40, Sprite2.alertLevel, 0);
		}

		// Event overlays draw after the sprites and before the HUD.
		Sprite2.renderEvents();

		// The HUD is hidden only during cutscene events; the extra sprite-3 sequence is also
		// skipped on screens 17 and 21 and while hudTimer counts.
		if(!hasActiveEvents() || !inCutscene)
		{
			drawHud();

			if(hudTimer == -1 && !inCutscene && screenState != 21 && screenState != 17 && (!hasActiveEvents() || !inCutscene))
				sprites[3].drawSequence(graphics, 2, 25, 238, 0, 0, 0);
		}

		if(hasActiveEvents() && inCutscene)
			drawSoftKeyLabels(stringTable[0][21], "");

		// Red border hurtBorder pixels thick, narrowing by 1 per frame.
		if(hurtBorder > 0)
		{
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0xff0000);
			graphics.fillRect(0, 0, 320, hurtBorder);
			graphics.fillRect(0, 240 - hurtBorder, 320, hurtBorder);
			graphics.fillRect(0, 0, hurtBorder, 240);
			graphics.fillRect(320 - hurtBorder, 0, hurtBorder, 240);
			hurtBorder--;
		}
	}

	public static void incrementStat(int id) { statCounters[id]++; }

	/**
	 * Clears the counters and Sprite2's saved camera position, so resetCamera then starts from the
	 * origin.
	 */
	private static void resetStats()
	{
		for(int i = 0; i < 5; i++)
			statCounters[i] = 0;

		Sprite2.savedX = 0;
		Sprite2.savedY = 0;
	}

	private static void drawStatsScreen()
	{
		if(stateTimer == 1)
		{
			unloadLevel();

			// Example with base 200, step 50, 10 in statCounters[0], 4 found and 150 s: 200 + 500
			// + 200 + 150 = 1050.
			int score = scoreBase[currentCharacter] + statCounters[0] * scoreStep[currentCharacter] + statCounters[3] * scoreStep[currentCharacter];

			int sec = statCounters[2] / 1000;
			int timeBonus = 0;

			if(sec < 180)
				timeBonus = timeBonusA[currentCharacter];
			else if(sec < 300)
				timeBonus = timeBonusB[currentCharacter];
			else if(sec < 600)
				timeBonus = timeBonusC[currentCharacter];

			int total = score + timeBonus;

			// The best score only replaces a lower one, and the found count below does the same.
			if(total > readShort(saveBlob, 38 + (currentCharacter * 7 << 1) + (currentLevelIdx << 1)))
				writeShort(saveBlob, 38 + (currentCharacter * 7 << 1) + (currentLevelIdx << 1), (short)total);

			writeShort(saveBlob, 80 + (currentLevelIdx << 1), (short)Sprite2.spawnCount);

			int found;

			if((found = statCounters[3]) > readShort(saveBlob, 94 + (currentCharacter * 7 << 1) + (currentLevelIdx << 1)))
				writeShort(saveBlob, 94 + (currentCharacter * 7 << 1) + (currentLevelIdx << 1), (short)found);

			// Save bytes: 3 = a save has been written, 4 = gore setting, 5 = last character, 6 and
			// 7 = characters 1 and 2 unlocked, 8+c = furthest level, 11+c = next level, 14+c =
			// upgradeCount, 17+c*7+level = upgradeMask.
			writeByte(saveBlob, 14 + currentCharacter, (byte)upgradeCount);
			writeByte(saveBlob, 17 + currentCharacter * 7 + currentLevelIdx, (byte)upgradeMask);

			// The level index moves on before it is saved as the next level, so a resume starts
			// the following level.
			currentLevelIdx++;

			writeByte(saveBlob, 5, currentCharacter);
			writeByte(saveBlob, 11 + currentCharacter, currentLevelIdx);

			// Byte 8 + character keeps the furthest level reached and never decreases.
			if(saveBlob[8 + currentCharacter] < currentLevelIdx)
				writeByte(saveBlob, 8 + currentCharacter, currentLevelIdx);

			// Finishing the seventh level with character 0 unlocks character 1 (byte 6), and with
			// character 1 unlocks character 2 (byte 7).
			if(currentLevelIdx >= 7)
			{
				if(currentCharacter == 0)
					writeByte(saveBlob, 6, 1);
				else if(currentCharacter == 1)
					writeByte(saveBlob, 7, 1);
			}

			saveGame(true);
		}

		// Loading the background takes its own frame, and the track starts then: 10 after the last
		// level, 8 otherwise.
		if(backgroundImage == null)
		{
			loadBackground(1);

			playMusicTrack(currentLevelIdx == 7 ? 10 : 8);

			return;
		}

		graphics.drawImage(backgroundImage, 0, 0, 0);

		BitmapFont.selectColors(2);
		fontRenderer.drawText(graphics, stringTable[0][86], 160, 8, 17);
		BitmapFont.selectColors(0);

		for(int i = 0; i < 4; i++)
		{
			if(stateTimer > i * 10)
				fontRenderer.drawText(graphics, stringTable[0][i + 87], 30, 55 + i * 20, 6);
		}

		// The shown total is rebuilt each frame in the same order as the stored one, each part
		// joining only once its line is revealed.
		int score = scoreBase[currentCharacter];

		int kills = statCounters[0];

		if(stateTimer > 0)
		{
			fontRenderer.drawText(graphics, "" + kills, 290, 55, 10);

			score += kills * scoreStep[currentCharacter];
		}

		if(stateTimer > 10)
		{
			int totalItems = statCounters[1];
			fontRenderer.drawText(graphics, "" + totalItems, 290, 75, 10);
		}

		if(stateTimer > 20)
		{
			int found = statCounters[3];

			fontRenderer.drawText(graphics, "" + found + "/" + Sprite2.spawnCount, 290, 95, 10);

			score += found * scoreStep[currentCharacter];
		}

		if(stateTimer > 30)
		{
			int sec = statCounters[2] / 1000;
			int timeBonus = 0;

			if(sec < 180)
				timeBonus = timeBonusA[currentCharacter];
			else if(sec < 300)
				timeBonus = timeBonusB[currentCharacter];
			else if(sec < 600)
				timeBonus = timeBonusC[currentCharacter];

			// Time reads minutes, an apostrophe, two-digit seconds and a double quote: 125 s
			// becomes 2'05".
			String timeText = sec / 60 + "'";

			int rest;

			if((rest = sec % 60) < 0)
				rest = -rest;
			if(rest < 10)
				timeText = timeText + "0";

			fontRenderer.drawText(graphics, timeText + rest + "\"", 291, 115, 10);

			score += timeBonus;
		}

		fontRenderer.drawText(graphics, stringTable[0][92], 30, 175, 6);
		fontRenderer.drawText(graphics, "" + score, 290, 175, 10);

		if(!confirmOpen)
		{
			if(currentLevelIdx >= 7)
				drawSoftKeyLabels("", stringTable[0][18]);
			else
				drawSoftKeyLabels(stringTable[0][93], stringTable[0][18]);
		}
		else
			drawMessageBox(-1);

		// Confirm continues to the next level intro, or to the ending credits after the last
		// level; with the message box open it quits to the main menu instead. The 0x20000 key
		// toggles that box before the last level.
		if(isKeyPressed(0x40000))
		{
			if(!confirmOpen)
			{
				if(currentLevelIdx < 7)
				{
					soundManager.stopAll();
					setScreen(9);
				}
				else
					setScreen(24);
			}
			else
			{
				confirmOpen = false;
				soundManager.stopAll();

				menuCursor = 0;

				setScreen(2);
			}
		}
		else if(isKeyPressed(0x20000))
		{
			if(currentLevelIdx < 7)
				confirmOpen = !confirmOpen;
		}
	}

	/**
	 * Draws the empty bar, the filled part clipped to width = percent * 320 / maxPercent + 20 px,
	 * and a marker at width - 10: 23 of 46 gives 180 px. The label appears on every screen except
	 * loading.
	 */
	private static void drawProgress(int percent, int maxPercent)
	{
		if(hudSprite != null)
		{
			graphics.setClip(0, 195, 320, 38);
			hudSprite.drawSequence(graphics, 0, 0, 195, 0, 0, 0);

			int width = percent * 320 / maxPercent + 20;

			if(percent > 0)
			{
				graphics.setClip(0, 192, width, 38);
				hudSprite.drawSequence(graphics, 1, 0, 195, 0, 0, 0);
			}

			graphics.setClip(0, 0, 320, 240);
			hudSprite.drawFrame(graphics, 2, width - 10, 187, 0);
		}

		if(screenState != 1)
			fontRenderer.drawText(graphics, stringTable[0][27] + "...", 160, 223, 17);
	}

	/**
	 * Level intro: after a full redraw only the bottom 48 px are cleared each frame. The progress
	 * bar tracks loadLevelStep's 81 frames, then a blinking prompt waits for confirm.
	 */
	private static void drawLevelIntro()
	{
		if(needsRedraw)
		{
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
		}
		else
		{
			graphics.setColor(0);
			graphics.fillRect(0, 182, 320, 48);
		}

		if(needsRedraw)
		{
			fontRenderer.drawText(graphics, stringTable[0][12] + " " + (currentLevelIdx + 1), 10, 10, 20);
			hudSprite.drawSequence(graphics, 0, 0, 30, 0, 0, 0);

			fontRenderer.drawAnchored(graphics, stringTable[2][currentLevelIdx], 160, 55, 17);

			String desc;
			int len;
			// Descriptions over 45 characters show characters 0 to 44 first and, after frame 40,
			// the characters from 46 on.
			if((len = (desc = stringTable[2][7 + currentLevelIdx]).length()) > 45)
			{
				String firstLine = desc.substring(0, 45);
				String secondLine = desc.substring(46, len);

				desc = firstLine;

				if(stateTimer > 40)
					desc = secondLine;
			}

			fontRenderer.drawAnchoredAlt(graphics, desc, 160, 127, 3);

			needsRedraw = false;
		}

		if(stateTimer <= 81)
		{
			drawProgress(stateTimer, 81);

			// Frame 41 alone sets needsRedraw, so the whole screen redraws once with the second
			// part.
			if(stateTimer != 41)
				return;
		}
		else
		{
			graphics.setClip(0, 195, 320, 38);
			hudSprite.drawSequence(graphics, 1, 0, 195, 0, 0, 0);

			if((stateTimer % 10) < 5)
				fontRenderer.drawText(graphics, stringTable[0][9], 160, 223, 17);
		}

		needsRedraw = true;
	}

	/**
	 * Saves screen, page and cursor on the back-stack and resets the cursor for the next page.
	 */
	private static void pushMenuState()
	{
		stackTop++;

		stackScreen[stackTop] = screenState;
		stackPage[stackTop] = menuPage;
		stackCursor[stackTop] = menuCursor;
		menuCursor = 0;
	}

	/**
	 * Pops the back-stack by assigning screenState directly, so stateTimer and input are left as
	 * they are. Returning to the chapter page recomputes chapterCount as furthest level plus one
	 * unless it is already 7.
	 */
	private static void restoreScreen()
	{
		screenState = stackScreen[stackTop];
		menuPage = stackPage[stackTop];
		menuCursor = stackCursor[stackTop];

		stackTop--;

		if(menuPage == 2 && chapterCount < 7)
			chapterCount = saveBlob[8 + currentCharacter] + 1;
	}

	/**
	 * Menu and pause input for page. An open info box or confirm box takes the keys first;
	 * otherwise back pops the stack or resumes play, and select acts on the highlighted item's
	 * code.
	 */
	private static void handleMenuInput(int page)
	{
		if(infoOpen)
		{
			if(isKeyPressed(0x40000))
				infoOpen = false;
			else if(isKeyPressed(0x20000))
			{
				confirmOpen = true;

				stateTimer = 0;
			}
		}

		// With the confirm box open, 0x20000 cancels and 0x40000 carries out the item: 8 or 29 end
		// the run loop, 14 resumes the save, 0 abandons the level, 97 erases progress, and 30 to
		// 32 start a new game.
		if(confirmOpen)
		{
			if(isKeyPressed(0x20000))
			{
				confirmOpen = false;

				stateTimer = 0;
			}
			else if(isKeyPressed(0x40000))
			{
				confirmOpen = false;

				if(menuItems[page][menuCursor] == 8 || menuItems[page][menuCursor] == 29)
				{
					soundManager.stopAll();

					screenState = 11;
				}
				else if(menuItems[page][menuCursor] == 14)
					startGame(false);
				else if(menuItems[page][menuCursor] == 0)
				{
					unloadLevel();

					setScreen(2);
				}
				else if(menuItems[page][menuCursor] == 97)
				{
					infoOpen = true;

					// Erasing keeps bytes 0 and 1, clears byte 3, and writes with inFinalSave set
					// so saveGame does not mark a save as present.
					byte savedByte0 = saveBlob[0];
					byte savedByte1 = saveBlob[1];

					writeByte(saveBlob = new byte[512], 0, savedByte0);
					writeByte(saveBlob, 1, savedByte1);

					writeByte(saveBlob, 3, 0);

					allChaptersOpen = false;
					inFinalSave = true;

					saveGame(true);

					inFinalSave = false;
					showGore = true;
				}
				else if(menuItems[page][menuCursor] == 30 || menuItems[page][menuCursor] == 31 || menuItems[page][menuCursor] == 32)
				{
					// A new game clears that character's furthest and next level, upgrade count,
					// upgrade masks and found counts, then enters level 0.
					pushMenuState();

					writeByte(saveBlob, 8 + currentCharacter, 0);
					writeByte(saveBlob, 11 + currentCharacter, 0);
					writeByte(saveBlob, 14 + currentCharacter, 0);

					for(int i = 0; i < 7; i++)
					{
						writeByte(saveBlob, 17 + currentCharacter * 7 + i, 0);
						writeShort(saveBlob, 94 + (currentCharacter * 7 << 1) + (i << 1), (short)0);
					}

					saveGame(true);
					enterLevel(0);
				}
			}
		}
		else if(isKeyPressed(0x20000))
		{
			if(page == 2 || page == 6 || page == 5 || page == 4)
			{
				restoreScreen();

				// Leaving page 4 or 5 opens the continue menu (page 3) when a campaign is in
				// progress, else the main page.
				if(page == 5 || page == 4)
				{
					if(saveBlob[11 + saveBlob[5]] != 0 && saveBlob[11 + saveBlob[5]] < 7)
						menuPage = 3;
					else
					{
						menuPage = 0;

						if(page == 4)
							menuCursor = 0;
					}
				}
			}
			else if(page == 1)
				setScreen(8);
		}
		else if(isKeyPressed(0x50020))
		{
			// On the chapter page the cursor is the level index.
			if(page == 2)
			{
				playMusicTrack(19);

				int levelIndex = menuCursor;

				resetInput();

				pushMenuState();

				enterLevel(levelIndex);

				return;
			}

			boolean openConfirm;

			switch(menuItems[page][menuCursor])
			{
				case 0:
					openConfirm = true;
					break;

				case 1:
				{
					soundManager.stopAll();

					pushMenuState();

					menuCursor = 0;
					menuPage = 4;

					chapterSelect = false;
					return;
				}

				case 2:
				{
					soundManager.stopAll();

					pushMenuState();

					currentCharacter = saveBlob[5];

					enterLevel(saveBlob[11 + currentCharacter]);
					return;
				}

				case 3:
				{
					soundManager.stopAll();

					pushMenuState();

					menuCursor = 0;
					menuPage = 4;

					chapterSelect = true;
					return;
				}

				case 4:
				{
					soundManager.stopAll();

					pushMenuState();

					menuCursor = 0;
					menuPage = 5;
					return;
				}

				case 5:
				{
					pushMenuState();

					setScreen(4);

					menuCursor = 0;
					scorePage = 0;
					return;
				}

				case 6:
				{
					soundManager.stopAll();

					pushMenuState();

					menuCursor = 0;
					menuPage = 6;
					return;
				}

				case 7:
				{
					pushMenuState();
					setScreen(6);
					return;
				}

				case 8:
					openConfirm = true;
					break;

				case 13:
				{
					setScreen(8);
					return;
				}

				case 14:
					openConfirm = true;
					break;

				case 25:
				{
					musicOn = !musicOn;
					sfxOn = !sfxOn;

					stateTimer = 0;

					if(!musicOn)
					{
						soundManager.stopAll();
						currentMusic = -1;
						return;
					}

					playMusicTrack(19);
					return;
				}

				case 29:
					openConfirm = true;
					break;

				case 30:
				case 31:
				case 32:
				{
					// Characters 1 and 2 are ignored until bytes 6 and 7 unlock them.
					if((currentCharacter = menuCursor) == 1 && saveBlob[6] == 0)
						return;
					if(currentCharacter == 2 && saveBlob[7] == 0)
						return;

					if(chapterSelect)
					{
						if(!allChaptersOpen)
						{
							// Chapter select lists levels up to the furthest reached plus one, at
							// most 7; allChaptersOpen lists all 7.
							if((chapterCount = saveBlob[8 + currentCharacter] + 1) > 7)
								chapterCount = 7;
						}
						else
							chapterCount = 7;

						pushMenuState();

						menuCursor = 0;

						menuPage = 2;
						return;
					}

					// With no progress the game starts level 0 at once; otherwise the confirm box
					// asks first.
					if(saveBlob[8 + currentCharacter] <= 0)
					{
						pushMenuState();
						enterLevel(0);
						return;
					}

					openConfirm = true;
					break;
				}

				case 45:
				case 46:
				case 109:
				case 111:
				{
					helpTopic = menuCursor;

					pushMenuState();

					setScreen(5);

					menuCursor = 0;
					return;
				}

				case 97:
				{
					// Erase is offered only when byte 3 marks an existing save.
					if(saveBlob[3] == 1)
					{
						openConfirm = true;
						break;
					}

					return;
				}

				default:
					return;
			}

			confirmOpen = openConfirm;
		}
	}

	/**
	 * Drops the menu images, stops sound and opens the level intro for level.
	 */
	private static void enterLevel(int level)
	{
		backgroundImage = null;
		titleImage = null;

		currentLevelIdx = level;

		soundManager.stopAll();

		setScreen(9);
	}

	/**
	 * Builds the HUD bar and counter as type -100 actors drawing from sprite 3; called on each
	 * level start after initPlayerStats.
	 */
	private static void createHudObjects()
	{
		hudBar = null;

		(hudBar = new Sprite2()).type = -100;
		hudBar.sprite = sprites[3];
		hudBar.setState(13);
		hudBar.x = 0;
		hudBar.y = 0;

		hudCounter = null;

		(hudCounter = new Sprite2()).type = -100;
		hudCounter.sprite = sprites[3];
		hudCounter.setState(5);
		hudCounter.x = 136;
		hudCounter.y = 40;
	}

	/**
	 * Draws the HUD frame, the health bar as four coloured strips, and the found counter. hudFlash
	 * and hudDrain each draw a shifted bar while they count down before the normal bar returns.
	 */
	private static void drawHud()
	{
		graphics.setClip(0, 0, 320, 240);

		hudBar.drawSprite(0, 0);
		hudBar.animate();

		if(hudFlash > 0)
		{
			graphics.setColor(15289387);
			graphics.fillRect(54, 30, (hero.health + 12 - hudFlash) * healthBarWidth / maxHealth, 1);
			graphics.setColor(16751710);
			graphics.fillRect(54, 31, (hero.health + 12 - hudFlash) * healthBarWidth / maxHealth, 2);
			graphics.setColor(9188641);
			graphics.fillRect(54, 33, (hero.health + 12 - hudFlash) * healthBarWidth / maxHealth, 2);
			graphics.setColor(14896935);
			graphics.fillRect(54, 35, (hero.health + 12 - hudFlash) * healthBarWidth / maxHealth, 1);
			hudFlash--;
		}
		else if(hudDrain > 0)
		{
			graphics.setColor(15289387);
			graphics.fillRect(54, 30, (hero.health - hudDrain) * 169 / 93, 1);
			graphics.setColor(16751710);
			graphics.fillRect(54, 31, (hero.health - hudDrain) * 169 / 93, 2);
			graphics.setColor(9188641);
			graphics.fillRect(54, 33, (hero.health - hudDrain) * 169 / 93, 2);
			graphics.setColor(14896935);
			graphics.fillRect(54, 35, (hero.health - hudDrain) * 169 / 93, 1);
			hudDrain--;
		}
		else
		{
			// Width is health * healthBarWidth / maxHealth, at least 1 px while health is positive.
			// Example: 40 of 80 with healthBarWidth 109 gives 54 px.
			int w = hero.health <= 0 ? 0 : hero.health * healthBarWidth / maxHealth == 0 ? 1 : hero.health * healthBarWidth / maxHealth;
			graphics.setColor(15289387);
			graphics.fillRect(55, 30, w - 2, 1);
			graphics.setColor(16751710);
			graphics.fillRect(54, 31, w, 2);
			graphics.setColor(9188641);
			graphics.fillRect(54, 33, w, 2);
			graphics.setColor(14896935);
			graphics.fillRect(55, 35, w - 2, 1);
		}

		if(hudDirty)
			sprites[3].drawSequence(graphics, 2, 25, 238, 0, 0, 0);

		graphics.setClip(0, 0, 320, 240);

		BitmapFont.selectColors(3);
		// The counter shows statCounters[3].
		fontRenderer.drawText(graphics, "" + statCounters[3], 190, 28, 20);
		BitmapFont.selectColors(0);
	}

	// Draws tiles into the 360x264 wrap-around buffer
	private static void drawTileMap(int x0, int y0, int x1, int y1)
	{
		bufferGraphics.setClip(0, 0, 360, 264);

		for(int row = y0; row <= y1; row++)
		{
			// Tile row r goes to buffer row r % 11 and column c to c % 15, so any 15 x 11 window
			// of tiles lands without overlap.
			int bufferRow = row % 11;

			for(int col = x0; col <= x1; col++)
			{
				int bufferCol = col % 15;
				Graphics target = bufferGraphics;
				int index = col + row * tileCols;
				int drawY = bufferRow * 24;
				int drawX = bufferCol * 24;

				// Layer 1 first, then layer 0 over it; an index outside a layer stops the loop.
				for(int layer = 1; layer >= 0 && (index >= 0 && index < tileLayers[layer].length); layer--)
				{
					if((tileLayers[layer][index] & 0xff) != 255)
					{
						int flip = 0;
						int tile = tileLayers[layer][index] & 0xff;
						int tileFlag;

						// Two bits per tile, four tiles per byte from the high end: tile index 6
						// reads byte 1 shifted right by 2. The resulting bits become the flip
						// value passed to drawFrame.
						if((tileFlag = (tileFlags[layer][index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0)
						{
							if((tileFlag & 1) != 0)
								flip = 1;
							if((tileFlag & 2) != 0)
								flip |= 2;
						}

						tileSprites[layer].drawFrame(target, tile, drawX, drawY, flip);
					}
				}
			}
		}
	}

	/**
	 * Copies the w x h region at (x, y) of bufferImage to (destX, destY) by clipping to the
	 * destination and offsetting the whole image.
	 */
	private static void drawBufferedRegion(int x, int y, int w, int h, int destX, int destY)
	{
		setClipRect(destX, destY, w, h);
		graphics.drawImage(bufferImage, destX - x, destY - y, 0);
	}

	/**
	 * Reuses the most recently freed slot, else appends; at maxActors the actor is dropped.
	 * saveIndex -98 marks an actor with no save slot.
	 */
	public static void addActor(Sprite2 actor)
	{
		actor.saveIndex = -98;

		if(freeCount > 0)
		{
			actors[freeSlots[--freeCount]] = actor;
			return;
		}

		if(actorCount >= maxActors)
			return;

		actors[actorCount++] = actor;
	}

	/**
	 * Finds actor by identity, marks its save slot in actorState unless it has none, resets it and
	 * frees the slot; actorCount is unchanged.
	 */
	public static void removeActor(Sprite2 actor)
	{
		if(actor == null)
			return;

		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] == actor)
			{
				if(actor.saveIndex != -98)
					actorState[actor.saveIndex] = -99;

				actors[i].reset();
				actors[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	/**
	 * Checks the hero first, then live actors in slot order, returning the first id match or null.
	 */
	public static Sprite2 findActorById(int id)
	{
		if(hero != null && hero.id == id)
			return hero;

		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] != null && actors[i].id == id)
				return actors[i];
		}

		return null;
	}

	/**
	 * Record layout: state byte, animFrame byte, x and y as little-endian shorts, then value and
	 * flags as little-endian ints. x and y keep only 16 bits.
	 */
	public static void saveActorState(Sprite2 actor, int slot)
	{
		actorSaveData[slot * 14] = (byte)actor.state;
		actorSaveData[slot * 14 + 1] = (byte)actor.animFrame;
		writeShort(actorSaveData, slot * 14 + 2, (short)actor.x);
		writeShort(actorSaveData, slot * 14 + 4, (short)actor.y);
		writeInt(actorSaveData, slot * 14 + 6, actor.value);
		writeInt(actorSaveData, slot * 14 + 10, actor.flags);
	}

	/**
	 * Builds actors from stageData. fromSave restores upgrade state from the checkpoint when one
	 * exists and each actor's record from actorSaveData; otherwise records are written fresh and
	 * event state is cleared.
	 */
	private static void loadActors(boolean fromSave)
	{
		Sprite2.upgradeCounter = 0;

		byte[] source;
		int index;

		// A non-empty checkpoint supplies upgradeCount from byte 14 and upgradeMask from byte 15.
		if(fromSave && readShort(Sprite2.checkpointData, 0) != 0)
		{
			upgradeCount = Sprite2.checkpointData[14];
			source = Sprite2.checkpointData;
			index = 15;
		}
		else
		{
			upgradeCount = saveBlob[14 + currentCharacter];
			source = saveBlob;
			index = 17 + currentCharacter * 7 + currentLevelIdx;
		}

		upgradeMask = source[index];

		short[] params = new short[30];
		int pos = 0;

		Sprite2.resetStatics();
		Sprite2.spawnIndex = 0;

		if(!fromSave)
		{
			Sprite2.initEvents();

			for(int i = 0; i < maxActors; i++)
				actorState[i] = 0;

			lastCheckpointX = -1;
			lastCheckpointY = -1;
		}

		int saveSlot = 0;
		Sprite2.spawnCount = 0;

		while(pos < stageData.length)
		{
			byte count = stageData[pos++];

			// Each stage record is a count byte and that many shorts, low byte first; the high
			// byte keeps its sign, so 0x10, 0xFF reads as -240.
			for(int i = 0; i < count; i++)
				params[i] = (short)((stageData[pos++] & 0xff) + (stageData[pos++] << 8));

			// Records that Sprite2.recordEvent consumes create no actor.
			if(!Sprite2.recordEvent(params, fromSave))
			{
				Sprite2 actor;

				if((actor = new Sprite2(count, params)).type != 0 && actor.type != 53)
				{
					// Save slots are numbered in stage order among added actors, so saved records
					// line up only with identical stage data and recordEvent results.
					actor.saveIndex = saveSlot++;

					if(fromSave && actor.type != 49)
					{
						// A slot holding -99 is skipped, so that actor is not re-created.
						if(actorSaveData[(saveSlot - 1) * 14] == -99)
							continue;

						int slot = saveSlot - 1;

						actor.state = actorSaveData[slot * 14];
						actor.animFrame = actorSaveData[slot * 14 + 1];
						actor.x = readShort(actorSaveData, slot * 14 + 2);
						actor.y = readShort(actorSaveData, slot * 14 + 4);
						actor.value = readInt(actorSaveData, slot * 14 + 6);
						actor.flags = readInt(actorSaveData, slot * 14 + 10);
					}
					else
					{
						// Type 49 is rebuilt from the stage each time; a non-zero saved value only
						// marks it with value 1 and flag 0x10.
						if(actor.type == 49 && fromSave && readInt(actorSaveData, (saveSlot - 1) * 14 + 6) != 0)
						{
							actor.value = 1;
							actor.flags |= 0x10;
						}

						saveActorState(actor, saveSlot - 1);
					}
				}

				// Types 0 and 53 are never added to actors; the first of them becomes the hero.
				if(actor.type != 0 && actor.type != 53)
				{
					addActor(actor);
					actors[actorCount - 1].saveIndex = saveSlot - 1;
					continue;
				}

				if(hero == null)
					hero = actor;
			}
		}
	}

	/**
	 * Empties the actor table, hero and zone, and reverts the tile edits recorded by setTileUndo.
	 */
	private static void clearActors()
	{
		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] != null)
			{
				actors[i].reset();
				actors[i] = null;
			}
		}

		actorCount = 0;
		freeCount = 0;
		hero = null;
		cameraZone = null;
		hudText = null;

		restoreTiles();
	}

	// Loads the level a piece at a time, one step per frame
	private static boolean loadLevelStep(int step)
	{
		// Sprite2.levelReady is cleared on every call.
		Sprite2.levelReady = false;

		try
		{
			// Step 1 loads the shared and the per-level string tables.
			if(step == 1)
			{
				stringTable[1] = null;

				loadResource("/10");
				loadStrings(3);
				loadStrings(4 + currentLevelIdx);
				closeResource();
				return false;
			}

			// Step 2 creates the tile buffer once and forces a full redraw.
			if(step == 2)
			{
				if(bufferImage == null)
					bufferImage = Image.createImage(360, 264);

				if(bufferGraphics == null)
					bufferGraphics = bufferImage.getGraphics();

				fullRedraw = true;
				return false;
			}

			// Step 3 reads the collision map and both tile layers with their flips from the level
			// pack; mapWidth and mapHeight end as read for the last layer.
			if(step == 3)
			{
				loadResource(levelFilePrefixes[currentLevelIdx]);

				tileMap = loadMapLayer(1);
				tileLayers[0] = loadMapLayer(4);
				tileFlags[0] = readResource(6);
				tileLayers[1] = loadMapLayer(7);
				tileFlags[1] = readResource(9);

				worldWidth = mapWidth * 24;
				tileCols = mapWidth;
				tileRows = mapHeight;
				worldHeight = mapHeight * 24;

				closeResource();

				for(int i = 0; i < tileMap.length; i++)
				{
					if(tileMap[i] == -1)
						tileMap[i] = 0;
				}

				// The new tileMap invalidates any undo records.
				undoTop = -1;
				return false;
			}

			if(step < 8)
			{
				// Steps 4 to 7: load the two tile sprites, close the pack, then build their images
				// with the level palettes; step 7 does nothing.
				int subStep;

				if((subStep = step - 4) == 0)
				{
					loadResource("/11");
					tileSprites[0] = loadSprite(tileSpriteIds[currentLevelIdx * 3]);
					tileSprites[1] = loadSprite(tileSpriteIds[currentLevelIdx * 3 + 1]);
					return false;
				}

				if(subStep == 1)
				{
					fullRedraw = true;
					closeResource();
					return false;
				}

				if(subStep == 2)
				{
					byte layer0Palette = paletteIds[currentLevelIdx * 3];
					tileSprites[0].currentPalette = layer0Palette;
					tileSprites[0].buildImages(layer0Palette, 0, -1, -1);
					tileSprites[0].releasePixelData();

					byte layer1Palette = paletteIds[currentLevelIdx * 3 + 1];
					tileSprites[1].currentPalette = layer1Palette;
					tileSprites[1].buildImages(layer1Palette, 0, -1, -1);
					tileSprites[1].releasePixelData();
				}

				return false;
			}

			if(step == 8)
			{
				loadResource(levelFilePrefixes[currentLevelIdx]);

				byte[] stage = readResource(0);
				byte[] events = readResource(10);

				closeResource();

				stageData = stage;
				byte[] data = events;

				// Event data: an event count byte, then per event an id short, a track count byte
				// and two skipped bytes; per track a type byte, one byte, two more for types 2 and
				// 3, a key count short, then keys of a time short, a command count byte and
				// commands.
				if(events != null)
				{
					int pos = 0;
					pos++;

					short eventCount;

					eventTables = new byte[eventCount = (short)data[0]][][];
					eventIds = new short[eventCount];
					eventOffsets = new int[eventCount][];

					for(int event = 0; event < eventCount; event++)
					{
						eventIds[event] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						pos += 2;

						byte trackCount = data[pos++];
						pos += 2;

						eventTables[event] = new byte[trackCount][];
						eventOffsets[event] = new int[trackCount];

						for(int track = 0; track < trackCount; track++)
						{
							int trackStart = pos;
							byte trackType = data[pos++];
							pos++;

							switch(trackType)
							{
								case 2:
									pos += 2;
									break;

								case 3:
									pos += 2;
									break;

								default:
									break;
							}

							short keyCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
							pos += 2;

							int keysStart = pos;

							for(int key = 0; key < keyCount; key++)
							{
								pos += 2;

								byte commandCount = data[pos++];

								for(int cmd = 0; cmd < commandCount; cmd++)
								{
									byte command;
									int base;
									int size;

									// Commands of 100 or more take their size from eventSizes.
									// Among the lower ones, 34 to 36 take an id plus 1 to 3 shorts
									// (4, 6 or 8 bytes), 37 to 39 take 1 to 3 shorts, and unlisted
									// codes take none.
									if((command = data[pos++]) >= 100)
									{
										base = pos;
										size = getCommandSize(command);
									}
									else
									{
										switch(command)
										{
											case 11:
											case 12:
											case 21:
											case 31:
											case 41:
												pos += 2;
												pos += 2;
												continue;

											case 22:
												pos += 2;
												continue;

											case 23:
											case 24:
											case 43:
											case 44:
												pos += 4;
												continue;

											case 25:
												pos += 2;
												continue;

											case 32:
											case 42:
												pos++;
												continue;

											case 34:
											case 35:
											case 36:
												base = pos;
												size = ((command - 34) % 3 + 1 << 1) + 2;
												break;

											case 37:
											case 38:
											case 39:
												base = pos;
												size = (command - 34) % 3 + 1 << 1;
												break;

											default:
												continue;
										}
									}

									pos = base + size;
								}
							}

							// Each track is copied with two spare bytes at its end.
							int trackLength = pos - trackStart;

							eventTables[event][track] = new byte[trackLength + 2];
							eventOffsets[event][track] = keysStart - trackStart;

							System.arraycopy(data, trackStart, eventTables[event][track], 0, trackLength);

							// The start of the key list is kept in the last two bytes
							eventTables[event][track][trackLength] = (byte)eventOffsets[event][track];
							eventTables[event][track][trackLength + 1] = (byte)(eventOffsets[event][track] >> 8);
						}
					}

					eventTimers = new short[eventCount];
					resetEvents();
				}

				return false;
			}

			if(step == 9)
			{
				// Step 9 opens the sprite pack and marks the sprites the stage's records need.
				loadResource("/2");

				for(int i = 0; i < 52; i++)
					spritesNeeded[i] = 0;

				short[] params = new short[30];
				int pos = 0;

				while(pos < stageData.length)
				{
					byte count = stageData[pos++];

					for(int i = 0; i < count; i++)
						params[i] = (short)((stageData[pos++] & 0xff) + (stageData[pos++] << 8));

					if(params[0] < Sprite2.typeToSprite.length && Sprite2.typeToSprite[params[0]] != -1)
						spritesNeeded[Sprite2.typeToSprite[params[0]]] = 1;
				}

				return false;
			}

			if(step < 62)
			{
				int spriteId;

				// Step 10 loads sprite 0 and step 61 loads sprite 51. Sprite 46 loads only without
				// bloodHidden; sprite 1 loads once, while heroSpriteBuilt is 0.
				if((spriteId = step - 10) != -1 && spritesNeeded[spriteId] == 1)
				{
					if(spriteId == 46)
					{
						if(!Sprite2.bloodHidden)
							sprites[spriteId] = loadSprite(spriteId);

						return false;
					}

					if(spriteId != 1 || heroSpriteBuilt == 0)
						sprites[spriteId] = loadSprite(spriteId);

					// Sprites other than 1, 3, 17 and 46 get cache 0 allocated.
					if(spriteId != 1 && spriteId != 3 && spriteId != -1 && spriteId != 17 && spriteId != 46)
					{
						sprites[spriteId].allocateCache(0);
						return false;
					}
				}

				return false;
			}

			// Steps 62 to 67 do no work.
			if(step == 62 || step == 63 || step == 64 || step == 65 || step == 66 || step == 67)
				return false;

			if(step == 68)
			{
				sprites[13] = loadSprite(13);
				return false;
			}

			if(step == 69)
			{
				closeResource();
				// Step 69 closes the sprite pack and calls Sprite.initCache(0, 60).
				Sprite.initCache(0, 60);
				return false;
			}

			if(step == 70 || step == 71)
				return false;

			if(step == 72)
			{
				// Step 72 builds sprite 1 once, and sprite 41 fully on levels 0, 1 and 4, with
				// arguments 0, 0, 30, -1 on levels 3 and 6, and not at all on 2 and 5.
				if(sprites[1] != null && heroSpriteBuilt == 0)
				{
					heroSpriteBuilt = 1;
					sprites[1].buildImages(0, 0, -1, -1);
					sprites[1].releasePixelData();
				}

				if(sprites[41] != null)
				{
					if(currentLevelIdx != 0 && currentLevelIdx != 1 && currentLevelIdx != 4)
					{
						if(currentLevelIdx != 2 && currentLevelIdx != 5)
							sprites[41].buildImages(0, 0, 30, -1);

						return false;
					}

					sprites[41].buildImages(0, 0, -1, -1);
					sprites[41].releasePixelData();
				}

				return false;
			}

			if(step == 73)
				return false;

			if(step == 74)
			{
				sprites[13].buildImages(0, 0, -1, -1);
				sprites[13].releasePixelData();
				return false;
			}

			if(step == 75)
			{
				// Step 75 builds sprite 17 except on levels 1 and 4, and with it sprite 46 when
				// blood is shown, adding its entry 1 on level 2.
				if(sprites[17] != null && currentLevelIdx != 1 && currentLevelIdx != 4)
				{
					sprites[17].buildImages(0, 0, -1, -1);
					sprites[17].releasePixelData();

					if(!Sprite2.bloodHidden)
					{
						sprites[46].buildImages(0, 0, -1, -1);

						if(currentLevelIdx == 2)
							sprites[46].buildImages(1, 0, -1, -1);

						sprites[46].releasePixelData();
						return false;
					}
				}

				return false;
			}

			if(step == 76)
			{
				if(sprites[36] != null)
				{
					sprites[36].buildImages(0, 0, -1, -1);
					sprites[36].buildImages(1, 0, -1, -1);
					sprites[36].releasePixelData();
				}

				return false;
			}

			if(step == 77 || step == 78)
				return false;

			// Step 80 creates the actors and closes the pack; step 79 does nothing, and from step
			// 81 on the level is ready.
			if(step == 80)
			{
				loadActors(false);
				closeResource();
				return false;
			}

			if(step < 81)
				return false;

			return true;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return false;
		}
	}

	/**
	 * Frees what a level loaded: actors, stage and event data, tile layers, level sprites except 1
	 * and 3, per-level strings, camera zone and locks, and cache 0.
	 */
	private static void unloadLevel()
	{
		clearActors();

		stageData = null;
		spareActor = null;

		Sprite2.resetStatics();

		eventTables = null;
		eventIds = null;
		eventTimers = null;
		eventOffsets = null;

		tileLayers[0] = null;
		tileLayers[1] = null;
		tileFlags[0] = null;
		tileFlags[1] = null;
		tileMap = null;

		Sprite2.current = null;
		cameraZone = null;

		pendingScrollY = 0;
		pendingScrollX = 0;
		lockMinX = 0;
		lockMaxX = 0;
		lockMinY = 0;
		lockMaxY = 0;

		Sprite2.alarmFlag = false;
		Sprite2.hitCount = 0;
		Sprite2.hitTimer = 0;

		tileSprites[0] = null;
		tileSprites[1] = null;

		if(Sprite.cacheImages[1] != null)
		{
			for(int i = 0; i < Sprite.cacheImages[1].length; i++)
				Sprite.cacheImages[1][i] = null;
		}

		if(hudBar != null)
		{
			hudBar.sprite = null;
			hudBar = null;
		}

		for(int i = 0; i < 52; i++)
		{
			if(sprites[i] != null && i != 3 && i != 1)
				sprites[i] = null;
		}

		cameraVelX = 0;
		cameraVelY = 0;

		for(int i = 0; i < maxActors; i++)
		{
			if(drawOrder[i] != null)
			{
				drawOrder[i].sprite = null;
				drawOrder[i] = null;
			}
		}

		for(int i = 4; i < 11; i++)
			stringTable[i] = null;

		if(cameraTarget != null)
			cameraTarget.sprite = null;

		cameraTarget = null;
		mainPlayer = null;
		cameraLockFrames = 0;
		partner = null;

		Sprite.releaseCache(0);
	}

	/**
	 * Starts play in the loaded level; fromSave restores the checkpoint from
	 * Sprite2.checkpointData when its first short is non-zero.
	 */
	private static void startGame(boolean fromSave)
	{
		Sprite2.levelReady = false;
		heroAtEdge = false;
		Sprite2.levelFlag = false;

		soundManager.stopAll();

		clearActors();
		loadActors(fromSave);

		if(fromSave)
		{
			if(readShort(Sprite2.checkpointData, 0) != 0)
			{
				// Checkpoint shorts: 2 x, 4 y, 6 facing (1 is left), 8 statCounters[0], 10
				// statCounters[3], 12 time in seconds.
				hero.x = readShort(Sprite2.checkpointData, 2);
				hero.y = readShort(Sprite2.checkpointData, 4);

				if(levelKinds[currentLevelIdx] == 4)
				{
					cameraX = Sprite2.savedX;
					cameraY = Sprite2.savedY;
				}

				hero.reset();
				hero.setState(0);
				hero.facingLeft = readShort(Sprite2.checkpointData, 6) == 1;

				statCounters[0] = readShort(Sprite2.checkpointData, 8);
				statCounters[3] = readShort(Sprite2.checkpointData, 10);
				statCounters[2] = readShort(Sprite2.checkpointData, 12) * 1000;
			}
			else
				resetStats();

			// Each resume from the save counts in statCounters[1].
			incrementStat(1);
		}
		else
		{
			resetStats();
			writeShort(Sprite2.checkpointData, 0, (short)0);
		}

		initPlayerStats();

		// A resume skips the level-start HUD timer, so keys work at once and runGameplay does not
		// start track 1 through it.
		if(fromSave)
			hudTimer = -1;

		Sprite2.alarmFlag = false;
		Sprite2.hitCount = 0;
		Sprite2.hitTimer = 0;

		lockMinX = 0;
		lockMaxX = 0;
		lockMinY = 0;
		lockMaxY = 0;

		resetEvents();
		resetCamera();
		createHudObjects();

		hurtBorder = 0;
		shakeAmount = 0;

		Sprite2.current = null;
		cameraZone = null;

		pendingScrollY = 0;
		pendingScrollX = 0;
		cameraLockFrames = 0;
		partner = null;

		setScreen(8);

		// Sprite2.resumed records whether this start came from the save.
		Sprite2.resumed = fromSave;
	}

	private static void initPlayerStats()
	{
		// maxHealth gains 12 for every 3 of upgradeCount; 7 gives 104, a healthBarWidth of 133 and a
		// upgradeProgress of 1. It stays within byte range while upgradeCount is below 12.
		healthBarWidth = (maxHealth = (byte)(80 + 12 * (upgradeCount / 3))) + 29;
		upgradeProgress = upgradeCount % 3;

		hero.health = maxHealth;

		hudFlash = 0;
		hudDrain = 0;
		hudTimer = 0;

		Sprite2.levelFlag = false;
		heroAtEdge = false;
		Sprite2.powerFlag = false;

		needsRedraw = true;
	}

	/**
	 * Reads layer id's bytes, then the two little-endian shorts at the start of entry id + 1 as
	 * map width and height.
	 */
	private static byte[] loadMapLayer(int id) throws IOException
	{
		byte[] data = readResource(id);

		seekResource(id + 1);

		mapWidth = readShortLE();
		mapHeight = readShortLE();

		return data;
	}

	/**
	 * Returns 20 outside the map, for every row above the top and every row below the bottom as
	 * well as outside columns.
	 */
	public static int getTile(int x, int y)
	{
		if(x >= 0 && x < mapWidth && y < mapHeight)
		{
			if(y < 0)
				return 20;

			return tileMap[x + y * mapWidth];
		}

		return 20;
	}

	/**
	 * Reads 256 little-endian ints from entry 0 of pack /12.
	 */
	private static void loadColorTable() throws IOException
	{
		loadResource("/12");
		seekResource(0);

		colorTable = new int[256];

		for(int i = 0; i < 256; i++)
			colorTable[i] = readIntLE();

		closeResource();
	}

	/**
	 * Returns a value from min up to max - 1, or max when both are equal: min 2 and max 5 give 2,
	 * 3 or 4.
	 */
	public static int randomRange(int min, int max)
	{
		if(max != min)
		{
			int value;

			if((value = random.nextInt()) < 0)
				value = -value;

			return min + value % (max - min);
		}

		return max;
	}

	/**
	 * Octagonal distance estimate: dx + dy minus the smaller leg times 1/2 + 1/4 - 1/8. For 30 and
	 * 40: 70 - 15 - 7 + 3 = 51, against a true 50.
	 */
	public static int approxDistance(int dx, int dy)
	{
		if(dx == 0 && dy == 0)
			return 0;

		if(dx < 0)
			dx = -dx;

		if(dy < 0)
			dy = -dy;

		int min = dx > dy ? dy : dx;

		return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	}

	/**
	 * Parses entry id of the open pack; on failure draws a small notice and returns the unloaded
	 * sprite.
	 */
	private static Sprite loadSprite(int id)
	{
		Sprite sprite = new Sprite();

		try
		{
			sprite.load(readResource(id), 0);
		}
		catch(Exception exception)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 220, 80, 18);
			graphics.setColor(0xffffff);
			graphics.drawString("Loi load Sprite", 4, 48, 24);
		}

		return sprite;
	}

	public static Sprite getSprite(int id)
	{
		return sprites[id];
	}

	/**
	 * Table format: a 4-byte little-endian count, count 2-byte lengths, then the entries. Each
	 * entry is given a big-endian length prefix and decoded with readUTF; an error leaves the
	 * table partly filled.
	 */
	private static void loadStrings(int table) throws IOException
	{
		byte[] data = readResource(table);

		if(data != null)
		{
			try
			{
				InputStream stream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(stream);
				DataInputStream entryInput = null;

				int count;

				short[] lengths = new short[count = input.read() & 0xff | (input.read() & 0xff) << 8
						| ((input.read() & 0xff) << 16 | (input.read() & 0xff) << 24)];

				for(int i = 0; i < count; i++)
					lengths[i] = (short)(input.read() & 0xff | (input.read() & 0xff) << 8);

				stringTable[table] = new String[count];

				for(int i = 0; i < count; i++)
				{
					short length;
					byte[] raw = new byte[length = lengths[i]];
					byte[] utf = new byte[length + 2];

					input.read(raw, 0, length);

					// Prefix the length so readUTF can decode the entry
					utf[0] = (byte)(raw.length >> 8);
					utf[1] = (byte)raw.length;

					System.arraycopy(raw, 0, utf, 2, raw.length);

					stream = new ByteArrayInputStream(utf);
					entryInput = new DataInputStream(stream);

					stringTable[table][i] = entryInput.readUTF();
				}

				input.close();
				stream.close();

				if(entryInput != null)
					entryInput.close();
			}
			catch(Exception exception) { }
		}
	}

	private static String getString(int table, int index)
	{
		return stringTable[table][index];
	}

	/**
	 * The writers and readers below are little-endian, and the writers return the offset after the
	 * value.
	 */
	static int writeByte(byte[] data, int offset, int value)
	{
		data[offset++] = (byte)value;
		return offset;
	}

	static int writeShort(byte[] data, int offset, short value)
	{
		data[offset++] = (byte)value;
		data[offset++] = (byte)(value >>> 8);
		return offset;
	}

	private static int writeInt(byte[] data, int offset, int value)
	{
		data[offset++] = (byte)value;
		data[offset++] = (byte)(value >>> 8);
		data[offset++] = (byte)(value >>> 16);
		data[offset++] = (byte)(value >>> 24);
		return offset;
	}

	static byte readByte(byte[] data, int offset)
	{
		return data[offset];
	}

	private static short readShort(byte[] data, int offset)
	{
		return (short)(data[offset++] & 0xff | (data[offset] & 0xff) << 8);
	}

	private static int readInt(byte[] data, int offset)
	{
		return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
	}

	/**
	 * Opens a pack by name; the same name again returns at once, even after closeResource, leaving
	 * seekResource to reopen it. Header: entry count, segment count, segment starts, then segment
	 * 0's offset table.
	 */
	private static void loadResource(String name) throws IOException
	{
		if(resourceName != null && name.compareTo(resourceName) == 0)
			return;

		if(resourceStream != null)
			closeResource();

		resourceName = name;
		resourceStream = name.getClass().getResourceAsStream(resourceName);

		resourceCount = (short)readShortLE();
		segmentStarts = new short[resourceSegments = (short)readShortLE()];

		for(int i = 0; i < resourceSegments; i++)
			segmentStarts[i] = (short)readShortLE();

		segmentIndex = 0;

		loadSegmentTable();
	}

	/**
	 * Reads count + 1 offsets for the current segment, count being its entries: the next segment's
	 * start, or resourceCount for the last segment, minus this one's start.
	 */
	private static void loadSegmentTable() throws IOException
	{
		int count;

		entryOffsets = new int[(count = (segmentIndex == resourceSegments - 1 ? resourceCount : segmentStarts[segmentIndex + 1]) - segmentStarts[segmentIndex]) + 1];

		for(int i = 0; i < count + 1; i++)
			entryOffsets[i] = readIntLE();
	}

	/**
	 * resourceName is kept so seekResource can reopen the same pack.
	 */
	private static void closeResource() throws IOException
	{
		if(resourceStream != null)
		{
			resourceStream.close();
			resourceStream = null;
		}

		resourceOffset = 0;
	}

	// Positions the stream at an entry and returns its size
	private static int seekResource(int id) throws IOException
	{
		int segment;
		// The segment is the last one whose first id is at or below id.
		for(segment = resourceSegments - 1; segment >= 0 && segmentStarts[segment] > id; segment--) { }

		if(segmentIndex != segment)
		{
			segmentIndex = segment;

			closeResource();

			// Reopening segment 0 skips its header so the offset table can be read again.
			if(segmentIndex == 0)
			{
				resourceStream = resourceName.getClass().getResourceAsStream(resourceName);

				readShortLE();
				readShortLE();

				for(int i = 0; i < resourceSegments; i++)
					readShortLE();
			}
			else
				resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + segmentIndex);

			loadSegmentTable();
		}
		else if(resourceStream == null)
		{
			Class owner;
			String path;

			if(segmentIndex == 0)
			{
				owner = resourceName.getClass();
				path = resourceName;
			}
			else
			{
				owner = resourceName.getClass();
				path = resourceName + "." + segmentIndex;
			}

			resourceStream = owner.getResourceAsStream(path);
		}

		int entry = id - segmentStarts[segmentIndex];
		int offset = entryOffsets[entry];
		int size = entryOffsets[entry + 1] - entryOffsets[entry] - 1;
		int skip = offset;

		// Streams only go forward: a later offset is reached by skipping, an earlier one by
		// reopening the resource and skipping from 0.
		if(resourceOffset != skip)
		{
			if(resourceOffset > skip)
			{
				closeResource();

				if(segmentIndex == 0)
					resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
				else
					resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + segmentIndex);
			}
			else
				skip -= resourceOffset;

			skipBytes(skip);
		}

		// Each entry starts with one byte that is read and dropped; the returned size excludes it.
		readByteRaw();

		return size;
	}

	/**
	 * Returns the entry's bytes, or null when its size is negative.
	 */
	private static byte[] readResource(int id) throws IOException
	{
		int size;

		if((size = seekResource(id)) < 0)
			return null;

		byte[] data;
		readFully(data = new byte[size], 0, data.length);

		return data;
	}

	/**
	 * Skips by reading into a shared 256-byte scratch buffer.
	 */
	private static void skipBytes(int count) throws IOException
	{
		if(count == 0)
			return;

		if(skipBuffer == null)
			skipBuffer = new byte[256];

		for(; count > 256; count -= 256)
			readFully(skipBuffer, 0, 256);

		if(count > 0)
			readFully(skipBuffer, 0, count);
	}

	/**
	 * Counts only bytes actually read, so end of stream leaves resourceOffset unchanged.
	 */
	private static int readByteRaw() throws IOException
	{
		int value;

		if((value = resourceStream.read()) >= 0)
			resourceOffset++;

		return value;
	}

	private static int readShortLE() throws IOException
	{
		return readByteRaw() & 0xff | (readByteRaw() & 0xff) << 8;
	}

	private static int readIntLE() throws IOException
	{
		return readByteRaw() & 0xff | (readByteRaw() & 0xff) << 8 | ((readByteRaw() & 0xff) << 16 | (readByteRaw() & 0xff) << 24);
	}

	/**
	 * Loops until length bytes have arrived.
	 */
	private static int readFully(byte[] buffer, int offset, int length) throws IOException
	{
		int pos = 0;
		int remaining = length;

		while(remaining > 0)
		{
			int read = resourceStream.read(buffer, pos, remaining);
			remaining -= read;
			pos += read;
		}

		resourceOffset += length;

		return length;
	}

	private static String getMenuString(int menu, int option)
	{
		int id = menuItems[menu][option];
		return stringTable[0][id];
	}

	/**
	 * Draws a menu page's title, rows, highlight, notices and soft keys. Row positions differ by
	 * page: pages 0 and 3 sit 20 px higher, 5 and 6 30 px lower.
	 */
	private static void drawMenuPage(int page, int x, int y)
	{
		if(menuTitleIds[page] != -1)
		{
			BitmapFont.selectColors(2);

			fontRenderer.drawText(graphics, stringTable[0][menuTitleIds[page]], 160, 8, 17);
		}

		BitmapFont.selectColors(0);

		// The chapter page lists chapterCount levels numbered from 1.
		if(page == 2)
		{
			for(int i = 0; i < chapterCount; i++)
			{
				if(menuCursor == i)
					drawSelectionBar(y, i);

				String levelString = getMenuString(page, 0) + " " + (i + 1);

				fontRenderer.drawText(graphics, levelString, 160, i * 21 + y, 3);
			}
		}
		else
		{
			int n = 0;
			int barRow = -1;

			for(int i = 0; i < menuItems[page].length; i++)
			{
				barRow++;

				if(menuCursor == i)
					drawSelectionBar(page != 5 && page != 6 ? page == 4 ? y : page != 3 && page != 0 ? y : y - 20 : y + 30, barRow);

				String optionString = getMenuString(page, i);

				BitmapFont.selectColors(0);

				if(menuCursor == i)
					BitmapFont.selectColors(2);
				else if(page == 4)
				{
					// On the character page a locked character is drawn in colour set 1.
					if(i > 0 && saveBlob[i + 6 - 1] == 0)
						BitmapFont.selectColors(1);
				}
				else
					BitmapFont.selectColors(menuItems[page][i] == 97 && saveBlob[3] == 0 ? 1 : 0);

				if(page == 5 && menuItems[page][i] == 25)
				{
					fontRenderer.drawText(graphics, optionString + ": " + (musicOn ? stringTable[0][23] : stringTable[0][24]), 160, n * 21 + y + 30, 3);
				}
				else if(page == 1 && menuItems[page][i] == 25)
				{
					fontRenderer.drawText(graphics, optionString + ": " + (musicOn ? stringTable[0][23] : stringTable[0][24]), 160, n * 21 + y, 3);
				}
				else if(page != 5 && page != 6)
				{
					if(page != 3 && page != 0)
						fontRenderer.drawText(graphics, optionString, 160, n * 21 + y, 3);
					else
					{
						BitmapFont.selectColors(menuItems[page][i] == 29 ? 2 : 0);
						fontRenderer.drawText(graphics, optionString, 160, n * 21 + y - 20, 3);
					}
				}
				else
					fontRenderer.drawText(graphics, optionString, 160, n * 21 + y + 30, 3);

				n++;
			}
		}

		// A locked character's hint is string 33 + cursor - 1.
		if(page == 4 && menuCursor > 0 && saveBlob[6 + menuCursor - 1] == 0)
		{
			BitmapFont.selectColors(0);
			fontRenderer.drawAnchoredAlt(graphics, stringTable[0][33 + menuCursor - 1], 160, 180, 3);
		}

		if(!confirmOpen && !infoOpen)
		{
			if(page == 4)
			{
				BitmapFont.selectColors(0);

				if(menuCursor != 0)
				{
					String rightLabel = stringTable[0][19];
					String leftLabel = saveBlob[6 + menuCursor - 1] == 0 ? "" : stringTable[0][103];

					drawSoftKeyLabels(rightLabel, leftLabel);
					return;
				}

				drawSoftKeyLabels(stringTable[0][19], stringTable[0][103]);
			}
			else if(page == 2)
				drawSoftKeyLabels(stringTable[0][19], stringTable[0][103]);
			else if(page == 5)
			{
				if(menuCursor > 0)
				{
					BitmapFont.selectColors(0);

					String rightLabel = stringTable[0][19];
					String leftLabel = (menuItems[page][menuCursor] == 97 && saveBlob[3] == 0) ? "" : stringTable[0][103];

					drawSoftKeyLabels(rightLabel, leftLabel);
					return;
				}

				BitmapFont.selectColors(0);

				drawSoftKeyLabels(stringTable[0][19], stringTable[0][20]);
			}
			else
			{
				BitmapFont.selectColors(0);

				String rightLabel = page != 1 && page != 6 && page != 5 ? "" : stringTable[0][19];
				String leftLabel = stringTable[0][103];

				drawSoftKeyLabels(rightLabel, leftLabel);
			}
		}
	}

	/**
	 * Moves the cursor one row. Up adds rowCount - 1 so it wraps: cursor 0 of 7 becomes 6. Pages 2
	 * and 4 do not wrap in either direction.
	 */
	private static void moveMenuCursor(int rowCount)
	{
		if(rowCount <= 0)
			return;

		int step;

		if(isKeyPressed(0x4004))
		{
			if((menuPage == 2 || menuPage == 4) && menuCursor <= 0)
				return;

			redrawMenu = true;

			step = rowCount - 1;
		}
		else
		{
			if(!isKeyPressed(0x8100))
				return;

			if(menuPage == 2 && menuCursor >= chapterCount - 1 || menuPage == 4 && menuCursor >= menuItems[4].length - 1)
				return;

			redrawMenu = true;

			step = 1;
		}

		menuCursor = (menuCursor + step) % rowCount;
	}

	/**
	 * Draws an 18 px highlight bar with lines above and below, its top at y + row * 21 - 8.
	 */
	private static void drawSelectionBar(int y, int row)
	{
		int top = y + row * 21 - 8;

		graphics.setColor(9641502);
		graphics.fillRect(0, top, 320, 18);

		graphics.setColor(11774007);
		graphics.drawLine(0, top - 1, 320, top - 1);
		graphics.drawLine(0, top + 18, 320, top + 18);
	}

	/**
	 * Sets every event idle, drops any chain, and rewinds each track to the key-list start stored
	 * in its last two bytes.
	 */
	public static void resetEvents()
	{
		resetPending = false;
		nextEvent = -1;

		if(eventTimers != null)
		{
			for(int i = 0; i < eventTimers.length; i++)
				eventTimers[i] = -1;
		}

		if(eventIds != null)
		{
			for(int event = 0; event < eventIds.length; event++)
			{
				byte[][] tracks = eventTables[event];

				for(int track = 0; track < tracks.length; track++)
				{
					byte[] data = tracks[track];
					eventOffsets[event][track] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
				}
			}
		}
	}

	/**
	 * A timer of 0 makes the event active. Starting a different event while a chain is queued sets
	 * nextEvent to -2, which blocks command 101.
	 */
	public static void startEvent(int index)
	{
		// In cutscene mode the camera stops following, input is dropped, and the hero's speed and
		// acceleration are zeroed.
		if(inCutscene)
		{
			cameraSnap = true;

			resetInput();

			hero.accelX = 0;
			hero.speedX = 0;
			hero.accelY = 0;
			hero.speedY = 0;
		}

		eventTimers[index] = 0;

		if(nextEvent >= 0 && index != nextEvent)
			nextEvent = -2;

		Sprite2.alertLevel = 0;
	}

	/**
	 * Linear search of eventIds; -1 when absent.
	 */
	public static int findEventIndex(int id)
	{
		for(int i = 0; i < eventIds.length; i++)
		{
			if(eventIds[i] == id)
				return i;
		}

		return -1;
	}

	/**
	 * Also clears inCutscene whenever no event is running.
	 */
	private static boolean hasActiveEvents()
	{
		if(eventTimers != null)
		{
			for(int i = 0; i < eventTimers.length; i++)
			{
				if(eventTimers[i] >= 0)
					return true;
			}
		}

		inCutscene = false;

		return false;
	}

	/**
	 * Advances every running event by one frame. Each track sits at one key: motion commands ease
	 * toward the key's target until its time, state and flag commands apply once it is reached,
	 * and the track moves on at or after that time. An event ends when all its tracks pass their
	 * last key.
	 */
	private static void updateEvents()
	{
		cameraVelX = 0;
		cameraVelY = 0;

		Sprite2 skipActor = null;

		// The 0x20000 key requests a skip.
		if(isKeyPressed(0x20000))
			skipRequested = true;

		for(int event = 0; event < eventIds.length; event++)
		{
			if(eventTimers[event] >= 0)
			{
				boolean finished = true;
				byte[][] tracks = eventTables[event];
				short time = eventTimers[event]++;

				for(int track = 0; track < tracks.length; track++)
				{
					Sprite2 actor = null;
					byte[] data = tracks[track];

					if(eventOffsets[event][track] < data.length - 2)
					{
						byte trackType;

						switch(trackType = data[0])
						{
							// Track type 2 drives an existing actor found by id, type 3 a
							// temporary spawned one, and type 1 the camera.
							case 2:
								actor = findActorById((data[2] & 0xff) + ((data[3] & 0xff) << 8));
								break;

							case 3:
							{
								// Temporary actors are spawned once and kept in extraActors
								short spawnType;
								int spawnId = ((spawnType = (short)((data[2] & 0xff) + ((data[3] & 0xff) << 8))) << 16) + (event << 8) + track;

								Sprite2 found = null;

								for(int i = 0; i < extraCount; i++)
								{
									if(extraActors[i] != null && extraActors[i].id == spawnId)
									{
										found = extraActors[i];
										break;
									}
								}

								actor = found;

								if(found == null)
								{
									hero.spawn(0, spawnType, 0, 200);

									actor = Sprite2.lastSpawned;
									Sprite2.lastSpawned = null;

									actor.id = spawnId;
									actor.facingLeft = false;

									if(extraCount < maxExtra)
										extraActors[extraCount++] = actor;
								}

								break;
							}

							default:
								break;
						}

						// Event-driven actors are marked to skip their own next update.
						if(actor != null)
							actor.skipNextUpdate = true;

						int pos = eventOffsets[event][track];
						int targetX = 0;
						int targetY = 0;
						short moveEnd = -1;
						short keyTime = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						pos += 2;

						byte commandCount = data[pos++];

						for(int cmd = 0; cmd < commandCount; cmd++)
						{
							byte command;

							if((command = data[pos++]) >= 100)
								pos += runEventCommand(command, data, pos, time, keyTime);
							else
							{
								switch(command)
								{
									case 11:
									case 12:
									case 21:
									case 31:
									case 41:
									{
										short valueX = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
										pos += 2;
										short valueY = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
										pos += 2;

										// Only keys still ahead set a target. Command 12 centres
										// the view on the point, 11 and 12 clamp it to the world,
										// and 21 with x -1 keeps the actor's x.
										if(time <= keyTime)
										{
											if(command == 21 && valueX == -1)
												valueX = (short)actor.x;

											targetX = valueX;
											targetY = valueY;

											if(command == 12)
											{
												targetX -= 160;
												targetY -= 120;
											}

											if(command == 11 || command == 12)
											{
												if(targetX < 0)
													targetX = 0;
												else if(targetX > worldWidth - 320)
													targetX = worldWidth - 320;

												if(targetY < 0)
													targetY = 0;
												else if(targetY > worldHeight - 240)
													targetY = worldHeight - 240;
											}

											moveEnd = keyTime;
										}

										// A temporary actor is placed at its first key's point on
										// frame 0.
										if(trackType == 3 && time == 0 && keyTime == 0)
										{
											actor.x = valueX;
											actor.y = valueY;
										}

										continue;
									}

									case 22:
									case 32:
									case 42:
									{
										if(keyTime <= time)
										{
											int state = data[pos];

											if(command == 22)
												state = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));

											// The state byte is read as 0 to 255.
											if(state < 0)
												state += 256;

											actor.setState(state);
										}

										if(command == 22)
										{
											pos += 2;
											continue;
										}

										pos++;
										continue;
									}

									case 23:
									case 43:
									{
										if(keyTime <= time)
										{
											int mask = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
													+ ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);

											// Only the mask's high 16 bits are used; bit 0 of
											// flags then sets facing.
											actor.flags |= mask >> 16;
											actor.facingLeft = (actor.flags & 1) != 0;
										}

										pos += 4;
										continue;
									}

									case 24:
									case 44:
									{
										if(keyTime <= time)
										{
											int mask = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
													+ ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);

											actor.flags &= ~(mask >> 16);
											actor.facingLeft = (actor.flags & 1) != 0;
										}

										pos += 4;
										continue;
									}

									case 25:
										pos += 2;
										continue;

									case 34:
									case 35:
									case 36:
									{
										int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
										pos += 2;

										skipActor = findActorById(actorId);
										break;
									}

									case 37:
									case 38:
									case 39:
										break;

									default:
										continue;
								}

								// Commands 34 to 39 read 1 to 3 shorts. For 34 to 36 a found actor
								// suppresses the stats trigger; command 38 with first argument 3
								// at its key time opens the stats screen.
								int argCount = (command - 34) % 3 + 1;
								int firstArg = -1;

								if(argCount > 0)
								{
									firstArg = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
								}

								if(argCount >= 2)
									pos += 2;

								if(argCount >= 3)
									pos += 2;

								if(skipActor != null)
									skipActor = null;
								else if(keyTime == time && argCount == 2 && firstArg == 3)
									setScreen(15);
							}
						}

						// The track advances once its key time is reached.
						if(keyTime == time || keyTime < time)
							eventOffsets[event][track] = pos;

						if(eventOffsets[event][track] < data.length - 2)
							finished = false;
						else if(trackType == 3)
							removeActor(actor);

						// Movement covers the remaining distance over the frames left including
						// this one: from 0 to 100 with 5 frames to go moves 20.
						if(moveEnd >= 0)
						{
							if(trackType == 1)
							{
								cameraVelX = (targetX - cameraX) / (moveEnd - time + 1);
								cameraX += cameraVelX;
								cameraVelY = (targetY - cameraY) / (moveEnd - time + 1);
								cameraY += cameraVelY;
							}
							else
							{
								actor.x += (targetX - actor.x) / (moveEnd - time + 1);
								actor.y += (targetY - actor.y) / (moveEnd - time + 1);
								actor.isOnScreen();
							}
						}
					}
				}

				// A finished event is marked -2, the camera is released when nothing else runs,
				// temporary actors are dropped, and a chained event starts unless a skip is in
				// progress, with this event's tracks rewound.
				if(finished)
				{
					eventTimers[event] = -2;

					boolean noneActive = true;

					for(int i = 0; i < eventTimers.length; i++)
					{
						if(eventTimers[i] >= 0)
							noneActive = false;
					}

					if(noneActive)
						cameraSnap = false;

					for(int i = 0; i < extraCount; i++)
						extraActors[i] = null;

					extraCount = 0;

					if(nextEvent >= 0 && !skipRequested)
					{
						startEvent(nextEvent);

						byte[][] doneTracks = eventTables[event];

						for(int track = 0; track < doneTracks.length; track++)
						{
							byte[] data = doneTracks[track];
							eventOffsets[event][track] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
						}
					}
				}
			}
		}
	}

	private static int getCommandSize(int command)
	{
		return eventSizes[command - 100];
	}

	/**
	 * Runs one command numbered 100 or more only at its exact key time, and returns its argument
	 * size either way.
	 */
	private static int runEventCommand(int command, byte[] data, int pos, int time, int keyTime)
	{
		int size = getCommandSize(command);

		if(time != keyTime)
			return size;

		// Any command other than 105 clears a pending prompt timeout.
		if(105 != command)
			idleStart = 0L;

		switch(command)
		{
			case 100:
			{
				short id = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short valueA = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short valueB = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));

				findActorById(id).applyCommand(valueA, valueB);
				break;
			}

			// 101 queues the event with this id to follow, unless another event start blocked
			// chaining, which resets nextEvent to -1.
			case 101:
			{
				short id = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));

				if(nextEvent != -2)
				{
					nextEvent = findEventIndex(id);
					break;
				}

				nextEvent = -1;
				break;
			}

			// 102 plays a track; a negative id stops sound, except -1 while skipping, which does
			// nothing.
			case 102:
			{
				short track;

				if((track = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8))) == -1 && skipRequested)
					break;

				if(track < 0)
				{
					soundManager.stopAll();
					break;
				}

				playMusicTrack(track);
				break;
			}

			case 103:
				soundManager.stopAll();
				break;

			case 104:
				startShake((short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)), true);
				break;

			// Dialog command. Kind 1 is the two-line banner from table 3, kind 3 a portrait dialog
			// that leads to the stats screen, and other kinds a portrait dialog from the level
			// table. A negative kind becomes a key prompt handled by drawDialogScreen.
			case 105:
			{
				short kind = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short first = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short last = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));

				if(kind == 3)
					setScreen(15);

				if(!skipRequested)
				{
					if(kind == 1)
					{
						if(!showDialog(8, 3, first, last))
							break;

						skipRequested = false;
					}
					else if(kind == 3)
					{
						if(!showDialog(3, 4 + currentLevelIdx, first, last))
							break;

						skipRequested = false;
					}
					else
					{
						// Any other kind opens the portrait dialog; a negative kind then replaces
						// dialogType so the screen waits for that key.
						if(showDialog(2, 4 + currentLevelIdx, first, last))
						{
							skipRequested = false;
							setScreen(21);
						}

						if(kind >= 0)
							break;

						skipRequested = false;
						dialogType = kind;
					}

					setScreen(21);
				}

				break;
			}

			default:
				break;
		}

		return size;
	}

	/**
	 * Reads or writes saveBlob as record 1. Writing also sets byte 3 unless erasing or quitting,
	 * and the first write adds the record. Reading with no record leaves saveBlob unchanged;
	 * errors are ignored.
	 */
	public static void saveGame(boolean write)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("pop.sav", true);

			if(write && !inFinalSave && screenState != 11)
				writeByte(saveBlob, 3, 1);

			if(store.getNumRecords() <= 0)
			{
				if(!write)
				{
					store.closeRecordStore();
					return;
				}

				store.addRecord(saveBlob, 0, 512);
			}
			else if(write)
				store.setRecord(1, saveBlob, 0, 512);
			else
				store.getRecord(1, saveBlob, 0);

			store.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Maps key codes to the bit masks the input checks use; unlisted codes give 0.
	 */
	private static int keyToMask(int keyCode)
	{
		switch(keyCode)
		{
			case -7: return 131072;
			case -6: return 262144;
			case -5: return 65536;
			case -4: return 8192;
			case -3: return 4096;
			case -2: return 32768;
			case -1: return 16384;
			case 98: return 256;
			case 102: return 16;
			case 103: return 32;
			case 104: return 64;
			case 106: return 1024;
			case 109: return 1;
			case 110: return 512;
			case 114: return 2;
			case 116: return 4;
			case 117: return 2048;
			case 118: return 128;
			case 121: return 8;
			default: return 0;
		}
	}

	// Returns the index of a completed key sequence, or -1
	private static int findKeyCombo()
	{
		// History shifts only on frames with a press, and a combo must fill the whole four-entry
		// history in order; after a match it restarts empty.
		if(comboHistory == null)
			comboHistory = new int[comboTable[0].length];

		if(isAnyKeyPressed())
		{
			for(int i = 0; i < comboHistory.length - 1; i++)
				comboHistory[i] = comboHistory[i + 1];

			comboHistory[comboHistory.length - 1] = keysPressed;

			for(int i = 0; i < comboTable.length; i++)
			{
				boolean valid = true;

				for(int j = 0; j < comboTable[i].length; j++)
				{
					if(comboHistory[j] != comboTable[i][j])
					{
						valid = false;
						break;
					}
				}

				if(valid)
				{
					comboHistory = null;

					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * End-of-frame latch. keysPressed becomes the presses since the last frame. lastKeysPressed and
	 * framesSincePress track how many frames have passed since a key was last pressed.
	 */
	private static void updateInputState()
	{
		if(keysPressed != 0)
		{
			lastKeysPressed = keysPressed;
			framesSincePress = 0;
		}

		framesSincePress++;

		// heldFrames goes to -1 when the held set changes and counts up while keys are held,
		// reading 0 on the first frame after the change.
		if(keysHeld != keysDown)
			heldFrames = -1;

		if(keysHeld != 0)
			heldFrames++;

		keysHeld = keysDown;
		keysPressed = keysPressPending;
		keysReleased = keysReleasePending;

		keysPressPending = 0;
		keysReleasePending = 0;
	}

	/**
	 * Ignored while hudTimer holds gameplay. In hero state 110 only keysPressPending is updated, and
	 * gameplay clears everything but 0x40000.
	 */
	protected final void keyPressed(int keyCode)
	{
		if(screenState == 8 && !hasActiveEvents() && hudTimer != -1)
			return;

		keysPressPending |= keyToMask(keyCode);

		if(hero != null && hero.state == 110)
		{
			if(screenState == 8)
				clearKeys(~0x40000);

			return;
		}

		// Presses reach keysHeld immediately so isKeyDown sees a key before the next latch.
		keysHeld |= keysPressPending;
		keysDown |= keysPressPending;
	}

	/**
	 * Releases clear keysDown at once; keysHeld follows at the next latch.
	 */
	protected final void keyReleased(int keyCode)
	{
		keysReleasePending |= keyToMask(keyCode);
		keysDown &= ~keysReleasePending;
	}

	public static boolean isKeyDown(int mask)
	{
		if((keysHeld & mask) != 0)
			return true;
		else
			return false;
	}

	public static boolean isKeyPressed(int mask)
	{
		if((keysPressed & mask) != 0)
			return true;
		else
			return false;
	}

	/**
	 * True only when a key in mask was pressed in this frame, it matches the last recorded non-empty key set,
	 * and fewer than 5 frames have passed since that set was seen.
	 */
	public static boolean isKeyDoubleTapped(int mask)
	{
		if((keysPressed & mask) != 0 && keysPressed == lastKeysPressed && framesSincePress < 5)
			return true;
		else
			return false;
	}

	private static boolean isAnyKeyPressed()
	{
		if(keysPressed != 0)
			return true;
		else
			return false;
	}

	/**
	 * Clears every key set here and Sprite2's input as well.
	 */
	public static void resetInput()
	{
		keysDown = 0;
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysPressPending = 0;
		keysReleasePending = 0;
		keyMask = 0;

		Sprite2.clearInput();
	}

	/**
	 * Removes mask's bits from every key set, pending ones included.
	 */
	public static void clearKeys(int mask)
	{
		keysDown &= ~mask;
		keysHeld &= ~mask;
		keysPressed &= ~mask;
		keysReleased &= ~mask;
		keysPressPending &= ~mask;
		keysReleasePending &= ~mask;
		keyMask &= ~mask;
	}

	/**
	 * Scrolls wrapped text through a buffer of (textViewHeight / 16 + 1) * 16 = 208 px. One 16 px line
	 * is rendered per frame, and the view moves up 1 px per frame.
	 */
	private static void drawCreditsScreen()
	{
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);

		String title = stringTable[0][7];

		BitmapFont.selectColors(2);
		fontRenderer.drawText(graphics, title, 160, 10, 3);
		BitmapFont.selectColors(0);

		graphics.setClip(0, 22, 320, textViewHeight);

		String text = "222";

		if(screenState != 6 && screenState != 24)
		{
			if(screenState == 20)
				text = stringTable[2][7 + currentLevelIdx];
		}
		else
			text = stringTable[1][0];

		Graphics target = graphics;
		int offset = scrollOffset;
		int viewHeight = textViewHeight;
		// Ring height for a 192 px view: (12 + 1) * 16 = 208.
		int bufferHeight = textViewHeight / 16 + 1 << 4;

		// Split the text into lines on '|' or after about 33 characters
		if(textDirty)
		{
			int breaks = 0;
			int column = 0;
			int length = text.length();
			int[] breakPositions = new int[400];

			for(int i = 0; i < lineStarts.length; i++)
				lineStarts[i] = 0;

			lineStarts[0] = -1;
			lineCount = 0;

			for(int i = 0; i < length; i++)
			{
				// A '|' within 33 columns breaks the line; past 33 columns the break moves back to
				// the last space after the previous break, or to the previous break plus the
				// column count when there is none.
				if(text.charAt(i) == '|' && column <= 33)
				{
					breakPositions[breaks++] = i;
					lineStarts[breaks] = i;
					column = 0;
				}
				else
				{
					if((text.charAt(i) == '|' || text.charAt(i) == ' ' || i == length - 1) && column > 33)
					{
						do
						{
							i--;
						}
						while(text.charAt(i) != ' ' && i > (breaks > 0 ? breakPositions[breaks - 1] : 0));

						if(i == (breaks > 0 ? breakPositions[breaks - 1] : 0))
							i = (breaks > 0 ? breakPositions[breaks - 1] : 0) + column;

						breakPositions[breaks++] = i;
						lineStarts[breaks] = i;
						column = 0;
						continue;
					}

					column++;
				}
			}

			// The final line ends at the text's end.
			breakPositions[breaks++] = length;
			lineStarts[breaks] = text.length();
			lineCount = breaks;
			textDirty = false;
		}

		int line;
		boolean wrapped;

		if((line = (textBufferHeight - offset) / 16) >= lineCount + textBufferHeight / 16)
			wrapped = true;
		else
		{
			int bufferY = (line << 4) % bufferHeight;

			textGraphics.setColor(0);
			textGraphics.fillRect(0, bufferY, 320, 16);

			BitmapFont.setRange(lineStarts[line], lineStarts[line + 1]);
			fontRenderer.drawTextWide(textGraphics, text, 160, bufferY + 7, 17, false);

			// The ring is drawn at its scroll offset and again one ring height lower when the
			// first copy does not cover the view.
			int scrollY = (offset - 22) % bufferHeight;

			target.drawImage(textImage, 0, scrollY + 22, 20);

			if(scrollY + bufferHeight < viewHeight)
				target.drawImage(textImage, 0, scrollY + 22 + bufferHeight, 20);

			wrapped = false;
		}

		scrollOffset--;

		if(wrapped)
			scrollOffset = textBufferHeight;

		BitmapFont.rangeStart = -1;
		BitmapFont.rangeEnd = -1;
		BitmapFont.selectColors(0);

		graphics.setClip(0, 0, 320, 240);

		String rightLabel = screenState == 24 ? "" : stringTable[0][19];
		String leftLabel = screenState == 6 ? "" : stringTable[0][18];

		drawSoftKeyLabels(rightLabel, leftLabel);

		if(isKeyPressed(0x40000) && screenState == 20)
		{
			setScreen(9);
			releaseTextImage();
			return;
		}

		if(isKeyPressed(0x50020) && screenState == 24)
		{
			setScreen(2);
			releaseTextImage();
			return;
		}

		// Holding down scrolls 2 extra px per frame.
		if(isKeyDown(0x8100))
		{
			scrollOffset -= 2;
			return;
		}

		// Back returns through the menu stack; landing on the stats screen that way goes on to the
		// main menu's continue page.
		if(isKeyPressed(0x20000) && screenState != 24)
		{
			restoreScreen();
			resetInput();
			releaseTextImage();

			if(screenState == 15)
			{
				setScreen(2);
				menuPage = 3;
			}
		}
	}

	private static void releaseTextImage()
	{
		textImage = null;
		textGraphics = null;
	}

	private static void drawOverlayText(Graphics g, String text, int x, int y) { drawOverlayTextAt(g, text, 160, 120); }

	/**
	 * Clears textImage, draws text into it and copies it over g; textGraphics must exist.
	 */
	private static void drawOverlayTextAt(Graphics g, String text, int x, int y)
	{
		textGraphics.setColor(0);
		textGraphics.fillRect(0, 0, 320, 240);
		fontRenderer.drawAnchoredAlt(textGraphics, text, x, y, 3);
		g.drawImage(textImage, 0, 0, 0);
	}

	/**
	 * Loads 30 audio blobs and builds a player for each of the 12 tracks in musicTrackIds.
	 * trackPlayerIndex maps a track id back to its player index, or -1.
	 */
	private static void loadSounds()
	{
		musicPlayers = new Player[12];
		trackPlayerIndex = new int[30];

		for(int i = 0; i < 30; i++)
			trackPlayerIndex[i] = -1;

		try
		{
			loadResource("/13");

			for(int i = 0; i < 30; i++)
				musicData[i] = readResource(i);

			closeResource();
		}
		catch(Exception exception) { }

		for(int i = 0; i < 12; i++)
		{
			musicPlayers[i] = createPlayer(musicTrackIds[i]);

			if(musicTrackIds[i] >= 0)
				trackPlayerIndex[musicTrackIds[i]] = i;
		}
	}

	static Player createPlayer(int id)
	{
		// Ids outside 0 to 29 give null, as does a failure while creating or realizing the player.
		if(id >= 0 && id < 30)
		{
			Player player = null;

			try
			{
				ByteArrayInputStream stream;
				String type;

				// Pick the content type from the file header
				if(musicData[id][0] == 77 && musicData[id][1] == 84 && musicData[id][2] == 104 && musicData[id][3] == 100)
				{
					stream = new ByteArrayInputStream(musicData[id]);
					type = "audio/midi";
				}
				else if(musicData[id][0] == 82 && musicData[id][1] == 73 && musicData[id][2] == 70 && musicData[id][3] == 70)
				{
					stream = new ByteArrayInputStream(musicData[id]);
					type = "audio/x-wav";
				}
				else
				{
					stream = new ByteArrayInputStream(musicData[id]);
					type = "audio/amr";
				}

				(player = Manager.createPlayer(stream, type)).realize();
			}
			catch(Exception exception) { }

			return player;
		}

		return null;
	}

	/**
	 * Plays track through soundManager while music is on; track 6 loops 100 times, others play
	 * once.
	 */
	private static void playMusicTrack(int track)
	{
		int loops = 1;

		if(track >= 0 && track < 30 && musicOn)
		{
			try
			{
				// A track with a higher priority number than the playing one is refused while that
				// player is started.
				if(currentMusic != -1 && musicPriority[track] > musicPriority[currentMusic] && musicPlayer.getState() == Player.STARTED)
					return;
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}

			if(track == 6)
				loops = 100;

			soundManager.play(track, loops, false);
		}
	}

	/**
	 * Public entry point with the same effect as playMusicTrack.
	 */
	public static void playSound(int track)
	{
		playMusicTrack(track);
	}

	private static void playMusicHere(int track)
	{
		playMusicTrack(track);
	}

	public static void playMusic(int track)
	{
		playMusicTrack(track);
	}

	/**
	 * Fills the dialog buffers from stringTable[table] and resets the animation; returns false
	 * only for first -1. Type 8 takes lines first and last, types 0, 4, 5 and 7 one line, other
	 * non-negative types the range first to last, and negative types only set dialogType.
	 */
	public static boolean showDialog(int type, int table, int first, int last)
	{
		if(first == -1)
			return false;

		dialogType = type;

		if(type >= 0)
		{
			if(type != 0 && type != 4 && type != 5 && type != 7)
			{
				if(type == 8)
				{
					dialogTexts[0] = stringTable[table][first];
					dialogTexts[1] = stringTable[table][last];
				}
				else
				{
					if(last < first)
						last = first;

					// last below first is treated as first, giving one line; dialogCount must not
					// exceed 15, the buffer size.
					dialogCount = last - first + 1;

					// Each line starts with a digit that selects the portrait
					for(int i = 0; i < dialogCount; i++)
					{
						String line = stringTable[table][first + i];
						// A line "2Hello" gives portrait kind 2 and the text Hello.
						dialogKinds[i] = line.charAt(0) - 48;
						dialogTexts[i] = line.substring(1, line.length()).trim();
					}

					dialogIndex = 0;
				}
			}
			else
				dialogTexts[0] = stringTable[table][first];
		}

		animStep = 0;
		dialogDelay = 1;
		cameraVelX = 0;
		cameraVelY = 0;

		return true;
	}

	/**
	 * Portrait actor drawing from sprite 3 at x 0; drawDialogScreen picks its state per line.
	 */
	private static void createPortrait()
	{
		(portrait = new Sprite2()).sprite = sprites[3];
		portrait.x = 0;
	}

	/**
	 * Fills a full-width band of height h at y, with a two-line border above and below.
	 */
	private static void drawDialogFrame(int x, int y, int w, int h)
	{
		graphics.setClip(-1, y - 2, 322, h + 4);
		graphics.setColor(2633784);
		graphics.fillRect(0, y, 320, h);
		graphics.setColor(8405016);
		graphics.drawLine(0, y - 2, 320, y - 2);
		graphics.drawLine(0, y + h + 1, 320, y + h + 1);
		graphics.setColor(13138000);
		graphics.drawLine(0, y - 1, 320, y - 1);
		graphics.drawLine(0, y + h, 320, y + h);
		graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * Dialog screen over the frozen world. Negative types wait for a specific key or time out, 0,
	 * 4 and 5 show one text until confirm, 1 to 3 page through portrait lines, and 8 animates a
	 * two-line banner.
	 */
	private static void drawDialogScreen()
	{
		graphics.setClip(0, 0, 320, 240);

		drawWorld();

		// Prompts that wait for a key end the level after 8 seconds
		if(dialogType < 0)
		{
			if(idleStart == 0L)
			{
				idleStart = System.currentTimeMillis();
				idleMs = 0;
			}
			else if((idleMs = (int)(System.currentTimeMillis() - idleStart)) >= 8000)
			{
				hero.setState(39);
				hero.health = 0;

				setScreen(12);

				idleStart = 0L;
				idleMs = 0;
			}
		}
		else
			idleStart = 0L;

		int nextScreen;

		switch(dialogType)
		{
			case -9:
				// Each prompt accepts a fresh press or a key still held.
				if(!isKeyPressed(512) && !isKeyDown(512))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -8:
				if(!isKeyPressed(0x8100) && !isKeyDown(0x8100))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -7:
				if(!isKeyPressed(128) && !isKeyDown(128))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -6:
				if(!isKeyPressed(0x2040) && !isKeyDown(0x2040))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -5:
				if(!isKeyPressed(0x10020) && !isKeyDown(0x10020))
					return;

				idleMs = 0;
				setScreen(8);
				idleStart = 0L;
				return;

			case -4:
				if(!isKeyPressed(0x1010) && !isKeyDown(0x1010))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -3:
				if(!isKeyPressed(8) && !isKeyDown(8))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -2:
				if(!isKeyPressed(0x4004) && !isKeyDown(0x4004))
					return;

				idleMs = 0;
				nextScreen = 8;
				break;

			case -1:
				if(!isKeyPressed(2) && !isKeyDown(2))
					return;

				setScreen(8);
				idleMs = 0;
				return;

			case 0:
			case 4:
			case 5:
			{
				int textHeight = 0;
				int top;

				// Type 0 fits the box to the text at the bottom of the screen; 4 and 5 use a box
				// from y 140.
				if(dialogType != 4 && dialogType != 5)
				{
					textHeight = fontRenderer.heightOf(dialogTexts[0]) + 10;
					top = 240 - textHeight - 2;
				}
				else
					top = 140;

				if(dialogType != 4 && dialogType != 5)
					drawDialogFrame(0, top, 320, textHeight);
				else
					drawDialogFrame(0, top, 320, 240);

				if(dialogType != 4 && dialogType != 5)
					fontRenderer.drawAnchored(graphics, dialogTexts[0], 160, top + textHeight / 2, 3);
				else
					fontRenderer.drawAnchored(graphics, dialogTexts[0], 160, top + 120, 3);

				// A confirm key or a key in dialogCloseKeys closes the text.
				if(!isKeyPressed(0x10020) && !isKeyDown(dialogCloseKeys))
					return;

				// Type 5 continues to the stats screen, the others back to play.
				nextScreen = dialogType == 5 ? 15 : 8;
				break;
			}

			case 1:
			case 2:
			case 3:
			{
				graphics.setClip(0, 0, 320, 240);

				// The line's digit picks the portrait state: kind 1 uses state 5, 2 uses 19, 3
				// uses 20 and 4 uses 2.
				if(dialogKinds[dialogIndex] == 1)
					portrait.setState(5);
				else if(dialogKinds[dialogIndex] == 2)
					portrait.setState(19);
				else if(dialogKinds[dialogIndex] == 3)
					portrait.setState(20);
				else if(dialogKinds[dialogIndex] == 4)
					portrait.setState(2);

				int length = dialogTexts[dialogIndex].length();

				drawDialogFrame(0, 2, 320, 80);

				portrait.y = 2;
				portrait.drawSprite(0, 0);

				BitmapFont.selectColors(0);

				// Text beyond 20 characters is shown 20 at a time: confirm replaces the line with
				// its rest until none remains, then moves to the next line. A 45-character line
				// takes three confirms.
				String firstPart = length > 20 ? dialogTexts[dialogIndex].substring(0, 20) : dialogTexts[dialogIndex];
				String rest = length > 20 ? dialogTexts[dialogIndex].substring(20, length) : "";

				fontRenderer.drawPreview(graphics, firstPart, 50, 10, 20, 240);

				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(0);
				graphics.fillRect(0, 220, 320, 20);
				graphics.setColor(9221549);
				graphics.fillRect(0, 220, 320, 1);

				drawSoftKeyLabels(stringTable[0][21], stringTable[0][18]);

				if(isKeyPressed(0x50020))
				{
					if(rest != "")
						dialogTexts[dialogIndex] = rest;
					else if(dialogIndex < dialogCount)
						dialogIndex++;
				}
				else if(isKeyPressed(0x20000))
				{
					// Cancel jumps to the end and requests an event skip.
					dialogIndex = dialogCount;
					skipRequested = true;
				}
				else if(dialogDelay < 0)
					dialogDelay += 3;

				// After the last line, type 1 on level index 7 unloads and returns to the menu,
				// type 3 goes to stats, and the others resume play.
				if(dialogIndex == dialogCount)
				{
					if(dialogType == 1)
					{
						if(currentLevelIdx == 7)
						{
							currentLevelIdx = 0;
							unloadLevel();
							nextScreen = 2;
							break;
						}

						nextScreen = 8;
						break;
					}

					if(dialogType == 3)
					{
						nextScreen = 15;
						break;
					}

					nextScreen = 8;
					break;
				}

				return;
			}

			case 8:
			{
				int topX = -160;
				int bottomX = 480;

				// Flash, then slide the two lines in from opposite sides
				if(animStep < 8)
				{
					if(++animStep % 2 <= 0)
					{
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 70, 320, 100);
					}
				}
				else if(animStep < 16)
				{
					animStep++;
					topX = -160 + (animStep - 8) * 40;
				}
				else if(animStep < 24)
				{
					topX = 160;
					animStep++;
					bottomX = 480 - (animStep - 16) * 40;
				}
				else
				{
					bottomX = 160;
					topX = 160;
				}

				fontRenderer.drawAnchored(graphics, dialogTexts[0], topX, 35, 3);
				fontRenderer.drawAnchored(graphics, dialogTexts[1], bottomX, 205, 3);

				if(isKeyPressed(0x70020))
					setScreen(8);

				return;
			}

			default:
				return;
		}

		// An answered prompt clears its start, so the next prompt waits its full 8 seconds.
		idleStart = 0L;
		setScreen(nextScreen);
	}

	/**
	 * Outlined bar width px wide centred on centerX with a red fill value px long, capped at width
	 * - 1.
	 */
	static void drawGradientBar(Graphics g, int centerX, int y, int width, int value, int style)
	{
		g.setClip(0, 0, 320, 240);

		if(value > width - 1)
			value = width - 1;

		g.setColor(0xffffff);
		g.drawRect(centerX - width / 2, y, width, 5);
		g.setColor(0xff0000);
		g.fillRect(centerX - width / 2 + 1, y + 1, value, 4);
	}

	/**
	 * Draws a 30 px gauge centred on x as 15 nested strips whose colour steps with i, and a marker
	 * at x + value / 10: value 50 sits 5 px right of centre.
	 */
	static void drawPowerGauge(Graphics g, int x, int y, int width, int value)
	{
		g.setColor(5570570);
		g.fillRect(x - 15 - 1, y - 1, 32, 9);

		for(int i = 0; i < 15; i++)
		{
			g.setColor((236 + i * 19 / 15 << 16) + (21 + i * 225 / 15 << 8) + (0 + i * 243 / 15));
			g.fillRect(x - 15 + i, y, 30 - (i << 1), 7);
		}

		g.setColor(5582336);
		g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
		g.setColor(16777098);
		g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
		g.setColor(0xffffff);
		g.fillRect(x + value / 10, y - 1, 1, 9);
	}
}

package unnamed;

import java.util.Random;

public final class GameLogic implements Drawable, Renderable {

	private static boolean paused = false;
	private static int elapsedTime;
	private static GameLogic gameCanvas;
	static int activeFlags;
	private static int heldFlags, triggeredFlags, pendingFlags, clearMask;
	private static int inputLockDepth;
	private static long lastTick;
	static long frameCounter = 0L;
	private static int frameTick, stateStep, currentState2, menuMode, countdown;
	private static boolean dirty = false;
	private static Archive backdrop;
	private static Graphics graphics;
	private static boolean frameDone;
	private static final String[] recordNames = { "HPDH_OPTIONS", "HPDH_SAVE" };
	static int offsetX, offsetY;
	private static int anchorX, cursorX, cursorX2;
	private static boolean toggled;
	private static int height, paletteIndex, pressTimer, activeColor;
	private static int deltaY = 0;
	private static int dashSpeed, spawnX, spawnY, levelWidth;
	private static int levelHeight = 0;
	private static int headerLines = 0;
	private static int difficultyLevel = 0;
	private static int spawnCounter = 0;
	private static Counter mainCounter;
	private static int phaseState, flashBonus, flashCount, triggerX;
	static Counter[] sprites2 = null;
	static int spriteCount = 0;
	static int bulletCount = 0;
	private static int shimmerPhase = 0;
	private static int hpAccumulator = 0;
	private static Counter[] itemList = null;
	private static int itemCount = 0;
	static Counter playerSprite;
	static Counter enemySprite;
	static Counter cursor;
	static Counter anchor;
	private static int ballSpeed;
	private static int ballX;
	private static int ballY;
	private static int[] rowTimers = new int[3];
	private static int brickCount;
	private static int lastKey = -1;
	private static int lastAction;
	private static TextBuffer cacheA = new TextBuffer();
	private static short[] pageData = new short[150];
	private static short[] cursorBuffer = new short[3];
	static byte[] buffer8 = new byte[8];
	private static int highlightIndex = Integer.MIN_VALUE;
	private static int charsPerLine, lineIndex, lineTotal, itemIndex, listSize, listPage;
	private static int rowCountA;
	private static TextBuffer cacheB = new TextBuffer();
	private static short[] listItems = new short[150];
	private static int lastIndexB, colsB, listPageB, rowCountB;
	private static TextBuffer iconsImageB = new TextBuffer();
	private static short[] listItemsB = new short[150];
	private static int dialogType, inputMode;
	private static int pendingInput, confirmKeys, cancelKeys;
	private static boolean blinking = false;
	private static int hintIndex = 0;
	private static TextBuffer dialogBuffer = null;
	private static int dialogOffset = -17;
	private static int dialogIndex = 0;
	private static int dialogLine = 0;
	private static int dialogSpeed = 10;
	private static TextBuffer hintText = null;
	private static TextBuffer choiceBuffer = new TextBuffer();
	private static boolean running = true;
	private static int selectedOption = -1;
	private static int optionCount = 0;
	private static int lastOption = -1;
	private static int menuState = 0;
	private static int introOffset = -29;
	public static int currentLevel2;
	public static int lastItem = 0;
	private static boolean hasData = false;
	private static int actionTimer;
	private static short[] cursorFrames = { 124, 117, 118, 130 };
	private static int focusRow, fogColor, cameraX, cameraY, cameraZ;
	private static int gravityLevel, firstRow, fallSpeed, dashTimer;
	private static int[] hitTimers = new int[3];
	private static int slideOffset = 0;
	private static boolean showBoss;
	private static int[] bossParts;
	private static int bossHealth, bossPhase;
	private static byte[][] moveTable = { { 5, 1 }, { 5, 1 }, { -1, -1 }, { 4, 1 } };
	private static int activeCount, fadeTarget, fadeMode;
	private static boolean cheatEnabled = false;
	private static int cheatIndex = 0;
	private static short[] cheatKeys = new short[128];
	private static int[] sortKeys = new int[128];
	private static short[] cheatFlags = new short[128];
	private static int cheatPos = 0;
	private static int cheatTimer = 0;
	public static int debugLevel = 0;
	private static short[] cursorIcons = { 134, 152, 154 };
	private static short[] frameSteps = { 4, 5, 4, 3, 4, 3, 2, 3 };
	private static short[] hudColors = { 136, 122, 136, 126, 136, 126, 214, 126 };
	private static short[][] frameSets = { { 152, 121, 117, 118, 120, 122 }, { 123, 115, 154 },
			{ 155, 156, 157, 158 } };
	private static int stackTop, flagSeen;
	private static int[] axisValues = new int[3];
	private static int[] axisDeltas = new int[3];
	private static TextBuffer emptyText = new TextBuffer("");
	private static int[] lookupTable = new int[128];
	static int[] counters = new int[4];
	private static int[] angleTable = new int[91];
	static Random random = new Random();
	// tangent thresholds scaled by 10000
	private static int[][] angleThresholds = { null, null, { 10000 }, null, { 4142, 10000, 24142 }, null,
			{ 2679, 5773, 10000, 17320, 37320 } };
	private static long rngState = 0L;
	public static int hitX;
	public static int hitY;
	private static int[] hitRect;
	public static int hitIndex;
	private static int titleFrame = -1;
	private static TextBuffer textBox;
	public static Object backgroundImage;
	private static Object fontHighlight;
	private static Object fontImage;
	private static Object dataObject;
	private static short[] layerIds = { 80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80,
			80, 80, 80, 80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648 };
	private static short[] resourceMap = { 34, 0, 36, 1, 38, 2, 40, 3, 44, 4, 46, 5, 48, 6, 50, 7, 52, 8, 54, 9, 56,
			10, 58, 11, 60, 12, 62, 13, 64, 14, 66, 15, 70, 16, 74, 17, 76, 18, 80, 19, 72, 20, 78, 21, 82, 22, 84,
			23, 86, 24, 88, 25, 42, 26, 68, 27, 6, 28, 90, 29, 92, 30, 94, 31 };
	private static byte[] levelIds = { 29, 30, 31 };
	static Layer[] sprites = new Layer[32];
	private static int introLength;
	private static int levelCols;
	private static short[] levelData = { -1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1,
			30, 31, 1, 2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4 };
	private static int[] maskTable = { 7665, 8187, 8191, 8191 };
	private static short[][] rangeTable = { { 96, 109 }, { 109, 123 }, { 123, 134 }, { 134, 138 }, { 138, 149 } };
	private static int curTileIndex = -1;
	private static int currentLevel = -1;
	private static int busyCount = 0;
	private static byte[][] pathTable = { { 0, 10, 19, 1, 9, 18, 2, 8, 17 }, { 0, 11, 20, 1, 12, 21 },
			{ 0, 13, 22, 1, 14, 23 }, { 0, 15, 24, 1, 16, 25 } };
	private static int lastRecordA = Integer.MIN_VALUE;
	private static int lastLevelKey = Integer.MIN_VALUE;
	private static int levelKey;
	private static int levelDataLength, levelLength, stepLimit;
	private static short[] stepBuffer;
	private static byte[] cachedBytes;
	private static int mapWidth, mapHeight, mapCells, mapPixelWidth, mapPixelHeight;
	private static byte[] cachedBytesB;
	private static int collisionWidth, collisionHeight;
	private static int activeTileSet = -1;
	public static Screen mainPanel;
	private static int panelX;
	private static int panelY;
	private static byte[] soundData = new byte[1280];
	private static byte[][] cachedTables = new byte[10][];
	private static byte[] cachedTableSizes = new byte[10];
	private static short soundLength;
	private static byte[] sampleBuffer = new byte[512];
	private static byte[] pathEdges = new byte[60];
	private static int pathEdgeCount = 0;
	private static short pathNodeCount = 0;
	private static short[] envelopeTable = new short[80];
	public static int gameTicks = Integer.MIN_VALUE;
	private static int lastFrameTick = Integer.MIN_VALUE;
	public static int bestTime = Integer.MIN_VALUE;
	public static int bestScore = Integer.MIN_VALUE;
	private static int bufferSize = 1024;
	private static short[] pathNodes = null;
	private static byte[] pathData = null;
	private static int pathIndex = 0;
	public static short[] mapTiles;
	public static int mapRevision = 0;
	private static int difficulty2 = 0;
	static int inputState = 0;
	private static int columnCount = 0;
	private static int columnIndex = 0;
	static boolean busy = false;
	static boolean gameOver = false;
	private static short[] menuTree;
	private static int currentState = 0;
	private static int currentSubState = 0;
	private static int eventKind = 0;
	private static int[] eventTable = null;
	private static int hintDelay = 0;
	private static int changedFlag = 0;
	private static int changedIndex;
	private static int eventArgB;
	private static int animFrame2 = 0;
	private static byte difficulty = 2;
	private static SoundPlayer gameRecord = SoundPlayer.getInstance();
	private static int[] bonusIds = { 150, 151, 149 };
	private static long lastSoundTime = -1L;
	private static int comboCount2;
	private static short[] cursorFrames2 = { 138, 137, 141, 140, 221, 222, 127 };
	private static int highlightIndex2 = -1;
	private static int eventFlags1 = 0;
	private static int eventFlags2 = 0;
	private static int eventFlags3 = 0;
	private static TextBuffer itemBuffer = new TextBuffer();
	private static short[] itemTable = null;
	private static int actorCount = 0;
	private static int actorIndex = 0;
	private static int actorLimit = 0;
	private static boolean musicOn = true;
	private static int eventCount = 0;
	private static int doneFlags = 0;
	private static TextBuffer eventBuffer;
	private static short[] eventTable2;
	private static int eventTimer, eventLimit, eventFlags;
	private static boolean eventsActive = true;
	private static int elapsedMillis, actionCount;
	public static int doneMillis;
	private static Menu animation;

	static {
		String[] codes = { "1379", "9731", "9931", "9933", "9937", "7731", "7733", "7713", "7719", "7737" };
		String[] labels = { "WIGGENWELD +1", "REVIVE +1", "GOD MODE", "END CHAPTER" };
		animation = null;
	}

	/**
	 * State 0 matches no case in setState, so this only registers the instance and sets
	 * currentState2 to 0 and stateStep to -1.
	 */
	public GameLogic() {
		gameCanvas = this;
		setState(0);
	}

	public static void clearCaches2() {
		if (paused) {
			paused = false;
			// Restarts the tick clock on resume, so the first elapsedTime afterwards does not
			// include the time spent paused.
			lastTick = Clock.now();
			// Clears all key state and ignores presses for the next 5 ticks, so keys held across
			// the pause do not act on resume.
			resetInput(5);
			if (isSpecialState()) {
				// The states listed in isSpecialState get sound effect 0 restarted on resume;
				// other states stay silent.
				playSoundEffect(0, true);
			}
		}
	}

	private static boolean isSpecialState() {
		return (currentState2 == 7 || currentState2 == 16 || currentState2 == 18
				|| currentState2 == 24 || currentState2 == 20
				|| currentState2 == 8 || currentState2 == 9) ? true : false;
	}

	public static void resetBuffers() {
		paused = true;
		stopSound();
		if (currentState2 == 13) {
			clearFlag(9);
			clearFlag(1);
			setFlag(2);
		}
		// Clears every flag so no key stays down while paused. This lock count is replaced by the
		// one set in clearCaches2 when play resumes.
		resetInput(10);
	}

	/**
	 * True if any bit of the given mask is set, not only when all of them are.
	 */
	private static boolean isActive(int flags) {
		return ((activeFlags & flags) != 0) ? true : false;
	}

	static boolean isHeld(int flags) {
		return ((heldFlags & flags) != 0) ? true : false;
	}

	private static boolean isTriggered(int flags) {
		return ((triggeredFlags & flags) != 0) ? true : false;
	}

	private static void resetInput(int mode) {
		inputLockDepth = mode;
		activeFlags = 0;
		heldFlags = 0;
		triggeredFlags = 0;
		pendingFlags = 0;
		clearMask = 0;
	}

	public static void raiseFlags(int flags) {
		if (inputLockDepth > 0) {
			return;
		}
		// In state 19, keys go straight to the animation. They are never buffered, so they do not
		// appear in activeFlags or triggeredFlags.
		if (currentState2 == 19) {
			animation.handleKeys(flags);
			return;
		}
		pendingFlags |= flags;
	}

	/**
	 * A release is only recorded here. It reaches activeFlags at the next tick, after any press
	 * from the same interval.
	 */
	public static void clearFlags(int flags) {
		clearMask |= flags;
	}

	public static void resetPathState() {
		++frameCounter;
		Thread.yield();
		if (paused) {
			return;
		} else {
			long now0 = Clock.now();
			// The time since the previous tick, in the units of Clock.now, narrowed to int.
			elapsedTime = (int) (now0 - lastTick);
			lastTick = now0;
			// The input lock counts down once per unpaused tick. raiseFlags drops every press
			// while the count is above zero. Paused ticks return earlier and never reduce it.
			if (inputLockDepth > 0) {
				inputLockDepth--;
			}
			int oldFlags = activeFlags;
			// A release is applied before a press, so a key pressed and released between two ticks
			// still counts as active for one tick. Example: pendingFlags = 4 and clearMask = 4
			// give activeFlags containing 4, and triggeredFlags = 4.
			activeFlags = (activeFlags & ~clearMask) | pendingFlags;
			// flags that became active during this tick
			triggeredFlags = heldFlags = activeFlags & ~oldFlags;
			// Keeps only the releases of keys that were also pressed this tick, so those releases
			// take effect on the next tick. Other releases are used up here. In the example above,
			// clearMask stays 4 and bit 4 drops on the next tick unless it is pressed again.
			clearMask &= pendingFlags;
			pendingFlags = 0;
			frameDone = false;
			// Runs updateState repeatedly within a single tick for as long as dirty stays set.
			// frameDone is false for the whole loop so other code can tell a tick is in progress.
			do {
				updateState();
			} while (dirty);
			frameDone = true;
			return;
		}
	}

	/**
	 * currentState2 is assigned only after the switch, so each case still sees the previous state.
	 * stateStep is reset to -1 on every change.
	 */
	private static void setState(int state) {
		switch (state) {
			case 1:
				final Layer layer1 = sprites[0];
				layer1.load("/logo.png");
				countdown = 3000;
				paint();
				// The target graphics must be set before the layer draw calls that follow.
				Layer.setGraphics(graphics);
				layer1.draw(0, 64, 74, 0);
				break;

			case 2:
				// Frees the logo loaded in state 1 before loading the next splash image.
				sprites[0].release();
				final Layer layer = sprites[1];
				layer.load("/wb.png");
				layer.flags = (layer.flags | 4096);
				countdown = 3000;
				paint();
				Layer.setGraphics(graphics);
				layer.draw(0, 64, 74, 0);
				break;

			case 3:
				Layer.setGraphics(graphics);
				sprites[28].draw(0, 0, 0, 0);
				// Falls back to frame 0 while titleFrame is still at its initial -1.
				sprites[25].drawFrame(titleFrame >= 0 ? titleFrame : 0);
				countdown = 3000;
				break;

			case 5:
				sprites[1].release();
				sprites[1] = new Layer(layerIds[1]);
				paint();
				resetSlots(0);
				cheatPos = 0;
				cheatTimer = introLength + 4;
				break;

			case 11:
				paint();
				cheatPos = 0;
				cheatTimer = 100;
				break;

			case 20:
				buildHelpText();
				break;

			case 22:
				initList(-1, 225);
				countdown = 6000;
				break;

			case 23:
				// Coming from state 6, the panel, objects, sprites and caches are kept. From any
				// other state they are all torn down first.
				if (currentState2 != 6) {
					mainPanel.stop();
					mainPanel.clear();
					mainPanel.reset();
					removeObjects();
					clearState();
					clearTree();
					clearSprites();
					clearCaches();
					itemList = null;
					itemCount = 0;
					// Requests a collection after the tree, sprites, caches and item list have
					// been released.
					System.gc();
				}
				cheatPos = 0;
				resetSlots(1);
				cheatTimer = 0;
				cheatTimer = introLength;
				sprites[28].setAnimation(6);
				sprites[25].setAnimation(88);
				paint();
				Layer.setGraphics(graphics);
				sprites[28].draw(0, 0, 0, 0);
				sprites[25].drawFrame(titleFrame >= 0 ? titleFrame : 0);
				playSoundEffect(0, true);
				break;
		}
		currentState2 = state;
		stateStep = -1;
	}
}

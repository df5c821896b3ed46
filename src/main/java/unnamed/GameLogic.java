/*
 * Runs a state machine that drives the whole program. tick latches the key bits gathered by
 * pressKeys and releaseKeys, then calls updateState, whose switch on currentState2 steps through
 * boot, logos, asset loading, the menus, area loading, gameplay and fades; paintScreen later draws
 * the screen for the same state. During play, a pool of Counter entities, a tile map cached as a
 * 7x7 ring of 24-pixel tiles inside the 168-pixel backdrop image, and a grid of 6-pixel collision
 * cells feed the blocking, line-of-sight and breadth-first path helpers. Dialogs, the HUD, the
 * pause menu and similar overlays are bits of brickCount, opened by setFlag and closed by
 * clearFlag. Each level loads a node tree into menuTree whose sub-states the script Screen changes
 * through executeOpcode, and progress is written with ByteStream either to a record store or to an
 * in-memory buffer.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import java.util.Random;

/**
 * Every field is static. Only executeOpcode, getSizeForMode and getResourceBytes need an object,
 * and the one instance kept in gameCanvas is handed to the script engine and the sound player as
 * their callback target.
 */
public final class GameLogic implements Drawable, Renderable {

	/**
	 * Set by pause and cleared by resume. While it is true, tick only counts frameCounter and
	 * returns, so no state handler runs and elapsed time is not taken.
	 */
	private static boolean paused = false;
	/**
	 * Milliseconds between the last two unpaused ticks. Countdown screens subtract it,
	 * advanceTimer adds it to the play time, and the fade and popup code do not use it.
	 */
	private static int elapsedTime;
	/**
	 * The single instance, stored by the constructor and handed to the sound player in loading
	 * step 1 and to the script Screen as its host.
	 */
	private static GameLogic gameCanvas;
	/**
	 * Key bits the game treats as down. tick merges new presses into it and drops released ones;
	 * handlers often clear it, either fully through resetInput(0) or bit by bit, so a key they
	 * consumed does not act twice.
	 */
	static int activeFlags;
	/**
	 * heldFlags and triggeredFlags always hold the same value: the bits that became active on this
	 * tick. pendingFlags gathers presses and clearMask gathers releases between ticks, and tick
	 * consumes both.
	 */
	private static int heldFlags, triggeredFlags, pendingFlags, clearMask;
	/**
	 * Number of unpaused ticks during which pressKeys drops every press. resetInput sets it, for
	 * example 5 after resume, 10 on pause and 1 before an area change through opcode 11.
	 */
	private static int inputLockDepth;
	/**
	 * Wall-clock time of the previous unpaused tick. resume resets it, so the time spent paused
	 * never shows up in elapsedTime.
	 */
	private static long lastTick;
	static long frameCounter = 0L;
	/**
	 * frameTick counts updateState calls and paces the page dot animation in drawList. stateStep
	 * is set to -1 by setState and incremented at the top of updateState, so a state's first run
	 * sees 0. menuMode is the state a finished area load fades into, and countdown holds the
	 * milliseconds left on timed screens.
	 */
	private static int frameTick, stateStep, currentState2, menuMode, countdown;
	/**
	 * When a handler sets this during updateState, tick calls updateState again before returning.
	 * updateState clears it first, so the loop ends unless a handler asks for another pass.
	 */
	private static boolean dirty = false;
	/**
	 * A 168x168 off-screen image. Logo and loading screens are drawn into it and blitted whole;
	 * during play it holds the 7x7 ring of 24-pixel tiles, which paintScreen copies to the
	 * 128-pixel view in up to four pieces.
	 */
	private static Image backdrop;
	private static Graphics graphics;
	/**
	 * Set when a tick finishes its updates and consumed by paintScreen, so each tick is painted at
	 * most once, and not while updateState is still looping.
	 */
	private static boolean dirty2;
	private static final String[] recordNames = { "HPDH_OPTIONS", "HPDH_SAVE" };
	/** Current pixel offset along the X axis. */
	static int offsetX;
	/** Current pixel offset along the Y axis. */
	static int offsetY;
	/**
	 * lastStepX and lastStepY are the previous camera deltas in follow mode. easeFrames counts
	 * from 0 to 10 and scales each move by easeFrames/10 after a sudden growth in motion.
	 */
	private static int lastStepX, lastStepY, easeFrames;
	/**
	 * When true, paintScreen skips the map and the next scrollTiles redraws the whole 7x7 ring
	 * from the current view, then clears it. Area loads and uncovering fades set it.
	 */
	private static boolean fullRedraw;
	/**
	 * tileCol and tileRow are the map tile in the ring's logical first column and row; ringCol and
	 * ringRow are the ring slots that hold them, so scrolling only rewrites the slots that wrap
	 * instead of moving pixels.
	 */
	private static int tileCol, tileRow, ringCol, ringRow;
	/**
	 * Selects how updateCamera moves the view: 0 follows the player with a look-ahead, 3 follows
	 * focusEntity, and 5 follows the player or the midpoint between the player and the enemy.
	 * focusPoint sets 2, which updateCamera leaves alone.
	 */
	private static int cameraMode = 0;
	/**
	 * maxViewX and maxViewY are the largest view offsets, the map's pixel size minus the 128-pixel
	 * view. clampTarget keeps targets between 0 and these.
	 */
	private static int maxViewX, maxViewY, spawnY, levelWidth;
	/**
	 * viewTargetX and viewTargetY are the clamped view offsets that the camera eases toward;
	 * clampTarget writes them together with clampedX and clampedY.
	 */
	private static int viewTargetX = 0;
	private static int viewTargetY = 0;
	/**
	 * Point the camera is built around, before the -64 centring offset and clamping. focusPoint
	 * zeroes it because it works from the given point instead.
	 */
	private static int focusX = 0;
	private static int focusY = 0;
	/**
	 * Entity followed in camera mode 3, set by opcode 3 together with the pixel offsets added to
	 * its position.
	 */
	private static Counter focusEntity;
	private static int focusOffsetX, focusOffsetY, clampedX, clampedY;
	/** Pool of live entities. */
	static Counter[] sprites2 = null;
	/** Number of occupied leading slots in {@link #sprites2}. */
	static int spriteCount = 0;
	/** Index of the first entity checked by the collision tests. */
	static int bulletCount = 0;
	/**
	 * Slot from which gameplay updates entities each frame and from which computePath looks for
	 * exit markers. The area loader sets it to the slot of the first entity whose type is not 3,
	 * 14 or 53; it stays 0 until then.
	 */
	private static int scanStart = 0;
	/**
	 * One more than the largest dataB id seen by addSprite. addNewSprite hands it out as the id of
	 * a new entity, so new ids never clash with loaded ones.
	 */
	private static int hoverSlot = 0;
	/**
	 * Entities for which isSpecial holds, which opcode 11 carries from one area into the next, at
	 * most five. The area loader adds them back after placing the player and then drops the list.
	 */
	private static Counter[] itemList = null;
	private static int itemCount = 0;
	/**
	 * The player entity. findSprite maps id 16000 to it, and the area loader takes the first
	 * type-0 record when it is null.
	 */
	static Counter playerSprite;
	/**
	 * Current opponent or interaction target. removeSprite calls applyEffect(false) on it and
	 * clears this field when that entity leaves the pool.
	 */
	static Counter enemySprite;
	/**
	 * cursor and anchor are entities of types 201 and 202, added after the player when an area is
	 * entered in gameplay mode.
	 */
	static Counter cursor;
	static Counter anchor;
	/**
	 * ballSpeed, ballX and ballY hold the player's spawn x, y and facing. They come from the first
	 * player record of an area, from a marker entity or from the save, and are applied with
	 * setPosition when an area finishes loading or is re-entered.
	 */
	private static int ballSpeed;
	private static int ballX;
	private static int ballY;
	/**
	 * Three entity ids given by opcode 11. [0] is the marker where the player appears in the next
	 * area and is set to -1 once used; [1] and [2] are markers for carried type-9 entities, chosen
	 * by their byteStats[2].
	 */
	private static int[] rowTimers = new int[3];
	/**
	 * Bit n set means overlay n is shown: processInput handles its keys and paintScreen draws it.
	 * Mask 509 covers bits 0 and 2 to 8; opening one of those switches to state 14, which halts
	 * entity updates, and closing the last of them returns to lastAction.
	 */
	private static int brickCount;
	/**
	 * Overlay that confirmSelection reopens when a dialog closes. setFlag sets it to 1 at the end
	 * of every call, so after a dialog the HUD overlay comes back.
	 */
	private static int lastKey = -1;
	/**
	 * State to return to when the last overlay in mask 509 closes. State 11 is recorded as 13, so
	 * a dialog opened while an area loads returns to gameplay.
	 */
	private static int lastAction;
	/**
	 * Text of the box dialog (type 1). pageData is its wrapped line table, with the line count in
	 * element 0; other drawing code also reuses pageData as scratch.
	 */
	private static TextBuffer cacheA = new TextBuffer();
	private static short[] pageData = new short[150];
	/**
	 * Three shorts saved with the game. [0] becomes 1 after opcode 10, 2 after a node completes
	 * and 0 when a node activates or a level loads; [1] is a text id shown on the inventory's
	 * first tab while [0] is 1; [2] is a slot number from the same opcode.
	 */
	private static short[] cursorBuffer = new short[3];
	/**
	 * Eight per-item counts, saved with the game. addTileCount adjusts them and floors them at 0,
	 * the inventory lists the indices with a count above zero, and loadPresetStats sets their
	 * starting values.
	 */
	static byte[] buffer8 = new byte[8];
	/**
	 * Title text id drawn above box dialog text, or Integer.MIN_VALUE for none; opcode 9 turns a
	 * -1 argument into that value.
	 */
	private static int highlightIndex = Integer.MIN_VALUE;
	/**
	 * Paging of the box dialog and of the upper dialog panel. charsPerLine is lines per page,
	 * lineIndex the page shown and lineTotal the page count; itemIndex is the upper speaker index,
	 * listSize and listPage the upper panel's lines per page and current page.
	 */
	private static int charsPerLine, lineIndex, lineTotal, itemIndex, listSize, listPage;
	/**
	 * Page count of the upper panel, set by beginDialog.
	 */
	private static int rowCountA;
	/**
	 * Text of the upper panel of the two-panel dialog; listItems is its line table, whose element
	 * 0 opcode 13 zeroes to empty the panel.
	 */
	private static TextBuffer cacheB = new TextBuffer();
	private static short[] listItems = new short[150];
	/**
	 * Lower panel of the two-panel dialog: lastIndexB is its speaker index, colsB its lines per
	 * page, listPageB the page shown and rowCountB the page count.
	 */
	private static int lastIndexB, colsB, listPageB, rowCountB;
	private static TextBuffer iconsImageB = new TextBuffer();
	private static short[] listItemsB = new short[150];
	/**
	 * dialogType is 1 for the box dialog and 0 or 2 for the two-panel dialog, where the value
	 * names the active panel. inputMode 1 turns a dialog into a yes/no question that records an
	 * answer.
	 */
	private static int dialogType, inputMode;
	/**
	 * pendingInput holds 1 after a confirm and 0 after a cancel in yes/no mode. confirmKeys and
	 * cancelKeys are the key masks that beginDialog chose for the open dialog.
	 */
	private static int pendingInput, confirmKeys, cancelKeys;
	private static boolean blinking = false;
	/**
	 * Set by openMenuAt. When it is 1 in yes/no mode, confirmSelection acts on the answer instead
	 * of only closing the dialog.
	 */
	private static int hintIndex = 0;
	/**
	 * Popup overlay 9: dialogBuffer is its text, dialogOffset its vertical slide from -17 to 0,
	 * dialogIndex counts frames since the popup settled, and dialogLine is its phase: 0 hidden, 1
	 * sliding in, 2 showing, 3 sliding out.
	 */
	private static TextBuffer dialogBuffer = null;
	private static int dialogOffset = -17;
	private static int dialogIndex = 0;
	private static int dialogLine = 0;
	/**
	 * Bit mask of the action the HUD offers. The label is text 171 plus its lowest set bit, and 0
	 * hides both the label and the action key.
	 */
	private static int dialogSpeed = 10;
	/**
	 * Hint line drawn in the HUD bar, or null; choiceBuffer holds the action label drawn under it.
	 */
	private static TextBuffer hintText = null;
	private static TextBuffer choiceBuffer = new TextBuffer();
	/**
	 * True while the HUD bar needs repainting. Drawing overlay 1 clears it; setFlag, dialog input,
	 * hints and opcode 52 set it.
	 */
	private static boolean running = true;
	/**
	 * HUD button animation: selectedOption is the option shown, optionCount its priority,
	 * lastOption one waiting to slide in, menuState 0 hidden, 1 sliding in, 2 shown, 3 pressed and
	 * 4 sliding out, and introOffset the x position, moving between -29 and 0 by 9 a frame.
	 */
	private static int selectedOption = -1;
	private static int optionCount = 0;
	private static int lastOption = -1;
	private static int menuState = 0;
	private static int introOffset = -29;
	public static int currentLevel2;
	public static int lastItem = 0;
	/**
	 * True while the pause menu handles input; toggling sound there plays effect 2 once instead of
	 * restarting the looping tune.
	 */
	private static boolean hasData = false;
	/**
	 * Highlighted row of the pause menu, an index into cursorFrames kept within range by a modulo.
	 */
	private static int actionTimer;
	/**
	 * Text ids of the pause menu rows; processInput dispatches on the id of the highlighted row.
	 */
	private static short[] cursorFrames = { 124, 117, 118, 130 };
	/**
	 * Inventory overlay state: focusRow is the tab (0 or 1) and fogColor the previous tab; cameraX
	 * is the selected item row and cameraY the item count; cameraZ and gravityLevel are reused as
	 * drawing coordinates.
	 */
	private static int focusRow, fogColor, cameraX, cameraY, cameraZ;
	/**
	 * firstRow is the top visible inventory row, fallSpeed the number of rows shown and dashTimer
	 * the number of listed items; gravityLevel is also reused as a y cursor by drawList.
	 */
	private static int gravityLevel, firstRow, fallSpeed, dashTimer;
	/**
	 * Per-slot horizontal scroll offsets for drawTextLine, so each long line keeps its position
	 * between frames.
	 */
	private static int[] hitTimers = new int[3];
	private static int slideOffset = 0;
	/**
	 * True while the detail view of the selected item is open; bitten by bit 32 and reset by
	 * resetSelectionIfOn.
	 */
	private static boolean bossActive;
	/**
	 * Item indices with a count above zero, in index order, rebuilt by rebuildValidList.
	 */
	private static int[] bossParts;
	/**
	 * bossHealth is reused as the inventory row height. bossPhase counts frames, wrapped to the
	 * frame count of sprites[11] animation 0.
	 */
	private static int bossHealth, bossPhase;
	/**
	 * Per preset, pairs of (item index, amount) that loadPresetStats adds on top of the base
	 * counts; an index of -1 adds nothing.
	 */
	private static byte[][] moveTable = { { 5, 1 }, { 5, 1 }, { -1, -1 }, { 4, 1 } };
	/**
	 * Fade state: activeCount from 0 to 10 is how far the screen is covered, fadeTarget is the
	 * state entered afterwards, and fadeMode is 0 for none, 1 for covering and 2 for uncovering.
	 */
	private static int activeCount, fadeTarget, fadeMode;
	/**
	 * When true, drawFade covers the screen in black; otherwise it blends toward white. startFade
	 * sets it.
	 */
	private static boolean cheatEnabled = false;
	private static int cheatIndex = 0;
	/**
	 * Draw order buffers for paintScreen: cheatKeys lists the slots of depth-sorted entities,
	 * sortKeys holds each slot's packed y and x key, and cheatFlags lists the slots drawn above
	 * them.
	 */
	private static short[] cheatKeys = new short[128];
	private static int[] sortKeys = new int[128];
	private static short[] cheatFlags = new short[128];
	/**
	 * cheatPos is the loading step, or the progress numerator, and cheatTimer the denominator of
	 * drawHud's bar.
	 */
	private static int cheatPos = 0;
	private static int cheatTimer = 0;
	/**
	 * Cleared before entity updates each gameplay frame. If it is above buffer8[2] after the
	 * updates, a yes/no dialog opens.
	 */
	public static int debugLevel = 0;
	/**
	 * Title text id of each main menu page, indexed by the page id on the stack.
	 */
	private static short[] cursorIcons = { 134, 152, 154 };
	/**
	 * Soft key icon frames per main menu page, stored as (right, left) pairs.
	 */
	private static short[] frameSteps = { 4, 5, 4, 3, 4, 3, 2, 3 };
	/**
	 * Soft key commands per main menu page, as pairs read by state 7: the first for keys without
	 * bit 32, the second for bit 32. 136 runs the highlighted entry, and 0 or below does nothing.
	 */
	private static short[] hudColors = { 136, 122, 136, 126, 136, 126, 214, 126 };
	/** Command ids offered on each menu page. */
	private static short[][] frameSets = { { 152, 121, 117, 118, 120, 122 }, { 123, 115, 154 },
			{ 155, 156, 157, 158 } };
	/**
	 * stackTop indexes axisValues and axisDeltas as a stack of menu pages; flagSeen is the first
	 * visible row of the current page, which shows at most five rows.
	 */
	private static int stackTop, flagSeen;
	/**
	 * axisValues holds the page id at each stack level and axisDeltas its highlighted row.
	 * Commands 152 and 154 push a page and 126 pops one.
	 */
	private static int[] axisValues = new int[3];
	private static int[] axisDeltas = new int[3];
	/**
	 * Scratch buffer passed to getText when measuring entry widths in maxWidth.
	 */
	private static TextBuffer emptyText = new TextBuffer("");
	/** Row buffer of 128 pixels used by {@link #drawBand}. */
	private static int[] lookupTable = new int[128];
	/** Scratch rect that receives the bounds of a blocking tile. */
	static int[] rectBuffer = new int[4];
	/** Trigonometric table for 0..90 degrees in 16.16 fixed point. */
	private static int[] palette = new int[91];
	static Random random = new Random();
	// tangent thresholds scaled by 10000
	private static int[][] angleThresholds = { null, null, { 10000 }, null, { 4142, 10000, 24142 }, null,
			{ 2679, 5773, 10000, 17320, 37320 } };
	/**
	 * 48-bit linear congruential state. It starts at 0 and is never seeded in this class, so the
	 * sequence is the same on every run.
	 */
	private static long rngState = 0L;
	/** Position chosen by {@link #slideMove}. */
	public static int hitX;
	/**
	 * Y half of the position left by slideMove.
	 */
	public static int hitY;
	/** Rect of whatever blocked the last collision test. */
	private static int[] hitRect;
	/** Entity slot that blocked the last collision test, or -1 for a tile. */
	public static int hitIndex;
	/**
	 * Value from the options record, passed to FontRenderer.register and prepare and also used as
	 * the frame drawn from sprites[25]; -1 until set.
	 */
	private static int lastKey2 = -1;
	/**
	 * Scratch text reused by drawIcon and readRecord for every text id they draw, so a returned
	 * buffer is only valid until the next call.
	 */
	private static TextBuffer textBox;
	/**
	 * backgroundImage and fontImage are the same font object built from resource 2; fontHighlight
	 * and dataObject share the font built from parseArchive's image.
	 */
	public static Object backgroundImage;
	private static Object fontHighlight;
	private static Object fontImage;
	private static Object dataObject;
	/**
	 * Constructor argument for each of the 32 Layer slots created in boot state 0; state 5
	 * recreates slot 1 from it.
	 */
	private static short[] layerIds = { 80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80,
			80, 80, 80, 80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648 };
	/**
	 * Pairs of (resource id, Layer slot), walked in order by resetSlots to count and unload, and
	 * by runNextSlot to load one at a time.
	 */
	private static short[] assetOrder = { 34, 0, 36, 1, 38, 2, 40, 3, 44, 4, 46, 5, 48, 6, 50, 7, 52, 8, 54, 9, 56,
			10, 58, 11, 60, 12, 62, 13, 64, 14, 66, 15, 70, 16, 74, 17, 76, 18, 80, 19, 72, 20, 78, 21, 82, 22, 84,
			23, 86, 24, 88, 25, 42, 26, 68, 27, 6, 28, 90, 29, 92, 30, 94, 31 };
	/**
	 * Maps the tile-set byte at the start of an area's map data to the Layer slot of its tile
	 * sheet.
	 */
	private static byte[] levelIds = { 29, 30, 31 };
	static Layer[] sprites = new Layer[32];
	/**
	 * Count of assets flagged as needed but not yet loaded, set by resetSlots; the loading states
	 * use it as their number of load steps.
	 */
	private static int levelRows;
	/**
	 * Position in assetOrder where runNextSlot resumes, always even.
	 */
	private static int assetLoadIndex;
	/**
	 * Nine shorts per level, read at curTileIndex * 9: field 1 is the path file, 2 the tree file,
	 * 3 the first entry id, 4 the script entry, 5 the title text, 6 the intro text and 8 a
	 * resource passed to FontRenderer.load; -1 skips that part.
	 */
	private static short[] levelTable = { -1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1,
			30, 31, 1, 2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4 };
	/**
	 * Starting value of currentLevel2 for each level, set by loadLevel.
	 */
	private static int[] maskTable = { 7665, 8187, 8191, 8191 };
	/**
	 * Ranges [start, end) of script bank resource ids: row 0 is loaded for every game, row level +
	 * 1 for that level.
	 */
	private static short[][] rangeTable = { { 96, 109 }, { 109, 123 }, { 123, 134 }, { 134, 138 }, { 138, 149 } };
	/**
	 * curTileIndex is the running level, 0 to 3. currentLevel is the level of the saved game, or
	 * -1 when there is none, and decides whether Continue is offered.
	 */
	private static int curTileIndex = -1;
	private static int currentLevel = -1;
	/**
	 * Bit n is set once level n is completed in story mode; it unlocks level select entries and
	 * decides whether New Game asks first.
	 */
	private static int busyCount = 0;
	/**
	 * Per level, triples of (entry id, map resource, object resource), one per area. An area's
	 * index in this list is its levelKey.
	 */
	private static byte[][] pathTable = { { 0, 10, 19, 1, 9, 18, 2, 8, 17 }, { 0, 11, 20, 1, 12, 21 },
			{ 0, 13, 22, 1, 14, 23 }, { 0, 15, 24, 1, 16, 25 } };
	/**
	 * lastRecordA is the entry id stored with the save; lastLevelKey is the index of the area now
	 * loaded, or Integer.MIN_VALUE when none is.
	 */
	private static int lastRecordA = Integer.MIN_VALUE;
	private static int lastLevelKey = Integer.MIN_VALUE;
	/**
	 * Index of the area being entered, set by setState(int, boolean) and copied into lastLevelKey
	 * when loading starts.
	 */
	private static int levelKey;
	/**
	 * levelDataLength and levelLength are the map and object resource ids of the area being
	 * loaded; stepLimit is the number of tile codes in stepBuffer.
	 */
	private static int levelDataLength, levelLength, stepLimit;
	/**
	 * Sheet frame for each tile code of the area; a negative frame paints the tile black.
	 */
	private static short[] stepBuffer;
	/**
	 * Two bytes per map tile: the tile code, 255 for nothing, and flip flags passed to
	 * Layer.place.
	 */
	private static byte[] cachedBytes;
	/** Map size in tiles. */
	/** Map size in pixels. */
	private static int mapWidth, mapHeight, mapCells, mapPixelWidth, mapPixelHeight;
	/** Tile flags, one byte per 6x6 cell. */
	private static byte[] cachedBytesB;
	/**
	 * Collision grid size in cells, four per 24-pixel tile in each direction.
	 */
	private static int collisionWidth, collisionHeight;
	/**
	 * Layer slot of the current area's tile sheet, -1 before any area loads.
	 */
	private static int activeTileSet = -1;
	/**
	 * Script engine that runs bank code and calls back into executeOpcode with opcodes and
	 * arguments.
	 */
	public static Screen mainPanel;
	/**
	 * Step of the collection sequence in runStateStep; resetState puts it back to 0.
	 */
	private static int panelX;
	/**
	 * Action bit last passed to setMode; addActionSprite maps it to a launch kind and a popup
	 * text.
	 */
	private static int panelY;
	/**
	 * Scratch buffer that saveGame serializes an area into before copying the exact size into
	 * cachedTables.
	 */
	private static byte[] levelCacheBuffer = new byte[1280];
	/**
	 * Per area, the bytes written by saveGame; cachedTableSizes is 1 once an area was saved on
	 * leaving or at a checkpoint. Both are stored with the game.
	 */
	private static byte[][] cachedTables = new byte[10][];
	private static byte[] cachedTableSizes = new byte[10];
	/**
	 * Number of entities in the loaded area for which isInteractive holds. Each one's speed is its
	 * 1-based position in load order, which saveGame and the restore path both rely on.
	 */
	private static short soundLength;
	/**
	 * In-memory save used in level select mode instead of the record store.
	 */
	private static byte[] sampleBuffer = new byte[512];
	/**
	 * Area graph from opcode 18, in records of five bytes: an area id and up to four neighbour
	 * ids, -1 for none. scriptVarOffset marks the end of the used part.
	 */
	private static byte[] pathEdges = new byte[60];
	private static int scriptVarOffset = 0;
	/**
	 * Number of four-short records in envelopeTable.
	 */
	private static short pathCount = 0;
	private static short[] envelopeTable = new short[80];
	/**
	 * gameTicks is the key of the selected path target, lastFrameTick its record offset in
	 * envelopeTable, and bestTime and bestScore the x and y the player is guided to;
	 * Integer.MIN_VALUE means unset.
	 */
	public static int gameTicks = Integer.MIN_VALUE;
	private static int lastFrameTick = Integer.MIN_VALUE;
	public static int bestTime = Integer.MIN_VALUE;
	public static int bestScore = Integer.MIN_VALUE;
	/**
	 * Capacity of the path search queue in entries; pathNodes holds three shorts per entry.
	 */
	private static int bufferSize = 1024;
	/**
	 * Queue of (row, column, depth) triples for findPath, allocated once and reused; pathData is
	 * its visited bit set and pathIndex the end of the queue.
	 */
	private static short[] pathNodes = null;
	private static byte[] pathData = null;
	private static int pathIndex = 0;
	/**
	 * Current guidance path as (y, x) pairs; mapRevision is set to -1 whenever a new path replaces
	 * it.
	 */
	public static short[] mapTiles;
	public static int mapRevision = 0;
	/**
	 * 0 in story mode, which saves to the record store, and 1 in level select mode, which saves to
	 * sampleBuffer and leaves out the area tables.
	 */
	private static int difficulty2 = 0;
	/**
	 * Play phase set by applyPhase, 0, 1 or 2. It changes camera framing, which HUD option is
	 * offered, which hints may show and whether health bars are drawn.
	 */
	static int inputState = 0;
	/**
	 * columnCount is the phase requested through setPhase; columnIndex counts frames since
	 * applyPhase, and phase 2 resolves to the request after 10.
	 */
	private static int columnCount = 0;
	private static int columnIndex = 0;
	/**
	 * Set while a script sequence runs: it hides the HUD soft keys and the player's health bar,
	 * blocks hints and HUD input.
	 */
	static boolean busy = false;
	/**
	 * Cleared when an area finishes loading and set when a yes answer restarts the level.
	 */
	static boolean gameOver = false;
	/**
	 * Node tree of the level's objectives, loaded from the tree file; updateTreeNode describes its
	 * layout.
	 */
	private static short[] menuTree;
	/**
	 * currentState is the active node id or -1; currentSubState, eventKind and eventTable are that
	 * node's state, kind and records of four ints.
	 */
	private static int currentState = 0;
	private static int currentSubState = 0;
	private static int eventKind = 0;
	private static int[] eventTable = null;
	/**
	 * Frames to wait after the active node's goals are met before it is completed.
	 */
	private static int hintDelay = 0;
	/**
	 * changedFlag, changedIndex and eventArgB describe the event handleEvent is processing; they
	 * are reset when it returns.
	 */
	private static int changedFlag = 0;
	private static int changedIndex;
	private static int eventArgB;
	/**
	 * Frame counter for the selection box animation, advanced once per gameplay frame.
	 */
	private static int animFrame2 = 0;
	/**
	 * Option bits: bit 0 sound, bit 1 vibration. Stored in the options record.
	 */
	private static byte difficulty = 2;
	private static SoundPlayer gameRecord = SoundPlayer.getInstance();
	/**
	 * Sound resource for each sound index used by playSoundEffect.
	 */
	private static int[] bonusIds = { 150, 151, 149 };
	/**
	 * Time of the last sound start, used to keep starts 1.5 seconds apart.
	 */
	private static long lastSoundTime = -1L;
	/**
	 * Selected row of the options list, 0 to 3, shared by the options screen and the in-game
	 * options overlay.
	 */
	private static int comboCount2;
	/**
	 * Text ids of the options rows, used only to size the panel.
	 */
	private static short[] cursorFrames2 = { 138, 137, 141, 140, 221, 222, 127 };
	/**
	 * Paged text screen state from initList: title id, current page, first line (1-based), last
	 * page, text, line table, line height, total lines and lines on the current page.
	 */
	private static int highlightIndex2 = -1;
	private static int currentPage = 0;
	private static int firstVisibleLine = 0;
	private static int lastPage = 0;
	private static TextBuffer itemBuffer = new TextBuffer();
	private static short[] itemTable = null;
	private static int itemCountTotal = 0;
	private static int firstItem = 0;
	private static int itemFlags = 0;
	/**
	 * Toggled by options row 2 and stored with the options. While it is false, tutorial hint
	 * popups from tryShowList and the hint scan of state 13 do not run.
	 */
	private static boolean musicOn = true;
	/**
	 * eventCount holds bits of hints waiting to be shown and doneFlags bits already shown or
	 * handled; both are saved with the game.
	 */
	private static int eventCount = 0;
	private static int doneFlags = 0;
	/**
	 * Scrolling text screen state from setListData: text, line table, first visible line
	 * (1-based), total lines and lines per page.
	 */
	private static TextBuffer eventBuffer;
	private static short[] eventTable2;
	private static int eventTimer, eventLimit, eventFlags;
	/**
	 * The play timer advances only while true; level completion clears it.
	 */
	private static boolean eventsActive = true;
	/**
	 * elapsedMillis is play time in milliseconds and actionCount the number of action entities
	 * launched; doneMillis is divided by actionCount for the completion percent.
	 */
	private static int elapsedMillis, actionCount;
	public static int doneMillis;
	/**
	 * More Games menu. State 19 runs it, and its isDone result decides whether menu command 121 is
	 * shown.
	 */
	private static MoreGamesMenu animation;

	static {
		String[] codes = { "1379", "9731", "9931", "9933", "9937", "7731", "7733", "7713", "7719", "7737" };
		String[] labels = { "WIGGENWELD +1", "REVIVE +1", "GOD MODE", "END CHAPTER" };
		// The menu is built in boot; startScene and restoreLevel drop it and state 23 builds it
		// again when it is null.
		animation = null;
	}

	/**
	 * setState(0) has no entry action, so it only selects state 0; the first tick then runs the
	 * boot step.
	 */
	public GameLogic() {
		gameCanvas = this;
		setState(0);
	}

	/**
	 * Restarts timing from now, so the paused gap is not counted, locks input for five ticks and
	 * restarts the looping tune when a menu state is showing.
	 */
	public static void resume() {
		if (paused) {
			paused = false;
			lastTick = System.currentTimeMillis();
			resetInput(5);
			if (isSpecialState()) {
				playSoundEffect(0, true);
			}
		}
	}

	/**
	 * States whose screens keep looping sound 0; updateState and resume both use this list.
	 */
	private static boolean isSpecialState() {
		return (currentState2 == 7 || currentState2 == 16 || currentState2 == 18
				|| currentState2 == 24 || currentState2 == 20
				|| currentState2 == 8 || currentState2 == 9) ? true : false;
	}

	/**
	 * In gameplay the popup and HUD overlays are swapped for the pause menu, so play resumes into
	 * that menu rather than straight into the action.
	 */
	public static void pause() {
		paused = true;
		stopSound();
		if (currentState2 == 13) {
			clearFlag(9);
			clearFlag(1);
			setFlag(2);
		}
		// Clears every flag so no key stays down while paused. This lock count is replaced by the
		// one set in resume.
		resetInput(10);
	}

	/**
	 * Active means down as of the last tick, which includes keys pressed earlier and not yet
	 * released or cleared.
	 */
	private static boolean isActive(int flags) {
		return ((activeFlags & flags) != 0) ? true : false;
	}

	/**
	 * Reads the same bits as isTriggered: keys that became active on this tick.
	 */
	static boolean isHeld(int flags) {
		return ((heldFlags & flags) != 0) ? true : false;
	}

	private static boolean isTriggered(int flags) {
		return ((triggeredFlags & flags) != 0) ? true : false;
	}

	/**
	 * Sets the lock count and drops all latched key state. With 0 it only clears, which handlers
	 * use so a key they consumed is not seen again in the same tick.
	 */
	private static void resetInput(int mode) {
		inputLockDepth = mode;
		activeFlags = 0;
		heldFlags = 0;
		triggeredFlags = 0;
		pendingFlags = 0;
		clearMask = 0;
	}

	/**
	 * Presses wait in pendingFlags for the next tick; in state 19 they go straight to the More
	 * Games menu.
	 */
	public static void pressKeys(int flags) {
		if (inputLockDepth > 0) {
			return;
		}
		if (currentState2 == 19) {
			animation.handleKeys(flags);
			return;
		}
		pendingFlags |= flags;
	}

	/**
	 * Release bits collect in clearMask and take effect at the next tick.
	 */
	public static void releaseKeys(int flags) {
		clearMask |= flags;
	}

	/**
	 * Called once per frame: updates the clock and input latches, runs updateState until it stops
	 * asking for another pass, then marks the frame ready for paintScreen.
	 */
	public static void tick() {
		++frameCounter;
		Thread.yield();
		if (paused) {
			return;
		} else {
			long now0 = System.currentTimeMillis();
			// The time since the previous tick, in milliseconds, narrowed to int.
			elapsedTime = (int) (now0 - lastTick);
			lastTick = now0;
			// The input lock counts down once per unpaused tick. pressKeys drops every press
			// while the count is above zero. Paused ticks return earlier and never reduce it.
			if (inputLockDepth > 0) {
				inputLockDepth--;
			}
			int oldFlags = activeFlags;
			// Example: active 0b0100, clear 0b0100 and pending 0b0001 give 0b0001, and 0b0001 is
			// also reported as newly pressed.
			activeFlags = (activeFlags & ~clearMask) | pendingFlags;
			// flags that became active during this tick
			triggeredFlags = heldFlags = activeFlags & ~oldFlags;
			// Keeps release bits only for keys that were also pressed in the same interval, so a
			// press and release between two ticks shows as active for one tick and is cleared on
			// the next.
			clearMask &= pendingFlags;
			pendingFlags = 0;
			dirty2 = false;
			// Runs updateState repeatedly within a single tick for as long as dirty stays set.
			// dirty2 is false for the whole loop so other code can tell a tick is in progress.
			do {
				updateState();
			} while (dirty);
			dirty2 = true;
			return;
		}
	}

	/**
	 * Runs the entry action of a state, then selects it; stateStep becomes -1 so updateState sees
	 * 0 on the state's first run.
	 */
	private static void setState(int state) {
		switch (state) {
			case 1:
				final Layer layer1 = sprites[0];
				// Logo screens are drawn once into the backdrop, and states 1 to 3 only blit it.
				layer1.load("/logo.png");
				countdown = 3000;
				paint();
				Layer.setGraphics(graphics);
				layer1.place(0, 64, 74, 0);
				break;

			case 2:
				sprites[0].release();
				final Layer layer = sprites[1];
				layer.load("/wb.png");
				layer.flags = (layer.flags | 4096);
				countdown = 3000;
				paint();
				Layer.setGraphics(graphics);
				layer.place(0, 64, 74, 0);
				break;

			case 3:
				Layer.setGraphics(graphics);
				sprites[28].place(0, 0, 0, 0);
				// Falls back to frame 0 while lastKey2 is still at its initial -1.
				sprites[25].drawFrame(lastKey2 >= 0 ? lastKey2 : 0);
				countdown = 3000;
				break;

			case 5:
				sprites[1].release();
				// Slot 1 is recreated from its id so the loader can load it again later.
				sprites[1] = new Layer(layerIds[1]);
				paint();
				// Flags the menu assets as needed and counts the missing ones into levelRows.
				resetSlots(0);
				cheatPos = 0;
				// Loading finishes at this step: four setup steps plus one per pending asset.
				cheatTimer = levelRows + 4;
				break;

			case 11:
				paint();
				cheatPos = 0;
				// Progress bar scale for area loading, where state 11 sets cheatPos as a
				// percentage.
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
				// Leaving a game rather than the title screen tears down the script engine, level
				// data, node tree, entities and area caches before the menu loads.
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
					System.gc();
				}
				cheatPos = 0;
				resetSlots(1);
				cheatTimer = 0;
				// Replaces the 0 from the line above with the number of pending menu assets.
				cheatTimer = levelRows;
				sprites[28].load(6);
				sprites[25].load(88);
				paint();
				Layer.setGraphics(graphics);
				sprites[28].place(0, 0, 0, 0);
				sprites[25].drawFrame(lastKey2 >= 0 ? lastKey2 : 0);
				playSoundEffect(0, true);
				break;
		}
		currentState2 = state;
		stateStep = -1;
	}

  private static synchronized void updateState()
  {
    // Cleared first, so tick's loop ends unless a handler asks for another pass.
    dirty = false;
    frameTick = frameTick + 1;
    stateStep = stateStep + 1;

    // Mode 1 is set only around this call, and the sound player is given 0 again afterwards.
    if (isSpecialState()) {
      gameRecord.setMode(1);
      playSoundEffect(0, true);
      gameRecord.setMode(0);
    }

    switch (currentState2)
    {
    case 0:
    {
      // Boot creates the backdrop, the 32 Layer slots, the trigonometry table, the fonts, the More
      // Games menu and the first two logo images, then reads the options and moves to state 1.
      graphics = (backdrop = Image.createImage(168, 168)).getGraphics();

      for (int i = 0; i < 32; i++) {
        sprites[i] = new Layer(layerIds[i]);
      }

      byte[] data = ResourceStream.loadBytes(0);
      // j counts entries and k bytes, so the 91 entries take 364 bytes of resource 0.
      int j = 0;

      // four little-endian bytes per palette entry
      for (int k = 0; j < palette.length; k += 4) {
        palette[j] = ((data[k] & 0xFF | (data[(k + 1)] & 0xFF) << 8 | (data[(k + 2)] & 0xFF) << 16 | (data[(k + 3)] & 0xFF) << 24));

        j++;
      }

      FontRenderer.load(ResourceStream.load("/hdr"));
      textBox = new TextBuffer("");
      byte[] fontPng = ResourceStream.loadBytes(2);
      byte[] fontMetrics = ResourceStream.loadBytes(1);
      // backgroundImage and fontImage refer to the same font object.
      backgroundImage = (fontImage = FontRenderer.create(Image.createImage(fontPng, 0, fontPng.length), fontMetrics));

      FontRenderer.setFont(fontImage);
      // parseArchive writes resource 3 into fontPng from byte 41 on and decodes the result, so the
      // second font reuses the leading bytes of the first font's image data.
      fontHighlight = (dataObject = FontRenderer.load(parseArchive(fontPng, ResourceStream.loadBytes(3))));

      openMoreGames();

      try
      {
        ResourceStream firstStream = new ResourceStream(4);
        sprites[0].load(firstStream);
        firstStream.close();

        ResourceStream secondStream = new ResourceStream(5);
        sprites[1].load(secondStream);
        secondStream.close();

        sprites[13].load(62);
      } catch (Exception localException1) {
      }
      // Vibration defaults to on; when an options record exists, reading it next replaces this
      // byte.
      difficulty = (byte)(difficulty | 0x2);

      saveRecord(0, false);

      // The value read from the options, or -1, is passed through register and stored back.
      lastKey2 = FontRenderer.register(lastKey2);
      setState(1);
      return;
    }
    case 1:
      // Each logo screen lasts 3000 ms.
      if ((countdown = countdown - elapsedTime) <= 0) {
        setState(2);
      }
      return;
    case 2:
      if ((countdown = countdown - elapsedTime) <= 0) {
        setState(5);
      }
      return;
    case 3:
      countdown = (countdown - elapsedTime);
      // Keys in mask 4112 skip the rest of the 3-second title splash.
      if ((isTriggered(4112)) || (countdown <= 0)) {
        setState(6);
      }
      return;
    case 5:
      // Menu load, one step per tick: step 0 calls FontRenderer.prepare and preload, 1 attaches
      // the sound player, 2 does nothing, 3 builds the script Screen, then one asset per step
      // until cheatTimer. A step that throws is not counted and is tried again next tick.
      System.gc();
      try {
        if (cheatPos == 0) {
          FontRenderer.prepare(lastKey2);
          FontRenderer.preload(5);
        } else if (cheatPos == 1) {
          gameRecord.attach(gameCanvas);
        } else if (cheatPos != 2) {
          if (cheatPos == 3) {
            (mainPanel = new Screen()).init(SharedData.table);
            mainPanel.host = gameCanvas;
            mainPanel.stopAll();
            mainPanel.clear();
            mainPanel.release();
          }
          else if (cheatPos < cheatTimer) {
            runNextSlot();
          } else if (cheatPos == cheatTimer) {
            // The options are written once the menu assets are in, then the title splash shows.
            saveRecord(0, true);
            setState(3);
          }
        }
        cheatPos = (cheatPos + 1);
      } catch (Exception localException4) {
      }
      System.gc();
      return;
    case 6:
      // 8912992 is 8912960 plus bit 32: a key from 8912960 starts the menu with sound on, bit 32
      // alone starts it with sound off.
      if (isTriggered(8912992)) {
        setSoundEnabled(isTriggered(8912960));
        resetInput(0);
        setState(23);
      }
      return;
    case 7:
      // Keys in 4112 run the highlighted entry; the next branch moves the highlight with
      // wrap-around.
      if (isActive(4112)) {
        resetInput(0);
        handleCommand(frameSets[axisValues[stackTop]][axisDeltas[stackTop]]);
      } else if (isTriggered(33283)) {
        // While busyCount is 0 or 1 the level select highlight does not move.
        if ((axisValues[stackTop] == 2) && (busyCount <= 1)) {
          return;
        }
        int length = frameSets[axisValues[stackTop]].length;

        // Keys in 513 move to the previous row, any other key in 33283 to the next.
        int step = isTriggered(513) ? -1 : 1;
        // Wrapping back from row 0 on a page longer than five rows shows the last five, and the
        // row becomes length, which the next line turns into length - 1. Example: length 6 gives
        // flagSeen 1 and row 5.
        if ((length > 5) && (axisDeltas[stackTop] == 0) && (step < 0)) {
          flagSeen = (length - 5);
          axisDeltas[stackTop] = length;
        }
        // Adding length keeps the sum non-negative before the modulo.
        axisDeltas[stackTop] = ((step + axisDeltas[stackTop] + length) % length);

        // skip entries that are hidden or unavailable
        for (short item = frameSets[axisValues[stackTop]][axisDeltas[stackTop]]; (item < 0) || ((item == 121) && (!animation.isDone())) || ((item == 123) && (currentLevel == -1)) || ((item == 154) && (busyCount <= 0)) || ((axisValues[stackTop] == 2) && (isBitClear(item - 155))); item = frameSets[axisValues[stackTop]][axisDeltas[stackTop]]) {
          axisDeltas[stackTop] = ((step + axisDeltas[stackTop] + length) % length);
        }

        if ((axisDeltas[stackTop] >= length) && (step < 0)) {
          flagSeen = (axisDeltas[stackTop] + 1 - 5);
        } else if ((axisDeltas[stackTop] >= 5) && (step > 0)) {
          // Moving forward past the fifth visible row scrolls so the highlight is the last of
          // five. Example: row 5 gives flagSeen 1.
          flagSeen = (axisDeltas[stackTop] + 1 - 5);
        } else if (axisDeltas[stackTop] < flagSeen) {
          // Moving above the window scrolls it so the highlight is the top row.
          flagSeen = axisDeltas[stackTop];
        }
        resetInput(0);
      } else if (isTriggered(8912992)) {
        // Soft keys: hudColors holds two commands per page, the second one for bit 32.
        short command = hudColors[((axisValues[stackTop] << 1) + (isTriggered(32) ? 1 : 0))];

        resetInput(0);
        if (command == 136) {
          handleCommand(frameSets[axisValues[stackTop]][axisDeltas[stackTop]]);
        } else if (command > 0) {
          handleCommand(command);
        }
      }
      // Input is always cleared at the end, so a key acts only once.
      resetInput(0);
      return;
    case 8:
      // Overwrite prompt: 8917104 is 8917072 plus bit 32. A key from 8917072 deletes the save and
      // starts level 0 with preset 0; bit 32 alone returns to the menu.
      if (isHeld(8917104)) {
        if (isHeld(8917072)) {
          stopSound();
          deleteSave();

          loadFirstBank();

          loadPresetStats(0);
          startScene(0);
        } else {
          setState(7);
          resetInput(0);
        }
      }
      return;
    case 9:
      // Exit prompt: confirm shows the exit screen, bit 32 returns to the menu.
      if (isTriggered(8917072)) {
        setState(22);
      }
      else if (isTriggered(32)) {
        setState(7);
        resetInput(0);
      }
      return;
    // Level intro text: confirm stops the sound and enters the level's first area without a fade;
    // other keys page the text.
    case 10:
      if (isTriggered(8912960)) {
        resetInput(0);

        gameRecord.stop();

        // levelTable holds nine shorts per option, so selectedOption must be 0 to 3; this reads
        // field 3.
        setState(levelTable[(curTileIndex * 9 + 3)], false);
      }

      scrollListInput();
      return;
    case 11:
      try {
        // Area load, one step per tick so the progress bar can redraw. Step 0 caches the area
        // being left and its carried entities are removed first, then frees the old area.
        if (stateStep == 0) {
          if (lastLevelKey != -2147483648) {
            removeObjects();

            saveGame(true);
          }

          lastLevelKey = levelKey;
          clearState();

          cheatPos = 5;
          return;
        }
        if (stateStep == 1) {
          // Step 1 reads the map: a tile-set byte, a tile code count, that many frame shorts,
          // width and height in tiles, then two bytes per tile.
          int dataId = levelDataLength;
          try {
            ResourceStream stream = new ResourceStream(dataId);

            activeTileSet = levelIds[stream.read()];
            stepBuffer = new short[stepLimit = stream.read() & 0xFF];

            for (int i = 0; i < stepLimit; i++) {
              stepBuffer[i] = stream.readInt16();
            }
            mapWidth = (stream.read() & 0xFF);
            mapHeight = (stream.read() & 0xFF);

            mapCells = (mapWidth * mapHeight);
            // Example: a 20 x 15 tile map is 480 x 360 pixels, has an 80 x 60 collision grid, and
            // gives maxViewX 352 and maxViewY 232.
            mapPixelWidth = (mapWidth * 24);
            mapPixelHeight = (mapHeight * 24);

            int pixelWidth = mapPixelWidth;
            int pixelHeight = mapPixelHeight;

            maxViewX = (pixelWidth - 128);
            maxViewY = (pixelHeight - 128);

            cachedBytes = ResourceStream.readFully(stream, mapCells << 1, new byte[mapCells << 1]);

            collisionWidth = (mapWidth << 2);
            collisionHeight = (mapHeight << 2);
            clearBytes(cachedBytesB = new byte[collisionWidth * collisionHeight]);

            stream.close();
          } catch (Exception localException2) {
          }
          cheatPos = 10;
          return;
        }
        if (stateStep == 2) {
          int dataId = levelLength;
          try {
            boolean playerFound = false;
            ResourceStream stream = new ResourceStream(dataId);
            ByteStream saved = new ByteStream();

            // Restoring applies when the area is entered into gameplay and it already has a cached
            // entity table.
            boolean restoring = (menuMode == 13) && (cachedTables[lastLevelKey] != null);

            if (restoring) {
              saved.wrap(cachedTables[lastLevelKey]);
            }
            soundLength = 0;

            // Object records: type 0 is a player candidate, 1 a blocked rectangle, 50 a script
            // entry, and any other byte an entity of that type.
            while (stream.available() > 0)
            {
              int type;
              switch (type = stream.read() & 0xFF)
              {
              case 0:
              {
                Counter localCounter = newSprite(0).load(stream);

                // Only the first type-0 record becomes the player, and its position and facing
                // become the spawn values.
                if (playerSprite == null) {
                  playerFound = true;

                  playerSprite = localCounter;

                  ballSpeed = localCounter.posX;
                  ballX = playerSprite.posY;

                  ballY = playerSprite.byteStats[0];
                }
                continue;
              }
              case 1:
              {
                // fill a pixel rectangle into the collision grid, 6 pixels per cell
                short left = stream.readInt16();
                short top = stream.readInt16();
                // Stored cells are the data byte plus one, so 0 always means a free cell.
                int value = 1 + stream.read();
                short width = stream.readInt16();
                short height = stream.readInt16();

                byte cell = (byte)value;

                int bottom = top + height;
                int right = left + width;

                // An edge more than 3 pixels into a cell rounds to the next cell. Example: left 10
                // is 4 into cell 1, so filling starts at cell 2; left 9 starts at cell 1.
                int startCol = left % 6 > 3 ? left / 6 + 1 : left / 6;
                int endCol = right % 6 > 3 ? right / 6 + 1 : right / 6;
                int startRow = top % 6 > 3 ? top / 6 + 1 : top / 6;
                int endRow = bottom % 6 > 3 ? bottom / 6 + 1 : bottom / 6;

                if (startCol < 0) startCol = 0;
                if (endCol < 0) endCol = 0;
                if (startCol > collisionWidth) startCol = collisionWidth;
                if (endCol > collisionWidth) endCol = collisionWidth;
                if (startRow < 0) startRow = 0;
                if (endRow < 0) endRow = 0;
                if (startRow > collisionHeight) startRow = collisionHeight;
                if (endRow > collisionHeight) endRow = collisionHeight;

                int index = startRow * collisionWidth + startCol;
                // Jumps from the end of one row span to the start of the next. Example: with 80
                // columns and cells 2 to 5 filled, it skips 77 cells.
                int rowSkip = collisionWidth + startCol - endCol;
                while (startRow < endRow) {
                  for (int col = startCol; col < endCol; col++) {
                    cachedBytesB[(index++)] = cell;
                  }
                  startRow++;
                  index += rowSkip;
                }
                continue;
              }
              case 50:
              {
                short key = stream.readInt16();
                int entryId = stream.readInt16();
                int mode = stream.read();
                int argCount = stream.read();
                int[] args = null;
                if (argCount > 0) {
                  args = new int[argCount];

                  for (int idx = 0; idx < argCount; idx++) {
                    args[idx] = stream.readInt16();
                  }
                }
                int mapped;
                // A positive key is looked up in the whole tree with kind 5, and a match replaces
                // the entry id.
                if ((key > 0) && ((mapped = menuTree == null ? -2147483648 : lookupTransition(0, menuTree.length, 5, key)) != -2147483648)) {
                  entryId = mapped;
                }

                // Mode 0 entries are added only when the area is not being restored after a visit;
                // mode 1 entries are always added, and other modes are skipped.
                if (mode == 0) {
                  if ((restoring) && (cachedTableSizes[lastLevelKey] != 0)) {
                    continue;
                  }
                  mainPanel.addEntry(entryId, args, argCount);
                  continue;
                }
                if (mode == 1) {
                  mainPanel.addEntry(entryId, args, argCount);
                }
                continue;
              }
              default:
              {
                Counter localCounter2;
                addSprite(localCounter2 = newSprite(type).load(stream));

                if (localCounter2.isInteractive()) {
                  // Interactive entities are numbered 1, 2, ... in load order, and their saved
                  // state is read back in that same order.
                  localCounter2.speed = (++soundLength);
                  if (restoring) {
                    localCounter2.load(saved);
                  }
                }

                // The first entity whose type is not 3, 7, 14 or 53 marks where collision tests
                // start.
                if ((bulletCount == 0) && (type != 3) && (type != 7) && (type != 14) && (type != 53))
                {
                  bulletCount = (spriteCount - 1);
                }
                if ((scanStart == 0) && (type != 3) && (type != 14) && (type != 53)) {
                  scanStart = (spriteCount - 1);
                }
                continue;
              }
              }
            }

            stream.close();
            System.gc();

            // The player is reset to state 0 whether it came from this area or was carried over.
            playerSprite.setState(0);

            if (restoring)
            {
              // Entities that had no numbered slot when saved are recreated from their stored type
              // byte.
              short savedCount = saved.nextShort();

              for (int idx = 0; idx < savedCount; idx++) {
                addSprite(newSprite(saved.readByte()).load(saved));
              }

              saved.release();
            }

            // A carried player appears at the marker entity named by rowTimers[0] when it exists,
            // otherwise at the stored spawn.
            if (!playerFound)
            {
              if (rowTimers[0] > 0) {
                Counter start;
                if ((start = findSprite(rowTimers[0])) != null) {
                  ballSpeed = start.posX;
                  ballX = start.posY;
                  ballY = start.byteStats[0];

                  playerSprite.setPosition(ballSpeed, ballX, ballY);
                }
                rowTimers[0] = -1;
              } else {
                playerSprite.setPosition(ballSpeed, ballX, ballY);
              }
            } else {
              playerSprite.setPosition(ballSpeed, ballX, ballY);
            }

            for (int idx = 0; idx < itemCount; idx++)
            {
              if (itemList[idx] != null)
              {
                Counter item;
                if ((item = itemList[idx]).type == 9) {
                  // Carried type-9 entities appear at marker 1 or 2, chosen by byteStats[2], or on
                  // the player when that marker is missing.
                  int slot = item.byteStats[2] == 0 ? 1 : 2;

                  Counter target;
                  if ((target = findSprite(rowTimers[slot])) != null) {
                    item.setPosition(target.posX, target.posY);
                    item.setFacing(target.byteStats[0]);
                  } else {
                    item.setPosition(playerSprite.posX, playerSprite.posY);
                  }
                }

                addSprite(item);
              }
            }

            itemList = null;
            itemCount = 0;

            fullRedraw = true;
          } catch (Exception localException3) {
          }

          // Flags this area's assets, then loads one per tick with progress from 15 to 95.
          resetSlots(2);
          cheatPos = 15;
          return;
        }
        if (stateStep < 3 + levelRows) {
          runNextSlot();

          // Example: levelRows 4 at stateStep 5 gives 15 + 80 * 2 / 4 = 55.
          cheatPos = (15 + 80 * (stateStep - 3) / levelRows);
          return;
        }
        if (stateStep == 3 + levelRows) {
          // Final step: every entity advances once, then in gameplay the player, cursor and anchor
          // are added after the loaded entities.
          for (int idx = 0; idx < spriteCount; idx++) {
            sprites2[idx].advance();
          }

          if (menuMode == 13) {
            addSprite(playerSprite);
            addSprite(cursor = newSprite(201));
            addSprite(anchor = newSprite(202));

            centerOnPlayer(true);

            // Caches the area just entered without marking it visited, so the autosave below
            // includes it.
            if (lastLevelKey != -2147483648) {
              saveGame(false);
            }
            // Story mode writes the save record, level select the memory buffer; the options
            // follow, storing currentLevel.
            if (difficulty2 == 0) {
              saveRecord(1, true);
            } else
              storeProgress(true);
            saveRecord(0, true);

            mainPanel.refresh();

            resetPathTarget();

            computePath();
          } else {
            // Loads that do not end in gameplay centre the view on a fixed point.
            focusPoint(64, 74);
          }
          cheatPos = 100;
          gameOver = false;
          return;
        }
        // The step after that starts uncovering the screen into menuMode.
        if (stateStep == 4 + levelRows) {
          startFade(false, menuMode);
        }
        return;
      }
      catch (Exception localException5) {
        return;
      }
    case 12:
      // Re-entering the loaded area only moves the player to the spawn and uncovers the screen.
      playerSprite.setPosition(ballSpeed, ballX, ballY);
      startFade(false, 13);
      return;
    case 13:
      // Tutorial hints: each pending, not yet shown bit among the first 23 is checked against its
      // own condition.
      for (int bit = 0; bit < 23; bit++) {
        int mask = 1 << bit;

        // The single & evaluates both sides; only bits 32, 64, 256, 2048 and 65536 have conditions
        // here.
        if (musicOn & (eventCount & ~doneFlags & mask) != 0)
          switch (mask)
          {
          case 32:
            if ((inputState == 1) && (playerSprite.byteStats[2] <= 62)) {
              tryShowList(32, 216);
            }
            break;
          case 64:
            if ((inputState == 0) && (playerSprite.byteStats[2] <= 62) && (selectedOption == 0)) {
              tryShowList(64, 217);
            }
            break;
          case 256:
            if ((inputState == 1) && 
              (playerSprite.byteStats[2] <= 62) && (buffer8[1] > 0)) {
              tryShowList(256, 218);
            }
            break;
          case 2048:
            if ((inputState == 1) && (enemySprite != null) && (enemySprite.type == 12)) {
              tryShowList(2048, 219);
            }
            break;
          case 65536:
            if (inputState == 0) {
              tryShowList(65536, 220);
            }
            break;
          default:
            break;
          }
      }
      // debugLevel is cleared, entities from scanStart update, and if it ended above buffer8[2] a
      // yes/no dialog with text 153 opens, whose hint value 1 makes a yes restart the level.
      debugLevel = 0;

      for (int idx = scanStart; idx < spriteCount; idx++) {
        sprites2[idx].update();
      }
      if ((debugLevel > 0) && (buffer8[2] < debugLevel)) {
        openMenuAt(153, 1, 128, 1, 1);
      }

      // Script, overlay or HUD input, then the camera, and the tile ring scrolls last so it
      // matches the new view offset.
      mainPanel.refresh();
      processInput();
      updateCamera();
      scrollTiles();
      switch (inputState) {
      case 0:
        // Offers HUD option 0 with priority 3 while byteStats[2] is at most 31 and item 0 is held;
        // otherwise phase 0 withdraws it.
        if ((playerSprite.byteStats[2] <= 31) && (buffer8[0] > 0))
          updateMenuSelection(0, 1, 3);
        else
          updateMenuSelection(0, 2, 3);
        break;
      case 1:
      case 2:
        if ((playerSprite.byteStats[2] <= 31) && (buffer8[0] > 0)) {
          updateMenuSelection(0, 1, 3);
        }
        else if (!playerSprite.isReady() && (playerSprite.intData[10] & 0x80) != 0) {
          // Offers option 1 with priority 2 while the player is not ready and intData[10] has bit
          // 0x80.
          updateMenuSelection(1, 1, 2);
        }

        // Phase 2 lasts 10 frames and then applies the requested phase: 1 together with camera
        // mode 5, or 0.
        if ((inputState == 2) && (columnIndex >= 10)) {
          if (columnCount == 1) {
            applyPhase(1);

            cameraMode = 5;
            break;
          }
          applyPhase(0);
        }
        break;
      default:
        break;
      }
      columnIndex = (columnIndex + 1);

      // Goal check for the active node: kinds 1 and 17 need each type-4 record's count at or above
      // its target, kind 13 each record's flag at 1. Once met, hintDelay waits 10 frames, then the
      // node is completed with sub-state 2.
      if ((currentState != -1) && (currentSubState == 1))
      {
        int eventId = currentState;
        int kind = eventKind;
        int subState = currentSubState;
        int[] table = eventTable;

        if (subState == 1) {
          boolean complete = true;
          if (hintDelay <= 0) {
            if ((kind == 1) || (kind == 13) || (kind == 17)) {
              for (int i5 = 0; i5 < table.length; i5 += 4)
                if (table[i5] == 4) {
                  switch (kind) {
                  case 1:
                    if (table[(i5 + 3)] < table[(i5 + 2)]) complete = false;
                    break;
                  case 13:
                    if (table[(i5 + 3)] != 1) complete = false;
                    break;
                  case 17:
                    if (table[(i5 + 3)] < table[(i5 + 2)]) complete = false;
                    break;
                  default:
                    complete = false;
                  }
                  if (!complete) {
                    break;
                  }
                }
              if (complete)
                hintDelay = 10;
            }
          } else if (--hintDelay <= 0) {
            setState(eventId, 2);
          }
        }
      }
      animFrame2 = (animFrame2 + 1);

      // Play time accrues in states 13, 14 and 26 while eventsActive is set.
      advanceTimer();
      return;
    case 14:
      // While a pausing overlay is open the world stands still: no script or entity updates, only
      // overlay input, camera and tiles.
      processInput();
      updateCamera();
      scrollTiles();
      advanceTimer();
      return;
    case 16:
      break;
    case 18:
      // Reset prompt: a key from 8912960 erases the save and all progress; any key in 8912992
      // returns to the options screen.
      if (isTriggered(8912992)) {
        if (isTriggered(8912960)) {
          deleteSave();

          resetSaveSlot();

          comboCount2 = 0;
        }
        resetInput(0);
        setState(16);
      }
      return;
    case 19:
      // The More Games menu runs until it has no next step; break reaches the shared back-key
      // handling below.
      if (animation.hasNext()) {
        animation.next();
        break;
      }
      setState(7);
      break;
    case 20:
      if (isTriggered(32)) {
        resetInput(0);
        setState(7);
      }
      scrollCursorInput();
      return;
    case 22:
      // Exit screen: after six seconds or a confirm it stops the script engine and calls
      // SDKMIDlet.a().
      if (((countdown = Math.max(countdown - elapsedTime, 0)) == 0) || (isTriggered(8917072))) {
        mainPanel.stopAll();
        mainPanel.clear();
        mainPanel.release();

        SDKMIDlet.a();

        resetInput(0);
      }

      scrollListInput();
      return;
    case 23:
      // Menu load after a game: one asset per tick, then the main menu. lastLevelKey is cleared so
      // the next area load does not cache a stale area.
      if (animation == null) {
        openMoreGames();
      }
      try {
        runNextSlot();
        cheatPos = (cheatPos + 1);
      } catch (Exception localException6) {
      }
      if (cheatPos >= cheatTimer) {
        cheatPos = cheatTimer;

        setState(7);

        lastLevelKey = -2147483648;
        menuMode = 7;

        flagSeen = 0;
      }
      return;
    case 24:
      if (isTriggered(32)) {
        resetInput(0);
        setState(7);
      } else {
        scrollCursorInput();
      }
      return;
    case 25:
      return;
    case 26:
      processInput();

      updateCamera();
      advanceTimer();

      // Covering fades count activeCount up past 10; uncovering fades count it down to 0.
      if (fadeMode == 1)
      {
        if (++activeCount > 10)
        {
          // Covering into gameplay keeps fadeMode 1, so the screen stays fully covered until a
          // later startFade(false, ...) uncovers it.
          if (fadeTarget != 13) {
            fadeMode = 0;
          }
          setState(fadeTarget);
        }
      }
      else if ((fadeMode == 2) && (--activeCount <= 0))
      {
        fadeMode = 0;

        // Uncovering into gameplay also opens the HUD overlay.
        if (fadeTarget == 13) {
          setFlag(1);
        }
        setState(fadeTarget);
      }
      return;
    default:
      return;
    }

    // shared tail for the sub-screens that break out of the switch
    if (isTriggered(32)) {
      // Leaving these screens writes the options.
      saveRecord(0, true);

      resetInput(0);

      comboCount2 = 0;
      setState(7);
    }

    handleMenuInput();
    resetInput(0);
  }

  private static void paint()
  {
    // Clears the top-left 128 x 149 pixels of the backdrop to black.
    graphics.setClip(0, 0, 128, 149);

    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 149);
  }

	public static void paintScreen(Graphics graphics) {
		// Nothing new has been updated since the last paint.
		if (!dirty2) {
			return;
		}

		dirty2 = false;
		FontRenderer.begin(graphics);
		Layer.setGraphics(graphics);

		try {
			// Any exception while drawing ends this frame's paint without drawing the rest.
			switch (currentState2) {
				case 0:
					clearScreen(graphics);
					return;
				case 1:
				case 2:
				case 3:
					graphics.drawImage(backdrop, 0, 0, 0);
					return;
				case 5:
				case 23:
					if (cheatPos > 0) {
						drawHud(graphics);
					}
					return;
				case 6:
					clearScreen(graphics);
					FontRenderer.setFont(fontImage);
					drawIcon(129, 64, 74, 3);
					drawMenu(4, 5);
					return;
				case 7: {
					clearScreen(graphics);
					if (sprites[28] != null) {
						sprites[28].place(0, 0, 0, 0);
					}

					if (sprites[25] != null) {
						sprites[25].drawFrame(lastKey2 >= 0 ? lastKey2 : 0);
					}

					FontRenderer.setFont(backgroundImage);
					// Rows start at flagSeen, at most five; entries hidden by the same tests state
					// 7 uses take no row.
					short[] frameIds = frameSets[axisValues[stackTop]];
					int menuWidth = maxWidth(frameIds);
					FontRenderer.setFont(fontImage);
					int centerX = menuWidth >> 1;
					int titleY = 50;
					Layer iconLayer = sprites[2];
					int firstVisible = flagSeen;
					int visibleCount = Math.min(frameIds.length - firstVisible, 5);
					int listHeight = visibleCount;

					// hidden entries do not take up a row
					for (int index = 0; index < visibleCount; ++index) {
						short iconId = frameIds[index + firstVisible];
						if (iconId < 0 || iconId == 121 && !animation.isDone() || iconId == 123 && currentLevel == -1 || iconId == 154 && busyCount <= 0) {
							--listHeight;
						}
					}

					// Panel height is one 14-pixel row per shown entry plus one.
					int rowHeight = (listHeight + 1) * 14;
					drawBand(graphics, -436207616, 0, 50, menuWidth, 12);
					drawBand(graphics, -1442840576, 0, 62, menuWidth, rowHeight);
					iconLayer.place(0, 64, 50, 1);
					iconLayer.place(0, 64, 62, 1);
					iconLayer.place(0, 64, rowHeight + 62, 1);
					drawIcon(cursorIcons[axisValues[stackTop]], centerX, 52, 1);
					titleY += 16;
					FontRenderer.setFont(backgroundImage);
					int selectedIndex = axisDeltas[stackTop];
					titleY += 4;

					for (int index = 0; index < visibleCount; ++index) {
						int actualIndex = index + firstVisible;
						short iconId = frameIds[actualIndex];
						if (iconId >= 0 && (iconId != 121 || animation.isDone()) && (iconId != 123 || currentLevel != -1) && (iconId != 154 || busyCount > 0)) {
							if (actualIndex == selectedIndex) {
								FontRenderer.setFont(dataObject);
								// The highlighted row gets a band and the other font.
								drawBand(graphics, -1435340174, centerX - 64, titleY - 1, 128, 14);
								drawIcon(iconId, centerX, titleY, 1);
								FontRenderer.setFont(backgroundImage);
							} else {
								if (iconId == 121) {
									FontRenderer.setFont(fontHighlight);
								} else {
									FontRenderer.setFont(backgroundImage);
								}

								drawIcon(iconId, centerX, titleY, 1);
								// Locked level entries get a dark band drawn over their text.
								if (axisValues[stackTop] == 2 && isBitClear(iconId - 155)) {
									drawBand(graphics, -2113929216, 0, titleY - (FontRenderer.getLineHeight() >> 3), menuWidth, 14);
								}
							}

							titleY += 14;
						}
					}

					// Soft key icons for this page come from frameSteps.
					short menuFrame = frameSteps[axisValues[stackTop] << 1];
					drawMenu(menuFrame, frameSteps[(axisValues[stackTop] << 1) + 1]);
					return;
				}
				case 8:
					drawMenu(graphics, 116);
					return;
				case 9:
					drawMenu(graphics, 125);
					return;
				case 10:
					clearScreen(graphics);
					drawList();
					return;
				case 11:
					drawHud(graphics);
					return;
				case 13:
				case 14:
				case 26: {
					// While fullRedraw is set, the map is not drawn, only the fade; the next
					// scrollTiles rebuilds the ring.
					if (!fullRedraw) {
						graphics.setClip(0, 0, 128, 128);
						// mapX is the view's left edge inside the ring. Example: offsetX 100,
						// tileCol 4 and ringCol 2 give 52; drawX -52 leaves 12 pixels past the
						// image's right edge, so the ring's start is drawn again at splitX 116 for
						// 12 pixels.
						int mapX = offsetX - (tileCol - ringCol) * 24;
						int mapY = offsetY - (tileRow - ringRow) * 24;
						int drawX = 0 - mapX;
						int drawY = 0 - mapY;
						// the 168px backdrop is tiled where it does not cover the 128px view
						int rightWidth = -40 - drawX;
						if (rightWidth > 0) {
							int splitX = drawX + 168;
							int bottomHeight = -40 - drawY;
							if (bottomHeight > 0) {
								int splitY = drawY + 168;
								graphics.setClip(0, 0, splitX, splitY);
								graphics.drawImage(backdrop, drawX, drawY, 0);
								graphics.setClip(0, splitY, splitX, bottomHeight);
								graphics.drawImage(backdrop, drawX, splitY, 0);
								graphics.setClip(splitX, 0, rightWidth, 128);
								graphics.drawImage(backdrop, splitX, drawY, 0);
								graphics.setClip(splitX, splitY, rightWidth, bottomHeight);
								graphics.drawImage(backdrop, splitX, splitY, 0);
							} else {
								graphics.setClip(0, 0, splitX, 128);
								graphics.drawImage(backdrop, drawX, drawY, 0);
								graphics.setClip(splitX, 0, rightWidth, 128);
								graphics.drawImage(backdrop, splitX, drawY, 0);
							}
						} else {
							int bottomHeight = -40 - drawY;
							if (bottomHeight > 0) {
								int splitY = drawY + 168;
								graphics.setClip(0, 0, 128, splitY);
								graphics.drawImage(backdrop, drawX, drawY, 0);
								graphics.setClip(0, splitY, 128, bottomHeight);
								graphics.drawImage(backdrop, drawX, splitY, 0);
							} else {
								graphics.setClip(0, 0, 128, 128);
								graphics.drawImage(backdrop, drawX, drawY, 0);
							}
						}

						graphics.setClip(0, 0, 128, 128);
						int type2Count = 0;
						int type1Count = 0;

						// Entities fall into three layers by delay: 0 is drawn now when on screen,
						// type 3 already being in the backdrop; 1 is depth sorted; 2 is drawn on
						// top.
						for (short i = 0; i < spriteCount; ++i) {
							Counter c = sprites2[i];
							int elevation = c.delay;
							if (elevation == 0) {
								if (c.type != 3) {
									int[] bounds = c.getAreaBox();
									if (offsetX + 128 >= bounds[0] && offsetX <= bounds[2] && offsetY + 149 >= bounds[1] && offsetY <= bounds[3]) {
										c.paint(graphics);
									}
								}
							} else if (elevation == 1) {
								int[] bounds = c.getAreaBox();
								if (c.type == 0 || bounds != null && offsetX + 128 >= bounds[0] && offsetX <= bounds[2] && offsetY + 149 >= bounds[1] && offsetY <= bounds[3]) {
									// y goes in the high half, so sorting orders by y first and x
									// second; the player is always included.
									sortKeys[i] = (c.posY & '\uffff') << 16 | c.posX & '\uffff';
									cheatKeys[type2Count++] = i;
								}
							} else if (elevation == 2) {
								cheatFlags[type1Count++] = i;
							}
						}

						// Sorts cheatKeys[0 .. type2Count - 1] by their sortKeys.
						quickSortKeys(0, type2Count - 1);
						boolean playerDrawn = false;

						for (int i = 0; i < type2Count; ++i) {
							Counter c = sprites2[cheatKeys[i]];
							c.paint(graphics);
							if (c.equals(playerSprite)) {
								playerDrawn = true;
							}
						}

						// Top layer except type 13, then health bars, then type 13 last so those
						// sit above everything.
						for (int i = 0; i < type1Count; ++i) {
							Counter c = sprites2[cheatFlags[i]];
							if (c.type != 13) {
								c.paint(graphics);
							}
						}

						if (inputState != 0) {
							for (int i = 0; i < type2Count; ++i) {
								Counter breakable = sprites2[cheatKeys[i]];
								// Health bars are drawn for type-12 entities without flag 16, and
								// only outside phase 0.
								if (breakable.type == 12 && (breakable.flags & 16) == 0) {
									breakable.drawHealthBar(graphics);
								}
							}
						}

						for (int i = 0; i < type1Count; ++i) {
							Counter breakable = sprites2[cheatFlags[i]];
							if (breakable.type == 13) {
								breakable.paint(graphics);
							}
						}

						if (playerDrawn && !busy) {
							playerSprite.drawPlayerHealthBar(graphics);
						}

						graphics.setClip(0, 0, 128, 149);
						if (currentState2 != 7 && currentState2 != 16) {
							int bitMask = brickCount;
							int frameIndex = 0;
							// Overlay bit 0 also dims the bottom strip under the dialog.
							if ((brickCount & 1) != 0) {
								drawBand(graphics, -1610612736, 0, 128, 128, 21);
							}

							// each set bit of the mask enables one overlay
							for (; bitMask != 0; bitMask >>= 1) {
								if ((bitMask & 1) != 0) {
									switch (frameIndex) {
										case 0: {
											Layer layer = sprites[2];
											// Box dialog: the band 41 to 103 holds an optional
											// title, then the current page centred in what is
											// left. Example: no title, line height 10 and 3 lines
											// give y2 = 41 + (62 - 30) / 2 = 57.
											if (dialogType == 1) {
												drawBand(graphics, -1610612736, 0, 41, 128, 62);
												layer.place(0, 64, 103, 0);
												layer.place(0, 64, 41, 0);
												int titleHeight = 0;
												int titleLines = 0;
												if (highlightIndex != Integer.MIN_VALUE) {
													FontRenderer.setFont(fontImage);
													titleHeight = FontRenderer.getLineHeight();
													titleLines = readRecord(highlightIndex, 64, 44, 128, 1);
													layer.place(0, 64, 46 + FontRenderer.getLineHeight() * titleLines, 0);
												}

												FontRenderer.setFont(backgroundImage);
												short totalGlyphs = pageData[0];
												int lineCount = Math.min(charsPerLine, totalGlyphs - lineIndex * charsPerLine);
												int y2 = 41 + titleHeight * titleLines + (62 - titleHeight * titleLines - lineCount * FontRenderer.getLineHeight() >> 1);
												FontRenderer.drawGlyphs(cacheA, pageData, 1 + lineIndex * charsPerLine, lineCount, 64, y2, 1);
												FontRenderer.setFont(backgroundImage);
												// On the last page of a yes/no dialog both soft key
												// icons show, otherwise only the continue icon.
												if (inputMode == 1 && lineIndex >= lineTotal - 1) {
													drawMenu(4, 5);
												} else {
													drawMenu(10, -1);
												}
											} else {
												// Two-panel dialog: upper text at 0 to 62, lower at
												// 87 to 149, each headed by a speaker name from
												// mapKeyCode. The 1342177280 band goes under the
												// active panel's text and over the inactive panel's.
												drawBand(graphics, -1879048192, 0, 0, 128, 62);
												if (dialogType == 0) {
													drawBand(graphics, 1342177280, 0, 0, 128, 62);
												}

												short glyphCount = 0;
												if (listItems != null) {
													glyphCount = listItems[0];
												}

												if (glyphCount > 0) {
													int lineCount = Math.min(listSize, glyphCount - listPage * listSize);
													FontRenderer.setFont(fontImage);
													int titleHeight = FontRenderer.getLineHeight();
													FontRenderer.setFont(backgroundImage);
													// Text is centred in the panel below a title-height
													// gap, then raised 4 pixels.
													int y3 = titleHeight + (62 - titleHeight - lineCount * FontRenderer.getLineHeight() >> 1) - 4;
													FontRenderer.drawGlyphs(cacheB, listItems, 1 + listPage * listSize, lineCount, 2, y3, 4);
												}

												if (dialogType == 2) {
													drawBand(graphics, 1342177280, 0, 0, 128, 62);
												}

												layer.place(0, 64, 62, 0);
												FontRenderer.setFont(fontImage);
												// A speaker index with no name keeps one line of
												// header space.
												int keyIndex = mapKeyCode(itemIndex);
												int nameLines = 1;
												if (keyIndex >= 0) {
													nameLines = readRecord(keyIndex, 124, 2, 123, 8);
												}

												layer.place(0, 128, 0 + FontRenderer.getLineHeight() * nameLines + 1, 0);
												drawBand(graphics, -1879048192, 0, 87, 128, 62);
												if (dialogType == 2) {
													drawBand(graphics, 1342177280, 0, 87, 128, 62);
												}

												short glyphCount2 = 0;
												if (listItemsB != null) {
													glyphCount2 = listItemsB[0];
												}

												if (glyphCount2 > 0) {
													int lineCount = Math.min(colsB, glyphCount2 - listPageB * colsB);
													FontRenderer.setFont(fontImage);
													int titleHeight = FontRenderer.getLineHeight();
													FontRenderer.setFont(backgroundImage);
													int y4 = titleHeight + 87 + (62 - titleHeight - lineCount * FontRenderer.getLineHeight() >> 1) - 4;
													FontRenderer.drawGlyphs(iconsImageB, listItemsB, 1 + listPageB * colsB, lineCount, 2, y4, 4);
												}

												if (dialogType == 0) {
													drawBand(graphics, 1342177280, 0, 87, 128, 62);
												}

												layer.place(0, 64, 87, 0);
												FontRenderer.setFont(fontImage);
												int keyIndex2 = mapKeyCode(lastIndexB);
												int nameLines2 = 1;
												if (keyIndex2 >= 0) {
													nameLines2 = readRecord(keyIndex2, 2, 89, 123, 4);
												}

												layer.place(0, 0, 87 + FontRenderer.getLineHeight() * nameLines2 + 1, 0);
												drawMenu(10, -1);
											}
											break;
										}
										case 1: {
											Layer layer = sprites[2];
											// HUD bar: the bar, soft keys and hint text are
											// repainted only when running is set; the option
											// button below is placed every frame.
											if (running) {
												graphics.setColor(0);
												graphics.fillRect(0, 128, 128, 21);
												layer.place(0, 64, 128, 0);
												if (!busy) {
													drawMenu(0, 1);
												}

												if (hintText != null) {
													FontRenderer.setFont(backgroundImage);
													int lineHeight = FontRenderer.getLineHeight();
													FontRenderer.drawText(hintText, 64, 148 - lineHeight, 33);
													if (dialogSpeed != 0) {
														FontRenderer.drawText(choiceBuffer, 64, 148, 33);
													}
												}

												running = false;
											}

											int optionIndex = Integer.MIN_VALUE;
											switch (menuState) {
												case 1:
												case 2:
												case 4:
													// The option button sheet has two frames per option,
													// the second for the pressed look.
													optionIndex = 0 + (selectedOption << 1);
													break;
												case 3:
													optionIndex = 0 + (selectedOption << 1) + 1;
													break;
												default:
													break;
											}

											if (optionIndex != Integer.MIN_VALUE) {
												sprites[9].place(optionIndex, introOffset, 129, 0);
											}
											break;
										}
										case 2: {
											// Pause menu: the highlighted row gets a band and the
											// highlight font.
											drawPanel(graphics, 132, 4, 3);
											int rowY = 39;

											for (int row = 0; row < cursorFrames.length; ++row) {
												if (actionTimer == row) {
													drawBand(graphics, -1435340174, 0, rowY - 1, 128, 14);
												}

												FontRenderer.setFont(actionTimer == row ? fontHighlight : backgroundImage);
												drawIcon(cursorFrames[row], 64, rowY, 1);
												rowY += 14;
											}
											break;
										}
										// Inventory overlay: frame 2 of sprites[11] is drawn, then
										// the frame of the current tab.
										case 3: {
											drawBand(graphics, -16777216, 0, 0, 128, 149);
											Layer layer;
											(layer = sprites[11]).place(2, 2, 23, 0);
											layer.place(focusRow, 2, 23, 0);
											if (focusRow == 1) {
												FontRenderer.setFont(fontImage);
												cameraZ = 64;
												gravityLevel = 23;
												gravityLevel = 24;
												drawIcon(144, cameraZ, gravityLevel, 1);
												int arrowY = gravityLevel + 10;
												gravityLevel += 20;
												FontRenderer.setFont(fontHighlight);
												bossHealth = 16;
												// Rows fit between y 44 and 119 at 12 pixels each,
												// so at most 6 show, fewer when there are fewer
												// items.
												fallSpeed = (119 - gravityLevel) / 12;
												if (fallSpeed >= dashTimer) {
													fallSpeed = dashTimer;
												}

												if (cameraX < dashTimer) {
													for (int i = firstRow; i < firstRow + fallSpeed; ++i) {
														cacheA = FontRenderer.getText(bossParts[i] + 198, null);
														int length = 0 + cacheA.length();
														TextBuffer label = new TextBuffer(length + 10);
														label.append(buffer8[bossParts[i]]);
														label.append("X ");
														label.append(cacheA);
														// The selected row scrolls long text with
														// drawTextLine; other rows are clipped to 108
														// pixels.
														if (i == cameraX) {
															graphics.setColor(1846318);
															graphics.fillRect(5, gravityLevel - 3, 115, bossHealth - 3);
															FontRenderer.setFont(fontImage);
															drawTextLine(graphics, label, 14, gravityLevel - 1 + 1, 0);
														} else {
															drawBand(graphics, 855638016, 5, gravityLevel - 3, 115, bossHealth - 3);
															FontRenderer.setFont(fontHighlight);
															int[] clip = saveClip(graphics);
															graphics.setClip(14, gravityLevel, 108, 10);
															FontRenderer.drawText(label, 14, gravityLevel - 1 + 1, 4);
															graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
														}

														gravityLevel += 12;
													}
												}

												// Arrows show when the items exceed the visible
												// rows: one while not on the first item, one while
												// not on the last.
												if (fallSpeed < cameraY) {
													int grey = arrowY;
													if (fallSpeed < cameraY) {
														Layer arrows = sprites[11];
														if (cameraX > 0) {
															arrows.place(5, 115, grey, 0);
														}

														if (cameraX < cameraY - 1) {
															arrows.place(6, 115, 119, 0);
														}
													}
												}

												FontRenderer.setFont(fontImage);
												// Items that canUseItem rejects show a notice,
												// scrolled when wider than 122 pixels.
												if (!canUseItem(bossParts[cameraX])) {
													TextBuffer notice = FontRenderer.getText(161, null).concat(FontRenderer.getText(226, null));
													if (FontRenderer.measureText(notice) > 122) {
														drawTextLine(graphics, notice, 14, 122, 1);
													} else {
														FontRenderer.drawText(notice, cameraZ, 122, 1);
													}
												}

												// Detail view: the name and the wrapped description
												// of the selected item in a framed box.
												if (bossActive) {
													int nameId = bossParts[cameraX] + 198;
													int descriptionId = bossParts[cameraX] + 206;
													FontRenderer.setFont(fontImage);
													cameraZ = 64;
													gravityLevel = 26;
													graphics.setColor(1846318);
													graphics.fillRect(2, gravityLevel - 3, 122, 74);
													graphics.setColor(0);
													graphics.drawRect(2, gravityLevel - 3, 122, 74);
													FontRenderer.setFont(backgroundImage);
													bossHealth = 13;
													if (nameId != -1) {
														gravityLevel += 3;
														drawTextLine(graphics, FontRenderer.getText(nameId, null), 8, gravityLevel, 0);
														FontRenderer.setFont(fontHighlight);
													}

													gravityLevel += bossHealth;
													if (descriptionId != -1) {
														short[] page = FontRenderer.wrapText(cacheA = FontRenderer.getText(descriptionId, null), 98);
														FontRenderer.drawGlyphs(cacheA, page, 1, page[0], 14, gravityLevel, 0);
													}

													drawMenu(-1, 3);
												} else if (bossParts[cameraX] <= 2) {
													// Items 0 to 2 show an extra soft key icon.
													drawMenu(2, 3);
												} else {
													drawMenu(-1, 3);
												}
											} else {
												// First tab: shows the text set by opcode 10 while
												// cursorBuffer[0] is 1.
												FontRenderer.setFont(fontImage);
												cameraZ = 64;
												gravityLevel = 23;
												gravityLevel = 24;
												drawIcon(143, cameraZ, gravityLevel, 1);
												gravityLevel += 20;
												bossHealth = 16;
												if (cursorBuffer[0] == 1 && cursorBuffer[1] != -1) {
													drawIcon(151, 8, gravityLevel, 4);
													FontRenderer.setFont(fontHighlight);
													gravityLevel += bossHealth;
													int code = cursorBuffer[1];
													pageData = FontRenderer.wrapText(cacheA = FontRenderer.getText(code, null), 108);
													FontRenderer.drawGlyphs(cacheA, pageData, 1, pageData[0], 14, gravityLevel, 0);
												}

												drawMenu(-1, 3);
											}
											break;
										}
										case 4:
											drawPage(graphics);
											break;
										case 5:
											drawPanel(graphics, 117, -1, 3);
											drawMenu(graphics, 64, 12);
											break;
										case 6:
											drawPanel(graphics, 130, 4, 5);
											drawIcon(125, 64, 74, 1);
											break;
										case 7: {
											// Level complete: only the fade is drawn for the first
											// 10 frames.
											if (activeCount < 10) {
												drawFade(graphics);
												break;
											}

											clearScreen(graphics);
											FontRenderer.setFont(fontImage);
											// levelTable holds four records of 9 shorts, and field
											// 5 is the title text id. curTileIndex must therefore
											// be in 0..3 here.
											cacheA = FontRenderer.getText(levelTable[curTileIndex * 9 + 5], null);
											FontRenderer.setFont(fontImage);
											pageData = FontRenderer.wrapText(cacheA, 128);
											FontRenderer.drawGlyphs(cacheA, pageData, 1, pageData[0], 64, 6, 1);
											drawIcon(210, 64, 35, 1);
											FontRenderer.setFont(backgroundImage);
											StringBuffer stringBuffer = new StringBuffer();
											// Example: 3725000 ms gives hours 1, minutes 2,
											// seconds 5, shown as 01:02:05; hours are left out
											// when zero.
											int hours = elapsedMillis / 3600000;
											if (hours != 0) {
												if (hours < 10) {
													stringBuffer.append('0').append(hours).append(':');
												} else {
													stringBuffer.append(hours).append(':');
												}
											}

											int minutes = (elapsedMillis - hours * 3600000) / 60000;
											if (minutes >= 0) {
												if (minutes < 10) {
													stringBuffer.append('0').append(minutes).append(':');
												} else {
													stringBuffer.append(minutes).append(':');
												}
											}

											int seconds = (elapsedMillis - hours * 3600000 - minutes * 60000) / 1000;
											if (seconds < 10) {
												stringBuffer.append('0').append(seconds);
											} else {
												stringBuffer.append(seconds);
											}

											int nextY = drawPanel(66, 139, new TextBuffer(stringBuffer.toString()), 0);
											int percent = 0;
											// Percent is doneMillis * 100 / actionCount, clamped
											// to 0..100; zero actions give 0.
											if (actionCount > 0) {
												percent = doneMillis * 100 / actionCount;
											}

											if (percent >= 100) {
												percent = 100;
											} else if (percent <= 0) {
												percent = 0;
											}

											drawPanel(nextY, 211, new TextBuffer(String.valueOf(percent)), 1);
											drawMenu(10, -1);
											break;
										}
										case 8:
											clearScreen(graphics);
											drawList();
											break;
										case 9:
											// The popup box is its text width plus 8 pixels and
											// moves down with dialogOffset.
											if (dialogLine != 0) {
												int boxWidth = FontRenderer.measureText(dialogBuffer) + 8;
												drawBand(graphics, -1610612736, 128 - boxWidth >> 1, 0, boxWidth, 17 + dialogOffset);
												graphics.setColor(0);
												graphics.drawRect(128 - boxWidth >> 1, 0, boxWidth, 17 + dialogOffset);
												FontRenderer.drawText(dialogBuffer, 64, 3 + dialogOffset + FontRenderer.getLineHeight(), 33);
											}
											break;
										default:
											break;
									}
								}

								++frameIndex;
							}
						}
					}

					drawFade(graphics);
					return;
				}
				case 16: {
					clearScreen(graphics);
					graphics.setColor(0);
					graphics.fillRect(0, 128, 128, 21);
					FontRenderer.setFont(backgroundImage);
					// The options panel is as wide as the widest option text; a fourth row is
					// added when a saved level exists.
					int menuWidth = maxWidth(cursorFrames2);
					int contentHeight = 56;
					if (currentLevel != -1 && currentState2 != 14) {
						contentHeight += 14;
					}

					sprites[28].place(0, 0, 0, 0);
					sprites[25].drawFrame(lastKey2 >= 0 ? lastKey2 : 0);
					Layer layer = sprites[2];
					int centerX = menuWidth >> 1;
					drawBand(graphics, -436207616, 0, 50, menuWidth, 12);
					drawBand(graphics, -1442840576, 0, 62, menuWidth, contentHeight);
					layer.place(0, 64, 50, 1);
					layer.place(0, 64, 62, 1);
					layer.place(0, 64, contentHeight + 62, 1);
					FontRenderer.setFont(fontImage);
					drawIcon(117, centerX, 52, 1);
					drawMenu(graphics, centerX, 50);
					return;
				}
				case 18:
					clearScreen(graphics);
					FontRenderer.setFont(fontImage);
					drawIcon(127, 64, 20, 1);
					FontRenderer.setFont(backgroundImage);
					drawIcon(125, 64, 74, 3);
					drawMenu(4, 5);
					return;
				case 19:
					animation.render(graphics);
					return;
				case 20:
					clearScreen(graphics);
					sprites[28].place(0, 0, 0, 0);
					drawPage(graphics);
					return;
				case 22:
					clearScreen(graphics);
					drawList();
					break;
				case 24:
					clearScreen(graphics);
					sprites[28].place(0, 0, 0, 0);
					drawPanel(graphics, 120, -1, 3);
					drawScrollArrows();
					drawScrollBar();
					return;
				case 25:
					return;
				default:
					break;
			}

			return;
		} catch (Exception ex) {
			return;
		}
	}

    private static void writeSave(ByteStream stream) {
        // Save layout, read back in the same order by readSave: current area's entry id, hint
        // bits, counters, node states, cursorBuffer, path key, item counts, currentLevel2, player
        // intData[10], x, y and facing, visited flags, then in story mode ten length-prefixed area
        // tables.
        stream.writeByte((byte)pathTable[curTileIndex][lastLevelKey * 3]);
        stream.writeInt(doneFlags);
        stream.writeInt(eventCount);
        syncCounters(stream, true);
        syncState(stream, true);
        copyStateWords(stream, true);
        stream.writeInt(gameTicks);
        stream.writeBytes(buffer8, buffer8.length);
        stream.writeInt(currentLevel2);
        stream.writeInt(playerSprite.intData[10]);
        stream.writeInt(playerSprite.posX);
        stream.writeInt(playerSprite.posY);
        stream.writeByte(playerSprite.byteStats[0]);
        stream.writeBytes(cachedTableSizes, cachedTableSizes.length);
        // A zero length stands for an empty table.
        if (difficulty2 != 1) {
            for (int i = 0; i < 10; i++) {
                byte[] bArr = cachedTables[i];
                if (bArr == null) {
                    stream.writeShort((short)0);
                } else {
                    stream.writeShort((short)bArr.length);
                    stream.writeBytes(bArr, bArr.length);
                }
            }
        }
    }

    private static void readSave(ByteStream stream) {
        // The entry id goes to lastRecordA, which restoreLevel enters.
        lastRecordA = stream.readByte();
        doneFlags = stream.readInt();
        eventCount = stream.readInt();
        syncCounters(stream, false);
        syncState(stream, false);
        copyStateWords(stream, false);
        // The path key goes through selectPathEntry so its record offset is found again.
        selectPathEntry(stream.readInt());
        stream.readBytes(buffer8.length, buffer8);
        currentLevel2 = stream.readInt();
        // A player object is created if needed, so its data can be filled before any area loads.
        if (playerSprite == null) {
            playerSprite = newSprite(0);
        }
        playerSprite.intData[10] = stream.readInt();
        ballSpeed = stream.readInt();
        ballX = stream.readInt();
        ballY = stream.readByte();
        cachedTableSizes = stream.readBytes(10, new byte[10]);
        if (difficulty2 != 1) {
            for (int i = 0; i < 10; i++) {
                short sh = stream.nextShort();
                if (sh == 0) {
                    cachedTables[i] = null;
                } else {
                    cachedTables[i] = stream.readBytes(sh, new byte[sh]);
                }
            }
        }
    }

    /**
     * Forgets the saved level as well as all progress.
     */
    private static void resetSaveSlot() {
        currentLevel = -1;
        busyCount = 0;
        lastRecordA = Integer.MIN_VALUE;
        resetProgress();
    }

    /**
     * Clears progress in memory and in future save data, leaving the options alone.
     */
    private static void resetProgress() {
        doneFlags = 0;
        eventCount = 0;
        elapsedMillis = 0;
        actionCount = 0;
        doneMillis = 0;
        gameTicks = Integer.MIN_VALUE;
        lastFrameTick = Integer.MIN_VALUE;
        bestTime = Integer.MIN_VALUE;
        bestScore = Integer.MIN_VALUE;
        clearBytes(buffer8);
        currentLevel2 = 0;
        ballSpeed = 0;
        ballX = 0;
        ballY = 0;
        clearBytes(cachedTableSizes);
        for (int i = 0; i < 10; i++) {
            cachedTables[i] = null;
        }
    }

    /**
     * Writes the options with currentLevel -1 first, so the menu stops offering Continue, then
     * deletes the save store; failures are ignored.
     */
    private static void deleteSave() {
        try {
            currentLevel = -1;
            lastRecordA = -1;
            saveRecord(0, true);
            RecordStore.deleteRecordStore(recordNames[1]);
        } catch (Exception e) {
        }
    }

    // Store 0 holds the options, store 1 the saved game.
    private static void saveRecord(int storeIndex, boolean write) {
        // Both records start with version byte 2, and on read a record with another version is
        // ignored. Only the first record of a store is read or replaced. If a read throws, the
        // save slot is reset; write failures are ignored.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordNames[storeIndex], true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (write) {
                ByteStream stream = new ByteStream();
                // Writes go through a 6144-byte buffer, and only stream.size bytes are stored.
                stream.wrap(new byte[6144]);
                stream.writeByte((byte)2);
                if (storeIndex == 0) {
                    stream.writeByte((byte)lastKey2);
                    stream.writeByte(difficulty);
                    stream.writeByte((byte)currentLevel);
                    stream.writeShort(busyCount);
                    if (musicOn) {
                        stream.writeByte((byte)1);
                    } else {
                        stream.writeByte((byte)0);
                    }
                } else {
                    writeSave(stream);
                    // currentLevel and lastRecordA now describe this save; currentLevel is stored
                    // only when the options record is written, as the area loader does right
                    // after.
                    currentLevel = curTileIndex;
                    lastRecordA = lastLevelKey;
                }
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), stream.buffer, 0, stream.size);
                } else {
                    store.addRecord(stream.buffer, 0, stream.size);
                }
                stream.release();
                System.gc();
            } else if (records.hasNextElement()) {
                int nextRecordId = records.nextRecordId();
                ByteStream stream = new ByteStream();
                stream.wrap(store.getRecord(nextRecordId));
                if (stream.readByte() == 2) {
                    if (storeIndex == 0) {
                        lastKey2 = stream.readByte();
                        difficulty = stream.readByte();
                        currentLevel = stream.readByte();
                        busyCount = stream.nextShort();
                        if (stream.readByte() == 1) {
                            musicOn = true;
                        } else {
                            musicOn = false;
                        }
                    } else {
                        readSave(stream);
                    }
                }
                stream.release();
                System.gc();
            }
            records.destroy();
        } catch (Exception e) {
            if (!write) {
                resetSaveSlot();
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Level select keeps its progress in sampleBuffer, 512 bytes, without the area tables.
     */
    private static void storeProgress(boolean write) {
        if (write) {
            ByteStream stream = new ByteStream();
            stream.wrap(sampleBuffer);
            writeSave(stream);
            stream.release();
            System.gc();
        } else {
            ByteStream stream = new ByteStream();
            stream.wrap(sampleBuffer);
            readSave(stream);
            System.gc();
        }
    }

    // The 7x7 tile buffer is used as a ring; only the columns and rows that scrolled in
    // are redrawn, unless the view jumped too far and the whole buffer is rebuilt.
    private static void scrollTiles() {
        if (!fullRedraw) {
            // offset is how far the view starts into the ring's first tile column. The ring is 168
            // pixels wide for a 128-pixel view, so anything from 0 to 40 needs no new tiles.
            int offset = offsetX - tileCol * 24;
            if (offset < 0) {
                // Example: offset -30 needs (23 + 30) / 24 = 2 new columns on the left; 7 or more
                // means a full rebuild.
                int steps = (23 - offset) / 24;
                if (steps >= 7) {
                    fullRedraw = true;
                } else {
                    ringCol -= steps;
                    tileCol -= steps;
                    // When the ring start moves below slot 0, the new columns wrap: wrapped of
                    // them fill slots from 0 and the rest fill the top slots.
                    if (ringCol < 0) {
                        int wrapped = steps + ringCol;
                        if (wrapped != 0) {
                            drawColumns(0, wrapped, tileCol - ringCol);
                        }
                        ringCol += 7;
                        drawColumns(ringCol, steps - wrapped, tileCol);
                    } else {
                        drawColumns(ringCol, steps, tileCol);
                    }
                }
            } else if (offset > 40) {
                // Example: offset 70 needs (70 - 40 + 23) / 24 = 2 new columns on the right.
                int steps = (offset - 40 + 23) / 24;
                if (steps >= 7) {
                    fullRedraw = true;
                } else {
                    // Example: ringCol 6 and 2 steps: slot 6 gets column tileCol + 7, slot 0
                    // column tileCol + 8, and ringCol becomes 1.
                    int overflow = ringCol + steps - 7;
                    if (overflow >= 0) {
                        drawColumns(ringCol, 7 - ringCol, tileCol + 7);
                        if (overflow != 0) {
                            drawColumns(0, overflow, tileCol + 7 + 7 - ringCol);
                        }
                        ringCol = overflow;
                    } else {
                        drawColumns(ringCol, steps, tileCol + 7);
                        ringCol += steps;
                    }
                    tileCol += steps;
                }
            }
        }
        if (!fullRedraw) {
            // Rows repeat the column logic with ringRow and tileRow.
            int offset = offsetY - tileRow * 24;
            if (offset < 0) {
                int steps = (23 - offset) / 24;
                if (steps >= 7) {
                    fullRedraw = true;
                } else {
                    ringRow -= steps;
                    tileRow -= steps;
                    if (ringRow < 0) {
                        int wrapped = steps + ringRow;
                        if (wrapped != 0) {
                            drawRows(0, wrapped, tileRow - ringRow);
                        }
                        ringRow += 7;
                        drawRows(ringRow, steps - wrapped, tileRow);
                    } else {
                        drawRows(ringRow, steps, tileRow);
                    }
                }
            } else if (offset > 40) {
                int steps = (offset - 40 + 23) / 24;
                if (steps >= 7) {
                    fullRedraw = true;
                } else {
                    int overflow = ringRow + steps - 7;
                    if (overflow >= 0) {
                        drawRows(ringRow, 7 - ringRow, tileRow + 7);
                        if (overflow != 0) {
                            drawRows(0, overflow, tileRow + 7 + 7 - ringRow);
                        }
                        ringRow = overflow;
                    } else {
                        drawRows(ringRow, steps, tileRow + 7);
                        ringRow += steps;
                    }
                    tileRow += steps;
                }
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            // A rebuild starts the ring at the view's tile, clamped so seven tiles stay inside the
            // map, and resets both ring positions to 0.
            tileCol = offsetX / 24;
            if (tileCol > mapWidth - 7) {
                tileCol = mapWidth - 7;
            }
            tileRow = offsetY / 24;
            if (tileRow > mapHeight - 7) {
                tileRow = mapHeight - 7;
            }
            ringCol = 0;
            ringRow = 0;
            drawTileBlock(0, 0, 7, 7, tileCol, tileRow);
        }
    }

    private static void drawColumns(int col, int count, int srcCol) {
        // Ring rows split at ringRow: slots from ringRow on hold tileRow onward, and slots before
        // it hold the wrapped rows starting at tileRow + 7 - ringRow.
        if (ringRow > 0) {
            drawTileBlock(col, 0, count, ringRow, srcCol, tileRow + 7 - ringRow);
            drawTileBlock(col, ringRow, count, 7 - ringRow, srcCol, tileRow);
        } else {
            drawTileBlock(col, 0, count, 7, srcCol, tileRow);
        }
    }

    private static void drawRows(int row, int count, int srcRow) {
        // Same split as drawColumns, across columns.
        if (ringCol > 0) {
            drawTileBlock(0, row, ringCol, count, tileCol + 7 - ringCol, srcRow);
            drawTileBlock(ringCol, row, 7 - ringCol, count, tileCol, srcRow);
        } else {
            drawTileBlock(0, row, 7, count, tileCol, srcRow);
        }
    }

    /**
     * Draws a block of ring slots from a block of map tiles, clipped to those slots, then paints
     * background entities of type 3 whose area box meets the block.
     */
    private static void drawTileBlock(int col, int row, int cols, int rows, int srcCol, int srcRow) {
        int left = col * 24;
        int top = row * 24;
        int width = cols * 24;
        int height = rows * 24;
        int srcX = srcCol * 24;
        int srcY = srcRow * 24;
        graphics.setClip(left, top, width, height);
        Layer.setGraphics(graphics);
        // Single columns and single rows take simpler loops; the general case walks rows of tiles.
        if (cols == 1) {
            int bottom = top + height;
            int tile = srcCol + srcRow * mapWidth;
            int y = top;
            while (y < bottom) {
                drawTile(tile, left, y);
                y += 24;
                tile += mapWidth;
            }
        } else if (rows == 1) {
            int right = left + width;
            int tile = srcCol + srcRow * mapWidth;
            int x = left;
            while (x < right) {
                drawTile(tile, x, top);
                x += 24;
                tile++;
            }
        } else {
            int right = left + width;
            int bottom = top + height;
            int rowTile = srcCol + srcRow * mapWidth;
            int y = top;
            while (y < bottom) {
                int tile = rowTile;
                int x = left;
                while (x < right) {
                    drawTile(tile, x, y);
                    x += 24;
                    tile++;
                }
                y += 24;
                rowTile += mapWidth;
            }
        }
        // The view offset is moved during the entity paint so map coordinates land inside the ring
        // slots, then restored.
        int savedViewX = offsetX;
        int savedViewY = offsetY;
        offsetX = srcX - left;
        offsetY = srcY - top;
        for (int i = 0; i < spriteCount; i++) {
            Counter c = sprites2[i];
            if (c.delay == 0 && c.type == 3) {
                int[] bounds = c.getAreaBox();
                if (srcX + width >= bounds[0] && srcX <= bounds[2] && srcY + height >= bounds[1]
                        && srcY <= bounds[3]) {
                    c.paint(graphics);
                }
            }
        }
        offsetX = savedViewX;
        offsetY = savedViewY;
    }

    private static void drawTile(int tile, int x, int y) {
        int index = tile << 1;
        // Tiles outside the map data draw nothing.
        if (index < 0 || index >= cachedBytes.length) {
            return;
        }
        int cell = cachedBytes[index] & 255;
        if (cell == 255) {
            return;
        }
        // Every tile code used must be below stepLimit.
        short frame = stepBuffer[cell];
        if (frame < 0) {
            graphics.setColor(0);
            graphics.fillRect(x, y, 24, 24);
            return;
        }
        // Flag bits are passed to Layer.place; with bit 4 set, bit 1 shifts y and a clear bit 2
        // shifts x, otherwise bit 1 shifts x and bit 2 shifts y, each by one tile.
        int flags = cachedBytes[index + 1] & 255;
        if ((flags & 4) != 0) {
            if ((flags & 1) != 0) {
                y += 24;
            }
            if ((flags & 2) == 0) {
                x += 24;
            }
        } else {
            if ((flags & 1) != 0) {
                x += 24;
            }
            if ((flags & 2) != 0) {
                y += 24;
            }
        }
        sprites[activeTileSet].place(frame, x, y, flags);
    }

    // Moves the view towards the given point by at most one tile per axis.
    private static void moveView(int x, int y) {
        // Example: offsetX 100 with target 180 moves to 124.
        if (x > offsetX + 24) {
            x = offsetX + 24;
        }
        if (x < offsetX - 24) {
            x = offsetX - 24;
        }
        if (y > offsetY + 24) {
            y = offsetY + 24;
        }
        if (y < offsetY - 24) {
            y = offsetY - 24;
        }
        offsetX = x;
        offsetY = y;
    }

    /**
     * Clamps to 0..maxViewX and 0..maxViewY and records the result as the camera target.
     */
    private static void clampTarget(int x, int y) {
        int clamped = x;
        if (x < 0) {
            clamped = 0;
        }
        if (clamped > maxViewX) {
            clamped = maxViewX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > maxViewY) {
            y = maxViewY;
        }
        clampedX = clamped;
        clampedY = y;
        viewTargetX = clampedX;
        viewTargetY = clampedY;
    }

    /**
     * Targets 24 pixels above the player, pushed ahead in the facing direction by SPRITE_STEPS *
     * 32 and ANIM_STEPS * 22, then centred. With snap the view jumps there; the mode becomes 5 in
     * phase 1 and 0 otherwise.
     */
    private static void centerOnPlayer(boolean snap) {
        if (snap) {
            byte b = playerSprite.byteStats[0];
            focusX = playerSprite.posX;
            focusY = playerSprite.posY - 24;
            clampTarget(focusX + (Counter.SPRITE_STEPS[b] << 5) - 64, focusY + (Counter.ANIM_STEPS[b] * 22) - 64);
            offsetX = viewTargetX;
            offsetY = viewTargetY;
        }
        if (inputState == 1) {
            cameraMode = 5;
        } else {
            cameraMode = 0;
        }
    }

    /**
     * Centres the view on a map point at once and leaves camera mode 2, which updateCamera does
     * not move.
     */
    private static void focusPoint(int x, int y) {
        focusX = 0;
        focusY = 0;
        clampTarget(x - 64, y - 64);
        offsetX = viewTargetX;
        offsetY = viewTargetY;
        cameraMode = 2;
    }

    private static void updateCamera() {
        switch (cameraMode) {
            case 0:
                if (playerSprite != null) {
                    byte b = playerSprite.byteStats[0];
                    focusX = playerSprite.posX;
                    focusY = playerSprite.posY - 24;
                    clampTarget(focusX + (Counter.SPRITE_STEPS[b] << 5) - 64, focusY + (Counter.ANIM_STEPS[b] * 22) - 64);
                    // Moves toward a point three quarters of the way from the current offset, a
                    // quarter of the gap per frame. Example: offset 0 and target 100 give dx 25.
                    int dx = (((offsetX * 3) + viewTargetX) >> 2) - offsetX;
                    int dy = (((offsetY * 3) + viewTargetY) >> 2) - offsetY;
                    // Restart the easing when the camera motion suddenly grows.
                    if ((Math.abs(lastStepX) << 1) < Math.abs(dx) || (Math.abs(lastStepY) << 1) < Math.abs(dy)) {
                        easeFrames = 0;
                    }
                    // After a reset the step grows by a tenth per frame. Example: dx 25 in the
                    // first frame moves 2 pixels.
                    if (easeFrames < 10) {
                        easeFrames++;
                    }
                    int nextX;
                    int nextY;
                    if (easeFrames >= 10) {
                        nextX = offsetX + dx;
                        nextY = offsetY + dy;
                    } else {
                        nextX = offsetX + dx * easeFrames / 10;
                        nextY = offsetY + dy * easeFrames / 10;
                    }
                    lastStepX = dx;
                    lastStepY = dy;
                    moveView(nextX, nextY);
                    return;
                }
                break;
            case 3:
                focusX = focusEntity.posX;
                focusY = focusEntity.posY - 24;
                clampTarget(focusX + focusOffsetX - 64, focusY + focusOffsetY - 64);
                // Follows the entity by a quarter of the gap per frame.
                moveView(((offsetX * 3) + viewTargetX) >> 2, ((offsetY * 3) + viewTargetY) >> 2);
                return;
            case 5:
                if (playerSprite != null) {
                    // In phase 1 with an interactive enemy, the view centres between the two; when
                    // the player is higher, y uses the top of the player's current frame minus 11.
                    if (inputState == 1 && enemySprite != null && enemySprite.isInteractive()) {
                        focusX = (playerSprite.posX + enemySprite.posX) >> 1;
                        focusY = (playerSprite.posY + enemySprite.posY) >> 1;
                        Layer sheet = sprites[playerSprite.spriteId];
                        int animation = playerSprite.animIndex;
                        // Animation 0 or below falls back to 4 for measuring.
                        if (animation <= 0) {
                            animation = 4;
                        }
                        short frame = sheet.animFrames[animation];
                        sheet.measureFrame(sheet.frameTable[frame] & 255, playerSprite.posX, playerSprite.posY,
                                playerSprite.flags & 7);
                        int[] bounds = Layer.bounds;
                        if (playerSprite.posY < enemySprite.posY) {
                            focusY = ((bounds[1] - 11) + enemySprite.posY) >> 1;
                        }
                    } else {
                        focusX = playerSprite.posX;
                        focusY = playerSprite.posY;
                    }
                    // Centres 58 pixels above the focus rather than 64.
                    clampTarget(focusX - 64, focusY - 58);
                    moveView(((offsetX * 3) + viewTargetX) >> 2, ((offsetY * 3) + viewTargetY) >> 2);
                }
                break;
            default:
                break;
        }
    }

    private static void resetScene() {
        // Allocates a fresh pool of 128 slots.
        sprites2 = new Counter[128];
        spriteCount = 0;
        bulletCount = 0;
        scanStart = 0;
    }

    private static void clearSprites() {
        sprites2 = null;
        playerSprite = null;
        enemySprite = null;
        cursor = null;
        anchor = null;
        spriteCount = 0;
        bulletCount = 0;
        scanStart = 0;
    }

    static Counter newSprite(int type) {
        return new Counter(type);
    }

    /**
     * Appends to the first free slot; returns the slot or -1 when all 128 are in use.
     */
    static int addSprite(Counter sprite) {
        if (spriteCount >= 128) {
            return -1;
        }
        int i = spriteCount;
        sprites2[i] = sprite;
        spriteCount = i + 1;
        if (hoverSlot <= sprite.dataB) {
            hoverSlot = sprite.dataB + 1;
        }
        return i;
    }

    /**
     * Clears any entity's target that points at it, then swaps the last entity into its slot, so
     * slot order changes.
     */
    static void removeSprite(Counter sprite) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites2[i].target != null && sprites2[i].target == sprite) {
                sprites2[i].target = null;
            }
            if (sprites2[i] == sprite) {
                if (enemySprite == sprites2[i]) {
                    sprites2[i].applyEffect(false);
                    enemySprite = null;
                }
                sprites2[i] = null;
                int i2 = spriteCount - 1;
                spriteCount = i2;
                sprites2[i] = sprites2[i2];
                sprites2[spriteCount] = null;
                // The sprite moved into slot i is checked on the next pass.
                i--;
            }
        }
    }

    /**
     * Searches from the newest slot, so the latest entity with a repeated id wins; negative ids
     * find nothing.
     */
    public static Counter findSprite(int id) {
        if (id == 16000) {
            return playerSprite;
        }
        if (id < 0) {
            return null;
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            if (sprites2[i].dataB == id) {
                return sprites2[i];
            }
        }
        return null;
    }

    /**
     * Creates an entity of this type with the next free id and no save slot; returns the id or -1
     * when the pool is full.
     */
    static int addNewSprite(int id) {
        int spriteId = hoverSlot;
        Counter sprite = newSprite(id);
        sprite.dataB = spriteId;
        sprite.speed = 0;
        if (addSprite(sprite) >= 0) {
            return spriteId;
        }
        return -1;
    }

    /**
     * Carried entities leave the pool before the area is cached, so they are not stored with it.
     */
    private static void removeObjects() {
        for (int i = 0; i < itemCount; i++) {
            if (itemList[i] != null) {
                removeSprite(itemList[i]);
            }
        }
    }

    /**
     * Full-screen panel: dark header and footer, a translucent middle, an optional title and the
     * soft key icons.
     */
    private static void drawPanel(Graphics g, int title, int rightIcon, int leftIcon) {
        drawBand(g, -16777216, 0, 0, 128, 28);
        drawBand(g, -1610612736, 0, 28, 128, 101);
        drawBand(g, -16777216, 0, 129, 128, 28);
        sprites[2].place(0, 64, 28, 0);
        sprites[2].place(0, 64, 129, 0);
        if (title != Integer.MIN_VALUE) {
            FontRenderer.setFont(fontImage);
            drawIcon(title, 64, 15, 1);
        }
        drawMenu(rightIcon, leftIcon);
    }

    /**
     * Right icon at x 113 and left at 0, both at y 135; -1 leaves that side empty.
     */
    private static void drawMenu(int rightIcon, int leftIcon) {
        Layer sheet = sprites[13];
        int x = 0;
        if (rightIcon != -1) {
            x = 113;
        }
        if (rightIcon != -1) {
            sheet.place(rightIcon, x, 135, 0);
        }
        if (leftIcon != -1) {
            sheet.place(leftIcon, 0, 135, 0);
        }
    }

    private static void setFlag(int overlay) {
        // -1 gives an empty mask: nothing opens, but running, lastAction and lastKey are still
        // updated.
        int bit = (overlay == -1 ? 0 : 1 << overlay);
        if ((brickCount & bit) != 0) {
            return;
        }
        running = true;
        if (currentState2 == 14) {
            // While state 14 is showing, another pausing overlay is refused; callers close the
            // current one first, which leaves state 14.
            if ((bit & 509) != 0) {
                return;
            }
        } else if (currentState2 == 11) {
            lastAction = 13;
        } else {
            lastAction = currentState2;
        }
        brickCount |= bit;
        // Opening a pausing overlay halts the world by switching to state 14.
        if ((bit & 509) != 0) {
            setState(14);
        }
        if (overlay == 2) {
            actionTimer = 0;
        }
        // The inventory opens on tab 0 with its selection reset.
        if (overlay == 3) {
            focusRow = 0;
            fogColor = 0;
            cameraX = 0;
            cameraY = 0;
            cameraZ = 0;
            gravityLevel = 0;
            bossPhase = 0;
            resetSelectionIfOn();
        }
        lastKey = 1;
    }

    private static void clearFlag(int overlay) {
        int bit = 1 << overlay;
        if ((brickCount & bit) == 0) {
            return;
        }
        // bit ^ -1 is the complement of bit.
        brickCount &= bit ^ (-1);
        // Closing the popup resets its slide.
        if (overlay == 9) {
            dialogOffset = -17;
            dialogLine = 0;
        }
        if ((bit & 509) == 0) {
            return;
        }
        // The world resumes only when no pausing overlay remains.
        if ((brickCount & 509) == 0) {
            setState(lastAction);
        }
    }


   // Handles input for every screen whose bit is set in brickCount.
   private static void processInput() {
      int buttons = brickCount;
      // With no overlay open during play, HUD keys are handled directly.
      if (buttons == 0 && currentState2 == 13) {
         GameLogic.handleMenuKeys();
      } else {
         for(int bitIndex = 0; buttons != 0; bitIndex++) {
            if ((buttons & 1) != 0) {
               switch(bitIndex) {
                  case 0:
                     running = true;
                     if (dialogType == 1) {
                        // Box dialog: confirm moves to the next page or closes on the last; in
                        // yes/no mode cancel moves back a page, or answers no on the last.
                        if (isActive(confirmKeys)) {
                           GameLogic.setPendingInput(1);
                           activeFlags &= ~confirmKeys;
                           if (lineIndex < lineTotal - 1) {
                              ++lineIndex;
                           } else {
                              GameLogic.confirmSelection();
                           }
                        } else if (isActive(cancelKeys) && inputMode == 1) {
                           GameLogic.setPendingInput(0);
                           activeFlags &= ~cancelKeys;
                           if (lineIndex >= lineTotal - 1) {
                              GameLogic.confirmSelection();
                           } else if (lineIndex > 0) {
                              --lineIndex;
                           }
                        }
                     } else {
                        int index;
                        int count;
                        if (dialogType == 0) {
                           index = listPage;
                           count = rowCountA;
                        } else {
                           index = listPageB;
                           count = rowCountB;
                        }

                        // Two-panel dialog: the same paging on the active panel. Closing sets
                        // dirty, so updateState runs again this tick with the restored overlay.
                        if (isActive(confirmKeys)) {
                           resetInput(0);
                           GameLogic.setPendingInput(1);
                           if (index < count - 1) {
                              ++index;
                           } else {
                              GameLogic.confirmSelection();
                              dirty = true;
                           }
                        } else if (isActive(cancelKeys)) {
                           GameLogic.setPendingInput(0);
                           activeFlags &= ~cancelKeys;
                           if (inputMode == 1 && index >= count - 1) {
                              GameLogic.confirmSelection();
                           } else if (index > 0) {
                              --index;
                           }
                        }

                        if (dialogType == 0) {
                           listPage = index;
                        } else {
                           listPageB = index;
                        }
                     }
                     break;
                  case 1:
                     GameLogic.handleMenuKeys();
                     break;
                  case 2:
                     hasData = true;
                     // 513 selects the previous row and any other key in 33283 the next, wrapping
                     // at both ends.
                     if (isTriggered(33283)) {
                        if (isTriggered(513)) {
                           --actionTimer;
                        } else {
                           ++actionTimer;
                        }

                        actionTimer = (actionTimer + cursorFrames.length) % cursorFrames.length;
                     } else {
                        // Bit 32 closes the menu and, during play, brings back the HUD.
                        if (isHeld(32)) {
                           clearFlag(2);
                           if (lastAction == 13) {
                              setFlag(1);
                           }

                           hasData = false;
                           break;
                        }

                        if (isHeld(8912960) || isActive(4112)) {
                           resetInput(0);
                           // 117 opens options (overlay 5), 118 help (overlay 4), 124 resumes and
                           // 130 the quit prompt (overlay 6).
                           switch(cursorFrames[actionTimer]) {
                              case 117:
                                 clearFlag(2);
                                 setFlag(5);
                                 break;
                              case 118:
                                 clearFlag(2);
                                 setFlag(4);
                                 GameLogic.buildHelpText();
                                 break;
                              case 124:
                                 clearFlag(2);
                                 if (lastAction == 13) {
                                    setFlag(1);
                                 }

                                 hasData = false;
                                 break;
                              case 130:
                                 clearFlag(2);
                                 setFlag(6);
                           }
                        }
                     }
                     break;
                  case 3:
                     // Keys in 2052 or 8200 toggle between the two tabs.
                     if (isHeld(2052)) {
                        resetInput(0);
                        if (focusRow > 0) {
                           focusRow = fogColor - 1;
                        } else if (focusRow == 0) {
                           focusRow = 1;
                        }

                        fogColor = focusRow;
                        GameLogic.resetSelectionIfOn();
                     } else if (isHeld(8200)) {
                        resetInput(0);
                        if (focusRow <= 0) {
                           focusRow = fogColor + 1;
                        } else if (focusRow == 1) {
                           focusRow = 0;
                        }

                        fogColor = focusRow;
                        GameLogic.resetSelectionIfOn();
                     }

                     if (focusRow == 1) {
                        if (bossActive) {
                           if (isHeld(32)) {
                              bossActive = false;
                           }
                        } else if (cameraY > 0) {
                           // Item list: 4112 uses the selected item if allowed, and a count that
                           // reaches zero rebuilds the list.
                           if (isHeld(4112)) {
                              if (canUseItem(bossParts[cameraX])) {
                                 applyItemEffect(bossParts[cameraX]);
                                 if (buffer8[bossParts[cameraX]] <= 0) {
                                    // A used-up item leaves the list, so the cursor starts
                                    // again at its top.
                                    GameLogic.resetSelectionIfOn();
                                 }
                              }
                           } else if (isHeld(32770)) {
                              if (cameraX < cameraY - 1) {
                                 ++cameraX;
                                 // Keeps the highlight inside the visible rows by scrolling the
                                 // window one row.
                                 if (cameraX >= fallSpeed && cameraX == firstRow + fallSpeed) {
                                    ++firstRow;
                                 }
                              }
                           } else if (isHeld(513)) {
                              if (cameraX > 0) {
                                 --cameraX;
                                 if (cameraX < firstRow) {
                                    --firstRow;
                                 }
                              }
                           } else if (isHeld(32)) {
                              clearFlag(3);
                              setFlag(1);
                           } else if (isHeld(8912960) && bossParts[cameraX] <= 2) {
                              // Opens the detail view for items 0 to 2.
                              bossActive = true;
                           }
                        }
                     } else if (isHeld(32770)) {
                        // On tab 0 the same keys move an index clamped to the item range.
                        if (cameraX >= cameraY - 1) {
                           cameraX = cameraY - 1;
                        } else {
                           ++cameraX;
                        }
                     } else if (isHeld(513)) {
                        if (cameraX > 0) {
                           --cameraX;
                        } else {
                           cameraX = 0;
                        }
                     } else if (isHeld(32)) {
                        clearFlag(3);
                        setFlag(1);
                     }

                     // Animation frame counter for the inventory, wrapped to sprites[11]'s frame
                     // count.
                     bossPhase = ++bossPhase % sprites[11].getFrameCount(0);
                     break;
                  case 4:
                     if (isTriggered(32)) {
                        resetInput(0);
                        clearFlag(4);
                        setFlag(2);
                     }

                     GameLogic.scrollCursorInput();
                     break;
                  case 5:
                     if (isTriggered(32)) {
                        GameLogic.saveRecord(0, true);
                        resetInput(0);
                        comboCount2 = 0;
                        clearFlag(5);
                        setFlag(2);
                     }

                     GameLogic.handleMenuInput();
                     break;
                  case 6:
                     // Quit prompt: confirm reloads the menu with page 0 on the stack; bit 32 goes
                     // back to the pause menu.
                     if (isTriggered(8912960)) {
                        setState(23);
                        hasData = false;
                        stackTop = -1;
                        axisValues[++stackTop] = 0;
                     } else if (isTriggered(32)) {
                        resetInput(0);
                        comboCount2 = 0;
                        clearFlag(6);
                        setFlag(2);
                     }
                     break;
                  case 7:
                     // Level complete: waits 10 frames for the fade, then takes a confirm.
                     if (activeCount < 10) {
                        ++activeCount;
                     } else if (isActive(8917072)) {
                        clearFlag(7);
                        if (difficulty2 == 0) {
                           // After the last level the save is deleted and the menu opens on page
                           // 1, row 1; otherwise the level's data is dropped and the next level's
                           // bank loaded before it starts.
                           if (curTileIndex == 3) {
                              deleteSave();
                              setState(23);
                              stackTop = 0;
                              axisValues[++stackTop] = 1;
                              axisDeltas[stackTop] = 1;
                           } else {
                              GameLogic.clearCaches();
                              GameLogic.clearTree();
                              GameLogic.clearSprites();
                              mainPanel.reset();
                              short[] range = rangeTable[curTileIndex + 1];

                              for(int tile = range[0]; tile < range[1]; ++tile) {
                                 mainPanel.loadResource(tile);
                              }

                              cachedBytes = null;
                              GameLogic.stepBuffer = null;
                              cachedBytesB = null;
                              System.gc();
                              GameLogic.startScene(curTileIndex + 1);
                           }
                        } else {
                           // Level select play returns to the level list.
                           setState(23);
                           stackTop = 0;
                           axisValues[++stackTop] = 2;
                           axisDeltas[stackTop] = 0;
                        }
                     }
                     break;
                  case 8:
                     if (isTriggered(8912960)) {
                        clearFlag(8);
                        startFade(false, 13);
                     }

                     GameLogic.scrollListInput();
                     break;
                  case 9:
                     switch(dialogLine) {
                        case 1:
                           // The popup slides 4 pixels per frame, stays 30 frames, then slides out
                           // and closes itself.
                           if (dialogOffset < 0) {
                              dialogOffset += 4;
                           } else {
                              dialogOffset = 0;
                              dialogLine = 2;
                              dialogIndex = 0;
                           }
                           break;
                        case 2:
                           if (dialogIndex >= 30) {
                              dialogLine = 3;
                           }
                           break;
                        case 3:
                           if (dialogOffset > -17) {
                              dialogOffset -= 4;
                           } else {
                              dialogOffset = -17;
                              dialogLine = 0;
                              clearFlag(9);
                           }
                     }

                     ++dialogIndex;
               }
            }

            buttons >>= 1;
         }
      }
   }

   /**
    * Writes or reads the three cursorBuffer words in order.
    */
   private static void copyStateWords(ByteStream stream, boolean writing) {
      for(int i = 0; i < cursorBuffer.length; ++i) {
         if (writing) {
            stream.writeShort(cursorBuffer[i]);
         } else {
            cursorBuffer[i] = stream.nextShort();
         }
      }

   }

   /**
    * Item name text ids start at 198.
    */
   static int offsetByBase(int value) {
      return value + 198;
   }

   /**
    * Counts are bytes floored at 0; a gain is reported to the active node as a kind 1 event for
    * the item index.
    */
   static void addTileCount(int index, int amount) {
      buffer8[index] = (byte)(buffer8[index] + amount);
      if (buffer8[index] < 0) {
         buffer8[index] = (byte)0;
      }

      if (amount > 0) {
         changedFlag = 1;
         changedIndex = index;
         handleEvent(1, index, -1);
      }

   }

   /**
    * Maps a speaker index to its name text id; unmapped indices give Integer.MIN_VALUE and draw no
    * name.
    */
   private static int mapKeyCode(int code) {
      switch(code) {
         case -1:
            return Integer.MIN_VALUE;
         case 0:
         case 4:
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         default:
            return Integer.MIN_VALUE;
         case 1:
            return 99;
         case 2:
            return 101;
         case 3:
            return 100;
         case 5:
            return 102;
         case 7:
            return 103;
         case 12:
            return 106;
         case 13:
            return 107;
         case 17:
            return 108;
         case 20:
            return 109;
         case 21:
            return 110;
         case 22:
            return 104;
      }
   }

   /**
    * Closes the dialog and reopens the overlay in lastKey. For a yes/no with hint 1, yes restarts
    * the level from the save and no loads the menu.
    */
   private static void confirmSelection() {
      clearFlag(0);
      setFlag(lastKey);
      if (inputMode == 1 && hintIndex == 1) {
         if (pendingInput == 1) {
            stopSound();
            gameOver = true;
            restoreLevel(curTileIndex);
         } else {
            setState(23);
         }
      }

   }

   /**
    * Opens a dialog for a text id and stores the hint value confirmSelection checks.
    */
   static void openMenuAt(int textId, int type, int highlight, int mode, int hint) {
      hintIndex = hint;
      beginDialog(FontRenderer.getText(textId, null), type, highlight, mode);
   }

   /**
    * Opens a box dialog in mode 0 with the given title.
    */
   static void showText(TextBuffer text, int type, int highlight) {
      beginDialog(text, 1, highlight, 0);
   }

   /**
    * Replaces the HUD with dialog overlay 0 and picks keys by mode: mode 0 confirms with 8912960
    * for box text or 8917072 for panels and cancels with 2048; mode 1 confirms with 8912960 and
    * cancels with 32.
    */
   private static void beginDialog(TextBuffer text, int type, int highlight, int mode) {
      resetInput(0);
      blinking = false;
      clearFlag(1);
      setFlag(0);
      inputMode = mode;
      switch(mode) {
         case 0:
            if (type == 1) {
               confirmKeys = 8912960;
               cancelKeys = 2048;
            } else {
               confirmKeys = 8917072;
               cancelKeys = 2048;
            }
            break;
         case 1:
            confirmKeys = 8912960;
            cancelKeys = 32;
      }

      if (type == 1) {
         highlightIndex = highlight;
         int available = 62;
         if (highlightIndex != Integer.MIN_VALUE) {
            FontRenderer.setFont(fontImage);
            available -= FontRenderer.getLineHeight() + 5;
         }

         FontRenderer.setFont(backgroundImage);
         int lineHeight = FontRenderer.getLineHeight();
         cacheA = text;
         pageData = FontRenderer.wrapText(text, 128);
         // Lines per page leave one line of margin. Example: 62 pixels, no title and line height
         // 10 give 5 lines, and 12 lines make 3 pages.
         charsPerLine = Math.min(pageData[0], (available - lineHeight) / lineHeight);
         lineTotal = (pageData[0] + charsPerLine - 1) / charsPerLine;
         lineIndex = 0;
         dialogType = 1;
      } else {
         if (type == 0) {
            cacheB = text;
         } else {
            iconsImageB = text;
         }

         FontRenderer.setFont(backgroundImage);
         int lineHeight = FontRenderer.getLineHeight();
         // Panel text wraps at 124 pixels.
         short[] lines = FontRenderer.wrapText(type == 0 ? cacheB : iconsImageB, 124);
         if (type == 0) {
            listItems = lines;
         } else {
            listItemsB = lines;
         }

         short lineCount = lines[0];
         int perPage = 0;
         int pages = 0;
         if (lineCount > 0) {
            // Example: line height 10 gives (46 - 10) / 10 = 3 lines per page; empty text leaves 0
            // pages.
            perPage = Math.min(lineCount, (46 - lineHeight) / lineHeight);
            pages = (lineCount + perPage - 1) / perPage;
         }

         if (type == 0) {
            listSize = perPage;
            listPage = 0;
            rowCountA = pages;
         } else if (type == 2) {
            colsB = perPage;
            listPageB = 0;
            rowCountB = pages;
         }

         dialogType = type;
      }

   }

   private static void setPendingInput(int value) {
      if (inputMode == 1) {
         pendingInput = value;
      }

   }

   /**
    * Builds "label current/total" and starts the popup sliding in.
    */
   private static void buildHintText(int textId, int current, int total) {
      TextBuffer label = new TextBuffer();
      FontRenderer.getText(textId, label);
      TextBuffer text = new TextBuffer(label.length() + 10);
      text.append(label);
      text.append(" ");
      text.append(current);
      text.append("/");
      text.append(total);
      setFlag(9);
      dialogBuffer = text;
      dialogLine = 1;
   }

   /**
    * Clears the hint, then shows text id when it is not -1.
    */
   static void showHint(int textId, int speed) {
      running = true;
      hintText = null;
      if (textId != -1) {
         showEffect(FontRenderer.getText(textId, null), speed);
      }

   }

   /**
    * Also fetches the action label, text 171 plus the lowest set bit of speed.
    */
   static void showEffect(TextBuffer text, int speed) {
      hintText = null;
      running = true;
      if (text != null) {
         hintText = text;
         dialogSpeed = speed;
         FontRenderer.getText(171 + firstSetBit(dialogSpeed), choiceBuffer);
      }

   }

   /**
    * HUD input outside script sequences: bit 32 opens the pause menu, 8912960 the inventory, and
    * 4112 performs the offered action when the enemy is not type 12 and the player is not in
    * states 3 to 7. The option button's slide then advances.
    */
   private static void handleMenuKeys() {
      if (!busy) {
         if (isHeld(32)) {
            clearFlag(1);
            setFlag(2);
         } else if (isHeld(8912960)) {
            clearFlag(1);
            setFlag(3);
         } else if (hintText != null && dialogSpeed != 0 && isTriggered(4112) && enemySprite != null && enemySprite.type != 12 && playerSprite.state != 3 && playerSprite.state != 6 && playerSprite.state != 4 && playerSprite.state != 5 && playerSprite.state != 7) {
            playerSprite.handleAction(firstSetBit(dialogSpeed));
         }

         switch(menuState) {
            case 1:
               if (introOffset < 0) {
                  introOffset += 9;
               } else {
                  introOffset = 0;
                  setMenuState(2);
               }

               // Key 131072 presses the button while it is entering or shown.
               if (isTriggered(131072)) {
                  setMenuState(3);
               }
               break;
            case 2:
               if (isTriggered(131072)) {
                  setMenuState(3);
               }
               break;
            case 3:
               setMenuState(2);
               break;
            case 4:
               if (introOffset > -29) {
                  introOffset -= 9;
               } else {
                  introOffset = -29;
                  setMenuState(0);
                  // A queued option slides in as soon as the old one is out.
                  if (lastOption != -1) {
                     setMenuState(1);
                     selectedOption = lastOption;
                     lastOption = -1;
                  }
               }
         }
      }

   }

   /**
    * Hides the HUD option button and drops any queued one.
    */
   private static void unloadLevel() {
      selectedOption = -1;
      optionCount = 0;
      lastOption = -1;
      menuState = 0;
      introOffset = -29;
   }

   /**
    * action 1 offers an option with a priority: it slides in when nothing shows, or replaces a
    * different one when its priority is at least the current one. Other actions withdraw the
    * option or drop it from the queue.
    */
   private static void updateMenuSelection(int option, int action, int priority) {
      if (action == 1) {
         if (menuState == 0) {
            setMenuState(1);
            selectedOption = option;
            lastOption = -1;
            optionCount = priority;
            return;
         }

         if (selectedOption != option && lastOption != option && optionCount <= priority) {
            setMenuState(4);
            lastOption = option;
            optionCount = priority;
            return;
         }
      } else {
         if (selectedOption == option && menuState != 0) {
            optionCount = 0;
            setMenuState(4);
         }

         if (lastOption == option) {
            lastOption = -1;
            return;
         }
      }

   }

   /**
    * Pressing uses item 0 for option 0 and marks hint 64 done; option 1 calls spawnSummon when the
    * player is not ready.
    */
   private static void setMenuState(int state) {
      menuState = state;
      if (state == 3) {
         switch(selectedOption) {
            case 0:
               markDone(64);
               applyItemEffect(0);
               updateMenuSelection(0, 2, 3);
               return;
            case 1:
               if (!playerSprite.isReady()) {
                  playerSprite.spawnSummon();
               }
         }
      }

   }

   /**
    * Checks bits 0 to 12 only; Integer.MIN_VALUE when none is set.
    */
   static int firstSetBit(int mask) {
      for(int bit = 0; bit < 13; ++bit) {
         if ((mask & 1 << bit) != 0) {
            return bit;
         }
      }

      return Integer.MIN_VALUE;
   }

   /**
    * Inverse of firstSetBit for bits below 13.
    */
   static int bitValue(int bit) {
      return bit < 13 ? 1 << bit : Integer.MIN_VALUE;
   }

   /**
    * Text narrower than 108 pixels draws in place; wider text scrolls left 2 pixels per call.
    * Example: width 150 starts at offset 107 and restarts after reaching -150.
    */
   private static void drawTextLine(Graphics graphics, TextBuffer text, int x, int y, int slot) {
      slideOffset = -FontRenderer.measureText(text);
      if (FontRenderer.measureText(text) < 108) {
         FontRenderer.drawText(text, x, y, 4);
      } else {
         // Text too wide: scroll it inside a clipped area.
         if (hitTimers[slot] > slideOffset) {
            hitTimers[slot] -= 2;
         } else {
            hitTimers[slot] = -(slideOffset >> 1) + 32;
         }

         int[] clip = saveClip(graphics);
         graphics.setClip(x, 0, 108 - x, 149);
         FontRenderer.drawText(text, x + hitTimers[slot], y, 4);
         graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
      }

   }

   /**
    * Returns the clip as x, y, width, height so it can be restored.
    */
   private static int[] saveClip(Graphics graphics) {
      int[] clip = new int[4];
      clip[0] = graphics.getClipX();
      clip[1] = graphics.getClipY();
      clip[2] = graphics.getClipWidth();
      clip[3] = graphics.getClipHeight();
      return clip;
   }

   /**
    * Only the items tab keeps a list to reset.
    */
   private static void resetSelectionIfOn() {
      if (focusRow == 1) {
         bossActive = false;
         cameraX = 0;
         firstRow = 0;
         rebuildValidList();
      }

   }

   /**
    * Item 0 sets byteStats[2] to 125, item 1 sets intData[11] to 300 and marks hint 256 done, item
    * 3 adds 10. Each use removes one; using from the inventory closes it after item 0, item 1 or a
    * capped item 3.
    */
   private static void applyItemEffect(int item) {
      boolean closeMenu = false;
      switch(item) {
         case 0:
            playerSprite.byteStats[2] = 125;
            closeMenu = true;
            break;
         case 1:
            markDone(256);
            playerSprite.intData[11] = 300;
            closeMenu = true;
            break;
         case 3:
            // Example: 120 + 10 stores 130 as a signed byte, -126; masked it reads 130, above 125,
            // so it becomes 125.
            playerSprite.byteStats[2] = (byte)(playerSprite.byteStats[2] + 10);
            if ((playerSprite.byteStats[2] & 255) > 125) {
               playerSprite.byteStats[2] = 125;
               closeMenu = true;
            }
      }

      addTileCount(item, -1);
      if (closeMenu && currentState2 == 14) {
         clearFlag(3);
         if (lastAction == 13) {
            setFlag(1);
         }
      }

   }

   /**
    * Item 2 and indices above 3 never qualify; 0 needs byteStats[2] other than 125, 3 needs it
    * below 125, and 1 needs the player not stunned.
    */
   private static boolean canUseItem(int item) {
      switch(item) {
         case 0:
            if (playerSprite.byteStats[2] == 125) {
               return false;
            }
            break;
         case 1:
            if (playerSprite.isStunned()) {
               return false;
            }
            break;
         case 2:
            return false;
         case 3:
            if (playerSprite.byteStats[2] >= 125) {
               return false;
            }
      }

      return item <= 3;
   }

   /**
    * Lists item indices with a count above zero into bossParts and sets both count fields.
    */
   private static void rebuildValidList() {
      int count = 0;
      int[] items = new int[8];

      for(int item = 0; item < 8; ++item) {
         if (buffer8[item] > 0) {
            int slot = item;
            if (item + 198 != -1) {
               items[count++] = item;
            }
         }
      }

      dashTimer = count;
      cameraY = count;
      bossParts = new int[dashTimer];

      for(int i = 0; i < dashTimer; ++i) {
         bossParts[i] = items[i];
      }

   }

   /**
    * Base counts are 1, 1 and 2 for items 0 to 2 and 1 for item 7, plus the preset's extras.
    * Example: preset 0 also gives item 5 one.
    */
   private static void loadPresetStats(int preset) {
      clearBytes(buffer8);
      buffer8[0] = (byte)1;
      buffer8[1] = (byte)1;
      buffer8[2] = (byte)2;
      buffer8[7] = (byte)1;
      byte[] extras = moveTable[preset];

      for(int i = 0; i < extras.length; i += 2) {
         if (extras[i] != -1) {
            buffer8[extras[i]] = (byte)(buffer8[extras[i]] + extras[i + 1]);
         }
      }

   }

   /**
    * fadeIn covers the screen from 0 and hides the HUD; otherwise it starts fully covered and
    * uncovers, forcing a tile rebuild. Either way state 26 runs the fade.
    */
   private static void startFade(boolean fadeIn, int target) {
      fadeTarget = target;
      cheatEnabled = true;
      if (fadeIn) {
         activeCount = 0;
         clearFlag(1);
         fadeMode = 1;
      } else {
         activeCount = 10;
         fullRedraw = true;
         fadeMode = 2;
      }

      setState(26);
   }

   private static void drawFade(Graphics graphics) {
      if (fadeMode != 0) {
         int alpha;
         // Example: activeCount 4 gives alpha 102; values past 10 are capped at 255.
         if ((alpha = 255 * activeCount / 10) > 255) {
            alpha = 255;
         }

         drawBand(graphics, cheatEnabled ? alpha << 24 : alpha << 24 | 16777215, 0, 0, 128, 149);
      }

   }

   /**
    * Draws a label wrapped at 91 pixels with the value right-aligned at 122 and returns the next
    * y, 11 pixels below. A negative level, or a row that would pass y 117, draws nothing and
    * returns y.
    */
   private static int drawPanel(int y, int textId, TextBuffer value, int level) {
      if (cheatIndex < level) {
         cheatIndex = level;
      }

      if (level < 0) {
         return y;
      } else {
         pageData = FontRenderer.wrapText(cacheA = FontRenderer.getText(textId, null), 91);
         int height = pageData[0] * FontRenderer.getLineHeight();
         if (y + height + 11 > 117) {
            return y;
         } else {
            FontRenderer.drawGlyphs(cacheA, pageData, 1, pageData[0], 6, y, 4);
            FontRenderer.drawText(value, 122, y + (height - FontRenderer.getLineHeight() >> 1), 8);
            return y + height + 11;
         }
      }
   }

   /**
    * Loading screen: backdrop, caption and a bar 119 * cheatPos / cheatTimer pixels wide. Example:
    * step 5 of 10 gives 59.
    */
   private static void drawHud(Graphics graphics) {
      graphics.drawImage(backdrop, 0, 0, 0);
      FontRenderer.setFont(fontImage);
      drawBand(graphics, -1610612736, 2, 139 - FontRenderer.getLineHeight(), 128, FontRenderer.getLineHeight());
      drawIcon(133, 2, 139 - FontRenderer.getLineHeight(), 4);
      graphics.setColor(-1);
      graphics.drawRect(2, 139, 123, 7);
      graphics.setColor(-5592406);
      graphics.fillRect(4, 141, 119 * cheatPos / cheatTimer, 4);
   }

   static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 149);
   }

   /**
    * Quicksort of cheatKeys by sortKeys: the pivot moves to high, smaller keys gather at the
    * front, the left part recurses and the right part loops.
    */
   private static void quickSortKeys(int low, int high) {
      while(high > low) {
         int pivot = sortKeys[cheatKeys[low]];
         short swap = cheatKeys[low];
         cheatKeys[low] = cheatKeys[high];
         cheatKeys[high] = swap;
         int store = low;

         for(int i = low; i < high; ++i) {
            if (sortKeys[cheatKeys[i]] <= pivot) {
               swap = cheatKeys[store];
               cheatKeys[store] = cheatKeys[i];
               cheatKeys[i] = swap;
               ++store;
            }
         }

         short last = cheatKeys[store];
         cheatKeys[store] = cheatKeys[high];
         cheatKeys[high] = last;
         quickSortKeys(low, store - 1);
         low = store + 1;
      }

   }



/**
 * Menu commands, trigonometry and random helpers, and map / entity collision tests.
 */

    /** Runs the menu command with the given id. */
    private static void handleCommand(int command) {
        // Main menu commands: 115 starts a story game, asking first when a save or completed level
        // exists; 123 continues; 152 and 154 push pages and 126 pops one; 155 to 158 start level
        // select play without touching the save.
        switch (command) {
            case 115:
                difficulty2 = 0;
                if (currentLevel < 0 && busyCount <= 0) {
                    stopSound();
                    loadFirstBank();
                    loadPresetStats(0);
                    startScene(0);
                } else {
                    setState(8);
                }
                break;
            case 117:
                setState(16);
                break;
            case 118:
                setState(20);
                break;
            case 120:
                String v;
                try {
                    // If the call throws, an empty string is used; text 142 is formatted with the
                    // result for the about screen.
                    v = SDKMIDlet.a("MIDlet-Version").trim();
                } catch (Exception e) {
                    System.out.println("Initwrap:" + e);
                    e.printStackTrace();
                    v = "";
                }
                setListData(FontRenderer.getText(142, null).format(v));
                setState(24);
                break;
            case 121:
                stopSound();
                FontRenderer.applyOption(6);
                animation.play("mnu");
                setState(19);
                break;
            case 122:
                setState(9);
                break;
            case 123:
                difficulty2 = 0;
                stopSound();
                loadFirstBank();
                restoreLevel(currentLevel);
                break;
            case 126:
                stackTop--;
                flagSeen = 0;
                break;
            case 152:
                ++stackTop;
                axisValues[stackTop] = 1;
                // Row 1 is preselected when there is no save.
                axisDeltas[stackTop] = currentLevel == -1 ? 1 : 0;
                break;
            case 154:
                ++stackTop;
                axisValues[stackTop] = 2;
                axisDeltas[stackTop] = 0;
                break;
            case 155:
            case 156:
            case 157:
            case 158:
                // Level select plays level 0 to 3 with the matching preset, starting from cleared
                // progress.
                int lvl = 0 + (command - 155);
                difficulty2 = 1;
                resetProgress();
                loadFirstBank();
                loadPresetStats(lvl);
                startScene(lvl);
                break;
        }
    }

    /**
     * Returns the widest rendered text among the given text ids, at least 128.
     */
    private static int maxWidth(short[] widths) {
        int w = 128;
        for (int i = 0; i < widths.length; i++) {
            short ch;
            if ((ch = widths[i]) >= 0) {
                int cw = FontRenderer.measureText(FontRenderer.getText(ch, emptyText));
                if (w < cw) {
                    w = cw;
                }
            }
        }
        return w;
    }

    /**
     * Paints the menu screen with the given entry selected.
     */
    private static void drawMenu(Graphics g, int selected) {
        clearScreen(g);
        sprites[28].place(0, 0, 0, 0);

        sprites[25].drawFrame(lastKey2 >= 0 ? lastKey2 : 0);
        FontRenderer.setFont(backgroundImage);
        drawBand(g, 0xAA000000, 0, 62, 128, 56);
        Layer title = sprites[2];
        title.place(0, 64, 62, 1);
        title.place(0, 64, 118, 1);

        readRecord(selected, 64, 90, 124, 3);

        drawMenu(4, 5);
    }

    /** Fills a band of {@code wid} rows starting at ({@code yc}, {@code xo}),
     *  {@code yo} pixels wide and clipped to 128, with the colour {@code xc}. */
    static void drawBand(Graphics g, int xc, int yc, int xo, int yo, int wid) {
        if (yc < 0) {
            yo += yc;
            yc = 0;
        }
        if (yo > 128) {
            yo = 128;
        }
        // The buffer is 128 ints, which is why widths are capped at 128.
        int[] buf = lookupTable;
        {
            // Fill the row buffer by doubling copies.
            int n = buf.length;
            int step = 1;
            if (n > 0) buf[0] = xc;
            while (step < n) {
                int len = step < n - step ? step : n - step;
                java.lang.System.arraycopy(buf, 0, buf, step, len);
                step += step;
            }
        }
        if (yo <= 0 || wid <= 0) {
            return;
        }
        // drawImage rather than drawRGB: MicroEmulator's drawRGB ignores the translation and the
        // clip and overwrites pixels instead of blending them.
        Image row = Image.createRGBImage(lookupTable, yo, 1, true);
        // The one-row image is drawn once for each row of the band.
        for (int sy = 0; sy < wid; sy++) {
            g.drawImage(row, yc, xo + sy, 0);
        }
    }

    /**
     * Takes a width and height and stores right and bottom edges.
     */
    public static int[] setRect(int[] rect, int x, int y, int right, int bottom) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + right;
        rect[3] = y + bottom;
        return rect;
    }

    /** Writes into {@code dst} the union bounding box
     *  of {@code a} and {@code b}. {@code dst} may alias either input.
     *
     *  @param dst the output rect
     *  @param a first input rect
     *  @param b second input rect
     */
    public static void unionRect(int[] dst, int[] a, int[] b) {
        dst[0] = Math.min(a[0], b[0]);
        dst[1] = Math.min(a[1], b[1]);
        dst[2] = Math.max(a[2], b[2]);
        dst[3] = Math.max(a[3], b[3]);
    }

    /** Returns {@code true} when the rect, after the scroll offsets are
     *  applied, lies outside the 10..118 visible area.
     *
     *  @param rect the rect to test
     */
    public static boolean isOutside(int[] rect) {
        return rect[2] - offsetX < 10 || rect[0] - offsetX > 118 ||
                rect[3] - offsetY < 10 || rect[1] - offsetY > 118;
    }

    /** Standard AABB overlap test. Returns {@code true} iff the two rects intersect. */
    public static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] <= b[2] && a[2] >= b[0] &&
                a[1] <= b[3] && a[3] >= b[1];
    }

    /** Sets every byte of {@code buf} to zero via a log2(N) doubling
     *  {@code System.arraycopy} chain. */
    private static void clearBytes(byte[] buf) {
        int len = buf.length;
        if (len > 0) {
            buf[0] = 0;
        }
        int off = 1;
        while (off < len) {
            int chunk = off < len - off ? off : len - off;
            java.lang.System.arraycopy(buf, 0, buf, off, chunk);
            off += off;
        }
    }

    /** Copies {@code src} into {@code dst} starting at offset 41 and
     *  parses the whole of {@code dst}.
     *
     *  @param dst destination buffer (must be at least
     *             {@code 41 + src.length} bytes)
     *  @param src the raw bytes to copy in
     *  @return the parsed {@link Archive}, or {@code null} if parsing failed
     */
    private static Image parseArchive(byte[] dst, byte[] src) {
        Image a = null;
        // dst itself is changed before decoding.
        java.lang.System.arraycopy(src, 0, dst, 41, src.length);
        try {
            a = Image.createImage(dst, 0, dst.length);
        } catch (Exception e) {
        }
        return a;
    }

    /**
     * Finds the angle in degrees whose table value matches a 16.16 value,
     * by binary search over the descending table; -1 if none is found.
     */
    private static int angleIndex(long v) {
        if (v >= 65536L) return 0;
        if (v <= 0L) return 90;
        int lo = 1, hi = palette.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if (palette[mid - 1] > v && palette[mid + 1] < v) return mid;
            if (palette[mid] > v) lo = mid + 1;
            else hi = mid - 1;
        }
        return -1;
    }

    /**
     * Returns the table value for an angle in degrees, folded by quadrant.
     */
    public static int sinDeg(int a) {
        // Folds to 0..90. Example: 200 gives -palette[20].
        if (a < 0) a = a % 360 + 360; else a %= 360;
        if (a <= 90) return palette[a];
        else if (a <= 180) return -palette[180 - a];
        else if (a <= 270) return -palette[a - 180];
        else return palette[360 - a];
    }

    /**
     * Returns the complementary table value for an angle in degrees, folded by quadrant.
     */
    public static int cosDeg(int a) {
        // Example: 100 gives palette[10], and -90 becomes 270 and gives -palette[0].
        if (a < 0) a = a % 360 + 360; else a %= 360;
        if (a <= 90) return palette[90 - a];
        else if (a <= 180) return palette[a - 90];
        else if (a <= 270) return -palette[270 - a];
        else return -palette[a - 270];
    }

    /**
     * Returns the direction of the vector (x, y) in degrees, 0..359.
     */
    public static int atan2Deg(long x, long y) {
        // x of 0 gives 0 for y >= 0 and 180 otherwise; other cases take angleIndex of |y| * 65536
        // / length, place it by the signs of x and y, and wrap negatives into 0..359.
        int angle;
        if (x == 0L) {
            angle = (y >= 0L) ? 0 : 180;
        } else {
            long r;
            long n = y * y + x * x;
            if (n != 0L) {
                // Integer square root by Newton iteration.
                long b0 = n + 1L >> 1;
                long prev = b0;
                while (true) {
                    long t = b0 + n / b0 >> 1;
                    long delta = Math.abs(t - b0);
                    // Stops once a step no longer shrinks the change and keeps the value before
                    // it.
                    if (delta >= prev) {
                        r = b0;
                        break;
                    }
                    prev = delta;
                    b0 = t;
                }
            } else {
                r = 0L;
            }
            long m = r;
            if (x > 0L) {
                angle = (y >= 0L) ? angleIndex(Math.abs((y << 16) / m))
                        : 180 - angleIndex(Math.abs((y << 16) / m));
            } else {
                angle = (y >= 0L) ? -angleIndex(Math.abs((y << 16) / m))
                        : angleIndex(Math.abs((y << 16) / m)) - 180;
            }
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Returns the integer square root, computed by Newton iteration.
     */
    public static int sqrtInt(int n) {
        // Example n 10: 5, then 3, then 3 again with no smaller change, so 3.
        if (n == 0) {
            return 0;
        }
        int a = n, b = (n + 1) >> 1;
        for (long prev = b; ; ) {
            a = b + n / b >> 1;
            long diff = Math.abs(a - b);
            if (diff >= prev) {
                break;
            }
            prev = diff;
            b = a;
        }
        return b;
    }

    /** Maps a delta vector to one of 8 direction codes using the
     *  tangent thresholds of {@code angleThresholds[4]}.
     *
     *  @param dx signed X-axis delta
     *  @param dy signed Y-axis delta (positive = lower on screen)
     *  @return a direction code from 0 to 7
     */
    public static int directionSector(int dx, int dy) {
        dy = -dy; // negated so that +y points upward
        final int[] tbl = angleThresholds[4];
        int raw;
        if ((dx >= 0 && dy >= 0) || (dx <= 0 && dy <= 0)) {
            int base = (dx >= 0 && dy >= 0) ? 0 : 8;
            int adx = Math.abs(dx), ady = Math.abs(dy);
            int j = 0;
            while (true) {
                if (j >= tbl.length) {
                    raw = base + j;
                    break;
                }
                // Example: dx 10, dy -10 becomes dy 10; 4142 * 10 is under 100000 but 10000 * 10
                // is not, so raw 1 and code 1. dx 10, dy 0 gives code 0; dx 0, dy -10 gives raw 3
                // and code 2.
                if (tbl[j] * adx >= ady * 10000) {
                    raw = base + j;
                    break;
                }
                j++;
            }
        } else {
            int base = (dx <= 0 && dy >= 0) ? 4 : 12;
            int adx = Math.abs(dx), ady = Math.abs(dy);
            int j = tbl.length - 1;
            while (true) {
                if (j < 0) {
                    raw = base + tbl.length - 1 - j;
                    break;
                }
                if (tbl[j] * adx <= ady * 10000) {
                    raw = base + tbl.length - 1 - j;
                    break;
                }
                j--;
            }
        }
        // Collapse 16 sectors -> 8: each output code covers two adjacent sectors.
        return ((raw + 1) % 16) >> 1;
    }

    /** Approximation of {@code sqrt(dx^2 + dy^2)}:
     *  <pre>
     *  (max * 246 + min * 102) / 256
     *  </pre>
     *
     *  @param dx signed X-axis delta
     *  @param dy signed Y-axis delta
     *  @return approximate Euclidean distance (non-negative)
     */
    public static int approxHypot(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int a, b;
        if (dx < dy) {
            a = dx;
            b = dy;
        } else {
            a = dy;
            b = dx;
        }
        // 246 * max + 102 * min, built from shifts. Example (3, 4): (984 + 306) >> 8 = 5.
        return (b << 8) + (b << 3) - (b << 4) - (b << 1) + (a << 7) - (a << 5) + (a << 3) - (a << 1) >> 8;
    }

    /**
     * Advances the shared pseudo-random state and returns the new value.
     */
    private static int nextRandom() {
        // Same multiplier and increment as java.util.Random, masked to 48 bits; the top 32 bits
        // are returned and may be negative.
        rngState = rngState * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        return (int) (rngState >>> 16);
    }

    /**
     * Returns a random integer in {@code [0, limit)}.
     */
    public static final int randomBelow(int limit) {
        // limit must be positive.
        return Math.abs(nextRandom()) % limit;
    }

    /**
     * Returns the remainder of a random value divided by 2.
     */
    public static final int randomBit() {
        return nextRandom() % 2;
    }

    /** Returns {@code true} when the point lies outside the map, in a
     *  blocked tile, or inside an entity's body rect. The blocking rect
     *  and entity slot are left in {@link #hitRect} and {@link #hitIndex}.
     *
     *  @param x X position in pixels
     *  @param y Y position in pixels
     */
    public static boolean isBlocked(int x, int y) {
        return isTileBlocked(x, y) || hitsObject(x, y, 0);
    }

    /**
     * Returns true when the point is outside the map or its tile is not empty.
     */
    public static boolean isTileBlocked(int x, int y) {
        // Example: (13, 7) is cell (2, 1). The array is read only after the bounds checks pass.
        int pcx = x / 6;
        int pcy = y / 6;
        int cacheIdx = pcx + pcy * collisionWidth;
        if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight || cachedBytesB[cacheIdx] != 0) {
            // The rect lands in the shared rectBuffer array, which the next tile hit overwrites.
            hitRect = setRect(rectBuffer, pcx * 6, pcy * 6, 6, 6);
            hitIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Returns true when an entity's body rect contains the point.
     */
    private static boolean hitsObject(int x, int y, int collisionMode) {
        // Rects are half-open; the first entity from bulletCount that passes checkCondition and
        // contains the point wins.
        for (int j = bulletCount; j < spriteCount; j++) {
            // Entities with flag 0x80 set are skipped.
            if ((sprites2[j].flags & 0x80) != 0) {
                continue;
            }
            if (!checkCondition(sprites2[j], collisionMode)) {
                continue;
            }
            int[] r = sprites2[j].getCollisionBox();
            if (r == null) {
                continue;
            }
            if (x >= r[0] && x < r[2]
                    && y >= r[1] && y < r[3]) {
                hitRect = r;
                hitIndex = j;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a rect against solid map tiles and entity bodies.
     */
    private static boolean hitsAnyRect(int x1, int y1, int x2, int y2) {
        // Cells covered by [x1, x2) and [y1, y2), clamped to the grid. Example: x 10 to 20 covers
        // cells 1 to 3. Only the low two bits of a cell block here.
        int tx0 = x1 / 6;
        int tx1 = (x2 - 1) / 6 + 1;
        int ty0 = y1 / 6;
        int ty1 = (y2 - 1) / 6 + 1;
        if (tx0 < 0) tx0 = 0;
        if (tx1 < 0) tx1 = 0;
        if (tx0 > collisionWidth) tx0 = collisionWidth;
        if (tx1 > collisionWidth) tx1 = collisionWidth;
        if (ty0 < 0) ty0 = 0;
        if (ty1 < 0) ty1 = 0;
        if (ty0 > collisionHeight) ty0 = collisionHeight;
        if (ty1 > collisionHeight) ty1 = collisionHeight;

        int tileHit = 0;
        for (int ty = ty0; ty < ty1 && tileHit == 0; ty++) {
            int cacheIdx = ty * collisionWidth + tx0;
            for (int tx = tx0; tx < tx1; tx++) {
                if ((cachedBytesB[cacheIdx] & 3) != 0) {
                    hitRect = setRect(rectBuffer, tx * 6, ty * 6, 6, 6);
                    hitIndex = -1;
                    tileHit = 1;
                    break;
                }
                cacheIdx++;
            }
        }
        if (tileHit != 0) {
            return true;
        }

        int objectHit = 0;
        // Entities block only on strict overlap, so touching edges are free.
        for (int j = bulletCount; j < spriteCount; j++) {
            if (!checkCondition(sprites2[j], 0)) {
                continue;
            }
            int[] r = sprites2[j].getCollisionBox();
            if (r == null) {
                continue;
            }
            if (x2 > r[0] && x1 < r[2]
                    && y2 > r[1] && y1 < r[3]) {
                hitRect = r;
                hitIndex = j;
                objectHit = 1;
                break;
            }
        }
        if (objectHit != 0) {
            return true;
        }
        return false;
    }

    /** Moves from (sx, sy) toward (dx, dy), sliding along obstacles.
     *  Positions are in 1/64 units; the mover's footprint spans 160
     *  units around its centre.
     *
     *  <p>If the destination is free it is taken. Otherwise the mover
     *  stays put unless a sidestep of 2 around the obstacle (for a
     *  straight move) or a move along a single axis (for a diagonal
     *  move) is free. The result is left in {@link #resultX} /
     *  {@link #resultY}.</p>
     *
     *  @param sx current X
     *  @param sy current Y
     *  @param dx desired X
     *  @param dy desired Y
     *  @return slot of the blocking entity (-1 for a tile), or -1 if the destination was free
     */
    public static int slideMove(int sx, int sy, int dx, int dy) {
        // Example: sx 6400 gives a footprint from pixel 97 to 102.
        int tx0s = (sx - 160) >> 6, tx1s = (sx + 160) >> 6;
        int ty0s = (sy - 160) >> 6, ty1s = (sy + 160) >> 6;
        int tx0d = (dx - 160) >> 6, tx1d = (dx + 160) >> 6;
        int ty0d = (dy - 160) >> 6, ty1d = (dy + 160) >> 6;
        int scx = sx >> 6, scy = sy >> 6;
        int dcx = dx >> 6, dcy = dy >> 6;

        if (!hitsAnyRect(tx0d, ty0d, tx1d, ty1d)) {
            hitX = dx;
            hitY = dy;
            return -1;
        }
        // Saved now because every probe below overwrites hitIndex, hitRect and rectBuffer. A tile
        // block leaves hitIndex at -1, so the return value is then -1, the same as for a free
        // move.
        int colSlot = hitIndex;
        hitX = sx;
        hitY = sy;

        if (scx == dcx) {
            // Vertical move blocked; try sidestepping horizontally by 2
            int cx = hitRect[0], cxw = hitRect[2];
            // Sidestep left when the mover's right edge sits within 8 pixels of the obstacle's
            // left edge, the shifted start is free, and a 5-pixel strip left of the obstacle at
            // the destination is free.
            if (tx1s - 8 < cx && !hitsAnyRect(tx0s - 2, ty0s, tx1s - 2, ty1s)
                    && !hitsAnyRect(cx - 1 - 5, ty0d, cx - 1, ty1d)) {
                hitX = (scx - 2) << 6;
                return colSlot;
            }
            if (tx0s + 8 > cxw && !hitsAnyRect(tx0s + 2, ty0s, tx1s + 2, ty1s)
                    && !hitsAnyRect(cxw + 1, ty0d, cxw + 1 + 5, ty1d)) {
                hitX = (scx + 2) << 6;
                return colSlot;
            }
        } else if (scy == dcy) {
            // Horizontal move blocked; try sidestepping vertically by 2
            int cy = hitRect[1], cyh = hitRect[3];
            if (ty1s - 8 < cy && !hitsAnyRect(tx0s, ty0s - 2, tx1s, ty1s - 2)
                    && !hitsAnyRect(tx0d, cy - 1 - 5, tx1d, cy - 1)) {
                hitY = (scy - 2) << 6;
                return colSlot;
            }
            if (ty0s + 8 > cyh && !hitsAnyRect(tx0s, ty0s + 2, tx1s, ty1s + 2)
                    && !hitsAnyRect(tx0d, cyh + 1, tx1d, cyh + 1 + 5)) {
                hitY = (scy + 2) << 6;
                return colSlot;
            }
        } else {
            // Diagonal move blocked — try moving along Y only
            if (!hitsAnyRect(tx0s, ty0d, tx1s, ty1d)) {
                hitY = dy;
                return colSlot;
            }
            // Otherwise try moving along X only
            if (!hitsAnyRect(tx0d, ty0s, tx1d, ty1s)) {
                hitX = dx;
                return colSlot;
            }
        }
        return colSlot;
    }

    /**
     * Returns true when either the tile layer or an entity blocks the line.
     */
    public static boolean isPathBlocked(int x1, int y1, int x2, int y2) {
        // checkCondition returns false for mode 1, so only tiles with bit 1 can block here.
        return traceLine(x1, y1, x2, y2, 1) || rayHit(x1, y1, x2, y2, 1);
    }

    /**
     * Same as {@link #isPathBlocked} with wider tile and entity masks.
     */
    private static boolean isBlockedWide(int x1, int y1, int x2, int y2) {
        // Tiles with bit 1 or 2 block, and entities of type 2 for mode 7.
        return traceLine(x1, y1, x2, y2, 3) || rayHit(x1, y1, x2, y2, 7);
    }

    /** Walks the 6x6 tile grid along the line from (sx, sy) to
     *  (ex, ey) with an integer Bresenham stepper and tests each
     *  visited tile against {@code flag}. Endpoints outside the map
     *  count as blocked.
     *
     *  @param sx start X in pixels
     *  @param sy start Y in pixels
     *  @param ex end X in pixels
     *  @param ey end Y in pixels
     *  @param flag tile-flag bits to test
     *  @return {@code true} if an endpoint is outside the map or a
     *          visited tile carries {@code flag}
     */
    public static boolean traceLine(int sx, int sy, int ex, int ey, int flag) {
        final int tilesPerSide = 6;
        if (sx < 0 || sx >= mapPixelWidth || ex < 0 || ex >= mapPixelWidth
                || sy < 0 || sy >= mapPixelHeight || ey < 0 || ey >= mapPixelHeight) {
            return true;
        }
        int dx = ex - sx;
        int dy = ey - sy;
        // Start position within its 6x6 tile
        int tileX = sx % 6;
        int tileY = sy % 6;
        // One grid row is mapPixelWidth / 6 cells, the same as collisionWidth.
        int mapTilesX = mapPixelWidth / 6;
        int cacheIdx = (sx / 6) + mapTilesX * (sy / 6);
        int dxPerStep = 1, dyPerStep = mapTilesX;
        // Normalise to positive deltas so the stepper walks one axis unambiguously.
        if (dx < 0) {
            dxPerStep = -1;
            dx = -dx;
            tileX = (tilesPerSide - 1) - tileX;
        }
        if (dy < 0) {
            dyPerStep = -mapTilesX;
            dy = -dy;
            tileY = (tilesPerSide - 1) - tileY;
        }
        // e0 / diffE / diffNE are the integer Bresenham error terms;
        // `a` is the remaining distance along the major axis.
        int e0 = (tileY * dx - tileX * dy) * 2;
        int diffE, diffNE, a;
        final int diffStep;
        final int stepStride;
        if (dx > dy) {
            diffE = dy * tilesPerSide * 2;
            diffStep = dxPerStep;
            stepStride = dyPerStep;
            diffNE = dx * tilesPerSide * 2;
            a = dx + tileX;
        } else {
            diffE = dx * tilesPerSide * 2;
            diffStep = dyPerStep;
            stepStride = dxPerStep;
            e0 = -e0;
            diffNE = dy * tilesPerSide * 2;
            a = dy + tileY;
        }
        int diffBoth = diffNE - Math.max(dx, dy);

        // Each pass checks one cell and advances 6 pixels along the major axis; a minor-axis step
        // can add a second cell check.
        while (a >= tilesPerSide) {
            if ((cachedBytesB[cacheIdx] & flag) != 0) {
                return true;
            }
            if ((e0 += diffE) >= diffBoth) {
                e0 -= diffNE;
                cacheIdx += stepStride;
                int absErr = e0 < 0 ? -e0 : e0;
                if (absErr >= Math.max(dx, dy)) {
                    if ((cachedBytesB[cacheIdx] & flag) != 0) {
                        return true;
                    }
                }
            }
            cacheIdx += diffStep;
            a -= tilesPerSide;
        }
        return false;
    }

    /** Tests the segment (px1, py1) - (px2, py2) against the rects of
     *  the entities that pass {@code checkCondition} for {@code flag}.
     *  Entity rects overlapping the segment's bounding box are checked
     *  for a sign change of the line equation along each edge.
     *
     *  <p>The last hit entity's rect and slot are left in
     *  {@link #hitRect} and {@link #hitIndex}; on a miss they are
     *  {@code null} and -1.</p>
     */
    public static boolean rayHit(int px1, int py1, int px2, int py2, int flag) {
        // ey and nx are the line's normal and eNorm its offset; the sign at a corner tells which
        // side of the line it lies on.
        int ey = py2 - py1;
        int nx = px1 - px2;
        int eNorm = -py1 * nx - px1 * ey;
        int bbX0 = px1, bbX1 = px2;
        if (px1 > px2) { bbX0 = px2; bbX1 = px1; }
        int bbY0 = py1, bbY1 = py2;
        if (py1 > py2) { bbY0 = py2; bbY1 = py1; }
        hitRect = null;
        hitIndex = -1;
        for (int t = bulletCount; t < spriteCount; t++) {
            Counter sp = sprites2[t];
            if (sp == null) continue;
            if (!checkCondition(sp, flag)) continue;
            int[] r = (flag == 2 || flag == 3 || flag == 4 || flag == 5)
                    ? sp.getSelectionBox() : sp.getCollisionBox();
            if (r == null) continue;
            int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
            // Rects outside the segment's bounding box are skipped.
            if (x0 > bbX1 || x1 < bbX0 || y0 > bbY1 || y1 < bbY0) continue;
            int termY0 = y0 * nx;
            int termY1 = y1 * nx;
            int left = eNorm + x0 * ey;
            int right = eNorm + x1 * ey;
            // Line equation at the four corners
            int c00 = left + termY0;
            int c10 = right + termY0;
            int c11 = right + termY1;
            int c01 = left + termY1;
            int dmin = 0x7FFFFFFF;
            // An edge whose corners differ in sign is crossed by the line, and any crossing counts
            // as a hit.
            if ((c00 ^ c10) < 0)
                dmin = Math.min(0x7FFFFFFF,
                        Math.abs((termY0 + eNorm) / ey - px1)
                        + Math.abs(y0 - py1));
            if ((c11 ^ c01) < 0)
                dmin = Math.min(dmin,
                        Math.abs((termY1 + eNorm) / ey - px1)
                        + Math.abs(y1 - py1));
            if ((c10 ^ c11) < 0)
                dmin = Math.min(dmin,
                        Math.abs(x1 - px1) + Math.abs(right / nx - py1));
            if ((c00 ^ c01) < 0)
                dmin = Math.min(dmin,
                        Math.abs(x0 - px1) + Math.abs(left / nx - py1));
            if (dmin < 0x7FFFFFFF) {
                hitRect = r;
                hitIndex = t;
            }
        }
        return hitRect != null;
    }



// runs the game logic: sprite and menu handling, level and scene loading, state saving, and opcode execution

    private static boolean checkCondition(Counter layer, int typeid) {
        // Mode 0 accepts every entity and 1 none; 2, 4 and 7 accept type 2; 3 and 5 accept the
        // listed types; 6 accepts type 40, or type 2 with byteStats[3] zero.
        boolean flag = false;
        switch (typeid) {
            case 0:
                flag = true;
                break;

            case 1:
                flag = false;
                break;

            case 2:
                flag = layer.type == 2;
                break;

            case 3:
                flag = layer.type == 12 || layer.type == 0
                    || layer.type == 33
                    || layer.type == 31
                    || layer.type == 32
                    || layer.type == 40
                    || layer.type == 9;
                break;

            case 4:
                flag = layer.type == 2;
                break;

            case 5:
                flag = layer.type == 12 || layer.type == 0
                    || layer.type == 9;
                break;

            case 6:
                flag = layer.type == 40
                    || layer.type == 2 && layer.byteStats[3] == 0;
                break;

            case 7:
                flag = layer.type == 2;
                break;
        }
        return flag;
    }

    /**
     * Draws text id start at (count, x) with anchor y, through the shared textBox.
     */
    private static void drawIcon(int start, int count, int x, int y) {
        TextBuffer text = FontRenderer.getText(start, textBox);
        FontRenderer.drawText(text, count, x, y);
    }

    private static int readRecord(int start, int count, int x, int y, int color) {
        short[] shorts = FontRenderer.wrapText(FontRenderer.getText(start, textBox), y);
        FontRenderer.drawGlyphs(FontRenderer.getText(start, textBox), shorts, 1, shorts[0], count, x, color);
        return shorts[0];
    }

    // flag 0x800 marks an asset as needed, 0x1000 as loaded
    private static void resetSlots(int mode) {
        assetLoadIndex = 0;
        levelRows = 0;
        for (int i = 0; i < 32; i++) {
            Layer asset;
            if ((asset = sprites[i]) != null) {
                asset.flags &= ~0x800;
            }
        }
        sprites[2].flags |= 0x800;
        sprites[13].flags |= 0x800;
        if (mode == 0) {
            sprites[28].flags |= 0x800;
            sprites[25].flags |= 0x800;
        } else if (mode == 1) {
            sprites[28].flags |= 0x800;
            sprites[25].flags |= 0x800;
        } else if (mode == 2) {
            sprites[0].flags |= 0x800;
            sprites[10].flags |= 0x800;
            sprites[3].flags |= 0x800;
            sprites[1].flags |= 0x800;
            sprites[7].flags |= 0x800;
            sprites[20].flags |= 0x800;
            sprites[11].flags |= 0x800;
            sprites[9].flags |= 0x800;
            sprites[5].flags |= 0x800;
            if (sprites2 != null) {
                for (int i = 0; i < spriteCount; i++) {
                    sprites2[i].flagLinkedTiles();
                }
            }
            if (activeTileSet >= 0) {
                sprites[activeTileSet].flags |= 0x800;
            }
        }
        // unload what is no longer needed, count what still has to be loaded
        for (int i = 0; i < assetOrder.length; i += 2) {
            Layer asset;
            if (((asset = sprites[assetOrder[i + 1]]).flags & 0x800) == 0) {
                if ((asset.flags & 0x1000) != 0) {
                    asset.release();
                }
            } else if ((asset.flags & 0x1000) == 0) {
                levelRows++;
            }
        }
    }

    // loads at most one pending asset per call
    private static void runNextSlot() {
        while (assetLoadIndex < assetOrder.length) {
            Layer asset;
            if (((asset = sprites[assetOrder[assetLoadIndex + 1]]).flags & 0x800) != 0
                && (asset.flags & 0x1000) == 0) {
                asset.load(assetOrder[assetLoadIndex]);
                assetLoadIndex += 2;
                break;
            }
            assetLoadIndex += 2;
        }
        System.gc();
    }

    private static boolean isBitClear(int row) {
        return (busyCount & 1 << row) == 0;
    }

    // returns the level's offset into levelTable, or -1 if loading failed
    private static int loadLevel(int level) {
        cursorBuffer[0] = 0;
        brickCount = 0;
        playerSprite = null;
        enemySprite = null;
        cursor = null;
        anchor = null;
        inputState = 0;
        columnCount = 0;
        lastLevelKey = Integer.MIN_VALUE;
        currentLevel2 = maskTable[level];
        gameTicks = Integer.MIN_VALUE;
        curTileIndex = level;
        try {
            int base = curTileIndex * 9;
            short[] range;
            for (int i = (range = rangeTable[curTileIndex + 1])[0]; i < range[1]; i++) {
                loadBank(i);
            }
            short pathId;
            if ((pathId = levelTable[base + 1]) != -1) {
                ResourceStream file;
                int size = (file = new ResourceStream(pathId)).size();
                scriptVarOffset = 0;
                pathCount = 0;
                for (int i = 0; i < size; i += 7) {
                    short id = file.readInt16();
                    int entry = file.read();
                    short value = file.readInt16();
                    short extra = file.readInt16();
                    int offset = pathCount << 2;
                    envelopeTable[offset] = id;
                    envelopeTable[offset + 1] = pathTable[curTileIndex][entry * 3];
                    envelopeTable[offset + 2] = value;
                    envelopeTable[offset + 3] = extra;
                    pathCount++;
                }
                file.close();
            }
            if (levelTable[base + 2] != -1) {
                short dataId = levelTable[base + 2];
                ResourceStream file;
                menuTree = new short[(file = new ResourceStream(dataId)).size() >> 1];
                for (int i = 0; i < menuTree.length; i++) {
                    menuTree[i] = file.readInt16();
                }
                file.close();
            }
            short resourceId;
            if ((resourceId = levelTable[base + 8]) != -1) {
                FontRenderer.load(resourceId);
            }
            short scriptId;
            if ((scriptId = levelTable[base + 4]) > 0) {
                setVariableBlock(scriptId, 0);
                mainPanel.run();
            }
            System.gc();
            return base;
        } catch (Exception exception) {
            return -1;
        }
    }

    private static void startScene(int level) {
        animation = null;
        unloadLevel();
        resetScene();
        eventsActive = true;
        elapsedMillis = 0;
        actionCount = 0;
        doneMillis = 0;
        int base = loadLevel(level);
        initList(levelTable[base + 5], levelTable[base + 6]);
        setState(10);
    }

    /**
     * Unlike startScene, keeps collection counters, then enters entryId without a fade.
     */
    private static void restoreLevel(int level) {
        animation = null;
        gameTicks = Integer.MIN_VALUE;
        unloadLevel();
        resetScene();
        loadLevel(level);
        if (difficulty2 == 0) {
            saveRecord(1, false);
        } else {
            storeProgress(false);
        }
        setState(lastRecordA, false);
    }

    private static void saveGame(boolean markVisited) {
        int looseCount = 0;
        Counter[] saved = new Counter[128];
        for (int i = 0; i < 128; i++) {
            saved[i] = sprites2[i];
        }
        // move every persistent sprite to its own slot; sprites without one go to the end
        for (int i = 0; i < spriteCount; i++) {
            Counter sprite;
            if ((sprite = sprites2[i]) != null && sprite.isInteractive()) {
                int target;
                if ((target = sprite.speed - 1) < 0) {
                    target = 127 - looseCount++;
                }
                if (target != i) {
                    sprites2[i] = sprites2[target];
                    sprites2[target] = sprite;
                    i--;
                }
            }
        }
        ByteStream writer;
        (writer = new ByteStream()).wrap(levelCacheBuffer);
        if (markVisited) {
            cachedTableSizes[lastLevelKey] = 1;
        }
        for (int i = 0; i < soundLength; i++) {
            Counter sprite;
            if ((sprite = sprites2[i]) != null && sprite.isInteractive()) {
                sprite.save(writer);
            } else {
                writer.writeByte((byte) -1);
            }
        }
        writer.writeShort((short) looseCount);
        for (int i = 128 - looseCount; i < 128; i++) {
            writer.writeByte(sprites2[i].type);
            sprites2[i].save(writer);
        }
        if (cachedTables[lastLevelKey] == null || cachedTables[lastLevelKey].length != writer.size) {
            cachedTables[lastLevelKey] = new byte[writer.size];
        }
        System.arraycopy(writer.buffer, 0, cachedTables[lastLevelKey], 0, writer.size);
        writer.release();
        for (int i = 0; i < 128; i++) {
            sprites2[i] = saved[i];
        }
    }

    private static void clearState() {
        stepBuffer = null;
        cachedBytes = null;
        cachedBytesB = null;
        System.gc();
        for (int i = 0; i < spriteCount; i++) {
            if (sprites2[i] != null) {
                sprites2[i] = null;
            }
        }
        System.gc();
        spriteCount = 0;
        bulletCount = 0;
        scanStart = 0;
        maxViewX = 0;
        maxViewY = 0;
    }

    private static void setState(int entry, boolean fade) {
        byte[] entries = pathTable[curTileIndex];
        int found = Integer.MIN_VALUE;
        for (int i = 0; i < entries.length; i += 3) {
            if (entries[i] == entry) {
                found = i / 3;
                break;
            }
        }
        levelKey = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }
        if (levelKey == lastLevelKey) {
            menuMode = 13;
            startFade(true, 12);
            return;
        }
        int offset = levelKey * 3;
        levelDataLength = entries[offset + 1];
        levelLength = entries[offset + 2];
        menuMode = 13;
        inputState = 0;
        columnCount = 0;
        if (playerSprite != null) {
            playerSprite.setState(0);
        }
        showHint(-1, 0);
        if (enemySprite != null) {
            enemySprite = null;
        }
        if (fade) {
            startFade(true, 11);
            return;
        }
        setState(11);
    }

    private static void loadFirstBank() {
        short[] range = rangeTable[0];
        for (int i = range[0]; i < range[1]; i++) {
            loadBank(i);
        }
    }

    private static void loadBank(int x) {
        byte[] data = ResourceStream.loadBytes(x);
        mainPanel.load(data);
    }

    public static int setValue(int offset, int value) {
        int[] args = new int[1];
        args[0] = value;
        mainPanel.call(offset, args, 1);
        return 0;
    }

    public static int setVariableBlock(int offset, int value) {
        int[] args = new int[4];
        args[0] = 0;
        args[1] = value;
        args[2] = 0;
        args[3] = 0;
        mainPanel.call(offset, args, 4);
        return 0;
    }

    public final void executeOpcode(int opcode, Screen screen) {

        switch (opcode) {

            default:
                break;

            case 1: { // '\001'
                int spriteid = screen.readArg();
                int x = screen.readArg();
                int y = screen.readArg();
                findSprite(spriteid).setPosition(x, y);
                break;
            }

            case 2: { // '\002'
                Counter layer;
                if ((layer = findSprite(screen.readArg())) != null) {
                    removeSprite(layer);
                }
                break;
            }

            case 3: { // '\003'
                int value = screen.readArg();
                int value1 = screen.readArg();
                int value2 = screen.readArg();
                int value3 = screen.readArg();
                Counter sprite = findSprite(value);
                if (value == 16000) {
                    if (value3 == 0) {
                        centerOnPlayer(false);
                    } else {
                        centerOnPlayer(true);
                    }
                } else {
                    focusEntity = sprite;
                    focusOffsetX = value1;
                    focusOffsetY = value2;
                    cameraMode = 3;
                }
                break;
            }

            case 4: { // '\004'
                int value = screen.readArg();
                int value2 = screen.readArg();
                Counter layer;
                if ((layer = findSprite(value)) != null) {
                    layer.flags |= value2;
                }
                break;
            }

            case 5: { // '\005'
                int value = screen.readArg();
                int value2 = screen.readArg();
                Counter layer;
                if ((layer = findSprite(value)) != null) {
                    layer.flags &= ~value2;
                }
                break;
            }

            case 6: { // '\006'
                applySpriteValue(screen.readArg(), screen.readArg(), screen.readArg());
                break;
            }

            case 8: { // '\b'
                applySpriteValue(screen.readArg(), 1, screen.readArg());
                break;
            }

            case 9: { // '\t'
                int value = screen.readArg();
                int value2 = screen.readArg();
                int value4 = screen.readArg();
                int value5 = screen.readArg();
                if (value == -1) {
                    value = ~0 << 31;
                }
                openMenuAt(value2, value4, value, value5, 0);
                break;
            }

            case 10: { // '\n'
                int ribbonId = screen.readArg();
                int iconId = screen.readArg();
                int slot = screen.readArg();
                int mode = screen.readArg();
                int flag = screen.readArg();
                cursorBuffer[0] = 1;
                cursorBuffer[1] = (short) iconId;
                cursorBuffer[2] = (short) slot;
                break;
            }

            case 11: { // '\013'
                int entry = screen.readArg();
                int timer1 = screen.readArg();
                int timer2 = screen.readArg();
                int timer3 = screen.readArg();
                boolean allDone = true;
                for (int index = bulletCount; index < spriteCount; index++) {
                    Counter sprite;
                    if (sprites2[index] != null) {
                        sprite = sprites2[index];
                        if (sprite.isSpecial() && !sprite.isAggressive()) {
                            allDone = false;
                            break;
                        }
                    }
                }

                if (allDone) {
                    rowTimers[0] = timer1;
                    rowTimers[1] = timer2;
                    rowTimers[2] = timer3;
                    resetInput(1);
                    playerSprite.setState(0);
                    itemCount = 0;
                    itemList = new Counter[5];
                    for (int index = bulletCount; index < spriteCount; index++) {
                        Counter item;
                        if (sprites2[index] != null) {
                            item = sprites2[index];
                            if (item.isSpecial()) {
                                item.state = 1;
                                item.byteStats[0] = 0;
                                item.clearChain();
                                item.speed = 0;
                                item.target = null;
                                itemList[itemCount++] = item;
                            }
                        }
                    }

                    setState(entry, true);
                } else {
                    TextBuffer message = FontRenderer.getText(209, null);
                    beginDialog(message, 1, 148, 0);
                }
                break;
            }

            case 12: { // '\f'
                addTileCount(screen.readArg(), screen.readArg());
                break;
            }

            case 13: { // '\r'
                int slot = screen.readArg();
                int val = screen.readArg();
                if (val == 0) {
                    itemIndex = slot;
                    listItems[0] = 0;
                }
                if (val == 2) {
                    lastIndexB = slot;
                    listItemsB[0] = 0;
                }
                dialogType = 0x80000000;
                break;
            }

            case 15: { // '\017'
                int val = screen.readByteArg();
                playerSprite.addStatus(1 << val);
                break;
            }

            case 16: { // '\020'
                int val = screen.readByteArg();
                playerSprite.removeStatus(1 << val);
                break;
            }

            case 17: { // '\021'
                if (difficulty2 == 0) {
                    busyCount |= 1 << curTileIndex;
                }
                cheatIndex = 0;
                eventsActive = false;
                clearFlag(9);
                clearFlag(1);
                setFlag(7);
                activeCount = 0;
                break;
            }

            case 18: { // '\022'
                int offset = scriptVarOffset;
                pathEdges[offset] = (byte) screen.readArg();
                offset++;
                int count = screen.readArg();
                for (int index = 0; index < count; index++) {
                    pathEdges[offset + index] = (byte) screen.readArg();
                }

                scriptVarOffset += 5;
                break;
            }

            case 19: { // '\023'
                int type = screen.readArg();
                selectPathEntry(type);
                break;
            }

            case 21: { // '\025'
                int mode = screen.readArg();
                setState(mode, screen.readArg());
                break;
            }

            case 24: { // '\030'
                int x = screen.readArg();
                int y = screen.readArg();
                int z = screen.readArg();
                Counter layer = newSprite(19);
                layer.initialize((short) x, (short) y, (short) z, -1);
                layer.advance();
                addSprite(layer);
                break;
            }

            case 25: { // '\031'
                int focusPt = screen.readArg();
                int unk1 = screen.readArg();
                int unk2 = screen.readArg();
                tryShowList(1 << focusPt, unk1);
                break;
            }

            case 27: {
                int mode = 13;
                startFade(true, mode);
                break;
            }

            case 28: {
                startFade(false, 13);
                break;
            }

            case 32: {
                int target = screen.readArg();
                int value = screen.readArg();
                screen.readArg();
                focusPoint(target, value);
                break;
            }

            case 33: {
                int focusPt = screen.readArg();
                setFlag(8);
                startFade(false, 14);
                initList(-1, focusPt);
                break;
            }

            case 36: { // '$'
                int spriteid = screen.readArg();
                int value = screen.readArg();
                findSprite(spriteid).addFlags(value);
                break;
            }

            case 37: { // '%'
                int spriteid = screen.readArg();
                int value = screen.readArg();
                findSprite(spriteid).removeFlags(value);
                break;
            }

            case 38: { // '&'
                int spriteid = screen.readArg();
                int value = screen.readArg();
                findSprite(spriteid).setLinkedTarget(value);
                break;
            }

            case 43: {
                int nextLook = screen.readByteArg();
                playerSprite.showInfo(nextLook);
                break;
            }

            case 44: { // ','
                int index1 = screen.readArg();
                int index2 = screen.readArg();
                int id = screen.readArg();
                Counter first = findSprite(index1);
                Counter second = findSprite(index2);
                findSprite(id).assignPair(first, second);
                break;
            }

            case 45: { // '-'
                int step = screen.readArg();
                setPhase(step);
                break;
            }

            case 49: { // '1'
                int bitmask = 1 << screen.readArg();
                if ((doneFlags & bitmask) == 0) {
                    eventCount |= bitmask;
                }
                break;
            }

            case 52: { // '4'
                if (screen.readCondition() > 0) {
                    running = true;
                    busy = true;
                } else {
                    running = true;
                    busy = false;
                    cameraMode = 0;
                }
                break;
            }

            // '5'
            case 53: {
                saveGame(true);
                if (difficulty2 == 0) {
                    saveRecord(1, true);
                } else {
                    storeProgress(true);
                }
                Counter pauseSprite = newSprite(13);
                int sx = (offsetX + 128) >> 1;
                int sy = (offsetY + 128) >> 1;
                if (playerSprite != null) {
                    sx = playerSprite.posX;
                    sy = playerSprite.posY - 20;
                }
                pauseSprite.spawn(sx, sy, 20, 131);
                addSprite(pauseSprite);
                break;
            }

            // '6'
            case 54: {
                int boss = screen.readArg();
                int target = screen.readArg();
                Counter bossSprite = findSprite(boss);
                Counter targetSprite = findSprite(target);
                if (bossSprite != null && targetSprite != null) {
                    if (bossSprite.type == 9) {
                        bossSprite.setState2(1);
                        bossSprite.approach(targetSprite);
                    } else if (bossSprite.type == 0) {
                        bossSprite.faceTowards(targetSprite.posX, targetSprite.posY);
                        bossSprite.setState(0);
                        if (inputState != 0) {
                            bossSprite.setAnimation(36 + bossSprite.byteStats[0]);
                        } else {
                            bossSprite.setAnimation(4 + bossSprite.byteStats[0]);
                        }
                    }
                }
                break;
            }

            case 56: { // '8'
                int index = screen.readArg();
                int wait = screen.readArg();
                Counter sprite = findSprite(index);
                if (sprite != null) {
                    sprite.shortStats[15] = (short) wait;
                }
                break;
            }

        }
    }

    public final int getSizeForMode(int mode)
    {
        int result = 0;
        switch(mode) {
            case 1:
                result = activeCount <= 0 ? 1 : 0;
                break;

            case 2:
                result = 128;
                break;

            case 3:
                result = 149;
        }

        return result;
    }

    private static void applySpriteValue(int index, int kind, int value)
    {
        switch(kind) {
            default:
                break;

            case 1:
            {
                Counter sprite;
                if ((sprite = findSprite(index)) != null)
                    if (sprite.type == 0)
                        sprite.setState(value);
                    else if (sprite.type == 2)
                        sprite.setStateFromTable(value);
                    else if (sprite.type == 12)
                        sprite.setMode(value);
                    else if (sprite.type == 9)
                        sprite.setState2(value);
                    else
                        sprite.state = value;

                break;
            }

            case 4:
            {
                Counter sprite;
                if ((sprite = findSprite(index)) != null)
                    if (index == 16000)
                        playerSprite.setPosition(playerSprite.posX, playerSprite.posY, value);
                    else
                        sprite.setFacing(value);
            }
        }
    }

    public static void resetState()
    {
        panelX = 0;
    }

    public static void runStateStep()
    {
        int i;
        switch(panelX) {
            case 0:
                if (enemySprite != null && enemySprite.type == 19) {
                    Counter sprite = newSprite(13);
                    if (enemySprite.type == 19) {
                        sprite.spawn(playerSprite.posX, playerSprite.posY - 20, 10, 179);
                        sprite.setTimers(enemySprite.byteStats[0] + 198, 1, enemySprite.byteStats[3]);
                    } else {
                        sprite.spawn(playerSprite.posX, playerSprite.posY - 20, 10, 179);
                    }
                    addSprite(sprite);
                    panelX = 1;
                } else {
                    centerOnPlayer(false);
                    playerSprite.setState(7);
                    return;
                }
                return;

            case 1:
                if (enemySprite != null && enemySprite.type == 19) {
                    int frame = sprites[playerSprite.spriteId].getFrame(playerSprite.animIndex, playerSprite.animFrame);
                    sprites[playerSprite.spriteId].measureFrame(frame, playerSprite.posX, playerSprite.posY, 0); int[] bounds = Layer.bounds;
                    int j2 = bounds[0] - enemySprite.posX;
                    int k2 = bounds[1] - enemySprite.posY;
                    if (Math.abs(j2) < 10 && Math.abs(k2) < 10) {
                        panelX = 2;
                    } else {
                        i = sqrtInt(j2 * j2 + k2 * k2 << 6) << 3;
                        i = 0xa000 / i;
                        enemySprite.posX += (j2 * i) >> 6;
                        enemySprite.posY += (k2 * i) >> 6;
                    }
                    return;
                } else {
                    centerOnPlayer(false);
                    playerSprite.setState(7);
                    return;
                }

            case 2:
                if (enemySprite != null && enemySprite.type == 19) {
                    playSoundEffect(2, false);
                    byte aby2[];
                    if ((aby2 = enemySprite.byteStats)[0] >= 0) {
                        addTileCount(aby2[0], aby2[3]);
                        removeSprite(enemySprite);
                    }
                }
                centerOnPlayer(false);
                playerSprite.setState(7);
                return;
        }
    }

    public static void setMode(int mode)
    {
        panelY = mode;
        playerSprite.byteStats[4] = 0;
        switch(mode) {
            case 1: // '\001'
                playerSprite.byteStats[4] = 1;
                return;

            case 2: // '\002'
                playerSprite.byteStats[4] = 8;
                return;

            case 4: // '\004'
                playerSprite.byteStats[4] = 20;
                return;

            case 8: // '\b'
                playerSprite.byteStats[4] = 12;
                return;

            case 64: // '@'
                playerSprite.byteStats[4] = 4;
                return;

            default:
                break;
        }
    }

    public static void addActionSprite()
    {
        Counter sprite = newSprite(11);
        int a1 = sprites[playerSprite.spriteId].getFrame(playerSprite.animIndex, playerSprite.animFrame);
        sprites[playerSprite.spriteId].measureFrame(a1, playerSprite.posX, playerSprite.posY, 0); int ai[] = Layer.bounds;
        int i2 = ai[0];
        int j2 = ai[1] + 23;
        int k2 = 2;
        int j3;
        switch(panelY) {
            case 1: // '\001'
                k2 = 4;
                break;

            case 2: // '\002'
                k2 = 3;
                break;

            case 4: // '\004'
                k2 = 6;
                break;

            case 8: // '\b'
                k2 = 5;
                break;

            case 16: // '\020'
                k2 = 1;
                break;

            case 32: // ' '
                k2 = 2;
                break;

            case 64: // '@'
                k2 = 23;
                break;

            case 512:
                k2 = 8;
                break;
        }
        j3 = 23;
        if(enemySprite != null && (enemySprite.type == 31 || enemySprite.type == 32))
            j3 = 0;
        sprite.launch(k2, i2, j2, 23, playerSprite.intData[4], playerSprite.intData[5], j3, 16000);
        addSprite(sprite);
        actionCount++;
        if(enemySprite != null && enemySprite.type == 12)
            enemySprite.reactToAttack(sprite);
        int k3;
        if((k3 = 171 + firstSetBit(panelY)) != -1)
        {
            Counter sprite1 = newSprite(13);
            int l3 = playerSprite.posY - 20;
            if(l3 - offsetY - 21 < 0)
            {
                l3 = playerSprite.posY;
                int l2 = playerSprite.posX;
	            if(l2 - offsetX > 74)
	                l2 -= 23;
	            else
	                l2 += 23;
	            sprite1.spawn(l2, l3, 10, k3);
	        } else
	        {
	            sprite1.spawn(playerSprite.posX, l3, 10, k3);
	        }
	        addSprite(sprite1);
	    }
	}

	private static void clearCaches()
	{
		for (int i = 0; i < 10; i++)
		{
			cachedTables[i] = null;
			cachedTableSizes[i] = 0;
		}

		System.gc();
	}

	/**
	 * envelopeTable holds pathCount records of four shorts: key, node, x, y. lastFrameTick
	 * keeps the offset of the matched record.
	 */
	private static void selectPathEntry(int i)
	{
		gameTicks = 0x80000000;
        lastFrameTick = 0x80000000;
        int n = pathCount << 2;
        for (int j = 0; j < n; j += 4)
            if (envelopeTable[j] == i)
            {
                gameTicks = i;
                lastFrameTick = j;
                break;
            }

        resetPathTarget();
        computePath();
    }

    private static void resetPathTarget()
    {
        bestTime = 0x80000000;
        bestScore = 0x80000000;
        mapTiles = null;
    }

    private static void computePath()
    {
        // nothing to do if the target is already known or no level key is set
        if((bestTime != 0x80000000 && bestScore != 0x80000000) || lastLevelKey == 0x80000000)
            return;
	    bestTime = 0x80000000;
        bestScore = 0x80000000;
        if(lastFrameTick < 0 || sprites2 == null)
            return;
        byte gvalue = pathTable[curTileIndex][lastLevelKey * 3];
        short gindex = envelopeTable[lastFrameTick + 1];
        if(gvalue != gindex) // target lies in another node: search the node graph
        {
            int value = gvalue;

            int aint[] = new int[100];
            int ptrMax = 0;
            int ptrMin = 0;
            int aint1[] = new int[128];
            for(int i = 0; i < 128; i++)
                aint1[i] = 0x80000000; //invalid value

            aint[ptrMax++] = value;
            boolean nodeFound = false;
            while(!nodeFound && ptrMin < ptrMax)
            {
                int node = aint[ptrMin++];
                int gval = scriptVarOffset;
                int i1 = -1;
                for(int ptr = 0; ptr < gval; ptr += 5)
                {
                    if(pathEdges[ptr] != node)
                        continue;
                    i1 = ptr;
                    break;
                }

                if(i1 != -1)
                {
                    i1++;
                    for(int endval = 0; endval < 4; endval++)
                    {
                        byte gvalue2 = pathEdges[i1 + endval];
                        if(gvalue2 != -1 && aint1[gvalue2] == 0x80000000)
                        {
                            aint[ptrMax++] = gvalue2;
                            aint1[gvalue2] = node;
                            if(gvalue2 == gindex)
                            {
                                nodeFound = true;
                                break;
                            }
                        }
                    }
                }
            }
            // walk back from the target to the node right after the start
            int current = gindex;
            int firstStep = 0x80000000;
	        int l2;
            for(; (l2 = aint1[current]) != 0x80000000; current = l2)
                if(l2 == value)
                {
                    firstStep = current;
                    break;
                }

            if(firstStep != 0x80000000)
            {
                for(int ptr = scanStart; ptr < spriteCount; ptr++)
                {
                    Counter node = sprites2[ptr];
                    if(node.type != 7 || node.shortStats[4] != 2011 ||
                      node.intData[0] != firstStep)
                        continue;
                    bestTime = node.posX + (node.shortStats[1] >> 1);
                    bestScore = node.posY + (node.shortStats[2] >> 1);
                    break;
                }
            }

        } else
        {
            bestTime = envelopeTable[lastFrameTick + 2];
            bestScore = envelopeTable[lastFrameTick + 3];
        }
        mapTiles = null;
        // A new path: the segment kept from the old one indexes nothing in it.
        mapRevision = -1;
        mapTiles = findPath(playerSprite.posX, playerSprite.posY, bestTime, bestScore);
    }

    public static int findClearSegment(short aword0[], int i, int j)
    {
        for(int k = aword0.length - 2; k >= 0; k -= 2)
            if(!isBlockedWide(i, j, aword0[k + 1], aword0[k]))
                return k;

        return -1;
    }

    public static short[] joinPaths(short aword0[], short aword1[], int i)
    {
        short aword2[] = new short[aword1.length + aword0.length - i];
        System.arraycopy(aword1, 0, aword2, 0, aword1.length);
        for(int j = aword1.length; j < aword2.length; j++)
            aword2[j] = aword0[i + (j - aword1.length)];

        return aword2;
    }

    public static short[] findPath(int startX, int startY, int targetX, int targetY)
    {
        int tileW = mapPixelWidth / 12;
		int tileH = mapPixelHeight / 12;
		pathData = new byte[(tileW * tileH >> 3) + 1];
		short path[] = null;
		int k = 0;
		if (!isBlockedWide(startX, startY, targetX, targetY))
			k = 1;
		if (pathNodes == null)
			pathNodes = new short[bufferSize * 3];
		int sX = startY / 12;
		int sY = startX / 12;
		int tX = targetY / 12;
		int tY = targetX / 12;
		if (k == 0)
			try
			{
				pathIndex = 0;
				int k1 = 0;
				int queuePos = 0;
				boolean flag1 = false;
				// breadth-first search over 12 pixel tiles, entries are (row, column, depth)
				while (sX != tX || sY != tY)
				{
					search:
					for (int i9 = -1; i9 <= 1; i9++)
					{
						int row = sX + i9;
						if (row >= tileH || row < 0)
							continue;
						for (int j9 = -1; j9 <= 1; j9++)
						{
							int col = sY + j9;
							if (col >= tileW || col < 0 || i9 == 0 && j9 == 0)
								continue;
							if (row == tX && col == tY)
							{
								flag1 = true;
								break search;
							}
							if (col >= tileW || row >= tileH)
								continue;

							int index = row * tileW + col;
							int fillByte = index & 7;
							int fillByteIndex = index >> 3;
							byte byte1 = pathData[fillByteIndex];
							if ((byte1 & 1 << fillByte) == 0)
							{
								boolean passable;
								int stackItem = k1 + 1;
								int px = col * 12 + 6;
								int py = row * 12 + 6;
								if (row >= 0 && col >= 0 && px <= mapPixelWidth && py <= mapPixelHeight)
								{
									passable = true;
									cells:
									for (int i5 = row << 1; i5 < (row << 1) + 2; i5++)
									{
										for (int j5 = col << 1; j5 < (col << 1) + 2; j5++)
										{
											int offset = collisionWidth * i5 + j5;
											boolean isBlocked = j5 < 0 || i5 < 0 || j5 * 6 >= mapPixelWidth || i5 * 6 >= mapPixelHeight || cachedBytesB[offset] != 0;
											if (isBlocked)
											{
												passable = false;
												break cells;
											}
										}

									}

									if (passable)
									{
										for (int k5 = 0; k5 < pathIndex; k5 += 3)
										{
											if (pathNodes[k5] == row && pathNodes[k5 + 1] == col && stackItem >= pathNodes[k5 + 2])
											{
												passable = false;
												break;
											}
										}
										if (passable)
											passable = !hitsObject(px, py, 7);
									}
								}
								else
								{
									passable = false;
								}

								if (passable)
								{
									pathNodes[pathIndex] = (short)row;
									pathNodes[pathIndex + 1] = (short)col;
									pathNodes[pathIndex + 2] = (short)(k1 + 1);
									pathIndex += 3;
									if (pathIndex >= (bufferSize - 1) * 3)
									{
										System.out.println("Shortest path Stack Overflow");
										flag1 = true;
										break search;
									}
								}
							}
							pathData[fillByteIndex] = (byte)(byte1 | 1 << fillByte);
						}

					}

					if (flag1 || queuePos >= pathIndex)
						break;
					sX = pathNodes[queuePos];
					sY = pathNodes[queuePos + 1];
					k1 = pathNodes[queuePos + 2];
					queuePos += 3;
				}

				pathData = null;
				if (flag1)
				{
					short aword0[] = new short[k1 << 1];
					for (int k7 = pathIndex - 3; k7 >= 0; k7 -= 3)
					{
						if (k1 < pathNodes[k7 + 2] ||
								sX - pathNodes[k7] > 1 || sX - pathNodes[k7] < -1 ||
								sY - pathNodes[k7 + 1] > 1 || sY - pathNodes[k7 + 1] < -1)
							continue;

						sX = pathNodes[k7];
						sY = pathNodes[k7 + 1];
						aword0[k1 - 1 << 1] = (short)(sX * 12 + 6);
						aword0[(k1 - 1 << 1) + 1] = (short)(sY * 12 + 6);
						k1--;
					}

					// keep only the waypoints where the straight line gets blocked
					int i8 = 0;
					short k8 = aword0[1];
					short i19 = aword0[0];
					short l8 = 0;
					short j19 = 0;
					for (int i = 0; i < aword0.length;)
					{
						if (isBlockedWide(startX, startY, k8, i19))
						{
							aword0[i8 + 1] = l8;
							aword0[i8] = j19;
							startX = l8;
							startY = j19;
							i8 += 2;
						}
						aword0[i] = -1;
						aword0[i + 1] = -1;
						i += 2;
						if (i >= aword0.length)
							break;

						l8 = k8;
						j19 = i19;
						k8 = aword0[i + 1];
						i19 = aword0[i];
					}
					i8 += 2;
					path = new short[i8];
					int k9 = 0;
					for (int l9 = 0; l9 < aword0.length; l9 += 2)
					{
						if (aword0[l9] == -1)
						{
							continue;
						}
						path[k9] = aword0[l9];
						path[k9 + 1] = aword0[l9 + 1];
						k9 += 2;
					}

					path[k9] = (short)targetY;
					path[k9 + 1] = (short)targetX;
				}
				else
				{
					k = 1;
				}
			}
			catch (Exception exception)
			{
				k = 1;
			}
		if (k != 0)
		{
			path = new short[2];
			path[1] = (short)targetX;
			path[0] = (short)targetY;
		}
		return path;
	}

    public static void setPhase(int i)
	{
		if(columnCount == i)
			return;
		else
		{
			columnCount = i;
			applyPhase(2);
			return;
		}
	}

	private static void applyPhase(int i)
	{
		columnIndex = 0;
		switch(inputState = i) {
		case 0: // '\0'
			columnCount = inputState;
			playerSprite.flags &= 0xfffffbff;//~0x400
			updateMenuSelection(1, 2, 0);
			return;

		case 1: // '\001'
			columnCount = inputState;
			playerSprite.flags &= 0xfffffbff;//~0x400
			return;

		case 2: // '\002'
			playerSprite.flags &= 0xfffffbff;//~0x400
			playerSprite.findTarget(true, false);
			return;
		}
	}

	public static void resetPhase()
	{
		setPhase(0);
		cameraMode = 0;
    }

    private static void clearTree()
	{
		menuTree = null;
		currentState = -1;
	}

	private static boolean updateTreeNode(int start, int ref, int out, int end)
	{
		do
		{
			if(ref == menuTree[start] && menuTree[start + 1] != out)
			{
				menuTree[start + 1] = (short)out;
				int left = menuTree[start + 4];
				int right = menuTree[start + 8];
				int _end;
				if(right == 0)
					_end = end;
				else
					_end = start + right;
				int startIndex;
				if(left == 0)
					startIndex = _end;
				else
					startIndex = start + left;
				for(int i = start + menuTree[start + 3]; i < startIndex;)
				{
					int l;
					if((l = menuTree[i + 1]) == 0)
						l = startIndex;
					else
						l += i;
					if(menuTree[i] != out)
					{
						i = l;
					} else
					{
						for(int j = i + 2; j < l; j += 3)
							if(menuTree[j] == 3)
								setValue(menuTree[j + 1], menuTree[j + 2]);

						i = l;
					}
				}

				return true;
			}
			int branch = menuTree[start + 8];
			int leaf = menuTree[start + 4];
			// The children are searched first, then the siblings after this node.
			if(leaf != 0 && updateTreeNode(start + leaf, ref, out, branch != 0 ? start + branch : end))
				return true;
			if(branch == 0)
				return false;
			start += branch;
		} while(true);
	}

	public static int getTableValue(int key)
	{
		if(currentState == -1)
			return 0x80000000;
		if(currentSubState != 1)
			return 0x80000000;
		int kind = eventKind;
		int table[] = eventTable;
		if(kind == 1)
		{
			for(int i = 0; i < table.length; i += 4)
				if(table[i] == 4 && table[i + 1] == key)
				{
					int k = table[i + 2];
					return k;
				}

		}
		return 0x80000000;
	}

    public static void handleEvent(int kind, int eventData, int direction)
    {
        changedFlag = kind;
        eventArgB = direction;
        changedIndex = eventData;
        if(currentState != -1 && currentSubState == 1)
        {
            int laffect = eventKind;
            int k = currentSubState;
            int aint[] = eventTable;
            if(k == 1) {
                boolean flag = false;
                switch (laffect) {
                    case 1: // '\001'
                        for (int i = 0; i < aint.length; i += 4) {
                            if (aint[i] != 4)
                                continue;
                            int i1 = aint[i + 2];
                            if (changedFlag == 1 && aint[i + 1] == changedIndex) {
                                aint[i + 3]++;
                                if (aint[i + 3] <= i1) {
                                    int j1 = changedIndex;
                                    buildHintText(j1 + 198, aint[i + 3], i1);
                                }
                                break;
                            }
                        }
                        break;

                    case 13: // '\r'
                        int cchecked = 0;
                        int itotal = 0;
                        for (int k1 = 0; k1 < aint.length; k1 += 4)
                            if (aint[k1] == 4) {
                                itotal++;
                                int l1 = aint[k1 + 1];
                                if (changedFlag == 3 && l1 == changedIndex) {
                                    aint[k1 + 3] = 1;
                                    flag = true;
                                }
                                if (aint[k1 + 3] == 1)
                                    cchecked++;
                            }

                        if (flag) {
                            buildHintText(168, cchecked, itotal);
                        }
                        break;

                    case 17: // '\021'
                        for (int j = 0; j < aint.length; j += 4) {
                            if (aint[j] != 4)
                                continue;
                            int l = aint[j + 2];
                            if (changedFlag == 3 && aint[j + 1] == eventArgB) {
                                aint[j + 3]++;
                                flag = true;
                            }
                            if (flag) {
                                buildHintText(167, aint[j + 3], l);
                                break;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        changedFlag = 0;
        eventArgB = -1;
        changedIndex = -1;
    }

// Menu state tables, list and scroll handling, sound and vibration settings, and timers.
    private static void setState(int i, int j) {
        switch (j) {
            case 1:
                cursorBuffer[0] = 0;
                selectNode(0, i);
                currentState = i;
                if (eventTable != null) {
                    for (int k = 0; k < eventTable.length; k += 4) {
                        int l = eventTable[k];
                        int i1 = eventTable[k + 1];
                        int j1 = eventTable[k + 2];
                        switch (l) {
                            case 6:
                                setValue(i1, j1);
                                break;
                        }
                    }
                }
                break;

            case 2:
                currentState = -1;
                cursorBuffer[0] = 2;
                break;

            default:
                break;
        }
        updateTreeNode(0, i, j, menuTree.length);
        currentSubState = j;
    }

    // Walks the sibling chain starting at index i, descending into children,
    // and loads the sub-state, kind and events of the node whose id is id.
    private static void selectNode(int i, int id) {
        while (true) {
            if (id == menuTree[i]) {
                currentSubState = menuTree[i + 1];
                eventKind = menuTree[i + 2];
                if (menuTree[i + 6] > 0) {
                    eventTable = new int[menuTree[i + 6] << 2];
                    for (int k = 0; k < menuTree[i + 6]; k++) {
                        int src = k * 3;
                        int dst = k << 2;
                        eventTable[dst] = menuTree[i + menuTree[i + 5] + src];
                        eventTable[dst + 1] = menuTree[i + menuTree[i + 5] + src + 1];
                        eventTable[dst + 2] = menuTree[i + menuTree[i + 5] + src + 2];
                    }
                } else {
                    eventTable = null;
                }
            } else {
                short child = menuTree[i + 4];
                if (child != 0) {
                    selectNode(i + child, id);
                }
            }
            short sibling = menuTree[i + 8];
            if (sibling == 0) {
                return;
            }
            i += sibling;
        }
    }

    // Searches the nodes in [i, j) for a transition matching (k, l) from the node's
    // current sub-state; returns 0x80000000 when none is found.
    private static int lookupTransition(int i, int j, int k, int l) {
        int next;
        for (; i < j; i = next) {
            short word6 = menuTree[i + 3];
            short word5 = menuTree[i + 4];
            short word8 = menuTree[i + 8];
            next = word8 == 0 ? j : i + word8;

            int tmp_i;
            if (word5 != 0 && (tmp_i = lookupTransition(i + word5, next, k, l)) != 0x80000000) {
                return tmp_i;
            }

            if (word6 != 0) {
                short word9 = menuTree[i + 1];
                int k2 = word5 == 0 ? next : i + word5;
                int l1 = i + word6;
                int result;

                search:
                while (true) {
                    if (l1 >= k2) {
                        result = 0x80000000;
                        break;
                    }

                    short word14 = menuTree[l1 + 1];
                    int l3 = word14 == 0 ? k2 : l1 + word14;

                    if (menuTree[l1] == word9) {
                        l1 += 2;
                        for (; l1 < l3; l1 += 3) {
                            if (menuTree[l1] == k && menuTree[l1 + 1] == l) {
                                result = menuTree[l1 + 2];
                                break search;
                            }
                        }
                    }

                    l1 = l3;
                }

                if (result != 0x80000000) {
                    return result;
                }
            }
        }
        return 0x80000000;
    }

    private static void syncStateTree(ByteStream stream, int i, int j, boolean flag) {
        int k;
        for (; i < j; i = k) {
            if (flag) {
                stream.writeShort(menuTree[i + 1]);
            } else {
                menuTree[i + 1] = stream.nextShort();
            }
            short word0 = menuTree[i + 4];
            short word1 = menuTree[i + 8];
            k = word1 == 0 ? j : i + word1;
            if (word0 != 0) {
                syncStateTree(stream, i + word0, k, flag);
            }
        }
    }

    private static void syncState(ByteStream stream, boolean flag) {
        syncStateTree(stream, 0, menuTree.length, flag);
        if (flag) {
            stream.writeShort((short) currentState);
            stream.writeShort((short) currentSubState);
            if (currentState != -1 && eventTable != null) {
                stream.writeShort((short) (eventTable.length / 4));
                for (int i = 0; i < eventTable.length; i += 4) {
                    stream.writeShort((short) eventTable[i + 3]);
                }
                return;
            }
            stream.writeShort((short) 0);
            return;
        }
        currentState = stream.nextShort();
        currentSubState = stream.nextShort();
        if (currentState != -1) {
            selectNode(0, currentState);
        }
        short j = stream.nextShort();
        int k = 0;
        for (int l = 0; l < j; l++) {
            eventTable[k + 3] = stream.nextShort();
            k += 4;
        }
    }

    public static void drawSelectionBox(int i, int j) {
        Layer rleimage = sprites[11];
        rleimage.drawFrame(0, animFrame2 % rleimage.getFrameCount(0), i - offsetX, j - offsetY, 0);
    }

    public final byte[] getResourceBytes(int i) {
        return ResourceStream.loadBytes(i);
    }

    public static void playSound(int i) {
        playSoundEffect(i, false);
    }

    private static void playSoundEffect(int i, boolean flag) {
        if (i < 0 || bonusIds[i] < 0) {
            return;
        }
        if ((difficulty & 1) != 0) {
            if (System.currentTimeMillis() - lastSoundTime < 1500) {
                return;
            }
            lastSoundTime = System.currentTimeMillis();
            gameRecord.setLoopCount((flag ? -1 : 1));
            gameRecord.play(bonusIds[i]);
        }
    }

    private static void stopSound() {
        if ((difficulty & 1) != 0) {
            gameRecord.stop();
        }
    }

    public static void vibrate(int i) {
        if ((difficulty & 2) != 0) {
            SoundPlayer.vibrate(i);
        }
    }

    private static boolean isSoundEnabled() {
        return (difficulty & 1) != 0;
    }

    private static void setSoundEnabled(boolean flag) {
        if (flag) {
            difficulty |= 1;
        }
        else {
            difficulty &= ~1;
            gameRecord.stop();
        }
    }

    private static boolean isVibrationEnabled() {
        return (difficulty & 2) != 0;
    }

    private static void handleMenuInput() {
        if (isTriggered(513)) {
            if ((comboCount2 = (comboCount2 - 1 + 4) % 4) == 3 && (currentLevel == -1 || currentState2 == 14)) {
                comboCount2 = (comboCount2 - 1 + 4) % 4;
            }
            resetInput(0);
        }
        else if (isTriggered(32770)) {
            if ((comboCount2 = (comboCount2 + 1 + 4) % 4) == 3 && (currentLevel == -1 || currentState2 == 14)) {
                comboCount2 = (comboCount2 + 1 + 4) % 4;
            }
            resetInput(0);
        }
        else if (isActive(8917072)) {
            resetInput(0);
            switch (comboCount2) {
                case 0:
                    setSoundEnabled(!isSoundEnabled());
                    if (hasData) {
                        playSoundEffect(2, false);
                    }
                    else {
                        playSoundEffect(0, true);
                    }
                    break;
                case 1:
                    if (!isVibrationEnabled()) {
                        difficulty |= 2;
                    }
                    else {
                        difficulty &= ~2;
                    }
                    vibrate(500);
                    break;
                case 2:
                    musicOn = !musicOn;
                    break;
                case 3:
                    setState(18);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawMenu(Graphics g, int i, int j) {
        j += 7;
        FontRenderer.setFont(backgroundImage);

        j += 14;
        drawBand(g, -1435340174, i - 64, j + 14 * comboCount2 - 1, 128, 14);

        FontRenderer.setFont(comboCount2 == 0 ? fontImage : backgroundImage);
        drawIcon((isSoundEnabled() ? 138 : 137), i, j, 1);

        j += 14;
        FontRenderer.setFont(comboCount2 == 1 ? fontImage : backgroundImage);
        drawIcon((isVibrationEnabled() ? 141 : 140), i, j, 1);

        j += 14;
        FontRenderer.setFont(comboCount2 == 2 ? fontImage : backgroundImage);
        drawIcon((musicOn ? 221 : 222), i, j, 1);

        if (currentLevel != -1 && currentState2 != 14) {
            j += 14;
            FontRenderer.setFont(comboCount2 == 3 ? fontImage : backgroundImage);
            drawIcon(127, i, j, 1);
        }

        drawMenu(4, 3);
    }

    private static void buildHelpText() {
        int len = FontRenderer.getText(223, null).length() + FontRenderer.getText(224, null).length() + FontRenderer.getText(119, null).length() + 4;
        TextBuffer scratch = new TextBuffer(len);
        scratch.append(FontRenderer.getText(223, null));
        scratch.append("||");
        scratch.append(FontRenderer.getText(224, null));
        scratch.append("||");
        scratch.append(FontRenderer.getText(119, null));
        setListData(scratch);
    }

    private static void drawPage(Graphics g) {
        drawPanel(g, 118, -1, 3);
        drawScrollArrows();
        drawScrollBar();
    }

    private static void initList(int i, int idx) {
        highlightIndex2 = i;
        FontRenderer.getText(idx, itemBuffer);
        FontRenderer.setFont(backgroundImage);
        itemCountTotal = FontRenderer.getLineHeight();
        itemTable = FontRenderer.wrapText(itemBuffer, 118);
        firstItem = itemTable[0];
        itemFlags = 89 / itemCountTotal;
        currentPage = 0;
        firstVisibleLine = 1;
        lastPage = firstItem / itemFlags - 1;
        if (firstItem % itemFlags != 0) {
            lastPage++;
        }
        if (firstVisibleLine + (itemFlags - 1) > firstItem) {
            itemFlags = firstItem % itemFlags;
        }
    }

    private static void scrollListInput() {
        if (isHeld(2052)) {
            if (--currentPage < 0) {
                currentPage = 0;
            }
            itemFlags = 89 / itemCountTotal;
            firstVisibleLine = 1 + currentPage * itemFlags;
            if (firstVisibleLine + (itemFlags - 1) > firstItem) {
                itemFlags = firstItem % itemFlags;
            }
        }
        if (isHeld(8200)) {
            if (++currentPage > lastPage) {
                currentPage = lastPage;
            }
            itemFlags = 89 / itemCountTotal;
            firstVisibleLine = 1 + currentPage * itemFlags;
            if (firstVisibleLine + (itemFlags - 1) > firstItem) {
                itemFlags = firstItem % itemFlags;
            }
        }
    }

    private static void drawList() {
        sprites[2].place(0, 64, 29, 0);
        sprites[2].place(0, 64, 120 + (itemCountTotal >> 1), 0);
        if (highlightIndex2 != -1) {
            FontRenderer.setFont(fontImage);
            readRecord(highlightIndex2, 64, 6, 128, 1);
        }
        FontRenderer.setFont(backgroundImage);
        if (lastPage == 0 && itemFlags <= 89 / itemCountTotal >> 1) {
            gravityLevel = 74 - itemCountTotal * (itemFlags >> 1);
        }
        else {
            gravityLevel = 29 + itemCountTotal;
        }
        FontRenderer.drawGlyphs(itemBuffer, itemTable, firstVisibleLine, itemFlags, 64, gravityLevel - 8, 1);
        if (lastPage > 0) {
            int i = 0;
            while (i <= lastPage) {
                int j = 64 - (lastPage * 7 >> 1) + i * 7;
                sprites[2].drawFrame(1, 0, j, 133, 0);
                i++;
            }
            int k = 64 - (lastPage * 7 >> 1) + 7 * currentPage;
            int l = sprites[2].getFrameCount(0);
            sprites[2].drawFrame(0, frameTick % l, k, 133, 0);
        }
        if (lastPage > 0) {
            if (currentPage != 0) {
                sprites[2].place(9, 64 - (lastPage * 7 >> 1) - 9, 133, 0);
            }
            if (currentPage != lastPage) {
                sprites[2].place(5, 64 - (lastPage * 7 >> 1) + 9 + 7 * lastPage, 133, 0);
            }
        }
        drawMenu(11, -1);
    }

    public static void markDone(int i) {
        doneFlags |= i;
    }

    private static void tryShowList(int i, int j) {
        if (busy || !musicOn || (doneFlags & i) != 0) {
            return;
        }
        if ((eventCount & i) != 0) {
            TextBuffer s = null;
            if (j != -1) {
                int k = -1;
                if (j == 219) {
                    k = 230;
                }
                else if (j == 215) {
                    k = 228;
                }
                else if (j == 216 || j == 217) {
                    k = 229;
                }
                else if (j == 220) {
                    k = 227;
                }
                if (k != -1) {
                    s = FontRenderer.getText(j, null).concat(FontRenderer.getText(k, null));
                }
                else {
                    s = FontRenderer.getText(j, null);
                }
            }
            TextBuffer arraylist = s;
            if (i != 0 && arraylist != null) {
                beginDialog(arraylist, 1, 0x80000000, 0);
                activeFlags = 0;
                eventCount &= ~i;
                doneFlags |= i;
            }
        }
    }

    private static void setListData(TextBuffer buffer) {
        eventBuffer = buffer;
        eventTable2 = FontRenderer.wrapText(eventBuffer, 112);
        eventLimit = eventTable2[0];
        FontRenderer.setFont(backgroundImage);
        eventFlags = 95 / FontRenderer.getLineHeight();
        eventFlags = eventFlags > eventLimit ? eventLimit : eventFlags;
        eventTimer = 1;
    }

    private static void scrollCursorInput() {
        if (isTriggered(513)) {
            resetInput(0);
            if (eventTimer > eventFlags) {
                eventTimer -= eventFlags;
            }
            else {
                eventTimer = 1;
            }
        }
        if (isTriggered(32770)) {
            resetInput(0);
            if (eventTimer + 2 * eventFlags - 1 < eventLimit) {
                eventTimer += eventFlags;
            }
            else {
                eventTimer = eventLimit - eventFlags + 1;
            }
        }
    }

    private static void drawScrollBar() {
        if (eventBuffer != null) {
            FontRenderer.setFont(backgroundImage);
            FontRenderer.drawGlyphs(eventBuffer, eventTable2, eventTimer, eventFlags, 64, 31, 1);
        }
    }

    private static void drawScrollArrows() {
        Layer daimage = sprites[2];
        if (eventTimer > 1) {
            daimage.place(3, 64, 27 +  3, 0);
        }
        if (eventTimer + eventFlags - 1 < eventLimit) {
            daimage.place(7, 64, 127, 0);
        }
    }

    private static void advanceTimer() {
        if (!eventsActive) {
            return;
        }
        elapsedMillis += elapsedTime;
    }

    private static void syncCounters(ByteStream stream, boolean flag) {
        if (flag) {
            stream.writeInt(elapsedMillis);
            stream.writeInt(actionCount);
            stream.writeInt(doneMillis);
        }
        else {
            elapsedMillis = stream.readInt();
            actionCount = stream.readInt();
            doneMillis = stream.readInt();
        }
    }

    private static void openMoreGames() {
        animation = new MoreGamesMenu();
        animation.setContent(ResourceStream.load("/moregames"));
        animation.setStyles(new Object[] { fontImage, fontImage, dataObject, fontImage, dataObject });
    }
}

package unnamed;

import java.util.Random;

// runs the game logic: sprite and menu handling, level and scene loading, state saving, and opcode execution
public final class GameLogic implements Renderable, Drawable {

    private static boolean initialized = false;
    static int activeFlags;
    private static int timer;
    private static int lives;
    private static int stepCount;
    private static long lastTime;
    static long frameCounter = 0L;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    private static int menuMode;
    private static boolean dirty = false;
    private static Archive backdrop;
    private static Graphics graphics;
    private static boolean dirty2;
    private static final String[] recordNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int offsetX;
    static int offsetY;
    private static boolean menuOpen;
    private static int pendingAction = 0;
    private static int primaryState;
    private static int secondaryState;
    private static Layer pendingSprite;
    private static int pendingX;
    private static int pendingY;
    static Layer[] sprites = null;
    static int spriteCount = 0;
    static int sceneSpriteStart = 0;
    private static int scanStart = 0;
    private static Layer[] itemList = null;
    private static int itemCount = 0;
    static Layer playerSprite;
    static Layer enemySprite;
    static Layer cursor;
    static Layer anchor;
    private static int[] rowTimers = new int[3];
    private static int cursorIndex;
    private static short[] cursorBuffer = new short[3];
    private static int itemIndex;
    private static TextBuffer cacheB = new TextBuffer();
    private static short[] listItems = new short[150];
    private static int lastIndexB;
    private static short[] listItemsB = new short[150];
    private static int dialogType;
    private static boolean blinking = false;
    private static boolean saveBossState = true;
    public static int levelMask;
    private static boolean hasData = false;
    private static boolean suspended;
    private static int endTimer;
    private static boolean cheatEnabled = false;
    private static int endCounter = 0;
    static Random random = new Random();
    private static int[][] angleThresholds = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
    private static TextBuffer textBox;
    private static short[] menuTree = {80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648};
    static Asset[] assets = new Asset[32];
    private static int assetsToLoad;
    private static int assetLoadIndex;
    /**
     * Four levels of nine shorts each; see loadLevel.
     */
    private static short[] levelTable = {-1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1,
            30, 31, 1, 2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4};
    private static int[] levelMasks = {7665, 8187, 8191, 8191};
    private static short[][] bankRanges = {{96, 109}, {109, 123}, {123, 134}, {134, 138}, {138, 149}};
    private static int levelIndex = -1;
    private static int heldFlags = 0;
    /**
     * Per level, triples of entry id, x and y.
     */
    private static byte[][] entryTable = {{0, 10, 19, 1, 9, 18, 2, 8, 17}, {0, 11, 20, 1, 12, 21},
            {0, 13, 22, 1, 14, 23}, {0, 15, 24, 1, 16, 25}};
    private static int entryId = Integer.MIN_VALUE;
    private static int currentEntry = Integer.MIN_VALUE;
    private static int targetEntry;
    private static int targetX;
    private static int targetY;
    private static short[] tileData;
    private static byte[] tileFlags;
    private static byte[] tileBytes;
    private static int extraAsset = -1;
    public static Screen mainPanel;
    private static byte[] saveBuffer = new byte[1280];
    /**
     * Both indexed by currentEntry, one slot per area.
     */
    private static byte[][] savedAreas = new byte[10][];
    private static byte[] visitedAreas = new byte[10];
    private static short savedSpriteCount;
    private static byte[] scriptVars = new byte[60];
    private static int scriptVarOffset = 0;
    private static short pathCount = 0;
    private static short[] pathData = new short[80];
    public static int spawnPoint = Integer.MIN_VALUE;
    private static int difficulty = 0;
    static int bossBattle = 0;
    private static int bossCounter = 0;
    static boolean inBoss = false;
    private static short[] levelData;
    private static int eventCount = 0;
    private static int doneFlags = 0;
    private static boolean levelRunning = true;
    private static int collected;
    private static int collectedTotal;
    public static int levelCounter;
    private static Overlay activeOverlay;

    /**
     * Tests a sprite's type against a condition id; ids 0 and 1 are constant true and false, and
     * any id not listed gives false.
     */
    private static boolean checkCondition(Layer layer, int typeid) {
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
                    || layer.type == 2 && layer.attributes[3] == 0;
                break;

            case 7:
                flag = layer.type == 2;
                break;
        }
        return flag;
    }

    private static void drawNumericBox(int start, int count, int x, int y) {
        TextBuffer text = FontRenderer.getText(start, textBox);
        FontRenderer.drawText(text, count, x, y);
    }

    private static int readTile(int start, int count, int x, int y, int color) {
        short[] shorts = FontRenderer.wrapText(FontRenderer.getText(start, textBox), y);
        FontRenderer.drawLines(FontRenderer.getText(start, textBox), shorts, 1, shorts[0], count, x, color);
        return shorts[0];
    }

    // flag 0x800 marks an asset as needed, 0x1000 as loaded
    private static void markAssets(int mode) {
        assetLoadIndex = 0;
        assetsToLoad = 0;
        for (int i = 0; i < 32; i++) {
            Asset asset;
            if ((asset = assets[i]) != null) {
                // Marks from the previous call are cleared first, so only the sets named below
                // stay needed.
                asset.flags &= ~0x800;
            }
        }
        // Assets 2 and 13 are needed in every mode; modes 0 and 1 both add the same pair, 28 and
        // 25.
        assets[2].flags |= 0x800;
        assets[13].flags |= 0x800;
        if (mode == 0) {
            assets[28].flags |= 0x800;
            assets[25].flags |= 0x800;
        } else if (mode == 1) {
            assets[28].flags |= 0x800;
            assets[25].flags |= 0x800;
        } else if (mode == 2) {
            assets[0].flags |= 0x800;
            assets[10].flags |= 0x800;
            assets[3].flags |= 0x800;
            assets[1].flags |= 0x800;
            assets[7].flags |= 0x800;
            assets[20].flags |= 0x800;
            assets[11].flags |= 0x800;
            assets[9].flags |= 0x800;
            assets[5].flags |= 0x800;
            if (sprites != null) {
                for (int i = 0; i < spriteCount; i++) {
                    // Each sprite marks the assets it uses, so only sprites present at this call
                    // keep theirs.
                    sprites[i].markAssets();
                }
            }
            if (extraAsset >= 0) {
                assets[extraAsset].flags |= 0x800;
            }
        }
        // unload what is no longer needed, count what still has to be loaded
        for (int i = 0; i < assetOrder.length; i += 2) {
            Asset asset;
            // assetOrder is read as pairs: load argument at the even index, asset index right
            // after it. A loaded asset no longer marked is unloaded; a marked one not yet loaded
            // is counted in assetsToLoad.
            if (((asset = assets[assetOrder[i + 1]]).flags & 0x800) == 0) {
                if ((asset.flags & 0x1000) != 0) {
                    asset.unload();
                }
            } else if ((asset.flags & 0x1000) == 0) {
                assetsToLoad++;
            }
        }
    }

    // loads at most one pending asset per call
    private static void loadNextAsset() {
        // Entries before assetLoadIndex were handled by earlier calls; the index always moves past
        // the loaded entry, and once the end is reached a call loads nothing.
        while (assetLoadIndex < assetOrder.length) {
            Asset asset;
            if (((asset = assets[assetOrder[assetLoadIndex + 1]]).flags & 0x800) != 0
                && (asset.flags & 0x1000) == 0) {
                asset.load(assetOrder[assetLoadIndex]);
                assetLoadIndex += 2;
                break;
            }
            assetLoadIndex += 2;
        }
        // Runs even when nothing was loaded.
        System.gc();
    }

    private static boolean isBitClear(int row) {
        // True while the row's bit is unset; opcode 17 sets bit levelIndex.
        return (heldFlags & 1 << row) == 0;
    }

    // returns the level's offset into levelTable, or -1 if loading failed
    private static int loadLevel(int level) {
        cursorBuffer[0] = 0;
        cursorIndex = 0;
        playerSprite = null;
        enemySprite = null;
        cursor = null;
        anchor = null;
        bossBattle = 0;
        bossCounter = 0;
        currentEntry = Integer.MIN_VALUE;
        levelMask = levelMasks[level];
        spawnPoint = Integer.MIN_VALUE;
        levelIndex = level;
        try {
            // levelTable holds nine shorts per level: +1 path file, +2 level data, +4 script, +5
            // and +6 initList arguments, +8 text resource, -1 meaning none. Level 2 starts at
            // offset 18.
            int base = levelIndex * 9;
            short[] range;
            // Row 0 of bankRanges is the bank loaded by loadFirstBank, so level n uses row n + 1;
            // ranges are half-open, so level 0 loads banks 109 to 122.
            for (int i = (range = bankRanges[levelIndex + 1])[0]; i < range[1]; i++) {
                loadBank(i);
            }
            short pathId;
            if ((pathId = levelTable[base + 1]) != -1) {
                ResourceFile file;
                int size = (file = new ResourceFile(pathId)).size();
                scriptVarOffset = 0;
                pathCount = 0;
                // Each path record is seven bytes: short id, byte entry, short value, short extra.
                // They are stored as four shorts, so path k starts at pathData[4k] and the array
                // holds 20.
                for (int i = 0; i < size; i += 7) {
                    short id = file.nextShort();
                    int entry = file.read();
                    short value = file.nextShort();
                    short extra = file.nextShort();
                    int offset = pathCount << 2;
                    pathData[offset] = id;
                    // The record's entry number becomes an entry id through the first column of
                    // this level's entryTable triples.
                    pathData[offset + 1] = entryTable[levelIndex][entry * 3];
                    pathData[offset + 2] = value;
                    pathData[offset + 3] = extra;
                    pathCount++;
                }
                file.close();
            }
            if (levelTable[base + 2] != -1) {
                short dataId = levelTable[base + 2];
                ResourceFile file;
                // The file is read as size >> 1 shorts; an odd trailing byte is not read.
                levelData = new short[(file = new ResourceFile(dataId)).size() >> 1];
                for (int i = 0; i < levelData.length; i++) {
                    levelData[i] = file.nextShort();
                }
                file.close();
            }
            short resourceId;
            if ((resourceId = levelTable[base + 8]) != -1) {
                FontRenderer.load(resourceId);
            }
            short scriptId;
            // Only a positive id runs a script; 0 is skipped like -1.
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

    /**
     * Starts fresh: collection counters reset and state 10 follows.
     */
    private static void startLevel(int level) {
        activeOverlay = null;
        unloadLevel();
        resetScene();
        levelRunning = true;
        collected = 0;
        collectedTotal = 0;
        levelCounter = 0;
        int base = loadLevel(level);
        initList(levelTable[base + 5], levelTable[base + 6]);
        switchState(10);
    }

    /**
     * Unlike startLevel, keeps collection counters, then enters entryId without a fade.
     */
    private static void restoreLevel(int level) {
        activeOverlay = null;
        spawnPoint = Integer.MIN_VALUE;
        unloadLevel();
        resetScene();
        loadLevel(level);
        if (difficulty == 0) {
            storeRecord(1, false);
        } else {
            storeProgress(false);
        }
        setState(entryId, false);
    }

    private static void saveGame(boolean markVisited) {
        int looseCount = 0;
        // The copy covers indices 0 to 127 whatever spriteCount is, because loose sprites are
        // moved to the top of that range.
        Layer[] saved = new Layer[128];
        for (int i = 0; i < 128; i++) {
            saved[i] = sprites[i];
        }
        // move every persistent sprite to its own slot; sprites without one go to the end
        for (int i = 0; i < spriteCount; i++) {
            Layer sprite;
            if ((sprite = sprites[i]) != null && sprite.isPersistent()) {
                int target;
                // A slot of 0 or less means no fixed place: such sprites fill indices from 127
                // downward, so the first goes to 127, the second to 126, and looseCount ends as
                // their number.
                if ((target = sprite.slot - 1) < 0) {
                    target = 127 - looseCount++;
                }
                // The sprite swapped in from the target index has not been placed yet, so i steps
                // back and index i is examined again; this stops once a sprite already sits at its
                // own slot.
                if (target != i) {
                    sprites[i] = sprites[target];
                    sprites[target] = sprite;
                    i--;
                }
            }
        }
        DataWriter writer;
        (writer = new DataWriter()).setBuffer(saveBuffer);
        if (markVisited) {
            visitedAreas[currentEntry] = 1;
        }
        // Indices below savedSpriteCount are written by position; a byte of -1 marks an index with
        // no persistent sprite, so each record lines up with its slot.
        for (int i = 0; i < savedSpriteCount; i++) {
            Layer sprite;
            if ((sprite = sprites[i]) != null && sprite.isPersistent()) {
                sprite.save(writer);
            } else {
                writer.writeByte((byte) -1);
            }
        }
        // Loose sprites follow as a count, then a type byte and data for each, since they have no
        // fixed index.
        writer.writeShort((short) looseCount);
        for (int i = 128 - looseCount; i < 128; i++) {
            writer.writeByte((byte) sprites[i].type);
            sprites[i].save(writer);
        }
        // The stored array is replaced only when its length differs; otherwise it is overwritten
        // in place.
        if (savedAreas[currentEntry] == null || savedAreas[currentEntry].length != writer.length) {
            savedAreas[currentEntry] = new byte[writer.length];
        }
        System.arraycopy(writer.buffer, 0, savedAreas[currentEntry], 0, writer.length);
        writer.release();
        // Restoring the copied references leaves the live array in its original order; only the
        // saved bytes reflect the reordering.
        for (int i = 0; i < 128; i++) {
            sprites[i] = saved[i];
        }
    }

    private static void clearState() {
        tileData = null;
        tileFlags = null;
        tileBytes = null;
        System.gc();
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
        }
        System.gc();
        spriteCount = 0;
        sceneSpriteStart = 0;
        scanStart = 0;
        primaryState = 0;
        secondaryState = 0;
    }

    private static void setState(int entry, boolean fade) {
        byte[] entries = entryTable[levelIndex];
        int found = Integer.MIN_VALUE;
        for (int i = 0; i < entries.length; i += 3) {
            // entryTable rows are triples of entry id, x and y; found is the triple's index, so
            // entry 2 in level 0 gives targetX 8 and targetY 17.
            if (entries[i] == entry) {
                found = i / 3;
                break;
            }
        }
        targetEntry = found;
        // An unknown entry changes nothing but targetEntry.
        if (found == Integer.MIN_VALUE) {
            return;
        }
        // Entering the current area only fades with mode 12; position, boss state and enemy stay.
        if (targetEntry == currentEntry) {
            menuMode = 13;
            startFade(true, 12);
            return;
        }
        int offset = targetEntry * 3;
        targetX = entries[offset + 1];
        targetY = entries[offset + 2];
        menuMode = 13;
        bossBattle = 0;
        bossCounter = 0;
        if (playerSprite != null) {
            playerSprite.setAction(0);
        }
        selectTarget(-1, 0);
        if (enemySprite != null) {
            enemySprite = null;
        }
        // With fade, state 11 is reached through startFade; without it the state switches at once.
        if (fade) {
            startFade(true, 11);
            return;
        }
        switchState(11);
    }

    private static void loadFirstBank() {
        short[] range = bankRanges[0];
        for (int i = range[0]; i < range[1]; i++) {
            loadBank(i);
        }
    }

    private static void loadBank(int x) {
        byte[] data = ResourceFile.readAll(x);
        mainPanel.load(data);
    }

    /**
     * Both helpers pass arguments to mainPanel.call and always return 0; setVariableBlock puts
     * value second of four.
     */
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

        // Arguments are read from the screen in sequence, so each case must read all of its
        // arguments, even ignored ones, or the next opcode starts on the wrong value.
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
                Layer layer;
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
                Layer layer = findSprite(value);
                // Id 16000 calls centerOnPlayer instead, a nonzero fourth argument passing true;
                // any other id queues the move as pendingAction 3.
                if (value == 16000) {
                    if (value3 == 0) {
                        centerOnPlayer(false);
                    } else {
                        centerOnPlayer(true);
                    }
                } else {
                    pendingSprite = layer;
                    pendingX = value1;
                    pendingY = value2;
                    pendingAction = 3;
                }
                break;
            }

            case 4: { // '\004'
                int value = screen.readArg();
                int value2 = screen.readArg();
                Layer layer;
                if ((layer = findSprite(value)) != null) {
                    layer.flags |= value2;
                }
                break;
            }

            case 5: { // '\005'
                int value = screen.readArg();
                int value2 = screen.readArg();
                Layer layer;
                if ((layer = findSprite(value)) != null) {
                    layer.flags &= ~value2;
                }
                break;
            }

            case 6: { // '\006'
                // Java evaluates arguments left to right, so the three reads keep stream order.
                applySpriteValue(screen.readArg(), screen.readArg(), screen.readArg());
                break;
            }

            case 8: { // '\b'
                // Same as opcode 6 with the middle value fixed to 1.
                applySpriteValue(screen.readArg(), 1, screen.readArg());
                break;
            }

            case 9: { // '\t'
                int value = screen.readArg();
                int value2 = screen.readArg();
                int value4 = screen.readArg();
                int value5 = screen.readArg();
                if (value == -1) {
                    // ~0 << 31 is Integer.MIN_VALUE, the same value entryId and spawnPoint start
                    // with.
                    value = ~0 << 31;
                }
                openMenuAt(value2, value4, value, value5, 0);
                break;
            }

            case 10: { // '\n'
                // All five arguments are read to keep the stream aligned; only icon and slot are
                // stored, with cursorBuffer[0] = 1 marking the entry as set.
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
                // The change of area goes ahead only when no active scene sprite from
                // sceneSpriteStart on is unfinished; otherwise text 209 is shown.
                for (int index = sceneSpriteStart; index < spriteCount; index++) {
                    Layer layer;
                    if (sprites[index] != null) {
                        layer = sprites[index];
                        if (layer.isActive() && !layer.isFinished()) {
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
                    playerSprite.setAction(0);
                    itemCount = 0;
                    // Active scene sprites are reset and gathered here; the list has room for
                    // five.
                    itemList = new Layer[5];
                    for (int index = sceneSpriteStart; index < spriteCount; index++) {
                        Layer item;
                        if (sprites[index] != null) {
                            item = sprites[index];
                            if (item.isActive()) {
                                item.mode = 1;
                                item.attributes[0] = 0;
                                item.reset();
                                item.slot = 0;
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
                // Runs for every slot mode, while only modes 0 and 2 reset a list.
                dialogType = 0x80000000;
                break;
            }

            case 15: { // '\017'
                int val = screen.readByteArg();
                // The byte argument is a bit index, 3 giving mask 8.
                playerSprite.enableBits(1 << val);
                break;
            }

            case 16: { // '\020'
                int val = screen.readByteArg();
                playerSprite.disableBits(1 << val);
                break;
            }

            case 17: { // '\021'
                if (difficulty == 0) {
                    // Only difficulty 0 records the level in heldFlags, which isBitClear reads;
                    // level 2 sets bit value 4.
                    heldFlags |= 1 << levelIndex;
                }
                endCounter = 0;
                levelRunning = false;
                clearFlag(9);
                clearFlag(1);
                setFlag(7);
                endTimer = 0;
                break;
            }

            case 18: { // '\022'
                // Each record is one header byte then count bytes, and the offset always moves by
                // 5, so records stay apart only while count is at most 4; 60 bytes hold 12
                // records.
                int offset = scriptVarOffset;
                scriptVars[offset] = (byte) screen.readArg();
                offset++;
                int count = screen.readArg();
                for (int index = 0; index < count; index++) {
                    scriptVars[offset + index] = (byte) screen.readArg();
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
                applyMode(mode, screen.readArg());
                break;
            }

            case 24: { // '\030'
                int x = screen.readArg();
                int y = screen.readArg();
                int z = screen.readArg();
                Layer layer = new Layer(19);
                layer.init((short) x, (short) y, (short) z, -1);
                layer.start();
                addSprite(layer);
                break;
            }

            case 25: { // '\031'
                int focusPt = screen.readArg();
                int unk1 = screen.readArg();
                int unk2 = screen.readArg();
                // The first argument is a bit index; the third is read only to keep the stream
                // aligned.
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
                // Read and discarded to keep the stream aligned.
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
                findSprite(spriteid).setPrimaryValue(value);
                break;
            }

            case 37: { // '%'
                int spriteid = screen.readArg();
                int value = screen.readArg();
                findSprite(spriteid).setSecondaryValue(value);
                break;
            }

            case 38: { // '&'
                int spriteid = screen.readArg();
                int value = screen.readArg();
                findSprite(spriteid).setTertiaryValue(value);
                break;
            }

            case 43: {
                int nextLook = screen.readByteArg();
                playerSprite.setLook(nextLook);
                break;
            }

            case 44: { // ','
                int index1 = screen.readArg();
                int index2 = screen.readArg();
                int id = screen.readArg();
                Layer first = findSprite(index1);
                Layer second = findSprite(index2);
                findSprite(id).link(first, second);
                break;
            }

            case 45: { // '-'
                int step = screen.readArg();
                applyPathStep(step);
                break;
            }

            case 49: { // '1'
                int bitmask = 1 << screen.readArg();
                // An event bit is raised only if doneFlags does not already hold it.
                if ((doneFlags & bitmask) == 0) {
                    eventCount |= bitmask;
                }
                break;
            }

            case 52: { // '4'
                // Both branches set saveBossState; leaving boss mode also drops any queued
                // pendingAction.
                if (screen.readCondition() > 0) {
                    saveBossState = true;
                    inBoss = true;
                } else {
                    saveBossState = true;
                    inBoss = false;
                    pendingAction = 0;
                }
                break;
            }

            // '5'
            case 53: {
                // The area is saved and marked visited before the record or progress store runs.
                saveGame(true);
                if (difficulty == 0) {
                    storeRecord(1, true);
                } else {
                    storeProgress(true);
                }
                Layer pauseSprite = newSprite(13);
                // Without a player the sprite goes halfway between the offset and 128, so offsetX
                // 0 gives x 64; with a player it sits 20 above the player.
                int sx = (offsetX + 128) >> 1;
                int sy = (offsetY + 128) >> 1;
                if (playerSprite != null) {
                    sx = playerSprite.x;
                    sy = playerSprite.y - 20;
                }
                pauseSprite.place(sx, sy, 20, 131);
                addSprite(pauseSprite);
                break;
            }

            // '6'
            case 54: {
                int boss = screen.readArg();
                int target = screen.readArg();
                Layer bossSprite = findSprite(boss);
                Layer targetSprite = findSprite(target);
                if (bossSprite != null && targetSprite != null) {
                    // Type 9 follows the target; type 0 faces it and uses animation 36 +
                    // attributes[0] during a boss battle, 4 + attributes[0] otherwise. Other types
                    // are left alone.
                    if (bossSprite.type == 9) {
                        bossSprite.setBehavior(1);
                        bossSprite.follow(targetSprite);
                    } else if (bossSprite.type == 0) {
                        bossSprite.lookAt(targetSprite.x, targetSprite.y);
                        bossSprite.setAction(0);
                        if (bossBattle != 0) {
                            bossSprite.setAnimation(36 + bossSprite.attributes[0]);
                        } else {
                            bossSprite.setAnimation(4 + bossSprite.attributes[0]);
                        }
                    }
                }
                break;
            }

            case 56: { // '8'
                int index = screen.readArg();
                int wait = screen.readArg();
                Layer sprite = findSprite(index);
                if (sprite != null) {
                    sprite.values[15] = (short) wait;
                }
                break;
            }

        }
    }
}

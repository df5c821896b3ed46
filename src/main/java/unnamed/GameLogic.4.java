package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// This file is one fragment of the GameLogic class. It holds the save and load code,
// the view and camera logic, the tile-block drawing helpers, and the sprite list
// management. Members declared in other parts that this code calls:
//   private static void syncCounters(ByteStream stream, boolean flag)
//   private static void syncState(ByteStream stream, boolean flag)
//   private static void copyStateWords(ByteStream stream, boolean flag)
//   private static void selectPathEntry(int index)
//   private static void resetSelectionIfOn()
//   private static void setState(int state)
//   private static void drawBand(Graphics graphics, int a, int b, int c, int d, int e)
//   private static void drawIcon(int icon, int x, int y, int scale)
//   private static void clearBytes(byte[] bytes)
public final class GameLogic implements Renderable, Drawable {
    private static boolean paused = false;
    private static int tick;
    private static int stateTimer;
    private static int nextState;
    private static long lastTickTime;
    private static int state;
    private static boolean stateEntered = false;
    private static Graphics graphics;
    private static boolean loadPending;
    private static final String[] storeNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int viewX;
    static int viewY;
    private static int lastStepX;
    private static int lastStepY;
    private static int easeFrames;
    private static boolean fullRedraw;
    private static int tileCol;
    private static int tileRow;
    private static int ringCol;
    private static int ringRow;
    private static int cameraMode = 0;
    private static int maxViewX;
    private static int maxViewY;
    private static int targetX = 0;
    private static int targetY = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    private static Counter focusEntity;
    private static int focusOffsetX;
    private static int focusOffsetY;
    private static int clampedX;
    private static int clampedY;
    static Counter[] sprites2 = null;
    static int spriteCount = 0;
    static int spriteIndex = 0;
    private static int updateIndex = 0;
    private static int hoverSlot = 0;
    private static Counter[] itemList = null;
    private static int itemCount = 0;
    static Counter playerSprite;
    static Counter enemySprite;
    static Counter cursor;
    static Counter anchor;
    private static int ballSpeed;
    private static int ballX;
    private static int ballY;
    private static int brickCount;
    private static int selection = -1;
    private static int lastAction;
    static byte[] buffer8 = new byte[8];
    private static boolean menuOpen = false;
    private static int dialogOffset = -17;
    private static int dialogLine = 0;
    private static boolean repaintAll = true;
    public static int currentLevel2;
    private static boolean hasData = false;
    private static int activeAction;
    private static int cursorX;
    private static int cursorY;
    private static int maxTokens;
    private static int actionCount;
    private static int actionIndex;
    private static int fogColor;
    private static boolean hintVisible;
    private static int tokenCount;
    private static boolean cheatEnabled = false;
    static Random random = new Random();
    private static int lastKey2 = -1;
    private static Object fontHandle;
    private static short[] costTable = {80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648};
    static Layer[] sprites = new Layer[32];
    private static short[] levelData = {-1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1, 30,
            31, 1, 2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4};
    private static int curTileIndex = -1;
    private static int currentLevel = -1;
    private static int selected = 0;
    private static byte[][] pathTable = {{0, 10, 19, 1, 9, 18, 2, 8, 17}, {0, 11, 20, 1, 12, 21},
            {0, 13, 22, 1, 14, 23}, {0, 15, 24, 1, 16, 25}};
    private static int lastRecordA = Integer.MIN_VALUE;
    private static int lastLevelKey = Integer.MIN_VALUE;
    private static short[] stepBuffer;
    private static byte[] cachedBytes;
    private static int mapWidth;
    private static int mapHeight;
    private static int activeTileSet = -1;
    private static byte[][] cachedTables = new byte[10][];
    private static byte[] cachedTableSizes = new byte[10];
    private static byte[] sampleBuffer = new byte[512];
    public static int gameTicks = Integer.MIN_VALUE;
    private static int lastFrameTick = Integer.MIN_VALUE;
    public static int bestTime = Integer.MIN_VALUE;
    public static int bestScore = Integer.MIN_VALUE;
    private static int difficulty2 = 0;
    static int coopMode = 0;
    private static byte difficulty = 2;
    private static boolean musicOn = true;
    private static int doneCount = 0;
    private static int doneFlags = 0;
    private static int elapsedMillis;
    private static int actionCount2;
    public static int doneMillis;

    /**
     * Field order must match readSave byte for byte; ints take 4 bytes and shorts 2. curTileIndex
     * and lastLevelKey must index pathTable, and lastLevelKey starts at Integer.MIN_VALUE.
     */
    private static void writeSave(ByteStream stream) {
        stream.writeByte((byte)pathTable[curTileIndex][lastLevelKey * 3]);
        stream.writeInt(doneFlags);
        stream.writeInt(doneCount);
        syncCounters(stream, true);
        syncState(stream, true);
        copyStateWords(stream, true);
        stream.writeInt(gameTicks);
        stream.writeBytes(buffer8, buffer8.length);
        stream.writeInt(currentLevel2);
        stream.writeInt(playerSprite.typeId);
        stream.writeInt(playerSprite.x);
        stream.writeInt(playerSprite.y);
        stream.writeByte(playerSprite.dirs[0]);
        stream.writeBytes(cachedTableSizes, cachedTableSizes.length);
        // Writer and reader both skip the tables when difficulty2 is 1, so difficulty2 must hold
        // the same value when the save is read.
        if (difficulty2 != 1) {
            for (int i = 0; i < 10; i++) {
                byte[] bArr = cachedTables[i];
                if (bArr == null) {
                    // A zero length marks a null slot, so an empty array also comes back as null.
                    // The length is cast to short, so tables must stay under 32768 bytes.
                    stream.writeShort((short)0);
                } else {
                    stream.writeShort((short)bArr.length);
                    stream.writeBytes(bArr, bArr.length);
                }
            }
        }
    }

    /**
     * Reads in the order writeSave wrote; any change there must be mirrored here.
     */
    private static void readSave(ByteStream stream) {
        lastRecordA = stream.readByte();
        doneFlags = stream.readInt();
        doneCount = stream.readInt();
        syncCounters(stream, false);
        syncState(stream, false);
        copyStateWords(stream, false);
        selectPathEntry(stream.readInt());
        stream.readBytes(buffer8.length, buffer8);
        currentLevel2 = stream.readInt();
        if (playerSprite == null) {
            playerSprite = newSprite(0);
        }
        playerSprite.setTypeId(stream.readInt());
        ballSpeed = stream.readInt();
        ballX = stream.readInt();
        ballY = stream.readByte();
        // Always exactly 10 size bytes, matching the length of cachedTableSizes that writeSave
        // writes.
        cachedTableSizes = stream.readBytes(10, new byte[10]);
        if (difficulty2 != 1) {
            for (int i = 0; i < 10; i++) {
                short sh = stream.readShort();
                if (sh == 0) {
                    cachedTables[i] = null;
                } else {
                    cachedTables[i] = stream.readBytes(sh, new byte[sh]);
                }
            }
        }
    }

    private static void resetSaveSlot() {
        currentLevel = -1;
        selected = 0;
        // Integer.MIN_VALUE here and in resetProgress marks "no value" rather than a real number.
        lastRecordA = Integer.MIN_VALUE;
        resetProgress();
    }

    private static void resetProgress() {
        doneFlags = 0;
        doneCount = 0;
        elapsedMillis = 0;
        actionCount2 = 0;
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

    private static void deleteSave() {
        try {
            currentLevel = -1;
            lastRecordA = -1;
            // Options are rewritten with currentLevel -1 before the save store is deleted, so they
            // never point at a missing save. Errors are ignored.
            syncRecordStore(0, true);
            RecordStore.deleteRecordStore(storeNames[1]);
        } catch (Exception e) {
        }
    }

    // Store 0 holds the options, store 1 the saved game.
    private static void syncRecordStore(int storeIndex, boolean write) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeNames[storeIndex], true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (write) {
                ByteStream stream = new ByteStream();
                // The whole record must fit in 6144 bytes.
                stream.wrap(new byte[6144]);
                // Leading version byte. On read, a record whose first byte is not 2 is ignored and
                // the fields keep their values.
                stream.writeByte((byte)2);
                if (storeIndex == 0) {
                    // lastKey2 and currentLevel are stored as signed bytes, so -1 round-trips but
                    // values outside -128..127 do not.
                    stream.writeByte((byte)lastKey2);
                    stream.writeByte(difficulty);
                    stream.writeByte((byte)currentLevel);
                    stream.writeShort((short)selected);
                    if (musicOn) {
                        stream.writeByte((byte)1);
                    } else {
                        stream.writeByte((byte)0);
                    }
                } else {
                    writeSave(stream);
                    // After the save is written, these record what was saved. They reach store 0
                    // the next time the options are written.
                    currentLevel = curTileIndex;
                    lastRecordA = lastLevelKey;
                }
                // Only the first record is used: it is overwritten if present, otherwise added.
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
                        selected = stream.readShort();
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
            // A failed read resets the save slot so half-read values are not kept. A failed write
            // changes nothing further.
            if (!write) {
                resetSaveSlot();
            }
        }
        // Closing sits in its own try so it still runs after an exception above.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same format as the save record, but held in the 512-byte sampleBuffer, which the save must
     * fit.
     */
    private static void syncSampleBuffer(boolean write) {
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
            int offset = viewX - tileCol * 24;
            if (offset < 0) {
                // Rounds up to whole tiles: an offset of -1 or -24 gives 1 step, -25 gives 2.
                int steps = (23 - offset) / 24;
                // Seven or more steps means every buffered column is stale, so the whole buffer is
                // rebuilt instead.
                if (steps >= 7) {
                    fullRedraw = true;
                } else {
                    ringCol -= steps;
                    tileCol -= steps;
                    if (ringCol < 0) {
                        // ringCol went negative, so the new columns straddle the ring start.
                        // Example: ringCol 1 and steps 3 give ringCol -2 and wrapped 1. Slot 0
                        // gets map column tileCol+2, and slots 5 and 6 get tileCol and tileCol+1.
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
                // Same rounding on the right: an offset of 41 or 64 gives 1 step, 65 gives 2.
                int steps = (offset - 40 + 23) / 24;
                if (steps >= 7) {
                    fullRedraw = true;
                } else {
                    // The new columns, from tileCol+7 onward, overwrite the slots of the leftmost
                    // ones, starting at ringCol. Example: ringCol 5 and steps 3 give overflow 1.
                    // Slots 5 and 6 get tileCol+7 and tileCol+8, and slot 0 gets tileCol+9.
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
        // Rows follow the same scheme as columns. A full redraw set by the column pass skips this.
        if (!fullRedraw) {
            int offset = viewY - tileRow * 24;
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
            // Clamped so the 7x7 block never runs past the map's right or bottom edge; the map
            // must be at least 7 tiles each way.
            tileCol = viewX / 24;
            if (tileCol > mapWidth - 7) {
                tileCol = mapWidth - 7;
            }
            tileRow = viewY / 24;
            if (tileRow > mapHeight - 7) {
                tileRow = mapHeight - 7;
            }
            ringCol = 0;
            ringRow = 0;
            drawTileBlock(0, 0, 7, 7, tileCol, tileRow);
        }
    }

    private static void drawColumns(int col, int count, int srcCol) {
        // Buffer rows are also rotated. Slots ringRow..6 hold map rows from tileRow, and slots
        // 0..ringRow-1 hold the rows after tileRow+6, so a column is drawn in two parts.
        if (ringRow > 0) {
            drawTileBlock(col, 0, count, ringRow, srcCol, tileRow + 7 - ringRow);
            drawTileBlock(col, ringRow, count, 7 - ringRow, srcCol, tileRow);
        } else {
            drawTileBlock(col, 0, count, 7, srcCol, tileRow);
        }
    }

    private static void drawRows(int row, int count, int srcRow) {
        if (ringCol > 0) {
            // Same split as drawColumns, across the column rotation.
            drawTileBlock(0, row, ringCol, count, tileCol + 7 - ringCol, srcRow);
            drawTileBlock(ringCol, row, 7 - ringCol, count, tileCol, srcRow);
        } else {
            drawTileBlock(0, row, 7, count, tileCol, srcRow);
        }
    }

    private static void drawTileBlock(int col, int row, int cols, int rows, int srcCol, int srcRow) {
        int left = col * 24;
        int top = row * 24;
        int width = cols * 24;
        int height = rows * 24;
        int srcX = srcCol * 24;
        int srcY = srcRow * 24;
        // Clipping keeps tiles and sprites from spilling into buffer slots that still hold other
        // map tiles.
        graphics.setClip(left, top, width, height);
        Layer.bind(graphics);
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
        // The view is shifted so that sprites of kind 3, which draw relative to viewX and viewY,
        // land at buffer coordinates, with map point (srcX, srcY) at (left, top). The view is
        // restored afterwards.
        int savedViewX = viewX;
        int savedViewY = viewY;
        viewX = srcX - left;
        viewY = srcY - top;
        for (int i = 0; i < spriteCount; i++) {
            Counter c = sprites2[i];
            if (c.status == 0 && c.kind == 3) {
                int[] bounds = c.getBounds();
                // Inclusive overlap test between the block's map rectangle and the sprite bounds
                // (left, top, right, bottom).
                if (srcX + width >= bounds[0] && srcX <= bounds[2] && srcY + height >= bounds[1]
                        && srcY <= bounds[3]) {
                    c.draw(graphics);
                }
            }
        }
        viewX = savedViewX;
        viewY = savedViewY;
    }

    private static void drawTile(int tile, int x, int y) {
        // Each tile takes two bytes: a cell index, then the drawing flags.
        int index = tile << 1;
        // Indices outside the map draw nothing and leave the previous buffer content.
        if (index < 0 || index >= cachedBytes.length) {
            return;
        }
        int cell = cachedBytes[index] & 255;
        // 255 marks an empty cell, and the buffer is not cleared there.
        if (cell == 255) {
            return;
        }
        short frame = stepBuffer[cell];
        // A negative frame fills the tile black instead.
        if (frame < 0) {
            graphics.setColor(0);
            graphics.fillRect(x, y, 24, 24);
            return;
        }
        int flags = cachedBytes[index + 1] & 255;
        // With flag 4 set, flag 1 shifts the anchor down and a clear flag 2 shifts it right.
        // Otherwise flag 1 shifts it right and flag 2 shifts it down, each by one tile.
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
        sprites[activeTileSet].drawFrame(frame, x, y, flags);
    }

    // Moves the view towards the given point by at most one tile per axis.
    private static void moveView(int x, int y) {
        // Capping the step at one tile (24 px) per axis keeps scrollTiles to a single column or
        // row per frame in the common case.
        if (x > viewX + 24) {
            x = viewX + 24;
        }
        if (x < viewX - 24) {
            x = viewX - 24;
        }
        if (y > viewY + 24) {
            y = viewY + 24;
        }
        if (y < viewY - 24) {
            y = viewY - 24;
        }
        viewX = x;
        viewY = y;
    }

    private static void clampTarget(int x, int y) {
        // Limits the view origin to 0..maxViewX and 0..maxViewY and makes the result the target.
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
        targetX = clampedX;
        targetY = clampedY;
    }

    private static void initCamera(boolean snap) {
        if (snap) {
            byte b = playerSprite.dirs[0];
            focusX = playerSprite.x;
            focusY = playerSprite.y - 24;
            // The focus sits 24 px above the sprite's y and is placed 64 px from the view's
            // top-left, the centre of a 128 px view. It leads by 32 px horizontally and 22 px
            // vertically in the facing direction.
            clampTarget(focusX + (Counter.dirX[b] << 5) - 64, focusY + (Counter.dirY[b] * 22) - 64);
            viewX = targetX;
            viewY = targetY;
        }
        if (coopMode == 1) {
            cameraMode = 5;
        } else {
            cameraMode = 0;
        }
    }

    /**
     * Mode 2 has no case in updateCamera, so the view stays where it was put until the mode
     * changes.
     */
    private static void lookAt(int x, int y) {
        focusX = 0;
        focusY = 0;
        clampTarget(x - 64, y - 64);
        viewX = targetX;
        viewY = targetY;
        cameraMode = 2;
    }

    private static void updateCamera() {
        switch (cameraMode) {
            case 0:
                if (playerSprite != null) {
                    byte b = playerSprite.dirs[0];
                    focusX = playerSprite.x;
                    focusY = playerSprite.y - 24;
                    clampTarget(focusX + (Counter.dirX[b] << 5) - 64, focusY + (Counter.dirY[b] * 22) - 64);
                    // Each frame aims for a quarter of the remaining distance: view 0 and target
                    // 100 give dx 25. The shift rounds towards negative infinity.
                    int dx = (((viewX * 3) + targetX) >> 2) - viewX;
                    int dy = (((viewY * 3) + targetY) >> 2) - viewY;
                    // Restart the easing when the camera motion suddenly grows.
                    if ((Math.abs(lastStepX) << 1) < Math.abs(dx) || (Math.abs(lastStepY) << 1) < Math.abs(dy)) {
                        easeFrames = 0;
                    }
                    // easeFrames ramps from 1 to 10, scaling the step from a tenth up to the full
                    // amount. With dx 25, the first frame moves 2 px.
                    if (easeFrames < 10) {
                        easeFrames++;
                    }
                    int nextX;
                    int nextY;
                    if (easeFrames >= 10) {
                        nextX = viewX + dx;
                        nextY = viewY + dy;
                    } else {
                        nextX = viewX + dx * easeFrames / 10;
                        nextY = viewY + dy * easeFrames / 10;
                    }
                    lastStepX = dx;
                    lastStepY = dy;
                    moveView(nextX, nextY);
                    return;
                }
                break;
            case 3:
                // Requires focusEntity to be set. This mode moves a quarter of the way each frame,
                // with no easing.
                focusX = focusEntity.x;
                focusY = focusEntity.y - 24;
                clampTarget(focusX + focusOffsetX - 64, focusY + focusOffsetY - 64);
                moveView(((viewX * 3) + targetX) >> 2, ((viewY * 3) + targetY) >> 2);
                return;
            case 5:
                if (playerSprite != null) {
                    if (coopMode == 1 && enemySprite != null && enemySprite.isActive()) {
                        focusX = (playerSprite.x + enemySprite.x) >> 1;
                        focusY = (playerSprite.y + enemySprite.y) >> 1;
                        Layer sheet = sprites[playerSprite.sheetIndex];
                        int animation = playerSprite.animation;
                        // An animation of 0 or less falls back to entry 4 for measuring.
                        if (animation <= 0) {
                            animation = 4;
                        }
                        short frame = sheet.animFrames[animation];
                        sheet.measureFrame(sheet.frameTable[frame] & 255, playerSprite.x, playerSprite.y,
                                playerSprite.orientation);
                        int[] bounds = Layer.bounds;
                        // When the player is higher, the vertical midpoint uses the top of its
                        // measured frame less 11 px instead of its y.
                        if (playerSprite.y < enemySprite.y) {
                            focusY = ((bounds[1] - 11) + enemySprite.y) >> 1;
                        }
                    } else {
                        focusX = playerSprite.x;
                        focusY = playerSprite.y;
                    }
                    // The focus lands 58 px from the top, 6 px above the 64 px centre.
                    clampTarget(focusX - 64, focusY - 58);
                    moveView(((viewX * 3) + targetX) >> 2, ((viewY * 3) + targetY) >> 2);
                }
                break;
            default:
                break;
        }
    }

    private static void initSprites() {
        // Capacity is 128; addSprite refuses more.
        sprites2 = new Counter[128];
        spriteCount = 0;
        spriteIndex = 0;
        updateIndex = 0;
    }

    private static void clearSprites() {
        sprites2 = null;
        playerSprite = null;
        enemySprite = null;
        cursor = null;
        anchor = null;
        spriteCount = 0;
        spriteIndex = 0;
        updateIndex = 0;
    }

    static Counter newSprite(int type) {
        return new Counter(type);
    }

    static int addSprite(Counter sprite) {
        if (spriteCount >= 128) {
            return -1;
        }
        int i = spriteCount;
        sprites2[i] = sprite;
        spriteCount = i + 1;
        // hoverSlot stays one past the highest id ever added, so addNewSprite hands out fresh ids.
        if (hoverSlot <= sprite.id) {
            hoverSlot = sprite.id + 1;
        }
        return i;
    }

    static void removeSprite(Counter sprite) {
        for (int i = 0; i < spriteCount; i++) {
            // Sprites aiming at the removed one lose their target.
            if (sprites2[i].target != null && sprites2[i].target == sprite) {
                sprites2[i].target = null;
            }
            if (sprites2[i] == sprite) {
                if (enemySprite == sprites2[i]) {
                    sprites2[i].setActive(false);
                    enemySprite = null;
                }
                // Swap-remove: the last sprite moves into the freed slot, so list order is not
                // kept and slots below spriteCount stay filled.
                sprites2[i] = null;
                int i2 = spriteCount - 1;
                spriteCount = i2;
                sprites2[i] = sprites2[i2];
                sprites2[spriteCount] = null;
            }
        }
    }

    public static Counter findSprite(int id) {
        // 16000 is a fixed id that returns the player sprite without a search.
        if (id == 16000) {
            return playerSprite;
        }
        if (id < 0) {
            return null;
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            if (sprites2[i].id == id) {
                return sprites2[i];
            }
        }
        return null;
    }

    static int addNewSprite(int id) {
        int spriteId = hoverSlot;
        Counter sprite = newSprite(id);
        sprite.id = spriteId;
        sprite.timer = 0;
        // Returns the new sprite's id, not its slot. It returns -1 when the list is full, and
        // hoverSlot then does not advance.
        if (addSprite(sprite) >= 0) {
            return spriteId;
        }
        return -1;
    }

    private static void removeItems() {
        for (int i = 0; i < itemCount; i++) {
            if (itemList[i] != null) {
                removeSprite(itemList[i]);
            }
        }
    }

    private static void drawPanel(Graphics g, int title, int rightIcon, int leftIcon) {
        // Three bands span the 128 px width: top 0..28, middle 28..129, bottom 129..157.
        drawBand(g, -16777216, 0, 0, 128, 28);
        drawBand(g, -1610612736, 0, 28, 128, 101);
        drawBand(g, -16777216, 0, 129, 128, 28);
        sprites[2].drawFrame(0, 64, 28, 0);
        sprites[2].drawFrame(0, 64, 129, 0);
        // Integer.MIN_VALUE means no title.
        if (title != Integer.MIN_VALUE) {
            FontRenderer.setFont(fontHandle);
            drawIcon(title, 64, 15, 1);
        }
        drawSoftKeys(rightIcon, leftIcon);
    }

    private static void drawSoftKeys(int rightIcon, int leftIcon) {
        Layer sheet = sprites[13];
        int x = 0;
        // The right soft-key icon goes at x 113 and the left at x 0; -1 hides either one.
        if (rightIcon != -1) {
            x = 113;
        }
        if (rightIcon != -1) {
            sheet.drawFrame(rightIcon, x, 135, 0);
        }
        if (leftIcon != -1) {
            sheet.drawFrame(leftIcon, 0, 135, 0);
        }
    }

    private static void openOverlay(int overlay) {
        // brickCount is a bitmask of open overlays, and -1 gives an empty bit. Reopening an
        // overlay that is already open does nothing.
        int bit = (overlay == -1 ? 0 : 1 << overlay);
        if ((brickCount & bit) != 0) {
            return;
        }
        repaintAll = true;
        // 509 covers overlays 0 and 2 to 8, but not 1. Those switch to state 14, and while in
        // state 14 another one is refused.
        if (state == 14) {
            if ((bit & 509) != 0) {
                return;
            }
        } else if (state == 11) {
            // This is the state to return to when the last such overlay closes; state 11 returns
            // to 13 instead.
            lastAction = 13;
        } else {
            lastAction = state;
        }
        brickCount |= bit;
        if ((bit & 509) != 0) {
            setState(14);
        }
        if (overlay == 2) {
            activeAction = 0;
        }
        if (overlay == 3) {
            cursorX = 0;
            cursorY = 0;
            maxTokens = 0;
            actionCount = 0;
            actionIndex = 0;
            fogColor = 0;
            tokenCount = 0;
            resetSelectionIfOn();
        }
        selection = 1;
    }

    private static void closeOverlay(int overlay) {
        int bit = 1 << overlay;
        if ((brickCount & bit) == 0) {
            return;
        }
        brickCount &= bit ^ (-1);
        if (overlay == 9) {
            // Resets the dialog scroll to its starting values.
            dialogOffset = -17;
            dialogLine = 0;
        }
        if ((bit & 509) == 0) {
            return;
        }
        // The saved state is restored only once none of the overlays in 509 remain open.
        if ((brickCount & 509) == 0) {
            setState(lastAction);
        }
    }
}

package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameLogic implements Renderable, Drawable
{
  private static boolean paused = false;
  private static int elapsedTime;
  private static GameLogic gameCanvas;
  private static int tickStart;
  private static int tickEnd;
  private static long lastTick;
  static long frameCounter = 0L;
  private static int frameTick;
  private static int stateStep;
  private static int currentState2;
  private static int activeCount;
  private static int countdown;
  private static boolean dirty = false;
  private static Archive backdrop;
  private static Graphics graphics;

  private static final String[] recordNames = { "HPDH_OPTIONS", "HPDH_SAVE" };

  private static int cursorX;
  private static int cursorY;
  private static boolean levelLoaded;
  private static int menuOffset;
  private static int panelOffset;
  private static int comboCount = 0;
  private static int flashTimer;
  private static int hitCount;
  private static Counter focusSprite;

  static Counter[] sprites2 = null;

  static int spriteCount = 0;

  static int bulletCount = 0;

  private static int scanStart = 0;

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

  static byte[] buffer8 = new byte[8];

  private static boolean running = true;

  private static int hintState = -1;
  private static boolean optionFlag = false;
  private static boolean updateFlag;
  private static int fadeCounter;
  private static int fadeTarget;
  private static int fadeMode;

  private static boolean cheatEnabled = false;

  private static int cheatPos = 0;

  private static int cheatTimer = 0;

  public static int debugLevel = 0;

  private static short[] hudColors = { 136, 122, 136, 126, 136, 126, 214, 126 };
  private static short[][] frameSets = { { 152, 121, 117, 118, 120, 122 }, { 123, 115, 154 }, { 155, 156, 157, 158 } };
  private static int stackTop;
  private static int flagSeen;
  private static int[] axisValues = new int[3];
  private static int[] axisDeltas = new int[3];

  private static int[] palette = new int[91];

  private static int lastKey2 = -1;
  private static TextBuffer textBuffer;
  public static Object fontImage;
  private static Object dataObject;
  private static Object backgroundImage;
  private static Object fontHighlight;
  /**
   * One entry per layer; the 32 layers are built from it in order.
   */
  private static short[] costTable = { 80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80,
      80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648 };
  private static byte[] levelIds = { 29, 30, 31 };
  static Layer[] sprites = new Layer[32];
  private static int levelRows;
  /**
   * Nine shorts per record, four records.
   */
  private static short[] levelData = { -1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1, 30, 31, 1,
      2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4 };
  private static int selectedOption = -1;
  private static int continueLevel = -1;
  private static int busyCount = 0;
  private static int lastLevelKey = Integer.MIN_VALUE;
  private static int levelKey;
  private static int levelDataLength;
  private static int levelLength;
  private static int stepLimit;
  private static short[] stepBuffer;
  private static byte[] cachedBytes;
  private static int mapWidth;
  private static int mapHeight;
  private static int mapCells;
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  private static byte[] cachedBytesB;
  private static int collisionWidth;
  private static int collisionHeight;
  private static int curTileIndex = -1;
  public static Screen mainPanel;

  /**
   * Indexed by level key 0 to 9.
   */
  private static byte[][] cachedTables = new byte[10][];

  private static byte[] cachedTableSizes = new byte[10];

  private static short soundLength;
  private static int difficulty2 = 0;

  static int inputState = 0;

  private static int columnCount = 0;
  private static int columnIndex = 0;

  static boolean gameOver = false;

  private static short[] menuTree;

  private static int currentState = 0;

  private static int currentSubState = 0;

  private static int eventKind = 0;

  private static int[] eventTable = null;

  private static int hintDelay = 0;

  private static int animFrame2 = 0;

  private static byte difficulty = 2;

  private static SoundPlayer gameRecord2 = SoundPlayer.getInstance();

  private static int comboCount2;

  private static boolean musicOn = true;

  private static int eventCount = 0;

  private static int doneFlags = 0;

  private static Menu animation;

  /**
   * Runs one frame of the state machine; case 11 reads stateStep after the increment above as its
   * step index.
   */
  private static synchronized void updateState()
  {
    dirty = false;
    frameTick = frameTick + 1;
    stateStep = stateStep + 1;

    // Mode 1 is set only for this sync and then put back to 0.
    if (isSpecialState()) {
      gameRecord2.setMode(1);
      syncState(0, true);
      gameRecord2.setMode(0);
    }

    switch (currentState2)
    {
    case 0:
    {
      graphics = (backdrop = FontRenderer.createImage(168, 168)).getGraphics();

      for (int i = 0; i < 32; i++) {
        sprites[i] = new Layer(costTable[i]);
      }

      byte[] data = ResourceStream.loadBytes(0);
      // j counts palette entries and k counts bytes, so resource 0 must hold at least 364 bytes.
      int j = 0;

      // four little-endian bytes per palette entry
      for (int k = 0; j < palette.length; k += 4) {
        palette[j] = ((data[k] & 0xFF | (data[(k + 1)] & 0xFF) << 8 | (data[(k + 2)] & 0xFF) << 16 | (data[(k + 3)] & 0xFF) << 24));

        j++;
      }

      FontRenderer.load(Resources.load("/hdr"));
      textBuffer = new TextBuffer("");
      byte[] arrayOfByte1 = ResourceStream.loadBytes(2);
      byte[] arrayOfByte2 = ResourceStream.loadBytes(1);
      backgroundImage = (fontImage = FontRenderer.create(FontRenderer.decode(arrayOfByte1, arrayOfByte1.length), arrayOfByte2));

      FontRenderer.select(fontImage);
      fontHighlight = (dataObject = FontRenderer.load(parseArchive(arrayOfByte1, ResourceStream.loadBytes(3))));

      openMoreGames();

      try
      {
        ResourceStream firstStream = new ResourceStream(4);
        sprites[0].load(firstStream);
        firstStream.close();

        ResourceStream secondStream = new ResourceStream(5);
        sprites[1].load(secondStream);
        secondStream.close();

        // Exceptions while loading these layers are swallowed and startup carries on.
        sprites[13].setValue(62);
      } catch (Exception localException1) {
      }
      // Sets bit 0x2 and keeps the other bits.
      difficulty = (byte)(difficulty | 0x2);

      saveRecord(0, false);

      lastKey2 = FontRenderer.register(lastKey2);
      setState(1);
      return;
    }
    case 1:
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
      if ((isTriggered(4112)) || (countdown <= 0)) {
        setState(6);
      }
      return;
    case 5:
      System.gc();
      try {
        if (cheatPos == 0) {
          FontRenderer.prepare(lastKey2);
          FontRenderer.preload(5);
        } else if (cheatPos == 1) {
          gameRecord2.attach(gameCanvas);
        } else if (cheatPos != 2) {
          if (cheatPos == 3) {
            (mainPanel = new Screen()).init(SharedData.table);
            mainPanel.stopAll();
            mainPanel.clear();
            mainPanel.release();
          }
          else if (cheatPos < cheatTimer) {
            runNextSlot();
          } else if (cheatPos == cheatTimer) {
            saveRecord(0, true);
            setState(3);
          }
        }
        // The increment sits inside the try, so a step that throws is not counted and runs again
        // on the next frame instead of being skipped.
        cheatPos = (cheatPos + 1);
      } catch (Exception localException4) {
      }
      System.gc();
      return;
    case 6:
      if (isTriggered(8912992)) {
        setSoundEnabled(isTriggered(8912960));
        resetInput(0);
        setState(23);
      }
      return;
    case 7:
      if (isActive(4112)) {
        resetInput(0);
        handleCommand(frameSets[axisValues[stackTop]][axisDeltas[stackTop]]);
      } else if (isTriggered(33283)) {
        if ((axisValues[stackTop] == 2) && (busyCount <= 1)) {
          return;
        }
        int length = frameSets[axisValues[stackTop]].length;

        int step = isTriggered(513) ? -1 : 1;
        // In lists longer than five, wrapping up from the first entry scrolls the five-entry
        // window to the end; setting the index to length makes the modulo below land on the last
        // entry.
        if ((length > 5) && (axisDeltas[stackTop] == 0) && (step < 0)) {
          flagSeen = (length - 5);
          axisDeltas[stackTop] = length;
        }
        // Adding length before the modulo keeps the index non-negative when stepping back; index 0
        // with step -1 in a 6-entry list gives 5.
        axisDeltas[stackTop] = ((step + axisDeltas[stackTop] + length) % length);

        // skip entries that are hidden or unavailable
        for (short item = frameSets[axisValues[stackTop]][axisDeltas[stackTop]]; (item < 0) || ((item == 121) && (!animation.isAvailable())) || ((item == 123) && (continueLevel == -1)) || ((item == 154) && (busyCount <= 0)) || ((axisValues[stackTop] == 2) && (isBitClear(item - 155))); item = frameSets[axisValues[stackTop]][axisDeltas[stackTop]]) {
          axisDeltas[stackTop] = ((step + axisDeltas[stackTop] + length) % length);
        }

        if ((axisDeltas[stackTop] >= length) && (step < 0)) {
          flagSeen = (axisDeltas[stackTop] + 1 - 5);
        } else if ((axisDeltas[stackTop] >= 5) && (step > 0)) {
          flagSeen = (axisDeltas[stackTop] + 1 - 5);
        } else if (axisDeltas[stackTop] < flagSeen) {
          flagSeen = axisDeltas[stackTop];
        }
        resetInput(0);
      } else if (isTriggered(8912992)) {
        // Two soft-key commands per list, chosen by whether 32 was pressed; list 1 with 32 reads
        // entry 3. The value 136 means run the selected entry.
        short command = hudColors[((axisValues[stackTop] << 1) + (isTriggered(32) ? 1 : 0))];

        resetInput(0);
        if (command == 136) {
          handleCommand(frameSets[axisValues[stackTop]][axisDeltas[stackTop]]);
        } else if (command > 0) {
          handleCommand(command);
        }
      }
      resetInput(0);
      return;
    case 8:
      if (isHeld(8917104)) {
        if (isHeld(8917072)) {
          stopSound();
          handleMenuInput();

          resetSaveState2();

          setMenuState(0);
          startScene(0);
        } else {
          setState(7);
          resetInput(0);
        }
      }
      return;
    case 9:
      if (isTriggered(8917072)) {
        setState(22);
      }
      else if (isTriggered(32)) {
        setState(7);
        resetInput(0);
      }
      return;
    case 10:
      if (isTriggered(8912960)) {
        resetInput(0);

        gameRecord2.halt();

        // levelData holds nine shorts per option, so selectedOption must be 0 to 3; this reads
        // field 3.
        selectOption(levelData[(selectedOption * 9 + 3)], false);
      }

      scrollListInput();
      return;
    case 11:
      try {
        if (stateStep == 0) {
          // Integer.MIN_VALUE marks that no level is loaded; otherwise the current level is saved
          // here, before the key is overwritten below.
          if (lastLevelKey != -2147483648) {
            removeObjects();

            saveState(true);
          }

          lastLevelKey = levelKey;
          clearState();

          cheatPos = 5;
          return;
        }
        if (stateStep == 1) {
          int dataId = levelDataLength;
          try {
            ResourceStream stream = new ResourceStream(dataId);

            // Layout: tile-set byte (0 to 2), unsigned step count, that many words, width, height,
            // then two bytes per cell.
            curTileIndex = levelIds[stream.read()];
            stepBuffer = new short[stepLimit = stream.read() & 0xFF];

            for (int i = 0; i < stepLimit; i++) {
              stepBuffer[i] = stream.readWord();
            }
            mapWidth = (stream.read() & 0xFF);
            mapHeight = (stream.read() & 0xFF);

            mapCells = (mapWidth * mapHeight);
            // Tiles are 24 pixels and each splits into 4 by 4 collision cells of 6 pixels,
            // matching the fill below.
            mapPixelWidth = (mapWidth * 24);
            mapPixelHeight = (mapHeight * 24);

            int pixelWidth = mapPixelWidth;
            int pixelHeight = mapPixelHeight;

            // Map size in pixels minus 128; a 10-tile width gives 240 - 128 = 112.
            flashTimer = (pixelWidth - 128);
            hitCount = (pixelHeight - 128);

            cachedBytes = Resources.readFully(stream, mapCells << 1, new byte[mapCells << 1]);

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

            // lastLevelKey now holds the key of the level being loaded, so this restores only that
            // level's cache and only when entering state 13; the key must be 0 to 9.
            boolean restoring = (activeCount == 13) && (cachedTables[lastLevelKey] != null);

            if (restoring) {
              saved.setData(cachedTables[lastLevelKey]);
            }
            soundLength = 0;

            while (stream.available() > 0)
            {
              int type;
              switch (type = stream.read() & 0xFF)
              {
              case 0:
              {
                Counter localCounter = newSprite(0).load(stream);

                if (playerSprite == null) {
                  playerFound = true;

                  playerSprite = localCounter;

                  ballSpeed = localCounter.posX;
                  ballX = playerSprite.posY;

                  ballY = playerSprite.params[0];
                }
                continue;
              }
              case 1:
              {
                // fill a pixel rectangle into the collision grid, 6 pixels per cell
                short left = stream.readWord();
                short top = stream.readWord();
                // Stored as value plus one.
                int value = 1 + stream.read();
                short width = stream.readWord();
                short height = stream.readWord();

                byte cell = (byte)value;

                int bottom = top + height;
                int right = left + width;

                // A pixel edge rounds up to the next 6-pixel collision cell when its remainder is
                // 4 or 5, otherwise down; e.g. left 10 gives column 2 and right 40 gives column 7.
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
                // Jumps from endCol of one row to startCol of the next; with width 40, startCol 2
                // and endCol 7 this is 35.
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
                short key = stream.readWord();
                int entryId = stream.readWord();
                int mode = stream.read();
                int argCount = stream.read();
                int[] args = null;
                // The argument words are always read, even for modes that add nothing, so the
                // stream stays aligned for the next record.
                if (argCount > 0) {
                  args = new int[argCount];

                  for (int idx = 0; idx < argCount; idx++) {
                    args[idx] = stream.readWord();
                  }
                }
                int mapped;
                // A positive key is looked up in menuTree records of five shorts; a match replaces
                // the entry id.
                if ((key > 0) && ((mapped = menuTree == null ? -2147483648 : lookupTransition(0, menuTree.length, 5, key)) != -2147483648)) {
                  entryId = mapped;
                }

                // Mode 0 entries are skipped when restoring a level whose cached size is nonzero;
                // mode 1 entries are always added; other modes add nothing.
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

                if (localCounter2.isPersistent()) {
                  // Persistent objects are numbered 1, 2, 3… in file order, and a cached level is
                  // read back in that same order, so the object order in the level data must not
                  // change between saves.
                  localCounter2.saveId = (++soundLength);
                  if (restoring) {
                    localCounter2.load(saved);
                  }
                }

                // Index of the first object not of an excluded type; 0 also means unset, so a
                // match at index 0 is not kept.
                if ((bulletCount == 0) && (type != 3) && (type != 7) && (type != 14) && (type != 53))
                {
                  bulletCount = (spriteCount - 1);
                }
                // Update in state 13 starts here, so earlier objects of types 3, 14 and 53 are not
                // updated each frame.
                if ((scanStart == 0) && (type != 3) && (type != 14) && (type != 53)) {
                  scanStart = (spriteCount - 1);
                }
                continue;
              }
              }
            }

            stream.close();
            System.gc();

            playerSprite.reset(0);

            if (restoring)
            {
              // After the file objects, the cache holds a word count followed by a type byte and
              // data per extra object.
              short savedCount = saved.readWord();

              for (int idx = 0; idx < savedCount; idx++) {
                addSprite(newSprite(saved.readByteValue()).load(saved));
              }

              saved.release();
            }

            // A player from this level's data starts at its own spot; otherwise a positive
            // rowTimers[0] names the entry object, which is used once and then cleared to -1. If
            // that object is missing the player is not placed here.
            if (!playerFound)
            {
              if (rowTimers[0] > 0) {
                Counter start;
                if ((start = findSprite(rowTimers[0])) != null) {
                  ballSpeed = start.posX;
                  ballX = start.posY;
                  ballY = start.params[0];

                  playerSprite.place(ballSpeed, ballX, ballY);
                }
                rowTimers[0] = -1;
              } else {
                playerSprite.place(ballSpeed, ballX, ballY);
              }
            } else {
              playerSprite.place(ballSpeed, ballX, ballY);
            }

            for (int idx = 0; idx < itemCount; idx++)
            {
              if (itemList[idx] != null)
              {
                Counter item;
                if ((item = itemList[idx]).type == 9) {
                  // Type 9 items go to the object named by rowTimers[1] or rowTimers[2], or to the
                  // player if none is found.
                  int slot = item.params[2] == 0 ? 1 : 2;

                  Counter target;
                  if ((target = findSprite(rowTimers[slot])) != null) {
                    item.setPosition(target.posX, target.posY);
                    item.setLayer(target.params[0]);
                  } else {
                    item.setPosition(playerSprite.posX, playerSprite.posY);
                  }
                }

                addSprite(item);
              }
            }

            itemList = null;
            itemCount = 0;

            levelLoaded = true;
          } catch (Exception localException3) {
          }

          // Runs even when loading above threw.
          applyPhase(2);
          cheatPos = 15;
          return;
        }
        if (stateStep < 3 + levelRows) {
          runNextSlot();

          // cheatPos doubles as a 0 to 100 progress value; the slot steps spread 15 to 95, e.g. 4
          // rows at stateStep 5 gives 55.
          cheatPos = (15 + 80 * (stateStep - 3) / levelRows);
          return;
        }
        if (stateStep == 3 + levelRows) {
          for (int idx = 0; idx < spriteCount; idx++) {
            sprites2[idx].prepare();
          }

          // The player, cursor and anchor are added after every level object.
          if (activeCount == 13) {
            addSprite(playerSprite);
            addSprite(cursor = newSprite(201));
            addSprite(anchor = newSprite(202));

            centerOnPlayer(true);

            if (lastLevelKey != -2147483648) {
              saveState(false);
            }
            if (difficulty2 == 0) {
              saveRecord(1, true);
            } else
              saveGame(true);
            saveRecord(0, true);

            mainPanel.refresh();

            resetPathTarget();

            computePath();
          } else {
            focusPoint(64, 74);
          }
          cheatPos = 100;
          gameOver = false;
          return;
        }
        if (stateStep == 4 + levelRows) {
          startFade(false, activeCount);
        }
        return;
      }
      catch (Exception localException5) {
        return;
      }
    case 12:
      playerSprite.place(ballSpeed, ballX, ballY);
      startFade(false, 13);
      return;
    case 13:
      for (int bit = 0; bit < 23; bit++) {
        int mask = 1 << bit;

        // Each hint is tried only while its bit is set in eventCount and clear in doneFlags, and
        // only while musicOn is true.
        if (musicOn & (eventCount & ~doneFlags & mask) != 0)
          switch (mask)
          {
          case 32:
            if ((inputState == 1) && (playerSprite.params[2] <= 62)) {
              tryShowList(32, 216);
            }
            break;
          case 64:
            if ((inputState == 0) && (playerSprite.params[2] <= 62) && (hintState == 0)) {
              tryShowList(64, 217);
            }
            break;
          case 256:
            if ((inputState == 1) && 
              (playerSprite.params[2] <= 62) && (buffer8[1] > 0)) {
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
      // Cleared before the updates so only this frame's objects count against buffer8[2].
      debugLevel = 0;

      for (int idx = scanStart; idx < spriteCount; idx++) {
        sprites2[idx].update();
      }
      if ((debugLevel > 0) && (buffer8[2] < debugLevel)) {
        openMenuAt(153, 1, 128, 1, 1);
      }

      mainPanel.refresh();
      processInput();
      updateCamera();
      updateScene();
      switch (inputState) {
      case 0:
        if ((playerSprite.params[2] <= 31) && (buffer8[0] > 0))
          updateMenuSelection(0, 1, 3);
        else
          updateMenuSelection(0, 2, 3);
        break;
      case 1:
      case 2:
        if ((playerSprite.params[2] <= 31) && (buffer8[0] > 0)) {
          updateMenuSelection(0, 1, 3);
        }
        else if (!playerSprite.isMoving() && (playerSprite.flags[10] & 0x80) != 0) {
          updateMenuSelection(1, 1, 2);
        }

        // Ends the level once state 2 has run for ten frames, counted by columnIndex.
        if ((inputState == 2) && (columnIndex >= 10)) {
          if (columnCount == 1) {
            finishLevel(1);

            comboCount = 5;
            break;
          }
          finishLevel(0);
        }
        break;
      default:
        break;
      }
      columnIndex = (columnIndex + 1);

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
              // Records are four ints; only type 4 ones are checked. Kinds 1 and 17 need field 3
              // to reach field 2, kind 13 needs field 3 equal to 1.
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
            advanceEvent(eventId, 2);
          }
        }
      }
      animFrame2 = (animFrame2 + 1);

      advanceTimer();
      return;
    case 14:
      processInput();
      updateCamera();
      updateScene();
      advanceTimer();
      return;
    case 16:
      break;
    case 18:
      if (isTriggered(8912992)) {
        if (isTriggered(8912960)) {
          handleMenuInput();

          clearMenuSelection();

          comboCount2 = 0;
        }
        resetInput(0);
        setState(16);
      }
      return;
    case 19:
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
      scrollCursorInput2();
      return;
    case 22:
      // countdown is clamped at 0 so it cannot run further negative.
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

        // No level is loaded yet, so the next load skips saving a previous one.
        lastLevelKey = -2147483648;
        activeCount = 7;

        flagSeen = 0;
      }
      return;
    case 24:
      if (isTriggered(32)) {
        resetInput(0);
        setState(7);
      } else {
        scrollCursorInput2();
      }
      return;
    case 25:
      return;
    case 26:
      processInput();

      updateCamera();
      advanceTimer();

      if (fadeMode == 1)
      {
        // A fade out runs 11 frames; fadeMode stays set when the target is 13.
        if (++fadeCounter > 10)
        {
          if (fadeTarget != 13) {
            fadeMode = 0;
          }
          setState(fadeTarget);
        }
      }
      else if ((fadeMode == 2) && (--fadeCounter <= 0))
      {
        fadeMode = 0;

        // A fade in to state 13 sets flag 1 before switching.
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
      saveRecord(0, true);

      resetInput(0);

      comboCount2 = 0;
      setState(7);
    }

    updateSubScreen();
    resetInput(0);
  }

  private static void paint()
  {
    // The clip is set first so the fill stays inside the 128 by 149 area.
    graphics.setClip(0, 0, 128, 149);

    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 149);
  }
}

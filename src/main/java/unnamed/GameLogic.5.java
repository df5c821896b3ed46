package unnamed;

import java.util.Random;

public final class GameLogic
implements Renderable, Drawable {
   private static boolean paused = false;
   static int activeFlags;
   private static int heldFlags;
   private static int timer;
   private static int lives;
   private static int clearMask;
   private static long lastTick;
   static long frameCounter = 0L;
   private static int currentState2;
   private static int menuMode;
   private static boolean dirty = false;
   private static Archive backdrop;
   private static boolean dirty2;
   static int offsetY;
   private static int cursorX2;
   private static int cursorY;
   private static boolean paused2;
   private static int tileX;
   private static int tileY;
   private static int bonusValue;
   private static int comboCount = 0;
   static int spriteCount = 0;
   static Counter playerSprite;
   static Counter enemySprite;
   private static int brickCount;
   private static int lastKey = -1;
   private static int lastAction;
   private static TextBuffer cacheA = new TextBuffer();
   private static short[] pageData = new short[150];
   private static short[] cursorBuffer = new short[3];
   static byte[] buffer8 = new byte[8];
   private static int highlightIndex = Integer.MIN_VALUE;
   private static int charsPerLine;
   private static int lineIndex;
   private static int lineTotal;
   private static int listSize;
   private static int listPage;
   private static int rowCountA;
   private static TextBuffer cacheB = new TextBuffer();
   private static short[] listItems = new short[150];
   private static int colsB;
   private static int listPageB;
   private static int rowCountB;
   private static TextBuffer iconsImageB = new TextBuffer();
   private static short[] listItemsB = new short[150];
   private static int dialogType;
   private static int inputMode;
   private static int pendingInput;
   private static int confirmKeys;
   private static int cancelKeys;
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
   public static int lastItem = 0;
   private static boolean hasData = false;
   private static int actionTimer;
   private static short[] cursorFrames = {124, 117, 118, 130};
   private static int focusRow;
   private static int fogColor;
   private static int cameraX;
   private static int cameraY;
   private static int firstRow;
   private static int fallSpeed;
   private static int dashTimer;
   private static int[] hitTimers = new int[3];
   private static int slideOffset = 0;
   private static boolean bossActive;
   private static int[] bossParts;
   private static int bossPhase;
   private static byte[][] moveTable = {{5, 1}, {5, 1}, {-1, -1}, {4, 1}};
   private static int activeCount;
   private static int fadeTarget;
   private static int fadeMode;
   private static boolean cheatEnabled = false;
   private static int cheatIndex = 0;
   private static short[] cheatKeys = new short[128];
   private static int[] sortKeys = new int[128];
   private static int cheatPos = 0;
   private static int cheatTimer = 0;
   private static short[] hudColors = {136, 122, 136, 126, 136, 126, 214, 126};
   private static int stackTop;
   private static int[] axisValues = new int[3];
   private static int[] axisDeltas = new int[3];
   static Random random = new Random();
   public static Object backgroundImage;
   private static Object fontImage;
   private static short[] costTable = {80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80,
         80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648};
   static Layer[] sprites = new Layer[32];
   private static short[] levelData = {-1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1, 30, 31, 1,
         2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4};
   private static short[][] rangeTable = {{96, 109}, {109, 123}, {123, 134}, {134, 138}, {138, 149}};
   private static int curTileIndex = -1;
   private static short[] stepBuffer;
   private static byte[] cachedBytes;
   private static byte[] cachedBytesB;
   public static Screen mainPanel;
   private static int difficulty2 = 0;
   static boolean busy = false;
   static boolean gameOver = false;
   private static int changedFlag = 0;
   private static int changedIndex;
   private static int comboCount2;

   // Handles input for every screen whose bit is set in brickCount.
   private static void processInput() {
      // buttons is a copy, so flag changes made while handling one screen do not alter which bits
      // this pass walks.
      int buttons = brickCount;
      // With no screen bit set, state 13 still gets menu key handling.
      if (buttons == 0 && currentState2 == 13) {
         GameLogic.handleMenuKeys();
      } else {
         // bitIndex counts the shifts, so it is the position of the current bit. The loop stops
         // after the highest set bit.
         for(int bitIndex = 0; buttons != 0; bitIndex++) {
            if ((buttons & 1) != 0) {
               switch(bitIndex) {
                  case 0:
                     running = true;
                     if (dialogType == 1) {
                        if (isActive(confirmKeys)) {
                           GameLogic.setPendingInput(1);
                           // The confirm bits are cleared so one press advances only one page.
                           activeFlags &= ~confirmKeys;
                           // On the last page, confirm closes the dialog instead of paging.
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
                           if (inputMode == 1 && lineIndex >= lineTotal - 1) {
                              GameLogic.confirmSelection();
                           } else if (lineIndex > 0) {
                              --lineIndex;
                           }
                        }

                        // The local page index is written back to the list that was selected
                        // above.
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
                     // 33283 is the union of 513 and 32770, so any of those bits moves the cursor;
                     // the 513 bits step backwards and the rest step forwards.
                     if (isTriggered(33283)) {
                        if (isTriggered(513)) {
                           --actionTimer;
                        } else {
                           ++actionTimer;
                        }

                        // Adding the length before the modulo keeps a step back from 0 in range:
                        // with 4 entries, (-1 + 4) % 4 = 3, so the cursor wraps to the last entry
                        // instead of going negative.
                        actionTimer = (actionTimer + cursorFrames.length) % cursorFrames.length;
                     } else {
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
                           // Each cursorFrames entry must match one of these cases, or choosing it
                           // does nothing.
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
                     if (isHeld(2052)) {
                        resetInput(0);
                        // fogColor is set equal to focusRow after every change, so this toggles
                        // between rows: 1 becomes 0 and 0 becomes 1. A negative focusRow is left
                        // unchanged.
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
                           if (isHeld(4112)) {
                              // bossParts holds item indices in cursor order. cameraX indexes it
                              // and cameraY is its length.
                              if (canUseItem(bossParts[cameraX])) {
                                 applyItemEffect(bossParts[cameraX]);
                                 if (buffer8[bossParts[cameraX]] <= 0) {
                                    rebuildValidList();
                                 }
                              }
                           } else if (isHeld(32770)) {
                              if (cameraX < cameraY - 1) {
                                 ++cameraX;
                                 // firstRow is the top of the visible window and fallSpeed its
                                 // height. With fallSpeed 4 and firstRow 0, moving the cursor to 4
                                 // shifts the window down to start at 1.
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
                              bossActive = true;
                           }
                        }
                     } else if (isHeld(32770)) {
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

                     // Pre-increment, then wrap into the frame count of animation 0 on
                     // sprites[11]. That count must be above zero or the modulo throws.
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
                     if (isTriggered(8912960)) {
                        setState(23);
                        hasData = false;
                        // Resets the stack to empty and pushes 0 at slot 0.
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
                     // The first 10 frames ignore input.
                     if (activeCount < 10) {
                        ++activeCount;
                     } else if (isActive(8917072)) {
                        clearFlag(7);
                        if (difficulty2 == 0) {
                           if (curTileIndex == 3) {
                              deleteSave();
                              setState(23);
                              // Unlike case 6, this pushes at slot 1 and leaves slot 0 as it was.
                              stackTop = 0;
                              axisValues[++stackTop] = 1;
                              axisDeltas[stackTop] = 1;
                           } else {
                              GameLogic.clearCaches();
                              GameLogic.clearTree();
                              GameLogic.clearSprites();
                              mainPanel.reset();
                              // rangeTable rows are half-open [start, end) resource ranges for the
                              // scene after curTileIndex.
                              short[] range = rangeTable[curTileIndex + 1];

                              for(int tile = range[0]; tile < range[1]; ++tile) {
                                 mainPanel.loadResource(tile);
                              }

                              // The old caches are dropped and a collection is requested before
                              // the next scene starts.
                              cachedBytes = null;
                              GameLogic.stepBuffer = null;
                              cachedBytesB = null;
                              System.gc();
                              GameLogic.startScene(curTileIndex + 1);
                           }
                        } else {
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
                     // The hint banner runs in stages: 1 slides in, 2 holds, 3 slides out, then it
                     // clears its own screen bit.
                     switch(dialogLine) {
                        case 1:
                           // The offset is checked before it is stepped, so it can overshoot: from
                           // -17 it goes -13, -9, -5, -1, 3, and is snapped to 0 on the next
                           // frame. Sliding out overshoots the same way, -16 to -20, before
                           // snapping to -17.
                           if (dialogOffset < 0) {
                              dialogOffset += 4;
                           } else {
                              dialogOffset = 0;
                              dialogLine = 2;
                              dialogIndex = 0;
                           }
                           break;
                        case 2:
                           // dialogIndex is reset on entering state 2 and is incremented every
                           // frame below, so the message holds for about 30 frames.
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
    * The same loop reads or writes, so both directions always use the same order and count of
    * three shorts.
    */
   private static void copyStateWords(ByteStream stream, boolean writing) {
      for(int i = 0; i < cursorBuffer.length; ++i) {
         if (writing) {
            stream.writeShort(cursorBuffer[i]);
         } else {
            cursorBuffer[i] = stream.readShort();
         }
      }

   }

   static int offsetByBase(int value) {
      return value + 198;
   }

   static void addTileCount(int index, int amount) {
      // Byte arithmetic: a total above 127 wraps negative and is then clamped to 0, the same as
      // any result below zero.
      buffer8[index] = (byte)(buffer8[index] + amount);
      if (buffer8[index] < 0) {
         buffer8[index] = (byte)0;
      }

      // Only gains record the changed slot and raise event 1. Decreases stay silent.
      if (amount > 0) {
         changedFlag = 1;
         changedIndex = index;
         handleEvent(1, index, -1);
      }

   }

   private static int mapKeyCode(int code) {
      switch(code) {
         case -1:
            // -1 and every code not listed map to Integer.MIN_VALUE, meaning no mapping.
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

   private static void confirmSelection() {
      clearFlag(0);
      setFlag(lastKey);
      // Only mode 1 with hint 1 acts on the answer: yes restarts the current scene, and no
      // switches to state 23.
      if (inputMode == 1 && hintIndex == 1) {
         if (pendingInput == 1) {
            stopSound();
            gameOver = true;
            restartScene(curTileIndex);
         } else {
            setState(23);
         }
      }

   }

   static void openMenuAt(int textId, int type, int highlight, int mode, int hint) {
      hintIndex = hint;
      beginDialog(FontRenderer.getString(textId, null), type, highlight, mode);
   }

   static void showText(TextBuffer text, int type, int highlight) {
      beginDialog(text, 1, highlight, 0);
   }

   private static void beginDialog(TextBuffer text, int type, int highlight, int mode) {
      resetInput(0);
      blinking = false;
      clearFlag(1);
      setFlag(0);
      inputMode = mode;
      // Mode 1 confirms and cancels with different keys than mode 0.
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
         // A highlight line costs its font height plus 5 px of the 62 px text area.
         if (highlightIndex != Integer.MIN_VALUE) {
            FontRenderer.setFont(fontImage);
            available -= FontRenderer.getFontHeight() + 5;
         }

         FontRenderer.setFont(backgroundImage);
         int lineHeight = FontRenderer.getFontHeight();
         cacheA = text;
         pageData = FontRenderer.wrapText(text, 128);
         // pageData[0] is the wrapped line count, so charsPerLine is lines per page. With
         // lineHeight 12 and no highlight, (62 - 12) / 12 = 4. Ten lines then give lineTotal = (10
         // + 3) / 4 = 3 pages.
         charsPerLine = Math.min(pageData[0], (available - lineHeight) / lineHeight);
         // Text that wraps to zero lines, or a space shorter than two lines, makes charsPerLine 0
         // and this division throws. Type 1 callers must pass text that wraps to at least one
         // line.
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
         int lineHeight = FontRenderer.getFontHeight();
         short[] lines = FontRenderer.wrapText(type == 0 ? cacheB : iconsImageB, 124);
         if (type == 0) {
            listItems = lines;
         } else {
            listItemsB = lines;
         }

         short lineCount = lines[0];
         int perPage = 0;
         int pages = 0;
         // Empty text leaves both counts at 0 rather than dividing by zero.
         if (lineCount > 0) {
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
      // Answers are kept only in mode 1. Other modes leave pendingInput untouched.
      if (inputMode == 1) {
         pendingInput = value;
      }

   }

   private static void buildHintText(int textId, int current, int total) {
      TextBuffer label = new TextBuffer();
      FontRenderer.getString(textId, label);
      // Builds "label current/total". The extra 10 characters of capacity are for the separators
      // and numbers.
      TextBuffer text = new TextBuffer(label.length() + 10);
      text.append(label);
      text.append(" ");
      text.append(current);
      text.append("/");
      text.append(total);
      setFlag(9);
      dialogBuffer = text;
      // Starting stage 1 together with screen bit 9 makes the banner slide in.
      dialogLine = 1;
   }

   static void showHint(int textId, int speed) {
      running = true;
      hintText = null;
      if (textId != -1) {
         showMessage(FontRenderer.getString(textId, null), speed);
      }

   }

   static void showMessage(TextBuffer text, int speed) {
      hintText = null;
      running = true;
      if (text != null) {
         hintText = text;
         dialogSpeed = speed;
         // The label id comes from the lowest set bit of speed. Speed needs one of bits 0 to 12
         // set; otherwise firstSetBit gives Integer.MIN_VALUE and the id is a large negative
         // number.
         FontRenderer.getString(171 + firstSetBit(dialogSpeed), choiceBuffer);
      }

   }

   private static void handleMenuKeys() {
      if (!busy) {
         if (isHeld(32)) {
            clearFlag(1);
            setFlag(2);
         } else if (isHeld(8912960)) {
            clearFlag(1);
            setFlag(3);
         } else if (hintText != null && dialogSpeed != 0 && isTriggered(4112) && enemySprite != null && enemySprite.kind != 12 && playerSprite.state != 3 && playerSprite.state != 6 && playerSprite.state != 4 && playerSprite.state != 5 && playerSprite.state != 7) {
            playerSprite.performAction(firstSetBit(dialogSpeed));
         }

         // Menu slide states: 0 hidden, 1 sliding in, 2 shown, 3 use the selected option and
         // return to 2, and 4 sliding out.
         switch(menuState) {
            case 1:
               // This steps by 9 from -29: -20, -11, -2, then 7 for one frame before snapping to
               // 0.
               if (introOffset < 0) {
                  introOffset += 9;
               } else {
                  introOffset = 0;
                  setMenuState(2);
               }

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
                  // An option queued while sliding out replaces the hidden state at once and
                  // starts sliding in.
                  if (lastOption != -1) {
                     setMenuState(1);
                     selectedOption = lastOption;
                     lastOption = -1;
                  }
               }
         }
      }

   }

   private static void resetMenuState() {
      selectedOption = -1;
      optionCount = 0;
      lastOption = -1;
      menuState = 0;
      introOffset = -29;
   }

   private static void updateMenuSelection(int option, int action, int priority) {
      if (action == 1) {
         if (menuState == 0) {
            setMenuState(1);
            selectedOption = option;
            lastOption = -1;
            optionCount = priority;
            return;
         }

         // optionCount holds the priority of the shown option. A different option that is not
         // already queued takes over only at equal or higher priority, by sliding the current one
         // out.
         if (selectedOption != option && lastOption != option && optionCount <= priority) {
            setMenuState(4);
            lastOption = option;
            optionCount = priority;
            return;
         }
      } else {
         // Any other action withdraws the option, whether it is shown or only queued.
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

   private static void setMenuState(int state) {
      menuState = state;
      if (state == 3) {
         switch(selectedOption) {
            case 0:
               markDone(64);
               applyItemEffect(0);
               // Option 0 withdraws itself after use.
               updateMenuSelection(0, 2, 3);
               return;
            case 1:
               if (!playerSprite.isSpecialActive()) {
                  playerSprite.startSpecial();
               }
         }
      }

   }

   /**
    * Only bits 0 to 12 count. Integer.MIN_VALUE means none is set.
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
    * This is the inverse of firstSetBit over the same 13 bits.
    */
   static int bitValue(int bit) {
      return bit < 13 ? 1 << bit : Integer.MIN_VALUE;
   }

   private static void drawTextLine(Graphics graphics, TextBuffer text, int x, int y, int slot) {
      slideOffset = -FontRenderer.getTextWidth(text);
      if (FontRenderer.getTextWidth(text) < 108) {
         FontRenderer.drawText(text, x, y, 4);
      } else {
         // Text too wide: scroll it inside a clipped area.
         if (hitTimers[slot] > slideOffset) {
            hitTimers[slot] -= 2;
         } else {
            // Scroll restarts at half the text width plus 32. For a width of 200 it starts at 132
            // and moves left 2 px a frame until the offset reaches -200. slot must be 0 to 2, the
            // size of hitTimers.
            hitTimers[slot] = -(slideOffset >> 1) + 32;
         }

         int[] clip = saveClip(graphics);
         // The clip confines the scrolling text to x up to 108. The caller's clip is restored
         // afterwards.
         graphics.setClip(x, 0, 108 - x, 149);
         FontRenderer.drawText(text, x + hitTimers[slot], y, 4);
         graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
      }

   }

   /**
    * Returns x, y, width and height, in the order setClip takes them.
    */
   private static int[] saveClip(Graphics graphics) {
      int[] clip = new int[4];
      clip[0] = graphics.getClipX();
      clip[1] = graphics.getClipY();
      clip[2] = graphics.getClipWidth();
      clip[3] = graphics.getClipHeight();
      return clip;
   }

   private static void resetSelectionIfOn() {
      if (focusRow == 1) {
         bossActive = false;
         cameraX = 0;
         firstRow = 0;
         rebuildValidList();
      }

   }

   private static void applyItemEffect(int item) {
      boolean closeMenu = false;
      switch(item) {
         case 0:
            playerSprite.stats[2] = 125;
            closeMenu = true;
            break;
         case 1:
            markDone(256);
            playerSprite.timers[11] = 300;
            closeMenu = true;
            break;
         case 3:
            // stats[2] is stored as a byte, so the sum is read unsigned. Example: 120 + 10 casts
            // to -126, and & 255 gives 130, which is above 125 and is clamped. The menu closes
            // only when the cap is hit.
            playerSprite.stats[2] = (byte)(playerSprite.stats[2] + 10);
            if ((playerSprite.stats[2] & 255) > 125) {
               playerSprite.stats[2] = 125;
               closeMenu = true;
            }
      }

      // Every use costs one unit, even for items with no case above. The count never drops below
      // 0.
      addTileCount(item, -1);
      if (closeMenu && currentState2 == 14) {
         clearFlag(3);
         if (lastAction == 13) {
            setFlag(1);
         }
      }

   }

   private static boolean canUseItem(int item) {
      switch(item) {
         case 0:
            if (playerSprite.stats[2] == 125) {
               return false;
            }
            break;
         case 1:
            if (playerSprite.hasTimedEffect()) {
               return false;
            }
            break;
         case 2:
            return false;
         case 3:
            if (playerSprite.stats[2] >= 125) {
               return false;
            }
      }

      // Item 2 and any index above 3 can never be used.
      return item <= 3;
   }

   private static void rebuildValidList() {
      int count = 0;
      int[] items = new int[8];

      for(int item = 0; item < 8; ++item) {
         if (buffer8[item] > 0) {
            int slot = item;
            // Builds the indices of items with a positive count, in ascending order. The index
            // list and both counters are rebuilt together.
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

   private static void loadPresetStats(int preset) {
      clearBytes(buffer8);
      buffer8[0] = (byte)1;
      buffer8[1] = (byte)1;
      buffer8[2] = (byte)2;
      buffer8[7] = (byte)1;
      byte[] extras = moveTable[preset];

      // moveTable rows are (index, amount) pairs added to the base counts. An index of -1 adds
      // nothing.
      for(int i = 0; i < extras.length; i += 2) {
         if (extras[i] != -1) {
            buffer8[extras[i]] = (byte)(buffer8[extras[i]] + extras[i + 1]);
         }
      }

   }

   private static void startFade(boolean fadeIn, int target) {
      fadeTarget = target;
      cheatEnabled = true;
      // Fading in counts activeCount up from 0; fading out starts it at 10.
      if (fadeIn) {
         activeCount = 0;
         clearFlag(1);
         fadeMode = 1;
      } else {
         activeCount = 10;
         paused2 = true;
         fadeMode = 2;
      }

      setState(26);
   }

   private static void drawFade(Graphics graphics) {
      if (fadeMode != 0) {
         int alpha;
         // activeCount runs from 0 to 10, so alpha scales linearly. At 5, alpha is 255 * 5 / 10 =
         // 127.
         if ((alpha = 255 * activeCount / 10) > 255) {
            alpha = 255;
         }

         // The alpha goes in the top byte. With cheatEnabled false, the low 24 bits are filled
         // with 0xFFFFFF.
         drawBand(graphics, cheatEnabled ? alpha << 24 : alpha << 24 | 16777215, 0, 0, 128, 149);
      }

   }

   private static int drawPanel(int y, int textId, TextBuffer value, int level) {
      // cheatIndex keeps the highest level passed, including levels that are then skipped.
      if (cheatIndex < level) {
         cheatIndex = level;
      }

      if (level < 0) {
         return y;
      } else {
         pageData = FontRenderer.wrapText(cacheA = FontRenderer.getString(textId, null), 91);
         int height = pageData[0] * FontRenderer.getFontHeight();
         // A block that would cross y = 117 is not drawn. y is returned unchanged, so chained
         // calls simply stop adding rows.
         if (y + height + 11 > 117) {
            return y;
         } else {
            FontRenderer.drawLines(cacheA, pageData, 1, pageData[0], 6, y, 4);
            // The shift binds after the subtraction, so the value is vertically centred on the
            // wrapped block: y + (height - fontHeight) / 2.
            FontRenderer.drawText(value, 122, y + (height - FontRenderer.getFontHeight() >> 1), 8);
            return y + height + 11;
         }
      }
   }

   private static void drawHud(Graphics graphics) {
      graphics.drawImage(backdrop, 0, 0, 0);
      FontRenderer.setFont(fontImage);
      drawBand(graphics, -1610612736, 2, 139 - FontRenderer.getFontHeight(), 128, FontRenderer.getFontHeight());
      drawIcon(133, 2, 139 - FontRenderer.getFontHeight(), 4);
      graphics.setColor(-1);
      graphics.drawRect(2, 139, 123, 7);
      graphics.setColor(-5592406);
      // cheatTimer must be non-zero. cheatPos 50 of 100 fills 119 * 50 / 100 = 59 px.
      graphics.fillRect(4, 141, 119 * cheatPos / cheatTimer, 4);
   }

   static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 149);
   }

   /**
    * Sorts cheatKeys[low..high] (inclusive) by their sortKeys value, ascending. The first key is
    * swapped to the end as the pivot.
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
         // Recurses on the left part and loops on the right part instead of recursing twice.
         quickSortKeys(low, store - 1);
         low = store + 1;
      }

   }
}

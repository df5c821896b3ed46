package unnamed;

import java.util.Random;

// Menu state tables, list and scroll handling, sound and vibration settings, and timers.
public final class GameLogic implements Renderable, Drawable {

    private static boolean paused = false;

    private static int tickStep;

    static int activeFlags;

    private static int screenId;

    private static long startTime;

    private static int frameTick;

    private static int gameMode;

    private static boolean dialogShown = false;

    private static Controller controller;

    private static boolean exitRequested;

    static int offsetX;

    static int offsetY;

    private static int phase;

    private static boolean blinkState;

    private static int counter;

    private static int delay;

    private static int stepCount;

    private static int limit;

    private static int comboCount = 0;

    private static int targetX;

    private static int targetY;

    private static int moveSpeed;

    private static int scoreValue;

    static int bulletCount = 0;

    private static short[] stateFlags = new short[3];

    private static TextBuffer titleBuffer = new TextBuffer();

    private static boolean blinking = false;

    private static TextBuffer messageBuffer = new TextBuffer();

    private static boolean running = true;

    public static int lastItem = 0;

    private static boolean hasData = false;

    private static int gravityLevel;

    private static boolean bossActive;

    private static boolean cheatEnabled = false;

    static Random random = new Random();

    private static int[][] angleThresholds = { null, null, { 10000 }, null, { 4142, 10000, 24142 }, null, { 2679, 5773, 10000, 17320, 37320 } };

    public static Object backgroundImage;

    private static Object smallFont;

    private static Object fontImage;

    private static Object dataObject;

    private static short[] costTable = { 80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648 };

    private static byte[] layerIds = { 29, 30, 31 };

    static Layer[] sprites = new Layer[32];

    private static short[] levelData = { -1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1, 30, 31, 1, 2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4 };

    private static int currentLevel = -1;

    static boolean busy = false;

    /**
     * Node layout, in shorts: 0 id, 1 sub-state, 2 kind, 3 transitions offset, 4 child offset, 5
     * events offset, 6 event count, 8 sibling offset. An offset of 0 means none.
     */
    private static short[] menuTree;

    private static int currentState = 0;

    private static int currentSubState = 0;

    private static int eventKind = 0;

    private static int[] eventTable = null;

    private static int animFrame2 = 0;

    /**
     * Bit 0 enables sound and bit 1 enables vibration. The initial value 2 means vibration on and
     * sound off.
     */
    private static byte difficulty = 2;

    private static SoundPlayer gameRecord = SoundPlayer.getInstance();

    private static int[] bonusIds = { 150, 151, 149 };

    private static long lastSoundTime = -1;

    private static int comboCount2;

    private static int highlightIndex2 = -1;

    private static int currentPage = 0;

    private static int firstVisibleLine = 0;

    private static int lastPage = 0;

    private static TextBuffer itemBuffer = new TextBuffer();

    private static short[] itemTable = null;

    private static int itemCountTotal = 0;

    private static int firstItem = 0;

    private static int itemFlags = 0;

    private static boolean musicOn = true;

    private static int eventCount = 0;

    private static int doneFlags = 0;

    private static TextBuffer eventBuffer;

    private static short[] eventTable2;

    private static int eventTimer;

    private static int eventLimit;

    private static int eventFlags;

    private static boolean eventsActive = true;

    private static int elapsedMillis;

    private static int actionCount;

    public static int doneMillis;

    private static Menu animation;

    /**
     * j == 1 enters node i and applies its kind-6 events through setValue. j == 2 leaves the
     * current node, so currentState becomes -1. Either way currentSubState ends up equal to j.
     */
    private static void setState(int i, int j) {
        switch (j) {
            case 1:
                stateFlags[0] = 0;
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
                stateFlags[0] = 2;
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
            // The walk continues through the siblings after a match. If more than one node has
            // this id, the last one visited sets the state.
            if (id == menuTree[i]) {
                currentSubState = menuTree[i + 1];
                eventKind = menuTree[i + 2];
                if (menuTree[i + 6] > 0) {
                    // Each stored triple is widened to four ints. For example, 3 events give 12
                    // ints. Slot 3 starts at zero and holds the per-event value that syncState
                    // saves and restores.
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
        // Nodes use the layout described at selectNode. Word 3 is the offset of the node's
        // transition groups. Each group is [sub-state, offset to next group or 0, then (k, l,
        // result) triples]. A node's groups end where its children begin, or at its sibling when
        // it has none.
        int next;
        for (; i < j; i = next) {
            short word6 = menuTree[i + 3];
            short word5 = menuTree[i + 4];
            short word8 = menuTree[i + 8];
            next = word8 == 0 ? j : i + word8;

            int tmp_i;
            // Children are searched before the node's own groups, so a match deeper in the tree
            // takes precedence.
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
                        // 0x80000000 is Integer.MIN_VALUE. A result read from the short table can
                        // never equal it, so it can serve as the not-found marker.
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

    /**
     * Sub-states are written or read in pre-order. Loading only lines up when the tree has the
     * same shape it had when saved.
     */
    private static void syncStateTree(ByteStream stream, int i, int j, boolean flag) {
        int k;
        for (; i < j; i = k) {
            if (flag) {
                stream.writeShort(menuTree[i + 1]);
            } else {
                menuTree[i + 1] = stream.readShort();
            }
            short word0 = menuTree[i + 4];
            short word1 = menuTree[i + 8];
            k = word1 == 0 ? j : i + word1;
            if (word0 != 0) {
                syncStateTree(stream, i + word0, k, flag);
            }
        }
    }

    /**
     * The field order is: tree, current state, sub-state, event count, then slot 3 of each event.
     * Reading must follow this exact order.
     */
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
            // When no node is active, a count of 0 is written, so loading skips the slot loop.
            stream.writeShort((short) 0);
            return;
        }
        currentState = stream.readShort();
        currentSubState = stream.readShort();
        if (currentState != -1) {
            // eventTable has to be rebuilt from the tree before the saved slot values below are
            // stored into it.
            selectNode(0, currentState);
        }
        short j = stream.readShort();
        int k = 0;
        for (int l = 0; l < j; l++) {
            eventTable[k + 3] = stream.readShort();
            k += 4;
        }
    }

    public static void drawSelectionBox(int i, int j) {
        Layer rleimage = sprites[11];
        // The position is shifted by the view offset. The frame index wraps over the animation's
        // frame count.
        rleimage.drawFrame(0, animFrame2 % rleimage.getFrameCount(0), i - offsetX, j - offsetY, 0);
    }

    public final byte[] getResourceBytes(int i) {
        return Archive.loadResource(i);
    }

    public static void playSound(int i) {
        playSoundEffect(i, false);
    }

    private static void playSoundEffect(int i, boolean flag) {
        // i must be below bonusIds.length, or the lookup throws.
        if (i < 0 || bonusIds[i] < 0) {
            return;
        }
        if ((difficulty & 1) != 0) {
            // Any sound within 1500 ms of the previous one is dropped, even a different sound. The
            // initial lastSoundTime of -1 lets the first sound through.
            if (Clock.now() - lastSoundTime < 1500) {
                return;
            }
            lastSoundTime = Clock.now();
            // A true flag passes -1 as the loop count, while false plays the sound once.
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
            // Turning sound off also halts whatever is already playing.
            difficulty &= ~1;
            gameRecord.stop();
        }
    }

    private static boolean isVibrationEnabled() {
        return (difficulty & 2) != 0;
    }

    private static void handleMenuInput() {
        if (isTriggered(513)) {
            // Adding 4 before the modulo keeps the index non-negative. Entry 3 is skipped when
            // drawMenu does not draw it. For example, pressing up from 0 goes to 3 and then on to
            // 2.
            if ((comboCount2 = (comboCount2 - 1 + 4) % 4) == 3 && (currentLevel == -1 || gameMode == 14)) {
                comboCount2 = (comboCount2 - 1 + 4) % 4;
            }
            resetInput(0);
        }
        else if (isTriggered(32770)) {
            if ((comboCount2 = (comboCount2 + 1 + 4) % 4) == 3 && (currentLevel == -1 || gameMode == 14)) {
                comboCount2 = (comboCount2 + 1 + 4) % 4;
            }
            resetInput(0);
        }
        else if (isActive(8917072)) {
            resetInput(0);
            switch (comboCount2) {
                case 0:
                    // After the toggle a sample is played. This is audible only when sound was
                    // just switched on, and only outside the 1500 ms throttle.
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
                    // This runs after the toggle, so it is felt only when vibration was just
                    // enabled.
                    vibrate(500);
                    break;
                case 2:
                    musicOn = !musicOn;
                    break;
                case 3:
                    switchScreen(18);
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
        // Rows are 14 px apart. The band is drawn before the text so that the selected row's text
        // sits on top of it.
        drawBand(g, -1435340174, i - 64, j + 14 * comboCount2 - 1, 128, 14);

        FontRenderer.setFont(comboCount2 == 0 ? fontImage : backgroundImage);
        drawIcon((isSoundEnabled() ? 138 : 137), i, j, 1);

        j += 14;
        FontRenderer.setFont(comboCount2 == 1 ? fontImage : backgroundImage);
        drawIcon((isVibrationEnabled() ? 141 : 140), i, j, 1);

        j += 14;
        FontRenderer.setFont(comboCount2 == 2 ? fontImage : backgroundImage);
        drawIcon((musicOn ? 221 : 222), i, j, 1);

        if (currentLevel != -1 && gameMode != 14) {
            j += 14;
            FontRenderer.setFont(comboCount2 == 3 ? fontImage : backgroundImage);
            drawIcon(127, i, j, 1);
        }

        drawIndicators(4, 3);
    }

    private static void buildHelpText() {
        // The extra 4 covers the two "||" separators.
        int len = FontRenderer.loadText(223, null).length() + FontRenderer.loadText(224, null).length() + FontRenderer.loadText(119, null).length() + 4;
        TextBuffer scratch = new TextBuffer(len);
        scratch.append(FontRenderer.loadText(223, null));
        scratch.append("||");
        scratch.append(FontRenderer.loadText(224, null));
        scratch.append("||");
        scratch.append(FontRenderer.loadText(119, null));
        setListData(scratch);
    }

    private static void drawPage(Graphics g) {
        drawFrame(g, 118, -1, 3);
        drawScrollArrows();
        drawScrollBar();
    }

    /**
     * Word 0 of the wrapped table is the line count, and lines are numbered from 1. itemFlags is
     * lines per page, from 89 px divided by line height. The line height must be 1 to 89 or a
     * division by zero follows. For example, 20 lines at height 12 give 7 per page and lastPage 2,
     * with the last page showing 6 lines starting at line 15.
     */
    private static void initList(int i, int idx) {
        highlightIndex2 = i;
        FontRenderer.loadText(idx, itemBuffer);
        FontRenderer.setFont(backgroundImage);
        itemCountTotal = FontRenderer.getLineHeight();
        itemTable = FontRenderer.wrapLines(itemBuffer, 118);
        firstItem = itemTable[0];
        itemFlags = 89 / itemCountTotal;
        currentPage = 0;
        firstVisibleLine = 1;
        lastPage = firstItem / itemFlags - 1;
        if (firstItem % itemFlags != 0) {
            lastPage++;
        }
        // A list shorter than one page shows all of its lines.
        if (firstVisibleLine + (itemFlags - 1) > firstItem) {
            itemFlags = firstItem % itemFlags;
        }
    }

    private static void scrollListInput() {
        if (isHeld(2052)) {
            if (--currentPage < 0) {
                currentPage = 0;
            }
            // The per-page count is recomputed on each move because the last page may have shrunk
            // it.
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
        sprites[2].draw(0, 64, 29, 0);
        sprites[2].draw(0, 64, 120 + (itemCountTotal >> 1), 0);
        if (highlightIndex2 != -1) {
            FontRenderer.setFont(fontImage);
            readRecord(highlightIndex2, 64, 6, 128, 1);
        }
        FontRenderer.setFont(backgroundImage);
        // Division binds before the shift, so the test means "at most half a page". Such a
        // single-page list is centred vertically around y = 74.
        if (lastPage == 0 && itemFlags <= 89 / itemCountTotal >> 1) {
            gravityLevel = 74 - itemCountTotal * (itemFlags >> 1);
        }
        else {
            gravityLevel = 29 + itemCountTotal;
        }
        FontRenderer.drawLines(itemBuffer, itemTable, firstVisibleLine, itemFlags, 64, gravityLevel - 8, 1);
        if (lastPage > 0) {
            int i = 0;
            while (i <= lastPage) {
                // Page dots are 7 px apart and centred on x = 64. For example, lastPage 2 places
                // the dots at 57, 64 and 71.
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
                // The page arrows sit 9 px beyond the first and last dot.
                sprites[2].draw(9, 64 - (lastPage * 7 >> 1) - 9, 133, 0);
            }
            if (currentPage != lastPage) {
                sprites[2].draw(5, 64 - (lastPage * 7 >> 1) + 9 + 7 * lastPage, 133, 0);
            }
        }
        drawIndicators(11, -1);
    }

    /**
     * Bits set here make tryShowList skip the matching texts.
     */
    public static void markDone(int i) {
        doneFlags |= i;
    }

    /**
     * i is a bit mask. The text is shown only if its bit is pending in eventCount and not yet set
     * in doneFlags. Once shown, the bit moves from pending to done, so each text appears at most
     * once. When i is 0 or j is -1, nothing is shown and the bit stays pending.
     */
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
                    s = FontRenderer.loadText(j, null).concat(FontRenderer.loadText(k, null));
                }
                else {
                    s = FontRenderer.loadText(j, null);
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
        eventTable2 = FontRenderer.wrapLines(eventBuffer, 112);
        // Word 0 is the line count. The visible count is 95 px divided by line height, capped at
        // the line count. eventTimer is the 1-based first visible line.
        eventLimit = eventTable2[0];
        FontRenderer.setFont(backgroundImage);
        eventFlags = 95 / FontRenderer.getLineHeight();
        eventFlags = eventFlags > eventLimit ? eventLimit : eventFlags;
        eventTimer = 1;
    }

    private static void scrollCursorInput() {
        if (isTriggered(513)) {
            resetInput(0);
            // Paging up clamps at line 1.
            if (eventTimer > eventFlags) {
                eventTimer -= eventFlags;
            }
            else {
                eventTimer = 1;
            }
        }
        if (isTriggered(32770)) {
            resetInput(0);
            // Paging down stops where the last page ends on the last line. For example, with 10
            // lines and 4 per page, the first line goes 1, 5, 7.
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
            FontRenderer.drawLines(eventBuffer, eventTable2, eventTimer, eventFlags, 64, 31, 1);
        }
    }

    private static void drawScrollArrows() {
        Layer daimage = sprites[2];
        // Up arrow while lines exist above the view. Down arrow while lines remain below it.
        if (eventTimer > 1) {
            daimage.draw(3, 64, 27 +  3, 0);
        }
        if (eventTimer + eventFlags - 1 < eventLimit) {
            daimage.draw(7, 64, 127, 0);
        }
    }

    private static void advanceTimer() {
        if (!eventsActive) {
            return;
        }
        // Time accumulates only while eventsActive is set.
        elapsedMillis += tickStep;
    }

    /**
     * Reads must use the same order as writes.
     */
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
        animation.setContent(Resources.load("/moregames"));
        animation.setStyles(new Object[] { fontImage, fontImage, dataObject, fontImage, dataObject });
    }
}

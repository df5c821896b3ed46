package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Menu commands, trigonometry and random helpers, and map / entity collision tests.
 */
public final class GameLogic implements Renderable, Drawable
{
    private static boolean paused = false;

    private static int heldFlags;

    private static long lastTick;

    private static int currentState2;

    private static boolean dirty = false;

    /** Current pixel offset along the X axis. */
    static int offsetX;

    /** Current pixel offset along the Y axis. */
    static int offsetY;

    private static int cursorY;

    private static boolean paused2;

    /** Pool of live entities. */
    static Counter[] sprites2 = null;

    /** Number of occupied leading slots in {@link #sprites2}. */
    static int spriteCount = 0;

    /** Index of the first entity checked by the collision tests. */
    static int bulletCount = 0;

    private static int[] rowTimers = new int[3];

    private static TextBuffer cacheA = new TextBuffer();

    private static short[] pageData = new short[150];

    static byte[] buffer8 = new byte[8];

    private static TextBuffer cacheB = new TextBuffer();

    private static boolean blinking = false;

    private static boolean hasData = false;

    private static byte[][] moveTable = {
        {5, 1}, {5, 1}, {-1, -1}, {4, 1}
    };

    private static boolean cheatEnabled = false;

    private static short[] cheatFlags = new short[128];

    private static short[] cursorIcons = {134, 152, 154};

    /** Command ids offered on each menu page. */
    private static short[][] frameSets = {
        {152, 121, 117, 118, 120, 122},
        {123, 115, 154},
        {155, 156, 157, 158},
    };

    private static int stackTop;
    private static int flagSeen;
    private static int[] axisValues = new int[3];
    private static int[] axisDeltas = new int[3];
    private static TextBuffer emptyText = new TextBuffer("");
    /** Row buffer of 128 pixels used by {@link #drawBand}. */
    private static int[] lookupTable = new int[128];
    /** Scratch rect that receives the bounds of a blocking tile. */
    static int[] counters = new int[4];
    /** Trigonometric table for 0..90 degrees in 16.16 fixed point. */
    private static int[] palette = new int[91];
    private static int[][] angleThresholds = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
    private static long rngState = 0L;
    /** Position chosen by {@link #slideMove}. */
    public static int resultX;
    public static int resultY;
    /** Rect of whatever blocked the last collision test. */
    private static int[] hitRect;
    /** Entity slot that blocked the last collision test, or -1 for a tile. */
    public static int hitIndex;
    private static int lastKey2 = -1;
    public static Object backgroundImage;
    private static short[] layerFlags = {80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648};
    static Layer[] sprites = new Layer[32];
    private static int savedLevel = -1;
    private static int savedProgress = 0;
    /** Map size in pixels. */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /** Tile flags, one byte per 6x6 cell. */
    private static byte[] cachedBytesB;
    /** Map size in tiles. */
    private static int tileColumns;
    private static int tileRows;
    private static int startMode = 0;
    private static Animation animation;

    /** Runs the menu command with the given id. */
    private static void handleCommand(int command) {
        switch (command) {
            case 115:
                startMode = 0;
                // A fresh game starts only when there is no saved level and no progress.
                if (savedLevel < 0 && savedProgress <= 0) {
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
                    v = SDKMIDlet.a("MIDlet-Version").trim();
                } catch (Exception e) {
                    System.out.println("Initwrap:" + e);
                    e.printStackTrace();
                    // If the version read fails, the text is still shown, with an empty version.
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
                startMode = 0;
                stopSound();
                loadFirstBank();
                restartScene(savedLevel);
                break;
            case 126:
                // 152 and 154 push and 126 pops. axisValues and axisDeltas hold 3 entries, so
                // stackTop must stay within 0..2.
                stackTop--;
                flagSeen = 0;
                break;
            case 152:
                ++stackTop;
                axisValues[stackTop] = 1;
                // The delta is 1 only when no level is saved.
                axisDeltas[stackTop] = savedLevel == -1 ? 1 : 0;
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
                // Ids 155 to 158 select levels 0 to 3; for example, 157 starts level 2.
                int lvl = 0 + (command - 155);
                startMode = 1;
                resetState2();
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
            // Negative ids are skipped.
            if ((ch = widths[i]) >= 0) {
                int cw = FontRenderer.textWidth(FontRenderer.getText(ch, emptyText));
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
        sprites[28].draw(0, 0, 0, 0);

        sprites[25].setFrame(lastKey2 >= 0 ? lastKey2 : 0);
        FontRenderer.bind(backgroundImage);
        // Fills 56 rows from row 62 across the full 128 pixels. The two title draws below sit at
        // its top (62) and bottom (118) edges.
        drawBand(g, 0xAA000000, 0, 62, 128, 56);
        Layer title = sprites[2];
        title.draw(0, 64, 62, 1);
        title.draw(0, 64, 118, 1);

        readRecord(selected, 64, 90, 124, 3);

        drawIndicators(4, 5);
    }

    /** Fills a band of {@code wid} rows starting at ({@code yc}, {@code xo}),
     *  {@code yo} pixels wide and clipped to 128, with the colour {@code xc}. */
    static void drawBand(Graphics g, int xc, int yc, int xo, int yo, int wid) {
        // A negative start is clipped to 0, and the width shrinks by the same amount: yc = -10, yo
        // = 50 becomes 0, 40.
        if (yc < 0) {
            yo += yc;
            yc = 0;
        }
        // The row buffer holds only 128 pixels.
        if (yo > 128) {
            yo = 128;
        }
        int[] buf = lookupTable;
        {
            // Fill the row buffer by doubling copies.
            int n = buf.length;
            int step = 1;
            if (n > 0) buf[0] = xc;
            // Each copy doubles the filled prefix, so 128 entries take 7 copies. The last chunk is
            // trimmed when the length is not a power of two.
            while (step < n) {
                int len = step < n - step ? step : n - step;
                java.lang.System.arraycopy(buf, 0, buf, step, len);
                step += step;
            }
        }
        for (int sy = 0; sy < wid; sy++) {
            g.drawPixels(lookupTable, 128, yc, xo + sy, yo, 1);
        }
    }

    /**
     * The last two arguments are a width and height, not edges: setRect(r, 12, 18, 6, 6) gives
     * {12, 18, 18, 24}. The same array is returned.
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
        // Rects are {left, top, right, bottom} in map pixels. The offsets convert them to screen
        // position before the 10-pixel margin test.
        return rect[2] - offsetX < 10 || rect[0] - offsetX > 118 ||
                rect[3] - offsetY < 10 || rect[1] - offsetY > 118;
    }

    /** Standard AABB overlap test. Returns {@code true} iff the two rects intersect. */
    public static boolean rectsOverlap(int[] a, int[] b) {
        // Edges are inclusive, so rects that only touch count as overlapping.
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
        // Same doubling fill: a 5-byte buffer takes copies of 1, 2 and 1 bytes, and an empty
        // buffer is left untouched.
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
    private static Archive parseArchive(byte[] dst, byte[] src) {
        Archive a = null;
        // Bytes of dst before offset 41 keep their old values. If src is longer than dst.length -
        // 41, this copy throws outside the try.
        java.lang.System.arraycopy(src, 0, dst, 41, src.length);
        try {
            // Any parse exception is swallowed, and null is returned.
            a = FontRenderer.readArchive(dst, dst.length);
        } catch (Exception e) {
        }
        return a;
    }

    /**
     * Finds the angle in degrees whose table value matches a 16.16 value,
     * by binary search over the descending table; -1 if none is found.
     */
    private static int angleIndex(long v) {
        // Values at or above 1.0 (65536) map to 0 degrees, and values at or below zero map to 90.
        if (v >= 65536L) return 0;
        if (v <= 0L) return 90;
        int lo = 1, hi = palette.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if (palette[mid - 1] > v && palette[mid + 1] < v) return mid;
            if (palette[mid] > v) hi = mid - 1;
            else lo = mid + 1;
        }
        return -1;
    }

    /**
     * Returns the table value for an angle in degrees, folded by quadrant.
     */
    public static int sinDeg(int a) {
        // Java's % keeps the sign, so adding 360 brings a negative angle into 1..360. For example,
        // -90 becomes 270, and -360 becomes 360, which reads palette[0].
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
        // Same folding as sinDeg; every quadrant maps to an index in 0..90.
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
        int angle;
        if (x == 0L) {
            // A vertical vector is handled here, so below x is never 0, n is at least 1 and the
            // divisor r is positive.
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
                // (y << 16) / m is y / r in 16.16 form; for x = 3, y = 4 it is 262144 / 5 = 52428.
                angle = (y >= 0L) ? angleIndex(Math.abs((y << 16) / m))
                        : 180 - angleIndex(Math.abs((y << 16) / m));
            } else {
                angle = (y >= 0L) ? -angleIndex(Math.abs((y << 16) / m))
                        : angleIndex(Math.abs((y << 16) / m)) - 180;
            }
        }
        // Negative results from the branches for x < 0 are moved into 0..359 by adding 360.
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Returns the integer square root, computed by Newton iteration.
     */
    public static int sqrtInt(int n) {
        // Same stopping rule as in atan2Deg: n = 25 passes 13, 7 and 5 and returns 5.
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
                // The thresholds are scaled by 10000 so the ratio test needs no division. The
                // products overflow once a delta exceeds about 88000.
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
        // The shifts sum to b*246 + a*102, and the final >> 8 applies to the whole sum. Example:
        // dx = 3, dy = 4 gives (984 + 306) >> 8 = 5.
        return (b << 8) + (b << 3) - (b << 4) - (b << 1) + (a << 7) - (a << 5) + (a << 3) - (a << 1) >> 8;
    }

    /**
     * Advances the shared pseudo-random state and returns the new value.
     */
    private static int nextRandom() {
        // A 48-bit linear congruential step with the same multiplier and increment as
        // java.util.Random. The mask keeps the low 48 bits, and the result is bits 16 to 47. From
        // the initial state 0, the first state is 11 and the first result is 0.
        rngState = rngState * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        return (int) (rngState >>> 16);
    }

    /**
     * Returns a random integer in {@code [0, limit)}.
     */
    public static final int randomBelow(int limit) {
        // limit must be positive; zero throws ArithmeticException.
        return Math.abs(nextRandom()) % limit;
    }

    /**
     * Returns the remainder of a random value divided by 2.
     */
    public static final int randomBit() {
        // Java's remainder keeps the sign of a negative value, so the result is -1, 0 or 1.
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
        // Tiles are tested first, so a tile hit skips the entity scan.
        return isTileBlocked(x, y) || hitsObject(x, y, 0);
    }

    /**
     * Returns true when the point is outside the map or its tile is not empty.
     */
    public static boolean isTileBlocked(int x, int y) {
        int pcx = x / 6;
        int pcy = y / 6;
        int cacheIdx = pcx + pcy * tileColumns;
        // The map bounds are tested before cachedBytesB is read, so the index is only used for
        // in-map points. Here any nonzero tile byte blocks, unlike the & 3 mask in hitsAnyRect.
        if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight || cachedBytesB[cacheIdx] != 0) {
            // The rect lands in the shared counters array, which the next tile hit overwrites.
            hitRect = setRect(counters, pcx * 6, pcy * 6, 6, 6);
            hitIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Returns true when an entity's body rect contains the point.
     */
    private static boolean hitsObject(int x, int y, int collisionMode) {
        for (int j = bulletCount; j < spriteCount; j++) {
            // Entities with flag 0x80 set are skipped.
            if ((sprites2[j].flags & 0x80) != 0) {
                continue;
            }
            if (!checkCondition(sprites2[j], collisionMode)) {
                continue;
            }
            int[] r = sprites2[j].getBodyRect();
            if (r == null) {
                continue;
            }
            // The test is half-open: points on the right and bottom edges are outside.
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
        int tx0 = x1 / 6;
        // x2 and y2 are exclusive, so x1 = 0, x2 = 6 covers tile column 0 only. Because of the
        // clamping, area outside the map does not block here, unlike in isTileBlocked.
        int tx1 = (x2 - 1) / 6 + 1;
        int ty0 = y1 / 6;
        int ty1 = (y2 - 1) / 6 + 1;
        if (tx0 < 0) tx0 = 0;
        if (tx1 < 0) tx1 = 0;
        if (tx0 > tileColumns) tx0 = tileColumns;
        if (tx1 > tileColumns) tx1 = tileColumns;
        if (ty0 < 0) ty0 = 0;
        if (ty1 < 0) ty1 = 0;
        if (ty0 > tileRows) ty0 = tileRows;
        if (ty1 > tileRows) ty1 = tileRows;

        int tileHit = 0;
        for (int ty = ty0; ty < ty1 && tileHit == 0; ty++) {
            int cacheIdx = ty * tileColumns + tx0;
            for (int tx = tx0; tx < tx1; tx++) {
                // Only the low two flag bits block here.
                if ((cachedBytesB[cacheIdx] & 3) != 0) {
                    hitRect = setRect(counters, tx * 6, ty * 6, 6, 6);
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
        // Unlike hitsObject, this scan does not skip entities with flag 0x80.
        for (int j = bulletCount; j < spriteCount; j++) {
            if (!checkCondition(sprites2[j], 0)) {
                continue;
            }
            int[] r = sprites2[j].getBodyRect();
            if (r == null) {
                continue;
            }
            // The comparisons are strict, so a rect that only touches the probe does not count.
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
        // Positions are in 1/64 pixel, so >> 6 gives pixels, rounding toward negative infinity.
        // Example: sx = 640 gives footprint pixels 7 to 12 and centre pixel 10.
        int tx0s = (sx - 160) >> 6, tx1s = (sx + 160) >> 6;
        int ty0s = (sy - 160) >> 6, ty1s = (sy + 160) >> 6;
        int tx0d = (dx - 160) >> 6, tx1d = (dx + 160) >> 6;
        int ty0d = (dy - 160) >> 6, ty1d = (dy + 160) >> 6;
        int scx = sx >> 6, scy = sy >> 6;
        int dcx = dx >> 6, dcy = dy >> 6;

        if (!hitsAnyRect(tx0d, ty0d, tx1d, ty1d)) {
            resultX = dx;
            resultY = dy;
            return -1;
        }
        // Saved now because every probe below overwrites hitIndex, hitRect and counters. A tile
        // block leaves hitIndex at -1, so the return value is then -1, the same as for a free
        // move.
        int colSlot = hitIndex;
        resultX = sx;
        resultY = sy;

        if (scx == dcx) {
            // Vertical move blocked; try sidestepping horizontally by 2
            int cx = hitRect[0], cxw = hitRect[2];
            if (tx1s - 8 < cx && !hitsAnyRect(tx0s - 2, ty0s, tx1s - 2, ty1s)
                    && !hitsAnyRect(cx - 1 - 5, ty0d, cx - 1, ty1d)) {
                // The sidestep snaps to a whole pixel and drops the 1/64 fraction: sx = 650 gives
                // scx = 10 and resultX = 512.
                resultX = (scx - 2) << 6;
                return colSlot;
            }
            if (tx0s + 8 > cxw && !hitsAnyRect(tx0s + 2, ty0s, tx1s + 2, ty1s)
                    && !hitsAnyRect(cxw + 1, ty0d, cx + 1 + 5, ty1d)) {
                resultX = (scx + 2) << 6;
                return colSlot;
            }
        } else if (scy == dcy) {
            // Horizontal move blocked; try sidestepping vertically by 2
            int cy = hitRect[1], cyh = hitRect[3];
            if (ty1s - 8 < cy && !hitsAnyRect(tx0s, ty0s - 2, tx1s, ty1s - 2)
                    && !hitsAnyRect(tx0d, cy - 1 - 5, tx1d, cy - 1)) {
                resultY = (scy - 2) << 6;
                return colSlot;
            }
            if (ty0s + 8 > cyh && !hitsAnyRect(tx0s, ty0s + 2, tx1s, ty1s + 2)
                    && !hitsAnyRect(tx0d, cy + 1, tx1d, cy + 1 + 5)) {
                resultY = (scy + 2) << 6;
                return colSlot;
            }
        } else {
            // Diagonal move blocked — try moving along Y only
            if (!hitsAnyRect(tx0s, ty0d, tx1s, ty1d)) {
                resultY = dy;
                return colSlot;
            }
            // Otherwise try moving along X only
            if (!hitsAnyRect(tx0d, ty0s, tx1d, ty1s)) {
                resultX = dx;
                return colSlot;
            }
        }
        return colSlot;
    }

    /**
     * Returns true when either the tile layer or an entity blocks the line.
     */
    public static boolean isPathBlocked(int x1, int y1, int x2, int y2) {
        // The tile trace runs first. rayHit, and its reset of hitRect and hitIndex, only happens
        // when the tiles are clear.
        return traceLine(x1, y1, x2, y2, 1) || rayHit(x1, y1, x2, y2, 1);
    }

    /**
     * Same as {@link #isPathBlocked} with wider tile and entity masks.
     */
    private static boolean isBlockedWide(int x1, int y1, int x2, int y2) {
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
        // Both endpoints must lie inside the map.
        if (sx < 0 || sx >= mapPixelWidth || ex < 0 || ex >= mapPixelWidth
                || sy < 0 || sy >= mapPixelHeight || ey < 0 || ey >= mapPixelHeight) {
            return true;
        }
        int dx = ex - sx;
        int dy = ey - sy;
        // Start position within its 6x6 tile
        int tileX = sx % 6;
        int tileY = sy % 6;
        int mapTilesX = mapPixelWidth / 6;
        int cacheIdx = (sx / 6) + mapTilesX * (sy / 6);
        int dxPerStep = 1, dyPerStep = mapTilesX;
        // Normalise to positive deltas so the stepper walks one axis unambiguously.
        if (dx < 0) {
            dxPerStep = -1;
            dx = -dx;
            // Mirroring the in-tile offset lets the same stepper run in negative directions.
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

        // Each pass moves one tile (6 pixels) along the major axis; a is the distance left,
        // counted from the start tile's edge.
        while (a >= tilesPerSide) {
            if ((cachedBytesB[cacheIdx] & flag) != 0) {
                return true;
            }
            // When the error passes the threshold, the line moves one tile along the minor axis.
            // The tile entered this way is also tested, subject to the check below.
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
        // The segment's line equation is f(x, y) = eNorm + x*ey + y*nx, which is zero at (px1,
        // py1) and at (px2, py2). A rect is hit when f changes sign between the two ends of one of
        // its edges.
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
            // Modes 2 to 5 test the entity's hit rect; every other mode tests its body rect.
            int[] r = (flag == 2 || flag == 3 || flag == 4 || flag == 5)
                    ? sp.getHitRect() : sp.getBodyRect();
            if (r == null) continue;
            int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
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
            // XOR of two ints is negative exactly when their signs differ, so a corner value of 0
            // counts only when paired with a negative one. The divisions below run only after a
            // sign change, which cannot happen along an edge parallel to the segment, so ey or nx
            // is never zero there. A zero-length segment makes every corner value 0 and hits
            // nothing.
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
            // Later slots overwrite earlier ones, so the result is the last hit in slot order, not
            // the nearest; dmin only flags that some edge was crossed.
            if (dmin < 0x7FFFFFFF) {
                hitRect = r;
                hitIndex = t;
            }
        }
        return hitRect != null;
    }

}

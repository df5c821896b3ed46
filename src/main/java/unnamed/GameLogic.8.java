package unnamed;

public final class GameLogic implements Renderable, Drawable
{
	private static boolean paused;
	static int activeFlags;
    private static int lives;
    private static int clearMask;
    private static long lastTick;

    private static int menuMode;
    private static int countdown;
    private static boolean dirty;

    private static boolean dirty2;
    private static final String[] recordNames = {"HPDH_OPTIONS", "HPDH_SAVE"};

    static int offsetX, offsetY;
    private static int cursorX, cursorX2;
    private static boolean paused2;
    private static int comboCount;

    static Counter[] sprites2;
    static int spriteCount;
    private static int scanStart;
    private static Counter[] itemList;

    static Counter playerSprite;
    static Counter enemySprite;
    static Counter cursor;
    private static short[] listItems = new short[150];

    private static boolean blinking;
    private static int activeCount;
    private static boolean cheatEnabled;
    private static short[] cheatFlags = new short[128];

    private static short[] frameSteps = {4, 5, 4, 3, 4, 3, 2, 3};
    public static Object backgroundImage;

    static Layer[] sprites = new Layer[32];
    private static int curTileIndex = -1;

    private static byte[][] pathTable = {{0, 10, 19, 1, 9, 18, 2, 8, 17}, {0, 11, 20, 1, 12, 21}, {0, 13, 22, 1, 14, 23},
            {0, 15, 24, 1, 16, 25}};
    private static int lastLevelKey = Integer.MIN_VALUE;

    private static int mapPixelWidth;
    private static int mapPixelHeight;

    private static byte[] cachedBytesB;
    private static int collisionWidth;

    private static int panelX;
    private static int panelY;

    private static byte[][] cachedTables = new byte[10][];
	private static byte[] cachedTableSizes = new byte[10];

    private static byte[] pathEdges = new byte[60];
    private static int pathEdgeCount;
    private static short pathNodeCount;

    private static short[] envelopeTable = new short[80];

    public static int gameTicks = Integer.MIN_VALUE;
    private static int lastFrameTick = Integer.MIN_VALUE;

    public static int bestTime = Integer.MIN_VALUE;
    public static int bestScore = Integer.MIN_VALUE;

    private static int bufferSize = 1024;
    private static short[] pathNodes;
    private static byte[] pathData;
    private static int pathIndex;

    public static short[] mapTiles;
	static int inputState;
    private static int columnCount;
    private static int columnIndex;

    private static short[] menuTree;
    private static int currentState;
    private static int currentSubState;
    private static int eventKind;
    private static int[] eventTable;
    private static int changedFlag;
    private static int changedIndex;
    private static int eventArgB;
    private static int actionCount;

    public final int getSizeForMode(int mode)
    {
        int result = 0;
        switch(mode) {
            case 1:
                // 1 only while nothing is active.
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
                        sprite.setLevel(value);
                    else if (sprite.type == 12)
                        sprite.setAmount(value);
                    else if (sprite.type == 9)
                        sprite.setStage(value);
                    else
                        sprite.value = value;

                break;
            }

            case 4:
            {
                Counter sprite;
                if ((sprite = findSprite(index)) != null)
                    if (index == 16000)
                        playerSprite.place(playerSprite.x, playerSprite.y, value);
                    else
                        sprite.applyValue(value);
            }
        }
    }

    public static void resetState()
    {
        panelX = 0;
    }

    /**
     * Three steps driven by panelX: 0 spawns the bubble, 1 moves the type 19 sprite toward the
     * player's cell, and 2 collects it. If that sprite is gone, the camera recentres and the
     * player goes to state 7.
     */
    public static void runStateStep()
    {
        int i;
        switch(panelX) {
            case 0:
                if (enemySprite != null && enemySprite.type == 19) {
                    Counter sprite = newSprite(13);
                    if (enemySprite.type == 19) {
                        sprite.init(playerSprite.x, playerSprite.y - 20, 10, 179);
                        sprite.setProgress(enemySprite.data[0] + 198, 1, enemySprite.data[3]);
                    } else {
                        sprite.init(playerSprite.x, playerSprite.y - 20, 10, 179);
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
                    int a1 = sprites[playerSprite.layer].cellAt(playerSprite.tileX, playerSprite.tileY);
                    int ai[] = sprites[playerSprite.layer].cellPosition(a1, playerSprite.x, playerSprite.y);
                    int j2 = ai[0] - enemySprite.x;
                    int k2 = ai[1] - enemySprite.y;
                    // The 10 pixel stop box matches the step size, so the sprite cannot step past
                    // the target. It also keeps the divisor above zero, since d is at least 10
                    // here.
                    if (Math.abs(j2) < 10 && Math.abs(k2) < 10) {
                        panelX = 2;
                    } else {
                        // The shift binds after the addition, so this is sqrt(d*d*64)*8, about
                        // 64*d; 0xa000 divided by that is about 640/d, and (j2*i)>>6 makes each
                        // step about 10 pixels. At d = 100: sqrt(640000) = 800, then 6400, then
                        // 40960/6400 = 6, and 100*6 >> 6 = 9 pixels.
                        i = sqrtInt(j2 * j2 + k2 * k2 << 6) << 3;
                        i = 0xa000 / i;
                        enemySprite.x += (j2 * i) >> 6;
                        enemySprite.y += (k2 * i) >> 6;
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
                    // A negative data[0] leaves the sprite in place and adds no tiles.
                    if ((aby2 = enemySprite.data)[0] >= 0) {
                        addTileCount(aby2[0], aby2[3]);
                        removeSprite(enemySprite);
                    }
                }
                centerOnPlayer(false);
                playerSprite.setState(7);
                return;
        }
    }

    /**
     * panelY is one bit flag; unlisted modes leave data[4] at 0.
     */
    public static void setMode(int mode)
    {
        panelY = mode;
        playerSprite.data[4] = 0;
        switch(mode) {
            case 1: // '\001'
                playerSprite.data[4] = 1;
                return;

            case 2: // '\002'
                playerSprite.data[4] = 8;
                return;

            case 4: // '\004'
                playerSprite.data[4] = 20;
                return;

            case 8: // '\b'
                playerSprite.data[4] = 12;
                return;

            case 64: // '@'
                playerSprite.data[4] = 4;
                return;

            default:
                break;
        }
    }

    public static void addActionSprite()
    {
        Counter sprite = newSprite(11);
        int a1 = sprites[playerSprite.layer].cellAt(playerSprite.tileX, playerSprite.tileY);
        int ai[] = sprites[playerSprite.layer].cellPosition(a1, playerSprite.x, playerSprite.y);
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
        // 16000 is the same index that applySpriteValue treats as the player.
        sprite.launch(k2, i2, j2, 23, playerSprite.params[4], playerSprite.params[5], j3, 16000);
        addSprite(sprite);
        actionCount++;
        if(enemySprite != null && enemySprite.type == 12)
            enemySprite.attach(sprite);
        int k3;
        if((k3 = 171 + firstSetBit(panelY)) != -1)
        {
            Counter sprite1 = newSprite(13);
            int l3 = playerSprite.y - 20;
            // If the bubble would reach above the top of the view, it is put beside the player at
            // player height. It goes left when the player is more than 74 pixels right of offsetX.
            if(l3 - offsetY - 21 < 0)
            {
                l3 = playerSprite.y;
                int l2 = playerSprite.x;
	            if(l2 - offsetX > 74)
	                l2 -= 23;
	            else
	                l2 += 23;
	            sprite1.init(l2, l3, 10, k3);
	        } else
	        {
	            sprite1.init(playerSprite.x, l3, 10, k3);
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

		// Drops the cached tables first so the collection request can reclaim them.
		System.gc();
	}

	/**
	 * envelopeTable holds pathNodeCount records of four shorts: key, node, x, y. lastFrameTick
	 * keeps the offset of the matched record.
	 */
	private static void selectPathEntry(int i)
	{
		gameTicks = 0x80000000;
        lastFrameTick = 0x80000000;
        int n = pathNodeCount << 2;
        for (int j = 0; j < n; j += 4)
            if (envelopeTable[j] == i)
            {
                gameTicks = i;
                lastFrameTick = j;
                break;
            }

        // The target must be cleared first, or computePath returns early with the old target.
        resetPathTarget();
        computePath();
    }

    private static void resetPathTarget()
    {
        bestTime = 0x80000000;
        bestScore = 0x80000000;
        mapTiles = null;
    }

    /**
     * Searches the node graph for the first node on the way from the start node to the node of the
     * chosen envelope record. The target becomes that node's marker centre, or the record's own
     * point when both are the same node.
     */
    private static void computePath()
    {
        // nothing to do if the target is already known or no level key is set
        if((bestTime != 0x80000000 && bestScore != 0x80000000) || lastLevelKey == 0x80000000)
            return;
	    bestTime = 0x80000000;
        bestScore = 0x80000000;
        // lastFrameTick < 0 means selectPathEntry matched no envelope record.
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
            // Parent of each node id, 0..127; MIN_VALUE marks a node not yet reached.
            int aint1[] = new int[128];
            for(int i = 0; i < 128; i++)
                aint1[i] = 0x80000000; //invalid value

            aint[ptrMax++] = value;
            boolean nodeFound = false;
            while(!nodeFound && ptrMin < ptrMax)
            {
                int node = aint[ptrMin++];
                int gval = pathEdgeCount;
                int i1 = -1;
                // pathEdges holds 5 byte records: the node id, then four neighbour ids, where -1
                // means none.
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
            // Walk the parent links from the target back until the parent is the start node. The
            // node reached there is the first step.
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
                    // Only marker sprites of type 7 with bounds[4] == 2011 stand for nodes;
                    // params[0] holds the node id.
                    if(node.type != 7 || node.bounds[4] != 2011 ||
                      node.params[0] != firstStep)
                        continue;
                    // Centre of the marker: the position plus half of bounds[1] and bounds[2].
                    bestTime = node.x + (node.bounds[1] >> 1);
                    bestScore = node.y + (node.bounds[2] >> 1);
                    break;
                }
            }

        } else
        {
            bestTime = envelopeTable[lastFrameTick + 2];
            bestScore = envelopeTable[lastFrameTick + 3];
        }
        mapTiles = null;
        mapTiles = findPath(playerSprite.x, playerSprite.y, bestTime, bestScore);
    }

    /**
     * Pairs are (y, x). Returns the index of the last pair reachable in a straight line from (i,
     * j), or -1.
     */
    public static int findClearSegment(short aword0[], int i, int j)
    {
        for(int k = aword0.length - 2; k >= 0; k -= 2)
            if(!isBlockedWide(i, j, aword0[k + 1], aword0[k]))
                return k;

        return -1;
    }

    /**
     * The result is all of aword1 followed by aword0 from index i on.
     */
    public static short[] joinPaths(short aword0[], short aword1[], int i)
    {
        short aword2[] = new short[aword1.length + aword0.length - i];
        System.arraycopy(aword1, 0, aword2, 0, aword1.length);
        for(int j = aword1.length; j < aword2.length; j++)
            aword2[j] = aword0[i + (j - aword1.length)];

        return aword2;
    }

    /**
     * Returns (y, x) pairs in pixels with the target as the last pair. It falls back to the single
     * target pair when the straight line is clear, no route is found, or the search throws.
     */
    public static short[] findPath(int startX, int startY, int targetX, int targetY)
    {
        int tileW = mapPixelWidth / 12;
		int tileH = mapPixelHeight / 12;
		// One visited bit per 12 pixel tile, plus a spare byte. A 240x180 map has 20*15 = 300
		// tiles, so 38 bytes.
		pathData = new byte[(tileW * tileH >> 3) + 1];
		short path[] = null;
		int k = 0;
		if (!isBlockedWide(startX, startY, targetX, targetY))
			k = 1;
		if (pathNodes == null)
			pathNodes = new short[bufferSize * 3];
		// Note the swap: sX is the tile row (from y) and sY the tile column (from x). The target
		// uses the same swap.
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
										// Skip a tile already queued at the same or a lower depth,
										// so each tile keeps its shortest depth.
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
							// The tile is marked visited even when blocked, so no tile is tested
							// twice.
							pathData[fillByteIndex] = (byte)(byte1 | 1 << fillByte);
						}

					}

					// An empty queue means the target is unreachable; flag1 stays false and the
					// direct fallback is used.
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
					// k1 is the depth of the tile next to the target, so the route needs k1
					// waypoints of two shorts each.
					short aword0[] = new short[k1 << 1];
					// Scanning backwards, each kept entry is adjacent to the current tile with
					// depth no greater than k1. This rebuilds the route from the end toward the
					// start.
					for (int k7 = pathIndex - 3; k7 >= 0; k7 -= 3)
					{
						if (k1 < pathNodes[k7 + 2] ||
								sX - pathNodes[k7] > 1 || sX - pathNodes[k7] < -1 ||
								sY - pathNodes[k7 + 1] > 1 || sY - pathNodes[k7 + 1] < -1)
							continue;

						sX = pathNodes[k7];
						sY = pathNodes[k7 + 1];
						// Stored as y then x, since sX is the row.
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
							// The waypoint before the blocked one becomes the new anchor. Kept
							// pairs are packed at the front, at index i8, which never passes i.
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
					// Reserves the last pair for the target itself.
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
		// A repeat call with the current value does nothing.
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
			// Phase 2 leaves columnCount as setPhase set it; phases 0 and 1 reset it to the phase
			// number.
			playerSprite.reset(true, false);
			return;
		}
	}

	public static void resetPhase()
	{
		setPhase(0);
		comboCount = 0;
    }

    private static void clearTree()
	{
		menuTree = null;
		currentState = -1;
	}

	/**
	 * Node layout: [0] ref, [1] current value, [3] offset to the option list, [4] offset to the
	 * first child, [8] offset to the next sibling. An offset of 0 means none.
	 */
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
				// Each option is [value, offset to next or 0 for last], then triples whose code 3
				// calls setValue. Only options equal to the new value run.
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
			if(leaf != 0)
			{
				updateTreeNode(start + leaf, ref, out, branch != 0 ? start + branch : end);
				return false;
			}
			if(branch == 0)
				return false;
			start += branch;
		} while(true);
	}

	/**
	 * eventTable holds records of four ints: type, key, target, progress. Only type 4 records
	 * count, and MIN_VALUE means no value.
	 */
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
        // The arguments live in statics only for this call and are reset to 0 and -1 at the end.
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
                                // The hint shows only while progress has not passed the target.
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
                                    // Setting, not adding, so a repeated event does not count the
                                    // same item twice.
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
                            // The hint shows for the first matched record only.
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
}

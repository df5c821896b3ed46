package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Counter {
    int type;
    int dataB;
    int flags;
    /**
     * Types 201 and 202 use Integer.MIN_VALUE here to mean no position yet.
     */
    int posX;
    int posY;
    int delay;
    int state;
    private int animTimer;
    byte[] byteStats;
    short[] shortStats;
    int[] intData;
    // Cached bounds of the last frame looked up in getOffsetBox
    private int[] history;
    private short cachedFrame = -1;
    private short cachedSpriteId = -1;
    private int counter = 0;
    Counter target;
    private boolean active;
    private short angle;
    short speed;
    int animIndex;
    int spriteId;
    int animFrame;
    // Ticks left before the current animation frame advances
    private int count;
    // GameLogic's statics are reached under these names as well as under GameLogic.
    private static final GameLogic Game = null, World = null, Engine2d = null, game = null;
    private static int[] spriteIds = { 20, 1, 19, 23 };
    private static int[] cycleOffsets = { -1, 0, -1, -1 };
    private static int[] modeOffsets = new int[]{-1, -1, -1};
    // bit flags
    private static int[] dirMasks = new int[]{0x201, 0x2008, 0x8002, 0x804};
    public static final int[] SPRITE_STEPS = new int[]{0, 1, 0, -1, 0};
    public static final int[] ANIM_STEPS = new int[]{-1, 0, 1, 0, 0};
    private static int[][] animTable = new int[][]{
            {6, 100, 30, 6, 8, 20, 0},
            {6, 100, 27, 5, 15, 25, 0},
            {9, 30, 22, 5, 7, 10, 19}
    };
    private static byte[][][] animFrames = new byte[][][]{
            {{1}, {1, 1}, {0}, {2}, {1, 1}, {1, 1, 1}, {1, 2}, {2}, {2}, {0}},
            {{0, 0}, {1, 1, 1}, {0}, {2}, {0, 0, 0}, {1, 1}, {1}, {2}, {2}, {0}},
            {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {0, 1}, {1, 1}, {3}, {3}, {0}}
    };
    private static byte[] animData = new byte[]{-10, 31, 0, -31};
    private static byte[] extraBytes = new byte[]{-62, -37, -13, -37};
    private static int[] indexTable = new int[]{1, 2, 7, 4, 5};
    private static byte[] durationTable = new byte[]{10, 15, 25, 30, 40, 30};
    private static byte[] lengthTable = new byte[]{6, 11, 11, 6, 6};
    private static byte[] flagBytes = new byte[]{25, 32, 42, 25, 25};
    private static byte[] detectRadius = new byte[]{39, 56, 56, 39, 39};
    private static byte[][] shotOffsetX = new byte[][]{{-3, 24, -2, -24}, {3, 21, -1, -21}};
    private static byte[][] offsetY = new byte[][]{{-30, -16, -5, -15}, {-36, -17, 3, -26}};
    private static byte[][] animTable2 = new byte[][]{{8, 0, 8, 8, 8, 1, 8, 8, 8, 2, 8, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, 3, 8, 8}};
    private static byte[] heightTable = new byte[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8};

    /**
     * Each type code gets its own sizes for byteStats, shortStats and intData, so an index valid
     * for one type can throw for another. Integer.MIN_VALUE returns before anything is set: the
     * arrays stay null and type, state, spriteId and delay stay 0.
     */
    Counter(int typeCode) {
        this.intData = null;
        this.shortStats = null;
        this.byteStats = null;
        if (typeCode == Integer.MIN_VALUE) {
            return;
        }
        this.type = typeCode;
        // Every other code starts with state and spriteId at Integer.MIN_VALUE and delay at 1;
        // the cases below override these only where they differ.
        this.state = Integer.MIN_VALUE;
        this.spriteId = Integer.MIN_VALUE;
        this.delay = 1;
        switch (typeCode) {
            // Codes without a case keep all three arrays null.
            default:
                return;
            case 0:
                this.byteStats = new byte[6];
                this.intData = new int[14];
                this.spriteId = 1;
                this.byteStats[2] = 125;
                this.intData[8] = 42;
                // This copies the value GameLogic.currentLevel2 has at construction; later changes
                // to it do not reach this entry.
                this.intData[10] = GameLogic.currentLevel2;
                // 65536 is bit 16. The other cases set bit 17 (131072), bit 13 (8192), bit 14
                // (16384) or bit 19 (524288), and OR keeps any bits already set.
                this.flags |= 65536;
                this.intData[9] = -1;
                return;
            case 2:
                this.byteStats = new byte[6];
                this.shortStats = new short[3];
                this.intData = new int[1];
                return;
            case 7:
                this.shortStats = new short[7];
                this.delay = 0;
                this.animTimer = 0;
                return;
            case 9:
                this.byteStats = new byte[11];
                this.shortStats = new short[21];
                this.shortStats[4] = 0;
                this.shortStats[18] = -1;
                this.shortStats[12] = -1;
                this.shortStats[13] = -1;
                this.shortStats[7] = -1;
                this.shortStats[8] = -1;
                this.shortStats[14] = -1;
                this.shortStats[17] = -1;
                this.flags |= 131072;
                return;
            case 10:
                this.byteStats = new byte[1];
                this.shortStats = new short[3];
                // This is an empty array rather than null, so a null check passes but any index
                // throws. shortStats for type 33 is the same.
                this.intData = new int[0];
                this.animTimer = 0;
                this.shortStats[1] = -1;
                this.shortStats[2] = -1;
                this.delay = 0;
                return;
            case 11:
                this.intData = new int[12];
                return;
            case 12:
                this.flags |= 8192;
                this.byteStats = new byte[24];
                this.shortStats = new short[9];
                this.intData = new int[1];
                this.byteStats[12] = 0;
                this.byteStats[0] = -1;
                this.byteStats[1] = -1;
                this.byteStats[5] = -1;
                this.byteStats[6] = -1;
                this.shortStats[6] = -1;
                return;
            case 13:
                this.shortStats = new short[7];
                this.delay = 2;
                return;
            case 19:
                this.byteStats = new byte[4];
                this.shortStats = new short[1];
                this.intData = new int[1];
                return;
            case 31:
                this.flags |= 16384;
                this.byteStats = new byte[5];
                this.shortStats = new short[2];
                this.animTimer = 0;
                // These replace the Integer.MIN_VALUE defaults set before the switch.
                this.state = 2;
                this.spriteId = 27;
                this.shortStats[0] = -1;
                this.shortStats[1] = -1;
                this.byteStats[4] = 0;
                this.byteStats[0] = 0;
                this.byteStats[1] = 120;
                // Java's % keeps the sign of the left operand, so the remainder is -9..9 for any
                // int. byteStats[2] therefore lands in 21..39 and byteStats[3] in 1..19, and both
                // always fit in a byte.
                this.byteStats[2] = (byte) (30 + (GameLogic.random.nextInt() % 10));
                this.byteStats[3] = (byte) (10 + (GameLogic.random.nextInt() % 10));
                this.delay = 1;
                this.target = null;
                return;
            case 32:
                init();
                return;
            case 33:
                this.byteStats = new byte[4];
                this.shortStats = new short[0];
                this.intData = new int[17];
                this.flags |= 16384;
                return;
            case 40:
                this.flags |= 524288;
                this.byteStats = new byte[8];
                this.byteStats[5] = -1;
                this.byteStats[6] = -1;
                this.byteStats[7] = -1;
                this.shortStats = new short[2];
                this.shortStats[0] = -1;
                this.shortStats[1] = -1;
                return;
            case 53:
                this.byteStats = new byte[1];
                this.delay = 0;
                return;
            case 201:
                this.byteStats = new byte[3];
                this.delay = 0;
                // Types 201, 202 and 204 start with both coordinates at Integer.MIN_VALUE instead
                // of 0.
                this.posX = Integer.MIN_VALUE;
                this.posY = Integer.MIN_VALUE;
                return;
            case 202:
                this.shortStats = new short[2];
                this.spriteId = 7;
                this.delay = 2;
                this.posX = Integer.MIN_VALUE;
                this.posY = Integer.MIN_VALUE;
                return;
            case 204:
                this.spriteId = 12;
                this.delay = 0;
                this.posX = Integer.MIN_VALUE;
                this.posY = Integer.MIN_VALUE;
                return;
        }
    }

/*
 * Game entity; holds the per-frame update for every entity type.
 */
    /**
     * Runs one frame for this entity by type. Flag 8 skips the frame for every type. Most branches
     * test flag 0x40 after updateAnimation, so the logic freezes while the animation runs on; type
     * 12 tests it first and freezes both.
     */
    final void update() {
        if ((this.flags & 8) != 0) {
            return;
        }
        switch (type) {
            case 0:
                {
                    advanceAnimation();
                    if ((flags & 0x40) == 0) {
                        // bitmask of the held direction keys
                        int heldDirs = 0;
                        int heading = 4;
                        // With flag 0x100 set, no input is read at all, so heldDirs stays 0 and
                        // heading stays 4.
                        if ((flags & 0x100) == 0) {
                            // Each held direction sets its bit in heldDirs, and heading ends as
                            // the highest held index.
                            for (int dir = 0; dir < 4; dir++) {
                                if ((Game.activeFlags & dirMasks[dir]) != 0) {
                                    heldDirs |= 1 << dir;
                                    heading = dir;
                                }
                            }
                            // Key 262144 forces a target search, except in states 9 and 10.
                            if (Game.isHeld(262144) && (state != 10 && state != 9)) {
                                findTarget(true, false);
                            }
                            if (Game.isHeld(128) && Game.enemySprite != null && Game.enemySprite.type == 12) {
                                // Tries the three slots after lastItem, wrapping at 3, and stops
                                // at the first whose bit is set in currentLevel2; lastItem itself
                                // is tried last. With lastItem 1 and bits 0b101, slot 2 is taken.
                                // With lastItem -1 the order is 0, 1, 2. If no bit is set,
                                // lastItem keeps its value.
                                for (int step = 1; step <= 3; step++) {
                                    int item = (Game.lastItem + step) % 3;
                                    if ((Game.currentLevel2 & 1 << item) != 0) {
                                        Game.lastItem = item;
                                        break;
                                    }
                                }
                                if (Game.lastItem != -1) {
                                    Game.showEffect(Game.enemySprite.nameText(), 1 << Game.lastItem);
                                }
                            }
                        }
                        int startX = posX;
                        int startY = posY;
                        int inSight = 0;
                        // inSight is cleared at the top of every pass, and the loop breaks only
                        // while it is 1. So after the loop it is nonzero exactly when some entity
                        // in slots bulletCount to spriteCount - 1 passed every check and traceLine
                        // returned false for it.
                        for (int index = Game.bulletCount; index < Game.spriteCount; index++) {
                            inSight = 0;
                            Counter other;
                            if ((other = Game.sprites2[index]) != null && (other.flags & 0x8e000) != 0 && other.isOnScreen()
                                    && other.canInteract()) {
                                // Two sign bits. Bit 0 is set when the other entity has the larger
                                // X, and bit 1 when it has the smaller Y. With this entity at (10,
                                // 8) and the other at (20, 5): (10 - 20) >> 31 & 1 = 1 and (5 - 8)
                                // >> 30 & 2 = 2, so side is 3. A difference that overflows int
                                // flips its bit.
                                int side = startX - other.posX >> 31 & 1 | other.posY - startY >> 30 & 2;
                                byte facing = byteStats[0];
                                // 1 when the other entity lies on the side this one faces
                                inSight = 2 - ((facing ^ facing >> 1) & 1) != side && (facing - 2 >> 31 & 3) != side ? 0 : 1;
                                if (inSight != 0) {
                                    if (!Game.traceLine(posX, posY, other.posX, other.posY, 1)) {
                                        break;
                                    }
                                    inSight = 0;
                                }
                            }
                        }
                        // Entering phase 1 needs inputState 0 and an entity in sight. Leaving it
                        // needs inputState 1 and none in sight. Other inputState values are left
                        // alone, and intData[13] is cleared before the phase changes.
                        if (inSight != 0) {
                            if (Game.inputState == 0) {
                                intData[13] = 0;
                                Game.setPhase(1);
                                findTarget(true, false);
                            }
                        } else if (Game.inputState == 1) {
                            Game.resetPhase();
                            findTarget(true, false);
                        }
                        switch (state) {
                            case 0:
                                {
                                    // Any held direction leaves idle: state 2 with inputState
                                    // nonzero, else state 1.
                                    if (heldDirs != 0) {
                                        if (Game.inputState != 0) {
                                            setState(2);
                                        } else {
                                            setState(1);
                                        }
                                        moveBy(heldDirs, heading);
                                        break;
                                    }
                                    byte facing = byteStats[0];
                                    if (Game.inputState != 0) {
                                        if (Game.enemySprite != null) {
                                            faceTowards(Game.enemySprite.posX, Game.enemySprite.posY);
                                        }
                                        // The standing animation is facing + 36 with inputState
                                        // nonzero and facing + 4 otherwise. Each is set only when
                                        // not already current.
                                        if (animIndex != facing + 36) {
                                            setAnimation(facing + 36);
                                        }
                                    } else if (animIndex != facing + 4) {
                                        setAnimation(facing + 4);
                                    }
                                    // bestTime and bestScore are used here as the goal's X and Y.
                                    // A negative value in either stops the trail, as does
                                    // gameTicks equal to Integer.MIN_VALUE or inputState 1.
                                    if (Game.inputState != 1 && Game.gameTicks != Integer.MIN_VALUE && Game.bestTime >= 0
                                            && Game.bestScore >= 0) {
                                        // every third tick a trail mark is placed towards the goal
                                        int tick = intData[12];
                                        // One cycle runs like this: ticks 3, 6, 9 and 12 (steps 1
                                        // to 4) place a mark, ticks 15 to 27 place none, and tick
                                        // 30 (step 10) resets the count to 0. The > 0 test keeps a
                                        // negative stored count from placing marks. This method
                                        // writes intData[12] only here, so the count holds still
                                        // in other states or while inputState is 1.
                                        if (++tick > 0 && tick % 3 == 0) {
                                            int step;
                                            if ((step = tick / 3) < 5) {
                                                // phase alternates 1, 0, 1, 0 over steps 1 to 4 and
                                                // picks the odd or even animation for the mark's
                                                // direction.
                                                int phase = step % 2;
                                                int dx = Game.bestTime - posX;
                                                int dy = Game.bestScore - posY;
                                                // mapTiles holds a path as pairs with Y before X, so
                                                // a segment's point is (mapTiles[segment + 1],
                                                // mapTiles[segment]). With no clear segment, the
                                                // path is joined on from the segment kept in
                                                // mapRevision, or rebuilt straight to the goal when
                                                // that is -1. In both of those cases dx and dy keep
                                                // pointing at the goal for this tick. mapRevision
                                                // then records this tick's segment, -1 included.
                                                if (Game.mapTiles != null) {
                                                    int segment;
                                                    if ((segment = Game.findClearSegment(Game.mapTiles, posX, posY)) != -1) {
                                                        dx = Game.mapTiles[segment + 1] - posX;
                                                        dy = Game.mapTiles[segment] - posY;
                                                    } else if (Game.mapRevision != -1) {
                                                        short[] path;
                                                        if ((path = Game.findPath(posX, posY, Game.mapTiles[Game.mapRevision + 1],
                                                                Game.mapTiles[Game.mapRevision])) != null) {
                                                            Game.mapTiles = Game.joinPaths(Game.mapTiles, path, Game.mapRevision);
                                                        }
                                                    } else {
                                                        Game.mapTiles = Game.findPath(posX, posY, Game.bestTime, Game.bestScore);
                                                    }
                                                    Game.mapRevision = segment;
                                                }
                                                // length is about 64 times the distance: sqrt(d² ·
                                                // 64) · 8. With dx 30 and dy 40: sqrtInt(2500 << 6)
                                                // = 400 and 400 << 3 = 3200, so unitX = 122880 /
                                                // 3200 = 38 and unitY = 51, a unit vector in 1/64
                                                // steps. (dx² + dy²) << 6 must fit in an int, which
                                                // holds up to a distance of about 5792.
                                                int length = Game.sqrtInt(dx * dx + dy * dy << 6) << 3;
                                                // Standing on the goal or the path point leaves no
                                                // direction, and no mark.
                                                if (length > 0) {
                                                    int unitX = (dx << 6 << 6) / length;
                                                    int unitY = (dy << 6 << 6) / length;
                                                    // Each mark sits 15 · step units along the unit
                                                    // vector. For step 2 with unitX 38 that is 38 · 30
                                                    // >> 6 = 17 units, where the exact value would be
                                                    // 18, because >> 6 rounds down.
                                                    int markX = posX + (unitX * 15 * step >> 6);
                                                    int markY = posY + (unitY * 15 * step >> 6);
                                                    if (!Game.isBlocked(markX, markY)) {
                                                        Counter mark;
                                                        (mark = Game.newSprite(5)).spriteId = 5;
                                                        mark.setAnimation((Game.directionSector(dx, dy) << 1) + phase);
                                                        // Flag 0x800 is what lets the type 5 branch of this
                                                        // method remove the mark once its animation is idle.
                                                        mark.flags |= 0x1800;
                                                        mark.posX = markX;
                                                        mark.posY = markY;
                                                        Game.addSprite(mark);
                                                    }
                                                }
                                            } else if (step >= 10) {
                                                tick = 0;
                                            }
                                        }
                                        intData[12] = tick;
                                    }
                                    break;
                                }
                            case 1:
                            case 2:
                                moveBy(heldDirs, heading);
                                break;
                            case 3:
                                // Once the animation ends, state 4 follows if inputState is
                                // nonzero and the enemy has one of the 0x8a000 flags; otherwise
                                // state 6 follows.
                                if (isAnimationIdle()) {
                                    if (Game.inputState != 0 && Game.enemySprite != null
                                            && (Game.enemySprite.flags & 0x8a000) != 0) {
                                        setState(4);
                                        break;
                                    }
                                    setState(6);
                                }
                                break;
                            case 4:
                                // State 4 holds while any 0x1010 key is held. byteStats[4] counts
                                // down to -1 and is then pinned at 0, and state 6 follows only
                                // once those keys are released.
                                byteStats[4]--;
                                if (byteStats[4] < 0) {
                                    if ((Game.activeFlags & 0x1010) == 0) {
                                        setState(6);
                                    }
                                    byteStats[4] = 0;
                                }
                                break;
                            case 5:
                                if (isAnimationIdle()) {
                                    setState(6);
                                }
                                break;
                            case 6:
                                // With intData[2] at 8, the entity stays in state 6 and calls
                                // runStateStep every frame. Otherwise one action sprite is added
                                // and state 7 follows.
                                if (intData[2] == 8) {
                                    Game.runStateStep();
                                    break;
                                }
                                Game.addActionSprite();
                                setState(7);
                                break;
                            case 7:
                                if (isAnimationIdle()) {
                                    setState(0);
                                }
                                break;
                            case 8:
                                if (isAnimationIdle()) {
                                    setState(0);
                                }
                                break;
                            case 9:
                                if (isAnimationIdle()) {
                                    setState(10);
                                }
                                break;
                            case 11:
                                if (isAnimationIdle()) {
                                    setState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        // intData[8] counts frames up to a cap of 42. Dropping the attached sprite
                        // puts it back to 40.
                        intData[8]++;
                        if (intData[8] > 42) {
                            intData[8] = 42;
                        }
                        // intData[9] holds the id of a sprite kept at posY + 1, or -1 for none. It
                        // follows only while isReady is true and no 0x1010 key is held; otherwise
                        // it is removed and the id cleared. A missing sprite is skipped.
                        if (intData[9] != -1) {
                            if (isReady() && (Game.activeFlags & 0x1010) == 0) {
                                Counter attached;
                                if ((attached = Game.findSprite(intData[9])) != null) {
                                    attached.posX = posX;
                                    attached.posY = posY + 1;
                                }
                            } else {
                                intData[8] = 40;
                                Counter attached;
                                if ((attached = Game.findSprite(intData[9])) != null) {
                                    Game.removeSprite(attached);
                                }
                                intData[9] = -1;
                            }
                        }
                        if (intData[11] > 0) {
                            intData[11]--;
                        }
                        if (Game.inputState != 0) {
                            // The cooldown byteStats[3] counts down only while inputState is
                            // nonzero, and then stays at 0.
                            byteStats[3]--;
                            if (byteStats[3] < 0) {
                                byteStats[3] = 0;
                            }
                            if (state != 8 && state != 9 && state != 10) {
                                if (Game.enemySprite != null && (Game.enemySprite.flags & 0xa000) != 0 && (flags & 0x100) == 0) {
                                    // intData[13] is the charge count. It starts at 1 when state 3
                                    // is entered below and grows by 1 per frame while any 0x1010
                                    // key is held. Releasing before 7, or reaching 7 while held,
                                    // fires once and clears the count: 1 and 2 give action 4, 3 to
                                    // 6 give action 5, and 7 gives the action of Game.lastItem.
                                    // Nothing fires unless the enemy has flag 0x2000.
                                    if (intData[13] > 0) {
                                        boolean released = false;
                                        if ((Game.activeFlags & 0x1010) == 0) {
                                            if (intData[13] < 7) {
                                                released = true;
                                            }
                                        } else {
                                            intData[13]++;
                                        }
                                        if (intData[13] == 7 || released) {
                                            if (Game.enemySprite != null && (Game.enemySprite.flags & 0x2000) != 0) {
                                                if (intData[13] < 3) {
                                                    handleAction(4);
                                                } else if (intData[13] < 7) {
                                                    handleAction(5);
                                                } else {
                                                    handleAction(Game.lastItem);
                                                }
                                            }
                                            intData[13] = 0;
                                        }
                                    } else if ((Game.activeFlags & 0x1010) != 0 && byteStats[3] <= 0 && Game.enemySprite != null
                                            && Game.enemySprite.type == 12 && state != 3 && state != 4 && state != 5
                                            && state != 7) {
                                        // A charge starts only against a type 12 enemy, with the
                                        // byteStats[3] cooldown run out, and outside states 3, 4,
                                        // 5 and 7. The anchor gets 7 in shortStats[1], the same
                                        // number as the charge limit above.
                                        setState(3);
                                        intData[13]++;
                                        Counter anchor;
                                        (anchor = Game.anchor).shortStats[1] = 7;
                                        anchor.enterState(4);
                                    }
                                }
                                // With inputState nonzero, a new target is sought only when there
                                // is no enemy or it is off screen. Otherwise states 0 and 1 search
                                // every tenth frame and other states never do.
                                if (Game.enemySprite != null && Game.enemySprite.isOnScreen()) {
                                    return;
                                }
                                findTarget(false, false);
                                return;
                            }
                            return;
                        }
                        if (state == 0) {
                            if (Game.frameCounter % 10L == 0L) {
                                findTarget(false, false);
                                return;
                            }
                            return;
                        }
                        if (state == 1 && Game.frameCounter % 10L == 0L) {
                            findTarget(false, false);
                        }
                        return;
                    }
                    return;
                }
            case 2:
                {
                    advanceAnimation();
                    // Runs only while byteStats[0] is 0. In state 2, animTimer counts down to
                    // state 6 only from above 0; at 0 it never fires.
                    if ((flags & 0x40) == 0 && byteStats[0] == 0) {
                        switch (state) {
                            case 1:
                                if (isAnimationIdle()) {
                                    setStateFromTable(2);
                                    return;
                                }
                                break;
                            case 2:
                                if (animTimer > 0) {
                                    animTimer--;
                                    if (animTimer == 0) {
                                        setStateFromTable(6);
                                        return;
                                    }
                                }
                                break;
                            case 6:
                                if (isAnimationIdle()) {
                                    setStateFromTable(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 5:
                advanceAnimation();
                // Only marks with flag 0x800 are removed when the animation ends; others stay.
                if ((this.flags & 0x800) != 0 && isAnimationIdle()) {
                    Game.removeSprite(this);
                    return;
                }
                break;
            case 7:
                {
                    // Does nothing during inputState 1 or 2, and a kind 0 area (shortStats[3] 0)
                    // does nothing once in state 3. Game.playerSprite must be set.
                    if ((this.flags & 8) == 0 && Game.inputState != 1 && Game.inputState != 2
                            && (shortStats[3] != 0 || state != 3)) {
                        Counter player = Game.playerSprite;
                        // The player test is inclusive on all four edges: posX to posX +
                        // shortStats[1] by posY to posY + shortStats[2].
                        boolean outside = !(player.posX >= posX && player.posX <= posX + shortStats[1] && player.posY >= posY
                                && player.posY <= posY + shortStats[2]);
                        // Leaving while in state 2 sets mode 4 for kind 0 and mode 3 otherwise.
                        // Entering from any other state sets mode 2 for kinds 1 and 2, and for
                        // kind 0 unless it is in state 4. A kind 2 area calls dropItems(true)
                        // every frame the player stays inside.
                        if (outside) {
                            if (state == 2) {
                                if (shortStats[3] == 0) {
                                    setMode2(4);
                                } else {
                                    setMode2(3);
                                }
                                dropItems(false);
                                return;
                            }
                        } else if (state != 2) {
                            if (shortStats[3] == 2 || shortStats[3] == 1 || shortStats[3] == 0 && state != 4) {
                                setMode2(2);
                                dropItems(true);
                                return;
                            }
                        } else if (shortStats[3] == 2) {
                            dropItems(true);
                        }
                    }
                    return;
                }
            case 9:
                {
                    advanceAnimation();
                    // States 0 and 1 run only while checkReachable is true; other states run every
                    // frame.
                    if ((flags & 0x40) == 0 && (state != 1 && state != 0 || checkReachable())) {
                        animTimer++;
                        if (byteStats[8] > 0) {
                            byteStats[8]--;
                        }
                        if (byteStats[9] > 0) {
                            byteStats[9]--;
                        }
                        // shortStats[17] is the id of a sprite kept on this one while byteStats[9]
                        // is above 20. Once it drops to 20 or below, the sprite is removed and the
                        // id set to -1.
                        if (shortStats[17] != -1) {
                            if (byteStats[9] > 20) {
                                Counter attached;
                                if ((attached = Game.findSprite(shortStats[17])) != null) {
                                    attached.posX = posX;
                                    attached.posY = posY;
                                }
                            } else {
                                Counter attached;
                                if ((attached = Game.findSprite(shortStats[17])) != null) {
                                    Game.removeSprite(attached);
                                }
                                shortStats[17] = -1;
                            }
                        }
                        // Keeps animTimer non-negative after it wraps. Integer.MAX_VALUE + 1
                        // becomes Integer.MIN_VALUE and the mask turns that into 0, so tests such
                        // as >= 35 start over instead of staying false.
                        animTimer &= 0x7fffffff;
                        switch (state) {
                            case 0:
                                idleAction();
                                return;
                            case 1:
                                storeState();
                                decideAction();
                                return;
                            case 2:
                                {
                                    // In chain mode 1 the walk breaks off into state 1 when
                                    // canReach allows it and the player is inside radius
                                    // lengthTable[byteStats[2]]. Squares are compared, so no root
                                    // is needed, and a byte radius squared is at most 16384.
                                    if (byteStats[0] == 1) {
                                        int dx = Game.playerSprite.posX - posX;
                                        int dy = Game.playerSprite.posY - posY;
                                        if (canReach(Game.playerSprite)
                                                && dx * dx + dy * dy < lengthTable[byteStats[2]] * lengthTable[byteStats[2]]) {
                                            setState2(1);
                                            return;
                                        }
                                    }
                                    if (decideAction() != -1) {
                                        storeState();
                                        // A negative coordinate means no point is set yet, and
                                        // followChain(false) runs before the point is used.
                                        if (shortStats[0] < 0 || shortStats[1] < 0) {
                                            followChain(false);
                                        }
                                        int dx = shortStats[0] - posX;
                                        int dy = shortStats[1] - posY;
                                        int dist = Game.approxHypot(dx, dy);
                                        setFacing(directionOf(dx, dy));
                                        boolean moving;
                                        // Within 4 units the entity snaps onto the point. Beyond
                                        // that it moves about 4 units per frame in 1/64 fixed
                                        // point. With dx 30, dy 40 and dist 50: stepX = 7680 / 50
                                        // = 153 and stepY = 204, about 2.4 and 3.2 units. From
                                        // posX 100, (6400 + 153) >> 6 = 102, so the fraction is
                                        // dropped each frame.
                                        if (dist <= 4) {
                                            posX = shortStats[0];
                                            posY = shortStats[1];
                                            moving = false;
                                        } else {
                                            int stepX = (dx << 2 << 6) / dist;
                                            int stepY = (dy << 2 << 6) / dist;
                                            int nextX = (posX << 6) + stepX >> 6;
                                            int nextY = (posY << 6) + stepY >> 6;
                                            // In mode 1, a ray hit on the way drops the chain and
                                            // returns to state 1. moving is set so that the
                                            // arrival code below is skipped.
                                            if (byteStats[0] == 1 && Game.rayHit(posX, posY, nextX, nextY, 6)) {
                                                clearChain();
                                                setState2(1);
                                                moving = true;
                                            } else {
                                                posX = nextX;
                                                posY = nextY;
                                                moving = true;
                                            }
                                        }
                                        if (!moving) {
                                            // 4 + facing is the standing set and 0 + facing the
                                            // walking set. byteStats[2] 3 has the single walking
                                            // animation 0 and keeps its current animation when
                                            // standing.
                                            if (animIndex != 4 + getFacing() && byteStats[2] != 3) {
                                                setAnimation(4 + getFacing());
                                            }
                                            if (byteStats[0] == 1) {
                                                // Mode 1 follows waypoint sprites from
                                                // shortStats[12]. Each reached waypoint hands on the
                                                // next id from its own shortStats[2] and is removed,
                                                // so the id must name a live sprite. Past the last
                                                // waypoint (id 0 or below), the mode falls back to 0
                                                // and state 1.
                                                if (shortStats[12] != -1) {
                                                    Counter waypoint = Game.findSprite(shortStats[12]);
                                                    shortStats[12] = waypoint.shortStats[2];
                                                    Game.removeSprite(waypoint);
                                                    if (shortStats[12] > 0) {
                                                        Counter next;
                                                        if ((next = Game.findSprite(shortStats[12])) != null) {
                                                            shortStats[0] = (short) next.posX;
                                                            shortStats[1] = (short) next.posY;
                                                            shortStats[3] = 0;
                                                        }
                                                        // Returning here keeps state 2, so walking goes
                                                        // straight on to the next waypoint. A missing one
                                                        // leaves the point unchanged.
                                                        return;
                                                    }
                                                    byteStats[0] = 0;
                                                    setState2(1);
                                                    return;
                                                }
                                                setState2(1);
                                                approach(Game.playerSprite);
                                                return;
                                            }
                                            if (byteStats[0] == 2) {
                                                // Mode 2 walks the chain in shortStats[2] the same
                                                // way, but it leaves the waypoints in place and
                                                // returns to state 1 after each one.
                                                Counter waypoint = Game.findSprite(shortStats[2]);
                                                shortStats[2] = waypoint.shortStats[2];
                                                if (shortStats[2] > 0) {
                                                    Counter next;
                                                    if ((next = Game.findSprite(shortStats[2])) != null) {
                                                        shortStats[0] = (short) next.posX;
                                                        shortStats[1] = (short) next.posY;
                                                        shortStats[3] = 0;
                                                    }
                                                } else {
                                                    byteStats[0] = 0;
                                                }
                                                setState2(1);
                                                approach(Game.playerSprite);
                                                return;
                                            }
                                            followChain(true);
                                            if (shortStats[2] <= 0) {
                                                shortStats[0] = (short) posX;
                                                shortStats[1] = (short) posY;
                                                setState2(1);
                                                byteStats[0] = 0;
                                                return;
                                            }
                                            return;
                                        }
                                        if (state == 2 && animIndex != 0 + getFacing()) {
                                            if (byteStats[2] == 3) {
                                                setAnimation(0);
                                            } else {
                                                setAnimation(0 + getFacing());
                                            }
                                        }
                                        shortStats[3] = 0;
                                        return;
                                    }
                                    setState2(1);
                                    return;
                                }
                            case 3:
                                approach(Game.playerSprite);
                                return;
                            case 4:
                                if (isAnimationIdle()) {
                                    setState2(5);
                                }
                                return;
                            case 5:
                                // State 5 only counts Game.waitTicks; this method never leaves it.
                                Game.debugLevel++;
                                return;
                            case 6:
                                // Fires once animTimer reaches the delay for pattern slot
                                // byteStats[1] and byteStats[9] is 20 or below.
                                if (animTimer >= durationTable[byteStats[1]] && byteStats[9] <= 20) {
                                    if (target != null) {
                                        turnToward(target);
                                    }
                                    setState2(7);
                                }
                                return;
                            case 7:
                                {
                                    if (isAnimationIdle()) {
                                        Counter shot = Game.newSprite(11);
                                        int facing = getFacing();
                                        // The shot starts at an offset chosen by byteStats[2] and
                                        // facing, with 24 added to Y. It is launched at height 24
                                        // at both ends.
                                        int originX = posX + shotOffsetX[byteStats[2]][facing];
                                        int originY = posY + offsetY[byteStats[2]][facing] + 24;
                                        if (target != null) {
                                            turnToward(target);
                                            Counter aim = target;
                                            // byteStats[1] walks the fire pattern 0, 1, 2, then 3
                                            // + byteStats[4], then back to 0. At 2 it drops
                                            // straight back to 0 when the target is a type 12
                                            // entity with byteStats[7] 2. With byteStats[4] 1 the
                                            // slots are 0, 1, 2, 4, 0; with -1 they are 0, 1, 2,
                                            // 0. Every value reached indexes durationTable and
                                            // indexTable, so those need 4 + byteStats[4] entries.
                                            shot.launch(indexTable[byteStats[1]], originX, originY, 24, aim.posX, aim.posY, 24, dataB);
                                            Game.addSprite(shot);
                                            if (aim.type == 12) {
                                                aim.reactToAttack(shot);
                                            }
                                            // The refire cooldown byteStats[8] is 30 frames
                                            // against a type 12 target with byteStats[7] 2 and 25
                                            // otherwise. It is 10 more when byteStats[2] is 1.
                                            if (aim.type == 12 && aim.byteStats[7] == 2) {
                                                byteStats[8] = 30;
                                            } else {
                                                byteStats[8] = 25;
                                            }
                                            if (byteStats[2] == 1) {
                                                byteStats[8] += 10;
                                            }
                                            byteStats[1]++;
                                            if (byteStats[1] == 2) {
                                                if (aim.type == 12 && aim.byteStats[7] == 2) {
                                                    byteStats[1] = 0;
                                                }
                                            } else if (byteStats[1] == 3) {
                                                if (byteStats[4] != -1) {
                                                    byteStats[1] = (byte) (3 + byteStats[4]);
                                                } else {
                                                    byteStats[1] = 0;
                                                }
                                            } else if (byteStats[1] > 3) {
                                                byteStats[1] = 0;
                                            }
                                        }
                                        setState2(1);
                                    }
                                    return;
                                }
                            case 8:
                                if (isAnimationIdle()) {
                                    setState2(1);
                                }
                                return;
                            case 9:
                                if ((flags & 0x20) == 0) {
                                    // byteStats[10] counts down only while flag 0x20 is clear.
                                    byteStats[10]--;
                                    if (byteStats[10] <= 0) {
                                        setState2(11);
                                    }
                                }
                                return;
                            case 10:
                                if (animTimer >= 35) {
                                    setState2(1);
                                }
                                return;
                            case 11:
                                if (isAnimationIdle()) {
                                    setState2(1);
                                }
                                return;
                            case 12:
                                // Fills shortStats[6] by 2 per frame up to 100 and counts the
                                // frames in shortStats[14]. From 0 this takes 50 frames, after
                                // which shortStats[14] becomes -1 and state 11 follows.
                                if (shortStats[6] < 100) {
                                    shortStats[14]++;
                                    shortStats[6] += 2;
                                    if (shortStats[6] >= 100) {
                                        shortStats[6] = 100;
                                        setState2(11);
                                        shortStats[14] = -1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 11:
                {
                    advanceAnimation();
                    if ((flags & 0x40) == 0) {
                        // integrate position and velocity in 1/64 units
                        int[] data = intData;
                        // intData as used here: [1] is the owner id, [4] is the last argument to
                        // rayHit, [5..7] hold position and [8..10] velocity in 1/64 units, and
                        // [11] is the age in frames. [0] and [2] go to the victim. A height [7]
                        // below 0 ends the flight.
                        data[5] += data[8];
                        data[6] += data[9];
                        data[7] += data[10];
                        int prevX = posX;
                        int prevY = posY;
                        posX = data[5] >> 6;
                        posY = data[6] >> 6;
                        data[11]++;
                        boolean finished = false;
                        Counter owner = Game.findSprite(data[1]);
                        int ownerFlags = 0;
                        if (owner != null) {
                            ownerFlags = owner.flags;
                            // The owner carries flag 0x80 only during the hit tests and then gets
                            // its exact old flags back, so a 0x80 it already had survives.
                            owner.flags |= 0x80;
                        }
                        // An entity hit (2) takes priority over a blocked line (1).
                        int hit = Game.rayHit(prevX, prevY, posX, posY, data[4]) ? 2
                                : Game.traceLine(prevX, prevY, posX, posY, 1) ? 1 : 0;
                        if (owner != null) {
                            owner.flags = ownerFlags;
                        }
                        if (hit != 0 || intData[7] < 0) {
                            if (hit == 2) {
                                Counter victim = Game.sprites2[Game.hitIndex];
                                Counter shooter = Game.findSprite(intData[1]);
                                // A hit between friends is ignored and the shot flies on. The
                                // friendly pairs are: 0x2000 with 0x2000 or 0x8000, 0x8000 with
                                // 0x2000, and 0x10000 or 0x20000 with each other or themselves. A
                                // 0x8000 shooter with a 0x8000 victim is not in the list. A shot
                                // whose shooter is gone from the game has no friends.
                                boolean alliedHit = shooter != null && (((shooter.flags & 0x2000) != 0 && (victim.flags & 0x2000) != 0)
                                        | ((shooter.flags & 0x2000) != 0 && (victim.flags & 0x8000) != 0)
                                        | ((shooter.flags & 0x8000) != 0 && (victim.flags & 0x2000) != 0)
                                        | ((shooter.flags & 0x20000) != 0 && (victim.flags & 0x20000) != 0)
                                        | ((shooter.flags & 0x20000) != 0 && (victim.flags & 0x10000) != 0)
                                        | ((shooter.flags & 0x10000) != 0 && (victim.flags & 0x20000) != 0)
                                        | ((shooter.flags & 0x10000) != 0 && (victim.flags & 0x10000) != 0));
                                if (!alliedHit) {
                                    // Before the victim is told, the shot goes back to where it
                                    // was before this frame's move.
                                    posX = prevX;
                                    posY = prevY;
                                    victim.onEvent(intData[0], intData[2], this);
                                    finished = true;
                                }
                            } else {
                                finished = true;
                            }
                        }
                        if (finished) {
                            Game.removeSprite(this);
                        }
                    }
                    return;
                }
            case 12:
                {
                    if ((this.flags & 0x40) == 0) {
                        if (shortStats[8] > 0) {
                            shortStats[8]--;
                        }
                        if (shortStats[7] > 0) {
                            shortStats[7]--;
                        }
                        // While the stun count shortStats[8] is above 0, the animation is frozen
                        // except in states 1, 8 and 10.
                        if (shortStats[8] <= 0 || shortStats[8] > 0 && (state == 1 || state == 8 || state == 10)) {
                            advanceAnimation();
                        }
                        if (state != 0 && state != 3) {
                            boolean onScreen;
                            if (onScreen = isOnScreen()) {
                                // On screen, a target that is not type 0 is swapped for the player
                                // sprite when getRelation(playerSprite) is 0. The byteStats[17]
                                // and byteStats[19] cooldowns are cleared so it can act at once.
                                if (target != null && target.type != 0 && getRelation(Game.playerSprite) == 0) {
                                    target = Game.playerSprite;
                                    byteStats[17] = 0;
                                    byteStats[19] = 0;
                                }
                                if (target != null && !hasRemaining(target)) {
                                    target = null;
                                    findTarget();
                                }
                            }
                            // byteStats[2] is the alert level, and byteStats[23] is a 30-frame
                            // memory. A type 0 target off screen is dropped once the count runs
                            // out, and the level falls to 0 on the next frame. Without a target
                            // the level falls to 0 after 31 frames. Any other target refreshes the
                            // count.
                            if (byteStats[2] == 0) {
                                if (target != null) {
                                    byteStats[2] = 1;
                                    byteStats[23] = 30;
                                }
                            } else if (byteStats[2] == 1) {
                                byteStats[23]--;
                                if (target != null && target.type == 0 && !onScreen && state != 0 && state != 3) {
                                    if (byteStats[23] < 0) {
                                        target = null;
                                    }
                                } else if (target == null) {
                                    if (byteStats[23] < 0) {
                                        byteStats[2] = 0;
                                    }
                                } else {
                                    byteStats[23] = 30;
                                }
                            }
                            if (byteStats[14] > 0) {
                                byteStats[14]--;
                            }
                            // The cooldowns byteStats[17], [19] and [4] run only while alert.
                            if (byteStats[2] == 1) {
                                if (byteStats[17] > 0) {
                                    byteStats[17]--;
                                }
                                if (byteStats[19] > 0) {
                                    byteStats[19]--;
                                }
                                if (byteStats[4] > 0) {
                                    byteStats[4]--;
                                }
                            }
                            // shortStats[6] is the id of a sprite kept at posY + 1 while needsRest
                            // is true. Otherwise the sprite is removed and the id set to -1.
                            if (isRecovering()) {
                                Counter attached;
                                if ((attached = Game.findSprite(shortStats[6])) != null) {
                                    attached.posX = posX;
                                    attached.posY = posY + 1;
                                }
                            } else {
                                Counter attached;
                                if ((attached = Game.findSprite(shortStats[6])) != null) {
                                    Game.removeSprite(attached);
                                }
                                shortStats[6] = -1;
                            }
                        }
                        // States 0, 1 and 3 run only while checkReachable is true.
                        if (state != 1 && state != 0 && state != 3 || checkReachable()) {
                            switch (state) {
                                case 1:
                                    {
                                        if (target == null && isOnScreen()) {
                                            findTarget();
                                        }
                                        if (target != null && isBlocked(target, posX, posY)) {
                                            boolean hostile = isHostile(target);
                                            if (!isRecovering()) {
                                                if (byteStats[2] == 1 && byteStats[17] <= 0 && isSafeFrom(target) && hostile) {
                                                    think();
                                                    return;
                                                }
                                                if (!hostile) {
                                                    if (byteStats[2] == 1) {
                                                        short[] spot;
                                                        if ((spot = findFreeSpot(getRelation(target) == 0 ? 96 : 40, target, true,
                                                                true)) != null) {
                                                            setTargetPos(spot[0], spot[1]);
                                                            if (getRelation(target) == 0) {
                                                                // byteStats[12] 1 marks a move towards a relation 0
                                                                // target. State 2 then passes pace + 3 to stepToward
                                                                // and uses animation 48 + facing.
                                                                byteStats[12] = 1;
                                                            } else {
                                                                byteStats[12] = 0;
                                                            }
                                                            setMode(2);
                                                            return;
                                                        }
                                                        think();
                                                        return;
                                                    }
                                                } else {
                                                    short[] spot;
                                                    if ((byteStats[22] & 8) != 0 && byteStats[19] <= 0
                                                            && (spot = findFreeSpot(72, target, true, true)) != null) {
                                                        setTargetPos(spot[0], spot[1]);
                                                        if (getRelation(target) == 0) {
                                                            byteStats[12] = 1;
                                                        } else {
                                                            byteStats[12] = 0;
                                                        }
                                                        setMode(2);
                                                        if (byteStats[7] == 2) {
                                                            byteStats[19] = byteStats[10];
                                                            return;
                                                        }
                                                        // byteStats[19] is the wait before the next
                                                        // repositioning. It is the full byteStats[10] when
                                                        // byteStats[7] is 2 and a quarter otherwise; 40
                                                        // gives 10.
                                                        byteStats[19] = (byte) (byteStats[10] >> 2);
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        target = null;
                                        return;
                                    }
                                case 2:
                                    {
                                        if (target != null && isBlocked(target, posX, posY)) {
                                            int relation;
                                            // A relation 0 target clears both cooldowns and is
                                            // engaged without the hostility check.
                                            if ((relation = getRelation(target)) == 0) {
                                                byteStats[19] = 0;
                                                byteStats[17] = 0;
                                            }
                                            if (byteStats[19] <= 0 && (isHostile(target) || relation == 0)) {
                                                if (byteStats[17] <= 0 && byteStats[2] == 1) {
                                                    think();
                                                    return;
                                                }
                                                turnToward(target);
                                                // Three quarters of byteStats[10]: 40 - (40 >> 2) =
                                                // 30.
                                                byteStats[19] = (byte) (byteStats[10] - (byteStats[10] >> 2));
                                                setMode(1);
                                                return;
                                            }
                                            int pace = animTable[byteStats[7]][0];
                                            if (!stepToward(byteStats[12] == 1 ? pace + 3 : pace, true)) {
                                                if (byteStats[17] <= 0 && byteStats[2] == 1) {
                                                    setTargetPos((short) posX, (short) posY);
                                                    think();
                                                    return;
                                                }
                                                turnToward(target);
                                                byteStats[19] = (byte) (byteStats[10] - (byteStats[10] >> 2));
                                                setMode(1);
                                                return;
                                            }
                                            if (byteStats[12] == 1) {
                                                if (animIndex != 48 + getFacing()) {
                                                    setAnimation(48 + getFacing());
                                                    return;
                                                }
                                            } else if (animIndex != 0 + getFacing()) {
                                                setAnimation(0 + getFacing());
                                            }
                                            return;
                                        }
                                        target = null;
                                        setMode(1);
                                        setTargetPos((short) posX, (short) posY);
                                        return;
                                    }
                                case 3:
                                    if (target != null && isSafeFrom(target) && isBlocked(target, posX, posY)) {
                                        setMode(15);
                                    }
                                    return;
                                case 4:
                                    {
                                        if (target != null && shortStats[8] <= 0) {
                                            int facing = getFacing();
                                            turnToward(target);
                                            // On a facing change the animation switches direction
                                            // but keeps its frame, so the move carries on from
                                            // where it was.
                                            if (facing != getFacing()) {
                                                int frame = animFrame;
                                                setAnimation(8 + getFacing());
                                                animFrame = frame;
                                            }
                                            int move;
                                            // Moves other than 0 and 1 last for the byteStats[13]
                                            // frame count. Moves 0 and 1 last until the animation
                                            // ends.
                                            if ((move = currentMove()) != 0 && move != 1) {
                                                byteStats[13]--;
                                                if (byteStats[13] <= 0) {
                                                    setMode(5);
                                                    return;
                                                }
                                            } else if (isAnimationIdle()) {
                                                setMode(5);
                                            }
                                            return;
                                        }
                                        return;
                                    }
                                case 5:
                                    {
                                        if (shortStats[8] <= 0) {
                                            if (target != null) {
                                                reorient(12);
                                            }
                                            if (isAnimationIdle()) {
                                                int move = currentMove();
                                                if (performAction(target, move)) {
                                                    int next;
                                                    if ((next = currentMove()) != 0 && next != 1) {
                                                        setMode(7);
                                                        return;
                                                    }
                                                    setMode(6);
                                                    return;
                                                }
                                                setMode(1);
                                            }
                                        }
                                        return;
                                    }
                                case 6:
                                    {
                                        if (target == null) {
                                            setMode(1);
                                            return;
                                        }
                                        if (shortStats[8] <= 0) {
                                            reorient(36);
                                            byteStats[13]--;
                                            if (byteStats[13] <= 0) {
                                                int move = currentMove();
                                                // Looks one entry ahead in
                                                // animFrames[byteStats[7]][byteStats[0]]. nextMove
                                                // stays -1 past the end of the list or while either
                                                // index is -1, and the combo then ends in
                                                // resetToIdle. Only a next move of 0 or 1 performs
                                                // again.
                                                byte nextMove = -1;
                                                if (byteStats[0] != -1 && byteStats[1] != -1) {
                                                    short nextIndex = (short) ((short) byteStats[1] + 1);
                                                    if (nextIndex < animFrames[byteStats[7]][byteStats[0]].length) {
                                                        nextMove = animFrames[byteStats[7]][byteStats[0]][nextIndex];
                                                    }
                                                }
                                                if (nextMove == 0 || nextMove == 1) {
                                                    if (performAction(target, move)) {
                                                        if (byteStats[7] == 2) {
                                                            chooseTarget();
                                                            return;
                                                        }
                                                        updateAnimation();
                                                        return;
                                                    }
                                                    setMode(1);
                                                    return;
                                                }
                                                resetToIdle();
                                            }
                                        }
                                        return;
                                    }
                                case 7:
                                    if (isAnimationIdle()) {
                                        resetToIdle();
                                    }
                                    return;
                                case 8:
                                    {
                                        if (isAnimationIdle() && !checkDeath()) {
                                            byteStats[17] = 0;
                                            if (shortStats[8] > 0) {
                                                // A stun still running becomes the byteStats[19]
                                                // wait. The byte cast keeps the low 8 bits, so
                                                // counts above 127 wrap.
                                                byteStats[19] = (byte) shortStats[8];
                                            } else {
                                                // startRest is called only once byteStats[16] is
                                                // above 2. If it agrees and the target lacks flag
                                                // 0x4000, move list 8 starts at entry 0 with its
                                                // duration taken from animTable.
                                                if (byteStats[16] > 2 && startSummon() && target != null
                                                        && (target.flags & 0x4000) == 0) {
                                                    byteStats[16] = 0;
                                                    byteStats[0] = 8;
                                                    byteStats[1] = 0;
                                                    int move = currentMove();
                                                    byteStats[13] = (byte) animTable[byteStats[7]][toSpriteIndex(move)];
                                                    setMode(4);
                                                    return;
                                                }
                                                if (byteStats[2] == 1 && target == Game.playerSprite
                                                        || target != null && target != Game.playerSprite) {
                                                    think();
                                                    return;
                                                }
                                            }
                                            setMode(1);
                                        }
                                        return;
                                    }
                                case 10:
                                    if (shortStats[7] <= 0) {
                                        setMode(11);
                                        return;
                                    }
                                    // Each successful step halves the speed in byteStats[3]: 8, 4,
                                    // 2, 1, 0. State 11 follows once shortStats[7] runs out.
                                    if (stepToward(byteStats[3], false)) {
                                        byteStats[3] >>= 1;
                                    }
                                    return;
                                case 11:
                                    if (isAnimationIdle()) {
                                        if (target != null) {
                                            turnToward(target);
                                        }
                                        setMode(1);
                                    }
                                    return;
                                case 12:
                                    {
                                        Counter attached;
                                        if ((attached = Game.findSprite(shortStats[6])) != null) {
                                            Game.removeSprite(attached);
                                        }
                                        if (isAnimationIdle()) {
                                            // With byteStats[7] 2, this branch clears the
                                            // shortStats[5] value once and stays in state 12.
                                            // Other entities go on to state 16.
                                            if (byteStats[7] == 2) {
                                                if (shortStats[5] != -1) {
                                                    Game.setValue(shortStats[5], 0);
                                                    shortStats[5] = -1;
                                                    return;
                                                }
                                            } else {
                                                setMode(16);
                                            }
                                        }
                                        return;
                                    }
                                case 15:
                                    if (isAnimationIdle()) {
                                        setMode(1);
                                    }
                                    return;
                                case 16:
                                    {
                                        if (isAnimationIdle()) {
                                            if (shortStats[5] != -1) {
                                                Game.setValue(shortStats[5], 0);
                                            }
                                            // each set bit drops one pickup
                                            int drops;
                                            // Only bits 0 to 3 of intData[0] drop pickups, each
                                            // with its bit index as slot, so 0b1010 drops slots 1
                                            // and 3. A zero or negative value drops nothing.
                                            if ((drops = intData[0]) > 0) {
                                                for (int slot = 0; slot < 4; slot++) {
                                                    if ((drops & 1 << slot) != 0) {
                                                        Counter drop;
                                                        (drop = new Counter(19)).initialize((short) slot, posX, posY, -1);
                                                        drop.advance();
                                                        Game.addSprite(drop);
                                                    }
                                                }
                                            }
                                            Game.removeSprite(this);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
            case 13:
                tickTimer();
                return;
            case 19:
                {
                    advanceAnimation();
                    if ((flags & 0x40) == 0) {
                        if (byteStats[2] == 0) {
                            // byteStats[1] is a lifetime in frames, and 0 means no limit. A pickup
                            // with 1 left is removed on its next update.
                            if (byteStats[1] > 0) {
                                byteStats[1]--;
                                if (byteStats[1] == 0) {
                                    Game.removeSprite(this);
                                    return;
                                }
                            }
                            // No pickup happens while the player is in state 6. The pickup box is
                            // 3 by 3 around the player's position.
                            if (Game.playerSprite.state != 6) {
                                int[] pickupBox;
                                Game.setRect(pickupBox = new int[4], Game.playerSprite.posX - 1, Game.playerSprite.posY - 1, 3, 3);
                                if (Game.rectsOverlap(getFrameBox(), pickupBox)) {
                                    Game.playSound(2);
                                    Counter burst;
                                    (burst = Game.newSprite(13)).spawn(Game.playerSprite.posX, Game.playerSprite.posY - 41, 10,
                                            Game.offsetByBase(byteStats[0]));
                                    burst.setTimers(-1, 1, byteStats[3]);
                                    Game.addSprite(burst);
                                    if (shortStats[0] != -1) {
                                        Game.setValue(shortStats[0], 0);
                                    }
                                    // A negative byteStats[0] still spawns the burst but adds no
                                    // count.
                                    if (byteStats[0] >= 0) {
                                        Game.addTileCount(byteStats[0], byteStats[3]);
                                    }
                                    Game.removeSprite(this);
                                }
                                return;
                            }
                        } else if (byteStats[2] == 1 && isAnimationIdle()) {
                            Game.removeSprite(this);
                        }
                    }
                    return;
                }
            case 31:
                updateAI();
                return;
            case 32:
                tick();
                return;
            case 33:
                updateState();
                return;
            case 40:
                updateTimers();
                break;
            case 201:
                {
                    // follows the centre of the current enemy
                    Counter enemy;
                    if ((enemy = Game.enemySprite) != null) {
                        int halfWidth = 0;
                        int halfHeight = 0;
                        int centerX = enemy.posX;
                        int centerY = enemy.posY;
                        int[] box;
                        // Flags 0x18 on the enemy mean no box: the raw position is used with half
                        // sizes of 0.
                        if ((enemy.flags & 0x18) != 0) {
                            box = null;
                        } else {
                            switch (enemy.type) {
                                case 2:
                                    {
                                        Layer frames = Game.sprites[enemy.spriteId];
                                        box = enemy.getOffsetBox(enemy.spriteId, frames.getFrame(enemy.animIndex, enemy.animFrame), 0,
                                                enemy.posX, enemy.posY);
                                        break;
                                    }
                                case 9:
                                case 12:
                                    box = Game.setRect(Game.rectBuffer, enemy.posX - 6, enemy.posY - 6, 12, 12);
                                    break;
                                case 19:
                                    {
                                        Layer frames = Game.sprites[enemy.spriteId];
                                        box = enemy.getOffsetBox(enemy.spriteId, frames.getFrame(enemy.animIndex, enemy.animFrame), 0,
                                                enemy.posX, enemy.posY);
                                        break;
                                    }
                                case 31:
                                    box = enemy.getBounds();
                                    break;
                                case 32:
                                    box = enemy.getFrameBox();
                                    break;
                                case 40:
                                    box = enemy.getFrameBox();
                                    break;
                                default:
                                    box = enemy.getFrameBox();
                                    break;
                            }
                        }
                        if (box != null) {
                            // box is read as left, top, right, bottom, and the half sizes are
                            // clamped at 0.
                            centerX = box[2] + box[0] >> 1;
                            centerY = box[3] + box[1] >> 1;
                            halfWidth = Math.max(centerX - box[0], 0);
                            halfHeight = Math.max(centerY - box[1], 0);
                        }
                        // The first frame snaps to the centre. Later frames move halfway, so the
                        // gap halves each frame; from 0 towards 100 it goes 50, 75, 87. The half
                        // sizes are stored as bytes and wrap above 127.
                        if (posX == Integer.MIN_VALUE) {
                            posX = centerX;
                            posY = centerY;
                            byteStats[0] = (byte) halfWidth;
                            byteStats[1] = (byte) halfHeight;
                        } else {
                            posX = (posX + centerX) / 2;
                            posY = (posY + centerY) / 2;
                            byteStats[0] = (byte) ((byteStats[0] + halfWidth) / 2);
                            byteStats[1] = (byte) ((byteStats[1] + halfHeight) / 2);
                        }
                        // byteStats[2] cycles 0 to 8.
                        byteStats[2]++;
                        if (byteStats[2] > 8) {
                            byteStats[2] = 0;
                        }
                    }
                    return;
                }
            case 202:
                {
                    Counter enemy;
                    if ((enemy = Game.enemySprite) != null) {
                        // Active only while the enemy has one of the 0x8e000 flags and
                        // hasClearPath returns true. Each activation from state 0 restarts the
                        // shortStats[0] frame count.
                        if ((enemy.flags & 0x8e000) != 0) {
                            if (enemy.canInteract()) {
                                if (state == 0) {
                                    shortStats[0] = 0;
                                    state = 1;
                                }
                            } else {
                                state = 0;
                            }
                        } else {
                            state = 0;
                        }
                        if (state != 0) {
                            int centerX = enemy.posX;
                            int centerY = enemy.posY;
                            int[] box;
                            if ((box = enemy.getShadowBox()) != null) {
                                centerX = box[2] + box[0] >> 1;
                                centerY = box[3] + box[1] >> 1;
                            }
                            if (posX == Integer.MIN_VALUE) {
                                posX = centerX;
                                posY = centerY;
                            } else {
                                // Unlike type 201, >> 1 rounds towards negative infinity: (-3 + 0)
                                // >> 1 is -2, where / 2 gives -1.
                                posX = posX + centerX >> 1;
                                posY = posY + centerY >> 1;
                            }
                            // shortStats[0] counts frames in every active state except 2. State 4
                            // moves on to 5 when the count reaches shortStats[1].
                            if (state != 2) {
                                shortStats[0]++;
                            }
                            switch (state) {
                                case 4:
                                    if (shortStats[0] >= shortStats[1]) {
                                        enterState(5);
                                        return;
                                    }
                                    break;
                                case 5:
                                    advanceAnimation();
                                    if (isAnimationIdle()) {
                                        enterState(6);
                                        return;
                                    }
                                    break;
                                case 6:
                                    advanceAnimation();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Resetting posX makes the next activation snap straight onto the enemy
                        // instead of easing in from the old spot.
                        posX = Integer.MIN_VALUE;
                        return;
                    }
                    posX = Integer.MIN_VALUE;
                    return;
                }
            case 204:
                {
                    advanceAnimation();
                    if ((flags & 0x40) == 0 && isAnimationIdle()) {
                        Game.removeSprite(this);
                    }
                    return;
                }
            default:
                break;
        }
    }

	final void paint(Graphics g) {
		if ((this.flags & 16) != 0)
			return;
		switch (this.type) {
		case 3:
		case 16: {
			if ((World.sprites[this.spriteId].flags & 0x1000) != 0)
				World.sprites[this.spriteId].place(this.animIndex, this.posX
						- World.offsetX, this.posY - World.offsetY,
						this.flags & 0x7);
		}
			break;
		case 10:
			break;
		case 40: {
			if (this.state != 0 && this.byteStats[0] == 0)
				this.drawSprite2(g);
		}
			break;
		case 12: {
			if ((this.flags & 16) == 0 && this.state != 3 && this.state != 0) {
				byte state = this.byteStats[11];
				Layer sprite = World.sprites[this.spriteId];
				// frameOffset belongs to the shared sprite, so it is reset to -1 after drawing.
				// Other counters using the same sprite would otherwise inherit this offset.
				sprite.frameOffset = modeOffsets[state];
				this.drawSprite2(g);
				sprite.frameOffset = -1;
			}
		}
			break;
		case 2:
			this.drawSprite2(g);
			break;
		case 11: {
			// intData[7] has 6 fractional bits, so 640 lifts the sprite by 10 pixels. posY is
			// restored right after drawing, so the stored position never keeps the lift.
			this.posY -= this.intData[7] >> 6;
			this.drawSprite2(g);
			this.posY += (this.intData[7] >> 6);
		}
			break;
		case 32:
			this.drawSprite2(g);
			break;
		case 33: {
			Layer sprite = World.sprites[this.spriteId];
			// intData[14] counts the remaining paints of a secondary animation at intData[15],
			// intData[16]. Each paint uses one, and at 0 the slot is marked free with -1.
			if (this.intData[13] != -1 && this.intData[14] > 0) {
				this.intData[14]--;
				sprite.drawFrame(this.intData[13], this.intData[14],
						this.intData[15] - World.offsetX, this.intData[16]
								- World.offsetY, 0);
				if (this.intData[14] == 0)
					this.intData[13] = -1;
			}
			sprite.drawFrame(this.animIndex, this.animFrame, this.posX - World.offsetX, this.posY
					- World.offsetY - this.intData[0], this.flags & 0x7);
			g.setColor(275726);
			g.fillArc(this.posX - World.offsetX - 3, this.posY - World.offsetY - 2, 6, 4, 0, 360);
		}
			break;
		case 5:
			this.drawSprite2(g);
			break;
		case 13: {
			short[] stats = this.shortStats;
			short index1 = stats[3];
			FontRenderer.setFont(World.backgroundImage);
			int textHeight = FontRenderer.getLineHeight();
			TextBuffer text;
			if (index1 == -1) {
				if (this.shortStats[5] == 0) {
					text = FontRenderer.getText(stats[2], null);
				} else {
					text = new TextBuffer(100);
					text.append(FontRenderer.getText(stats[2], null));
					if (this.shortStats[4] > 0) {
						if (this.shortStats[5] == 1)
							text.append(" + ");
						else if (this.shortStats[5] == 2)
							text.append(" - ");
						else
							text.append(" ");
					}
					// Without a modifier in shortStats[5], only the base text is shown. Otherwise
					// the value is always appended, with a separator only when it is positive.
					text.append(new TextBuffer("" + stats[4]));
				}
			} else {
				text = new TextBuffer(100);
				text.append(FontRenderer.getText(stats[2], null));
				text.append(FontRenderer.getText(stats[3], null));
				if (this.shortStats[4] > 0) {
					if (this.shortStats[5] == 1)
						text.append(" + ");
					else if (this.shortStats[5] == 2)
						text.append(" - ");
					else
						text.append(" ");
				}
				text.append(new TextBuffer("" + stats[4]));
			}
			int width = FontRenderer.measureText(text) + 4;
			int height = textHeight + 2;
			int x = this.posX - World.offsetX;
			int y = this.posY - World.offsetY;
			// shift the label according to its anchor so it stays on the 128-pixel-wide view
			if ((stats[6] & 4) != 0) {
				if (x <= 0)
					if (x + width / 2 >= 0)
						x = 1;
					else
						x = -width - 4;
				else if (x + width + 2 >= 128)
					if (x + width / 2 + 2 <= 128)
						x = 128 - width - 2;
					else
						x = 128;
			} else if ((stats[6] & 1) != 0) {
				// Centered anchor example: width 40 and x = 10 gives x = 20, so the band drawn
				// from x - width/2 starts at pixel 0.
				if (x - width / 2 < 0)
					if (x >= 0)
						x = width / 2;
					else
						x = -width - 4;
				else if (x + width / 2 > 128)
					if (x <= 128 + width / 2)
						x = 128 - width / 2;
					else
						x = width + 128;
			} else if ((stats[6] & 8) != 0) {
				if (x + width < 0)
					if (x + width + width / 2 > 0)
						x = -width;
					else
						x = width * -2 - 4;
				else if (x > 128)
					if (x - width / 2 < 128)
						x = 128;
					else
						x = width + 128 + 2;
			}
			World.drawBand(g, -1610612736, x - (width >> 1),
					y - (height - 1), width, height);
			FontRenderer.drawText(text, x, y, stats[6]);
		}
			break;
		case 9: {
			if (this.byteStats[2] != 3 && !World.busy
					&& (this.shortStats[5] & 0x8) != 0) {
				// The bar is 15 pixels at full value and scales with shortStats[6] over
				// shortStats[9], which decode and load set to the starting value. For example, 30
				// of 60 gives 7 pixels.
				int width = 15 * this.shortStats[6] / this.shortStats[9];
				drawBar(g, this.posX - 8 - World.offsetX, this.posY - 44
						- World.offsetY, width, 65280);
			}
			Layer sprite = World.sprites[this.spriteId];
			// byteStats[3] must be 0..3 to index cycleOffsets. decode uses the same index into
			// spriteIds.
			sprite.frameOffset = cycleOffsets[this.byteStats[3]];
			this.drawSprite2(g);
			sprite.frameOffset = -1;
			if (this.byteStats[0] != 3
					&& (this.state == 1 || this.state == 2)
					&& ((this.shortStats[15] >= 0 ? 0 : -1) != -1))
				World.sprites[3].place(0, this.posX - World.offsetX, this.posY
						- World.offsetY - 43, 0);
		}
			break;
		case 7:
			break;
		case 204:
			this.drawSprite2(g);
			break;
		case 19: {
			this.drawSprite2(g);
			// The box is drawn only when the lookup returns something other than
			// Integer.MIN_VALUE.
			if (World.getTableValue(this.byteStats[0]) != Integer.MIN_VALUE)
				World.drawSelectionBox(this.posX, this.posY - 12);
		}
			break;
		case 31: {
			if (this.state != 0)
				this.drawSprite2(g);
		}
			break;
		case 0:
			this.drawSprite2(g);
			break;
		case 201: {
			Counter e = World.enemySprite;
			if (e != null) {
				int show = 1;
				World.anchor.delay = 0;
				switch (e.type) {
				case 2:
				case 9:
				case 12:
				case 19:
					show = 1;
					break;
				case 31:
				case 32:
				case 33:
					show = 0;
					break;
				}
				if (show != 0) {
					int color = 9408399;
					if (World.enemySprite.type == 12)
						color = 12124160;
					else if (World.enemySprite.canAct())
						color = 9895680;
					g.setColor(color);
					int i = this.byteStats[0];
					int j = this.byteStats[1];
					// The box is at least 10 wide. byteStats[2] runs a triangle pulse over 0..7:
					// values below 4 add themselves, and the rest add 8 minus the value. For
					// example, byteStats = {6, 4, 2} gives i = 12 and j = 7, a 24 by 14 rectangle.
					int k = Math.max(Math.max(i, j), 10);
					if (show == 1)
						j = k >> 1;
					if (this.byteStats[2] < 4) {
						i = k + this.byteStats[2];
						j += this.byteStats[2];
					} else {
						i = k + (8 - this.byteStats[2]);
						j += (8 - this.byteStats[2]);
					}
					if (show == 1)
						g.drawRect(this.posX - World.offsetX - i, this.posY
								- World.offsetY - j, i << 1, j << 1);
					else if (show == 2) {
						Layer marks = World.sprites[7];
						int frame = (int) (!World.enemySprite.canAct() ? 12
								: 13);
						marks.place(frame, this.posX - i - World.offsetX, this.posY
								- j - World.offsetY, 0);
						marks.place(frame, this.posX + i - World.offsetX, this.posY
								- j - World.offsetY, 4);
						marks.place(frame, this.posX - i - World.offsetX, this.posY
								+ j - World.offsetY, 2);
						marks.place(frame, this.posX + i - World.offsetX, this.posY
								+ j - World.offsetY, 3);
					}
				}
			}
		}
			break;
		case 202: {
			// A posX of Integer.MIN_VALUE skips drawing.
			if (this.state != 0 && this.posX != -2147483648) {
				Layer marks = World.sprites[7];
				switch (this.state) {
				case 1:
				case 4: {
					int scale1 = 8;
					int scale2 = 8;
					// The marks close in from 8 to 2 pixels as shortStats[0] nears shortStats[1].
					// For example, 5 of 10 gives 5. The check on shortStats[1] keeps the divisor
					// nonzero.
					if (this.state == 4 && this.shortStats[1] != 0) {
						scale1 = 2 + 6
								* (this.shortStats[1] - this.shortStats[0])
								/ this.shortStats[1];
						scale2 = 2 + 6
								* (this.shortStats[1] - this.shortStats[0])
								/ this.shortStats[1];
					}
					int frame = 0;
					// Only positive odd counts switch to the alternate frame, since % keeps the
					// sign.
					if (this.shortStats[0] % 2 == 1)
						frame++;
					marks.place(frame + 2, this.posX - scale1 - World.offsetX,
							this.posY - scale2 - World.offsetY, 0);
					marks.place(frame + 4, this.posX + scale1 - World.offsetX,
							this.posY - scale2 - World.offsetY, 0);
					marks.place(frame, this.posX - World.offsetX, this.posY + scale2
							- World.offsetY, 0);
				}
					break;
				case 5:
				case 6:
					this.drawSprite2(g);
					break;
				}
			}
		}
			break;
		}
	}

	final boolean isInteractive() {
		return this.type == 2 || this.type == 7 || this.type == 9
				|| this.type == 19 || this.type == 12 || this.type == 16
				|| this.type == 32 || this.type == 31 || this.type == 40;
	}

	/**
	 * The type and the byteStats, shortStats and intData arrays must be set before decoding, since
	 * fields are written by fixed index. Every type starts with three 16-bit fields.
	 */
	final Counter load(ResourceStream in) {
		try {
			this.dataB = in.readInt16();
			this.posX = in.readInt16();
			this.posY = in.readInt16();
			short[] stats = shortStats;
			switch (this.type) {
			case 10: {
				this.byteStats[0] = (byte) in.read();
				stats[0] = (short) in.readInt16();
				stats[1] = (short) in.readInt16();
				stats[2] = (short) in.readInt16();
			}
				break;
			case 5:
			case 3:
			case 16: {
				this.spriteId = in.read();
				this.animIndex = in.read();
				this.flags |= in.read();
				this.delay = in.read();
			}
				break;
			case 2: {
				this.byteStats[0] = (byte) in.read();
				this.state = (byte) in.read();
				this.byteStats[1] = (byte) in.read();
				this.byteStats[2] = (byte) in.read();
				this.byteStats[3] = (byte) in.read();
				this.intData[0] = in.readInt();
				this.byteStats[5] = (byte) in.read();
				stats[0] = (short) in.readInt16();
				stats[1] = (short) in.readInt16();
				stats[2] = (short) in.readInt16();
				// A state byte of -1 marks a hidden counter. Flag 16 makes paint skip it
				// entirely.
				if (this.state == -1) {
					this.state = 0;
					this.flags |= 16;
				}
				this.delay = 1;
			}
				break;
			case 7: {
				stats[0] = (short) in.read();
				stats[1] = (short) in.readInt16();
				stats[2] = (short) in.readInt16();
				this.state = in.read();
				if (this.state == 1)
					this.flags |= 0x8;
				stats[3] = (short) in.read();
				stats[4] = (short) in.readInt16();
				stats[5] = (short) in.read();
				stats[6] = (short) in.readInt16();
				// When the field is -1, stats[5] takes the count from stats[0].
				if (stats[6] == -1)
					stats[5] = stats[0];
				// intData is replaced by an array sized from the count byte, and that many 16-bit
				// values follow in the stream.
				this.intData = new int[stats[0]];
				for (int i = 0; i < stats[0]; i++)
					this.intData[i] = in.readInt16();
			}
				break;
			case 9: {
				setFacing(in.read());
				this.byteStats[2] = (byte) in.read();
				this.byteStats[3] = (byte) in.read();
				stats[6] = (short) in.readInt16();
				this.shortStats[5] = (short) (in.read() & 0xff);
				stats[2] = (short) in.readInt16();
				this.byteStats[4] = (byte) in.read();
				this.byteStats[5] = (byte) in.read();
				stats[15] = (short) in.readInt16();
				this.spriteId = spriteIds[this.byteStats[3]];
				this.shortStats[9] = stats[6];
				this.flags |= 131072;
				stats[10] = (short) this.posX;
				stats[11] = (short) this.posY;
				if (stats[2] > 0) {
					Counter other = World.findSprite(stats[2]);
					if (other != null) {
						stats[0] = (short) other.posX;
						stats[1] = (short) other.posY;
					}
				} else {
					stats[0] = (short) this.posX;
					stats[1] = (short) this.posY;
				}
				this.shortStats[19] = 0;
				// Worked example: byteStats[5] = 35 gives 35 / 10 = 3, so the values 0, 1 and 2
				// land in three shuffled slots and exactly three of the ten bits in shortStats[19]
				// are set. Values below 10 leave the mask at 0.
				if (this.byteStats[5] >= 10) {
					// shuffle 0..9, then set a bit for each slot whose value is below byteStats[5] / 10
					int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
					int i = order.length - 1;
					for (/**/; i > 0; i--) {
						// The swap partner is drawn from 0..i.
						int swapIndex = Math.abs(World.random.nextInt()) % (i + 1);
						int tmp = order[i];
						order[i] = order[swapIndex];
						order[swapIndex] = tmp;
					}
					i = this.byteStats[5] / 10;
					for (int bit = 0; bit < 10; bit++)
						if (order[bit] < i)
							this.shortStats[19] |= 1 << bit;
				}
				if (this.byteStats[2] == 3)
					this.delay = 2;
				setState2(1);
			}
				break;
			case 12: {
				setFacing(in.read());
				this.byteStats[7] = (byte) in.read();
				this.byteStats[11] = (byte) in.read();
				this.spriteId = 16;
				this.byteStats[8] = (byte) in.read();
				this.state = in.read() & 0xff;
				if (this.state == 0)
					this.flags |= 16;
				this.byteStats[18] = (byte) in.read();
				// byteStats[18] is capped at 10.
				if (this.byteStats[18] > 10)
					this.byteStats[18] = 10;
				this.byteStats[9] = (byte) in.read();
				this.byteStats[10] = (byte) in.read();
				// These are half and a quarter of byteStats[10], by arithmetic shift. For example,
				// 40 gives 20 and 10.
				this.byteStats[17] = (byte) (this.byteStats[10] >> 1);
				this.byteStats[19] = (byte) (this.byteStats[10] >> 2);
				stats[2] = (short) in.readInt16();
				// stats[4] keeps the starting value of stats[2]. load restores stats[2] from it
				// when the game is over.
				stats[4] = stats[2];
				this.byteStats[22] = (byte) in.read();
				this.byteStats[21] = (byte) in.read();
				stats[5] = (short) in.readInt16();
				this.intData[0] = in.readInt();
				stats[0] = (short) this.posX;
				stats[1] = (short) this.posY;
				if (this.byteStats[7] == 2)
					this.byteStats[4] = 30;
			}
				break;
			case 32: {
				setFacing(in.read());
				this.state = 3;
				stats[0] = (short) this.posX;
				stats[1] = (short) this.posY;
			}
				break;
			case 19: {
				this.byteStats[0] = (byte) in.read();
				// The stream byte fills the flag bits from bit 22 upward.
				this.flags |= in.read() << 22;
				stats[0] = (short) in.readInt16();
				initialize((short) this.byteStats[0], this.posX, this.posY,
						-1);
				this.byteStats[2] = 0;
			}
				break;
			case 31: {
				setFacing(in.read());
				this.state = 2;
				this.spriteId = 27;
				stats[0] = (short) this.posX;
				stats[1] = (short) this.posY;
				this.flags |= in.read();
				this.animTimer = 0;
			}
				break;
			case 0: {
				byte i = (byte) in.read();
				this.state = -2147483648;
				this.animTimer = 0;
				this.flags |= 65536;
				this.setPosition(this.posX, this.posY, i);
			}
				break;
			case 40: {
				this.byteStats[0] = (byte) in.read();
				this.byteStats[1] = (byte) in.read();
				this.byteStats[4] = (byte) in.read();
				this.byteStats[2] = (byte) in.read();
				this.byteStats[3] = (byte) in.read();
				this.shortStats[0] = (short) in.readInt16();
				this.animTimer = 0;
				if (this.byteStats[1] == 0)
					this.state = 1;
				else
					this.state = 5;
				this.spriteId = 18;
			}
				break;
			case 53:
				this.byteStats[0] = (byte) in.read();
				break;
			}
		} catch (Exception exception) {
			// read errors are ignored; fields read so far are kept
		}
		return this;
	}

	final void advance() {
		switch (this.type) {
		case 0:
			setState(0);
			break;
		case 19:
			setAnimation(this.animIndex);
			break;
		case 9: {
			int state = this.state;
			// The field is set to Integer.MIN_VALUE before the saved state is reapplied, so the
			// setter always sees a stored state different from the requested one unless the saved
			// state is itself Integer.MIN_VALUE. The same pattern repeats for types 31, 32, 40,
			// 12, 33 and 2.
			this.state = -2147483648;
			setState2(state);
		}
			break;
		case 31: {
			setAnimation(0 + getFacing());
			int state = this.state;
			this.state = -2147483648;
			applyState(state);
		}
			break;
		case 32: {
			setAnimation(0 + getFacing());
			int state = this.state;
			this.state = -2147483648;
			setState3(state);
		}
			break;
		case 40: {
			int state = this.state;
			this.state = -2147483648;
			enterState2(state);
		}
			break;
		case 12: {
			setAnimation(4 + getFacing());
			int state = this.state;
			this.state = -2147483648;
			setMode(state);
		}
			break;
		case 33: {
			int state = this.state;
			this.state = -2147483648;
			transitionTo(state);
		}
			break;
		case 5:
			setAnimation(this.animIndex);
			break;
		case 2: {
			int state = this.state;
			this.state = -2147483648;
			setStateFromTable(state);
		}
			break;
		}
	}

	/**
	 * The first byte is the state, and -1 removes this counter and returns null, so callers must
	 * check the result. The field order for each type must match what wrote it.
	 */
	final Counter load(ByteStream in) {
		byte state;
		if ((state = in.readByte()) == -1) {
			World.removeSprite(this);
			return null;
		}
		this.dataB = in.nextShort();
		this.flags = in.readInt();
		if (this.type == 2) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.state = state;
			for (int i = 0; i < 5; i++)
				this.byteStats[i] = in.readByte();
			// This loop and the one for type 32 run exactly once.
			for (int i = 0; i <= 0; i++)
				this.shortStats[0] = (short) in.nextShort();
		} else if (this.type == 32) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			for (int i = 0; i <= 0; i++)
				this.byteStats[0] = in.readByte();
			for (int i = 0; i < 2; i++)
				this.shortStats[i] = (short) in.nextShort();
		} else if (this.type == 31) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			for (int i = 0; i < 2; i++)
				this.shortStats[i] = (short) in.nextShort();
		} else if (this.type == 19) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.spriteId = in.nextShort();
			this.setAnimation(in.nextShort());
			this.state = state;
			for (int i = 0; i < 4; i++)
				this.byteStats[i] = in.readByte();
		} else if (this.type == 9) {
			this.state = state;
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.spriteId = in.nextShort();
			for (int i = 0; i < 11; i++)
				this.byteStats[i] = in.readByte();
			for (int i = 0; i < 21; i++)
				this.shortStats[i] = (short) in.nextShort();
			// The current value is reset to the stored maximum, and state 5 resumes as 1.
			this.shortStats[6] = this.shortStats[9];
			if (this.state == 5)
				this.state = 1;
		} else if (this.type == 12) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.spriteId = in.nextShort();
			for (int i = 0; i < 7; i++)
				this.byteStats[i] = in.readByte();
			for (int i = 0; i < 3; i++)
				this.shortStats[i] = (short) in.nextShort();
			if (World.gameOver && this.shortStats[2] > 0)
				this.shortStats[2] = this.shortStats[4];
			this.setMode(state);
		} else
			this.state = state;
		return this;
	}

    /**
     * The byte layout must match the reader: state byte, id short, flags int, then a per-type
     * tail. Types without a branch write only these 7 bytes. Positions and shorts keep only their
     * low 16 bits.
     */
    final Counter save(ByteStream out) {
        out.writeByte((byte) this.state);
        out.writeShort((short) this.dataB);
        out.writeInt(this.flags);
        if(this.type == 2) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            for(int i = 0; i < 5; i += 1) {
                out.writeByte(this.byteStats[i]);
            }
            // This loop runs once and writes only saveValues[0].
            for(int i = 0; i <= 0; i += 1) {
                out.writeShort(this.shortStats[0]);
            }
        } else if(this.type == 32) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            for(int i = 0; i <= 0; i += 1) {
                out.writeByte(this.byteStats[0]);
            }
            for(int i = 0; i < 2; i += 1) {
                out.writeShort(this.shortStats[i]);
            }
        } else if(this.type == 31) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            for(int i = 0; i < 2; i += 1) {
                out.writeShort(this.shortStats[i]);
            }
        } else if(this.type == 19) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            out.writeShort((short) this.spriteId);
            out.writeShort((short) this.animIndex);
            for(int i = 0; i < 4; i += 1) {
                out.writeByte(this.byteStats[i]);
            }
        } else if(this.type == 9) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            out.writeShort((short) this.spriteId);
            for(int i = 0; i < 11; i += 1) {
                out.writeByte(this.byteStats[i]);
            }
            for(int i = 0; i < 21; i += 1) {
                out.writeShort(this.shortStats[i]);
            }
        } else if(this.type == 12) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            out.writeShort((short) this.spriteId);
            for(int i = 0; i < 7; i += 1) {
                out.writeByte(this.byteStats[i]);
            }
            for(int i = 0; i < 3; i += 1) {
                out.writeShort(this.shortStats[i]);
            }
        }
        return this;
    }

    public final void setAnimation(int animationId) {
        this.animIndex = animationId;
        this.animFrame = 0;
        Layer frameSet = GameLogic.sprites[this.spriteId];
        // Only frame sets with 0x1000 have per-frame durations. Otherwise the frame advances on
        // the next tick.
        if((frameSet.flags & 0x1000) != 0) {
            this.count = frameSet.getDuration(this.animIndex, this.animFrame);
        } else {
            this.count = 1;
        }
        // Clears 0x200 so a new animation does not start out reported as finished.
        this.flags &= -513;
    }

    private void advanceAnimation() {
        // The early return needs both 0x1000 and 0x200: an animation that holds its last frame and
        // has reached it stays frozen there. Its 0x200 end mark then persists, because it is never
        // cleared below.
        if(this.count == 0 || (this.flags & 4608) == 4608) {
            return;
        }
        // 0x200 is cleared on every tick and set again only on the tick the last frame is passed.
        // So it marks the end for one tick, unless the animation is held.
        this.flags &= -513;
        this.count -= 1;
        if(this.count <= 0) {
            Layer frameSet = GameLogic.sprites[this.spriteId];
            this.animFrame += 1;
            // With 3 frames, frame 2 advances to 3, which is not below 3. It then wraps to 0, or
            // stays on 2 under 0x1000.
            if(this.animFrame >= frameSet.getFrameCount(this.animIndex)) {
                // 0x1000 holds the last frame instead of looping
                if((this.flags & 4096) != 0) {
                    this.animFrame -= 1;
                } else {
                    this.animFrame = 0;
                }
                this.flags |= 512;
            }
            this.count = frameSet.getDuration(this.animIndex, this.animFrame);
        }
    }

    private boolean isAnimationIdle() {
        // Idle means either stopped (no ticks left) or at the end of a cycle, as signalled by the
        // 0x200 mark.
        if(this.count == 0 || (this.flags & 512) != 0) {
            return true;
        }
        return false;
    }

    private void drawSprite2(Graphics context) {
        Layer frameSet = GameLogic.sprites[this.spriteId];
        Layer.setGraphics(context);
        // World position minus the camera offset gives screen position. The low three flag bits
        // select the draw orientation.
        frameSet.drawFrame(this.animIndex, this.animFrame, this.posX - GameLogic.offsetX, this.posY - GameLogic.offsetY, this.flags & 7);
    }

    private int[] getFrameBox() {
        Layer frameSet = GameLogic.sprites[this.spriteId];
        return getOffsetBox(this.spriteId, frameSet.getFrame(this.animIndex, this.animFrame), 0, this.posX, this.posY);
    }

    private int[] getOffsetBox(int spriteId, int frameId, int colorIndex, int x, int y) {
        // Refresh the cached frame bounds only when a different frame is requested
        if(this.history == null || this.cachedFrame == -1 || frameId != this.cachedFrame || spriteId != this.cachedSpriteId || colorIndex != this.counter) {
            GameLogic.sprites[spriteId].measureFrame(frameId, 0, 0, colorIndex);
            this.cachedFrame = (short) frameId;
            this.cachedSpriteId = (short) spriteId;
            this.counter = colorIndex;
            if(this.history == null) {
                this.history = new int[4];
            }
            // The copy fills history from index 0 and needs baseOffsets to hold at most 4 entries.
            System.arraycopy(Layer.bounds, 0, this.history, 0, Layer.bounds.length);
        }
        // A fresh array is returned on each call, so the cached history is never exposed to
        // callers.
        int[] box = new int[4];
        // Indexes 0 and 2 are x edges and 1 and 3 are y edges, shifted from frame-relative to
        // world position.
        box[1] = this.history[1] + y;
        box[3] = this.history[3] + y;
        box[0] = this.history[0] + x;
        box[2] = this.history[2] + x;
        return box;
    }

    public final void applyEffect(boolean visible) {
        switch(this.type) {
        case 2:
            if(visible) {
                GameLogic.showHint(196, 512);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 9:
            if(visible) {
                byte kind = this.byteStats[2];
                short behaviour = this.shortStats[5];
                TextBuffer effect = null;
                switch(kind) {
                case 0:
                    effect = FontRenderer.getText(100, null);
                    break;
                case 1:
                    effect = FontRenderer.getText(101, null);
                    break;
                case 2:
                    effect = FontRenderer.getText(103, null);
                    break;
                case 3:
                    effect = FontRenderer.getText(101, null);
                    break;
                default:
                    break;
                }
                boolean shown = false;
                // With item 2 held in state 5, nothing is shown unless the player has bit 0x1000.
                // The later test excludes state 5.
                if(this.state == 5 && GameLogic.buffer8[2] > 0) {
                    if((GameLogic.playerSprite.intData[10] & 0x1000) != 0) {
                        GameLogic.showEffect(effect, 4096);
                        shown = true;
                    }
                } else if((behaviour & 1) != 0 && hasActiveFlag()) {
                    shown = true;
                    GameLogic.showEffect(effect, 1024);
                }
                if(!shown && this.state != 5 && this.state != 12 && this.shortStats[6] < this.shortStats[9] >> 1 && GameLogic.buffer8[0] > 0
                        && (GameLogic.playerSprite.intData[10] & 0x800) != 0) {
                    GameLogic.showEffect(effect, 2048);
                }
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 12:
            if(visible) {
                GameLogic.showEffect(nameText(), 1 << GameLogic.lastItem);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 19:
            if(visible) {
                GameLogic.showHint(GameLogic.offsetByBase(this.byteStats[0]), 256);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 31:
            if(visible) {
                GameLogic.showHint(165, 64);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 32:
            if(visible) {
                GameLogic.showHint(167, 32);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 33:
            playEffect(visible);
            break;
        case 40:
            if(visible) {
                GameLogic.showHint(168, 8);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        default:
            break;
        }
    }

    public final int[] getSelectionBox() {
        // 152 is 0x80 | 0x10 | 0x08. Any of these bits makes the object unselectable.
        if((this.flags & 152) != 0) {
            return null;
        }
        switch(this.type) {
        case 0:
        case 9:
        case 12:
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 6, this.posY - 6, 12, 12);
        case 2: {
            // frameTable rows are picked by saveData[3], with four columns per state. Column 3 is
            // the selection frame and column 2 the collision frame. A negative entry means there
            // is no box.
            byte frameId = animTable2[this.byteStats[3]][(this.state << 2) + 3];
            if(frameId < 0) {
                return null;
            }
            return getOffsetBox(this.spriteId, frameId, 0, this.posX, this.posY);
        }
        case 31:
            return getBounds();
        case 32:
            return getFrameBox();
        case 33: {
            Layer frameSet = GameLogic.sprites[this.spriteId];
            int index = frameSet.animFrames[this.animIndex] + this.animFrame;
            // The frame id is stored as a byte and masked to 0..255.
            int frameId = frameSet.frameTable[index] & 255;
            return getOffsetBox(this.spriteId, frameId, this.flags & 7, this.posX, this.posY);
        }
        case 40:
            if(this.byteStats[0] == 0) {
                return getFrameBox();
            }
            return null;
        default:
            return getCollisionBox();
        }
    }

    public final int[] getCollisionBox() {
        if((this.flags & 152) != 0) {
            return null;
        }
        switch(this.type) {
        case 0:
            // A 5 by 5 box centred on the position covers posX-2 to posX+2.
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 2, this.posY - 2, 5, 5);
        case 2: {
            byte frameId = animTable2[this.byteStats[3]][(this.state << 2) + 2];
            if(frameId < 0) {
                return null;
            }
            return getOffsetBox(this.spriteId, frameId, 0, this.posX, this.posY);
        }
        case 12:
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 6, this.posY - 6, 12, 12);
        case 40:
            if(this.byteStats[0] == 0) {
                return getFrameBox();
            }
            break;
        default:
            break;
        }
        // Only types 0, 2, 12 and 40 (with saveData[0] == 0) ever have a collision box.
        return null;
    }

    public final int[] getAreaBox() {
        if(this.type == 2) {
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 50, this.posY - 50, 100, 100);
        } else if(this.type == 3 || this.type == 16) {
            // These types use animIndex directly as the frame id, not a frame of an animation.
            return getOffsetBox(this.spriteId, this.animIndex, 0, this.posX, this.posY);
        } else {
            if(this.type == 12 || this.type == 9 || this.type == 0 || this.type == 32 || this.type == 31 || this.type == 33) {
                return getFrameBox();
            }
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 50, this.posY - 50, 100, 100);
        }
    }

    private int[] getShadowBox() {
        // Unlike the selection box, 0x80 does not hide the shadow.
        if((this.flags & 24) != 0) {
            return null;
        }
        switch(this.type) {
        case 12:
            if(this.state != 10 && this.state != 11) {
                return GameLogic.setRect(GameLogic.rectBuffer, this.posX, this.posY - 32, 12, 12);
            }
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX, this.posY, 12, 12);
        case 31:
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 5, this.posY - 5, 10, 10);
        case 32:
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 3, this.posY - 3, 6, 6);
        case 33:
            // The box is raised by intData[0], the height given to these objects when they are
            // spawned.
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 4, this.posY - 4 - this.intData[0], 8, 8);
        case 40:
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX, this.posY + 3, 6, 6);
        default:
            return getFrameBox();
        }
    }

    private void onEvent(int eventCode, int i, Counter source) {
        // Hits from a type 11 source with intData[1] == 16000 are counted for every target type
        // except 0 and 9.
        if(source != null && source.type == 11 && source.intData[1] == 16000 && this.type != 0 && this.type != 9) {
            GameLogic.doneMillis += 1;
        }
        switch(this.type) {
        case 0: {
            if(this.intData[11] > 0) {
                // A positive intData[11] halves damage, rounding down: 7 becomes 3.
                i >>= 1;
            }
            int previousHealth = this.byteStats[2];
            if(!this.isReady()) {
                GameLogic.anchor.reset();
                int newHealth = previousHealth - i;
                // Health is kept in a byte and clamped at 0. A hit of more than 3 that leaves
                // health above 0 switches to state 8, and reaching 0 switches to state 9.
                if(newHealth < 0) {
                    newHealth = 0;
                }
                this.byteStats[2] = (byte) newHealth;
                if(GameLogic.inputState != 0) {
                    findTarget(true, true);
                }
                if(newHealth > 0) {
                    if(i > 3) {
                        setState(8);
                    }
                    GameLogic.vibrate(100);
                    return;
                }
                setState(9);
            }
            return;
        }
        case 2: {
            // Drops happen only on the first hit of code 8, while saveData[0] is 0 and the state
            // is 0. After that, setStateFromTable moves the object out of state 0.
            if(this.byteStats[0] == 0 && eventCode == 8 && this.state == 0) {
                // Chances of dropping loose items (index 0) or a pickup (index 2)
                short[] chances = new short[3];
                if(this.byteStats[5] > 0) {
                    chances[0] = this.byteStats[5];
                }
                if(this.intData[0] > 0) {
                    chances[2] = 100;
                }
                int roll = GameLogic.randomBelow(100);
                if(roll <= chances[0] && chances[0] > 0) {
                    // n is 3 or 4. Math.abs(Integer.MIN_VALUE) stays negative, but its remainder
                    // by 2 is 0.
                    int n = 3 + Math.abs(GameLogic.random.nextInt()) % 2;
                    for(int pos = 0; pos < n; pos += 1) {
                        Counter c = new Counter(33);
                        c.byteStats[2] = (byte) n;
                        c.byteStats[1] = (byte) pos;
                        // This spreads the pieces over a cycle of 23 steps. For n = 4 and pos = 2:
                        // (17 + 46 / 4) % 23 = 28 % 23 = 5.
                        c.intData[12] = (17 + c.byteStats[1] * 23 / c.byteStats[2]) % 23;
                        c.byteStats[3] = 0;
                        // nextInt() % 30 ranges from -29 to 29, so pieces scatter on both sides
                        // horizontally.
                        c.posX = this.posX + GameLogic.random.nextInt() % 30;
                        c.posY = this.posY;
                        c.intData[0] = Math.abs(GameLogic.random.nextInt() % 30);
                        c.state = 0;
                        c.target = null;
                        // The start position and height are kept in intData[1..3] next to the
                        // values that change.
                        c.intData[1] = c.posX;
                        c.intData[2] = c.posY;
                        c.intData[3] = c.intData[0];
                        c.spriteId = 15;
                        // 0x4000 marks spawned pieces. A target hit by one takes the piece itself
                        // as its target, not an owner looked up by id.
                        c.flags |= 16384;
                        c.advance();
                        GameLogic.addSprite(c);
                    }
                } else if(chances[2] > 0 && roll <= chances[2]) {
                    int mask = this.intData[0];
                    // Collect the indices of the bits set in the low four bits of the mask
                    int[] kinds = new int[1];
                    int found = 0;
                    for(int pos = 0; pos < 4; pos += 1) {
                        if((mask & 1 << pos) != 0) {
                            if(found > 0) {
                                int[] temp = kinds;
                                kinds = new int[found + 1];
                                System.arraycopy(temp, 0, kinds, 0, temp.length);
                                kinds[kinds.length - 1] = pos;
                            } else {
                                kinds[found] = pos;
                            }
                            found += 1;
                        }
                    }
                    // If none of the low four mask bits is set, kinds keeps its single 0 entry and
                    // kind 0 is spawned.
                    int pick = GameLogic.randomBelow(kinds.length);
                    int dx = GameLogic.playerSprite.posX - this.posX;
                    int direction = GameLogic.atan2Deg((long) (GameLogic.playerSprite.posY - this.posY), (long) dx);
                    // The products are shifted right 16 bits, treating the trig results as scaled
                    // by 65536. The pickup appears 32 units across and 20 units down or up, toward
                    // the player.
                    int spawnX = this.posX + (32 * GameLogic.sinDeg(direction) >> 16);
                    int spawnY = this.posY + (20 * GameLogic.cosDeg(direction) >> 16);
                    Counter c = new Counter(19);
                    c.initialize((short) kinds[pick], spawnX, spawnY, 100);
                    c.advance();
                    GameLogic.addSprite(c);
                }
                setStateFromTable(1);
            }
            return;
        }
        case 9: {
            // Only objects with bit 8 in saveValues[5] take damage. Damage is ignored in states 0,
            // 4 and 5, and from sources while saveData[9] exceeds 20.
            if((this.shortStats[5] & 8) != 0) {
                if(this.state == 4 || this.state == 0 || this.state == 5) {
                    return;
                }
                if(source != null) {
                    if(this.byteStats[9] > 20) {
                        return;
                    }
                    if((source.flags & 16384) != 0) {
                        this.target = source;
                    } else {
                        int sourceId = source.intData[1];
                        Counter owner;
                        if(sourceId > 0 && (owner = GameLogic.findSprite(sourceId)) != null) {
                            this.target = owner;
                        }
                    }
                }
                if(this.shortStats[6] > 0) {
                    this.shortStats[6] -= i;
                }
                if(this.shortStats[6] > 0) {
                    if(eventCode != 1 && eventCode != 2) {
                        // Example: with maximum health saveValues[9] = 20, health below 10
                        // switches to state 10.
                        if(this.shortStats[6] < this.shortStats[9] >> 1) {
                            setState2(10);
                            return;
                        }
                        if(this.state != 9) {
                            setState2(9);
                            this.byteStats[10] = (byte) source.intData[3];
                            return;
                        }
                    } else if(this.state != 9) {
                        setState2(8);
                        return;
                    }
                } else {
                    // Health is clamped to 0 before the switch to state 4.
                    this.shortStats[6] = 0;
                    setState2(4);
                }
            }
            return;
        }
        case 12: {
            if(source != null) {
                if(this.state == 12 || this.state == 0 || this.state == 3 || this.state == 16) {
                    return;
                }
                if(this.state == 15 || this.shortStats[2] <= 0 || isRecovering()) {
                    return;
                }
                if((source.flags & 16384) != 0) {
                    this.target = source;
                } else {
                    int sourceId = source.intData[1];
                    Counter owner;
                    // Owners carrying 0x40000 or 0x2000 (270336) are never taken as targets.
                    if(sourceId > 0 && (owner = GameLogic.findSprite(sourceId)) != null && (owner.flags & 270336) == 0) {
                        this.target = owner;
                    }
                }
                this.shortStats[2] -= i;
                if(this.shortStats[2] < 0) {
                    this.shortStats[2] = 0;
                }
                // saveData[16] counts consecutive hits of code 1, or of code 2 when saveData[7] is
                // 2. Any other hit resets it.
                if(eventCode != 1 && (this.byteStats[7] != 2 || eventCode != 2)) {
                    this.byteStats[16] = 0;
                } else {
                    this.byteStats[16]++;
                }
                if(eventCode == 4) {
                    if(this.state == 2) {
                        setMode(1);
                    }
                    this.shortStats[8] = (short) source.intData[3];
                    // saveData[17] keeps the largest saveValues[8] seen so far.
                    if(this.byteStats[17] < this.shortStats[8]) {
                        this.byteStats[17] = (byte) this.shortStats[8];
                    }
                    checkDeath();
                    return;
                }
                if(eventCode != 1 && eventCode != 2) {
                    if(eventCode == 3 || eventCode == 7 || eventCode == 6) {
                        this.shortStats[7] += source.intData[3];
                        setMode(10);
                    }
                } else if(this.state != 10) {
                    setMode(8);
                    this.byteStats[15] |= 64;
                    if((source.flags & 16384) != 0) {
                        this.shortStats[7] = 5;
                        return;
                    }
                    this.shortStats[7] = (short) source.intData[3];
                    return;
                }
            }
            return;
        }
        case 31:
            if(this.state != 9 && this.state != 0) {
                if(this.state != 4) {
                    applyState(9);
                }
            }
            return;
        case 32:
            if(this.state != 7 && this.state != 3) {
                setState3(7);
            }
            return;
        case 33:
            if(this.state != 3) {
                transitionTo(3);
                if(GameLogic.enemySprite != null && GameLogic.enemySprite == this) {
                    playEffect(false);
                }
            }
            return;
        case 40:
            if(this.state != 5 && this.state != 0) {
                if(source != null && eventCode == 5) {
                    // saveData[5] counts hits. The first two switch to animations 2 and 3, and
                    // later hits keep the last animation.
                    this.byteStats[5]++;
                    if(this.byteStats[5] < 3) {
                        setAnimation(1 + this.byteStats[5]);
                    }
                    break;
                }
                return;
            }
            return;
        default:
            break;
        }
    }

    public final void setPosition(int x, int y) {
        switch(this.type) {
        case 0:
            setPosition(x, y, this.byteStats[0]);
            return;
        case 2:
            this.posX = x;
            this.posY = y;
            return;
        case 9:
            this.posX = x;
            this.posY = y;
            // The home point is recorded in saveValues[0..1], truncated to 16 bits, and saved with
            // the object.
            this.shortStats[0] = (short) x;
            this.shortStats[1] = (short) y;
            clearChain();
            return;
        default:
            this.posX = x;
            this.posY = y;
            return;
        }
    }

    public final boolean isAggressive() {
        if(this.type == 9 && (this.shortStats[5] & 48) != 0) {
            if(this.state == 4 || this.state == 5 || this.state == 10 || this.state == 12) {
                return false;
            }
            int dx = GameLogic.playerSprite.posX - this.posX;
            int dy = GameLogic.playerSprite.posY - this.posY;
            // Within 150 units of the player
            if(dx * dx + dy * dy <= 22500) {
                if((this.shortStats[5] & 16) != 0) {
                    return true;
                }
                if((this.shortStats[5] & 32) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isSpecial() {
        if(this.type == 9 && (this.shortStats[5] & 48) != 0) {
            return true;
        }
        return false;
    }

    private boolean canInteract() {
        if(this.type == 9 && shouldChase()) {
            return true;
        }
        if(this.type == 12 && (this.flags & 1024) == 0) {
            return true;
        }
        if(this.type == 33 && isMoving()) {
            return true;
        }
        if(this.type == 19 && (GameLogic.playerSprite.intData[10] & 256) != 0) {
            int dx = GameLogic.playerSprite.posX - this.posX;
            int dy = GameLogic.playerSprite.posY - this.posY;
            if(GameLogic.sqrtInt(dx * dx + dy * dy) < 45) {
                return true;
            }
        }
        if(this.type == 31 && (this.flags & 1024) == 0 && (this.flags & 32) == 0) {
            return true;
        }
        if(this.type == 32 && (this.flags & 1024) == 0) {
            return true;
        }
        if(this.type == 40 && (this.flags & 1024) == 0 && (this.flags & 32) == 0
                && (GameLogic.playerSprite.intData[10] & 8) != 0
                && this.state != 5 && this.byteStats[0] != 2) {
            int dx = GameLogic.playerSprite.posX - this.posX;
            int dy = GameLogic.playerSprite.posY - this.posY;
            // 3844 is 62 squared.
            if(dx * dx + dy * dy < 3844) {
                return true;
            }
        }
        if(this.type == 2 && (this.flags & 16) == 0 && (this.flags & 1024) == 0
                && GameLogic.inputState == 0 && this.state == 0
                && (GameLogic.playerSprite.intData[10] & 512) != 0) {
            int dx = GameLogic.playerSprite.posX - this.posX;
            int dy = GameLogic.playerSprite.posY - this.posY;
            // 2025 is 45 squared, matching the 45-unit range used above for type 19.
            if(dx * dx + dy * dy <= 2025) {
                return true;
            }
        }
        return false;
    }

    private boolean canAct() {
        switch(this.type) {
        case 9:
            if(this.state != 3 && this.shortStats[15] >= 0) {
                return true;
            }
            break;
        case 19:
            // Integer.MIN_VALUE is the value that means saveData[0] has no usable entry.
            if(GameLogic.getTableValue(this.byteStats[0]) != Integer.MIN_VALUE) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    public final void flagLinkedTiles() {
        switch (type) {
            case 2:
                byte[] linked = animTable2[byteStats[3]];
                // The records are 4 bytes each, with the sprite index first. A negative index
                // means no sprite.
                for (int i = 0; i < linked.length; i += 4) {
                    if (linked[i] >= 0) {
                        game.sprites[linked[i]].flags |= 0x800;
                    }
                }

                game.sprites[10].flags |= 0x800;
                if (byteStats[3] == 0) {
                    game.sprites[15].flags |= 0x800;
                }
                break;

            case 12:
                game.sprites[16].flags |= 0x800;
                game.sprites[12].flags |= 0x800;
                break;

            case 33:
                game.sprites[15].flags |= 0x800;
                break;

            case 40:
                game.sprites[18].flags |= 0x800;
                if (byteStats[2] == 0) {
                    game.sprites[14].flags |= 0x800;
                } else if (byteStats[2] == 1) {
                    game.sprites[27].flags |= 0x800;
                }
                break;

            case 9:
                // byteStats[3] must be 0..3 to index spriteIds.
                game.sprites[spriteIds[byteStats[3]]].flags |= 0x800;
                break;

            case 3:
            case 5:
            case 11:
            case 16:
            case 19:
            case 31:
            case 32:
            case 201:
            case 204:
                // A negative spriteId means no linked sprite.
                if (spriteId >= 0) {
                    game.sprites[spriteId].flags |= 0x800;
                }
        }
    }

    private int getFacing() {
        return (flags & 0x300000) >> 20;
    }

    private static int directionOf(int dx, int dy) {
        // Directions are 0 up, 1 right, 2 down, 3 left, and a tie on both axes picks horizontal.
        // Example: (-4, 4) gives 3.
        return Math.abs(dx) >= Math.abs(dy) ? (dx >= 0 ? 1 : 3) : (dy >= 0 ? 2 : 0);
    }

    public final void setFacing(int d) {
        // d must be 0..3, or it spills into the flag bits above bit 21.
        flags = flags & ~0x300000 | d << 20;
    }

    private short[] findFreeSpot(int distance, Counter obstacle, boolean preferCardinal, boolean searchAll) {
        if (obstacle == null) {
            return null;
        } else {
            int[] offsets = new int[]{60, 40, 20, 0, -20, -40, -60};
            if (!searchAll) {
                offsets = new int[]{-5, 0, 5};
            }

            short[] result = new short[2];

            int[] shuffled = offsets;

            // This shuffles the angle offsets so the order tried varies between calls. The arrays
            // are built fresh on every call.
            for (int i = offsets.length - 1; i > 1; i--) {
                int j = Math.abs(game.random.nextInt()) % i;
                int tmp = shuffled[j];
                shuffled[j] = shuffled[i];
                shuffled[i] = tmp;
            }

            int obsX = obstacle.posX;
            int obsY = obstacle.posY;
            int dx = this.posX - obsX;

            int baseAngle = game.atan2Deg((long) (this.posY - obsY), (long) dx);
            boolean found = false;

            int resultX = this.posX;
            int resultY = this.posY;

            // try the angles around the obstacle until a visible, reachable spot turns up
            for (int i = 0; !found && i < offsets.length; i++) {
                int angle = baseAngle + offsets[i];
                // Adding 360 keeps the result in 0..359 for any base angle down to -360. The
                // offsets are at most ±60.
                angle = (angle + 360) % 360;
                // The sinDeg and cosDeg results are divided by 65536, so they are treated as 16.16
                // fixed point. Distance 30 at angle 90 moves x by 30.
                resultX = obsX + distance * game.sinDeg(angle) / 65536;
                resultY = obsY + distance * game.cosDeg(angle) / 65536;
                // A spot needs a clear line to the obstacle and must be on screen. With
                // preferCardinal, this sprite must also have a clear path to it. The method
                // returns null when no offset qualifies.
                found = isBlocked(obstacle, resultX, resultY) && isWithinRange(resultX, resultY);
                if (preferCardinal) {
                    found &= isClearPath(this, resultX, resultY);
                }
            }

            if (found) {
                result[0] = (short) resultX;
                result[1] = (short) resultY;
            } else {
                result = null;
            }

            return result;
        }
    }

    private boolean isBlocked(Counter other, int x, int y) {
        // Bit 0x80 is raised on both sprites only for the path query. Both are left with 0x80
        // cleared, even if it was set before.
        this.flags |= 0x80;
        other.flags |= 0x80;
        boolean clear = !game.isPathBlocked(x, y, other.posX, other.posY);
        this.flags &= ~0x80;
        other.flags &= ~0x80;
        return clear;
    }

    public final boolean isOnScreen() {
        int left = game.offsetX;
        int top = game.offsetY;
        // The view is 128 by 149 from the offset, with inclusive edges.
        return this.posX >= left && this.posX <= left + 128 &&
                this.posY >= top && this.posY <= top + 149;
    }

    private static boolean isWithinRange(int x, int y) {
        int left = game.offsetX;
        int top = game.offsetY;
        return x >= left && x <= left + 128 &&
                y >= top && y <= top + 149;
    }

    /**
     * angle counts calls here. Once active, the sprite stays active for at least 100 calls before
     * leaving the view turns it off. Both switches reset the count.
     */
    private boolean checkReachable() {
        ++angle;
        Counter self;
        if (!active) {
            if (!isInsideView()) {
                return false;
            }
            self = this;
            active = true;
            self.angle = 0;
        } else if (angle >= 100 && !isInsideView()) {
            self = this;
            active = false;
            self.angle = 0;
            return false;
        }
        return true;
    }

    private boolean isInsideView() {
        int[] box = getAreaBox();
        // box holds left, top, right and bottom. A null box is never inside. The view is widened
        // by 5 on every side.
        return box != null &&
                game.offsetX + 5 + 128 >= box[0] &&
                game.offsetX - 5 <= box[2] &&
                game.offsetY + 5 + 149 >= box[1] &&
                game.offsetY - 5 <= box[3];
    }

    private int distanceCategory(Counter other, int near, int middle, int far) {
        if (other != null && isOnScreen()) {
            int otherX = other.posX;
            int otherY = other.posY;
            int dx = this.posX - otherX;
            int dy = this.posY - otherY;
            int distSq;
            // Squared distances are compared so no square root is needed, and near, middle and far
            // must ascend. Example: dx 3, dy 4 gives 25, which is category 0 for near 6. The
            // result is -1 when other is null or this is off screen.
            if ((distSq = dx * dx + dy * dy) < near * near) {
                return 0;
            } else if (distSq < middle * middle) {
                return 1;
            } else {
                return distSq < far * far ? 2 : 3;
            }
        } else {
            return -1;
        }
    }

    private void resetPath() {
        this.spriteId = 0;
        this.animIndex = 0;
        this.delay = 2;
    }

    private static void drawBar(Graphics g, int x, int y, int width, int color) {
        int barColor = 0;
        g.setColor(barColor);
        g.fillRect(x - 1, y, 16, 4);
        barColor = 1973790;
        g.setColor(barColor);
        g.drawRect(x - 1, y - 1, 16, 4);
        barColor = color;
        g.setColor(barColor);
        g.fillRect(x, y, width, 3);
    }

    public final void setPosition(int posX, int posY, int angle) {
        int[] data = this.intData;
        this.posX = posX;
        // intData[0] and intData[1] hold the position in 1/64 units. posX 10 is stored as 640.
        data[0] = posX << 6;
        int[] data2 = this.intData;
        this.posY = posY;
        data2[1] = posY << 6;
        this.byteStats[0] = (byte) angle;
    }

    public final boolean faceTowards(int targetX, int targetY) {
        int dx = targetX - this.posX;
        int dy = this.posY - targetY;
        // The sign bit shifted to bit 1 picks the direction without branching. Horizontal gives 1
        // for dx >= 0 and 3 for dx < 0. Vertical gives 0 when the target is above or level and 2
        // when it is below. Example: dx = -10, dy = -3 gives 2 + 1 = 3. Ties go vertical here,
        // while directionOf prefers horizontal.
        int angle = Math.abs(dx) > Math.abs(dy) ? (dx >> 30 & 2) + 1 : dy >> 30 & 2;
        boolean changed = angle != this.byteStats[0];

        this.byteStats[0] = (byte) angle;
        return changed;
    }

    public final void setState(int g) {
        int animId;
        if (g != this.state) {
            this.flags &= ~0x1000;
            byte facing = this.byteStats[0];
            animId = -1;
            switch (g) {
                case 0:
                    if (game.inputState != 0) {
                        animId = 36;
                    } else {
                        animId = 4;
                    }
                    this.intData[12] = 0;
                    break;
                case 1:
                case 2:
                    animId = 0;
                    break;
                case 3:
                    if (game.inputState != 0) {
                        if (game.enemySprite == null || (game.enemySprite.flags & 0x8a000) == 0) {
                            animId = 8;
                            break;
                        }

                        animId = 40;
                        break;
                    }

                    animId = 8;
                    break;
                case 4:
                    animId = 44;
                    break;
                case 5:
                    animId = 48;
                    break;
                case 6:
                    if (game.inputState != 0) {
                        animId = 52;
                    } else {
                        if (this.intData[2] != 9) {
                            animId = 12;
                        }
                    }

                    if (game.enemySprite != null) {
                        this.intData[4] = game.enemySprite.posX;
                        this.intData[5] = game.enemySprite.posY;
                    }
                    break;
                case 7:
                    game.anchor.reset();
                    if (game.inputState != 0) {
                        animId = 36;
                        if (this.intData[2] == 4 || this.intData[2] == 5) {
                            this.findTarget(true, true);
                        }
                    } else {
                        animId = 16;
                        this.findTarget(true, true);
                    }
                    break;
                case 8:
                    animId = 20;
                    break;
                case 9:
                    animId = 24;
                    this.flags |= 0x1000;
                    break;
                case 10:
                    game.openMenuAt(153, 1, 128, 1, 1);
                    break;
                case 11:
                    animId = 28;
                    break;
                case 12:
                    animId = 24;
                    this.flags |= 0x1000;
            }

            if (animId != -1) {
                // Animation ids come in groups of four, one per facing, and animId is the base of
                // a group.
                this.setAnimation(animId + facing);
            }

            this.state = g;
        }
    }

    private void moveBy(int dirBits, int dir) {
        byte facing = this.byteStats[0];
        int stepX = 0;
        int stepY = 0;
        if (dirBits != 0) {
            int sideDir = 4;
            // several direction bits set: keep the main direction closest to the facing, add a side one
            if ((dirBits & dirBits - 1) != 0) {
                dir = facing;
                if ((dirBits & 1 << dir) == 0) {
                    dir = dir + 1 & 3;
                    if ((dirBits & 1 << dir) == 0) {
                        dir = dir - 2 + 4 & 3;
                    }
                }

                // A sideDir of 4 stands for no side component, so SPRITE_STEPS and ANIM_STEPS need
                // a fifth entry.
                sideDir = dir + 1 & 3;
                if ((dirBits & 1 << sideDir) == 0) {
                    sideDir = dir - 1 + 4 & 3;
                    if ((dirBits & 1 << sideDir) == 0) {
                        sideDir = 4;
                    }
                }
            }

            // In state 2 the sprite keeps facing the enemy while moving, and byteStats[1]
            // remembers the movement direction. The animation is restarted only when either of
            // these changes.
            if (this.state == 2) {
                Counter enemy = game.enemySprite;
                if (enemy != null) {
                    boolean angleChanged = this.faceTowards(enemy.posX, enemy.posY);
                    if (this.byteStats[1] != dir || angleChanged) {
                        this.setAnimation(this.byteStats[0]);
                        this.byteStats[1] = (byte) dir;
                    }
                }
            } else {
                if (facing != dir) {
                    this.setAnimation(dir);
                    this.byteStats[0] = (byte) dir;
                }
            }

            // The main direction moves by step << 8 and the side direction by half that, in 1/64
            // units. A step entry of 1 moves 4 pixels along the main direction and 2 to the side.
            stepX = (SPRITE_STEPS[dir] << 8) + (SPRITE_STEPS[sideDir] << 7);
            stepY = (ANIM_STEPS[dir] << 8) + (ANIM_STEPS[sideDir] << 7);
        }

        if (stepX == 0 && stepY == 0) {
            this.setState(0);
        } else {
            // 0x80 is held only during slideMove, which reports the end point in game.hitX and
            // game.hitY.
            this.flags |= 0x80;
            int fromX = this.intData[0];
            int fromY = this.intData[1];
            game.slideMove(fromX, fromY, fromX + stepX, fromY + stepY);
            this.intData[0] = game.hitX;
            this.intData[1] = game.hitY;
            this.posX = game.hitX >> 6;
            this.posY = game.hitY >> 6;
            this.flags &= ~0x80;
            // After a move, inputState alone chooses between the plain moving state 1 and the
            // enemy-facing state 2.
            if (this.state == 2) {
                if (game.inputState == 0) {
                    this.setState(1);
                }
            } else if (game.inputState == 1) {
                this.setState(2);
            }
        }
    }

    private boolean canSee(Counter other, int x, int y) {
        // quadrant of the other sprite relative to (x, y), compared with the facing
        int quadrant = x - other.posX >> 31 & 1 | other.posY - y >> 30 & 2;
        byte facing = this.byteStats[0];
        // Each facing accepts the two quadrants on its side. Facing 0 accepts 2 and 3 (above), 1
        // accepts 1 and 3 (right), 2 accepts 0 and 1 (not above), and 3 accepts 0 and 2 (not
        // right). Anything behind the facing is unseen.
        if (2 - ((facing ^ facing >> 1) & 1) != quadrant && (facing - 2 >> 31 & 3) != quadrant) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This returns the squared distance, or Integer.MIN_VALUE when the other sprite is outside,
     * has its path blocked, or fails isBlocked. The other sprite's flags are restored exactly
     * afterwards.
     */
    private int scoreTarget(Counter other) {
        int dx = this.posX - other.posX;
        int dy = other.posY - this.posY;
        int score = dx * dx + dy * dy;
        if (game.isOutside(other.getFrameBox())) {
            score = Integer.MIN_VALUE;
        } else {
            int savedFlags = other.flags;
            other.flags |= 0x80;
            if (game.isPathBlocked(this.posX, this.posY, other.posX, other.posY)) {
                score = Integer.MIN_VALUE;
            } else if (!other.canInteract()) {
                score = Integer.MIN_VALUE;
            }

            other.flags = savedFlags;
        }

        return score;
    }

    public final void findTarget(boolean force, boolean fromNearest) {
        Counter current = game.enemySprite;
        int currentScore = Integer.MIN_VALUE;
        // The current target is dropped when it scores unusable or lies behind the facing, and its
        // effect is switched off.
        if (current != null && ((currentScore = this.scoreTarget(current)) == Integer.MIN_VALUE || !this.canSee(current, this.posX, this.posY))) {
            current.applyEffect(false);
            current = null;
            game.enemySprite = null;
            currentScore = Integer.MIN_VALUE;
        }

        if (force || current == null) {
            // With fromNearest, any visible candidate qualifies. Otherwise only candidates farther
            // than the current target do, so repeated calls cycle outward. When none is farther,
            // the choice wraps to the nearest one.
            int threshold = fromNearest ? Integer.MIN_VALUE : currentScore;
            Counter nearest = null;
            int nearestScore = Integer.MIN_VALUE;
            Counter next = null;
            int nextScore = Integer.MIN_VALUE;

            // Only actors from bulletCount up to spriteCount are considered as targets.
            for (int index = game.bulletCount; index < game.spriteCount; ++index) {
                Counter candidate = game.sprites2[index];
                if ((game.inputState == 0 || (candidate.flags & 0x8e000) != 0) && candidate.canInteract()) {
                    int score = Integer.MIN_VALUE;
                    if (this.canSee(candidate, this.posX, this.posY)) {
                        score = this.scoreTarget(candidate);
                    }

                    if (score != Integer.MIN_VALUE) {
                        // Scores are squared distances, so a lower score means a closer candidate.
                        if (nearestScore == Integer.MIN_VALUE || nearestScore > score) {
                            nearest = candidate;
                            nearestScore = score;
                        }

                        // closest candidate farther than the current one, for cycling targets
                        if (score > threshold && (nextScore == Integer.MIN_VALUE || nextScore > score)) {
                            next = candidate;
                            nextScore = score;
                        }
                    }
                }
            }

            Counter chosen;
            if ((chosen = next == null ? nearest : next) != null) {
                if (current != null) {
                    current.applyEffect(false);
                }

                chosen.applyEffect(true);
                current = chosen;
                game.anchor.reset();
            }

            game.enemySprite = current;
        }
    }

    public final void handleAction(int action) {
        if (game.enemySprite == null) {
            game.showHint(-1, 0);
        } else {
            Counter enemy = game.enemySprite;
            faceTowards(enemy.posX, enemy.posY);

            if (action == 10) {
                if (game.enemySprite.state != 3 && game.enemySprite.shortStats[15] >= 0) {
                    game.setValue(game.enemySprite.shortStats[15], 0);
                    game.enemySprite.approach(game.playerSprite);
                    // Setting this to -1 makes the value write happen only once per target.
                    game.enemySprite.shortStats[15] = -1;
                }

                if (game.enemySprite != null) {
                    game.enemySprite.applyEffect(false);
                    game.enemySprite = null;
                }
            } else {
                Counter fx;
                if (action == 12) {
                    game.enemySprite.setState2(12);
                    game.enemySprite.shortStats[9] = 100;
                    game.enemySprite.applyEffect(false);
                    game.enemySprite = null;
                    game.addTileCount(2, -1);
                    fx = game.newSprite(13);
                    fx.spawn(game.playerSprite.posX, game.playerSprite.posY - 20, 10, 200);
                    fx.setTimers(-1, 2, 1);
                    game.addSprite(fx);
                } else if (action == 11) {
                    if (game.enemySprite.type == 9) {
                        game.enemySprite.shortStats[9] = 100;
                        game.enemySprite.shortStats[6] = game.enemySprite.shortStats[9];
                        game.addTileCount(0, -1);
                        fx = game.newSprite(13);
                        fx.spawn(game.playerSprite.posX, game.playerSprite.posY - 41, 10, 198);
                        fx.setTimers(-1, 2, 1);
                        game.addSprite(fx);
                    }

                    if (game.enemySprite != null) {
                        game.enemySprite.applyEffect(false);
                        game.enemySprite = null;
                    }
                } else if (action == 8) {
                    setState(3);
                    this.intData[2] = action;
                    game.enemySprite.applyEffect(false);
                    game.resetState();
                    if (game.enemySprite.type == 19 && (game.enemySprite.shortStats[0] != -1)) {
                        game.setValue(game.enemySprite.shortStats[0], 0);
                    }
                } else if (action == 4 || action == 5) {
                    this.byteStats[3] = 6;
                    if (game.enemySprite.type == 12) {
                        setState(6);
                    } else if (state != 6 && state != 3) {
                        setState(3);
                    }
                    this.intData[2] = action;
                    this.intData[4] = game.enemySprite.posX;
                    this.intData[5] = game.enemySprite.posY;
                    this.intData[3] = 0xffffff;
                    game.setMode(game.bitValue(action));
                }
                else if ((game.bitValue(action) & 0x3ff) != 0) {
                    if (state != 6 && state != 3) {
                        setState(3);
                    }
                    this.intData[2] = action;
                    this.intData[4] = game.enemySprite.posX;
                    this.intData[5] = game.enemySprite.posY;
                    this.intData[3] = 0xffffff;
                    game.setMode(game.bitValue(action));
                }
            }
        }
    }

    public final void drawPlayerHealthBar(Graphics g) {
        int x = this.posX - 8 - game.offsetX;
        int y = this.posY - 40 - game.offsetY;
        int color = 65280;

        // At 50 or more the bar uses the alternate colour steadily. Below that it shows it 4 ticks
        // out of every 6.
        if (this.intData[11] > 0 && (this.intData[11] >= 50 || this.intData[11] % 6 < 4)) {
            color = 16777215;
        }

        // byteStats[2] 125 gives a full 15-pixel bar. 50 gives 6.
        Counter.drawBar(g, x, y, this.byteStats[2] * 15 / 125, color);
    }

    public final boolean isStunned() {
        return this.intData[11] > 0;
    }

    public final void spawnSummon() {
        // The summon fires at exactly 42, and the counter is reset so it fires once.
        if (this.intData[8] == 42) {
            game.markDone(32);

            this.intData[8] = 0;

            int harvesterId;
            game.findSprite(harvesterId = game.addNewSprite(5)).resetPath();

            this.intData[9] = harvesterId;
            Counter fx;
            (fx = game.newSprite(13)).spawn(this.posX, this.posY - 20, 10, 178);
            game.addSprite(fx);
            game.playSound(1);
        }
    }

    public final boolean isReady() {
        // A summon is ready only below 40 and with status bit 128 set.
        return this.intData[8] < 40 && (this.intData[10] & 128) != 0;
    }

    public final void showInfo(int status) {
        game.currentLevel2 |= status;
        this.intData[10] |= status;
        TextBuffer text = new TextBuffer(250);

        int bit;
        // firstSetBit returns Integer.MIN_VALUE when status has no bit set, and then nothing is
        // shown.
        if ((bit = game.firstSetBit(status)) != Integer.MIN_VALUE) {
            TextBuffer name = FontRenderer.getText(bit + 171, null);
            text.append(name);
            text.append(" : ");
            text.append(FontRenderer.getText(bit + 184, name));
            game.showText(text, 1, 213);
        }
    }

    public final void addStatus(int status) {
        this.intData[10] |= status;
    }

    public final void removeStatus(int status) {
        this.intData[10] &= ~status;
    }

    private boolean checkDeath() {
        if (this.shortStats[2] <= 0) {
            this.shortStats[2] = 0;
            // This must be cleared before setMode(12), or the guard that allows only modes 1, 8
            // and 10 would reject the switch while it is positive.
            this.shortStats[8] = 0;
            this.shortStats[7] = 75;
            this.byteStats[15] = 0;
            this.setMode(12);
            return true;
        } else {
            return false;
        }
    }

    public final void setMode(int g) {
        if (this.state == g) {
            return;
        }
        // While shortStats[8] is positive, only modes 1, 8 and 10 can be entered.
        if (this.shortStats[8] > 0 && g != 1 && g != 8 && g != 10) {
            return;
        }
        // Leaving mode 8 or 10 for any mode other than 12 runs checkDeath first. If that switches
        // to 12 itself, the rest of this call is skipped.
        if (this.state != 8 && this.state != 10 || g == 12 || !this.checkDeath()) {
            this.state = g;
            this.flags &= ~0x1000;
            if (this.state != 0 && this.state != 3) {
                this.flags &= ~0x10;
            }

            // 0x400 is set only in modes 0, 3, 15 and 16. The health bar is hidden in those same
            // modes.
            if (this.state != 0 && this.state != 3 && this.state != 15 && this.state != 16) {
                this.flags &= ~0x400;
            } else {
                this.flags |= 0x400;
            }

            switch (g) {
                case 3:
                    if (this.target == null) {
                        this.target = game.playerSprite;
                    }
                    break;

                case 4:
                case 5:
                case 6:
                    if (this.target != null) {
                        this.turnToward(this.target);
                    }
                    break;

                case 15: {
                    if (this.target != null) {
                        this.turnToward(this.target);
                    }

                    this.flags &= ~0x10;
                    Counter fx = game.newSprite(204);
                    fx.posX = this.posX;
                    fx.posY = this.posY;
                    fx.setAnimation(0);
                    game.addSprite(fx);
                    break;
                }

                case 16: {
                    Counter fx = game.newSprite(204);
                    fx.posX = this.posX;
                    fx.posY = this.posY;
                    fx.setAnimation(1);
                    game.addSprite(fx);
                    this.flags |= 0x80;
                    break;
                }
            }

            int animId = -1;
            switch (g) {
                case 0:
                case 1:
                case 3:
                    animId = 4;
                    break;

                case 2:
                    animId = 0;
                    break;

                case 4:
                    animId = 8;
                    this.flags |= 0x1000;
                    break;

                case 5:
                    animId = 12;
                    this.flags |= 0x1000;
                    break;

                case 6:
                    animId = 36;
                    this.flags |= 0x1000;
                    break;

                case 7:
                    animId = 16;
                    this.flags |= 0x1000;
                    break;

                case 8:
                    animId = 20;
                    break;

                case 10:
                    animId = 24;
                    this.flags |= 0x1000;
                    break;

                case 11:
                    animId = 28;
                    break;

                case 12:
                    this.flags |= 0x1000;
                    // The death animation restarts only when it is not already showing for the
                    // current facing.
                    if (this.animIndex != 24 + this.getFacing()) {
                        animId = 24;
                    }
                    break;

                case 15:
                    animId = 40;
                    break;

                case 16:
                    animId = 44;
            }

            if (animId != -1) {
                this.setAnimation(animId + this.getFacing());
            }
        }
    }

    private void reorient(int animId) {
        int prevFacing = this.getFacing();
        this.turnToward(this.target);
        if (prevFacing != this.getFacing()) {
            // The frame index is carried over so the new facing continues mid-cycle.
            int prevFrame = this.animFrame;
            this.setAnimation(animId + this.getFacing());
            this.animFrame = prevFrame;
        }
    }

    private boolean stepToward(int step, boolean turn) {
        int dx = this.shortStats[0] - this.posX;
        int dy = this.shortStats[1] - this.posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        if (turn) {
            this.setFacing(directionOf(dx, dy));
        }

        // Within step, measured as Manhattan distance, the sprite snaps onto the target in
        // shortStats[0] and [1].
        if (distance <= step) {
            this.posX = this.shortStats[0];
            this.posY = this.shortStats[1];
            return true;
        }

        // step along the major axis, in 1/64 units
        int major = absX > absY ? absX : absY;
        // This steps along the major axis in 1/64 units. Example: dx = 30, dy = 10, step 4 gives a
        // major of 30, stepX 256 (4 px) and stepY 85 (1.33 px, truncated to 1 px after >> 6). The
        // sub-pixel remainder is lost on each call.
        int stepX = (dx * step << 6) / major;
        int stepY = (dy * step << 6) / major;
        int nextX = (this.posX << 6) + stepX >> 6;
        int nextY = (this.posY << 6) + stepY >> 6;
        // When the next point is not clear, the sprite stays put and false is returned.
        if (isClearPath(this, nextX, nextY)) {
            this.posX = nextX;
            this.posY = nextY;
            return true;
        }
        return false;
    }

    public final void drawHealthBar(Graphics g) {
        if (this.state != 0 && this.state != 3 && this.state != 15 && this.state != 16) {
            int x = this.posX - 7 - game.offsetX;
            int y = this.posY - 48 - game.offsetY;

            // Modes 10 and 11 draw the bar lower.
            if (this.state == 10 | this.state == 11) {
                y = this.posY - 32 - game.offsetY;
            }

            // Width is current over maximum times 15, so shortStats[4] must be non-zero.
            Counter.drawBar(g, x, y, this.shortStats[2] * 15 / this.shortStats[4], 0xff2222);
        }
    }

    private void resetToIdle() {
        this.byteStats[17] = this.byteStats[10];

        if (this != game.enemySprite) {
            // Every sprite except the current enemy gets twice the value copied from
            // byteStats[10].
            this.byteStats[17] <<= 1;
        }

        this.setMode(1);
    }

    private void updateAnimation() {
        // byteStats[1] is the frame and byteStats[0] the sequence, and -1 in either means none is
        // running. A target with 0x4000 forces sequence 9.
        byte frame = this.byteStats[1];
        byte sequence = this.byteStats[0];
        byte nextFrame;
        if ((this.target.flags & 0x4000) != 0) {
            sequence = 9;
            nextFrame = 0;
        } else if (sequence != -1 && frame != -1) {
            if ((nextFrame = (byte)(frame + 1)) >= animFrames[this.byteStats[7]][sequence].length) {
                // Sequence is byteStats[8] * 4, plus 2 unless this is the enemy sprite, plus 1
                // unless the relation is 1. Example: byteStats[8] 2, not enemy, relation 1 gives
                // 10. The sum must fit in a byte.
                sequence = (byte)((this.byteStats[8] << 2) + (this == game.enemySprite ? 0 : 2) + (this.getRelation(this.target) == 1 ? 0 : 1));
                nextFrame = 0;
            }
        } else {
            sequence = (byte)((this.byteStats[8] << 2) + (this == game.enemySprite ? 0 : 2) + (this.getRelation(this.target) == 1 ? 0 : 1));
            nextFrame = 0;
        }

        this.byteStats[0] = sequence;
        this.byteStats[1] = nextFrame;
        int move = this.currentMove();
        this.byteStats[13] = (byte)animTable[this.byteStats[7]][toSpriteIndex(move)];
    }

    private void chooseTarget() {
        byte frame = byteStats[1];
        byte sequence = byteStats[0];

        // At the start of a sequence, sometimes switch to another nearby living target
        if (frame == 0 && isOnScreen() && (target.flags & 0x4000) == 0 && Engine2d.randomBelow(100) < 40) {
            Counter player = Engine2d.playerSprite;
            Counter first = Engine2d.findSprite(byteStats[5]);
            Counter second = Engine2d.findSprite(byteStats[6]);

            // Partners count as alive through shortStats[6] and the player through byteStats[2],
            // the same fields hasRemaining uses for types 9 and 0.
            boolean firstAvailable = isWithinRange(first.posX, first.posY) && first.shortStats[6] > 0;
            boolean secondAvailable = isWithinRange(second.posX, second.posY) && second.shortStats[6] > 0;
            boolean playerAvailable = isWithinRange(player.posX, player.posY) && player.byteStats[2] > 0;

            int choice = Engine2d.randomBelow(3);

            // An unavailable pick leaves the current target unchanged. Choice 0 always goes to the
            // player check.
            if (choice == 1 && firstAvailable) {
                target = first;
            }

            if (choice == 2 && secondAvailable) {
                target = second;
            }

            if ((choice == 0 || target == null) && playerAvailable) {
                target = player;
            }
        }

        if (frame != -1) {
            // The frame advances before the bounds check below, so currentMove never reads past
            // the end of a sequence. A frame of -1 stays -1 and forces a new sequence.
            frame++;
        }

        // When byteStats[4] runs out, sequence 8 is forced and the counter refills to 30.
        if (byteStats[4] <= 0) {
            sequence = 8;
            frame = 0;
            byteStats[4] = 30;
        } else if (sequence == -1 || frame == -1 || frame >= animFrames[byteStats[7]][sequence].length) {
            // Once shortStats[2] drops below half of shortStats[4], this latches to 1 and is not
            // cleared here, so later sequences come from the upper set.
            if (byteStats[8] == 0 && shortStats[2] < shortStats[4] / 2) {
                byteStats[8] = 1;
            }

            // Any relation other than 1, including -1 off screen, counts as side 1.
            int side = getRelation(target) == 1 ? 0 : 1;

            // Sequences 0..7 come from three bits: byteStats[8] picks the upper four, a non-player
            // target adds 2 and the side adds 1. byteStats[8] = 1 against a partner on side 1
            // gives 4 + 2 + 1 = 7. Sequence 8 is kept for the refill case above.
            sequence = (byte) ((byteStats[8] << 2) + (target == Engine2d.playerSprite ? 0 : 2) + side);
            frame = 0;
        }

        byteStats[0] = sequence;
        byteStats[1] = frame;

        int move = currentMove();

        byteStats[13] = (byte) Counter.animTable[byteStats[7]][toSpriteIndex(move)];
    }

    private int currentMove() {
        // -1 means no move: no target, or no current sequence or frame.
        if (target != null && byteStats[0] != -1 && byteStats[1] != -1) {
            return animFrames[byteStats[7]][byteStats[0]][byteStats[1]];
        }

        return -1;
    }

    /**
     * Moves 0..2 map to columns 3..5; anything else, including -1 for no current move, maps to
     * column 6.
     */
    private static int toSpriteIndex(int i) {
        if (i == 0) {
            return 3;
        }
        if (i == 1) {
            return 4;
        }
        if (i == 2) {
            return 5;
        }
        return 6;
    }

    private void think() {
        // With no target only mode 1 is set; chooseTarget relies on this check.
        if (target == null) {
            setMode(1);
            return;
        }

        if (byteStats[7] == 2) {
            chooseTarget();
        } else {
            updateAnimation();
        }

        setMode(4);
    }

    private boolean performAction(Counter victim, int move) {
        if (move != -1 && victim != null) {
            // While shortStats[8] is positive, nothing is fired and false is returned.
            if (shortStats[8] > 0) {
                return false;
            }

            byteStats[13] = (byte) animTable[byteStats[7]][toSpriteIndex(move)];

            turnToward(victim);

            Counter projectile = Engine2d.newSprite(11);

            int facing = getFacing();
            // The start point is offset per facing from the two tables, plus 32 on y.
            int startX = this.posX + Counter.animData[facing];
            int startY = this.posY + extraBytes[facing] + 32;
            int aimX = victim.posX;
            int aimY = victim.posY;

            int kind;

            if (move == 1) {
                kind = 2;
            } else if (move == 2) {
                kind = 7;
            } else if (move == 3) {
                // This reads this.target, not victim.
                kind = this.target.type == 0 ? 7 : 3;
            } else {
                kind = 1;
            }

            // Some shots at distant victims are sent slightly off target
            if (byteStats[18] > 0 && (kind == 1 || kind == 2)) {
                int victimX = victim.posX;
                int victimY = victim.posY;
                int dx = this.posX - victimX;
                int dy = this.posY - victimY;

                // Only victims more than 100 units away count, since 100 * 100 = 10000.
                if (dx * dx + dy * dy > 10000) {
                    byteStats[20]++;

                    if (byteStats[20] >= 10) {
                        byteStats[20] = 0;
                    }

                    // byteStats[20] cycles 0..9 over distant shots, and byteStats[18] sets how
                    // many of each ten go wide. With byteStats[18] = 2 the period is 100 / 2 = 50,
                    // so counts 0 and 5 pass (0 % 50 and 50 % 50 are below 10): two shots in ten.
                    if (byteStats[20] * 10 % (100 / byteStats[18]) < 10) {
                        // Gives +30 or -30 degrees when randomBit yields 1 or 0.
                        int spread = 30 * Engine2d.randomBit();

                        if (spread == 0) {
                            spread = -30;
                        }

                        // Adding 360 before the modulo keeps the result in 0..359 when the -30
                        // spread pushes a small angle below zero, e.g. 10 - 30 + 360 = 340.
                        int angle = (Engine2d.atan2Deg((long) dy, (long) dx) + spread + 360) % 360;

                        // Sine and cosine are 16.16 fixed point, so dividing by 65536 leaves an
                        // offset of at most 20 units from the victim.
                        aimX = victimX + 20 * Engine2d.sinDeg(angle) / 65536;
                        aimY = victimY + 20 * Engine2d.cosDeg(angle) / 65536;
                    }
                }
            }

            projectile.launch(kind, startX, startY, 32, aimX, aimY, 32, dataB);
            Engine2d.addSprite(projectile);

            // Groups may react to an incoming shot by summoning or dodging
            if (victim.type == 9) {
                // Any listed state, or byteStats[9] above 20, suppresses the reaction.
                if (projectile != null && victim.byteStats[9] <= 20
                        && (victim.state != 9 && victim.state != 11 && victim.state != 10 && victim.state != 4
                        && victim.state != 5 && victim.state != 6 && victim.state != 7)) {
                    // shortStats[19] is a ten-slot bit mask walked by shortStats[20]. The bit is
                    // read before the index advances, so a mask of 0b101 reacts to the first and
                    // third shot of every ten.
                    boolean reacts = (victim.shortStats[19] & 1 << victim.shortStats[20]) != 0;

                    victim.shortStats[20]++;
                    victim.shortStats[20] %= 10;

                    if (reacts) {
                        // Summoning needs byteStats[9] at 0 or below and 0x100 clear, then sets
                        // byteStats[9] to 50. Otherwise a dodge is tried unless 0x80 is set.
                        if (victim.byteStats[9] <= 0 && (victim.shortStats[5] & 0x100) == 0) {
                            victim.setState2(1);

                            if (victim.byteStats[9] <= 0) {
                                victim.byteStats[9] = 50;

                                int spawned = Engine2d.addNewSprite(5);
                                Engine2d.findSprite(spawned).resetPath();

                                victim.shortStats[17] = (short) spawned;
                            }
                        } else if ((victim.shortStats[5] & 0x80) == 0) {
                            // Offsets come in pairs 180 degrees apart, so both sides are tried at
                            // 60 units from the home point before widening by 15 degrees. At most
                            // ten points are tried.
                            int[] angles = {60, 240, 75, 255, 90, 270, 105, 285, 120, 300};

                            Counter shooter = Engine2d.findSprite(projectile.intData[1]);

                            int baseAngle = Engine2d.atan2Deg((long) (projectile.posY - victim.posY),
                                    (long) (projectile.posX - victim.posX));

                            int index = 0;
                            int dodgeX = 0;
                            int dodgeY = 0;
                            boolean found;

                            // The update part runs after each body, so found tests the point just
                            // computed, and index still advances. On success, dodgeX and dodgeY
                            // keep that point. The single & makes both line checks run every time.
                            for (found = false; index < angles.length && !found;
                                    found = victim.isBlocked(shooter, dodgeX, dodgeY)
                                            & victim.isClearPath(victim, dodgeX, dodgeY), index++) {
                                int angle = (baseAngle + angles[index]) % 360;

                                dodgeX = victim.shortStats[10] + 60 * Engine2d.sinDeg(angle) / 65536;
                                dodgeY = victim.shortStats[11] + 60 * Engine2d.cosDeg(angle) / 65536;
                            }

                            if (found) {
                                victim.shortStats[0] = (short) dodgeX;
                                victim.shortStats[1] = (short) dodgeY;
                                victim.setState2(2);
                            }
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    private boolean isSafeFrom(Counter other) {
        if (!isOnScreen()) {
            return false;
        }

        // A null other gives relation -1, so it counts as safe while on screen.
        return getRelation(other) != 3;
    }

    private int getRelation(Counter other) {
        // -1 means no relation: other is null or this sprite is off screen.
        if (other != null && isOnScreen()) {
            return distanceCategory(other, 40, 72, 96);
        }

        return -1;
    }

    private boolean isHostile(Counter other) {
        int relation = getRelation(other);
        return relation == 1 || relation == 2;
    }

    private boolean isClearPath(Counter other, int x, int y) {
        // Temporarily excluded from its own line checks
        flags |= 0x80;

        // The rays run from (x, y) to other, and the single & makes both casts run.
        boolean clear = !Engine2d.traceLine(x, y, other.posX, other.posY, 3)
                & !Engine2d.rayHit(x, y, other.posX, other.posY, 6);

        flags &= ~0x80;

        return clear;
    }

    private boolean isRecovering() {
        // startSummon sets byteStats[14] to column 1. This is true while the counter is still
        // above column 1 minus column 2; e.g. 40 and 10 give 31..40.
        return byteStats[14] > animTable[byteStats[7]][1] - animTable[byteStats[7]][2];
    }

    private boolean startSummon() {
        // Refuses while the byteStats[14] counter is still positive.
        if (byteStats[14] > 0) {
            return false;
        }

        byteStats[14] = (byte) animTable[byteStats[7]][1];

        if (target != null) {
            turnToward(target);
        }

        int spawned = Engine2d.addNewSprite(5);
        Engine2d.findSprite(spawned).resetPath();

        // The new sprite's id is kept in shortStats[6].
        shortStats[6] = (short) spawned;

        return true;
    }

    public final void reactToAttack(Counter attacker) {
        if (attacker == null) {
            return;
        }
        if (byteStats[2] != 1) {
            return;
        }
        if ((byteStats[22] & 3) == 0) {
            return;
        }
        if (isRecovering()) {
            return;
        }
        if (state != 1 && state != 2 && state != 6 && state != 8) {
            return;
        }
        if (state == 8 && shortStats[2] <= 0) {
            return;
        }
        if (shortStats[8] > 0) {
            return;
        }

        // byteStats[9] is the percent chance to react. Bit 1 of byteStats[22] allows a sidestep
        // against kinds 1 and 2; bit 2 allows a summon when no sidestep happened.
        if (Engine2d.randomBelow(100) < byteStats[9]) {
            boolean dodged = false;

            int kind = attacker.intData[0];
            boolean ranged = kind == 1 || kind == 2;

            // Sidestep to the left or right of the line towards the target
            if ((byteStats[22] & 1) != 0 && ranged) {
                boolean moved;

                if (target != null) {
                    int dx = target.posX - posX;
                    int dy = target.posY - posY;
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    int longest = absX > absY ? absX : absY;
                    int stepX;
                    int stepY;

                    if (longest != 0) {
                        // Scales the direction so its longer axis is 26 units, keeping 6
                        // fractional bits through the division. dx = 100, dy = 50 gives 1664 and
                        // 832, or 26 and 13 after the shift.
                        stepX = (dx * 26 << 6) / longest;
                        stepY = (dy * 26 << 6) / longest;
                    } else {
                        stepX = dx * 26 << 6;
                        stepY = dy * 26 << 6;
                    }

                    int offX = stepX >> 6;
                    int offY = stepY >> 6;
                    int firstX;
                    int firstY;
                    int secondX;
                    int secondY;

                    // (-offY, offX) and (offY, -offX) are the two perpendiculars, and the coin
                    // flip decides which side is tried first. When the target shares this
                    // position, both offsets are 0 and both candidates are the current position.
                    if (Engine2d.randomBelow(2) == 0) {
                        firstX = posX - offY;
                        firstY = posY + offX;
                        secondX = posX + offY;
                        secondY = posY - offX;
                    } else {
                        secondX = posX - offY;
                        secondY = posY + offX;
                        firstX = posX + offY;
                        firstY = posY - offX;
                    }

                    if (isClearPath(this, firstX, firstY)) {
                        shortStats[0] = (short) firstX;
                        shortStats[1] = (short) firstY;
                        moved = true;
                    } else if (isClearPath(this, secondX, secondY)) {
                        shortStats[0] = (short) secondX;
                        shortStats[1] = (short) secondY;
                        moved = true;
                    } else {
                        moved = false;
                    }
                } else {
                    moved = false;
                }

                if (moved) {
                    byteStats[12] = 0;
                    byteStats[19] = 10;
                    state = Integer.MIN_VALUE;
                    setMode(2);
                    dodged = true;
                }
            }

            if ((byteStats[22] & 2) != 0 && !dodged && byteStats[14] <= 0) {
                setMode(1);
                startSummon();
            }
        }
    }

    private boolean canBeTargeted(Counter other) {
        if ((other.flags & 0x10) != 0) {
            return false;
        }
        // isOnScreen is tested on this sprite, not on other.
        if (!isOnScreen()) {
            return false;
        }
        return hasRemaining(other);
    }

    /**
     * Types other than 0 and 9 never count, nor does a type 9 in state 12.
     */
    private static boolean hasRemaining(Counter other) {
        short remaining = 0;

        if (other.type == 0) {
            remaining = other.byteStats[2];
        } else if (other.type == 9) {
            remaining = other.shortStats[6];
            if (other.state == 12) {
                return false;
            }
        }

        return remaining > 0;
    }

    private boolean findTarget() {
        boolean found = false;
        Counter candidate = null;

        // Bit 1 of byteStats[21] targets only the player. Bits 4 and 2 select type-9 sprites whose
        // byteStats[2] is 1 or 0.
        if ((byteStats[21] & 1) != 0) {
            candidate = Engine2d.playerSprite;
        } else {
            // The scan starts at Engine2d.TEMP and the first matching type-9 sprite wins. Only
            // that candidate goes to canBeTargeted, and there is no further search if it fails.
            for (int i = Engine2d.bulletCount; i < Engine2d.spriteCount; i++) {
                Counter sprite = Engine2d.sprites2[i];

                if (sprite != null && sprite.type == 9) {
                    if ((byteStats[21] & 4) != 0 && sprite.byteStats[2] == 1) {
                        candidate = sprite;
                        break;
                    }

                    if ((byteStats[21] & 2) != 0 && sprite.byteStats[2] == 0) {
                        candidate = sprite;
                        break;
                    }
                }
            }
        }

        if (candidate == null) {
            return false;
        }

        if (canBeTargeted(candidate)) {
            found = true;
            target = candidate;
        }

        return found;
    }

    private void setTargetPos(short x, short y) {
        shortStats[0] = x;
        shortStats[1] = y;
    }

    public final void assignPair(Counter b1, Counter b2) {
        // chooseTarget looks these ids up again with findSprite, so each dataB must fit in a byte.
        byteStats[5] = (byte) b1.dataB;
        byteStats[6] = (byte) b2.dataB;

        Engine2d.showEffect(nameText(), 1 << Engine2d.lastItem);

        // 284 is 0x100 | 0x10 | 0x08 | 0x04. 0x100 stops the summon reaction in performAction, and
        // 0x10 makes addFlags reset the partner's chain indices and byteStats[7].
        b1.addFlags(284);
        b2.addFlags(284);
    }

    private TextBuffer nameText() {
        switch (byteStats[11]) {
            case 0:
                return FontRenderer.getText(102, null);
            case 2:
                return FontRenderer.getText(108, null);
            default:
                return FontRenderer.getText(106, null);
        }
    }

    private void idleAction() {
        // Perform random action while idle
        if (byteStats[2] == 3 || byteStats[2] == 2) return;
        // Only a timer of exactly 24 rolls. If the special animation is chosen, the timer stays 24
        // and rolls again next call; otherwise it resets. Above 24, the walk starts only once the
        // current animation is idle.
        if (animTimer != 24) {
            if (animTimer > 24) {
                if (isAnimationIdle()) {
                    setAnimation(4 + getFacing());
                    animTimer = 0;
                }
            }
            return;
        }

        // With randomBelow(100) in 0..99, 19 values in 100 pass.
        if (Engine2d.randomBelow(100) > 80) {
            setAnimation(32 + getFacing());
            return;
        }

        animTimer = 0;
    }

    public final void addFlags(int f) {
        // A value of 0 clears all flags
        if (f == 0) {
            shortStats[5] = (short) f;
        } else {
            shortStats[5] = (short) (f | shortStats[5]);
        }

        // 32 and 2 are matched exactly and return before the 0x10 check. Any other call while 0x10
        // is set, even one not adding it, resets the chain indices and byteStats[7].
        if (f == 32) {
            byteStats[0] = 0;
            return;
        }

        if (f == 2) {
            animTimer = 0;
            setState2(2);
            return;
        }

        if ((shortStats[5] & 16) != 0) {
            shortStats[12] = -1;
            shortStats[13] = -1;
            byteStats[7] = 0;
        }
    }

    public final void removeFlags(int f) {
        shortStats[5] = (short) (~f & shortStats[5]);
        // Removing any flag also drops the behaviour mode in byteStats[0] back to 0.
        byteStats[0] = 0;
    }

    public final void setLinkedTarget(int f) {
        shortStats[2] = (short) f;
        Counter b50;

        b50 = Engine2d.findSprite(shortStats[2]);

        if (b50 != null) {
            shortStats[0] = (short) b50.posX;
            shortStats[1] = (short) b50.posY;
        }
    }

    public final void clearChain() {
        short s = shortStats[12];

        // Remove every waypoint of the chain
        while (s != -1) {
            Counter b4 = Engine2d.findSprite(s);

            if (b4 == null) {
                break;
            }

            s = b4.shortStats[2];
            Engine2d.removeSprite(b4);
        }

        shortStats[12] = -1;
        shortStats[13] = -1;
        // shortStats[7] and shortStats[8] hold the last seen player position; -1 means none.
        shortStats[7] = -1;
        shortStats[8] = -1;
        byteStats[7] = 0;
    }

    private static int createWaypoint(Counter b4, int mode, int mode2) {
        int index = Engine2d.addNewSprite(10);
        Counter b50 = Engine2d.findSprite(index);

        // mode and mode2 are the new point's x and y. byteStats[0] stores the direction from b4 to
        // that point.
        b50.byteStats[0] = (byte) directionOf(mode - b4.posX, mode2 - b4.posY);
        b50.posX = mode;
        b50.posY = mode2;
        // decideAction only extends the chain from a tail whose flags lack 0x10.
        b50.flags &= ~0x10;
        return index;
    }

    /**
     * byteStats[0] holds the behaviour mode 0..3. Returns -1 when this call chose an action, and 0
     * otherwise.
     */
    private int decideAction() {
        int dx = Engine2d.playerSprite.posX - posX;
        int dy = Engine2d.playerSprite.posY - posY;
        // 4096 below is 64 squared, so those checks mean within 64 units of the player.
        int distanceSq = dx * dx + dy * dy;

        if (byteStats[0] == 0) {
            if ((shortStats[5] & 0x10) != 0) {
                if (shortStats[12] != -1) {
                    Counter waypoint = Engine2d.findSprite(shortStats[12]);

                    if (canReach(waypoint)) {
                        shortStats[0] = (short) waypoint.posX;
                        shortStats[1] = (short) waypoint.posY;
                        byteStats[0] = 1;
                        setState2(2);
                        return -1;
                    }

                    clearChain();
                }

                if (canReach(Engine2d.playerSprite)) {
                    setState2(1);
                    approach(Engine2d.playerSprite);
                    byteStats[0] = 1;
                    return -1;
                }
            } else if ((shortStats[5] & 0x20) != 0 && distanceSq <= 4096
                    && (shortStats[2] > 0 || shortStats[0] != posX || shortStats[1] != posY)) {
                setState2(2);
                byteStats[0] = 2;
                return -1;
            }

            if ((shortStats[5] & 4) != 0 && scanForTarget()) {
                approach(this.target);
                animTimer = 0;
                shortStats[10] = (short) posX;
                shortStats[11] = (short) posY;
                byteStats[0] = 3;
                return -1;
            }

            if ((shortStats[5] & 1) != 0 && distanceSq <= 4096 && shouldChase()) {
                approach(Engine2d.playerSprite);
                return -1;
            }

            if ((shortStats[5] & 2) != 0 && state != 2 && animTimer == 0) {
                setState2(2);
                return -1;
            }

            if (state == 1) {
                idleAction();
                return -1;
            }

            return 0;
        }

        if (byteStats[0] == 1) {
            // Follow the player, laying waypoints while out of sight
            if ((shortStats[5] & 0x10) != 0) {
                if (!canReach(Engine2d.playerSprite)) {
                    if (shortStats[12] != -1 && shortStats[13] != -1) {
                        Counter last = Engine2d.findSprite(shortStats[13]);

                        if (last != null && (last.flags & 0x10) == 0) {
                            if (!last.canReach(Engine2d.playerSprite)) {
                                // Both coordinates must differ, so a last seen position on the
                                // same row or column as the tail adds no waypoint.
                                if (last.posX != shortStats[7] && last.posY != shortStats[8]) {
                                    short next = (short) createWaypoint(last, shortStats[7], shortStats[8]);
                                    last.shortStats[2] = next;
                                    shortStats[13] = next;
                                }
                            } else {
                                int offX = last.posX - Engine2d.playerSprite.posX;
                                int offY = last.posY - Engine2d.playerSprite.posY;

                                // Compares squared lengths; a radius of 50 means 2500. When the
                                // tail sees the player but is too far, the next waypoint goes on
                                // the flagBytes ring around the player, on the tail's side.
                                if (offX * offX + offY * offY > detectRadius[byteStats[2]] * detectRadius[byteStats[2]]) {
                                    int angle = Engine2d.atan2Deg((long) offY, (long) offX);
                                    short next = (short) createWaypoint(last,
                                            (short) (Engine2d.playerSprite.posX
                                                    + flagBytes[byteStats[2]] * Engine2d.sinDeg(angle) / 65536),
                                            (short) (Engine2d.playerSprite.posY
                                                    + flagBytes[byteStats[2]] * Engine2d.cosDeg(angle) / 65536));
                                    last.shortStats[2] = next;
                                    shortStats[13] = next;
                                }

                                shortStats[7] = (short) Engine2d.playerSprite.posX;
                                shortStats[8] = (short) Engine2d.playerSprite.posY;
                            }
                        } else if (last == null) {
                            clearChain();
                            return -1;
                        }
                    } else {
                        // Without a last seen position there is nowhere to start the chain.
                        if (shortStats[7] == -1 || shortStats[8] == -1) {
                            return -1;
                        }

                        short first = (short) createWaypoint(this, shortStats[7], shortStats[8]);

                        shortStats[0] = shortStats[7];
                        shortStats[1] = shortStats[8];
                        shortStats[12] = first;
                        shortStats[13] = first;
                    }

                    if (state != 2) {
                        setState2(2);
                    }

                    return 0;
                }

                if (shortStats[12] != -1) {
                    clearChain();
                }

                shortStats[7] = (short) Engine2d.playerSprite.posX;
                shortStats[8] = (short) Engine2d.playerSprite.posY;

                if (distanceSq > detectRadius[byteStats[2]] * detectRadius[byteStats[2]]) {
                    setOrbitPos();

                    if (state != 2) {
                        setState2(2);
                    }

                    return 0;
                }

                if (state == 2) {
                    return 0;
                }
            }

            if ((shortStats[5] & 4) != 0 && scanForTarget()) {
                approach(this.target);
                animTimer = 0;
                shortStats[10] = (short) posX;
                shortStats[11] = (short) posY;
                byteStats[0] = 3;
                return -1;
            }
        } else if (byteStats[0] == 2) {
            if ((shortStats[5] & 0x20) != 0 && distanceSq < 4096
                    && (shortStats[2] > 0 || shortStats[0] != posX || shortStats[1] != posY) && state != 2) {
                setState2(2);
            }

            if ((shortStats[5] & 4) != 0 && scanForTarget()) {
                approach(this.target);
                animTimer = 0;
                shortStats[10] = (short) posX;
                shortStats[11] = (short) posY;
                byteStats[0] = 3;
                return -1;
            }
        } else if (byteStats[0] == 3) {
            // Mode 3 falls back to following when the player is out of range yet visible.
            if ((shortStats[5] & 0x10) != 0
                    && distanceSq > detectRadius[byteStats[2]] * detectRadius[byteStats[2]]
                    && canReach(Engine2d.playerSprite)) {
                byteStats[0] = 1;
                this.target = null;
                shortStats[7] = (short) Engine2d.playerSprite.posX;
                shortStats[8] = (short) Engine2d.playerSprite.posY;
                setOrbitPos();

                if (state != 2) {
                    setState2(2);
                }

                return 0;
            }

            if ((shortStats[5] & 0x20) != 0 && distanceSq < 4096) {
                // -1 clears the stored destination before switching to mode 2.
                shortStats[0] = -1;
                shortStats[1] = -1;
                byteStats[0] = 2;
                this.target = null;

                if (state != 2) {
                    setState2(2);
                }

                return 0;
            }

            if (state == 1) {
                if (this.target != null) {
                    Counter current = this.target;
                    boolean attackable = (current.flags & 0x400) == 0;

                    // Type 12 targets count only outside states 0, 3, 12 and 16. Other types count
                    // only as 31, 32, or a moving 33.
                    if (current.type == 12) {
                        attackable = attackable & (current.state != 0 && current.state != 16
                                && current.state != 3 && current.state != 12);
                    } else {
                        attackable = attackable & (current.type == 33 && current.isMoving()
                                || current.type == 31 || current.type == 32);
                    }

                    if (attackable && hasClearPath(this.target)) {
                        // A positive byteStats[8] holds off the attack but still returns -1, so
                        // nothing else is tried.
                        if (byteStats[8] <= 0) {
                            turnToward(this.target);
                            setState2(6);
                        }

                        return -1;
                    }
                }

                this.target = null;

                if (scanForTarget()) {
                    approach(this.target);
                    animTimer = 0;
                    byteStats[8] = 0;
                } else {
                    byteStats[0] = 0;
                }

                return -1;
            }
        }

        return 0;
    }

    private boolean canReach(Counter b4) {
        int x2 = b4.posX;
        int y2 = b4.posY;

        return !Engine2d.traceLine(posX, posY, x2, y2, 3) & !Engine2d.rayHit(posX, posY, x2, y2, 6);
    }

    private void setOrbitPos() {
        // Puts the destination flagBytes[byteStats[2]] units from the player, on the line toward
        // this sprite.
        int i = posX - Engine2d.playerSprite.posX;
        int i2 = Engine2d.atan2Deg((long) (posY - Engine2d.playerSprite.posY), (long) i);

        int i3 = Engine2d.playerSprite.posX + flagBytes[byteStats[2]]
                * Engine2d.sinDeg(i2)
                / 65536;
        int i4 = Engine2d.playerSprite.posY + flagBytes[byteStats[2]]
                * Engine2d.cosDeg(i2)
                / 65536;

        shortStats[0] = (short) i3;
        shortStats[1] = (short) i4;
    }

    private void turnToward(Counter b4) {
        setFacing(directionOf(b4.posX - posX, b4.posY - posY));
    }

    public final void approach(Counter b4) {
        // byteStats[2] values 2 and 3 skip turning and walking, as in idleAction.
        if (byteStats[2] != 3 && byteStats[2] != 2) {
            turnToward(b4);
            setAnimation(4 + getFacing());
        }
    }

/**
 * Sprite Counter
 */

    private boolean scanForTarget() {
        // An existing target is kept as is. A new one is searched only when none is set.
        if (target != null) {
            return true;
        }
        Counter best = null;
        int bestDist = -1;
        Counter other;
        // Only sprites from bulletCount up to spriteCount are candidates.
        for (int idx = game.bulletCount; idx < game.spriteCount; ++idx) {
            if ((other = game.sprites2[idx]) != null
                    && (other.flags & 0xE000) != 0
                    && ((other.flags & 0x4000) == 0 || other.target == null || (other.target.flags & 0x30000) != 0)
                    && (other.flags & 0x10) == 0
                    && (other.flags & 0x400) == 0
                    && isWithinRange(other.posX, other.posY)) {
                int dx = other.posX - posX;
                int dy = other.posY - posY;
                int distSq = dx * dx + dy * dy;
                // hasClearPath is evaluated last, so the line trace runs only for sprites nearer
                // than the current best and within 100 (distSq < 10000).
                if ((best == null || distSq < bestDist)
                        && distSq < 10000
                        && hasClearPath(other)) {
                    best = other;
                    bestDist = distSq;
                }
            }
        }
        target = best;
        return target != null;
    }

    private boolean hasClearPath(Counter other) {
        int fromX = this.posX;
        int fromY = this.posY;
        int toX = other.posX;
        int toY = other.posY;
        // A false result from traceLine counts as a clear path.
        if (!game.traceLine(fromX, fromY, toX, toY, 1)) {
            return true;
        } else {
            return false;
        }
    }

    private void storeState() {
        shortStats[4] = (short) this.state;
    }

    private void followChain(boolean flag0) {
        Counter sprite;
        // shortStats[2] holds the id of the next chain sprite. A value of 0 or below ends the
        // chain.
        if (shortStats[2] > 0 && (sprite = game.findSprite(shortStats[2])) != null) {
            if (sprite.shortStats[0] > 0) {
                shortStats[0] = (short) sprite.posX;
                shortStats[1] = (short) sprite.posY;
                this.setFacing(sprite.byteStats[0]);
            }
            // The node's block is set only on the first tick spent at it, and only when flag0 is
            // true.
            if (shortStats[3] == 0 && sprite.shortStats[1] >= 0 && flag0) {
                game.setVariableBlock(sprite.shortStats[1], dataB);
            }

            ++shortStats[3];
            // Without flag0, the chain advances on every call.
            if (shortStats[3] > sprite.shortStats[0] || !flag0) {
                shortStats[2] = sprite.shortStats[2];
                Counter next;
                // If the next id is not found, shortStats[2] still takes it, but the position and
                // tick count stay as they were.
                if (shortStats[2] > 0 && (next = game.findSprite(shortStats[2])) != null) {
                    shortStats[0] = (short) next.posX;
                    shortStats[1] = (short) next.posY;
                    shortStats[3] = 0;
                }
            }
        }
    }

    private boolean hasActiveFlag() {
        return (shortStats[5] & 1) != 0 && shortStats[15] >= 0;
    }

    public final void setState2(int newState) {
        if (this.state == newState) {
            return;
        }
        this.animTimer = 0;
        // 0x1000 is set for every new state. Only states 0..3 and 8 clear it again below.
        this.flags |= 0x1000;
        this.state = newState;
        // When byteStats[2] is 2 or 3, the per-state animation is skipped and animation 0 is
        // always used.
        if (this.byteStats[2] == 3) {
            this.setAnimation(0);
            return;
        }
        if (this.byteStats[2] == 2) {
            this.setAnimation(0);
            return;
        }

        int anim = -1;
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                anim = 4;
                this.flags &= ~0x1000;
                break;
            case 4:
                anim = 24;
                break;
            case 6:
                anim = 8;
                break;
            case 7:
                anim = 12;
                break;
            case 8:
                anim = 20;
                this.flags &= ~0x1000;
                break;
            case 9:
                anim = 24;
                break;
            case 10:
                anim = 24;
                break;
            case 11:
                anim = 28;
                break;
            // State 12 resets shortStats[14] and keeps the current animation. States 5 and those
            // not listed also leave the animation unchanged.
            case 12:
                this.shortStats[14] = 0;
        }
        if (anim != -1) {
            // The base animations are spaced four apart, and the facing is added as an offset.
            this.setAnimation(anim + this.getFacing());
        }
    }

    private boolean canAttack() {
        return this.byteStats[2] != 3
                && (this.shortStats[5] & 8) != 0
                && this.shortStats[6] > 0
                && this.state != 12;
    }

    private boolean shouldChase() {
        // 1048 is 0x418, so any of the bits 0x400, 0x10 or 0x8 blocks chasing.
        if ((this.flags & 1048) != 0) {
            return false;
        } else if (this.state == 0) {
            return false;
        } else {
            int dx = game.playerSprite.posX - this.posX;
            int dy = game.playerSprite.posY - this.posY;
            // 3136 is 56 squared, so nothing beyond 56 units triggers a chase.
            if (dx * dx + dy * dy <= 3136) {
                if (this.state == 5 && game.buffer8[2] > 0 && (game.playerSprite.intData[10] & 4096) != 0) {
                    return true;
                } else if (this.state != 5 && this.state != 12 && this.shortStats[6] < this.shortStats[9] >> 1 && game.buffer8[0] > 0 && (game.playerSprite.intData[10] & 2048) != 0) {
                    return true;
                } else if (this.shortStats[5] == 0) {
                    return false;
                } else {
                    return this.hasActiveFlag();
                }
            } else {
                return false;
            }
        }
    }

    public final void setStateFromTable(int newState) {
        if (this.state == newState) {
            return;
        }
        // Each state takes four bytes in the row picked by byteStats[3]. Byte 0 is the sprite id
        // and byte 1 the animation base. A -1 in either leaves the state unchanged.
        byte[] stateBytes = animTable2[this.byteStats[3]];
        int idx = newState << 2;
        if (stateBytes[idx] != -1 && stateBytes[idx + 1] != -1) {
            this.spriteId = stateBytes[idx];
            this.setAnimation(stateBytes[idx + 1] + this.byteStats[2]);
            if (this.byteStats[0] == 0 && newState == 2) {
                this.animTimer = this.shortStats[0];
            }
            this.state = newState;
            return;
        }
    }

    public final void spawn(int x, int y, int value1, int value2) {
        this.posX = x;
        // A y not more than 10 below offsetY is replaced by offsetY + 20.
        this.posY = y - game.offsetY > 10 ? y : game.offsetY + 20;
        this.shortStats[0] = 0;
        this.shortStats[1] = (short) value1;
        this.shortStats[2] = (short) value2;
        this.shortStats[3] = -1;
        this.shortStats[6] = 33;
        this.shortStats[4] = 0;
        this.animTimer = 0;
    }

    public final void setTimers(int timer1, int timer2, int timer3) {
        // timer2 goes to slot 5 and timer3 to slot 4, in that order.
        shortStats[3] = (short) timer1;
        shortStats[5] = (short) timer2;
        shortStats[4] = (short) timer3;
    }

    private void tickTimer() {
        int t;
        // 32760 marks an endless lifetime
        if ((t = this.shortStats[1]) != 32760) {
            --t;
        }
        if (t <= 0) {
            game.removeSprite(this);
        } else {
            --this.animTimer;
            if (this.animTimer <= 0) {
                // Once the timer runs out, resetting it to 1 makes the sprite rise 3 pixels on
                // every following tick.
                this.posY -= 3;
                this.animTimer = 1;
            }
            this.shortStats[1] = (short) t;
        }
    }

    private void reset() {
        this.state = 0;
        this.shortStats[0] = 0;
    }

    private void enterState(int newState) {
        this.state = newState;
        this.shortStats[0] = 0;
        // Only states 5 and 6 change the animation. Any other state keeps the current one.
        switch (this.state) {
            case 5:
                this.setAnimation(0);
                this.flags |= 0x1000;
                break;
            case 6:
                this.setAnimation(1);
                this.flags &= ~0x1000;
        }
    }

    private void dropItems(boolean flag0) {
        // With flag0, the first shortStats[5] entries of intData go with count shortStats[4].
        // Otherwise the entries from shortStats[5] up to shortStats[0] go with count
        // shortStats[6].
        if (flag0) {
            short count;
            if ((count = shortStats[4]) > 0) {
                int[] items = null;
                if (shortStats[5] > 0) {
                    items = new int[shortStats[5]];
                    for (int i = 0; i < shortStats[5]; ++i) {
                        items[i] = intData[i];
                    }
                }
                game.mainPanel.addEntry(count, items, shortStats[5]);
            }
        } else {
            short count;
            if ((count = shortStats[6]) > 0) {
                int[] items = null;
                int n = 0;
                if (shortStats[0] > 0 && (n = shortStats[0] - shortStats[5]) > 0) {
                    items = new int[n];
                    for (int j = 0; j < n; ++j) {
                        items[j] = intData[j + shortStats[5]];
                    }
                }
                game.mainPanel.addEntry(count, items, n);
            }
        }
    }

    private void setMode2(int mode) {
        if (this.state == mode) {
            return;
        }
        this.state = mode;
    }

    public final void launch(
            int kind,
            int srcX,
            int srcY,
            int srcZ,
            int dstX,
            int dstY,
            int dstZ,
            int extra) {
        int valA = 0;
        int valB = 0;
        int dx = dstX - srcX;
        int dy = dstY - srcY;
        int dz = dstZ - srcZ;

        int base = 0;
        // Kinds not listed keep base 0, which gives a zero velocity.
        switch (kind) {
            case 1:
                base = 6;
                valA = 5;
                valB = 5;
                break;
            case 2:
                base = 9;
                valA = 10;
                valB = 5;
                break;
            case 23:
                base = 9;
                valA = 5;
                valB = 1;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                base = 20;
                valA = kind == 6
                        ? 100
                        : (kind == 7 ? 15 : (kind == 3 ? 30 : (kind == 4 ? 0 : 0)));
                valB = kind == 6 ? 8 : (kind == 7 ? 15 : (kind == 3 ? 10 : (kind == 4 ? 50 : 0)));
                break;
        }

        // no horizontal offset: pick a random diagonal direction
        if (dx == 0 && dy == 0) {
            int rnd;
            if ((rnd = game.randomBelow(2)) > 0) {
                dx = 1;
            } else {
                dx = -1;
            }
            if ((rnd = game.randomBelow(2)) > 0) {
                dy = 1;
            }
            if (rnd == 0) {
                dy = -1;
            }
        }

        // Velocity works out to about base*64 per unit of direction, in the same 1/64 units as
        // ints[5..7]. For example, base 6 with dx 3 and dy 4 gives sqrtInt(1600) = 40, then 24576
        // / 320 = 76, so the velocity is (228, 304), a length near 384 = 6 * 64.
        int speed = base << 6 << 6;
        // dx and dy are never both zero here, so the argument is at least 64. dz is left out, so
        // speedZ scales with the horizontal distance only.
        int dist = game.sqrtInt((dx * dx + dy * dy) << 6);
        speed /= dist << 3;
        int speedUnit = dx * speed;
        int speedY = dy * speed;
        int speedZ = dz * speed;

        int[] ints;
        (ints = this.intData)[0] = (short) kind;
        this.state = 0;
        ints[1] = extra;
        ints[5] = srcX << 6;
        ints[6] = srcY << 6;
        ints[7] = srcZ << 6;
        this.posX = srcX;
        this.posY = srcY;
        ints[11] = 0;
        ints[8] = (short) speedUnit;
        ints[9] = (short) speedY;
        ints[10] = (short) speedZ;
        this.spriteId = 0;
        ints[2] = valA;
        ints[3] = valB;
        // Kinds 1..7 use animation 1 and ints[4] = 3. Kind 8 uses animation 2 and ints[4] = 2.
        // Other kinds keep the current animation.
        switch (kind) {
            case 1:
                this.setAnimation(1);
                ints[4] = 3;
                break;
            case 2:
            case 23:
                this.setAnimation(1);
                ints[4] = 3;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                this.setAnimation(1);
                ints[4] = 3;
                // An extra value of 7 launches these kinds without sound.
                if (extra != 7) {
                    game.playSound(1);
                }
                break;
            case 8:
                this.setAnimation(2);
                ints[4] = 2;
        }
    }

    public final void initialize(short index, int posX, int posY, int tableIdx) {
        this.spriteId = 10;
        this.byteStats[0] = (byte) index;
        this.byteStats[1] = (byte) tableIdx;
        this.byteStats[2] = 0;
        this.byteStats[3] = 1;
        this.intData[0] = 0;
        // Indexes 0..3 map to animIndex 2, 3, 4 and 0. Any other index keeps the previous
        // animIndex.
        switch (index) {
            case 0:
                this.animIndex = 2;
                break;
            case 1:
                this.animIndex = 3;
                break;
            case 2:
                this.animIndex = 4;
                break;
            case 3:
                this.animIndex = 0;
        }
        this.posX = posX;
        this.posY = posY;
        this.type = 19;
        this.delay = 1;
    }

    private void updateState() {
        this.advanceAnimation();
        if ((this.flags & 64) != 0) {
            return;
        }
        if (this.state == 1 && !this.checkReachable()) {
            return;
        }
        switch (this.state) {
            case 0: {
                ++this.animTimer;
                this.intData[9] = 5 * this.animTimer;
                int remaining = 44 - this.intData[3];
                // The climb is capped at 44 minus the start height. Reaching the cap moves to the
                // waiting state 1 in the same tick.
                if (this.intData[9] > remaining) {
                    this.intData[9] = remaining;
                    this.transitionTo(1);
                }
                this.intData[0] = this.intData[3] + this.intData[9];
                // sinDeg and cosDeg results are used as fixed point, with 65536 standing for one.
                int frac = this.intData[8] * this.intData[9] / remaining;
                this.posX = this.intData[1] + frac * game.sinDeg(this.intData[7]) / 65536;
                this.posY = this.intData[2] + frac * game.cosDeg(this.intData[7]) / 65536;
                break;
            }
            case 1:
                ++this.animTimer;
                if (this.animTimer >= 23) {
                    this.animTimer = 0;
                    if (this.target == null) {
                        this.target = game.playerSprite;
                    }

                    if (this.target != null) {
                        this.transitionTo(2);
                        return;
                    }
                }
                break;
            case 2: {
                if (this.intData[3] != 44) {
                    int diff = 44 - this.intData[3];
                    this.intData[3] += diff < 0 ? -2 : 2;
                }
                if (this.intData[10] == 180) {
                    this.transitionTo(1);
                } else {
                    this.intData[10] += 16;
                    if (this.intData[10] > 180) {
                        this.intData[10] = 180;
                    }
                    this.intData[11] = 180 + (this.intData[10] << 1);
                    int dx = this.intData[4] - this.intData[1];
                    int dy = this.intData[5] - this.intData[2];
                    int t = 65536 - game.sinDeg(this.intData[10]) >> 1;
                    int off = -(40 * game.cosDeg(this.intData[11]) / 65536);
                    this.posX = this.intData[1] + dx * t / 65536;
                    this.posY = this.intData[2] + dy * t / 65536;
                    this.intData[0] = this.intData[3] + off;
                    // intData[10] goes 0, 16, ..., 176 and then stops at 180, so the index runs
                    // 0..11 and heightTable needs at least 12 entries.
                    this.animFrame = heightTable[this.intData[10] >> 4];
                    // byteStats[0] is cleared by transitionTo(2), so each throw can hit its target
                    // at most once.
                    if (this.byteStats[0] == 0) {
                        Counter self = this;
                        Counter tgt = this.target;
                        // low enough and within the target's hit box
                        boolean b1 = self.intData[0] <= 48;
                        b1 = b1 && self.posX >= tgt.posX - 16 && self.posX <= tgt.posX + 16;
                        b1 = b1 && self.posY >= tgt.posY - 8 && self.posY <= tgt.posY + 8;
                        if (b1) {
                            self.byteStats[0] = 1;
                            Counter tgt2;
                            if (((tgt2 = this.target).type != 0 || !tgt2.isReady())
                                    && (tgt2.type != 12 || tgt2.byteStats[14] <= animTable[tgt2.byteStats[7]][1] - animTable[tgt2.byteStats[7]][2])) {
                                self.intData[13] = 10;
                                self.intData[14] = game.sprites[self.spriteId]
                                        .getFrameCount(self.intData[13]);
                                self.intData[15] = tgt2.posX;
                                self.intData[16] = this.posY - this.intData[0];
                            }
                            tgt2.onEvent(1, 6, this);
                        }
                    }
                }
                break;
            }
            case 3:
                if (this.isAnimationIdle()) {
                    game.removeSprite(this);
                }
        }
    }

    private void transitionTo(int newState) {
        this.state = newState;
        switch (this.state) {
            case 0: {
                // Math.abs of the remainder keeps the angle in 0..359. The offsets trace an
                // ellipse of radius 40 by 32.
                int absAngle = Math.abs(game.random.nextInt() % 360);
                this.intData[4] = this.posX + 40 * game.sinDeg(absAngle) / 65536;
                this.intData[5] = this.posY + 32 * game.cosDeg(absAngle) / 65536;
                this.intData[6] = 44;
                this.intData[7] = game.atan2Deg(
                        (long) (this.intData[5] - this.intData[2]),
                        (long) (this.intData[4] - this.intData[1])
                );
                this.intData[8] = game.approxHypot(
                        this.intData[4] - this.intData[1],
                        this.intData[5] - this.intData[2]
                );
                this.intData[9] = 0;
                this.animTimer = 0;
                if (this.posY < game.playerSprite.posY) {
                    this.setAnimation(0);
                } else {
                    this.setAnimation(1);
                }
                break;
            }
            case 1: {
                int angleToPlayer = game.atan2Deg(
                        (long) (game.playerSprite.posY - this.posY),
                        (long) (game.playerSprite.posX - this.posX)
                );
                // Only the first entry into state 1 waits from intData[12]. Later entries count up
                // from 0 to the 23-tick threshold.
                if (this.byteStats[3] == 0) {
                    this.animTimer = this.intData[12];
                    this.byteStats[3] = 1;
                } else {
                    this.animTimer = 0;
                }
                this.setAnimation(2 + angleToPlayer / 90);
                this.flags &= ~0x1000;
                break;
            }
            case 2: {
                this.intData[1] = this.posX;
                this.intData[2] = this.posY;
                this.intData[3] = this.intData[0];
                int tx = this.target.posX;
                int ty = this.target.posY;
                int dx = tx - this.intData[1];
                // The 45/37 factor stretches dy to match the 45 by 37 ellipse used for the landing
                // point below.
                int dy = (ty - this.intData[2]) * 45 / 37;
                this.intData[7] = game.atan2Deg((long) dy, (long) dx);
                // nextInt() % 30 can be negative, so the jitter spans -29..29 degrees.
                this.intData[7] = this.intData[7] + game.random.nextInt() % 30;
                this.intData[4] = tx + 45 * game.sinDeg(this.intData[7]) / 65536;
                this.intData[5] = ty + 37 * game.cosDeg(this.intData[7]) / 65536;
                this.intData[10] = 0;
                this.intData[11] = 180;
                this.setAnimation(6 + this.intData[7] / 90);
                this.flags |= 0x1000;
                this.byteStats[0] = 0;
                break;
            }
            case 3:
                if (this.posY < game.playerSprite.posY) {
                    this.setAnimation(2);
                } else {
                    this.setAnimation(5);
                }
                this.flags |= 0x1000;
                this.flags |= 0x80;
        }
    }

    private boolean isMoving() {
        return this.state == 2 || this.state == 1;
    }

    private static void playEffect(boolean isTrue) {
        if (isTrue) {
            game.showHint(166, 16);
        } else {
            game.showHint(-1, 0);
        }
    }

    private void updateAI() {
        // Flag 16 freezes the sprite entirely, including animation. Flag 64 stops only the logic
        // after the animation has advanced.
        if ((this.flags & 16) != 0) {
            return;
        }
        this.advanceAnimation();
        if ((this.flags & 64) != 0) {
            return;
        }
        if (this.state != 4) {
            short t;
            // The despawn countdown is armed only after the sprite has been seen on screen without
            // flag 32. It restarts at 120 each visible tick, and the sprite is removed once it has
            // been off screen that long.
            if (!this.isOnScreen()) {
                if (this.byteStats[0] == 1) {
                    if ((t = this.byteStats[1]) <= 0) {
                        game.removeSprite(this);
                        return;
                    }
                    --t;
                    this.byteStats[1] = (byte) t;
                }
            } else if ((this.flags & 32) == 0) {
                this.byteStats[1] = 120;
                this.byteStats[0] = 1;
                if (this.byteStats[2] > 0) {
                    --this.byteStats[2];
                }
            }
        }

        if (this.byteStats[4] == 1 && this.target == null) {
            this.applyState(9);
        }

        if (this.state == 1 && !this.checkReachable()) {
            return;
        }

        Counter self = this;
        if ((self.flags & 32) == 0 && self.target != null && self.state != 9 && self.collidesWithTarget()) {
            short[] pos;
            // This condition decides whether the sprite attacks (state 6) or backs off to a free
            // spot within 40 and enters state 8.
            if (!(self.target.type == 0 && self.target.isReady())
                    && (self.target.type != 9 || self.target.byteStats[9] <= 20)
                    && (self.target.type != 12 || self.target.byteStats[14] <= animTable[self.target.byteStats[7]][1] - animTable[self.target.byteStats[7]][2])) {
                // States 6, 7 and 10 form the attack sequence 6 -> 7 -> 10 -> 1. A new attack is
                // not started while one is running.
                if (self.state != 6 && self.state != 7 && self.state != 10) {
                    if (self.target.type != 0 || self.target.state == 8) {
                        if (self.target.type == 12) {
                            if (self.target.state != 8) {
                                self.applyState(6);
                            }
                        } else if (self.target.type == 9) {
                            if (self.target.state != 8 && self.target.canAttack()) {
                                self.applyState(6);
                            }
                        }
                    } else {
                        self.applyState(6);
                    }
                }
            } else {
                if ((pos = self.findFreeSpot(40, self.target, false, false)) != null) {
                    self.setTarget(pos[0], pos[1]);
                    self.posX = pos[0];
                    self.posY = pos[1];
                }
                self.applyState(8);
            }
        }

        switch (this.state) {
            case 1: {
                Counter self2 = this;
                if (self2.byteStats[3] > 0) {
                    --self2.byteStats[3];
                }
                if (self2.target == null && self2.byteStats[4] == 0) {
                    self2.target = game.playerSprite;
                }
                if (self2.target != null && self2.isBlocked(self2.target, self2.posX, self2.posY)) {
                    if (self2.byteStats[3] <= 0) {
                        // A target within the nearest distance band is approached from a spot
                        // within 12. Otherwise the radius is 32, and the last argument changes
                        // with it.
                        int range = self2.distanceCategory(self2.target, 12, 32, 64) <= 1 ? 12 : 32;
                        short[] pos;
                        if ((pos = self2.findFreeSpot(range, self2.target, false, range != 12)) != null) {
                            self2.setTarget(pos[0], pos[1]);
                            self2.applyState(2);
                        }
                    }
                }
                break;
            }
            case 2: {
                Counter self2 = this;
                if (target != null && self2.isBlocked(self2.target, self2.posX, self2.posY)) {
                    if (self2.byteStats[2] <= 0) {
                        int range = self2.distanceCategory(self2.target, 12, 32, 64) <= 1 ? 12 : 32;
                        short[] pos;
                        if ((pos = self2.findFreeSpot(range, self2.target, false, range != 12)) != null) {
                            // 30 + nextInt() % 10 lies in 21..39, which fits in the byte.
                            self2.byteStats[2] = (byte) (30 + game.random.nextInt() % 10);
                            self2.setTarget(pos[0], pos[1]);
                            // force applyState to re-enter state 2
                            self2.state = Integer.MIN_VALUE;
                            self2.applyState(2);
                        }
                    }
                    if (!self2.stepTowardGoal(2)) {
                        // 10 + nextInt() % 10 lies in 1..19 ticks before another path search.
                        self2.byteStats[3] = (byte) (10 + game.random.nextInt() % 10);
                        self2.applyState(1);
                    }
                } else {
                    self2.applyState(1);
                    self2.setTarget((short) self2.posX, (short) self2.posY);
                }
                break;
            }
            case 3:
                break;
            case 4: {
                Counter self2 = this;
                if ((this.flags & 32) != 0) {
                    self2.stepTowardGoal(1);
                } else if (self2.isOnScreen()) {
                    self2.applyState(1);
                } else if (!self2.stepTowardGoal(2)) {
                    self2.byteStats[3] = (byte) (10 + game.random.nextInt() % 10);
                    self2.applyState(1);
                }
                break;
            }
            case 5: {
                Counter self2 = this;
                if (this.isAnimationIdle()) {
                    self2.applyState(1);
                }
                break;
            }
            case 6: {
                Counter self2 = this;
                if (this.isAnimationIdle()) {
                    if (self2.target == null) {
                        self2.applyState(1);
                    } else {
                        self2.applyState(7);
                    }
                }
                break;
            }
            case 7: {
                Counter self2 = this;
                if (this.isAnimationIdle()) {
                    self2.applyState(10);
                }
                break;
            }
            case 8: {
                Counter self2 = this;
                if (this.isAnimationIdle()) {
                    // rnd is in -9..9, so both cooldowns land in 21..39.
                    int rnd = game.random.nextInt() % 10;
                    self2.byteStats[2] = (byte) (rnd + 30);
                    self2.byteStats[3] = (byte) (rnd + 30);
                    self2.applyState(1);
                }
                break;
            }
            case 9: {
                Counter self2 = this;
                if (this.isAnimationIdle()) {
                    game.removeSprite(self2);
                }
                break;
            }
            case 10: {
                Counter self2 = this;
                if (this.isAnimationIdle()) {
                    self2.byteStats[2] = (byte) (30 + game.random.nextInt() % 10);
                    self2.byteStats[3] = (byte) (10 + game.random.nextInt() % 10);
                    self2.applyState(1);
                }
            }
        }
    }

// Game object with state machines and helpers for movement, targeting, collision checks and timers.

    private void applyState(int state)
    {
        // Checked before the facing override, so repeating the current state never turns the
        // object.
        if(this.state == state)
            return;
        Counter tgt = target;
        // 1 when the target lies below (larger Y). It is added to animation indices to pick the
        // downward variant, and compared with facing as 0 or 2.
        int below = tgt != null && tgt.posY > posY ? 1 : 0;
        // not facing the target: turn toward it and switch to state 5
        if(tgt != null && getFacing() != below << 1)
        {
            state = 5;
            setFacing(tgt.posY - posY > 0 ? 2 : 0);
        }
        this.state = state;
        flags &= -4097;
        flags &= -129;
        delay = 1;
        // Bit 0x400 is set only for states 0, 3, 4 and 9 here; setState3 uses a different set.
        if(this.state != 0 && this.state != 4 && this.state != 3 && this.state != 9)
            flags &= -1025;
        else
            flags |= 1024;
        switch(this.state)
        {
        default:
            break;

        case 1: // '\001'
            setAnimation(below);
            break;

        case 2: // '\002'
            setAnimation(below + 2);
            break;

        case 3: // '\003'
            setAnimation(below + 2);
            break;

        case 4: // '\004'
            // State 4 heads for a fixed point relative to the view origin and faces it.
            setTarget((short)(World.offsetX + 64), (short)(World.offsetY + 74));
            setFacing(World.offsetY + 74 - posY > 0 ? 2 : 0);
            setAnimation((World.offsetY + 74 <= posY ? 0 : 1) + 2);
            break;

        case 5: // '\005'
            setAnimation(below + 16);
            break;

        case 6: // '\006'
            setAnimation(below + 4);
            break;

        case 7: // '\007'
        {
            int side = 0;
            int offsetX = 0;
            int offsetY = -13;
            // Needs a non-null target. A ±4 px dead zone keeps side 0 (centre); side 1 is left,
            // side 2 right.
            if(tgt.posX < posX - 4)
            {
                side = 1;
                offsetX = -10;
                offsetY = -8;
            } else
            if(tgt.posX > posX + 4)
            {
                side = 2;
                offsetX = 10;
                offsetY = -8;
            }
            // Example: target to the left and below gives 6 + 2 + 1 = 9.
            setAnimation(6 + (side << 1) + below);
            if(collidesWithTarget())
            {
                tgt.onEvent(1, 7, this);
                Counter spawned = World.findSprite(World.addNewSprite(5));
                // The Y offset is mirrored when the target is above.
                int dirY = below == 0 ? 1 : -1;
                // addNewSprite may yield no sprite; the effect is then skipped, but the event
                // above is still sent.
                if(spawned != null)
                {
                    spawned.posX = posX + offsetX;
                    spawned.posY = posY + dirY * offsetY;
                    spawned.spriteId = 0;
                    spawned.flags |= 2048;
                    spawned.delay = 1;
                    spawned.setAnimation(4);
                }
            }
            break;
        }

        case 8: // '\b'
            setAnimation(below + 16);
            break;

        case 9: // '\t'
            setAnimation(below + 14);
            break;

        case 10: // '\n'
            setAnimation(below);
            break;
        }
    }

    private int[] getBounds()
    {
        // 24×24 box centred on this object; collidesWithTarget tests it against an 8×8 box around
        // the target.
        return World.setRect(new int[4], posX - 12, posY - 12, 24, 24);
    }

    private boolean collidesWithTarget()
    {
        int ai[] = new int[4];
        World.setRect(ai, target.posX - 4, target.posY - 4, 8, 8);
        boolean res = World.rectsOverlap(getBounds(), ai);
        return res;
    }

    private boolean stepTowardGoal(int step)
    {
        
        int dx = (int)shortStats[0] - posX;
        int dy = (int)shortStats[1] - posY;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // A Manhattan distance of 2 or less counts as arrived. This also keeps the larger axis
        // nonzero for the divisions below.
        if((dx = adx + ady) <= 2)
            return false;
        if(dx <= step && isBlocked(this, shortStats[0], shortStats[1]))
        {
            posX = shortStats[0];
            posY = shortStats[1];
            return false;
        }
        dx = adx <= ady ? ady : adx;
        // Fixed point with 6 fractional bits, scaled so the longer axis moves exactly step pixels.
        // Example: offset (30, 10) and step 2 give x += 3840/30 = 128 (2 px) and y += 1280/30 =
        // 42, which floors away after >> 6 when posY has no fraction.
        adx = (((int)shortStats[0] - posX) * step << 6) / dx;
        ady = (((int)shortStats[1] - posY) * step << 6) / dx;
        adx = (posX << 6) + adx;
        ady = (posY << 6) + ady;
        dx = adx >> 6;
        ady >>= 6;
        // The position changes only when isBlocked returns true for the new point. Otherwise the
        // step is dropped and false is returned.
        boolean flag = isBlocked(this, dx, ady);
        if(flag)
        {
            posX = dx;
            posY = ady;
            return true;
        } else
        {
            return false;
        }
    }

    private void setTarget(short x, short y)
    {
        shortStats[0] = x;
        shortStats[1] = y;
    }

    private void init()
    {
        flags |= 0x4000;
        byteStats = new byte[4];
        shortStats = new short[2];
        intData = new int[9];
        shortStats[0] = -1;
        shortStats[1] = -1;
        byteStats[1] = 120;
        byteStats[2] = (byte)(50 + (World.random.nextInt() % 10));
        byteStats[3] = (byte)(10 + (World.random.nextInt() % 10));
        delay = 1;
        state = 2;
        spriteId = 14;
        target = null;
    }

    private void tick()
    {
        advanceAnimation();
        // Bit 0x40 freezes behaviour, but the animation still advances.
        if((flags & 0x40) != 0)
            return;
        if(!isOnScreen())
        {
            // Only objects with byteStats[0] == 1 expire. Starting from 120, removal comes on the
            // 121st consecutive off-screen tick.
            if(byteStats[0] == 1)
            {
                // when not on screen, use timer
                if(byteStats[1] <= 0)
                {
                    World.removeSprite(this);
                    return;
                } else
                {
                    byteStats[1]--;
                }
            }
        } else
        {
            byteStats[1] = 120;
            // This cooldown counts down only while on screen; chaseTarget acts only once it
            // reaches 0.
            if(byteStats[2] > 0)
                byteStats[2]--;
        }
        if(state == 1 && !checkReachable())
            return;
        if(state != 3 && state != 7 && target != null)
        {
            // close enough
            if(overlapsTarget())
            {
                if(target.type == 0 && target.isReady() || target.type == 9 && target.byteStats[9] > 20)
                {
                    short[] xy;
                    if((xy = findFreeSpot(15, target, false, true)) != null)
                    {
                        setTargetTile(xy[0], xy[1]);
                        posX = xy[0];
                        posY = xy[1];
                    }
                    byteStats[3] = 15;
                    setState3(6);
                } else
                if(state == 5 && (target.type == 0 && target.state != 8 || target.type == 9 && target.state != 8 && target.canAttack()))
                {
                    if(target == null)
                        setState3(1);
                    else
                        target.onEvent(1, 5, this);
                }
            }
        }
        switch(state)
        {
        default:
            break;

        case 3: // '\003'
            if(isOnScreen())
                setState3(1);
            break;

        case 1: // '\001'
            if(byteStats[3] > 0)
                byteStats[3]--;
            if(target == World.playerSprite || isOnScreen())
            {
                if(target == null)
                    target = World.playerSprite;
                if(isBlocked(target, posX, posY))
                    chaseTarget();
            }
            break;

        case 5: // '\005'
            if(target == null)
                break;
            boolean flag = false;
            if(!overlapsTarget())
            {
                // intData holds a jump in 1/64 px: [0],[1] position, [2] height, [3],[4] ground
                // velocity, [5] vertical velocity, [6],[7] acceleration and its running sum, [8]
                // is 1 while rising. The jump goes on while height after this step stays above 6
                // px; the 384 loaded by setState3(4) is exactly 6 px.
                int tmp = (intData[2] + intData[5]) >> 6;
                if(tmp > 6)
                {
                    intData[0] += intData[3];
                    intData[1] += intData[4];
                    intData[2] += intData[5];
                    if(intData[8] == 1)
                    {
                        intData[7] -= intData[6];
                        intData[2] += intData[7];
                        // Above 24 px the rise ends and the vertical velocity flips.
                        if(intData[2] >> 6 > 24)
                        {
                            intData[8] = 0;
                            intData[5] = -intData[5];
                        }
                    } else
                    {
                        intData[7] += intData[6];
                        intData[2] += intData[7];
                    }
                    tmp = intData[0] >> 6;
                    int ay = intData[1] >> 6;
                    if(World.isTileBlocked(tmp, ay))
                    {
                        // A blocked tile reverses facing and leaves flag false, which ends the
                        // jump in state 1.
                        setFacing((getFacing() + 2) % 4);
                    } else
                    {
                        posX = tmp;
                        posY = ay;
                        flag = true;
                    }
                }
            }
            if(!flag)
                setState3(1);
            else
            if(animIndex != 0 + getFacing())
                setAnimation(0 + getFacing());
            if(state == 1)
            {
                // setState3(1) has just set both timers to 1..19; leaving a jump lengthens them to
                // 11..29.
                byteStats[3] += 10;
                byteStats[2] += 10;
            }
            break;

        case 2: // '\002'
            if(target == null || !canBeTargeted(target))
            {
                setState3(1);
                setTargetTile((short)posX, (short)posY);
                break;
            }
            // chaseTarget may switch state, so the step is taken only if still in state 2.
            chaseTarget();
            if(state != 2)
                break;
            // Also false on arrival, so reaching the goal returns to state 1.
            if(!stepTowardTarget(2))
            {
                setState3(1);
                break;
            }
            if(animIndex != 4 + getFacing())
                setAnimation(4 + getFacing());
            break;

        case 4: // '\004'
            if(!isAnimationIdle())
                break;
            if(target == null)
                setState3(1);
            else
                setState3(5);
            break;

        case 6: // '\006'
            if(byteStats[3] > 0)
                byteStats[3]--;
            // Leaves state 6 only once the animation has ended and the timer has run out. Until
            // then it keeps drifting 8 px per tick toward the goal.
            if(isAnimationIdle() && byteStats[3] <= 0)
            {
                setState3(1);
                break;
            }
            stepTowardTarget(8);
            break;

        case 7: // '\007'
            if(isAnimationIdle())
                World.removeSprite(this);
            break;
        }
    }

    private void chaseTarget()
    {
        // Category 0 or 1 counts as near. Near searches a free spot within 12, far within 51.
        boolean flag = distanceCategory(target, 12, 51, 64) <= 1;
        if(flag && !World.isBlocked(posX, posY) && isBlocked(target, posX, posY))
        {
            if(byteStats[2] > 0)
                return;
            setState3(4);
            return;
        }
        short[] xy;
        if(byteStats[2] > 0 || (xy = findFreeSpot(flag ? 12 : 51, target, false, true)) == null)
        {
            return;
        } else
        {
            // Restart the cooldown at 1..19 ticks after choosing a new spot.
            byteStats[2] = (byte)(10 + (World.random.nextInt() % 10));
            setTargetTile(xy[0], xy[1]);
            // Setting a state no case uses defeats the same-state early return in setState3, so
            // state 2 is entered again and its animation restarted even when already chasing.
            state = 0x80000000;
            setState3(2);
            return;
        }
    }

    private void setState3(int state)
    {
        if(this.state == state)
            return;
        this.state = state;
        flags &= -4097;
        flags &= -129;
        if(this.state == 3 || this.state == 7)
            flags |= 1024;
        else
            flags &= -1025;
        switch(this.state)
        {
        default:
            break;

        case 2: // '\002'
            setAnimation(4 + getFacing());
            break;

        case 3: // '\003'
            setAnimation(4 + getFacing());
            break;

        case 1: // '\001'
            if(target != null)
                turnToward(target);
            byteStats[3] = (byte)(10 + (World.random.nextInt() % 10));
            byteStats[2] = (byte)(10 + (World.random.nextInt() % 10));
            setAnimation(0 + getFacing());
            break;

        case 6: // '\006'
            setAnimation(8 + getFacing());
            break;

        case 5: // '\005'
            turnToward(target);
            setAnimation(4 + getFacing());
            break;

        case 4: // '\004'
            if(target != null)
            {
                turnToward(target);
                int i = target.posX - posX;
                int j = target.posY - posY;
                // Coincident positions would put a zero distance into the divisor below, so (1, 1)
                // is used instead.
                if(i == 0 && j == 0)
                {
                    i = 1;
                    j = 1;
                }
                int k = 32768 / (World.sqrtInt((i * i + j * j) << 6) << 3);
                intData[0] = posX << 6;
                intData[1] = posY << 6;
                intData[2] = 384;
                // The casts keep only the low 16 bits of each velocity.
                intData[3] = (short)(i * k);
                intData[4] = (short)(j * k);
                intData[5] = (short)(k * 24);
                intData[6] = -6;
                intData[8] = 1;
                intData[7] = -1;
            }
            setAnimation(0 + getFacing());
            break;

        case 7: // '\007'
            setAnimation(8 + getFacing());
            Counter counter = World.findSprite(World.addNewSprite(5));
            counter.posX = posX;
            counter.posY = posY;
            counter.spriteId = 0;
            counter.flags |= 2048;
            counter.delay = 1;
            counter.setAnimation(7);
            World.handleEvent(3, dataB, 32);
            break;
        }
    }

    private boolean overlapsTarget()
    {
        int ai[] = new int[4];
        World.setRect(ai, target.posX - 5, target.posY - 5, 10, 10);
        int ai1[] = new int[4];
        // Tighter than collidesWithTarget: 6×6 around this object against 10×10 around the target.
        World.setRect(ai1, posX - 3, posY - 3, 6, 6);
        boolean res = World.rectsOverlap(ai1, ai);
        return res;
    }

    private boolean stepTowardTarget(int step)
    {
        int dx = (int)shortStats[0] - posX;
        int dy = (int)shortStats[1] - posY;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int dist = adx + ady;
        // Facing is updated even when the step below is refused.
        setFacing(directionOf(dx, dy));
        // Within one step and with a clear path, snap onto the goal. Returning false makes callers
        // treat arrival like a refused step.
        if(dist <= step && !World.isPathBlocked(shortStats[0], shortStats[1], posX, posY))
        {
            posX = shortStats[0];
            posY = shortStats[1];
            return false;
        }
        dx = adx <= ady ? ady : adx;
        adx = (((int)shortStats[0] - posX) * step << 6) / dx;
        ady = (((int)shortStats[1] - posY) * step << 6) / dx;
        adx = (posX << 6) + adx;
        ady = (posY << 6) + ady;
        dx = adx >> 6;
        ady >>= 6;
        boolean flag = World.isPathBlocked(dx, ady, posX, posY);
        if(!flag)
        {
            posX = dx;
            posY = ady;
            return true;
        } else
        {
            return false;
        }
    }

    private void setTargetTile(short x, short y)
    {
        shortStats[0] = x;
        shortStats[1] = y;
    }
    private void updateTimers()
    {
        if((flags & 0x10) != 0)
            return;
        if(!isOnScreen())
            return;
        advanceAnimation();
        if((flags & 0x40) != 0)
            return;
        // byteStats[5] moves from 2 to 3 so this switch to state 5 fires only once.
        if(isAnimationIdle() && byteStats[5] == 2)
        {
            byteStats[5]++;
            enterState2(5);
            if(this == World.enemySprite)
            {
                World.enemySprite = null;
                World.showHint(-1, 0);
            }
        }
        if(state == 1 && !checkReachable())
            return;
        switch(state)
        {
        case 2: // '\002'
            // In state 2 shortStats[1] is a countdown, reloaded from shortStats[0] by enterState2.
            shortStats[1]--;
            if(shortStats[1] < 0)
                if(isNearHome() && byteStats[4] != 0)
                    enterState2(4);
                else
                    enterState2(1);
            break;

        case 1: // '\001'
            if(byteStats[4] > 0 && isNearHome())
                enterState2(4);
            break;

        case 4: // '\004'
            // Spawn interval: enterState2(4) loads -1, so the first spawn comes on the first tick,
            // then one every 11 ticks (reset to 10, spawns at -1). byteStats[7] counts the spawns
            // left.
            byteStats[6]--;
            if(byteStats[6] < 0 && byteStats[7] > 0)
            {
                Counter counter = null;
                // Other values spawn nothing but still use up a count.
                switch(byteStats[2])
                {
                default:
                    break;

                case 0: // '\0'
                {
                    Counter counter1 = new Counter(32);
                    counter = counter1;
                    int ai[] = {posX, posY};
                    counter1.init();
                    counter1.state = 2;
                    counter1.spriteId = 14;
                    counter1.posX = ai[0];
                    counter1.posY = ai[1];
                    counter1.shortStats[0] = (short)counter1.posX;
                    counter1.shortStats[1] = (short)counter1.posY;
                    counter1.byteStats[0] = 1;
                    break;
                }

                case 1: // '\001'
                {
                    Counter counter2 = new Counter(31);
                    counter = counter2;
                    int ai1[] = {posX, posY};
                    counter2.spriteId = 27;
                    counter2.posX = ai1[0];
                    counter2.posY = ai1[1];
                    counter2.shortStats[0] = (short)counter2.posX;
                    counter2.shortStats[1] = (short)counter2.posY;
                    counter2.byteStats[2] = 0;
                    counter2.byteStats[3] = 0;
                    counter2.byteStats[4] = 1;
                    counter2.target = World.playerSprite;
                    // The same sentinel makes applyState run its state-4 entry even if state
                    // already held 4.
                    counter2.state = 0x80000000;
                    counter2.applyState(4);
                    break;
                }
                }
                if(counter != null)
                    World.addSprite(counter);
                byteStats[7]--;
                byteStats[6] = 10;
            } else
            if(byteStats[7] <= 0)
            {
                // Once spawning is exhausted, one unit of byteStats[4] is consumed. At 0, states 1
                // and 2 no longer re-enter state 4.
                if(byteStats[4] > 0)
                    byteStats[4]--;
                enterState2(2);
            }
            if(this == World.enemySprite)
                World.enemySprite = null;
            break;
        }
    }

    private void enterState2(int state)
    {
        // No same-state guard, so re-entering restarts timers and animation.
        this.state = state;
        flags &= -4097;
        flags &= -129;
        delay = 1;
        switch(this.state)
        {
        case 1: // '\001'
        case 2: // '\002'
            shortStats[1] = shortStats[0];
            if(byteStats[5] == -1)
                setAnimation(0);
            else
                setAnimation(1 + byteStats[5]);
            break;

        case 4: // '\004'
            if(byteStats[5] == -1)
                setAnimation(0);
            else
                setAnimation(1 + byteStats[5]);
            byteStats[6] = -1;
            byteStats[7] = byteStats[3];
            break;

        case 5: // '\005'
            flags |= 0x400;
            World.handleEvent(3, dataB, 40);
            setAnimation(4);
            break;
        }
        // Records the state most recently entered through here.
        byteStats[1] = (byte)state;
    }

    private boolean isNearHome()
    {
        // True when distanceCategory against the player sprite is 0 or 1.
        int nCat = distanceCategory(World.playerSprite, 120, 120, 140);
        if(nCat <= 1)
            return true;
        return false;
    }
}

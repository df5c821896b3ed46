package unnamed;

/**
 * Game entity; holds the per-frame update for every entity type.
 */
public final class Counter {
    int type;
    int team;
    int flags;
    /**
     * Types 201 and 202 use Integer.MIN_VALUE here to mean no position yet.
     */
    int posX;
    int posY;
    int posZ;
    int state;
    private int animTimer;
    byte[] byteStats;
    short[] shortStats;
    int[] intData;
    private int[] history;
    private short cachedSpriteId = -1;
    private int counter = 0;
    Counter target;
    private boolean active;
    private short angle;
    short speed;
    int spriteId;
    int animIndex;
    int animFrame;
    private int delay;
    private static int[] DIRECTION_DELTAS = {-1, 0, -1, -1};
    private static int[] colorLookupAlt;
    private static int[] dirMasks;
    public static final int[] SPRITE_STEPS;
    private static int[][] animTable;
    private static byte[][][] animFrames;
    private static byte[] animData;
    private static byte[] extraBytes;
    private static int[] indexTable;
    private static byte[] durationTable;
    private static byte[] lengthTable;
    private static byte[] heightTable;
    private static byte[][] offsetX;
    private static byte[][] offsetY;
    private static byte[][] frameData;
    private static byte[] variantTable;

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
                    updateAnimation();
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
                                    Game.addTileCount(Game.enemySprite.pickSound(), 1 << Game.lastItem);
                                }
                            }
                        }
                        int startX = posX;
                        int startY = posY;
                        int inSight = 0;
                        // inSight is cleared at the top of every pass, and the loop breaks only
                        // while it is 1. So after the loop it is nonzero exactly when some entity
                        // in slots spriteCount to bulletCount - 1 passed every check and traceLine
                        // returned false for it.
                        for (int index = Game.spriteCount; index < Game.bulletCount; index++) {
                            inSight = 0;
                            Counter other;
                            if ((other = Game.sprites2[index]) != null && (other.flags & 0x8e000) != 0 && other.isOnScreen()
                                    && other.hasClearPath()) {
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
                                    if (!Game.traceLine(posX, posY, other.posX, other.posY)) {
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
                    updateAnimation();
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
                updateAnimation();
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
                    updateAnimation();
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
                                        int dist = Game.distance(dx, dy);
                                        setDirection(directionOf(dx, dy));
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
                                Game.waitTicks++;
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
                                        int originX = posX + offsetX[byteStats[2]][facing];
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
                                            shot.launch(indexTable[byteStats[1]], originX, originY, 24, aim.posX, aim.posY, 24, team);
                                            Game.addSprite(shot);
                                            if (aim.type == 12) {
                                                aim.trackProjectile(shot);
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
                    updateAnimation();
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
                                : Game.lineBlocked(prevX, prevY, posX, posY, 1) ? 1 : 0;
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
                                // 0x8000 shooter with a 0x8000 victim is not in the list.
                                boolean alliedHit = ((shooter.flags & 0x2000) != 0 && (victim.flags & 0x2000) != 0)
                                        | ((shooter.flags & 0x2000) != 0 && (victim.flags & 0x8000) != 0)
                                        | ((shooter.flags & 0x8000) != 0 && (victim.flags & 0x2000) != 0)
                                        | ((shooter.flags & 0x20000) != 0 && (victim.flags & 0x20000) != 0)
                                        | ((shooter.flags & 0x20000) != 0 && (victim.flags & 0x10000) != 0)
                                        | ((shooter.flags & 0x10000) != 0 && (victim.flags & 0x20000) != 0)
                                        | ((shooter.flags & 0x10000) != 0 && (victim.flags & 0x10000) != 0);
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
                            updateAnimation();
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
                                    enterState2();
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
                            if (needsRest()) {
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
                                            enterState2();
                                        }
                                        if (target != null && isBlocked(target, posX, posY)) {
                                            boolean hostile = isHostile(target);
                                            if (!needsRest()) {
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
                                                        continueCombo();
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
                                                if (byteStats[16] > 2 && startRest() && target != null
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
                    updateAnimation();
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
                updateType31();
                return;
            case 32:
                updateType32();
                return;
            case 33:
                updateType33();
                return;
            case 40:
                updateType40();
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
                                        FrameSet frames = Game.sprites[enemy.spriteId];
                                        box = enemy.getOffsetBox(enemy.spriteId, frames.frameIndex(enemy.animIndex, enemy.animFrame), 0,
                                                enemy.posX, enemy.posY);
                                        break;
                                    }
                                case 9:
                                case 12:
                                    box = Game.setRect(Game.counters, enemy.posX - 6, enemy.posY - 6, 12, 12);
                                    break;
                                case 19:
                                    {
                                        FrameSet frames = Game.sprites[enemy.spriteId];
                                        box = enemy.getOffsetBox(enemy.spriteId, frames.frameIndex(enemy.animIndex, enemy.animFrame), 0,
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
                            if (enemy.hasClearPath()) {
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
                                    updateAnimation();
                                    if (isAnimationIdle()) {
                                        enterState(6);
                                        return;
                                    }
                                    break;
                                case 6:
                                    updateAnimation();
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
                    updateAnimation();
                    if ((flags & 0x40) == 0 && isAnimationIdle()) {
                        Game.removeSprite(this);
                    }
                    return;
                }
            default:
                break;
        }
    }
}

package unnamed;

public final class Counter {

    int type;
    int id;
    int flags;
    int posX;
    int posY;
    int extra;
    int state;
    byte[] saveData;
    short[] saveValues;
    int[] intData;
    // Cached bounds of the last frame looked up in getOffsetBox
    private int[] history;
    private short cachedFrame = -1;
    private short cachedSpriteId = -1;
    private int counter = 0;
    Counter target;
    private short angle;
    int spriteId;
    int animIndex;
    int animFrame;
    // Ticks left before the current animation frame advances
    private int count;
    private static int[] defaultValues = {-1, 0, -1, -1};
    private static int[] lookupTable;
    private static int[] indexTable;
    public static final int[] SHARED_TABLE;
    private static int[][] valueGrid;
    private static byte[] byteTable;
    private static int[] offsetTable;
    private static byte[] codeTable;
    private static byte[] flagTable;
    private static byte[][] byteGrid;
    private static byte[][] frameTable;

    /**
     * The byte layout must match the reader: state byte, id short, flags int, then a per-type
     * tail. Types without a branch write only these 7 bytes. Positions and shorts keep only their
     * low 16 bits.
     */
    final Counter save(SaveWriter out) {
        out.writeByte((byte) this.state);
        out.writeShort((short) this.id);
        out.writeInt(this.flags);
        if(this.type == 2) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            for(int i = 0; i < 5; i += 1) {
                out.writeByte(this.saveData[i]);
            }
            // This loop runs once and writes only saveValues[0].
            for(int i = 0; i <= 0; i += 1) {
                out.writeShort(this.saveValues[0]);
            }
        } else if(this.type == 32) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            for(int i = 0; i <= 0; i += 1) {
                out.writeByte(this.saveData[0]);
            }
            for(int i = 0; i < 2; i += 1) {
                out.writeShort(this.saveValues[i]);
            }
        } else if(this.type == 31) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            for(int i = 0; i < 2; i += 1) {
                out.writeShort(this.saveValues[i]);
            }
        } else if(this.type == 19) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            out.writeShort((short) this.spriteId);
            out.writeShort((short) this.animIndex);
            for(int i = 0; i < 4; i += 1) {
                out.writeByte(this.saveData[i]);
            }
        } else if(this.type == 9) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            out.writeShort((short) this.spriteId);
            for(int i = 0; i < 11; i += 1) {
                out.writeByte(this.saveData[i]);
            }
            for(int i = 0; i < 21; i += 1) {
                out.writeShort(this.saveValues[i]);
            }
        } else if(this.type == 12) {
            out.writeShort((short) this.posX);
            out.writeShort((short) this.posY);
            out.writeShort((short) this.spriteId);
            for(int i = 0; i < 7; i += 1) {
                out.writeByte(this.saveData[i]);
            }
            for(int i = 0; i < 3; i += 1) {
                out.writeShort(this.saveValues[i]);
            }
        }
        return this;
    }

    public final void setAnimation(int animationId) {
        this.animIndex = animationId;
        this.animFrame = 0;
        FrameSet frameSet = GameLogic.sprites[this.spriteId];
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
            FrameSet frameSet = GameLogic.sprites[this.spriteId];
            this.animFrame += 1;
            // With 3 frames, frame 2 advances to 3, which is not below 3. It then wraps to 0, or
            // stays on 2 under 0x1000.
            if(this.animFrame >= frameSet.frameCount(this.animIndex)) {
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

    private void drawSprite2(DrawContext context) {
        FrameSet frameSet = GameLogic.sprites[this.spriteId];
        FrameSet.setContext(context);
        // World position minus the camera offset gives screen position. The low three flag bits
        // select the draw orientation.
        frameSet.draw(this.animIndex, this.animFrame, this.posX - GameLogic.offsetX, this.posY - GameLogic.offsetY, this.flags & 7);
    }

    private int[] getFrameBox() {
        FrameSet frameSet = GameLogic.sprites[this.spriteId];
        return getOffsetBox(this.spriteId, frameSet.getFrame(this.animIndex, this.animFrame), 0, this.posX, this.posY);
    }

    private int[] getOffsetBox(int spriteId, int frameId, int colorIndex, int x, int y) {
        // Refresh the cached frame bounds only when a different frame is requested
        if(this.history == null || this.cachedFrame == -1 || frameId != this.cachedFrame || spriteId != this.cachedSpriteId || colorIndex != this.counter) {
            GameLogic.sprites[spriteId].setFrameCache(frameId, 0, 0, colorIndex);
            this.cachedFrame = (short) frameId;
            this.cachedSpriteId = (short) spriteId;
            this.counter = colorIndex;
            if(this.history == null) {
                this.history = new int[4];
            }
            // The copy fills history from index 0 and needs baseOffsets to hold at most 4 entries.
            System.arraycopy(FrameSet.baseOffsets, 0, this.history, 0, FrameSet.baseOffsets.length);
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
                byte kind = this.saveData[2];
                short behaviour = this.saveValues[5];
                Effect effect = null;
                switch(kind) {
                case 0:
                    effect = EffectFactory.create(100, null);
                    break;
                case 1:
                    effect = EffectFactory.create(101, null);
                    break;
                case 2:
                    effect = EffectFactory.create(103, null);
                    break;
                case 3:
                    effect = EffectFactory.create(101, null);
                    break;
                default:
                    break;
                }
                boolean shown = false;
                // With item 2 held in state 5, nothing is shown unless the player has bit 0x1000.
                // The later test excludes state 5.
                if(this.state == 5 && GameLogic.itemCounts[2] > 0) {
                    if((GameLogic.playerSprite.intData[10] & 0x1000) != 0) {
                        GameLogic.showEffect(effect, 4096);
                        shown = true;
                    }
                } else if((behaviour & 1) != 0 && hasActiveFlag()) {
                    shown = true;
                    GameLogic.showEffect(effect, 1024);
                }
                if(!shown && this.state != 5 && this.state != 12 && this.saveValues[6] < this.saveValues[9] >> 1 && GameLogic.itemCounts[0] > 0
                        && (GameLogic.playerSprite.intData[10] & 0x800) != 0) {
                    GameLogic.showEffect(effect, 2048);
                }
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 12:
            if(visible) {
                GameLogic.showEffect(pickSound(), 1 << GameLogic.hintIndex);
                return;
            }
            GameLogic.showHint(-1, 0);
            return;
        case 19:
            if(visible) {
                GameLogic.showHint(GameLogic.getPickupHint(this.saveData[0]), 256);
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
            byte frameId = frameTable[this.saveData[3]][(this.state << 2) + 3];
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
            FrameSet frameSet = GameLogic.sprites[this.spriteId];
            int index = frameSet.intData[this.animIndex] + this.animFrame;
            // The frame id is stored as a byte and masked to 0..255.
            int frameId = frameSet.animData[index] & 255;
            return getOffsetBox(this.spriteId, frameId, this.flags & 7, this.posX, this.posY);
        }
        case 40:
            if(this.saveData[0] == 0) {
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
            byte frameId = frameTable[this.saveData[3]][(this.state << 2) + 2];
            if(frameId < 0) {
                return null;
            }
            return getOffsetBox(this.spriteId, frameId, 0, this.posX, this.posY);
        }
        case 12:
            return GameLogic.setRect(GameLogic.rectBuffer, this.posX - 6, this.posY - 6, 12, 12);
        case 40:
            if(this.saveData[0] == 0) {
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

    private void processEvent(int eventCode, int i, Counter source) {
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
            int previousHealth = this.saveData[2];
            if(!this.isReady()) {
                GameLogic.focusSprite.reset();
                int newHealth = previousHealth - i;
                // Health is kept in a byte and clamped at 0. A hit of more than 3 that leaves
                // health above 0 switches to state 8, and reaching 0 switches to state 9.
                if(newHealth < 0) {
                    newHealth = 0;
                }
                this.saveData[2] = (byte) newHealth;
                if(GameLogic.paused2 != 0) {
                    refreshEffect(true, true);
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
            if(this.saveData[0] == 0 && eventCode == 8 && this.state == 0) {
                // Chances of dropping loose items (index 0) or a pickup (index 2)
                short[] chances = new short[3];
                if(this.saveData[5] > 0) {
                    chances[0] = (short) this.saveData[5];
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
                        c.saveData[2] = (byte) n;
                        c.saveData[1] = (byte) pos;
                        // This spreads the pieces over a cycle of 23 steps. For n = 4 and pos = 2:
                        // (17 + 46 / 4) % 23 = 28 % 23 = 5.
                        c.intData[12] = (17 + c.saveData[1] * 23 / c.saveData[2]) % 23;
                        c.saveData[3] = 0;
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
            if((this.saveValues[5] & 8) != 0) {
                if(this.state == 4 || this.state == 0 || this.state == 5) {
                    return;
                }
                if(source != null) {
                    if(this.saveData[9] > 20) {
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
                if(this.saveValues[6] > 0) {
                    this.saveValues[6] -= i;
                }
                if(this.saveValues[6] > 0) {
                    if(eventCode != 1 && eventCode != 2) {
                        // Example: with maximum health saveValues[9] = 20, health below 10
                        // switches to state 10.
                        if(this.saveValues[6] < this.saveValues[9] >> 1) {
                            setState2(10);
                            return;
                        }
                        if(this.state != 9) {
                            setState2(9);
                            this.saveData[10] = (byte) source.intData[3];
                            return;
                        }
                    } else if(this.state != 9) {
                        setState2(8);
                        return;
                    }
                } else {
                    // Health is clamped to 0 before the switch to state 4.
                    this.saveValues[6] = 0;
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
                if(this.state == 15 || this.saveValues[2] <= 0 || needsRest()) {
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
                this.saveValues[2] -= i;
                if(this.saveValues[2] < 0) {
                    this.saveValues[2] = 0;
                }
                // saveData[16] counts consecutive hits of code 1, or of code 2 when saveData[7] is
                // 2. Any other hit resets it.
                if(eventCode != 1 && (this.saveData[7] != 2 || eventCode != 2)) {
                    this.saveData[16] = 0;
                } else {
                    this.saveData[16]++;
                }
                if(eventCode == 4) {
                    if(this.state == 2) {
                        setMode(1);
                    }
                    this.saveValues[8] = (short) source.intData[3];
                    // saveData[17] keeps the largest saveValues[8] seen so far.
                    if(this.saveData[17] < this.saveValues[8]) {
                        this.saveData[17] = (byte) this.saveValues[8];
                    }
                    checkDeath();
                    return;
                }
                if(eventCode != 1 && eventCode != 2) {
                    if(eventCode == 3 || eventCode == 7 || eventCode == 6) {
                        this.saveValues[7] += (short) source.intData[3];
                        setMode(10);
                    }
                } else if(this.state != 10) {
                    setMode(8);
                    this.saveData[15] |= 64;
                    if((source.flags & 16384) != 0) {
                        this.saveValues[7] = 5;
                        return;
                    }
                    this.saveValues[7] = (short) source.intData[3];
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
                    this.saveData[5]++;
                    if(this.saveData[5] < 3) {
                        setAnimation(1 + this.saveData[5]);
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
            placeAt(x, y, this.saveData[0]);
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
            this.saveValues[0] = (short) x;
            this.saveValues[1] = (short) y;
            clearChain();
            return;
        default:
            this.posX = x;
            this.posY = y;
            return;
        }
    }

    public final boolean isAggressive() {
        if(this.type == 9 && (this.saveValues[5] & 48) != 0) {
            if(this.state == 4 || this.state == 5 || this.state == 10 || this.state == 12) {
                return false;
            }
            int dx = GameLogic.playerSprite.posX - this.posX;
            int dy = GameLogic.playerSprite.posY - this.posY;
            // Within 150 units of the player
            if(dx * dx + dy * dy <= 22500) {
                if((this.saveValues[5] & 16) != 0) {
                    return true;
                }
                if((this.saveValues[5] & 32) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isSpecial() {
        if(this.type == 9 && (this.saveValues[5] & 48) != 0) {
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
                && this.state != 5 && this.saveData[0] != 2) {
            int dx = GameLogic.playerSprite.posX - this.posX;
            int dy = GameLogic.playerSprite.posY - this.posY;
            // 3844 is 62 squared.
            if(dx * dx + dy * dy < 3844) {
                return true;
            }
        }
        if(this.type == 2 && (this.flags & 16) == 0 && (this.flags & 1024) == 0
                && GameLogic.paused2 == 0 && this.state == 0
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
            if(this.state != 3 && this.saveValues[15] >= 0) {
                return true;
            }
            break;
        case 19:
            // Integer.MIN_VALUE is the value that means saveData[0] has no usable entry.
            if(GameLogic.getTableValue(this.saveData[0]) != Integer.MIN_VALUE) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }
}

package unnamed;

/**
 * Sprite Counter
 */
public final class Counter {
    int type;
    int dataB;
    int flags;
    int posX;
    int posY;
    int delay;
    int state;
    private int animTimer;
    byte[] byteStats;
    short[] shortStats;
    int[] intData;
    private int[] history;
    private int counter = 0;
    Counter target;
    private short angle;
    short speed;
    int spriteId;
    int animIndex;
    int animFrame;
    private int count;
    private static int[] DIRECTION_DELTAS = new int[]{-1, 0, -1, -1};
    private static int[] dirMasks;
    public static final int[] SPRITE_STEPS;
    private static int[][] animTable;
    private static int[] indexTable;
    private static byte[] lengthTable;
    private static byte[][] animTable2;
    private static byte[] heightTable;

    private boolean findTarget2() {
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
                    && isInView(other.posX, other.posY)) {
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
                game.mainPanel.addItems(count, items, shortStats[5]);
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
                game.mainPanel.addItems(count, items, n);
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
                    int diff = 44 - this.intData[0];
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
                                        .selectionBoxFor(self.intData[13]);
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

}

package unnamed;

public final class Counter {
    int type;
    int dataB;
    int flags;
    int posX;
    int posY;
    int delay;
    int state;
    private int idleTimer;
    byte[] byteStats;
    short[] shortStats;
    int[] intData;
    private int[] path;
    private int pathCount = 0;
    Counter target;
    private boolean active;
    short direction;
    int x0;
    int y0;
    int obFrame;
    private int soundId;
    private static int[] settingsTable;
    public static final int[] SPRITE_STEPS;
    private static int[][] animTable;
    private static byte[][][] animFrames;
    private static byte[] animData;
    private static byte[] extraBytes;
    private static int[] indexTable;
    private static byte[] lengthTable;
    private static byte[] flagBytes;
    private static byte[] detectRadius;
    private static byte[][] frameData;
    private static byte[][] offsetY;
    private static byte[][] animTable2;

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

            projectile.initProjectile(kind, startX, startY, 32, aimX, aimY, 32, dataB);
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
                                Engine2d.findSprite(spawned).activate();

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
                                    found = victim.canStandAt(shooter, dodgeX, dodgeY)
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
            return relationTo(other, 40, 72, 96);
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
        boolean clear = !Engine2d.raycast(x, y, other.posX, other.posY, 3)
                & !Engine2d.raycastObjects(x, y, other.posX, other.posY, 6);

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
        Engine2d.findSprite(spawned).activate();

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
            for (int i = Engine2d.TEMP; i < Engine2d.spriteCount; i++) {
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

        Engine2d.showMessage(pickSound(), 1 << Engine2d.messageChannel);

        // 284 is 0x100 | 0x10 | 0x08 | 0x04. 0x100 stops the summon reaction in performAction, and
        // 0x10 makes addFlags reset the partner's chain indices and byteStats[7].
        b1.addFlags(284);
        b2.addFlags(284);
    }

    private Effect pickSound() {
        switch (byteStats[11]) {
            case 0:
                return EffectFactory.create(102, null);
            case 2:
                return EffectFactory.create(108, null);
            default:
                return EffectFactory.create(106, null);
        }
    }

    private void idleAction() {
        // Perform random action while idle
        if (byteStats[2] == 3 || byteStats[2] == 2) return;
        // Only a timer of exactly 24 rolls. If the special animation is chosen, the timer stays 24
        // and rolls again next call; otherwise it resets. Above 24, the walk starts only once the
        // current animation is idle.
        if (idleTimer != 24) {
            if (idleTimer > 24) {
                if (isAnimationIdle()) {
                    setAnimation(4 + getFacing());
                    idleTimer = 0;
                }
            }
            return;
        }

        // With randomBelow(100) in 0..99, 19 values in 100 pass.
        if (Engine2d.randomBelow(100) > 80) {
            setAnimation(32 + getFacing());
            return;
        }

        idleTimer = 0;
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
            idleTimer = 0;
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
                idleTimer = 0;
                shortStats[10] = (short) posX;
                shortStats[11] = (short) posY;
                byteStats[0] = 3;
                return -1;
            }

            if ((shortStats[5] & 1) != 0 && distanceSq <= 4096 && shouldChase()) {
                approach(Engine2d.playerSprite);
                return -1;
            }

            if ((shortStats[5] & 2) != 0 && state != 2 && idleTimer == 0) {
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
                idleTimer = 0;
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
                idleTimer = 0;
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
                    idleTimer = 0;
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

        return !Engine2d.raycast(posX, posY, x2, y2, 3) & !Engine2d.raycastObjects(posX, posY, x2, y2, 6);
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
}

package unnamed;

public final class Counter {
    int posX;
    int posY;

    int animIndex;
    int animFrame;
    int flags;
    int delay;
    int type;
    int dataB;
    int state;
    short speed;
    Counter target;
    int spriteId;
    private short angle;
    private boolean active;

    private int[] history;
    private int counter = 0;

    int[] intData;
    short[] shortStats;
    byte[] byteStats;

    private static int[] DIRECTION_DELTAS = {-1, 0, -1, -1};

    private static int[] cycleOffsets = {20, 1, 19, 23};

    private static int[] DIRECTION_MOVE_FLAGS;
    private static int[] colorLookupAlt;
    public static final int[] SPRITE_STEPS;
    public static final int[] ANIM_STEPS;

    private static int[][] animTable;
    private static byte[][][] animFrames;
    private static byte[] animData;
    private static int[] indexTable;
    private static byte[] lengthTable;
    private static byte[][] animTable2;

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
                // byteStats[3] must be 0..3 to index cycleOffsets.
                game.sprites[cycleOffsets[byteStats[3]]].flags |= 0x800;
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
                found = hasClearLine(obstacle, resultX, resultY) && isInView(resultX, resultY);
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

    private boolean hasClearLine(Counter other, int x, int y) {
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

    private static boolean isInView(int x, int y) {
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

    private static void drawBar(Painter g, int x, int y, int width, int color) {
        int barColor = 0;
        g.setColor(barColor);
        g.fillRect(x - 1, y, 16, 4);
        barColor = 1973790;
        g.setColor(barColor);
        g.fillBox(x - 1, y - 1, 16, 4);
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
            } else if (!other.isBlocked()) {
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
                Counter candidate = game.actors[index];
                if ((game.inputState == 0 || (candidate.flags & 0x8e000) != 0) && candidate.isBlocked()) {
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
                    game.enemySprite.changeState(12);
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

    public final void drawSprite(Painter g) {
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
        game.statusFlags |= status;
        this.intData[10] |= status;
        TextBuffer text = new TextBuffer(250);

        int bit;
        // firstSetBit returns Integer.MIN_VALUE when status has no bit set, and then nothing is
        // shown.
        if ((bit = game.firstSetBit(status)) != Integer.MIN_VALUE) {
            TextBuffer name = effects.create(bit + 171, null);
            text.append(name);
            text.append(" : ");
            text.append(effects.create(bit + 184, name));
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

    public final void drawHealthBar(Painter g) {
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
}

package unnamed;

// Game object with state machines and helpers for movement, targeting, collision checks and timers.
public final class Counter
{
    int type;
    int dataB;
    int flags;
    int posX;
    int posY;
    int delay;
    int state;
    byte[] byteStats;
    short[] shortStats;
    int[] intData;
    private int[] history;
    private short markFirst = -1;
    private short markSecond = -1;
    Counter target;
    short speed;
    int spriteId;
    int animIndex;
    int animFrame;
    private static int[] presetValues = {-1, 0, -1, -1};
    private static int[] valueTable;
    public static final int[] LOOKUP_TABLE;
    private static int[][] gridTable;
    private static byte[] byteTable;
    private static byte[] extraBytes;
    private static byte[][] byteRows;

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
            setTarget((short)(World.viewX + 64), (short)(World.viewY + 74));
            setFacing(World.viewY + 74 - posY > 0 ? 2 : 0);
            setAnimation((World.viewY + 74 <= posY ? 0 : 1) + 2);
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

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Covers sound and what the player meets, through one game of chapter 1: sounds in the
 * menus and area 0, thrown pieces in area 0, then the ally, the creatures and the wizard of area 1.
 * The methods run in name order on the same game. FakeMixer stands in for the sound card.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EntitiesTest {

    /** Menu music starts once and loops, entering a game stops it, a pickup plays once. */
    @Test
    public void a_menuMusicLoopsAndAPickupPlaysOnce() throws Exception {
        Phone.start();
        Phone.waitState(6, 20000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7, 10000);
        Phone.idle(3500);
        // The keep-alive call of every menu tick must not restart the music.
        assertEquals("[open, loop -1, start]", FakeMixer.log.toString());
        assertEquals(150, sound("playing"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(10, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        toPlay();
        assertEquals(-1, sound("playing"));
        assertEquals("close", FakeMixer.log.get(FakeMixer.log.size() - 1));
        FakeMixer.log.clear();
        Counter potion = find(19, 5);
        moveTo(Phone.player(), potion.posX, potion.posY);
        waitFor(() -> find(19, 5) == null, 2000);
        assertEquals(149, sound("playing"));
        // Played once: a loop count of 1 would play it twice in the emulator.
        assertEquals("[open, start]", FakeMixer.log.toString());
    }

    /** Sounds close together are dropped, and with sound off nothing plays. */
    @Test
    public void b_soundOffAndTooSoonPlayNothing() throws Exception {
        FakeMixer.log.clear();
        moveTo(Phone.player(), 72, 192);
        waitFor(() -> find(19, 3) == null, 2000);
        assertEquals("within 1500 ms of the last sound", "[]", FakeMixer.log.toString());
        Phone.idle(1600);
        // Pause, Options, Sound: off.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.stat("difficulty") & 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        toPlay();
        FakeMixer.log.clear();
        moveTo(Phone.player(), 168, 192);
        waitFor(() -> find(19, 4) == null, 2000);
        assertEquals("[]", FakeMixer.log.toString());
        // Sound on again: the toggle plays the in-game sample.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.idle(1500);
        Phone.press(Phone.FIRE);
        assertEquals(149, sound("playing"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        toPlay();
    }

    /** Pieces of a broken object rise, then throw themselves at the player in an arc. */
    @Test
    public void c_thrownPiecesArc() throws Exception {
        Counter player = Phone.player();
        Counter box = find(2, 6);
        moveTo(player, 130, 120);
        synchronized (GameLogic.class) {
            box.byteStats[5] = 100;
        }
        // The player's kind-8 spell at the middle of the object breaks it into 3 or 4 pieces.
        shoot(8, 130, 108, box.posX, 108, 16000);
        waitFor(() -> count(33) >= 3, 2000);
        Counter piece = find(33, 0);
        int top = 0;
        int low = 44;
        int health = player.byteStats[2];
        long end = System.currentTimeMillis() + 8000;
        while (piece.state != 2 || low == 44 || piece.intData[0] != 44) {
            assertTrue("no throw", System.currentTimeMillis() < end);
            if (piece.state == 2) {
                top = Math.max(top, piece.intData[0]);
                low = Math.min(low, piece.intData[0]);
            }
            Thread.sleep(5);
        }
        waitFor(() -> player.byteStats[2] < health, 8000);
        // A throw leaves the resting height of 44 upwards, comes down below it, and hits for 6.
        assertTrue("top " + top, top > 60);
        assertTrue("low " + low, low < 30);
        assertEquals(0, (health - player.byteStats[2]) % 6);
        synchronized (GameLogic.class) {
            for (Counter c; (c = find(33, 0)) != null; ) {
                GameLogic.removeSprite(c);
            }
            player.byteStats[2] = 125;
        }
    }

    /**
     * Creatures on screen chase the player and jump at it; one that has been seen and then
     * stays off screen is removed after 120 ticks. (The ally has not joined yet.)
     */
    @Test
    public void d_creaturesChaseAndLeaveWhenOffScreen() throws Exception {
        Counter player = Phone.player();
        moveTo(player, 250, 110);
        waitFor(() -> find(12, 10) != null, 12000);
        Counter lone = find(31, 9);
        waitFor(() -> lone.byteStats[0] == 1, 3000);
        // East of the pillars: off screen for the lone creature, and out of its sight.
        moveTo(player, 230, 100);
        long seen = System.currentTimeMillis();
        waitFor(() -> fighting(player) && find(31, 9) == null, 12000);
        assertTrue(System.currentTimeMillis() - seen > 6000);
        // the hall's sweet ends the first objective, and the creatures of the second come out
        moveTo(player, 120, 47);
        toPlay();
        moveTo(player, 230, 100);
        Counter chaser = find(32, 11);
        int start = distance(chaser, player);
        boolean[] chased = new boolean[2];
        waitFor(() -> {
            chased[0] |= chaser.state == 2 && distance(chaser, player) < start - 10;
            chased[1] |= chased[0] && chaser.state == 5;
            return fighting(player) && chased[1];
        }, 12000);
    }

    /** A cast in combat (the summon on the star key) plays the cast sound. */
    @Test
    public void e_castPlaysItsSound() throws Exception {
        Counter player = Phone.player();
        Counter wizard = find(12, 10);
        // West of the wizard and facing it: combat, where the summon is offered.
        moveTo(player, wizard.posX - 45, Math.min(wizard.posY, 90));
        face(wizard);
        FakeMixer.log.clear();
        waitFor(() -> {
            heal(player);
            if (Phone.state() == 14) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if (Phone.stat("selectedOption") == 1 && Phone.stat("menuState") == 2
                    && player.intData[8] == 42
                    && System.currentTimeMillis() - (Long) Phone.get("lastSoundTime") > 1600) {
                FakeMixer.log.clear();
                Phone.press(Phone.STAR);
            }
            return FakeMixer.log.contains("open");
        }, 10000);
        assertEquals(151, sound("playing"));
    }

    /** The wizard notices the player, moves about and casts at it. */
    @Test
    public void f_wizardNoticesMovesAndCasts() throws Exception {
        Counter player = Phone.player();
        Counter wizard = find(12, 10);
        // the hall's creatures, which keep hitting the player, are sent away: the wizard alone
        Phone.removeAll(32);
        // 60 px away: within 40 the wizard casts again and again without moving
        moveTo(player, wizard.posX - 60, wizard.posY);
        int x = wizard.posX;
        int y = wizard.posY;
        waitFor(() -> fighting(player) && wizard.target == player && wizard.byteStats[2] == 1, 15000);
        waitFor(() -> fighting(player) && (wizard.posX != x || wizard.posY != y), 15000);
        // a spell in flight, or the pose after a cast (near the player its spell lands in the tick it is cast)
        waitFor(() -> fighting(player) && (owned(10) || wizard.state == 6 || wizard.state == 7), 15000);
    }

    /** The ally joins after talking, follows, fights, falls when beaten and is revived. */
    @Test
    public void g_allyFollowsFightsFallsAndIsRevived() throws Exception {
        Counter player = Phone.player();
        // the last test's wizard follows the player: it is sent back to its post, so that no duel
        // holds the west exit shut
        Counter hallWizard = find(12, 10);
        waitFor(() -> {
            fighting(player);
            synchronized (GameLogic.class) {
                hallWizard.posX = 264;
                hallWizard.posY = 60;
            }
            moveTo(player, 30, 110);
            return find(9, 2) != null;
        }, 12000);
        toPlay();
        Counter ally = find(9, 2);
        moveTo(player, 96, 100);
        target(ally);
        Phone.press(Phone.FIRE);
        toPlay();
        assertEquals(0x1c, ally.shortStats[5] & 0x1c);
        for (int[] spot : new int[][] {{150, 170}, {215, 120}}) {
            moveTo(player, spot[0], spot[1]);
            waitFor(() -> distance(ally, player) < 60, 5000);
        }
        moveTo(player, 250, 110);
        waitFor(() -> find(12, 10) != null, 12000);
        toPlay();
        assertTrue("came along", find(9, 2) == ally);
        moveTo(player, 110, 160);
        waitFor(() -> distance(ally, player) < 60 && ally.state == 1, 5000);
        // Badly hurt, then hit by a spell of the wizard's once it can be hit: it goes down.
        waitFor(() -> ally.byteStats[9] <= 20, 5000);
        synchronized (GameLogic.class) {
            ally.shortStats[6] = 5;
        }
        shoot(2, ally.posX, ally.posY - 40, ally.posX, ally.posY, 10);
        waitFor(() -> ally.state == 5, 3000);
        Phone.idle(300);
        int revives = GameLogic.buffer8[2];
        assertEquals("down, and no game over with a revive item", 1, GameLogic.debugLevel);
        // Out of combat, the player targets it and revives it with a revive item.
        moveTo(player, ally.posX + 20, ally.posY);
        target(ally);
        Phone.press(Phone.FIRE);
        waitFor(() -> ally.state == 1 && ally.shortStats[6] == 100, 6000);
        assertEquals(revives - 1, GameLogic.buffer8[2]);
        // Follows the player towards the wizard and shoots at it.
        moveTo(player, 120, 70);
        waitFor(() -> distance(ally, player) < 60, 5000);
        Counter wizard = find(12, 10);
        moveTo(player, wizard.posX - 45, Math.min(wizard.posY, 90));
        face(wizard);
        waitFor(() -> {
            heal(player);
            if (Phone.state() == 14) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if (GameLogic.inputState == 0) {
                // west of the wizard, wherever it has gone, and facing it
                moveTo(player, wizard.posX - 45, Math.min(wizard.posY, 90));
                face(wizard);
            }
            return owned(2);
        }, 10000);
    }

    /** The beaten wizard drops its potion and runs its entry, which ends the chapter. */
    @Test
    public void h_beatenWizardDropsAPotion() throws Exception {
        Counter player = Phone.player();
        Counter wizard = find(12, 10);
        long[] next = new long[1];
        // The player's spells until the wizard is down.
        waitFor(() -> {
            heal(player);
            if (Phone.state() == 14) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if (System.currentTimeMillis() > next[0]) {
                shoot(2, player.posX, player.posY, wizard.posX, wizard.posY, 16000);
                next[0] = System.currentTimeMillis() + 400;
            }
            return wizard.state == 12 || wizard.state == 16;
        }, 15000);
        int x = wizard.posX;
        int y = wizard.posY;
        waitFor(() -> find(12, 10) == null, 5000);
        Counter potion = null;
        for (int i = 0; i < GameLogic.spriteCount; i++) {
            Counter c = GameLogic.sprites2[i];
            potion = c.type == 19 && c.byteStats[0] == 0 && c.posX == x && c.posY == y ? c : potion;
        }
        assertTrue("dropped a potion", potion != null);
        // Its entry: the closing dialog, then the end of the chapter.
        waitFor(() -> Phone.state() == 14, 3000);
    }

    private static int sound(String field) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(SoundPlayer.getInstance());
    }

    /** Dismisses overlays (dialogs, hints) until the game plays. */
    private static void toPlay() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int calm = 0;
        while (calm < 8) {
            assertTrue("state " + Phone.state(), System.currentTimeMillis() < end);
            Phone.idle(150);
            if (Phone.state() == 14) {
                Phone.press(Phone.RIGHT_SOFT);
                calm = 0;
            } else if (Phone.state() == 13) {
                calm++;
            }
        }
    }

    /** The entity of that type and id in the current area, or null. */
    private static Counter find(int type, int id) {
        synchronized (GameLogic.class) {
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                Counter c = GameLogic.sprites2[i];
                if (c != null && c.type == type && c.dataB == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Places the player as the game does on entering an area. */
    private static void moveTo(Counter player, int x, int y) {
        synchronized (GameLogic.class) {
            player.setPosition(x, y, player.byteStats[0]);
        }
    }

    private static void heal(Counter player) {
        synchronized (GameLogic.class) {
            player.byteStats[2] = 125;
        }
    }

    /** Keeps the player alive and closes dialogs while the world plays on; always true. */
    private static boolean fighting(Counter player) throws Exception {
        heal(player);
        if (Phone.state() == 14) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        return true;
    }

    private static int count(int type) {
        int n = 0;
        synchronized (GameLogic.class) {
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                n += GameLogic.sprites2[i].type == type ? 1 : 0;
            }
        }
        return n;
    }

    private static int distance(Counter a, Counter b) {
        return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
    }

    /** A spell as Counter.launch sends it, from owner id at (x, y) to (toX, toY). */
    private static void shoot(int kind, int x, int y, int toX, int toY, int owner) {
        synchronized (GameLogic.class) {
            Counter shot = new Counter(11);
            shot.launch(kind, x, y, 32, toX, toY, 32, owner);
            GameLogic.addSprite(shot);
        }
    }

    /** Turns the player towards that entity, as acting on a target does. */
    private static void face(Counter c) {
        synchronized (GameLogic.class) {
            Phone.player().faceTowards(c.posX, c.posY);
        }
    }

    /** Faces that entity and presses # until the game targets it. */
    private static void target(Counter c) throws Exception {
        for (int i = 0; i < 20 && GameLogic.enemySprite != c; i++) {
            face(c);
            Phone.press(Phone.POUND);
        }
        assertTrue("targeted", GameLogic.enemySprite == c);
    }

    /** True while a spell of that owner flies. */
    private static boolean owned(int owner) {
        synchronized (GameLogic.class) {
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                Counter c = GameLogic.sprites2[i];
                if (c.type == 11 && c.intData[1] == owner) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitFor(Callable<Boolean> condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.call()) {
            assertTrue("timed out; " + world(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** What the area holds, for failure messages. */
    private static String world() {
        StringBuilder b = new StringBuilder("state " + Phone.state() + ", combat " + GameLogic.inputState + ", camera "
                + Phone.get("cameraMode") + " at " + GameLogic.offsetX + "," + GameLogic.offsetY);
        synchronized (GameLogic.class) {
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                Counter c = GameLogic.sprites2[i];
                b.append("; ").append(c.type).append('/').append(c.dataB).append(" s").append(c.state)
                        .append(" @").append(c.posX).append(',').append(c.posY)
                        .append(c.target == null ? "" : " t" + c.target.dataB).append(" f").append(Integer.toHexString(c.flags));
            }
        }
        return b.toString();
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Covers movement, collision and camera; targeting, combat and duel spells; quick options on *. */
public class CombatTest {
    private static final int KEY0 = Canvas.KEY_NUM0;
    private static boolean started;

    @Test
    public void arrowsWalkCollideAndTheViewLeadsInsideTheMap() throws Exception {
        newGame();
        Counter p = Phone.player();
        assertEquals(60, p.posX);
        assertEquals(120, p.posY);
        // up moves up (the X and Y step tables), 4 px a tick
        walk(Phone.UP, 5);
        assertEquals(60, p.posX);
        assertTrue(p.posY < 120 && (120 - p.posY) % 4 == 0);
        assertEquals(0, p.byteStats[0]);
        // two keys: 4 px along the facing, 2 px to the side
        walk(Phone.RIGHT, 1);
        int x = p.posX, y = p.posY;
        keys(Phone.RIGHT, Phone.DOWN, 3);
        assertTrue(p.posX > x);
        assertEquals(p.posX - x, 2 * (p.posY - y));
        assertEquals(1, p.byteStats[0]);
        // the left wall stops the player and the view stays at the map's left edge
        walk(Phone.LEFT, 20);
        assertEquals(28, p.posX);
        settle();
        assertEquals(0, Phone.stat("offsetX"));
        assertNear(p.posY - 24 - 64, Phone.stat("offsetY"));
        // the breakable's body stops the player; the view leads 32 px to the right
        set(p, 136, 112, 1);
        walk(Phone.RIGHT, 8);
        assertEquals(152, p.posX);
        assertEquals(112, p.posY);
        settle();
        assertNear(152 + 32 - 64, Phone.stat("offsetX"));
        // feet 1 px under the pillar's bottom edge: the player sidesteps 2 px down round its corner
        set(p, 108, 98, 1);
        walk(Phone.RIGHT, 6);
        assertEquals(100, p.posY);
        assertTrue(p.posX > 116);
        // pushing up against the top wall, which goes on both ways: no sidestep along it
        set(p, 100, 40, 0);
        walk(Phone.UP, 6);
        assertEquals(100, p.posX);
        assertTrue(p.posY < 40);
    }

    @Test
    public void facingAWizardStartsADuelAndItsBoltsHit() throws Exception {
        Counter wizard = duel();
        Counter p = Phone.player();
        // a creature kept still beside the wizard, nearer to the player
        Counter creature = GameLogic.findSprite(9);
        synchronized (GameLogic.class) {
            creature.posX = 236;
            creature.posY = 84;
            creature.flags |= 8;
        }
        // facing away nothing happens; turning to face them switches to combat with the nearer
        set(p, 212, 60, 3);
        ticks(15);
        assertEquals(0, Phone.stat("inputState"));
        walk(Phone.RIGHT, 1);
        ticks(25);
        assertEquals(1, Phone.stat("inputState"));
        assertSame(creature, enemy());
        // # moves the target on to the farther one, then back round to the nearest
        Phone.press(Phone.POUND);
        assertSame(wizard, enemy());
        Phone.press(Phone.POUND);
        assertSame(creature, enemy());
        Phone.press(Phone.POUND);
        assertSame(wizard, enemy());
        // the duel view frames both: its centre lies halfway between the player and the wizard
        settle();
        assertNear((p.posX + wizard.posX) / 2 - 64, Phone.stat("offsetX"));
        // key 0 picks the next learned spell and shows its name: the hall's entry taught the second
        Phone.set("lastItem", Integer.valueOf(0));
        Phone.press(KEY0);
        assertEquals(1, Phone.stat("lastItem"));
        assertEquals(FontRenderer.getText(172, null).toString(), Phone.get("choiceBuffer").toString());
        // a tap on FIRE casts a bolt that lowers the wizard's health and counts as a hit; the wizard
        // is let go with long waits before it moves or casts and no dodge, so it stays in the way
        synchronized (GameLogic.class) {
            wizard.byteStats[9] = 0;
            wizard.byteStats[17] = wizard.byteStats[19] = 100;
            wizard.flags &= ~8;
        }
        int health = wizard.shortStats[2];
        int shots = Phone.stat("actionCount");
        int hits = Phone.stat("doneMillis");
        keys(Phone.FIRE, 0, 1);
        ticks(30);
        assertEquals(shots + 1, Phone.stat("actionCount"));
        assertEquals(hits + 1, Phone.stat("doneMillis"));
        assertTrue(wizard.shortStats[2] < health);
        // aims: 3 across and 4 down lie at 53 degrees
        assertEquals(53, GameLogic.atan2Deg(4, 3));

        // the wizard's bolt flies on when the wizard is gone (as when it is beaten) and still hits;
        // the creature, last in the list and aiming at the wizard, lets it go
        Method cast = Counter.class.getDeclaredMethod("performAction", Counter.class, int.class);
        cast.setAccessible(true);
        int life = p.byteStats[2];
        synchronized (GameLogic.class) {
            cast.invoke(wizard, p, Integer.valueOf(0));
            GameLogic.removeSprite(creature);
            GameLogic.addSprite(creature);
            creature.target = wizard;
            GameLogic.removeSprite(wizard);
        }
        assertEquals(null, creature.target);
        long frame = tick();
        Phone.ticks(40);
        assertTrue("the game goes on", tick() > frame + 30);
        assertTrue("the bolt hit the player", p.byteStats[2] < life);
    }

    @Test
    public void starDrinksThePotionAtLowHealthAndSummonsTheGuardianInCombat() throws Exception {
        duel();
        Counter p = Phone.player();
        byte[] items = GameLogic.buffer8;
        // exploring with one potion and low health: * drinks it
        set(p, 212, 60, 3);
        items[0] = 1;
        p.byteStats[2] = 30;
        ticks(10);
        assertEquals(0, Phone.stat("inputState"));
        assertEquals(0, offered());
        Phone.press(Phone.STAR);
        assertEquals(125, p.byteStats[2]);
        assertEquals(0, items[0]);
        // facing the wizard: * summons the guardian
        walk(Phone.RIGHT, 1);
        ticks(25);
        assertEquals(1, offered());
        Phone.press(Phone.STAR);
        Counter guardian = GameLogic.findSprite(p.intData[9]);
        assertNotNull(guardian);
        assertEquals(5, guardian.type);
        assertTrue(p.isReady());
    }

    @Test
    public void chargeTimePicksTheBoltAndKeyZeroSkipsUnlearnedSpells() throws Exception {
        Counter wizard = duel();
        Counter p = Phone.player();
        set(p, 212, 60, 1);
        ticks(30);
        assertSame(wizard, enemy());
        // 1 or 2 ticks: spark (bit 4); 3 to 6: bolt (bit 5); 7: the selected spell
        assertEquals(16, charge(1));
        assertEquals(16, charge(2));
        assertEquals(32, charge(3));
        assertEquals(32, charge(6));
        Phone.set("lastItem", Integer.valueOf(0));
        assertEquals(1, charge(9));
        // spells 0 and 2 learned: key 0 goes 0 -> 2 -> 0
        int learned = Phone.stat("currentLevel2");
        Phone.set("currentLevel2", Integer.valueOf(5));
        Phone.press(KEY0);
        assertEquals(2, Phone.stat("lastItem"));
        Phone.press(KEY0);
        assertEquals(0, Phone.stat("lastItem"));
        // key 0 does nothing without a wizard as the target
        set(p, 212, 60, 3);
        ticks(30);
        assertEquals(0, Phone.stat("inputState"));
        Phone.press(KEY0);
        assertEquals(0, Phone.stat("lastItem"));
        Phone.set("currentLevel2", Integer.valueOf(learned));
    }

    @Test
    public void hitsLowerTheHealthBarStaggerAboveThreeAndSpareAGuardedPlayer() throws Exception {
        duel();
        Counter p = Phone.player();
        set(p, 220, 200, 3);
        settle();
        hit(p, 3);
        assertEquals(122, p.byteStats[2]);
        assertEquals(0, p.state);
        hit(p, 47);
        assertEquals(75, p.byteStats[2]);
        assertEquals(8, p.state);
        // the bar over the head is 15 px at 125: 75 gives 9 px, 3 rows of green
        assertEquals(9 * 3, count(Phone.screen(), 0xff00ff00));
        // the item-1 timer halves a hit; the guardian's presence blocks it
        p.intData[11] = 100;
        hit(p, 10);
        assertEquals(70, p.byteStats[2]);
        p.intData[11] = 0;
        p.intData[8] = 0;
        hit(p, 10);
        assertEquals(70, p.byteStats[2]);
        p.intData[8] = 42;
    }

    @Test
    public void quickOptionsNeedAPotionLowHealthTheSpellAndNoGuardianUp() throws Exception {
        duel();
        Counter p = Phone.player();
        byte[] items = GameLogic.buffer8;
        set(p, 212, 60, 3);
        ticks(30);
        assertEquals(0, Phone.stat("inputState"));
        // no potion, or health above 31: nothing is offered
        items[0] = 0;
        p.byteStats[2] = 30;
        ticks(10);
        assertEquals(-1, offered());
        items[0] = 1;
        p.byteStats[2] = 32;
        ticks(10);
        assertEquals(-1, offered());
        // in combat without the guardian spell (bit 0x80) nothing is offered either
        p.byteStats[2] = 125;
        p.intData[10] &= ~0x80;
        set(p, 212, 60, 1);
        ticks(30);
        assertEquals(1, Phone.stat("inputState"));
        assertEquals(-1, offered());
        p.intData[10] |= 0x80;
        ticks(10);
        assertEquals(1, offered());
        Phone.press(Phone.STAR);
        int id = p.intData[9];
        assertNotNull(GameLogic.findSprite(id));
        // while it is up, * summons no second one; holding FIRE sends it away
        Phone.press(Phone.STAR);
        assertEquals(id, p.intData[9]);
        keys(Phone.FIRE, 0, 2);
        assertEquals(-1, p.intData[9]);
        assertEquals(null, GameLogic.findSprite(id));
    }

    private static void newGame() throws Exception {
        if (!started) {
            started = true;
            Phone.toMainMenu();
        } else {
            quitToMenu();
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && Phone.state() != 13; i++) {
            if (Phone.state() == 8 || Phone.state() == 10) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Thread.sleep(100);
        }
        Phone.waitState(13, 10000);
        // the Hints option off: no tutorial boxes
        Phone.set("musicOn", Boolean.FALSE);
        ticks(2);
    }

    /**
     * Chapter 1, area 1, entered by the call its entrances make, with the wizard made hard to beat,
     * creature 9 parked and frozen in a corner, the other creatures and the spells gone, the wizard
     * held and the player healed;
     * reused while the player is there.
     */
    private static Counter duel() throws Exception {
        Counter wizard = wizard();
        if (wizard == null || Phone.state() != 13 || Phone.player().byteStats[2] <= 0) {
            if (Phone.state() != 13 || !started || Phone.player().byteStats[2] <= 0) {
                newGame();
            }
            ((int[]) Phone.get("rowTimers"))[0] = 1;
            Method enter = GameLogic.class.getDeclaredMethod("setState", int.class, boolean.class);
            enter.setAccessible(true);
            synchronized (GameLogic.class) {
                enter.invoke(null, Integer.valueOf(1), Boolean.TRUE);
            }
            // the area's first-visit dialog is closed when it comes
            for (int calm = 0; calm < 40; ) {
                ticks(1);
                calm++;
                if (Phone.state() != 13) {
                    calm = 0;
                    if (Phone.state() == 14) {
                        Phone.press(Phone.RIGHT_SOFT);
                    }
                }
            }
            wizard = wizard();
        }
        synchronized (GameLogic.class) {
            Counter[] all = GameLogic.sprites2;
            for (int i = GameLogic.spriteCount - 1; i >= 0; i--) {
                if ((all[i].type == 31 || all[i].type == 32) && all[i].dataB != 9 || all[i].type == 11) {
                    GameLogic.removeSprite(all[i]);
                }
            }
            wizard.shortStats[2] = wizard.shortStats[4] = 1000;
            // held at one place, so it neither walks into the player's view nor casts
            wizard.posX = 264;
            wizard.posY = 60;
            wizard.flags |= 8;
            Counter creature = GameLogic.findSprite(9);
            if (creature != null) {
                creature.posX = 40;
                creature.posY = 200;
                creature.flags |= 8;
            }
            Counter p = Phone.player();
            p.byteStats[2] = 125;
            p.intData[11] = 0;
        }
        return wizard;
    }

    private static Counter wizard() {
        Counter[] all = GameLogic.sprites2;
        for (int i = 0; all != null && i < GameLogic.spriteCount; i++) {
            if (all[i] != null && all[i].type == 12) {
                return all[i];
            }
        }
        return null;
    }

    /** The quick option shown (or sliding in) in the HUD, -1 for none. */
    private static int offered() {
        int menu = Phone.stat("menuState");
        return menu == 1 || menu == 2 ? Phone.stat("selectedOption") : -1;
    }

    private static Counter enemy() {
        return GameLogic.enemySprite;
    }

    /** Holds FIRE for n ticks and returns the bolt bits the cast was given (GameLogic.panelY). */
    private static int charge(int n) throws Exception {
        Counter p = Phone.player();
        for (int i = 0; i < 100 && (p.state != 0 || p.byteStats[3] > 0); i++) {
            ticks(1);
        }
        Phone.set("panelY", Integer.valueOf(0));
        keys(Phone.FIRE, 0, n);
        return Phone.stat("panelY");
    }

    /** A hit of that much damage, through the player's own hit handler. */
    private static void hit(Counter p, int damage) throws Exception {
        Method onEvent = Counter.class.getDeclaredMethod("onEvent", int.class, int.class, Counter.class);
        onEvent.setAccessible(true);
        synchronized (GameLogic.class) {
            onEvent.invoke(p, Integer.valueOf(1), Integer.valueOf(damage), null);
        }
    }

    private static int count(int[] pixels, int argb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == argb) {
                n++;
            }
        }
        return n;
    }

    /** Pause menu, Quit (the last row), confirm. */
    private static void quitToMenu() throws Exception {
        for (int i = 0; i < 50 && Phone.state() != 7; i++) {
            int overlays = Phone.stat("brickCount");
            if (Phone.state() == 13) {
                Phone.press(Phone.LEFT_SOFT);
            } else if ((overlays & 64) != 0) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if ((overlays & 4) != 0) {
                Phone.press(Phone.UP);
                Phone.press(Phone.FIRE);
            } else if (Phone.state() == 14) {
                Phone.press(Phone.RIGHT_SOFT);
            } else {
                Thread.sleep(200);
            }
        }
        Phone.waitState(7, 10000);
    }

    /** The view eases a quarter of the way each tick, rounding down, so it rests up to 3 px short. */
    private static void assertNear(int expected, int actual) {
        assertTrue("view at " + actual + ", target " + expected, Math.abs(expected - actual) <= 3);
    }

    /** Puts the player at (x, y) with that facing, as the game's own placement does. */
    private static void set(Counter p, int x, int y, int facing) {
        synchronized (GameLogic.class) {
            p.setPosition(x, y, facing);
        }
    }

    private static long tick() {
        return GameLogic.frameCounter;
    }

    private static void ticks(int n) throws InterruptedException {
        long end = tick() + n;
        while (tick() < end) {
            Thread.sleep(5);
        }
    }

    /** Lets the camera's easing come to rest. */
    private static void settle() throws InterruptedException {
        ticks(30);
    }

    private static GameMIDlet.GameCanvas canvas() throws Exception {
        Field field = Phone.class.getDeclaredField("canvas");
        field.setAccessible(true);
        return (GameMIDlet.GameCanvas) field.get(null);
    }

    /** Holds a key for exactly n game ticks of movement. */
    private static void walk(int key, int n) throws Exception {
        keys(key, 0, n);
    }

    private static void keys(int key, int key2, int n) throws Exception {
        GameMIDlet.GameCanvas canvas = canvas();
        // keys change between ticks (20 ms after one starts), so exactly n ticks see them down
        ticks(1);
        Thread.sleep(20);
        synchronized (GameLogic.class) {
            canvas.keyPressed(key);
            if (key2 != 0) {
                canvas.keyPressed(key2);
            }
        }
        ticks(n);
        Thread.sleep(20);
        synchronized (GameLogic.class) {
            canvas.keyReleased(key);
            if (key2 != 0) {
                canvas.keyReleased(key2);
            }
        }
        ticks(2);
    }
}

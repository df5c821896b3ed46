package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: sound (J32) and what the player meets (J31), through one game of chapter 1: sounds in the
 * menus and area 0, thrown pieces in area 0, then the ally, the creatures and the wizard of area 1.
 * The methods run in name order on the same game. FakeMixer stands in for the sound card.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EntitiesTest {

    /** J32: menu music starts once and loops, entering a game stops it, a pickup plays once. */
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
        moveTo(Phone.playerSprite(), potion.posX, potion.posY);
        waitFor(() -> find(19, 5) == null, 2000);
        assertEquals(149, sound("playing"));
        // Played once: a loop count of 1 would play it twice in the emulator.
        assertEquals("[open, start]", FakeMixer.log.toString());
    }

    /** J32 rules: sounds close together are dropped, and with sound off nothing plays. */
    @Test
    public void b_soundOffAndTooSoonPlayNothing() throws Exception {
        FakeMixer.log.clear();
        moveTo(Phone.playerSprite(), 72, 192);
        waitFor(() -> find(19, 3) == null, 2000);
        assertEquals("within 1500 ms of the last sound", "[]", FakeMixer.log.toString());
        Phone.idle(1600);
        // Pause, Options, Sound: off.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Byte) Phone.get("difficulty")).byteValue() & 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        toPlay();
        FakeMixer.log.clear();
        moveTo(Phone.playerSprite(), 168, 192);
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

    private static void moveTo(Counter c, int x, int y) {
        synchronized (GameLogic.class) {
            c.posX = x;
            c.posY = y;
        }
    }

    private static void waitFor(Callable<Boolean> condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

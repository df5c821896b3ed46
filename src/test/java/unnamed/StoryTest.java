package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Covers dialogs and story text, objectives (quest tree, progress banner, guidance trail), one-time
 * hints, and the pause menu in play, all in chapter 1. Each test starts from the main menu (a new
 * game after resetting progress through Options, or Continue) and quits back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    private static boolean started;

    @Before
    public void mainMenu() throws Exception {
        if (!started) {
            Phone.toMainMenu();
            started = true;
        }
        if (Phone.state() == 13) { // after a failed test
            quit();
        }
        Phone.waitState(7, 5000);
    }

    @Test
    public void dialogBoxDimsTheSceneAndConversationNamesItsSpeakers() throws Exception {
        newGame();
        // the ally (96,72) straight above the player: target it and talk (FIRE)
        Counter player = Phone.player();
        synchronized (GameLogic.class) {
            player.setPosition(96, 104, 0);
        }
        waitFor("talk prompt", 3000, "hintText", true);
        Phone.press(Phone.FIRE);
        waitDialog(3000);
        assertEquals("top panel", 0, Phone.stat("dialogType"));
        assertEquals("ally speaks first (name text 100)", 3, Phone.stat("itemIndex"));
        int presses = 0;
        while ((Phone.stat("brickCount") & 1) != 0 && presses < 8) {
            if (Phone.stat("dialogType") == 2) {
                assertEquals("the player answers below (name text 99)", 1, Phone.stat("lastIndexB"));
            }
            Phone.press(Phone.FIRE);
            presses++;
        }
        assertTrue("a page a press, three texts, then closed: " + presses, presses >= 3 && presses < 8);
        Phone.waitState(13, 2000);
        // a longer text in the top panel: FIRE turns a page forward and 4 turns it back
        Phone.call("openMenuAt", 9, 0, Integer.MIN_VALUE, 0, 0);
        assertTrue(Phone.stat("rowCountA") > 1);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.stat("listPage"));
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(0, Phone.stat("listPage"));
        closeDialogs();
        Phone.waitState(13, 2000);

        // a one-box dialog: the first visit of the eastern hall
        moveTo(250, 120);
        waitDialog(10000);
        assertEquals(1, Phone.stat("dialogType"));
        Phone.press(Phone.FIRE);
        Phone.press(Canvas.KEY_NUM4);
        assertEquals("FIRE and 4 leave a mode-0 box open", 1, Phone.stat("brickCount") & 1);
        int[] screen = Phone.screen();
        int inBox = screen[100 * 128 + 2] >> 16 & 255;
        int above = screen[30 * 128 + 2] >> 16 & 255;
        assertTrue("the scene under the box is dimmed, not blacked out: " + inBox + " vs " + above,
                inBox > 0 && inBox < above * 3 / 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(13, 2000);
        quit();
    }

    @Test
    public void hintsShowOnlyWhenOnAndOncePerSave() throws Exception {
        options(2); // Hints off
        assertFalse(((Boolean) Phone.get("musicOn")).booleanValue());
        newGame();
        Phone.idle(1500);
        assertEquals("the hint is pending", 65536, Phone.stat("eventCount") & 65536);
        assertEquals("but not shown", 0, Phone.stat("brickCount") & 1);
        assertEquals(0, Phone.stat("doneFlags") & 65536);

        // Hints on from the pause menu: the pending hint shows once play resumes
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        while (Phone.stat("comboCount2") != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        waitDialog(3000);
        assertEquals(65536, Phone.stat("doneFlags") & 65536);
        assertEquals(0, Phone.stat("eventCount") & 65536);
        closeDialogs();

        // the save point keeps it done: not shown again after Continue
        moveTo(40, 190);
        Phone.idle(500);
        quit();
        choose(152);
        choose(123); // Continue
        Phone.waitState(13, 15000);
        Phone.idle(1500);
        assertEquals(65536, Phone.stat("doneFlags") & 65536);
        assertEquals(0, Phone.stat("brickCount") & 1);
        quit();
    }

    @Test
    public void objectivesAdvanceWithBannerAndGuidance() throws Exception {
        newGame();
        assertEquals("node 1: collect", 1, Phone.stat("currentState"));
        assertEquals("guidance to the ally", 1, Phone.stat("gameTicks"));
        // standing still: marks towards the ally, up and right of the player
        Counter player = Phone.player();
        int marks = 0;
        for (int n = 0; n < 100 && marks == 0; n++) {
            Phone.idle(30);
            for (Counter c : GameLogic.sprites2) {
                if (c != null && c.type == 5) {
                    marks++;
                    assertTrue("mark towards the goal", c.posX > player.posX && c.posY < player.posY);
                }
            }
        }
        assertTrue("marks left", marks > 0);
        // standing on the goal itself leaves no direction: no mark, and the game goes on
        synchronized (GameLogic.class) {
            Phone.set("mapTiles", null);
            Phone.set("bestTime", Integer.valueOf(player.posX));
            Phone.set("bestScore", Integer.valueOf(player.posY));
        }
        long frame = GameLogic.frameCounter;
        Phone.idle(1600);
        assertTrue("the game goes on", GameLogic.frameCounter > frame + 20);
        Phone.call("resetPathTarget");
        Phone.call("computePath");

        // the eastern hall first: its dialog, then a new duel spell; the trail leads back to the ally
        moveTo(250, 120);
        waitDialog(10000);
        Phone.press(Phone.RIGHT_SOFT);
        waitFor("New Spell!", 3000, "highlightIndex", 213);
        assertTrue(Phone.get("cacheA").toString().startsWith(FontRenderer.getText(172, null) + " : "));
        closeDialogs();
        // the hall's imp, which would start a fight and hold the exits shut, is sent away
        Phone.removeAll(31);
        assertEquals("west exit's centre", 36, Phone.stat("bestTime"));
        assertEquals(120, Phone.stat("bestScore"));
        assertEquals("node 2's creatures wait unseen", 0, creatures());
        moveTo(120, 47);
        waitFor("banner", 2000, "dialogLine", 1);
        assertTrue(Phone.get("dialogBuffer").toString().endsWith(" 1/3"));
        waitFor("banner in", 2000, "dialogOffset", 0);
        waitFor("banner gone", 4000, "brickCount", 2);
        moveTo(30, 110);
        waitFor("back west", 10000, "lastLevelKey", 0);
        Phone.waitState(13, 5000);
        moveTo(72, 192);
        waitFor("banner", 2000, "dialogLine", 1);
        assertTrue(Phone.get("dialogBuffer").toString().endsWith(" 2/3"));
        moveTo(168, 192);
        waitDialog(3000); // the node is done: the ally's dialog, node 2, the next objective
        closeDialogs();
        Phone.idle(300);
        assertEquals(2, Phone.stat("currentState"));
        assertEquals(11, ((short[]) Phone.get("cursorBuffer"))[1]);
        assertEquals(2, Phone.stat("gameTicks"));
        moveTo(250, 120); // with node 2 on, the hall shows its creatures
        waitFor("back east", 10000, "lastLevelKey", 1);
        for (long end = System.currentTimeMillis() + 3000; creatures() < 2; Thread.sleep(20)) {
            assertTrue("creatures shown", System.currentTimeMillis() < end);
        }

        // node 2 counts the type-32 creatures as they die
        Method dies = Counter.class.getDeclaredMethod("setState3", int.class);
        dies.setAccessible(true);
        int killed = 0;
        for (Counter c : GameLogic.sprites2) {
            if (c != null && c.type == 32) {
                synchronized (GameLogic.class) {
                    dies.invoke(c, 7);
                }
                assertTrue(Phone.get("dialogBuffer").toString().endsWith(" " + ++killed + "/2"));
            }
        }
        waitDialog(3000);
        closeDialogs();
        Phone.idle(300);
        assertEquals("node 2 left", -1, Phone.stat("currentState"));
        assertEquals(12, ((short[]) Phone.get("cursorBuffer"))[1]);
        assertEquals("guidance to the wizard", 3, Phone.stat("gameTicks"));
        quit();
    }

    @Test
    public void questTreeEntersANodeAfterANodeWithChildren() throws Exception {
        // node 1 with child 3, then node 2: [id, sub-state, kind, groups, child, events, count, 0,
        // next sibling]
        short[] tree = {1, 0, 0, 9, 9, 9, 0, 0, 18, 3, 0, 0, 9, 0, 9, 0, 0, 0, 2, 0, 0, 9, 0, 9, 0, 0, 0};
        Phone.set("menuTree", tree);
        Method enter = GameLogic.class.getDeclaredMethod("setState", int.class, int.class);
        enter.setAccessible(true);
        synchronized (GameLogic.class) {
            enter.invoke(null, Integer.valueOf(2), Integer.valueOf(1));
        }
        assertEquals(2, Phone.stat("currentState"));
        assertEquals("node 2's sub-state", 1, tree[19]);
        Phone.call("clearTree");
    }

    @Test
    public void pauseMenuResumesAndQuitAsksFirst() throws Exception {
        if (Phone.stat("currentLevel") == -1) {
            newGame();
        } else {
            choose(152);
            choose(123); // Continue
            Phone.waitState(13, 15000);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, Phone.state());
        assertEquals("pause menu only", 4, Phone.stat("brickCount"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Options", 32, Phone.stat("brickCount"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Help", 16, Phone.stat("brickCount"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.stat("brickCount"));
        Phone.press(Phone.FIRE);
        assertEquals("Resume", 13, Phone.state());
        assertEquals("HUD back", 2, Phone.stat("brickCount"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP); // wraps to Quit
        Phone.press(Phone.FIRE);
        assertEquals("asks first", 64, Phone.stat("brickCount"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("No: back to the pause menu", 4, Phone.stat("brickCount"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("left soft resumes", 13, Phone.state());
        quit();
    }

    @Test
    public void storyPageAndYesNoQuestion() throws Exception {
        newGame();
        // the story page trigger: the page freezes play, right soft fades back, only once
        moveTo(144, 48);
        Phone.waitState(14, 3000);
        assertEquals(256, Phone.stat("brickCount") & 256);
        Phone.press(Phone.FIRE);
        assertEquals(256, Phone.stat("brickCount") & 256);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(13, 3000);
        moveTo(144, 140);
        Phone.idle(300);
        moveTo(144, 48);
        Phone.idle(1000);
        assertEquals("shown once", 13, Phone.state());

        // the defeat question: yes retries from the area's entry, no leaves for the main menu
        moveTo(150, 150);
        defeat();
        assertEquals("yes/no", 1, Phone.stat("inputMode"));
        Phone.press(Phone.FIRE);
        assertEquals("FIRE does not answer", 1, Phone.stat("brickCount") & 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(13, 10000);
        assertEquals("back at the entry", 60, Phone.player().posX);
        assertEquals(120, Phone.player().posY);
        Phone.idle(1500); // the first-visit hint again: the retry starts from the entry's save
        closeDialogs();
        defeat();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(7, 5000);
    }

    /** The type-32 creatures in the area that can be seen and hit. */
    private static int creatures() {
        int n = 0;
        synchronized (GameLogic.class) {
            for (int k = 0; k < GameLogic.spriteCount; k++) {
                n += GameLogic.sprites2[k].type == 32 && GameLogic.sprites2[k].getSelectionBox() != null ? 1 : 0;
            }
        }
        return n;
    }

    private static void moveTo(int x, int y) {
        Counter player = Phone.player();
        synchronized (GameLogic.class) {
            player.posX = x;
            player.posY = y;
        }
    }

    /** The player's last step of falling: the retry question. */
    private static void defeat() throws Exception {
        synchronized (GameLogic.class) {
            Phone.player().setState(10);
        }
        waitDialog(2000);
    }

    /** Waits until the field has that value (an object field: is set, when value is true). */
    private static void waitFor(String what, long timeout, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (value instanceof Boolean ? Phone.get(field) == null : Phone.stat(field) != ((Integer) value).intValue()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void waitDialog(long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while ((Phone.stat("brickCount") & 1) == 0 || Phone.state() != 14) {
            assertTrue("a dialog", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void closeDialogs() throws Exception {
        while ((Phone.stat("brickCount") & 1) != 0) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitState(13, 3000);
    }

    /** Main menu: the highlighted entry's command. */
    private static int highlighted() {
        int top = Phone.stat("stackTop");
        return ((short[][]) Phone.get("frameSets"))[((int[]) Phone.get("axisValues"))[top]][((int[]) Phone.get("axisDeltas"))[top]];
    }

    private static void choose(int command) throws Exception {
        for (int n = 0; n < 8 && highlighted() != command; n++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Main menu Options: toggles that row (3 = reset progress, answered yes), then back. */
    private static void options(int row) throws Exception {
        choose(117);
        Phone.waitState(16, 2000);
        while (Phone.stat("comboCount2") != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        if (row == 3) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(7, 2000);
    }

    /** From the main menu: reset progress if saved, Play, New Game, past the intro into play. */
    private static void newGame() throws Exception {
        if (Phone.stat("currentLevel") != -1) {
            options(3);
        }
        choose(152);
        choose(115);
        Phone.waitState(10, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(13, 15000);
        if (((Boolean) Phone.get("musicOn")).booleanValue()) {
            waitDialog(3000); // the first hint
            closeDialogs();
        }
    }

    /** Pause menu, Quit, yes: the main menu. */
    private static void quit() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7, 5000);
    }
}

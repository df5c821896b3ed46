/*
 * Drives the running game with Phone key presses, waits and direct writes to GameLogic fields,
 * then checks game state numbers and named values. The state numbers are 7 for the main menu, 8
 * for the erase warning, 10 for a chapter intro, 11 for loading and 13 for play. All tests share
 * one booted game, so each one calls toMenu first. Every write to live game objects is made inside
 * the GameLogic.class lock that the game thread's tick also holds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Covers new game, chapter intro, area loading and transitions, chapter select / replay, chapter
 * complete, game over. Each test starts from the main menu, whatever the one before left.
 */
public class ChaptersTest {
    /**
     * Set after the first boot; later tests reuse the game left by the one before.
     */
    private static boolean booted;

    // ------------------------------------------------------------------ tests

    @Test
    public void newGameStartsAtOnceWithoutASaveAndWarnsBeforeErasingOne() throws Exception {
        toMenu();
        // No Continue entry, no finished chapters and no save store, so the second FIRE starts
        // chapter 1 at once.
        Phone.set("currentLevel", -1);
        Phone.set("busyCount", 0);
        deleteStore("HPDH_SAVE");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("no warning without a save", 10, Phone.state());
        assertEquals(0, Phone.get("curTileIndex"));
        enterFirstArea();
        assertNotNull("autosave on entering", Phone.record("HPDH_SAVE"));
        toMenu();
        // With the save now present, New Game is the second row of the Play list.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("warning", 8, Phone.state());
        // LEFT_SOFT leaves the warning and keeps the save; RIGHT_SOFT below confirms and erases
        // it.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back to the menu", 7, Phone.state());
        assertNotNull("back keeps the save", Phone.record("HPDH_SAVE"));
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10, 3000);
        assertNull("confirming erased the save", Phone.record("HPDH_SAVE"));
        assertEquals("Continue gone", -1, Phone.get("currentLevel"));
    }

    @Test
    public void chapterIntroTurnsPagesAndEntersTheChaptersFirstArea() throws Exception {
        toMenu();
        newGame();
        assertEquals("title", 111, Phone.get("highlightIndex2"));
        int last = Phone.stat("lastPage");
        assertTrue("several pages", last >= 1);
        Phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, Phone.get("currentPage"));
        // Makes last + 1 presses, one more than there are pages to turn, to show the page stops at
        // the last.
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("no page after the last", last, Phone.get("currentPage"));
        Phone.press(Canvas.KEY_NUM4);
        assertEquals("key 4 turns back", last - 1, Phone.get("currentPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("loading", 11, Phone.state());
        waitPlay();
        assertEquals("area entry 0", 0, Phone.get("lastLevelKey"));
        assertEquals("the area file's player spot", 60, Phone.player().posX);
    }

    @Test
    public void exitsCarryCompanionsAlongAndTheAreaLeftIsKeptAsItWas() throws Exception {
        toMenu();
        newGame();
        enterFirstArea();
        int potions = items()[0];
        // Placed beside the potion, so walking right picks it up: findSprite(5) then finds nothing
        // and the first item count rises by one.
        teleport(200, 48);
        Phone.hold(Phone.RIGHT, 500);
        assertNull("potion taken", GameLogic.findSprite(5));
        assertEquals(potions + 1, items()[0]);
        Counter ally = GameLogic.findSprite(2);
        synchronized (GameLogic.class) {
            ally.addFlags(16); // a follower, as script opcode 36 makes one
            ally.setPosition(30, 30);
        }
        // At the exit, with the follower far behind at (30, 30), the move is held back by dialog
        // 148 and the area stays at entry 0.
        teleport(225, 120);
        Phone.hold(Phone.RIGHT, 400);
        Phone.idle(300);
        assertEquals("a companion far behind: wait", 148, Phone.get("highlightIndex"));
        assertEquals(0, Phone.get("lastLevelKey"));
        closeDialogs();
        synchronized (GameLogic.class) {
            // Follower and player are now 10 pixels apart, so the exit goes through.
            ally.setPosition(200, 120);
            Phone.player().setPosition(210, 120);
        }
        Phone.idle(300);
        int scene = brightness(Phone.screen());
        // The key is held on a second thread so this one can sample the screen meanwhile. A frame
        // counts as faded in state 26 when it is darker than three quarters of the start, e.g.
        // below 225 for 300, but not black. Sampling stops at state 11 or after 3 seconds.
        new Thread(() -> hold(Phone.RIGHT, 400)).start();
        boolean faded = false;
        for (long end = System.currentTimeMillis() + 3000; Phone.state() != 11 && System.currentTimeMillis() < end; ) {
            int b = brightness(Phone.screen());
            faded |= Phone.state() == 26 && b > 0 && b < scene * 3 / 4;
            Phone.idle(15);
        }
        assertTrue("fades out", faded);
        waitPlay();
        assertEquals("next area", 1, Phone.get("lastLevelKey"));
        assertEquals("at the arrival point", 72, Phone.player().posX);
        assertTrue("the companion came along", GameLogic.findSprite(2) != null && GameLogic.findSprite(2).type == 9);
        closeDialogs();
        synchronized (GameLogic.class) {
            // Sprites of types 12, 31 and 32 are taken out of the second area, walking from the
            // last index down, before the walk back.
            for (int i = GameLogic.spriteCount - 1; i >= 0; i--) {
                int type = GameLogic.sprites2[i].type;
                if (type == 12 || type == 31 || type == 32) {
                    GameLogic.removeSprite(GameLogic.sprites2[i]);
                }
            }
        }
        teleport(60, 120);
        Phone.hold(Phone.LEFT, 600);
        waitPlay();
        assertEquals("back in the first area", 0, Phone.get("lastLevelKey"));
        assertEquals("at its arrival point", 216, Phone.player().posX);
        // The first area comes back as it was left: the potion stays gone, and the other pickups
        // and the companion are there.
        assertNull("the potion stays taken", GameLogic.findSprite(5));
        assertNotNull("the other pickups stay", GameLogic.findSprite(3));
        assertNotNull("the companion came back", GameLogic.findSprite(2));
    }

    @Test
    public void chapterSelectOffersFinishedChaptersAndReplaySavesOnlyInMemory() throws Exception {
        toMenu();
        // Bits 0 and 2 of 5 mark chapters 1 and 3. The save bytes are kept to compare at the end.
        Phone.set("busyCount", 5); // chapters 1 and 3 finished
        byte[] save = Phone.record("HPDH_SAVE");
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3 && row() != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("chapter list", 2, list());
        // One DOWN reaches chapter 3 because chapter 2 is not finished; curTileIndex 2 below
        // confirms it.
        Phone.press(Phone.DOWN); // chapter 3 (MenusTest checks the skips)
        Phone.press(Phone.FIRE);
        Phone.waitState(10, 3000);
        assertEquals(2, Phone.get("curTileIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        waitPlay();
        assertEquals("chapter 3 starts at area entry 1", 1, Phone.get("lastLevelKey"));
        teleport(180, 96);
        Phone.hold(Phone.RIGHT, 500);
        waitPlay();
        assertEquals(0, Phone.get("lastLevelKey"));
        die();
        // Retry starts again in area 0, the area entered last, from a save kept only in memory.
        Phone.press(Phone.RIGHT_SOFT);
        waitPlay();
        assertEquals("retry from the memory save", 0, Phone.get("lastLevelKey"));
        endTheChapter();
        Phone.waitState(7, 5000);
        assertEquals("back on the chapter list", 2, list());
        // Finishing a replayed chapter leaves the finished bits at 5 and the stored save the same,
        // byte for byte.
        assertEquals("replay unlocks nothing", 5, Phone.get("busyCount"));
        assertArrayEquals("the save store is untouched", save, Phone.record("HPDH_SAVE"));
    }

    @Test
    public void finishingChaptersShowsResultsThenTheNextIntroAndAfterTheLastTheMenu() throws Exception {
        toMenu();
        newGame();
        enterFirstArea();
        teleport(225, 120);
        Phone.hold(Phone.RIGHT, 500);
        waitPlay();
        closeDialogs();
        Counter wizard = null;
        for (int i = 0; i < GameLogic.spriteCount; i++) {
            wizard = GameLogic.sprites2[i].type == 12 ? GameLogic.sprites2[i] : wizard;
        }
        synchronized (GameLogic.class) {
            // With its health stat at 0, hit state 8 ends in defeat and so ends chapter 1: first a
            // dialog (overlay bit 1), then the results page (bit 128).
            wizard.shortStats[2] = 0; // beaten: its hit state ends in defeat
            wizard.state = 8;
        }
        waitOverlay(1);
        Phone.press(Phone.RIGHT_SOFT);
        waitOverlay(128);
        assertTrue("chapter 1 selectable", (Phone.stat("busyCount") & 1) != 0);
        int time = Phone.stat("elapsedMillis");
        // A 60 ms press is too short: the results page takes confirmation only after 10 ticks,
        // about 500 ms at the canvas's 50 ms tick, so bit 128 stays set.
        Phone.hold(Phone.RIGHT_SOFT, 60);
        assertTrue("confirm waits 10 ticks", (Phone.stat("brickCount") & 128) != 0);
        Phone.idle(500);
        assertTrue("the clock stopped at a time", time > 0 && time == Phone.stat("elapsedMillis"));
        Phone.press(Phone.RIGHT_SOFT);
        // Chapters 2 to 4: each intro shows chapter index ch and title text 111 + ch, then the
        // chapter is walked through to its end.
        for (int ch = 1; ch < 4; ch++) {
            Phone.waitState(10, 5000);
            assertEquals("next intro", ch, Phone.get("curTileIndex"));
            assertEquals(111 + ch, Phone.get("highlightIndex2"));
            Phone.press(Phone.RIGHT_SOFT);
            waitPlay();
            teleport(180, 96);
            Phone.hold(Phone.RIGHT, 500);
            waitPlay();
            endTheChapter();
        }
        Phone.waitState(7, 5000);
        assertEquals("Play list", 1, list());
        assertEquals("on New Game", 1, row());
        assertEquals(-1, Phone.get("currentLevel"));
        assertNull("the save is gone", Phone.record("HPDH_SAVE"));
        // Bytes 4 and 5 of the options record, low byte first, hold the finished bits; 15 sets all
        // four.
        byte[] options = Phone.record("HPDH_OPTIONS");
        assertEquals("all chapters stored as finished", 15, options[4] & 255 | options[5] << 8);
    }

    @Test
    public void defeatAsksToRetryFromTheAutosaveOrGoesToTheMenu() throws Exception {
        toMenu();
        newGame();
        enterFirstArea();
        // A copy of the items as the autosave on entering stored them. The five extra of item 0
        // added next must be undone by the retry.
        byte[] saved = items().clone();
        synchronized (GameLogic.class) {
            GameLogic.buffer8[0] += 5;
        }
        teleport(150, 200);
        die();
        assertEquals("retry question", 1, Phone.get("hintIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        waitPlay();
        assertEquals("same area", 0, Phone.get("lastLevelKey"));
        assertEquals("at the autosave's spot", 60, Phone.player().posX);
        assertArrayEquals("the autosave's items", saved, items());
        closeDialogs();
        synchronized (GameLogic.class) {
            // Without a revive item, a companion in state 5 brings up the same question 128;
            // LEFT_SOFT answers it by going to the menu.
            GameLogic.buffer8[2] = 0; // no revive item for a companion that is down
            GameLogic.findSprite(2).state = 5;
        }
        Phone.idle(300);
        assertEquals("a companion down asks too", 128, Phone.get("highlightIndex"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(7, 5000);
    }

    // ------------------------------------------------------------------ helpers

    /** To the main menu's first list, from wherever the game is. */
    private static void toMenu() throws Exception {
        if (!booted) {
            Phone.toMainMenu();
            booted = true;
        }
        // From an intro, RIGHT_SOFT starts the area; from play, the key sequence below quits to
        // the main menu.
        if (Phone.state() == 10) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        if (Phone.state() != 7) {
            waitPlay();
            closeDialogs();
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(7, 5000);
        }
        while (Phone.stat("stackTop") > 0) {
            Phone.press(Phone.LEFT_SOFT);
        }
    }

    /** Walks into the small chapters' end trigger, closes its dialog and leaves the results page. */
    private static void endTheChapter() throws Exception {
        teleport(144, 130);
        Phone.hold(Phone.DOWN, 300);
        waitOverlay(1);
        Phone.press(Phone.RIGHT_SOFT);
        waitOverlay(128);
        // Waiting 550 ms outlasts the 10 ticks the results page waits before it takes RIGHT_SOFT.
        Phone.idle(550);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** From the main menu: Play, New Game, past the warning, to the chapter-1 intro. */
    private static void newGame() throws Exception {
        Phone.press(Phone.FIRE);
        // A Continue row exists whenever currentLevel is not -1, which puts New Game one row
        // lower.
        if (Phone.stat("currentLevel") != -1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        if (Phone.state() == 8) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitState(10, 3000);
    }

    private static void enterFirstArea() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        waitPlay();
        closeDialogs();
    }

    /** Until play runs, or is frozen under a dialog. */
    private static void waitPlay() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Phone.idle(20)) {
            int state = Phone.state();
            // Play is state 13; state 14 counts only with a dialog open. Polls every 20 ms and
            // fails after 15 seconds, naming the state it was stuck in.
            if (state == 13 || state == 14 && (overlays() & 1) != 0) {
                return;
            }
            assertTrue("state " + state, System.currentTimeMillis() < end);
        }
    }

    private static void waitOverlay(int bit) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; (overlays() & bit) == 0; Phone.idle(20)) {
            assertTrue("overlays " + overlays(), System.currentTimeMillis() < end);
        }
    }

    /** Pages through open dialogs (and waits a little for scripted ones to open). */
    private static void closeDialogs() throws Exception {
        // Six rounds of 250 ms. With no dialog open it returns after the fourth round, so a
        // scripted dialog has about a second to appear.
        for (int i = 0; i < 6; i++) {
            Phone.idle(250);
            if ((overlays() & 1) != 0) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if (i > 2) {
                return;
            }
        }
    }

    /** Health 0 and the player's fall, as a last hit does it; waits for the question. */
    private static void die() throws Exception {
        synchronized (GameLogic.class) {
            // Written under the game's lock, so a tick never sees only half of the change.
            Phone.player().byteStats[2] = 0;
            Phone.player().setState(9);
        }
        waitOverlay(1);
        assertEquals(128, Phone.get("highlightIndex"));
    }

    private static int overlays() {
        // Bit 1 is an open dialog and bit 128 the chapter results page.
        return Phone.stat("brickCount");
    }

    private static void teleport(int x, int y) throws InterruptedException {
        synchronized (GameLogic.class) {
            Phone.player().setPosition(x, y);
        }
        Phone.idle(100);
    }

    private static byte[] items() {
        return GameLogic.buffer8;
    }

    private static int list() {
        // The list shown at the top menu level; row() gives that list's highlighted row.
        return ((int[]) Phone.get("axisValues"))[Phone.stat("stackTop")];
    }

    private static int row() {
        return ((int[]) Phone.get("axisDeltas"))[Phone.stat("stackTop")];
    }

    private static void hold(int key, long millis) {
        // Lets a Runnable lambda, which cannot throw InterruptedException, hold a key.
        try {
            Phone.hold(key, millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes that record store if it exists. */
    private static void deleteStore(String name) throws Exception {
        // deleteRecordStore throws for a store that does not exist, hence the check.
        if (Phone.record(name) != null) {
            RecordStore.deleteRecordStore(name);
        }
    }

    /** Mean of r + g + b over the 128 x 128 map view. */
    private static int brightness(int[] pixels) {
        long sum = 0;
        for (int i = 0; i < 128 * 128; i++) {
            // Adds the red, green and blue of each 0xRRGGBB pixel, so the mean over the first
            // 16384 pixels runs from 0 for black to 765 for white.
            sum += (pixels[i] >> 16 & 255) + (pixels[i] >> 8 & 255) + (pixels[i] & 255);
        }
        return (int) (sum / (128 * 128));
    }
}

/*
 * Drives the game's menus with Phone key taps and checks the results through fields read by name.
 * Phone.state gives the screen: 7 is the main menu, 20 help, 24 about, 19 more games, 9 the exit
 * question and 22 the closing text. Menu lists form a stack: stackTop indexes axisValues for the
 * shown list and axisDeltas for its cursor, and the helpers read both. The tests share one running
 * game in name order, and most of them end on the main menu where the next one starts. Fields
 * changed by a test are restored in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Covers start-up, the sound prompt, the main menu and its sub-menus, help, about, more games,
 * pause and resume, exit. The methods run in name order on one game: start-up first, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    private static int top() {
        // 0 while only the main list is open; each sub-list opened with FIRE adds one.
        return Phone.stat("stackTop");
    }

    private static int list() {
        return ((int[]) Phone.get("axisValues"))[top()];
    }

    private static int cursor() {
        return ((int[]) Phone.get("axisDeltas"))[top()];
    }

    private static String text(String name) {
        return Phone.get(name).toString();
    }

    /** Moves the main list's cursor to that entry with DOWN. */
    private static void select(int entry) throws InterruptedException {
        // At most six taps, one per main entry from Play (0) to Exit (5). DOWN wraps, so any
        // visible entry is reached; the final assertion fails if the entry is hidden.
        assertEquals(0, top());
        for (int i = 0; i < 6 && cursor() != entry; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(entry, cursor());
    }

    @Test
    public void t1StartUpShowsTwoSplashesAndKey5SkipsTheTitle() throws Exception {
        Phone.start();
        Phone.waitState(1, 10000);
        long splash1 = System.currentTimeMillis();
        Phone.waitState(2, 5000);
        long splash2 = System.currentTimeMillis();
        Phone.waitState(5, 5000);
        long loading = System.currentTimeMillis();
        // The first splash's countdown also takes the time of the loading tick before it.
        assertTrue("splash 1 for 3 s", splash2 - splash1 >= 1500);
        assertTrue("splash 2 for 3 s", loading - splash2 >= 2800);
        Phone.waitState(3, 10000);
        // Key 5 on the title (state 3) must reach the sound prompt (state 6) within 1 s.
        Phone.tap(Canvas.KEY_NUM5);
        Phone.waitState(6, 1000);
        RecordStore options = RecordStore.openRecordStore("HPDH_OPTIONS", false);
        // By now the options record store exists, and the first byte of record 1 reads 2.
        assertEquals(2, options.getRecord(1)[0]);
        options.closeRecordStore();
    }

    @Test
    public void t2SoundPromptLeftSoftTurnsSoundOffAndGoesOn() throws Exception {
        Phone.waitState(6, 5000);
        Phone.tap(Phone.FIRE);
        assertEquals("only a soft key answers", 6, Phone.state());
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitState(7, 10000);
        // Bit 0 of the value read as "difficulty" holds the sound setting, cleared here by
        // LEFT_SOFT.
        assertEquals("sound off", 0, Phone.stat("difficulty") & 1);
    }

    @Test
    public void t3MainMenuMovesWrapsAndRunsItsEntries() throws Exception {
        assertEquals(0, list());
        assertEquals(0, cursor());
        Phone.tap(Phone.UP);
        // UP on entry 0 wraps to 5; flagSeen reads 1 while the list window is scrolled down to the
        // end and 0 at the top.
        assertEquals("wraps to Exit", 5, cursor());
        assertEquals("the window scrolls to the end", 1, Phone.stat("flagSeen"));
        Phone.tap(Phone.DOWN);
        assertEquals("wraps to Play", 0, cursor());
        assertEquals(0, Phone.stat("flagSeen"));
        Phone.tap(Phone.DOWN);
        assertEquals(1, cursor());
        // The title stays in its strip and the selection band lies on the second row.
        int[] screen = Phone.screen();
        boolean title = false;
        // Scans rows 52 to 60 of the 128-pixel-wide capture for any pure white pixel, ignoring
        // alpha.
        for (int i = 52 * 128; i < 61 * 128; i++) {
            title |= (screen[i] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue("title drawn", title);
        // Column 2 of row 90 and row 76 differ only if the band sits on the selected second row.
        assertTrue("the band lies on the selected row", screen[90 * 128 + 2] != screen[76 * 128 + 2]);
        select(3);
        Phone.tap(Phone.FIRE);
        assertEquals("FIRE runs Help", 20, Phone.state());
        // LEFT_SOFT leaves Help, and RIGHT_SOFT runs the selected entry like FIRE; on the main
        // menu LEFT_SOFT runs Exit, and LEFT_SOFT again answers No.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals("right soft runs Help", 20, Phone.state());
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("left soft runs Exit", 9, Phone.state());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void t3bMoreGamesIsHiddenWithoutContent() throws Exception {
        MoreGamesMenu moreGames = (MoreGamesMenu) Phone.get("animation");
        // One zero byte counts as no content, so entry 1 is skipped; the finally block reloads
        // "/moregames" so that t7 finds the entry.
        moreGames.setContent(new byte[] {0});
        try {
            select(0);
            Phone.tap(Phone.DOWN);
            assertEquals("skips More Games", 2, cursor());
            Phone.tap(Phone.UP);
            assertEquals(0, cursor());
        } finally {
            moreGames.setContent(ResourceStream.load("/moregames"));
        }
    }

    @Test
    public void t4PlayMenuWithoutASaveOffersOnlyNewGame() throws Exception {
        select(0);
        Phone.tap(Phone.FIRE);
        assertEquals(1, list());
        assertEquals(152, ((short[]) Phone.get("cursorIcons"))[list()]);
        // Continue, entry 0, is hidden without a save, so the cursor starts on New Game.
        assertEquals("on New Game", 1, cursor());
        Phone.tap(Phone.DOWN);
        assertEquals("Continue and Chapter Select are hidden", 1, cursor());
        Phone.tap(Phone.UP);
        assertEquals(1, cursor());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(0, top());
        assertEquals(7, Phone.state());
    }

    @Test
    public void t4bSavesAndFinishedChaptersShowContinueAndTheChapterList() throws Exception {
        // A saved chapter 2 with chapters 1 and 3 finished, as the options record holds them.
        Phone.set("currentLevel", Integer.valueOf(1));
        // 5 is binary 101: bits 0 and 2 mark chapters 1 and 3 as finished. currentLevel 1 is the
        // saved chapter.
        Phone.set("busyCount", Integer.valueOf(5));
        try {
            select(0);
            Phone.tap(Phone.FIRE);
            assertEquals("on Continue", 0, cursor());
            Phone.tap(Phone.DOWN);
            // From Continue, two DOWN presses reach Chapter Select at entry 2, which opens list 2.
            Phone.tap(Phone.DOWN);
            Phone.tap(Phone.FIRE);
            assertEquals(2, list());
            assertEquals(154, ((short[]) Phone.get("cursorIcons"))[list()]);
            assertEquals("Chapter 1", 0, cursor());
            Phone.tap(Phone.DOWN);
            assertEquals("skips unfinished Chapter 2", 2, cursor());
            Phone.tap(Phone.DOWN);
            assertEquals("skips Chapter 4 and wraps", 0, cursor());
            // With only bit 0 set, Chapter 1 is the only entry, so DOWN leaves the cursor where it
            // is.
            Phone.set("busyCount", Integer.valueOf(1));
            Phone.tap(Phone.DOWN);
            assertEquals("only Chapter 1: the cursor stays", 0, cursor());
            Phone.tap(Phone.LEFT_SOFT);
            assertEquals(1, list());
            Phone.tap(Phone.LEFT_SOFT);
            assertEquals(0, list());
        } finally {
            // Restores the no-save, nothing-finished values that t4 relied on.
            Phone.set("currentLevel", Integer.valueOf(-1));
            Phone.set("busyCount", Integer.valueOf(0));
        }
    }

    @Test
    public void t5HelpShowsThreeSectionsAPageAtATime() throws Exception {
        select(3);
        Phone.tap(Phone.FIRE);
        assertEquals(20, Phone.state());
        String help = text("eventBuffer");
        for (int id : new int[] {223, 224, 119}) {
            assertTrue(help.contains(FontRenderer.getText(id, null).toString()));
        }
        // eventFlags is the number of lines per page, eventLimit the total number of lines, and
        // eventTimer the first line shown, counted from 1. For example, with 30 lines and 8 per
        // page, DOWN stops at 23 and the next UP gives 15.
        int page = Phone.stat("eventFlags");
        int lines = Phone.stat("eventLimit");
        assertEquals(1, Phone.stat("eventTimer"));
        Phone.tap(Phone.DOWN);
        assertEquals(1 + page, Phone.stat("eventTimer"));
        // Taps until eventTimer stops changing, which shows that paging clamps at the end rather
        // than wrapping.
        for (int last = 0; last != Phone.stat("eventTimer"); ) {
            last = Phone.stat("eventTimer");
            Phone.tap(Phone.DOWN);
        }
        assertEquals("the last page ends on the last line", lines - page + 1, Phone.stat("eventTimer"));
        Phone.tap(Phone.UP);
        assertEquals(lines - 2 * page + 1, Phone.stat("eventTimer"));
        for (int last = 0; last != Phone.stat("eventTimer"); ) {
            last = Phone.stat("eventTimer");
            Phone.tap(Phone.UP);
        }
        assertEquals(1, Phone.stat("eventTimer"));
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void t6AboutShowsTheMidletVersion() throws Exception {
        select(4);
        Phone.tap(Phone.FIRE);
        assertEquals(24, Phone.state());
        // Without a MIDlet-Version property, text 142 is formatted with an empty string.
        assertEquals("no version: empty", FontRenderer.getText(142, null).format("").toString(), text("eventBuffer"));
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
        Phone.setAppProperty("MIDlet-Version", "2.3.4");
        // The cursor is still on About, so FIRE reopens it with the new property.
        Phone.tap(Phone.FIRE);
        assertTrue(text("eventBuffer").contains("2.3.4"));
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void t7MoreGamesOpensAndReturnsToTheMenu() throws Exception {
        select(1);
        Phone.tap(Phone.FIRE);
        assertEquals(19, Phone.state());
        Phone.tap(Phone.DOWN);
        assertEquals("keys go to the more-games screen", 19, Phone.state());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
        assertEquals(1, cursor());
    }

    @Test
    public void t8HidingPausesAndShowingResumesWithoutKeys() throws Exception {
        select(0);
        Phone.hide();
        // DOWN is ignored while hidden and also the first time after showing; only the third tap
        // moves the cursor.
        Phone.tap(Phone.DOWN);
        Phone.show();
        Phone.tap(Phone.DOWN);
        assertEquals("no key acts while hidden or just after", 0, cursor());
        Phone.tap(Phone.DOWN);
        assertEquals(1, cursor());
        // In play the pause menu opens, and the paused time is not counted.
        select(0);
        // FIRE opens the Play list, where New Game is preselected without a save; FIRE starts it,
        // and RIGHT_SOFT skips the intro to play (state 13).
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.waitState(10, 5000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitState(13, 10000);
        Phone.hide();
        assertEquals(14, Phone.state());
        // Hiding during play switches to state 14 and sets bit 2 of brickCount.
        assertEquals("pause menu", 4, Phone.stat("brickCount") & 4);
        int time = Phone.stat("elapsedMillis");
        Phone.idle(800);
        // The play clock stays frozen while hidden; after showing, 500 ms idle adds less than 1 s,
        // so the hidden 800 ms were not counted.
        assertEquals(time, Phone.stat("elapsedMillis"));
        Phone.show();
        Phone.idle(500);
        assertTrue(Phone.stat("elapsedMillis") - time < 1000);
        assertEquals(14, Phone.state());
        // Quit from the pause menu to the main menu.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitState(7, 5000);
    }

    @Test
    public void t8bPausedAndStartedAgainByTheMidletResumes() throws Exception {
        select(0);
        GameMIDlet midlet = (GameMIDlet) com.ea.sdk.SDKMIDlet.midlet;
        midlet.pauseApp();
        midlet.startApp();
        // Up to three taps, as keys may be dropped for a moment after resuming, as with showing in
        // t8.
        for (int i = 0; i < 3 && cursor() == 0; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals("keys act again", 1, cursor());
    }

    @Test
    public void t9ExitAsksShowsTheClosingTextAndEnds() throws Exception {
        select(5);
        Phone.tap(Phone.FIRE);
        assertEquals(9, Phone.state());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("No goes back", 7, Phone.state());
        // The cursor is still on Exit; FIRE asks again, and RIGHT_SOFT accepts.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.state());
        assertEquals(FontRenderer.getText(225, null).toString(), text("itemBuffer"));
        int left = Phone.stat("countdown");
        // The closing text counts down from under 6 s.
        assertTrue(left > 0 && left < 6000);
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT ends the application; the frame counter stays the same over 300 ms only if
        // the game loop has stopped.
        long ticks = GameLogic.frameCounter;
        Phone.idle(300);
        assertEquals("the application has ended", ticks, GameLogic.frameCounter);
    }
}

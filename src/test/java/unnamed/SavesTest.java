/*
 * Drives the game through Phone's key presses and reflection to check the options record,
 * vibration requests, the save record and Continue. The tests share one running game and its
 * in-memory record stores, so each test begins where the one before left off: a ends at the main
 * menu, c leaves the game in play in area 1, d continues from that save, e deletes it, and f calls
 * the load code directly. Its helpers wait on changed statics rather than fixed sleeps, so slow
 * ticks only lengthen a test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Covers options and their record store, vibration, saving (area entry, save point), Continue after
 * a restart, and resetting progress. The methods run in name order: c saves the game that d
 * continues and e deletes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavesTest {

    @Test
    public void a_optionsToggleAndComeBackAfterRestart() throws Exception {
        Phone.toMainMenu();
        openOptions();
        // UP from row 0 wraps to the last visible row, so 2 here means rows 0 to 2 are shown.
        assertEquals("no save: the reset row is skipped", 2, (int) pressFor(Phone.UP, SavesTest::row));
        // Each DOWN moves one row and each FIRE flips that row's setting: bit 0, then bit 1, then
        // the hints flag musicOn. pressFor waits until the probed value changes.
        pressFor(Phone.DOWN, SavesTest::row);
        pressFor(Phone.FIRE, SavesTest::optionBits);
        pressFor(Phone.DOWN, SavesTest::row);
        pressFor(Phone.FIRE, SavesTest::optionBits);
        pressFor(Phone.DOWN, SavesTest::row);
        pressFor(Phone.FIRE, () -> Phone.get("musicOn"));
        assertEquals("sound on, vibration off", 1, optionBits());
        assertEquals("hints off", Boolean.FALSE, Phone.get("musicOn"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(7, 2000);
        // Index 3 is -1 because no chapter is saved yet, the same value e checks after a reset.
        assertArrayEquals(new byte[] {2, 0, 1, -1, 0, 0, 0}, Phone.record("HPDH_OPTIONS"));

        // restart: the statics as a fresh start has them, then the start-up's options load
        Phone.set("difficulty", Byte.valueOf((byte) 2));
        Phone.set("musicOn", Boolean.TRUE);
        // The statics were set to values that differ from the record, so reading back 1 and false
        // shows they came from the record.
        Phone.call("saveRecord", 0, false);
        assertEquals(1, optionBits());
        assertEquals(Boolean.FALSE, Phone.get("musicOn"));
    }

    @Test
    public void b_vibrationIsAskedForOnlyWhileOn() throws Exception {
        List<Integer> asked = new ArrayList<>();
        Device device = DeviceFactory.getDevice();
        // The proxy records each vibrate duration and forwards every call to the real device, so
        // the game behaves as before.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        asked.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            openOptions();
            pressFor(Phone.DOWN, SavesTest::row);
            // Vibration is switched off first, whatever a left it as, so the checks below start
            // from a known state.
            if ((optionBits() & 2) != 0) {
                pressFor(Phone.FIRE, SavesTest::optionBits);
            }
            asked.clear();
            GameLogic.vibrate(100);
            assertEquals("off: no request", Arrays.asList(), asked);
            pressFor(Phone.FIRE, SavesTest::optionBits);
            assertEquals("switched on: one 500 ms buzz", Arrays.asList(500), asked);
            GameLogic.vibrate(100);
            assertEquals(Arrays.asList(500, 100), asked);
            pressFor(Phone.FIRE, SavesTest::optionBits);
            assertEquals("switched off: no buzz", 2, asked.size());
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitState(7, 2000);
        } finally {
            // Restored in finally so that a failed assertion does not leave the proxy in place for
            // later tests.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void c_enteringAnAreaAndASavePointSave() throws Exception {
        menuTo(152);
        // FIRE on Play opens its submenu; with no save the cursor starts on New Game (115), not
        // Continue.
        assertEquals("no save: the cursor is on New Game", 115, (int) pressFor(Phone.FIRE, SavesTest::menuItem));
        Phone.press(Phone.FIRE);
        // State 10 is the intro, which RIGHT_SOFT skips; state 13 is play.
        Phone.waitState(10, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(13, 15000);
        // Byte 0 is the record version and byte 1 is the area entered, as the asserts below read
        // them.
        byte[] entered = Phone.record("HPDH_SAVE");
        assertEquals("version", 2, entered[0]);
        assertEquals("area entry", 0, entered[1]);
        assertEquals("options name the saved chapter", 0, Phone.record("HPDH_OPTIONS")[3]);
        closeDialogs();

        // the save point lies on the way down
        Phone.holdUntil(Phone.DOWN, () -> label(131) != null, 3000);
        assertEquals(1, ((byte[]) Phone.get("cachedTableSizes"))[0]);
        assertFalse("saved again", Arrays.equals(entered, Phone.record("HPDH_SAVE")));

        // take a crystal, then leave east
        Phone.holdUntil(Phone.DOWN, () -> Phone.player().posY >= 192, 3000);
        Phone.holdUntil(Phone.RIGHT, () -> items()[3] == 1, 3000);
        Phone.holdUntil(Phone.UP, () -> Phone.player().posY <= 112, 3000);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.player().posX >= 140, 3000);
        Phone.holdUntil(Phone.UP, () -> Phone.player().posY <= 100, 3000);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.player().posX >= 248, 4000);
        // Leaving the area drops out of state 13, and the next wait covers loading the eastern
        // area.
        Phone.holdUntil(Phone.DOWN, () -> Phone.state() != 13, 3000);
        Phone.waitState(13, 15000);
        assertEquals("area entry", 1, Phone.record("HPDH_SAVE")[1]);
        RecordStore store = RecordStore.openRecordStore("HPDH_SAVE", false);
        // Saving in a new area rewrites the record in place rather than adding a second one.
        assertEquals("the one record is rewritten", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void d_continueResumesTheSavedAreaWithItemsAndPosition() throws Exception {
        closeDialogs();
        // Copies are taken so the values are still there after the statics are cleared below to
        // mimic a fresh start.
        byte[] items = items().clone();
        byte[] westHall = ((byte[][]) Phone.get("cachedTables"))[0].clone();
        // 117 is the Options entry of the pause menu.
        pause(117);
        assertEquals("in play the reset row is left out", 2, (int) pressFor(Phone.UP, SavesTest::row));
        // Two LEFT_SOFT presses close Options and then the pause menu, each waiting for the
        // overlay bits in brickCount to change.
        pressFor(Phone.LEFT_SOFT, () -> Phone.get("brickCount"));
        pressFor(Phone.LEFT_SOFT, () -> Phone.get("brickCount"));
        quit();

        // restart: the statics as a fresh start has them, then the start-up's options load
        Phone.set("playerSprite", null);
        Arrays.fill(items(), (byte) 0);
        Phone.set("ballSpeed", 0);
        Phone.set("ballX", 0);
        Phone.set("ballY", 0);
        Phone.set("cachedTables", new byte[10][]);
        Phone.set("cachedTableSizes", new byte[10]);
        Phone.set("lastRecordA", Integer.MIN_VALUE);
        Phone.set("currentLevel", -1);
        // Loading the options marks a save as present, so the Play submenu now starts on Continue
        // (123).
        Phone.call("saveRecord", 0, false);
        menuTo(152);
        assertEquals(123, (int) pressFor(Phone.FIRE, SavesTest::menuItem));
        Phone.press(Phone.FIRE);
        Phone.waitState(13, 15000);
        assertEquals("area", 1, Phone.get("lastLevelKey"));
        // The player is placed at the door of area 1 it entered by, facing east, which is the
        // state c saved.
        assertEquals("at the door it came in by", 72, Phone.player().posX);
        assertEquals(120, Phone.player().posY);
        assertEquals("facing east", 1, Phone.player().byteStats[0]);
        assertArrayEquals(items, items());
        assertEquals(1, ((byte[]) Phone.get("cachedTableSizes"))[0]);
        assertArrayEquals("the crystal stays taken", westHall, ((byte[][]) Phone.get("cachedTables"))[0]);
        closeDialogs();
        quit();
    }

    @Test
    public void e_resetProgressConfirmDeletesCancelKeeps() throws Exception {
        // Runs from the main menu, where d's quit left the game.
        openOptions();
        assertEquals("a save shows the reset row", 3, (int) pressFor(Phone.UP, SavesTest::row));
        Phone.press(Phone.FIRE);
        // State 18 is the confirm question: LEFT_SOFT cancels and RIGHT_SOFT confirms, both
        // returning to Options (16).
        Phone.waitState(18, 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(16, 2000);
        assertEquals("cancel keeps the save", 0, Phone.get("currentLevel"));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("HPDH_SAVE"));

        Phone.press(Phone.FIRE);
        Phone.waitState(18, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(16, 2000);
        // After deleting, the cursor goes back to row 0, since row 3 no longer exists.
        assertEquals(0, row());
        assertEquals(-1, Phone.get("currentLevel"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("HPDH_SAVE"));
        // The options record is rewritten with no saved chapter.
        assertEquals(-1, Phone.record("HPDH_OPTIONS")[3]);
        assertEquals("the reset row is gone", 2, (int) pressFor(Phone.UP, SavesTest::row));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(7, 2000);
        menuTo(152);
        assertEquals("Continue is gone", 115, (int) pressFor(Phone.FIRE, SavesTest::menuItem));
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void f_recordsOfAnotherVersionAreIgnoredAndBrokenSavesReset() throws Exception {
        // Bits are set to 0 first; they stay 0 only if the version-1 options record, whose bytes
        // would set other values, is ignored.
        Phone.set("difficulty", Byte.valueOf((byte) 0));
        write("HPDH_OPTIONS", new byte[] {1, 0, 3, 2, 1, 0, 1});
        Phone.call("saveRecord", 0, false);
        assertEquals(0, optionBits());
        assertEquals(-1, Phone.get("currentLevel"));

        // A three-byte record with version 2 counts as a broken save: loading it clears the level,
        // busyCount and lastRecordA.
        write("HPDH_SAVE", new byte[] {2, 1, 0});
        Phone.set("currentLevel", 0);
        Phone.set("busyCount", 1);
        Phone.call("saveRecord", 1, false);
        assertEquals(-1, Phone.get("currentLevel"));
        assertEquals(0, Phone.get("busyCount"));
        assertEquals(Integer.MIN_VALUE, Phone.get("lastRecordA"));
    }

    /**
     * Creates the store if needed and keeps exactly one record, adding it or replacing the first,
     * matching what Phone.record reads.
     */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** The sound (bit 0) and vibration (bit 1) options, kept in GameLogic.difficulty. */
    private static int optionBits() {
        // The raw byte is widened through Phone.stat.
        return Phone.stat("difficulty");
    }

    private static int row() {
        // The options cursor row: 0 sound, 1 vibration, 2 hints, 3 reset when shown.
        return Phone.stat("comboCount2");
    }

    private static byte[] items() {
        return GameLogic.buffer8;
    }

    /** The entry under the cursor of the menu list on top. */
    private static int menuItem() {
        // stackTop picks the menu on top; axisValues gives its frame set and axisDeltas its
        // cursor, so the result is the command id shown there.
        int top = Phone.stat("stackTop");
        return ((short[][]) Phone.get("frameSets"))[((int[]) Phone.get("axisValues"))[top]][((int[]) Phone.get("axisDeltas"))[top]];
    }

    private static void menuTo(int item) throws InterruptedException {
        // At most 8 DOWN presses, then the assert fails if the item was never reached.
        for (int i = 0; i < 8 && menuItem() != item; i++) {
            pressFor(Phone.DOWN, SavesTest::menuItem);
        }
        assertEquals(item, menuItem());
    }

    private static void openOptions() throws InterruptedException {
        menuTo(117);
        Phone.press(Phone.FIRE);
        Phone.waitState(16, 2000);
    }

    /** Presses the key and gives its effect up to 5 s to show: the probe's value once it changed. */
    private static <T> T pressFor(int key, Supplier<T> probe) throws InterruptedException {
        T before = probe.get();
        Phone.press(key);
        // Compares with equals, since the probes return boxed values; after 100 tries of 50 ms it
        // returns the unchanged value and leaves the check to the caller.
        for (int i = 0; i < 100 && probe.get().equals(before); i++) {
            Phone.idle(50);
        }
        return probe.get();
    }

    /** Pause menu, Quit, Yes: back to the main menu. */
    private static void quit() throws InterruptedException {
        pause(130);
        Phone.press(Phone.RIGHT_SOFT);
        // Quit asks first; RIGHT_SOFT answers yes, and the idle lets the menu settle.
        Phone.waitState(7, 10000);
        Phone.idle(500);
    }

    /** Opens the pause menu and picks that entry. */
    private static void pause(int item) throws InterruptedException {
        pressFor(Phone.LEFT_SOFT, () -> Phone.get("brickCount"));
        // The cursorFrames entry at index actionTimer is the highlighted pause entry; up to 4 UP
        // presses look for it.
        for (int i = 0; i < 4 && ((short[]) Phone.get("cursorFrames"))[Phone.stat("actionTimer")] != item; i++) {
            pressFor(Phone.UP, () -> Phone.get("actionTimer"));
        }
        pressFor(Phone.FIRE, () -> Phone.get("brickCount"));
    }

    /** Closes the dialog boxes that scripts open (overlay 0). */
    private static void closeDialogs() throws InterruptedException {
        // Waits first so that dialogs opened by scripts on entry are already up; bit 0 of
        // brickCount marks the open dialog.
        Phone.idle(1200);
        for (int i = 0; i < 5 && (Phone.stat("brickCount") & 1) != 0; i++) {
            pressFor(Phone.RIGHT_SOFT, () -> Phone.get("brickCount"));
        }
    }

    /** The floating text with that text id, or null. */
    private static Counter label(int text) {
        for (Counter sprite : GameLogic.sprites2) {
            // Type 13 sprites are floating texts, with the text id in shortStats[2]. The whole
            // array is scanned, so empty slots are skipped.
            if (sprite != null && sprite.type == 13 && sprite.shortStats[2] == text) {
                return sprite;
            }
        }
        return null;
    }
}

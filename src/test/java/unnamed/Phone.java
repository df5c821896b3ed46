package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator without a window, in this JVM (record
 * stores in memory), presses its keys through the game's canvas and reads GameLogic's statics.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
    private static GameMIDlet.GameCanvas canvas;

    /** Starts the game once per JVM and waits for its canvas. */
    static synchronized void start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                if (SDKMIDlet.midlet != null) {
                    canvas = (GameMIDlet.GameCanvas) Display.getDisplay(SDKMIDlet.midlet).getCurrent();
                }
            }
        }
    }

    /** Starts the game and answers the sound prompt with sound off, up to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitState(6, 20000);
        press(LEFT_SOFT);
        waitState(7, 10000);
    }

    static int state() {
        return ((Integer) get("currentState2")).intValue();
    }

    /** Waits until the game is in that state; fails after timeout milliseconds. */
    static void waitState(int state, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", waited for " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, each held for a few ticks. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Lets the game run for that long. */
    static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /** A static field of GameLogic, whatever its visibility. */
    static Object get(String name) {
        try {
            Field field = GameLogic.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A number or boolean (1 or 0) static of GameLogic, as an int. */
    static int stat(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field field = GameLogic.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The frame the phone shows now in the game's 128 x 149 area, as ARGB. */
    static int[] screen() throws InterruptedException {
        ticks(1);
        javax.microedition.lcdui.Image display = ((org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixels = new int[128 * 149];
        display.getRGB(pixels, 0, 128, (canvas.getWidth() - 128) / 2, (canvas.getHeight() - 149) / 2, 128, 149);
        return pixels;
    }

    /** Hides the game's canvas and shows it again, as an incoming call does. */
    static void hide() {
        canvas.hideNotify();
    }

    static void show() {
        canvas.showNotify();
    }

    /** Sets a property of the application, as its descriptor would. */
    static void setAppProperty(String key, String value) throws Exception {
        Field field = org.microemu.app.Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        ((java.util.jar.Manifest) field.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes().putValue(key, value);
    }

    /** Presses and releases a key, each held until the game has ticked with it, however slow it runs. */
    static void tap(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        ticks(2);
        canvas.keyReleased(keyCode);
        ticks(3);
    }

    /** Waits until the game has started that many more ticks (at most 5 s). */
    static void ticks(int count) throws InterruptedException {
        long end = GameLogic.frameCounter + count;
        for (long t = System.currentTimeMillis() + 5000; GameLogic.frameCounter < end && System.currentTimeMillis() < t; ) {
            Thread.sleep(5);
        }
    }

    /** Holds a key down until the condition holds; fails after timeout milliseconds. */
    static void holdUntil(int keyCode, java.util.function.BooleanSupplier done, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        canvas.keyPressed(keyCode);
        try {
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("key " + keyCode + " held " + timeout + " ms, state " + state());
                }
                Thread.sleep(10);
            }
        } finally {
            canvas.keyReleased(keyCode);
            Thread.sleep(150);
        }
    }

    /** Runs a static method of GameLogic by name, whatever its visibility (one with that many arguments). */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameLogic.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                synchronized (GameLogic.class) {
                    return method.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Takes every entity of that type out of the game, as the game's own removal does. */
    static void removeAll(int type) {
        synchronized (GameLogic.class) {
            for (int i = GameLogic.spriteCount - 1; i >= 0; i--) {
                if (GameLogic.sprites2[i].type == type) {
                    GameLogic.removeSprite(GameLogic.sprites2[i]);
                }
            }
        }
    }

    static Counter player() {
        return GameLogic.playerSprite;
    }

    /** The one record of a record store, or null when the store does not exist. */
    static byte[] record(String name) throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains(name)) {
            return null;
        }
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }
}

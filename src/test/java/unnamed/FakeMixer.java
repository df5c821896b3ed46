/*
 * Provides a sound-mixer service whose mixer and clips are dynamic proxies that play nothing.
 * getMixer returns a mixer proxy, and each getLine call on it returns a new clip proxy. Every
 * open, start, loop or close on a clip appends a word to the shared log, and loop also records its
 * count. Each proxy keeps its own listener slot; close sends one STOP event to that listener and
 * then clears it. Any call not handled returns a default chosen by its return type.
 */
package unnamed;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test audio device (registered in META-INF/services): a mixer whose clips play nothing and log
 * what the emulator's players do with them ("open", "start", "loop N", "close"), so tests can see
 * sounds without a sound card.
 */
public final class FakeMixer extends MixerProvider {
    /**
     * Shared by every mixer and clip this provider creates and read by the tests; the synchronized
     * wrapper puts adds and reads from different threads behind one lock.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * An anonymous subclass is needed because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // Each call returns a new mixer proxy, whatever info is passed.
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        // A one-element array, so the handler lambda can replace the listener; each proxy gets its
        // own.
        final LineListener[] listener = new LineListener[1];
        ClassLoader loader = FakeMixer.class.getClassLoader();
        return Proxy.newProxyInstance(loader, new Class<?>[] {type}, (proxy, m, args) -> {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            if (name.equals("getLine")) {
                return line(Clip.class);
            } else if (name.equals("addLineListener")) {
                listener[0] = (LineListener) args[0];
            } else if (name.matches("open|start|loop|close")) {
                // For example, loop(3) is logged as "loop 3"; matches() compares the whole method
                // name, so other names that contain these words are not logged.
                log.add(name + (name.equals("loop") ? " " + args[0] : ""));
                LineListener l = listener[0];
                // The listener is cleared before the event is sent, so a second close logs again
                // but sends no second STOP.
                if (name.equals("close") && l != null) {
                    listener[0] = null;
                    l.update(new LineEvent((Clip) proxy, LineEvent.Type.STOP, 0));
                }
            } else if (name.equals("equals")) {
                // Proxy sends equals to this handler, so identity is used here; otherwise equals
                // would fall through to the null default.
                return proxy == args[0];
            } else if (name.equals("getMixerInfo")) {
                return INFO;
            }
            // Defaults: boolean methods return true only if their name starts with "is" (isOpen
            // gives true), int methods return -1, long methods return 0, String methods return
            // "test", and all others (void included) return null.
            return r == boolean.class ? (Object) name.startsWith("is") : r == int.class ? -1
                    : r == long.class ? 0L : r == String.class ? "test" : null;
        });
    }
}

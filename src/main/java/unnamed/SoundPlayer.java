package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Plays one sound resource at a time through the phone's media player, and asks for vibration. */
public final class SoundPlayer implements PlayerListener {
    private static SoundPlayer instance;
    private Drawable host;
    private Player player;
    private int playing = -1;
    private int loopCount = 1;
    private int mode;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void attach(Drawable host) {
        this.host = host;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    /** In mode 1 a sound that is still playing is left to play on. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void play(int id) {
        // MicroEmulator's players always report state 0, so the end of a sound is taken from
        // playerUpdate instead of getState.
        if (mode == 1 && id == playing && player != null) {
            return;
        }
        stop();
        try {
            byte[] sound = host.getResourceBytes(id);
            String type = sound[0] == 'M' ? "audio/midi" : "audio/x-wav";
            player = Manager.createPlayer(new ByteArrayInputStream(sound), type);
            player.addPlayerListener(this);
            player.realize();
            // 1 is the default; MicroEmulator would play the sound twice for setLoopCount(1).
            if (loopCount != 1) {
                player.setLoopCount(loopCount);
            }
            player.start();
            playing = id;
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        playing = -1;
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p == player
                && (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event))) {
            playing = -1;
        }
    }

    public static void vibrate(int millis) {
        Display.getDisplay(SDKMIDlet.midlet).vibrate(millis);
    }
}

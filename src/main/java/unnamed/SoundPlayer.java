package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays one sound resource at a time through the phone's media player, and asks for vibration. */
public final class SoundPlayer {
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
        if (mode == 1 && id == playing && player != null && player.getState() == Player.STARTED) {
            return;
        }
        stop();
        try {
            byte[] sound = host.getResourceBytes(id);
            String type = sound[0] == 'M' ? "audio/midi" : "audio/x-wav";
            player = Manager.createPlayer(new ByteArrayInputStream(sound), type);
            player.realize();
            player.setLoopCount(loopCount);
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

    public static void vibrate(int millis) {
        Display.getDisplay(SDKMIDlet.midlet).vibrate(millis);
    }
}

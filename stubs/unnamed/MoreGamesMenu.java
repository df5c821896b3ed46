/*
 * Stand-in for the maker's "more games" cross-promotion screen, an ad service that is not
 * available. It lists the entries of "/moregames" (u8 count, then per entry a UTF title and a
 * UTF address) plainly, opens the selected address through the phone, and closes on the back key.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class MoreGamesMenu {
    private String[] titles = new String[0];
    private String[] addresses = new String[0];
    private int selected;
    private boolean open;

    public void setContent(byte[] content) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
            int count = in.readUnsignedByte();
            titles = new String[count];
            addresses = new String[count];
            for (int i = 0; i < count; i++) {
                titles[i] = in.readUTF();
                addresses[i] = in.readUTF();
            }
        } catch (Exception e) {
            titles = new String[0];
        }
    }

    public void setStyles(Object[] fonts) {
    }

    public boolean isDone() {
        return titles.length > 0;
    }

    public void play(String origin) {
        selected = 0;
        open = true;
    }

    /** Up and down move, FIRE, 5 or right soft opens the entry, left soft closes. */
    public void handleKeys(int keys) {
        if ((keys & 0x201) != 0) {
            selected = (selected + titles.length - 1) % titles.length;
        } else if ((keys & 0x8002) != 0) {
            selected = (selected + 1) % titles.length;
        } else if ((keys & 0x1050) != 0) {
            try {
                SDKMIDlet.midlet.platformRequest(addresses[selected]);
            } catch (Exception e) {
            }
        } else if ((keys & 32) != 0) {
            open = false;
        }
    }

    public boolean hasNext() {
        return open;
    }

    public void next() {
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        g.setColor(0xFFFFFF);
        g.drawString("More Games", 64, 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < titles.length; i++) {
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(titles[i], 4, 20 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        g.drawString("Back", 2, 147, Graphics.BOTTOM | Graphics.LEFT);
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames cut from one image, and animations made of frames. A definition holds
 * u16 frame count, per frame {u16 image x, u16 image y, u8 width, u8 height, s16 dx, s16 dy}
 * (the frame is drawn at anchor + (dx, dy)), then u16 animation count, per animation u8 steps and
 * per step {u8 frame, u8 ticks}. The transform bits are 1 mirror x, 2 mirror y, 4 rotate 90
 * degrees clockwise after the mirrors, all about the anchor.
 */
public final class Layer {
    private static final int[] REGION_TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};
    private static Graphics graphics;
    static int[] bounds = new int[4];

    int flags;
    int frameOffset = -1;
    short[] animFrames;
    byte[] frameTable;
    private byte[] durations;
    private short[] frames;
    private Image image;

    public Layer(int flags) {
        this.flags = flags;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Loads the definition of resource resId and its image, resource resId + 1. */
    public void load(int resId) {
        ResourceStream in = new ResourceStream(resId);
        load(in);
        in.close();
        byte[] png = ResourceStream.loadBytes(resId + 1);
        image = Image.createImage(png, 0, png.length);
        flags |= 0x1000;
    }

    public void load(ResourceStream in) {
        int count = in.readInt16();
        frames = new short[count * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (i % 6 == 2 || i % 6 == 3) ? (short) in.read() : in.readInt16();
        }
        count = in.readInt16();
        animFrames = new short[count + 1];
        byte[] frameIds = new byte[in.available() / 2];
        byte[] ticks = new byte[frameIds.length];
        int total = 0;
        for (int a = 0; a < count; a++) {
            animFrames[a] = (short) total;
            for (int n = in.read(); n > 0; n--, total++) {
                frameIds[total] = (byte) in.read();
                ticks[total] = (byte) in.read();
            }
        }
        animFrames[count] = (short) total;
        frameTable = frameIds;
        durations = ticks;
    }

    /** Loads the sheet's image from a jar path. */
    public void load(String path) {
        try {
            image = Image.createImage(path);
        } catch (java.io.IOException e) {
            throw new RuntimeException(path);
        }
    }

    public void release() {
        image = null;
        frames = null;
        flags &= ~0x1000;
    }

    public void drawFrame(int frame) {
        place(frame, 0, 0, 0);
    }

    public void drawFrame(int anim, int step, int x, int y, int transform) {
        place(getFrame(anim, step), x, y, transform);
    }

    /** Draws the frame with its anchor at (x, y). */
    public void place(int frame, int x, int y, int transform) {
        if (image == null) {
            return;
        }
        measureFrame(frame, x, y, transform);
        int at = frame * 6;
        graphics.drawRegion(image, frames[at], frames[at + 1], frames[at + 2], frames[at + 3],
                REGION_TRANSFORMS[transform & 7], bounds[0], bounds[1], Graphics.TOP | Graphics.LEFT);
    }

    /** Puts the box of the transformed frame, moved to (x, y), into bounds: left, top, right, bottom. */
    public void measureFrame(int frame, int x, int y, int transform) {
        int at = frame * 6;
        int w = frames[at + 2];
        int h = frames[at + 3];
        int dx = (transform & 1) != 0 ? -frames[at + 4] - w : frames[at + 4];
        int dy = (transform & 2) != 0 ? -frames[at + 5] - h : frames[at + 5];
        if ((transform & 4) != 0) {
            int turned = -dy - h;
            dy = dx;
            dx = turned;
            turned = w;
            w = h;
            h = turned;
        }
        bounds[0] = x + dx;
        bounds[1] = y + dy;
        bounds[2] = x + dx + w;
        bounds[3] = y + dy + h;
    }

    public int getFrameCount(int anim) {
        return animFrames[anim + 1] - animFrames[anim];
    }

    public int getFrame(int anim, int step) {
        return frameTable[animFrames[anim] + step] & 255;
    }

    public int getDuration(int anim, int step) {
        return durations[animFrames[anim] + step];
    }
}

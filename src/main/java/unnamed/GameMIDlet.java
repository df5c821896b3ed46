package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** Starts the game: one GameLogic, a canvas that ticks and paints it and hands it the keys. */
public final class GameMIDlet extends SDKMIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(new GameLogic());
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.showNotify();
        }
    }

    /** The phone pauses and starts the MIDlet again where it does not tell the canvas (MicroEmulator's minimize). */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /** Ticks the game about 20 times a second and paints its 128x149 screen in the middle. */
    static final class GameCanvas extends Canvas implements Runnable {
        private final Drawable game;
        volatile boolean running = true;

        GameCanvas(Drawable game) {
            this.game = game;
            setFullScreenMode(true);
        }

        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                // Keys arrive on another thread; the lock keeps a press from landing in the middle
                // of a tick, where the tick's resetInput would drop it.
                synchronized (GameLogic.class) {
                    GameLogic.tick();
                }
                repaint();
                serviceRepaints();
                long rest = 50 - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(rest > 1 ? rest : 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The game draws past its 128 x 149 area at times, so the rest of the screen is blacked out after it. */
        protected void paint(Graphics g) {
            int w = game.getSizeForMode(2);
            int h = game.getSizeForMode(3);
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 2;
            g.translate(x - g.getTranslateX(), y - g.getTranslateY());
            GameLogic.paintScreen(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), y);
            g.fillRect(0, y + h, getWidth(), getHeight() - y - h);
            g.fillRect(0, y, x, h);
            g.fillRect(x + w, y, getWidth() - x - w, h);
        }

        /** The game's bit for a key: arrows 1-8, select 16, soft keys 32 and 64, digits 0-9 bits 7-16, * and #. */
        static int keyBits(int keyCode) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return 1 << (7 + keyCode - KEY_NUM0);
            }
            switch (keyCode) {
                case -1: return 1;
                case -2: return 2;
                case -3: return 4;
                case -4: return 8;
                case -5: return 16;
                case -6: return 32;
                case -7: return 64;
                case KEY_STAR: return 1 << 17;
                case KEY_POUND: return 1 << 18;
                default: return 0;
            }
        }

        protected void keyPressed(int keyCode) {
            synchronized (GameLogic.class) {
                GameLogic.pressKeys(keyBits(keyCode));
            }
        }

        protected void keyReleased(int keyCode) {
            synchronized (GameLogic.class) {
                GameLogic.releaseKeys(keyBits(keyCode));
            }
        }

        protected void hideNotify() {
            synchronized (GameLogic.class) {
                GameLogic.pause();
            }
        }

        protected void showNotify() {
            synchronized (GameLogic.class) {
                GameLogic.resume();
            }
        }
    }
}

package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts and the text table. A font is a glyph image with metrics: u8 line height, u8 first
 * character, u8 count, then per character {u8 x, u8 y, u8 width}. "/hdr" lists the languages, one
 * locale prefix a line; the texts of bank b in language l are the lines "id text" of
 * "/t/<l>/<b>.txt", where '|' breaks a line.
 */
public final class FontRenderer {
    private static FontRenderer font;
    private static Graphics graphics;
    private static String[] languages = {"en"};
    private static int language;
    private static Hashtable texts = new Hashtable();

    private final Image image;
    private final byte[] metrics;

    private FontRenderer(Image image, byte[] metrics) {
        this.image = image;
        this.metrics = metrics;
    }

    public static Object create(Image image, byte[] metrics) {
        return new FontRenderer(image, metrics);
    }

    /** A font with the selected font's metrics and another glyph image. */
    public static Object load(Image image) {
        return new FontRenderer(image, font.metrics);
    }

    public static void setFont(Object selected) {
        font = (FontRenderer) selected;
    }

    public static void begin(Graphics g) {
        graphics = g;
    }

    public static int getLineHeight() {
        return font.metrics[0];
    }

    private static int glyph(char c) {
        int index = c - (font.metrics[1] & 255);
        return index >= 0 && index < (font.metrics[2] & 255) ? 3 + index * 3 : -1;
    }

    private static int width(TextBuffer text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            int at = glyph(text.chars[i]);
            w += at < 0 ? 0 : font.metrics[at + 2] & 255;
        }
        return w;
    }

    public static int measureText(TextBuffer text) {
        return width(text, 0, text.count);
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawLine(text, 0, text.count, x, y, anchor);
    }

    private static void drawLine(TextBuffer text, int from, int to, int x, int y, int anchor) {
        int w = width(text, from, to);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getLineHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight();
        }
        for (int i = from; i < to; i++) {
            int at = glyph(text.chars[i]);
            if (at >= 0) {
                int gw = font.metrics[at + 2] & 255;
                if (gw > 0) {
                    graphics.drawRegion(font.image, font.metrics[at] & 255, font.metrics[at + 1] & 255, gw,
                            getLineHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += gw;
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width, at spaces and at '|'. The result holds the
     * line count, then the start of each line, then the end of the text.
     */
    public static short[] wrapText(TextBuffer text, int width) {
        short[] starts = new short[text.count + 2];
        int n = 0;
        int start = 0;
        while (start < text.count) {
            starts[++n] = (short) start;
            int end = start;
            int lastSpace = -1;
            while (end < text.count && text.chars[end] != '|') {
                if (text.chars[end] == ' ') {
                    lastSpace = end;
                }
                if (width(text, start, end + 1) > width && end > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            start = end < text.count && (text.chars[end] == '|' || text.chars[end] == ' ') ? end + 1 : end;
        }
        short[] lines = new short[n + 2];
        System.arraycopy(starts, 0, lines, 0, n + 1);
        lines[0] = (short) n;
        lines[n + 1] = (short) text.count;
        return lines;
    }

    /** Draws lines first .. first + count - 1 (counted from 1) of wrapText's result, one line height apart. */
    public static void drawGlyphs(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        for (int i = first; i < first + count && i <= lines[0]; i++) {
            int end = lines[i + 1];
            while (end > lines[i] && (text.chars[end - 1] == '|' || text.chars[end - 1] == ' ')) {
                end--;
            }
            drawLine(text, lines[i], end, x, y, anchor);
            y += getLineHeight();
        }
    }

    /** Text number id, put into buf (a new buffer when buf is null). */
    public static TextBuffer getText(int id, TextBuffer buf) {
        String text = (String) texts.get(new Integer(id));
        if (text == null) {
            text = "#" + id;
        }
        if (buf == null) {
            return new TextBuffer(text);
        }
        buf.count = 0;
        return buf.append(text);
    }

    public static void load(byte[] header) {
        languages = split(header, '\n');
    }

    /** The saved language if there is one, else the phone's, else the first. */
    public static int register(int saved) {
        if (saved >= 0 && saved < languages.length) {
            return saved;
        }
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < languages.length; i++) {
            if (locale.startsWith(languages[i])) {
                return i;
            }
        }
        return 0;
    }

    public static void prepare(int selected) {
        language = selected;
        texts.clear();
    }

    public static void preload(int bank) {
        String[] lines = split(ResourceStream.load("/t/" + languages[language] + "/" + bank + ".txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            if (space > 0) {
                texts.put(Integer.valueOf(lines[i].substring(0, space)), lines[i].substring(space + 1));
            }
        }
    }

    public static void load(short bank) {
        preload(bank);
    }

    public static void applyOption(int bank) {
        preload(bank);
    }

    private static String[] split(byte[] bytes, char separator) {
        String all;
        try {
            all = new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            all = new String(bytes);
        }
        java.util.Vector parts = new java.util.Vector();
        for (int from = 0, to; from < all.length(); from = to + 1) {
            to = all.indexOf(separator, from);
            if (to < 0) {
                to = all.length();
            }
            String part = all.substring(from, to);
            if (part.endsWith("\r")) {
                part = part.substring(0, part.length() - 1);
            }
            if (part.length() > 0) {
                parts.addElement(part);
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

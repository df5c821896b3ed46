/*
 * Holds editable text in a char array that grows on demand, with count marking the used part. Each
 * append copies into the array and returns the same buffer so calls chain, while concat builds a
 * new buffer.
 */
package unnamed;

/** The game's mutable text; '|' in a text is a line break. */
public final class TextBuffer {
    char[] chars;
    int count;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        // The array gets at least one slot, so an empty string still gets an array.
        chars = new char[capacity > 0 ? capacity : 1];
    }

    public TextBuffer(String text) {
        this(text.length());
        append(text);
    }

    private void ensure(int extra) {
        if (count + extra > chars.length) {
            // The array doubles, or grows to the exact need when that is larger: 16 slots with 10
            // used and 10 more needed become 32.
            char[] grown = new char[Math.max(chars.length * 2, count + extra)];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
    }

    public TextBuffer append(String text) {
        ensure(text.length());
        text.getChars(0, text.length(), chars, count);
        count += text.length();
        return this;
    }

    public TextBuffer append(int value) {
        return append(Integer.toString(value));
    }

    public TextBuffer append(TextBuffer text) {
        ensure(text.count);
        System.arraycopy(text.chars, 0, chars, count, text.count);
        count += text.count;
        return this;
    }

    public int length() {
        return count;
    }

    public TextBuffer concat(TextBuffer other) {
        return new TextBuffer(count + other.count).append(this).append(other);
    }

    /** Puts the argument in place of the text's "%s". */
    public TextBuffer format(String argument) {
        // The text is copied out first, because resetting count and appending write over the same
        // array. Only the first %s is replaced: "%s coins" with "3" gives "3 coins".
        String text = toString();
        int at = text.indexOf("%s");
        if (at >= 0) {
            count = 0;
            append(text.substring(0, at)).append(argument).append(text.substring(at + 2));
        }
        return this;
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}

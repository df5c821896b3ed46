/*
 * Loads a numbered jar resource whole into memory and reads from it with a single position:
 * unsigned bytes, and signed little-endian 16- and 32-bit values. The static load also serves
 * plain text paths, and readFully copies raw bytes out while advancing the same position.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the game's numbered resources, the jar entries /r/<id>; multi-byte values are little-endian. */
public final class ResourceStream {
    private final byte[] data;
    private int position;

    public ResourceStream(int id) {
        data = loadBytes(id);
    }

    public int read() {
        return data[position++] & 0xFF;
    }

    public short readInt16() {
        // The first byte is the low one, and the cast keeps the sign, so bytes 0xFF, 0xFF read as
        // -1.
        return (short) (read() | read() << 8);
    }

    public int readInt() {
        // Masking the low half keeps its sign bits from overwriting the high half.
        return readInt16() & 0xFFFF | readInt16() << 16;
    }

    public int available() {
        return data.length - position;
    }

    public int size() {
        return data.length;
    }

    public void close() {
        // Moving the position to the end leaves available() at 0.
        position = data.length;
    }

    public static byte[] readFully(ResourceStream in, int n, byte[] dst) {
        System.arraycopy(in.data, in.position, dst, 0, n);
        in.position += n;
        return dst;
    }

    public static byte[] loadBytes(int id) {
        return load("/r/" + id);
    }

    /** The whole jar entry at that path; a missing one throws. */
    public static byte[] load(String path) {
        InputStream in = ResourceStream.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("no resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException becomes an unchecked exception that carries its text.
            throw new RuntimeException(e.toString());
        }
    }
}

/*
 * Writes bytes and little-endian shorts and ints into an array the caller supplies, and reads them
 * back. Writes advance size and reads advance position, two separate cursors over the same buffer,
 * so data written after wrap can be read from the start. Nothing grows the array, so writing past
 * its end throws.
 */
package unnamed;

/** In-memory save buffer over a fixed array; little-endian like the resources. */
public final class ByteStream {
    byte[] buffer;
    int size;
    private int position;

    public void wrap(byte[] data) {
        buffer = data;
        size = 0;
        position = 0;
    }

    public void writeByte(int value) {
        buffer[size++] = (byte) value;
    }

    public void writeShort(int value) {
        writeByte(value);
        // Low byte first: writeShort(0x1234) stores 0x34, then 0x12.
        writeByte(value >> 8);
    }

    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeBytes(byte[] data, int n) {
        System.arraycopy(data, 0, buffer, size, n);
        size += n;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public short nextShort() {
        return (short) (readByte() & 0xFF | readByte() << 8);
    }

    public int readInt() {
        // Masking the low half stops its sign extension from overwriting the bits of the high
        // half.
        return nextShort() & 0xFFFF | nextShort() << 16;
    }

    public byte[] readBytes(int n, byte[] dst) {
        System.arraycopy(buffer, position, dst, 0, n);
        position += n;
        return dst;
    }

    public void release() {
        buffer = null;
        size = 0;
        position = 0;
    }
}

/*
 * Walks a byte array with one cursor that every read advances. A read past the end throws instead
 * of stopping.
 */
package unnamed;

import java.nio.charset.Charset;

/** Reads a byte array front to back; multi-byte numbers are little-endian, as Vorbis stores them. */
public final class ByteReader {
    private final byte[] data;
    private int position;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public int bytesLeft() {
        return data.length - position;
    }

    public int readUnsignedByte() {
        // Masking gives 0 to 255, so the byte -1 reads as 255.
        return data[position++] & 0xFF;
    }

    public long readUnsignedInt() {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Each byte fills the next 8 bits upward, so bytes 01 02 00 00 give 0x0201, which is
            // 513. A long keeps values up to 2^32 - 1 positive.
            value |= (long) readUnsignedByte() << (8 * i);
        }
        return value;
    }

    public String readString(int length, Charset charset) {
        String text = new String(data, position, length, charset);
        position += length;
        return text;
    }
}

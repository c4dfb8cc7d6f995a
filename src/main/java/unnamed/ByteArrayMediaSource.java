/*
 * Serves an in-memory byte array to the platform media framework, answering each read at the
 * position it asks for.
 */
package unnamed;

import android.media.MediaDataSource;

/** A media source over bytes in memory. */
public final class ByteArrayMediaSource extends MediaDataSource {
    public final int type;
    public final byte[] bytes;

    public ByteArrayMediaSource(int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // A read at or past the end returns -1, which marks the end of data.
        if (position >= bytes.length) {
            return -1;
        }
        // The count is cut to the bytes that remain: with 10 bytes, a read of 8 at position 6
        // copies 4.
        int count = (int) Math.min(size, bytes.length - position);
        System.arraycopy(bytes, (int) position, buffer, offset, count);
        return count;
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @Override
    public void close() {
    }
}

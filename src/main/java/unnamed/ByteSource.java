package unnamed;

import java.io.IOException;

/** Reads bytes into a buffer; returns how many it read, or -1 at the end. */
public interface ByteSource {
    int read(byte[] buffer, int offset, int length) throws IOException;
}

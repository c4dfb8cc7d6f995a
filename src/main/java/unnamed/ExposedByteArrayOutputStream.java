package unnamed;

import java.io.ByteArrayOutputStream;

/** A ByteArrayOutputStream whose backing array can be read without a copy. */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }

    public byte[] buffer() {
        return buf;
    }
}

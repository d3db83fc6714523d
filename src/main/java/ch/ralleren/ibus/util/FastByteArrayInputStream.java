package ch.ralleren.ibus.util;

import java.io.ByteArrayInputStream;

/**
 * A byte array input stream that tells its position in the buffer.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {
    public FastByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    public FastByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

    /**
     * Returns the index in the buffer of the next byte to read.
     */
    public int getPos() {
        // pos is the parent's cursor; with the offset constructor it counts from the start of the
        // buffer, not from offset.
        return pos;
    }
}

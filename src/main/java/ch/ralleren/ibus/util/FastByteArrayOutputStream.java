package ch.ralleren.ibus.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream that gives access to its internal buffer.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
    public FastByteArrayOutputStream() {
    }

    public FastByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Returns the internal buffer.
     */
    public byte[] getBuf() {
        // Returns the backing array without copying. Only the first size() bytes are data, and a
        // later write that grows the stream replaces the array.
        return buf;
    }
}

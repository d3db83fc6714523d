package ch.ralleren.ibus.util;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An output stream that computes the MD5 digest of all bytes written to it.
 */
public class MD5OutputStream extends OutputStream {
    private MessageDigest md5_;

    public MD5OutputStream() {
        try {
            md5_ = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to occur.
            throw new IllegalStateException(e.toString());
        }
    }

    public void write(int b) {
        md5_.update((byte) b);
    }

    public void write(byte[] b, int off, int len) {
        md5_.update(b, off, len);
    }

    /**
     * Returns the 16 byte MD5 digest of the bytes written.
     */
    public byte[] digest() {
        // digest() also resets the digest, so a second call covers only bytes written after the
        // first.
        return md5_.digest();
    }
}

package ch.ralleren.ibus.protocol;

/**
 * A reference count that starts at one.
 */
public class RefCounter {
    private int count_ = 1;

    public synchronized void ref() {
        count_++;
    }

    /**
     * Drops one reference and returns the number left.
     */
    public synchronized int unref() {
        // Zero means the last reference, the initial one included, is gone.
        return --count_;
    }
}

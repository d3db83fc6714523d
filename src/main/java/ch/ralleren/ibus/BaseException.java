package ch.ralleren.ibus;

/**
 * Common parent of the checked exceptions of this bus.
 */
public class BaseException extends Exception {
    /**
     * Holds only a message text; no cause is chained here.
     */
    public BaseException(String message) {
        super(message);
    }
}

package ch.ralleren.ibus;

/**
 * Common parent of the unchecked exceptions of this bus.
 */
public class BaseRtException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; holds only a message.
     */
    public BaseRtException(String message) {
        super(message);
    }
}

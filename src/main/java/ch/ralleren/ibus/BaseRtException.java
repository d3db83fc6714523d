package ch.ralleren.ibus;

/**
 * Common parent of the unchecked exceptions of iBus.
 */
public class BaseRtException extends RuntimeException {
    public BaseRtException(String message) {
        super(message);
    }
}

package ch.ralleren.ibus;

/**
 * Common parent of the checked exceptions of iBus.
 */
public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}

package ch.ralleren.ibus;

/**
 * Thrown when a message cannot be sent or received: a network or protocol stack failure.
 */
public class CommunicationException extends BaseException {
    /**
     * Holds only a text; a failing cause is passed in as its string.
     */
    public CommunicationException(String message) {
        super(message);
    }
}

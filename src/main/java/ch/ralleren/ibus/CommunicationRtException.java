package ch.ralleren.ibus;

/**
 * Unchecked form of {@link CommunicationException}, thrown where an interface allows no checked exception.
 */
public class CommunicationRtException extends BaseRtException {
    /**
     * Holds only a message, like the checked form; no cause is kept.
     */
    public CommunicationRtException(String message) {
        super(message);
    }
}

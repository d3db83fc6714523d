package ch.ralleren.ibus;

/**
 * Unchecked: a channel URL could not be parsed.
 */
public class MalformedURLRtException extends BaseRtException {
    /**
     * Unchecked, so parsing callers need not declare it; holds only a message.
     */
    public MalformedURLRtException(String message) {
        super(message);
    }
}

package ch.ralleren.ibus;

/**
 * Thrown when a channel is registered a second time with a protocol layer.
 */
public class AlreadyRegisteredException extends BaseException {
    /**
     * PerSenderLayer.dnSubscribe passes the channel's text as the message.
     */
    public AlreadyRegisteredException(String message) {
        super(message);
    }
}

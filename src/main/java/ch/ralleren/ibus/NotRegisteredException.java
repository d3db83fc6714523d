package ch.ralleren.ibus;

/**
 * Thrown when a channel is used that has no URL set or is not registered with a protocol layer.
 */
public class NotRegisteredException extends BaseException {
    /**
     * PerSenderLayer.dnUnsubscribe passes the channel's text as the message.
     */
    public NotRegisteredException(String message) {
        super(message);
    }
}

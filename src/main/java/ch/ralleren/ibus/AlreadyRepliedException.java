package ch.ralleren.ibus;

/**
 * Thrown when a second reply is sent on a {@link ReplyPort}.
 */
public class AlreadyRepliedException extends BaseException {
    /**
     * The message is always the class name and carries no detail.
     */
    public AlreadyRepliedException() {
        super("AlreadyRepliedException");
    }
}

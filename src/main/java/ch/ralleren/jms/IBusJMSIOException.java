package ch.ralleren.jms;

/**
 * A body stream of a message failed.
 */
public class IBusJMSIOException extends IBusJMSException {
  /**
   * Holds only a message text; no cause is chained.
   */
  public IBusJMSIOException(String message) {
    super(message);
  }
}

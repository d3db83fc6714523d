/*
 * Subclass of IBusJMSException that carries only the given message text.
 */
package ch.ralleren.jms;

public class IBusJMSInternalException extends IBusJMSException {
  public IBusJMSInternalException(String message) {
    super(message);
  }
}

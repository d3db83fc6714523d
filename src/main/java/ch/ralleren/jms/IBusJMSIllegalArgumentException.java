/*
 * Subclass of IBusJMSException that carries only the given message.
 */
package ch.ralleren.jms;

public class IBusJMSIllegalArgumentException extends IBusJMSException {
  public IBusJMSIllegalArgumentException(String message) {
    super(message);
  }
}

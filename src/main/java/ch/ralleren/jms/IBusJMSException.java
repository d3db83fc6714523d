/*
 * Base JMS exception for this provider; one constructor also keeps an original exception, which
 * toString() appends on a new line.
 */
package ch.ralleren.jms;

import javax.jms.JMSException;

public class IBusJMSException extends JMSException {
  
  protected IBusJMSException(String message) {
    super(message);
  }
  
  /**
   * Package-private, so only code in this package can attach an original exception.
   */
  IBusJMSException(String message, Exception originalException) {
    super(message);
    originalException_ = originalException;
  }
  
  public String toString() {
    String s = super.toString();
    if (originalException_ != null) s += "\nOriginal exception: " + originalException_.toString();
    return s;
  }
  
  private Exception originalException_;
}

/*
 * Exception whose message names the missing key and its property list.
 */
package ch.ralleren.jms;

public class IBusJMSPropertyNotFoundException extends IBusJMSException {
  public IBusJMSPropertyNotFoundException(String propertyListName, String key) {
    super("Property " + key + " not found in " + propertyListName);
  }
}

/*
 * Exception for a bad slice of a byte array property; its message names the key, the list, the
 * offset, the length and the array length.
 */
package ch.ralleren.jms;

public class IBusJMSBadArraySliceException extends IBusJMSException {
  public IBusJMSBadArraySliceException(String message, String propertyListName, String key,
                                       byte[] value, int offset, int length) {
    // A null array is reported with array length 0.
    super(message + ": property " + key + " in " + propertyListName + ", offset " + offset
          + ", length " + length + ", array length " + (value == null ? 0 : value.length));
  }
}

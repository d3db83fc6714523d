/*
 * Reports a property that cannot be read as a requested type, recording the type and, when given,
 * the key and property list name; any part not given is stored as an empty string.
 */
package ch.ralleren.jms;

public class IBusJMSPropertyNotAccessibleException extends IBusJMSException {
  public IBusJMSPropertyNotAccessibleException(String type) {
    super("Property not accessible as " + type);
    propertyListName_ = "";
    type_ = type;
    key_ = "";
  }
  public IBusJMSPropertyNotAccessibleException(String key, String type) {
    super("Property " + key + " not accessible as " + type);
    propertyListName_ = "";
    type_ = type;
    key_ = key;
  }
  /**
   * The argument order here is list name, type, key, which differs from the two-argument form's
   * key, type.
   */
  public IBusJMSPropertyNotAccessibleException(String propertyListName, String type, String key) {
    super("Property " + key + " not accessible as " + type + " in " + propertyListName);
    propertyListName_ = propertyListName;
    type_ = type;
    key_ = key;
  }
  public String getPropertyListName() { return propertyListName_; }
  public String getType() { return type_; }
  public String getKey() { return key_; }
  
  private final String propertyListName_;
  private final String type_;
  private final String key_;
}

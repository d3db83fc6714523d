package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.internal.IBusMessageAcknowledgeHandler;
import ch.ralleren.jms.internal.PropertyList;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * This class is the base for all iBus message classes and provides generic message semantics.
 * It implements the <tt>javax.jms.Message</tt> interface. Furthermore it provides  an interface
 * that hides the  Notification object or  object that  triggered an event from the user. This is important because the user
 * can manage several consumers sharing one callback. In order to avoid that the user has to
 * carry different message headers around we need a unique place to put those.
 */

public class IBusMessage implements Message, Externalizable, Cloneable {

    /**
     * Written as the first byte of every externalized message. readExternal accepts only versions
     * from OLDEST_VERSION_SUPPORTED to VERSION inclusive, which is only 1 with the values shown.
     */
    static public byte VERSION = 1;
    static public byte OLDEST_VERSION_SUPPORTED =  1; // can be used to tune backwards compatibility

    /**
     * Valid JMS priority range, inclusive on both ends. checkValidPriority enforces it for headers
     * and for producer defaults.
     */
    public static final int MIN_JMS_PRIORITY = 0;
    public static final int MAX_JMS_PRIORITY = 9;


    private static final Log log_ = new Log("IBusMessage");
    private    long messageID_;
    private    long timestamp_;
    private    String correlationID_;
    /**
     * Transient and absent from the wire format, so JMSType does not survive
     * writeExternal/readExternal and reads back as null.
     */
    private transient String type_;
    private    Destination replyTo_;
    private    Destination destination_;
    private    int deliveryMode_;
    /**
     * Transient as well. A deserialized message reports false until a header setter changes it.
     */
    private transient boolean redelivered_ = false;
    private transient int deliveryCount_; // not part of wire format
    private    long expiration_;
    private    int priority_;
    private    PropertyList userProperties_;
    /**
     * Package-visible and set through setMessageAcknowledger. acknowledge throws while it is null.
     */
    IBusMessageAcknowledgeHandler messageAcknowledger_;

    /**
     * Override clone method in <tt>Object</tt> to provide shallow copy<br>
     *
     * @return new object, all variables are copied shallowly
     *
     * @exception CloneNotSupportedException signals that the class does not implement the <tt>Cloneable </tt> interface
     */
    public Object clone() throws CloneNotSupportedException {
        // The copy shares references with the original. Both use the same userProperties_ list, so
        // setting a property on one also changes the other.
        return super.clone();
    }

    // tells us if a message comes from the wire and  thus is read-only
    private transient boolean headerSettable_ = false;
    /**
     * Used as a set: every key maps to itself. Keys are lower case because lookups lower-case the
     * name first.
     */
    private static Hashtable reservedNamesSet_;

    /**
     * Words that cannot serve as property names. They are matched in any letter case, so "NULL"
     * and "Between" are rejected too.
     */
    private static final String[] reservedNames_ = {"null", "true", "false", "and", "or", "not", "in", "is", "like", "between"};

    static {
        reservedNamesSet_ = new Hashtable();
        for (int i = 0; i < reservedNames_.length; i++) {
            final String s = reservedNames_[i];
            reservedNamesSet_.put(s, s);
        }
    }

    void setMessageAcknowledger(IBusMessageAcknowledgeHandler messageAcknowledger) {
        messageAcknowledger_ = messageAcknowledger;
    }

    public static boolean isValidDeliveryMode(int deliveryMode) {
        return deliveryMode == DeliveryMode.PERSISTENT || deliveryMode == DeliveryMode.NON_PERSISTENT;
    }

    /**
     * Only the exact upper-case spellings match. The inverse of deliveryModeToString.
     */
    static public int stringToDeliveryMode(String s) throws JMSException {
        if (s.equals("PERSISTENT")) {
            return DeliveryMode.PERSISTENT;
        } else if (s.equals("NON_PERSISTENT")) {
            return DeliveryMode.NON_PERSISTENT;
        } else {
            throw new IBusJMSIllegalArgumentException("Invalid delivery mode: " + s);
        }
    }

    /**
     * Validates first, so only the two JMS modes can reach the conditional below.
     */
    static public String deliveryModeToString(int i) throws JMSException {
        checkValidDeliveryMode(i);
        return (i == DeliveryMode.PERSISTENT) ? "PERSISTENT" : "NON_PERSISTENT";
    }

    public static void checkValidDeliveryMode(int deliveryMode) throws JMSException {
        if (!isValidDeliveryMode(deliveryMode)) {
            throw new IBusJMSIllegalArgumentException("Invalid deliveryMode: " + deliveryMode);
        }
    }

    public static boolean isValidPriority(int priority) {
        return priority >= MIN_JMS_PRIORITY && priority <= MAX_JMS_PRIORITY;
    }

    public static void checkValidPriority(int priority) throws JMSException {
        if (!isValidPriority(priority)) {
            throw new IBusJMSIllegalArgumentException("Invalid priority: " + priority);
        }
    }

    /**
     * Guards the provider-set headers: ID, timestamp, destination, delivery mode, redelivered,
     * expiration and priority. Correlation ID, reply-to and type setters do not call it.
     */
    public void checkHeaderSettable() throws JMSException {
        if (!headerSettable_) {
            throw new javax.jms.IllegalStateException("set header fields except on receipt");
        }
    }

    public void setHeaderSettable(boolean value) {
        headerSettable_ = value;
    }

    public boolean getHeaderSettable() {
        return headerSettable_;
    }

    /* Message interface implementation starts here */

    /**
     * Return the message ID.
     *
     * @return the message ID
     *
     * @exception JMSException only when requested for internal reasons
     */
    public String getJMSMessageID() throws JMSException {
        // The numeric ID gets a fixed prefix. For example, messageID_ 42 gives "ID:42", and a
        // message that never had an ID gives "ID:0".
        return "ID:" + messageID_;
    }

    /**
     * Set the message ID.<br>
     *
     * @param id the message ID
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSMessageID(String id) throws JMSException {
        setJMSMessageID(messageIDStringToLong(id));
    }

    /*
     * Extract long message ID from given string.
     */
    static long messageIDStringToLong(String id) throws JMSException {
        // Accepts only "ID:" followed by a decimal long. "ID:42" yields 42, and "ID:-5" yields -5.
        // "ID:" alone, "ID:4x" or "id:42" throw.
        if (!id.startsWith("ID:")) {
            throw new IBusJMSIllegalArgumentException("Format of message ID not supported by iBus Message.setJMSMessageID(): " +
                                                      id);
        }

        // Skips the three characters of the "ID:" prefix.
        final String number = id.substring(3, id.length());
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            throw new IBusJMSIllegalArgumentException("Format of message ID not supported by iBus Message.setJMSMessageID(): " +
                                                      id);
        }

    }

    // set message ID as long number
    void setJMSMessageID(long id) throws JMSException {
        // Both setJMSMessageID overloads end here, so the string form is subject to the same
        // header check.
        checkHeaderSettable();
        messageID_ = id;
    }

    /**
     * Return the message timestamp.
     *
     * @return the message timestamp
     *
     * @exception JMSException only when requested for internal reasons
     */
    public long getJMSTimestamp() throws JMSException {
        return timestamp_;
    }

    /**
     * Set the message timestamp.
     *
     * @param timestamp the message timestamp
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSTimestamp(long timestamp) throws JMSException {
        checkHeaderSettable();
        timestamp_ = timestamp;
    }

    /**
     * Return the correlation ID as an array of bytes.
     *
     * @return the correlation ID as an array of bytes
     *
     * @exception JMSException only when requested for internal reasons
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        // Converts with the platform default charset, as the byte-array setter does. A byte round
        // trip therefore matches only under the same default charset.
        if (correlationID_ == null) {
            return null;
        } else {
            return correlationID_.getBytes();
        }
    }

    /**
     * Set the correlation ID as an array of bytes.
     *
     * @param correlationID the correlation ID as an array of bytes
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
        // The bytes are decoded with the platform default charset into the same string field that
        // getJMSCorrelationID returns.
        correlationID_ = new String(correlationID);
    }

    /**
     * Set the correlation ID as a string.
     *
     * @param correlationID the correlation ID as a string
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSCorrelationID(String correlationID) throws JMSException {
        correlationID_ = correlationID;
    }

    /**
     * Return the correlation ID as a string.
     *
     * @return the correlation ID as a string
     *
     * @exception JMSException only when requested for internal reasons
     */
    public String getJMSCorrelationID() throws JMSException {
        return correlationID_;
    }

    /**
     * Return the Destination object to which a reply to this
     * message should be sent.
     *
     * @return the <tt>Destination</tt> where a reply should be sent
     *
     * @exception JMSException only when requested for internal reasons
     */
    public Destination getJMSReplyTo() throws JMSException {
        return replyTo_;
    }

    /**
     * Set the Destination object to which a reply to this message
     * should be sent.
     *
     * @param replyTo the <tt>Destination</tt> where a reply should be sent
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSReplyTo(Destination replyTo) throws JMSException {
        replyTo_ = replyTo;
    }

    /**
     * Return the <tt>Destination</tt> object for this message.
     *
     * @return the <tt>Destination</tt> object for this message
     *
     * @exception JMSException only when requested for internal reasons
     */
    public Destination getJMSDestination() throws JMSException {
        return destination_;
    }

    /**
     * Set the <tt>Destination</tt> object for this message.
     *
     * @param destination the <tt>Destination</tt> object for this
     * message
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSDestination(Destination destination) throws JMSException {
        checkHeaderSettable();
        destination_ = destination;
    }

    /**
     * Return the delivery mode for this message.
     *
     * @return the delivery mode for this message
     *
     * @exception JMSException only when requested for internal reasons
     */
    public int getJMSDeliveryMode() throws JMSException {
        return deliveryMode_;
    }

    /**
     * Set the delivery mode for this message.
     *
     * @param deliveryMode the delivery mode for this message
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        // The header check runs before the value check. On a message that is not header-settable,
        // even a valid mode gets IllegalStateException.
        checkHeaderSettable();
        checkValidDeliveryMode(deliveryMode);
        deliveryMode_ = deliveryMode;
    }

    /**
     * Return an indication of whether this message is being redelivered.
     *
     * @return an indication of whether this message is being redelivered
     *
     * @exception JMSException only when requested for internal reasons
     */
    public boolean getJMSRedelivered() throws JMSException {
        return redelivered_;
    }

    /**
     * Set an indication of whether this message is being redelivered.
     *
     * @param redelivered an indication of whether this message is being redelivered
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        checkHeaderSettable();
        redelivered_ = redelivered;
        // Every call raises the delivery count by one, whether the flag is set to true or false.
        deliveryCount_++;
    }

    /*
     * set delivery count internally (not part of wire format)
     */
    void setJMSXDeliveryCount(int value) {
        // Transient like deliveryCount_, so the value is lost across writeExternal/readExternal.
        deliveryCount_ = value;
    }

    void incJMSXDeliveryCount() {
        deliveryCount_++;
    }

    int getJMSXDeliveryCount() {
        return deliveryCount_;
    }

    /**
     * Return the message type identifier supplied by the client when the message was sent.
     *
     * @return the message type identifier supplied by the client when the message was sent
     *
     * @exception JMSException only when requested for internal reasons
     */
    public String getJMSType() throws JMSException {
        return type_;
    }

    /**
     * Set the message type identifier supplied by the client when the message was sent.
     *
     * @param type the message type identifier supplied by the client when the message was sent
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSType(String type) throws JMSException {
        type_ = type;
    }

    /**
     * Return the message expiration.
     *
     * @return the message expiration
     *
     * @exception JMSException only when requested for internal reasons
     */
    public long getJMSExpiration() throws JMSException {
        return expiration_;
    }

    /**
     * Set the message expiration.
     *
     * @param expiration the message expiration
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSExpiration(long expiration) throws JMSException {
        checkHeaderSettable();
        expiration_ = expiration;
    }

    /**
     * Return the message priority level.
     *
     * @return the message priority level
     *
     * @exception JMSException only when requested for internal reasons
     */
    public int getJMSPriority() throws JMSException {
        return priority_;
    }

    /**
     * Set the message priority level.
     *
     * @param priority the message priority level
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void setJMSPriority(int priority) throws JMSException {
        checkHeaderSettable();
        // Range 0 to 9. An out-of-range value leaves the previous priority in place.
        checkValidPriority(priority);
        priority_ = priority;
    }

    /**
     * Clears the message's properties.
     *
     * @exception JMSException only when requested for internal reasons
     */
    public void clearProperties() throws JMSException {
        // A null list means no property was ever set or read in, so there is nothing to clear.
        if (userProperties_ != null) {
            userProperties_.clearProperties();
        }
    }

    /**
     * Return true if the property with the given name exists.
     *
     * @param name the name of the property to test
     *
     * @return true if the property does exist
     *
     * @exception JMSException only when requested for internal reasons
     */
    public boolean propertyExists(String name) throws JMSException {
        return userProperties_ != null && userProperties_.propertyExists(name);
    }

    /**
     * The lower-cased name is checked against the reserved words, then only the first character is
     * tested as a Java identifier start. For example, "1abc" is rejected and "a-b" passes. An
     * empty name makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    private boolean validPropertyName(String name) {
        // check for reserved JMS/SQL keywords
        String lc = name.toLowerCase();
        if (reservedNamesSet_.containsKey(lc)) {
            return false;
        } else {
            return Character.isJavaIdentifierStart(name.charAt(0)); // only the first character is checked
        }
    }

    /**
     * Validation runs before the lazy creation below, so a rejected name never allocates a
     * property list.
     */
    private void setProperty(String name, Object value) throws JMSException {
        // check message property name according to specs
        if (!validPropertyName(name)) {
            throw new IBusJMSIllegalArgumentException("Property name " + name + " is invalid");
        }

        if (userProperties_ == null) {
            userProperties_ = new PropertyList("JMS message properties");
        }
        userProperties_.setObject(name, value);
    }

    /**
     * Return the <tt>boolean</tt> property with the given name.
     *
     * @param name the name of the <tt>boolean</tt> property
     *
     * @return the <tt>boolean</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be
     * converted to a boolean
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public boolean getBooleanProperty(String name) throws JMSException {
        // With no property list at all, every typed getter throws IllegalStateException for any
        // name instead of consulting PropertyList.
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getBoolean(name);
        }
    }

    /**
     * Return the <tt>byte</tt> property with the given name.
     *
     * @param name the name of the <tt>byte</tt> property
     *
     * @return the <tt>byte</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be converted to a byte
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public byte getByteProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getByte(name);
        }
    }

    /**
     * Return the <tt>short</tt> property with the given name.
     *
     * @param name the name of the <tt>short</tt> property
     *
     * @return the <tt>short</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be converted to a short
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public short getShortProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getShort(name);
        }
    }

    /**
     * Return the <tt>int</tt> property with the given name.
     *
     * @param name the name of the <tt>int</tt> property
     *
     * @return the <tt>int</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be converted to a int
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public int getIntProperty(String name) throws JMSException {
        // JMSXDeliveryCount is answered from the counter, so it works even when no property has
        // been set. Every other name follows the common path.
        if (name.equals("JMSXDeliveryCount")) {
            return deliveryCount_;
        } else if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getInt(name);
        }
    }

    /**
     * Return the <tt>long</tt> property with the given name.
     *
     * @param name the name of the <tt>long</tt> property
     *
     * @return the <tt>long</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be converted to a long
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public long getLongProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getLong(name);
        }
    }

    /**
     * Return the <tt>float</tt> property with the given name.
     *
     * @param name the name of the <tt>float</tt> property
     *
     * @return the <tt>float</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be converted to a float
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public float getFloatProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getFloat(name);
        }
    }

    /**
     * Return the <tt>double</tt> property with the given name.
     *
     * @param name the name of the <tt>double</tt> property
     *
     * @return the <tt>double</tt> property with the given name
     *
     * @exception NumberFormatException if this property cannot be converted to a double
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public double getDoubleProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getDouble(name);
        }
    }

    /**
     * Return the <tt>String</tt> property with the given name.
     *
     * @param name the name of the <tt>String</tt> property
     *
     * @return the <tt>String</tt> property with the given name
     *
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public String getStringProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getString(name);
        }
    }

    /**
     * Return the <tt>Java</tt> object property with the given name (with correct primitive convertion).
     *
     * @param name the name of the <tt>Java</tt> object property
     *
     * @return the <tt>Java</tt> object property with the given name
     *
     * @exception NullPointerException if name is null
     * @exception JMSException only when requested for internal reasons
     */
    public Object getObjectProperty(String name) throws JMSException {
        if (userProperties_ == null) {
            throw new javax.jms.IllegalStateException("Property " + name + " not set.");
        } else {
            return userProperties_.getObject(name);
        }
    }

    /**
     * Return an <tt>Enumeration</tt> of all property names.
     *
     * @return the <tt>Enumeration</tt> of all property names
     */
    public Enumeration getPropertyNames() throws JMSException {
        // Creates an empty list so callers get an empty enumeration. As a side effect
        // userProperties_ becomes non-null, and writeExternal will then set
        // externalizeUserProperties_ and write the empty list.
        if (userProperties_ == null) {
            userProperties_ = new PropertyList("JMS message properties");
        }
        return userProperties_.getElementNames();
    }

    /**
     * Set a <tt>boolean</tt> property with the given name.
     *
     * @param name the name of the <tt>boolean</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        setProperty(name, new Boolean(value));
    }

    /**
     * Set a <tt>byte</tt> property with the given name.
     *
     * @param name the name of the <tt>byte</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setByteProperty(String name, byte value) throws JMSException {
        setProperty(name, new Byte(value));
    }

    /**
     * Set a <tt>short</tt> property with the given name.
     *
     * @param name the name of the <tt>short</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */

    public void setShortProperty(String name, short value) throws JMSException {
        setProperty(name, new Short(value));
    }

    /**
     * Set a <tt>int</tt> property with the given name.
     *
     * @param name the name of the <tt>int</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setIntProperty(String name, int value) throws JMSException {
        // The counter changes before setProperty validates the name. The name passes validation,
        // so both the counter and the property hold the value.
        if (name.equals("JMSXDeliveryCount")) {
            // also kept as the delivery count
            deliveryCount_ = value;
        }
        setProperty(name, new Integer(value));
    }

    /**
     * Set a <tt>long</tt> property with the given name.
     *
     * @param name the name of the <tt>long</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setLongProperty(String name, long value) throws JMSException {
        setProperty(name, new Long(value));
    }

    /**
     * Set a <tt>float</tt> property with the given name.
     *
     * @param name the name of the <tt>float</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setFloatProperty(String name, float value) throws JMSException {
        setProperty(name, new Float(value));
    }

    /**
     * Set a <tt>double</tt> property with the given name.
     *
     * @param name the name of the <tt>double</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setDoubleProperty(String name, double value) throws JMSException {
        setProperty(name, new Double(value));
    }

    /**
     * Set a <tt>String</tt> property with the given name.
     *
     * @param name the name of the <tt>String</tt> property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setStringProperty(String name, String value) throws JMSException {
        setProperty(name, value);
    }

    /**
     * Set a <tt>Java</tt> object property with the given name.
     *
     * @param name the name of the <tt>Java</tt> object property
     * @param value the value to set
     *
     * @exception JMSException if the JMS provider fails to set the property due to internal error
     * @exception IBusJMSIllegalArgumentException if the name is illegal
     * @exception NullPointerException if name is null
     */
    public void setObjectProperty(String name, Object value) throws JMSException {
        setProperty(name, value);
    }

    /**
     * Acknowledge this and all previous messages.
     */
    public void acknowledge() throws JMSException {
        // Only a consumer-side message has an acknowledger. A locally created message throws here.
        if (messageAcknowledger_ == null) {
            throw new javax.jms.IllegalStateException("No acknowledger set by iBus");
        }
        messageAcknowledger_.onMessageAcknowledge(this);
    }

    /**
     * Hook for contents of message (in subclasses)
     */
    public void preparePublish() throws JMSException {
        // not used here, used in subclasses
    }

    /*
     * Clear out message body. Called by subclasses.
     */
    public void clearBody() throws JMSException {
        // nothing here
    }

    /*** End of JMS interface ***/

    transient private SignalEvent iBusEvent_; // event carrying  message (this is the case at the provider side)

     void setIBusEvent(SignalEvent ev) {
        iBusEvent_ = ev;
    }

    /**
     * @return channel URL this message was  sent by, or null if message has not been received
     */
    public ChannelURL getIBusSender() {
        // Only a PublishEvent carries a sender. Any other event type, or no event, yields null.
        if (iBusEvent_ == null) {
            return null;
        } else if (!(iBusEvent_ instanceof PublishEvent)) {
            return null;
        } else {
            return ((PublishEvent)iBusEvent_).getSender();
        }
    }

    /**
     * Each bit marks one optional field present on the wire. The writer and reader must use
     * identical values, and a new field needs a bit not yet in use.
     */
    static private final int externalizeMessageID_ = 0x0001;
    static private final int externalizeTimestamp_ = 0x0002;
    static private final int externalizeCorrelationID_ = 0x0004;
    static private final int externalizeReplyTo_ = 0x0008;
    static private final int externalizeDestination_ = 0x0010;
    /**
     * Delivery mode carries no payload. The bit alone means NON_PERSISTENT, and its absence means
     * PERSISTENT.
     */
    static private final int externalizeDeliveryModeNonPersistent_ = 0x0020;
    static private final int externalizeExpiration_ = 0x0040;
    static private final int externalizePriority_ = 0x0080;
    static private final int externalizeUserProperties_ = 0x0100;
    /**
     * Highest flag bit currently assigned.
     */
    static private final int MAX_EXTERNALIZE = externalizeUserProperties_; // highest value

    /**
     * A destination is written only when it is an iBus URL topic. Otherwise it is left off the
     * wire and the receiver sees a null destination.
     */
    private boolean needExternalizeDestination() {
        return ((IBusTopic)destination_).isIBusURL();
    }

    // Externalizable interface
    public void writeExternal(ObjectOutput out) throws IOException {

        // A field is omitted when it equals the default readExternal restores: ID 0, timestamp 0,
        // null strings and destinations, PERSISTENT, expiration Long.MAX_VALUE, priority
        // DEFAULT_PRIORITY, no properties. For example, a message with only an ID and priority 7
        // gives flags 0x0001 | 0x0080 = 0x0081.
        final int flags = (messageID_ != 0 ? externalizeMessageID_ : 0) | (timestamp_ != 0 ? externalizeTimestamp_ : 0) | (correlationID_ != null ? externalizeCorrelationID_ : 0) | (replyTo_ != null ? externalizeReplyTo_ : 0) | ((destination_ != null && needExternalizeDestination()) ? externalizeDestination_ : 0) | (deliveryMode_ != DeliveryMode.PERSISTENT ? externalizeDeliveryModeNonPersistent_
                : 0) | (expiration_ != Long.MAX_VALUE ? externalizeExpiration_ : 0) | (priority_ != Message.DEFAULT_PRIORITY ? externalizePriority_ : 0) | (userProperties_ != null ? externalizeUserProperties_ : 0);

        // The version byte precedes the flags so a reader can reject an unknown format before
        // interpreting any bits.
        out.writeByte(VERSION); // first thing is version
        out.writeInt(flags); // wire format information

        // write non-default fields only
        if ((flags & externalizeMessageID_) != 0) {
            out.writeLong(messageID_);
        }
        if ((flags & externalizeTimestamp_) != 0) {
            out.writeLong(timestamp_);
        }
        if ((flags & externalizeCorrelationID_) != 0) {
            // writeUTF uses modified UTF-8 with a two-byte length, so an ID longer than 65535
            // encoded bytes throws UTFDataFormatException.
            out.writeUTF(correlationID_);
        }
        if ((flags & externalizeReplyTo_) != 0) {
            // The cast requires replyTo to be an IBusTopic. Any other Destination type throws
            // ClassCastException here.
            final IBusTopic replyTopic = (IBusTopic)replyTo_;
            replyTopic.writeExternal(out);
        }
        if ((flags & externalizeDestination_) != 0) {
            final IBusTopic destTopic = (IBusTopic)destination_;
            destTopic.writeExternal(out);
        }
        if ((flags & externalizeExpiration_) != 0) {
            out.writeLong(expiration_);
        }
        // don't write delivery mode explicitly, just non-persistent.
        if ((flags & externalizePriority_) != 0) {
            out.writeInt(priority_);
        }
        if ((flags & externalizeUserProperties_) != 0) {
            out.writeObject(userProperties_);
        }
    }

    /**
     * Static, so the warning is logged once per JVM, not once per message.
     */
    private static boolean warnedReOldVersions_ = false; // warn once when using old wire format

    /**
     * Every wire field is reset first, so flags that are absent yield defaults rather than values
     * left over from earlier use of this instance.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // defaults for fields not present on the wire
        messageID_ = 0;
        timestamp_ = 0;
        correlationID_ = null;
        replyTo_ = null;
        destination_ = null;
        deliveryMode_ = DeliveryMode.PERSISTENT;
        expiration_ = Long.MAX_VALUE;
        priority_ = Message.DEFAULT_PRIORITY;
        userProperties_ = null;

        // After this, the header setters accept calls on the received message.
        headerSettable_ = true; // allow reading

        final byte version = in.readByte();

        // The version is checked before the flags are read, so a foreign format fails with
        // IOException instead of misparsed fields.
        if (version < OLDEST_VERSION_SUPPORTED || version > VERSION) {
            throw new IOException("Version " + version + " message received, this is version " + VERSION);
        }

        if (version < VERSION && !warnedReOldVersions_) {
            log_.warn("Old version of message (" + version + ") received; still supported");
            warnedReOldVersions_ = true;
        }

        final int flags = in.readInt();

        if ((flags & externalizeMessageID_) != 0) {
            messageID_ = in.readLong();
        }
        if ((flags & externalizeTimestamp_) != 0) {
            timestamp_ = in.readLong();
        }
        if ((flags & externalizeCorrelationID_) != 0) {
            correlationID_ = in.readUTF();
        }
        if ((flags & externalizeReplyTo_) != 0) {
            // ObjectInput extends DataInput, so the cast always succeeds. It selects the DataInput
            // overload of IBusTopic.readExternal.
            replyTo_ = new IBusTopic();
            ((IBusTopic)replyTo_).readExternal((DataInput)in);
        }
        if ((flags & externalizeDestination_) != 0) {
            destination_ = new IBusTopic();
            ((IBusTopic)destination_).readExternal((DataInput)in);
        }
        // Reads no bytes. It only mirrors the flag that writeExternal sets for NON_PERSISTENT.
        if ((flags & externalizeDeliveryModeNonPersistent_) != 0) {
            deliveryMode_ = DeliveryMode.NON_PERSISTENT;
        }
        if ((flags & externalizeExpiration_) != 0) {
            expiration_ = in.readLong();
        }
        if ((flags & externalizePriority_) != 0) {
            priority_ = in.readInt();
        }
        if ((flags & externalizeUserProperties_) != 0) {
            userProperties_ = (PropertyList)in.readObject();
        }
    }

    /**
     * Each name goes through setObjectProperty and is validated like a user-set name. A rejected
     * name throws, but properties copied before it stay set.
     */
    public void copyProperties(Message old) throws JMSException {
        for (Enumeration e = old.getPropertyNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            setObjectProperty(key, old.getObjectProperty(key));
        }
    }

    /**
     * The first matching interface wins. Only the body and user properties are carried over;
     * header fields are not copied.
     */
    public static IBusMessage copy(Message old) throws JMSException {
        if (old instanceof ObjectMessage) {
            return IBusObjectMessage.copy((ObjectMessage)old);
        } else if (old instanceof TextMessage) {
            return IBusTextMessage.copy((TextMessage)old);
        } else if (old instanceof StreamMessage) {
            return IBusStreamMessage.copy((StreamMessage)old);
        } else if (old instanceof BytesMessage) {
            return IBusBytesMessage.copy((BytesMessage)old);
        } else if (old instanceof MapMessage) {
            return IBusMapMessage.copy((MapMessage)old);
        } else {
            // A plain Message has no body, so its properties are all there is to copy.
            IBusMessage newMsg = new IBusMessage();
            newMsg.copyProperties(old);
            return newMsg;
        }
    }

    /**
     * No message expiration at all.
     */
    public static final long noExpiration = Long.MAX_VALUE;
}

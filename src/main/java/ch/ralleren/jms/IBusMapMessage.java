package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.jms.internal.PropertyList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageNotWriteableException;

/**
 * This class implements the <tt>javax.jms.MapMessage</tt> interface  and
 * provides message types for name-value pair messages.
 */

public class IBusMapMessage extends IBusMessage implements MapMessage, Externalizable {
    /**
     * Holds the map body. It is written out after the header fields in writeExternal and replaced
     * wholesale in readExternal.
     */
    private PropertyList elements_;
    /**
     * Transient, so it is not on the wire. readExternal sets it to false explicitly rather than
     * relying on the field default, which would leave a received body in an undefined writeable
     * state.
     */
    private transient boolean writeable_;

    /**
     * Construct a MapMessage object. Message body is initially writeable.
     *
     */
    public IBusMapMessage() {
        elements_ = new PropertyList("map message");
        writeable_ = true;
    }

    /**
     * Reports false after readExternal until clearBody is called.
     */
    public boolean getWriteable() {
        return writeable_;
    }

    /* Externalizable (see also IBusMessage) */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The header goes first and the body second. readExternal must read in exactly this order,
        // or the PropertyList would be read from the middle of the header bytes.
        super.writeExternal(out);
        out.writeObject(elements_);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The whole body is replaced by the deserialized list. Any entries the instance held
        // before are discarded.
        elements_ = (PropertyList)in.readObject();
        // A received body is read-only. It becomes writeable again only through clearBody, which
        // also empties it.
        writeable_ = false;
    }

    /**
     * Override equals method in <tt>Object</tt><br>
     *
     * Two MapMessages are considered equal iff they contain the same names with m1.getObject(name) equal to
     * m2.getObject(name) for all names in m1.getMapNames() and m2.getMapNames()
     *
     * @param obj Object with which to compare
     *
     * @return true if objects are equal, false if they are not
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Between two IBusMapMessage instances only the bodies are compared. Header fields and
        // user properties play no part in equality.
        if (obj instanceof IBusMapMessage) {
            // both messages instances of IBusMapMessage
            IBusMapMessage imm = (IBusMapMessage)obj;
            return elements_.equals(imm.elements_);
        }

        // Against any other MapMessage, equality is checked entry by entry in both directions. A
        // name present in only one message therefore makes them unequal.
        if (obj instanceof MapMessage) {
            MapMessage that = (MapMessage)obj;
            try {
                // check both have same key/value pairs
                Enumeration e;

                // check own message subset of the other message
                for (e = this.getMapNames(); e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    Object value = this.getObject(key);
                    Object otherValue = that.getObject(key);
                    if (!value.equals(otherValue)) {
                        return false;
                    }
                }

                // check other message subset of own message
                for (e = that.getMapNames(); e.hasMoreElements(); ) {
                    String otherKey = (String)e.nextElement();
                    Object value = this.getObject(otherKey);
                    Object otherValue = that.getObject(otherKey);
                    if (value == null || !value.equals(otherValue)) {
                        return false;
                    }
                }
                // now we know this and that are equal
                return true;
            } catch (JMSException e) {
                // A lookup that throws is treated as inequality rather than propagated, because
                // equals cannot throw a checked exception.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clear out the message body. Clearing a message's body does not clear its header values or property entries.
     *
     * @exception JMSException in case of illegal operation
     */
    public void clearBody() throws JMSException {
        // Only the body entries are removed. Header values and user properties survive, and the
        // message becomes writeable again even if it was received.
        elements_.clearProperties();
        writeable_ = true;
    }

    /**
     * Return the <tt>boolean</tt> value with the given name.
     *
     * @param name the name of the <tt>boolean</tt>
     *
     * @return the <tt>boolean</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public boolean getBoolean(String name) throws JMSException {
        return elements_.getBoolean(name);
    }

    /**
     * Return the <tt>byte</tt> value with the given name.
     *
     * @param name the name of the <tt>byte</tt>
     *
     * @return the <tt>byte</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public byte getByte(String name) throws JMSException {
        return elements_.getByte(name);
    }

    /**
     * Return the <tt>short</tt> value with the given name.
     *
     * @param name the name of the <tt>short</tt>
     *
     * @return the <tt>short</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public short getShort(String name) throws JMSException {
        return elements_.getShort(name);
    }

    /**
     * Return the Unicode character value with the given name.
     *
     * @param name the name of the Unicode character
     *
     * @return the Unicode character value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public char getChar(String name) throws JMSException {
        return elements_.getChar(name);
    }

    /**
     * Return the <tt>int</tt> value with the given name.
     *
     * @param name the name of the <tt>int</tt>
     *
     * @return the <tt>int</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public int getInt(String name) throws JMSException {
        return elements_.getInt(name);
    }

    /**
     * Return the <tt>long</tt> value with the given name.
     *
     * @param name the name of the <tt>long</tt>
     *
     * @return the <tt>long</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public long getLong(String name) throws JMSException {
        return elements_.getLong(name);
    }

    /**
     * Return the <tt>float</tt> value with the given name.
     *
     * @param name the name of the <tt>float</tt>
     *
     * @return the <tt>float</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public float getFloat(String name) throws JMSException {
        return elements_.getFloat(name);
    }

    /**
     * Return the <tt>double</tt> value with the given name.
     *
     * @param name the name of the <tt>double</tt>
     *
     * @return the <tt>double</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public double getDouble(String name) throws JMSException {
        return elements_.getDouble(name);
    }

    /**
     * Return the <tt>String</tt> value with the given name.
     *
     * @param name the name of the <tt>String</tt>
     *
     * @return the <tt>String</tt> value with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public String getString(String name) throws JMSException {
        return elements_.getString(name);
    }

    /**
     * Return the byte array value with the given name.
     *
     * @param name the name of the byte array
     *
     * @return the byte array value with the given name. If there was no such value, the method returns a null array
     *
     * @exception JMSException only in case of illegal argument
     */
    public byte[] getBytes(String name) throws JMSException {
        return elements_.getBytes(name);
    }

    /**
     * Return the Java object with the given name.
     *
     * @param name the name of the Java object
     *
     * @return the Java object with the given name
     *
     * @exception JMSException only in case of illegal argument
     */
    public Object getObject(String name) throws JMSException {
        // The name is passed to PropertyList unchanged. What a missing name yields is decided
        // there.
        return elements_.getObject(name);
    }

    /**
     * Return an <tt>Enumeration</tt> of all the names in this <tt>MapMessage</tt> object. Element names can be of any type.
     *
     * @return an Enumeration of Objects
     *
     * @exception JMSException only for internal reasons
     */
    public Enumeration getMapNames() throws JMSException {
        // Lists body entry names only, never property names.
        return elements_.getElementNames();
    }

    /**
     * Every body setter calls this before touching elements_, so a read-only message rejects the
     * write before any entry changes.
     */
    private void checkWriteable() throws MessageNotWriteableException {
        if (!writeable_) {
            // Non-null only when the message arrived through a PublishEvent. Otherwise the shorter
            // message is used.
            ChannelURL url = getIBusSender();
            if (url != null) {
                throw new MessageNotWriteableException("MapMessage received from " + url + " not writeable until clearBody() called.");
            } else {
                throw new MessageNotWriteableException("MapMessage not writeable.");
            }
        }
    }

    /**
     * Set a <tt>boolean</tt> value with the given name into the Map.
     *
     * @param name the name of the boolean value
     * @param value the <tt>boolean</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setBoolean(String name, boolean value) throws JMSException {
        // The check comes first so that a rejected call stores nothing.
        checkWriteable();
        elements_.setBoolean(name, value);
    }

    /**
     * Set a <tt>byte</tt> value with the given name into the Map.
     *
     * @param name the name of the byte value
     * @param value the <tt>byte</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setByte(String name, byte value) throws JMSException {
        checkWriteable();
        elements_.setByte(name, value);
    }

    /**
     * Set a <tt>short</tt> value with the given name into the Map.
     *
     * @param name the name of the <tt>short</tt> value
     * @param value the <tt>short</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setShort(String name, short value) throws JMSException {
        checkWriteable();
        elements_.setShort(name, value);
    }

    /**
     * Set a Unicode character value with the given name into the Map.
     *
     * @param name the name of the Unicode character value
     * @param value the Unicode character value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setChar(String name, char value) throws JMSException {
        checkWriteable();
        elements_.setChar(name, value);
    }

    /**
     * Set a <tt>int</tt> value with the given name into the Map.
     *
     * @param name the name of the <tt>int</tt>
     * @param value the <tt>int</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setInt(String name, int value) throws JMSException {
        checkWriteable();
        elements_.setInt(name, value);
    }

    /**
     * Set a <tt>long</tt> value with the given name into the Map.
     *
     * @param name the name of the <tt>long</tt>
     * @param value the <tt>long</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setLong(String name, long value) throws JMSException {
        checkWriteable();
        elements_.setLong(name, value);
    }

    /**
     * Set a <tt>float</tt> value with the given name into the Map.
     *
     * @param name the name of the <tt>float</tt>
     * @param value the <tt>float</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setFloat(String name, float value) throws JMSException {
        checkWriteable();
        elements_.setFloat(name, value);
    }

    /**
     * Set a <tt>double</tt> value with the given name into the Map.
     *
     * @param name the name of the <tt>double</tt>
     * @param value the <tt>double</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setDouble(String name, double value) throws JMSException {
        checkWriteable();
        elements_.setDouble(name, value);
    }

    /**
     * Set a <tt>String</tt> value with the given name into the Map.
     *
     * @param name the name of the <tt>String</tt>
     * @param value the <tt>String</tt> value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setString(String name, String value) throws JMSException {
        checkWriteable();
        elements_.setString(name, value);
    }

    /**
     * Set a byte array value with the given name into the Map.
     *
     * @param name the name of the byte array
     * @param value the byte array value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setBytes(String name, byte[] value) throws JMSException {
        checkWriteable();
        elements_.setBytes(name, value);
    }

    /**
     * Set a portion of the byte array value with the given name into
     * the Map.
     *
     * @param name the name of the byte array
     * @param value the byte array value to set in the Map
     * @param offset the initial offset within the byte array
     * @param length the number of bytes to use
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        checkWriteable();
        // offset and length go to PropertyList unchanged. The range they select is decided there.
        elements_.setBytes(name, value, offset, length);
    }

    /**
     * Set a Java object value with the given name into the Map.
     *
     * @param name the name of the Java object
     * @param value the Java object value to set in the Map
     *
     * @exception JMSException only if name contains illegal character
     * @exception MessageNotWriteableException if this message is in read-only mode e.g. has been received
     */
    public void setObject(String name, Object value) throws JMSException {
        checkWriteable();
        elements_.setObject(name, value);
    }

    /**
     * Check if an item exists in this <tt>MapMessage</tt> object.
     *
     * @param name the name of the item to test
     *
     * @return true if item does exist, false if item does not exist
     *
     * @exception JMSException only for internal reasons
     */
    public boolean itemExists(String name) throws JMSException {
        // Looks only in the body, not in the message properties.
        return elements_.propertyExists(name);
    }

    /**
     * Make string representation from elements of this MapMessage.
     */
    public String toString() {
        // Only the body is rendered. Header fields and properties do not appear.
        return elements_.toString();
    }

    /**
     * Copies a MapMessage.
     */
    public static IBusMapMessage copy(MapMessage old) throws JMSException {
        // The copy starts empty and writeable, so every setObject below passes checkWriteable even
        // when the source was received.
        IBusMapMessage newMsg = new IBusMapMessage();
        for (Enumeration e = old.getMapNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            // Each value goes through getObject and setObject, so the stored type is whatever the
            // source's getObject returns for that name.
            newMsg.setObject(key, old.getObject(key));
        }
        // User properties are copied after the body. Header fields such as the message ID,
        // destination and priority are not copied at all.
        newMsg.copyProperties(old);
        return newMsg;
    }

}

/*
 * Stores named, typed message properties in a Hashtable. Setters box primitives before storing
 * them. Each getter fetches the value through getProperty, which throws not-found for an absent
 * name, and converts it with a static objectTo* helper. The helpers allow only widening
 * conversions (byte, then short, then int, then long; float, then double) plus parsing from
 * String. Conversion failures are rethrown with the property name attached. Two lists are equal
 * when they hold equal name/value pairs.
 */
package ch.ralleren.jms.internal;

import ch.ralleren.jms.IBusJMSBadArraySliceException;
import ch.ralleren.jms.IBusJMSPropertyNotAccessibleException;
import ch.ralleren.jms.IBusJMSPropertyNotFoundException;
import ch.ralleren.jms.util.ByteArray;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyList implements Serializable {

    /**
     * Used only in exception messages; equals, hashCode and toString ignore it.
     */
    private String name_;
    /**
     * A Hashtable cannot hold null keys or values, so storing a null name or value throws
     * NullPointerException.
     */
    private Hashtable hash_;

    public PropertyList(String name) {
        hash_ = new Hashtable();
        name_ = name;
    } 
    
    
    // Two PropertyList objects are equal when they hold the same
    // name/value pairs (even if not identical).

    public int hashCode() {
        // Uses only the map contents, which matches equals ignoring name_, so equal lists give
        // equal hash codes.
        return hash_.hashCode();
    }

    public boolean equals(Object obj) {
        
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PropertyList)) {
            return false;
        }
        PropertyList ipl = (PropertyList) obj;
        // Equal sizes, plus every key of this list mapping to an equal value in the other, already
        // decide equality. A raw byte[] stored through setObject is compared by identity, since
        // arrays do not override equals.
        if (hash_.size() != ipl.hash_.size()) {
            return false;
        }
        Enumeration e = hash_.keys();
        Object key,val;
        while (e.hasMoreElements()) {
            key = e.nextElement();
            
            if (!ipl.hash_.containsKey(key)) {
                return false;
            }
            val = hash_.get(key);
            if (!val.equals(ipl.hash_.get(key))) {
                ipl.hash_.get(key);
                return false;
            }
        }
        e = ipl.hash_.keys();
        while (e.hasMoreElements()) {
            key = e.nextElement();
            if (!hash_.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

     /**
      * Removes every entry; the list name stays.
      */
     public void clearProperties() {
        hash_.clear();
    }

    public boolean propertyExists(String name) {
        return hash_.containsKey(name);
    }

    ///////////////////////////////////////////////////////////////////////////
    // property list
    ///////////////////////////////////////////////////////////////////////////

    private Object getProperty(String name) throws IBusJMSPropertyNotFoundException {
        Object o;
        // The map never holds nulls, so a null from get always means the name is absent.
        if ((hash_ == null) || ((o = hash_.get(name)) == null)) {
            throw new IBusJMSPropertyNotFoundException(name_, name);
        }
        return o;
    }
    private void setProperty(String name, Object value) {
        hash_.put(name, value);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // property API (get functions)
    ///////////////////////////////////////////////////////////////////////////

    public char getChar(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
        
        
        try {
            return objectToChar(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            // objectToChar only knows the target type. The exception is rebuilt here to carry the
            // property name while keeping the type from the original.
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }


    /**
     * Only a Character converts. A one-character String is refused with its own message, so "a"
     * fails just like "ab".
     */
    public static char objectToChar(Object o) throws IBusJMSPropertyNotAccessibleException {
        if (o instanceof Character) {
            char c = ((Character)o).charValue();
            return c;
        }
        else if (o instanceof String && ((String)o).length() == 1) {
            throw new IBusJMSPropertyNotAccessibleException("char (note error in JMS spec, String to char is *not* legal)");
        }
        throw new IBusJMSPropertyNotAccessibleException("char");
    }

    public boolean getBoolean(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {

        
        try {
            return objectToBoolean(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }


    public static boolean objectToBoolean(Object o) throws IBusJMSPropertyNotAccessibleException {
        
        if (o instanceof Boolean) {
            boolean b = ((Boolean)o).booleanValue();
            return b;
        }
        else if (o instanceof String) {
            // Never fails for a String: "true" in any case gives true, and anything else, such as
            // "yes", gives false.
            return Boolean.valueOf((String)o).booleanValue();
        }
        throw new IBusJMSPropertyNotAccessibleException("boolean");
    }

    public byte getByte(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
         try {
            return objectToByte(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }


    public static byte objectToByte(Object o) throws IBusJMSPropertyNotAccessibleException {
        if (o instanceof Byte) {
            byte b = ((Byte)o).byteValue();
            return b;
        }
        else if (o instanceof String) {
            // Byte.parseByte throws NumberFormatException for text like "300" or "x". The getter
            // does not catch it, so it reaches the caller unchanged. The other numeric parsers
            // behave the same way.
            return Byte.parseByte((String)o);
        }
        throw new IBusJMSPropertyNotAccessibleException("byte"); 
    }

    public byte[] getBytes(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
        try {
            return objectToBytes(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }


    public static byte[] objectToBytes(Object o) throws IBusJMSPropertyNotAccessibleException {
        if (o instanceof byte[]) {
            // A raw array, stored through setObject, is returned as the same reference. Values
            // stored through setBytes are ByteArray and come back through data().
            return (byte[]) o;
        }
        else if (o instanceof ByteArray) {
            return ((ByteArray)o).data();
        }
        throw new IBusJMSPropertyNotAccessibleException("byte[]");
        
    }

    public short getShort(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
         try {
            return objectToShort(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }


    public static short objectToShort(Object o) throws IBusJMSPropertyNotAccessibleException {
        // Only Byte and Short widen to short. An Integer holding 5 is still refused.
        if (o instanceof Byte || o instanceof Short) {
            Number n = (Number)o;
            return n.shortValue();
        }
        else if (o instanceof String) {
            return Short.parseShort((String)o);
        }
        throw new IBusJMSPropertyNotAccessibleException("short");
    }

    public int getInt(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
         try {
            return objectToInt(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
       
    }


    public static int objectToInt(Object o) throws IBusJMSPropertyNotAccessibleException {
        // An int accepts Byte, Short and Integer. A Long holding 1 is refused, because narrowing
        // is never done.
        if (o instanceof Byte || o instanceof Short || o instanceof Integer) {
            Number n = (Number)o;
            return n.intValue();
        }
        else if (o instanceof String) {
            return Integer.parseInt((String)o);
        }
        throw new IBusJMSPropertyNotAccessibleException("int");
    }

    public long getLong(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
        try {
            return objectToLong(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
        
    }


    public static long objectToLong(Object o) throws IBusJMSPropertyNotAccessibleException {
        // Every integral box widens to long without loss.
        if (o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long) {
            Number n = (Number)o;
            return n.longValue();
        }
        else if (o instanceof String) {
            return Long.parseLong((String)o);
        }
        throw new IBusJMSPropertyNotAccessibleException("long");
    }

    public float getFloat(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
        try {
            return objectToFloat(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }


    public static float objectToFloat(Object o) throws IBusJMSPropertyNotAccessibleException {
        // Only Float is accepted, so a Double property cannot be read as float.
        if (o instanceof Float) {
            Number n = (Number)o;
            return n.floatValue();
        }
        else if (o instanceof String) {
            // Float.valueOf throws NumberFormatException for unparsable text, and the getter does
            // not catch it.
            return Float.valueOf((String)o).floatValue();
        }
        throw new IBusJMSPropertyNotAccessibleException("float");
    }


    public double getDouble(String name) throws IBusJMSPropertyNotFoundException, IBusJMSPropertyNotAccessibleException {
        try {
            return objectToDouble(getProperty(name));
        }
        catch(IBusJMSPropertyNotAccessibleException e) {
            throw new IBusJMSPropertyNotAccessibleException(name, e.getType(), name);
        }
    }

    public static double objectToDouble(Object o) throws IBusJMSPropertyNotAccessibleException {
        // A Float widens exactly. For example, 0.1f reads back as 0.10000000149011612, not as 0.1.
        if (o instanceof Float || o instanceof Double) {
            Number n = (Number)o;
            return n.doubleValue();
        }
        else if (o instanceof String) {
            return Double.valueOf((String)o).doubleValue();
        }
        throw new IBusJMSPropertyNotAccessibleException("double");
    }


    /**
     * Any stored type is returned through toString, so this getter never reports not-accessible.
     * For example, an Integer 42 gives "42".
     */
    public String getString(String name) throws IBusJMSPropertyNotFoundException {
        Object o = getProperty(name);
        return o.toString();
    }


    /**
     * A null argument fails the instanceof test and then throws NullPointerException on toString.
     */
    public static String objectToString(Object o) {
        if (o instanceof String) {
            return (String) o;
        }
        else {
            return o.toString();
        }
    }


    // low level: no explicit checking for types necessary
    public Object getObject(String name) throws IBusJMSPropertyNotFoundException {
        return getProperty(name);
    }

    /**
     * Enumerates the names in Hashtable order, which is unspecified and may differ between lists
     * with the same contents.
     */
    public Enumeration getElementNames() {
        return hash_.keys();
    }


    ///////////////////////////////////////////////////////////////////////////
    // property API (set functions)
    ///////////////////////////////////////////////////////////////////////////

    public void setChar(String name, char value) {
        // The box type chosen here decides which getters succeed later. For example, after setInt,
        // getLong works but getShort throws not-accessible.
        setProperty(name, new Character(value));
    }

    public void setBoolean(String name, boolean value) {
        setProperty(name, new Boolean(value));
    }

    public void setByte(String name, byte value) {
        setProperty(name, new Byte(value));
    }



    
    public void setBytes(String name, byte[] value) {
        // Wrapped in ByteArray, which copies the array, rather than stored raw.
        setProperty(name, new ByteArray(value));
    }


    /**
     * The slice must start inside the array and be non-empty and in bounds. With value.length 10,
     * offset 8 and length 2 are accepted, but length 3 is rejected. An empty array always fails
     * the offset test, and a null array throws NullPointerException.
     */
    public void setBytes(String name, byte[] value, int offset, int length) throws IBusJMSBadArraySliceException {
        if (offset < 0 || offset >= value.length) {
            throw new IBusJMSBadArraySliceException("setBytes: bad offset", name_, name, value, offset, length);
        }
        if (length <= 0 || (offset + length > value.length)) {
            throw new IBusJMSBadArraySliceException("setBytes: bad length", name_, name, value, offset, length);
        }
        // Exactly length bytes are copied into a new array, so only the requested range is stored.
        byte[] slice = new byte[length];
        System.arraycopy(value, offset, slice, 0, length);
        setProperty(name, new ByteArray(slice));
    }

    public void setShort(String name, short value) {
        setProperty(name, new Short(value));
    }

    public void setInt(String name, int value) {
        setProperty(name, new Integer(value));
    }

    public void setLong(String name, long value) {
        setProperty(name, new Long(value));
    }

    public void setFloat(String name, float value) {
        setProperty(name, new Float(value));
    }

    public void setDouble(String name, double value) {
        setProperty(name, new Double(value));
    }

    public void setString(String name, String value) {
        setProperty(name, value);
    }

    /**
     * Stores the value without any type check; the getters decide later whether it can be
     * converted.
     */
    public void setObject(String name, Object value) {
        setProperty(name, value);
    }

    /**
     * Writes one "name: value" line per entry in Hashtable order, leaving out name_. Values print
     * through their own toString.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        Enumeration e = hash_.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            s.append(key);
            s.append(": ");
            s.append(hash_.get(key));
            s.append("\n");
        }
        return new String(s);
    }
}

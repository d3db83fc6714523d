/*
 * Carries one Serializable object as a JMS message body and marshals it after the base message
 * fields. writeExternal writes a one-byte tag. For an Externalizable payload the tag is followed
 * by the class name, the serialVersionUID and the object's own externalized fields; any other
 * payload goes through standard Java serialization. readExternal reads the same sequence in the
 * same order and rebuilds the payload. A one-entry class cache, shared by all instances and
 * guarded by a static lock, saves looking up the name and serialVersionUID when consecutive
 * messages carry the same class.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;

public class IBusObjectMessage extends IBusMessage
  implements javax.jms.ObjectMessage, java.io.Externalizable  {
  
  // read-only flag
  private transient boolean readOnly_;

  // message object
  private java.io.Serializable object_;

  // debugging
  public static final Log log_ = new Log("IBusObjectMessage");

  // constants for byte marshal type
  private static final byte MARSHAL_EXTERNALIZABLE = 0;
  private static final byte MARSHAL_SERIALIZABLE = -1;


  // lock guarding the shared class cache below
  private static final Object GUARD = new Object();


  // cache class name and serialVersionUID
  private static Class prevClassExternalized = null;
  /**
   * The three cache fields hold one class at a time and are read and written only inside the GUARD
   * block in writeExternal, so the name bytes and serialVersionUID written always belong to the
   * same class; payload classes alternating A, B, A refresh the cache on every write.
   */
  private static byte[] classNameBytes = null;
  private static long serialVersionUID; 
  

  // constructor
  public IBusObjectMessage() {
    super();
    object_ = null;
    readOnly_ = false;
  }
   

  // constructor
  IBusObjectMessage(java.io.Serializable object) {
    super();
    object_ = object;
    readOnly_ = false;
  }


  public String toString() {
    String s = super.toString();
    if (object_ == null) {
      s += ": object = null";
    }
    else {
      s += ": object = ";
      s += object_.toString();
    }
    return s;
  }
  

  // equality of the message objects
  public boolean equals(Object o) {
    // Equality looks only at the payload: any ObjectMessage whose getObject() equals this one's
    // counts as equal, headers and properties are not compared, and a JMSException from the other
    // message yields false.
    if (o == null) {
      return false;
    }
    if (!(o instanceof javax.jms.ObjectMessage)) {
      return false;
    }
    try {
      if (object_ == null) {
        return (((javax.jms.ObjectMessage)o).getObject() == null);
      }
      return object_.equals(((javax.jms.ObjectMessage)o).getObject());
    }
    catch (JMSException e) {
      return false;
    }
  }
  

  // clear message body
  public void clearBody() throws JMSException {
    object_ = null;
  }


  // set object
  public void setObject(Serializable object) throws JMSException {
    object_ = object;
  }


  // get object
  public Serializable getObject() throws JMSException {
    return object_;
  }


  // set read-only flag
  public void setReadOnly(boolean value) {
    readOnly_ = value;
  }


  // write externalized object
  public void writeExternal(ObjectOutput out) throws IOException {
    
    // write base class
    super.writeExternal(out);

    // write marshal type and object
    if (object_ instanceof Externalizable) {
      // Tag 0 selects the Externalizable layout, and readExternal must consume exactly the name
      // length, name bytes, serialVersionUID and then the object's fields, in this order.
      out.writeByte(MARSHAL_EXTERNALIZABLE);

      // synchronize cache variables
      synchronized (IBusObjectMessage.GUARD) {

        // get object class
        Class objClass = object_.getClass();


        // refresh class name cache if necessary
        if (objClass != prevClassExternalized) {
          prevClassExternalized = objClass;
          // getBytes() uses the platform default charset and readExternal decodes with new
          // String(bytes), also the default charset, so both ends need a charset that round-trips
          // the class name.
          classNameBytes = objClass.getName().getBytes();
          serialVersionUID = ObjectStreamClass.lookup(objClass).getSerialVersionUID();
        }


        // write class name length
        out.writeInt(classNameBytes.length);
        
        // write class name
        out.write(classNameBytes);
        
        
        // write serialVersionUID
        out.writeLong(serialVersionUID);
      }
      ((Externalizable)object_).writeExternal(out);
    }
    else {
      // A null payload fails the instanceof test and lands here, so it travels as a serialized
      // null and is read back as null.
      out.writeByte(MARSHAL_SERIALIZABLE);
      out.writeObject(object_);
    }
  }
 

  // read externalized object
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    
    // read base class
    super.readExternal(in);
    
    // read marshal type
    byte whichClass = in.readByte();

    // read object
    if (whichClass == MARSHAL_EXTERNALIZABLE) {
        
      int len = in.readInt();

      byte [] classNameBytes = new byte[len];
      in.readFully(classNameBytes);

      long serialVersionUID = in.readLong();

      String className = new String(classNameBytes);
        
      // Loads the class without running its static initializer, through this class's own loader,
      // so the payload class must be visible to that loader.
      Class cl = Class.forName(className, false,
                               IBusObjectMessage.class.getClassLoader());

      // Checking before instantiation refuses a non-Externalizable class before any of its
      // constructors runs.
      if (!Externalizable.class.isAssignableFrom(cl)) {
        throw new IOException("IBusObjectMessage.readExternal: class "
                              + className + " is not Externalizable");
      }
       
      try {
        // newInstance needs an accessible no-argument constructor; any failure is rethrown as an
        // IOException carrying only the message text.
        object_ = (Serializable) cl.newInstance();
      }
      catch (Exception e) {
        throw new IOException("IBusObjectMessage.readExternal: error from class.newInstance(): "+e.getMessage());
      }

      // a serialVersionUID mismatch between sender and receiver
      // shows up as a ClassCastException; log both versions

      try {
	((Externalizable)object_).readExternal(in);
      }
      catch (ClassCastException e) {
	// The sender's serialVersionUID comes from the stream and ours from a fresh lookup on the
	// loaded class, so the log shows both before the error is rethrown as an IOException.
	log_.warn("Unmarshal error: "+e.getMessage()+": sender had " +
		  "serialVersionUID of "+serialVersionUID+", we have " +
		  ObjectStreamClass.lookup(cl).getSerialVersionUID());
	throw new IOException("IBusObjectMessage.readExternal: unmarshal error: "+e.getMessage());
      }	
    }
    else  {
      // Reached for tag -1 and also for any tag value other than 0.
      object_ = (Serializable) in.readObject();
    }
  }
 

  /**
   * The new message holds the object that old.getObject() returns, plus the properties that
   * copyProperties takes from the source.
   */
  public static IBusObjectMessage copy(javax.jms.ObjectMessage old) throws JMSException {
    IBusObjectMessage newMsg = new IBusObjectMessage(old.getObject());
    newMsg.copyProperties(old);
    return newMsg;
  }  

}

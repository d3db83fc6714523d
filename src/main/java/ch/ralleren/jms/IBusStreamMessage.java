/*
 * Implements a JMS stream message whose body is a sequence of Java objects serialized with
 * ObjectOutputStream into an in-memory buffer. A message is either writable, with output streams
 * open and no input streams, or readable, with a captured byte copy and a lazily opened
 * ObjectInputStream; checkInvariants enforces these two shapes. Typed writes box their value and
 * call writeObject, and typed reads call readObject and convert through PropertyList. clearBody
 * switches to writing, and reset flushes the writer into bytes_ and switches to reading.
 * writeExternal ships only bytes_, so reset or preparePublish must run before the message is
 * serialized.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.internal.PropertyList;
import ch.ralleren.jms.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;

public class IBusStreamMessage extends IBusMessage
  implements javax.jms.StreamMessage, java.io.Externalizable {
  
  private static final Log log_ = new Log("IBusStreamMessage");
  
  // Java streams wrapping bytes read or written

  private transient java.io.ObjectOutputStream out_ = null;
  private transient java.io.ByteArrayOutputStream bytesOut_ = null;

  private transient java.io.ObjectInputStream in_ = null;
  private transient java.io.ByteArrayInputStream bytesIn_ = null;

  // selected copy of bytes in stream
  private ByteArray bytes_;

  // write/read flag
  private boolean writeable_;


  /**
   * A new message starts writable with a fresh output stream, the same state clearBody produces.
   */
  public IBusStreamMessage() throws JMSException {
    clearBody();
  }


  // clean up

  public void finalize() {
    // Closes both sides when the object is collected; exceptions are swallowed because no caller
    // is present to receive them.
    try {
      closeInput();
      closeOutput();
    }
    catch (Exception any) {
      // suppress all exceptions
    }
  }


  public String toString() {
    String s = super.toString();
    // bytes_ is null while writing because checkWriteable clears it, so the body can only be shown
    // after reset.
    if (bytes_ != null) {
      s += ": bytes = {";
      byte[] data = bytes_.data();
      for (int i = 0; i < data.length; i++) {
	s += " ";
	s += Byte.toString(data[i]);
      }
      s += " }";
    }
    else {
      s += ": bytes = null (unavailable until reset)";
    }
    return s;
  }


  // field-wise equality
  public boolean equals(Object o) {
    
    // null
    if (o == null) {
      return false;
    }
    
    // correct class
    if (!(o instanceof IBusStreamMessage)) {
      return false;
    }
    
    // Only the captured bytes are compared, not headers or properties; two messages whose bytes_
    // are both null, for instance both still being written, count as equal whatever they hold.
    IBusStreamMessage msg2 = (IBusStreamMessage)o;

    // compare bytes (null safe)
    if (bytes_ == null && msg2.bytes_ == null) {
      // both bytes values are null and so equal
    }
    else if (bytes_ == null || msg2.bytes_ == null) {
      // one bytes value is null and the other is not
      return false;
    }
    else {
      // both are non-null so compare them
      return bytes_.equals(msg2.bytes_);
    }
    
    return true;
  }
  
  
  private void checkWriteable() throws javax.jms.MessageNotWriteableException,
                                       javax.jms.JMSException {
    // checkInvariants runs first, so a message in an inconsistent state fails with an internal
    // error rather than a writeability error.
    checkInvariants();
    if (!writeable_) {
      ChannelURL url = getIBusSender();
      if (url != null) {
        throw new javax.jms.MessageNotWriteableException(
            "StreamMessage received from "+url+" not writeable until " +
            "clearBody() called.");
      }
      else {
        throw new javax.jms.MessageNotWriteableException(
            "StreamMessage not writeable.");
      }
    }
    // writing invalidates the cached bytes
    bytes_ = null;
  }


  private void checkReadable() throws javax.jms.MessageNotReadableException,
                                      javax.jms.JMSException {

    checkInvariants();
    // A message in write mode must be switched over with reset before any read.
    if (writeable_) {
      ChannelURL url = getIBusSender();
      if (url != null) {
        throw new javax.jms.MessageNotReadableException(
	    "StreamMessage received from "+url+" not readable until " +
            "clearBody() called.");
      }
      else {
        throw new javax.jms.MessageNotReadableException(
	    "StreamMessage not readable.");
      }
    }
    // The input stream is opened lazily over the whole of bytes_, because the ObjectInputStream
    // constructor reads the serialization header that the ObjectOutputStream constructor wrote at
    // byte zero in clearBody.
    if (in_ == null) {

      // get a stream to process the bytes from
      try {
	bytesIn_ = new ByteArrayInputStream(bytes_.data());
        in_ = new ObjectInputStream(bytesIn_);
      }
      catch (java.io.IOException e) {
	JMSException je = new IBusJMSIOException(
	  "writeObject: "+e.getMessage());
	je.setLinkedException(e);
	throw je;
      }
    }
  }

  
  public boolean readBoolean() throws JMSException {
    // Each typed read consumes one whole object; whether a value written as another type can be
    // read back depends on the conversion rules in PropertyList.
    Object o = readObject();
    return PropertyList.objectToBoolean(o);
  }

 
  public byte readByte() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToByte(o);
  }
  
  
  public short readShort() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToShort(o);
  }
  
  
  public char readChar() throws JMSException  {
    Object o = readObject();
    return PropertyList.objectToChar(o);
  }


  public int readInt() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToInt(o);
  }


  public long readLong() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToLong(o);
  }
  
  
  public float readFloat() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToFloat(o);
  }


  public double readDouble() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToDouble(o);
  }


  public String readString() throws JMSException {
    Object o = readObject();
    return PropertyList.objectToString(o);
  }


  public int readBytes(byte[] value) throws JMSException {
    checkReadable();
    try {
      // Returns the count from ObjectInputStream.read, which may be fewer than value.length, or -1
      // at the end of the data.
      return in_.read(value, 0, value.length);
    }
    catch (Exception e) {
      JMSException je = new IBusJMSIOException(
	"readBytes: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }


  public Object readObject() throws JMSException {
    checkReadable();
    try {
      // get the object
      return in_.readObject();
    }
    catch (Exception e) {
      // Every failure, including reaching the end of the stream, is wrapped as an
      // IBusJMSIOException with the original exception linked.
      JMSException je = new IBusJMSIOException(
	"readObject: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }


  public void writeBoolean(boolean value) throws JMSException {
    // Every typed write boxes the value and goes through writeObject, so the stream holds objects,
    // not raw primitives.
    writeObject(new Boolean(value));
  }


  public void writeByte(byte value) throws JMSException {
    writeObject(new Byte(value));
  }


  public void writeShort(short value) throws JMSException {
    writeObject(new Short(value));
  }


  public void writeChar(char value) throws JMSException {
    writeObject(new Character(value));
  }


  public void writeInt(int value) throws JMSException {
    writeObject(new Integer(value));
  }


  public void writeLong(long value) throws JMSException {
    writeObject(new Long(value));
  }


  public void writeFloat(float value) throws JMSException {
    writeObject(new Float(value));
  }


  public void writeDouble(double value) throws JMSException {
    writeObject(new Double(value));
  }


  public void writeString(String value) throws JMSException {
    writeObject(value);
  }


  public void writeBytes(byte[] value) throws JMSException {
    checkWriteable();
    try {
      // Raw bytes go into the object stream's block data rather than as an object, so they are
      // read back with readBytes, not readObject.
      out_.write (value);
    }
    catch (Exception e) {
      JMSException je = new IBusJMSIOException(
        "writeObject: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }


  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException {
    checkWriteable();
    try {
      out_.write (value, offset, length);
    }
    catch (Exception e) {
      JMSException je = new IBusJMSIOException(
        "writeBytes: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }


  public void writeObject (Object value) throws JMSException {
    checkWriteable();
    try {
      out_.writeObject (value);
    }
    catch (Exception e) {
      JMSException je = new IBusJMSIOException(
        "writeObject: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }

    
  /**
   * Logs and then throws, so checkInvariants stops at the first broken rule.
   */
  private void error (String message) throws JMSException {
    message = "Invariant error in IBusStreamMessage: " + message;
    log_.warn(message);
    throw new IBusJMSInternalException(message);
  }


  public void checkInvariants() throws JMSException {
    
    // Write mode requires both output streams and no input streams.
    if (writeable_) {
      if (out_ == null) {
        error("Output stream null in write-only mode.");
      }
      if (bytesOut_ == null) {
        error("Output byte stream null in write-only mode.");
      }
      if (in_ != null) {
        error("Input stream non-null in write-only mode.");
      }
      if (bytesIn_ != null) {
        error("Input byte stream non-null in write-only mode.");
      }
    }
    else {
      // Read mode requires no output streams and some byte source; in_ may stay null until the
      // first read opens it.
      if (out_ != null) {
        error("Output stream null in read-only mode.");
      }
      if (bytesOut_ != null) {
        error("Output byte stream null in read-only mode.");
      }
      if (bytes_ == null && bytesIn_ == null) {
        error("Input byte array and file both null in read-only mode.");
      }
      if (in_ != null && bytes_ == null) {
        error("Input file non-null but bytes array null in read-only mode.");
      }
    }
  }
  
  
  /**
   * Called in either mode, leaves the message readable from its first value.
   */
  public void reset() throws JMSException {
    checkInvariants();
    writeable_ = false;
    try {
      // In read mode the input is rewound or rebuilt from bytes_, so reading restarts at the first
      // value; without bytes_ the message cannot be rewound.
      if (out_ == null) {
	if (in_ != null && in_.markSupported()) {
	  in_.reset();
	}
	else {
	  if (bytes_ != null) {
	    bytesIn_ = new java.io.ByteArrayInputStream(bytes_.data());
	    in_ = new ObjectInputStream(bytesIn_);
	  }
	  else {
	    throw new IBusJMSIOException(
              "IBusStreamMessage: Can't reset in_ and don't have bytes_");
	  }
	}
      }
      else {
        // In write mode the writer is flushed so every buffered object reaches bytesOut_ before
        // the buffer is captured; the input fields are cleared so the next read opens a new stream
        // over the new bytes.
        out_.flush();
        bytes_ = new ByteArray(bytesOut_.toByteArray());
        bytesIn_ = null;
        in_ = null;
	closeOutput();
      }
    }
    catch (Exception e) {
      JMSException je = new IBusJMSIOException(
	"reset: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
    // Checked again so a reset that leaves a mixed state fails here rather than in a later call.
    checkInvariants();
  }


  public void preparePublish() throws JMSException {
    // With no captured bytes the message must still be writable, and reset then captures what was
    // written; if bytes already exist, reset only rewinds the reader.
    if (bytes_ == null) {
      checkWriteable();
    }
    reset();
  }


  /**
   * Does nothing unless in_ is open.
   */
  private void closeInput() throws JMSException {
    
    // close input side
    if (in_ != null) {
      try {
	in_.close();
	in_ = null;
	bytesIn_.close();
	bytesIn_ = null;
      }
      catch (Exception e) {
	JMSException je = new IBusJMSIOException(
	  "closeInput: "+e.getMessage());
	je.setLinkedException(e);
	throw je;
      }
    }
  }


  private void closeOutput() throws JMSException {
    
    // close output side
    if (out_ != null) {
      try {
	out_.close();
	out_ = null;
	bytesOut_.close();
	bytesOut_ = null;
      }
      catch (Exception e) {
	JMSException je = new IBusJMSIOException(
	  "closeOutput: "+e.getMessage());
	je.setLinkedException(e);
	throw je;
      }
    }
  }


  public void clearBody() throws JMSException {
    try {
      // bytes_ is not cleared here; it stays until the first write, where checkWriteable drops it.
      writeable_ = true;
      bytesOut_ = new ByteArrayOutputStream();
      // Creating the ObjectOutputStream writes its stream header into bytesOut_ at once, which is
      // what the ObjectInputStream constructor expects at the start of bytes_.
      out_ = new ObjectOutputStream(bytesOut_);
      // Closing the input last leaves the pure write shape that checkInvariants expects.
      closeInput();
    }
    catch (Exception e) {
      JMSException je = new IBusJMSIOException(
	"clearBody: "+e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  
  // writeExternal
  public void writeExternal (ObjectOutput out) throws java.io.IOException {

    // write base class
    super.writeExternal(out);

    // write array length and bytes
    out.writeInt(bytes_.data().length);
    // bytes_ must be non-null here, as after reset, preparePublish or readExternal; the layout is
    // an int length followed by that many bytes.
    out.write(bytes_.data());
  }
 

  // readExternal
  public void readExternal(ObjectInput in) throws java.io.IOException,
                                                   ClassNotFoundException {

    // read base class
    super.readExternal(in);

    // initialize stream internals
    int bytesLength = in.readInt();
    // A negative length or a short stream fails here or in readFully, before any field of this
    // class changes.
    byte[] bytesIn = new byte[bytesLength];
    in.readFully(bytesIn);
    bytes_ = new ByteArray(bytesIn);
    // The received message is left readable, with its input stream already open at the first
    // value, matching the read-mode invariants.
    writeable_ = false;
    out_ = null;
    bytesOut_ = null;
    bytesIn_ = new ByteArrayInputStream(bytes_.data());
    in_ = new ObjectInputStream(bytesIn_);
 }


  /**
   * The source is reset and then read to its end; the copy stays in write mode, so it needs reset
   * or preparePublish before it can be read or serialized.
   */
  public static IBusStreamMessage copy(javax.jms.StreamMessage old)
    throws JMSException {
    
    // create target
    IBusStreamMessage newMsg = new IBusStreamMessage();

    // read source stream
    old.reset();

    // copy to target, field by field, until the source body ends
    try {
      // The loop ends only through a MessageEOFException from the source; any other JMSException
      // propagates to the caller.
      while (true) {
        newMsg.writeObject(old.readObject());
      }
    }
    catch (MessageEOFException e) {
    }
    
    // copy message properties
    newMsg.copyProperties(old);
    return newMsg;
  }  


}

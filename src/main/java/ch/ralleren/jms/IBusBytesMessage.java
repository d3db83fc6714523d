/*
 * Holds a JMS bytes message body that moves between a write mode, where typed values go through a
 * DataOutputStream into an in-memory buffer, and a read mode, where they come back from a
 * DataInputStream over a byte snapshot. clearBody() enters write mode, and reset() or
 * preparePublish() copies the buffer into bytes_ and enters read mode. The first read after that
 * lazily opens the input stream on the snapshot. Every read and write first runs checkInvariants()
 * and the mode check, so a call in the wrong mode raises a JMS exception instead of touching a
 * stream. Serialization carries only the snapshot, which readExternal turns straight back into a
 * readable message.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class IBusBytesMessage extends IBusMessage implements BytesMessage, Externalizable {
  /**
   * Shared by all instances; it logs invariant errors before they are thrown and logs during
   * deserialization.
   */
  private static final Log log_ = new Log("IBusBytesMessage");
  
  /**
   * Externalizable needs this public no-argument constructor to recreate the object before
   * readExternal runs; clearBody() puts the new message in write mode with an empty buffer.
   */
  public IBusBytesMessage() throws JMSException {
    clearBody();
  }
  
  /**
   * Writer over bytesOut_; checkInvariants() requires it to be non-null in write mode and null in
   * read mode.
   */
  private transient DataOutputStream out_ = null;
  private transient ByteArrayOutputStream bytesOut_ = null;
  /**
   * Reader over bytesIn_, which checkReadable() builds from bytes_ on demand; it is null in write
   * mode.
   */
  private transient DataInputStream in_ = null;
  private transient ByteArrayInputStream bytesIn_ = null;
  /**
   * Snapshot of the written body, set by reset() and readExternal and discarded by the first write
   * after clearBody(); it is the only body state that writeExternal sends.
   */
  private ByteArray bytes_;
  /**
   * True after clearBody() and false after reset() or readExternal; it decides which stream pair
   * may be in use.
   */
  private transient boolean writeable_;
  
  public String toString() {
    String s = super.toString();
    if (bytes_ == null) {
      s += ": bytes = null (unavailable until reset)";
    } else {
      s += ": bytes = " + bytes_.data();
    }
    return s;
  }
  
  /**
   * Only the body snapshots are compared, through ByteArray.equals; headers and properties do not
   * affect the result.
   */
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (!(o instanceof IBusBytesMessage))
      return false;
    IBusBytesMessage msg2 = (IBusBytesMessage)o;
    if ((bytes_ == null) && (msg2.bytes_ == null))
      return false;
    else if ((bytes_ != null) && (msg2.bytes_ != null))
      if (!bytes_.equals(msg2.bytes_))
	return false;
      else 
	return true;
    else
      return false;
  }
  
  /**
   * Besides rejecting calls in read mode, this clears bytes_, so once writing starts the old
   * snapshot can no longer be read or serialized and reset() must build a new one from the output
   * buffer.
   */
  private void checkWriteable()
  	throws MessageNotWriteableException, JMSException
  {
    checkInvariants();
    if (!writeable_) {
      ChannelURL url = getIBusSender();
      if (url != null) {
	throw new MessageNotWriteableException("BytesMessage received from " + url +
					       " not writeable until clearBody() called.");
      } else {      
	throw new MessageNotWriteableException("BytesMessage not writeable.");
      }
    }
    bytes_ = null;
  }
  
  /**
   * Rejects calls in write mode, then opens the input stream over bytes_ on the first read after
   * reset(); later reads continue from the same position.
   */
  private void checkReadable()
  	throws MessageNotReadableException, JMSException
  {
    checkInvariants();
    if (writeable_) {
      ChannelURL url = getIBusSender();
      if (url != null) {
	throw new MessageNotReadableException("BytesMessage received from " + url +
					      " not readable until clearBody() called.");
      } else {                              
	throw new MessageNotReadableException("BytesMessage not readable.");
      }
    }
    // checkInvariants() has just required bytes_ to be non-null whenever bytesIn_ is null, so the
    // data() call below has a snapshot to wrap.
    if (bytesIn_ == null) {
      // Construct in_ if not yet set.
      bytesIn_ = new ByteArrayInputStream(bytes_.data());
      in_ = new DataInputStream(bytesIn_);
    }
  }
  
  /**
   * Reports the full snapshot length, however much has already been read; for example, a 12-byte
   * body gives 12 both before and after an int is read.
   */
  public long getBodyLength()
  	throws JMSException
  {
    checkReadable();
    return bytes_.data().length;
  }

  /**
   * Each typed read follows the big-endian DataInput format written by the matching write method;
   * reading past the end of the body raises an EOFException, which is rethrown as an
   * IBusJMSIOException that links it.
   */
  public boolean readBoolean()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readBoolean();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public byte readByte()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readByte();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;      
    }
  }
  
  public short readShort()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readShort();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public char readChar()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readChar();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public int readInt()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readInt();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public long readLong()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readLong();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public float readFloat()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readFloat();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public double readDouble()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readDouble();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * Returns the number of bytes copied, which is fewer than value.length near the end and -1 once
   * nothing is left; for example, a 5-byte body read into a 3-byte array yields 3, then 2, then
   * -1.
   */
  public int readBytes(byte[] value)
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.read(value, 0, value.length);
    } catch (Exception e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * If length is larger than value.length, the stream throws IndexOutOfBoundsException, which the
   * broad catch turns into an IBusJMSIOException.
   */
  public int readBytes(byte[] value, int length)
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.read(value, 0, length);
    } catch (Exception e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public int readUnsignedByte()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readUnsignedByte();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public int readUnsignedShort()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readUnsignedShort();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * Expects a two-byte length prefix followed by modified UTF-8, as written by writeUTF or by
   * writeObject with a String.
   */
  public String readUTF()
  	throws JMSException
  {
    checkReadable();
    try {
      return in_.readUTF();
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * Every write appends to bytesOut_, and the data becomes readable only after reset() copies the
   * buffer into a snapshot.
   */
  public void writeBoolean(boolean value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeBoolean(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeByte(byte value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeByte(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeShort(short value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeShort(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeChar(char value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeChar(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeInt(int value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeInt(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeLong(long value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeLong(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeFloat(float value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeFloat(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  public void writeDouble(double value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeDouble(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * Writes the raw bytes with no length prefix, so a reader must know how many bytes to read back.
   */
  public void writeBytes(byte[] value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.write(value, 0, value.length);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("writeBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * A bad offset or length raises IndexOutOfBoundsException inside DataOutputStream, which the
   * broad catch rethrows as an IBusJMSIOException.
   */
  public void writeBytes(byte[] value, int offset, int length)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.write(value, offset, length);
    } catch (Exception e) {
      JMSException je = new IBusJMSIOException("writeBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * Supported types are the numeric wrappers, Boolean, Character, String and byte[]; any other
   * type, including null, raises a MessageFormatException.
   */
  public void writeObject(Object value)
  	throws JMSException
  {
    checkWriteable();
    try {
      // Each supported value is written exactly as its typed write method would write it, with no
      // type tag, so the reader must call the matching read methods in the same order.
      if (value instanceof Number) {
	if (value instanceof Byte) {
	  out_.writeByte(((Byte)value).byteValue());
	} else if (value instanceof Double) {
	  out_.writeDouble(((Double)value).doubleValue());
	} else if (value instanceof Float) {
	  out_.writeFloat(((Float)value).floatValue());
	} else if (value instanceof Integer) {
	  out_.writeInt(((Integer)value).intValue());
	} else if (value instanceof Long) {
	  out_.writeLong(((Long)value).longValue());
	} else if (value instanceof Short) {
	  out_.writeShort(((Short)value).shortValue());
	} else {
	  // Other Number subclasses, such as BigInteger or BigDecimal, end up here.
	  throw new MessageFormatException("writeObject: unsupported type " + value.getClass().getName());
	}
      } else if (value instanceof String) {
	out_.writeUTF((String)value);
      } else if (value instanceof byte[]) {
	// An array is written raw, just as writeBytes(byte[]) writes it.
	byte[] b = (byte[])value;
	out_.write(b, 0, b.length);
      } else if (value instanceof Boolean) {
	out_.writeBoolean(((Boolean)value).booleanValue());
      } else if (value instanceof Character) {
	out_.writeChar(((Character)value).charValue());
      } else {
	throw new MessageFormatException("writeObject: unsupported type " + (value == null ? "null" : value.getClass().getName()));
      }
    } catch (JMSException e) {
      // Lets the MessageFormatException thrown above pass unchanged, so the next catch does not
      // wrap it as an I/O failure.
      throw e;
    } catch (Exception e) {
      JMSException je = new IBusJMSIOException("writeObject: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * If the encoded string is longer than 65535 bytes, DataOutputStream throws
   * UTFDataFormatException, which is rethrown as an IBusJMSIOException.
   */
  public void writeUTF(String value)
  	throws JMSException
  {
    checkWriteable();
    try {
      out_.writeUTF(value);
    } catch (IOException e) {
      JMSException je = new IBusJMSIOException("readBytes: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  private void error(String message)
  	throws JMSException
  {
    message = "Invariant error in IBusBytesMessage: " + message;
    // The message is logged before it is thrown, so invariant failures also appear in the log.
    log_.warn(message);
    throw new IBusJMSInternalException(message);
  }
  
  /**
   * Write mode needs both output streams and neither input stream; read mode needs neither output
   * stream and either a snapshot or an open input byte stream. Any violation is reported through
   * error() as an IBusJMSInternalException.
   */
  public void checkInvariants()
  	throws JMSException
  {
    if (writeable_) {
      if (out_ == null)
        error("Output stream null in write-only mode.");
      if (bytesOut_ == null)
	error("Output byte stream null in write-only mode.");
      if (in_ != null)
	error("Input stream non-null in write-only mode.");
      if (bytesIn_ != null)
	error("Input byte stream non-null in write-only mode.");
    } else {
      if (out_ != null)
	error("Output stream null in read-only mode.");
      if (bytesOut_ != null)
	error("Output byte stream null in read-only mode.");
      if (bytes_ == null)
	if (bytesIn_ == null)
	  error("Input byte array and file both null in read-only mode.");
    }      
  }
  
  /**
   * Switches to read mode in one of three ways: an open reader is rewound to the start of the
   * snapshot, a write buffer is copied into a new snapshot, or an existing snapshot is kept. If
   * none of these applies, there is no body to read.
   */
  public void reset()
  	throws JMSException
  {
    writeable_ = false;
    try {
      if (in_ != null) {
	// DataInputStream.reset() rewinds the underlying ByteArrayInputStream to its mark, which is
	// the start of the array here because no mark is set.
	in_.reset();
      } else if (bytesOut_ != null) {
	// Transfer bytesOut_ into the bytes_ byte array, close output
	bytes_ = new ByteArray(bytesOut_.toByteArray());
	// The snapshot has to be taken before closeOutput(), because that call nulls bytesOut_;
	// dropping the input streams makes the next read start at the beginning of the new snapshot.
	bytesIn_ = null;
	in_ = null;
	closeOutput();
      } else if (bytes_ != null) {
	// do nothing
      } else {
	// This JMSException is caught by the catch below and rethrown wrapped in an IBusJMSIOException
	// that links it.
	throw new javax.jms.IllegalStateException("No data to re-publish");
      }
    } catch (Exception e) {
      JMSException je = new IBusJMSIOException("reset: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }    
  }
  
  public void preparePublish()
  	throws JMSException
  {
    // A null snapshot means the body still lives in the output buffer, so checkWriteable() checks
    // the write-mode invariants before reset() captures it; otherwise reset() only rewinds or
    // keeps the snapshot.
    if (bytes_ == null) // Writing has started
      checkWriteable();
    reset();
  }
  
  /**
   * Closes and forgets both input streams so that the next checkReadable() rebuilds them; it does
   * nothing if no reader is open.
   */
  private void closeInput()
  	throws JMSException
  {
    // Reset data and close input
    if (in_ != null) {
      try {
	in_.close();
	in_ = null;
	bytesIn_.close();
	bytesIn_ = null;
      } catch (Exception e) {
	JMSException je = new IBusJMSIOException("closeInput: " + e.getMessage());
	je.setLinkedException(e);
	throw je;
      }
    }
  }
  
  private void closeOutput()
  	throws JMSException
  {
    // Reset data and close output
    if (out_ != null) {
      try {
	out_.close();
	out_ = null;
	bytesOut_.close();
	bytesOut_ = null;
      } catch (Exception e) {
	JMSException je = new IBusJMSIOException("closeOutput: " + e.getMessage());
	je.setLinkedException(e);
	throw je;
      }
    }
  }
  
  /**
   * Opens a fresh output buffer and drops any reader. bytes_ stays until the first write clears
   * it, so calling reset() right after clearBody() gives an empty snapshot taken from the new
   * buffer.
   */
  public void clearBody()
  	throws JMSException
  {
    // Reset data and open output
    try {
      writeable_ = true;
      bytesOut_ = new ByteArrayOutputStream();
      out_ = new DataOutputStream(bytesOut_);
      
      closeInput();
    } catch (Exception e) {
      JMSException je = new IBusJMSIOException("clearBody: " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }
  
  /**
   * Writes the inherited state, then an int length, then the snapshot bytes; reset() or
   * preparePublish() must have set bytes_ beforehand.
   */
  public void writeExternal(ObjectOutput out)
   throws IOException
  {
    super.writeExternal(out);
    out.writeInt(bytes_.data().length);
    out.write(bytes_.data());
  }
  /**
   * Reads back what writeExternal wrote and leaves the message in read mode, with its reader
   * positioned at the first body byte.
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    int bytesLength = in.readInt();
    byte[] bytesIn = readByteArray(in, bytesLength);
    bytes_ = new ByteArray(bytesIn);
    writeable_ = false;
    out_ = null;
    bytesOut_ = null;
    if (bytesIn == null) log_.warn("Deserialized message with null bytes array = sender error.");
    bytesIn_ = new ByteArrayInputStream(bytes_.data());
    in_ = new DataInputStream(bytesIn_);
  }
  
  /**
   * Rejects negative lengths and reads at most 8192 bytes per step, so a large declared length
   * only allocates memory as data arrives. For example, 20000 is read as 8192, 8192 and 3616, and
   * 0 returns an empty array; a stream that ends early makes readFully throw EOFException.
   */
  private static byte[] readByteArray(ObjectInput in, int length)
    throws IOException
  {
    if (length < 0)
      throw new IOException("Invalid byte array length: " + length);
    // Read in chunks so that memory grows only with the data actually received.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, n);
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }
  
  /**
   * Rewinds the source with reset(), which puts it in read mode, then copies its body in 1000-byte
   * chunks until readBytes reports no more data, and finally copies the properties. For example,
   * 2500 bytes go over as 1000, 1000 and 500. The copy is left in write mode, so it needs reset()
   * or preparePublish() before it is read or sent.
   */
  public static IBusBytesMessage copy(BytesMessage old)
  	throws JMSException
  {
    IBusBytesMessage newMsg = new IBusBytesMessage();
    byte bytes[] = new byte[1000];
    old.reset();
    int n;
    while (( n = old.readBytes(bytes)) > 0) {
      newMsg.writeBytes(bytes, 0, n);
    }
    newMsg.copyProperties(old);
    return newMsg;
  }
}

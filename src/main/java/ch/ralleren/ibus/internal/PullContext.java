package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.NoReply;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * This class represents a pull context. Two informations are stored in a pull
 * context. These are sender ID and reply channel of the corresponding pull
 * request.
 */

public class PullContext implements Externalizable {

	/**
	 * Transient because writeExternal and readExternal write and read all state themselves.
	 */
	private transient String senderID_;
	private transient ChannelURL replyChannel_;
	private transient byte[] representation_;
	private transient boolean empty_ = false;
	private transient Serializable reply_ = NoReply.getInstance();

	static final long serialVersionUID = -454401723299220570L;

	public PullContext(String senderID, ChannelURL replyChannel) {
		this.empty_ = false;
		this.senderID_ = senderID;
		this.replyChannel_ = replyChannel;
	}

	/**
	 * Required by Externalizable. Marks the context empty until readExternal fills it in.
	 */
	public PullContext() {
		empty_ = true;
		senderID_ = null;
		replyChannel_ = ChannelURL.NULL_URL;
	}

	public String getSenderID() {
		// After readExternal only the raw bytes are set, and the string is built on first call.
		// Both ends use the platform default charset, matching getBytes() in writeExternal.
		if (senderID_ == null && !empty_)
			senderID_ = new String(representation_);
		return senderID_;
	}

	public ChannelURL getReplyChannel() {
		return replyChannel_;
	}

	/**
	 * Encodes the state of this object using the supplied object output stream.
	 * 
	 * @param s
	 *            the object output stream
	 * @exception java.io.IOException
	 *                Includes any I/O exceptions that may occur
	 */
	public void writeExternal(ObjectOutput s) throws IOException {
		// Wire format: an int -1 for an empty context. Otherwise the byte length, the sender ID
		// bytes, then the reply channel. reply_ is never written.
		if (empty_)
			s.writeInt(-1);
		else {
			if (representation_ == null)
				representation_ = senderID_.getBytes();
			s.writeInt(representation_.length);
			s.write(representation_);
			replyChannel_.writeExternal(s);
		}
	}

	/**
	 * Decodes the state of this object using the supplied object input stream.
	 * 
	 * @param s
	 *            the object input stream
	 * @exception java.io.IOException
	 *                Includes any I/O exceptions that may occur
	 * @exception ClassNotFoundException
	 *                Stream contained an unknown class
	 */
	public void readExternal(ObjectInput s) throws IOException,
			ClassNotFoundException {
		int len = s.readInt();
		if (len != -1) {
			// -1 is the only valid negative length. Any other negative value means a corrupt
			// stream.
			if (len < 0)
				throw new StreamCorruptedException("Invalid sender ID length: " + len);
			representation_ = readBytes(s, len);

			replyChannel_ = new ChannelURL();
			replyChannel_.readExternal(s);
			empty_ = false;
		} else
			empty_ = true;
	}

	private static byte[] readBytes(ObjectInput s, int len) throws IOException {
		// Reads in chunks of at most 8192 bytes, so memory grows only as bytes actually arrive
		// rather than by the claimed length. A length of 0 gives an empty array. End of stream
		// before len bytes throws EOFException.
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = s.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void setObject(Serializable obj) {
		reply_ = obj;
	}

	public Serializable getObject() {
		return reply_;
	}
}

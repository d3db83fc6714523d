package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.util.FastByteArrayInputStream;
import ch.ralleren.ibus.util.FastByteArrayOutputStream;
import ch.ralleren.ibus.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;

/** This class is used for transfering messages between the 
* channel and the local channel object and also between
* protocol adapter and protocol stack.
* Users of this class have to use the following methods with great
* care:
* <ul>
*   <li>outStream() and related functions</li>
*   <li>inStream() and related functions</li>
*   <li>pack()</li>
*   <li>unpack()</li>
* </ul>
*/

public class MessageEvent extends ProtocolEvent {

    static final long serialVersionUID = -5942808256167130917L;

    /**
     * Type codes are 1, 2 and 4. setMsgType accepts any value from tPush to tPullReply inclusive.
     */
    public static final int tPush = 1;
    public static final int tPullRequest = 2;
    public static final int tPullReply = 4;

    public static final byte MESSAGE_VERSION = 1;

    /**
     * This form creates no output buffer or streams, so outStream(), outDataStream() and pack()
     * need a message built by the channel or copy constructor. event_ = this means the message
     * carries no separate event.
     */
    public MessageEvent(ProtocolStack stack) {
        super(stack, null);
        event_ = this;
    }

    public MessageEvent() {
        event_ = this;
    }

    public MessageEvent(ChannelURL channel, ProtocolStack stack) {
        super(stack, channel);
        out_ = new FastByteArrayOutputStream(minDataSize_);
        
        // chunkStart_ holds the offset in out_ where each requested stream chunk begins. At most
        // maxChunks_ (16) stream requests fit.
        chunkStart_ = new int[maxChunks_];
        event_ = this;
        try {
            // Both streams write into the same buffer out_.
            outStream_ = new ObjectOutputStream(out_);
            outDataStream_ = new DataOutputStream(out_);
        } catch (IOException e) {
            log_.panic("MessageEvent: internal error: "+e);
        }
    }


    /**
     * Copies header fields and pull context from msg, but not its body. The new message starts
     * with an empty buffer.
     */
    public MessageEvent(MessageEvent msg) {
        super(msg);
        setMsgType(msg.messageType_);
        out_ = new FastByteArrayOutputStream(minDataSize_);

        chunkStart_ = new int[maxChunks_];
        event_ = this;
        isRetransmit_ = msg.isRetransmit_;
        pullContext_ = msg.pullContext_;
        try {
            outStream_ = new ObjectOutputStream(out_);
            outDataStream_ = new DataOutputStream(out_);
        } catch (IOException e) {
            log_.panic("MessageEvent: internal error: "+e);
        }
    }

    /** Do not use */

    public int id() {
        return evMessage;
    }


    //
    //  Methods for filling the message
    //

    /** Returns stream for writing a single object into the
    * message. Calling <code>close()</code> or writing more 
    * than one object to this stream destroys the message.
    * This stream writes objects of all kind of types.
    * <code>outDataStream()</code> is more efficient. 
    */

    public ObjectOutputStream outStream() {
        if (msgPacked_)
            log_.panic("outStream: cannot append to packed message");

        try {
            outStream_.flush();
        } catch (IOException e) {
            log_.panic("outStream: flush failed: "+e);
        }
        // Flushing first makes out_.size() include everything written by earlier streams, so the
        // recorded chunk start is exact.
        chunkStart_[++nextChunk_] = out_.size();

        return(outStream_);
    }



    /** Returns stream for writing simple data types into the
    * message. Calling <code>close()</code> or writing more 
    * than one object to this stream destroys the message.
    * This stream writes the following data types:
    * <code>boolean | byte | integer | long | short | string</code>
    */

    public DataOutputStream outDataStream() {
        if (msgPacked_)
            log_.panic("outDataStream: cannot append to packed message");

        try {
            outDataStream_.flush();
        } catch (IOException e) {
            log_.panic("outDataStream: flush failed: "+e);
        }
        chunkStart_[++nextChunk_] = out_.size();

        return(outDataStream_);
    }


    /** Returns internal output buffer. Use with care. */

    public byte[] outData() {
        // The array can be longer than the data. Only the first outSize() bytes belong to the
        // message.
        return(out_.getBuf());
    }


    /** Return the size of the output buffer. */

    public int outSize() {
        return(out_.size());
    }

    /**
	 * Returns the size of the MessageEvent header. This is important for
	 * determination of the maximum size of the data to be transmitted
	 * in one MessageEvent.
	 */
	
	public int getHeaderSize() {
	        // Estimated header size, used to presize the packed buffer. The fixed part is 8
	        // (sequence) + 4 (id) + 4 (type) + 1 (retransmit) = 17 bytes, plus the object stream
	        // header and both URL sizes.
	        int size = 0;
			size += Config.OBJECT_STREAM_HDRSZ;
			size += getDestination().size();
			size += 8;
			size += 4;
			size += 4;
			size += 1;
			size += getStack().getStackURL().size();
			return(size);
	}

    
    //
    //  Methods used for reading messages
    //


    /** Returns stream for reading a single object for an incoming
    * message. Only calling <code>close()</code> destroys the message.
    */

    public ObjectInputStream inStream() {
        return (inStream_);
    }

    /** Returns stream for reading a data of an incoming
    * message. Only calling <code>close()</code> destroys the message.
    */

    public DataInputStream inDataStream() {
        return (inDataStream_);
    }


    /** Returns internal input buffer. It is possible that the returned 
    * arrays contains some (unused) data beyond the message. The size of 
    * this message fragment is returned by inSize(). 
    * 
    * <p> inData() and inSize() should be accessed in the following way:
    * <pre>
    *    MessageEvent msg;
    *    byte[] data = msg.inData();
    *    int size = msg.inSize();
    * </pre>
    */

    public byte[] inData() {
        return(inBuf_);
    }

    public int inSize() {
        // Length of the whole input array, including any offset bytes and the header.
        return(inBuf_.length);
    }

    public long getSeqNum() {
        return(seqNum_);
    }

    public void setSeqNum(long s) {
        seqNum_ = s;
    }

    public boolean isRetransmit() {
        return(isRetransmit_);
    }

    public void setRetransmit(boolean on) {
        isRetransmit_ = on;
    }

    public PullContext getPullContext() {
        return(pullContext_);
    }

    public void setPullContext(PullContext pc) {
        pullContext_ = pc;
    }

    public void setMsgType(int mt) {
        // Only values between tPush and tPullReply inclusive are accepted.
        if (mt > tPullReply || mt < tPush)
            log_.panic("setMsgType: illegal type: "+mt);

        messageType_ = mt;
    }

    public int getMsgType() {
        return (messageType_);
    }

    //
    //  Methods for internal use
    //

	/**
	 * Returns the ProtocolEvent contained in this MessageEvent
	 * @return ProtocolEvent
	 */
	public ProtocolEvent getEvent() {
	    return(event_);
    }

    /**
	 * Sets the ProtocolEvent for this MessageEvent
	 * @param event: The ProtocolEvent for this MessageEvent.
	 */
    public void setEvent(ProtocolEvent event) {
        event_ = event;
    }


    /** Packs the temporary streams into a new buffer. After calling
    * this method no more data can be written to expired stream.
    */

    synchronized public void pack() throws IOException {
        pack(0);
    }

    /** Packs the temporary streams into a new buffer. After calling
    * this method no more data can be written to expired stream.
    */

    synchronized public void pack(int offset) throws IOException {
        // A second call keeps the already packed buffer, so the header is never written twice.
        if (msgPacked_)
            return;

        
        // Closing flushes both temporary streams into out_ before their chunks are copied. They
        // cannot be written to afterwards.
        outStream_.close();
        outDataStream_.close();
        // Presized for body, header and offset. For example, a 100-byte body, 60-byte header and
        // offset 8 give 168.
        FastByteArrayOutputStream reverted = new FastByteArrayOutputStream(out_.size() + getHeaderSize()+offset);
        offset_ = offset;
        // offset zero bytes go before the header. unpack must be given the same offset to skip
        // them.
        if (offset>0) {
            byte[] skip = new byte[offset];
            reverted.write(skip, 0, offset);
        }

        DataOutputStream dos = new DataOutputStream(reverted);

        // Header
		// -----------------
		// Recipient
		// Sequence Number	(8 bytes)
		// ID				(4 bytes)
		// Message Type		(4 bytes)
		// Retransmit		(1 byte)
		// Sender
        // -----------------
        // Then the object stream, holding the contained event
        // unless it is this MessageEvent itself, followed by the
        // data chunks.

        getDestination().writeExternal(dos);
        // The field order here must match the reads in unpack().
        dos.writeLong(seqNum_);
        dos.writeInt(event_.id());
        dos.writeInt(messageType_);
        dos.write(isRetransmit_?1:0);
        getStack().getStackURL().writeExternal(dos);

        // The ObjectOutputStream writes its stream header even when no event object follows, and
        // the ObjectInputStream in unpack() expects that header.
        ObjectOutputStream revertedStr = new ObjectOutputStream(reverted);
        // A message carrying only itself writes no object. unpack() sees this from the id written
        // above.
        if (event_.id() != evMessage) {
            revertedStr.writeObject(event_);
            revertedStr.flush();
        }
        reverted.flush();

        // Copy the data chunks, last chunk first

        for (int i=nextChunk_; i >= 0; i--) {
            // Each chunk runs to the next chunk start, or to the end of out_ for the last one. For
            // example, starts {4, 30} with size 50 give 26 and 20 bytes, and chunk 1 is written
            // first.
            dos.write(out_.getBuf(), chunkStart_[i],
                (i==nextChunk_)?out_.size()-chunkStart_[i]:chunkStart_[i+1]-chunkStart_[i]);
        } // for
        dos.close();
        nextChunk_ = -1;	// Kill the destroyed streams
        // From here on, outData() and outSize() return the packed form.
        out_ = reverted;
        msgPacked_ = true;
    }

    /** Unpacks the buffer into streams. No more data can be written 
    * to this message. Do not use.
    */
   
    synchronized public void unpack(byte[] inData,int len)
        throws IOException, ClassNotFoundException {
        // Uses offset_ from an earlier pack or unpack of this object. A fresh object uses 0.
        unpack(inData,len,offset_);
    }

    synchronized  public void unpack(byte[] inData,int len, int offset) 
        throws IOException, ClassNotFoundException {
        inBuf_ = inData;
        // len counts the skipped offset bytes too. For example, len 120 and offset 8 read 112
        // bytes starting at index 8.
        in_ = new FastByteArrayInputStream(inBuf_,offset,len-offset);
        DataInputStream dis = new DataInputStream(in_);
        offset_ = offset;

        int eventType;
        try {
            ChannelURL destination = new ChannelURL();
            destination.readExternal(dis);
            this.setDestination(destination);
            seqNum_ = dis.readLong();
            eventType = dis.readInt();
            messageType_  = dis.readInt();
            isRetransmit_ = dis.read()==1;
            ChannelURL senderURL = new ChannelURL();
            senderURL.readExternal(dis);
            this.setSender(senderURL);
        } catch (MalformedURLException e) {
            log_.panic("unpack: Internal error: "+e);
            return;
        }
        // Records where the body starts after the header. writeObject copies only the bytes from
        // here on.
        inBufPos_ = in_.getPos();
        inStream_ = new ObjectInputStream(in_);
        inDataStream_ = new DataInputStream(in_);
        // Self serialized event
        event_ = this;
        if (eventType != evMessage) {
            // The event gets this message's stack, because the stack is transient and not carried
            // in the serialized event.
            event_ = (ProtocolEvent)inStream_.readObject();
            event_.setStack(getStack());
        }

        // An unpacked message counts as packed, so no data can be appended to it.
        msgPacked_ = true;
    }	// unpack


    ///////////////////////////////////////
    // Serialization code
    ///////////////////////////////////////


    private void writeObject(ObjectOutputStream out)
        throws IOException {

        // out_ is transient, so its bytes are written by hand. The field order must match
        // readObject().
        out.writeLong(seqNum_);
        out.writeInt(eventType_);
        out.writeObject(event_);
        out.writeInt(messageType_);
        out.writeBoolean(isRetransmit_);
	    out.writeInt(offset_);

        // Copy input data to output stream

        if (inBuf_ != null) {
            out.writeBoolean(true);
            out.writeInt(inBuf_.length-inBufPos_);
            out.write(inBuf_, inBufPos_, inBuf_.length-inBufPos_);
        } else
            out.writeBoolean(false);

        // Copy output data to output stream
        if (outStream_ != null) {
            out.writeBoolean(true);
            // Flushing first makes out_.size() include data still buffered in the streams.
            outStream_.flush();
            outDataStream_.flush();
            out.writeInt(out_.size());
            out.write(out_.getBuf(), 0, out_.size());
        } else
            out.writeBoolean(false);

        out.writeObject(chunkStart_);
        out.writeInt(nextChunk_);
        out.writeBoolean(msgPacked_);
        out.writeObject(pullContext_);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {

        seqNum_ = in.readLong();
        eventType_ = in.readInt();
        event_ = (ProtocolEvent)in.readObject();

        messageType_  = in.readInt();
        isRetransmit_ = in.readBoolean();
	    offset_ = in.readInt();

        boolean hasInData = in.readBoolean();
        if (hasInData) {
            int inBufLen = in.readInt();
            inBuf_ = new byte[inBufLen];
            in.readFully(inBuf_);
            in_ = new FastByteArrayInputStream(inBuf_);
            inStream_ = new ObjectInputStream(in_);
            inDataStream_ = new DataInputStream(in_);
        } 

        boolean hasOutData = in.readBoolean();
        if (hasOutData) {
            int outBufLen = in.readInt();
            byte[] outBuf = new byte[outBufLen];
            in.readFully(outBuf);
            out_ = new FastByteArrayOutputStream(outBufLen);
            outDataStream_ = new DataOutputStream(out_);
            // Creating the ObjectOutputStream writes a stream header into out_. reset() discards
            // it, so out_ holds exactly the received bytes.
            outStream_ = new ObjectOutputStream(out_);
            out_.reset();
            out_.write(outBuf);
        }
        chunkStart_ = (int[])in.readObject();
        nextChunk_ = in.readInt();
        msgPacked_ = in.readBoolean();
        pullContext_ = (PullContext)in.readObject();
    }	// readObject


    private long seqNum_ = -1;
    private int eventType_ = evMessage;
    private ProtocolEvent	event_;
    private int  messageType_ = tPush;
    private boolean isRetransmit_ = false;

    private transient FastByteArrayOutputStream out_;

    private ObjectOutputStream       outStream_;
    private DataOutputStream        outDataStream_;
    /**
     * Initial capacity of the output buffer, in bytes.
     */
    private static final int minDataSize_ = 512;

    private FastByteArrayInputStream in_;
    private ObjectInputStream	inStream_;
    private DataInputStream	inDataStream_;
    private byte[] inBuf_;

    /**
     * Upper limit on calls to outStream() and outDataStream() per message.
     */
    private static final int maxChunks_ = 16;
    private int[] chunkStart_;
    private int nextChunk_ = -1;
    private boolean msgPacked_ = false;
    private int offset_;
    private int inBufPos_ = -1;
    private PullContext pullContext_;

    public static final Log log_ = new Log("MessageEvent");

}

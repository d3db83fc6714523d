package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* Retransmit event.
*/

public class RetransmitEvent extends ProtocolEvent {
    /** Constructs retransmit event.
    * @param msg          The message to retransmit
    * @param destination  Destination of this event
    */

    public RetransmitEvent(MessageEvent msg, ChannelURL destination) {
        // Takes the stack of the message. The destination may differ from the message's own.
        super(msg.getStack(), destination);
        msg_ = msg;
    }

    public RetransmitEvent() {}

    public MessageEvent getMessage () {
        return msg_;
    }

    //
    // Standard public methods
    //

    public int id() {
        return evRetransmit;
    }

    //
    // Private methods
    //

    /** Writes the packed message as raw bytes.
    */

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // The message travels as its packed bytes with a length prefix rather than as an object.
        // pack() does nothing if it is already packed.
        msg_.pack();
        out.writeInt(msg_.outSize());
        out.write(msg_.outData(), 0, msg_.outSize());
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int datasz = in.readInt();
        byte[] databuf = new byte[datasz];
        int nread = 0;
        int n;
        // the stream may deliver the data in several parts
        while (nread < datasz && (n = in.read(databuf, nread, datasz - nread)) > 0)
            nread += n;
        // A short stream is rejected instead of unpacking partial data.
        if (nread != datasz) {
            log_.warn("readObject: read "+nread+" instead of "+datasz);
            throw new IOException("corrupted Retransmit event");
        }
        // The rebuilt message has no stack attached and unpacks with offset 0.
        msg_ = new MessageEvent();
        msg_.unpack(databuf, datasz);
    }	// readObject

    //
    // Private members
    //

	static final long serialVersionUID = 2946918233106592005L;
    private MessageEvent  msg_;
    public static final Log log_ = new Log("Retransmit");
}

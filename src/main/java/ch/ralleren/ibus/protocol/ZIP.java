/*
 * Compresses outgoing messages with Deflate and restores incoming ones, working as one filter
 * layer of the protocol stack. On the way down, dnMsgFilter packs the message and builds a new
 * MessageEvent with the same header attributes. Its payload is a 4-byte length followed by the
 * deflated packed bytes. On the way up, upMsgFilter reads that length, inflates exactly that many
 * bytes and unpacks them into a new MessageEvent. Non-message events pass through unchanged, and
 * the downward event filter also logs a warning.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ZIP extends MessageFilter {

    public static final Log log_ = new Log("ZIP", true);

    ///////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////

    public ZIP() {
        super("ZIP");
    }

    ///////////////////////////////////////////
    // Downward filter
    ///////////////////////////////////////////

    MessageEvent dnMsgFilter(MessageEvent msg, String calledFrom)
            throws CommunicationException {
        int oldSize = 0;

        // Taken before pack(), so the logged ratio compares the compressed output with the raw
        // payload rather than with the packed message.
        oldSize=msg.outSize(); // for controlling the compression ratio

        // needed in case it has NOT been packed; pack() will do
        // nothing if it has already been packed

        try {
            // After packing, outData() and outSize() describe the packed message with its header,
            // which is what gets compressed.
            msg.pack();
        }
        catch (Exception e) {
            log_.warn("dnPush: msg.pack didn't work!");
            throw new CommunicationException(e.toString());
        }
        // The copy constructor takes stack, destination, sender, parameter, message type,
        // retransmit flag and pull context from msg, but starts with an empty output buffer.
        MessageEvent compMsg = new MessageEvent(msg);
        DataOutputStream out = compMsg.outDataStream();

        // Write the uncompressed size in front of the compressed data
        try { out.writeInt(msg.outSize()); } catch (IOException e) {
            log_.warn("dnPush: writeInt of old message size didn't" +
                            " work!");
            throw new CommunicationException(e.toString());
        }

        // Deflated bytes go into the same data stream right after the length prefix.
        DeflaterOutputStream defOut =
                new DeflaterOutputStream(out);

        try {
            // outData() is the internal buffer and may be longer than the content, so outSize()
            // bounds the write.
            defOut.write(msg.outData(), 0, msg.outSize());
            // Closing finishes the deflate stream; without it the last compressed block would stay
            // buffered and the receiver could not inflate the full message.
            defOut.close();
        } catch (Exception e) {
            log_.warn("dnPush: Packing the bytes into the stream" +
                            " didn't work!");
            throw new CommunicationException(e.toString());
        }



        // Example: 1000 raw bytes compressed to 300 give an output of 304 bytes with the prefix,
        // and 100 * 304 / 1000 logs 30%.
        log_.junk("dnPush: new vs. old size: " +
                (100 * compMsg.outSize() / oldSize)
                + "%");

        return (compMsg);

    }

    ///////////////////////////////////////////
    // Upward filter
    ///////////////////////////////////////////

    MessageEvent upMsgFilter(MessageEvent msg, String calledFrom) {
        log_.junk("Deompressing, Seq# = " +
                msg.getSeqNum() +
                ", Type = " +
                msg.getMsgType());

        int streamSize = 0;
        MessageEvent decMsg = new MessageEvent(msg);
        // The incoming stream is positioned after the header parsed by unpack(), so the next value
        // is the length prefix.
        DataInputStream in = msg.inDataStream();

        // Read size of compressed part.

        try { streamSize = in.readInt(); } catch (IOException e) {
            log_.panic("upHandleEvent: readInt failed!");
        }
        if (streamSize <= 0)
            log_.panic("upHandleEvent: readInt gave a value below 0!");

        byte buffer[] = new byte[streamSize];
        InflaterInputStream infIn = new InflaterInputStream(in);


        // try to read the complete message

        int bytesRead = 0;
        int startFrom = 0;

        // One inflater read may return fewer bytes than asked for, so reading repeats until the
        // buffer is full or a read returns no data.
        do {
            try {
                bytesRead = infIn.read(buffer, startFrom,
                        streamSize - startFrom);
                startFrom += bytesRead;
            } catch (IOException e) {
                log_.warn("upHandleEvent: IOException while deflating: "+e);
                break;  // a failed read is not retried; the check below reports the short message
            }
        } while (startFrom < streamSize && bytesRead > 0);

        // Catches both a stream that ended early and a read that threw.
        if (startFrom != streamSize) {
            log_.panic("upHandleEvent: The deflater could not read " +
                    "the complete message!");
        }


        // Unpack message from buffer

        try {
            // A fresh MessageEvent has offset 0, so parsing of the inflated buffer starts at its
            // first byte.
            decMsg.unpack(buffer, streamSize);
        } catch (ClassNotFoundException e) {
            log_.panic("upHandleEvent: Could not create Class " +
                    "from decompressed byte array!");
        } catch (IOException e) {
            log_.panic("upHandleEvent: Got an IOException while " +
                    "reading from decompressed byte array!");
        }


        try {
            infIn.close();
        } catch (IOException e) {
            log_.panic("upHandleEvent: couldn't close the " +
                            "InflaterInputStream!");
        }
        return (decMsg);
    }

    ///////////////////////////////////////////
    // Downward event filter
    ///////////////////////////////////////////

    MessageEvent dnEventFilter(MessageEvent msg, String calledFrom) {
        // Events other than messages are not compressed and go down unchanged.
        log_.warn("too low in stack");
        return(msg);
    }

    ///////////////////////////////////////////
    // Upward event filter
    ///////////////////////////////////////////

    ProtocolEvent upEventFilter(ProtocolEvent filteredEvent,
                                String calledFrom) {
        return(filteredEvent);
    }


}

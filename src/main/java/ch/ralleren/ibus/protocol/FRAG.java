package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Fragments messages that are too large for one datagram and reassembles
 * them at the receivers. Each fragment carries a header (fragment index,
 * number of fragments), then the length and the bytes of its part of the
 * packed message. Fragments of one sender on a channel are queued in a
 * SenderQueue until the message is complete. Parameter: fragsize, the
 * largest part of a message carried by one fragment.
 */

public class FRAG
extends PerSenderLayer
{
    /**
     * Initializes an instance of FRAG.
     */

    public FRAG ()
    {
	super ("FRAG", log_);
    }

    /**
     * Implements the ProtocolObject.dnInit method.
     */

    public synchronized void dnInit ()
    {
	Integer intVal;
	checkNameValueList ("fragsize");
	// Without fragsize the default is the largest datagram size.
	if ((intVal = getValueAsInt ("fragsize")) != null) {
	    log_.info ("dnInit: setting fragsize to ", intVal, " bytes");
	    fragSize_ = intVal.intValue ();
	    // A size below 1 would leave no data in a fragment.
	    if (fragSize_ < 1)
		log_.panic ("dnInit: fragsize must be > 0");
	}
	// Called last, so fragsize is set before the sender tables are made and the lower layers
	// start.
	super.dnInit ();
    }

    /**
     * Implements the ProtocolObject.dnPush method: a message is packed and
     * sent as one or more fragments. Other events pass unchanged.
     */

    public void dnPush (ChannelURL channel, MessageEvent msg)
    throws CommunicationException,
	   NotRegisteredException
    {
	if (below () == null) {
	    return;
	}
	// Only data messages are split; anything else goes down whole.
	if (msg.getEvent ().id () != ProtocolEvent.evMessage) {
	    below ().dnPush (channel, msg);
	    return;
	}

	try {
	    msg.pack ();
	}
	catch (IOException e) {
	    log_.warn ("dnPush: msg.pack failed: ", e);
	    throw new CommunicationException (e.toString ());
	}
	byte data[] = msg.outData ();
	int size = msg.outSize ();

	// What one datagram leaves for the data after the headers of this and the lower layers; the
	// fragments carry the same destination and stack as msg, so their headers are as large.
	int room = IPMCAST.maxDatagramSize_ - below ().dnBytesAdded (msg)
	    - msg.getHeaderSize () - headerSize_;
	// The part is the smaller of fragsize and the room left, e.g. fragsize 1000 with room 1400
	// gives parts of 1000.
	int partSize = Math.min (fragSize_, room);
	if (partSize < 1) {
	    // The headers alone fill the datagram.
	    throw new CommunicationException ("no room for data in a fragment");
	}
	// Rounds up: 2500 bytes in parts of 1000 give 3 fragments of 1000, 1000 and 500.
	int count = (size + partSize - 1) / partSize;
	log_.junk ("dnPush: sending " + size + " bytes in " + count, " fragments");

	// Fragments of one message must not interleave with those of another on the same channel.
	synchronized (sendLock (channel)) {
	    for (int i = 0 ; i < count ; i++) {
		int offset = i * partSize;
		int len = Math.min (partSize, size - offset);
		MessageEvent frag = new MessageEvent (msg);
		DataOutputStream out = frag.outDataStream ();
		try {
		    // Write order is index, count, length, 12 bytes in all as headerSize_; handleFragment
		    // reads index and count in this order.
		    out.writeInt (i);
		    out.writeInt (count);
		    out.writeInt (len);
		    out.write (data, offset, len);
		}
		catch (IOException e) {
		    log_.warn ("dnPush: writing fragment " + i, " failed: " + e);
		    throw new CommunicationException (e.toString ());
		}
		// If a later fragment fails, the earlier ones stay sent; the receiver discards them when
		// the sender's next index 0 arrives.
		below ().dnPush (channel, frag);
	    }
	}
    }

    /**
     * Implements the ProtocolObject.upHandleEvent method.
     */

    public void upHandleEvent (ProtocolEvent event)
    {
	if (event.id () == ProtocolEvent.evMessage) {
	    MessageEvent frag = (MessageEvent) event;
	    Hashtable queues = senderTable (frag.getDestination ());
	    if (queues == null) {
		log_.warn ("upHandleEvent: no channel information for "
			   + frag.getDestination (), ". Dropping fragment");
		return;
	    }
	    // The same table lock is held by dropLeftTalkers and by the loss handling below.
	    synchronized (queues) {
		handleFragment (queues, frag);
	    }
	    return;
	}

	if (event.id () == ProtocolEvent.evLostMessage) {
	    // The unfinished message of that sender can no longer be completed.
	    LostMessageEvent lm = (LostMessageEvent) event;
	    Hashtable queues = senderTable (lm.getChannel ());
	    if (queues != null) {
		synchronized (queues) {
		    // The loss event still goes up after the partial message is dropped.
		    if (queues.remove (lm.getSender ()) != null) {
			log_.info ("upHandleEvent: dropped the unfinished message of "
				   + lm.getSender (), " on " + lm.getChannel ());
		    }
		}
	    }
	} else if (event.id () == ProtocolEvent.evView) {
	    dropLeftTalkers ((ViewEvent) event);
	}

	if (above () != null) {
	    above ().upHandleEvent (event);
	}
    }

    /**
     * Queues a fragment of a sender and passes the message up once it is complete.
     */

    private void handleFragment (Hashtable queues, MessageEvent frag)
    {
	ChannelURL sender = frag.getSender ();
	DataInputStream in = frag.inDataStream ();
	int index, count;
	try {
	    index = in.readInt ();
	    count = in.readInt ();
	}
	catch (IOException e) {
	    log_.warn ("upHandleEvent: cannot read fragment header: ", e);
	    return;
	}

	SenderQueue sq = (SenderQueue) queues.get (sender);
	// Index 0 always starts a new message and discards any unfinished one from that sender.
	if (sq == null || index == 0) {
	    if (sq != null && sq.size () > 0) {
		log_.warn ("upHandleEvent: dropping an unfinished message of ", sender);
	    }
	    sq = new SenderQueue (this);
	    queues.put (sender, sq);
	}
	// Fragments must come as 0, 1, 2 and so on; a gap or an index of count or more drops the whole
	// message, e.g. 0 then 2 of 3 is dropped at 2.
	if (index != sq.size () || index >= count) {
	    log_.warn ("upHandleEvent: fragment " + index + " of " + count,
		       " from " + sender + " out of order. Dropping the message");
	    queues.remove (sender);
	    return;
	}
	sq.appendFragment (frag);
	// The queue is removed before assembly, so the sender's next fragment starts a fresh one.
	if (sq.size () == count) {
	    queues.remove (sender);
	    sq.assembleMessage ();
	}
    }

    /**
     * Returns the object that serializes the sending of fragments on a channel.
     */

    private synchronized Object sendLock (ChannelURL channel)
    {
	// The method is synchronized, so concurrent senders on a channel always get the same lock
	// object.
	Object lock = sendLocks_.get (channel);
	if (lock == null) {
	    sendLocks_.put (channel, lock = new Object ());
	}
	return lock;
    }

    /** Largest part of a message carried by one fragment. */

    protected int fragSize_ = IPMCAST.maxDatagramSize_;

    /** Fragment index, number of fragments and length of the part. */

    private static final int headerSize_ = 12;

    /**
     * One lock object per channel, made on the first send and then kept.
     */
    private Hashtable sendLocks_ = new Hashtable (10);

    /** The logging facility. */

    public final static Log log_ = new Log ("FRAG", true);
}

package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.Log;

import java.util.Hashtable;

/**
 * Delivers the messages of each talker on a channel in the order of their
 * sequence numbers. Messages that arrive early are kept until their
 * predecessors have come; duplicates and old messages are dropped. A lost
 * message event skips the gap it reports. Everything sent passes unchanged.
 */

public class FIFO
extends PerSenderLayer
{
    /**
     * Initializes an instance of FIFO.
     */

    public FIFO ()
    {
	super ("FIFO", log_);
    }

    /**
     * Implements the ProtocolObject.upHandleEvent method.
     */

    public void upHandleEvent (ProtocolEvent event)
    {
	if (event.id () == ProtocolEvent.evMessage) {
	    MessageEvent msg = (MessageEvent) event;
	    Hashtable sinfos = senderTable (msg.getDestination ());
	    if (sinfos == null) {
		log_.warn ("upHandleEvent: no channel information for "
			   + msg.getDestination (), ". Dropping message");
		return;
	    }
	    // Holding the sender table's lock makes the check, the buffering and the in-order passing
	    // up one step per channel.
	    synchronized (sinfos) {
		FIFO_SenderInfo si = (FIFO_SenderInfo) sinfos.get (msg.getSender ());
		if (si == null) {
		    sinfos.put (msg.getSender (), si = new FIFO_SenderInfo ());
		}
		long seqNum = msg.getSeqNum ();
		// The first message seen from a sender sets the start, so a receiver that joins late does
		// not wait for earlier numbers.
		if (si.getNextSeq () == -1) {  // first msg we get
		    log_.junk ("upHandleEvent: first message: " + seqNum);
		    si.setNextSeq (seqNum);
		}
		if (seqNum < si.getNextSeq ()) {
		    log_.info ("upHandleEvent: dropping old or duplicate message " + seqNum,
			       " expected " + si.getNextSeq ());
		} else if (seqNum > si.getNextSeq ()) {
		    log_.info ("upHandleEvent: keeping early message " + seqNum,
			       " expected " + si.getNextSeq ());
		    si.putEarly (msg);
		} else {
		    // Advance before passing up, so drain finds the successor: with next 5 and early 6 and
		    // 7 kept, 5, 6 and 7 go up in turn.
		    si.setNextSeq (seqNum + 1);
		    passUp (msg);
		    drain (si);
		}
	    }
	    return;
	}

	if (event.id () == ProtocolEvent.evLostMessage) {
	    LostMessageEvent lm = (LostMessageEvent) event;
	    Hashtable sinfos = senderTable (lm.getChannel ());
	    FIFO_SenderInfo si = sinfos == null ? null
		: (FIFO_SenderInfo) sinfos.get (lm.getSender ());
	    // A loss from a sender with no state falls through and is only passed up.
	    if (si != null) {
		synchronized (sinfos) {
		    // The layers above learn of the gap before the messages after it.
		    passUp (event);
		    // A gap wholly behind the expected number changes nothing; otherwise expected becomes
		    // toSeq + 1, e.g. next 5 and lost 5 to 8 give 9.
		    if (lm.getToSeq () >= si.getNextSeq ()) {
			log_.info ("upHandleEvent: skipping lost messages " + lm.getFromSeq (),
				   " to " + lm.getToSeq ());
			si.setNextSeq (lm.getToSeq () + 1);
		    }
		    drain (si);
		}
		return;
	    }
	} else if (event.id () == ProtocolEvent.evView) {
	    // After the state of departed talkers is dropped, the view event still goes up.
	    dropLeftTalkers ((ViewEvent) event);
	}

	passUp (event);
    }

    /**
     * Passes up the kept messages that now follow in order.
     */

    private void drain (FIFO_SenderInfo si)
    {
	MessageEvent next;
	while ((next = si.takeNext ()) != null) {
	    passUp (next);
	}
    }

    private void passUp (ProtocolEvent event)
    {
	// At the top of the stack there is no layer above, and events stop here.
	if (above () != null) {
	    above ().upHandleEvent (event);
	}
    }

    /** The logging facility. */

    public final static Log log_ = new Log ("FIFO", true);
}

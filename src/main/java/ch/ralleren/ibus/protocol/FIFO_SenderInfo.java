package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-sender state of FIFO; every shown caller holds the lock of the sender table.
 */
class FIFO_SenderInfo
{
    FIFO_SenderInfo ()
    {
	// The value -1 marks a sender from whom no message has come yet; FIFO relies on it.
	nextSeq_ = -1;
	early_ = new Hashtable (10);
    }

    protected long getNextSeq ()
    {
	return nextSeq_;
    }

    protected void setNextSeq (long s)
    {
	nextSeq_ = s;
	// Messages that now lie behind the expected one can never be delivered.
	Enumeration e = early_.keys ();
	while (e.hasMoreElements ()) {
	    Long seq = (Long) e.nextElement ();
	    if (seq.longValue () < s) {
		early_.remove (seq);
	    }
	}
    }

    /** Keeps a message that came before its predecessors; a duplicate replaces nothing. */

    protected void putEarly (MessageEvent msg)
    {
	// Keyed by the value of a Long, so takeNext's new Long with the same number finds it.
	Long seq = new Long (msg.getSeqNum ());
	if (!early_.containsKey (seq)) {
	    early_.put (seq, msg);
	}
    }

    /** Removes and returns the buffered message with the expected sequence number, or null. */

    protected MessageEvent takeNext ()
    {
	MessageEvent msg = (MessageEvent) early_.remove (new Long (nextSeq_));
	if (msg != null) {
	    // Advancing lets drain call again for the next kept message; a miss leaves nextSeq_
	    // unchanged.
	    nextSeq_++;
	}
	return msg;
    }

    private long nextSeq_;        // next seq nr to deliver
    private Hashtable early_;     // messages received ahead of nextSeq_, keyed by seq nr
}

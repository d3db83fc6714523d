package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Delivers the messages of each talker on a channel in the order of their
 * sequence numbers. Messages that arrive early are kept until their
 * predecessors have come; duplicates and old messages are dropped. A lost
 * message event skips the gap it reports. Everything sent passes unchanged.
 */

public class FIFO
extends ProtocolObject
{
    /**
     * Initializes an instance of FIFO.
     */

    public FIFO ()
    {
	super ("FIFO");
    }

    /**
     * Implements the ProtocolObject.dnInit method.
     */

    public synchronized void dnInit ()
    {
	senders_ = new Hashtable (10);

	if (below () != null) {
	    below ().dnInit ();
	}
    }

    /**
     * Implements the ProtocolObject.dnSubscribe method.
     */

    public synchronized void dnSubscribe (ChannelURL channel, Dictionary prop)
    throws AlreadyRegisteredException,
	   CommunicationException
    {
	log_.info ("dnSubscribe: " + channel);

	if (senders_.containsKey (channel)) {
	    throw new AlreadyRegisteredException (channel.toString ());
	}

	senders_.put (channel, new Hashtable (10));

	if (below () != null) {
	    below ().dnSubscribe (channel, prop);
	}
    }

    /**
     * Implements the ProtocolObject.dnUnsubscribe method.
     */

    public synchronized void dnUnsubscribe (ChannelURL channel)
    throws NotRegisteredException,
	   CommunicationException
    {
	log_.info ("dnUnsubscribe: " + channel);

	if (senders_.remove (channel) == null) {
	    throw new NotRegisteredException (channel.toString ());
	}

	if (below () != null) {
	    below ().dnUnsubscribe (channel);
	}
    }

    /**
     * Implements the ProtocolObject.upHandleEvent method.
     */

    public void upHandleEvent (ProtocolEvent event)
    {
	if (event.id () == ProtocolEvent.evMessage) {
	    MessageEvent msg = (MessageEvent) event;
	    Hashtable sinfos = (Hashtable) senders_.get (msg.getDestination ());
	    if (sinfos == null) {
		log_.warn ("upHandleEvent: no channel information for "
			   + msg.getDestination (), ". Dropping message");
		return;
	    }
	    synchronized (sinfos) {
		FIFO_SenderInfo si = (FIFO_SenderInfo) sinfos.get (msg.getSender ());
		if (si == null) {
		    sinfos.put (msg.getSender (), si = new FIFO_SenderInfo ());
		}
		long seqNum = msg.getSeqNum ();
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
		    si.setNextSeq (seqNum + 1);
		    passUp (msg);
		    drain (si);
		}
	    }
	    return;
	}

	if (event.id () == ProtocolEvent.evLostMessage) {
	    LostMessageEvent lm = (LostMessageEvent) event;
	    Hashtable sinfos = (Hashtable) senders_.get (lm.getChannel ());
	    FIFO_SenderInfo si = sinfos == null ? null
		: (FIFO_SenderInfo) sinfos.get (lm.getSender ());
	    if (si != null) {
		synchronized (sinfos) {
		    // The layers above learn of the gap before the messages after it.
		    passUp (event);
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
	    ViewEvent v = (ViewEvent) event;
	    Hashtable sinfos = (Hashtable) senders_.get (v.getChannel ());
	    if (sinfos != null) {
		synchronized (sinfos) {
		    // A talker that comes back starts counting anew.
		    Enumeration e = sinfos.keys ();
		    while (e.hasMoreElements ()) {
			ChannelURL sender = (ChannelURL) e.nextElement ();
			if (!v.containsTalker (sender)) {
			    sinfos.remove (sender);
			    log_.info ("upHandleEvent: talker " + sender + " has left");
			}
		    }
		}
	    }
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
	if (above () != null) {
	    above ().upHandleEvent (event);
	}
    }

    private Hashtable senders_ = new Hashtable (10);  // keys are channels, values are tables
                                                     // of FIFO_SenderInfo keyed by sender.

    /** The logging facility. */

    public final static Log log_ = new Log ("FIFO", true);
}

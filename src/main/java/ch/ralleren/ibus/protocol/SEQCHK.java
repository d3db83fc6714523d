/*
 * Tracks, per subscribed channel and per sending talker, the last sequence number received in
 * order, and logs a panic when a message's number is not one more than that. dnInit creates the
 * outer table and so must run before dnSubscribe or dnUnsubscribe, which add and remove a
 * channel's sender table before forwarding to the layer below. View events remove talkers that
 * have left and add records for new ones. Events are then handed unchanged to the layer above;
 * nothing is dropped or reordered here.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Checks that messages arrive in the order that they were published
 * by the talkers on the channel. This check detects, for example,
 * missing messages.
 */

public class SEQCHK
extends ProtocolObject
{
    /**
     * Initializes an instance of SEQCHK.
     */

    public SEQCHK ()
    {
	super ("SEQCHK");
    }

    /**
     * Implements the ProtocolObject.dnInit method.
     */

    public synchronized void dnInit ()
    {
	// Replaces any previous table, so a second dnInit discards all channel and sender state.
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

	// A duplicate subscription throws before the layer below is called, leaving the table
	// unchanged.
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

	// Removing the channel also discards every sender record kept for it.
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
	    MessageEvent msg = (MessageEvent)event;
	    Hashtable sinfos = (Hashtable) senders_.get (msg.getDestination ());
	    if (sinfos == null) {
		log_.panic ("upHandleEvent: no channel information for "
			    + msg.getDestination ()
			    + ". Internal error");
	    }
	    SEQCHK_SenderInfo si = (SEQCHK_SenderInfo)
		sinfos.get (msg.getSender ());
	    if (si == null) {
		log_.info ("upHandleEvent: no sender information for sender "
			   + msg.getSender ()
			   + " on channel "
			   + msg.getDestination ());
		// A sender not yet announced by a view gets a record on its first message, starting at -1.
		sinfos.put (event.getSender (),
			    si = new SEQCHK_SenderInfo (msg.getDestination (),
						       event.getSender (),
						       this));
	    }

	    long seqNum = msg.getSeqNum ();
	    // -1 means nothing received yet, so the first number seen becomes the baseline whatever
	    // its value: a first message 42 makes 43 the next expected.
	    if (si.getLastInOrderSeq () == -1) {  // first msg we get
		log_.junk ("upHandleEvent: first message: " + seqNum);
		si.setLastInOrderSeq (seqNum);
	    }
	    else if ((si.getLastInOrderSeq ()+1) != seqNum) {
		// out of order
		log_.panic ("upHandleEvent: message out of order: " + seqNum
			     + " expected " + (si.getLastInOrderSeq ()+1));
	    }
	    else {
		log_.info ("upHandleEvent: message is in order: " + seqNum);
		// Only an in-order message advances the counter: with 5 as last, message 6 makes it 6,
		// while message 8 just logs a panic and leaves 6 expected.
		si.incLastInOrderSeq ();
	    }
	} else if (event.id () == ProtocolEvent.evView) {
	    ViewEvent v = (ViewEvent)event;
	    ChannelURL channel = v.getChannel ();
	    log_.info ("upHandleEvent: got View change for channel " + channel);

	    Hashtable sinfos = (Hashtable) senders_.get (channel);
	    // A view for a channel this layer never subscribed to is passed up without any tracking.
	    if (sinfos == null) {
		log_.info ("upHandleEvent: no channel information for "
			   + channel);
		if (above () != null) {
		    above ().upHandleEvent (event);
		}
		return;
	    }

	    // see if any talker has gone

	    Enumeration e = sinfos.elements ();
	    while (e.hasMoreElements ()) {
		SEQCHK_SenderInfo si = (SEQCHK_SenderInfo) e.nextElement ();
		// A talker missing from the new view loses its record, so if it returns its next message
		// is taken as a fresh baseline.
		if (!v.containsTalker (si.getSender ())) {
		    if (sinfos.remove (si.getSender ()) == null) {
			log_.panic ("upHandleEvent: cannot find talker "
				    + si.getSender () + ". Internal error");
		    }
		    log_.info ("upHandleEvent: talker " + si.getSender ()
			       + " has left");
		}
	    }

	    // see if any new talkers have shown up

	    ChannelViewMember[] members = v.getMembers ();
	    for (int i=0 ; i< members.length ; i++) {
		// Only talker members are tracked, and a talker already known keeps its existing record
		// and counter.
		if (members[i].isTalker () &&
		    !sinfos.containsKey (members[i].getURL ())) {

		    // a new talker

		    if (sinfos.put (members[i].getURL (),
				    new SEQCHK_SenderInfo (channel,
							   members[i].getURL (),
							   this)) != null) {
			log_.panic ("upHandleEvent: talker "
				    + members[i].getURL ()
				    + " already exists."
				    + " Internal error");
		    }
		    log_.info ("upHandleEvent: new talker "
			       + members[i].getURL ()
			       + " has joined channel " + channel);
		}
	    }
	}

	if (above () != null) {
	    above ().upHandleEvent (event);
	}
    }

    private Hashtable senders_;    // keys are channels, values are tables
                                   // of senderinfo objs keyed by sender.

    /** The logging facility. */

    public final static Log log_ = new Log ("SEQCHK", true);
}

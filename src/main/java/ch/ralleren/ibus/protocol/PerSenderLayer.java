package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the layers that keep state per talker of a channel (FRAG, FIFO):
 * a table per subscribed channel, keyed by sender, made in dnSubscribe and
 * dropped in dnUnsubscribe. The state of a talker that leaves the view is
 * dropped, so a talker that comes back starts anew.
 */

abstract class PerSenderLayer
extends ProtocolObject
{
    PerSenderLayer (String name, Log log)
    {
	super (name);
	layerLog_ = log;
    }

    /**
     * Implements the ProtocolObject.dnInit method.
     */

    public synchronized void dnInit ()
    {
	// Each dnInit replaces the table, dropping the state of all channels subscribed before.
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
	layerLog_.info ("dnSubscribe: " + channel);

	// A channel can be subscribed only once until it is unsubscribed.
	if (senders_.containsKey (channel)) {
	    throw new AlreadyRegisteredException (channel.toString ());
	}

	// The table is made before the layers below subscribe, and it stays if they throw.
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
	layerLog_.info ("dnUnsubscribe: " + channel);

	// The state is removed before the layers below unsubscribe, and an unknown channel throws
	// before reaching them.
	if (senders_.remove (channel) == null) {
	    throw new NotRegisteredException (channel.toString ());
	}

	if (below () != null) {
	    below ().dnUnsubscribe (channel);
	}
    }

    /**
     * Returns the per-sender table of a subscribed channel, or null.
     */

    protected Hashtable senderTable (ChannelURL channel)
    {
	// Null when the channel is not subscribed; callers then drop or just pass on the event.
	return (Hashtable) senders_.get (channel);
    }

    /**
     * Drops the state of the talkers that the view no longer lists.
     */

    protected void dropLeftTalkers (ViewEvent v)
    {
	Hashtable table = senderTable (v.getChannel ());
	if (table == null) {
	    return;
	}
	// Locks the same table that FIFO and FRAG lock, so removals cannot interleave with their
	// per-sender updates.
	synchronized (table) {
	    Enumeration e = table.keys ();
	    while (e.hasMoreElements ()) {
		ChannelURL sender = (ChannelURL) e.nextElement ();
		// A talker missing from the view loses its state, so if it returns it starts afresh.
		if (!v.containsTalker (sender)) {
		    table.remove (sender);
		    layerLog_.info ("upHandleEvent: talker " + sender, " has left");
		}
	    }
	}
    }

    private Hashtable senders_ = new Hashtable (10);  // keys are channels, values are tables
                                                     // of per-sender state keyed by sender.

    private Log layerLog_;
}

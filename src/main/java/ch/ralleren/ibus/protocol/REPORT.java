package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.Log;

/**
 * A filter that logs all events and messages passing up or down.
 */

public class REPORT
extends MessageFilter
{
    /**
     * Initializes an instance of REPORT.
     *
     * @throws CommunicationException If there was a problem initializing.
     */

    public REPORT ()
    throws CommunicationException
    {
	super ("REPORT");
    }

    /** Implements the ProtocolObject.dnMsgFilter method. */

    MessageEvent dnMsgFilter (MessageEvent msg, String calledFrom)
    {
	report (calledFrom, msg, true);
	return msg;
    }

    /** Implements the ProtocolObject.upMsgFilter method. */

    MessageEvent upMsgFilter (MessageEvent filteredMsg, String calledFrom)
    {
	report (calledFrom, filteredMsg, true);
	return filteredMsg;
    }

    /** Implements the ProtocolObject.dnEventFilter method. */

    MessageEvent dnEventFilter (MessageEvent msg, String calledFrom)
    {
	report (calledFrom, msg, false);
	return msg;
    }

    /** Implements the ProtocolObject.upEventFilter method. */

    ProtocolEvent upEventFilter (ProtocolEvent filteredEvent, String calledFrom)
    {
	report (calledFrom, filteredEvent, false);
	return filteredEvent;
    }

    private void report (String info, ProtocolEvent evt, boolean isMsg)
    {
	// A null caller tag is logged as an empty string rather than skipped, so the line still
	// appears.
	if (info == null) {
	    info = "";
	}

	// A null event produces no log line, and the caller still gets its argument back unchanged.
	if (evt == null) {
	    return;
	}

	// Both neighbours must be set before a filter call, since their names are read without a null
	// check.
	String above = above ().getName ();
	String below = below ().getName ();

	if (isMsg) {
	    // A size of -1 in the log means that side of the message could not be measured.
	    int in = -1, out = -1;

	    // Each size is read in its own try, so a failure on one side still leaves the other size
	    // logged.
	    try {
		in = ((MessageEvent) evt).inSize ();
	    }
	    catch (NullPointerException e) {
	    }

	    try {
		out = ((MessageEvent) evt).outSize ();
	    }
	    catch (NullPointerException e) {
	    }

	    // Message lines go out at info level, while event lines below go out at junk level.
	    log_.info (info, new StringBuffer (": ").append (in).append (
					       " / ").append (out).append (
						   " -- ").append (above).append (
						       " / ").append (
							   below).toString ());
	} else {
	    log_.junk (info, new StringBuffer (": msgid ").append (
					       evt.id ()).append (" -- ").append (
						   above).append (" / ").append (
						       below).toString ());
	}
    }

    /** The logging facility. */

    public final static Log log_ = new Log ("REPORT", true);
}

package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;

/**
 * Message filters filter incoming or outgoing messages. They may buffer
 * messages if needed.
 */

public abstract class MessageFilter extends ProtocolObject {

    public MessageFilter(String name) {
	super(name);
    }

    /**
     * For incoming and outgoing messages and message pull replies.
     * Depending on the call the filtered message or null shall be
     * returned. Null may be returned if message are being buffered
     * until it is decided whether they can be let through. Delivering
     * buffered messages to the up/downstack is the task of the
     * specific filter.
     * The actual filtering which shall happen here is
     * application specific.
     */
    abstract MessageEvent dnMsgFilter(MessageEvent msg,
				      String src)
	throws CommunicationException;
    abstract MessageEvent upMsgFilter(MessageEvent msg, String src);

    /**
     * For all non-message events in either direction.
     */
    abstract MessageEvent dnEventFilter(MessageEvent msg, String src)
	throws CommunicationException;
    abstract ProtocolEvent upEventFilter(ProtocolEvent event, String src);

    /**
     * With no layer below, an empty array is returned, never null. Otherwise every reply from
     * below is passed back through upMsgFilter, so the result has exactly as many entries as there
     * are replies, and an entry is null wherever the filter held that reply back.
     */
    public MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg)
	throws CommunicationException, NotRegisteredException {

	if (below() != null) {
	    MessageEvent[] theFilteredAnswers =
		below().dnPull(channel, dnMsgFilter(msg, "dnPull"));
	    /*
	     * must take each reply and filter it through the filter
	     */
	    MessageEvent[] theAnswers =
		new MessageEvent[theFilteredAnswers.length];
	    for (int i = 0; i < theFilteredAnswers.length; i++)
		theAnswers[i] =
		    upMsgFilter(theFilteredAnswers[i], "dnPullRetVal");

	    return theAnswers;
	} else
	    return new MessageEvent[0];
    }

    public void dnPullReply(MessageEvent reply, PullContext pctx,
			    MessageEvent request)
	throws CommunicationException {

	// With no layer below, the reply is dropped without being filtered. A reply the filter
	// holds back (null) is not passed on.
	if (below() != null) {
	    MessageEvent filtered = dnMsgFilter(reply, "dnPullReply");
	    if (filtered != null)
		below().dnPullReply(filtered, pctx, request);
	}
    }

    public void dnPush(ChannelURL channel, MessageEvent msg)
	throws CommunicationException, NotRegisteredException {

	// With no layer below, nothing is filtered or sent. A message event goes through the message
	// filter; every other event goes through the event filter. A message the filter holds back
	// (null) is not passed on.
	if (below() != null) {
	    MessageEvent filtered;
	    if (msg.getEvent().id() == ProtocolEvent.evMessage)
		filtered = dnMsgFilter(msg, "dnPush");
	    else
		filtered = dnEventFilter(msg, "dnPush");
	    if (filtered != null)
		below().dnPush(channel, filtered);
	}
    }

    /**
     * The filters run only when a layer above exists. A null answer stops the event at this layer.
     */
    public void upHandleEvent(ProtocolEvent event) {
	if (above() != null) {
	    ProtocolEvent answer;
	    if (event.id() == ProtocolEvent.evMessage) {
		answer = upMsgFilter((MessageEvent)event, "upHandleEvent");
		if (answer != null)
		    above().upHandleEvent(answer);
	    } else {
		answer = upEventFilter(event, "upHandleEvent");
		if (answer != null)
		    above().upHandleEvent(answer);
	    }
	}
    }
}

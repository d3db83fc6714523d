package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.util.Log;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Hashtable;

/** Describes all types of events exchanged between adjacent
* layers in a protocol stack.
*/


public abstract class ProtocolEvent implements Serializable {

    /**
     * These ids are written into packed MessageEvent headers. Changing a value breaks exchange
     * with peers using the old numbers.
     */
    public static final int
        evProblem=1,
        evMessage=2,
        evError=3,
        evHeartbeat=4,
        evRetransmitReq=5,
        evRetransmit=6,
        evLostMessage=7,
        evView=8,
        evAck=9,
        evSignal=10;
    private static final int
        evMIN = evProblem, // must be lowest [allowed in set]
        evMAX = evSignal; // must be highest


    /** Returns event type. */

    public abstract int id();

    //
    //  Constructors 1. Public 2. Protected 3. Private
    //

    public ProtocolEvent(ProtocolStack stack, ChannelURL destination) {
        stack_ = stack;
        dest_  = destination;
        try {
            // The sender is taken from the stack at construction. A null stack throws here and is
            // reported through log_.panic.
            sender_ = stack.getStackURL();
        } catch (Exception e) {
            log_.panic("ProtocolEvent.ProtocolEvent: internal error: "+e);
        }
    }

    public ProtocolEvent() {}

    /**
     * Shares the stack, destination, sender and param references of other. The properties
     * dictionary is not taken over.
     */
    public ProtocolEvent(ProtocolEvent other) {
        setStack(other.getStack());
        setDestination(other.getDestination());
        setSender(other.getSender());
        setParam(other.getParam());
    }

    /**
	 * Returns the ProtocolStack where this event belongs to.
	 */
	public ProtocolStack getStack() {
	    return(stack_);
	}

	/** Used for internal stack purposes. Do not use. */

    public void setStack(ProtocolStack stack) {
        stack_ = stack;
    }

    /**
	 * Returns the destination of this event.
	 */
	public ChannelURL getDestination() {
	    return (dest_);
	}

    /**
     * Returns sender of this event.
     * @return ChannelURL sender of this event
     */
    public ChannelURL getSender() {
        return (sender_);
    }

    // Not for user : see comment on getSender()

    public void setSender(ChannelURL sender) {
        sender_ = sender;
    }

    public void setDestination(ChannelURL destination) {
        dest_  = destination;
    }

    /** All event have the optional possibility for attaching a parameter. */

    public void setParam(Object param) {
        param_ = param;
    }

    public Object getParam() {
        return(param_);
    }

    /** Returns a dictionary for applications. */

    public void setProperties(Dictionary d) {
        dict_ = d;
    }

    public Dictionary getProperties() {
        // Created on first use, so events without properties carry no table.
        if (dict_ == null) 
            setProperties(new Hashtable());
        return(dict_);
    }


    ///////////////////////////////////////
    // Private members
    ///////////////////////////////////////
    //   Note: the stack object is not
    //         serialized.

    private transient ProtocolStack stack_;
    private ChannelURL		dest_;
    private ChannelURL		sender_;
    private Object			param_;
    private Dictionary 		dict_;

    public static final Log log_ = new Log("ProtocolEvent");

	static final long serialVersionUID = -1653010421333511085L;


}

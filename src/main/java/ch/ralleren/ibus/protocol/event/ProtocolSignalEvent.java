package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolObject;

/**
* ProtocolSignalEvent is a generic local signalling
* event between protocol layers. The content of the event
* is packed into the parameter of the event, so a user
* protocol has to unpack it on the other side.
*/

public
class ProtocolSignalEvent extends ProtocolEvent {

	public int id() {
		return evSignal;
	}

     /**
     * returns the object
     * @return the object
     */
    public Object getObject() {
        // Same object as getParam(). There is no separate field.
        return getParam();
    }

    /**
     * returns the creator
     * @return ProtocolObject
     */
    public ProtocolObject getCreator() {
        return creator_;
    }

    /** Returns channel. */
    public ChannelURL getChannel() {
        return channel_;
    }

    /**
     * Protected constructor
     * @param url destination channel
     * @param parameter object
     * @param creator creator
     */

    protected ProtocolSignalEvent(ChannelURL url, Object parameter, ProtocolObject creator) {
        // The implicit no-argument ProtocolEvent constructor runs, so stack, destination and
        // sender stay null. The channel is kept apart from the destination.
        channel_ = url;
        setParam(parameter);
        // creator_ is not transient, so it is written along with the event when it is serialized.
        creator_ = creator;
    }



    ///////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////

    private ChannelURL   channel_;
    private ProtocolObject creator_;
	static final long serialVersionUID = -3054422472842707282L;

} // ProtocolSignalEvent

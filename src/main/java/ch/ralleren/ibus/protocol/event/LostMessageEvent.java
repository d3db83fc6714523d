package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
* Lost message event.
*/

public
class LostMessageEvent extends ProtocolEvent {
    /**
	 * Constructs lost message event.
	 */

    public LostMessageEvent(ProtocolStack stack, long from, long to,
                        ChannelURL destination, ChannelURL channel) {
        // from and to bound the range of lost sequence numbers. Their order is not checked here.
        super(stack, destination);
        from_ = from;
        to_ = to;
        channel_ = channel;
    }

    /**
     * Leaves both bounds at -1 and channel_ null until set.
     */
    public LostMessageEvent() {}


    /** Specifies first lost sequence number */

    public void setFromSeq(long seqNum) {
        from_ = seqNum;
    }


    /** Returns first lost sequence number */

    public long getFromSeq() {
        return from_;
    }



    /** Specifies last lost sequence number */

    public void setToSeq(long seqNum) {
        to_ = seqNum;
    }


    /** Returns last lost sequence number */

    public long getToSeq() {
        return to_;
    }


    public ChannelURL getChannel() {
        return channel_;
    }

    /** Returns event type */

    public int id() {
        return evLostMessage;
    }

    ///////////////////////////////////////
    // Private members
    ///////////////////////////////////////

    private long from_ = -1;
    /**
     * -1 marks a bound that has not been set.
     */
    private long to_ = -1;
    private ChannelURL channel_;

	static final long serialVersionUID = 5330974150726206641L;


}

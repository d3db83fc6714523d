package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
* Retransmit request event.
*/

public class RetransmitRequestEvent extends ProtocolEvent {
    /**
	 * Constructs retransmit request event.
	 */

    public RetransmitRequestEvent(ProtocolStack stack, long from, long to,
                              ChannelURL destination, ChannelURL channel) {
        // There is no no-argument constructor. Both bounds and the channel come from here or the
        // setters.
        super(stack, destination);
        from_ = from;
        to_ = to;
        channel_ = channel;
    }


    /** Returns first missing sequence number */

    public long getFromSeq() {
        return from_;
    }

    /**
     * The setters change equals() and hashCode(), so a request must not be changed while it sits
     * in a hash-based collection.
     */
    public void setFromSeq(long f) {
        from_ = f;
    }


    /** Returns last missing sequence number */

    public long getToSeq() {
        return to_;
    }

    public void setToSeq(long t) {
        to_ = t;
    }

    /**
     * Returns channel for which the retransmit is to be done
     * @return channel
     */
    public ChannelURL getChannel() {
        return channel_;
    }

    public int id() {
        return evRetransmitReq;
    }

    // Two retransmit requests are the same if the range of the
    // request is the same.

    public boolean equals(Object rreq) {
        if (rreq == null || !(rreq instanceof RetransmitRequestEvent))
            return(false);

        if (this == rreq)
            return(true);

        // Channel and destination are ignored, so requests for the same range on different
        // channels compare equal.
        return(from_ == ((RetransmitRequestEvent)rreq).from_ && to_ == ((RetransmitRequestEvent)rreq).to_);
    }

    public int hashCode() {
        // Uses only from_ and to_, matching equals(). Each long is folded to an int. For example,
        // from 5 and to 9 give 5*31+9 = 164.
        return (int)(from_ ^ (from_ >>> 32)) * 31 + (int)(to_ ^ (to_ >>> 32));
    }

    ///////////////////////////////////////
    // Private members
    ///////////////////////////////////////
    private long from_=-1;
    private long to_=-1;
    private ChannelURL channel_;

	static final long serialVersionUID = -2221040070306249234L;

}

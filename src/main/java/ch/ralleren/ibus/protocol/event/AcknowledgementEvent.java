/*
 * Acknowledgement event that carries the channel it refers to and a sequence number, and that is
 * sent to a destination. The ProtocolEvent constructor records the stack's URL as sender, and id()
 * reports evAck.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
* Acknowledgement event.
*/

public
class AcknowledgementEvent extends ProtocolEvent {
    /** Constructs AcknowledgementEvent */

    public AcknowledgementEvent(ProtocolStack s, ChannelURL destination,
                        ChannelURL channel, long seqNum) {
        super(s, destination);
        channel_ = channel;
        seqNum_ = seqNum;
    }

    /**
     * Leaves the channel null and the sequence number at -1.
     */
    public AcknowledgementEvent() {}


    /** Returns event type */

    public int id() {
        return evAck;
    }

    /**
	 * Returns channel.
	 */

    public ChannelURL getChannel() {
        return channel_;
    }

    /** Returns sequence number */

    public long getSeqNum() {
        return seqNum_;
    }

	static final long serialVersionUID = -4875045065377431793L;

    ///////////////////////////////////////
    // Private members
    ///////////////////////////////////////

    private ChannelURL channel_;
    /**
     * Stays -1 unless the four-argument constructor set a value.
     */
    private long seqNum_ = -1;

}

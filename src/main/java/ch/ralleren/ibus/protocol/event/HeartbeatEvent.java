/*
 * Heartbeat event that carries a creator name and a sequence number, and that is sent to a
 * destination. The ProtocolEvent constructor records the stack's URL as sender, and id() reports
 * evHeartbeat.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
* Heartbeat event.
*/

public class HeartbeatEvent extends ProtocolEvent {

    public HeartbeatEvent(ProtocolStack stack, String creator,
                          ChannelURL destination, long seqNum) {
        super(stack, destination);
        creator_ = creator;
        seqNum_ = seqNum;
    }

    public HeartbeatEvent() {}


    public int id() {
        return evHeartbeat;
    }

    public String getCreator() {
        return creator_;
    }

    public long getSeqNum() {
        return seqNum_;
    }

    /**
     * Remains -1 when the no-argument constructor is used.
     */
    private long seqNum_ = -1;
    private String creator_;

	static final long serialVersionUID = 2957601864001700880L;

}

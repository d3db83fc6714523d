package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

/**
 * <b>ChannelLostMessageEvent</b> tells that the messages with the sequence
 * numbers from <code>getFirstSequence()</code> to <code>getLastSequence()</code>
 * were lost on a channel and will not be delivered.
 */
public class ChannelLostMessageEvent extends SignalEvent {
    protected long fromSeq_;
    protected long toSeq_;

    /**
     * Both bounds are inclusive: fromSeq 5 and toSeq 7 mean messages 5, 6 and 7 were lost.
     */
    public ChannelLostMessageEvent(Object source, ChannelURL channel, long fromSeq, long toSeq,
                                   ProtocolObject creator) {
        // A loss carries no message object, so the payload is null.
        super(source, null, channel, creator);
        fromSeq_ = fromSeq;
        toSeq_ = toSeq;
    }

    /**
     * Returns the sequence number of the first lost message.
     */
    public long getFirstSequence() {
        return fromSeq_;
    }

    /**
     * Returns the sequence number of the last lost message.
     */
    public long getLastSequence() {
        return toSeq_;
    }

    public String toString() {
        return "ChannelLostMessageEvent for channel " + getChannelURL() + ": messages " + fromSeq_
            + " to " + toSeq_ + " lost";
    }
}

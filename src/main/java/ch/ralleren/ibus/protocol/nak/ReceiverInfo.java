package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.util.Log;

/**
 * Contain per-receiver information that is used by the NAK protocol layer.
 */

public class ReceiverInfo {
    /**
     * Create a new ReceiverInfo
     * @param rcv the receiver
     */
    public ReceiverInfo(ChannelURL rcv) {
        receiver_ = rcv;
    }
    
    public ChannelURL getReceiverURL() {
        return receiver_;
    }

    public long getAckedEpoch() {
        return ackedEpochStart_;
    }
    
    public void setAckedEpoch(long epochStart) {
        log_.info("setAckedEpoch: epochStart: " + epochStart,
        ", ackedEpochStart: " + ackedEpochStart_);
      // The acked epoch only moves forward, so stale or repeated acks are ignored.
      if (epochStart > ackedEpochStart_)
        ackedEpochStart_ = epochStart;
    }
    
    
    public final static Log log_ = new Log("nak.ReceiverInfo");
// ----------------- instance variables --------------------------------
  private final ChannelURL receiver_; // the receiver of the channel we're
                                      // managing
  private boolean ackedEpoch_ = false; // has the receiver acked the last epoch         
  /**
   * -1 never equals an epoch start, since sequence numbers begin at 0, so gotAllAcks waits for a
   * new receiver's first ack.
   */
  private long ackedEpochStart_ = -1; // the first seqnum of the epoch that
                                      // the receiver ack'ed last
}

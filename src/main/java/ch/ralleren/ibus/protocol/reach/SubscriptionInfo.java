/*
 * Holds one subscription's channel, registration id, role and last sequence number. It also keeps
 * a lease counter that renewLease resets from REACH and consumeLease counts down.
 */
package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.REACH;
import ch.ralleren.ibus.util.Log;

public class SubscriptionInfo implements Cloneable {
    static public final Log log_ = new Log("SubscriptionInfo");

    private ChannelURL channel_;

    private int lastSeqNum_ = -1;

    private int regId_ = -1;

    private byte role_;

    /**
     * Starts at 0, so a subscription that was never renewed expires on its first consumeLease.
     */
    private long leaseCount_;

    private REACH reach_;

    public SubscriptionInfo(ChannelURL channel, int lastSeqNum,
            int regId, byte role, REACH reach) {
        channel_ = channel;
        lastSeqNum_ = lastSeqNum;
        regId_ = regId;
        role_ = role;
        reach_ = reach;
    }

    public void renewLease() {
        leaseCount_ = reach_.getSubscriptionLease();
    }

    public void consumeLease() {
        leaseCount_--;
    }

    /**
     * The lease expires only below zero. After a renewal to 2, the third consumeLease call expires
     * it.
     */
    public boolean isLeaseExpired() {
        return leaseCount_ < 0;
    }

    public ChannelURL getChannel() {
        return channel_;
    }

    public void setLastSeqNum(int lastSeqNum) {
        lastSeqNum_ = lastSeqNum;
    }

    public int getLastSeqNum() {
        return lastSeqNum_;
    }

    public void setRegId(int regId) {
        regId_ = regId;
    }

    public int getRegId() {
        return regId_;
    }

    public void setRole(byte role) {
        role_ = role;
    }

    public byte getRole() {
        return role_;
    }

    public void setREACH(REACH reach) {
        reach_ = reach;
    }

    /**
     * Goes through the constructor, so leaseCount_ is not copied and starts again at 0. The
     * channel and REACH references are shared.
     */
    public Object clone() {
        return new SubscriptionInfo(channel_, lastSeqNum_, regId_,
                role_, reach_);
    }
}

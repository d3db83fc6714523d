/*
 * Keeps one sender's subscriptions in a table keyed by channel, together with a change id and a
 * timestamp. doTimeStamp refreshes the timestamp, and isTimeoutExpired compares it with REACH's
 * timeout.
 */
package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.REACH;
import ch.ralleren.ibus.util.Log;

import java.util.Hashtable;

public class SenderInfo {
    static public final Log log_ = new Log("SenderInfo");

    private ChannelURL url_;

    private byte changeId_ = -1;

    private Hashtable mySubscriptions_ = new Hashtable();

    private long timestamp_ = -1;

    private REACH reach_;

    public SenderInfo(ChannelURL url, byte changeId, REACH reach) {
        url_ = url;
        changeId_ = changeId;
        reach_ = reach;
        doTimeStamp();
    }

    /* For serialization */
    public SenderInfo() {
        doTimeStamp();
    }

    public synchronized void addSubscription(SubscriptionInfo su) {
        // If the channel is already present, the call returns without changes, so the first
        // SubscriptionInfo stored for a channel is kept.
        if (mySubscriptions_.containsKey(su.getChannel())) {
            return;
        }

        if (mySubscriptions_.put(su.getChannel(), su) != null) {
            log_.panic("addSubscription: internal error 1");
        }
    }

    public void removeSubscription(SubscriptionInfo su) {
        // Removing a channel that is not in the table counts as an internal error.
        if (mySubscriptions_.remove(su.getChannel()) == null) {
            log_.panic("removeSubscription: internal error 1");
        }
    }

    public void doTimeStamp() {
        timestamp_ = System.currentTimeMillis();
    }

    public long getTimeStamp() {
        return timestamp_;
    }

    public int getNumSubscriptions() {
        return mySubscriptions_.size();
    }

    /**
     * With a timestamp of 1000 and a timeout of 500, this returns true from time 1501 on. It needs
     * the three-argument constructor, because the no-argument one leaves reach_ unset.
     */
    public boolean isTimeoutExpired() {
        return (timestamp_ + reach_.getTimeout() < System
                .currentTimeMillis());
    }

    public void setChangeId(byte id) {
        changeId_ = id;
    }

    public byte getChangeId() {
        return changeId_;
    }

    public ChannelURL getURL() {
        return url_;
    }

    /**
     * This returns the live table, so callers read and change the same entries.
     */
    public Hashtable getSubscriptions() {
        return mySubscriptions_;
    }
}

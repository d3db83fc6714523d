package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.REACH;
import ch.ralleren.ibus.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

/**
 * HbeatParam.
 * 
 * A single Hbeat can be fragmented into multiple parts.
 * 
 * Hbeat receivers can handle this Hbeats fragments by using the senderInfo_
 * object for the sender of those fragments.
 */
public class HbeatParam implements Externalizable {
    static public final Log log_ = new Log("HbeatParam");

    /**
     * Byte limit for one packet; -1 on objects built by the no-arg constructor for
     * deserialization.
     */
    private final transient int maxBytes_;

    /**
     * Sum of the channel sizes accepted so far; the per-entry overhead is added separately in
     * isFull.
     */
    private transient int totalSize_;

    private transient Vector lastSeqNumCache_ = new Vector(100, 50);

    private transient boolean full_ = false;

    // fixed per-entry overhead used when estimating the packet size
    static private final transient int payload_ = 9;

    private transient REACH reach_;

    private transient SenderInfo senderInfo_;

    private ChannelURL[] channelURLs_;

    private int[] lastSeqNum_;

    private int[] regIds_;

    private byte[] roles_;

    private boolean onlyOneHbeat_ = true; // true, if Hbeat is small enough
    // to be sent in a single packet

    private boolean firstHbeat_ = true; // true, if this Hbeat is the first
    // in a heart beat cycle.

    private byte changeId_;

    /* For serialization */
    public HbeatParam() {
        maxBytes_ = -1;
        senderInfo_ = new SenderInfo();
    }

    public HbeatParam(int maxBytes, byte changeId, REACH reach) {
        maxBytes_ = maxBytes;
        changeId_ = changeId;
        reach_ = reach;
        senderInfo_ = new SenderInfo(reach_.getStack().getStackURL(),
                changeId, reach);
    }

    /**
     * Adds si unless the estimated size would reach maxBytes_ or more. On false the caller needs a
     * fresh HbeatParam, because calling again after a false return logs a panic.
     */
    public synchronized boolean addSubscription(SubscriptionInfo si) {
        if (full_) {
            log_.panic("addSubscription: called on a full object.",
                    " Internal error");
        }

        // si is checked before it is added, so the estimate counts it as one of
        // getNumSubscriptions() + 1 entries.
        if (isFull(si.getChannel().size())) {
            full_ = true;
            log_.info(
                    "addSubscription: "
                              + "HbeatParam full at "
                              + senderInfo_
                                      .getNumSubscriptions()
                              + " ("
                              + (totalSize_ + (1 + senderInfo_
                                      .getNumSubscriptions())
                                      * HbeatParam.payload_)
                              + " > " + maxBytes_);

            return false;
        }
        senderInfo_.addSubscription(si);
        return true;
    }

    public SenderInfo getSenderInfo() {
        return senderInfo_;
    }

    /**
     * Mark this Hbeat object as a Hbeat that can be transmitted in exactly
     * one packet.
     */
    public void setOnlyOneHbeat(boolean on) {
        onlyOneHbeat_ = on;
    }

    public boolean isOnlyOneHbeat() {
        return onlyOneHbeat_;
    }

    /**
     * Mark this Hbeat as the first one in a Hbeat cycle.
     */
    public void setFirstHbeat(boolean on) {
        firstHbeat_ = on;
    }

    public boolean isFirstHbeat() {
        return firstHbeat_;
    }

    /**
     * Estimate is the accepted channel sizes, plus nextSize, plus 9 bytes per entry including the
     * new one. Example: totalSize_ 100, nextSize 40, three entries already: 100 + 40 + 4 * 9 =
     * 176, full if maxBytes_ is 176 or less. nextSize is added to totalSize_ only when it fits.
     */
    private boolean isFull(int nextSize) {

        if ((totalSize_ + nextSize + (1 + senderInfo_
                .getNumSubscriptions()) * HbeatParam.payload_) >= maxBytes_) {
            return true;
        }
        totalSize_ += nextSize;
        return false;
    }

    /**
     * Wire order: entry count, then per entry URL, regId, lastSeqNum and role, then changeId,
     * onlyOneHbeat and firstHbeat. readExternal reads in the same order, so both must change
     * together.
     */
    public synchronized void writeExternal(ObjectOutput out)
            throws IOException {

        /* writes this object to the packet */

        Enumeration e = senderInfo_.getSubscriptions().elements();

        int i = 0, len = senderInfo_.getSubscriptions().size();
        channelURLs_ = new ChannelURL[len];
        regIds_ = new int[len];
        roles_ = new byte[len];
        lastSeqNum_ = new int[len];

        SubscriptionInfo si;
        while (e.hasMoreElements()) {
            si = (SubscriptionInfo) e.nextElement();

            channelURLs_[i] = si.getChannel();
            regIds_[i] = si.getRegId();
            roles_[i] = si.getRole();
            lastSeqNum_[i] = si.getLastSeqNum();

            i++;
        }

        out.writeInt(roles_.length);

        for (i = 0; i < channelURLs_.length; i++) {
            channelURLs_[i].writeExternal(out);
            out.writeInt(regIds_[i]);
            out.writeInt(lastSeqNum_[i]);
            out.writeByte(roles_[i]);
        }

        out.writeByte(changeId_);
        out.writeBoolean(onlyOneHbeat_);
        out.writeBoolean(firstHbeat_);
    }

    /**
     * Appends to senderInfo_ rather than replacing it; an entry whose channel is already present
     * is dropped by SenderInfo.addSubscription.
     */
    public synchronized void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // reads the object from the packet

        int len = in.readInt(); // number of entries in following sections

        ChannelURL url;
        for (int i = 0; i < len; i++) {
            url = new ChannelURL();
            url.readExternal(in);

            int regId = in.readInt();
            int lastSeqNum = in.readInt();
            byte role = in.readByte();
            SubscriptionInfo si = new SubscriptionInfo(url, lastSeqNum,
                    regId, role, reach_);
            senderInfo_.addSubscription(si);
        }

        changeId_ = in.readByte();
        onlyOneHbeat_ = in.readBoolean();
        firstHbeat_ = in.readBoolean();
        // The SenderInfo made by the no-arg constructor starts with changeId -1, so the received
        // id is copied into it.
        senderInfo_.setChangeId(changeId_);
    }
}

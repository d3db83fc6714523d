package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.NAK;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.RetransmitRequestEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/** Contains per-channel information about sent messages. This class provides 
 * support for flow control methods and contrains cached messages for possible 
 * retransmits.
 */

public class ChannelInfo {

    /**
     * Create a new ChannelInfo
     * @param channel the channel
     * @param epochSize the number of messages per epoch
     * @param nak the NAK module
     */

    public ChannelInfo(ChannelURL channel, int epochSize, NAK nak) {
        channel_ = channel;
        epochSize_ = epochSize;
        nak_ = nak;
        // The cache holds exactly one epoch; slot k holds the message with sequence number
        // epochStart_ + k.
        outgoing_ = new MessageEvent[epochSize];
        outgoingTime_ = new long[epochSize];
        // Without flow control flowCtlStrategy_ stays null and send and retransmit skip it.
        if (nak.isFlowControl()) {
            flowCtlStrategy_ = new RAMP_Flowctl(this);
            log_.info("ChannelInfo: flow control enabled");
        } else {
            log_.info("ChannelInfo: flow control DISABLED");
        }

    }

    /**
     * Retrieve the channel
     */

    public ChannelURL getChannel() {
        return channel_;
    }

    public int getEpochSize() {
        return epochSize_;
    }

    /**
     * Is the outgoing message cache empty?
     * @return true, if outgoing cache empty
     */

    public boolean outgoingEmpty() {
        return (outgoingNext_ == 0);
    }

    public long getNextSeqNum() {
        return nextSeqNum_;
    }

    public void timestampLastSendT() {
        lastSendT_ = System.currentTimeMillis();
    }

    public long getLastSendT() {
        return lastSendT_;
    }

    /**
     * Retrieve a receiver info
     * @param rcv the receiver's URL
     * @return the ReceiverInfo
     */

    public ReceiverInfo getReceiverInfo(ChannelURL rcv) {
        return (ReceiverInfo) receivers_.get(rcv);
    }

    /**
     * Send a message to a channel using the NAK protocol
     * @param channel the channel to send on
     * @param msg the message to send
     * @throws CommunicationException, NotRegisteredException
     */

    public synchronized void send(ChannelURL channel, MessageEvent msg)
            throws CommunicationException, NotRegisteredException {
        // A closed channel drops the message without using up a sequence number.
        if (isClosed_)
            return;

        timestampLastSendT();

        // The cache is full, so wait until checkAcks clears it and calls notifyAll. With no
        // receivers nobody will ack; gotAllAcks is then true, so checkAcks unblocks directly.
        while (blockSend_) {
            if (receivers_.size() == 0) {
                checkAcks();
                break;
            }
            if (nak_.isStatistics())
                dumpStatistics();
            log_.info(
                    "ChannelInfo.send: waiting for acks on channel ", channel_);
            System.gc();
            try {
                // wait releases this monitor, so processView and checkAcks can run meanwhile.
                wait();
            } // wait for everybody to ack the message
            catch (InterruptedException e) {
                log_.panic("ChannelInfo.send: wait(): ", e);
            }
            log_.info("ChannelInfo.send: got all acks. Blocksend: "
                    + blockSend_);
        }
        long lastEpochStart = epochStart_;
        // Rounds down to a multiple of the epoch size, e.g. size 100 and nextSeqNum_ 250 give 200.
        // nak_.getEpochSize() must equal epochSize_, or the slot arithmetic here and in
        // processRetransmitReq disagrees.
        epochStart_ = (nextSeqNum_ / nak_.getEpochSize()) * nak_.getEpochSize();
        if (epochStart_ > lastEpochStart)
            log_.info("ChannelInfo.send: next epoch start: " + epochStart_);

        // Sequence numbers start at 0 and rise by one per sent message.
        msg.setSeqNum(nextSeqNum_++); // increment sequence no. for next msg
        log_.junk("ChannelInfo.send: seq num: " + (nextSeqNum_ - 1));

        outgoing_[outgoingNext_] = msg; // cache outgoing message for possible
                                        // retransmit
        outgoingTime_[outgoingNext_] = System.currentTimeMillis(); // we need
                                                                   // this for
                                                                   // expiration
        outgoingNext_++;
        // The message filling the last slot is still sent; only the next send blocks.
        if (outgoingNext_ == epochSize_)
            blockSend_ = true;

        // Flow control may sleep while this monitor is held, delaying processView and retransmits
        // on this channel.
        if (flowCtlStrategy_ != null)
            flowCtlStrategy_.doFlowCtl();

        if (nak_.below() != null)
            nak_.below().dnPush(channel, msg);
        numSent_++;
        numTotalSent_++;
    }

    /**
     * Leaves nextSeqNum_ and epochStart_ alone; resetting lastExpired_ restarts the expiry scan at
     * slot 0.
     */
    public synchronized void clearCache() {
        outgoing_ = new MessageEvent[epochSize_];
        outgoingTime_ = new long[epochSize_];
        outgoingNext_ = 0; // reset outgoing message cache
        lastExpired_ = -1;
        numSent_ = 0;
        System.gc();
        Thread.yield();
    }

    public void dumpStatistics() {
        log_.debug("messages sent: " + numTotalSent_);
        log_.debug("retransmit req: " + numTotalResent_);
    }

    /**
     * Block until the outgoing message cache has been cleared.
     */

    public synchronized void blockTilEmpty() {
        // Returns after the first notification without rechecking the cache.
        if (outgoingEmpty())
            return;
        if (receivers_.size() == 0) {
            return;
        }
        try {
            wait();
        } catch (InterruptedException ie) {
            log_.warn("blockTilEmpty: ", ie);
        }
    }

    /**
     * Purge old entries out of the sent log. It removes all sent messages
     * older than expiration milliseconds.
     */

    public synchronized void expiryThread(int expiration) {
        if (expiration < 0) {
            log_.panic("expiryThread: internal error: expiration < 0");
        }
        long now = System.currentTimeMillis();
        // lastExpired_ becomes the highest expired slot; retransmit treats everything up to it as
        // gone.
        for (int i = lastExpired_ + 1; i < outgoingNext_; i++) {
            if (outgoingTime_[i] + expiration < now) {
                log_.info("expiring message index " + i);
                outgoing_[i] = null;
                lastExpired_ = i;
            }
        }
    }

    /**
     * Process a retransmit request. This is done by scanning the outgoing
     * message queue to locate the messages that are to be retransmitted. These
     * messages are then sent to the requesting client. Note that all messages
     * from FromSeq to ToSeq are resent, regardless if they were acked/nacked
     * before or not (this is probably inefficient, but avoids other
     * complications).
     * @param rrq
     *            The request message.
     */

    public synchronized void processRetransmitReq(RetransmitRequestEvent rrq) {
        ChannelURL sendTo = rrq.getSender();

        log_.info("ChannelInfo.processRetransmitReq: from: ",
                rrq.getFromSeq() + ", to: " + rrq.getToSeq()
                        + ", epoch start: " + epochStart_ + ", channel "
                        , rrq.getChannel()
                        , ", nextSeqNum: " + nextSeqNum_);
        long fromSeq = rrq.getFromSeq();
        // Clamps to the last sent number, e.g. nextSeqNum_ 250 and request 240..300 give 240..249.
        long toSeq = Math.min(rrq.getToSeq(), nextSeqNum_ - 1);
        if (toSeq < fromSeq) {
            log_.warn("ChannelInfo.processRetransmitReq: ignoring request for unsent range, from: "
                    + rrq.getFromSeq() + ", to: " + rrq.getToSeq());
            return;
        }
        // Counts requested messages even when they are answered with a lost message event;
        // RAMP_Flowctl reads this total.
        numTotalResent_ += toSeq - fromSeq + 1;
        // Served from the cache only if fromSeq lies in this epoch past the expired slots, e.g.
        // epochStart_ 200 and lastExpired_ 4 need fromSeq >= 205.
        if (outgoingNext_ != 0
                && fromSeq >= epochStart_ + (lastExpired_ + 1)) {
            // ok, we got 'em cached, let's send them
            for (long i = fromSeq; i <= toSeq; i++) {
                // Because epochStart_ is a multiple of the array length, seq % length is the slot
                // offset within the epoch.
                MessageEvent lost = outgoing_[(int) (i % outgoing_.length)];
                if (lost == null) {
                    log_.panic(
                            "ChannelInfo.processRetransmitReq: internal error: epoch start: "
                                    + epochStart_ + " fromseq: "
                                    + rrq.getFromSeq() + ", toseq: "
                                    + rrq.getToSeq() + ", i = " + i
                                    + ", outgoingNext: " + outgoingNext_);
                }
                lost.setRetransmit(true);
                log_
                        .junk("ChannelInfo.processRetransmitReq: retransmitting seq: "
                                + lost.getSeqNum(), " to ", sendTo);
                try {
                    if (flowCtlStrategy_ != null)
                        flowCtlStrategy_.doFlowCtl();
                    if (nak_.below() != null)
                        nak_.below().dnPush(sendTo, lost);
                    numResent_++;
                } catch (Exception ex) {
                    log_.warn("ChannelInfo.processRetransmitReq: dnPush ", ex);
                }
            }
        } else {
            // cache doesn't contain any of these, return lost message event
            long missingFrom = fromSeq;
            long missingTo = toSeq;
            // The lost event goes only to the requester and covers the whole clamped range.
            MessageEvent msg = new MessageEvent(sendTo, nak_.getStack());
            LostMessageEvent lm = new LostMessageEvent(nak_.getStack(),
                    missingFrom, missingTo, sendTo, channel_);
            msg.setEvent(lm);
            log_.info("ChannelInfo.processRetransmitReq: sending lost message event to ",
                    sendTo.toString(),
                    ", for channel ", channel_);
            try {
                if (nak_.below() != null)
                    nak_.below().dnPush(sendTo, msg);
            } catch (Exception ex) {
                log_.warn("ChannelInfo.processRetransmitReq: dnPush: ", ex);
            }
        }
    }

    /**
     * process an incoming viewevent. Check for any new listeners in the view
     * and for any former listeners that are no longer in the view.
     * 
     * @param v
     *            the view event
     */

    public synchronized void processView(ViewEvent v) {
        ChannelViewMember[] members = v.getMembers();
        for (int i = 0; i < members.length; i++) {
            if (members[i].isListener()
                    && !receivers_.containsKey(members[i].getURL())) {
                log_.info("ChannelInfo.processView: new listener ",
                        members[i].getURL().toString(),
                        " has joined channel ", channel_);
                if (receivers_.put(members[i].getURL(), new ReceiverInfo(
                        members[i].getURL())) != null)
                    log_.panic("ChannelInfo.processView: listener ",
                            members[i].getURL(), " already exists. ",
                            "Internal error");
            }
        }
        // Let's check whether all receivers are still in the hashtable...
        for (Enumeration e = receivers_.elements(); e.hasMoreElements();) {
            ReceiverInfo ri = (ReceiverInfo) e.nextElement();
            if (!v.containsListener(ri.getReceiverURL())) {
                log_.info("ChannelInfo.processView: listener ",
                        ri.getReceiverURL(), " has left channel ",
                        channel_);
                receivers_.remove(ri.getReceiverURL());
            }
        }

        // A departed listener may have been the only one not yet acked, so recheck to let a
        // blocked send continue.
        if (blockSend_)
            checkAcks();
        return;
    }

    /**
     * Resends one heartbeat carrying the last sent number every 5 seconds until every receiver has
     * acked epochStart_ or none remain; with nothing sent yet that number is -1.
     */
    public void forceEpochTermination() {
        HeartbeatEvent hbeat = new HeartbeatEvent(nak_.getStack(), nak_
                .getName(), channel_, nextSeqNum_ - 1);
        MessageEvent msg = new MessageEvent(channel_, nak_.getStack());
        msg.setEvent(hbeat);
        while (getNumReceivers() > 0 && !gotAllAcks()) {
            try {
                log_.info("forceEpochTermination: sending heartbeat to",
                        channel_);
                if (nak_.below() != null)
                    nak_.below().dnPush(channel_, msg);
            } catch (Exception e) {
                log_.warn("forceEpochTermination: while sending ",
                        "heartbeat to ", channel_, ": " + e);
            }
            ThreadHelper.sleep(5000L);
        }
    }

    /**
     * True when there are no receivers. Each receiver's acked epoch must equal epochStart_
     * exactly.
     */
    public synchronized boolean gotAllAcks() {
        boolean gotAllAcks = true;
        for (Enumeration e = receivers_.elements(); e.hasMoreElements();) {
            ReceiverInfo ri = (ReceiverInfo) e.nextElement();
            log_.junk("ChannelInfo.gotAllAcks: checking ack from ", 
                    ri.getReceiverURL(), ", epochStart: " + epochStart_, 
                    ", acked Epoch: " + ri.getAckedEpoch());
            if (ri.getAckedEpoch() != epochStart_) {
                gotAllAcks = false;
                break;
            }
        }
        if (gotAllAcks)
            log_.info("Got all acks for epoch " + epochStart_);
        return gotAllAcks;
    }
    /**
     * This method is called to check whether we have received all acks from
     * listeners. After all listeners have acknowledged, the current epoch is 
     * declared successful and all locally cached packets cleared.
     */
    public synchronized void checkAcks() {
        System.gc();
        Thread.yield();
        if (gotAllAcks()) {
            log_.info("ChannelInfo.checkAcks: got all acks");
            clearCache();
            blockSend_ = false;
            // Wakes both a blocked send and blockTilEmpty.
            notifyAll();
        } else {
            log_.info("ChannelInfo.checkAcks: didn't get all acks yet");
        }
    }

    public int getNumTotalSent() {
        return numTotalSent_;
    }
    protected void setNumTotalSent(int n) {
        numTotalSent_ = n;
    }
    
    public int getNumTotalResent() {
        return numTotalResent_;
    }
    
    public void setNumTotalResent(int n) {
        numTotalResent_ = n;
    }

    public int getNumReceivers() {
        return receivers_.size();
    }
    
    public void setClosed(boolean closed) {
        isClosed_ = closed;
    }

    // ----------------- instance variables --------------------------------
    public static final Log log_ = new Log("nak.ChannelInfo");
    private final ChannelURL channel_;
    private final int epochSize_;
    private boolean blockSend_ = false; // do we have to suspend sending msgs?
    private MessageEvent[] outgoing_; // sent messages (circular array)
    private long[] outgoingTime_; // timestamps of sent messages (circular -"-)
    private int outgoingNext_; // index of next free slot in xmit
    private int lastExpired_ = -1;
    private Hashtable receivers_ = new Hashtable(8); // The receivers of
                                                        // this channel,
                                                        // indexed by url
    private long nextSeqNum_; // Sequence number for next message
    private long epochStart_; // the sequence number of the first msg of the
                               // current epoch
    private long lastSendT_; // time of last send event
    private int numSent_; // messages sent in current epoch
    private int numTotalSent_; // total messages sent (all epochs added
                                // up)
    private int numResent_; // messages resent
    private int numTotalResent_; // total messages requested for retransmit
                                        // (all epochs added up)

    private FlowCtlStrategy flowCtlStrategy_; // flow control

    private boolean isClosed_ = false;
    private NAK nak_;
}

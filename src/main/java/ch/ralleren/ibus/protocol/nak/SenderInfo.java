/*
 * Tracks, for one remote sender on one channel, which sequence numbers of the current epoch have
 * arrived, and turns that into NAK-style retransmit requests and per-epoch positive
 * acknowledgements. Slot i of messageMissing_ and lastRequested_ stands for sequence number
 * epochStart_ + i. processMessage and processHeartbeat move epochStart_ and lastSeqNum_ forward,
 * clear the slots when a new epoch starts, and mark slots received. requestRetransmit asks for
 * runs of missing slots, while sendPositiveAck acknowledges the epoch. Both are pushed down
 * through nak_.below() to the sender, and each data message not dropped as obsolete is passed up
 * through nak_.above().
 */
package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.NAK;
import ch.ralleren.ibus.protocol.event.AcknowledgementEvent;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.RetransmitRequestEvent;
import ch.ralleren.ibus.util.Log;

public class SenderInfo {
    public SenderInfo (ChannelURL sender,
		       ChannelURL channel, 
		       NAK nak) {
	// Every slot starts missing and its last-request time starts at 0, so the first retransmit
	// request for any slot is never held back by the interval check.
	sender_ = sender;
	channel_ = channel;
	nak_ = nak;
	messageMissing_ = new boolean [nak_.getEpochSize()];
	lastRequested_ = new long [nak_.getEpochSize()];
	for (int i = 0; i < nak_.getEpochSize(); i++) {
	    messageMissing_[i] = true;
	    lastRequested_[i] = 0;
	}
    }
    
    public synchronized void processEpochEnd (HeartbeatEvent hb) {
	log_.junk ("processEpochEnd: got hbeat on channel ", 
		   hb.getDestination (), 
		   new StringBuffer (", seq num: ").append(hb.getSeqNum ()).append(", last seq: ").append(lastSeqNum_).toString (),
		   new StringBuffer (" creator: ").append(hb.getCreator ()).toString ()); 
	// A heartbeat older than the newest sequence already seen carries nothing new.
	if (hb.getSeqNum () < lastSeqNum_) {
	    log_.info ("processHeartbeat: got obsolete", 
		       " hbeat on channel ",
		       hb.getDestination (), 
		       new StringBuffer (", seq num: ").append(hb.getSeqNum ()).append(", last seq: ").append(lastSeqNum_).toString ());
	    return;
	}
	// Acks early only if every sequence from epochStart_ up to the heartbeat's number arrived; for
	// example, with epochStart_ 200 and heartbeat seq 249, all 50 slots must be received.
	if (!gotAllMessages ((int) (hb.getSeqNum () - epochStart_ + 1))) {
	    return;
	}
	log_.info ("processEpochEnd: epoch ended ",
		   new StringBuffer ("prematurely. Sending ack: lastSeqNum: ").append (lastSeqNum_).toString ());
	sendPositiveAck ();
    }

    public synchronized void processHeartbeat (HeartbeatEvent hb) {
	log_.junk ("processHeartbeat: got hbeat on channel ", 
		   hb.getDestination (), 
		   new StringBuffer (", seq num: ").append(hb.getSeqNum ()).append(", last seq: ").append(lastSeqNum_).toString (),
		   new StringBuffer (" creator: ").append(hb.getCreator ()).toString ()); 
	if (hb.getSeqNum () < lastSeqNum_) {
	    log_.info ("processHeartbeat: got obsolete", 
		       " hbeat on channel ",
		       hb.getDestination (), 
		       new StringBuffer (", seq num: ").append(hb.getSeqNum ()).append(", last seq: ").append(lastSeqNum_).toString ());
	    return;
	}
	// First contact from this sender: epochStart_ is rounded down to an epoch boundary, so seq 257
	// with epoch size 100 gives 200.
	if (lastSeqNum_ == -1 && hb.getSeqNum () > 0) {
	    epochStart_ = hb.getSeqNum () / nak_.getEpochSize () * nak_.getEpochSize ();
	    log_.junk (new StringBuffer ("processHeartbeat: epochStart set to ").append (epochStart_).append (", seq = ").append (hb.getSeqNum ()).toString ());
	}
	checkEpochTransition (hb.getSeqNum ());
	if (nak_.isExpectInitialMessages ()) {
	    // With initial messages expected, a first heartbeat at or below expectedInitialMsgs()
	    // leaves the earlier slots missing so they get requested; past that, everything up to and
	    // including the heartbeat's seq is taken as already received.
	    if (hb.getSeqNum () > nak_.expectedInitialMsgs () && lastSeqNum_ == -1) {
		for (long j = epochStart_; j <= hb.getSeqNum (); j++) {
		    markMessageReceived (j);
		}
		lastSeqNum_ = hb.getSeqNum ();
	    }
	} else {
	    if (lastSeqNum_ == -1) {
		for (long j = epochStart_; j <= hb.getSeqNum (); j++) {
		    markMessageReceived (j);
		}
		lastSeqNum_ = hb.getSeqNum ();
	    }
	}
	// The heartbeat reports a higher seq than any message received, so the slots in between are
	// still missing and lastSeqNum_ moves up so that requestRetransmit scans that far.
	if (hb.getSeqNum () > lastSeqNum_) {
	    log_.info ("processHeartbeat: lost messages from ", 
		       hb.getSender (), 
		       new StringBuffer (", seq ").append(lastSeqNum_ + 1).toString (),
		       new StringBuffer (" - ").append(hb.getSeqNum ()).toString ());
	    lastSeqNum_ = hb.getSeqNum ();
	}
	requestRetransmit ();
	if (!gotAllMessages (nak_.getEpochSize ())) {
	    return;
	}
	// Acks only when the last seen seq is the final slot of an epoch; with size 100, lastSeqNum_
	// 299 gives (299+1) % 100 == 0.
	if (lastSeqNum_ > -1 && (lastSeqNum_+1) % nak_.getEpochSize () == 0) {
	    sendPositiveAck ();
	} else if (lastSeqNum_ == -1 && hb.getSeqNum () % nak_.getEpochSize () == 0) {
	    sendPositiveAck ();
	}
    }

    public void processMessage (MessageEvent msg) {
	log_.junk ("processMessage: got message ", 
		   new Long(msg.getSeqNum ()),
		   " on channel ",
		   msg.getDestination ());
	synchronized (this) {
	    if (lastSeqNum_ == -1 && msg.getSeqNum () > 0) {
		epochStart_ = msg.getSeqNum () / nak_.getEpochSize () * nak_.getEpochSize ();
		log_.junk (new StringBuffer ("processMessage: epochStart set to ").append (epochStart_).append (", seq = ").append (msg.getSeqNum ()).toString ());
	    }
	    // Messages from an epoch already left behind cannot be stored in the slot arrays and are
	    // dropped here, before being passed up.
	    if (msg.getSeqNum () < epochStart_) {
		log_.info (new StringBuffer ("processMessage: got obsolete message seq num: ").append(msg.getSeqNum ()).toString ());
		return;
	    }
	    checkEpochTransition (msg.getSeqNum ());
	    if (nak_.isExpectInitialMessages ()) {
		if (msg.getSeqNum () > nak_.expectedInitialMsgs () && lastSeqNum_ == -1) {
		    // Unlike the heartbeat case, the loop stops before the message's own seq, so that slot
		    // is still missing at the firstReceipt check and counts toward completing the epoch.
		    for (long j = epochStart_; j < msg.getSeqNum (); j++) {
			markMessageReceived (j);
		    }
		    lastSeqNum_ = msg.getSeqNum ();
		}
	    } else {
		if (lastSeqNum_ == -1) {
		    for (long j = epochStart_; j < msg.getSeqNum (); j++) {
			markMessageReceived (j);
		    }
		    lastSeqNum_ = msg.getSeqNum ();
		}
	    }
	    boolean firstReceipt = isMissingMessage (msg.getSeqNum ());
	    markMessageReceived (msg.getSeqNum ());
	    // receivedUnique_ counts first receipts in this epoch only, and only the first receipt
	    // that completes the epoch sends the ack, so duplicates cannot trigger it.
	    if (firstReceipt && receivedUnique_ == nak_.getEpochSize ()) {
		//
		//   Got everything, send ack
		//   and get ready for getting next epoch
		//
		if (nak_.isStatistics ()) {
		    dumpStatistics ();
		}
		sendPositiveAck ();
	    }
	    // A jump past lastSeqNum_+1 is only logged here; the gap stays marked missing for
	    // requestRetransmit.
	    if (msg.getSeqNum () > lastSeqNum_+1) {
		log_.info ("processMessage: lost messages from ", 
			   msg.getSender (), 
			   new StringBuffer (", seq ").append(lastSeqNum_ + 1).toString (),
			   new StringBuffer (" - ").append(msg.getSeqNum () - 1).toString ());
	    }
	    if (msg.getSeqNum () > lastSeqNum_) {
		lastSeqNum_ = msg.getSeqNum ();
	    }	
	}
	// Retransmit checks run at quarter points of the epoch and at its last slot; with epochStart_
	// 200 and size 100, at seqs 225, 250, 275 and 299. requestRetransmit synchronizes on its own,
	// so this runs outside the block above.
	if (msg.getSeqNum () == 
	    epochStart_ + 0.25 * nak_.getEpochSize () ||
	    msg.getSeqNum () == 
	    epochStart_ + 0.50 * nak_.getEpochSize () ||
	    msg.getSeqNum () == 
	    epochStart_ + 0.75 * nak_.getEpochSize () ||
	    msg.getSeqNum () ==
	    epochStart_ + nak_.getEpochSize () - 1) {

	    requestRetransmit ();
	}
	// Repeats of a message already received are still passed up, since only obsolete ones return
	// early.
	if (nak_.above () != null) {
	    nak_.above ().upHandleEvent (msg);   
	}	


    }

    /**
     * Returns true when nothing in the reported range is still missing. Otherwise it narrows the
     * range to begin at the first missing seq, moves lastSeqNum_ to its end, marks the range
     * received so it is no longer requested, and returns false.
     */
    public synchronized boolean processLostMessage (LostMessageEvent lm) {
	boolean lostMsg = false;
	long i;
	// windowEnd caps the scan at one epoch, so the slot arrays are not wrapped past a full cycle;
	// from 200 to 450 with size 100 scans 200 to 299.
	long last = windowEnd (lm.getFromSeq (), lm.getToSeq ());
	for (i = lm.getFromSeq (); i <= last; i++) {
	    if (isMissingMessage (i)) {
		lostMsg = true;
		break;
	    }
	}
	if (!lostMsg) {
	    return true;
	}
	lm.setFromSeq (i);
	log_.warn (new StringBuffer ("processLostMessage: got lost messages from ").append(lm.getFromSeq ()).append(" to ").append(lm.getToSeq ()).append(". epoch start: ").append(epochStart_).append(", epoch size: ").append(nak_.getEpochSize ()).append(", last rcv: ").append(lastSeqNum_).toString ());
	lastSeqNum_ = lm.getToSeq ();
	last = windowEnd (lm.getFromSeq (), lm.getToSeq ());
	for (i = lm.getFromSeq (); i <= last; i++) {
	    markMessageReceived (i);
	}
	return false;
    }

    public synchronized void requestRetransmit () {
	if (nak_.isThrottle ()) {
	    return;
	}
	long now = System.currentTimeMillis ();
	// lastIndex is the slot of the newest seq seen. If every slot up to it is received, the unique
	// count equals lastIndex + 1 and there is nothing to ask for.
	long lastIndex = lastSeqNum_ % nak_.getEpochSize ();
	if (lastIndex + 1 == receivedUnique_) {
	    return;
	}
	// Groups consecutive missing slots into one run so that each gap needs only one request.
	for (int i = 0; i <= lastIndex; i++) {
	    if (messageMissing_[i]) {
		int missingFrom = i;
		while (i + 1 <= lastIndex && messageMissing_[i+1] == true) {
		    i++;
		}
		int missingTo = i;		
		boolean bailout = false;
		// A run is skipped entirely if any slot in it was requested less than getRetrInterval()
		// milliseconds ago.
		for (i = missingFrom; i <= missingTo; i++) {
		    if (lastRequested_[i] + nak_.getRetrInterval () > now) {
			//
			//  Retr. mechanism still with previous requests
			//  No need to request for retransmit now.
			//
			bailout = true;
			break;
		    }
		}
		if (bailout) {
		    continue;
		}
		for (i = missingFrom; i <= missingTo; i++) {
		    lastRequested_[i] = now;
		}
		// Converts slot indexes to sequence numbers; with epochStart_ 200, missing slots 3 to 5
		// become a request for 203 to 205.
		missingFrom += epochStart_;
		missingTo += epochStart_;
		RetransmitRequestEvent rr = 
		    new RetransmitRequestEvent (nak_.getStack (), 
						missingFrom, 
						missingTo, 
						sender_, 
						channel_);
		// numTotalLost_ counts every requested seq, so a run that is requested again is counted
		// again.
		numTotalLost_ += missingTo - missingFrom + 1;
		MessageEvent msg = 
		    new MessageEvent (sender_, 
				      nak_.getStack ());
		msg.setEvent (rr);
		log_.info (new StringBuffer ("requestRetransmit: requesting ").append (missingFrom).append (" to ").append (missingTo).append (". Epoch start: ").append (epochStart_).append (", lastSeqNum: ").append (lastSeqNum_).toString ());

		// A failed send is only logged; because the slots keep the new timestamps, the run is not
		// asked for again until the interval passes.
		try {
		    if (nak_.below () != null) {
			nak_.below ().dnPush (sender_, msg);
		    }
		} catch (Exception e) {
		    log_.warn ("requestRetransmit: send: ", e);
		} 
	    }
	}
    }

    public synchronized void sendPositiveAck () {
	// These two calls run before the throttle check, so they happen even when no ack is sent.
	System.gc ();
	Thread.yield ();
	if (nak_.isThrottle ()) {
	    return;
	}
	// The ack names the epoch by its start sequence, epochStart_, and not by lastSeqNum_.
	AcknowledgementEvent ack = 
	    new AcknowledgementEvent (nak_.getStack (), 
				      sender_, 
				      channel_,
				      epochStart_);
	MessageEvent msg = new MessageEvent (sender_, nak_.getStack ());
	msg.setEvent (ack);
	log_.info ("sendPositiveAck: sending ack to ", 
		   new StringBuffer (String.valueOf (sender_)).append ("last rcvd: ").append (lastSeqNum_).toString (),
		   new StringBuffer (", epoch start: ").append(epochStart_).toString ());
	try {
	    if (nak_.below () != null) {
		nak_.below ().dnPush (sender_, msg);
	    }	}
	catch (Exception e) {
	    log_.warn ("sendPositiveAck: sendPositiveAck: ", e);
	}
    }

    public ChannelURL getSender () {
	return sender_;
    }

    /**
     * Only the first receipt of a slot raises the counters, so duplicates never push
     * receivedUnique_ toward the epoch size.
     */
    private synchronized void markMessageReceived (long seqNum) {
	int index = epochIndex (seqNum); 
	if (messageMissing_[index]) {//first receipt, not a duplicate
	    receivedUnique_++;
	    receivedTotalUnique_++;
	}
	messageMissing_[index] = false;
    }

    private synchronized boolean isMissingMessage (long seqNum) {
	int index = epochIndex (seqNum);
	return messageMissing_[index];
    }

    /**
     * Maps a sequence number to its slot; the correction keeps negative numbers in range, so -1
     * with size 100 gives 99.
     */
    private int epochIndex (long seqNum) {
	long size = nak_.getEpochSize ();
	long index = seqNum % size;
	if (index < 0) {
	    index += size;
	}
	return (int) index;
    }

    /**
     * Returns the end of the range, but no more than one epoch past fromSeq.
     */
    private long windowEnd (long fromSeq, long toSeq) {
	long size = nak_.getEpochSize ();
	if (toSeq - fromSeq >= size) {
	    return fromSeq + size - 1;
	}
	return toSeq;
    }

    private boolean gotAllMessages (int numMsg) {
	return receivedUnique_ == numMsg;
    }
	
    /**
     * epochStart_ is recomputed from seqNum on every call, but the slots and the unique count are
     * reset only when it moves to a later epoch.
     */
    private synchronized void checkEpochTransition (long seqNum) { 
	long oldEpochStart = epochStart_;
	epochStart_ = seqNum / nak_.getEpochSize () * nak_.getEpochSize ();
	if (epochStart_ > oldEpochStart) {
	    //
	    //  New epoch transition
	    //
	    log_.info (new StringBuffer ("checkEpochTransition: new epoch start is ").append(epochStart_).toString ());
	    for (int i = 0; i < nak_.getEpochSize (); i++) {
		messageMissing_[i] = true;
		lastRequested_[i] = 0;
	    }
	    receivedUnique_ = 0;
	}
    }

    public long getEpochStart () {
	return epochStart_;
    }

    private void dumpStatistics () {
	log_.debug (new StringBuffer ("messages lost    : ").append(numTotalLost_).toString ());
	log_.debug (new StringBuffer ("messages received: ").append(receivedTotalUnique_).toString ());
    }

    public static final Log log_ = new Log ("nak.SenderInfo");
    private final ChannelURL channel_;
    private final ChannelURL sender_;
    private final boolean messageMissing_[];
    private final long lastRequested_[];
    /**
     * -1 means nothing has been received from this sender yet; several first-contact branches test
     * for it.
     */
    private long lastSeqNum_ = -1;
    /**
     * First receipts within the current epoch only; reset at each epoch transition.
     */
    private long receivedUnique_;
    /**
     * First receipts across all epochs, used only for statistics.
     */
    private long receivedTotalUnique_;
    private long epochStart_;
    private long numTotalLost_;
    private NAK nak_;
}

/*
 * Implements a negative-acknowledgement protocol layer that keeps sender-side state per registered
 * talker channel (ChannelInfo) and receiver-side state per subscribed channel (IncomingChecker),
 * each in a Hashtable keyed by ChannelURL. dnInit reads and checks the optional settings,
 * initializes the layer below and then starts a daemon thread that runs expiry over every
 * ChannelInfo until dnTerminate stops it. Outgoing pushes go to the channel's ChannelInfo, and
 * upHandleEvent dispatches incoming events by id to ChannelInfo, IncomingChecker or a per-sender
 * SenderInfo. Only view events, lost-message events not consumed here and event kinds not handled
 * here are passed to the layer above. A channel must be registered or subscribed first, otherwise
 * pushes throw NotRegisteredException and incoming events are logged and dropped.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.AcknowledgementEvent;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.RetransmitRequestEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.protocol.nak.ChannelInfo;
import ch.ralleren.ibus.protocol.nak.IncomingChecker;
import ch.ralleren.ibus.protocol.nak.ReceiverInfo;
import ch.ralleren.ibus.protocol.nak.SenderInfo;
import ch.ralleren.ibus.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * NAK protocol layer.
 */

public class NAK extends ProtocolObject implements Runnable {

    public NAK() {
	super("NAK");
    }

    public synchronized void dnInit() {

	Integer intVal;
	// Each key is optional; a missing key keeps the field initializer's default, and an
	// out-of-range value is reported through log_.panic.
	checkNameValueList("epochsz hbinterval idleinterval senddelay retrinterval statistics flowcontrol expiry");
	if ((intVal = getValueAsInt("epochsz")) != null) {
	    log_.info("dnInit: setting epochsz to ", intVal, " messages");
	    epochSize_ = intVal.intValue();
	    if (epochSize_ < 1)
		log_.panic("dnInit: epochsz must be > 0");
	}

	if ((intVal = getValueAsInt("hbinterval")) != null) {
	    log_.info("dnInit: setting hbinterval to ", intVal, " msec");
	    hbInterval_ = intVal.intValue();
	    if (hbInterval_ < 1)
		log_.panic("dnInit: hbinterval must be > 0");
	}

	if ((intVal = getValueAsInt("expiry")) != null) {
	    log_.info("dnInit: setting expiry to ", intVal, " msec");
	    expiry_ = intVal.intValue();
	    // -1 is the only non-positive value allowed and switches expiry off; for example 0 or -5
	    // is rejected.
	    if (expiry_ <= 0 && expiry_ != -1)
		log_.panic("dnInit: expiry must be > 0 or == -1");
	}

	if ((intVal = getValueAsInt("idleinterval")) != null) {
	    log_.info("dnInit: setting idleinterval to ", intVal, " msec");
	    idleInterval_ = intVal.intValue();
	    if (idleInterval_ < 1)
		log_.panic("dnInit: idleinterval must be > 0");
	}

	if ((intVal = getValueAsInt("senddelay")) != null) {
	    log_.info("dnInit: setting senddelay to ", intVal, " msec");
	    sendDelay_ = intVal.intValue();
	    if (sendDelay_ < 1)
		log_.panic("dnInit: senddelay must be > 0");
	}

	if ((intVal = getValueAsInt("retrinterval")) != null) {
	    log_.info("dnInit: setting retrinterval to ", intVal, " msec");
	    retrInterval_ = intVal.intValue();
	    if (retrInterval_ < 1)
		log_.panic("dnInit: retrinterval must be > 0");
	}

	if ((intVal = getValueAsInt("statistics")) != null) {
	    log_.info("dnInit: setting statistics to ", intVal);
	    if (intVal.intValue() != 1 && intVal.intValue() != 0)
		log_.panic("dnInit: statistics must 1 or 0");

	    statistics_ = intVal.intValue() == 1;
	}

	if ((intVal = getValueAsInt("flowcontrol")) != null) {
	    log_.info("dnInit: setting flowcontrol to ", intVal);
	    if (intVal.intValue() != 1 && intVal.intValue() != 0)
		log_.panic("dnInit: flowcontrol must 1 or 0");

	    doFlowControl_ = intVal.intValue() == 1;
	}

	// The layer below is initialized before the thread starts, so the first expiry pass runs on a
	// stack that is already set up.
	if (below() != null)
	    below().dnInit();

	log_.junk("dnInit: starting hb thread");
	Thread hbThread = new Thread(this);
	// A daemon, like REACH's and IPMCAST's threads; dnTerminate ends it through keepRunning_.
	hbThread.setDaemon(true);
	hbThread.start();
    }

    public void dnTerminate() {
	log_.info("dnTerminate called");
	// keepRunning_ is volatile, so run sees the change, but only after its current sleep ends; the
	// thread may still run one more pass.
	keepRunning_ = false;
	super.dnTerminate();
    }

    public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {

	log_.junk("dnSubscribe: ", channel);
	// Only one IncomingChecker is kept per channel, and a second subscribe throws before the layer
	// below is asked.
	if (incomingCheckers_.containsKey(channel))
	    throw new AlreadyRegisteredException(channel.toString());
	else
	    incomingCheckers_.put(channel, new IncomingChecker(channel, this));

	if (below() != null)
	    below().dnSubscribe(channel, prop);
    }

    public synchronized void dnUnsubscribe(ChannelURL channel)
	throws NotRegisteredException, CommunicationException {

	log_.info("dnUnsubscribe: ", channel);
	// Hashtable.remove returns null when the channel was never subscribed, which is reported as
	// NotRegisteredException.
	if (incomingCheckers_.remove(channel) == null)
	    throw new NotRegisteredException(channel.toString());

	if (below() != null)
	    below().dnUnsubscribe(channel);
    }

    /**
     * Handle a register for this channel.
     */

    public synchronized void dnRegisterTalker(ChannelURL channel, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {

	log_.info("dnRegisterTalker: ", channel);
	// Only one ChannelInfo is kept per talker channel, and it is created with the epoch size in
	// force at registration.
	ChannelInfo ci = (ChannelInfo) channelInfos_.get(channel);
	if (ci == null)
	    channelInfos_.put(channel, new ChannelInfo(channel, epochSize_, this));
	else
	    throw new AlreadyRegisteredException(channel.toString());

	if (below() != null)
	    below().dnRegisterTalker(channel, prop);
    }

    /**
     * Handle a unregister for this channel.
     */

    public void dnUnregisterTalker(ChannelURL channel)
	throws NotRegisteredException, CommunicationException {

	log_.info("dnUnregisterTalker: ", channel);
	ChannelInfo ci;
	synchronized (this) {
	    ci = (ChannelInfo) channelInfos_.get(channel);
	    if (ci == null)
		throw new NotRegisteredException(channel.toString());

	    // The channel is marked closed before the checks below, so it is closed on both the fast
	    // path and the waiting path.
	    ci.setClosed(true);
	    /*
             * if nothing is outstanding or there are no receivers, return
             * immediately without waiting for epoch termination
             */
	    if (ci.outgoingEmpty() || ci.getNumReceivers() == 0) {
		log_.junk("dnUnregisterTalker: outgoingEmpty");
		channelInfos_.remove(channel);
		if (below() != null)
		    below().dnUnregisterTalker(channel);
		return;
	    }
	}
	// This runs outside the synchronized block, so synchronized handlers such as
	// retransmit-request processing can still run while the epoch is ended.
	ci.forceEpochTermination();
	channelInfos_.remove(channel);
	// If this stack also listens on the channel, the SenderInfo it kept for its own stack URL is
	// removed too.
	IncomingChecker in = (IncomingChecker) incomingCheckers_.get(channel);
	if (in != null)
	    in.removeSenderInfo(getStack().getStackURL());

	if (below() != null)
	    below().dnUnregisterTalker(channel);
    }

    /**
     * Handle an outgoing message for this channel.
     */

    public void dnPush(ChannelURL channel, MessageEvent msg)
	throws	CommunicationException, NotRegisteredException {

	// No lock is taken here; the Hashtable lookup is synchronized on its own, and ChannelInfo.send
	// decides what reaches the layer below.
	ChannelInfo ci = (ChannelInfo) channelInfos_.get(channel);
	if (ci == null)
	    throw new NotRegisteredException(channel.toString());

	ci.send(channel, msg);
    }

    public void dnThrottle(boolean stop) {
	if (stop)
	    throttle_ = true;
	else
	    throttle_ = false;
    }

    /**
     * Thread to take care of expiry of old messages.
     */

    public void run() {
	// The thread wakes at the shorter of the two periods; for example hbInterval 5000 and expiry
	// 2000 give a 2000 ms sleep, and expiry -1 gives 5000 ms. The value is read once, so later
	// calls to setHBInterval do not change it.
	int interval;
	if (expiry_ == -1)
	    interval = hbInterval_;
	else
	    interval = Math.min(hbInterval_, expiry_);

	while (keepRunning_) {
	    if (expiry_ != -1)
		expiryThread();

	    try {
		Thread.sleep(interval);
	    } catch (Exception e) {
		log_.warn("run: sleep failed: ", e);
	    }
	    System.gc();
	}
    }

    /**
     * Thread to take care of expiry of old messages.
     */

    protected synchronized void expiryThread() {

	// Being synchronized, an expiry pass never overlaps the synchronized register, unsubscribe or
	// retransmit handlers.
	Enumeration e = channelInfos_.elements();
	while (e.hasMoreElements())
	    ((ChannelInfo) e.nextElement()).expiryThread(expiry_);
    }

    /**
     * The result is the epoch size capped at 20; for example an epoch size of 200 gives 20, and an
     * epoch size of 5 gives 5.
     */
    public int expectedInitialMsgs() {
	/*
	 * we need to do a higher read to make sure we get the first
	 * messages
	 */
	return Math.min(epochSize_, 20);
    }

    /**
     * Handle an incoming event for this channel.
     */

    public void upHandleEvent(ProtocolEvent event) {

	ChannelURL channel;
	ChannelURL sender = event.getSender();

	switch (event.id()) {

	case ProtocolEvent.evHeartbeat: {
	    HeartbeatEvent hb = (HeartbeatEvent)event;
	    channel = hb.getDestination();
	    log_.junk("upHandleEvent: got heartbeat on channel ", channel,
		      " from " + hb.getCreator(), ": " + sender);
	    IncomingChecker in =
		(IncomingChecker) incomingCheckers_.get(channel);
	    if (in == null) {
		log_.info("upHandleEvent: no IncomingChecker for ", channel);
		return;
	    }
	    SenderInfo si = in.getSenderInfo(sender);
	    if (si == null) {
		log_.info("upHandleEvent: no view change for ",
			  sender, " yet. Discarding message");
		return;
	    }
	    // A heartbeat whose creator matches this layer's name is treated as an end-of-epoch
	    // marker; any other is an ordinary heartbeat.
	    if (hb.getCreator().equals(getName()))
		si.processEpochEnd(hb);
	    else
		si.processHeartbeat(hb);
	    return;
	}

	case ProtocolEvent.evRetransmitReq: {
	    RetransmitRequestEvent rr = (RetransmitRequestEvent)event;
	    channel = rr.getChannel();
	    log_.info("upHandleEvent: got RetransmitReq for channel ",
		      channel, " from ", sender);
	    synchronized (this) {
		ChannelInfo ci =
		    (ChannelInfo) channelInfos_.get(channel);
		if (ci != null)
		    ci.processRetransmitReq(rr);
		else
		    log_.info("upHandleEvent: no ChannelInfo for ", channel);
	    }
	    return;
	}

	case ProtocolEvent.evMessage: {
	    MessageEvent msg = (MessageEvent)event;
	    channel = msg.getDestination();
	    SenderInfo si;
	    // The lookup and the creation of a SenderInfo happen under the lock, so two messages from
	    // the same new sender cannot each register their own SenderInfo.
	    synchronized (this) {
		IncomingChecker in = (IncomingChecker)
		    incomingCheckers_.get(channel);
		if (in == null) {
		    log_.info("upHandleEvent: no IncomingChecker for ",
			      channel);
		    return;
		}
		si = in.getSenderInfo(sender);
		if (si == null) {
		    log_.info("upHandleEvent: no view change for ",
			      sender, " yet. Discarding message");
		    // Despite the log text, the message is not dropped: a new SenderInfo is registered and
		    // the message is processed below.
		    in.putSenderInfo(si = new SenderInfo(sender, channel, this));
		}
	    }
	    // Processing runs outside the lock.
	    si.processMessage(msg);
	    return;
	}

	case ProtocolEvent.evView: {
	    ViewEvent v = (ViewEvent)event;
	    channel = v.getChannel();
	    log_.info("upHandleEvent: got View change for channel ", channel,
		      ". Num listeners: " + v.numListeners(),
		      ", num talkers: " + v.numTalkers());
	    ChannelInfo ci =
		(ChannelInfo) channelInfos_.get(channel);
	    if (ci != null)
		ci.processView(v);
	    else
		log_.junk("upHandleEvent: no channel info for ", channel);

	    IncomingChecker in =
		(IncomingChecker) incomingCheckers_.get(channel);
	    if (in != null) {
		ChannelViewMember[] members = v.getMembers();
		// myListenerRank_ becomes the index in the full member list of the first listener entry
		// whose URL matches the member at getMyRank(); for example with members [talker A,
		// listener B, listener A] and rank 0 it becomes 2. If no entry matches, the old value
		// stays.
		ChannelURL myURL = members[v.getMyRank()].getURL();
		for (int i = 0; i < members.length; i++) {
		    ChannelViewMember cvm = members[i];
		    if (cvm.isListener() && cvm.getURL().equals(myURL)) {
			myListenerRank_ = i;
			log_.info("upHandleEvent: myListenerRank_ = " + i);
			break;
		    }
		}
		in.processView(v);
	    } else
		log_.junk("upHandleEvent: no incoming checker for ", channel);
	    // The view is not consumed here and goes on to the layer above after the switch.
	    break;
	}

	case ProtocolEvent.evLostMessage: {
	    LostMessageEvent lm = (LostMessageEvent)event;
	    channel = lm.getChannel();
	    log_.info("upHandleEvent: got a LostMessage event for ",
		      "channel ", channel, " from " + sender);
	    IncomingChecker in = (IncomingChecker)
		incomingCheckers_.get(channel);
	    if (in == null) {
		log_.warn("upHandleEvent: no IncomingChecker for ",
			  channel, ". Internal error");
		return;
	    }
	    SenderInfo si = in.getSenderInfo(sender);
	    if (si == null) {
		log_.info("upHandleEvent: no view change for ",
			  sender, " yet. Discarding evLostMessage");
		return;
	    }
	    // A lost-message event whose range ends before the sender's current epoch start is stale;
	    // for example toSeq 99 against epoch start 100 is dropped.
	    if (lm.getToSeq() < si.getEpochStart()) {
		log_.info("upHandleEvent: got lost message event for ",
			  "duplicate retransmit request");
		return;
	    }
	    // A false result falls through to the layer above.
	    if (si.processLostMessage(lm))
		return;		/* event was consumed, filtered out */
	    break;
	}

	case ProtocolEvent.evAck: {
	    AcknowledgementEvent a = (AcknowledgementEvent)event;
	    channel = a.getChannel();
	    log_.info("upHandleEvent: got Ack for channel ",
		      channel, " from ", sender);
	    ChannelInfo ci = (ChannelInfo)
		channelInfos_.get(channel);
	    if (ci == null) {
		log_.info("upHandleEvent: no ChannelInfo for ", channel);
		return;
	    }
	    ReceiverInfo ri = ci.getReceiverInfo(a.getSender());
	    if (ri == null) {
		log_.info("upHandleEvent: no ReceiveInfo for ", a.getSender());
		return;
	    }
	    // The acked epoch is recorded for the receiver that sent the ack, and then ChannelInfo
	    // checks the acks across its receivers.
	    ri.setAckedEpoch(a.getSeqNum());
	    ci.checkAcks();
	    return;
	}
	} /* switch event */

	/*
	 * Not interested in other messages. Let other upstream layers
	 * handle it.
	 */
	if (above() != null)
	    above().upHandleEvent(event);
    }

    /**
     * get the epoch size used (messages from a talker before a heartbeat
     * with a end-of-epoch marker is generated and epoch's messages are
     * acknowledged)
     */

    public int getEpochSize() {
	return epochSize_;
    }

    /*
     * get the interval for issuing heartbeats (for epoch termination
     * and heartbeats outside of epochs)
     */

    public int getHBIntarval() {
	return hbInterval_;
    }

    public void setHBInterval(int hi) {
	hbInterval_ = hi;
    }

    /*
     * Return expiry interval
     */
    public int getExpiry() {
	return expiry_;
    }

    /**
     * get the interval for issuing heartbeats outside of epochs
     */
    public int getIdleIntarval() {
	return idleInterval_;
    }

    /**
     * No range check is made here, unlike dnInit.
     */
    public void setIdleInterval(int ii) {
	idleInterval_ = ii;
    }

    /*
     * get the sender delay
     */
    public int getSendDelay() {
	return sendDelay_;
    }

    public void setSendDelay(int sd) {
	sendDelay_ = sd;
    }

    public void setStatistics(boolean on) {
	statistics_ = on;
    }
    /*
     * are statistics collected
     */
    public boolean isStatistics() {
	return statistics_;
    }

    /**
     * expectInitialMessages_ is set only through setExpectInitialMessages.
     */
    public boolean isExpectInitialMessages() {
	return expectInitialMessages_;
    }

    public void setExpectInitialMessages(boolean on) {
	expectInitialMessages_ = on;
    }
    /*
     * do a retransmit on this interval if not filled
     */
    public int getRetrInterval() {
	return retrInterval_;
    }

    /**
     * Although it is named like a getter, this overload stores its argument as the retransmit
     * interval.
     */
    public void getRetrInterval(int ri) {
	retrInterval_ = ri;
    }

    public boolean isFlowControl() {
	return doFlowControl_;
    }
    /**
     * The live table is returned, so callers share it with this layer.
     */
    protected Hashtable getChannelInfos() {
	return channelInfos_;
    }

    public boolean isThrottle() {
	return throttle_;
    }

    /**
     * Messages per epoch, which must be at least 1.
     */
    private int epochSize_ = 200;
    /**
     * Intervals and delays in this class are in milliseconds.
     */
    private int hbInterval_ = 5000;
    private int idleInterval_ = 3000;
    /**
     * The default is 0; the at-least-1 check in dnInit only applies when senddelay is configured.
     */
    private int sendDelay_;
    private int retrInterval_ = 10000;
    private boolean statistics_ = false;
    private boolean doFlowControl_ = true;
    /**
     * -1 means messages never expire, and run then never calls expiryThread.
     */
    private int expiry_ = -1;
    private boolean expectInitialMessages_ = false;
    /**
     * Talker-side state, filled by dnRegisterTalker.
     */
    private Hashtable channelInfos_ = new Hashtable(10);
    /**
     * Receiver-side state, filled by dnSubscribe.
     */
    private Hashtable incomingCheckers_ = new Hashtable(10);
    /**
     * This is updated on each view event for a subscribed channel.
     */
    int myListenerRank_;
    private volatile boolean keepRunning_ = true;
    private boolean throttle_ = false;

    /**
     * A single static log is shared by every NAK instance.
     */
    static public final Log log_ = new Log("NAK", true);
}

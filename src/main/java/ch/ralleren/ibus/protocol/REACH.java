/*
 * REACH keeps a view for each locally registered channel, listing which stacks hold which roles on
 * it. It builds these views from heartbeats sent and received on a private multicast channel.
 * Local registrations go through addSubscription and removeSubscription, which bump cacheStamp_;
 * the daemon thread in run rebuilds hbeatParams_ from mySubscriptions_ after a quiet period,
 * pushes one heartbeat per param and runs failure detection after each one. Incoming heartbeats
 * and messages update senderInfos_, deliverViewChanges compares them with lastViews_, and
 * createView sends a sorted ViewEvent upward. Most methods synchronize on this instance because
 * the heartbeat thread shares all of this state.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.BaseException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.protocol.reach.HbeatParam;
import ch.ralleren.ibus.protocol.reach.SenderInfo;
import ch.ralleren.ibus.protocol.reach.SubscriptionInfo;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;

import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * REACH tracks the subscriptions of all stacks by exchanging heartbeats
 * on a private multicast channel, detects failed senders by timeouts
 * and delivers view changes upwards.
 */
public class REACH extends ProtocolObject implements Runnable {
    public static final Log log_ = new Log("REACH");
    /**
     * Maps a channel URL to the local SubscriptionInfo, whose role byte ORs the ROLE_ flags this
     * stack holds there; only channels present here are considered when remote subscriptions
     * arrive.
     */
    private final Hashtable mySubscriptions_ = new Hashtable();
    /**
     * Time in milliseconds of the last local add or remove; run waits until 2000 ms after it
     * before rebuilding params, so a burst of registrations causes a single rebuild.
     */
    private long lastSubscription_ = -1;
    /**
     * Holds one view per locally registered channel, keyed by member stack URL; an entry is
     * created on the first local role and removed when the last role goes.
     */
    private final Hashtable lastViews_ = new Hashtable(); /* URL -> (URL -> SubscriptionInfo) */
    /**
     * Stack URL to SenderInfo, including the entry for the local stack added in dnInit; remote
     * entries appear on the first heartbeat or message and are dropped on timeout.
     */
    private Hashtable senderInfos_ = new Hashtable();
    /**
     * Starts unequal to oldCacheStamp_ (1 against 0), so the first pass of run builds params even
     * if nothing was registered yet.
     */
    private long cacheStamp_ = 1;
    private long oldCacheStamp_;
    /**
     * Milliseconds between two heartbeat sends; failure detection also runs at this pace.
     */
    private int hbInterval_ = 4000; /* 4 seconds */
    private static final int HB_MULTIPLY = 5;
    /**
     * Uses the default interval, giving 20000 ms; dnInit recomputes it whenever the hbeat option
     * is set.
     */
    private int timeout_ = HB_MULTIPLY * hbInterval_; // 5 * 4 seconds
    /**
     * Passed to each HbeatParam as its capacity when params are packed.
     */
    private int maxHbeatSize_ = 7500; // bytes
    private int compression_ = 1;
    /**
     * Lease length in heartbeat rounds for remote subscriptions that are spread over several
     * heartbeats.
     */
    private int subscriptionLease_ = 3;
    /**
     * Incremented for every ViewEvent, across all channels.
     */
    private int nextViewId_;
    private Thread hbThread_;
    /**
     * Replaced as a whole by createHbeatParams under the lock; run iterates only over a clone.
     */
    private final Vector hbeatParams_ = new Vector(10, 2);
    /**
     * Stamped into subscriptions as they are added; each talker unregistration increments it, so a
     * later registration advertises a new id that receivers handle as a re-registration.
     */
    private int regId_;
    /**
     * Incremented once for every param created, so the first param carries 0.
     */
    private byte changeId_ = (byte) -1;
    /**
     * Volatile so that the write in dnTerminate is seen by the heartbeat thread.
     */
    private volatile boolean keepRunning_ = true;
    /**
     * The four roles are distinct bits combined with OR: a talker holds PUBLISHER|REQUESTER (5), a
     * listener holds SUBSCRIBER|REPLYER (10).
     */
    public static final byte ROLE_PUBLISHER = 1;
    public static final byte ROLE_SUBSCRIBER = 2;
    public static final byte ROLE_REQUESTER = 0x4;
    public static final byte ROLE_REPLYER = 0x8;
    /**
     * Static, so every REACH instance in this class loader sends and listens on the same heartbeat
     * channel.
     */
    private static ChannelURL hbChannelURL_;

    static {
        try {
            hbChannelURL_ = new ChannelURL("ibus://" + InetHelper.createPrivateMcast("ibus.protocol.REACH") + "/ibus/protocol/REACH");
        } catch (MalformedURLException e) {
            // If the URL is malformed, hbChannelURL_ stays null.
            log_.panic("static initializer: internal error: " + e);
        }
    }

    /**
     * Constructor.
     */
    public REACH() {
        super("REACH");
    }


    public int getSubscriptionLease() {
        return subscriptionLease_;
    }

    /**
     * Unlike the lease option in dnInit, no range check is made here.
     */
    public void setSubscriptionLease(int rounds) {
        subscriptionLease_ = rounds;
    }

    public int getTimeout() {
        return timeout_;
    }

    /**
     * Unlike dnInit, this neither checks the value against hbInterval_ nor warns.
     */
    public void setTimeout(int timeout) {
        timeout_ = timeout;
    }

    public int getCompression() {
        return compression_;
    }


    /**
     * Returns the live vector, which createHbeatParams may rebuild at any time.
     */
    protected Vector getHbeatParams() {
        return hbeatParams_;
    }

    /**
     * Initialize this protocol object and all protocol objects below.
     * From now on REACH starts sending heartbeats.
     */
    public synchronized void dnInit() {
        // Empty properties used only to register this layer on the heartbeat channel below.
        Dictionary prop = new Hashtable();
        Integer intval;

        // The five option names this layer accepts.
        checkNameValueList("hbeat timeout maxhbeatsize compression lease");

        // Setting hbeat also resets timeout_ to five times the new interval, for example
        // hbeat=1000 gives a timeout of 5000; because timeout is read afterwards, an explicit
        // timeout still wins.
        if ((intval = getValueAsInt("hbeat")) != null) {
            log_.info("dnInit: setting hbeat to ", intval, " milliseconds");
            if (intval <= 0)
                log_.panic("dnInit: hbeat must be > 0");
            hbInterval_ = intval;
            timeout_ = HB_MULTIPLY * intval;
        }

        if ((intval = getValueAsInt("timeout")) != null) {
            log_.info("dnInit: setting timeout to ", intval, " milliseconds");
            if (intval <= 0)
                log_.panic("dnInit: timeout must be > 0");
            timeout_ = intval;
        }

        // A timeout shorter than the interval is only warned about, not rejected.
        if (timeout_ < hbInterval_) {
            log_.warn("dnInit: timeout should be greater than hbeat. ", "Typically: timeout = " + HB_MULTIPLY + " * hbeat");
        }

        if ((intval = getValueAsInt("maxhbeatsize")) != null) {
            log_.info("dnInit: setting maxhbeatsize to ", intval, " bytes");
            if (intval <= 0)
                log_.panic("dnInit: maxhbeatsize must be > 0");
            maxHbeatSize_ = intval;
        }

        // Values above 1 are stored but trigger a warning.
        if ((intval = getValueAsInt("compression")) != null) {
            log_.info("dnInit: setting compression to ", intval);
            if (intval < 1)
                log_.panic("dnInit: compression must be > 0");
            compression_ = intval;
            if (compression_ > 1) {
                log_.warn("dnInit: the compression option not implemented yet");
            }
        }

        if ((intval = getValueAsInt("lease")) != null) {
            log_.info("dnInit: setting lease to ", intval, " rounds");
            if (intval <= 0)
                log_.panic("dnInit: lease must be > 0");
            subscriptionLease_ = intval;
        }

        // The local stack's own SenderInfo must exist before createView and removeSubscription
        // look it up; doFailureDetection skips this entry.
        senderInfos_.put(getStack().getStackURL(), new SenderInfo(getStack().getStackURL(), (byte) -1, this));

        // Lower layers are initialized before this layer registers on the heartbeat channel
        // through them.
        if (below() != null) {
            below().dnInit();
        }

        if (below() != null) {
            try {
                // Registration goes straight to the layer below and bypasses addSubscription, so
                // the heartbeat channel never enters mySubscriptions_ or any view.
                below().dnRegisterTalker(hbChannelURL_, prop);
                below().dnSubscribe(hbChannelURL_, prop);
            } catch (BaseException e) {
                log_.panic("dnInit: internal error 1: " + e);
            }
        }

        // starts the heartbeat thread
        hbThread_ = new Thread(this);
        // A daemon thread does not keep the JVM alive.
        hbThread_.setDaemon(true);
        hbThread_.start();
    }

    /**
     * Pushes a message downwards.
     */
    public void dnPush(ChannelURL url, MessageEvent msg) throws CommunicationException, NotRegisteredException {
        SubscriptionInfo si;

        // The sequence number of each outgoing message is recorded so heartbeats can advertise it.
        if (msg.getEvent().id() == ProtocolEvent.evMessage) {
            // Only evMessage events on a channel this stack holds are recorded; the value is
            // stored as an int and advertised in later heartbeats.
            if ((si = (SubscriptionInfo) mySubscriptions_.get(url)) != null)
                si.setLastSeqNum((int) msg.getSeqNum()); // XXX (int) type cast
        }
        if (below() != null)
            below().dnPush(url, msg);
    }

    /**
     * Terminates the lifecycle of this protocol object.
     * REACH stops the heartbeat thread.
     */

    public void dnTerminate() {
        // run tests this flag between heartbeats, so the thread ends only after its current sleep
        // and failure detection finish.
        keepRunning_ = false;
        super.dnTerminate();
    }

    /**
     * Subscribes to a channel.
     */
    public synchronized void dnSubscribe(ChannelURL url, Dictionary prop) throws AlreadyRegisteredException, CommunicationException {
        log_.info("dnSubscribe: ", url);
        // Adds both listener roles; if either role is already held, AlreadyRegisteredException is
        // thrown before anything reaches the layer below.
        addSubscription(url, -1, (byte) (ROLE_SUBSCRIBER | ROLE_REPLYER));

        if (below() != null)
            below().dnSubscribe(url, prop);
    }


    /**
     * Unsubscribes to a channel.
     */

    public synchronized void dnUnsubscribe(ChannelURL url) throws NotRegisteredException, CommunicationException {
        log_.info("dnUnsubscribe: ", url);
        // Throws NotRegisteredException unless both listener roles are held, and in that case the
        // layer below is not called.
        removeSubscription(url, (byte) (ROLE_SUBSCRIBER | ROLE_REPLYER));

        if (below() != null)
            below().dnUnsubscribe(url);
    }


    /**
     * Registers a talker.
     */

    public synchronized void dnRegisterTalker(ChannelURL url, Dictionary prop) throws AlreadyRegisteredException, CommunicationException {
        log_.info("dnRegisterTalker: ", url);
        // Adds both talker roles, with the same duplicate rule as dnSubscribe.
        addSubscription(url, -1, (byte) (ROLE_PUBLISHER | ROLE_REQUESTER));
        if (below() != null)
            below().dnRegisterTalker(url, prop);
    }


    /**
     * Unregisters a talker.
     */
    public synchronized void dnUnregisterTalker(ChannelURL url) throws NotRegisteredException, CommunicationException {
        log_.info("dnUnregisterTalker: ", url);
        // Incremented before removal, so the next addSubscription on any channel carries the new
        // id.
        regId_++;
        removeSubscription(url, (byte) (ROLE_PUBLISHER | ROLE_REQUESTER));
        if (below() != null)
            below().dnUnregisterTalker(url);
    }


    /**
     * Handles up going events.
     */

    public void upHandleEvent(ProtocolEvent event) {
        HeartbeatEvent hb;

        switch (event.id()) {
            case ProtocolEvent.evHeartbeat:
                hb = (HeartbeatEvent) event;
                // Only heartbeats whose creator name matches this layer are consumed here; any
                // other heartbeat continues upward.
                if (hb.getCreator().equals(getName())) {
                    processHeartbeatEvent(hb);
                    return; // consumed
                }
                break;
            // Messages refresh sender tracking here and are still passed upward afterwards.
            case ProtocolEvent.evMessage:
                processMessageEvent((MessageEvent) event);
                break;
        }

        // hand over the event
        if (above() != null)
            above().upHandleEvent(event);
    }

    /**
     * Run the heartbeat thread.
     */

    public void run() {
        long now;
        Vector params;
        HeartbeatEvent hbeat;
        MessageEvent msg;

        while (keepRunning_) {

            // Do internal updates on subscriptions and send heartbeat
            // if needed

            now = System.currentTimeMillis();
            // The cache is rebuilt only when the stamp has changed and 2000 ms have passed since
            // the last change; for example, three registrations within one second cause one
            // rebuild about two seconds after the last of them.
            if (oldCacheStamp_ != cacheStamp_ && lastSubscription_ + 2000L < now) {
                log_.junk("run: subscriptions cache needs updating");
                createHbeatParams();
                oldCacheStamp_ = cacheStamp_;
            }

            synchronized (this) {
                // Cloning under the lock lets the loop send heartbeats without holding it, even
                // while registrations run in parallel.
                params = (Vector) hbeatParams_.clone();
            }
            // Each param is followed by one sleep, so a full round of N params takes N times
            // hbInterval_; with 3 params and 4000 ms, each param is resent every 12 s.
            for (int i = 0;
                    i < params.size() && keepRunning_;
                    i++) {
                // The heartbeat is wrapped in a MessageEvent and pushed directly to the layer
                // below, so this layer's own dnPush does not record a sequence number for it.
                hbeat = new HeartbeatEvent(getStack(), getName(), hbChannelURL_, -1L);
                hbeat.setParam(params.elementAt(i));
                msg = new MessageEvent(hbChannelURL_, getStack());
                msg.setEvent(hbeat);

                // A failed send is logged and the loop continues with the next param.
                try {
                    log_.junk("run: sending heartbeat");
                    if (below() != null)
                        below().dnPush(hbChannelURL_, msg);
                } catch (Exception e) {
                    log_.warn("run: while sending heartbeat to " + hbChannelURL_ + ": " + e);
                    e.printStackTrace();
                }

                ThreadHelper.sleep(hbInterval_);

                // Runs after each send, so a silent sender is checked about every hbInterval_
                // milliseconds.
                doFailureDetection();
            }
        }
    }

    /**
     * Adds a subscription.
     */

    protected synchronized void addSubscription(ChannelURL url, int lastSeqNum, byte role) throws AlreadyRegisteredException {
        // Restarts the quiet period that run waits for before rebuilding params.
        lastSubscription_ = System.currentTimeMillis();
        SubscriptionInfo si;

        // On the first role for a channel, the view is seeded with every known sender that already
        // advertises that channel.
        if ((si = (SubscriptionInfo) mySubscriptions_.get(url)) == null) {
            mySubscriptions_.put(url, si = new SubscriptionInfo(url, lastSeqNum, regId_, role, this));
            lastViews_.put(url, initView(url, lastSeqNum, role));
        } else {
            // Rejects any overlap with roles already held, otherwise merges them; for example,
            // holding 10 and adding 5 gives 15, and lastSeqNum and regId are overwritten.
            if ((si.getRole() & role) > 0)
                throw new AlreadyRegisteredException(url.toString());
            si.setLastSeqNum(lastSeqNum);
            si.setRegId(regId_);
            si.setRole((byte) (si.getRole() | role));
        }
        // Makes run rebuild the heartbeat params after the quiet period.
        cacheStamp_++;
    }


    /**
     * Removes a subscription.
     */

    protected synchronized void removeSubscription(ChannelURL url, byte role) throws NotRegisteredException {
        lastSubscription_ = System.currentTimeMillis();
        SubscriptionInfo si;
        SenderInfo se;
        byte rolesLeft;

        // Every bit of role must be held; for example, holding only SUBSCRIBER (2) and removing 10
        // throws.
        if ((si = (SubscriptionInfo) mySubscriptions_.get(url)) == null || (si.getRole() & role) != role)
            throw new NotRegisteredException(url.toString());

        // Subtracting from 255 clears the given bits; for example, 15 & (255 - 5) = 10.
        rolesLeft = (byte) ((si.getRole()) & (255 - role));

        // When no role is left, the local info, the copy in the stack's own SenderInfo (which
        // createView may have added) and the view are all dropped; no ViewEvent is sent for this.
        if (rolesLeft == 0) {
            if (mySubscriptions_.remove(url) != si)
                log_.panic("removeSubscription: internal error 1");

            se = (SenderInfo) senderInfos_.get(getStack().getStackURL());
            if (se == null)
                log_.panic("removeSubscription: internal error 2");
            if (se.getSubscriptions().containsKey(url))
                se.removeSubscription(si);
            lastViews_.remove(url);
        } else {
            si.setRole(rolesLeft);
        }
        cacheStamp_++;
    }

    /**
     * Creates HbeatParams.
     * The subscriptions are packed into as few heartbeat param objects
     * as fit into maxHbeatSize_ each.
     */

    protected synchronized void createHbeatParams() {
        boolean success;
        Enumeration e;
        // Exactly one param per rebuild has firstHbeat set; onlyOneHbeat stays true only if every
        // subscription fits into that first param, which tells receivers they can treat missing
        // channels as left.
        HbeatParam nextHbeat = new HbeatParam(maxHbeatSize_, ++changeId_, this);
        nextHbeat.setOnlyOneHbeat(true);
        nextHbeat.setFirstHbeat(true);
        hbeatParams_.removeAllElements();
        e = mySubscriptions_.keys();

        ChannelURL url;
        SubscriptionInfo si;

        while (e.hasMoreElements()) {
            url = (ChannelURL) e.nextElement();
            si = (SubscriptionInfo) mySubscriptions_.get(url);

            // When addSubscription reports false, the current param is stored and a new one is
            // started for the same subscription.
            if (nextHbeat.addSubscription(si) == false) {
                hbeatParams_.addElement(nextHbeat);
                nextHbeat.setOnlyOneHbeat(false);

                nextHbeat = new HbeatParam(maxHbeatSize_, ++changeId_, this);
                success = nextHbeat.addSubscription(si);

                // A subscription that does not fit even into an empty param is reported through
                // panic.
                if (!success)
                    log_.panic("createHbeatParams: internal error 1");

                nextHbeat.setOnlyOneHbeat(false);
                nextHbeat.setFirstHbeat(false);
            }
        }

        // The last param is always added, even if it is empty, so at least one heartbeat goes out
        // each round.
        hbeatParams_.addElement(nextHbeat);
        log_.info("createHbeatParams: created " + hbeatParams_.size() + " hbeat param(s)");
    }

    /**
     * Does failure detections based on timeouts of senders.
     */

    private synchronized void doFailureDetection() {
        SenderInfo se;
        Hashtable view;
        ChannelURL channel;

        log_.junk("doFailureDetection called");
        for (Enumeration e = senderInfos_.elements(); e.hasMoreElements(); ) {
            se = (SenderInfo) e.nextElement();

            // The local stack is never timed out; any other sender whose timeout has expired is
            // forgotten.
            if (!se.getURL().equals(getStack().getStackURL()) && se.isTimeoutExpired()) {
                log_.info("doFailureDetection: timeout for sender ", se.getURL());

                if (senderInfos_.remove(se.getURL()) == null)
                    log_.panic("doFailureDetection: internal error 1");

                // The expired sender is removed from every view that contains it, and each
                // affected channel gets a new view.
                for (Enumeration f = lastViews_.keys(); f.hasMoreElements(); ) {
                    channel = (ChannelURL) f.nextElement();
                    view = (Hashtable) lastViews_.get(channel);

                    if (view.containsKey(se.getURL())) {
                        view.remove(se.getURL());
                        createView(view, channel);
                    }
                }
            }
        }
    }

    /**
     * Processing a HeartbeatEvent.
     * Processes <code>HeartbeatEvent</code>.
     */

    private synchronized void processHeartbeatEvent(HeartbeatEvent hb) {
        HbeatParam param = (HbeatParam) hb.getParam();
        ChannelURL sender = hb.getSender();
        SenderInfo remoteSe = param.getSenderInfo(), localSe;
        HeartbeatEvent hbeat;
        SubscriptionInfo si;

        // An unknown sender gets a fresh SenderInfo with change id -1.
        if ((localSe = (SenderInfo) senderInfos_.get(sender)) == null) {
            log_.info("processHeartbeatEvent: NEW hbeat from ", sender);
            senderInfos_.put(sender, localSe = new SenderInfo(sender, (byte) -1, this));
        } else
            log_.junk("processHeartbeatEvent: hbeat from ", sender);

        // The timestamp is refreshed even for aged heartbeats, so any heartbeat keeps a sender
        // alive.
        localSe.doTimeStamp();

        /* Analyze indicated changes only for messages with current changeId. Aged
        messages are discarded */

        if (remoteSe.getChangeId() < localSe.getChangeId())
            return;

        deliverViewChanges(remoteSe, localSe, param.isOnlyOneHbeat(), param.isFirstHbeat());

        /* process lastSeqNums of received subscriptions */

        Enumeration e = remoteSe.getSubscriptions().elements();

        // For each advertised channel this stack also holds (other than the stack's own URL), a
        // HeartbeatEvent with the sender's last sequence number is passed upward.
        while (e.hasMoreElements()) {
            si = (SubscriptionInfo) e.nextElement();

            // Only if subscribed locally, this heartbeat is of any use
            if (mySubscriptions_.containsKey(si.getChannel())
                    && !si.getChannel().equals(getStack().getStackURL())) {
                hbeat = new HeartbeatEvent(getStack(), getName(), si.getChannel(), si.getLastSeqNum());
                hbeat.setSender(sender);
                if (above() != null)
                    above().upHandleEvent(hbeat);
            }
        }
    }

    /**
     * Processes MessageEvent.
     * Updates the timestamp of a known sender; for an unknown sender
     * a corresponding HeartbeatEvent is simulated and processed.
     */

    private synchronized void processMessageEvent(MessageEvent msg) {
        ChannelURL sender = msg.getSender();
        ChannelURL channel = msg.getDestination();
        SenderInfo se;
        HbeatParam param;
        HeartbeatEvent hbeat;

        // For the first message from an unknown sender, a talker subscription on the destination
        // channel is built with the message's sequence number and regId -1 and handled as a
        // heartbeat; this creates the SenderInfo and, if the channel is held locally, adds the
        // sender to its view.
        if ((se = (SenderInfo) senderInfos_.get(sender)) == null) {
            log_.info("processMessageEvent: first message from ", sender, " on channel ", channel);

            // Simulates a Heartbeat from new object!

            byte role = ROLE_PUBLISHER | ROLE_REQUESTER;
            param = new HbeatParam(100000, (byte) 1, this);
            SubscriptionInfo si = new SubscriptionInfo(channel, (int) msg.getSeqNum(), -1, role, this);
            param.addSubscription(si);
            hbeat = new HeartbeatEvent(getStack(), getName(), channel, -1L);
            hbeat.setSender(sender);
            hbeat.setParam(param);
            processHeartbeatEvent(hbeat); // update SenderInfo for sender
        } else
            se.doTimeStamp();
    }

    /**
     * Returns true if a channel/role is interested in.
     */

    protected synchronized boolean isSubscribed(ChannelURL url, byte role) {
        SubscriptionInfo si;

        // True if the held roles share any bit with role, not only if they match exactly.
        return ((si = (SubscriptionInfo) mySubscriptions_.get(url)) != null
                && (si.getRole() & role) != 0) ? true : false;
    }

    /**
     * Deliver View changes according to a received message.
     * Subscriptions can change without a new view being generated.
     * View changes need to be delivered for corresponding SubscriptionEvents.
     */

    private synchronized void deliverViewChanges(SenderInfo remoteSe,
                                                 SenderInfo localSe,
                                                 boolean onlyOneHbeat,
                                                 boolean firstHbeat) {
        // First adds or updates each channel the heartbeat advertises, then removes cached
        // channels that are no longer advertised.
        log_.info("deliverViewChange: delivering view change for sender ", localSe.getURL());

        Hashtable remoteSub, localSub;
        SubscriptionInfo remoteSi, localSi;
        ChannelURL channel;
        Hashtable view;
        boolean addToView;
        boolean removeFromView;

        // localSub is the cached subscription table of that sender and is changed in place below.
        remoteSub = remoteSe.getSubscriptions();
        localSub = localSe.getSubscriptions();


        // run through all remote subscriptions and compare them with
        // the local subscriptions of that sender

        for (Enumeration e = remoteSub.elements(); e.hasMoreElements(); ) {
            remoteSi = (SubscriptionInfo) e.nextElement();
            channel = remoteSi.getChannel();
            addToView = removeFromView = false;

            if (mySubscriptions_.containsKey(channel) == false) {
                log_.junk("deliverViewChange: not interested in ", channel);
                continue;
            }

            view = (Hashtable) lastViews_.get(channel);

            localSi = (SubscriptionInfo) localSub.get(channel);

            /* We have not yet cached this subscription of the sender, so eventually some subscription
             * changes are delivered and the view is extended:  */

            if (localSi == null) {
                // For a join, the remote SubscriptionInfo object itself is stored both in the
                // sender's cache and in the view.
                log_.info("deliverViewChange: sender ", localSe.getURL(), " joined channel ", channel);
                localSe.addSubscription(remoteSi);
                localSi = remoteSi;
                view.put(localSe.getURL(), remoteSi);
                addToView = true;

                // Finally, administer the subscription lease
                localSi.setREACH(this);
                localSi.renewLease();
            } else {

                // Analyze roles and deliver subscription/view changes if necessary

                localSi.renewLease();
                // A role change only triggers a new view with the updated roles.
                if (remoteSi.getRole() != localSi.getRole()) {
                    log_.info("deliverViewChange: ROLE CHANGED: new: " + remoteSi.getRole()
                            + ", old: " + localSi.getRole()
                            + ", channel: " + localSe.getURL());
                    localSi.setRole(remoteSi.getRole());
                    addToView = true;
                }

                // A changed regId means the sender has re-registered: a
                // downgraded view and then the restored view are delivered.

                if (remoteSi.getRegId() != localSi.getRegId()) {
                    log_.info("deliverViewChange: REGID CHANGED from " + localSi.getRegId()
                            + " to " + remoteSi.getRegId());
                    localSi.setRegId(remoteSi.getRegId());
                    removeFromView = true;
                }
            }

            // deliver subscription changes if necessary

            if (removeFromView) {
                Object tmpSi = null;

                /* we "hide" that subscriptions in order to reach a consistent view change
                 * including regIds. createView() refers to view but not to the subscription cache
                 * which is regarded as just existing but not used at this moment. */

                byte oldRole = localSi.getRole();
                // Talker bits are cleared for a moment; for example, role 15 becomes 10 and the
                // member stays as a listener, while role 5 becomes 0 and the member leaves the
                // view.
                localSi.setRole((byte) ((localSi.getRole()) & (255 - ROLE_PUBLISHER - ROLE_REQUESTER)));

                if (localSi.getRole() == 0)
                    if ((tmpSi = view.remove(localSe.getURL())) == null)
                        log_.panic("deliverViewChange: internal error 1");

                // The downgraded view is delivered first, then the member and its role are
                // restored and the full view is delivered, so upper layers see the
                // re-registration.
                if (view.size() > 0)
                    createView(view, channel); // deliver downgraded view

                if (localSi.getRole() == 0) // restore
                    view.put(localSe.getURL(), tmpSi);

                localSi.setRole(oldRole);

                createView(view, channel); // deliver upgraded view
            } else if (addToView) // roles have changed!
                createView(view, channel);
        }


        // We have to do the additional run to find sender's
        // subscriptions that vanished in remoteSub in order to remove them

        for (Enumeration e = localSub.elements(); e.hasMoreElements(); ) {
            localSi = (SubscriptionInfo) e.nextElement();

            if (mySubscriptions_.containsKey(localSi.getChannel())) {
                view = (Hashtable) lastViews_.get(localSi.getChannel());

                // When the whole set fits into one heartbeat, a missing channel means the sender
                // has left at once.
                if (onlyOneHbeat) { // That's easy, the heartbeat carries all of the sender's subscriptions
                    if (remoteSub.containsKey(localSi.getChannel()) == false) {
                        log_.info("deliverViewChange: sender ", localSe.getURL(),
                                " has left channel ", localSi.getChannel());
                        if (localSub.remove(localSi.getChannel()) == null ||
                                view.remove(localSe.getURL()) == null)
                            log_.panic("deliverViewChange: internal error 2");
                        createView(view, localSi.getChannel());
                    }
                } else {

                    // we have to consume one lease round
                    if (firstHbeat)
                        localSi.consumeLease();

                    if (localSi.isLeaseExpired()) {
                        log_.junk("deliverViewChange: lease expired for channel", localSi.getChannel());
                        log_.info("deliverViewChange: sender ", localSe.getURL(), " has left channel ", localSi.getChannel());
                        if (localSub.remove(localSi.getChannel()) == null ||
                                view.remove(localSe.getURL()) == null)
                            log_.panic("deliverViewChange: internal error 3");
                        createView(view, localSi.getChannel());
                    }
                }
            }
        }
    }

    /**
     * To create one view, we have to initialize a view for one
     * channel, then for every subscription from any sender, we have
     * to update it.
     */

    private synchronized Hashtable initView(ChannelURL url, int lastSeqNum, byte role) {
        // Collects every known sender, the local one included, that holds a subscription on url.
        Hashtable view = new Hashtable();

        for (Enumeration e = senderInfos_.elements(); e.hasMoreElements(); ) {
            SenderInfo se = (SenderInfo) e.nextElement();
            Hashtable subs = se.getSubscriptions();
            Object si;

            if ((si = subs.get(url)) != null) {
                view.put(se.getURL(), si);
            }
        }
        return view;
    }

    /**
     * Creates a view and throws it up.
     * The local stack is always part of the view; members are sorted
     * by URL and the own rank is passed with the ViewEvent.
     */
    private synchronized void createView(Hashtable view, ChannelURL channel) {
        log_.junk("createView: for channel ", channel);
        ChannelViewMember m[];
        SubscriptionInfo memSu;
        ChannelURL memURL;
        boolean isListener;
        boolean isTalker;
        int i = 0, myRank;

        /* force local stack into view */

        if (!view.containsKey(getStack().getStackURL())) {
            log_.junk("createView: forcing local stack into view");
            view.put(getStack().getStackURL(), ((SubscriptionInfo) mySubscriptions_.get(channel)).clone());
            SenderInfo se = (SenderInfo) senderInfos_.get(getStack().getStackURL());
            se.addSubscription((SubscriptionInfo) ((SubscriptionInfo) mySubscriptions_.get(channel)).clone());
        }

        m = new ChannelViewMember[view.size()];
        i = 0;

        for (Enumeration e = view.keys(); e.hasMoreElements(); ) {
            memURL = (ChannelURL) e.nextElement();
            memSu = (SubscriptionInfo) view.get(memURL);

            // A member counts as a listener if it holds SUBSCRIBER or REPLYER, and as a talker if
            // it holds PUBLISHER or REQUESTER.
            isListener = ((memSu.getRole() & ROLE_SUBSCRIBER) > 0) ||
                    ((memSu.getRole() & ROLE_REPLYER) > 0);
            isTalker = ((memSu.getRole() & ROLE_PUBLISHER) > 0) ||
                    ((memSu.getRole() & ROLE_REQUESTER) > 0);
            m[i++] = new ChannelViewMember(memURL, isListener, isTalker);
        }

        // Sorting by URL gives every stack the same member order, so ranks agree across the group.
        sortMembers(m);
        myRank = indexOfMember(m, getStack().getStackURL(), channel);

        // The view is not delivered if the local stack is missing from the member list.
        if (myRank == -1) {
            log_.panic("createView: myRank is -1 on channel ", channel);
            return;
        }

        if (above() != null) {
            ViewEvent ve = new ViewEvent(getStack(), myRank, m, nextViewId_++, channel);
            above().upHandleEvent(ve);
        }
    }

    /**
     * Sorts views deterministically.
     */

    protected static void sortMembers(ChannelViewMember members[]) {
        // Bubble sort in place by the URL strings; each pass moves the largest remaining URL to
        // the end of the array.
        int i;
        int j;
        ChannelViewMember tmp;

        for (i = members.length - 1; i >= 0; i--)
            for (j = 1; j <= i; j++) {
                if (members[j - 1].getURL().toString().compareTo(members[j].getURL().toString()) > 0) {
                    tmp = members[j - 1];
                    members[j - 1] = members[j];
                    members[j] = tmp;
                }
            }
    }

    /**
     * Returns index of a member as appears in the view .
     */

    protected int indexOfMember(ChannelViewMember members[], ChannelURL url, ChannelURL channel) {
        // Linear search by URL equality; if no member matches, panic is logged and -1 is returned.
        int i;

        for (i = 0; i < members.length; i++) {
            if (members[i].getURL().equals(url))
                return i;
        }

        log_.panic("indexOfMember: cannot find my own URL in view of channel ", channel);
        return -1;
    }

}

package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.BaseException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.ibus.util.Log;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* This layer implements the PULL Callback Model. A server registers for a particular channel
* and waits for pull requests on that channel. A client can <code>dnPull()</code> on a specific
* channel. The client blocks until it gets the reply from the server or a timeout is reached.
*
*/
public class PULL extends ProtocolObject {
    /**
     * Per-message override of the layer timeout, read in dnPull from the message properties. The
     * value must be an Integer (milliseconds), or the cast there fails.
     */
    public static final String PROP_TIMEOUT = "PULL.timeout";
    /**
     * Per-message override of the allreplies setting. The value must be a Boolean, or the cast in
     * dnPull fails.
     */
    public static final String PROP_ALLREPLIES = "PULL.allreplies";

   /**
    * Creates PULL layer.
    */
    public PULL() {
        super("PULL");
    }

   /**
    * Initializes PULL layer (allreplies:=1|0).
    */
    public synchronized void dnInit() {
        Integer intVal;

        // Only "timeout" and "allreplies" may appear in this layer's name/value list. Any other
        // key panics.
        checkNameValueList("timeout allreplies");

        // Timeout is in milliseconds and must be positive. Without this entry the 20000 ms default
        // stays.
        if ((intVal = getValueAsInt("timeout")) != null) {
            log_.info("dnInit: setting timeout to ", intVal, " milliseconds");
            if (intVal.intValue() <= 0) {
                log_.panic("dnInit: timeout must be > 0");
            }
            timeout_ = intVal.intValue();
        }

        if ((intVal = getValueAsInt("allreplies")) != null) {
            log_.info("dnInit: setting allreplies to ", intVal);
            // Only 0 and 1 are accepted. 1 means collect replies from every listener, 0 means keep
            // only the first.
            if (intVal.intValue() < 0 || intVal.intValue() > 1) {
                log_.panic("dnInit: allreplies must be 0 or 1");
            }
            allreplies_ = intVal.intValue() == 1;
        }

        // The lower layers are initialized first, because the subscribe and register calls below
        // go through them.
        if (below() != null) {
            below().dnInit();
        }

        // we subscribe <host:port> so we can receive pull replies
        try {
            // The reply channel is built from this stack's own address and port with the path
            // "/PULL/replies". Every outgoing request carries it, so replies come back here.
            replyChannel_ = ChannelURLHelper.create(
                null, 
                getStack().getStackURL().getAddress(), 
                String.valueOf(InetHelper.getPort(getStack().getStackURL().getAddressParam())),
                "iBus.layers.PULL",
                Config.getVersion(),
                "/PULL/replies");

            // Subscribing lets pull replies arrive on the reply channel. It is also registered as
            // a talker, and dnPullReply skips re-registering it for that reason.
            if (below() != null) {
                below().dnSubscribe(replyChannel_, prop_);
                below().dnRegisterTalker(replyChannel_, prop_);
            }
        } catch (BaseException e) {
            log_.panic("dnInit: cannot subscribe or register to ", replyChannel_, ": ", e);
        }
    }
    
   /**
    * Terminates PULL layer.
    */
    public void dnTerminate() {
        log_.info("dnTerminate");

        // Termination state is set before detaching, while below() is still available for the
        // unsubscribe.
        keepRunning_ = false;
        timeoutThread_ = null;

        try {
            if (below() != null) {
                below().dnUnsubscribe(replyChannel_);
                below().dnUnregisterTalker(replyChannel_);
            }
        } catch (BaseException e) {
            log_.warn("dnTerminate: cannot unsubscribe or unregister to ", replyChannel_, ": ", e);
        }

        // This must stay last. super.dnTerminate clears below_ and terminates the layers
        // underneath, so the reply-channel cleanup above would find no layer to call.
        super.dnTerminate();
    }

   /**
    * Sends a pull request on the given channel and blocks until the replies arrive
    * or the timeout is reached.
    */
    public MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {
        PullContext pctx;
        long timeout = timeout_;
        Integer tp;

        // Message properties override the layer defaults for this call only.
        if (msg.getProperties() != null && (tp = (Integer) msg.getProperties().get(PROP_TIMEOUT)) != null) {
            timeout = tp.intValue();
        }

        boolean allreplies = allreplies_;
        Boolean ap;

        if (msg.getProperties() != null && (ap = (Boolean) msg.getProperties().get(PROP_ALLREPLIES)) != null) {
            allreplies = ap.booleanValue();
        }

        synchronized (this) {                          // pullSeqNum_ critical section
            // The sender ID is "<seq>:<thread name>", e.g. "7:main". The counter is incremented
            // under the lock, so two concurrent pulls never share a sequence number.
            pctx = new PullContext(new Integer(pullSeqNum_++).toString() + ":" + Thread.currentThread().getName(), replyChannel_);
        }

        log_.info("dnPull: channel: ", channel);
        try {
            // The receiving side reads this PullContext back with readExternal before handling the
            // request.
            pctx.writeExternal(msg.outStream());
            msg.outStream().flush();
        } catch (IOException ie) {
            log_.warn("dnPull: writeObject(PullContext) failed: ", ie);
            // A serialization failure yields an empty result rather than an exception.
            return new MessageEvent[0];
        }

        // at this point we have a PullContext in place: a pull request including a unique sequence number pullSeqNum_.
        PULL_Outstanding outst;

        // The entry is registered before the request is pushed. A reply that arrives quickly in
        // upHandleEvent can therefore already find it.
        if (outstanding_.put(pctx.getSenderID(), outst = new PULL_Outstanding(pctx, channel, timeout, allreplies)) != null) {
            log_.panic("dnPull: PULL_Outstanding already exists. ", "Internal error");
        }

        msg.setMsgType(MessageEvent.tPullRequest);

        PULL_ViewContext vc;

        // A placeholder context is stored when no view is known yet. A later view event for this
        // channel then finds it as the old context and can wake this caller.
        synchronized (this) {                    // lastView_ critical section
            vc = (PULL_ViewContext) lastView_.get(channel);
            if (vc == null) {
                vc = new PULL_ViewContext(new ViewEvent());
                lastView_.put(channel, vc);
            } else {
                // Also clears the timed-out flag left by an earlier wait.
                vc.timeStamp();
            }
        }

        // With no listeners known, the caller waits up to the timeout for a view change that
        // reports listeners.
        if (vc.numListeners() == 0) {
            log_.info("dnPull: no listeners on channel. Waiting...");
            vc.suspendCaller(timeout);
            if (vc.isTimedOut()) {
                log_.info("dnPull: did not find a listener");
                // The outstanding entry is removed on every exit path, so late replies find no
                // match and are dropped.
                if (outstanding_.remove(pctx.getSenderID()) == null) {
                    log_.warn("dnPull: cannot remove outstanding object for ", channel, ". Internal error 1");
                }
                return new MessageEvent[0];
            }
            log_.info("dnPull: Found a listener");
        } else {
            log_.info("dnPull: number of listeners on ", channel, ": " + vc.numListeners());
        }

        // dnPush pull-request. The replies are caught in upHandleEvent().
        dnPush(channel, msg);

        log_.info("dnPull: waiting for reply " + pctx.getSenderID(), ": " + outst);
        // Blocks until signalled or the timeout elapses. The result may be empty or partial.
        MessageEvent[] replies = outst.waitForReplies();
        log_.info("dnPull: got reply " + pctx.getSenderID());

        if (outstanding_.remove(pctx.getSenderID()) == null) {
            log_.warn("dnPull: cannot remove outstanding object for ", channel, ". Internal error 2");
        }
        return  replies;
    }

    /**
     * Sends a reply back to the requester's reply channel, taken from the PullContext that came
     * with the request.
     */
    public synchronized void dnPullReply(MessageEvent reply, PullContext pctx, MessageEvent request) throws CommunicationException  {
		reply.setMsgType(MessageEvent.tPullReply);

		log_.info("dnPullReply: channel: ", pctx.getReplyChannel());

		try {
			// The requester matches the reply to its waiting call by the sender ID inside this
			// context.
			pctx.writeExternal(reply.outStream());
			reply.outStream().flush();
		} catch (Exception e) {
			throw new CommunicationException(e.toString());
		}

		try {
			// Each foreign reply channel is registered once. Our own reply channel was already
			// registered in dnInit.
			if (below() != null && !regReplyChannels_.containsKey(pctx.getReplyChannel()) && !replyChannel_.equals(pctx.getReplyChannel())) {
				// register to new <host:port> so that we can redirect the reply
				log_.info("dnPullReply: registering for ", pctx.getReplyChannel());
				try {
					below().dnRegisterTalker(pctx.getReplyChannel(), prop_);
				} catch (Exception e) {
					log_.warn("dnPullReply: ", e);
				}
				// The channel is cached even when registration threw, so it is not attempted
				// again.
				regReplyChannels_.put(pctx.getReplyChannel(), pctx.getReplyChannel());
			}
		} catch (Exception e) {
			log_.warn("dnPullReply: dnRegisterTalker failed: ", e);
		}	

		try {
			if (below() != null) {
				// A NotRegisteredException only logs, and the reply is not delivered. A
				// CommunicationException propagates to the caller.
				below().dnPush(pctx.getReplyChannel(), reply);  // push pull-reply
			}
		} catch (NotRegisteredException e) {
			log_.warn("dnPullReply: ", e);
		}
    }

   /**
    * Forgets the last view of the channel and unsubscribes from it.
    */
    public synchronized void dnUnsubscribe(ChannelURL channel) throws NotRegisteredException, CommunicationException  {
        // Dropping the stored view means the next dnPull on this channel starts with a fresh
        // placeholder.
        lastView_.remove(channel);

        if (below() != null) {
            below().dnUnsubscribe(channel);
        }
    }

   /**
    * Forgets the last view of the channel and unregisters the talker.
    */
    public synchronized void dnUnregisterTalker(ChannelURL channel) throws NotRegisteredException, CommunicationException {
        lastView_.remove(channel);

        if (below() != null) {
            below().dnUnregisterTalker(channel);
        }
    }

   /**
    * Handles upcoming events. Handles pull requests, pull replies and View events.
    * Pull replies are handed to the matching entry in <code>outstanding_</code>.
    */
    public void upHandleEvent(ProtocolEvent event) {
        switch (event.id()) {
            case ProtocolEvent.evMessage: {
                MessageEvent msg = (MessageEvent) event;

                // A pull reply. It is consumed here and never passed up, because of the return
                // statements.
                if (msg.getMsgType() == MessageEvent.tPullReply) {
                    PullContext pc;

                    try {
                        pc = new PullContext();
                        pc.readExternal(msg.inStream());
                    } catch (Exception e) {
                        log_.warn("upHandleEvent: pull reply: ", e);
                        return;
                    }

                    PULL_Outstanding outst;

                    // Replies for requests that already timed out or finished have no entry and
                    // are dropped.
                    if ((outst = (PULL_Outstanding) outstanding_.get(pc.getSenderID())) == null) {
                        log_.junk("upHandleEvent: cannot locate ", "PULL_Outstanding for " + pc.getSenderID());
                        return;
                    }

                    log_.junk("upHandleEvent: got reply for ", pc.getSenderID(), ", seq: " + msg.getSeqNum());
                    outst.addReply(msg);

                    // The current view is passed so all-replies mode can compare the reply count
                    // with the listener count. A null view is treated as a timeout.
                    PULL_ViewContext vctx = (PULL_ViewContext) lastView_.get(outst.getChannel());
                    outst.signalReply(vctx);
                    return;
                }

                // A pull request goes up with its PullContext attached so the server can answer
                // via dnPullReply. If reading fails, it still goes up, without a context.
                if (msg.getMsgType() == MessageEvent.tPullRequest) {
                    // a pull request: attach its PullContext to the message for the reply.
                    log_.junk("upHandleEvent: got pull request from ", event.getSender());
                    try {
                        PullContext pc = new PullContext();
                        pc.readExternal(msg.inStream());
                        msg.setPullContext(pc);
                    } catch (ClassNotFoundException ce) {
                        log_.warn("upHandleEvent: obtaining PullContext: ", ce);
                    } catch (IOException ie) {
                        log_.warn("upHandleEvent: obtaining PullContext: ", ie);
                    }
                }
                // we just pass up the pull request
                break;
            }
            case ProtocolEvent.evView: {
                ViewEvent v = (ViewEvent) event;
                ChannelURL channel = v.getChannel();

                log_.info("upHandleEvent: got View change for channel ", channel);

                // View changes on our own reply channel do not affect pending pulls.
                if (!v.getChannel().equals(replyChannel_)) {

                    PULL_ViewContext vctx;       // contains View
                    PULL_ViewContext oldVctx;
                    // Taken under the lock dnPull holds while it looks up or stores a placeholder,
                    // so neither overwrites the other. A view without listeners after one without
                    // listeners keeps the old context, on which dnPull callers may be suspended,
                    // so the next view with listeners still wakes them.
                    synchronized (this) {
                        oldVctx = (PULL_ViewContext) lastView_.get(channel);
                        if (oldVctx != null && v.numListeners() == 0 && oldVctx.numListeners() == 0) {
                            vctx = oldVctx;
                        } else {
                            lastView_.put(channel, vctx = new PULL_ViewContext(v));
                        }
                    }

                    // The listener count dropped to zero. Pending requests on this channel are
                    // woken so they do not wait for the full timeout.
                    if (v.numListeners() == 0 && oldVctx != null && oldVctx.numListeners() > 0) {
                        PULL_Outstanding outst;
                        Enumeration e = outstanding_.elements();

                        // Check if we have pending pull requests where the channel equals v.getChannel(). These requests
                        // will be notified.
                        while (e.hasMoreElements()) {
                            outst = (PULL_Outstanding) e.nextElement();
                            if (outst.getChannel().equals(channel)) {
                                log_.info("upHandleEvent: no more listeners on ", channel, ". Request timed out");
                                outst.signalReply(vctx);
                            }
                        }

                        // check if an outstanding dnRegisterTalker-command for <host:port>/<channel>
                        // exists. if so, we "unregister" it.
                        if (regReplyChannels_.remove(v.getChannel()) != null && below() != null) {
                            try {
                                below().dnUnregisterTalker(v.getChannel());
                            } catch (Exception ex) {
                                log_.warn("dnPullReply: ", ex);
                            }
                        }
                    } else if (v.numListeners() > 0 && oldVctx != null) {
                        // Listeners appeared. This wakes dnPull callers suspended on the previous
                        // context for this channel.
                        oldVctx.resumeCaller();
                    }
                }
                break;            
            }
            default:
                break;
        }

        if (above() != null) {
            above().upHandleEvent(event);
        }
    }

    /**
     * Timeout in milliseconds used by dnPull when the message sets no PROP_TIMEOUT.
     */
    public int getTimeout() {
       return timeout_;
    }

    public void setTimeout(int t) {
       timeout_ = t;
    }

    public boolean isAllReplies() {
       return allreplies_;
    }

    /**
     * Used by later dnPull calls whose message sets no PROP_ALLREPLIES.
     */
    public void setAllReplies(boolean on) {
       allreplies_ = on;
    }

    /**
     * Maps sender ID to PULL_Outstanding. lastView_ maps ChannelURL to PULL_ViewContext.
     */
    private Hashtable outstanding_ = new Hashtable();
    private Hashtable lastView_ = new Hashtable();
    private ChannelURL replyChannel_;
    private Hashtable regReplyChannels_ = new Hashtable(); // cache for Channels we register to. just to save time on registration
    private int timeout_ = 20000;                    // default: 20s
    private Thread timeoutThread_;
    private int pullSeqNum_;
    private boolean keepRunning_ = true;             // set to false when layer is terminated
    private boolean allreplies_ = false;             // set to true when we want all replies and not only the first

    /**
     * Shared, empty property set passed on every subscribe and register this layer makes.
     */
    private static final Dictionary prop_ = new Hashtable();       // properties to subscribe with
    public static final Log log_ = new Log("PULL", true);
}    // EOF PULL

/*
 * Tracks one pending pull request: the dnPull caller blocks in waitForReplies while the upward
 * path stores each arriving reply with addReply and then calls signalReply, which wakes the caller
 * once the reply rule is met. The caller's monitor on this object and the isWaiting_ flag together
 * ensure a signal never arrives before the caller is waiting.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.util.Log;

import java.util.Vector;

class PULL_Outstanding {
    PULL_Outstanding(PullContext pctx, ChannelURL channel, long timeout, boolean allreplies) {
           pullContext_ = pctx;
           channel_ = channel;
           timeout_ = timeout;
           allreplies_ = allreplies;
           timeStamp_ = System.currentTimeMillis();
    }

    synchronized MessageEvent[] waitForReplies() {
       // signalReply blocks on isWaitingMutex_ until this flag is set, so a reply cannot be
       // signalled before the caller starts waiting. Flag and notify share the mutex, so the
       // notify cannot fall between signalReply's check and its wait.
       synchronized (isWaitingMutex_) {
          isWaiting_ = true;
          isWaitingMutex_.notifyAll();
       }

       try {
          // wait releases this object's monitor, and only then can signalReply enter its
          // synchronized block. It returns on notify or after timeout_ milliseconds, and a timeout
          // of 0 waits until notified.
          wait(timeout_);
       } catch (Exception e) {
          log_.panic("suspendCaller: ", e);
       }

       return getReplies();
    }

    protected void signalReply(PULL_ViewContext vctx) {
       synchronized(isWaitingMutex_) {
          while (!isWaiting_) {
             try {
                isWaitingMutex_.wait();
             } catch (Exception e) {
                log_.panic("signalReply: internal error: " + e);
             }
          }
       }

       // Decides whether to wake the caller. For example, with allreplies_ set and a view of 3
       // listeners, the first two replies leave it waiting and the third wakes it. Without
       // allreplies_, the first reply wakes it. A null view or a view with no listeners ends the
       // wait early with whatever was gathered.
       synchronized (this) {
          if (vctx == null) {                            // time out!
             log_.info("time out.");
             notifyAll();
          } else if (!allreplies_ && replies_.size() > 0) {
             notifyAll();                              // first-reply
          } else if (allreplies_ && replies_.size() >= vctx.numListeners()) {
             notifyAll();                              // all-replies
          } else if (vctx.numListeners() == 0) {
             log_.info("all servers failed.");
             notifyAll();
          }
       }
    }

    protected synchronized void addReply(MessageEvent msg) {
       // In first-reply mode only the first reply is kept, so getReplies then returns at most one
       // message.
       if (!allreplies_ && replies_.size() == 1) {    // first-reply-case
          return;                                     // ignore subsequent replies
       }

       replies_.addElement(msg);
    }

    protected synchronized MessageEvent[] getReplies() {
        // The array is empty when no reply was added before the wait ended.
        MessageEvent[] replyMsgs = new MessageEvent[replies_.size()];

        for (int i = 0; i < replies_.size(); i++) {
           replyMsgs[i] = (MessageEvent) replies_.elementAt(i);
        }

        return replyMsgs;
    }

    protected ChannelURL getChannel() {
       return channel_;
    }

    protected String getSenderID() {
       return pullContext_.getSenderID();
        }

    protected long getTimeStamp() {
       return timeStamp_;
        }

    private static final Log log_ = new Log("PULL_Outstanding");

    private PullContext pullContext_;
    private Vector replies_ = new Vector();
    private ChannelURL channel_;
    private long timeStamp_ = -1;
    private long timeout_ = -1;
    private boolean allreplies_ = false;

    private boolean isWaiting_ = false;
    private Object isWaitingMutex_ = new Object();
}

/*
 * Worker thread for DISPATCH: it takes events from its queue and hands them to the layer above the
 * dispatcher, lifting throttling once the queue has shrunk. In per-request mode each thread
 * handles one event and first starts a replacement, so the queue keeps being served while the
 * handler runs.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.FIFOQueue;

class DISPATCH_Thread extends Thread {
  DISPATCH_Thread(DISPATCH disp, FIFOQueue queue, boolean threadPerReq, int prio, ThreadGroup group) {
    super(group, "DISPATCH_Thread #" + (++instance_));
    dispatch_ = disp;
    queue_ = queue;
    threadPerReq_ = threadPerReq;
    prio_ = prio;
    group_ = group;

    // Daemon threads do not keep the JVM alive, and a daemon thread group is destroyed once its
    // last thread ends.
    group_.setDaemon(true);
    setDaemon(true);
    setPriority(prio);
    DISPATCH.log_.info("DISPATCH_Thread: created thread: ", getName());
  }

  /**
   * Takes effect only when run() checks its loop condition, after the next event has been handled.
   */
  void terminate() {
    keepRunning_ = false;
  }

  public void run() {
    DISPATCH.log_.info("run: dispatcher thread "
            + "started with priority " + getPriority());

    do {
      ProtocolEvent event = (ProtocolEvent)queue_.get();

      if (threadPerReq_) {
        Thread t = new DISPATCH_Thread(dispatch_, queue_, threadPerReq_, prio_, group_);
        t.start();
      }

      // Unthrottle once the queue has drained below the limit
      if (queue_.size() <= dispatch_.getMaxPendingEvents() && dispatch_.isThrottling()) {
        DISPATCH.log_.info("run: unthrottling incoming messages");
        dispatch_.dnThrottle(false);
        dispatch_.setThrottling(false);
      }
      if (dispatch_.above() != null) {
        dispatch_.above().upHandleEvent(event);
      }
    } while (!threadPerReq_ && keepRunning_);
    DISPATCH.log_.info("run thread terminating");
  }

  private DISPATCH dispatch_;
  private FIFOQueue queue_;
  private static int instance_ = 0;
  private boolean threadPerReq_;
  private volatile boolean keepRunning_ = true;

  private int prio_;
  private ThreadGroup group_;
}

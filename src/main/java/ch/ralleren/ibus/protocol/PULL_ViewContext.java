/*
 * Keeps the latest view of a channel and lets a dnPull caller wait, up to a timeout, until a view
 * with listeners arrives.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.ViewEvent;

class PULL_ViewContext {
   protected PULL_ViewContext(ViewEvent view) {
      view_ = view;
      timeStamp_ = System.currentTimeMillis();
   }

   protected int numListeners() {
      return view_ == null ? 0 : view_.numListeners();
   }

   protected synchronized void suspendCaller(long timeout) {
      // The flag is set before waiting and cleared only by resumeCaller or timeStamp. After the
      // wait it tells whether the caller was resumed or the time ran out.
      timedOut_ = true;
      try {
         wait(timeout);
      } catch (Exception e) {
         PULL.log_.panic("suspendCaller: ", e);
      }
   }

   protected synchronized void resumeCaller() {
      timedOut_ = false;
      try {
         notifyAll();
      } catch (Exception e) {
         PULL.log_.panic("resumeCaller: ", e);
      }
   }

   protected long getTimeStamp() {
      return timeStamp_;
   }

   protected boolean isTimedOut() {
      return timedOut_;
   }

   protected void timeStamp() {
      timedOut_ = false;
      timeStamp_ = System.currentTimeMillis();
   }

   private ViewEvent view_;
   private long timeStamp_;
   boolean timedOut_ = false;
}

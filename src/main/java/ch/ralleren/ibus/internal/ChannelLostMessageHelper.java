/*
 * Passes each ChannelLostMessageEvent on to every listener stored by ListenerHelper. Before
 * delivery it sets the event's source to this helper's source, but only when that source is
 * non-null.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;

/**
 * Forwards ChannelLostMessageEvents to all registered listeners.
 */

public class ChannelLostMessageHelper 
   extends ListenerHelper 
   implements ChannelLostMessageListener {

   public ChannelLostMessageHelper(Object s) {
	  super(s);
   }

   public void addChannelLostMessageListener(ChannelLostMessageListener l) {
	  addListener(l);
   }

   public void removeChannelLostMessageListener(ChannelLostMessageListener l) {
	  removeListener(l);
   }

   public void handleChannelLostMessageEvent(ChannelLostMessageEvent ev) {
	  Object source = getSource();
	  if (source != null) {
		 ev.setSource(source);
	  }

	  // Holding the lock on listener_ keeps n in step with the Vector while the loop indexes it,
	  // and every callback runs while that lock is held.
	  synchronized (listener_) {
		 int n = listener_.size();
		 for (int i = 0; i < n; i++) {
			ChannelLostMessageListener l = (ChannelLostMessageListener)listener_.elementAt(i);
			l.handleChannelLostMessageEvent(ev);
		 }
	  }
   }
}

/*
 * Passes each ChannelViewChangeEvent on to every listener stored by ListenerHelper. When the
 * helper has a non-null source, it first replaces the event's source with it.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;

/**
 * Forwards ChannelViewChangeEvents to all registered listeners.
 */

public class ChannelViewChangeHelper 
   extends ListenerHelper 
   implements ChannelViewChangeListener {

   public ChannelViewChangeHelper(Object s) {
	  super(s);
   }

   public void addChannelViewChangeListener(ChannelViewChangeListener l) {
	  addListener(l);
   }

   public void removeChannelViewChangeListener(ChannelViewChangeListener l) {
	  removeListener(l);
   }

   public void handleChannelViewChangeEvent(ChannelViewChangeEvent ev) {
	  Object source = getSource();
	  if (source != null) {
		 ev.setSource(source);
	  }

	  // Locking listener_ keeps the size read into n valid while the loop indexes the Vector, and
	  // each listener's callback runs while that lock is held.
	  synchronized (listener_) {
		 int n = listener_.size();
		 for (int i = 0; i < n; i++) {
			ChannelViewChangeListener l = (ChannelViewChangeListener)listener_.elementAt(i);
			l.handleChannelViewChangeEvent(ev);
		 }
	  }
   }
}

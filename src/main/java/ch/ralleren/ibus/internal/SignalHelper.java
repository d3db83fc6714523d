/*
 * Fans one signal event out to many SignalListeners. It is itself a listener, so it can be
 * registered upstream, and each event it receives is passed to every registered listener.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.SignalListener;

/**
 * SignalHandler Helper class
 * <p>
 * 
 */
public class SignalHelper extends ListenerHelper implements SignalListener {

	public SignalHelper(Object source) {
		super(source);
	}

	public void addSignalListener(SignalListener signalListener) {
		addListener(signalListener);
	}

	public void removeSignalListener(SignalListener signalListener) {
		removeListener(signalListener);
	}

	/**
	 * @see SignalListener#handleSignalEvent(ch.ralleren.ibus.SignalEvent)
	 */
	public void handleSignalEvent(SignalEvent event) {
		Object source = getSource();
		if (source != null) {
			event.setSource(source);
		}
		// Holding the list lock for the whole loop makes concurrent add or remove calls wait until
		// this event has been delivered to all listeners.
		synchronized (listener_) {
			int size = listener_.size();
			for (int i = 0; i < size; i++) {
				SignalListener sl = (SignalListener) listener_.elementAt(i);
				sl.handleSignalEvent(event);
			}
		}
	}
}

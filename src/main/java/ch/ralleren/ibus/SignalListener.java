package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Defines the interface for objects that want to receive SignalEvents.
 */
public interface SignalListener extends EventListener {
    /**
     * Will be called for each incoming SignalEvent.
     */
    public void handleSignalEvent(SignalEvent event);
}

package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Defines the interface for objects that want to receive RequestEvents.
 */
public interface RequestListener extends EventListener {
    /**
     * Will be called for each incoming RequestEvent.
     */
    public void handleRequestEvent(RequestEvent event);
}

package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Defines the interface for objects that want to receive PublishEvents.
 */
public interface PublishListener extends EventListener {
    /**
     * Will be called for each incoming PublishEvent.
     */
    public void handlePublishEvent(PublishEvent event);
}

package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Defines the interface for objects that want to receive ChannelViewChangeEvents.
 */
public interface ChannelViewChangeListener extends EventListener {
    /**
     * Will be called for each incoming ChannelViewChangeEvent.
     */
    public void handleChannelViewChangeEvent(ChannelViewChangeEvent event);
}

package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Defines the interface for objects that want to receive ChannelLostMessageEvents.
 */
public interface ChannelLostMessageListener extends EventListener {
    /**
     * Will be called for each incoming ChannelLostMessageEvent.
     */
    public void handleChannelLostMessageEvent(ChannelLostMessageEvent event);
}

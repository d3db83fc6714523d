package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.PublishEvent;

/**
 * Receives the published messages of a channel.
 */
public interface DeliverObject {
    /**
     * Same signature as Deliver.deliverObject, for receivers that take only messages.
     */
    public void deliverObject(PublishEvent event);
}

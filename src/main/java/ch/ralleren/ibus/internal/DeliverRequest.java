package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.RequestEvent;

/**
 * Receives the requests of a channel.
 */
public interface DeliverRequest {
    /**
     * Same signature as Deliver.deliverRequest, for receivers that take only requests.
     */
    public void deliverRequest(RequestEvent event);
}

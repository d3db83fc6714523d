package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.RequestEvent;

/**
 * What the protocol stack hands the messages and requests of a channel to.
 */
public interface Deliver {
    /**
     * Same methods as DeliverObject and DeliverRequest, though it does not extend them.
     */
    public void deliverObject(PublishEvent event);

    public void deliverRequest(RequestEvent event);
}

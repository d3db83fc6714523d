package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.DeliverObject;

import java.util.TooManyListenersException;

/**
 * This is the channel Subscriber Port.
 * To get messages the client adds a PublishListener to a Subscriber object.
 * Plug this Subscriber object to a channel and you will get all messages written to this channel.
 *
 * @see Port
 */
public class Subscriber extends Port implements DeliverObject {
    // client variables
	/**
	 * The variable which stores this Subscriber's PublishListener.
	 */
        protected transient PublishListener consumer_;

	/**
	 * Constructor
	 */
    public Subscriber() {
        // Without a channel no registration happens when a listener is added, because addToChannel
        // skips a null channel.
        this(null);
    }

    /**
     * Creates a new subscriber with the specified channel
     *
     * @param channel
     * The new channel for this subscriber
     */
    public Subscriber(Channel channel) {
        super(channel);
    } 

    // Port implementation

	/**
	 * Tests for equality
	 *
	 * @param obj
	 * An object to compare with
	 *
	 * @return True if it is an equal object, else return false
	 */
    public boolean equals(Object obj) {
        // Relies on Port's equality and additionally requires the other object to be a Subscriber.
        return super.equals(obj) && (obj instanceof Subscriber);
    }

    // Subscriber stuff

    /**
     * Adds this <code>PublishListener</code> to this <code>Subscriber</code>.
     *
     * @param consumer the consumer to be added
     * @exception TooManyListenersException if this <code>Subscriber</code>
     * already has a <code>PublishListener</code>
     */
    public synchronized void addPublishListener(PublishListener consumer) throws TooManyListenersException {
        // A null listener is ignored rather than taking the single listener slot.
        if (consumer == null) {
            return;
        }

        if (consumer_ == null) {
            // The listener is stored before registering because addToChannel registers only when
            // consumer_ is non-null. If registration fails the listener stays set, so a second add
            // still throws TooManyListenersException.
            consumer_ = consumer;
            try {
                addToChannel(getChannel());
            } catch (CommunicationException e) {
                throw new CommunicationRtException("Registration failed: " + Config.LINE_SEPARATOR + e);
            }
        } else {
            // Only one listener is allowed per Subscriber.
            throw new TooManyListenersException("This Subscriber supports only one listener.");
        }
    }

    /**
     * Removes the input <code>PublishListener</code> from this
     * <code>Subscriber's</code> list of listeners
     *
     * @param consumer
     * The listener to remove
     */
    public synchronized void removePublishListener(PublishListener consumer) {
        // Only the currently set listener is removed; a null or different listener is silently
        // ignored.
        if (consumer == null) {
            return;
        }

        if (consumer_ == consumer) {
            try {
                removeFromChannel(getChannel());
            } catch (CommunicationException e) {
                throw new CommunicationRtException("Unregistration failed: " + e);
            } finally {
                // The listener slot is cleared even when unregistration fails, so a new listener
                // can be added afterwards.
                consumer_ = null;
            }
        }
    }

	/**
	 * Deliver object to this DeliverObject
	 *
	 * @param object
	 * An object
	 */
    public void deliverObject(PublishEvent object) {
        PublishListener c;
        // The listener is read under the lock, but the callback runs outside it so a slow handler
        // does not block add or remove.
        synchronized (this) {
            c = consumer_;
        }
        if (c != null) {
            // The event's source is replaced with this Subscriber before handing it to the
            // listener.
            object.setSource(this);
            c.handlePublishEvent(object);
        } else {
            log_.info("Subscriber.deliverObject: deliverObject has been called, but no listener is present.");
        }
    }

    /**
     * Adds this <code>Subscriber</code> to the specified <code>Channel</code>.
     *
     * @param channel
     * The channel.
     *
     * @exception ch.ralleren.ibus.CommunicationException
     */
    protected void addToChannel(Channel channel) throws CommunicationException {
        // Registration is skipped for a null or UNDEFINED channel, or while no listener is set.
        if (channel != null && channel != Channel.UNDEFINED && consumer_!= null) {
            ibusrt_.dumpRegisterString(System.err);
            channel.register(this);
        }
    }

    /**
     * Removes this <code>Subscriber</code> from the specified Channel.
     *
     * @param channel
     * The channel.
     *
     * @exception ch.ralleren.ibus.CommunicationException
     */
    protected void removeFromChannel(Channel channel) throws CommunicationException {
        // Unregistration is skipped for a null or UNDEFINED channel; unlike adding, it does not
        // check for a listener.
        if (channel != null && channel != Channel.UNDEFINED) {
            channel.unregister(this);
        }
    }
}

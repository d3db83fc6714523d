package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.DeliverRequest;

import java.util.TooManyListenersException;

/**
 * Class Replyer is used to handle remote procedure calls received on a
 * Channel.
 * @see iBus
 * @see ReplyerBeanInfo
 * @see Port
 * @see RequestListener
 **/
public class Replyer
	extends Port
	implements DeliverRequest
{
	
	public Replyer(final Channel channel) {
		super(channel);
	}
	
	public Replyer() {
		this(null);
	}
	
	/**
	 * Checks equalness.
	 * @return true if both objects are equal, or references to the same object
	 **/
	public boolean equals(final Object o)
	{
		return super.equals(o)
			&& o instanceof Replyer;
	}
	
	/**
	 * Adding a RequestListener. Only one RequestListener is allowed.
	 * @param listener the RequestListener to add
	 * @throws TooManyListenersException when more than one listener is added
	 **/
	public synchronized void addRequestListener(final RequestListener listener) throws TooManyListenersException {
		// A null listener is ignored, so it can neither take the single listener slot nor clear
		// it.
		if (listener == null) {
			return;
		}
		// The listener must be stored before addToChannel is called, because registration is
		// skipped while server_ is null.
		if (this.server_ == null) {
			this.server_ = listener;
			try {
				this.addToChannel(this.getChannel());
			} catch (CommunicationException e) {
				// The checked failure is wrapped in a runtime exception, because this listener
				// method can only declare TooManyListenersException. The listener remains stored
				// even though registration failed.
				throw new CommunicationRtException("Registration failed: " + e);
			}
		} else {
			throw new TooManyListenersException("This Subscriber supports only one listener.");
		}
	}
	
	/**
	 * Removing a RequestListener.
	 * Only the RequestListener added before is removed.
	 * @param listener the RequestListener to be removed
	 **/
	public synchronized void removeRequestListener(final RequestListener listener) {
		if (listener == null) {
			return;
		}
		// Only the same listener object, compared by reference, can be removed. Any other listener
		// is silently ignored.
		if (this.server_ == listener) {
			try {
				this.removeFromChannel(this.getChannel());
			} catch (CommunicationException e) {
				throw new CommunicationRtException("Unregistration failed: " + e);
			} finally {
				// The slot is cleared even when unregistering fails, so a new listener can be
				// added afterwards.
				this.server_ = null;
			}
		}
	}
	
	/** Delivers a request to the registered RequestListener */
	public void deliverRequest(final RequestEvent event) {
		RequestListener s;
		// The listener is read under the lock but called outside it. A slow handler therefore does
		// not block add or remove calls, but it may still run just after it has been removed.
		synchronized (this) {
			s = this.server_;
		}
		if (s != null) {
			event.setSource(this);
			s.handleRequestEvent(event);
		} else {
			log_.warn("Subscriber.deliverRequest: deliverRequest has been called, but no listener is present.");
		}
	}
	
	protected void addToChannel(final Channel channel) throws CommunicationException {
		if (channel != null && channel != Channel.UNDEFINED && this.server_ != null) {
			ibusrt_.dumpRegisterString(System.err);
			channel.register(this);
		}
	}
	
	protected void removeFromChannel(final Channel channel) throws CommunicationException {
		if (channel != null && channel != Channel.UNDEFINED) {
			channel.unregister(this);
		}
	}
	
	protected transient RequestListener server_;
	
}

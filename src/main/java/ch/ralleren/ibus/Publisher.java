package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.StacktraceHelper;

import java.io.Serializable;
import java.util.Dictionary;

/**
 * Class Publisher is used to publish messages to the iBus
 * on the Channel assigned to it.
 * @see iBus
 * @see PublisherBeanInfo
 * @see Port
 **/
public class Publisher
	extends Port
{
	public Publisher() {
		this(null);
	}
	
	public Publisher(final Channel channel) {
		super(channel);
	}
	
	/**
	 * When the object is collected, it unregisters itself from its channel if one is still set,
	 * and a failure is only logged. Unlike Requester, this method does not check for null.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		final Channel channel = this.getChannel();
		if (channel != Channel.UNDEFINED) {
			try {
				this.removeFromChannel(channel);
			} catch (CommunicationException ce) {
				log_.warn("Publisher.finalize: Unregistraion from Channel failed: " + ce + Config.LINE_SEPARATOR + StacktraceHelper.printStacktrace(ce));
			}
		}
	}
	
	/**
	 * Checks equalness.
	 * @return true if both objects are equal, or references to the same object
	 **/
	public boolean equals(final Object o)
	{
		// Because of this check, a Publisher and a Replyer that share the same channel are never
		// equal, even if the Port-level comparison would match.
		return super.equals(o)
			&& o instanceof Publisher;
	}
	
	/**
	 * Sends a message to this Channel.
	 * @param serializable the message to be send
	 * @throws CommunicationException
	 *  when the communication failed
	 * @throws NotRegisteredException
	 *  when no Channel is set
	 **/
	public void publish(final Serializable serializable) throws CommunicationException, NotRegisteredException {
		final Channel channel = getChannel();
		// An unset channel is reported as a checked NotRegisteredException instead of a
		// NullPointerException.
		if (channel == Channel.UNDEFINED) {
			throw new NotRegisteredException("No Channel set.");
		} else {
			// A null properties object is passed on explicitly. The one-argument form is therefore
			// the same as calling publish(s, null).
			channel.publish(serializable, null);
		}
	}
	
	/**
	 * Sends a message to this Channel
	 * using a Dictionary as properties object.
	 * @param serializable the message to be sent
	 * @param properties the properties object
	 * @throws CommunicationException
	 *  when the communication failed
	 * @throws NotRegisteredException
	 *  when no Channel is set
	 **/
	public void publish(final Serializable serializable, final Dictionary properties) throws CommunicationException, NotRegisteredException {
		final Channel channel = getChannel();
		if (channel == Channel.UNDEFINED) {
			throw new NotRegisteredException("No Channel set.");
		} else {
			channel.publish(serializable, properties);
		}
	}
	
	/**
	 * Disposes this Publisher by resetting its Channel.
	 **/
	public void dispose() {
		// Setting the channel to null presumably unregisters this object through Port, which calls
		// removeFromChannel.
		this.setChannel(null);
	}
	
	protected void addToChannel(final Channel channel) throws CommunicationException {
		if (channel == null || channel == Channel.UNDEFINED) {
			log_.info("Log.addToChannel: called with null channel.");
		} else {
			// Registration information is printed to standard error every time this object
			// registers with a channel.
			ibusrt_.dumpRegisterString(System.err);
			channel.register(this);
		}
	}
	
	protected void removeFromChannel(final Channel channel) throws CommunicationException {
		if (channel == null || channel == Channel.UNDEFINED) {
			log_.info("Publisher.removeFromChannel: called with null channel.");
		} else {
			channel.unregister(this);
		}
	}
	
}

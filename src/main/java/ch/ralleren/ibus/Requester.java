package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.StacktraceHelper;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Vector;

/**
 * Class Requester is used to handle remote procedure calls send to the iBus.
 * @see iBus
 * @see Port
 **/
public class Requester
	extends Port
{
	
	public Requester(final Channel channel) {
		super(channel);
	}
	
	public Requester() {
		this(null);
	}
	
	/**
	 * When the object is collected, it unregisters itself from its channel if one is still set. A
	 * failure is only logged so that finalization can finish.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		final Channel c = this.getChannel();
		if (c != null && c != Channel.UNDEFINED) {
			try {
				this.removeFromChannel(c);
			} catch (CommunicationException ce) {
				log_.warn("Requester.finalize: Unregistraion from Channel failed: " + ce + Config.LINE_SEPARATOR + StacktraceHelper.printStacktrace(ce));
			}
		}
	}
	
	/**
	 * Checks equalness.
	 * @return true if both objects are equal, or references to the same object
	 **/
	public boolean equals(final Object o)
	{
		return super.equals(o)
			&& o instanceof Requester;
	}
	
	/**
	 * Sends a request to the Channel.
	 * @param serializable the request sent
	 * @return the Vector of received replies (Objects)
	 * @throws CommunicationException
	 *  maybe when network connection fails.
	 * @throws NotRegisteredException
	 *  when the Requester has no Channel set
	 **/
	public Vector request(final Serializable serializable) throws CommunicationException, NotRegisteredException {
		final Channel channel = getChannel();
		// Both a null channel and the UNDEFINED marker are treated as not registered.
		if (channel == null || channel == Channel.UNDEFINED) {
			throw new NotRegisteredException("No Channel set.");
		} else {
			// The call returns the Vector of replies collected by the channel. A null properties
			// object is passed explicitly.
			return channel.request(serializable, null);
		}
	}
	
	/**
	 * Sends a request to this Channel
	 * using a Dictionary as properties object.
	 * @param serializable the request sent
	 * @param properties the Dictionary to be used as the properties object for this request
	 * @return the Vector of replies (Objects)
	 * @throws CommunicationException
	 *  maybe when network connection fails.
	 * @throws NotRegisteredException
	 *  when the Requester has no Channel set
	 **/
	public Vector request(final Serializable serializable, final Dictionary properties) throws CommunicationException, NotRegisteredException {
		final Channel channel = getChannel();
		if (channel == null || channel == Channel.UNDEFINED) {
			throw new NotRegisteredException("No Channel set.");
		} else {
			return channel.request(serializable, properties);
		}
	}
	
	/**
	 * Disposes this Requester by resetting its Channel.
	 **/
	public void dispose() {
		this.setChannel(null);
	}
	
	protected void addToChannel(final Channel channel) throws CommunicationException {
		if (channel == null || channel == Channel.UNDEFINED) {
			log_.info("Log.addToChannel: called with null channel.");
		} else {
			// Registration information is printed to standard error on every registration, as
			// Publisher does.
			ibusrt_.dumpRegisterString(System.err);
			channel.register(this);
		}
	}
	
	protected void removeFromChannel(final Channel channel) throws CommunicationException {
		if (channel == null || channel == Channel.UNDEFINED) {
			log_.info("Log.removeFromChannel: called with null channel.");
		} else {
			channel.unregister(this);
		}
	}
	
}

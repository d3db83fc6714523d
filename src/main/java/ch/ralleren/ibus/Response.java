package ch.ralleren.ibus;

/**
 * A Response object holds a single Object and an origin channel.
 */
public class Response {
	/**
	 * An Object stored in this Response object.
	 */
    protected Object object_;

	/**
	 * A channel from which this Response object was sent.
	 */
    protected ChannelURL channel_;

	/**
	 * A Publisher's ChannelURL which sent this Response object.
	 */
    protected ChannelURL sender_;

    /**
     * Constructor
     *
     * @param object
     * An Object
     *
     * @param channel
     * A channel
     *
     * @param sender
     * A Publisher's ChannelURL
     */
    public Response(Object object, ChannelURL channel, ChannelURL sender) {
        // All three values are stored as given; none is checked for null.
        object_ = object;
        channel_ = channel;
        sender_ = sender;
    }

    /**
     * Return the object stored inside this Response object
     *
     * @return The object stored inside this Response object
     */
    public Object getObject() {
        return object_;
    }

    /**
     * Get the channel from which this Response object was sent
     *
     * @return The channel from which this Response object was sent
     */
    public ChannelURL getChannelURL() {
        return channel_;
    }

    /**
     * Get the sender's ChannelURL
     *
     * @return The sender's ChannelURL
     */
    public ChannelURL getSender() {
        return sender_;
    }

    /**
     * Return a String which contains all information about the Response
     *
     * @return All information about the Response as a String
     */
    public String toString() {
        // Null fields print as "null", so this never throws for a partly filled Response.
        return "Channel: " + channel_ + " Sender: " + sender_ + " Response: " + object_;
    }
}

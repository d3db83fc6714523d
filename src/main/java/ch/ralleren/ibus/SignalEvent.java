package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

import java.util.Dictionary;
import java.util.EventObject;

/**
 * A SignalEvent holds a data object, a channel and a property field.
 */
public class SignalEvent extends EventObject{

	/**
	 * This SignalEvent's data message.
	 */
        protected Object object_;

	/**
	 * This SignalEvent's channel.
	 */
        protected ChannelURL channel_;

	/**
	 * This SignalEvent's property field.
	 */
        protected Dictionary properties_;

	/**
	 * This SignalEvent was created by creator_.
	 */
        protected ProtocolObject creator_; // was created by


    /**
     * Constructor
     *
     * @param source
     * A source object
     *
     * @param object
     * An object
     *
     * @param channelURL
     * A channelURL
     *
     * @param creator
     * An protocol object from this signal originates
     */
    public SignalEvent(Object source, Object object, ChannelURL channelURL, ProtocolObject creator) {
        // EventObject rejects a null source, so a SignalEvent always needs a non-null source even
        // though it may be replaced later.
        super(source);

        object_ = object;
        channel_ = channelURL;
        creator_ = creator;
    }

    /**
     * Get the signal of a signal-store object
     *
     * @return The SignalEvent's signal
     */
    public Object getObject() {
        return object_;
    }

    /**
     * Get the ChannelURL of a signal-store object
     *
     * @return The SignalEvent's ChannelURL
     */
    public ChannelURL getChannelURL() {
        return channel_;
    }

    /**
     * Set properties of a signal object
     *
     * @param prop
     * A Dictionary of properties
     */
    public void setProperties(Dictionary prop) {
        // Properties are not set by the constructor, so getProperties returns null until this is
        // called.
        properties_ = prop;
    }

    /**
     * Get properties of a signal object
     *
     * @return Properties of a signal object
     */
    public Dictionary getProperties() {
        return properties_;
    }

    /**
     * Get the client of a signal object
     *
     * @return The client of a signal object
     */
    public ProtocolObject getCreator() {
        return creator_;
    }

    /**
     * Set the source of a signal object
     *
     * @param object
     * A signals source
     */
    public void setSource(Object object) {
        // Writes the inherited protected source field directly, since EventObject offers no
        // setter.
        source = object;
    }

    /**
     * Sets the ChannelURL of a signal object
     *
     * @param channel
     * The new ChannelURL
     */
    public void setChannelURL(ChannelURL channel) {
        channel_ = channel;
    }
}

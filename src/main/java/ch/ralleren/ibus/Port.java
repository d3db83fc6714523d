package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.License;
import ch.ralleren.ibus.internal.ProductLicense;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.StacktraceHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Base class for ports that are attached to a <code>Channel</code>.
 *
 * @see Channel
 */
public abstract class Port implements Serializable {

    static final long serialVersionUID = 3457154924872163741L;

    public static final Log log_ = new Log("Port");

    /**
     * Name of the <code>channel</code> property that is used when firing
     * <code>PropertyChangeEvent</code>s after the channel of the port changed.
     * @see #addPropertyChangeListener
     */
    public static final String CHANNEL_PROPERTY = "channel";

    /**
     * Support class for firing <code>PropertyChangeEvent's</code>.
     */
    protected transient PropertyChangeSupport propertyChangeSupport_;

    /**
     * Holds the channel this port is using.
     */
    protected Channel channel_;

    /* Initialize license stuff once - this cannot be instantiated any more without a valid license */
    static ProductLicense ibusrt_ = null;
    static {
        // Runs once, when the class is initialized, before any port can be built. Both the
        // developer and run-time product licenses are looked up.
        License license = License.getInstance();
        
        ProductLicense ibusdev_ = license.getProductLicense("ibusdev");
        
        if (ibusdev_ == null) {
            // Called when no developer license is found.
            license.fail("No iBus developer licenses installed.");
        }
        
        ibusrt_  = license.getProductLicense("ibusrt");
        
        if (ibusrt_ == null) {
            // The run-time license is kept in ibusrt_.
            license.fail("No iBus run-time licenses installed.");
        }
    }
    
    /**
     * Constructs a new port belonging to the specified channel. If you give
     * <code>null</code> as the argument, the port is created without any
     * connected channel and can be attached with {@link #setChannel(Channel)}
     * later on.
     *
     * @param channel The channel the port shall belong to.
     */
    public Port(Channel channel) {
        channel_ = channel;

        // The checked registration failure is wrapped in a runtime exception, so the constructor
        // declares no exception.
        if (channel_ != null) {
            try {
                addToChannel(channel_);
            } catch (CommunicationException e) {
                throw new CommunicationRtException("Registration of '" +
                        channel_.getChannelURL() + "' failed: " +
                        Config.LINE_SEPARATOR + e);
            }
        }

    }

    /** 
     * Reconstructs communication references when reading a serialized object.
     *
     * @param in The stream to read from
     * @exception IOException Occurs when there is a problem with the stream
     * @exception ClassNotFoundException Propagated from <code>defaultReadObject</code>
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        // channel_ is restored by serialization. propertyChangeSupport_ is transient, so listeners
        // are not restored.
        in.defaultReadObject();

        // A deserialized port registers itself again with its channel.
        if (channel_ != null) {
            try {
                addToChannel(channel_);
            } catch (CommunicationException e) {
                /* This cannot be thrown back from here, so just log this */
                log_.warn("Port.readObject: Failure on Channel registration: " + e +
                        Config.LINE_SEPARATOR + StacktraceHelper.printStacktrace(e));
            }
        }
    }

    /**
     * Compare one <code>Port</code> instance with another similar instance.
     *
     * @param obj The object to be compared.
     * @return <code>true</code> if obj and this are obviously equivalent.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // A port with no channel equals only itself.
        if (channel_ == null) {
            return false;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (! (obj instanceof Port)) {
            return false;
        }
        
        // Two ports are equal when their channels are equal, whatever their subclass.
        return this.channel_.equals(((Port) obj).channel_);
    }

    /**
     * Equal ports have equal channels, so the channel's hash code is taken.
     */
    public int hashCode() {
        return channel_ == null ? super.hashCode() : channel_.hashCode();
    }

    /**
     * Assigns a new <code>Channel</code> to this <code>Port</code> setting it
     * to <code>null</code> is allowed (this triggers a port removal from the
     * <code>Channel</code> it was added to
     *
     * @param newChannel The channel to use for this <code>Port</code>.
     * @see #getChannel
     * @see #addPropertyChangeListener
     */
    public synchronized void setChannel(Channel newChannel) {
        Channel oldChannel = channel_;
        
        // The channel was already set so don't connect again
        if (oldChannel == newChannel) {
            return;
        }

        // Disconnect from old Channel if any
        if (oldChannel != null) {
            try {
                removeFromChannel(oldChannel);
            } catch (CommunicationException e) {
                // When detaching completely, an unregistration failure is thrown. When switching
                // channels, it is only logged and the switch goes on.
                if (newChannel == null) {
                    throw new CommunicationRtException("Unregistration of '" +
                            oldChannel.getChannelURL() + "' failed: " +
                            Config.LINE_SEPARATOR + e);
                } else {
                    log_.warn("Port.setChannel: Unregistration with Channel failed: " + e);
                }
            }
        }

        // Connect to new channel
        channel_ = newChannel;

        // channel_ already holds the new channel here, so it stays set even if the registration
        // below throws.
        if (newChannel != null) {
            try {
                addToChannel(newChannel);
            } catch (CommunicationException e) {
                throw new CommunicationRtException("Registration of '" +
                        newChannel.getChannelURL() + "' failed: " + e);
            }
        }

        // Only fire the event if a listener has been registered
        if (propertyChangeSupport_ != null) {
            // Channel.UNDEFINED stands in for a missing channel
            propertyChangeSupport_.firePropertyChange(CHANNEL_PROPERTY,
                    (oldChannel == null) ? Channel.UNDEFINED : oldChannel,
                    (newChannel == null) ? Channel.UNDEFINED : newChannel);
        }
    }

    /**
     * Returns the <code>Channel</code> this <code>Port</code> is attached to.
     *
     * @return The channel this <code>Port</code> belongs to.
     * @see #setChannel
     */
    public Channel getChannel() {
        // Callers never receive null; Channel.UNDEFINED stands for no channel.
        synchronized(this) {
            if (channel_ != null) {
                return channel_;
            }
            else {
                return Channel.UNDEFINED;
            }
        }
    }

    /**
     * Adds a <code>PropertyChangeListener</code> to this <code>Port</code>
     * to listen to the {@link Port#CHANNEL_PROPERTY} event which is fired
     * after the channel of this port has been changed via
     * {@link #setChannel(Channel)}.
     *
     * @param listener The <code>PropertyChangeListener</code> to be added.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        // Created on first registration, so setChannel fires nothing until a listener exists.
        if (propertyChangeSupport_ == null) {
            propertyChangeSupport_ = new PropertyChangeSupport(this);
        }

        propertyChangeSupport_.addPropertyChangeListener(listener);
    }

    /**
     * Removes a <code>PropertyChangeListener</code> to this <code>Port</code>.
     *
     * @param listener The <code>PropertyChangeListener</code> to be removed.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeSupport_ != null) {
            propertyChangeSupport_.removePropertyChangeListener(listener);
        }
    }

    /**
     * Registers the Port with a Channel.
     * Subclasses of <code>Port</code> must implement this.
     *
     * @param channel The channel to register with.
     * @exception CommunicationException Thrown when there is a problem registering with the channel.
     */
    protected abstract void addToChannel(Channel channel) throws CommunicationException;

    /**
     * Unregisters the Port from a Channel.
     * Subclasses of <code>Port</code> must implement this.
     *
     * @param channel The channel to unregister from.
     * @exception CommunicationException Thrown when there is a problem unregistering from the channel.
     */
    protected abstract void removeFromChannel(Channel channel) throws CommunicationException;
}

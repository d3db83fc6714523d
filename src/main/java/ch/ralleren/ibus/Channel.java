/*
 * Wraps a shared ChannelImpl, looked up by URL through ChannelImpl.createChannelImpl, and tracks
 * the local publishers, requesters, subscribers, replyers and listeners attached to it.
 * Attachments made before a URL exists are only counted or gathered in helper objects.
 * setChannelURLImpl later replays them onto the ChannelImpl, and finalize undoes them and drops
 * the reference count. A URL can come from a constructor, from deserialization or once from
 * setChannelURL. Serialization carries only the URL string, and publish and request need a URL to
 * have been set first.
 */
package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.ChannelImpl;
import ch.ralleren.ibus.internal.ChannelLostMessageHelper;
import ch.ralleren.ibus.internal.ChannelViewChangeHelper;
import ch.ralleren.ibus.internal.DeliverObjectHelper;
import ch.ralleren.ibus.internal.DeliverRequestHelper;
import ch.ralleren.ibus.internal.SignalHelper;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.StacktraceHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Vector;

public class Channel implements Serializable {

    static final long serialVersionUID = 6320137233147264053L;

    /**
     * Shared placeholder with no URL; ChannelEditor maps the text "undefined" to it. It never gets
     * a ChannelImpl, so it equals only itself.
     */
    public static final Channel UNDEFINED = new Channel();

    // ----------------------------------------------------------------------------------------

    protected transient int producer_;
    /**
     * Gathers every Subscriber into one helper so the ChannelImpl sees a single registration; null
     * while no subscriber is attached.
     */
    protected transient DeliverObjectHelper subscriber_;
    /**
     * Same scheme as subscriber_, for Replyers; null while none is attached.
     */
    protected transient DeliverRequestHelper replyer_;

    public static final Log log_ = new Log("Channel");

    // ----------------------------------------------------------------------------------------

    public static final String CHANNEL_URL_PROPERTY = "channelURL";
    
    /**
     * Null until a URL other than NULL_URL is set; equals and hashCode go by the identity of this
     * object.
     */
    protected transient ChannelImpl channel_;
    /**
     * Created on the first addPropertyChangeListener, so it stays null when nobody listens.
     */
    protected transient PropertyChangeSupport propertyChangeSupport_;
    /**
     * Each of these helpers fans one event kind out to many listeners and is attached to channel_
     * as a single listener; each exists only while it has listeners.
     */
    protected transient ChannelViewChangeHelper channelViewChangeHelper_;
    protected transient ChannelLostMessageHelper channelLostMessageHelper_;
    protected transient SignalHelper signalHelper_;

    /**
     * Stored so setChannelURL can apply them to a ChannelImpl created after they were set.
     */
    protected transient Dictionary talkerProp_;
    protected transient Dictionary listenerProp_;

    // ----------------------------------------------------------------------------------------

    /**
     * Undefined channel.
     */
    public Channel() {
        // A null URL skips setChannelURLImpl, so channel_ stays null.
        this(null);
    }
    // ----------------------------------------------------------------------------------------

    /**
     * Construct Channel.
     * @param url channel URL
     */
    public Channel(ChannelURL url) {
        try
        {
            // The checked MalformedURLException is rethrown as the unchecked
            // MalformedURLRtException, so callers of this constructor need not catch it.
            if (url != null)
                setChannelURLImpl(url);
        } catch (MalformedURLException e) {
            log_.info("Channel: ", url, ": ", e);
            throw new MalformedURLRtException(e.toString());
        }
    }

    // ----------------------------------------------------------------------------------------

    protected void finalize() throws Throwable {
        super.finalize();
        // Teardown in the order subscriber helper, replyer helper, producer registration, listener
        // helpers, then the reference count. A failed unregister is logged and does not stop the
        // later steps.
        if (null != channel_) {
            if (subscriber_ != null) {
                try
                {
                    channel_.unregister(subscriber_);
                } catch (CommunicationException ce) {
                    log_.warn("Channel.finalize: unregister(subscriber_) failed: " +
                              StacktraceHelper.printStacktrace(ce));
                }
                subscriber_ = null;
            }
            if (replyer_ != null) {
                try
                {
                    channel_.unregister(replyer_);
                } catch (CommunicationException ce) {
                    log_.warn("Channel.finalize: unregister(replyer_) failed: " +
                              StacktraceHelper.printStacktrace(ce));
                }
                replyer_ = null;
            }
            if (producer_>0) {
                // Zeroed before the call, so the count reads zero even if unregister throws.
                producer_ = 0;
                try
                {
                    channel_.unregister();
                } catch (CommunicationException ce) {
                    log_.warn("Channel.finalize: unregister() failed: " +
                              StacktraceHelper.printStacktrace(ce));
                }
            }
            if (channelViewChangeHelper_ != null) {
                channel_.removeChannelViewChangeListener(channelViewChangeHelper_);
                channelViewChangeHelper_ = null;
            }
            if (channelLostMessageHelper_ != null) {
                channel_.removeChannelLostMessageListener(channelLostMessageHelper_);
                channelLostMessageHelper_ = null;
            }
            if (signalHelper_ != null) {
                channel_.removeSignalListener(signalHelper_);
                signalHelper_ = null;
            }
            // Same class lock as the lookup and inc() in setChannelURLImpl, so this dec() cannot
            // interleave with them.
            synchronized (ChannelImpl.class) {
                channel_.dec();
            }
            channel_ = null;
        }
    }

    // ----------------------------------------------------------------------------------------
    //
    //    serialization methods
    //
    // ----------------------------------------------------------------------------------------

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        ChannelURL url = null;
        String surl;

        // Reads no live state because all such fields are transient; the URL string written by
        // writeObject follows.
        in.defaultReadObject();
        surl = (String) in.readObject();
        // A null string marks a channel that was unset when written, so the copy stays unset.
        if (surl != null)
            url = new ChannelURL(surl);
        log_.junk("Channel.readObject: " + url + " from " + surl);
        // A fresh copy has no registrations or listeners, so only the ChannelImpl lookup and inc()
        // run here. A MalformedURLException is an IOException and propagates out of
        // deserialization.
        if (url != null)
            setChannelURLImpl(url);
    }

    // ----------------------------------------------------------------------------------------

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        String surl = null;
        out.defaultWriteObject();

        ChannelURL url = getChannelURL();
        // The NULL_URL that getChannelURL returns for an unset channel is written as null, so
        // readObject leaves the copy unset.
        if (url == ChannelURL.NULL_URL)
        url = null;

        if (url != null)
        surl = url.toString();

        log_.junk("Channel.writeObject: " + url + " from " + surl);
        out.writeObject(surl);
    }

    // ----------------------------------------------------------------------------------------

    public boolean equals(final Object obj) {
        // Checked before the unset test, so an unset channel still equals itself.
        if (this == obj)
            return true;
        // An unset Channel equals only itself, even compared with another unset Channel.
        if (channel_ == null)
            return false;
        if (obj == null)
            return false;
        if (!(obj instanceof Channel))
            return false;
        // Two handles are equal only when they refer to the very same ChannelImpl object, not
        // merely to equal URLs.
        return (channel_ == ((Channel)obj).channel_);
    }

    /**
     * Hashes the identity of the ChannelImpl to agree with equals; an unset channel hashes its own
     * identity instead.
     */
    public int hashCode() {
        // Handles are equal when they share one ChannelImpl.
        return System.identityHashCode(channel_ == null ? this : channel_);
    }

    // ----------------------------------------------------------------------------------------
    //
    //    channelURL property management
    //
    // ----------------------------------------------------------------------------------------

    /**
     * Set the channelURL at which this channel publishes and subscribes.
     * 
     * @param newURL
     *            The channelURL as a ChannelURL.
     * @exception PropertyVetoException
     *                thrown if the channelURL of this channel has already been set
     */
    public synchronized void setChannelURL(ChannelURL newURL) throws PropertyVetoException {
        // NULL_URL when no ChannelImpl exists yet.
        ChannelURL oldURL = getChannelURL();
        // Once a ChannelImpl exists the URL is fixed; the veto carries the rejected old and new
        // values.
        if (channel_ != null)
            throw new PropertyVetoException("Channel '" + oldURL + "' is immutable.",
                    new PropertyChangeEvent(this, CHANNEL_URL_PROPERTY, oldURL, newURL));

        try {
            // Throws before any event fires, so listeners are not told of a URL that failed to
            // parse.
            setChannelURLImpl(newURL);
        } catch (MalformedURLException e) {
            log_.info("setChannelURL: ", e);
            throw new MalformedURLRtException(e.toString());
        }
        // Fired only after setChannelURLImpl has returned, so listeners see the new ChannelImpl in
        // place.
        if (propertyChangeSupport_ != null)
            propertyChangeSupport_.firePropertyChange(CHANNEL_URL_PROPERTY, oldURL, newURL);
        
        // a 'null' URL is ignored and leaves the channel unset
        if (this.talkerProp_ != null && channel_ != null)
            channel_.setTalkerProperties(talkerProp_);

        // Like the talker properties, listener properties stored while unset reach the new
        // ChannelImpl here, so setting them before the URL is not lost.
        if (this.listenerProp_ != null && channel_ != null)
            channel_.setListenerProperties(listenerProp_);
    }

    // ----------------------------------------------------------------------------------------

    /**
     *  Set the channel URL of this channel.
     * 
     * @param channelURL Channel URL.
     */
    protected synchronized void setChannelURLImpl(ChannelURL channelURL) throws MalformedURLException {
        // Returns with channel_ unchanged and nothing replayed.
        if (channelURL.equals(ChannelURL.NULL_URL)) {
            log_.warn("Trying to set a 'null' URL - ignored.");
            return;
        }

        // Gathers failure messages so one failed registration does not stop the others; all are
        // reported together at the end.
        StringBuffer failures = new StringBuffer();

        if (this.channel_ != null)
            log_.warn("Channel.setChannelImpl: Overwriting existing channel");

        // inc() pairs with the dec() in finalize. An earlier channel_ is overwritten without
        // dec(). Both hold the class lock of ChannelImpl, as createChannelImpl does, so a cached
        // instance cannot be disposed between its lookup and inc().
        synchronized (ChannelImpl.class) {
            // An earlier channel_ is replaced here, which is why the warning above is logged.
            this.channel_ = ChannelImpl.createChannelImpl(channelURL);
            this.channel_.inc();
        }

        // Replays registrations made while unset: any nonzero producer count becomes a single
        // producer registration.
        if (this.producer_ > 0) {
            try {
                this.channel_.register();
            } catch (CommunicationException ce) {
                // The separator goes only between entries, never before the first.
                if (failures.length() > 0)
                    failures.append(Config.LINE_SEPARATOR);
                failures.append(ce.toString());
            }
        }
        
        if (this.subscriber_ != null) {
            try {
                this.channel_.register(this.subscriber_);
            } catch (CommunicationException ce) {
                if (failures.length() > 0)
                    failures.append(Config.LINE_SEPARATOR);
                failures.append(ce.toString());
            }
        }
        
        if (this.replyer_ != null) {
            try {
                this.channel_.register(this.replyer_);
            } catch (CommunicationException ce) {
                if (failures.length() > 0)
                    failures.append(Config.LINE_SEPARATOR);
                failures.append(ce.toString());
            }
        }
        
        // Listener helpers created while unset are attached now, so listeners added before the URL
        // start receiving events.
        if (channelViewChangeHelper_ != null) {
            channel_.addChannelViewChangeListener(channelViewChangeHelper_);
        }
        
        if (channelLostMessageHelper_ != null) {
            channel_.addChannelLostMessageListener(channelLostMessageHelper_);
        }
       
        if (signalHelper_ != null) {
            channel_.addSignalListener(signalHelper_);
        }
       
        // Thrown after every step has run, so channel_ is set and listeners are attached even
        // then. For example, failing subscriber and replyer registrations give two messages joined
        // by Config.LINE_SEPARATOR.
        if (failures.length() > 0)
            throw new CommunicationRtException("Registration failed: " + failures.toString());
    }

    // Talker properties

    public synchronized void setTalkerProperties(final Dictionary p) {
        // Kept locally and forwarded when a ChannelImpl exists, so setChannelURL can still apply
        // them later.
        this.talkerProp_ = p;
        if (channel_ != null)
            channel_.setTalkerProperties(p);
    }

    public synchronized Dictionary getTalkerProperties() {
        // Once a URL is set the ChannelImpl is read, not the stored copy.
        if (channel_ != null)
            return channel_.getTalkerProperties();
        else
            return talkerProp_;
    }
    
    // Listener properties
    

    public synchronized void setListenerProperties(final Dictionary p) {
        // Same scheme as the talker properties: stored, then forwarded if a ChannelImpl exists.
        this.listenerProp_ = p;
        if (channel_ != null)
            channel_.setListenerProperties(p);
    }

    public synchronized Dictionary getListenerProperties() {
        // Read from the ChannelImpl once set, otherwise from the stored copy.
        if (channel_ != null)
            return channel_.getListenerProperties();
        else
            return listenerProp_;
    }
    
    
    // ----------------------------------------------------------------------------------------
    //
    //    general property management
    //
    // ----------------------------------------------------------------------------------------

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (this.propertyChangeSupport_ == null)
            propertyChangeSupport_ = new PropertyChangeSupport(this);
        this.propertyChangeSupport_.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        // Nothing to remove if no listener was ever added.
        if (this.propertyChangeSupport_ != null)
            this.propertyChangeSupport_.removePropertyChangeListener(listener);
    }

    // ----------------------------------------------------------------------------------------
    //
    //    channelview management
    //
    // ----------------------------------------------------------------------------------------

    public synchronized void addChannelViewChangeListener(ChannelViewChangeListener listener) {
        // The first listener creates the helper and attaches it to channel_ if one exists; later
        // listeners only join the helper.
        if (channelViewChangeHelper_ == null)
        {
            channelViewChangeHelper_ = new ChannelViewChangeHelper(this);
            if (channel_ != null)
                channel_.addChannelViewChangeListener(channelViewChangeHelper_);
        }
        channelViewChangeHelper_.addChannelViewChangeListener(listener);
    }

    // ----------------------------------------------------------------------------------------

    public synchronized void removeChannelViewChangeListener(ChannelViewChangeListener listener) {
        if (channelViewChangeHelper_ != null)
        {
            channelViewChangeHelper_.removeChannelViewChangeListener(listener);
            // Removing the last listener detaches and drops the helper, so the next add builds a
            // new one.
            if (channelViewChangeHelper_.getSize() == 0)
            {
                if (channel_ != null)
                    channel_.removeChannelViewChangeListener(channelViewChangeHelper_);
                channelViewChangeHelper_ = null;
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    //
    //    channel lost message handling
    //
    // ----------------------------------------------------------------------------------------

    public synchronized void addChannelLostMessageListener(ChannelLostMessageListener listener) {
        // Same lazy scheme as the view-change helper, though this helper is built with null
        // instead of this.
        if (channelLostMessageHelper_ == null)
        {
            channelLostMessageHelper_ = new ChannelLostMessageHelper(null);
            if (channel_ != null)
                channel_.addChannelLostMessageListener(channelLostMessageHelper_);
        }
        channelLostMessageHelper_.addChannelLostMessageListener(listener);
    }

    // ----------------------------------------------------------------------------------------

    public synchronized void removeChannelLostMessageListener(ChannelLostMessageListener listener) {
        if (channelLostMessageHelper_ != null)
        {
            channelLostMessageHelper_.removeChannelLostMessageListener(listener);
            // At zero listeners the helper is detached and dropped.
            if (channelLostMessageHelper_.getSize() == 0)
            {
                if (channel_ != null)
                    channel_.removeChannelLostMessageListener(channelLostMessageHelper_);
                channelLostMessageHelper_ = null;
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    //
    //    signal handling
    //
    // ----------------------------------------------------------------------------------------

    public synchronized void addSignalListener(SignalListener listener) {
        // Same lazy scheme, helper built with null.
        if (signalHelper_ == null)
        {
            signalHelper_ = new SignalHelper(null);
            if (channel_ != null)
                channel_.addSignalListener(signalHelper_);
        }
        signalHelper_.addSignalListener(listener);
    }

    // ----------------------------------------------------------------------------------------

    public synchronized void removeSignalListener(SignalListener listener) {
        if (signalHelper_ != null)
        {
            signalHelper_.removeSignalListener(listener);
            // At zero listeners the helper is detached and dropped.
            if (signalHelper_.getSize() == 0)
            {
                if (channel_ != null)
                    channel_.removeSignalListener(signalHelper_);
                signalHelper_ = null;
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    //
    //    information retrieval
    //
    // ----------------------------------------------------------------------------------------

    public synchronized ChannelURL getChannelURL() {
        // Returns NULL_URL rather than null for an unset channel, which writeObject and
        // ChannelEditor depend on.
        if (null == channel_)
            return ChannelURL.NULL_URL;
        return channel_.getChannelURL();
    }

    // ----------------------------------------------------------------------------------------

    public synchronized ProtocolStack getProtocolStack() {
        // Null while no URL is set.
        if (channel_ == null)
            return null;
        return channel_.getProtocolStack();
    }

    // ----------------------------------------------------------------------------------------
    //
    //    event sending
    //
    // ----------------------------------------------------------------------------------------

    protected void publish(Serializable object, Dictionary properties) throws CommunicationException,
            NotRegisteredException {
        // Requires a URL; without one there is no ChannelImpl to send through.
        if (channel_ == null)
            throw new NotRegisteredException("No ChannelURL set on Channel.");
        channel_.publish(object, properties);
    }

    // ----------------------------------------------------------------------------------------

    protected Vector request(Serializable object, Dictionary properties) throws CommunicationException,
            NotRegisteredException {
        // Same precondition as publish; the Vector is whatever the ChannelImpl returns.
        if (channel_ == null)
            throw new NotRegisteredException("No ChannelURL set on Channel.");
        return channel_.request(object, properties);
    }

    // ----------------------------------------------------------------------------------------
    //
    //    internal slave tracking
    //
    // ----------------------------------------------------------------------------------------

    protected synchronized void register(Publisher publisher) throws CommunicationException {
        // Only the first producer registers with channel_: two publishers take the count 0 to 1
        // (register) and 1 to 2 (no call). While unset only the count rises, and setChannelURLImpl
        // registers later.
        if (producer_ == 0 && channel_ != null)
            channel_.register();
        // Incremented after register, so a throwing register leaves the count unchanged.
        ++producer_;
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void unregister(Publisher publisher) throws CommunicationException {
        // Publishers and requesters share this count, so with one of each attached, channel_ is
        // unregistered only when both have left.
        if (producer_ > 0) {
            --producer_;
            if (producer_ == 0 && channel_ != null)
                channel_.unregister();
        } else
            log_.info("Channel.unregister: producer already zero!");
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void register(Requester requester) throws CommunicationException {
        // Shares producer_ with publishers; see register(Publisher).
        if (producer_ == 0 && channel_ != null)
            channel_.register();
        ++producer_;
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void unregister(Requester requester) throws CommunicationException {
        // Same counting as unregister(Publisher); an extra call at zero is only logged.
        if (producer_ > 0) {
            --producer_;
            if (producer_ == 0 && channel_ != null)
                channel_.unregister();
        } else
            log_.info("Channel.unregister: producer already zero!");
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void register(Subscriber subscriber) throws CommunicationException {
        // channel_.register runs before subscriber_ is assigned, so if it throws the field stays
        // null and the next call starts over.
        if (subscriber_ == null) {
            DeliverObjectHelper temp = new DeliverObjectHelper();
            temp.add(subscriber);
            if (channel_ != null)
                channel_.register(temp);
            subscriber_ = temp;
        } else
            subscriber_.add(subscriber);
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void unregister(Subscriber subscriber)
            throws CommunicationException {
        // Only when remove reports 0 is the helper dropped; the field is cleared before
        // unregister, so a throwing unregister still leaves no helper behind.
        if (subscriber_ != null && subscriber_.remove(subscriber) == 0) {
            DeliverObjectHelper temp = subscriber_;
            subscriber_ = null;
            if (channel_ != null)
                channel_.unregister(temp);
        }
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void register(Replyer replyer) throws CommunicationException {
        // Same scheme as register(Subscriber): the helper is stored only after channel_ accepted
        // it.
        if (replyer_ == null) {
            DeliverRequestHelper temp = new DeliverRequestHelper();
            temp.add(replyer);
            if (channel_ != null)
                channel_.register(temp);
            replyer_ = temp;
        } else
            replyer_.add(replyer);
    }

    // ----------------------------------------------------------------------------------------

    protected synchronized void unregister(Replyer replyer)
            throws CommunicationException {
        // Same scheme as unregister(Subscriber): cleared at 0 before the ChannelImpl unregisters
        // it.
        if (replyer_ != null && replyer_.remove(replyer) == 0) {
            DeliverRequestHelper temp = replyer_;
            replyer_ = null;
            if (channel_ != null)
                channel_.unregister(temp);
        }
    }
}

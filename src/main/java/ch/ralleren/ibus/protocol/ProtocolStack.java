package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.internal.Deliver;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Vector;

/**
 * This interface provides access to the protocol stack as a whole.
 * An implementation of a ProtocolStack could look like the following:
 * <pre>
 * REACH     (Reliable multicast)
 * DUPLI     (Remove duplicated messages)
 * RECON/IP  (Reordering and control information, Fragmentation and Reassembly, Ip multicast)
 * </pre>
 *
 * @see ProtocolObject
 */
public interface ProtocolStack {

    /**
     * Creates a stub object to talk to the registration module of the protocol
     * stack.
     * The protocol stub eventually talks to lower levels of a protocol
     * stack when call on a registration method is happening.
     */
    void registerTalker(ChannelURL url, Dictionary prop) throws CommunicationException;

    /**
     * Unregisters a talker to the registration module of the
     * protocol stack.
     * The protocol stub eventually talks to lower levels of a protocol
     * stack when call on a unregistration method is happening.
     */
    void unregisterTalker(ChannelURL url) throws CommunicationException;

    /**
     * Creates a stub object to talk to the registration module of the protocol
     * stack.
     * The protocol stub eventually talks to lower levels of a protocol
     * stack when call on a registration method is happening.
     */
    void registerListener(ChannelURL url, Dictionary prop, Deliver deliver) throws CommunicationException;

    /**
     * Unregisters a listener to the registration module of the
     * protocol stack.
     * The protocol stub eventually talks to lower levels of a protocol
     * stack when call on a unregistration method is happening.
     */
    void unregisterListener(ChannelURL url) throws CommunicationException;

    /**
     * Publishes a message using best effort.
     * The message eventually is delivered to listeners
     * on the given channel and in the same partial order
     * for each receiver.
     */
    void publish(ChannelURL channel, Serializable msg, Dictionary prop) throws CommunicationException, NotRegisteredException;

    /**
     * Directs a request and returns all the replies
     * to the sender. The message eventually is delivered to listeners
     * on the given channel and in the same partial order
     * for each receiver.
     */

    Vector request(ChannelURL channel, Serializable msg, Dictionary prop) throws CommunicationException, NotRegisteredException;

    /**
     * Registers a <code>ChannelViewChangeListener</code> that is notified
     * on channel view changes.
     */
    void registerChannelViewChangeListener(ChannelURL channel, ChannelViewChangeListener cvcListener);

    /**
     * Unregisters a <code>ChannelViewChangeListener</code> that is notified
     * on channel view changes.
     */
    void unregisterChannelViewChangeListener(ChannelURL channel, ChannelViewChangeListener cvcListener);

    /**
     * Registers a <code>ChannelLostMessageListener</code> that is notified
     * on channel message losses.
     */
    void registerChannelLostMessageListener(ChannelURL channel, ChannelLostMessageListener cvcListener);

    /**
     * Registers a <code>SignalListener</code> that is notified
     * on any signal drop.
     */
    void registerSignalListener(ChannelURL channel, SignalListener sListener);

    /**
     * Unregisters a <code>ChannelLostMessageListener</code> that is notified
     * on channel message losses.
     */
    void unregisterChannelLostMessageListener(ChannelURL channel, ChannelLostMessageListener cvcListener);

    /**
     * Unregisters a <code>SignalListener</code> that is notified
     * on signal drops.
     */
    void unregisterSignalListener(ChannelURL channel, SignalListener sListener);

    /**
     * Returns the top of the protocol stack.
     */
    ProtocolObject getTop();

    /**
     * Returns a certain protocol object such as <code>REACH</code>.
     */
    ProtocolObject getProtocolObject(String name);

    /**
     * Returns an URL uniquely identifying the stack.
     */
    ChannelURL getStackURL();

    /**
     * Sets the qos string that was passed by ibus initially.
     */
    void setQOS(String qos);

    /**
     * Returns the qos string that was passed by ibus initially.
     */
    String getQOS();

    /**
     * Initialize the protocol stack.
     * Propagates the call downwards.
     */
    void init();

    /**
     * Normalizes the URL by using our own IP address and setting the ttl
     * if unset.
     */
    ChannelURL normalizeURL(ChannelURL url);

    /**
     * Attaches the protocol object at the top of stack. The old protocol
     * is returned so it is possible to recreate the protocol stack.
     */
    ProtocolObject attach(ProtocolObject protocol);

    /**
     * Forcefully disposes of all hosted protocol objects.
     * Waits for all objects to clean up.
     * After a dispose the stack cannot be used anymore.
     */
    void dispose();

    /**
     * Disposes the channel at the given url.
     */
    void disposeChannel(ChannelURL url);
}

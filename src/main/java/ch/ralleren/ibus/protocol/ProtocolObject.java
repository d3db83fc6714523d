package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.Log;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Base layer of a protocol stack. By default every dn* call is delegated to the layer below and
 * every up* call to the layer above. A call is a no-op when that neighbour is missing.
 */
public abstract class ProtocolObject implements Serializable {
    /**
     * Name of protocol object.
     */
    protected String name_;

    /**
     * Protocol object which is on top (above) of this object.
     */
    protected transient ProtocolObject above_;

    /**
     * Protocol object which is underneath (below) of this object. 
     * The protocol object will delegate all requests which it cannot
     * handle itself to <code>below_</code>.
     */
    protected transient ProtocolObject below_;
        
    /**
     * Attached ProtocolStack.
     */
    private transient ProtocolStack stack_;
    
    /**
     * Name/Value list for protocol.
     * 
     * <p>The name/value list consists of <i>name</i>/<i>value</i> pairs, one 
     * for each objects inside the protocol stack string. For instance,
     * a pair stored in this list for layer <code>UDP</code> is 
     * (<i>bind_addr</i>, <i>203.0.113.110</i>). A name/value pair may 
     * have an empty value.
     */
    private transient Hashtable nameValueList_ = new Hashtable();

    /**
     * Logging handle.
     */
    public static final Log log_ = new Log("ProtocolObject");
    
    /**
     * Creates protocol object.
     * @param name name of object, such as "TCP" or "tcp"
     */
    public ProtocolObject(String name) {
        name_ = name;
        above_ = null;
        below_ = null;
        stack_ = null;
    }

    /**
     * Destroys protocol object. Automatically called by garbage collector.
     */
    protected void finalize() throws Throwable {
        // Finalization terminates the object, which detaches it and terminates every layer below
        // it.
        super.finalize();
        dnTerminate();
    }

    /**
     * Initializes protocol object.
     * 
     * <p>Initializes the protocol object. The default implementation simply delegates to potentially 
     * existing protocols underneath. Subclasses may override this method to implement appropriate 
     * initialization for that protocol object.
     */
    public void dnInit() {
        if (below() != null) {
            below().dnInit();
        }
    }
    
    /**
     * Terminates protocol object.
     * 
     * <p>Detaches this object from the object above and terminates all the
     * protocol objects underneath. Subclasses that need to free resources such
     * as sockets or file descriptors may override this method and should then
     * call <code>super.dnTerminate()</code>.
     */
    public void dnTerminate() {
        // Unlinks the upper neighbour first so no call comes down into a terminating layer.
        if (above_ != null) {
            above_.below_ = null;
            above_ = null;
        }
        if (below_ != null) {
            ProtocolObject b = below_;
            // below_ is cleared before recursing. The lower layer then clears its own link back up
            // to this object.
            below_ = null;
            b.dnTerminate();
        }
    }

    /**
     * Flush queues. Delegates to the lower protocol stack layer.
     */
    public void dnFlush() {
        if (below() != null) {
            below().dnFlush();
        }
    }

   /**
     * Throttle push queues. Delegates to the lower protocol stack layer.
     * @param stop if set to true, stop queues, otherwise set them free again.
     */
    public void dnThrottle(boolean stop) {
        if (below() != null) {
            below().dnThrottle(stop);
        }
    }
    
    /**
     * Handles upstream events.
     * @param event protocol event
     */
    public void upHandleEvent(ProtocolEvent event) {
        if (above() != null) {
            above().upHandleEvent(event);
        }
    }

    /**
     * Normalizes a channel URL. Delegates to the lower protocol stack layer
     * and converts the given channel to a normalized channel URL. For instance,
     * "icmp://host.example/DomainName/40/120" could be translated to 
     * "icmp://203.0.113.34/DomainName/40/120". Returns the given URL unchanged
     * if there is no lower layer.
     * @param url channel URL. Must not be <code>null</code> otherwise NPE.
     * @return normalized channel URL.
     * @exception NormalizationException normalization failed.
     */
    public ChannelURL dnNormalize(ChannelURL url) throws NormalizationException {
        if (below() != null) {
            return below().dnNormalize(url);
        } else {
            return url;
        }
    }

    /**
     * Sends or publishes a message. Delegates to the lower protocol stack layer.
     * @param url destination (channel), must not be <code>null</code>.
     * @param msg message to be sent.
     * @exception CommunicationException could not be send.
     * @exception NotRegisteredException attempt to send to a <code>Channel</code> which
     * has not been registered.
     */
    public void dnPush(ChannelURL url, MessageEvent msg) throws CommunicationException, NotRegisteredException {
        if (below() != null) {
            below().dnPush(url, msg);
        }
    }

    /**
     * Sends a request message and waits for a reply. Delegates to the lower protocol stack 
     * layer.
     * @param url destination (channel), must not be <code>null</code>.
     * @param msg message to be sent.
     * @return Message replies
     * @exception CommunicationException Message could not be pulled.
     * @exception NotRegisteredException attempt to pull from a <code>Channel</code> which
     * has not been registered.
     */
    public MessageEvent [] dnPull(ChannelURL url, MessageEvent msg) throws CommunicationException, NotRegisteredException {
        if (below() != null) {
            return below().dnPull(url, msg);
        } else {
            // With nothing below, the result is an empty array, never null.
            return new MessageEvent[0];
        }
    }

    /**
     * Sends a reply for a pull-request. Delegates to the lower protocol stack 
     * layer.
     */
    public void dnPullReply(MessageEvent reply, PullContext pctx, MessageEvent request) throws CommunicationException {
        if (below() != null) {
            below().dnPullReply(reply, pctx, request);
        }
    }

    /**
     * Subscribes to a channel. Delegates to the lower protocol stack layer.
     * @param url channel URL to subscribe.
     * @param prop Dictionary with properties for this subscription
     * @exception AlreadyRegisteredException Cannot subscribe twice.
     * @exception CommunicationException communication failed
     */
    public void dnSubscribe(ChannelURL url, Dictionary prop) throws AlreadyRegisteredException, CommunicationException {
        if (below() != null) {
            below().dnSubscribe(url, prop);
        }
    }

    /**
     * Unsubscribes from a channel. Delegates to the lower protocol stack layer.
     * @param url channel URL to unsubscribe from.
     * @exception NotRegisteredException attempt to unsubscribe from a channel that
     * has not been subscribed.
     * @exception CommunicationException communication failed
     */
    public void dnUnsubscribe(ChannelURL url) throws NotRegisteredException, CommunicationException {
        if (below() != null) {
            below().dnUnsubscribe(url);
        }
    }

    /**
     * Registers a talker for a channel. Delegates to the lower protocol stack layer.
     * @param url channel URL to register.
	 * @param prop Dictionary with properties for this registration
     * @exception AlreadyRegisteredException Cannot register twice.
     * @exception CommunicationException communication failed
     */
    public void dnRegisterTalker(ChannelURL url, Dictionary prop) throws AlreadyRegisteredException, CommunicationException {
        if (below() != null) {
            below().dnRegisterTalker(url, prop);
        }
    }

    /**
     * Unregisters a Talker. Delegates to the lower protocol stack layer.
     * @param url channel URL to unregister.
     * @exception NotRegisteredException attempt to unregister a channel that has
     * not been registered.
     * @exception CommunicationException communication failed
     */
    public void dnUnregisterTalker(ChannelURL url) throws NotRegisteredException, CommunicationException {
        if (below() != null) {
            below().dnUnregisterTalker(url);
        }
    }

    /**
     * Returns URL of the lowest layer, or <code>ChannelURL.NULL_URL</code>
     * if there is no layer below.
     */
    public ChannelURL dnGetStackURL() {
        // Only the lowest layer reports a real URL.
        return below() == null ? ChannelURL.NULL_URL : below().dnGetStackURL();
    }

    /**
     * Returns number of bytes of headers added, e.g. by the stack. This sums
     * up the overall size.
     */
    public int dnBytesAdded(MessageEvent msg) {
        // The base layer adds no header bytes. The total is the sum over all layers below.
        int myBytesAdded = 0;
        return below() == null ? myBytesAdded : myBytesAdded + below().dnBytesAdded(msg);
    }

    /**
     * Attaches a protocol object to the protocol stack. 
     * @param below protocol object that subclasses a protocol object.
     * @return the <code>below</code> argument. 
     */
    public ProtocolObject attach(ProtocolObject below) {
        // Links both directions and returns the lower layer, so calls chain:
        // a.attach(b).attach(c).
        below_ = below;
        below.above_ = this;
        return below;
    }

    /**
     * Returns handle to protocol object that resides above this protocol object.
     * @return handle to protocol object above current protocol object, could be <code>null</code>.
     */
    public ProtocolObject above() {
        return above_;
    }

    /**
     * Returns handle to protocol object that resides below this protocol object.
     * @return handle to protocol object below current protocol object, could be <code>null</code>.
     */
    public ProtocolObject below() {
        return below_;
    }

    /**
     * Returns name of protocol name.
     * @return name of protocol, e.g. "TCP" or "tcp"
     */
    public String getName() {
        return name_;
    }   

    /**
     * Attaches protocol stack. Attaches stack that the protocol layer belongs to.
     * @see ProtocolStack
     */
    public void setStack(ProtocolStack s) {
        stack_ = s;
    }

    /**
     * Gets attached protocol stack.
     */
    public ProtocolStack getStack() {
        return stack_;
    }    

    /**
     * Checks name/value list. The layer-specific name/value list
     * is checked to make sure that only specified fields are set.
     * @param names_allow names of allowed properties
     */
    public void checkNameValueList(String names_allow) {
        String elem;
        Hashtable allow = new Hashtable();
        // Names are separated by whitespace.
        StringTokenizer st = new StringTokenizer(names_allow);

        while (st.hasMoreTokens()) {
            allow.put(st.nextToken(), new String());
        }

        Enumeration e = nameValueList_.keys();
        while (e.hasMoreElements()) {
            // Any configured key outside the allowed set panics. With an empty allowed list, every
            // key does.
            if (!allow.containsKey(elem = (String) e.nextElement())) {
                log_.panic("checkNameValueList: malformed field in protocol string: " + elem + ". This protocol object supports: " + allow.toString());
            }
        }
    }

    /**
     * Returns string property or <code>null</code> if not present
     * @param name name of configuration property.
     * @return value of configuration property or null if not present
     */
    public String getValueAsString(String name) {
        // The value must be a String, or the cast fails.
        return (String) nameValueList_.get(name);
    }

    /**
     * Returns integer property or <code>null</code> if not present
     * @param name name of configuration property.
     * @return value of configuration property or null if not present
     */
    public Integer getValueAsInt(String name) {
        String s;
        if ((s = (String) nameValueList_.get(name)) != null) {
            // A non-numeric value such as "20s" throws NumberFormatException.
            return new Integer(s);
        } else {
            return null;
        }
    }

   /**
    * Sets protocol properties.
    * @param nvlist properties
    */
    public void setNameValueList(Hashtable nvlist) {
        // The given table is stored as is, so later changes to it affect this layer.
        nameValueList_ = nvlist;
    }

   /**
    * Gets protocol properties.
    */
    public Hashtable getNameValueList() {
        // Returns the live table, not a copy.
        return nameValueList_;
    }
}

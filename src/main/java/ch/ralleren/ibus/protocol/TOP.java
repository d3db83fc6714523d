package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.ProtocolStackManager;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.RequestEvent;
import ch.ralleren.ibus.Response;
import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.Deliver;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.internal.ReplyPortImpl;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ProtocolSignalEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.StacktraceHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The top layer of a protocol stack, and the stack object itself. API calls such as publish,
 * request and subscribe go down through the dnXXX methods, and events from below come back through
 * upHandleEvent to the registered deliverers and listeners.
 */
public class TOP extends ProtocolObject implements ProtocolStack {
      //
     //------------------------ Protected data members ------------------------
    //

    public static final Log log_ = new Log("TOP");

    /**
     * These tables are static, so every TOP instance shares them. deliverer_ is keyed by the
     * string expanded QOS + topic, while the other tables are keyed by the ChannelURL itself.
     */
    static final Hashtable deliverer_ = new Hashtable();
    static final Hashtable channelLostMessageListener_ = new Hashtable();
    static final Hashtable signalListener_ = new Hashtable();
    static final Hashtable channelViewChangeListener_ = new Hashtable();
    static final Hashtable channelViewMember_ = new Hashtable();
    private ChannelURL stackURL_;
    private String qos_;

    // marshalling & unmarshalling helpers
    private Class prevClassChecked_;
    /**
     * Marshalling caches that remember the result for the last class seen only. Alternating
     * between two classes recomputes the result on every call.
     */
    private boolean isExternalizable_ = false;
    private Class prevClassExternalized_;
    private byte[] classNameBytes_;
    private static Class classBytesMessage = null;
    private static Class classMapMessage = null;
    private static Class classObjectMessage = null;
    private static Class classStreamMessage = null;
    private static Class classTextMessage = null;
    private static Class classMessage = null;
    /**
     * Wire codes written as the first byte of every message body, and createObject reads them
     * back. Negative means Java serialization, 0 means Externalizable followed by its class name,
     * and 1 to 6 name a fixed message class without sending its name. Sender and receiver must
     * agree on these values.
     */
    private static final byte CODE_SERIALIZED = -1;
    private static final byte CODE_EXTERNALIZED = 0;
    private static final byte CODE_BytesMessage = 1;
    private static final byte CODE_MapMessage = 2;
    private static final byte CODE_ObjectMessage = 3;
    private static final byte CODE_StreamMessage = 4;
    private static final byte CODE_TextMessage = 5;
    private static final byte CODE_Message = 6;

    /**
     * The flag is set before the lookups, so a failed lookup is never retried. If one
     * Class.forName fails, that field and every later one stay null. Instances of those classes
     * then never match a short code and are sent as CODE_EXTERNALIZED with their name.
     */
    private static boolean staticDataInitialized = false;
    private void initStaticData() {
        if (staticDataInitialized)
            return;
        staticDataInitialized = true;

        try {
            classBytesMessage = Class.forName("ch.ralleren.jms.IBusBytesMessage");
            classMapMessage = Class.forName("ch.ralleren.jms.IBusMapMessage");
            classObjectMessage = Class.forName("ch.ralleren.jms.IBusObjectMessage");
            classStreamMessage = Class.forName("ch.ralleren.jms.IBusStreamMessage");
            classTextMessage = Class.forName("ch.ralleren.jms.IBusTextMessage");
            classMessage = Class.forName("ch.ralleren.jms.IBusMessage");
        } catch (ClassNotFoundException e) {
            // JMS message classes are optional
        }
    }

      //
     //------------------------- Public constructor ----------------------------
    //
    public TOP()  {
        super("TOP");
        // TOP is its own stack, so the stack reference of this layer points at itself.
        this.setStack(this);
        initStaticData();
    }

      //
     //---------------------- Public interface methods -------------------------
    //

    /**
     * Register a talker with the specified stack for the specified channel.
     * Must be called for all publishers before they start publishing messages.
     * If the channel is not registered an exception is thrown during publish.
     *
     * @param url for which channel this register occurs
     */
    public void registerTalker(ChannelURL url, Dictionary prop) throws CommunicationException {
        if (url == null)
          log_.panic("registerTalker: URL is null");

        // A duplicate registration from below is reported through log_.panic and is not passed on
        // to the caller.
        try {
          log_.info("registerTalker: dnRegisterTalker(", url, "): ", this);
          dnRegisterTalker(url, prop);
        } catch (AlreadyRegisteredException e) {
          log_.panic("registerTalker: " + url + " registered twice." + e + Config.LINE_SEPARATOR
		     + ". Stacktrace: " + StacktraceHelper.printStacktrace(e));
        }
    }

    /**
     * Unregister a talker from the specified stack. Frees all associated
     * resources. Note: if the last PublisherImpl for a StackImpl/channel
     * combination is unregistered it might be considered as a leave from the
     * channel.
     *
     * @param url for which channel this register occurs
     */
    public void unregisterTalker(ChannelURL url) throws CommunicationException {
        if (url == null)
          log_.panic("unregisterTalker: URL is null");

        try {
          log_.info("unregisterTalker: dnUnregisterTalker(", url, "): ", this);
          dnUnregisterTalker(url);
        } catch (NotRegisteredException e) {
          log_.panic("unregisterTalker: " + url + " is not registered." + StacktraceHelper.printStacktrace(e));
        }
    }

    /**
     * Register for messages with the specified stack, for the specified channel.
     * This is done by subscribing down through the protocol objects of the
     * stack, so the channel on which we want to get messages is forwarded
     * through the entire stack. Protocol specific informations like timeouts
     * for blocking read and the like need to be forwarded into the Prop object.
     *
     * @param url for which channel we want getting messages and info about subscribe properties
     * @param deliverer which sequentialises incomming message delivery to consumers (not for signals)
     */
    public void registerListener(ChannelURL url, Dictionary prop, Deliver deliverer) throws CommunicationException {
        if (url == null)
          log_.panic("registerConsumer: Url is null");
        if (deliverer == null)
          log_.panic("registerConsumer: deliverer is null");

        // This key must equal the qos_ + topic string that upHandleEvent uses for lookup, or
        // incoming messages find no deliverer. On a duplicate, put has already replaced the
        // earlier deliverer before the panic is logged.
        if (deliverer_.put(url.getExpandedQOS() + url.getTopic(), deliverer) != null)
          log_.panic("registerConsumer: internal error: " + url);

        try {
          log_.junk("registerConsumer: dnSubscribe(", url, ")");
          dnSubscribe(url, prop);
        } catch (AlreadyRegisteredException e) {
          log_.panic("TOP.registerConsumer: " + url + " registered twice." + Config.LINE_SEPARATOR + e);
        }
    }

    /**
     * Unregister for messages with the specified stack, for the specified
     * channel.
     *
     * @param url for which channel we want getting messages
     */
    public void unregisterListener(ChannelURL url) throws CommunicationException {
        if (url == null)
          log_.panic("unregisterConsumer: Url is null");

        // The deliverer is removed before unsubscribing. Messages that arrive while dnUnsubscribe
        // runs are therefore treated as having no subscription.
        if (deliverer_.remove(url.getExpandedQOS() + url.getTopic())==null) {
          log_.panic("unregisterConsumer: " + url.getExpandedQOS() + url.getTopic() + " is not in the hashtable.");
        }
        try {
          log_.junk("unregisterConsumer: dnUnsubscribe(", url, ")");
          dnUnsubscribe(url);
        } catch (NotRegisteredException e) {
          log_.panic("unregisterConsumer: " + url + " is not subscribed." + e);
        }
    }

    /**
     * Put a message on a channel.
     *
     * @param url for which channel we want getting messages
     * @param object containing the body of the message
     * @param properties properties like TTL (TimeToLive slot)
     */
    public void publish(ChannelURL url, Serializable object, Dictionary properties)
      throws CommunicationException, NotRegisteredException {
        MessageEvent message;

        try {
            // A null object fails here with NullPointerException. Marshalling errors reach the
            // caller as CommunicationException.
            message = createMessageEvent(url, object, MessageEvent.tPush);
        }
        catch (IOException e) {
            String s = "createMessageEvent failed: " + e.toString();
            log_.warn(s);
            throw new CommunicationException(s);
        }

        // Properties are attached after the body is marshalled, and only then is the message
        // pushed down.
        message.setProperties(properties);
        dnPush(url, message);
    }

    /**
     * Send a request to a channel.
     *
     * @param url for which channel we want getting messages
     * @param object serializable request object to marshalled aka. serialized
     * @param properties properties like TTL (TimeToLive slot)
     * @return one Response object for each reply we got
     */
    public Vector request(ChannelURL url, Serializable object, Dictionary properties)
      throws CommunicationException, NotRegisteredException {
        MessageEvent message;

        try {
            message = createMessageEvent(url, object, MessageEvent.tPullRequest);
        }
        catch (IOException e) {
            String s = "createMessageEvent failed: "+ e.toString();
            log_.warn(s);
            throw new CommunicationException(s);
        }

        message.setProperties(properties);

        // One MessageEvent comes back per reply. If any single reply fails to unmarshal, the whole
        // result is abandoned with a CommunicationException.
        MessageEvent me[] = dnPull(url, message);
        Vector result = new Vector(me.length);
        for (int i = 0; i < me.length; i++) {
            try {
                result.addElement(new Response(createObject(me[i]), url, me[i].getSender()));
            } catch (IOException e) {
                throw new CommunicationException("IO failure upon un/marshalling: " +e);
            } catch (ClassNotFoundException e) {
                throw new CommunicationException("Class to unmarshall not found: " +e);
            }
        }
        return result;
    }

    /**
     * Register a ChannelViewChangeListener for the specified stack and channel
     *
     * @param key for which channel we want getting messages
     * @param listener which will get notifications we register a listener to this stack/channel combination
     */
    public void registerChannelViewChangeListener(ChannelURL key, ChannelViewChangeListener listener) {
        // Keyed by ChannelURL, so lookups rely on its equals and hashCode. A second registration
        // replaces the first listener before the panic.
        if (channelViewChangeListener_.put(key, listener) != null)
            log_.panic("registerChannelViewChangeListener: Already registered for topic'"
                + key.getTopic() + "'");
    }

    /**
     * Unregister a ChannelViewChangeListener from the specified stack and
     * channel. Must be called upon removal of a consumer, so that resource get
     * cleared when no longer needed.
     *
     * @param key for which channel we want getting messages
     * @param listener which will get notifications we ins't need anymore
     */
    public void unregisterChannelViewChangeListener(ChannelURL key,
						    ChannelViewChangeListener listener)
    {
        // Removal is by key alone, so whatever listener is stored for the key is removed.
        if (channelViewChangeListener_.remove(key)==null)
            log_.panic("unregisterChannelViewChangeListener: Not registered for '"
                + key + "'");
    }

    /**
     * Register a ChannelLostMessageListener for the specified stack and channel.
     *
     * @param key for which channel we want getting messages
     * @param listener which will be notified about lost messages on this stack/channel combination
     */
    public void registerChannelLostMessageListener(ChannelURL key,
						   ChannelLostMessageListener listener)
    {
	if (channelLostMessageListener_.put(key, listener) != null)
	    log_.panic("registerChannelLostMessageListener: Already registered for " +
		      "topic '" + key.getTopic() + "'");
    }

    /**
     * Unregister a ChannelLostMessageListener from the specified stack and
     * channel. Must be called upon removal of a consumer, so that resource get
     * cleared when no longer needed.
     *
     * @param key for which channel we want getting messages
     * @param listener which is no longer notified about lost messages
     */
    public void unregisterChannelLostMessageListener(ChannelURL key,
						     ChannelLostMessageListener listener)
    {
	if (channelLostMessageListener_.remove(key) == null)
	    log_.panic("unregisterChannelLostMessageListener: Not registered for '"
		      + key + "'");
    }

    /**
     * Register for signals with the specified stack, for the specified
     * channel. This is done quite like standard message consumption ;-)
     *
     * @param key for which channel we want getting signals
     */
    public void registerSignalListener(ChannelURL key, SignalListener listener) {

        if (signalListener_.put(key, listener) != null)
            log_.panic("registerSignalListener: Already registered for topic '"
                + key.getTopic() + "'");
    }

    /**
     * Unregister a SignalListener from the specified stack and channel. Must be
     * called upon removal of a consumer, so that resource get cleared when no
     * longer needed.
     *
     * @param key for which channel we want getting messages
     */
    public void unregisterSignalListener(ChannelURL key,
					 SignalListener listener)
    {
        if (signalListener_.remove(key) == null)
            log_.panic("unregisterSignalListener: Not registered for '"
                + key + "'");
    }

    /**
     * Should be called upon initialzation in order to get the stacks actual
     * top protocol object everything from upper layers has to be delivered to
     * first (sub.method-prefix: upXXX) everything from TOP + basic API functions
     * (publish/subscribe/...) needs to go through it (sub.method-prefix: dnXXX)
     *
     * @return Object which handles/redirects talker & listener requests
     */
    public ProtocolObject getTop() {
        return this;
    }

    /**
     * Find a ProtocolObject in the stack by name, starting here and going
     * downwards.
     *
     * @param name of the ProtocolObject we want to have
     * @return PrototolObject which we wanted by name, or 'null' if not in the
     *         stack
     */
    public ProtocolObject getProtocolObject(String name) {
       // Walks down the below_ links from this object and returns the first layer whose name
       // matches, or null at the bottom.
       ProtocolObject currentObject = this;
       while (currentObject != null) {
         if (currentObject.getName().equals(name)) {
           return currentObject;
         }
         else {
           currentObject = currentObject.below_;
         }
       }
       return null;
    }

      //
     //---------------------- Protected interface methods ----------------------
    //

    /**
     * When events come in from below, we have to deliver them to the
     * sequentializer - for this, this method is called.  Some control
     * events (like view changes, lost message events) are directly sent to the
     * appropriate laster, the application event (mesage, request, pullReply..)
     * are sent to the sequentializer which has been subscribed to the stack (it
     * was first created and then passed on)
     *
     * @param event as in the ProtocolEvent object
     */
    public void upHandleEvent(ProtocolEvent event) {

        ChannelURL key = event.getDestination();
	// key is the event destination. The signal, lost message and view cases replace it with the
	// channel carried in the event.
	switch (event.id()) {
	case ProtocolEvent.evMessage:
            {
	    MessageEvent messageEvent = (MessageEvent)event;
            // Looked up with qos_, so setQOS must have stored the same string that getExpandedQOS
            // produced when registering. A miss leaves deliverer null, and the
            // NullPointerException handler below reports it.
            Deliver deliverer = (Deliver) deliverer_.get(qos_ + key.getTopic());

	    try {
                ChannelURL sender = messageEvent.getSender();
                switch (messageEvent.getMsgType()) {
                    case MessageEvent.tPush:
                      {
                        PublishEvent pe = new PublishEvent(this, createObject(messageEvent), key, sender, this);
                        pe.setProperties(messageEvent.getProperties());
                        deliverer.deliverObject(pe);
                     }
                     break;
                 case MessageEvent.tPullRequest:
                      {
			  PullContext pc = messageEvent.getPullContext();
                          ReplyPortImpl rp = new ReplyPortImpl(pc);
                          RequestEvent re = new RequestEvent(this, createObject(messageEvent), key, sender, rp, this);
                          re.setProperties(messageEvent.getProperties());
                          deliverer.deliverRequest(re);
                          // The reply is sent only after deliverRequest returns, and only if the
                          // application replied. A failed send is logged and does not stop event
                          // handling.
                          if (rp.isReplied()) {
                            try {
			        dnPullReply(createMessageEvent(
					  pc.getReplyChannel(), pc.getObject(),
					  MessageEvent.tPullReply), pc, messageEvent);
                            } catch (IOException | CommunicationException e) {
                                log_.warn("Sending reply failed.");
                            } catch (Throwable t){
                                log_.warn("Exception upon sending replay: " + t.toString() +
				  Config.LINE_SEPARATOR + StacktraceHelper.printStacktrace(t));
                            }
                          }
                      }
                      break;
                  default:
                      log_.warn("Unknown MessageType = " + messageEvent.getMsgType());
                }
            } catch (IOException ie) {
                log_.warn("IO failure upon un/marshalling: ", ie);
            } catch (ClassNotFoundException ce) {
                log_.warn("Class to unmarshall not found: ", ce);
            } catch (NullPointerException npe) {
	    // A missing subscription and an application NullPointerException both land here, and the
	    // deliverer being null tells them apart.
	    if (deliverer == null) {
		log_.info("upHandleEvent: Messages received on channel " +
			  "without subscription: ", key);
	    } else {
		log_.warn("upHandleEvent: NullPointerException in application code during event handling: ", StacktraceHelper.printStacktrace(npe));
	    }
            } catch (Throwable t){
                log_.warn("Exception occured during Event delivery: " + t.toString() +
					      Config.LINE_SEPARATOR + StacktraceHelper.printStacktrace(t));
            }
            break;
            }
          case ProtocolEvent.evSignal:
	    {
            ProtocolSignalEvent se = (ProtocolSignalEvent) event;
            key = se.getChannel();

	    SignalListener listener = (SignalListener)signalListener_.get(key);
            // A signal with no registered listener is logged and dropped.
            if(listener != null) {
              try {
                SignalEvent signalEvent = new SignalEvent(this, se.getObject(),key, se.getCreator());
                listener.handleSignalEvent(signalEvent);
          } catch (Throwable t){
	      log_.warn("An exception occured upon LostMessageEvent delivery: " +
			t.toString() + Config.LINE_SEPARATOR +
			StacktraceHelper.printStacktrace(t));
              }
            }
            else {
                 log_.warn("upHandleEvent: message loss on channel ", key);
            }
            break;
            }
	case ProtocolEvent.evLostMessage:
	    {
	    ChannelLostMessageListener listener;
	    LostMessageEvent lm = (LostMessageEvent)event;

	    key = lm.getChannel();
	    listener = (ChannelLostMessageListener)channelLostMessageListener_.get(key);
	    if(listener != null) {
	      try {
		// The range of lost sequence numbers, from fromSeq to toSeq, is passed on unchanged.
		ChannelLostMessageEvent channelEvent =
		  new ChannelLostMessageEvent(this, key,
					      lm.getFromSeq(), lm.getToSeq(),
					      this);
		listener.handleChannelLostMessageEvent(channelEvent);
	      } catch (Throwable t){
		log_.warn(
		  "An exception occured upon LostMessageEvent delivery: " +
		  t.toString() + Config.LINE_SEPARATOR +
		  StacktraceHelper.printStacktrace(t));
	      }
	    } else {
	      log_.warn("upHandleEvent: message loss on channel ", key);
	    }
	    break;
	    }
	case ProtocolEvent.evView:
	    {
	    ViewEvent v = (ViewEvent)event;

	    key = v.getChannel();
	    ChannelViewChangeListener listener = (ChannelViewChangeListener)channelViewChangeListener_.get(key);
	    if(listener != null) {
		// The member snapshot is only kept while a view listener is registered. The first view for
		// a channel reports an empty old member list.
		ChannelViewMember [] oldMember = (ChannelViewMember[])channelViewMember_.get(key);
		if (oldMember == null)
		    oldMember = new ChannelViewMember[0];
		    ChannelViewMember [] temp = v.getMembers();
		    // A copy is stored so the next view change compares against this view, even if the
		    // event's array is later modified.
		    ChannelViewMember [] newMember = new ChannelViewMember[temp.length];
		    System.arraycopy(temp,0,newMember,0,newMember.length);
		    channelViewMember_.put(key, newMember);
                try {
		    ChannelViewChangeEvent channelViewChangeEvent =
		      new ChannelViewChangeEvent(this, key, oldMember,
						 v.getMembers(), v.getMyRank(),
						 this);
		    listener.handleChannelViewChangeEvent(channelViewChangeEvent);
                } catch (Throwable t){
                    log_.warn("An exception occured upon ChannelViewChangeEvent delivery: " + t.toString() +
					      Config.LINE_SEPARATOR + StacktraceHelper.printStacktrace(t));
                }
            }
            break;
            }
	default:
	    log_.info("Unknown event id = " + event.id());
            break;
	}
    }

    /**
     * This code checks if the object inside the message is externalizable or
     * serializable, then tries to write the object to the MessageEvent object
     * passed as a parameter.
     *
     * @param channel which destination will this message be forwarded to
     * @param object containing the body of the message
     * @return MessageEvent containing the serialized version of the object
     *         which was passed as a parameter
     */
    MessageEvent createMessageEvent(ChannelURL channel, Serializable object, int type)
      throws IOException
    {
        MessageEvent result = new MessageEvent(channel, this);
        ObjectOutputStream out = result.outStream();

        Class objClass = object.getClass();
        // The Externalizable check is cached for the last class. A different class triggers a
        // fresh check.
        if (objClass != prevClassChecked_) {
            isExternalizable_ = object instanceof Externalizable;
            prevClassChecked_ = objClass;
        }

        if(isExternalizable_) { // We can use the external interface of the object
            Class cl = object.getClass();

            if (cl == classBytesMessage) {
                out.writeByte(CODE_BytesMessage);
	    } else if (cl == classMapMessage) {
                out.writeByte(CODE_MapMessage);
	    } else if (cl == classObjectMessage) {
                out.writeByte(CODE_ObjectMessage);
	    } else if (cl == classStreamMessage) {
                out.writeByte(CODE_StreamMessage);
	    } else if (cl == classTextMessage) {
                out.writeByte(CODE_TextMessage);
	    } else if (cl == classMessage) {
                out.writeByte(CODE_Message);
            } else { // other externalizable classes carry their class name
                out.writeByte(CODE_EXTERNALIZED);
                if (objClass != prevClassExternalized_) {
                    prevClassExternalized_ = objClass;
                    classNameBytes_ = objClass.getName().getBytes();
                }
                out.writeInt(classNameBytes_.length);
                out.write(classNameBytes_);
            }
            ((Externalizable)object).writeExternal(out);
        }
        else { // We default to serialization
            out.writeByte(CODE_SERIALIZED);
            out.writeObject(object);
        }
	// Calls outStream again after the payload has been written. The message type is set last, and
	// request/reply handling depends on it.
	out = result.outStream();   // write event stuff and get the outStream
	result.setMsgType(type);    // needed for request/reply

        return result;
    }

    /**
     * This code gets a MessageEvent object. Then it looks at the object
     * contained within this MessageEvent if it is externalizable or
     * serializable. Than it tries to read the object contained within the
     * MessageEvent object.
     *
     * @param message MessageEvent object which contains the serialized object -
     *        aka. 'real object' i might want to have
     * @return 'real object' we wanted k it is already unpacked and ready for
     *         further handling
     */
    Object createObject(MessageEvent message) throws IOException, ClassNotFoundException {

        ObjectInputStream in = message.inStream();

        // The signed byte widens to a short, so CODE_SERIALIZED (-1) stays negative and takes the
        // readObject branch.
        short whichClass = in.readByte();

        if (whichClass >= 0) { // not serializable, but exernalizable
            log_.info("TOP.createObject: object is externalizable");
            Class cl;
            if (whichClass == CODE_BytesMessage) {
                cl = classBytesMessage;
            } else if (whichClass == CODE_MapMessage) {
                cl = classMapMessage;
            } else if (whichClass == CODE_ObjectMessage) {
                cl = classObjectMessage;
            } else if (whichClass == CODE_StreamMessage) {
                cl = classStreamMessage;
            } else if (whichClass == CODE_TextMessage) {
                cl = classTextMessage;
            } else if (whichClass == CODE_Message) {
                cl = classMessage;
            } else { // Here we get the class name from the message
                int len = in.readInt();
                byte [] classNameBytes = new byte[len];
                in.readFully(classNameBytes);
                // Decoded with the platform default charset, which must match the charset the
                // sender used.
                String className = new String(classNameBytes);
                log_.warn("TOP.createObject: class is ", className);
                // Loaded without running its initializers; only an Externalizable class is
                // instantiated.
                cl = Class.forName(className, false, TOP.class.getClassLoader());
                if (!Externalizable.class.isAssignableFrom(cl)) {
                    throw new IOException("TOP.createObject: class " + className + " is not Externalizable");
                }
            }
            Object o = null;
            try {
	        // Requires an accessible no-argument constructor. Any failure here is reported as an
	        // IOException.
	        o = cl.newInstance();
            } catch (Exception e) {
                throw new IOException("TOP.createObject: error from class.newInstance(): " + e.getMessage());
	    }
            ((Externalizable)o).readExternal(in);

            return o;
        } else {
            return in.readObject();
        }
    }

    public ChannelURL getStackURL() {
        return stackURL_;
    }

    public void setQOS(String qos) {
        qos_ = qos;
    }

    public String getQOS() {
        return qos_;
    }

    /**
     * Queries connect information from the stack and sends it upwards.
     * Temporarily hack applied: Possibility for to gain auto-registration for
     * stack register/unregister events. Currently the only fixed implementation
     * which is expected to be done is within the TOP
     */
    public void init() {
        Dictionary prop = new Hashtable();
        ProtocolObject top = getTop();
        // The stack URL is taken from the layers below before dnInit runs. It is needed afterwards
        // to subscribe and register on it.
        stackURL_ = dnGetStackURL();
        log_.info("init: dnGetStackURL: ", stackURL_);

        dnInit();

        // getTop always returns this, so top is never null. Only a non-null stack URL gets the
        // automatic subscribe and talker registration.
        if (!stackURL_.equals(ChannelURL.NULL_URL) && (top!=null)) {
            try {
              // temporarily hack
              top.dnSubscribe(stackURL_, prop);
              top.dnRegisterTalker(stackURL_, prop);
            } catch (Exception e) {
              log_.panic("init: cannot subscribe or register for ",stackURL_,": ",e);
            }
        }
    }

    /**
     * @param url of the channel we want to have in fully normalized form
     * @return new normalized URL
     */
    public ChannelURL normalizeURL(ChannelURL url) {
      log_.info("normalizeURL: ", url);
      try {
        return dnNormalize(url);
      } catch (NormalizationException e) {
        log_.panic("normalizeURL: cannot normalize URL ", url, ": ",e);
        // Reached only if log_.panic returns, and the caller then gets null.
        return null;
      }
    }

    /**
     * Terminates a stack -somehow ;-)
     */
    public void dispose() {
        log_.info("dispose");
        // Pending data is flushed before the layers below are terminated.
        dnFlush();
        dnTerminate();
    }

    /**
     * Clears every registration for the channel. Because the tables are static, this affects all
     * TOP instances. Each warning means a listener or deliverer was still registered.
     */
    public void disposeChannel(ChannelURL key) {
        channelViewMember_.remove(key);
        if (channelViewChangeListener_.remove(key) != null)
            log_.warn("disposeChannel: ChannelViewChangeListener removed for " + key);
        if (channelLostMessageListener_.remove(key) != null)
	    log_.warn("disposeChannel: ChannelLostMessageListener removed for " + key);
        if (signalListener_.remove(key) != null)
            log_.warn("disposeChannel: SignalListener removed for " + key);
        if (deliverer_.remove(key.getExpandedQOS() + key.getTopic()) != null)
            log_.warn("disposeChannel: Deliverer removed for " + key.getExpandedQOS() + key.getTopic());
    }

    public ChannelURL dnNormalize(ChannelURL url)
      throws NormalizationException
    {
      //note: TOP should be first in stack
      if (url.getQOS() == null) {
	// A URL without QOS gets ProtocolStackManager.DEFAULT_QOS before the lower layers normalize it
	// further.
	url = ChannelURLHelper.create(ProtocolStackManager.DEFAULT_QOS, url.getAddress(), url.getAddressParam(), url.getTopic());
      }
      if (below() != null) {
        return below().dnNormalize(url);
      } else {
        return url;
      }
    }
}

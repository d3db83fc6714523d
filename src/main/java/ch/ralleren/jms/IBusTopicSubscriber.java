/*
 * Adapts an iBus channel subscriber to the JMS TopicSubscriber contract. The constructor opens a
 * Channel from the topic's subscriber URL and registers this object for publish and lost-message
 * events. handlePublishEvent turns each event into an IBusMessage, copies event properties into
 * JMS headers and hands it to queueIncomingMessage. That method applies the header selector, the
 * optional body selector and the no-local filter, then either dispatches to the listener or puts
 * the message in a priority FIFOQueue read by the receive methods. The session supplies two lock
 * objects and records consumed messages, which rollbackOrRecover requeues as redelivered.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.PublishListener;
import ch.ralleren.ibus.Subscriber;
import ch.ralleren.ibus.util.FIFOQueue;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.internal.IBusProductConfig;
import ch.ralleren.jms.selector.IBusMessageSelector;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
  * javax.jms.TopicSubscriber implemented on top of an iBus channel.
 **/

/*
  Implementation notes:

  Synchronization is implemented in two ways:

  * Message queue operations are guarded by the session's queue
  synchronization object.
  * Listener upcalls (dispatchMessage / dispatchPendingMessages) are
  synchronized on the session's synchronization object.
*/

public class IBusTopicSubscriber
  implements TopicSubscriber, PublishListener, ChannelLostMessageListener {
  /**
   * Shared by all instances and created by the first constructor call.
   */
  private static Log log_;

  private IBusTopic topic_;

  private String name_; // durable subscription name
  private boolean isDurable_; // created with a subscription name
  private boolean noLocal_;

  /**
   * False until start(); while false, dispatchMessage queues incoming messages instead of calling
   * the listener.
   */
  private boolean started_ = false;

  private String messageSelectorString_;
  private IBusMessageSelector messageSelector_;
  /**
   * Null unless one of the setMessageBodySelector methods is called; it is applied only to message
   * types that support body selection.
   */
  private IBusMessageSelector messageBodySelector_;

  private MessageListener messageListener_;

  private boolean closed_ = false;
  private boolean transacted_ = false;
  private int acknowledgeMode_ = Session.AUTO_ACKNOWLEDGE;

  private IBusTopicSession session_; // parent session

  // avoid message cloning upon message receive()
  private boolean disableMessageClone_ = false;

  private final int queueCapacity_ = -1; // unbounded
  /**
   * Every put uses 10 - JMSPriority, so JMS priorities 0..9 land on queue priorities 10..1.
   */
  private FIFOQueue messageQueue_ = new FIFOQueue(queueCapacity_, 10);

  private Subscriber subscriber_; // underlying iBus channel for JMS topic

  // durable subscription names already in use
  private static final Hashtable durableSubscriptions_ = new Hashtable();

  // guards against recursive dispatching
  private boolean inDispatchMessage_ = false;

  /**
   * The empty selector string is treated as no selector by the main constructor, and noLocal is
   * false.
   */
  IBusTopicSubscriber(Topic topic, boolean transacted,
                      int acknowledgeMode,
                      IBusTopicSession session)
    throws JMSException {
    this(topic,
         (String) null,
         "",
         false,
         transacted,
         acknowledgeMode,
         session);
  }

  /**
   * A non-null name completes the full construction, including channel and listener registration,
   * then closes the subscriber again, drops its name and throws the unsupported-feature exception.
   */
  IBusTopicSubscriber(Topic topic,
                      String name,
                      boolean transacted,
                      int acknowledgeMode,
                      IBusTopicSession session)
    throws JMSException {
    this(topic,
         name,
         (String) null,
         false,
         transacted,
         acknowledgeMode,
         session);

    if (name != null) {
      close();
      // Dropping the name from the static table lets a later subscriber register it again without
      // the duplicate warning.
      durableSubscriptions_.remove(name);
      // throwOne never returns normally, so this constructor always ends in an exception when a
      // name is given.
      UnsupportedJMSFeatureException.throwOne("Features requiring the message hub " +
                                              "are not available in this version of iBus//JMS");
    }
  }


  IBusTopicSubscriber(Topic topic,
                      String messageSelector,
                      boolean noLocal,
                      boolean transacted,
                      int acknowledgeMode,
                      IBusTopicSession session)
    throws InvalidSelectorException, JMSException {
    this(topic, (String) null, messageSelector, noLocal, transacted,
         acknowledgeMode, session);
  }


  /**
   * Sets up filters, registers the durable name if any, then builds the iBus channel and
   * subscribes this object to it.
   */
  IBusTopicSubscriber(Topic topic,
                      String name,
                      String messageSelector,
                      boolean noLocal,
                      boolean transacted,
                      int acknowledgeMode,
                      IBusTopicSession session)
    throws
      InvalidSelectorException, JMSException {

    if (log_ == null) log_ = new Log("IBusTopicSubscriber");

    topic_ = (IBusTopic) topic;
    // Any non-null name counts as durable, including the empty string.
    isDurable_ = name != null;
    name_ = name;
    noLocal_ = noLocal;

    transacted_ = transacted;
    acknowledgeMode_ = acknowledgeMode;

    session_ = session;

    messageSelectorString_ = messageSelector;
    messageBodySelector_ = null;

    // Both null and "" leave messageSelector_ null, so queueIncomingMessage skips header
    // selection.
    if (messageSelector != null && !messageSelector.equals("")) {
      messageSelector_ = new IBusMessageSelector(messageSelector);
    } else {
      messageSelector_ = null;
    }

    // An empty name is not entered in the shared table.
    if (name_ != null && name_.length() > 0) {
      // A duplicate name only logs a warning; the put below then overwrites the existing entry.
      if (durableSubscriptions_.get(name_) != null) {
        log_.warn("Durable subscription '" + name_ + "' created twice");
      }
      durableSubscriptions_.put(name_, name_);
    }

    String iBusURL = topic_.getURL(IBusTopic.FOR_SUBSCRIBER);
    log_.info("iBusURL for ", topic, " = ", iBusURL);
    try {
      ChannelURL channelURL = new ChannelURL(iBusURL);
      Channel channel = new Channel(channelURL);
      subscriber_ = new Subscriber(channel);
      // The publish listener is registered before the lost-message listener; a
      // TooManyListenersException from either is turned into a JMS IllegalStateException.
      subscriber_.addPublishListener(this);
      channel.addChannelLostMessageListener(this);
    } catch (TooManyListenersException e) {
      throw new javax.jms.IllegalStateException("Too many listeners on topic " + topic);
    } catch (MalformedURLException e) {
      throw new IBusJMSIllegalArgumentException("Bad URL for topic " + topic);
    }
  }

  public void setMessageBodySelector(IBusMessageSelector s) {
    messageBodySelector_ = s;
  }

  /**
   * When true, the listener and the receive methods get the queued message object itself rather
   * than a clone.
   */
  public void setDisableMessageClone(boolean value) {
    disableMessageClone_ = value;
  }

  /**
   * Replaces any earlier body selector; the string is parsed here, not at delivery time.
   */
  public void setMessageBodySelector(String s) throws JMSException {
    messageBodySelector_ = new IBusMessageSelector(s);
  }

  /**
   * Delivers a message to the listener, or, with a null argument, drains messages already queued;
   * before start() it only queues.
   */
  private void dispatchMessage(IBusMessage message) {
    // While stopped, a null argument does nothing and a real message is queued by priority.
    if (!started_) {
      // queue incoming messages until start()
      if (message != null) {
        try {
          log_.warn("dispatchMessage: queueing msg because connection not started");
          synchronized (session_.getQueueSynchObject()) {
            // FIFOQueue serves its priority 1 first, so JMS priority 9 goes in as 1 and 0 as 10;
            // the same mapping is used at every put.
            messageQueue_.put(message, 10 - message.getJMSPriority());
          }
        } catch (JMSException e) {
          log_.warn("dispatchMessage: error in queue put");
        }
      }
      return;
    }

    // The session lock serialises listener upcalls across subscribers; Java monitors are
    // reentrant, so only a nested call on the same thread reaches the flag check below.
    synchronized (session_.getSynchObject()) {
      if (!inDispatchMessage_) {
        // A nested call, for example from rollbackOrRecover inside onMessage, only logs; the outer
        // loop picks up whatever that call queued.
        inDispatchMessage_ = true;

        if (message == null) {
          // A null argument means a flush request, as sent by start() and rollbackOrRecover.
          message = (IBusMessage) messageQueue_.tryGet(); // get() would hang here
        }

        try {
          // After each upcall the queue is polled again, so messages requeued during onMessage are
          // delivered before the lock is released.
          while (message != null) {
            try {
              if (!disableMessageClone_) {
                try {
                  // hand the listener its own copy of the message
                  message = (IBusMessage) message.clone();
                } catch (CloneNotSupportedException e) {
                }
              }
              // The message is recorded as consumed before the upcall, so rollbackOrRecover can
              // find it even if onMessage fails.
              session_.markConsumed(message, this);
              messageListener_.onMessage(message);
            } catch (Throwable t) {
              log_.warn("Error in onMessage upcall: " + t);
              if (acknowledgeMode_ == Session.AUTO_ACKNOWLEDGE) {
                // failed messages are not redelivered; warn on first delivery
                int deliveryCount = message.getJMSXDeliveryCount();
                // handlePublishEvent sets the count to 1, so the warning is logged for each failed
                // message with a count below 2.
                if (deliveryCount < 2) {
                  log_.warn("TopicSubscriber: messages are not re-dispatched after errors in onMessage()");
                }
              }
            }
            message = (IBusMessage) messageQueue_.tryGet();
            if (message != null) {
              log_.junk("New input available after onMessage()");
            }
          }
        } catch (Throwable t) {
          log_.warn("Error in onMessage or " + IBusProductConfig.productName() + ": " + t);
        } finally {
          // Cleared even after an error, so later calls can dispatch again.
          inDispatchMessage_ = false;
        }
      } else {
        log_.junk("recursive dispatchMessage in thread " + Thread.currentThread());
      }
    }
  }

  private void dispatchPendingMessages() {
    dispatchMessage(null);
  }

  public String getSubscriptionName() {
    // non-durable subscriptions have no name
    if (name_ == null)
      return "";
    else
      return name_;
  }


  public int getAcknowledgeMode() {
    return acknowledgeMode_;
  }

  public Topic getTopic() throws JMSException {
    return topic_;
  }

  public boolean getNoLocal() throws JMSException {
    return noLocal_;
  }

  public String getMessageSelector() throws JMSException {
    return messageSelectorString_;
  }

  public MessageListener getMessageListener() throws JMSException {
    return messageListener_;
  }

  /**
   * Setting a listener does not flush queued messages; that happens on start() or after
   * rollbackOrRecover. Once set, the receive methods throw.
   */
  public void setMessageListener(MessageListener listener) throws JMSException {
    messageListener_ = listener;
  }

  public Message receive() throws JMSException {
    if (messageListener_ != null) {
      throw new javax.jms.IllegalStateException("receive() not allowed after setMessageListener");
    }
    // Blocks until a message is queued; queue priority 1, which holds JMS priority 9, is served
    // first.
    IBusMessage message = (IBusMessage) messageQueue_.get(); // blocking read
    if (!disableMessageClone_) {
      try {
        message = (IBusMessage) message.clone();
      } catch (CloneNotSupportedException e) {
      }
    }
    session_.markConsumed(message, this);
    return message;
  }

  public Message receive(long timeOut) throws JMSException {
    if (messageListener_ != null) {
      throw new javax.jms.IllegalStateException("receive() not allowed after setMessageListener");
    }

    // Returns null on timeout; only a message that came back is marked consumed.
    IBusMessage message = (IBusMessage) messageQueue_.get(timeOut);
    if (!disableMessageClone_ && message != null) {
      try {
        message = (IBusMessage) message.clone();
      } catch (CloneNotSupportedException e) {
      }
    }
    if (message != null) session_.markConsumed(message, this);
    return message;
  }

  /**
   * Returns null immediately when the queue is empty.
   */
  public Message receiveNoWait() throws JMSException {
    if (messageListener_ != null) {
      throw new javax.jms.IllegalStateException("receive() not allowed after setMessageListener");
    }
    IBusMessage message = (IBusMessage) messageQueue_.tryGet(); // non-blocking read
    if (message != null) {
      if (!disableMessageClone_) {
        try {
          message = (IBusMessage) message.clone();
        } catch (CloneNotSupportedException e) {
        }
      }
      session_.markConsumed(message, this);
    }
    return message;
  }

  /**
   * Both channel listeners are removed before subscriber_ is cleared, since removal goes through
   * subscriber_; events still in flight are dropped by the closed_ check in handlePublishEvent.
   */
  public void close() throws JMSException {
    closed_ = true;
    topic_ = null;
    messageSelector_ = null;
    messageQueue_ = null;
    subscriber_.getChannel().removeChannelLostMessageListener(this);
    subscriber_.removePublishListener(this);
    subscriber_ = null;

    IBusTopicSession.noteSubscriberClose(this);
  }

  /**
   * The same local stack URL that isMessageLocal compares against a message's sender.
   */
  public String getURL() {
    return subscriber_.getChannel().getProtocolStack().getStackURL().toString();
  }

  /**
   * A message is local when its iBus sender URL equals this subscriber's stack URL; any failure
   * counts as not local, so the message is kept.
   */
  private boolean isMessageLocal(Message message) {
    ChannelURL myURL = subscriber_.getChannel().getProtocolStack().getStackURL();
    try {
      IBusMessage imsg = (IBusMessage) message;
      ChannelURL msgURL = imsg.getIBusSender();
      // A null sender URL throws here and is handled by the generic catch below, giving false.
      return msgURL.equals(myURL);
    } catch (ClassCastException e) {
      log_.info("isMessageLocal: Message isn't an IBusMessage");
      return false;
    } catch (Exception e) {
      log_.warn("isMessageLocal: " + e);
      return false;
    }
  }

  /**
   * Filters run in this order: header selector, body selector, no-local check; a message passing
   * all three goes to the listener if one is set, otherwise to the queue.
   */
  private void queueIncomingMessage(IBusMessage message) throws JMSException {
    try {
      if (messageSelector_ != null) {
        if (!messageSelector_.select(message)) {
          log_.info("message rejected by selector");
          return;
        }
      }

      if (messageBodySelector_ != null) {
        // Messages whose type does not support body selection pass through unfiltered.
        if (IBusMessageSelector.messageTypeBodySelectable(message)) {
          if (!messageBodySelector_.selectOnBody(message)) {
            log_.info("message body rejected by selector");
            return;
          }
        } else {
          log_.info("message body selection not supported for this message type");
        }
      }

      if (noLocal_ && isMessageLocal(message)) {
        log_.info("message rejected b/c local");
        return;
      }

      if (messageListener_ != null) {
        // With a listener set but the subscriber not started, dispatchMessage queues the message
        // instead of delivering it.
        dispatchMessage(message); // synchronizes on the session
      } else {
        synchronized (session_.getQueueSynchObject()) {
          messageQueue_.put(message, 10 - message.getJMSPriority());
        }
      }
    } catch (Throwable t) {
      // Any failure drops the message after logging.
      log_.warn("Exception while queueing incoming message: " + t.getMessage());
    }
  }

  /**
   * Builds a JMS message from an iBus publish event; events arriving after close() are ignored.
   */
  public void handlePublishEvent(PublishEvent event) {
    if (closed_) {
      log_.warn("Received message after close");
      return;
    }

    IBusMessage msg;

    // A native IBusMessage keeps its event and session acknowledger for acknowledgement, gets this
    // topic as destination if it has none, and starts with delivery count 1.
    if (event.getObject() instanceof IBusMessage) {
      msg = (IBusMessage) event.getObject();
      msg.setIBusEvent(event);
      msg.setMessageAcknowledger(session_);

      try {
        if (msg.getJMSDestination() == null) {
          msg.setJMSDestination(topic_);
        }
        msg.setJMSXDeliveryCount(1);
      } catch (JMSException e) {
        log_.panic("handlePublishEvent: " + e);
      }

    } else {
      log_.warn("Received message of class ", event.getObject().getClass().getName());
      log_.warn("Will repackage into a JMS-compatible IBusObjectMessage.");
      // Any other payload is wrapped as an object message; the cast requires it to be
      // Serializable.
      msg = new IBusObjectMessage((Serializable) event.getObject());
    }

    // copy iBus event properties into the JMS message headers
    Dictionary properties = event.getProperties();
    // Each property is optional and a missing key leaves that header unchanged. A value of the
    // wrong type throws at its cast and skips every later header: if "timestamp" holds an Integer,
    // no header from this block is copied.
    try {
      Long timestamp = (Long) properties.get("timestamp");
      if (timestamp != null) msg.setJMSTimestamp(timestamp.longValue());
      Long expiry = (Long) properties.get("expiry");
      if (expiry != null) msg.setJMSExpiration(expiry.longValue());
      Integer priority = (Integer) properties.get("priority");
      if (priority != null) msg.setJMSPriority(priority.intValue());
      Long messageID = (Long) properties.get("messageID");
      if (messageID != null) msg.setJMSMessageID(messageID.longValue());
      Boolean persistent = (Boolean) properties.get("persistent");
      // true maps to PERSISTENT, false to NON_PERSISTENT.
      if (persistent != null) msg.setJMSDeliveryMode(persistent.booleanValue() ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
    }
    catch (Throwable t) {
      log_.warn("Error while decoding iBus message properties: " + t.toString());
    }

    try {
      queueIncomingMessage(msg);
    } catch (JMSException e) {
      log_.warn("JMSException while queueing message: " + e.toString());
    }
  }

  // Requeues this subscriber's consumed messages as redelivered and removes
  // them from the given vector.
  void rollbackOrRecover(Vector consumedMessages) throws JMSException {
    // Holding the queue lock for the whole rebuild keeps receivers and incoming puts from seeing a
    // half-restored queue.
    synchronized (session_.getQueueSynchObject()) {
      // take out unread messages so they are put back after the consumed ones
      Vector unreadMessages = null;
      // The queue is emptied first so that, within one priority level, consumed messages are
      // served before ones never read.
      if (messageQueue_.size() != 0) {
        unreadMessages = new Vector(messageQueue_.size());
        IBusMessage message;
        while ((message = (IBusMessage) messageQueue_.tryGet()) != null) {
          unreadMessages.addElement(message);
        }
      }

      // requeue consumed messages that came from this subscriber
      int i = 0;
      // The index only advances on a skipped entry, because removal shifts later ones down: for
      // [A(this), B(other), C(this)], A is removed at 0, B is skipped, C is removed at index 1,
      // leaving [B].
      while (i < consumedMessages.size()) {
        IBusTopicSession.ConsumedMessage ms = (IBusTopicSession.ConsumedMessage) consumedMessages.elementAt(i);

        if (ms.getSubscriber() != this) {
          i++;
          continue;
        }

        IBusMessage message = ms.getMessage();

        // messages keep their original relative order
        consumedMessages.removeElementAt(i);

        // temporarily allow setting the redelivered header
        boolean wasSettable = message.getHeaderSettable();
        // The previous settable state is restored right after the redelivered flag is set.
        message.setHeaderSettable(true);
        message.setJMSRedelivered(true);
        message.setHeaderSettable(wasSettable);

        // Ordering is by queue priority first, so an unread JMS priority 9 message still comes
        // before a consumed priority 0 one.
        messageQueue_.put(message, 10 - message.getJMSPriority());
      }

      // now put any unread messages back into queue
      if (unreadMessages != null) {
        int size = unreadMessages.size();
        for (int k = 0; k < size; ++k) {
          IBusMessage message = (IBusMessage) unreadMessages.elementAt(k);
          messageQueue_.put(message, 10 - message.getJMSPriority());
        }
      }
    } // release synchronized

    // deliver the requeued messages to the listener
    if (messageListener_ != null) dispatchPendingMessages();
  }

  /**
   * Only listener delivery waits for start(); in receive mode the queue is filled and read
   * regardless.
   */
  public void start() {
    started_ = true;
    if (messageListener_ != null) dispatchPendingMessages();
  }

  /**
   * Messages that arrive for a listener while stopped accumulate in the queue until the next
   * start().
   */
  public void stop() {
    started_ = false;
  }

  // ChannelViewChangeListener and ChannelLostMessageListener propagation

  public void addChannelViewChangeListener(ChannelViewChangeListener listener)
    throws JMSException {
    // Listeners are attached to the underlying channel, so they get its events directly rather
    // than through this subscriber.
    Channel c = subscriber_.getChannel();
    c.addChannelViewChangeListener(listener);
  }

  public void removeChannelViewChangeListener(ChannelViewChangeListener listener)
    throws JMSException {
    Channel c = subscriber_.getChannel();
    c.removeChannelViewChangeListener(listener);
  }

  public void addChannelLostMessageListener(ChannelLostMessageListener listener)
    throws JMSException {
    Channel c = subscriber_.getChannel();
    c.addChannelLostMessageListener(listener);
  }

  public void removeChannelLostMessageListener(ChannelLostMessageListener listener)
    throws JMSException {
    Channel c = subscriber_.getChannel();
    c.removeChannelLostMessageListener(listener);
  }

  /**
   * Turns a gap in channel sequence numbers into a communications exception reported through the
   * session.
   */
  public void handleChannelLostMessageEvent(ChannelLostMessageEvent event) {
    IBusJMSCommunicationsException e = 
      new IBusJMSCommunicationsException("Lost messages " +
                                   event.getFirstSequence() +
                                   " to " + event.getLastSequence() +
                                   " on topic " + topic_,
                                   null,
                                   this,
                                   event);
    // Taken under the session lock so the report does not interleave with a listener upcall.
    synchronized (session_.getSynchObject()) {
      session_.onException(e);
    }
  }
}

/*
 * Implements a JMS topic session that creates publishers, subscribers, topics and message objects,
 * keeps the publishers and subscribers it made in two hashtables, and drives them as a group on
 * start, stop, commit, rollback and close. When the session is transacted or uses client
 * acknowledgement, subscribers report each delivered message through markConsumed into a shared
 * list. Acknowledge drops the front of that list, commit clears it, and rollback or recover hands
 * it back to every subscriber. A static list of live sessions lets a closing subscriber be removed
 * from every session. Most API calls throw IllegalStateException once close has run, and the
 * queue-only operations throw on every call.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.internal.IBusMessageAcknowledgeHandler;
import ch.ralleren.jms.internal.IBusProductConfig;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Implementing IBusMessageAcknowledgeHandler lets acknowledged messages call back into
 * onMessageAcknowledge on this session.
 */
public class IBusTopicSession implements TopicSession, IBusMessageAcknowledgeHandler {
    /**
     * Static, so one log is shared by every session; getLog hands out this same instance.
     */
    public static final Log log_ = new Log("IBusTopicSession");
    private boolean transacted_;
    private int acknowledgeMode_;

    /**
     * Set once in the constructor; when false, consumedMessages_ stays null and markConsumed and
     * onMessageAcknowledge return at once.
     */
    private boolean saveConsumedMessages_ = false;
    /**
     * Holds ConsumedMessage entries in the order markConsumed appended them, guarded by the
     * session's own monitor; close sets it to null.
     */
    private Vector consumedMessages_;

    /**
     * Each publisher is stored as both key and value, so the table works as a set and removal goes
     * by the object itself.
     */
    private Hashtable publishers_;
    private Hashtable subscribers_;

    private IBusTopicConnection connection_;

    /**
     * A separate lock handed out through getQueueSynchObject; nothing in this class locks on it.
     */
    private final Object queueSynchObject_ = new Object();
    private boolean closed_ = false;

    /**
     * Every session constructed and not yet closed: the constructor adds it, close removes it, and
     * noteSubscriberClose walks it under its own lock.
     */
    private static final Vector sessions_ = new Vector();

    /**
     * Builds a session with no connection that is not transacted and uses automatic
     * acknowledgement.
     */
    IBusTopicSession() throws JMSException {
        this(null, false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * @param transacted         if message delivery should be transactional or not
     * @param acknowledgeMode    Session.CLIENT_ACKNOWLEDGE: received messages not acknowledged but in queue until Message.acknowledge()
     *                           called
     *                           Session.AUTO_ACKNOWLEDGE : received messages automatically acknowledged
     *                           Session.DUPS_OK_ACKNOWLEDGE
     */
    IBusTopicSession(IBusTopicConnection connection, boolean transacted, int acknowledgeMode) throws JMSException {
        // Validation runs before any field is set, so an invalid mode throws before the session is
        // registered in sessions_; SESSION_TRANSACTED is rejected here even when transacted is
        // true.
        checkValidAcknowledgeMode(acknowledgeMode);

        transacted_ = transacted;
        acknowledgeMode_ = acknowledgeMode;

        // For example, (false, CLIENT_ACKNOWLEDGE) gives true, and (false, AUTO_ACKNOWLEDGE) gives
        // false, which leaves the list null for the session's whole life.
        saveConsumedMessages_ = transacted_ || (acknowledgeMode_ == Session.CLIENT_ACKNOWLEDGE);
        if (saveConsumedMessages_) {
            consumedMessages_ = new Vector();
        }

        subscribers_ = new Hashtable();
        publishers_ = new Hashtable();

        connection_ = connection;

        // From here the static list references the session until close removes it.
        sessions_.addElement(this);
    }

    /**
     * Returns the session itself, so markConsumed shares one monitor with the synchronized (this)
     * blocks in close, rollbackOrRecover and onMessageAcknowledge.
     */
    Object getSynchObject() {
        return this;
    }

    Object getQueueSynchObject() {
        return queueSynchObject_;
    }

    /**
     * Only the three non-transacted modes pass; SESSION_TRANSACTED or any other int returns false.
     */
    public static boolean isValidAcknowledgeMode(int acknowledgeMode) {
        return acknowledgeMode == Session.AUTO_ACKNOWLEDGE
                || acknowledgeMode == Session.CLIENT_ACKNOWLEDGE
                || acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE;
    }

    public static void checkValidAcknowledgeMode(int acknowledgeMode) throws JMSException {
        if (!isValidAcknowledgeMode(acknowledgeMode)) {
            Integer i = new Integer(acknowledgeMode);
            throw new IBusJMSIllegalArgumentException("Invalid acknowledgeMode: " + i.toString());
        }
    }

    //==========================
    // javax.jms.TopicSession API
    //==========================    
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        // The subscription name is kept on the subscriber, and unsubscribe later matches against
        // it.
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        IBusTopicSubscriber sub = new IBusTopicSubscriber(topic, name, transacted_, acknowledgeMode_, this);
        // Registration is what lets start, stop, rollback, recover and close reach this
        // subscriber.
        subscribers_.put(sub, sub);
        return sub;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
            throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        IBusTopicSubscriber sub =
                new IBusTopicSubscriber(topic, name, messageSelector, noLocal, transacted_, acknowledgeMode_, this);
        subscribers_.put(sub, sub);
        return sub;
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        // A Topic that is not an IBusTopic makes this cast throw ClassCastException.
        IBusTopic iTopic = (IBusTopic) topic;
        // The publisher gets only the transacted flag; commit and rollback below forward to it.
        IBusTopicPublisher pub = new IBusTopicPublisher(iTopic, transacted_);
        publishers_.put(pub, pub);
        return pub;
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        IBusTopicSubscriber sub = new IBusTopicSubscriber(topic, transacted_, acknowledgeMode_, this);
        log_.junk("Done creating sub");
        if (subscribers_ == null) {
            log_.warn("null subscribers list?");
        }
        subscribers_.put(sub, sub);
        return sub;
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        IBusTopicSubscriber sub =
                new IBusTopicSubscriber(topic, messageSelector, noLocal, transacted_, acknowledgeMode_, this);
        subscribers_.put(sub, sub);
        return sub;
    }

    /**
     * The generic Session methods cast the Destination to Topic and delegate, so passing a Queue
     * fails the cast.
     */
    public MessageProducer createProducer(Destination destination) throws JMSException {
        return createPublisher((Topic) destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return createSubscriber((Topic) destination);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        // Without an explicit flag, noLocal defaults to false.
        return createSubscriber((Topic) destination, messageSelector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
            throws JMSException {
        return createSubscriber((Topic) destination, messageSelector, noLocal);
    }

    // A topic session has no queues.

    public Queue createQueue(String queueName) throws JMSException {
        // Throws whether or not the session is closed.
        throw new javax.jms.IllegalStateException("createQueue called on a TopicSession");
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException("createTemporaryQueue called on a TopicSession");
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new javax.jms.IllegalStateException("createBrowser called on a TopicSession");
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new javax.jms.IllegalStateException("createBrowser called on a TopicSession");
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");
        // Temporary topics are not registered with the session, so close does nothing to them.
        return new IBusTemporaryTopic();
    }

    /**
     * An extra overload beyond the Session interface that wraps a given topic.
     */
    public TemporaryTopic createTemporaryTopic(IBusTopic t) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");
        return new IBusTemporaryTopic(t);
    }

    public Topic createTopic(String topicName) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusTopic(topicName);
    }

    public void unsubscribe(String name) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        // Only the first subscriber whose subscription name matches is closed and removed, and the
        // method returns at once, so the enumeration is not continued after the table changes.
        Enumeration e = subscribers_.elements();
        while (e.hasMoreElements()) {
            IBusTopicSubscriber sub = (IBusTopicSubscriber) e.nextElement();
            // Calling equals on the argument means a null name throws NullPointerException.
            if (name.equals(sub.getSubscriptionName())) {
                sub.close();
                subscribers_.remove(sub);
                return;
            }
        }

        //TODO: send unsubscribe message to message hub
        log_.warn("unsubscribe to message hub not implemented");
    }

    //=========================
    // javax.jms.Session API
    //=========================    
    public void close() throws JMSException {
        // The flag is set first so API calls made during closing already fail; close itself has no
        // closed check, so a second call just repeats the loops over empty tables.
        closed_ = true;

        Enumeration e = subscribers_.elements();
        while (e.hasMoreElements()) {
            IBusTopicSubscriber sub = (IBusTopicSubscriber) e.nextElement();
            sub.close();
        }
        subscribers_.clear();

        Enumeration e1 = publishers_.elements();
        while (e1.hasMoreElements()) {
            IBusTopicPublisher pub = (IBusTopicPublisher) e1.nextElement();
            pub.close();
        }
        publishers_.clear();

        // Once removed from the static list, noteSubscriberClose no longer reaches this session.
        sessions_.removeElement(this);
        // With the list gone, rollbackOrRecover, markConsumed and onMessageAcknowledge return
        // early; it is dropped under their lock.
        synchronized (this) {
            consumedMessages_ = null;
        }
    }

    /**
     * Publishers commit first, then consumed messages are discarded, so a later rollback has
     * nothing to redeliver.
     */
    public void commit() throws JMSException {

        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        log_.junk("commit()");
        if (!transacted_) {
            throw new javax.jms.IllegalStateException(
                    "call commit() on a non-transacted session (see also Message.acknowledge)");
        }

        //commit on all publishers
        Enumeration e = publishers_.elements();
        while (e.hasMoreElements()) {
            IBusTopicPublisher pub = (IBusTopicPublisher) e.nextElement();
            pub.commit();
        }

        // In a transacted session the list exists from construction, so it is null here only after
        // close.
        if (consumedMessages_ == null) return;

        //remove all
        consumedMessages_.removeAllElements();
    }

    /**
     * Creates a BytesMessage.
     * BytesMessage used to send a message containing a stream of uninterpreted
     * bytes.
     *
     * @see BytesMessage
     */
    public BytesMessage createBytesMessage() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusBytesMessage();
    }

    /**
     * Creates a MapMessage.
     * MapMessage used to send a self-defining set of name-value pairs where
     * names are String and values are Java primitive types.
     *
     * @see MapMessage
     */
    public MapMessage createMapMessage() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusMapMessage();
    }

    /**
     * Creates a Message.
     * The Message interface is a generic message body, used to build all other
     * messages from.  It can be used on its own to send a message with header
     * values and properties but no message body.
     *
     * @see Message
     */
    public Message createMessage() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusMessage();
    }

    /**
     * Creates an ObjectMessage.
     * ObjectMessage used to send a message containing a Java serializable
     * object.
     *
     * @see ObjectMessage
     */
    public ObjectMessage createObjectMessage() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusObjectMessage();
    }

    /**
     * Creates an initialized ObjectMessage.
     * ObjectMessage used to send a message containing a Java serializable
     * object.
     *
     * @see ObjectMessage
     */
    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusObjectMessage(object);
    }

    /**
     * Creates a StreamMessage.
     * StreamMessage used to send a self-defining stream of Java primitive
     * types.
     *
     * @see StreamMessage
     */
    public StreamMessage createStreamMessage() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusStreamMessage();
    }

    /**
     * Creates a TextMessage.
     * TextMessage used to send a message containing a String.
     *
     * @see TextMessage
     */
    public TextMessage createTextMessage() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusTextMessage();
    }

    public TextMessage createTextMessage(StringBuffer stringBuffer) throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return new IBusTextMessage(stringBuffer);
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        // The closed check happens inside the no-argument createTextMessage.
        TextMessage message = createTextMessage();
        message.setText(text);
        return message;
    }

    public MessageListener getMessageListener() throws JMSException {
        UnsupportedJMSFeatureException.throwOne("Application server support");
        return null;
    }

    /**
     * A transacted session reports SESSION_TRANSACTED whatever mode it stored; one built as (true,
     * CLIENT_ACKNOWLEDGE) reports SESSION_TRANSACTED.
     */
    public int getAcknowledgeMode() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return transacted_ ? Session.SESSION_TRANSACTED : acknowledgeMode_;
    }

    public boolean getTransacted() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        return transacted_;
    }

    /**
     * Allowed only when the session is not transacted; in AUTO_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE
     * mode the list is null, so rollbackOrRecover returns without doing anything.
     */
    public void recover() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        if (transacted_) {
            throw new javax.jms.IllegalStateException(
                    "call recover() on a transacted session "
                            + "(see also TopicConnection.createSession())");
        }

        rollbackOrRecover();
    }

    /**
     * Publishers roll back first, then the consumed messages are handed back to the subscribers.
     */
    public void rollback() throws JMSException {
        if (closed_) throw new javax.jms.IllegalStateException("Session was closed");

        if (!transacted_) {
            throw new javax.jms.IllegalStateException(
                    "call rollback() on a non-transacted session " + "(see also Message.acknowledge)");
        }

        //rollback on all publishers
        Enumeration e = publishers_.elements();
        while (e.hasMoreElements()) {
            IBusTopicPublisher pub = (IBusTopicPublisher) e.nextElement();
            pub.rollback();
        }

        rollbackOrRecover();
    }

    /**
     * Every subscriber receives the same full list, including entries delivered by other
     * subscribers; the list is emptied under the same lock, so no markConsumed call can slip in
     * between the hand-back and the clear.
     */
    private void rollbackOrRecover() throws JMSException {
        //hand all consumed messages back to the subscribers
        synchronized (this) {
            if (consumedMessages_ == null) return;

            Enumeration e = subscribers_.elements();
            while (e.hasMoreElements()) {
                IBusTopicSubscriber sub = (IBusTopicSubscriber) e.nextElement();
                sub.rollbackOrRecover(consumedMessages_);
            }
            consumedMessages_.removeAllElements();
        }
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        UnsupportedJMSFeatureException.throwOne("Application server support");
    }

    /**
     * Only logs a warning, naming the product.
     */
    public void run() {
        log_.warn("No application server support in " + IBusProductConfig.productName());
    }

    /**
     * Forwards to each registered subscriber without a closed check; after close the table is
     * empty, so this does nothing.
     */
    public void start() {
        Enumeration e = subscribers_.elements();
        while (e.hasMoreElements()) {
            IBusTopicSubscriber sub = (IBusTopicSubscriber) e.nextElement();
            sub.start();
        }
    }

    /**
     * Forwards to each registered subscriber without a closed check, the same way start does.
     */
    public void stop() {
        Enumeration e = subscribers_.elements();
        while (e.hasMoreElements()) {
            IBusTopicSubscriber sub = (IBusTopicSubscriber) e.nextElement();
            sub.stop();
        }
    }

    /**
     * called by IBusTopicSubscriber
     */
    void markConsumed(IBusMessage m, IBusTopicSubscriber s) {

        // The flag never changes after construction, so it can be read before taking the lock.
        if (!saveConsumedMessages_) return;

        synchronized (getSynchObject()) {
            if (consumedMessages_ == null) return;
            // Appending keeps delivery order, which onMessageAcknowledge relies on when it trims
            // from the front.
            consumedMessages_.addElement(new ConsumedMessage(m, s));
        }
    }

    /**
     * called by Message.acknowledge(); drops all consumed messages up to and including the given one
     */
    public void onMessageAcknowledge(IBusMessage message) throws javax.jms.IllegalStateException {

        // A closed session ignores acknowledgement silently instead of throwing.
        if (closed_) return;
        if (!saveConsumedMessages_) return; //no need to save messages if message.acknowledge() is never called

        synchronized (this) {
            if (consumedMessages_ == null) return;
            // Entries are removed from the front until the one identical (==) to the argument is
            // removed; with [A, B, C], acknowledging B removes A and B and leaves [C].
            while (!consumedMessages_.isEmpty()) {
                ConsumedMessage c = (ConsumedMessage) consumedMessages_.firstElement();
                IBusMessage m2 = c.getMessage();
                consumedMessages_.removeElementAt(0);
                if (m2 == message) {
                    return;
                }
            }
        }

        // Reached only when the whole list was drained without a match, so acknowledging an
        // unknown message empties the list and then throws.
        throw new javax.jms.IllegalStateException("acknowledge a message that's not in the message queue");
    }

    /**
     * object representing a consumed message
     * when consumed messages are not acknowledged lazily
     */
    public class ConsumedMessage {
        private IBusMessage message_;
        private IBusTopicSubscriber subscriber_;

        ConsumedMessage(IBusMessage m, IBusTopicSubscriber s) {
            message_ = m;
            subscriber_ = s;
        }

        public IBusMessage getMessage() {
            return message_;
        }

        public IBusTopicSubscriber getSubscriber() {
            return subscriber_;
        }
    }

    Log getLog() {
        return log_;
    }

    /**
     * Static, and removes the subscriber from every live session's table rather than only its
     * owner's; sessions that never held it are unaffected, since removing an absent key is a
     * no-op.
     */
    static void noteSubscriberClose(IBusTopicSubscriber sub) {
        synchronized (sessions_) {
            for (int i = 0; i < sessions_.size(); ++i) {
                IBusTopicSession s = (IBusTopicSession) sessions_.elementAt(i);
                s.removeSubscriber(sub);
            }
        }
    }

    private void removeSubscriber(IBusTopicSubscriber sub) {
        subscribers_.remove(sub);
    }

    void onException(javax.jms.JMSException exception) {
        // Forwards the exception to the connection given at construction.
        connection_.onException(exception);
    }
}

/*
 * Maps JMS topic publishing onto an iBus Publisher, bound to a channel built from the topic's
 * publisher URL. Every publish path ends in internalPublish. It writes the destination, delivery
 * mode, priority, expiration, ID and timestamp onto an IBusMessage (the caller's own, or a copy)
 * and onto the caller's message. It then sends at once through publishNow or, for a transacted
 * publisher whose topic bypasses the hub, queues the message until commit. For hub topics a
 * properties table carries time-to-live, priority, persistence and transaction markers, and the
 * hub's ID, timestamp and transaction context are read back from the same table. Publishing to an
 * explicit topic goes through a per-URL cache of child publishers, and commit and rollback reach
 * every child before acting on this publisher's own topic.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.Publisher;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.internal.JMSTransaction;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/** Implements the JMS interface TopicPublisher. */
public class IBusTopicPublisher extends IBusMessageProducer 
    implements TopicPublisher 
{
    private static final Log log_ = 
            new Log ("IBusTopicPublisher");

    private IBusTopic topic_;
    /**
     * Seeded from the topic and counted down by generateMessageID, so local IDs are negative and
     * falling: a seed of 0 gives -1, then -2, then -3.
     */
    private long msgIDSeq_;

    /**
     * Stays null when no topic was given, which leaves publishing to explicit topics only and
     * disables the view change listener methods without a topic argument.
     */
    private Publisher publisher_;
    
    /**
     * Child publishers keyed by each topic's publisher URL string; created lazily on the first
     * publish to an explicit topic and null until then.
     */
    private Hashtable dynamicPublishers_;
    private boolean transacted_;
    /**
     * Messages published in a transaction on a topic that bypasses the hub; filled by
     * internalPublish and emptied by commit or rollback.
     */
    private Vector messageQueue_;
    /**
     * Hub transaction context returned by the first transacted publish; while null, the next
     * transacted publish asks the hub to begin a transaction.
     */
    private JMSTransaction transaction_;
    private boolean disableMessageClone_ = false;

    private final String PUBLISHING_NON_PERSISTENT = 
        "Administered topic disables use of message hub, but publish(message, PERSISTENT, ...) called: sending non-persistent";

    /**
     * A publisher without a topic can publish only through child publishers created per explicit
     * topic.
     */
    IBusTopicPublisher (boolean transacted) 
        throws JMSException 
    {
        this (null, transacted);
    }

    /**
     * Header defaults and the ID seed come from the administered topic, and the iBus publisher is
     * built here, so a topic with a malformed URL fails construction.
     */
    IBusTopicPublisher (IBusTopic topic, boolean transacted) 
        throws JMSException 
    {
        topic_ = topic;
        transacted_ = transacted;
        msgIDSeq_ = 0;
        publisher_ = null;

        if (topic_ != null) {
            disableMessageID_ = topic_.getDisableMessageID();
            disableMessageTimestamp_ =
                topic_.getDisableMessageTimestamp();

            deliveryMode_ = topic_.getDeliveryMode();
            priority_ = topic_.getPriority ();
            timeToLive_ = topic_.getTimeToLive();

            msgIDSeq_ = topic_.getMsgIDSeq();
            publisher_ = createPublisher();    
        }
        
        dynamicPublishers_ = null;
    } /* IBusTopicPublisher() */


    public Topic getTopic () throws JMSException {
        return topic_;
    } /* getTopic() */

    public Destination getDestination () throws JMSException {
        return getTopic ();
    } /* getDestination() */

    public void setDisableMessageClone (boolean value) {
        disableMessageClone_ = value;
    } /* setDisableMessageClone() */

    /**
     * Pre-decrements, so the first ID is one below the topic's seed.
     */
    private long generateMessageID () {
        return --msgIDSeq_;
    } /* generateMessageID() */

    private String generateMessageIDString () {    
        return Long.toString (generateMessageID ());
    } /* generateMessageIDString() */


    private IBusTopicPublisher getPublisherForTopic (IBusTopic topic) 
        throws JMSException 
    {    
        IBusTopicPublisher p;
        IBusTopic it;

        /** Returns the cached publisher for the given topic, 
         *  creating one if none exists yet. */

        if (topic == null) {
            throw new IBusJMSIllegalArgumentException 
              ("Null topic passed to publish()");
        }

        it = topic;
        if ( dynamicPublishers_ == null ) {
            dynamicPublishers_ = new Hashtable();
        } 

        // Two IBusTopic objects with the same publisher URL share one child publisher.
        p = (IBusTopicPublisher) 
            dynamicPublishers_.get (it.getURL(IBusTopic.FOR_PUBLISHER));

        if (p == null) {
            log_.junk ("getPublisherForTopic: Creating new "+
                       "iBus publisher object for topic ", topic);
            // The child gets this publisher's transacted flag, so it keeps its own queue or hub
            // context, which this publisher's commit and rollback then drive.
            p = new IBusTopicPublisher (topic, transacted_);
            dynamicPublishers_.put (
                it.getURL(IBusTopic.FOR_PUBLISHER), p);
        }

        return p;
    } /* getPublisherForTopic() */


    /**
     * Builds ChannelURL, then Channel, then Publisher from the topic's publisher URL; only
     * MalformedURLException is mapped, to IBusJMSIllegalArgumentException.
     */
    private Publisher createPublisher () throws JMSException {
        IBusTopic t;
        String iBusURL;
        ChannelURL channelURL;
        Channel channel;
        Publisher pub;

        t = topic_;
        iBusURL = t.getURL(IBusTopic.FOR_PUBLISHER);
        log_.info ("iBusURL for ", topic_," = ", iBusURL);

        try {
            channelURL = new ChannelURL(iBusURL);
            channel = new Channel(channelURL);
            pub = new Publisher (channel);
        } catch (MalformedURLException e) {
            throw new IBusJMSIllegalArgumentException
                ("Bad URL for topic "+topic_);
        }
        return pub;
    } /* createPublisher() */


    /**
     * Uses the defaults taken from the topic at construction; the persistent-to-non-persistent
     * downgrade of the four-argument publish is not applied here.
     */
    public void publish (Message message) 
        throws JMSException 
    {
        if (topic_ == null) {
            throw new IBusJMSIllegalArgumentException
                ("No topic specified for publish");
        }
        internalPublish (message, deliveryMode_, priority_, 
                    timeToLive_, disableMessageID_,
                    disableMessageTimestamp_);
    } /* publish() */

    /**
     * An argument of -1 selects this publisher's default: publish(m, -1, 7, -1) keeps the default
     * delivery mode and time-to-live but sends with priority 7.
     */
    public void publish(Message message, int deliveryMode, 
                        int priority, long timeToLive) 
        throws JMSException 
    {
        if (deliveryMode == -1) {
            deliveryMode = deliveryMode_;
        }
        if (priority == -1) {
            priority = priority_;
        }
        if (timeToLive == -1) {
            timeToLive = timeToLive_;
        }
        IBusMessage.checkValidDeliveryMode (deliveryMode);
        if (topic_ == null) {
            throw new IBusJMSIllegalArgumentException
                ("No topic specified for publish");
        }

        // A persistent request on a topic that does not use the hub is logged and sent as
        // non-persistent.
        if ( (deliveryMode == DeliveryMode.PERSISTENT) &&
             (!topic_.getUseHub()) ) 
        {
            log_.warn (PUBLISHING_NON_PERSISTENT);
            deliveryMode = DeliveryMode.NON_PERSISTENT;
        }
        internalPublish (message, deliveryMode, priority,
                         timeToLive, disableMessageID_,
                         disableMessageTimestamp_);
    } /* publish() */

    /* Does the publishing for publish() methods above. */
    private void internalPublish (
                Message message, int deliveryMode, 
                int priority, long timeToLive,
                boolean disableMessageID,
                boolean disableMessageTimestamp) 
        throws JMSException     
    {
        Hashtable properties;
        long now;
        IBusMessage imsg;

        properties = null;
        // The properties table exists only for hub topics; without the hub, null reaches
        // publishNow.
        if (topic_.getUseHub()) {
            properties = new Hashtable(10);
            /** Create properties for communication with the hub. */
            properties.put ("timeToLive", new Long (timeToLive));
            properties.put ("priority", new Integer (priority));
            properties.put ("persistent", 
                     new Boolean 
                        (deliveryMode==DeliveryMode.PERSISTENT));
        }
        
		/** If message is already an IBusMessage just cast it, otherwise
		 *  create a new IBusMessage of correct JMS message body type
		 *  from the JMS message passed. */
		imsg = null;
		
		// A foreign message is copied into an IBusMessage; the header setters below write to
		// that copy and to the caller's original message as well.
		if (message instanceof IBusMessage) {
		    imsg = (IBusMessage) message;
		} else {
						
            /** Create new IBusMessage of correct body type. */
            imsg = IBusMessage.copy (message);
       }
       imsg.preparePublish ();

       // imsg's headers are opened for writing here and closed again after the message has been
       // sent or queued; the braces below only form a block.
       imsg.setHeaderSettable ( true );
       {
        imsg.setJMSDestination (topic_);
        imsg.setJMSDeliveryMode (deliveryMode);
        imsg.setJMSPriority (priority);
        message.setJMSDestination (topic_);
        message.setJMSDeliveryMode (deliveryMode);
        message.setJMSPriority (priority);

        now = System.currentTimeMillis();
        if (timeToLive == 0) {
            /** A time-to-live of zero means the message never expires. */
            imsg.setJMSExpiration(Long.MAX_VALUE);
            message.setJMSExpiration(Long.MAX_VALUE);
        } else {
            // Expiration is absolute: with now = 1000 and timeToLive = 500 it becomes 1500.
            imsg.setJMSExpiration(now + timeToLive);
            message.setJMSExpiration(now + timeToLive);
        }

        // Without the hub the ID comes from the local sequence; with the hub it is taken from the
        // hub's reply after publishing.
        if (!disableMessageID_ && !topic_.getUseHub()) {
            imsg.setJMSMessageID (generateMessageID());
            // The caller's message receives the same ID, read back from imsg.
            message.setJMSMessageID(imsg.getJMSMessageID());
        }

        if (!disableMessageTimestamp_) {
            imsg.setJMSTimestamp(now);
            message.setJMSTimestamp(now);
        }

        if (topic_.getUseHub()) {
            // The first transacted publish asks the hub to begin a transaction; later ones pass
            // the stored context so the hub ties them to it.
            if (transacted_) {
                if (transaction_ == null) {
                    /* Ask hub to begin transaction AND return 
                     * transaction context. */
                    properties.put (
                        "HUB.TRANSACTION.BEGIN",
                        Boolean.TRUE);
                } else {
                    /* Ask hub to treat message as 
                     * appropriate for given 
                     * transaction context. */
                    properties.put (
                        "HUB.TRANSACTION.CONTEXT",
                        transaction_);
                }
            }

            // The same properties table goes to the iBus publisher; the reads below expect
            // messageID, timestamp and the transaction context to be present in it afterwards.
            publishNow (imsg, properties);

            if (!disableMessageID_) {
                /** Messages sent through the hub always have 
                 *  the same jmsMessageID assigned to them as the 
                 *  UIDs under which they are stored in the hub.
                 *  So, if the user had called setDisableMessageID, 
                 *  we should not change the jmsMessageID. */

                Long messageID = 
                    (Long) properties.get (
                                "messageID");
                // Only imsg takes the hub's ID; the caller's message is left with whatever ID it
                // had.
                if (messageID != null) {
					imsg.setJMSMessageID (messageID.longValue());
				}
            }

            if (!disableMessageTimestamp_) {
                Long timestamp = 
                    (Long) properties.get (
                                "timestamp");
                if (timestamp != null) {
					imsg.setJMSTimestamp (timestamp.longValue());
					message.setJMSTimestamp (timestamp.longValue());
				}
            }

            /** Get transaction context */
            if (transacted_ && (transaction_ == null)) {
                // If the hub put no context in the table, transaction_ stays null and the next
                // transacted publish asks to begin again.
                transaction_ = (JMSTransaction) properties.get (
                            "HUB.TRANSACTION.CONTEXT");
            }

        } else {	
        /** Not using the hub */

            if (transacted_) {
                if (messageQueue_ == null) {
                    messageQueue_ = new Vector();
                }

                // Queued messages are cloned so later changes by the caller do not alter what
                // commit sends; a failed clone queues the caller's message, or the copy of a foreign
                // one, instead.
                if (!disableMessageClone_) {
                    try {
                        message = (IBusMessage) imsg.clone();
                    } 
                    catch (CloneNotSupportedException e) {
                    }
                }
                // With cloning disabled the same choice applies, so the queue receives the
                // caller's IBusMessage or the copy of a foreign message.
                messageQueue_.addElement (message instanceof IBusMessage ? message : imsg);
            } 

            /** Not using a transactional message hub */
            else {
                // A non-transacted publish without the hub is sent immediately with null
                // properties.
                publishNow (imsg, properties);
            }
        }
       }
       imsg.setHeaderSettable ( false );

    } /* internalPublish() */


    /**
     * CommunicationException becomes IBusJMSCommunicationsException with the cause linked;
     * NotRegisteredException becomes an internal exception. A message that is not Serializable
     * fails the cast with ClassCastException.
     */
    private void 
    publishNow (Message message, Hashtable properties) 
        throws JMSException
    {
        try {
            publisher_.publish ((Serializable) message, properties);
        } catch (CommunicationException e) {
            IBusJMSCommunicationsException e2 = 
                new IBusJMSCommunicationsException 
                ("Publish error", this, null, null);
            e2.setLinkedException (e);
            throw e2;
        } catch (NotRegisteredException e) {
            /** Should'nt happen */
            throw new IBusJMSInternalException
                ("iBus internal error: "+e.toString());
        }
    } /* publishNow() */

    /**
     * The topic's own delivery mode, priority and time-to-live are passed to the child, not this
     * publisher's defaults; a Topic that is not an IBusTopic fails the cast.
     */
    public void publish (Topic topic, Message message) 
        throws JMSException
    {
        /** Same as session.publish(message), except that topic 
         * is specified. */

        IBusTopic iTopic;
        IBusTopicPublisher p;

        iTopic = (IBusTopic) topic;
        p = getPublisherForTopic (iTopic);
        p.publish (message, iTopic.getDeliveryMode(), 
                            iTopic.getPriority(),
                            iTopic.getTimeToLive());
    } /* publish() */

    /**
     * Delivery mode and priority are validated before the child publisher is looked up or created;
     * the child's publish then applies its own -1 defaults and delivery-mode check.
     */
    public void publish (Topic topic, Message message, 
                    int deliveryMode, int priority, long timeToLive) 
        throws JMSException
    {
        IBusTopic iTopic;
        IBusTopicPublisher p;

        IBusMessage.checkValidDeliveryMode (deliveryMode);

        iTopic = (IBusTopic) topic;

        if ( (deliveryMode == DeliveryMode.PERSISTENT) &&
             (!iTopic.getUseHub()) ) 
        {
            log_.warn (PUBLISHING_NON_PERSISTENT);
            deliveryMode = DeliveryMode.NON_PERSISTENT;
        }

        IBusMessage.checkValidPriority (priority);

        p = getPublisherForTopic (iTopic);
        p.publish (message, deliveryMode, 
                    priority, timeToLive);
    } /* publish() */

    public void send (Message message) throws JMSException {
        publish (message);
    } /* send() */

    public void send (Message message, int deliveryMode, int priority,
                      long timeToLive) throws JMSException {
        publish (message, deliveryMode, priority, timeToLive);
    } /* send() */

    /**
     * The destination must be a Topic, since it is cast before publishing.
     */
    public void send (Destination destination, Message message)
        throws JMSException {
        publish ((Topic) destination, message);
    } /* send() */

    public void send (Destination destination, Message message,
                      int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        publish ((Topic) destination, message, deliveryMode, priority,
                 timeToLive);
    } /* send() */

    /**
     * Runs in three stages: commit every cached child, then commit the hub transaction for hub
     * topics, or else send the local queue.
     */
    public void commit() throws JMSException {
        log_.junk ("commit");

        // Commit is forwarded to each cached per-topic publisher; a publisher without its own
        // topic holds nothing else.
        if (dynamicPublishers_ != null) {
            IBusTopicPublisher pub;
            Enumeration e;

            e = dynamicPublishers_.elements();
            while (e.hasMoreElements()) {
                pub = (IBusTopicPublisher) e.nextElement ();
                pub.commit();
            }
        }
        if (topic_ == null) {
            return;
        } 

        // With the hub, a commit failure is logged and thrown on; the transaction context is kept.
        if (topic_.getUseHub()) {
            try {
                if (transaction_ != null) {
                    transaction_.commit ();
                }
            } catch (Exception e) {
                log_.warn ("Exception committing transaction: "+e);
                throw e;
            }

            return;
        }

        /** Not using a message hub -> use internal message queue */
        if (messageQueue_ != null) {
            Enumeration e;
            Message message;

            // Queued messages go out in publish order with no hub properties; the queue is cleared
            // only after every send succeeds, so a failure partway leaves all queued entries,
            // including those already sent.
            e = messageQueue_.elements();			
            while (e.hasMoreElements()) {
                message = (Message) e.nextElement ();
                publishNow (message, null);
            }
            messageQueue_.removeAllElements();
        }
    } /* commit() */

    /**
     * Same order as commit: roll back every child first, then roll back the hub transaction or
     * discard the local queue.
     */
    public void rollback() throws JMSException {
        log_.junk ("rollback");

        if (dynamicPublishers_ != null) {
            IBusTopicPublisher pub;
            Enumeration e;

            e = dynamicPublishers_.elements();
            while (e.hasMoreElements()) {
                pub = (IBusTopicPublisher) e.nextElement ();
                pub.rollback();
            }
        }
        if (topic_ == null) {
            return;
        } 

        if (topic_.getUseHub()) {
            try {
                if (transaction_ != null) {
                    transaction_.rollback();
                }
            } catch (Exception e) {
                log_.warn ("Exception rolling back transaction: "+e);
                throw e;
            }

            return;
        }

        /** Not using a message hub -> use internal message queue */
        if (messageQueue_ != null) {
            // Queued messages are dropped unsent.
            messageQueue_.removeAllElements(); 
        }
    } /* rollback() */



    // iBus extensions

    /** Adds a listener that gets informed about view changes.
        @see ChannelViewChangeListener */
     public void addChannelViewChangeListener (
                    ChannelViewChangeListener listener) 
                throws JMSException
    {
        Channel c;

		// Only a publisher created with a topic owns an iBus publisher and channel.
		if (publisher_ == null) {
			throw new IBusJMSIllegalArgumentException
				("No topic specified for publisher, so no "+
				 "view change support.");
		}

        c = publisher_.getChannel ();
        c.addChannelViewChangeListener ( listener );
    } /* addChannelViewChangeListener() */


     
    /** Removes a ChannelViewChangeListener. This has to 
     * be called to enable garbage collection of the listener. */
     public void removeChannelViewChangeListener (
					ChannelViewChangeListener listener) 
			throws JMSException 
	{
		Channel c;
		
		if (publisher_ == null) {
			throw new IBusJMSIllegalArgumentException
				("No topic specified for publisher, so no "+
				 "view change support.");
		}

		c = publisher_.getChannel ();
		c.removeChannelViewChangeListener (listener);
    } /* removeChannelViewChangeListener() */



    /**
     * Registers on the channel of the child publisher for that topic, creating the child if
     * needed, so later publishes to that topic use the same channel.
     */
    public void addChannelViewChangeListener (Topic topic,
                  ChannelViewChangeListener listener) 
				throws JMSException
    {
        IBusTopic iTopic;
        IBusTopicPublisher p;
        Channel c;

        iTopic = (IBusTopic) topic;
        p = getPublisherForTopic (iTopic);

        c = p.publisher_.getChannel ();
        c.addChannelViewChangeListener ( listener );

    } /* addChannelViewChangeListener() */


    /**
     * Looks the child up through the cache, so removing from a topic never used before first
     * creates its publisher.
     */
    public void removeChannelViewChangeListener (Topic topic,
                     ChannelViewChangeListener listener) 
                throws JMSException
    {
		IBusTopic iTopic;
		IBusTopicPublisher p;
		Channel c;
		
		iTopic = (IBusTopic) topic;
		p = getPublisherForTopic (iTopic);
		
		c = p.publisher_.getChannel ();
		c.removeChannelViewChangeListener (listener);
    } /* removeChannelViewChangeListener() */

} /* IBusTopicPublisher */

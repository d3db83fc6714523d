/*
 * Sends requests on a topic and waits for replies on a temporary topic given as JMSReplyTo. Each
 * request carries a one-byte sequence number as its correlation ID, and replies whose first
 * correlation byte differs are dropped as late. If a reply's correlation ID cannot be read, or the
 * first timed request gets no reply, the requestor switches to a fresh temporary topic per
 * request. The number of expected repliers used by requestMultiple is kept current by channel view
 * change events from the publisher, for which this object registers at construction.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.util.Log;

import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class IBusTopicRequestor implements ChannelViewChangeListener {
    private static final Log log_ = new Log ("IBusTopicRequestor");
    /**
     * Poll interval in milliseconds for waits with no caller timeout; when it passes in
     * request(Message), the request is sent again.
     */
    private static long WAIT_FOREVER_POLL = 10000L;

    private IBusTopicSession session_;
    private IBusTopic topic_;
    private TemporaryTopic tempTopic_;
    private TopicPublisher publisher_;
    private TopicSubscriber subscriber_;

    private int priority_;
    private int deliveryMode_;
    /**
     * Cycles 1 through 127 and then 0; the first request gets 1.
     */
    private byte requestSeq_;
    private boolean closed_;
    /**
     * True until the first non-null reply reaches checkSequenceNumber.
     */
    private boolean firstReply_;
    private boolean repliersUsingSequenceNumbers_;
    /**
     * Set by view change events; zero until the first event arrives.
     */
    private int numServers_;

    /**
     * Passed as the timeout, zero means wait for a reply from every known listener.
     */
    public static final long ALL_SERVERS = 0L;

    /**
     * The session must be an IBusTopicSession and its publisher an IBusTopicPublisher, since both
     * are cast; the requestor registers itself for view changes on that publisher's channel.
     */
    public IBusTopicRequestor (TopicSession session, Topic topic) 
        throws JMSException 
    {
        session_ = (IBusTopicSession) session;
        if (session_.getTransacted()) {
            log_.warn ("IBusTopicRequestor incompatible with "+
                            "transacted sessions.");
        }
        topic_ = (IBusTopic) topic;
        tempTopic_ = session_.createTemporaryTopic (topic_);
        publisher_ = session.createPublisher (topic);
        subscriber_ = session.createSubscriber (tempTopic_);
        priority_ = topic_.getPriority();
        deliveryMode_ = topic_.getDeliveryMode();
        closed_ = false;
        requestSeq_ = 0;
        firstReply_ = true;
        repliersUsingSequenceNumbers_ = true;
        numServers_ = 0;
        ( (IBusTopicPublisher) publisher_ ).addChannelViewChangeListener ( this );
    } /* IBusTopicRequestor() */

    public void setPriority (int priority) {
        /** priority_ is Extension !*/
        priority_ = priority;
    } /* setPriority() */

    public int getPriority() {
        /** priority_ is Extension !*/
        return priority_;
    } /* getPriority() */

    public void setDeliveryMode (int deliveryMode) {
        /** deliveryMode_ is Extension !*/
        deliveryMode_ = deliveryMode;
    } /* setDeliveryMode() */

    public int getDeliveryMode () {
        /** deliveryMode_ is Extension !*/
        return deliveryMode_;
    } /* getDeliveryMode() */

    /**
     * Errors are logged, not thrown, so the request can go out without a new correlation ID or
     * reply topic.
     */
    private void primeRequest (Message m) {
        try {
            if (!repliersUsingSequenceNumbers_) {
                /* Falling back to non-targeted addresses because 
                   replier does not understand our targeting scheme.
                   The previous request's topic is released first. */
                subscriber_.close();
                tempTopic_.delete();
                tempTopic_ = session_.createTemporaryTopic();
                subscriber_ = session_.createSubscriber (tempTopic_);
            }
            /* Roll over 127 to 0 */
            requestSeq_ = (byte) (requestSeq_==Byte.MAX_VALUE ? 0: requestSeq_+1);
            byte[] correlationID = new byte[1];
            correlationID[0] = requestSeq_;
            m.setJMSCorrelationIDAsBytes ( correlationID );
            m.setJMSReplyTo ( tempTopic_ );
        } catch (JMSException e) {
            log_.warn ("Exception in request(): "+e);
        }
    } /* primeRequest() */

    /**
     * A non-zero timeout is sent as the request's time-to-live, along with this requestor's
     * delivery mode and priority; zero uses the publisher's own defaults.
     */
    private void publish (Message message, long timeout) throws JMSException {
        primeRequest (message);
        try {
            if (timeout != 0) {
                publisher_.publish (message, deliveryMode_, 
                                    priority_, timeout);
            } else {
                publisher_.publish (message);
            }
        } catch (JMSException e) {
            log_.warn ("Exception in request(): "+e);
            throw e;
        }
    } /* publish() */

    /**
     * Returns false only for null or a sequence mismatch; a correlation ID that cannot be read
     * switches permanently to the topic-per-request model and accepts the reply.
     */
    private boolean checkSequenceNumber (Message m) {
        if (m == null) {
            return false;
        }
        firstReply_ = false;
        if (repliersUsingSequenceNumbers_) {
            try {
                byte[] correlationID = m.getJMSCorrelationIDAsBytes();
                log_.junk ("Correlation ID = ", new Byte(correlationID[0]));
                if (correlationID[0] != requestSeq_) {
                    log_.info
                        ("Ignoring reply with sequence number "+
                         correlationID[0]+" instead of expected "+
                         requestSeq_);
                    return false;
                }
            } catch (JMSException e) {
                log_.warn ("Repliers not using sequence numbers, "+
                           "using topic-per-request model");
                repliersUsingSequenceNumbers_ = false;
            }
        }
        return true;
    } /* checkSequenceNumber() */

    /**
     * Non-persistent requests wait in 10-second polls and are resent after each silent poll;
     * persistent ones, or those whose mode cannot be read, call receive(0), which blocks until a
     * message arrives.
     */
    public Message request (Message message) throws JMSException {
        Message reply;
        
        publish (message, ALL_SERVERS);
        long timeout = 0L;
        try {
            int deliveryMode = message.getJMSDeliveryMode();
            if (deliveryMode == DeliveryMode.NON_PERSISTENT)
                timeout = WAIT_FOREVER_POLL;
        } catch (JMSException e) {
        }
        for (;;) {
            reply = subscriber_.receive (timeout);

            if (reply != null) {
                if (checkSequenceNumber (reply)) {
                    break;
                }
                log_.info ("Ignoring late reply, waiting for next message");
                continue;
            }
            log_.info ("No reply, resending request.");
            // resent as it is, so replies to every earlier send keep the current sequence number
            publisher_.publish (message);
        }
        return reply;
    } /* request() */

    /**
     * Returns null on timeout; a timeout before any reply has ever been seen switches to
     * topic-per-request. Each receive starts the full timeout again, so every late reply extends
     * the wait.
     */
    public Message request (Message message, long timeout) 
        throws JMSException 
    {
        Message reply;
        
        if (closed_) {
            throw new javax.jms.IllegalStateException
                ("request() called after close()");
        }
        publish (message, timeout);

        for (;;) {
            reply = subscriber_.receive (timeout);
            
            if (reply == null) {
                if (firstReply_) {
                    repliersUsingSequenceNumbers_ = false;
                    log_.warn ("Assuming repliers not using sequence numbers, "+
                               "using topic-per-request model");
                }
                break;
            } 
            
            if (checkSequenceNumber (reply)) {
                break;
            }
            log_.info ("Ignoring late reply, waiting for next message");
        }
        return reply;
    } /* request() */

    /**
     * Collects replies until numServers_ have arrived, a receive returns nothing, or the time is
     * used up.
     */
    public Vector requestMultiple (Message message, long timeout) 
        throws JMSException 
    {
        long startTime;
        long endTime;
        long remainingTimeout;
        Vector replies;
        Message reply;
        
        if (closed_) {
            throw new javax.jms.IllegalStateException
                ("request() called after close()");
        }
        
        remainingTimeout = timeout;
        // A zero or negative timeout becomes an unbounded first wait; for zero (ALL_SERVERS) the
        // block below then replaces it with the poll interval.
        if (remainingTimeout <= 0) {
            remainingTimeout = Long.MAX_VALUE;
        }

        startTime = System.currentTimeMillis();           
        endTime = startTime + timeout;

        // A timeout such as Long.MAX_VALUE wraps endTime negative, so it is clamped to the largest
        // value.
        if (endTime < startTime) {
            // overflow
            endTime = Long.MAX_VALUE;
        } 
        replies = new Vector (10);
        
        publish (message, timeout);

        /* With ALL_SERVERS, wait for a reply from every known listener,
           polling so that a server dropping out ends the wait instead
           of blocking forever. */

        if (timeout == ALL_SERVERS) {
            log_.info ("ALL_SERVERS will wait for "+
                           numServers_+" replies");
            endTime = Long.MAX_VALUE;
            remainingTimeout = WAIT_FOREVER_POLL;
        } 

        while ((remainingTimeout > 0) || (timeout == ALL_SERVERS)) {
            
            reply = subscriber_.receive (remainingTimeout);

            if (reply == null) {
                break;
            } 

            if (checkSequenceNumber (reply)) {
                replies.addElement (reply);
                // With numServers_ still zero, the first accepted reply ends the wait.
                if (replies.size() >= numServers_) {
                    break;
                }
            } else {
                log_.info ("Ignoring late reply, waiting for next message");
            }

            // In ALL_SERVERS mode each later wait is one second, so a quiet second ends
            // collection; otherwise it is the time left, e.g. a 5000 ms timeout after 1200 ms
            // leaves 3800, and a non-positive value ends the loop.
            remainingTimeout = (timeout==ALL_SERVERS) ? 
                    1000 : endTime - System.currentTimeMillis();

            log_.info ("remainingTimeout = "+
                        ( remainingTimeout/1000.0 ) );
            
        } /* while */
        return replies;
    } /* requestMultiple() */

    /**
     * A second call throws; the subscriber is closed before its temporary topic is deleted, and
     * the publisher last.
     */
    public void close() throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException
                ("close() called twice");
        }
        closed_ = true;
        subscriber_.close();
        tempTopic_.delete();
        publisher_.close();
    } /* close() */

    /**
     * Replaces the expected reply count with the listener count reported by the channel.
     */
    public void handleChannelViewChangeEvent (ChannelViewChangeEvent event) {
        numServers_ = event.getNumListener();
        log_.info ("Now "+numServers_+" listeners");
    } /* handleChannelViewChangeEvent() */

} /* IBusTopicRequestor */

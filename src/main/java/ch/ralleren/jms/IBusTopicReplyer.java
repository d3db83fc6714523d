/*
 * Base class for request handlers: it subscribes to a topic, receives each request in onMessage,
 * runs the subclass's onRequest, and lets that handler answer once through reply(answer). The
 * answer is published to the request's JMSReplyTo topic with the request's correlation ID copied
 * onto it. Publishers for reply topics are cached per topic, evicted when the cache grows past a
 * limit, and closed on eviction or close. The inReply_ and didReply_ flags, set by onMessage,
 * confine reply(answer) to one call per handled request.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/** Implements an abstract class IBusTopicReplyer, which is a high level
 *  utility class for handling senders of targeted request messages 
 *  and for handling receivers of such messages.
 */
public abstract class IBusTopicReplyer 
                    implements MessageListener 
{
    private Topic topic_;
    private TopicSession session_;
    private TopicSubscriber subscriber_;
    private int maxPublishers_;
    private Hashtable publishers_;
    /**
     * Set by onMessage before onRequest runs and cleared after it returns.
     */
    private Message currRequest_;
    private boolean inReply_;
    private boolean didReply_;
    private static Log log_ = new Log ("IBusTopicReplyer");

    /**
     * The correlation ID is copied as bytes, so a requestor's one-byte sequence number comes back
     * unchanged; a failure to copy is logged and the reply is still published.
     */
    public static void reply (TopicPublisher pub, Message request, Message reply)
        throws JMSException
    {
        Topic replyTo;
        
        replyTo = (Topic) request.getJMSReplyTo();
		try {
			reply.setJMSCorrelationIDAsBytes 
                (request.getJMSCorrelationIDAsBytes());
		} catch (JMSException e) {
			log_.warn ("Error while copying correlation ID from request "+
						"to reply: ", e);
		}
        pub.publish (replyTo, reply);
    } /* reply() */

    public abstract void onRequest (Message request)
        throws JMSException;

    public void reply (Message answer)
        throws JMSException
    {
        TopicPublisher pub;
        if (!inReply_) {
            throw new javax.jms.IllegalStateException 
                ("IBusTopicReplyer.reply() called outside "+
                 "of message handler");
        }
        if (didReply_) {
            throw new javax.jms.IllegalStateException 
                ("IBusTopicReplyer.reply() called twice in message "+
                 "handler");
        }
        // Marked before publishing, so a reply whose publish fails still counts as the one reply.
        didReply_ = true;
        pub = getPublisherForTopic ((Topic) currRequest_.getJMSReplyTo());
        reply (pub, currRequest_, answer);
    } /* reply() */

    TopicPublisher getPublisherForTopic (Topic topic) 
        throws JMSException
    {
        TopicPublisher pub;
        
        // Keyed by the Topic object, so lookups rely on that type's equals and hashCode.
        pub = (TopicPublisher) publishers_.get (topic);
        if (pub != null) {
            return pub;
        }
        // Eviction starts only when the cache already exceeds the limit: with a limit of 10,
        // eleven publishers accumulate, and each later new topic first closes one and drops back
        // to ten.
        if (publishers_.size() > maxPublishers_) {
            reduceCache (1);
        }
        pub = session_.createPublisher (topic);
        publishers_.put (topic, pub);
        return pub;
    } /* getPublisherForTopic() */

    /**
     * Entries go in the Hashtable's key order, not by recent use.
     */
    public void reduceCache (int numToRemove) {
        Enumeration e;
        // A negative count, or one at least the cache size, empties the whole cache. Each
        // publisher removed is closed.
        if (numToRemove < 0 || numToRemove >= publishers_.size()) {
            numToRemove = publishers_.size();
        }
        e = publishers_.keys();
        while (numToRemove-- > 0) {
            try {
                ((TopicPublisher) publishers_.remove (e.nextElement())).close();
            } catch (JMSException je) {
                log_.warn ("Error in IBusTopicReplyer.reduceCache: ", je);
            }
        }
    } /* reduceCache() */

    /**
     * A JMSException from the handler is logged, not passed on; inReply_ is reset in finally so a
     * later reply() outside the handler is refused.
     */
    public final void onMessage (Message request) {
        inReply_ = true;
        didReply_ = false;
        currRequest_ = request;
        try {
            onRequest (request);
        } catch (JMSException e) {
            log_.warn ("Exception within onMessage: ", e);
        } finally {
            inReply_ = false;
        }
        currRequest_ = null;
    } /* onMessage() */

    /**
     * Each close failure is logged and the remaining publishers and the subscriber are still
     * closed; the reply cache is set to null afterwards.
     */
    public void close() {
        TopicPublisher pub;
        Enumeration e;

        topic_ = null;
        session_ = null;
          e = publishers_.elements();
        while (e.hasMoreElements()) {
            pub = (TopicPublisher) e.nextElement();
            try {
                pub.close();
            } catch (JMSException je) {
                log_.warn ("Error in IBusTopicReplyer.close: ", je);
            }
        }
          publishers_.clear();
        publishers_ = null;
        try {
            subscriber_.close();
        } catch (JMSException je) {
            log_.warn ("Error in IBusTopicReplyer.close: ", je);
        }
    } /* close() */
    
    /**
     * The subscriber is created and this object set as its listener here; the reply-publisher
     * cache limit starts at 10.
     */
    protected IBusTopicReplyer (Topic topic, TopicSession session)
        throws JMSException
    {
        this.topic_ = topic;
        this.session_ = session;
        this.subscriber_ = session.createSubscriber (topic);
		subscriber_.setMessageListener ( this ); 
        inReply_ = false;
        didReply_ = false;
        maxPublishers_ = 10;
        publishers_ = new Hashtable (maxPublishers_);
    } /* IBusTopicReplyer() */

    public TopicSession getSession() {
        return session_;
    } /* getSession() */
    
} /* IBusTopicReplyer */

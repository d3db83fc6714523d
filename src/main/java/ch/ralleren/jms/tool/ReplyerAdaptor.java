/*
 * Forwards each request this replyer receives to a ListenerReceiver's onRequest, and passes itself
 * so the receiver can reply through it and its session.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.jms.IBusTopicReplyer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicSession;

class
ReplyerAdaptor extends IBusTopicReplyer
{
    private ListenerReceiver receiver_;

    public ReplyerAdaptor(Topic topic, TopicSession session, ListenerReceiver receiver)
        throws JMSException
    {
        super (topic, session);
        receiver_ = receiver;
    }

    public void
    onRequest (Message message)
    {
        receiver_.onRequest (message, this);
    }
}

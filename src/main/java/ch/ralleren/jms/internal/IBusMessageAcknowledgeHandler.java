package ch.ralleren.jms.internal;

import ch.ralleren.jms.IBusMessage;

import javax.jms.JMSException;

/**
 * Acknowledges the messages of a session; a message hands itself to it in acknowledge().
 */
public interface IBusMessageAcknowledgeHandler {
    /**
     * Receives the message being acknowledged; a JMSException thrown here fails that
     * acknowledgement.
     */
    public void onMessageAcknowledge(IBusMessage message) throws JMSException;
}

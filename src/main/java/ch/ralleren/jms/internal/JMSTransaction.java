package ch.ralleren.jms.internal;

import javax.jms.JMSException;

/**
 * Transaction context of a transacted publisher that sends through the message hub.
 */
public interface JMSTransaction {
    /**
     * commit and rollback each end the current transaction context.
     */
    public void commit() throws JMSException;

    public void rollback() throws JMSException;
}

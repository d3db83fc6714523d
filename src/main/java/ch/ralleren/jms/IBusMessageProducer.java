package ch.ralleren.jms;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * This object implements the <tt>javax.jms.MessageProducer</tt> interface; the subclasses send.
 */

public abstract class IBusMessageProducer implements MessageProducer {
    /**
     * Header names kept as plain strings for package use.
     */
    static final String JMSMessageID = "JMSMessageID";
    static final String JMSTimeStamp = "JMSTimeStamp";

    /* objects can only be created internally */
    IBusMessageProducer() {
    }

    /**
     * Producer-wide defaults for the sending subclasses. They start as DeliveryMode.PERSISTENT,
     * priority 4, and timestamps and IDs enabled.
     */
    protected boolean disableMessageID_ = false;
    protected boolean disableMessageTimestamp_ = false; // enabled by default
    protected int deliveryMode_ = DeliveryMode.PERSISTENT;
    protected int priority_ = Message.DEFAULT_PRIORITY;
    /**
     * Here zero means no expiration, whereas IBusMessage represents no expiration as
     * Long.MAX_VALUE.
     */
    protected long timeToLive_ = 0;              // zero means no expiration

    /**
     * Set whether message IDs are disabled. If true, providers should ignore calls from
     * message producers to set message IDs.
     *
     * @param value - set to true if IDs are not required
     *
     * @exception JMSException if the JMS provider fails to set the disable ID flag due
     * to internal error
     */
    public void setDisableMessageID(boolean value) throws JMSException {
        // The flag is stored only. Acting on it is left to the subclasses.
        disableMessageID_ = value;
    }

    /**
     * Get whether message IDs are disabled.
     *
     * @return true if IDs are disabled
     */
    public boolean getDisableMessageID() {
        return disableMessageID_;
    }

    /**
     * Set whether message timestamps are disabled.
     *
     * @param value - set to true if timestamps are not required
     */
    public void setDisableMessageTimestamp(boolean value) {
        disableMessageTimestamp_ = value;
    }

    /**
     * Get whether message timestamps are disabled.
     *
     * @return true if timestamps are disabled
     */
    public boolean getDisableMessageTimestamp() {
        return disableMessageTimestamp_;
    }

    /**
     * delivery mode from the <tt>DeliveryMode</tt>.
     *
     * @param deliveryMode - the message delivery mode for this message producer;
     * legal values are DeliveryMode.NON_PERSISTENT and DeliveryMode.PERSISTENT
     *
     * @exception JMSException if the JMS provider fails to set the delivery mode
     * due to internal error or if an illegal value for the delivery mode is given
     *
     * @see javax.jms.DeliveryMode
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        // Validated before assignment, so an invalid mode throws and leaves the previous default
        // unchanged.
        IBusMessage.checkValidDeliveryMode(deliveryMode);
        deliveryMode_ = deliveryMode;
    }

    /**
     * Get the producer's delivery mode.
     *
     * @return delivery mode for this message producer
     *
     * @see javax.jms.DeliveryMode
     */
    public int getDeliveryMode() {
        return deliveryMode_;
    }

    /**
     * Set the producer's priority. The <tt>JMS</tt> API defines ten
     * levels of priority value, with 0 as the lowest priority and 9 as
     * the highest. Clients should consider priorities 0-4 as gradations
     * of normal priority and priorities 5-9 as gradations of expedited
     * priority.  Priority is set to 4 by default.
     *
     * @param value - the message producer's default priority
     * legal values are from 0 to 9
     *
     * @exception JMSException if the JMS provider fails to set the priority level
     * due to internal error or if an illegal value for the priority level is given
     */
    public void setPriority(int value) throws JMSException {
        // Only 0 to 9 is accepted. An out-of-range value throws and keeps the old priority.
        IBusMessage.checkValidPriority(value);
        priority_ = value;
    }

    /**
     * Get the message producer's priority.
     *
     * @return the message producer's default priority
     */
    public int getPriority() {
        return priority_;
    }

    /**
     * Set the default length of the time to live.
     * The default value of 0 implies no expiration of messages.
     *
     * @param timeToLive - the message producer's default time to live, in milliseconds
     */
    public void setTimeToLive(long timeToLive) {
        // Not validated. Any long, including a negative one, is stored as given.
        timeToLive_ = timeToLive;
    }

    /**
     * Get the default length of the time to live.
     *
     * @return the message producer's default time to live, in milliseconds
     */
    public long getTimeToLive() {
        return timeToLive_;
    }

    /**
     * Close the message producer.
     *
     * @exception JMSException if some internal error occurs
     */
    public void close() throws JMSException {
    }
}

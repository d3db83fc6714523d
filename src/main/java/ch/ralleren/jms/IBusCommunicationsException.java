package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelLostMessageEvent;

/**
   Exception carrying the publisher, subscriber and channel lost message
   event involved in a communication failure.

   @see ChannelLostMessageEvent
*/
public class IBusCommunicationsException extends IBusJMSException {
  /**
   * This field is public, unlike the other two, so it can be read or replaced directly without the
   * getter.
   */
  public IBusTopicPublisher publisher_;
  private IBusTopicSubscriber subscriber_;
  private ChannelLostMessageEvent event_;
  
  /**
     Returns a new instance of this class.
  */
  public IBusCommunicationsException(String message, IBusTopicPublisher publisher,
				     IBusTopicSubscriber subscriber, ChannelLostMessageEvent event) {
    super(message);
    publisher_ = publisher;
    subscriber_ = subscriber;
    event_ = event;
  }
  
  /**
     Returns the publisher that caused this exception to be thrown.
     
     @returns the publisher that caused this exception to be thrown.
  */
  public IBusTopicPublisher getPublisher() {
    return publisher_;
  }
  
  /**
     Returns the subscriber that caused this exception to be thrown.
     
     @returns the subscriber that caused this exception to be thrown.
  */
  public IBusTopicSubscriber getSubscriber() {
    return subscriber_;
  }
  
  /**
     Returns the event that caused this exception to be thrown.
     
     @returns the event that caused this exception to be thrown.
  */
  public ChannelLostMessageEvent getEvent() {
    return event_;
  }
}

/*
 * Carries the publisher, subscriber and lost-message event of a failed channel communication; they
 * are fixed at construction and read through getters, and the publisher field is also public.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelLostMessageEvent;

public class IBusJMSCommunicationsException extends IBusJMSException {
  
  public IBusTopicPublisher publisher_;
  private IBusTopicSubscriber subscriber_;
  private ChannelLostMessageEvent event_;
  
  public IBusJMSCommunicationsException(String message,IBusTopicPublisher publisher, IBusTopicSubscriber subscriber, ChannelLostMessageEvent event) {
    super(message);
    publisher_ = publisher;
    subscriber_ = subscriber;
    event_ = event;
  }
  
  public IBusTopicPublisher getPublisher() {
    return publisher_;
  }
  public IBusTopicSubscriber getSubscriber() {
    return subscriber_;
  }
  public ChannelLostMessageEvent getEvent() {
    return event_;
  }
}

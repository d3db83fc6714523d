package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

/**
 *
 * Class PublishEvent
 *
 * Event object for published messages.
 *
**/
public class PublishEvent extends SignalEvent {

  /**
   * originator of the message
   */
  protected ChannelURL sender_;

  /**
   * channel names where the message was published; sender names the origin passed in, which
   * getSender returns.
   */
  public PublishEvent(Object source, Object object, ChannelURL channel,
                      ChannelURL sender, ProtocolObject creator) {
    super(source, object, channel, creator);
    sender_ = sender;
  }

  /**
   * returns the sender (origin) of the message
   */
  public ChannelURL getSender() {
    return sender_;
  }
}

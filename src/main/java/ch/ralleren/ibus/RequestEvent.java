package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

/**
 *
 * Class RequestEvent
 *
 * Event object for requests.
 *
 * @see iBus
**/
public class RequestEvent extends SignalEvent {


    // instance variables

  /**
   * originator of request
   */

  protected ChannelURL sender_;

  /**
   * the ReplyPort for sending replies back
   */

  protected ReplyPort replyPort_;


  // construction

  public RequestEvent(Object source, Object signal, ChannelURL channel,
                      ChannelURL sender, ReplyPort replyPort,
                      ProtocolObject creator) {

    // This carries the requester's address and the port used for answering. According to the
    // ReplyPort interface, a second reply on the same port fails with AlreadyRepliedException.
    super(source, signal, channel, creator);
    sender_ = sender;
    replyPort_ = replyPort;
  }

  // methods

  /**
   * returns the sender (origin) of the request
   */
  public ChannelURL getSender() {
    return sender_;
  }

  /**
   * returns the ReplyPort to which replies can be sent
   */
  public ReplyPort getReplyPort() {
    return replyPort_;
  }


} // class

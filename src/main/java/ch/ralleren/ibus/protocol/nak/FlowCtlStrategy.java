package ch.ralleren.ibus.protocol.nak;

/** 
 * Represents a flow control strategy to be used by the NAK protocol. 
 * Note that this interface is synchronous and blocking. The NAK protocol
 * layer simply calls <code>doFlowCtl()</code> every time it is about to send
 * a message. Your <code>doFlowCtl()</code> can block and otherwise do 
 * arbitrary stuff.
 */

interface FlowCtlStrategy {
  /**
   * Called before every send and retransmit, while ChannelInfo's monitor is held.
   */
  public void doFlowCtl();
}

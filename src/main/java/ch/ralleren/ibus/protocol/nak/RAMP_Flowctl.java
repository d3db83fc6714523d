package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.util.Log;

/** this flow control strategy abetted by the concept of RAMP. 
  * It becomes passive here, i.e. it does not run as a separate thread,
  * but rather is called from within the nak layer every time a message is 
  * sent.
  * Note that this doesn't ensure that there is a minimum time 
  * between two consecutive packets. It barely ensures that there is a minimum 
  * time between two packets, if you send a lot of packets.
  */

class RAMP_Flowctl implements FlowCtlStrategy {

  
  private static final double slowStartFac_ = 1.8;
  private static final double maxLossIncrement_ = 20.0; // if the number of
                                                        // resent messages 
                        // grows more than that between two intervals, we slow
                        // down by slowStartFac_
  private double oldDelay_ = 50.0;      // the old delay value
  private double oldNumResent_;    // the no. of retransmits in previous round
  private static final double maxWeight_ = 100.0; // if message loss is
                                                  // more than maxLoss_, and
                        // the current weight is below that value, then
                        // it will be increased by 1/10 of itself for the next
                        // round.
  private static final double minWeight_ = 40.0;
  private final double alpha_, invAlpha_;
  /**
   * Static, so the weight is shared and adapted by the controllers of all channels.
   */
  private static double weight_ = maxWeight_;
  private static final double maxLoss_ = 0.07; // loss ratio above which the
                                               // weight is increased
  private static final double maxDelay_ = 500.0; // delay bound, currently
                                                 // not applied

  private static final double resetInterval_ = 2700; // interval for 
                                         // resetting all counters of
                         // ChannelInfo to 0
  private static final boolean doResetCounters_ = false; // CURRENTLY DISABLED
  private static final int optimalRounds_ = 10;
  private int rounds_ = optimalRounds_; // per channel, set from its epoch size
  ChannelInfo ci_; // the channelinfo of the chanel we are controlling here

  public final static Log log_ = new Log("RAMP_Flowctl", true);

  /**
   * Create a new flow controller
   * @param ci the channel info
   */

  public RAMP_Flowctl(ChannelInfo ci) {
    ci_ = ci;
    // rounds_ is 10 for epochs larger than 10 messages, otherwise 1.
    if (ci.getEpochSize() <= optimalRounds_)
      rounds_ = 1;


        // Integer division first, e.g. epoch 100 gives 1/(100/10) = 0.1 and alpha 0.9; epoch 5
        // gives 0.2.
        invAlpha_ = 1.0 / (ci.getEpochSize() / rounds_);
        alpha_ = 1.0 - invAlpha_;
  }


  /**
   * Do the flow control check. This method should be called every time a
   * a message is sent. It will then trigger the flow control strategy.
   */

  public void doFlowCtl() {
                
        // do flow control every rounds_ msgs
        if (ci_.getNumTotalSent() % rounds_ == 0) {
            
            double numSent = ci_.getNumTotalSent();
            double numResent = ci_.getNumTotalResent();
            
            double delay = 3.0;
            if (numSent > 0) {
                // Loss ratio times weight, e.g. 7 resent of 100 sent at weight 100 gives 7 ms.
                delay = numResent * weight_ / numSent;
            }
            // At numSent 0 with no resends the ratio is NaN, so neither branch changes the weight.
            // A weight just below 100 can rise to about 110.
            if (numResent / numSent > maxLoss_ && weight_ < maxWeight_) {
                weight_ *= 1.1;
            } 
            else if (numResent / numSent < maxLoss_ && weight_ > minWeight_) {
                weight_ *= 0.9;
            }
            
            // Smooths while resends grew by at most 20 since the last adjustment, e.g. 0.9*50 +
            // 0.1*7 = 45.7.
            if (numResent <= oldNumResent_ + maxLossIncrement_) {
                
                // message loss is in acceptable range, so slowly speed up
                delay = alpha_ * oldDelay_ + invAlpha_ * delay;
            } 
            else { // do slow start
                log_.info("doFlowCtl: high message loss. Slowing down by "
                        + slowStartFac_);
                delay = oldDelay_ * slowStartFac_;
            }
            oldDelay_ = delay;
            oldNumResent_ = numResent;
    }
    
        
    try {
        // Sleeps on every call, even between adjustments; the delay is truncated to whole
        // milliseconds.
        Thread.currentThread().sleep((int)oldDelay_);
    } catch (Exception e) {}
  }
}

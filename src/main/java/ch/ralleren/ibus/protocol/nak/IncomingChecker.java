package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.protocol.NAK;
import ch.ralleren.ibus.protocol.event.ViewEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/** contains per-channel information about received messages and allows 
  * chcecking for lost messages.
  */

public class IncomingChecker {
  
  /**
   * Create a new IncomingChecker
   * @param channel the channel
   * @param nak the NAK module
   */
  
  public IncomingChecker(ChannelURL channel, NAK nak) {
    channel_ = channel;
    nak_ = nak;
  }

    /**
     * Retrieve the channel
     */

  public ChannelURL getChannel() {
    return channel_;
  }

    /** 
     * Retrieve info about a sender
     * @param sender the sender's URL
     * @return the SenderInfo
     */

  public synchronized SenderInfo getSenderInfo(ChannelURL sender) {
    return (SenderInfo) senderInfos_.get(sender);
  }
  
    /**
     * Put a new sender info
     * @param si the SenderInfo
     */

  public synchronized void putSenderInfo(SenderInfo si) {
    // A sender must not already have an entry; a duplicate is reported through panic.
    if (senderInfos_.containsKey(si.getSender()))
      NAK.log_.panic("IncomingChecker.putSenderInfo: Internal error 1");
    
    senderInfos_.put(si.getSender(), si);
  }
  
  
  public synchronized void removeSenderInfo(ChannelURL sender) {
    senderInfos_.remove(sender);
  }
  
  
  /**
   * Existing SenderInfo objects are kept for talkers still present, so their state carries over
   * between views.
   */
  public synchronized void processView(ViewEvent v) {

    // Let's check whether all senders are still in the hashtable...
    for (Enumeration e = senderInfos_.elements(); e.hasMoreElements();) {
      SenderInfo si = (SenderInfo) e.nextElement();
      if (!v.containsTalker(si.getSender())) {
        senderInfos_.remove(si.getSender());
        NAK.log_.info("ChannelInfo.processView: talker ", 
                     si.getSender(), " has left");
      }
    }
        // add infos for talkers that have newly joined
        ChannelViewMember[] members = v.getMembers();
        for (int i = 0; i < members.length; i++) {
            if (members[i].isTalker()
                    && !senderInfos_.containsKey(members[i].getURL())) {
                // The containsKey check above keeps the duplicate check in putSenderInfo from
                // firing; the nested call reenters the same monitor.
                putSenderInfo(new SenderInfo(members[i].getURL(), 
                            channel_, nak_));
                NAK.log_.info("ChannelInfo.processView: new talker ",
                        members[i].getURL(), " has joined channel ", channel_);
            }
        }
  }

  // ----------------- instance variables --------------------------------  

  private Hashtable senderInfos_ = new Hashtable(8);  
  private final ChannelURL channel_; // channel we managed by this i.c.

    private NAK nak_;
   
  
}

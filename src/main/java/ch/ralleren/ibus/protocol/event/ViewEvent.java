package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.protocol.ProtocolStack;

/** This event is sent by bus protocol layers to notify
 * stack layers of changes to the group membership (listeners and talkers) on 
 * a channel. It contains an array of ViewMembers, represeting each 
 * listener and talker on the channel. Note that both the listeners and the
 * talkers fall into the same array.
 *
 *@see ChannelViewMember
 */

public class ViewEvent extends ProtocolEvent { 
   
  static final long serialVersionUID = -4120283233514434666L;

  /**
   * Defaults leave a view made by the default constructor with no members, so the counts return 0
   * and the lookups find nothing.
   */
  private int myRank_ = -1;
  private ChannelViewMember[] members_ = new ChannelViewMember[0]; 
  private int vid_ = -1;
  private ChannelURL channel_;

    /**
     * Create a new view event.
     * @param stack the stack where the event is originating
     * @param myRank the rank of the current member in the view
     * @param members a list of members in this view
     * @param vid the view id
     * @param channel the channel
     */

  public ViewEvent(ProtocolStack stack, int myRank, ChannelViewMember[] members, 
		int vid, ChannelURL channel) {
    // The stack must not be null, because its URL is read here.
    super(stack, stack.getStackURL()); 
    myRank_ = myRank;
    // The array is kept as passed, not copied, so the caller must not change it afterwards; a null
    // array makes every count and lookup throw.
    members_ = members;
    vid_ = vid;
    channel_ = channel;
  }

  /** 
   * Default constructor.
   */

  public ViewEvent() { 
  }
  
    /** 
     * Retrieve the rank of the current node in this view. 
     * @return the current node's rank
     */

  public int getMyRank() { return myRank_; }
  
    /**
     * Retrieve the number of members in this view.
     * @return number of members
     */

  public int getNumMembers() {
    return members_.length; 
  }
  
    /**
     * Retrieve a view member identified by its url.
     * @param member the member's URL
     * @return the ViewMember
     */

  public synchronized ChannelViewMember getMember(ChannelURL member) {
    for (int i = 0; i < members_.length; i++) {
      // Returns the first entry with an equal URL if the array holds duplicates.
      if (members_[i].getURL().equals(member))
	return members_[i];
    }
    return null;
  }

  /**
   * Retrieve a view member identified by its rank. The rank does not include 
   * the current node, as opposed to <code>getMyRank()</code>.
   @param index he index into the members array
   * @return the ViewMember
   */
  
  public synchronized ChannelViewMember getMember(int index) {
    // An index outside 0 to getNumMembers()-1 throws ArrayIndexOutOfBoundsException.
    return members_[index];
  }

  /** 
   * Retrieve all members of this view.
   * @return the array of view members
   */

  public ChannelViewMember[] getMembers() {
    // This is the internal array itself, so changes to it change this event.
    return members_;
  }
    /**
     * Does the view contain the given member?
     * @param member the url of the member
     * @return true, if this view contains the given member
     */

  public synchronized boolean containsMember(ChannelURL member) {
    for (int i = 0; i < members_.length; i++) {
      if (members_[i].getURL().equals(member))
	return true;
    }
    return false;
  }  
    /**
     * Does the view contain the given listener?
     * @param listener the url of the member
     * @return true, if this view contains the given listener
     */

  public synchronized boolean containsListener(ChannelURL listener) {
        for (int i = 0; i < members_.length; i++) {
            // Listener and talker flags are tested separately, so a member with both is counted by
            // numListeners and numTalkers alike.
            if ((members_[i].isListener()) && 
                    (members_[i].getURL().equals(listener)))
                return true;
        }
        return false;
    }
  
  /**
   * Retrieve the number of listeners currently in the view
   * @return number of listeners
   */
  
  public synchronized int numListeners() {
      int count = 0;
      for (int i = 0; i < members_.length; i++) {
          if (members_[i].isListener())
              count++;
      }
      return count;
  }
    /**
     * Does this view contain the given talker?
     * @param talker the url of the talker
     * @return true, if the view contains the given talker
     */

    public synchronized boolean containsTalker(ChannelURL talker) {
        for (int i = 0; i < members_.length; i++) {
            if ((members_[i].isTalker()) && 
                    (members_[i].getURL().equals(talker)))
                return true;
        }
        return false;
    }
  /**
   * Retrieve the number of talkers in this view
   * @return number or talkers currently in view
   */
  public synchronized int numTalkers() {
      int count = 0;
      for (int i = 0; i < members_.length; i++) {
          if (members_[i].isTalker())
              count++;
      }
      return count;
  }
  /** 
   * Retrieve the view id.
   * @return the view id
   */

  public synchronized int getViewID() {
    return vid_;
  }
  
  /**
   * Retrieve the channel for which this view is relevant
   * @return the channel's urj
   */
  
  public ChannelURL getChannel() {
          return channel_;
  }

  public int id() { 
    return evView;
  }
  

}

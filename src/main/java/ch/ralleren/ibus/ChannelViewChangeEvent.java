package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.ProtocolObject;

import java.util.Vector;

/**
 * <b>ChannelViewChangeEvent</b> describes a change of the membership
 * information in a channel.
 */
public class ChannelViewChangeEvent extends SignalEvent {
    protected ChannelViewMember[] oldMember_;
    protected ChannelViewMember[] newMember_;
    protected int myRank_;

    public ChannelViewChangeEvent(Object source, ChannelURL channel, ChannelViewMember oldMember[],
                                  ChannelViewMember newMember[], int myRank, ProtocolObject creator) {
        super(source, null, channel, creator);
        oldMember_ = oldMember;
        newMember_ = newMember;
        this.myRank_ = myRank;
    }

    /**
     * @return the rank of the receiving service in this channel
     */
    public int getMyRank() {
        return myRank_;
    }

    /**
     * Returns the number of services in the channel.
     */
    public int getTotalNumMembers() {
        // Counts only the new view, and includes the receiving service itself when it is a member.
        return newMember_.length;
    }

    /**
     * Returns the number of services left with this change.
     */
    public int getNumLeft() {
        // Builds the whole vector just to count it. Both arrays must be non-null, even when they
        // are empty.
        return getMembersLeft().size();
    }

    /**
     * Returns the number of services joined with this change.
     */
    public int getNumJoined() {
        return getMembersJoined().size();
    }

    /**
     * Returns a vector with all <code>ChannelViewMember</code> instances in the view.
     */
    public Vector getAllMembers() {
        Vector result = new Vector(newMember_.length);
        for (int i = 0; i < newMember_.length; i++) {
            result.addElement(newMember_[i]);
        }
        return result;
    }

    /**
     * Returns the requested member from this view, null if not present
     *
     * @param cu the channelURL to get information about
     */
    public ChannelViewMember getMember(ChannelURL cu) {
        // Matches by ChannelURL.equals(), which ignores the stack, so the first member whose
        // address and topic match is returned.
        for (int i = 0; i < newMember_.length; i++)
            if (newMember_[i].getURL().equals(cu))
                return newMember_[i];
        return null;
    }

    /**
     * Returns a vector with all <code>ChannelViewMember</code> instances that have joined (i.e. did not existed)
     * in the previous view and who exist in the new one.
     */
    public Vector getMembersJoined() {
        // Each new member is checked against every old one with equals(), which costs O(new ×
        // old). Order follows the new view.
        Vector result = new Vector();
        int n = 0;
        out:
        while (n < newMember_.length) {
            for (int o = 0; o < oldMember_.length; o++)
                if (newMember_[n].equals(oldMember_[o])) {
                    // A member present in both views is skipped. Continuing the labelled loop
                    // moves on to the next new member.
                    n++;
                    continue out;
                }
            result.addElement(newMember_[n]);
            n++;
        }
        return result;
    }

    /**
     * Returns a vector with all <code>ChannelViewMember</code> instances that left (i.e. disappeared)
     * since the arrival of the previous view.
     */
    public Vector getMembersLeft() {
        // Mirror of getMembersJoined(), with the roles of the two views swapped, so the result
        // keeps the old view's order.
        Vector result = new Vector();
        int o = 0;
        out:
        while (o < oldMember_.length) {
            for (int n = 0; n < newMember_.length; n++)
                if (newMember_[n].equals(oldMember_[o])) {
                    o++;
                    continue out;
                }
            result.addElement(oldMember_[o]);
            o++;
        }
        return result;
    }

    /**
     * Returns the number of services who offer talking capabilities with this change.
     */
    public int getNumTalker() {
        int result = 0;
        for (int i = 0; i < newMember_.length; i++)
            if (newMember_[i].isTalker())
                result++;
        return result;
    }

    /**
     * Returns the number of services who offer listening capabilities with this change.
     */
    public int getNumListener() {
        int result = 0;
        for (int i = 0; i < newMember_.length; i++)
            if (newMember_[i].isListener())
                result++;
        return result;
    }

    /**
     * Provides a detailed String description of this change.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(500);
        sb.append("ChannelViewChangeEvent for channel ");
        sb.append(getChannelURL());
        sb.append(Config.LINE_SEPARATOR);
        Vector allMembers = getAllMembers();
        for (int i = 0; i < allMembers.size(); i++) {
            ChannelViewMember m = (ChannelViewMember) allMembers.elementAt(i);
            sb.append("     ");
            sb.append(m.getURL());
            sb.append(" (");
            sb.append(m.getURL().getAddress());
            sb.append(")");
            // A member that is both prints two spaces before "talker".
            sb.append(m.isListener() ? " listener " : " ");
            sb.append(m.isTalker() ? " talker" : "");
            sb.append(Config.LINE_SEPARATOR);
        }
        return sb.toString();
    }
}

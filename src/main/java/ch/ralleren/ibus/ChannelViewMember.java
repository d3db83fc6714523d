package ch.ralleren.ibus;

import java.io.Serializable;

/**
 * A member of a channel's view: its URL and whether it listens, talks or both.
 */
public class ChannelViewMember implements Serializable {
    protected ChannelURL url_;
    protected boolean isListener_;
    protected boolean isTalker_;

    public ChannelViewMember(ChannelURL url, boolean isListener, boolean isTalker) {
        url_ = url;
        isListener_ = isListener;
        isTalker_ = isTalker;
    }

    public ChannelURL getURL() {
        return url_;
    }

    public boolean isListener() {
        return isListener_;
    }

    public boolean isTalker() {
        return isTalker_;
    }

    /**
     * Two members are equal when they have equal URLs and the same roles.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ChannelViewMember))
            return false;
        ChannelViewMember m = (ChannelViewMember) o;
        // A null URL equals only another null URL; the roles must match as well.
        return isListener_ == m.isListener_ && isTalker_ == m.isTalker_
            && (url_ == null ? m.url_ == null : url_.equals(m.url_));
    }

    public int hashCode() {
        // Multiplying by 4 frees the two low bits for the roles (listener adds 2, talker adds 1),
        // so equal members hash alike.
        return (url_ == null ? 0 : url_.hashCode()) * 4 + (isListener_ ? 2 : 0) + (isTalker_ ? 1 : 0);
    }
}

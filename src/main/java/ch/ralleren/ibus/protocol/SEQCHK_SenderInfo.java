package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;

class SEQCHK_SenderInfo
{
    SEQCHK_SenderInfo (ChannelURL channel, ChannelURL sender, SEQCHK SEQCHK)
    {
	channel_ = channel;
	sender_ = sender;
	// The value -1 marks a sender from whom no message has come yet; SEQCHK relies on it.
	lastInOrderSeq_ = -1;
	SEQCHK_ = SEQCHK;
    }

    protected ChannelURL getChannel ()
    {
	return channel_;
    }

    protected ChannelURL getSender ()
    {
	return sender_;
    }

    protected long getLastInOrderSeq ()
    {
	return lastInOrderSeq_;
    }

    protected void setLastInOrderSeq (long s)
    {
	lastInOrderSeq_ = s;
    }

    protected void incLastInOrderSeq ()
    {
	// This only moves the count on by one, so callers must check that the arrival matches
	// lastInOrderSeq_ + 1.
	lastInOrderSeq_++;
    }

    private ChannelURL channel_;      // channel in which sender_ sends
    private ChannelURL sender_;       // sender this object represents
    private long lastInOrderSeq_;     // last seq nr received in order

    private SEQCHK SEQCHK_;              // reference to owner object
}

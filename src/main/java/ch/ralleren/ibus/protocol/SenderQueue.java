/*
 * Collects the fragments of one message in arrival order and, when assembleMessage is called,
 * joins their payloads into one buffer, unpacks it into a copy of the first fragment's
 * MessageEvent and hands that to the layer above the owning FRAG. Each fragment's stream holds an
 * int length followed by that many bytes. The caller decides when the queue is complete; count and
 * order are not checked here.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.io.IOException;
import java.util.Vector;

class SenderQueue
{
    protected SenderQueue (FRAG master)
    {
	master_ = master;
	queue_ = new Vector (20, 100);
    }

    protected void appendFragment (MessageEvent msg)
    {
	queue_.addElement (msg);
    }

    protected int size ()
    {
	return queue_.size ();
    }

    protected void assembleMessage ()
    {
	MessageEvent msg =
	    new MessageEvent ((MessageEvent) queue_.firstElement ());
	MessageEvent frag = null;
	// Capacity is fragment count times FRAG's fragSize_: 3 fragments of size 1000 give 3000 bytes,
	// which bounds every length read below.
	byte msgData[] = new byte[queue_.size ()*master_.fragSize_];
	int nr;
	int fragSize = -1, index = 0;

	FRAG.log_.junk ("assembleMessage: size: assembling "
			+ queue_.size () + " fragments");
	for (int i = 0 ; i < queue_.size () ; i++) {
	    frag = (MessageEvent) queue_.elementAt (i);
	    try {
		fragSize = frag.inDataStream ().readInt ();
		FRAG.log_.junk ("SenderQueue.assembleMessage: frag size: " + fragSize);
		// A negative length or one that would overrun the buffer abandons the whole message;
		// nothing is passed up and the queue is left as it was.
		if (fragSize < 0 || fragSize > msgData.length - index) {
		    FRAG.log_.warn ("assembleMessage: invalid fragment size "
				     + fragSize,
				     " at offset " + index);
		    return;
		}
		// A single read may return fewer bytes than asked, and that also drops the message as a
		// short fragment.
		nr = frag.inDataStream ().read (msgData, index, fragSize);
		if (nr != fragSize) {
		    FRAG.log_.warn ("assembleMessage: short fragment. Read "
				     + nr,
				     " instead of " + fragSize);
		    return;
		}
	    }
	    catch (IOException e) {
		FRAG.log_.panic ("assembleMessage: in.readInt: ", e);
	    }
	    // index ends as the total payload, e.g. 1000 + 1000 + 400 gives 2400, so unpack sees only
	    // the filled part of the buffer.
	    index += fragSize;
	}

	FRAG.log_.info ("assembleMessage: passing up a message of " + index,
			 " bytes");
	try {
	    msg.unpack (msgData, index);
	}
	catch (Exception e) {
	    // Should not happen with our own data.
	    FRAG.log_.panic ("assembleMessage: internal error: ", e);
	}
	if (master_.above () != null ) {
	    master_.above ().upHandleEvent (msg);
	}
    }

    /** List containing MessageEvents of fragments that make up the message. */

    private Vector queue_;

    private FRAG master_;
}

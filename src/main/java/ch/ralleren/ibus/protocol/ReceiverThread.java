/*
 * A daemon thread that loops receiving datagrams on one socket, asks its IPMCAST owner to unpack
 * each into a MessageEvent, and hands the carried event to the owner only when the message's
 * destination is among the owner's subscriptions. stopRunning only clears a flag that is checked
 * before each receive, so a thread blocked in receive leaves after its next packet or error.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

class ReceiverThread
extends Thread
{
    protected ReceiverThread (IPMCAST master, DatagramSocket socket)
    {
	setName (new StringBuffer ("IPMCAST.ReceiverThread.").append (getName ()).toString ());
	master_ = master;
	socket_ = socket;

	setDaemon (true);
    }

    public void run ()
    {
	IPMCAST.log_.info ("run: entering");

	while (keepRunning_) {
	    // A fresh buffer of the largest datagram each pass keeps earlier packets from being
	    // overwritten after being handed on.
	    byte[] buf = new byte[IPMCAST.maxDatagramSize_];
	    DatagramPacket pack = new DatagramPacket (buf, buf.length);
	    try {
		socket_.receive (pack);
	    }
	    catch (Exception e) {
		IPMCAST.log_.info ("ReceiverThread.run: socket_.receive: ", e);
		// A failed receive skips to the next pass rather than ending the loop, so only
		// keepRunning_ stops the thread.
		continue;
	    }
	    MessageEvent msg = master_.unpackMessage (pack);
	    if (msg != null) {
		IPMCAST.log_.junk (new StringBuffer ("ReceiverThread.run: got event type ").append (msg.getEvent ().id ()).toString (), ", from ", msg.getSender (), new StringBuffer (", seq ").append (msg.getSeqNum ()).toString ());

		// Messages for unsubscribed channels are dropped here, and only the inner event, not the
		// wrapping message, is passed on.
		if (master_.getSubscriptions ().contains (msg.getDestination ())) {
		    master_.putEvent (msg.getEvent ());
		}
	    }
	}

	IPMCAST.log_.junk (new StringBuffer ("run: exiting thread for port ").append (socket_.getLocalPort ()).toString ());
    }

    void stopRunning ()
    {
	keepRunning_ = false;
    }

    private IPMCAST master_;

    private DatagramSocket socket_;

    private boolean keepRunning_ = true;
}

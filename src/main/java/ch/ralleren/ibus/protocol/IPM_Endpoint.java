/*
 * Holds the state shared by UDP endpoints: a socket, its port, an optional receiver thread and a
 * count of subscriptions. joinSocket and leaveSocket do nothing here; subclasses override them.
 * IPMCAST uses the count to decide when to close the endpoint.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

abstract class IPM_Endpoint {
	protected IPM_Endpoint(IPMCAST master) {
		master_ = master;
	}

	protected void startReceiverThread() {
		IPMCAST.log_.junk(new StringBuffer(
				"startReceiverThread: starting rcv threads for ").append(
				port_).toString());
		// The receiver thread gets the master and this socket, so received datagrams go back to
		// IPMCAST.
		receiver_ = new ReceiverThread(master_, socket_);
		receiver_.setPriority(Thread.NORM_PRIORITY);
		receiver_.setDaemon(true);
		receiver_.start();
	}

	protected void joinSocket(String address) throws CommunicationException,
			SocketException, UnknownHostException, AlreadyRegisteredException {
	}

	protected void leaveSocket(ChannelURL url) throws CommunicationException,
			SocketException, UnknownHostException, NotRegisteredException {
	}

	/**
	 * IPMCAST closes and removes the endpoint when this count drops back to 0.
	 */
	protected void incNumSubscriptions() {
		numSubscriptions_++;
	}

	protected void decNumSubscriptions() {
		numSubscriptions_--;
	}

	protected int getNumSubscriptions() {
		return numSubscriptions_;
	}

	/**
	 * Returned as an Integer because IPMCAST uses it directly as a key in its port tables.
	 */
	protected Integer getPort() {
		return port_;
	}

	protected String getAddress() {
		return socket_.getLocalAddress().getHostAddress();
	}

	protected void close() {
		if (receiver_ != null) {
			receiver_.stopRunning();
			socket_.close();
		}
	}

	private ReceiverThread receiver_;
	private int numSubscriptions_;

	protected Integer port_;
	protected DatagramSocket socket_;
	protected IPMCAST master_;
}

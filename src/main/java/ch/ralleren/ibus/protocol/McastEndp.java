/*
 * Wraps a MulticastSocket for IPMCAST, either as a send-only socket or with a receiver thread. It
 * joins a group when the first subscription to that address is added and leaves it when the last
 * one is removed. It decides this from IPMCAST's subscription count.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

class McastEndp extends IPM_Endpoint {
	protected McastEndp(IPMCAST master, int port, boolean receiver)
			throws SocketException {
		super(master);

		try {
			socket_ = new MulticastSocket(port);
		} catch (IOException e) {
			log_.panic("McastEndp: cannot create UDP socketMulticastSocket: ",
					e);
			throw new SocketException("McastEndp: " + e);
		}
		if (master.getDefaultInterface() != null) {
			try {
				((MulticastSocket) socket_).setInterface(master
						.getDefaultInterface());
			} catch (SocketException e) {
				log_.warn("McastEndp: cannot set interface: ", e);
			}
		}
		// Read back from the socket, so a requested port 0 becomes the port the system actually
		// assigned.
		port_ = new Integer(socket_.getLocalPort());
		log_.junk(new StringBuffer("McastEndp: port = ").append(port_)
				.toString());

		if (receiver)
			startReceiverThread();
	}

	protected void joinSocket(String address) throws CommunicationException,
			SocketException, UnknownHostException, AlreadyRegisteredException {
		super.joinSocket(address);
		// dnSubscribe records the subscription before calling this, so a count of 1 means this is
		// the first subscription to the address. A failed join is only logged, and the
		// subscription still stands.
		if (master_.subscriptionsForAddr(address) == 1) {
			try {
				log_.junk("joinSocket: joining ", address);
				((MulticastSocket) socket_).joinGroup(InetAddress
						.getByName(address));
			} catch (SocketException e) {
				log_.warn("joinSocket: joinGroup: ", e);
			} catch (IOException e) {
				log_.warn("joinSocket: joinGroup: ", e);
			}
		}
	}

	protected void leaveSocket(ChannelURL url) throws CommunicationException,
			SocketException, UnknownHostException, NotRegisteredException {
		super.leaveSocket(url);
		// dnUnsubscribe removes the subscription first, so a count of 0 means no subscription to
		// this address remains.
		if (master_.subscriptionsForAddr(url.getAddress()) == 0) {
			log_.junk("leaveSocket: leaving ", url.getAddress());
			try {
				((MulticastSocket) socket_).leaveGroup(InetAddress
						.getByName(url.getAddress()));
			} catch (IOException e) {
				log_.warn("leaveSocketjoinSocket: joinGroup: ", e);
			}
		} else {
			log_.junk("leaveSocket: won't leave ", url.getAddress());
		}
	}

    public static final Log log_ = new Log("McastEndp",false);


}

package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Defines a UDP_endpoint which can register a talker and/or subscribe
 * listeners for one specific address. This allows the forwarding of message
 * from upper layers to the correct channel (according to the destination of
 * the message)
 *
 */
class UDPEndp extends IPM_Endpoint
{
    /**
     * Wraps an already bound socket. The port is read back from the socket, which also covers
     * sockets bound to an ephemeral port.
     */
    protected UDPEndp(IPMCAST master, DatagramSocket s) {
        super(master);
        socket_ = s;
        port_ = new Integer(s.getLocalPort());
        log_.junk("UDPEndp: port = " + port_);

        startReceiverThread();
    }

    /**
     * Constructor for UDP_endpoint.
     *
     * @param master instance which we obey us send messages to upper layers
     * @param port local port the socket is bound to
     * @param address which is used for publish/receive messages
     */
    protected UDPEndp(IPMCAST master, int port, String address)
            throws CommunicationException, SocketException,
		   AlreadyRegisteredException {
        super(master);
        InetAddress inetAddr = null;
        if (master.getDefaultInterface() != null) {
	    log_.info("UDPEndp: the default interface was set to ",
		      master.getDefaultInterface());
	    inetAddr = master.getDefaultInterface();
        } else {
	    log_.info("UDPEndp: using one local interface via URL");
	}

        // Binds to the master's default interface if one is set, otherwise to all local addresses.
        // Port 0 picks a free port, which is why the actual port is read back below.
        socket_ = inetAddr == null ? new DatagramSocket(port) : new DatagramSocket(port, inetAddr);
        port_	= new Integer(socket_.getLocalPort());
        log_.junk("UDPEndp: port = " + port_);

        // Started last, so the receiver thread sees socket_ and port_ already set.
        startReceiverThread();
    }

    public static final Log log_ =  new Log("UDPEndp", false);
}

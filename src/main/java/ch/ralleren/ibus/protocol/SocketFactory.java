package ch.ralleren.ibus.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Base defining interface for socket factories.
 */

public interface SocketFactory {

    /**
     * Creates a server socket.
     *
     * @param port socket's port
     * @return new instance of <code>ServerSocket</code>
     * @throws IOException socket creation failed
     */
    ServerSocket createServerSocket (int port)
    throws IOException;

    /**
     * Creates a server socket.
     *
     * @param port socket's port
     * @param backlog socket's backlog
     * @return new instance of <code>ServerSocket</code>
     * @throws IOException socket creation failed
     */
    ServerSocket createServerSocket (int port, int backlog)
    throws IOException;

    /**
     * Creates a server socket accepting connections
     * to a specific network interface.
     *
     * @param port socket's port
     * @param backlog socket's backlog
     * @param bindAddr local bind address (network interface)
     * @return new instance of <code>ServerSocket</code>
     * @throws IOException socket creation failed
     */
    ServerSocket createServerSocket (int port, int backlog,
				     InetAddress bindAddr)
    throws IOException;

    /**
     * Creates a socket.
     *
     * @param host remote host
     * @param port remote host's port
     * @return new instance of <code>Socket</code>
     * @throws UnknownHostException host could not be found
     * @throws IOException socket creation failed
     */
    Socket createSocket (String host, int port)
    throws UnknownHostException, IOException;

    /**
     * Creates a socket.
     *
     * @param address remote host's internet address
     * @param port remote host's port
     * @return new instance of <code>Socket</code>
     * @throws IOException socket creation failed
     */
    Socket createSocket (InetAddress address, int port)
    throws IOException;

    /**
     * Creates a socket.
     *
     * @param host remote host
     * @param port remote host's port
     * @param localAddr local address (network interface) to connect to
     * @param localPort local port to connect to
     * @return new instance of <code>Socket</code>
     * @throws IOException socket creation failed
     */
    Socket createSocket (String host, int port, InetAddress localAddr,
			 int localPort)
    throws IOException;

    /**
     * Creates a socket.
     *
     * @param address remote host's internet address
     * @param port remote host's port
     * @param localAddr local address (network interface) to connect to
     * @param localPort local port to connect to
     * @return new instance of <code>Socket</code>
     * @throws IOException socket creation failed
     */
    Socket createSocket (InetAddress address, int port,
			 InetAddress localAddr, int localPort)
    throws IOException;
}

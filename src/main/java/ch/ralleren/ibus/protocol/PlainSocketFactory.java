/*
 * Supplies one shared factory, created on first request, whose methods build plain java.net server
 * and client sockets directly from their arguments and log each call.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The <code>PlainSocketFactory</code> class represents a "factory" 
 * which implements the SocketFactory interface. Socket factories allow
 * plugging-in of arbitrary socket implementations.
 * 
 * The PlainSocketFactory is a simple default socket factory which simply
 * instantiates ServerSocket and Socket instances. A PlainSocketFactory 
 * instance is created by createSocketFactory().
 *
 * @see          ch.ralleren.ibus.protocol.SocketFactory
 */
public class PlainSocketFactory implements SocketFactory {

    public static final Log log_ = new Log("DefaultSocketFactory");
    
    /**
     * Shared instance returned by every createSocketFactory call; it is null until the first call.
     */
    protected static SocketFactory singleton_ = null;
    
    protected PlainSocketFactory() {}

    /**
     * Creates a socket factory.     
     * @param name factory name. 
     * @return Instantiated DefaultSocketFactory.
     */
    public static synchronized SocketFactory createSocketFactory(String name) {
        // The method is synchronized, so concurrent first calls create only one instance. The name
        // is only logged, so later callers get the same object whatever name they pass.
        if (singleton_ == null) {
            log_.info("createSocketFactory: create new DefaultSocketFactory. NAME=", name);
            singleton_ = new PlainSocketFactory();
        } else {
            log_.info("createSocketFactory: serve from cache. NAME=", name);
        }        
        return singleton_;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        log_.info("createServerSocket(" + port + ")");
        // Port 0 makes the system pick a free port, which can be read later from the returned
        // socket.
        return new ServerSocket(port);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        log_.info("createServerSocket(" + port + ", " + backlog + ")");
        // A backlog of 0 or less makes ServerSocket use its default queue length.
        return new ServerSocket(port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        log_.info("createServerSocket(" + port + ", " + backlog + ", ", bindAddr, ")");
        // A null bindAddr accepts connections on all local addresses.
        return new ServerSocket(port, backlog, bindAddr);
    }

    public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
        log_.info("createSocket(", host, ", " + port + ")");
        // Connects at once, and an unresolvable host raises UnknownHostException.
        return new Socket(host, port);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        log_.info("createSocket(", address, ", " + port + ")");
        return new Socket(address, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        log_.info("createSocket(", host, ", " + port, localAddr + ", " + localPort + ")");
        // A localPort of 0 lets the system choose the local port. The socket is bound locally and
        // connected before it is returned.
        return new Socket(host, port, localAddr, localPort);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
        log_.info("createSocket(", address, ", " + port, localAddr + ", " + localPort + ")");
        // Same as the host-name variant, but with the remote address already resolved, so no name
        // lookup happens here.
        return new Socket(address, port, localAddr, localPort);
    }
}

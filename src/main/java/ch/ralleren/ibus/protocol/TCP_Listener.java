/*
 * Receiving endpoint: a connected client socket gets one receive thread in slot 0 at maximum
 * priority, while the server-socket form relies on TCP_Endpoint's accept loop to start one per
 * accepted connection.
 */
package ch.ralleren.ibus.protocol;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receive messages over TCP connections.<br>
 * 
 */

class TCP_Listener extends TCP_Endpoint {
  protected TCP_Listener(Socket cnt, TCP tcp) {
    super(cnt, tcp);

    TCP.log_.junk("TCP_Listener: spawning receiver thread");

    rcvThreads_[0] = new TCP_ListenerThread(cnt_[0],
        this,
        tcp_);
    rcvThreads_[0].setPriority(Thread.MAX_PRIORITY);
    rcvThreads_[0].setDaemon(true); // system thread - we can shutdown
    rcvThreads_[0].start();
  }

  protected TCP_Listener(ServerSocket srv, TCP tcp) {
    super(srv, tcp);
  }
}

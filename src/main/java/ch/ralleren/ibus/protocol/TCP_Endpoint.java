/*
 * Holds the sockets behind one talker or listener: either a single already connected client
 * socket, or a server socket whose own thread accepts up to 100 connections. Sockets and their
 * streams sit in parallel arrays filled from slot 0 to nextCnt_ - 1. After construction, entries
 * are added and removed only under the object's lock. For listeners the accept loop starts a
 * TCP_ListenerThread per accepted socket, and a table of topics lets TCP.disconnect decide when to
 * close the whole endpoint.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.NotRegisteredException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Handle a TCP-socket connection between client and server.<br>
 * 
 */

abstract class TCP_Endpoint extends Thread {
  /**
   * Client form: one slot with its streams wrapped at once. The thread is started but ends
   * immediately, since keepRunning_ is false, and a stream failure is logged and leaves the slot's
   * streams null.
   */
  protected TCP_Endpoint(Socket cnt, TCP tcp) {
    maxCntSockets_ = 1;

    cnt_ = new Socket[maxCntSockets_];
    ostream_ = new OutputStream[maxCntSockets_];
    istream_ = new InputStream[maxCntSockets_];
    rcvThreads_ = new TCP_ListenerThread[maxCntSockets_];

    cnt_[0] = cnt;

    try {
      ostream_[0] = TCP.createOutputStream(
          cnt.getOutputStream());
      istream_[0] = TCP.createInputStream(
          cnt.getInputStream());
    }
    catch (IOException e) {
      TCP.log_.warn("TCP_Endpoint: DataOutputStream: ", e );
    }

    nextCnt_ = 1;
    srv_ = null;
    tcp_ = tcp;
    setDaemon(true); // system thread - we can shutdown
    keepRunning_ = false;  // no accept loop for an already connected client
    start();
  }

  /**
   * Server form: keepRunning_ keeps its initial true, so the thread loops in run accepting clients
   * until closeAll. The thread starts before any subclass constructor body runs.
   */
  protected TCP_Endpoint(ServerSocket srv, TCP tcp) {
    maxCntSockets_ = 100;

    cnt_ = new Socket[maxCntSockets_];
    ostream_ = new OutputStream[maxCntSockets_];
    istream_ = new InputStream[maxCntSockets_];
    rcvThreads_ = new TCP_ListenerThread[maxCntSockets_];

    nextCnt_ = 0;  // we didn't accept any request yet
    srv_ = srv;
    tcp_ = tcp;
    setDaemon(true); // system thread - we can shutdown
    start(); // start the thread for accepting connections
  }

  protected synchronized void subscribeSubject(String subject)
          throws AlreadyRegisteredException {
    // put returns the earlier value, so a non-null result means the topic was already present and
    // is reported as a duplicate.
    if (subjects_.put(subject, subject) != null)
      throw new AlreadyRegisteredException(subject);
  }

  protected synchronized void unsubscribeSubject(String subject)
          throws NotRegisteredException {
    if (subjects_.remove(subject) == null)
      throw new NotRegisteredException(subject);
  }

  protected int countSubjects() {
    return subjects_.size();
  }

  protected boolean isSubscribedTo(String subject) {
    return subjects_.containsKey(subject);
  }

  /**
   * Returns the array itself, including unused null slots past nextCnt_.
   */
  protected Socket[] getClientSocket() {
    return cnt_;
  }

  protected ServerSocket getServerSocket() {
    return srv_;
  }

  protected synchronized void closeAll() {
  	// Clearing the flag and closing the server socket make a blocked accept in run fail, so its
  	// loop exits.
  	keepRunning_ = false;
    try {
      if (srv_ != null) srv_.close();
    }
    catch (Exception e) {
      TCP.log_.warn("closeAll: error closing server socket: ", e );
    }
    // An exception on one socket is logged and the loop goes on, so every socket is closed.
    for (int i = 0; i < nextCnt_; i++) {
      try {
        ostream_[i].flush();
        ostream_[i].close();
      }
      catch (Exception e) {
        TCP.log_.warn("closeAll: error closing client socket: ", e );
      }
      try {
        cnt_[i].close();
      }
      catch (Exception e) {
        TCP.log_.warn("closeAll: error closing client socket: ", e );
      }
    }
    // No slot counts as live afterwards, though the arrays still reference the closed sockets.
    nextCnt_ = 0;
  }

  protected synchronized void closeOne(int index) {
    try {
      ostream_[index].flush();
      ostream_[index].close();
    }
    catch (IOException e) {
      TCP.log_.info("closeOne: ", e );
    }
    // The socket is closed even when the peer went away and the flush failed.
    try {
      cnt_[index].close();
    }
    catch (IOException e) {
      TCP.log_.info("closeOne: ", e );
    }
    // The last live entry moves into the freed slot, so the arrays stay dense but lose their
    // order. With three sockets, closing index 0 moves entry 2 into slot 0 and the count drops to
    // 2; index must be below nextCnt_.
    cnt_[index] = cnt_[nextCnt_ - 1];
    rcvThreads_[index] = rcvThreads_[nextCnt_ - 1];
    ostream_[index] = ostream_[nextCnt_ - 1];
    istream_[index] = istream_[nextCnt_ - 1];
    nextCnt_--;
  }

  protected synchronized void closeOne(Socket s) {
    for (int i = 0; i < nextCnt_; i++) {
      // Matches by identity; an unknown socket leaves everything unchanged.
      if (cnt_[i] == s) {
        closeOne(i);
        return;
      }
    }
  }

  protected synchronized void flushAll() {
    try {
      for (int i = 0; i < nextCnt_; i++)
        ostream_[i].flush();
    }
    catch (Exception e) {
      TCP.log_.warn("flushAll: error closing client socket: ", e );
    }
  }

  public void run() {
    while (keepRunning_) {
      TCP.log_.info("run: calling accept() on server socket");

      Socket s;

      try {
        s = srv_.accept();  // get the new socket
        s.setTcpNoDelay(true); // set TCP_NODELAY for this socket so we
                // avoid the use of Nagle's algorithm
      }
      catch (IOException e) {
        TCP.log_.info("run: accept failed: ", e );
		break; // get out of here
      }

      TCP.log_.info("run: got a connection request from ", s.getInetAddress().
              getHostName());

      // When the table is full, the new connection is closed and accepting goes on.
      if (nextCnt_ == cnt_.length) {
        TCP.log_.warn("run: max. client connections reached(" + cnt_.length,
                "). Increase maximum by \"maxclients\" ",
                "parameter");
        try {
          s.close(); // can't handle any more connection requests
        }
        catch (IOException e) {
          TCP.log_.warn("run: close failed: ", e );
        }
        continue;
      }

      // Adding under the lock keeps closeOne and closeAll from shifting slots while a socket is
      // stored.
      synchronized (this) {
        cnt_[nextCnt_] = s;  // store it in our table
        try {
          ostream_[nextCnt_] = TCP.createOutputStream(
              s.getOutputStream());
          istream_[nextCnt_] = TCP.createInputStream(
              s.getInputStream());
        }
        catch (IOException e) {
          TCP.log_.warn("TCP_Endpoint: DataOutputStream: ", e );
        }

        // Only listeners get a receive thread per accepted socket; a talker's slots have none.
        if (this instanceof TCP_Listener) {
          TCP.log_.junk("TCP_Endpoint: spawning rcv thread");

          rcvThreads_[nextCnt_] = new TCP_ListenerThread(s,
                this,
                tcp_);
          rcvThreads_[nextCnt_].setPriority(Thread.MAX_PRIORITY);
          rcvThreads_[nextCnt_].setDaemon(true); // system thread - we can shutdown
          rcvThreads_[nextCnt_].start();
        }

        nextCnt_++;
      }
    }
    TCP.log_.info("run() terminated");
  }

  /**
   * Topic names stored as both key and value.
   */
  private Hashtable subjects_ = new Hashtable( 8 );

  protected final int maxCntSockets_;
  /**
   * Number of live slots, which is also the index where the next accepted socket goes.
   */
  protected int nextCnt_;
  protected Socket[] cnt_;
  protected OutputStream[] ostream_;
  protected InputStream[] istream_;
  protected TCP_ListenerThread[] rcvThreads_;
  protected ServerSocket srv_;
  /**
   * True from the field initializer before constructor bodies run; the client-form constructor
   * sets it false.
   */
  private boolean keepRunning_ = true;
  protected TCP tcp_;

}

/*
 * Runs a daemon thread for one socket that reads length-prefixed frames: a 4-byte big-endian size
 * read by readInt, then that many bytes gathered by readMessage. Each frame is unpacked into a
 * MessageEvent bound to the TCP stack and passed to tcp_.upHandleEvent only if the endpoint
 * subscribes to its destination topic. Pull requests first get the socket attached and a
 * PullContext read from the message body. A read failure closes this socket through
 * endpoint_.closeOne and ends the thread, while an unpack failure only drops that frame.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** Reads messages from one connected socket and hands them up to the TCP protocol. */
class TCP_ListenerThread extends Thread {

  private boolean acceptReady_ = false;
  private Socket socket_;
  private TCP_Endpoint endpoint_;
  private TCP tcp_;

  protected TCP_ListenerThread (Socket socket, TCP_Endpoint endpoint, TCP tcp) {
    socket_ = socket;
    endpoint_ = endpoint;
    tcp_ = tcp;
    // As a daemon thread it does not keep the JVM running on its own.
    setDaemon(true);
  }

  private static byte[] readMessage(InputStream in, int size) throws IOException {
    if (size < 0) {
      throw new IOException("invalid message size: " + size);
    }
    // Reads at most 8192 bytes per call, so a large claimed size grows the buffer only as data
    // arrives. Size 0 gives an empty chunk, skips the loop and returns an empty array.
    byte[] chunk = new byte[Math.min(size, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = size;
    while (remaining > 0) {
      // read may return fewer bytes than asked, so the loop repeats until remaining is zero; for
      // example, size 10000 takes at least two reads, 8192 then 1808.
      int nread = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (nread < 0) {
        throw new EOFException("reading message");
      }
      out.write(chunk, 0, nread);
      remaining -= nread;
    }
    return out.toByteArray();
  }

  public void run() {
    MessageEvent msg;
    int bufsz, index, nread;
    DataInputStream di;
    byte[] buf;

    try {
      di = new DataInputStream(socket_.getInputStream());
    } catch (IOException ioe) {
	  TCP.log_.warn("run: cannot create" + 
                       " DataInputStream for socket: " + ioe,
			  ". Closing connection");
	  try {
	    socket_.close();
      } catch (Exception e) {
	  }
      return;
    }

    while (true) {
      try {
        tcp_.checkThrottle();
        bufsz = di.readInt();
        buf = readMessage(di, bufsz);
        TCP.log_.junk("run: got a message");
      } catch (IOException ioe) {
        TCP.log_.info("run: cannot read message for socket: " + ioe,
          ". Client terminated. Closing connection");
        endpoint_.closeOne(socket_);
        return;
      }
      TCP.log_.junk("run: read " + buf.length, " bytes from socket");
      try {
        msg = new MessageEvent(tcp_.getStack());
        msg.unpack(buf, buf.length);
      } catch (Exception e) {
        TCP.log_.warn("run: cannot unpack message: ", e);
        // The whole frame was already consumed, so the stream still sits at the next size prefix
        // and the connection stays open.
        continue;
      }
      if (endpoint_.isSubscribedTo(msg.getDestination().getTopic())) {

        // If this is a pull request, connect PullContext
        if (msg.getMsgType() == MessageEvent.tPullRequest) {
          TCP.log_.info("run: got a pull request");
          msg.getEvent().setParam(socket_);
          try {
              PullContext pc = new PullContext();
              // If reading the PullContext fails, the request is still passed up, only without a
              // context.
              pc.readExternal(msg.inStream());
              msg.setPullContext(pc);
          } catch (ClassNotFoundException ce) {
              TCP.log_.warn("upHandleEvent: obtaining PullContext: ", ce);
          } catch (IOException ie) {
              TCP.log_.warn("upHandleEvent: obtaining PullContext: ", ie);
		  }
        }
        TCP.log_.junk("run: got message from ", msg.getSender(),
          " for topic ", msg.getDestination());
        tcp_.upHandleEvent(msg.getEvent());
      } else {
        TCP.log_.info("run: got message from ", msg.getSender(),
          " for topic " + msg.getDestination(),
          " I'm not subscribed to. The talker is using a wrong URL");
      }
    }
  } // run
}

/*
 * Sends MessageEvents over every connection held in the inherited ostream_ and istream_ arrays,
 * whose live slots are counted by nextCnt_. Frames use the layout the listener thread reads: a
 * 4-byte big-endian length, then the packed bytes. push writes the frame to each connection. pull
 * marks the request as a pull, tries connections in slot order and stops at the first one that
 * returns a full reply frame, which it unpacks into a one-element array. A connection that fails
 * on write or read is closed with closeOne, and both methods throw CommunicationException when
 * none remain.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** The talker is writing on the sockets.
  * <br>
  * A push writes the message, prefixed by its size, to every connection.
  * A pull writes the request and waits for the first reply.
  *  
  * @see         TCP_ListenerThread
  */
class TCP_Talker extends TCP_Endpoint {

  protected TCP_Talker (Socket connected, TCP tcp) {
	super(connected, tcp);
  }

  protected TCP_Talker (ServerSocket server, TCP tcp) {
    super(server, tcp);
  }

  private static byte[] readMessage(InputStream in, int size) throws IOException {
    if (size < 0) {
      throw new IOException("invalid message size: " + size);
    }
    // Uses the same framing read as the listener thread: chunks of at most 8192 bytes until size
    // bytes have arrived, or EOFException if the stream ends first.
    byte[] chunk = new byte[Math.min(size, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = size;
    while (remaining > 0) {
      int nread = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (nread < 0) {
        throw new EOFException("reading message");
      }
      out.write(chunk, 0, nread);
      remaining -= nread;
    }
    return out.toByteArray();
  }

  protected synchronized void push(MessageEvent msg) 
      throws CommunicationException, NotRegisteredException {

    int i = 0;

    if (nextCnt_ == 0) {
      TCP.log_.info("push: receiver failed");
      throw new CommunicationException("receiver failed");
    }

    try {
      msg.pack();
    } catch (Exception e) {
      TCP.log_.warn("push: msg.pack failed: ", e);
      throw new CommunicationException(e.toString());
    }
    // A do-while fits here because the check above guarantees nextCnt_ is at least 1.
    do {
      try {
        TCP.log_.junk("push: sending a posting");
        int outsz = msg.outSize();
        // The size is written high byte first to match DataInputStream.readInt on the receiving
        // side; for example, 300 is sent as 0, 0, 1, 44.
        ostream_[i].write((outsz >>> 24) & 0xff);
        ostream_[i].write((outsz >>> 16) & 0xff);
        ostream_[i].write((outsz >>> 8) & 0xff);
        ostream_[i].write(outsz & 0xff);
        ostream_[i].write(msg.outData(), 0, msg.outSize());
      } catch (IOException e) {
        TCP.log_.info("push: receiver failed? ", e);
        // Decrementing i makes the ++i in the loop condition revisit slot i, so the connection
        // moved there is still written to.
        closeOne(i--); // the last connection now stands in slot i
      }
    } while (++i < nextCnt_);
    // This is reached when every write failed and each connection was closed.
    if (nextCnt_ == 0) {
      throw new CommunicationException("no receiver");
    }
  }


  protected MessageEvent[] pull(MessageEvent request) 
      throws CommunicationException, NotRegisteredException {

    int ch1, ch2, ch3, ch4, bufsz, index, nread;
    MessageEvent[] replies = null;
    byte[] buf = null;
    int i = 0;

    if (nextCnt_ == 0) {
      TCP.log_.info("pull: receiver failed");
      throw new CommunicationException("receiver failed");
    }

    // With this type set, the receiving listener thread attaches its socket and reads a
    // PullContext.
    request.setMsgType(MessageEvent.tPullRequest);
    try {
      request.pack();
    } catch (Exception e) {
      TCP.log_.warn("pull: request.pack failed: ", e);
      throw new CommunicationException(e.toString());
    }
    // Only connections up to the first one that replies receive the request; later slots are never
    // written.
    for (i = 0; i < nextCnt_; i++) {
      try {
        TCP.log_.junk("pull: sending a request");
        int outsz = request.outSize();
        ostream_[i].write((outsz >>> 24) & 0xff);
        ostream_[i].write((outsz >>> 16) & 0xff);
        ostream_[i].write((outsz >>> 8) & 0xff);
        ostream_[i].write(outsz & 0xff);
      } catch (IOException io) {
          TCP.log_.warn("pull: cannot write to server ",
            "(server failed?): ", io);
          // This uses the same slot-shifting retry as push, and continue skips the reply read for
          // the closed connection.
          closeOne(i--);
          continue;
      }

      try {
        ostream_[i].write(request.outData(), 0, request.outSize());
        ostream_[i].flush();
        // wait for reply
        ch1 = istream_[i].read();
        ch2 = istream_[i].read();
        ch3 = istream_[i].read();
        ch4 = istream_[i].read();
        // A read that returns -1 makes the OR negative, because each valid byte lies in 0..255.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
          throw new EOFException("reading message size");
        }
        // Rebuilds the big-endian length; for example, bytes 0, 0, 1, 44 give 256 + 44 = 300.
        bufsz = (ch1<<24) + (ch2<<16) + (ch3<<8) + ch4;
        TCP.log_.junk("pull: msg len: " + bufsz);
        buf = readMessage(istream_[i], bufsz);
        TCP.log_.junk("pull: got a reply");
        break;
      } catch (IOException io) {
        TCP.log_.warn("pull: cannot read from server ",
          "(server failed?): ", io);
        closeOne(i--);
      }
    }

    // With no connection left there is no reply in buf to unpack.
    if (nextCnt_ == 0) {
      throw new CommunicationException("no receiver");
    }

    try {
      replies = new MessageEvent[1];
      replies[0] = new MessageEvent(tcp_.getStack());
      // buf holds the reply frame taken on the break path of the loop above.
      replies[0].unpack(buf, buf.length);
    } catch (Exception e) {
      TCP.log_.warn("pull: cannot unpack message: ", e);
      throw new CommunicationException("cannot unpack message: "+e);
    }
    return replies;
  }
}

package ch.ralleren.jms;

import javax.jms.ServerSession;
import javax.jms.Session;

/**
 * Server session of an IBusServerSessionPool: holds one session and runs it.
 */
public class IBusServerSession implements ServerSession {
  private Session session_;

  public IBusServerSession(Session session) {
    session_ = session;
  }

  public Session getSession() {
    return session_;
  }

  public void start() {
    // Runs the session on the calling thread; start returns only when run does.
    session_.run();
  }
}

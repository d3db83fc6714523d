/*
 * Supplies one ServerSession that the constructor builds on a transacted topic session from the
 * given connection; getServerSession returns that same instance on every call.
 */
package ch.ralleren.jms;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TopicConnection;

public class IBusServerSessionPool implements ServerSessionPool {


  private javax.jms.ServerSession serverSession_;
  private javax.jms.Session session_;


  public IBusServerSessionPool(TopicConnection connection)
    throws javax.jms.JMSException {
    // The unsupported-feature call comes before any session is created.
    UnsupportedJMSFeatureException.throwOne("Application server support");
    session_ = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
    serverSession_ = new IBusServerSession(session_);
  }
  
  
  public javax.jms.ServerSession getServerSession () throws JMSException {
    return serverSession_;
  }
  
}

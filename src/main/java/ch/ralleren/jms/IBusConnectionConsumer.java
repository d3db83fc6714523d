/*
 * Wraps a server session pool built on the given connection as a JMS connection consumer. The
 * constructor then reports application server support through UnsupportedJMSFeatureException, and
 * close() does nothing.
 */
package ch.ralleren.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.TopicConnection;

public class IBusConnectionConsumer implements ConnectionConsumer {
  private ServerSessionPool serverSessionPool_;
  
  public IBusConnectionConsumer(TopicConnection connection) throws JMSException {
    serverSessionPool_ = new IBusServerSessionPool(connection);
    UnsupportedJMSFeatureException.throwOne("Application server support");
  }
  
  public void close() {}
  
  public ServerSessionPool getServerSessionPool() {
    return serverSessionPool_;
  }
}

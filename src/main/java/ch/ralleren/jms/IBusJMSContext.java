/*
 * Gives the whole process access to this provider's JMS objects through JNDI. A static initial
 * context using the ch.ralleren naming factory is built when the class loads. The topic connection
 * factory and one shared topic connection are looked up or created on first use and then reused,
 * while sessions and topics are fetched fresh on each call.
 */
package ch.ralleren.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class IBusJMSContext {
  
  public static Context getInitialContext() {
    return initialContext_;
  }
  
  private static Context newContext() {
    try {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY,
	      "ch.ralleren.jms.naming.IBusContextFactory");
      return new InitialContext(env);
    } catch (NamingException e) {
      // Because this runs during static initialization, the failure surfaces as an
      // ExceptionInInitializerError when the class loads, instead of leaving a null context.
      throw new RuntimeException("IBusJMSContext.newContext() failed, shouldn't happen.");
    }
  }
  
  private static Context initialContext_ = newContext();
				    
  private static TopicConnectionFactory topicConnectionFactory_ = null;
  
  public static synchronized TopicConnectionFactory getTopicConnectionFactory()
    throws NamingException
  {
    if (topicConnectionFactory_ == null)
      topicConnectionFactory_ = (TopicConnectionFactory) initialContext_.lookup("TopicConnectionFactory");
    return topicConnectionFactory_;
  }
  
  private static TopicConnection topicConnection_ = null;
  
  /**
   * Synchronized, so concurrent first calls create one connection between them.
   */
  public static synchronized TopicConnection getTopicConnection()
    throws JMSException, NamingException
  {
    if (topicConnection_ == null)
      topicConnection_ = getTopicConnectionFactory().createTopicConnection();
    return topicConnection_;
  }
  
  public static TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException, NamingException
  {
    // Each call opens a new session on the shared connection.
    return getTopicConnection().createTopicSession(transacted, acknowledgeMode);
  }
  
  public static Topic getTopic(String name)
    throws NamingException
  {
    return (Topic) initialContext_.lookup(name);
  }
}

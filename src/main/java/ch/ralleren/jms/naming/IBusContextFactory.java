/*
 * Builds a JNDI initial context from the given environment and binds a new
 * IBusTopicConnectionFactory under the name "TopicConnectionFactory", so that lookups of this name
 * return it.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.IBusTopicConnectionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/** Create initial context with a TopicConnectionFactory bound to it.
  */
public class IBusContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable env) {
		Context ctx = new IBusContext(env);
		try {
			ctx.bind("TopicConnectionFactory", new IBusTopicConnectionFactory());
		} catch (NamingException e) {
			// A failed bind is only logged, and the context is still returned without the factory
			// bound.
			log_.warn("Shouldn't get error binding TopicConnectionFactory?");
		}
		return ctx;
	}

	private static final Log log_ = new Log("IBusContextFactory");

}

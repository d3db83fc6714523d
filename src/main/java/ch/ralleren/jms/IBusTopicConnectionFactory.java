/*
 * Creates `IBusTopicConnection` objects, and the plain JMS `createConnection` methods hand back
 * the same topic connections. Only the constructor that takes the transacted flag runs
 * `IBusProductConfig.checkIBusVersion()`, and the no-arg constructor sets the flag to false.
 */
package ch.ralleren.jms;

import ch.ralleren.jms.internal.IBusProductConfig;

import javax.jms.Connection;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class IBusTopicConnectionFactory implements TopicConnectionFactory {

    // -------------------------------------------------------------------------
    // Instance fields
    // -------------------------------------------------------------------------

    private boolean transacted_;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public IBusTopicConnectionFactory() {
        transacted_ = false;
    }

    public IBusTopicConnectionFactory( boolean transacted ) {
        IBusProductConfig.checkIBusVersion();
        transacted_ = transacted;
    }

    // -------------------------------------------------------------------------
    // JMS interface
    // -------------------------------------------------------------------------

    public synchronized TopicConnection createTopicConnection() {
        // Each call returns a new connection, which reads its client ID and hub name from the
        // configuration.
        return new IBusTopicConnection();
    }

    /**
     * The credentials are passed to the connection, which does not use them and only logs a
     * warning.
     */
    public synchronized TopicConnection createTopicConnection( String userName, String password ) {
        return new IBusTopicConnection( userName, password );
    }

    public Connection createConnection() {
        return createTopicConnection();
    }

    public Connection createConnection( String userName, String password ) {
        return createTopicConnection( userName, password );
    }
}

/*
 * Implements a JMS topic connection that keeps track of every session it creates and passes
 * `start`, `stop` and `close` on to each of them. The client ID and hub name come from
 * `IBusTopicConnectionConfig` at construction, and the client ID can later be replaced. JMS
 * exceptions reported by package code through `onException` go to the registered listener, if
 * there is one.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.config.IBusTopicConnectionConfig;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class IBusTopicConnection implements TopicConnection
{
    private static final Log log_ = new Log( "IBusTopicConnection" );

    // -------------------------------------------------------------------------
    // Instance fields
    // -------------------------------------------------------------------------

    private ExceptionListener exceptionListener_;
    private String            clientID_;
    private String            hubName_;
    /**
     * Holds only sessions made by `createTopicSession` or `createSession`; the lifecycle calls
     * walk this list in creation order.
     */
    private Vector            sessions_;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    IBusTopicConnection() {
        sessions_  = new Vector();
        clientID_ = IBusTopicConnectionConfig.getClientID();
        hubName_  = IBusTopicConnectionConfig.getHubName();
    }

    /**
     * The user name and password are not used; the connection is the same as one built with the
     * no-arg constructor.
     */
    public IBusTopicConnection( String userName, String password ) {
        this();
        log_.warn( "Authentication via userName+password not implemented" );
    }

    // -------------------------------------------------------------------------
    // JMS interface
    // -------------------------------------------------------------------------

    public synchronized ConnectionConsumer createConnectionConsumer(
            Topic topic, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages )
                throws JMSException {
        // Topic, selector, pool and message count are not passed on; the consumer only receives
        // this connection.
        return new IBusConnectionConsumer( this );
    }

    public ConnectionConsumer createConnectionConsumer(
            Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages )
                throws JMSException {
        // A Destination that is not a Topic fails at this cast with a ClassCastException.
        return createConnectionConsumer( (Topic) destination, messageSelector, sessionPool, maxMessages );
    }

    public synchronized ConnectionConsumer createDurableConnectionConsumer(
            Topic topic, String subscriptionName, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages )
                throws JMSException {
        return new IBusConnectionConsumer( this );
    }

    public synchronized TopicSession createTopicSession(
            boolean transacted, int acknowledgeMode )
                throws JMSException {
        IBusTopicSession session = new IBusTopicSession( this, transacted, acknowledgeMode );
        sessions_.addElement( session );
        return session;
    }

    public Session createSession( boolean transacted, int acknowledgeMode )
                throws JMSException {
        return createTopicSession( transacted, acknowledgeMode );
    }

    /**
     * Closes each session and then empties the list, so a second `close` finds no sessions. It
     * then asks the JVM to run garbage collection and finalization.
     */
    public synchronized void close() throws JMSException {
        Enumeration e = sessions_.elements();
        while ( e.hasMoreElements() ) {
            IBusTopicSession session = (IBusTopicSession) e.nextElement();
            session.close();
        }
        sessions_.removeAllElements();
        System.gc();
        System.runFinalization();
    }

    public synchronized String getClientID() {
        return clientID_;
    }

    public synchronized String getHubName() {
        return hubName_;
    }

    public synchronized ConnectionMetaData getMetaData() {
        // Returns a new metadata object on every call.
        return new IBusConnectionMetaData();
    }

    public synchronized void setClientID( String clientID ) throws JMSException {
        clientID_ = clientID;
    }

    public synchronized void setExceptionListener( ExceptionListener listener )
            throws JMSException {
        exceptionListener_ = listener;
    }

    public synchronized ExceptionListener getExceptionListener() {
        return exceptionListener_;
    }

    /**
     * Only sessions that already exist are started; a session created after this call is not
     * started by it.
     */
    public synchronized void start() {
        Enumeration e = sessions_.elements();
        while ( e.hasMoreElements() ) {
        IBusTopicSession session = (IBusTopicSession) e.nextElement();
        session.start();
        }
    }

    public synchronized void stop() {
        Enumeration e = sessions_.elements();
        while ( e.hasMoreElements() ) {
            IBusTopicSession session = (IBusTopicSession) e.nextElement();
            session.stop();
        }
    }

    // -------------------------------------------------------------------------
    // package private
    // -------------------------------------------------------------------------

    void onException( JMSException exception ) {
        // With no listener registered, the exception is dropped without any report.
        if ( exceptionListener_ != null ) {
            exceptionListener_.onException( exception );
        }
    }
}

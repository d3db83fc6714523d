/*
 * Implements the TCP transport layer of a protocol stack. It opens client or server sockets per
 * channel and keeps the resulting endpoints in two tables keyed by address plus port. Each
 * down-call is forwarded to the layer below when one exists. dnInit must run first, since it
 * builds the socket factory and reads the options that every later connect and normalize uses.
 * Registering a talker or subscribing a listener creates or reuses an endpoint and adds the
 * channel's topic to it; unregistering removes the topic and closes the endpoint once no topic is
 * left. Publishes and pulls look up the talker endpoint by the same key, pull replies go straight
 * back on the socket the request arrived on, and a throttle flag lets callers of checkThrottle
 * block until dnThrottle(false) releases them.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.ibus.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * TCP protocol.<br>
 * This class provides reliable delivery using TCP (connection oriented)
 * Communication.<br>
 * 
 */
public class TCP extends ProtocolObject {
  public TCP() {
    super( "TCP" );
  }

  /**
   * Startup protocol adapter.
   */
  public void dnInit() {
    checkNameValueList( "bufsize talkerconnect listenerconnect interface factory" );

    Integer intVal;
    String stringVal;

    // The socket factory is chosen by name: the "factory" option wins, otherwise the configured
    // default name is used, and an empty name is fatal.
    stringVal = getValueAsString( "factory" );
    if ( stringVal == null ) {
        stringVal = Config.getProperty(Config.KEY_IBUS_QOS_TCP_FACTORY, Config.VAL_IBUS_QOS_TCP_FACTORY);
    }
    if ( stringVal == null || stringVal.equals("") ) {
        log_.panic("TCP: Factory name is null or empty.");
    }
    
    // The name selects a second property, "ibus.qos.tcp.<name>.factory", whose value must be the
    // fully qualified name of the factory provider class.
    String className = Config.getProperty("ibus.qos.tcp."+stringVal+".factory");
    if ( className == null || className.equals("") ) {
        log_.panic("TCP: Property \"", "ibus.qos.tcp."+stringVal+".factory" ,"\" is null or empty.");
    }

    try {
      Class cl = Class.forName( className );
      // The class must offer a public static createSocketFactory(String) method, since invoke with
      // a null target only works for static methods; the factory name itself is the argument, and
      // any reflection failure such as a missing class or method ends in panic.
      Method create = cl.getMethod("createSocketFactory", new Class[] {stringVal.getClass() } );
      factory_ = (SocketFactory) create.invoke(null, new Object[] { stringVal });
      if ( factory_ == null ) {
        log_.panic("Factory returned is null");
      }
    }
    catch ( Exception e ) {
      log_.panic( e );
    }

    // Negative sizes are rejected. Zero keeps output unbuffered in createOutputStream, and any
    // positive value makes every stream created afterwards a BufferedOutputStream of that size.
    if ( (intVal = getValueAsInt( "bufsize" )) != null ) { // FIXME: bufSize is a static member
      log_.info( "dnInit: setting bufsize to ", intVal );
      if (intVal.intValue() < 0)
        log_.panic( "dnInit: bufsize must be > 0" );
      bufSize_ = intVal.intValue();
    }

    // A value of 1 makes dnRegisterTalker open a client socket to the channel. A value of 0 makes
    // it bind a server socket instead and lets dnNormalize create a talker endpoint.
    if ( (intVal = getValueAsInt( "talkerconnect" )) != null ) {
      log_.info( "dnInit: setting talkerconnect to ", intVal );
      if ((intVal.intValue() < 0) || (intVal.intValue() > 1))
        log_.panic( "dnInit: talkerconnect must be 0 or 1" );

      talkerconnect_ = (intVal.intValue() != 0);
    }

    // Works the same way for dnSubscribe; the default of 0 means listeners accept connections on a
    // server socket.
    if ( (intVal = getValueAsInt( "listenerconnect" )) != null ) {
      log_.info( "dnInit: setting listenerconnect to ", intVal );
      if ((intVal.intValue() < 0) || (intVal.intValue() > 1))
        log_.panic( "dnInit: listenerconnect must be 0 or 1" );

      listenerconnect_ = (intVal.intValue() != 0);
    }

    /* get interface to use in normalize() */
    if ( (stringVal = getValueAsString( "interface" )) != null ) {
      log_.info( "dnInit: setting interface to ", stringVal );
      try {
        // The resolved address binds every server socket and is the local address of every client
        // socket; an unresolvable name is fatal.
        defaultInterface_ = InetAddress.getByName( stringVal );
      }
      catch ( UnknownHostException e ) {
        log_.panic( "dnInit: cannot set interface ", stringVal, ": ", e );
      }
    }

    try {
      // The local host's address is the fallback dnNormalize uses when a URL has no address and no
      // interface was configured.
      defaultAddress_ = InetAddress.getLocalHost().getHostAddress();
    }
    catch ( UnknownHostException ue ) {
      log_.panic( "init: InetAddress.getLocalHost() failed: " + ue );
    }

    // Initialization continues downward only after this layer's settings are in place.
    if (below() != null)
      below().dnInit();
  }

  public void dnFlush() {
    // Pushes out data held in buffered talker streams before asking the lower layer to flush;
    // listener endpoints are not flushed here.
    Enumeration e = talkers_.elements();

    while (e.hasMoreElements())
      ((TCP_Endpoint) e.nextElement()).flushAll();

    if (below() != null)
      below().dnFlush();
  }

  public void dnTerminate() {
    // Closes talker and then listener endpoints. Closing makes each accept loop end by closing its
    // server socket, and the tables keep their entries.
    Enumeration e = talkers_.elements();

    while (e.hasMoreElements())
      ((TCP_Endpoint) e.nextElement()).closeAll();

    e = listeners_.elements();
    while (e.hasMoreElements())
      ((TCP_Endpoint) e.nextElement()).closeAll();

    super.dnTerminate();
  }

  /**
   * This method is invoked on a publish.
   */
  public void dnPush( ChannelURL channel, MessageEvent msg )
      throws CommunicationException, NotRegisteredException {
    String key;
    TCP_Talker snd;

    key = channel.getAddress()
        + InetHelper.getPort( channel.getAddressParam() );

    if ( (snd = (TCP_Talker) talkers_.get( key )) == null ) {
      throw new NotRegisteredException( channel.toString() );
    }

    snd.push( msg );
  }

  /**
   * This method is invoked on a pull.
   */
  public synchronized MessageEvent[] dnPull( ChannelURL channel,
      MessageEvent msg ) throws CommunicationException, NotRegisteredException {
    String key;
    TCP_Talker snd;

    // Same key as dnPush; a channel without a registered talker fails before anything is written.
    key = channel.getAddress()
        + InetHelper.getPort( channel.getAddressParam() );

    if ( (snd = (TCP_Talker) talkers_.get( key )) == null ) {
      throw new NotRegisteredException( channel.toString() );
    }

    // A fresh PullContext is serialized into the request's output stream and flushed before the
    // talker sees the message.
    PullContext pctx = new PullContext();

    try {
      pctx.writeExternal( msg.outStream() );
      msg.outStream().flush();
    }
    catch ( IOException e ) {
      log_.warn( "dnPull: writeObject(PullContext) failed: ", e );
      // A failed write yields an empty result instead of an exception, so callers see no replies
      // rather than an error.
      return new MessageEvent[0];
    }

    return snd.pull( msg );
  }

  /**
   * This method is invoked on a pullReply.
   */
  public void dnPullReply( MessageEvent reply, PullContext pctx,
      MessageEvent request ) throws CommunicationException {
    Socket replySocket = null;

    // The request carries as its parameter the Socket it arrived on, so the reply goes back over
    // that connection rather than through a talker endpoint.
    replySocket = (Socket) request.getParam();
    reply.setMsgType( MessageEvent.tPullReply );

    try {
      /*
       * Pack the reply event
       */
      try {
        // Packing fills the reply's output buffer that outSize and outData read below, so it must
        // come first.
        reply.pack();
      }
      catch ( Exception e ) {
        log_.warn( "dnPullReply: msg.pack failed: ", e );
        throw new CommunicationException( e.toString() );
      }

      if ( replySocket == null ) {
        log_.warn( "dnPullReply: replySocket is null" );
      }
      if ( replySocket.getOutputStream() == null ) {
        log_.warn( "dnPullReply: getOutputStream is null" );
      }
      // Wire frame: a four-byte big-endian length from writeInt, then exactly that many packed
      // bytes; a 120-byte reply goes out as 124 bytes.
      DataOutputStream dos = new DataOutputStream( replySocket
          .getOutputStream() );
      dos.writeInt( reply.outSize() );
      dos.write( reply.outData(), 0, reply.outSize() );
      dos.flush();
    }
    catch ( Exception e ) {
      log_.warn( "dnPullReply: cannot send reply: ", e );
      // Any socket or write error is logged and rethrown as CommunicationException carrying the
      // original text.
      throw new CommunicationException( e.toString() );
    }
  }

  /**
   * Normalize a channel. Normalizing a TCP channel means to add a port number
   * and an address parameter.
   * 
   * Multiple calls to normalize() will return different results because we must
   * always create a new ServerSocket even if the general case
   * ("listenerconnect == false && talkerconnect == false") could be treated
   * different.
   * 
   * @param url
   *          with un-normalized addressParam.
   * @return ChanelURL with a normalized addressParam.
   * @exception NormalizationException
   *              if normalization fails.
   */
  public ChannelURL dnNormalize( ChannelURL url ) throws NormalizationException {
    String normAddress = url.getAddress();
    // A port of 0 is what triggers allocation of a free port below.
    Integer normPort = new Integer( InetHelper.getPort( url.getAddressParam() ) );
    
    log_.junk( "dnNormalize: called for: ", url );
    
    // A missing address becomes the configured interface's address, or the local host address when
    // no interface was set; a given address is passed through InetHelper.getHostAddress.
    if ( normAddress == null ) {
        normAddress = (defaultInterface_ == null) ? defaultAddress_ : defaultInterface_.getHostAddress();
    } else {
        normAddress = InetHelper.getHostAddress( normAddress );
    }

    // A fresh port is allocated only when the URL had port 0 and the two connect flags are not
    // both set; with both set, the URL keeps port 0 and no socket is created.
    if ( normPort.intValue() == 0 &&
        !(listenerconnect_ && talkerconnect_) &&
        !(talkerconnect_ && listenerconnect_)) {

      ServerSocket srv;
      String key;

      try {
        // Port 0 asks the factory for any free port; with an interface set, the socket is bound
        // there with a backlog of 10.
        if (defaultInterface_ == null)
          srv = factory_.createServerSocket( 0 );
        else {
          log_.info( "dnNormalize: using interface ", defaultAddress_ );

          srv = factory_.createServerSocket( 0, 10, defaultInterface_ );
        }
        key = normAddress + srv.getLocalPort();
      }
      catch ( Exception e ) {
        log_.warn( "dnNormalize: cannot create ServerSocket: ", e );
        throw new NormalizationException( e.toString() );
      }

      normPort = new Integer( srv.getLocalPort() );

      // One server socket may back both a listener and a talker. With the defaults (talkerconnect
      // true, listenerconnect false) only a listener is stored, so a later dnSubscribe on this URL
      // finds it instead of binding again.
      if ( !listenerconnect_ ) {
        listeners_.put( key, new TCP_Listener( srv, this ) );
      }
      if ( !talkerconnect_ ) {
        talkers_.put( key, new TCP_Talker( srv, this ) );
      }

    }

    // The returned URL carries the chosen address and port, with QOS and topic copied from the
    // input.
    return ChannelURLHelper.create( url.getQOS(), normAddress, normPort.toString(),
        url.getTopic() );
  }

  /**
   * Subscribe.
   */
  public synchronized void dnSubscribe( ChannelURL channel, Dictionary prop )
      throws AlreadyRegisteredException, CommunicationException {
    log_.info( "dnSubscribe: ", channel );

    // Calls for the stack's own URL from dnGetStackURL stop here and are not passed down.
    if ( channel.equals( stackURL_ ) ) {
      return;
    }

    // Listeners connect out as clients only when listenerconnect is set; otherwise they accept on
    // a server socket. A second subscription to a topic already on that endpoint throws
    // AlreadyRegisteredException.
    connect( channel, listenerconnect_, false );

    if ( below() != null ) {
      below().dnSubscribe( channel, prop );
    }
  }

  /**
   * Unsubscribe.
   */
  public synchronized void dnUnsubscribe( ChannelURL channel )
      throws NotRegisteredException, CommunicationException {
    log_.info( "dnUnsubscribe: ", channel );

    if ( channel.equals( stackURL_ ) ) {
      return;
    }

    // Removing the last topic also closes the endpoint and drops it from the table; an unknown
    // channel or topic throws NotRegisteredException.
    disconnect( channel, listenerconnect_, false );

    if ( below() != null ) {
      below().dnUnsubscribe( channel );
    }

  }

  /**
   * Register
   */
  public synchronized void dnRegisterTalker( ChannelURL channel, Dictionary prop )
      throws AlreadyRegisteredException, CommunicationException {
    log_.info( "dnRegisterTalker: ", channel );

    if ( channel.equals( stackURL_ ) ) {
      return;
    }

    // Talkers follow talkerconnect, whose default opens a client socket to the channel.
    connect( channel, talkerconnect_, true );

    if ( below() != null ) {
      below().dnRegisterTalker( channel, prop );
    }
  }

  /**
   * Unregister.
   */
  public synchronized void dnUnregisterTalker( ChannelURL channel )
      throws NotRegisteredException, CommunicationException {
    log_.info( "dnUnregisterTalker: ", channel );

    if ( channel.equals( stackURL_ ) ) {
      return;
    }

    disconnect( channel, talkerconnect_, true );

    if ( below() != null ) {
      below().dnUnregisterTalker( channel );
    }
  }

  protected void checkThrottle() {
    try {
      // The unlocked check of the volatile flag lets the unthrottled case return without taking
      // the lock.
      if ( throttle_ ) {
        log_.info( "throttling ..." );
        synchronized ( myThrottle_ ) {
          // checked again under the lock, so a dnThrottle(false) in between is not missed
          while ( throttle_ )
            myThrottle_.wait();
        }
        log_.info( "throttling done." );
      }
    }
    catch ( InterruptedException ie ) {
      // An interrupt ends the wait early and returns even if throttling is still on.
      log_.warn( "checkThrottle: wait: ", ie );
    }
  }

  /**
   * Return topic identifier of this protocol adapter stack
   * 
   * @return the StackURL
   */
  public synchronized ChannelURL dnGetStackURL() {
    // Sleeping while holding the lock puts consecutive calls at least 10 ms apart, so each stack
    // URL gets a different time-based path.
    try {
      Thread.currentThread().sleep( 10 ); // FIXME: MAGIC NUMBER
    }
    catch ( Exception e ) {
      log_.panic( "dnGetStackURL: sleep: ", e );
    }

    // The result is kept in stackURL_ so subscribe and register calls for it are recognized and
    // skipped.
    stackURL_ = ChannelURLHelper.create( null, InetHelper.getHostAddress(), null,
        "iBus.Stack", Config.getVersion(), "/iBus/TCP/" + System.currentTimeMillis() );

    return stackURL_;
  }

  public void dnThrottle( boolean stop ) {
    log_.info( "dnThrottle: " + stop );
    if ( stop ) {
      throttle_ = true;
    }
    else {
      // The flag is cleared before notifyAll under the lock, so woken waiters re-test a false flag
      // and leave their loop.
      throttle_ = false;
      synchronized ( myThrottle_ ) {
        myThrottle_.notifyAll();
      }
    }
    log_.info( "dnThrottle: done" );
  }

  protected static OutputStream createOutputStream( OutputStream os ) {
    // With a buffer, written data stays in memory until a flush or close, which dnFlush and the
    // endpoints' flushAll and closeAll provide.
    if ( bufSize_ == 0 ) {
      return os;
    }
    return new BufferedOutputStream( os, bufSize_ );
  }

  /**
   * Input is used as given; only output is buffered.
   */
  protected static InputStream createInputStream( InputStream is ) {
    return is;
  }

  /**
   * Finds or creates the endpoint for a channel and adds its topic. initiator picks a client
   * socket to the channel's address and port over a server socket bound to that port, sender picks
   * the talker table over the listener table, and multicast addresses are refused.
   */
  private synchronized void connect( ChannelURL channel, boolean initiator,
      boolean sender ) throws AlreadyRegisteredException, CommunicationException {
    String key;
    TCP_Talker snd;
    TCP_Listener rcv;

    key = channel.getAddress()
        + InetHelper.getPort( channel.getAddressParam() );

    if ( InetHelper.isMulticastAddress( channel.getAddress() ) ) {
      log_.warn( "connect: TCP does not support multicast URLs" );
      throw new CommunicationException( "TCP does not support multicast URLs" );
    }

    if ( sender ) {

      // An endpoint already under the key is reused, so several topics can share one connection.
      if ( (snd = (TCP_Talker) talkers_.get( key )) == null ) {
        if ( initiator ) {
          Socket s;

          log_.junk( "connect: creating a client socket for ", channel );
          try {
            if (defaultInterface_ == null)
              s = factory_.createSocket( channel.getAddress(),
                InetHelper.getPort( channel.getAddressParam() ) );
            else {
              log_.info( "connect: using interface ", defaultInterface_ );
              
              s = factory_.createSocket(channel.getAddress(),
                InetHelper.getPort( channel.getAddressParam() ),
                defaultInterface_,
                0 );
            }
            // Disables Nagle's algorithm so small messages are sent without delay.
            s.setTcpNoDelay( true );
          }
          catch ( Exception e ) {
            log_.warn( "connect: cannot create Socket: ", e );
            throw new CommunicationException( e.toString() );
          }

          talkers_.put( key, snd = new TCP_Talker( s, this ) );
        }
        else {
          ServerSocket srv;

          log_.junk( "connect: creating a server socket for ", channel );
          try {
            if (defaultInterface_ == null)
              srv = factory_.createServerSocket(InetHelper.getPort( channel.getAddressParam() ));
            else {
              log_.info( "connect: using interface ", defaultInterface_ );

              srv = factory_.createServerSocket(InetHelper.getPort( channel.getAddressParam() ),
                  10, defaultInterface_ );
            }

            // The key is recomputed with the bound port, which differs from the URL's only when
            // the URL asked for port 0.
            key = channel.getAddress() + srv.getLocalPort();
          }
          catch ( Exception e ) {
            log_.warn( "connect: cannot create ServerSocket: ", e );
            throw new CommunicationException( e.toString() );
          }

          talkers_.put( key, snd = new TCP_Talker( srv, this ) );
        }
      }

      // The topic is added after the endpoint is stored, so a duplicate topic throws while the
      // endpoint stays registered.
      snd.subscribeSubject( channel.getTopic() );
    }

    else {
      if ( (rcv = (TCP_Listener) listeners_.get( key )) == null ) {
        if ( initiator ) {
          Socket s;

          log_.junk( "connect: creating a client socket for ", channel );
          try {
            if (defaultInterface_ == null) {
              s = factory_.createSocket(channel.getAddress(), InetHelper.getPort( channel.getAddressParam() ) );
            } else {
              log_.info( "connect: using interface ", defaultInterface_ );

              s = factory_.createSocket(channel.getAddress(), InetHelper.getPort( channel.getAddressParam() ), defaultInterface_, 0 );
            }

            s.setTcpNoDelay( true );
          }
          catch ( Exception e ) {
            log_.warn( "connect: cannot create Socket: ", e );
            throw new CommunicationException( e.toString() );
          }

          listeners_.put( key, rcv = new TCP_Listener( s, this ) );
        }
        else {
          ServerSocket srv;

          log_.junk( "connect: creating a server socket for ", channel );
          try {
            if (defaultInterface_ == null) {
              srv = factory_.createServerSocket(InetHelper.getPort( channel.getAddressParam() ));
            } else {
              log_.info( "connect: using interface ", defaultInterface_ );

              srv = factory_.createServerSocket(InetHelper.getPort( channel.getAddressParam() ),10, defaultInterface_ );
            }

            key = channel.getAddress() + srv.getLocalPort();
          }
          catch ( Exception e ) {
            log_.warn( "connect: cannot create ServerSocket: ", e );
            throw new CommunicationException( e.toString() );
          }

          listeners_.put( key, rcv = new TCP_Listener( srv, this ) );
        }
      }

      rcv.subscribeSubject( channel.getTopic() );
    }

    log_.info( "connect: done" );
  }

  private synchronized void disconnect( ChannelURL channel, boolean initiated,
      boolean sender ) throws NotRegisteredException, CommunicationException {
    String key;
    TCP_Endpoint endp;

    key = channel.getAddress()
        + InetHelper.getPort( channel.getAddressParam() );

    if ( sender ) {
      if ( (endp = (TCP_Endpoint) talkers_.get( key )) == null ) {
        throw new NotRegisteredException( channel.toString() );
      }
    }
    else {
      if ( (endp = (TCP_Endpoint) listeners_.get( key )) == null ) {
        throw new NotRegisteredException( channel.toString() );
      }
    }

    endp.unsubscribeSubject( channel.getTopic() );

    // Once no topic remains, the endpoint is dropped from its table and then closed; a later
    // connect for the same key creates a new one.
    if ( endp.countSubjects() == 0 ) {
      log_.junk( "disconnect: closing socket for ", channel );
      if ( sender ) {
        talkers_.remove( key );
      }
      else {
        listeners_.remove( key );
      }
      endp.closeAll();
    }
  }

  /**
   * Map the address-plus-port key to TCP_Talker or TCP_Listener endpoints. Hashtable methods are
   * synchronized, so the unsynchronized dnPush and dnFlush can read them while the synchronized
   * methods change them.
   */
  private Hashtable talkers_ = new Hashtable( 8 );
  private Hashtable listeners_ = new Hashtable( 8 );

  private boolean talkerconnect_ = true; // defaults
  private boolean listenerconnect_ = false;

  private String defaultAddress_;
  private InetAddress defaultInterface_;

  /**
   * Static, so shared by all instances and read by the endpoint constructors through
   * createOutputStream.
   */
  private static int bufSize_ = 0;

  /**
   * Volatile so checkThrottle's unlocked read sees dnThrottle's update.
   */
  private volatile boolean throttle_ = false;
  private final Object myThrottle_ = new Object();

  private ChannelURL stackURL_;

  public static final Log log_ = new Log( "TCP", true );
  
  /**
   * Set once in dnInit; every socket in connect and dnNormalize comes from it.
   */
  protected SocketFactory factory_;
  
}

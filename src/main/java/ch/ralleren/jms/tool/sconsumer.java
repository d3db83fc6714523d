/*
 * Subscribes to one or more topics and prints each received message with its sender. main collects
 * -u topics, falling back to /tmp/sproducer, and creates one session and one listener instance. It
 * subscribes each topic, applying the -s message selector and the -b body selector when given.
 * onMessage prints sender, body and optionally properties, or in quiet mode only counts.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;
import ch.ralleren.jms.IBusJMSContext;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusTopicSubscriber;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/** just consumes messages that were sent using sproducer.
 */
public class sconsumer implements javax.jms.MessageListener {
  
  public static final Log log_ = new Log ("sconsumer");

  /**
   * Static options are set once by main before the connection starts, so onMessage only reads
   * them.
   */
  private static boolean quiet_ = false;
  private static boolean rlookup_ = true;
  private static boolean dumpprop_ = false;
  private static String messageSelector = null;
  private static String messageBodySelector = null;
  
  /**
   * Count of messages received; it grows only in quiet mode.
   */
  private int count_;
  
  private static void usage () {
    System.err.println ("usage: " + Config.getAppName () + " [-q|-n|-d] [-u url]");
    System.err.println ();
    System.err.println ("  -q     : quiet");
    System.err.println ("  -n     : do not perform DNS reverse lookup");
    System.err.println ("  -d     : dump properties found in received messages");
    System.err.println ("  -s     : specify message selector");
    System.err.println ("  -b     : specify message body selector");
    System.err.println ("  -u url : subscribe to that iBus topic");
    System.err.println ();
    System.exit (1);
  }


  public static void main (String[] argv) throws Exception {
    Config.setAppName ("sconsumer");
    Hashtable urls = new Hashtable ();

    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals ("-u")) {
        if (argv.length == i+1)
          usage ();
        String url = argv[i+1];
        // Keyed by URL, so a repeated -u subscribes once.
        urls.put (url, url);
        i += 1;
      }
      else if (argv[i].equals ("-q")) {
        quiet_ = true;
      }
      else if (argv[i].equals ("-n")) {
        rlookup_ = false;
      }
      else if (argv[i].equals ("-d")) {
        dumpprop_ = true;
      }
      else if (argv[i].equals ("-s")) {
        if (argv.length == i + 1) {
          usage ();
        }
        i += 1;
        messageSelector = argv[i];
      } else if ((argv[i].equals ("-b"))) {
	if (argv.length == i + 1) {
	  usage();
	}
	i += 1;
	messageBodySelector = argv[i];
      }
      else {
        usage ();
      }
    }
    
    // Without -u the default topic is used, so the arrays below have at least one slot.
    if (urls.size () == 0) {
      String u = "/tmp/sproducer";
      urls.put (u, u);
    }
    
    Topic[] topics = new Topic[urls.size ()];
    TopicSubscriber[] subscribers = new TopicSubscriber[urls.size ()];

    Enumeration e = urls.keys ();

    TopicSession session = 
      IBusJMSContext.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);

    sconsumer consumer = new sconsumer ();

    // i indexes both arrays in the order the hashtable yields its keys.
    for (int i = 0; e.hasMoreElements (); i++) {
      String u = (String)e.nextElement ();
      log_.info ("subscribing to topic ", u);
      topics[i] = IBusJMSContext.getTopic (u);
      if (messageSelector != null) {
        // The third argument is JMS noLocal set to true, so with -s messages published on this
        // client's own connection are not delivered; without -s they are.
        subscribers[i] = session.createSubscriber (topics[i],
                                                   messageSelector, true);
      } else {
        subscribers[i] = session.createSubscriber (topics[i]);
      }

      // The body selector is set through the IBusTopicSubscriber cast.
      if (messageBodySelector != null) {
	((IBusTopicSubscriber) subscribers[i]).setMessageBodySelector(messageBodySelector);
      }

      subscribers[i].setMessageListener (consumer);

      System.err.println (Config.getAppName () + ": subscribed to topic " + topics[i].toString());
	
    }
    
    System.err.println (Config.getAppName () + ": starting JMS connection");

    IBusJMSContext.getTopicConnection ().start ();

    System.err.println (Config.getAppName () + ": waiting for events");

    ThreadHelper.WAIT_UNTIL_EXIT.suspend ();
  }


  /**
   * The cast to IBusMessage supplies the sender address.
   */
  public void onMessage (javax.jms.Message msg) {
    // Quiet mode skips all printing and only counts, reporting at the 100th, 200th and so on
    // message.
    if (!quiet_)  {
      IBusMessage imsg = (IBusMessage)msg;
      String sender;
      // -n skips the reverse lookup and prints the raw address.
      if (rlookup_)
        sender = InetHelper.getHostName (imsg.getIBusSender ().getAddress ());
      else
        sender = imsg.getIBusSender ().getAddress ().toString();
      // Fallback for bodies other than text or map; a MapMessage shows only its "text" entry,
      // quoted.
      String object = msg.toString ();
      try {
	if (msg instanceof TextMessage) {
	  object = "\"" + ((TextMessage) msg).getText() + "\"";
	} else if (msg instanceof MapMessage) {
	  object = "\"" + ((MapMessage) msg).getString("text") + "\"";
	}
        System.out.println ("Got message on topic " + msg.getJMSDestination() + ": " + object);
      } catch (JMSException e) {} 
      if( dumpprop_ )
      {
        try
        {
          Enumeration keys = msg.getPropertyNames();
          while (keys.hasMoreElements())
          {
            String k = (String)keys.nextElement();
            Object v = msg.getObjectProperty(k);
            System.out.println(k.toString() + ": " + v.toString());
          }
        }
        catch(javax.jms.JMSException e)
        {
          System.err.println("Error getting property names: " +e);
        }
      }    
    }
    else if (++count_ % 100 == 0)
      System.err.println ("received " + count_ + " events");
  }
}

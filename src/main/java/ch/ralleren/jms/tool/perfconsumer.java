/*
 * Receives messages on one test topic, either through a push subscription or, with -p, through a
 * ReplyerAdaptor. main parses options and builds a single ListenerReceiver from the quiet flag and
 * upcall sleep. That one object is the message listener or the adaptor's receiver, the
 * connection's exception listener and, with -v in push mode, the channel view listener. The
 * connection is then started and the main thread suspended.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;
import ch.ralleren.jms.IBusJMSContext;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.IBusTopicSubscriber;

import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/** consumes the messages sent by the performance test
 * producer application. Optionally (-v option) shows
 * view changes for the chosen topic.
 * Use with perfproducer.
 */
public class perfconsumer {
  
  public static final Log log_ = new Log ("perfconsumer");

  /**
   * Static reply size, set only by -m and otherwise zero.
   */
  static int replySize_;
  
  /**
   * Ends the process with status 1 after printing the summary, so a bad option never reaches the
   * setup below.
   */
  public static void usage () {
    System.err.println ("usage: " + Config.getAppName () + " [-qvx] [-u String] [-o msec] [-md msec]");
    System.err.println ("   -u String: the url to subscribe to");
    System.err.println ("   -q        : quiet, show only statistics");
    System.err.println ("   -v        : track view changes");
    System.err.println ("   -md msec  : msec to sleep in upcall");
    System.err.println ("   -m size   : size of pull reply");
    System.err.println ("   -p   \t : test pull instead of push");
    System.err.println ("   -x        : dump transmission statistics");
    System.err.println ("   -o msec   : failure timeout interval");

    System.exit (1);
  }


  public static void main (String[] argv) throws Exception {
    Config.setAppName ("perfconsumer");
    String url = "/test/perftest";
    boolean quiet = false;
    boolean verbose = false;
    boolean statistics = false;
    boolean doPull = false;
    boolean tcp = false;
    int sleepMsec = 0;
    int timeout = -1;
    
    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals ("-u")) {
        if (argv.length == i+1) 
          usage ();
        url = argv[i+1];
        i += 1;
      }
      else if (argv[i].equals ("-q")) {
        quiet = true;
      }
      else if (argv[i].equals ("-v")) {
        verbose = true;
      }
      else if (argv[i].equals ("-tcp")) {
        tcp = true;
      }
      else if (argv[i].equals ("-p") || argv[i].equals ("-pull")) {
        doPull = true;
      }
      else if (argv[i].equals ("-md")) {
        if (argv.length == i+1) 
          usage ();
        // The parsed Integer is unboxed into the int.
        sleepMsec = new Integer (argv[i+1]);
        i += 1;
      }
      else if (argv[i].equals ("-o")) {
        if (argv.length == i+1) 
          usage ();
        timeout = new Integer (argv[i+1]).intValue ();
        i += 1;
      }
      else if (argv[i].equals("-m")) {
        if (argv.length == i+1)
          usage();
        // Must be positive; zero or a negative size leads to usage.
        replySize_ = Integer.parseInt(argv[i+1]);
        if (replySize_ <= 0)
          usage();
        i += 1;
      }
      else if (argv[i].equals ("-x")) {
        statistics = true;
      }
      else {
        usage ();
      }
    }

    IBusTopic topic = 
      (IBusTopic)IBusJMSContext.getTopic (url);
    
    // With -tcp the subscriber side of the topic gets the streaming QOS alias before the
    // subscriber or adaptor is created.
    if (tcp) 
      // use user-defined QOS:
      topic.setQOS (IBusTopic.FOR_SUBSCRIBER, "alias(streaming)");
      
    TopicSession session = 
      IBusJMSContext.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);

    ListenerReceiver rcv = new ListenerReceiver (quiet, sleepMsec);

    TopicSubscriber s = null;
    ReplyerAdaptor r = null;
    // Exactly one of s and r is set; pull mode leaves s null.
    if (doPull) {
      System.out.println("Testing PULL communication");
      r = new ReplyerAdaptor(topic, session, rcv);
    }
    else {
      System.out.println("Testing PUSH communication");
      s = session.createSubscriber (topic);
      s.setMessageListener (rcv);
    }
	
    IBusJMSContext.getTopicConnection ().setExceptionListener (rcv);

    url = topic.toString ();

    // Pull mode has no subscriber to track the view on, so -v applies to push mode only.
    if (verbose && s != null) {
      IBusTopicSubscriber iSub = (IBusTopicSubscriber)s;
      iSub.addChannelViewChangeListener (rcv);
    }
    
    // Started after all listeners are attached, so no message is delivered before one is in place.
    IBusJMSContext.getTopicConnection ().start ();

    ThreadHelper.WAIT_UNTIL_EXIT.suspend ();
  }
}

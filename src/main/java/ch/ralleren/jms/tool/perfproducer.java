/*
 * Publishes to one test topic from one or more threads to measure push or pull performance. main
 * creates the session and a default one-byte object message, then parses options that may replace
 * the message with a random payload of -m bytes. It creates a publisher and, with -v, attaches a
 * ListenerReceiver for channel view changes. It then starts numThreads ExtraThread instances, each
 * given the same session, message, count, publisher URL and timing settings, and returns once they
 * are started.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;
import ch.ralleren.jms.IBusJMSContext;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.IBusTopicPublisher;

import java.util.Random;

import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/** measures performance of a publisher. Use with
 * perfconsumer.
 */ 
public class perfproducer {

  public static final Log log_ = new Log ("perfproducer");

 
  /**
   * Prints the reason and option summary, then ends the process with status 1.
   */
  public static void usage (String app, String reason) {
    System.err.println (app +  ": " + reason);
    System.err.println ("usage: " + app + " [-xqrwvp] [-topic topic] " 
			+ " [-m size] [-d msec] [-o msec] [-n num]");
    System.err.println ("   -topic topic : the topic to post to");
    System.err.println ("   -x         : dump transmission statistics (not walid with -s!)");
    System.err.println ("   -d msec    : interval(msec) inbetween pushes or pulls (not valid with -s!)");
    System.err.println ("   -m size    : multicast a random message of size m bytes");
    System.err.println ("   -q         : quiet");
    System.err.println ("   -n num     : print performance statistics every num operations");
    System.err.println ("   -r         : re-register after each push or pull");
    System.err.println ("   -o msec    : failure timeout interval");
    System.err.println ("   -w         : wait before first push or pull");
    System.err.println ("   -v         : track view changes");
    System.err.println ("   -t n       : create n extra threads");
    System.err.println ("   -p         : do pull communication");
    System.err.println ("   -T msec    : pull timeout");
    System.err.println ("   -A         : return all pull replies");
    System.exit (1);
  }

  public static void main (String[] argv) throws Exception {
    Config.setAppName ("perfproducer");
    String url = "/test/perftest";
    TopicSession session = 
      IBusJMSContext.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);

    // Built before parsing so a run without -m sends a one-byte payload.
    ObjectMessage message;
    byte[] bytes = new byte[1];
    message = session.createObjectMessage(bytes);
    boolean quiet = false;
    int intervalMsecs = 0;
    boolean reregister = false;
    boolean statistics = false;
    int timeout = -1;
    int msgSize = 0;
    boolean doWait = false;
    boolean doPull = false;
    boolean verbose = false;
    boolean tcp = false;
    Random rnd = new Random ();
    // Operation count handed to each thread, 1000 unless -n is given.
    int count = 1000;
    int numThreads = 1;
    boolean allReplies = false;
    // Default pull timeout, replaced by -T; the usage text gives its unit as milliseconds.
    int pullTimeout = 20000;

    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals ("-topic") || argv[i].equals ("-u")) {
        if (argv.length == i+1) 
          usage ("perfproducer", "No value for -topic");
        url = argv[i+1];
        i += 1;
      }
      
      else if (argv[i].equals ("-m")) {
        if (argv.length == i+1)
          usage ("perfproducer", "No value for -m");
        msgSize = Integer.parseInt(argv[i+1]);
        if (msgSize <= 0)
          usage ("perfproducer", "Non-positive value for -m");
        // Random payload of exactly msgSize bytes, e.g. -m 1024 wraps a 1024-byte array in a new
        // object message; a later -m replaces it again.
        bytes = new byte[msgSize];
        rnd.nextBytes(bytes);
        message = session.createObjectMessage(bytes);
        i += 1;
      }
      else if (argv[i].equals ("-q")) {
        quiet = true;
      }
      
      else if (argv[i].equals ("-d")) {
        if (argv.length == i+1) 
          usage ("perfproducer", "No value for -d");
        intervalMsecs = new Integer (argv[i+1]).intValue();
        i += 1;   
      }
      else if (argv[i].equals ("-tcp")) {
        tcp = true;
      }
      else if (argv[i].equals ("-r")) {
        reregister = true;
      }
      else if (argv[i].equals ("-n")) {
        if (argv.length == i+1) 
          usage("perfproducer", "No value for -n");
        count = Integer.parseInt(argv[i+1]);
        i += 1;
      }
      else if (argv[i].equals ("-o")) {
        if (argv.length == i+1) 
          usage ("perfproducer", "No value for -o");
        timeout = Integer.parseInt(argv[i+1]);
        i += 1;
      }
      else if (argv[i].equals("-w")) {
        doWait = true;
      }
      else if (argv[i].equals ("-x")) {
        statistics = true;
      }
      else if (argv[i].equals ("-p") || argv[i].equals ("-pull")) {
        doPull = true;
      }
      else if (argv[i].equals ("-v")) {
        verbose = true;
      }
      else if (argv[i].equals ("-t")) {
        if (argv.length == i+1)
          usage ("perfproducer", "No value for -t");
        numThreads = new Integer (argv[i+1]).intValue ();
        // A count below one is reported through log_.panic.
        if (numThreads < 1)
          log_.panic ("numThreads must be > 0");
        i += 1;
      }
      else if (argv[i].equals ("-T")) {
	if (argv.length == i + 1) {
	  usage("perfproducer", "No value for -T");
	}
	pullTimeout = Integer.parseInt(argv[i+1]);
	i += 1;
      }
      else if (argv[i].equals ("-A")) {
	allReplies = true;
      }
      else {
        usage ("perfproducer", "Unexpected argument: " + argv[i]);
      }
    }

    IBusTopic topic = 
      (IBusTopic)IBusJMSContext.getTopic (url);
    
    // With -tcp the publisher side of the topic gets the streaming QOS alias before the publisher
    // is created.
    if (tcp)
      // use user-defined QOS:
      topic.setQOS (IBusTopic.FOR_PUBLISHER, "alias(streaming)");

    TopicPublisher p = session.createPublisher (topic);
    
    if (verbose) {
      IBusTopicPublisher iPub = (IBusTopicPublisher)p;
      iPub.addChannelViewChangeListener(new ListenerReceiver(false, 0));
    }

    if (doPull)
      System.err.println ("Measuring PULL performance");
    else
      System.err.println ("Measuring PUSH performance");

    // -w delays the first operation by 10000 ms.
    if (doWait) {
      System.err.println ("Waiting to start...");
      ThreadHelper.sleep (10000L);
      System.err.println ("Now starting...");
    }
    // Every thread receives the same session and the same message object.
    for (int i = 0; i < numThreads; i++) {
      ExtraThread t = 
        new ExtraThread (session, count, message, reregister,
                         topic.getURL (IBusTopic.FOR_PUBLISHER), intervalMsecs,
                         quiet, doPull, pullTimeout, allReplies);
      t.start ();
      if (!quiet)
        System.err.println ("created thread " + t.getName());
    }
  }
}

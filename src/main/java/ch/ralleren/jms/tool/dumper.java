/*
 * Subscribes to one or more JMS topics and prints every received message to standard error as an
 * indented tree. main turns the options into static settings and registers a single dumper
 * instance as listener on all topics. It then starts the connection and either sleeps for the -s
 * time or suspends. onMessage prints a header, optionally the message properties, then walks the
 * message through dumpObject. dumpObject dispatches arrays, dictionaries, vectors and enumerations
 * to helpers that recurse back into it, while a stack of objects on the current path stops cycles
 * and the -p level limits depth.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;
import ch.ralleren.jms.IBusJMSContext;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class dumper implements javax.jms.MessageListener {

  public static final Log log_ = new Log ("dumper");

  /**
   * Class names given with -r, stored as both key and value; only the presence of an object's
   * fully qualified class name is checked.
   */
  protected static final Hashtable reflectObjects_ = new Hashtable ();
  /**
   * Deepest indent level still dumped; the default means no pruning. With -p 2, the message (level
   * 1) and its direct children (level 2) print, and anything at level 3 is cut.
   */
  protected static int pruneLevel_ = Integer.MAX_VALUE;

  private static final String IND = ">>";

  /**
   * Objects on the current recursion path, pushed on entry and popped on exit, so it holds
   * ancestors only; Stack.search compares with equals, so an equal ancestor also stops the walk.
   */
  private Stack visited_ = new Stack ();

  protected static boolean dumpProps_ = false;

  /**
   * Run time from -s; zero, the default, means run until the process exits.
   */
  private static long seconds_;

  /**
   * Prints the reason and option summary to standard error and ends the process with status 1, so
   * parsing never continues past it.
   */
  private static void usage (String msg) {
    System.err.println (Config.getAppName () + ": " + msg);
    System.err.println ("usage: " + Config.getAppName () + " [-r type]* [-p level] {-t topic}+ {-s seconds}");
    System.err.println ();
    System.err.println ("  -r type    : reflect on objects of given type");
    System.err.println ("  -p level   : prune dumping of nested classes");
    System.err.println ("  -d         : Dumps all properties of a received event");
    System.err.println ("  -t topic   : subscribe to that JMS topic");
    System.err.println ("  -s seconds : quit after s seconds");
    System.exit(1);
  }

  public static void main (String[] argv) throws Exception {
    Config.setAppName ("dumper");
    Hashtable topics = new Hashtable ();
    
    // Options taking a value consume the next argument by advancing i.
    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals ("-t")) {
        if (argv.length == i + 1)
          usage ("Missing value for -t");
        String topic = argv[i + 1];
        // Topic name is key and value, so repeating -t with the same name subscribes once.
        topics.put (topic, topic);
        i += 1;
      }
      else if (argv[i].equals ("-r")) {
        log_.info ("main: reflecting on ", argv[i+1]);
        reflectObjects_.put (argv[i+1], argv[i+1]);
        i += 1;
      }
      else if (argv[i].equals ("-p")) {
        pruneLevel_ = new Integer (argv[i+1]).intValue ();
        log_.info ("main: pruning at level " + pruneLevel_);
        i += 1;
      }
      else if (argv[i].equals("-s")) {
        if (argv.length == i + 1)
          usage ("Missing value for -s");
        // Pre-increments i to read the value and skip it in one step.
        seconds_ = new Long (argv[++i]).longValue();
      }
      else if (argv[i].equals ("-d")) {
        dumpProps_ = true;
      }
      else {
        usage("Unexpected arg " + argv[i]);
      }
    }

    if (topics.size() == 0)
      usage ("No topics specified");

    Enumeration e = topics.keys ();

    // One non-transacted session carries every subscription; with AUTO_ACKNOWLEDGE each message is
    // acknowledged once onMessage returns.
    TopicSession session = 
      IBusJMSContext.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);

    Vector subscribers = new Vector ();

    dumper consumer = new dumper ();

    while (e.hasMoreElements ()) {
      String topicName = (String)e.nextElement();
      log_.info ("main: subscribing to topic ", topicName);
      Topic topic = IBusJMSContext.getTopic (topicName);
      TopicSubscriber s = session.createSubscriber (topic);
      s.setMessageListener (consumer);
      subscribers.addElement (s);
    }

    // Delivery begins only when the connection starts, after every listener is installed.
    IBusJMSContext.getTopicConnection ().start ();

    // For example -s 30 sleeps 30 * 1000 = 30000 ms, then falls through to log each subscriber's
    // topic before main returns.
    if (seconds_ > 0)
      Thread.sleep (seconds_ * 1000);
    else
      ThreadHelper.WAIT_UNTIL_EXIT.suspend();

    for (int i = 0; i < subscribers.size(); i++) {
      TopicSubscriber s = (TopicSubscriber)subscribers.elementAt(i);
      log_.info ("main: unsubscribing from URL ", s.getTopic().toString());
    }
  }

  /**
   * Synchronized so one message's dump does not interleave with another's on the shared visited_
   * stack.
   */
  public synchronized void onMessage (javax.jms.Message msg) {
    println ("========================================================");
    try {
      println ("Got event on topic " + msg.getJMSDestination() + ": " + toString ());
    } catch (javax.jms.JMSException e) {
      System.out.println("dumpProperties: " + e);
    }
    dumpProperties(msg);
    // The message itself is level 1, the root of the walk.
    dumpObject (msg, 1);
    // Resets the path stack so each message starts with no visited objects.
    visited_.removeAllElements ();
  }

  protected synchronized void dumpObject (Object o, int indent) {
    
    // Checked before the push, so a pruned object leaves the stack untouched.
    if (indent > pruneLevel_) {
      log_.info ("dumpObject: pruning at level " + indent);
      return;
    }

    // A null element of an array, vector or dictionary is printed as such.
    if (o == null) {
      println (skip(indent) + "null");
      return;
    }

    // An object already on the current path returns silently, which ends reference cycles.
    if (visited_.search (o) != -1)
      return;

    visited_.push (o);

    // Objects of a -r class are printed field by field; the pop keeps the push balanced on this
    // early return.
    if (reflectObject (o, indent)) {
      visited_.pop (); // clean up stack
      return;
    }


    if (o.getClass().isArray()) {

      println (skip(indent) + "Dumping an array:");

      // Each element is dumped one level deeper.
      for (int i = 0; i < Array.getLength(o); i++)
        dumpObject (Array.get(o,i), indent + 1);

      visited_.pop (); // clean up stack
      return;
    }

    if (o instanceof Dictionary) {
      dumpDictionary ((Dictionary)o, indent);
    }
    else if (o instanceof Vector) {
      // Vectors get indent+1, so their header sits one step deeper than a dictionary's at the same
      // level.
      dumpVector ((Vector)o, indent+1);
    }
    else if (o instanceof Properties) {
      dumpDictionary ((Dictionary)o, indent);
    }
    else if (o instanceof Stack) {
      dumpVector ((Vector)o, indent+1);
    }
    else if (o instanceof Enumeration) {
      dumpEnumeration ((Enumeration)o, indent);
    }
    else {
      println (skip(indent) + "Dumping a " + o.getClass().getName () + ": " + o.toString ());
    }
    
    visited_.pop (); // remove object from stack
  }



  /**
   * Writes to standard output and only with -d; the header is printed once, before the first
   * property, so a message without properties prints nothing.
   */
  public void dumpProperties(javax.jms.Message msg)
  {
    boolean first = true;
    try
    {
      if( dumpProps_ )
      {
        Enumeration keys = msg.getPropertyNames();
        while (keys.hasMoreElements())
        {
          if( first )
          {
            first = false;
            System.out.println("Properties:");
          }
          String s = (String)keys.nextElement();
          System.out.print("  ");
          System.out.print(s);
          System.out.print(": ");
          System.out.println(msg.getObjectProperty(s).toString());
        }
      }
    }
    catch(javax.jms.JMSException e)
    {
      System.out.println("dumpProperties: " + e);
    }
  }



  /**
   * Returns false without output unless the exact class name was given with -r. Otherwise dumps
   * each public field from getFields one level deeper; an IllegalAccessException logs that field
   * and ends the loop, but true is still returned, so the caller treats the object as done.
   */
  protected boolean reflectObject (Object o, int indent) {
    if (!reflectObjects_.containsKey (o.getClass ().getName ()))
      return false;

    println ("reflecting on " + o.getClass ().getName () + ": ");

    Field[] fields = o.getClass ().getFields ();

    // Declared outside the try so the catch can name the field that failed.
    int i = 0;
    try {
      for (i = 0; i < fields.length; i++) {
        println (skip(indent) + "Field \"" + fields[i].getName () + "\": ");
        dumpObject (fields[i].get (o), indent + 1);
      }
    }
    catch (IllegalAccessException e) {
      log_.warn ("reflectObject: ", fields[i].getName (), ": ", e);
    }
    
    return true;
  }

  /**
   * Keys are numbered from 0 in enumeration order, each value dumped two levels below the header.
   */
  protected synchronized void dumpDictionary (Dictionary d, int indent) {
    int i = 0;
    println (skip(indent)+ "Dumping a " + d.getClass ().getName () + ":");
    for (Enumeration e = d.keys (); e.hasMoreElements (); ) {
      Object key = e.nextElement ();
      println (skip(indent+1)+"key# " + i++ + " = " + key + ", value:");
      dumpObject (d.get (key), indent + 2);
    }
  }

  protected synchronized void dumpVector (Vector v, int indent) {
    println (skip(indent) + "Dumping a " + v.getClass ().getName () + ":");
    for (int i = 0; i < v.size (); i++) {
      println (skip(indent+1)+"element# " + i + ", value: ");
      dumpObject (v.elementAt (i), indent + 2);
    }
  }

  /**
   * Reads the enumeration to its end, so afterwards it yields no more elements.
   */
  protected synchronized void dumpEnumeration (Enumeration e, int indent) {
    int i = 0;
    println (skip(indent) + "Dumping a " + e.getClass ().getName () + ":");
    for (; e.hasMoreElements (); ) {
      println (skip(indent+1)+"element# " + i++ + ", value: ");
      dumpObject (e.nextElement (), indent + 2);
    }
  }


  protected void println (String msg) {
    System.err.println (msg);
  }

  /**
   * Builds the indent for a level, e.g. skip(3) gives ">>>>>>"; zero or less gives an empty
   * string.
   */
  protected String skip (int index) {
    StringBuffer sb = new StringBuffer ();
    while (index-- > 0)
      sb.append (IND);
    return sb.toString ();
  }
}

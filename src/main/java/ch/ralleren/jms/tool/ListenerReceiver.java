/*
 * Consumer-side callbacks for a performance test. Plain messages and requests share one counter
 * and one progress line every 100. Each delivery can be delayed by sleepMsec_ to mimic a slow
 * consumer. Each request is answered with an ObjectMessage holding perfconsumer.replySize_ random
 * bytes, and exceptions, channel view changes and lost-message events are printed or logged.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.jms.IBusTopicReplyer;

import java.util.Random;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

class
ListenerReceiver 
  implements MessageListener, ChannelViewChangeListener, ChannelLostMessageListener,
             ExceptionListener
{
  private boolean quiet_;
  private int sleepMsec_;
  private final static int count_ = 100;
  /**
   * Counts plain messages and requests together, so the progress lines report the sum of both.
   */
  private int numReceived_;

  protected ListenerReceiver(boolean beQuiet, int sleepMsec)
    {
      quiet_ = beQuiet;
      sleepMsec_ = sleepMsec;
    }

  public void onException(JMSException jmse)
    {
      System.err.println ("onException: " + jmse);
    }

  public void onMessage (Message message)
    {
      numReceived_++;
      if (!quiet_)
      {
          System.err.println ("got a message: : seq = " + numReceived_);
          System.err.flush();
      }
        if ((numReceived_) % count_ == 0)
          {
            System.err.println ("perfconsumer: got " + (numReceived_) +
                                " postings");
          }
        if (sleepMsec_ > 0)
          try
          {
            // The sleep runs on the delivering thread, so it holds up further deliveries; an
            // interruption is swallowed, and the callback returns normally.
            Thread.currentThread ().sleep (sleepMsec_);
          }
        catch (Exception e)
          {}
    }

  public void
  handleChannelLostMessageEvent (ChannelLostMessageEvent e)
    {
      perfconsumer.log_.panic ("handleChannelLostMessageEvent: " + e);
    }

  /**
   * Reached through ReplyerAdaptor, which passes itself as replyer; the reply is created on the
   * replyer's own session.
   */
  public void onRequest (Message message, IBusTopicReplyer replyer)
    {
      numReceived_++;

      if (!quiet_)
      {
          try
          {
              System.err.println ("got a request on " + 
                                  message.getJMSDestination () + 
                                  ": seq = " + numReceived_);
              System.err.flush();
          }
          catch (JMSException je) {}
      }
        if ((numReceived_) % count_ == 0)
          {
            System.err.println ("perfconsumer: got " + (numReceived_) +
                                " postings.");
          }
        if (sleepMsec_ > 0)
          try
          {
            Thread.currentThread ().sleep (sleepMsec_);
          }
        catch (Exception e)
          {}
      // A replySize_ of 0 gives an empty array and skips the Random; the byte array is what the
      // requesting side casts the reply object to.
      byte[] buf = new byte[perfconsumer.replySize_];
      if (perfconsumer.replySize_ > 0)
      {
          Random r = new Random ();
          r.nextBytes (buf);
      }
      try
      { 
         ObjectMessage om = 
             replyer.getSession ().createObjectMessage(buf);
          replyer.reply (om);
      }
      catch (JMSException jex)
      {
          System.err.println (jex);
          // A failure to send a reply ends the whole JVM rather than only this request.
          System.exit(1);
      }

    }

  public void 
  handleChannelViewChangeEvent(ChannelViewChangeEvent newView)
    {
      System.err.println ("**** TalkerMembership.viewChange for channel " +
                          newView.toString ());
      // Prints one line per member with its URL, the host name resolved from its address, and its
      // listener and talker roles.
      Vector allMembers = newView.getAllMembers ();
      for (int i=0; i<allMembers.size (); i++)
        {
          ChannelViewMember member = (ChannelViewMember) allMembers.elementAt (i);
          System.err.println ("**** " + member.getURL () + " (" + 
                              InetHelper.getHostName (member.getURL ().getAddress ()) + ")" +
                              (member.isListener () ? " listener " : " ") +
                              (member.isTalker () ? " talker" : ""));
        }
    }

  
}

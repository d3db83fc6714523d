/*
 * Generates load against one topic looked up by URL, sending the same message in batches of count_
 * with a sleep before each send, forever. Each send either publishes the message or makes a
 * request, waiting for one reply or collecting several until a timeout. After each batch it prints
 * how many operations ran, their rate and a smoothed average. Only a failure while setting up the
 * topic, publisher or requestor ends run, because exceptions inside a batch are caught per batch.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;
import ch.ralleren.jms.IBusJMSContext;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.IBusTopicRequestor;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;

class
ExtraThread
  extends Thread
{
  int count_;
  byte[] bytes_;
  TopicSession session_;
  Message message_;
  boolean reregister_;
  String url_;
  int intervalMsecs_;
  boolean quiet_;
  boolean doPull_;
  boolean allReplies_;
  int pullTimeout_;

  ExtraThread (TopicSession session, int count,
               Message message,  boolean reregister, 
               String url, int intervalMsecs, boolean quiet, 
               boolean doPull, int pullTimeout, boolean allReplies)
    {
      
      session_ = session;
      count_ = count;
      message_ = message;
      reregister_ = reregister;
      url_ = url;
      intervalMsecs_ = intervalMsecs;
      doPull_ = doPull;
      quiet_ = quiet;
      allReplies_ = allReplies;
      pullTimeout_ = pullTimeout;
    }
  
  public void run ()
    {
      // Counts sends across batches; unlike x, it is not reset when a new batch begins.
      int seq = 0;
      float averageOps = 0.0f;
      try
        {
      
          IBusTopic busTopic = (IBusTopic) 
            IBusJMSContext.getTopic(url_);
      
          System.out.println ("iBus URL = " + busTopic.getURL(IBusTopic.FOR_PUBLISHER));
          TopicPublisher publisher = session_.createPublisher(busTopic);
          IBusTopicRequestor requestor = new IBusTopicRequestor(session_, busTopic);

          while (true)
            {
              long startTime = System.currentTimeMillis ();
              int x = 0;
              try
              {
                for(; x < count_; x++)
                {
                  // The pause comes before every send, so a batch always lasts at least count_
                  // times intervalMsecs_.
                  ThreadHelper.sleep (intervalMsecs_);
                  if(!quiet_)
                    System.err.println ("sending to " + url_ + " seq " + (seq - 1));
                  if (doPull_)
                  {
                      Vector replies;
                      if (allReplies_)
                      {
                          // Collects replies until pullTimeout_ elapses; the single-reply branch
                          // below wraps its one reply in a Vector so both paths share the checks
                          // that follow.
                          replies = requestor.requestMultiple (message_,pullTimeout_);
                      }
                      else
                      {
                          replies = new Vector(1);
                          replies.addElement(requestor.request (message_));
                      }
                      if (!quiet_)
                      {
                          if(replies.size() == 0)
                          {
                              log_.warn ("Got zero replies");
                              // continue skips seq++, so a request with no replies still advances
                              // x but not seq; this check runs only when quiet_ is false.
                              continue;
                          }
                          else
                          {
                              // Only the first reply is examined, and its payload must be a byte
                              // array, or the cast throws and ends the batch.
                              ObjectMessage reply = (ObjectMessage) replies.elementAt(0);
                              byte[] buf = (byte[]) reply.getObject ();

                              System.err.println ("Got reply of size " + buf.length);
                          }
                      }
                  }
                  else
                  {
                      publisher.publish (message_);
                  }
                  seq++;
                  if (seq % 100 == 0)
                  {
                      System.err.println (seq + " messages sent");
                  }
                }
              }
              catch (Exception e)
              {
                  // An exception ends only the current batch. The rate is computed with the
                  // operations run before it.
                  e.printStackTrace();
                  log_.panic ((doPull_ ? "pull failed: " : "push failed: ")
                              + e);
              }
              // Elapsed seconds include the sleeps. For example, 10 sends at 100 ms intervals take
              // at least 1 s, which caps the rate near 10 per second.
              float delta =
                  (float) (System.currentTimeMillis () - startTime)/
                  (float)1000.0;
              float ops = (float) x/delta;
              // The first nonzero rate seeds the average, and later rates are blended 0.6 old and
              // 0.4 new: an average of 100 and a batch at 50 give 80. A batch with a rate of 0 is
              // blended like any other, and while the average is still 0 the next rate replaces
              // it.
              if (averageOps == 0.)
                averageOps = ops;
              else
                averageOps = 0.6f * averageOps + 0.4f * ops;

              System.err.println ("" + x +(doPull_ ? " pull": " push")
                                  + " operations in " + delta
                                  + " seconds = ave " + averageOps + 
                                  "/sec");
              
            }
        }
      catch (JMSException e)
        {
          System.err.println ("Unexpected JMS exception in run(): " + e);
        }
      catch (NamingException ne)
        {
          System.err.println ("Unexpected NamingException in run(): " + ne);
        }
    }

  public final static Log log_ = new Log ("ExtraThread");
  
}

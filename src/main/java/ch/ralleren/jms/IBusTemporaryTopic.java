/*
 * Creates topics named with /jms.tmp/, the class load time, a dot and a counter that the
 * synchronized generator increments on each call, so successive topics end in .1, .2 and so on.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.util.Log;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class IBusTemporaryTopic extends IBusTopic
  implements TemporaryTopic {

  public static final Log log_ = new Log("IBusTemporaryTopic");

  private static long startTime_ = System.currentTimeMillis();
  private static long counter_ = 1L;


  public IBusTemporaryTopic(IBusTopic t) {
    super(generateTopicName());
    try {
      setQOS(FOR_PUBLISHER, t.getQOS(FOR_PUBLISHER));
      setQOS(FOR_SUBSCRIBER, t.getQOS(FOR_SUBSCRIBER));
    }
    catch (JMSException e) {
      // A failure to copy the QOS is only logged, and the topic keeps whatever QOS it had before
      // the failing call.
      log_.warn("Error copying QOS in ctor");
    }
  }


  public IBusTemporaryTopic() {
    super(generateTopicName());
  }


  static synchronized private String generateTopicName() {
    String name = "/jms.tmp/" + Long.toString(startTime_) + "."
	+ Long.toString(counter_++);
    return name;
  }


  public void delete() throws JMSException {
    resetTopicName();
  }


}

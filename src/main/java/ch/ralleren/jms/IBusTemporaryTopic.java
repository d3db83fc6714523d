package ch.ralleren.jms;

import ch.ralleren.ibus.util.Log;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class IBusTemporaryTopic extends ch.ralleren.jms.IBusTopic
  implements TemporaryTopic {

  public static final Log log_ = new Log("IBusTemporaryTopic");

  private static long startTime_ = System.currentTimeMillis();
  private static long counter_ = 1L;


  public IBusTemporaryTopic(ch.ralleren.jms.IBusTopic t) {
    super(generateTopicName());
    try {
      setQOS(1, t.getQOS(1));
      setQOS(2, t.getQOS(2));
    }
    catch (javax.jms.JMSException e) {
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

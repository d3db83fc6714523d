/*
 * Holds a String as a JMS text message body and externalizes it after the base message fields with
 * a one-byte tag: 0 for null, 1 for text written with writeUTF, and 2 for text written as a
 * serialized object. readExternal reads the tag back and chooses the matching read.
 */
package ch.ralleren.jms;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class IBusTextMessage extends IBusMessage
  implements javax.jms.TextMessage, java.io.Externalizable {

  // message text
  private String text_;


  // constructor
  public IBusTextMessage() {
    super();
    text_ = null;
  }
  

  IBusTextMessage(StringBuffer buf) {
    super();
    text_ = new String(buf);
  }


  public String toString() {
    String s = super.toString();
    if (text_ == null) {
      s += ": text = null";
    }
    else {
      s += ": text = ";
      s += text_;
    }
    return s;
  }


  // equality of the message texts
  public boolean equals(Object o) {
    // Equality compares only the text with any TextMessage; headers and properties are ignored,
    // and a JMSException counts as unequal.
    if (o == null) {
      return false;
    }
    if (!(o instanceof TextMessage)) {
      return false;
    }
    try {
      if (text_ == null) {
        return (((TextMessage)o).getText() == null);
      }
      return text_.equals(((TextMessage)o).getText());
    }
    catch (JMSException e) {
      return false;
    }
  }


  // clear message body
  public void clearBody() throws JMSException {
    text_ = null;
  }


  // set message text
  public void setText (String string) throws javax.jms.JMSException {
    text_ = string;
  }


  // get message text
  public String getText () throws javax.jms.JMSException {
    return text_;
  }


  // externalizable interface for efficient persistence

  
  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    
    // write base class
    super.writeExternal(out);
    
    // write text
    if (text_ == null) {
      out.writeByte(0);
    }
    else {
      // writeUTF takes at most 65535 encoded bytes; a longer text goes as an object
      int utfLength = 0;
      for (int i = 0; i < text_.length(); i++) {
        char c = text_.charAt(i);
        // Counts the modified UTF-8 length that writeUTF uses: chars 0x0001 to 0x007f take one
        // byte, char 0 and chars up to 0x07ff take two, and the rest take three; for example,
        // 30000 copies of char 0x4E2D come to 90000 bytes and go as tag 2.
        utfLength += (c >= 0x0001 && c <= 0x007f) ? 1 : (c <= 0x07ff ? 2 : 3);
      }
      if (utfLength <= 65535) {
        out.writeByte(1);
        out.writeUTF(text_);
      }
      else {
        out.writeByte(2);
        out.writeObject(text_);
      }
    }
  }

  
  public void readExternal(ObjectInput in) throws java.io.IOException,
	 	   					   ClassNotFoundException {

    // read base class
    super.readExternal(in);
    
    // read text
    byte b = in.readByte();
    // Any tag other than 1 or 2, including 0, leaves text_ unchanged, which is null on an instance
    // built with the default constructor.
    if (b == 1) {
      text_ = in.readUTF();
    }
    else if (b == 2) {
      text_ = (String)in.readObject();
    }
  }

  
  public static IBusTextMessage copy(javax.jms.TextMessage old) 
    throws JMSException {
    String text = old.getText();
    // A null text gives a message whose text is null, the same as the default constructor.
    IBusTextMessage newMsg = (text == null)
      ? new IBusTextMessage()
      : new IBusTextMessage(new StringBuffer(text));
    newMsg.copyProperties(old);
    return newMsg;
  }

}

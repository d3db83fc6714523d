/*
 * Exposes a JMS message to selector evaluation by mapping a fixed set of JMS header fields to
 * selector values, alongside the message's own properties. Names starting with "JMS" are tried as
 * header fields first and then as an ordinary property of the same name. Other names go straight
 * to the message properties. A JMS error counts as absent in propertyExists, but getObjectProperty
 * raises it as a MessageSelectorException.
 */
package ch.ralleren.jms.selector;

import ch.ralleren.jms.IBusMessage;

import javax.jms.JMSException;
import javax.jms.Message;

/** Provide access to header-property map.
  */
public class HeaderMap implements MsgSelProperties {
	
	public HeaderMap(Message m) {
		message_ = m;
	}
	
	private String deliveryModeString() {
		try {
			return IBusMessage.deliveryModeToString(message_.getJMSDeliveryMode());
		} catch (JMSException e) {
			// An unreadable delivery mode becomes "?" instead of an error, so it is still treated
			// as existing.
			return "?";
		}
	}
			
	/** Test if given property exists.
	  */
	public boolean propertyExists(String key) {
		try {
			if (message_.propertyExists(key)) {
				return true;
			} else {
				Object o = getHeaderProperty(key);
				return o != null;
			}
		} catch (JMSException e) {
			return false;
		}
	}
	
	private Object getHeaderProperty(String key) {
		try {
			if (key.startsWith("JMS")) {
				if (key.equals("JMSDeliveryMode")) {
					return deliveryModeString();
				} else if (key.equals("JMSPriority")) {
					// The priority is boxed as a Long so that selector values treat it as exact
					// numeric, and the timestamp below is handled the same way.
					return new Long(message_.getJMSPriority());
				} else if (key.equals("JMSMessageID")) {
					return message_.getJMSMessageID();
				} else if (key.equals("JMSTimestamp")) {
					return new Long(message_.getJMSTimestamp());
				} else if (key.equals("JMSCorrelationID")) {
					return message_.getJMSCorrelationID();
				} else if (key.equals("JMSType")) {
					return message_.getJMSType();
				}
			}
			// Names without the prefix, and unlisted "JMS" names, yield null, which callers read
			// as no header field.
			return null;
		} catch (JMSException e) {
			return null;
		}
	}

	/** Get value of property <key>.
	  * Keys with the standard header (JMS) prefix are looked up in the
	  * header first; return null if the property does not exist.
	  */
	public Object getObjectProperty(String key)
			throws MessageSelectorException {
		try {
			if (key.startsWith("JMS")) {
				Object o = getHeaderProperty(key);
				// A null here means either an unknown name or a header field that is not set, and
				// both fall through to the property lookup.
				if (o != null) {
					return o;
				}
			}
			if (message_.propertyExists(key)) {
				return message_.getObjectProperty(key);
			} else {
				return null;
			}
		} catch (JMSException e) {
			throw new MessageSelectorException(
				"Error evaluating property " + key + ": " + e.getMessage()
			);
		}
	}

	private Message message_;

}

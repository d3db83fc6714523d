package ch.ralleren.jms.selector;

import ch.ralleren.jms.IBusMapMessage;

import javax.jms.JMSException;
import javax.jms.Message;

/** Provide access to body-property map.
  */
public class BodyMap implements MsgSelProperties {

	/** Construct property access.
	  */
	public BodyMap(Message m) throws ClassCastException {
		// Only map messages are accepted; any other type fails here with ClassCastException, so
		// test messageTypeBodySelectable first.
		message_ = (IBusMapMessage)m;
	}

	/** Test if property exists.
	  */
	public boolean propertyExists(String key) {
		try {
			return message_.itemExists(key);
		} catch (JMSException e) {
			// A lookup failure counts as the property being absent.
			return false;
		}
	}

	/** Get property <key>; return null if it does not exist.
	  */
	public Object getObjectProperty(String key)
			throws MessageSelectorException {
		try {
			if (message_.itemExists(key)) {
				return message_.getObject(key);
			} else {
				// Absent keys give null, which field nodes turn into the undefined value.
				return null;
			}
		} catch (JMSException e) {
			throw new MessageSelectorException(
				"Error evaluating property " + key + ": " + e.getMessage()
			);
		}
	}
	
	private IBusMapMessage message_;

}

package ch.ralleren.jms.selector;

import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.IBusMapMessage;

import com.metamata.parse.ParseException;
import com.metamata.parse.ScanError;

import java.io.StringReader;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

/** Evaluate message selectors.
  */
public class IBusMessageSelector {

	/** Construct message selector, by parsing given <selector> may
	  * throw InvalidSelectorException on invalid syntax, or when using
	  * unexpected data types.
	  */
	public IBusMessageSelector(String expression)
			throws InvalidSelectorException {
		try {
			// The expression is parsed once, here. Parse, scan and tree-building errors all
			// surface as InvalidSelectorException.
			MsgSelParser parser = new MsgSelParser(new StringReader(expression));
			parseTree_ = parser.compilationUnit();
		} catch (ParseException e) {
			throw new InvalidSelectorException(e.getMessage());
		} catch (ScanError e) {
			throw new InvalidSelectorException(e.getMessage());
		} catch (MessageSelectorException e) {
			throw new InvalidSelectorException(e.getMessage());
		}
	}

	/** Access/create Log class.
	  */
	public static Log log() {
		// The log is created on first use.
		if (log_ == null) {
			synchronized (synch_) {
				log_ = new Log("IBusMessageSelector");
			}
		}
		return log_;
	}

	/** Test to see if message satisfies query.
	  * Return true to select, false to skip.
	  */
	public boolean select(Message message) {
		try {
			// Keys are looked up in the message properties and in the JMS headers.
			HeaderMap prop = new HeaderMap(message);
			MsgSelNodeValue result = parseTree_.evaluate(prop);
			return result.booleanValue();
		} catch (MessageSelectorException e) {
			// Evaluation errors are logged and the message is skipped rather than the error
			// propagating.
			log().warn("Error evaluating message selector: ", e.getMessage());
			return false;
		}
	}

	/** Test to see if message is of a type whose body can be selected on
	  * (Map messages).
	  */
	public static boolean messageTypeBodySelectable(Message m) {
		return m instanceof IBusMapMessage;
	}
	
	/** Test to see if message satisfies query, through its body properties.
	  * Return true to select, false to skip.
	  */
	public boolean selectOnBody(Message message) {
		try {
			// Non-map messages throw ClassCastException here, which is not caught; callers must
			// test messageTypeBodySelectable first.
			BodyMap prop = new BodyMap(message);
			MsgSelNodeValue result = parseTree_.evaluate(prop);
			return result.booleanValue();
		} catch (MessageSelectorException e) {
			log().warn("Error evaluating message body selector: ", e.getMessage());
			return false;
		}
	}

 	private MsgSelNode parseTree_;
	
	private static Log log_ = null;
	private static Object synch_ = new Object();

}

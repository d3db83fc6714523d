/*
 * Error raised when a message selector cannot be built or evaluated.
 */
package ch.ralleren.jms.selector;

import ch.ralleren.ibus.BaseException;

public class MessageSelectorException extends BaseException {

	public MessageSelectorException(String msg) {
		super(msg);
	}

}

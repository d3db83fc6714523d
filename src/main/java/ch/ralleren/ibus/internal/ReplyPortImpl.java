package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.AlreadyRepliedException;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NoReply;
import ch.ralleren.ibus.ReplyPort;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.Log;

import java.io.Serializable;

/**
 * Stores the answer into the PullContext. reply() and noReply() together may be called only once.
 */
public class ReplyPortImpl implements ReplyPort
{
	private boolean replied_ = false;
	/**
	 * touched_ is set by either answer; replied_ only by reply(). isReplied() reports touched_.
	 */
	private boolean touched_ = false;
	private PullContext pc_;

	public ReplyPortImpl(PullContext pc) {
		pc_ = pc;
	}

	/**
	 * Runs on the finalizer thread and only logs when the port was never answered.
	 */
	protected void finalize() throws Throwable {
		super.finalize();

		if (!touched_) {
			Log log = Log.getLogModule("ReplyPort");
			// Falls back to a new Log when no "ReplyPort" module is registered.
			if (log == null) {
				log = new Log("ReplyPort");
			}

			log.info("Unanswered ReplyPort has been garbage collected!"+ Config.LINE_SEPARATOR+ "Use either reply(...) or noReply() on every ReplyPort!");
		}
	}

	/**
	 * Sends the serializable object contained in parameter
	 * <code>object</code> to the caller that received this ReplyPort.
	 * <p>
	 * 
	 * @param object
	 *            Object to deliver to the caller
	 * @exception AlreadyRepliedException
	 *                This exception is thrown in case
	 *                <code>reply()</code> has already been called
	 * @exception CommunicationException
	 *                This exception is thrown in case there is an
	 *                error accessing the network
	 */
	public synchronized void reply(Serializable object)
			throws AlreadyRepliedException, CommunicationException {
		// Checks touched_, so reply() after noReply() also throws.
		if (touched_)
			throw new AlreadyRepliedException();
		pc_.setObject(object);
		replied_ = true;
		touched_ = true;
	}

	/**
	 * No reply to the caller that received this ReplyPort. This simply tells the
	 * caller that is pulling this ReplyPort.
	 * <p>
	 * 
	 * @exception AlreadyRepliedException
	 *                This exception is thrown in case
	 *                <code>reply()</code> has already been called
	 * @exception CommunicationException
	 *                This exception is thrown in case there is an
	 *                error accessing the network
	 */
	public synchronized void noReply() throws AlreadyRepliedException,
			CommunicationException {
		if (touched_)
			throw new AlreadyRepliedException();
		pc_.setObject(NoReply.getInstance());
		touched_ = true;
	}

	/**
	 * Checks whether this ReplyPort was already answered, either by
	 * <code>reply()</code> or by <code>noReply()</code>.
	 * <p>
	 * 
	 * @return boolean True iff this ReplyPort has already been answered.
	 */

	public boolean isReplied() {
		return touched_;
	}
}

package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
* Problem event (must exist only internally).
*/

 class ProblemEvent extends ProtocolEvent {

	/**
	 * Constructs ProblemEvent
	 */

	protected ProblemEvent(ProtocolStack stack, ChannelURL destination) {
		// The class is package-private, so subclasses and direct use stay within this package.
		super(stack, destination);
	}


    /**
     * Leaves stack, destination and sender null.
     */
    public ProblemEvent() {}


    /** Returns event type */

    public int id() {
        return evProblem;
    }

	static final long serialVersionUID = 3221370554612316112L;
}

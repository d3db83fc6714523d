package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.protocol.ProtocolStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Error event.
*/

public
class ErrorEvent extends ProtocolEvent {

    /**
	 * Constructs error event.
	 */
    protected ErrorEvent(String details) {
        details_ = details;
        // -1 is the code used when none is given.
        code_ = -1;
    }

    protected ErrorEvent(String details, int code) {
        details_ = details;
        code_ = code;
    }


    /**
     * The stack argument is not stored. details_ stays null, so marshal() fails until unmarshal()
     * or another constructor supplies details.
     */
    protected ErrorEvent(ProtocolStack stack) {
        details_ = null;
        code_ = -1;
    }

    /**
	 * Returns the event type (ProtocolEvent.evError) for this event.
	 * @return int event type for this event.
	 */

    public int id() {
        return evError;
    }



    /**
	 * Serializes this event to a MessageEvent.
	 */

    public void marshal(MessageEvent msg) throws IOException {
        // writeUTF cannot write null, so missing details are reported as an IOException here
        // instead.
        if (details_ == null)
            throw new IOException("ErrorEvent.marshal: undef details");

        DataOutputStream out = msg.outDataStream();
        out.writeUTF(details_);
        out.writeInt(code_);
    }


    /**
	 * Reconstructs this event from a MessageEvent
	 */
    public void unmarshal(MessageEvent msg)
            throws IOException {
        // Fields are read in the order marshal() wrote them: UTF string, then the int code.
        DataInputStream in = msg.inDataStream();
        details_ = in.readUTF();
        code_ = in.readInt();
    }



    /**
	 * Returns error details as String.
	 */

    public String getDetails() {
        return details_;
    }


    /**
	 * Returns the error code.
	 */
    protected int getCode() {
        return code_;
    }

    ///////////////////////////////////////
    // Private members
    ///////////////////////////////////////

    private String details_;
    private int code_;

	static final long serialVersionUID = -3888439431184818940L;


}

/*
 * Protocol layer that imitates an unreliable network on the way up the stack: incoming messages
 * are dropped in batches and some are duplicated, at periods set by the lossrate, lossbatch,
 * duplicate and duplrate parameters, while every other event goes straight to the layer above.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BADNET extends ProtocolObject {

	public BADNET() {
		super("BADNET");
	}

	public synchronized void dnInit() {
		checkNameValueList("lossrate duplrate duplicate lossbatch");

		Integer intval;

		if ((intval = getValueAsInt("lossrate")) != null) {
			log_.info("dnInit: setting lossrate to " + intval + "%");
			lossrate_ = intval;
			// Both rates are used as modulus divisors in upHandleEvent, so zero is rejected.
			if (lossrate_ <= 0 || lossrate_ > 100) {
				log_.panic("dnInit: bad param: 0 <= lossrate <= 100");
			}
		}

		if ((intval = getValueAsInt("duplrate")) != null) {
			log_.info("dnInit: setting duplrate to " + intval + "%");
			duplrate_ = intval;
			if (duplrate_ <= 0 || duplrate_ > 100) {
				log_.panic("dnInit: bad param: 0 <= duplrate <= 100");
			}
		}

		if ((intval = getValueAsInt("duplicate")) != null) {
			if (intval < 0 || intval > 1) {
				log_.panic("dnInit: duplicate must be either 0 or 1");
			}
			log_.info("dnInit: setting duplicate to " + intval);
			duplicate_ = (intval != 0);
		}
		if ((intval = getValueAsInt("lossbatch")) != null) {
			if (intval <= 0) {
				log_.panic("dnInit: lossbatch must be > 0");
			}
			log_.info("dnInit: setting lossbatch to " + intval);
			lossBatchSize_ = intval;
		}

		if (below() != null) {
			below().dnInit();
		}
	}

	public void upHandleEvent(ProtocolEvent event) {
		switch (event.id()) {
		case ProtocolEvent.evMessage: {
			MessageEvent msg = (MessageEvent) event;

			// lossrate is a period, not a percentage, and the counter advances only while no batch
			// is active. With lossrate 10 and lossbatch 1, message 1 is dropped at count 0,
			// message 2 passes and ends the batch without counting, and the next drop comes at
			// count 10, so one message in eleven is lost.
			if (!losing_ && (upLossCount_++) % lossrate_ == 0) {
				losing_ = true;
			}

			if (losing_ && lossBatchCount_++ < lossBatchSize_) {
				log_.info("upHandleEvent: throwing away incoming message "
						+ " " + msg.getSeqNum() + " from " + msg.getSender());
				return;
			} else {
				losing_ = false;
				lossBatchCount_ = 0;
			}

			// Counts only messages that survived the loss step; with the default duplrate of 10,
			// the first survivor and then every tenth one is duplicated.
			if (duplicate_ && (upDuplCount_++) % duplrate_ == 0) {
				log_.info("upHandleEvent: duplicating incoming message "
						+ msg.getSeqNum() + " from " + msg.getSender());
				if (above() != null) {
					MessageEvent dup = null;

					try {
						// Serializing and then deserializing produces an independent copy, which
						// the layer above receives before the original.
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						ObjectOutputStream out = new ObjectOutputStream(bo);
						out.writeObject(msg);
						out.close();
						ByteArrayInputStream bi = new ByteArrayInputStream(bo
								.toByteArray());
						ObjectInputStream in = new ObjectInputStream(bi);
						dup = (MessageEvent) in.readObject();
					} catch (Exception e) {
						log_.panic("upHandleEvent: " + e);
					}

					above().upHandleEvent(dup);
				}
			}
			break;
		}
		}
		if (above() != null) {
			above().upHandleEvent(event);
		}
	}

	private boolean duplicate_ = true;
	private int upLossCount_;
	private int upDuplCount_;

	private int lossBatchSize_ = 1;
	private int lossBatchCount_;

	private boolean losing_ = false;

	private int lossrate_ = 10;
	private int duplrate_ = 10;

	public static final Log  log_ = new Log("BADNET", true);
}

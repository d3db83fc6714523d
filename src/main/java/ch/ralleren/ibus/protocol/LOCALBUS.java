/*
 * Delivers messages inside one process, with no network use. A pushed message is packed and copied
 * into a new MessageEvent, which goes straight to the layer above, and only channels subscribed
 * here are delivered. Every URL normalizes to one fixed address and port.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;

public class LOCALBUS extends ProtocolObject {
	public LOCALBUS() {
		super("LOCALBUS");
	}



	public void dnPush(ChannelURL channel, MessageEvent msg)
			throws CommunicationException, NotRegisteredException {
		log_.info("dnPush: ", channel);
		// Values in subscriptions_ are the channels themselves, so Hashtable.contains (a value
		// lookup) matches a subscribed channel.
		if (subscriptions_.contains(channel) && above() != null) {

			log_.junk("dnPush: found a local subscription for ", channel);

			try {
				// Packing, copying the bytes and unpacking into a fresh MessageEvent gives the
				// receiver its own object rather than the sender's.
				msg.pack();
				byte[] data = new byte[msg.outSize()];
				System.arraycopy(msg.outData(), 0, data, 0, msg.outSize());
				MessageEvent up = new MessageEvent(getStack());
				up.unpack(data, data.length);
				above().upHandleEvent(up.getEvent());
			} catch (Exception e) {
				throw new CommunicationException(e.toString());
			}
		} else {
			log_.junk("dnPush: no local subscription for ", channel,
					". Message discarded");
		}
	}

	public void dnSubscribe(ChannelURL channel, Dictionary prop)
			throws AlreadyRegisteredException, CommunicationException {
		log_.info("dnSubscribe: ", channel);
		// Subscribing twice simply overwrites the same entry, and unsubscribing an unknown channel
		// is a no-op; neither call throws.
		subscriptions_.put(channel, channel);
	}

	public void dnUnsubscribe(ChannelURL channel) throws NotRegisteredException,
			CommunicationException {
		log_.info("dnUnsubscribe: ", channel);
		subscriptions_.remove(channel);
	}

	public ChannelURL dnGetStackURL() {
		try {
			// The sleep puts at least 10 ms between calls, and the current time in milliseconds is
			// appended to the topic.
			Thread.sleep(10);
			stackURL_ = new ChannelURL("ibus:LOCALBUS://226.1.1.1:9999"
					+ "/iBus/LOCALBUS/" + System.currentTimeMillis());
		} catch (Exception e) {
			log_.panic("dnGetStackURL: ", e);
		}			
		return stackURL_;
	}


	public ChannelURL dnNormalize(ChannelURL url) throws NormalizationException {
		// Keeps only the QOS and topic; any address and port in the URL are replaced by the fixed
		// pair.
		return ChannelURLHelper.create(url.getQOS(), "226.1.1.1", "9999", url
				.getTopic());
	}

	/*
	 * Variables
	 */
	private Hashtable subscriptions_ = new Hashtable(32);
	private ChannelURL stackURL_;

	public static final Log log_ = new Log("LOCALBUS", true);



}

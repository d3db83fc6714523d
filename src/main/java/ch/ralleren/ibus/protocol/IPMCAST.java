/*
 * Moves MessageEvents between the stack and UDP: dnPush packs each message into a datagram with a
 * 5-byte header (version byte plus destination hash) and sends it by multicast or unicast
 * depending on the destination address. Receiving endpoints are kept per port in two tables, one
 * for unicast and one for multicast. Incoming packets pass unpackMessage, which keeps only those
 * whose hash matches a reference-counted subscription hash. Accepted events are queued by priority
 * and handed up by a daemon thread running run(). dnGetStackURL must run before dnInit, because
 * dnInit builds its unicast sender on the socket dnGetStackURL creates.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.FIFOQueue;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.ThreadHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the iBus layer responsible for sending and receiving messages.
 * It uses different network access points (or "endpoints") to send and
 * receive messages. There is a subclass for UDP (<code>UDPEndp</code>)
 * endpoints and another subclass for (<code>McastEndp</code>) endpoints.
 * Messages are passed from and to iBus Core (in up direction) as objects
 * (<code>MessageEvent</code>), and sent and received as bytes on network
 * level.
 *
 */
public class IPMCAST extends ProtocolObject implements Runnable {
	public IPMCAST() {
		super("IPMCAST");
	}

	/*
	 * iBus interface
	 */
	public synchronized void dnInit() {
		Integer intVal;
		String strVal;

		checkNameValueList("ttl eventqueuesz senddelay interface");

		if ((intVal = getValueAsInt("ttl")) != null) {
			log_.info("dnInit: setting ttl to ", intVal);
			// The narrowing cast happens before the sign check, so only 0..127 pass; a configured
			// ttl of 200 wraps to -56 and reaches panic.
			defaultTTL_ = (byte)intVal.intValue();
			if (defaultTTL_ < 0)
				log_.panic("dnInit: ttl must be >= 0");
		}
		if ((intVal = getValueAsInt("eventqueuesz")) != null) {
			log_.info("dnInit: setting eventqueuesz to ", intVal);
			eventqueuesz_ = intVal.intValue();
			if (eventqueuesz_ <= 0)
				log_.panic("dnInit: eventqueuesz must be > 0");
		}
		if ((intVal = getValueAsInt("senddelay")) != null) {
			log_.info("dnInit: setting senddelay to ", intVal);
			senddelay_ = intVal.intValue();
			if (senddelay_ < 0)
				log_.panic("dnInit: senddelay must be >= 0");
		}
		if ((strVal = getValueAsString("interface")) != null) {
			log_.info("dnInit: setting interface to ", strVal);
			try {
				defaultInterface_ = InetAddress.getByName(strVal);
			} catch (UnknownHostException e) {
				log_.panic("dnInit: cannot set interface ", strVal, ": ", e);
			}
		}

		// Reuses the stack socket for sending and also registers it in pt2ptRecv_ under its own
		// port, so dnSubscribe on that port finds it and dnTerminate closes it.
		try {
			pt2ptSend_ = new UDPEndp(this, getStackSocket());
			pt2ptRecv_.put(new Integer(getStackSocket().getLocalPort()),
					pt2ptSend_);
		} catch (Exception e) {
			log_.panic("dnInit: cannot create UDP socket: ", e);
		}
		try {
			// Ephemeral-port multicast socket with no receiver thread, used only by doMulticast to
			// send with the chosen TTL.
			mcastSend_ = new McastEndp(this, 0, false);
		} catch (Exception e) {
			log_.panic("dnInit: cannot create Mcast socket: ", e);
		}

		eventQueue_ = new FIFOQueue(-1, 3);
		// Started last, once eventQueue_ exists, because run() reads from the queue straight away.
		upHandleEventT_ = new Thread(this);
		upHandleEventT_.setPriority(Thread.NORM_PRIORITY);
		upHandleEventT_.setDaemon(true);
		upHandleEventT_.start();
	}

	public void dnFlush() {
		log_.info("dnFlush: waiting for input queue to drain...");
		// Blocks until run() has taken every queued event, and only then flushes the layer below.
		eventQueue_.waitTillEmpty();
		log_.info("dnFlush: done.");
		if (below() != null)
			below().dnFlush();
	}

	public void dnTerminate() {
		log_.info("dnTerminate called");

		// Cleared first so putEvent stops queuing and run() leaves its loop.
		keepRunning_ = false;
		pt2ptSend_.close();
		mcastSend_.close();

		for (Enumeration e = mcastRecv_.elements(); e.hasMoreElements();)
			((IPM_Endpoint) e.nextElement()).close();
		for (Enumeration e = pt2ptRecv_.elements(); e.hasMoreElements();)
			((IPM_Endpoint) e.nextElement()).close();

		// Disposing the queue before the join lets run() see isDisposed and exit; otherwise join
		// could wait forever on a blocked get.
		eventQueue_.dispose();
		try {
			upHandleEventT_.join();
		} catch (InterruptedException e) {
		}
		super.dnTerminate();
		log_.info("dnTerminate end");
	}

	public void dnPush(ChannelURL dest, MessageEvent msg)
			throws CommunicationException {
		if (InetHelper.isMulticastAddress(dest.getAddress()))
			doMulticast(dest, msg);
		else
			doUnicast(dest, msg);
	}

	/**
	 * Returns a datagram or throws CommunicationException; it never returns null. msg.pack is
	 * given myBytesAdded_ (5), the same count unpackMessage hands to unpack. The header written
	 * below fills bytes 0 to 4 of the packed buffer.
	 */
	DatagramPacket packMessage(ChannelURL dest, MessageEvent msg)
			throws CommunicationException {
		DatagramPacket pack;
		try {
			msg.pack(myBytesAdded_);
		} catch (IOException e) {
			log_.warn("packMessage: ", e);
			throw new CommunicationException(e.toString());
		}
		// The 8192-byte limit applies to the whole packed size, header included, so a message
		// packing to 9000 bytes is refused.
		if (msg.outSize() > maxDatagramSize_) {
			log_.warn(new StringBuffer("doUnicast: datagram size ").append(
					msg.outSize()).append(" > ").append(maxDatagramSize_)
					.toString());
			throw new CommunicationException("message fragment too big");
		}
		try {
			pack = new DatagramPacket(msg.outData(), msg.outSize(),
					InetAddress.getByName(dest.getAddress()), InetHelper
							.getPort(dest.getAddressParam()));
		} catch (UnknownHostException e) {
			log_.warn("packMessage: ", e);
			throw new CommunicationException(e.toString());
		}

		// The hash is written big-endian: hc 0x12345678 gives data[1..4] = 0x12, 0x34, 0x56, 0x78.
		// Receivers match it against the hashCode of their subscribed URLs.
		int hc = msg.getDestination().hashCode();

		// set first byte (version) and destination hashcode
		byte[] data = pack.getData();
		data[0] = MessageEvent.MESSAGE_VERSION;
		data[1] = (byte) ((hc >>> 24) & 0xff);
		data[2] = (byte) ((hc >>> 16) & 0xff);
		data[3] = (byte) ((hc >>> 8) & 0xff);
		data[4] = (byte) (hc & 0xff);

		return pack;
	}

	/**
	 * Returns null to mean drop, in three cases: a version byte mismatch, an unknown destination
	 * hash, or a failure inside unpack.
	 */
	MessageEvent unpackMessage(DatagramPacket pack) {
		byte[] data = pack.getData();
		int len = pack.getLength();

		// The version byte must match the one written by packMessage.
		if (data[0] != MessageEvent.MESSAGE_VERSION) {
			log_.warn("unpackMessage: discarding message from incompatible ",
					new StringBuffer("iBus version (got version ").append(
							data[0]).toString(),
					new StringBuffer(", but expected version ").append(
							MessageEvent.MESSAGE_VERSION).append(". Sender: ").append(
							pack.getAddress().getHostAddress()).append(
							". Msg size: ").append(len).toString());
			return null;
		}

		// The & 0xff masks undo sign extension; without them a header byte 0x92 would be read as
		// -110 and corrupt the rebuilt hash.
		int hc = ((data[1] & 0xff) << 24) + ((data[2] & 0xff) << 16)
				+ ((data[3] & 0xff) << 8) + (data[4] & 0xff);

		// Only the hash is compared, so a packet for a different URL that has the same hashCode as
		// a subscribed one is still accepted.
		if (!getHashCodes().containsKey(new Integer(hc)))
			return null;

		MessageEvent msg = new MessageEvent(getStack());
		try {
			// skip (1 byte) version and (4 bytes) hash code
			msg.unpack(data, len, myBytesAdded_);
		} catch (Exception e) {
			log_.warn("ReceiverThread.run: msg.unmarshal: ", pack.getAddress()
					.getHostAddress(), " : ", e);
			msg = null;
		}
		return msg;
	}

	private void doUnicast(ChannelURL dest, MessageEvent msg)
			throws CommunicationException {
		log_.junk("doUnicast: ", new StringBuffer().append(dest).append(
				", seq = ").append(msg.getSeqNum()).toString());

		DatagramPacket pack;
		try {
			pack = packMessage(dest, msg);
			if (pack == null)
				return;
			// Unicasts go out through the stack socket, so their source port is the port in the
			// stack URL.
			pt2ptSend_.socket_.send(pack);
			// Optional pause after every datagram, which limits the send rate; 0 disables it.
			if (senddelay_ > 0) {
				try {
					Thread.sleep(senddelay_);
				} catch (Exception e) {
				}
			}
		} catch (NullPointerException npe) {
			return;
		} catch (Exception e) {
			log_.warn("doUnicast: msg.marshal: ", e);
			throw new CommunicationException(e.toString());
		}
	}

	private void doMulticast(ChannelURL dest, MessageEvent msg)
			throws CommunicationException {
		log_.junk("IPMCAST.doMulticast: ", dest, new StringBuffer(", seq = ")
				.append(msg.getSeqNum()).toString());
		DatagramPacket pack = packMessage(dest, msg);
		if (pack == null)
			return;
		try {
			((MulticastSocket) mcastSend_.socket_).send(pack, defaultTTL_);
			if (senddelay_ > 0) {
				try {
					Thread.sleep(senddelay_);
				} catch (Exception e) {
				}
			}
		} catch (NullPointerException npe) {
			return;
		} catch (Exception e) {
			log_.warn("IPMCAST.doMulticast: send: ", e);
			throw new CommunicationException(e.toString());
		}
	}

	/**
	 * A URL without an address gets a multicast address derived from its hashCode when no
	 * interface is configured; otherwise it gets the interface address and is treated as unicast.
	 * Port 0 makes an endpoint bind an ephemeral port now, so the returned URL names a real port.
	 * That endpoint starts with no subscriptions, and dnSubscribe later finds it by that port.
	 */
	public ChannelURL dnNormalize(ChannelURL url) throws NormalizationException {
		String normAddress = url.getAddress();
		Integer normPort = new Integer(InetHelper.getPort(url
				.getAddressParam()));
		boolean isMulticast;

		log_.junk("dnNormalize: called for: ", url);
		if (normAddress == null) {
			normAddress = defaultInterface_ == null ? InetHelper
					.createPublicMcast(url.hashCode()) : defaultInterface_
					.getHostAddress();
			log_.junk("dnNormalize: created class D address: ", normAddress);
			isMulticast = defaultInterface_ == null;
		} else {
			normAddress = InetHelper.getHostAddress(normAddress);
			isMulticast = InetHelper.isMulticastAddress(normAddress);
		}
		if (normPort.intValue() == 0) {
			IPM_Endpoint endp;
			try {
				if (isMulticast) {
					endp = new McastEndp(this, 0, true);
					log_.junk("dnNormalize: created a McastEndp for port ",
							endp.getPort());
					mcastRecv_.put(endp.getPort(), endp);
				} else {
					endp = new UDPEndp(this, 0, url.getAddress());
					log_.junk("dnNormalize: created a UDPEndp for port ",
							endp.getPort());
					pt2ptRecv_.put(endp.getPort(), endp);
				}
			} catch (Exception e) {
				throw new NormalizationException(e.toString());
			}
			normPort = endp.getPort();
		}
		return ChannelURLHelper.create(url.getQOS(), normAddress, normPort
				.toString(), url.getTopic());
	}

	public synchronized void dnSubscribe(ChannelURL url, Dictionary prop)
			throws AlreadyRegisteredException, CommunicationException {
		log_.junk("dnSubscribe: ", url);

		// A null address means the URL did not pass through dnNormalize.
		if (url.getAddress() == null)
			throw new CommunicationException("URL not normalized?");
		if (subscriptions_.containsKey(url)) {
			log_.warn("dnUnsubscribe: not subscribed to ", url);
			throw new AlreadyRegisteredException(url.toString());
		}
		// Recorded before joinSocket runs, because McastEndp.joinSocket counts subscriptions_ and
		// joins the group only when this address count is 1.
		subscriptions_.put(url, url);

		Integer hc = new Integer(url.hashCode());
		// Several subscribed URLs can share a hashCode, so one counter per hash keeps the receive
		// filter open until the last of them leaves.
		RefCounter rc = (RefCounter) hashCodes_.get(hc);
		if (rc != null)
			rc.ref();
		else
			hashCodes_.put(hc, new RefCounter());

		IPM_Endpoint endp;
		Integer port = new Integer(InetHelper.getPort(url.getAddressParam()));
		boolean isMulticast = InetHelper.isMulticastAddress(url.getAddress());

		try {
			if (isMulticast) {
				// One endpoint per port is shared by every subscription on that port; the endpoint
				// tracks how many subscriptions use it.
				if ((endp = (IPM_Endpoint) mcastRecv_.get(port)) == null) {
					endp = new McastEndp(this, port.intValue(), true);
					log_.junk("dnNormalize: created a McastEndp for port ",
							endp.getPort());
					mcastRecv_.put(endp.getPort(), endp);
				}
			} else {
				if ((endp = (IPM_Endpoint) pt2ptRecv_.get(port)) == null) {
					endp = new UDPEndp(this, port.intValue(), url.getAddress());
					log_.junk("dnNormalize: created a UDPEndp for port ",
							endp.getPort());
					pt2ptRecv_.put(endp.getPort(), endp);
				}
			}
			endp.joinSocket(url.getAddress());
			endp.incNumSubscriptions();
		} catch (Exception e) {
			log_.warn("dnSubscribe: port: ", port, ": ", e);
			// The subscription is not made, so its records are taken back and a retry can succeed.
			subscriptions_.remove(url);
			if (((RefCounter) hashCodes_.get(hc)).unref() == 0)
				hashCodes_.remove(hc);
			throw new CommunicationException(e.toString());
		}
	}

	public synchronized void dnUnsubscribe(ChannelURL url)
			throws NotRegisteredException, CommunicationException {
		log_.junk("dnUnsubscribe: ", url);

		// Removed before leaveSocket so that subscriptionsForAddr already excludes this URL, and a
		// count of 0 means the group can be left.
		if (subscriptions_.remove(url) == null) {
			log_.warn("dnUnsubscribe: not subscribed to ", url);
			throw new NotRegisteredException(url.toString());
		}
		Integer hc = new Integer(url.hashCode());
		RefCounter rc = (RefCounter) hashCodes_.get(hc);
		if (rc.unref() == 0)
			hashCodes_.remove(hc);

		IPM_Endpoint endp;
		Integer port = new Integer(InetHelper.getPort(url.getAddressParam()));
		boolean isMulticast = InetHelper.isMulticastAddress(url.getAddress());

		// Exceptions raised inside this block are rethrown as CommunicationException, including
		// the NotRegisteredException for a missing endpoint.
		try {
			if (isMulticast)
				endp = (IPM_Endpoint) mcastRecv_.get(port);
			else
				endp = (IPM_Endpoint) pt2ptRecv_.get(port);

			if (endp == null) {
				log_.warn("dnSubscribe: no subscription for ", url);
				throw new NotRegisteredException(url.toString());
			}

			endp.leaveSocket(url);
			endp.decNumSubscriptions();

			// The endpoint is closed and dropped from its table when the last subscription on its
			// port goes away.
			if (endp.getNumSubscriptions() == 0) {
				log_.junk("unsubscribe: no more subscriptions for socket");
				endp.close();
				if (isMulticast)
					endp = (IPM_Endpoint) mcastRecv_.remove(port);
				else
					endp = (IPM_Endpoint) pt2ptRecv_.remove(port);
				if (endp == null)
					log_.panic("dnUnsubscribe: internal error 1");
			}
		} catch (Exception e) {
			log_.warn("dnUnsubscribe: ", e);
			throw new CommunicationException(e.toString());
		}
	}

	/**
	 * Each call opens a new ephemeral-port socket (bound to the configured interface if one is
	 * set) and replaces stackSocket_. It returns a reply-topic URL carrying this host address and
	 * that port.
	 */
	public synchronized ChannelURL dnGetStackURL() {
		ChannelURL su = null;
		try {
			stackSocket_ = (defaultInterface_ == null) ? new DatagramSocket(0)
					: new DatagramSocket(0, defaultInterface_);

			su = ChannelURLHelper.create(null, InetHelper.getHostAddress(),
					String.valueOf(stackSocket_.getLocalPort()),
					"iBus.Stack", Config.getVersion(), ChannelURL.REPLY_TOPIC);
		} catch (Exception e) {
			log_.panic("dnGetStackURL: DatagramSocket: ", e);
		}
		return su;
	}

	/**
	 * While true, putEvent drops ordinary messages; non-message events and retransmitted messages
	 * are still queued.
	 */
	public void dnThrottle(boolean stop) {
		if (stop)
			throttle_ = true;
		else
			throttle_ = false;
	}

	/**
	 * Adds this layer's 5 header bytes to whatever the layers below add, giving the total overhead
	 * per message.
	 */
	public int dnBytesAdded(MessageEvent msg) {
		if (below() == null)
			return myBytesAdded_;
		else
			return myBytesAdded_ + below().dnBytesAdded(msg);
	}

	public int getTTL() {
		return defaultTTL_;
	}

	public void setTTL(int ttl) {
		// Uses the same byte narrowing as dnInit, but without its sign check.
		defaultTTL_ = (byte) ttl;
	}

	public int getEventQueueSize() {
		return eventqueuesz_;
	}

	public int getSenddelay() {
		return senddelay_;
	}

	public void setSenddelay(int s) {
		senddelay_ = s;
	}

	public InetAddress getDefaultInterface() {
		return defaultInterface_;
	}

	/**
	 * get blocks until an event arrives or the queue is disposed; the isDisposed check keeps the
	 * null from a disposed queue from reaching the layer above.
	 */
	public void run() {
		log_.info("run: entering");
		while (keepRunning_) {
			if (above() == null)
				continue;
			ProtocolEvent ev = (ProtocolEvent) eventQueue_.get();
			if (eventQueue_.isDisposed())
				break;
			above().upHandleEvent(ev);
		}
		log_.info("run: exiting");
	}

	protected void putEvent(ProtocolEvent e) {
		// The throttle check and the put form one step under the lock. With eventqueuesz_ 150, a
		// plain message is still accepted at size 150 and dropped at 151.
		synchronized (this) {
			if (!keepRunning_)
				return;

			// An event is queued when not throttled and the queue holds at most eventqueuesz_
			// entries. Events other than messages, and retransmitted messages, are always queued;
			// anything else is dropped.
			if ((!throttle_ && (eventQueue_.size() <= eventqueuesz_))
					|| (e.id() != ProtocolEvent.evMessage)
					|| ((MessageEvent) e).isRetransmit()) {
				// lower number means higher priority in the queue
				int prio;
				// Heartbeats get priority 1, retransmit requests and acknowledgements get priority 2,
				// and all others get 3.
				switch (e.id()) {
				case ProtocolEvent.evHeartbeat:
					prio = 1;
					break;
				case ProtocolEvent.evRetransmitReq:
				case ProtocolEvent.evAck:
					prio = 2;
					break;
				default:
					prio = 3;
				}
				eventQueue_.put(e, prio);
			} else {
				log_.info("putEvent: throttling incoming messages");
				System.gc();
				Thread.yield();
				return;
			}
		}
		// event queue is getting too big: throttle only if it is really
		// full.
		if (eventQueue_.size() > 2 * eventqueuesz_) {
			log_.warn(new StringBuffer("putEvent: events are accumulating: ")
					.append(eventQueue_.size()).toString());
			System.gc();
			System.gc();
			ThreadHelper.sleep(1000);
		}
	}

	/*
	 * Utility functions
	 */
	protected DatagramSocket getStackSocket() {
		return stackSocket_;
	}

	/**
	 * Counts subscribed URLs whose address string is exactly equal, across every port; McastEndp
	 * uses the count to decide group join and leave.
	 */
	protected synchronized int subscriptionsForAddr(String address) {
		int match = 0;
		for (Enumeration e = subscriptions_.elements(); e.hasMoreElements();) {
			if (((ChannelURL) e.nextElement()).getAddress().equals(address))
				match++;
		}
		return match;
	}

	/**
	 * Returns the live table itself, not a copy.
	 */
	protected Hashtable getSubscriptions() {
		return subscriptions_;
	}

	protected Hashtable getHashCodes() {
		return hashCodes_;
	}

	/*
	 * Variables
	 */
	private Hashtable subscriptions_ = new Hashtable();
	/**
	 * Maps each subscribed URL hashCode (Integer) to a RefCounter; unpackMessage uses its keys as
	 * the receive filter.
	 */
	private Hashtable hashCodes_ = new Hashtable();
	private UDPEndp pt2ptSend_;
	private McastEndp mcastSend_;
	/**
	 * Receiving endpoints keyed by Integer port: this table holds unicast ones and mcastRecv_
	 * holds multicast ones.
	 */
	private Hashtable pt2ptRecv_ = new Hashtable(16);
	private Hashtable mcastRecv_ = new Hashtable(16);
	private FIFOQueue eventQueue_;
	private Thread upHandleEventT_;
	private byte defaultTTL_ = 1;
	private int eventqueuesz_ = 150;
	private DatagramSocket stackSocket_;
	private boolean throttle_ = false;
	private int senddelay_;
	private InetAddress defaultInterface_;
	protected static final int maxDatagramSize_ = 8192;
	private static int myBytesAdded_ = 5; // 1 byte version 4 byte hashcode
	private boolean keepRunning_ = true;
	public static final Log log_ = new Log("IPMCAST", false);

}

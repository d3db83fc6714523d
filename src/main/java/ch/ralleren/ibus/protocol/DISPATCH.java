package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.FIFOQueue;
import ch.ralleren.ibus.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements a dispatch layer for the protocol stack. It is
 * responsible for creating threads for execution of handler methods registered
 * at MessagePoints.
 * <p>
 * For best performance, you may want to tweak the following parameters for use
 * in combination with the DISPATCH class. Parameters and default values:
 * 
 * <pre>
 *  threadPerRequest=0   # one new thread is creates for processing of each incoming request
 *  threadPool=0         # a fixed number of pool threads process requests on any channel
 *  threadPerChannel=0   # a thread is created for each subscribed channel and processes requests only for this channel
 *  poolSize=5           # if threadPool=1, the number of pooled threads is 5
 *  eventqueuesz=160     # when the size of an input queue reaches this threshold, incoming messages are throttled
 *  prio=norm            # threads are assigned this priority. Can be one of min, norm, max
 * </pre>
 * 
 */
public class DISPATCH extends ProtocolObject {
	/**
	 * Constructor
	 */
	public DISPATCH() {
		super("DISPATCH");
	}

	/**
	 * Procedure call traveling top down through the protocol stack. This method
	 * verifies the parameters and initializes threads.
	 * 
	 * @see ProtocolObject#dnInit
	 */
	public synchronized void dnInit() {
		checkNameValueList("threadPerRequest threadPool threadPerChannel eventqueuesz poolSize prio");

		Integer intVal;
		if ((intVal = getValueAsInt("threadPerRequest")) != null) {
			log_.info("dnInit: setting threadPerRequest to ", intVal);
			if (intVal.intValue() != 1 && intVal.intValue() != 0) {
				log_.panic("dnInit: threadPerRequest must 1 or 0");
			}
			threadPerRequest_ = (intVal.intValue() == 1);
		}
		if ((intVal = getValueAsInt("threadPool")) != null) {
			log_.info("dnInit: setting threadPool to ", intVal);
			if (intVal.intValue() != 1 && intVal.intValue() != 0) {
				log_.panic("dnInit: threadPool must 1 or 0");
			}
			threadPool_ = (intVal.intValue() == 1);
		}
		if ((intVal = getValueAsInt("threadPerChannel")) != null) {
			log_.info("dnInit: setting threadPerChannel to ", intVal);
			if (intVal.intValue() != 1 && intVal.intValue() != 0) {
				log_.panic("dnInit: threadPerChannel must 1 or 0");
			}
			threadPerChannel_ = (intVal.intValue() == 1);
		}
		if ((intVal = getValueAsInt("poolSize")) != null) {
			log_.info("dnInit: setting poolSize to ", intVal);
			poolSize_ = intVal.intValue();
			if (poolSize_ <= 0) {
				log_.panic("dnInit: poolSize must be > 0");
			}
		}
		if ((intVal = getValueAsInt("eventqueuesz")) != null) {
			log_.info("dnInit: setting eventqueuesz to ", intVal);
			maxPendingEvents_ = intVal.intValue();
			if (maxPendingEvents_ <= 0) {
				log_.panic("dnInit: eventqueuesz must be > 0");
			}
		}
		String strVal;
		if ((strVal = getValueAsString("prio")) != null) {
			log_.info("dnInit: setting prio to ", strVal);
			if (strVal.equals("min")) {
				prio_ = Thread.MIN_PRIORITY;
			} else if (strVal.equals("norm")) {
				prio_ = Thread.NORM_PRIORITY;
			} else if (strVal.equals("max")) {
				prio_ = Thread.MAX_PRIORITY;
			} else {
				log_
						.panic("dnInit: prio must be one of min, norm, max");
			}
		}

		// The NULL_URL queue always exists. Outside thread-per-channel mode, getQueue maps every
		// channel to it.
		createQueue(ChannelURL.NULL_URL);
		if (threadPerRequest_) {
			// Thread-per-request may not be combined with another mode. Between threadPool and
			// threadPerChannel, the pool wins by the order of the branches.
			if (threadPool_ || threadPerChannel_) {
				log_.panic("dnInit: cannot combine thread policies");
			}
			log_.info("dnInit: creating a thread per request");

			// Only one thread is started. Each thread starts its successor on taking an event,
			// then exits.
			Thread t = new DISPATCH_Thread(this,
					getQueue(ChannelURL.NULL_URL), true, prio_, group_);
			t.start();
			threads_.put(ChannelURL.NULL_URL, t);
		} else if (threadPool_) {
			log_.info("dnInit: creating a pool of " + poolSize_,
					" threads");
			// All pool threads take events from the shared NULL_URL queue.
			for (int i = 0; i < poolSize_; i++) {
				Thread t = new DISPATCH_Thread(this, getQueue(ChannelURL.NULL_URL),
						false, prio_, group_);
				t.start();
				threads_.put(ChannelURL.NULL_URL, t);
			}
		} else if (threadPerChannel_) {
			// No thread starts here; dnSubscribe creates a queue and a thread for each channel.
			log_.info("dnInit: creating a thread per channel");
		} else {
			log_.info("dnInit: creating a single thread");

			Thread t = new DISPATCH_Thread(this,
					getQueue(ChannelURL.NULL_URL), false, prio_, group_);
			t.start();
			threads_.put(ChannelURL.NULL_URL, t);
		}

		if (below() != null) {
			below().dnInit();
		}
	}

	/**
	 * Method invoked before flushing the dispatch queues. Waiting till no more
	 * events are pending.
	 * 
	 * @see ProtocolObject#dnFlush
	 */
	public void dnFlush() {
		log_.info("dnFlush: waiting for input queues to drain...");
		// Blocks until every channel queue is empty before lower layers are flushed.
		for (Enumeration e = channelQueues_.elements(); e.hasMoreElements();) {
			FIFOQueue queue = (FIFOQueue) e.nextElement();
			queue.waitTillEmpty();
		}
		log_.info("dnFlush: done.");

		if (below() != null) {
			below().dnFlush();
		}
	}

	/**
	 * Subscribe request going down through the stack. In thread-per-channel
	 * mode this procedure creates the queue and the thread for the channel.
	 * 
	 * @see ProtocolObject#dnSubscribe
	 */
	public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
			throws AlreadyRegisteredException, CommunicationException {
		// createQueue panics if the channel already has a queue, so subscribing the same channel
		// twice panics.
		if (threadPerChannel_) {
			createQueue(channel);
			Thread t = new DISPATCH_Thread(this, getQueue(channel), false,
					prio_, group_);
			t.start();
			threads_.put(channel, t);
		}
		if (below() != null) {
			below().dnSubscribe(channel, prop);
		}
	}

	/**
	 * Unsubscribe request going down through the stack. This method releases
	 * dispatch threads and input queues for incoming events.
	 * 
	 * @see ProtocolObject#dnUnsubscribe
	 */
	public synchronized void dnUnsubscribe(ChannelURL channel)
			throws NotRegisteredException, CommunicationException {
		if (threadPerChannel_) {
			// The queue must drain first. terminate() only clears a flag that the thread checks
			// after handling an event.
			FIFOQueue queue = getQueue(channel);
			// Wait till the last event on that channel is processed
			queue.waitTillEmpty();
			DISPATCH_Thread t = (DISPATCH_Thread) threads_.remove(channel);
			if (t != null) {
				t.terminate();
			}
			removeQueue(channel);
		}
		if (below() != null) {
			below().dnUnsubscribe(channel);
		}
	}

	/**
	 * Event coming up through the stack. This incoming message get stored in the
	 * queue associated to the message destination channel. The according thread
	 * is responsible for invoking the event handler.
	 * 
	 * @see ProtocolObject#upHandleEvent
	 */
	public void upHandleEvent(ProtocolEvent event) {
		int id = event.id();

		// View events bypass the queue and go to above immediately.
		if (id == ProtocolEvent.evView) {
			if (above() != null) {
				above().upHandleEvent(event);
			}
			return;
		}

		// Outside thread-per-channel mode, all destinations share the NULL_URL queue.
		FIFOQueue queue = getQueue(event.getDestination());
		if (queue == null) {
			log_.panic("upHandleEvent: internal error");
		}
		queue.put(event);

		// Lower layers are throttled once when a queue exceeds the limit. throttling_ stays set
		// until a dispatch thread unthrottles. The warning fires above twice the limit, e.g. 321
		// events with the default 160.
		if (queue.size() > maxPendingEvents_ && !throttling_
				&& below() != null) {
			if (queue.size() > (2 * maxPendingEvents_)) {
				log_
						.warn("putEvent: events are accumulating: "
								+ queue.size());
			}
			log_.info("upHandleEvent: throttling incoming messages");
			System.gc();
			Thread.yield();
			// Throttle media layer
			below().dnThrottle(true);
			throttling_ = true;
		}
	}

	/**
	 * @return Maximum number of allowed pending events
	 */
	public int getMaxPendingEvents() {
		return maxPendingEvents_;
	}

	/**
	 * @param m
	 *            Maximum number of allowed pending events
	 */
	public void setMaxpendingEvents(int m) {
		// Unlike eventqueuesz in dnInit, the value is not checked here. It applies from the next
		// incoming event.
		maxPendingEvents_ = m;
	}

	/**
	 * Returns the {@link ThreadGroup} of the dispatcher
	 * 
	 * @return ThreadGroup Thread group containing all threads created by the
	 *         dispatcher instance
	 */
	public ThreadGroup getThreadGroup() {
		return group_;
	}

	/**
	 * @return boolean <code>true</code> if in threadPerRequest mode,
	 *         <code>false</code> otherwise
	 * @see #getPoolSize
	 * @see #isThreadPool
	 */
	public boolean isThreadPerRequest() {
		return threadPerRequest_;
	}

	/**
	 * @return boolean <code>true</code> if in pool mode, <code>false</code>
	 *         otherwise
	 * @see #getPoolSize
	 * @see #isThreadPerRequest
	 */
	public boolean isThreadPool() {
		return threadPool_;
	}

	/**
	 * @return int The number of threads if in pool mode
	 * @see #isThreadPool
	 * @see #isThreadPerRequest
	 */
	public int getPoolSize() {
		return poolSize_;
	}

	protected synchronized FIFOQueue createQueue(ChannelURL channel) {
		FIFOQueue ret = new FIFOQueue(-1);
		// At most one queue per key; creating a second queue for the same channel panics.
		if (channelQueues_.put(channel, ret) != null) {
			log_.panic("createQueue: internal error for channel ",
					channel);
		}
		return ret;
	}

	protected synchronized void removeQueue(ChannelURL channel) {
		Object o = channelQueues_.remove(channel);
		if (o == null) {
			log_.panic("removeQueue: internal error");
		}
	}

	protected synchronized FIFOQueue getQueue(ChannelURL channel) {
		// Every channel maps to NULL_URL unless in thread-per-channel mode.
		if (!threadPerChannel_) {
			channel = ChannelURL.NULL_URL;
		}
		return (FIFOQueue) channelQueues_.get(channel);
	}

	protected void setThrottling(boolean t) {
		throttling_ = t;
	}

	protected boolean isThrottling() {
		return throttling_;
	}

	private boolean threadPerRequest_ = false; // if true, a thread is created for
										// each request
	private boolean threadPool_ = false; // if true, threads are created at
										// startup, requests for any channel are
										// handled by any thread
	private boolean threadPerChannel_ = false; // if true, a thread is created
										// for each subscribed channel
	private int poolSize_ = 5; // #threads in pool
	private int maxPendingEvents_ = 160; // maximum number of pending events in a
										// channel queue before calling
										// dnThrottle(true)
	private boolean throttling_ = false; // true iff this component has called
										// dnThrottle(true) below

	private Hashtable channelQueues_ = new Hashtable();
	private FIFOQueue queue_ = new FIFOQueue(-1);

	private int prio_ = Thread.NORM_PRIORITY;
	/**
	 * All dispatch threads join this group, which DISPATCH_Thread marks as daemon.
	 */
	private ThreadGroup group_ = new ThreadGroup("DISPATCH");
	private Hashtable threads_ = new Hashtable();

	public static final Log log_ = new Log("DISPATCH", true);
}

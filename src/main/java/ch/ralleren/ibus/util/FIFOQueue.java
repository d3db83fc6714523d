package ch.ralleren.ibus.util;

/**
 * Implements a Queue. A Queue is Fixed Size or Not depending on the
 * associated capacity. If the capacity is -1, the Queue can
 * contain an infinite number of Objects. Otherwise, there can be only a fixed
 * number If the Queue is Full, and an Object is Put into it, the calling
 * <code>Thread</code> gets blocked, until an element has been Gotten from
 * the queue. Gets get the first elem from the queue, and block, if the Queue
 * is empty.
 * 
 * Every FIFOQueue has a number of priorities, assigned to it. If FIFOQueue
 * contains an object with a higher priority, this object will be returned
 * prior to less important objects.
 */

public class FIFOQueue {

    /**
     * Constructs a Queue with given fixed size.
     * 
     * @param maxCapacity
     *            int
     */
    public FIFOQueue(int maxCapacity) {
        maxCapacity_ = maxCapacity;
        numPriorities_ = 1;
        // Only -1 means unbounded; a capacity of 0 makes every put wait.
        isBounded_ = (maxCapacity != -1);
        first_ = new FIFOQueueElem[1];
        last_ = new FIFOQueueElem[1];
    }

    /**
     * Constructs a Queue with given fixed size, number of priorities.
     * 
     * @param maxCapacity
     *            int
     * @param numPriorities
     *            int
     */
    public FIFOQueue(int maxCapacity, int numPriorities) {
        maxCapacity_ = maxCapacity;
        numPriorities_ = numPriorities;
        isBounded_ = (maxCapacity != -1);
        // Index ix holds priority ix + 1. A null head and tail mean that priority is empty.
        first_ = new FIFOQueueElem[numPriorities];
        last_ = new FIFOQueueElem[numPriorities];
    }

    /**
     * Puts Object o with priority 1 (the highest one).
     * 
     * @param o
     *            Object to be put.
     */

    public void put(Object o) {
        // Priority 1 is the most urgent one, and get serves it first.
        put(o, 1);
    }

    /**
     * Puts Object o with priority prio. Highest priority is one, lowest is
     * numPriorities_. If the Queue is full, blocks until an element has been
     * taken from it.
     * 
     * @param o
     *            Object
     */
    public synchronized void put(Object o, int prio) {
        if (disposed_) {
            log_.panic("put: you cannot call put on a disposed FIFOQueue");
        }

        /*
         * Priorities greater one must be represented at position
         * (priority_-1) in first_ und last_ arrays
         */
        int ix = prio - 1;

        // numElems_ cannot exceed maxCapacity_ because put waits at equality, so this only fires
        // on a broken count.
        if (isBounded_ && numElems_ > maxCapacity_) {
            log_.panic("put: internal error 1");
        }
        if (prio > numPriorities_) {
            log_.panic("put: priority " + prio
                    + " is greater than max. priority "
                    + numPriorities_);
        }
        if (prio < 1) {
            log_.panic("put: priority is < 1: " + prio);
        }

        // A loop, not an if: notifyAll wakes every waiting putter, and only one of them may get
        // the free slot. An interrupt is logged and the wait resumes, so put does not give up.
        while (isBounded_ && numElems_ == maxCapacity_) {
            log_.info("put: max capacity reached. waiting...");
            try {
                wait();
            } catch (InterruptedException ie) {
                log_.warn("put: caught InterruptedException: "
                        + ie);
            }
            log_.info("put: resuming.");
        }

        numElems_++;
        // Appending at the tail of the priority's list keeps FIFO order within one priority.
        FIFOQueueElem elem = new FIFOQueueElem(o);
        /* Does always put the new elem at the end of the queue */
        if (first_[ix] == null) {
            first_[ix] = last_[ix] = elem;
        } else {
            elem.prev_ = last_[ix];
            last_[ix].next_ = elem;
            last_[ix] = elem;
        }
        // Wakes getters waiting on an empty queue. Putters woken as well recheck the capacity and
        // wait again.
        notifyAll();
    }

    /**
     * Gets an Object from the Queue, waiting until one is available. Returns
     * null if the FIFOQueue got disposed while waiting.
     * 
     * @return Object
     */
    public Object get() {
        // A timeout of 0 is passed to wait(0), which waits with no time limit.
        return get(0);
    }

    /**
     * Gets an Object from the Queue. Uses the timeout parameter to define how
     * long to wait for an object until this call will return. If the
     * FIFOQueue got disposed while waiting for an object, return
     * value will be null.
     * 
     * @param timeout
     *            long number of milliseconds to wait for an object to get.
     * @return Object the object to retrieve or null.
     */
    public synchronized Object get(long timeout) {
        if (disposed_) {
            log_.panic("get: you cannot call get on a disposed FIFOQueue");
        }

        FIFOQueueElem ret = null;

        if (numElems_ < 0) {
            log_.panic("get: internal error 1");
        }
        // a timeout of 0 waits until an element is available
        long endTime = 0;
        // endTime keeps the deadline fixed across wakeups. Example: with timeout 500, woken with
        // the queue still empty after 200 ms, the next wait gets the remaining 300.
        if (timeout > 0)
            endTime = System.currentTimeMillis() + timeout;
        while (numElems_ == 0) {
            log_.junk("get: queue is empty. Waiting...");
            try {
                wait(timeout);
                // Checked after every wakeup, so dispose releases getters even while the queue is
                // empty.
                if (disposed_) {
                    // if disposed: there is no need to wait for an element
                    return null;
                }

                if (timeout > 0 && numElems_ == 0) {
                    timeout = endTime - System.currentTimeMillis();
                    if (timeout <= 0) {
                        // if timeout and queue empty: return null.
                        log_.junk("get: timed out");
                        return null;
                    }
                }
            } catch (InterruptedException ie) {
                log_.warn("get: caught InterruptedException: "
                        + ie);
            }
            log_.junk("get: resuming");
        }
        // The count and the lists change under the same lock, so a nonzero count means some list
        // holds an element.
        numElems_--;

        /*
         * to get the right element, iterate over the priorities, starting
         * at the highest.
         */
        int ix = 0;
        // Scans from index 0, which is priority 1, so a lower priority is served only when every
        // higher list is empty.
        while (ix < numPriorities_) {
            if (first_[ix] == null) {
                ix++;
                continue;
            }
            /* found an element with highest priority */
            ret = first_[ix];
            first_[ix] = first_[ix].next_;
            /* if no more elements with this prio: null last_ to clear it */
            if (first_[ix] == null) {
                last_[ix] = null;
            }
            break;
        }
        if (ret == null) {
            log_.panic("get: internal error 2");
        }
        // Only a bounded queue can have putters waiting for space.
        if (isBounded_) {
            notifyAll();
        }

        /*
         * wake up threads blocked in waitTillEmpty() once the queue is empty
         */
        if (numElems_ == 0) {
            // Lock order is this, then waitTillEmpty_, the same as in dispose; taking them in the
            // other order elsewhere could deadlock.
            synchronized (waitTillEmpty_) {
                waitTillEmpty_.notifyAll();
            }
        }
        return ret.getObject();
    }

    /**
     * Returns an object in the queue with the highest priority that is
     * available. If no elements are available, method returns immediately
     * with null. This call is never blocking.
     * 
     * @return Object the element with highest priority. null, if no objects
     *         are available.
     */
    public synchronized Object tryGet() {
        // no blocking getter
        if (numElems_ == 0) {
            return null;
        }
        // Cannot wait here: the lock is held, numElems_ is above zero, and the monitor is
        // reentrant.
        return get(0);
    }

    /**
     * Waits until all elements have been taken from the queue, so that
     * <code>size()</code> returns zero.
     */
    public void waitTillEmpty() {
        // Waits for a single notification, either the one get sends when the queue becomes empty
        // or the one from dispose. Returns at once if the queue is already empty.
        synchronized (waitTillEmpty_) {
            if (numElems_ != 0) {
                try {
                    waitTillEmpty_.wait();
                    if (!disposed_) {
                        return;
                    }
                } catch (InterruptedException ie) {
                    log_
                            .warn("waitTillEmpty: "
                                    + ie);
                }
            }
        }
    }

    /**
     * Returns a Fixed Size, -1 for unlimited
     * 
     * @return int
     */
    public int getCapacity() {
        return maxCapacity_;
    }

    /**
     * Returns the Number of Priorities in this Queue
     * 
     * @return int
     */
    public int getPriorities() {
        return numPriorities_;
    }

    /**
     * Returns true, if Queue bounded
     * 
     * @return boolean
     */
    public boolean isBounded() {
        return isBounded_;
    }

    /**
     * Returns the number of elements in Queue
     * 
     * @return int
     */
    public synchronized int size() {
        return numElems_;
    }

    /**
     * This call initiates the dispose process for this FIFOQueue. This call
     * will not be blocked and will not wait for queued elements to be fetched
     * from this queue. Threads blocked in FIFOQueue.get will immediately
     * return with null after this Method returns, and so will threads blocked
     * in waitTillEmpty.
     */
    public synchronized void dispose() {
        disposed_ = true;
        // Wakes threads in get, which then return null. Notifying the second monitor wakes
        // waitTillEmpty callers.
        notifyAll();
        synchronized (waitTillEmpty_) {
            waitTillEmpty_.notifyAll();
        }
    }

    public boolean isDisposed() {
        return disposed_;
    }

    /*
     * =========================== Private Implementation
     * ===========================
     */

    // lock used to signal that the queue has become empty
    private final Object waitTillEmpty_ = new Object();

    private int maxCapacity_;

    private boolean isBounded_;

    /**
     * Total over all priorities.
     */
    private int numElems_;

    private boolean disposed_ = false;

    /*
     * two arrays, containing all appropraitey linked elements. Index ix in
     * arrays -> priority ix+1
     */
    private FIFOQueueElem first_[];

    private FIFOQueueElem last_[];

    private int numPriorities_;

    public static final Log log_ = new Log("FIFOQueue");

}

package ch.ralleren.ibus.util;

/**
 * Utility class for suspending threads and punching sleep().
 */
public class ThreadHelper {
    /** Handle for waiting until thread will exit */
    public static final ThreadHelper WAIT_UNTIL_EXIT = new ThreadHelper();

    /** Determines if thread should wait or not. */
    boolean wait_ = false;

    /**
     * Creates a new thread helper utility class.
     */
    public ThreadHelper() {
    }

    /**
     * Suspends the whole thread until <code>resume()</code> is called.
     */
    public synchronized void suspend() {
        // The loop ignores interrupts and spurious wakeups; it returns only after resume() clears
        // wait_.
        wait_ = true;
        while (wait_) {
            try {
                wait();
            } catch (InterruptedException e) { }	
        }
    }

    /**
     * Resumes this thread suspended by <code>suspend()</code>.
     * @see #suspend
     */
    public synchronized void resume() {
        // Wakes every thread suspended on this instance, not just one.
        wait_ = false;
        notifyAll();
    }

    /**
     * Calls <code>Thread.sleep()</code> appropriately (catches any raised
     * exception).
     * @param millis Milliseconds the thread should sleep/stall.
     */
    public static void sleep(long millis) {
        ThreadHelper.sleep(millis, 0);
    }

    /**
     * Calls <code>Thread.sleep()</code> appropriately (catches any raised
     * exception).
     * @param millis Milliseconds the thread should sleep/stall.
     * @param nanos Additional nanoseconds to sleep before the thread will continue.
     */
    public static void sleep(long millis, int nanos) {
        try {
            // An interrupt ends the sleep early and is swallowed without restoring the interrupt
            // flag.
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) { }
    }

    /**
     * Calls <code>Thread.sleep()</code> for the given milliseconds. This method
     * will not return before the given amount of milliseconds - even if it's
     * interrupted. It spawns the thread to a sleep state again only for the time
     * left to sleep.
     * @param millis Milliseconds the thread should sleep/stall.
     */
    public static void sleepExact(long millis) {
        long now, then;
        boolean interrupted;

        // The deadline is fixed up front so each retry sleeps only the time remaining. For
        // example, a 1000 ms sleep interrupted at 300 ms sleeps again for about 700 ms.
        then = System.currentTimeMillis() + millis;
        do {
            try {
                interrupted = false;
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                interrupted = true;
                now = System.currentTimeMillis();
                // If the deadline has already passed, millis is zero or less and the loop ends.
                millis = then - now;
            }
        } while (interrupted && millis > 0);
    }
}

package ch.ralleren.ibus.util;

import java.util.Vector;

/**
 * Will distribute the logevents to all listeners registered.
 * See {@link Log#CONCENTRATOR}.
 */
public class LogHelper implements LogListener {
    /** List of all registered listeners */
    Vector listeners_ = new Vector();
    
    /**
     * Creates a new empty helper class.
     */
    public LogHelper() {
    }

    /**
     * Distributes the logevent to all registered listeners.
     * @param logEvent LogEvent object.
     */
    public synchronized void handleLogEvent(LogEvent logEvent) {
        // Runs under the helper's lock. A listener that calls back into this helper on another
        // thread can deadlock.
        int size = listeners_.size();

        for (int i = 0; i < size; i++) 
            ((LogListener)listeners_.elementAt(i)).handleLogEvent(logEvent);
    }

    /**
     * Adds a listener to the iBus logger.
     * @param object Object listening to the iBus logger.
     */	
    public synchronized void addLogListener(LogListener object) {
        // The same listener is never added twice, so each event reaches it once per helper.
        if (!listeners_.contains(object))
            listeners_.addElement(object);
    }

    /**
     * Removes a listener from the iBus logger.
     * @param object Object listening to the iBus logger.
     */
    public synchronized void removeLogListener(LogListener object) {
        listeners_.removeElement(object);
    }
}

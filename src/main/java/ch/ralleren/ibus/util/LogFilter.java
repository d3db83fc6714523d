package ch.ralleren.ibus.util;

import java.util.Vector;

/**
 * Filters LogEvents before they get logged using <code>LogPrinter</code>.
 * See {@link Log#CONCENTRATOR}.
 */
public class LogFilter extends LogHelper {
    /** Filters fulfilling these conditions won't be logged. */
    private Vector filters_;
    
    /**
     * Constructs an empty filter.
     */
    public LogFilter() {
    }

    /**
     * Handles log event that may not match one of the objects currently
     * filtered.
     * @see #addFilter
     * @param logEvent LogEvent object.
     */
    public synchronized void handleLogEvent(LogEvent logEvent) {
        // A matching filter drops the whole event, so no listener of the CONCENTRATOR sees it.
        if (filters_ != null) {
            String message = logEvent.getMessage();

            for (int i = 0; i < filters_.size(); i++) {
                // A plain substring test that is case sensitive. An empty filter string would drop
                // every message.
                if (message.indexOf((String) filters_.elementAt(i)) != -1)
                    // don't log me
                    return;
            }
        }
        super.handleLogEvent(logEvent);
    }

    /**
     * Adds a new filter to the list.
     * @param object Filter object.
     */
    public synchronized void addFilter(String object) {
        // The list is created only on first use, and duplicates are ignored.
        if (filters_ == null)
            filters_ = new Vector(10);
        else {
            if (filters_.contains(object))
                return;
        }
        filters_.addElement(object);
    }
    
    /**
     * Removes a filter from the list of filters.
     * @param object Filter to remove.
     */
    public synchronized void removeFilter(String object) {
        if (filters_ != null)
            filters_.removeElement(object);
    }
}

package ch.ralleren.ibus.util;

import java.util.EventListener;

/**
 * Defines the interface for objects that want to listen to log events. See
 * also {@link Log#CONCENTRATOR}.
 */
public interface LogListener extends EventListener {
    /**
     * Will be called for each new incoming log message.
     * <b>The implementor of <code>handleLogEvent(LogEvent logEvent)</code>
     * should probably run in a separate thread since every iBus
     * <code>Log</code> module will block during the call to this method.</b>
     * An example would be a method that iBus's logging facility uses to display
     * on the screen, or a filter for the logging facility.
     * @param logEvent LogEvent object.
     */
    public void handleLogEvent(LogEvent logEvent);
}

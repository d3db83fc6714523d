package ch.ralleren.ibus.util;

import ch.ralleren.ibus.Publisher;

/**
 * Publishes all log events to the previously specified <code>Publisher</code>'s
 * <code>Channel</code>. See also <code>Log.CONCENTRATOR</code>.
 */
public class LogPublisher implements LogListener {
    Publisher publisher_;

    /**
     * Creates a new logger for publishing <code>LogEvent</code>s to the given
     * Publisher's channel.
     * @param publisher Publisher which is defined to publish log messages.
     */
    public LogPublisher(Publisher publisher) {
        publisher_ = publisher;
    }

    /**
     * Forwards all (publishable only) logmessages to iBus's own log channel as
     * specified on startup. See <code>Log.logChannel_</code>.
     * @param logEvent The iBus specific logevent.
     */
    public void handleLogEvent(LogEvent logEvent) {
        // Events with isPublishable() false are skipped. Publish failures are ignored, so a broken
        // channel never interrupts the logging caller.
        if (logEvent.isPublishable()) {
            try {
                // simply publish
                publisher_.publish(logEvent);
            } catch (Exception e) { }
        }
    }
}

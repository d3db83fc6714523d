package ch.ralleren.ibus.util;

import java.io.PrintWriter;

/**
 * Prints all log events on the specified stream. See also {@link Log#CONCENTRATOR}.
 */
public class LogPrinter implements LogListener {
    /** Stream where log messages will be written to. */
    PrintWriter out_;

    /**
     * Creates a new LogPrinter object for logging messages to the specified stream.
     * @param out Stream where log messages will be written to
     */
    public LogPrinter(PrintWriter out) {
        out_ = out;
    }

    /**
     * Prints all incoming logging events to the specified <code>PrintWriter</code>.
     * Uses the default dateformatting as specified by <code>toString()</code> in
     * the <code>LogEvent</code> class. Flushes the stream after each event.
     * @param logEvent The iBus specific logevent.
     */
    public void handleLogEvent(LogEvent logEvent) {
        // Flushes after every event so the output can be read while the program is still running.
        out_.println(logEvent.toString());
        // flush is necessary to make any output readable in real-time
        out_.flush();
    }
}

package ch.ralleren.ibus.util;

import ch.ralleren.ibus.config.Config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

/**
 * The <code>LogEvent</code> class is passed to every <code>LogListener</code>.
 */
public class LogEvent extends EventObject {
    /** Formats timestamp. */
    static DateFormat dateFormat_ = new SimpleDateFormat(Config.getProperty(
        Config.KEY_IBUS_LOG_DATEFORMAT, Config.VAL_IBUS_LOG_DATEFORMAT));

    /** Timestamp of this logevent. */
    Date timestamp_;
    /** Originator module of this message. */
    String module_;
    /** String representation of loglevel (INFO, WARN, etc.). */
    String logLevel_;
    /** Message of this logging event. */
    String message_;
    /** Decides if this message is published through a <code>LogPublisher</code>. */
    boolean publishable_;
    /** Stacktrace of this logging event. */
    String stackTrace_;
    /** Cache for String construction. */
    transient String cache_;
    /** This hostname, cached for fast performance. */
    static String hostName_;

    static {
        // The host name is looked up once, when the class loads, and already carries its ": "
        // separator.
        if (Boolean.TRUE == Config.toBoolean(Config
            .getProperty(Config.KEY_IBUS_LOG_HOSTNAME)))
            hostName_ = InetHelper.getHostName() + ": ";
        else
            hostName_ = null;
    }

    /**
     * Creates a new immutable <code>LogEvent</code>.
     * @param source Source this logevent originates from.
     * @param timestamp The date of this event.
     * @param module Log module name where this message originates.
     * @param logLevel The log level of this event.
     * @param logMessage The actual log message
     * @param publishable Decides if this event is published.
     * @param stackTrace Stacktrace of this event or null.
     */
    public LogEvent(Object source, Date timestamp, String module,
        String logLevel, String logMessage, boolean publishable,
        String stackTrace) {

        super(source);

        timestamp_ = timestamp;
        module_ = module;
        logLevel_ = logLevel;
        message_ = logMessage;
        publishable_ = publishable;
        stackTrace_ = stackTrace;
    }

    /**
     * Creates a new immutable, publishable <code>LogEvent</code> without
     * stacktrace.
     * @param source Source this logevent originates from.
     * @param timestamp The date of this event.
     * @param module Log module name where this message originates.
     * @param logLevel The log level of this event.
     * @param logMessage The actual log message
     */
    public LogEvent(Object source, Date timestamp, String module,
        String logLevel, String logMessage) {

        this(source, timestamp, module, logLevel, logMessage, true, null);
    }

    /**
     * Returns the time/date of this logevent.
     * @return Date object with timestamp of this logevent.
     */
    public Date getTimestamp() {
        return timestamp_;
    }

    /**
     * Returns the module name of the originator who sent this logevent.
     * @return Module name of this logevent.
     */
    public String getModuleName() {
        return module_;
    }

    /**
     * Returns a String representation of the loglevel.
     * @return String representation of the loglevel.
     */
    public String getLogLevel() {
        return logLevel_;
    }

    /**
     * Returns the actual log message.
     * @return The actual log message.
     */
    public String getMessage() {
        return message_;
    }

    /**
     * States wether this logevent is published to the log channel.
     * @return True if message is published to the log channel.
     */
    public boolean isPublishable() {
        return publishable_;
    }
    
    /**
     * Returns the stacktrace for logevents generated with a {@link Log#panic Log.panic()}.
     * @return Stacktrace for this logevent or null (for common logevents).
     */
    public String getStackTrace() {
        return stackTrace_;
    }
    /**
     * Returns a String representation of this logevent. The result is
     * cached after the first call.
     * @param dateFormat Formatting string for date formatting.
     * @return String representation of this object.
     */
    public String toString(DateFormat dateFormat) {
        String appName;
        
        // The string is built once. Later calls return the cached text even if a different
        // DateFormat is passed.
        if (cache_ == null) {
            // A DateFormat is not thread-safe and the default one is shared, so it is used under
            // its own lock.
            synchronized (dateFormat) {
                cache_ = dateFormat.format(timestamp_);
            }
            // The separator is added only if the format produces text, so an empty date pattern
            // gives no leading ": ".
            if (cache_.length() > 0)
                cache_ += ": ";
            appName = Config.getAppName();
            if (appName != null)
                cache_ += appName + ": ";
            if (hostName_ != null)
                cache_ += hostName_;
            // Resulting format: "date: app: host: LEVEL[module]: message", plus " stacktrace: ..."
            // when a trace is present.
            cache_ += logLevel_ + '['
                        + module_ + "]: "
                        + message_ + (stackTrace_ != null ? " stacktrace: " + stackTrace_: "");
        }
        return cache_;
    }

    /**
     * Returns a String representation of this logevent. Uses the default
     * <code>dateFormat_</code>.
     * @return String representation of this object.
     */
    public String toString() {
        return toString(dateFormat_);
    }
}

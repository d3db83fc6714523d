package ch.ralleren.ibus.util;

import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.Publisher;
import ch.ralleren.ibus.config.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Logging facility.
 * This class provides the logging facility in the iBus middleware.
 * Multiple logging modules (iBus packages and/or user specified classes)
 * can listen to this class and handle the messages (e.g. write to a logfile or
 * publish these messages on a <code>Channel</code>).
 */
public class Log {
    /**
     * Levels are ordered so a higher number means fewer messages: JUNK_LEVEL logs everything,
     * WARN_LEVEL only warnings. The setters clamp every value into 0..2.
     */
    public static final int JUNK_LEVEL = 0;
    public static final int INFO_LEVEL = 1;
    public static final int WARN_LEVEL = 2;

    /** String for <code>junk()</code>. */
    public static final String JUNK = "JUNK";
    /** String for <code>info()</code>. */
    public static final String INFO = "INFO";
    /** String for <code>warn()</code>. */
    public static final String WARN = "WARN";
    /** String for <code>debug(..)</code>. */
    public static final String DEBUG = "DEBUG";
    /** String for <code>panic()</code>. */
    public static final String PANIC = "PANIC";

    /** Default logging level. */
    public static final int DEFAULT_LOG_LEVEL = WARN_LEVEL;
    /** Default log filename. */
    public static final String DEFAULT_LOG_FILE = "iBusLog.txt";
    /** Default log channel. */
    public static final String DEFAULT_LOG_CHANNEL = "ibus:IPMCAST:///iBusLog";

    /** Global log level for all <code>Log</code> modules. */
    static int globalLogLevel_ = DEFAULT_LOG_LEVEL;

    /** Central <code>LogFilter</code> for outgoing <code>LogEvents</code>. */
    public static LogFilter CONCENTRATOR = initLog();
    /** <code>LogPrinter</code> for <code>LogEvents</code>. */
    public static LogPrinter logFile_;
    /** <code>LogPrinter</code> for <code>LogEvents</code>. */
    public static LogPrinter logStderr_;
    /** <code>LogPublisher</code> for sending <code>LogEvents.</code> */
    public static LogPublisher logChannel_;

    /** Logging modules that can be switched on (and off). */
    static Hashtable modules_;
    /** Determines if all logging modules are initialy switched on. */
    static boolean allModulesActive_;

    /** Determines if logging is active or not for this module. */
    boolean active_;
    /** Determines if this iBus logging module is published. */
    boolean publishable_;
    /** Name of this iBus logging module. */
    String moduleName_;
    /** Logging level of this module. */
    int logLevel_;

    /** <code>LogHelper</code> for this module. */
    LogHelper listeners_ = new LogHelper();

    /**
     * Creates a new iBus logging module.
     * @param str Name of this logging module.
     * @param publishable Decides if this module is published to with
     *                    <code>LogPublisher</code> or not.
     */
    public Log(String str, boolean publishable) {
        Object handle;

        // All fields are set before addLogListener and the warn() below, because warn() builds a
        // LogEvent from moduleName_ and publishable_.
        moduleName_ = str;
        publishable_ = publishable;
        // Starts from the global level; an Integer level from the "ibus.log" property may override
        // it below.
        logLevel_ = getGlobalLogLevel();
        // Every module feeds the shared CONCENTRATOR. CONCENTRATOR is assigned by the static
        // initialiser initLog(), which also creates modules_, so both exist before any constructor
        // runs.
        addLogListener(CONCENTRATOR);

        // check if this module is enabled and if he's not
        // replacing another one
        handle = modules_.get(str);
        // With no "ibus.log" property every module is active. Otherwise only names listed there
        // (stored as Integer) or already registered (stored as Log) start active.
        if (allModulesActive_)
            active_ = true;
        else {
            // A missing entry leaves the module inactive. Inactive modules still log warn, debug
            // and panic, because only junk and info check active_.
            if (handle != null)
                active_ = true;
            else
                active_ = false;
            // set a specific loglevel for this module if one was given
            // in the configuration
            if (handle instanceof Integer)
                setLogLevel(((Integer)handle).intValue());
        }

        // this replaces a previous Log module or an Integer (from config file)
        modules_.put(moduleName_, this);
        // The warning is sent after the put, so it goes through the new module and its listeners.
        // A replaced Log stays usable by whoever still holds it but is no longer found by
        // getLogModule.
        if (handle instanceof Log)
            warn("Log.Log: Log module '" + moduleName_ + "' has been replaced.");
    }

    /**
     * Creates a new iBus logging module which will be published.
     * @param str Name of this logging module.
     */
    public Log(String str) {
        this(str, true);
    }

    /**
     * Sets the log level for this <code>Log</code> module. The logging level
     * determines which of the following methods are being logged:
     * <dl><dd><code>junk()</code> if logging level == JUNK_LEVEL</dd>
     * <dd><code>info()</code> if logging level >= INFO_LEVEL</dd></dl>
     * <code>warn()</code> is always logged.
     * @see ch.ralleren.ibus.util.Log#junk
     * @see ch.ralleren.ibus.util.Log#info
     * @see ch.ralleren.ibus.util.Log#warn
     * @param newLogLevel The log level.
     */
    public void setLogLevel(int newLogLevel) {
        // Clamps out-of-range values, so for example 5 becomes WARN_LEVEL and -3 becomes
        // JUNK_LEVEL.
        if (newLogLevel < JUNK_LEVEL)
            logLevel_ = JUNK_LEVEL;
        else if (newLogLevel > WARN_LEVEL)
            logLevel_ = WARN_LEVEL;
        else
            logLevel_ = newLogLevel;
    }

    /**
     * Returns the log level for this log module.
     * @return The logging level for this module.
     */
    public int getLogLevel() {
        return logLevel_;
    }

    /**
     * Sets a <em>global</em> loglevel for all <code>Log</code> objects. The
     * global loglevel decides whether method <code>Log.junk()</code> and
     * <code>Log.info()</code> logs anything or not.
     * @param newLogLevel The global log level.
     */
    public static void setGlobalLogLevel(int newLogLevel) {
        // Same clamping as setLogLevel, so globalLogLevel_ also always stays within 0..2.
        if (newLogLevel < JUNK_LEVEL)
            globalLogLevel_ = JUNK_LEVEL;
        else if (newLogLevel > WARN_LEVEL)
            globalLogLevel_ = WARN_LEVEL;
        else
            globalLogLevel_ = newLogLevel;
    }

    /**
     * Returns the <em>global</em> loglevel for all <code>Log</code> objects.
     * @return The global loglevel.
     */
    public static int getGlobalLogLevel() {
        return globalLogLevel_;
    }

    /**
     * Sets this iBus module to be published by <code>LogPublisher</code> or
     * not.
     * @param publishable Turn publishing on/off.
     */
    public void setPublishable(boolean publishable) {
        publishable_ = publishable;
    }

    /**
     * Determines if this module will publish its messages to the log channel or
     * not.
     * @return True if published, otherwise false
     */
    public boolean isPublishable() {
        return publishable_;
    }

    /**
     * Sets the active status for this logging module.
     * @param active Determines if this logging module is active or not.
     */
    public void setActive(boolean active) {
        active_ = active;
    }

    /**
     * Determines if this logging module is active or not.
     * @return True if module active or not.
     */
    public boolean isActive() {
        return active_;
    }

    /**
     * Logs an arbitrary non-crucial message with level "JUNK".
     * @see #info
     * @see #warn
     * @param o The object to print.
     */
    public void junk(Object o) {
        // still allow switching off complete logging module
        if ((logLevel_ > JUNK_LEVEL && globalLogLevel_ > JUNK_LEVEL)
            || !active_)
            return;

        // A message is dropped only if both the module level and the global level are above JUNK,
        // so lowering either one enables junk output. For example, module WARN with global JUNK
        // still logs.
        StringBuffer buffer = new StringBuffer();
        buffer.append(o);
        logMessage(JUNK, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary non-crucial message with level "JUNK".
     * @see #info
     * @see #warn
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     */
    public void junk(Object o1, Object o2) {
        // still allow switching off complete logging module
        if ((logLevel_ > JUNK_LEVEL && globalLogLevel_ > JUNK_LEVEL)
            || !active_)
            return;

        // Filtering is the same as in junk(Object). The pieces are concatenated with no separator,
        // and a null argument appends "null".
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        logMessage(JUNK, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary non-crucial message with level "JUNK".
     * @see #info
     * @see #warn
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     */
    public void junk(Object o1, Object o2, Object o3) {
        // still allow switching off complete logging module
        if ((logLevel_ > JUNK_LEVEL && globalLogLevel_ > JUNK_LEVEL)
            || !active_)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        logMessage(JUNK, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary non-crucial message with level "JUNK".
     * @see #info
     * @see #warn
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     * @param o4 The fourth object to print.
     */
    public void junk(Object o1, Object o2, Object o3, Object o4) {
        // still allow switching off complete logging module
        if ((logLevel_ > JUNK_LEVEL && globalLogLevel_ > JUNK_LEVEL)
            || !active_)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        buffer.append(o4);
        logMessage(JUNK, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary informative message with level "INFO".
     * @see #junk
     * @see #warn
     * @param o The object to print.
     */
    public void info(Object o) {
        // still allow switching off complete logging module
        if ((logLevel_ > INFO_LEVEL && globalLogLevel_ > INFO_LEVEL)
            || !active_)
            return;

        // Dropped only when both levels are WARN_LEVEL, or when the module is inactive.
        StringBuffer buffer = new StringBuffer();
        buffer.append(o);
        logMessage(INFO, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary informative message with level "INFO".
     * @see #junk
     * @see #warn
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     */
    public void info(Object o1, Object o2) {
        // still allow switching off complete logging module
        if ((logLevel_ > INFO_LEVEL && globalLogLevel_ > INFO_LEVEL)
            || !active_)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        logMessage(INFO, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary informative message with level "INFO".
     * @see #junk
     * @see #warn
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     */
    public void info(Object o1, Object o2, Object o3) {
        // still allow switching off complete logging module
        if ((logLevel_ > INFO_LEVEL && globalLogLevel_ > INFO_LEVEL)
            || !active_)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        logMessage(INFO, buffer.toString(), null, publishable_);
    }

    /**
     * Logs an arbitrary informative message with level "INFO".
     * @see #junk
     * @see #warn
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     * @param o4 The fourth object to print.
     */
    public void info(Object o1, Object o2, Object o3, Object o4) {
        // still allow switching off complete logging module
        if ((logLevel_ > INFO_LEVEL && globalLogLevel_ > INFO_LEVEL)
            || !active_)
            return;

        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        buffer.append(o4);
        logMessage(INFO, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a warning message with level "WARN".
     * @see #info
     * @see #junk
     * @param o The object to print.
     */
    public void warn(Object o) {
        // no check for loglevel or active, warnings are logged ALWAYS
        StringBuffer buffer = new StringBuffer();
        // Ignores both the level and active_, so a deactivated module still emits warnings.
        buffer.append(o);
        logMessage(WARN, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a warning message with level "WARN".
     * @see #info
     * @see #junk
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     */
    public void warn(Object o1, Object o2) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        logMessage(WARN, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a warning message with level "WARN".
     * @see #info
     * @see #junk
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     */
    public void warn(Object o1, Object o2, Object o3) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        logMessage(WARN, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a warning message with level "WARN".
     * @see #info
     * @see #junk
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     * @param o4 The fourth object to print.
     */
    public void warn(Object o1, Object o2, Object o3, Object o4) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        buffer.append(o4);
        logMessage(WARN, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a very dangerous message with level "PANIC" and exits the program
     * immediately! This method logs additionally the stacktrace of this
     * <code>Log</code> module.
     * @param o The object to print.
     */
    public void panic(Object o) {
        // Always publishable, whatever publishable_ is. The message is delivered synchronously
        // through every listener before the JVM exits with status 1.
        StringBuffer buffer = new StringBuffer();
        buffer.append(o);
        logMessage(PANIC, buffer.toString(), StacktraceHelper.printStacktrace(new Throwable()), true);
        System.exit(1);
    }

    /**
     * Logs a very dangerous message with level "PANIC" and exits the program
     * immediately! This method logs additionally the stacktrace of this
     * <code>Log</code> module.
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     */
    public void panic(Object o1, Object o2) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);

        // The Throwable is created here, so the captured trace starts inside panic() and includes
        // the caller's frames.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Throwable().printStackTrace(pw);
        logMessage(PANIC, buffer.toString(), sw.toString(), true);
        System.exit(1);
    }

    /**
     * Logs a very dangerous message with level "PANIC" and exits the program
     * immediately! This method logs additionally the stacktrace of this
     * <code>Log</code> module.
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     */
    public void panic(Object o1, Object o2, Object o3) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Throwable().printStackTrace(pw);
        logMessage(PANIC, buffer.toString(), sw.toString(), true);
        System.exit(1);
    }

    /**
     * Logs a very dangerous message with level "PANIC" and exits the program
     * immediately! This method logs additionally the stacktrace of this
     * <code>Log</code> module.
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     * @param o4 The fourth object to print.
     */
    public void panic(Object o1, Object o2, Object o3, Object o4) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        buffer.append(o4);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Throwable().printStackTrace(pw);
        logMessage(PANIC, buffer.toString(), sw.toString(), true);
        System.exit(1);
    }

    /**
     * Logs a debugging message with level "DEBUG".
     * @param o The object to print.
     */
    public void debug(Object o) {
        // DEBUG is never filtered by level or active_, so it behaves like warn() under a different
        // label.
        StringBuffer buffer = new StringBuffer();
        buffer.append(o);
        logMessage(DEBUG, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a debugging message with level "DEBUG".
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     */
    public void debug(Object o1, Object o2) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        logMessage(DEBUG, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a debugging message with level "DEBUG".
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     */
    public void debug(Object o1, Object o2, Object o3) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        logMessage(DEBUG, buffer.toString(), null, publishable_);
    }

    /**
     * Logs a debugging message with level "DEBUG".
     * @param o1 The first object to print.
     * @param o2 The second object to print.
     * @param o3 The third object to print.
     * @param o4 The fourth object to print.
     */
    public void debug(Object o1, Object o2, Object o3, Object o4) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(o1);
        buffer.append(o2);
        buffer.append(o3);
        buffer.append(o4);
        logMessage(DEBUG, buffer.toString(), null, publishable_);
    }

    /**
     * Sends a new log message to all listeners listening to the log output.
     * @param logLevel String representation of log level.
     * @param logMessage String representation of the log message.
     * @param stackTrace String representation of the stacktrace (default is null)
     * @param publishable Decides if the message is published through a
     *                    <code>LogPublisher</code>.
     */
    protected void logMessage(String logLevel, String logMessage, String stackTrace, boolean publishable) {
        LogEvent logEvent;

        // Listeners are called synchronously on the caller's thread. A slow listener therefore
        // stalls every logging call.
        logEvent = new LogEvent(this, new Date(System.currentTimeMillis()), moduleName_, logLevel, logMessage, publishable,
            stackTrace);
        listeners_.handleLogEvent(logEvent);
    }

    /**
     * Adds a <code>LogListener</code> to this <code>Log</code> module.
     * @param logListener LogListener which listens to log messages.
     */
    public void addLogListener(LogListener logListener) {
        listeners_.addLogListener(logListener);
    }

    /**
     * Removes a <code>LogListener</code> from this <code>Log</code> module.
     * @param logListener LogListener which listens to log messages.
     */
    public void removeLogListener(LogListener logListener) {
        listeners_.removeLogListener(logListener);
    }

    /**
     * Gets a <code>Log</code> module.
     * @param moduleName Module name.
     * @return Log module and/or null if not found.
     */
    public static Log getLogModule(String moduleName) {
        Object object;

        // Entries that are still Integer placeholders from the config, meaning modules configured
        // but not yet constructed, return null.
        object = modules_.get(moduleName);
        if (object instanceof Log)
            return (Log)object;
        else
            return null;
    }

    /**
     * Initializes iBus logging and enables iBus printing to a file or to a
     * channel. Parameters are loaded using the <code>Config</code> module.
     * @return Log handle (just a formality, do not use it).
     * @see ch.ralleren.ibus.config.Config
     */
    static LogFilter initLog() {
        String str;
        StringTokenizer strTokenizer;
        String token;
        int logLevel;
        boolean toStderr = true;
        boolean logfileAppend;

        // modules_ and CONCENTRATOR must be created first: the static field initialiser calls this
        // before any constructor, and both are used below. The value returned is assigned to
        // CONCENTRATOR again.
        modules_ = new Hashtable();
        CONCENTRATOR = new LogFilter();

        // sets the global loglevel
        str = Config.getProperty(Config.KEY_IBUS_LOG_LEVEL, Config.VAL_IBUS_LOG_LEVEL);
        // An invalid level name stops the JVM during class initialisation, so a misspelled
        // "ibus.log.level" is fatal.
        if (str.length() != 0) {
            try {
                setGlobalLogLevel(levelNameToInt(str));
            } catch (ParseException e) {
                System.err
                    .println("Log.initLog(): " + e.toString());
                System.exit(1);
            }
        }

        // adds filters that won't be logged
        str = Config.getProperty(Config.KEY_IBUS_LOG_FILTER);
        if (str != null) {
            // Filters are substrings split on tab, space or comma. Any message containing one of
            // them is discarded by the CONCENTRATOR.
            strTokenizer = new StringTokenizer(str, "\t ,");
            while (strTokenizer.hasMoreTokens()) {
                token = strTokenizer.nextToken();
                getConcentrator().addFilter(token);
            }
        }

        // contains the log module names that can be printed
        str = Config.getProperty(Config.KEY_IBUS_LOG);

        // no property given meaning all log modules should be logged
        if (str != null) {
            allModulesActive_ = false;
            strTokenizer = new StringTokenizer(str, "\t ,");
            // Entries look like "name" or "name=LEVEL". For example, "net=INFO,core" stores net as
            // 1 and core as the global level at this point in startup.
            while (strTokenizer.hasMoreTokens()) {
                logLevel = getGlobalLogLevel();

                token = strTokenizer.nextToken();
                int index = token.indexOf('=');
                if (index != -1) {
                    try {
                        // The name is cut only after the level parses, though a parse failure
                        // exits anyway. "a=" gives an empty level name and exits.
                        logLevel = levelNameToInt(token.substring(index + 1));
                        token = token.substring(0, index);
                    } catch (ParseException e) {
                        System.err
                            .println("Log.initLog(): " + e.toString());
                        System.exit(1);
                    }
                }
                // If a name is listed twice, the later entry wins.
                modules_.put(token, new Integer(logLevel));
            }
        } else {
            allModulesActive_ = true;
        }

        // sets logging to a file, also looks at the append option
        str = Config.getProperty(Config.KEY_IBUS_LOG_FILE);
        // Appending happens only when toBoolean returns exactly Boolean.TRUE, compared by
        // reference; any other value truncates the file.
        logfileAppend = Boolean.TRUE == Config
            .toBoolean(Config.getProperty(Config.KEY_IBUS_LOG_FILE_APPEND));
        // A value that parses as false disables the file. One that parses as true uses
        // DEFAULT_LOG_FILE. Anything else is taken as a filename.
        if (str != null && !(Boolean.FALSE == Config.toBoolean(str))) {
            // Setting a file or channel suppresses the default stderr output, unless
            // "ibus.log.stderr" is true.
            toStderr = false;
            if (Boolean.TRUE == Config.toBoolean(str))
                // use default filename
                str = DEFAULT_LOG_FILE;
            try {
                logFile_ = new LogPrinter(new PrintWriter(new FileOutputStream(
                                                                               str, logfileAppend)));
                CONCENTRATOR.addLogListener(logFile_);
            } catch (IOException e) {
                // If the file cannot be opened, logging goes on without it and stderr is not
                // re-enabled.
                logFile_ = null;
                System.err.println("Log.initLog(): "
                                   + "Unable to create logfile \"" + str + "\": "
                                   + e.toString());
            }
        } else {
            logFile_ = null;
        }

        // make this log module a publisher
        str = Config.getProperty(Config.KEY_IBUS_LOG_CHANNEL);
        // Uses the same true/false/value convention as the file option, here with
        // DEFAULT_LOG_CHANNEL as the default.
        if (str != null && !(Boolean.FALSE == Config.toBoolean(str))) {
            toStderr = false;
            if (Boolean.TRUE == Config.toBoolean(str))
                // use default channel
                str = DEFAULT_LOG_CHANNEL;
            try {
                logChannel_ = new LogPublisher(new Publisher(new Channel(
                                                                         new ChannelURL(str))));
                CONCENTRATOR.addLogListener(logChannel_);
            } catch (MalformedURLException e) {
                logChannel_ = null;
                System.err.println("Log.initLog(): "
                                   + "Unable to create log channel \"" + str + "\": "
                                   + e.toString());
            }
        } else {
            logChannel_ = null;
        }

        // write output as well to stderr
        if (toStderr
            || Boolean.TRUE == Config
            .toBoolean(Config.getProperty(Config.KEY_IBUS_LOG_STDERR))) {
            // Stderr is the fallback when neither a file nor a channel was requested.
            logStderr_ = new LogPrinter(new PrintWriter(System.err));
            CONCENTRATOR.addLogListener(logStderr_);
        } else {
            logStderr_ = null;
        }

        return CONCENTRATOR;
    }

    /**
     * Translates a log level's name to an int.
     * @param logLevel Name of the log level ("JUNK", "INFO", ...).
     * @return Integer representation of the log level.
     * @throws ParseException no valid loglevel string.
     */
    public static int levelNameToInt(String logLevel) throws ParseException {
        int level;

        // A null name returns the current global level instead of throwing.
        level = getGlobalLogLevel();
        if (logLevel != null) {
            // Matching ignores case. DEBUG and PANIC are not accepted as levels.
            if (logLevel.equalsIgnoreCase(JUNK))
                level = JUNK_LEVEL;
            else if (logLevel.equalsIgnoreCase(INFO))
                level = INFO_LEVEL;
            else if (logLevel.equalsIgnoreCase(WARN))
                level = WARN_LEVEL;
            else
                throw new ParseException('\"' + logLevel
                                         + "\' is not a valid loglevel (" + JUNK + ", " + INFO + ", "
                                         + WARN + ")", 0);
        }
        return level;
    }

    /**
     * Returns the <code>LogFilter</code> in which all <code>LogEvents</code>
     * are filtered.
     * @return The log filter.
     */
    public static LogFilter getConcentrator() {
        return CONCENTRATOR;
    }
}

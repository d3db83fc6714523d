package ch.ralleren.ibus.config;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Bootstrapping iBus configuration.
 * Class which bootstraps the static configurarion of iBus: currently
 * it looks up the ibus.config.loader property ant tries to load
 * (and instanciate) the ConfigurationLoader specified by the name
 * from the list. If sucessull, the loaded ConfigurationProperties
 * are merged with its own properties.
 *
 */
public class BootConfiguration {

    public static final String LOG_SILENT = "silent";

    public static final String LOG_FAILURE = "failure";

    public static final String LOG_DEFAULT = "default";

    public static final String LOG_VERBOSE = "verbose";

    public static final String TRUE_STRING = "TRUE";

    public static final String FALSE_STRING = "FALSE";

    /**
     * The possible log levels, ordered.
     */
    public static final String[] LOG_LEVEL = {
            LOG_SILENT, LOG_FAILURE, LOG_DEFAULT, LOG_VERBOSE
    };


    //	 ------------------------------------------------------------

    public static final String KEY_IBUS_CONFIG_LOADER = "ibus.config.loader";
    /**
     * A colon-separated list of loader names, run in order, where each loader receives the
     * previous result to overwrite.
     */
    public static final String VAL_IBUS_CONFIG_LOADER = "file:areafile:cmdlfile:cmdl:applet";

    public static final String KEY_IBUS_CONFIG_FACTORY = "ibus.config.factory";
    public static final String VAL_IBUS_CONFIG_FACTORY = "ch.ralleren.ibus.config.ConfigFactory";

    // ------------------------------------------------------------
    //
    // Configuration of iBus configuration.
    //
    public static final String KEY_IBUS_CONFIG_CONFIG_LOADER = "ibus.config.config.loader";
    public static final String VAL_IBUS_CONFIG_CONFIG_LOADER = "boot:cmdl";

    public static final String KEY_IBUS_CONFIG_BOOT_NAME = "ibus.config.boot.name";
    public static final String VAL_IBUS_CONFIG_BOOT_NAME = "/config.boot.txt";

    // ------------------------------------------------------------

    public static final String KEY_IBUS_CONFIG_BOOT_FACTORY = "ibus.config.boot.factory";
    public static final String VAL_IBUS_CONFIG_BOOT_FACTORY = "ch.ralleren.ibus.config.ConfigFactory";

    // ------------------------------------------------------------
    //
    // Name of the configuration files to look for
    //
    //
    // The DEFAULT name of an iBus configuration file
    //
    public static final String KEY_IBUS_CONFIG_FILE_NAME = "ibus.config.file.name";
    public static final String VAL_IBUS_CONFIG_FILE_NAME = "/config.txt";

    // The name of an iBus configuration file, as given on commandline.
    // No value per default.
    public static final String KEY_IBUS_CONFIG_CMDLFILE_NAME = "ibus.config.cmdlfile.name";
    /**
     * Null values are skipped by arrayToProperties, so this key has no default entry.
     */
    public static final String VAL_IBUS_CONFIG_CMDLFILE_NAME = null;

    // The area/postfix combination, as defined on commandline.
    public static final String KEY_IBUS_CONFIG_AREAFILE_PREFIX = "ibus.config.areafile.prefix";
    public static final String VAL_IBUS_CONFIG_AREAFILE_PREFIX = "/config";

    public static final String KEY_IBUS_CONFIG_AREAFILE_POSTFIX = "ibus.config.areafile.postfix";
    public static final String VAL_IBUS_CONFIG_AREAFILE_POSTFIX = "txt";

    //
    // The DEFAULT loglevel of ibus-configuration.
    //
    public static final String KEY_IBUS_CONFIG_LOG_LEVEL = "ibus.config.log.level";
    public static final String VAL_IBUS_CONFIG_LOG_LEVEL = LOG_FAILURE;

    // ------------------------------------------------------------

    public static final String SEPARATOR = ":";
    public static final String FACTORY_NAME = "createConfigurationLoader";

    /**
     * Applied in order with put, so a key listed twice keeps its last value; the factory key
     * appears twice with the same value.
     */
    public static final String[][] DEFAULTS =
            {
                    // ibus.config
                    { KEY_IBUS_CONFIG_FACTORY, VAL_IBUS_CONFIG_FACTORY },
                    { KEY_IBUS_CONFIG_AREAFILE_PREFIX, VAL_IBUS_CONFIG_AREAFILE_PREFIX },
                    { KEY_IBUS_CONFIG_AREAFILE_POSTFIX, VAL_IBUS_CONFIG_AREAFILE_POSTFIX },
                    // ibus.config.config
                    { KEY_IBUS_CONFIG_CONFIG_LOADER, VAL_IBUS_CONFIG_CONFIG_LOADER },
                    { KEY_IBUS_CONFIG_BOOT_NAME, VAL_IBUS_CONFIG_BOOT_NAME },
                    // ibus.config
                    { KEY_IBUS_CONFIG_LOADER, VAL_IBUS_CONFIG_LOADER },
                    { KEY_IBUS_CONFIG_FACTORY, VAL_IBUS_CONFIG_FACTORY },
                    { KEY_IBUS_CONFIG_FILE_NAME, VAL_IBUS_CONFIG_FILE_NAME }
            };

    public static final String[] CONFIG_DOMAIN = {
            "ibus.config"
    };

    // ------------------------------------------------------------

    /**
     * The Properties containing the configuration data of iBus.
     */
    protected static Properties CFG = new Properties();

    /**
     * Initializing of this class.
     */
    static {
        // Kept when reading system properties throws SecurityException, as it may inside an
        // applet.
        String loglevel = LOG_FAILURE;

        try {
            loglevel = System.getProperty(KEY_IBUS_CONFIG_LOG_LEVEL, VAL_IBUS_CONFIG_LOG_LEVEL);
        } catch (SecurityException ignore) {
        }

        // The log level is set before the defaults and the load so that log calls made during
        // loading already see a level.
        CFG.put(KEY_IBUS_CONFIG_LOG_LEVEL, loglevel);
        arrayToProperties(DEFAULTS, CFG);
        // Loads the configuration's own settings, using the loader list for the "config" area,
        // which defaults to "boot:cmdl".
        CFG = load(CFG, "config", CONFIG_DOMAIN);

        // check if the loglevel is correct
        loglevel = CFG.getProperty(KEY_IBUS_CONFIG_LOG_LEVEL);
        boolean found = false;
        // An unknown level is only reported, not corrected. log() then treats it as no threshold
        // match and prints every known level.
        for (int i = 0; (i < LOG_LEVEL.length) && !found; i++) {
            found = LOG_LEVEL[i].equalsIgnoreCase(loglevel);
        }
        if (!found) {
            log(LOG_FAILURE,
                    "INIT: Incorrect loglevel for config specified. LOG_LEVEL=" + loglevel);
        }
    }

    /**
     * Load and return a configuration.
     *
     * @param overwrite
     * A Properties object, which gets overwritten.
     *
     * @param area
     * Configuration area.
     *
     * @param domain
     * The domains for which the configuration shall be read.
     *
     * @return Properties object.
     */
    protected static Properties load(Properties overwrite, String area, String[] domain) {
        // An area-specific loader list takes precedence; for example, area "config" reads
        // ibus.config.config.loader.
        String list = CFG.getProperty("ibus.config." + area + ".loader");

        if (list == null) {
            list = CFG.getProperty(KEY_IBUS_CONFIG_LOADER, "");
        }
        StringTokenizer tokenizer = new StringTokenizer(list, SEPARATOR);
        StringBuffer temp = null;
        // Builds a "; domain=[a, b]" suffix for the log line. An empty domain array leaves temp
        // null, and the append after the loop would then throw.
        for (int i = 0; i < domain.length; i++) {
            if (temp == null) {
                temp = new StringBuffer("; domain=[");
            } else {
                temp.append(", ");
            }
            temp.append(domain[i]);
        }
        temp.append("]");
        log("load: loader=[" + list + "]; " + "area=" + area + temp);
        // handle every ConfigurationLoader
        while (tokenizer.hasMoreTokens()) {
            String loaderName = tokenizer.nextToken();
            // every loader can have its own factory
            String factory = CFG.getProperty("ibus.config." + loaderName + ".factory");
            if (factory == null) {
                factory = CFG.getProperty(KEY_IBUS_CONFIG_FACTORY);
            }
            log("load: loader=" + loaderName + "; factory=" + factory + "; area=" +
                    area);
            if (factory != null) {
                try {
                    Class factoryClass = Class.forName(factory);
                    // The factory must have a public static createConfigurationLoader(String,
                    // String), which is invoked with the loader name and the area.
                    Method factoryFunc = factoryClass.getMethod(FACTORY_NAME,
                            new Class[] {
                                    loaderName.getClass(), area.getClass()
                            }
                    );
                    // call the factory
                    ConfigurationLoader loader = (ConfigurationLoader)factoryFunc.invoke
                            (null, new Object[] {
                                    loaderName, area
                            });
                    if (loader != null) {
                        // Each loader takes the accumulated properties and returns a new set, so
                        // later loaders in the list override earlier ones.
                        overwrite = loader.load(overwrite, domain);
                    } else {
                        log("load: no loader created.");
                    }
                } catch (Exception e) {
                    // A failing loader is logged and skipped; the remaining loaders still run on
                    // the last good result.
                    log(LOG_FAILURE, "load FAILURE: " + e);
                }
            }
        }
        return overwrite;
    }

    /**
     * Merge the array of properties and the properties.
     *
     * @param array
     * An array[][2] of properties (key/value).
     *
     * @param properties
     * Properties to be merged.
     */
    public static void arrayToProperties(String[][] array, Properties properties) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            try {
                // Rows shorter than two elements raise ArrayIndexOutOfBoundsException and are
                // skipped.
                Object key = array[i][0];
                Object val = array[i][1];
                log(LOG_VERBOSE, "array: key=" + key + "; value=" + val);
                if (val != null) {
                    properties.put(key, val);
                }
            } catch (ArrayIndexOutOfBoundsException ignore) {
            }
        }
    }

    /**
     * Print out a text to STDERR.
     *
     * @param text
     * Object to be put out.
     */
    public final static void log(Object text) {
        log(LOG_DEFAULT, text);
    }

    /**
     * Print out a text to STDERR, if loglevel is a prereq.
     * @param level
     * Debuglevel which must be reached before logging.
     * @param text
     * Object to be put out.
     */
    public static void log(String level, Object text) {
        // Walks LOG_LEVEL from least to most verbose and prints if the message level is reached
        // before or at the configured level. For example, with "failure" configured, "silent" and
        // "failure" print but "default" does not. With no configured level, everything prints.
        String logLevel = CFG.getProperty(KEY_IBUS_CONFIG_LOG_LEVEL, LOG_VERBOSE);
        boolean result = false;

        for (int i = 0; i < LOG_LEVEL.length; i++) {
            if (level.equalsIgnoreCase(LOG_LEVEL[i])) {
                result = true;
                break;
            }
            if (logLevel.equalsIgnoreCase(LOG_LEVEL[i])) {
                break;
            }
        }

        if (result) {
            System.err.println(text.toString());
        }
    }

    /**
     * Convenience method to test a string for true or false.
     *
     * @param value
     * The string to test.
     *
     *
     * @return<br>
     * <li>value == null --> FALSE</li>
     * <li>value == "" (empty String) --> TRUE</li>
     * <li>value.equalsIgnoreCase("TRUE") --> TRUE</li>
     * <li>value.equalsIgnoreCase("FALSE") --> FALSE</li>
     * otherwise null.
     */
    public static Boolean toBoolean(String value) {
        // A missing value counts as false, while an empty value counts as true, as with a bare
        // flag.
        if (value == null) {
            return Boolean.FALSE;
        } else if (value.length() == 0) {
            return Boolean.TRUE;
        } else if (TRUE_STRING.equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        } else if (FALSE_STRING.equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }
}

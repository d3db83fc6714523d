package ch.ralleren.ibus.config;

import ch.ralleren.ibus.internal.License;
import ch.ralleren.ibus.internal.ProductLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * This class holds the iBus configuration properties and the product
 * version. The properties are loaded through the BootConfiguration
 * and can be queried with the getProperty methods.
 * This class also initializes the license manager and causes license
 * failures.
 */
public class Config {

    /**
     * Property key for the iBus version output
     */
    public static final String KEY_IBUS_VERSION               = "ibus.version";
    /**
     * Property value defaults for the -version command
     * line property and for the corresponding flag in the configuration files.
     */
    public static final String VAL_IBUS_VERSION               = null;
    
    /**
     * Property key used to register this application with the name server.
     */
    public static final String KEY_IBUS_APP_NAME              = "ibus.app.name";
    /**
     * Property value default for the application name (usually unspecified)
     */
    public static final String VAL_IBUS_APP_NAME              = null;
    /**
     * Property key used to dump the licenses on startup
     */
    public static final String KEY_IBUS_APP_DUMPLICENSE       = "ibus.app.dumplicense";
    /**
     * Property value defaults used to dump licenses on startup
     */
    public static final String VAL_IBUS_APP_DUMPLICENSE       = null;
    
    /**
     * Property key used to define the IP address
     */
    public static final String KEY_IBUS_ADDR_IP               = "ibus.addr.ip";
    /**
     * Property value default used to define the IP address (usually unspecified)
     */
    public static final String VAL_IBUS_ADDR_IP               = null;
    /**
     * Property key used to define the default port (default: 8733)
     */
    public static final String KEY_IBUS_ADDR_PORT             = "ibus.addr.port";
    /**
     * Property value default used to define the default port (default: 8733)
     */
    public static final String VAL_IBUS_ADDR_PORT             = "8733";
    
    /**
     * Property key and value defaults for logging.
     */
    public static final String KEY_IBUS_LOG                   = "ibus.log";
    /**
     * Property value defaults for logging
     */
    public static final String VAL_IBUS_LOG                   = null;
    /**
     * Property key used for the logging level
     */
    public static final String KEY_IBUS_LOG_LEVEL             = "ibus.log.level";
    /**
     * Property value default used for the logging level
     */
    public static final String VAL_IBUS_LOG_LEVEL             = "WARN";
    /**
     * Property key used to define a logging filter
     */
    public static final String KEY_IBUS_LOG_FILTER            = "ibus.log.filter";
    /**
     * Property value default used for logging filtering (usually unspecified)
     */
    public static final String VAL_IBUS_LOG_FILTER            = null;
    /**
     * Property key used to direct the logging into a file
     */
    public static final String KEY_IBUS_LOG_FILE              = "ibus.log.file";
    /**
     * Property value default used to direct the logging into a file
     */
    public static final String VAL_IBUS_LOG_FILE              = null;
    /**
     * Property key used to define if the file should be appended
     */
    public static final String KEY_IBUS_LOG_FILE_APPEND       = "ibus.log.file.append";
    /**
     * Property value default used to define if the file should be appended
     */
    public static final String VAL_IBUS_LOG_FILE_APPEND       = null;
    /**
     * Property key used to define the date format (default: dd.MM.yyyy HH:mm:ss.SS)
     */
    public static final String KEY_IBUS_LOG_DATEFORMAT        = "ibus.log.dateformat";
    /**
     * Property value default used to define the date format (default: dd.MM.yyyy HH:mm:ss.SS)
     */
    public static final String VAL_IBUS_LOG_DATEFORMAT        = "dd.MM.yyyy HH:mm:ss.SS";
    /**
     * Property key used to define logging channels (usually unspecified)
     */
    public static final String KEY_IBUS_LOG_CHANNEL           = "ibus.log.channel";
    /**
     * Property value default used to define logging channels (usually unspecified)
     */
    public static final String VAL_IBUS_LOG_CHANNEL           = null;
    /**
     * Property key used to define perf debug (usually unspecified)
     */
    public static final String KEY_IBUS_LOG_PERF              = "ibus.log.perf";
    /**
     * Property value default used to define perf debug (usually unspecified)
     */
    public static final String VAL_IBUS_LOG_PERF              = null;
    /**
     * Property key used for logging to stderr
     */
    public static final String KEY_IBUS_LOG_STDERR            = "ibus.log.stderr";
    /**
     * Property value default used for logging to stderr (usually unspecified)
     */    
    public static final String VAL_IBUS_LOG_STDERR            = null;
    /**
     * Property key used to enable hostname logging
     */
    public static final String KEY_IBUS_LOG_HOSTNAME          = "ibus.log.loghostname";
    /**
     * Property value default used to enable hostname logging (usually unspecified)
     */
    public static final String VAL_IBUS_LOG_HOSTNAME          = null;
    
    /**
     * Property key used for the area setting
     */
    public static final String KEY_IBUS_URL_AREA              = "ibus.url.area";
    /**
     * Property value default used for the area setting
     */
    public static final String VAL_IBUS_URL_AREA              = "dev";
    
    /**
     * Property key used to define the QOS properties for addresses
     * assigned to the virtual QOS alias. 
     */
    public static final String KEY_IBUS_QOS_ALIAS             = "ibus.qos.alias";
    /**
     * Property value default used to define the QOS properties for addresses
     * assigned to the virtual QOS alias.
     */
    public static final String VAL_IBUS_QOS_ALIAS             = null;
    
    /**
     * Property key used to define the package for dynamic QOS loading
     */
    public static final String KEY_IBUS_QOS_PACKAGE           = "ibus.qos.package";
    /**
     * Property value default used to define the package for dynamic QOS loading
     * (usually unspecified)
     */
    public static final String VAL_IBUS_QOS_PACKAGE           = null;
    
    /**
     * Property key used to define the TCP protocol parameters
     */
    public static final String KEY_IBUS_QOS_TCP_FACTORY       = "ibus.qos.tcp.factory";
    /**
     * Property value default for the TCP protocol
     */
    public static final String VAL_IBUS_QOS_TCP_FACTORY       = "plain";
    /**
     * Property key used to define the TCP protocol factory
     */
    public static final String KEY_IBUS_QOS_TCP_PLAIN_FACTORY = "ibus.qos.tcp.plain.factory";
    /**
     * Property value default used to define the TCP protocol factory. 
     */
    public static final String VAL_IBUS_QOS_TCP_PLAIN_FACTORY = "ch.ralleren.ibus.protocol.PlainSocketFactory";


    /**
     * Currently active URL area
     */
    protected static String urlArea_ = null;

    /**
     * Default values for the configuration manager
     */
    public static final String[][] DEFAULTS = 
    {
        {KEY_IBUS_APP_NAME,              VAL_IBUS_APP_NAME},
        {KEY_IBUS_APP_DUMPLICENSE,       VAL_IBUS_APP_DUMPLICENSE},
        {KEY_IBUS_ADDR_IP,               VAL_IBUS_ADDR_IP},
        {KEY_IBUS_ADDR_PORT,             VAL_IBUS_ADDR_PORT},
        {KEY_IBUS_LOG,                   VAL_IBUS_LOG},
        {KEY_IBUS_LOG_LEVEL,             VAL_IBUS_LOG_LEVEL},
        {KEY_IBUS_LOG_FILTER,            VAL_IBUS_LOG_FILTER},
        {KEY_IBUS_LOG_FILE,              VAL_IBUS_LOG_FILE},
        {KEY_IBUS_LOG_FILE_APPEND,       VAL_IBUS_LOG_FILE_APPEND},
        {KEY_IBUS_LOG_CHANNEL,           VAL_IBUS_LOG_CHANNEL},
        {KEY_IBUS_LOG_PERF,              VAL_IBUS_LOG_PERF},
        {KEY_IBUS_LOG_STDERR,            VAL_IBUS_LOG_STDERR},
        {KEY_IBUS_LOG_HOSTNAME,          VAL_IBUS_LOG_HOSTNAME},
        {KEY_IBUS_LOG_DATEFORMAT,        VAL_IBUS_LOG_DATEFORMAT},
        {KEY_IBUS_URL_AREA,              VAL_IBUS_URL_AREA},
        {KEY_IBUS_QOS_ALIAS,             VAL_IBUS_QOS_ALIAS},
        {KEY_IBUS_QOS_PACKAGE,           VAL_IBUS_QOS_PACKAGE},
        {KEY_IBUS_QOS_TCP_FACTORY,       VAL_IBUS_QOS_TCP_FACTORY},
        {KEY_IBUS_QOS_TCP_PLAIN_FACTORY, VAL_IBUS_QOS_TCP_PLAIN_FACTORY},
        {KEY_IBUS_VERSION,               VAL_IBUS_VERSION},
    };
    
    
    /**
     * Configuration domains that are valid in the configuration files.
     * 
     */
    public static final String[] CONFIG_DOMAIN =
    {
        "ibus.version", "ibus.app", "ibus.addr", "ibus.log", "ibus.url", "ibus.qos" 
    };


    /**
     * Product version.
     */
    public static final String IBUS_VERSION = "3.0.1";
    
    /**
     * Line separator
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator","");
    
    /**
     * Properties to be used during startup
     */
    public static Properties CONFIG = new Properties();

    /**
     * Indicates the app name
     */
    protected static String  appName_ = null;
    
    /**
     * header size of object output stream. 
     * This information is needed for optimal caching
     */
    public static int OBJECT_STREAM_HDRSZ;
    
    
    static {

        /* determine object output stream header size */
        try { 
            // An empty ObjectOutputStream writes only its stream header, so the buffer size after
            // flush is the number of header bytes every serialized stream starts with.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos    = new ObjectOutputStream(bos);
            oos.flush();
            // This value depends only on the serialization protocol, so it is computed once here
            // rather than hard-coded.
            OBJECT_STREAM_HDRSZ = bos.size();
        } catch (IOException e) {
            // A failure here is treated as fatal because the class cannot be used without the
            // header size.
            System.err.println("static initializer: internal error:");
            e.printStackTrace();
            System.exit(1);
        }
        

        /* load configuration */
        BootConfiguration.arrayToProperties(DEFAULTS, CONFIG);
        // Defaults are copied into CONFIG first so that the loaded configuration overrides them
        // key by key; load replaces CONFIG with the properties it returns.
        CONFIG = BootConfiguration.load(CONFIG, "ibus", CONFIG_DOMAIN);
        
	    /* check the installed licenses */
	    License lic = License.getInstance();	    
        // The same variable is reused for the developer and then the run-time license, so the code
        // after the run-time check works on the run-time license only.
        ProductLicense plic;
        int length;

        if ((plic = lic.getProductLicense("ibusdev")) == null) {
            License.fail("No iBus developer licenses installed.");
        }
        
        length = plic.getProductVersion().length();
        // The length check comes first so that substring never gets an end index past the end of
        // IBUS_VERSION.
        if (length > IBUS_VERSION.length() || 
            !plic.getProductVersion().equals(IBUS_VERSION.substring(0,length))) {
            License.fail("The version number in the license file does not match the version of iBus (ibusdev)");
        }
        
        if ((plic = lic.getProductLicense("ibusrt")) == null) {
            License.fail("No iBus run-time licenses installed.");
        }
        
        length = plic.getProductVersion().length();
        if (length > IBUS_VERSION.length() || 
            !plic.getProductVersion().equals(IBUS_VERSION.substring(0,length))) {
            License.fail("The version number in the license file does not match the version of iBus (ibusrt)");
        }
        
        // Startup output and the demo expiry notice come from the run-time license, because plic
        // was last set by the ibusrt lookup.
        plic.dumpStartupString(System.err);
        if (plic.getLicenseKind().equals("demo")) {
            System.err.println("This demo license expires on "+plic.getExpirationDate());
        }
        
        // Comparing with Boolean.TRUE by identity holds only when toBoolean returns that exact
        // constant; an unset ibus.version property falls to the default null and prints nothing.
        if (Config.toBoolean(getProperty(Config.KEY_IBUS_VERSION)) == Boolean.TRUE) {
            System.err.println();
            System.err.println("Customer Name: "+lic.getCustomerName());
            System.err.println("Customer ID  : "+lic.getCustomerID());
            System.err.println("iBus Version : "+getVersion());
            System.err.println();
        } 
        
    }



    /**
     * Get the version string. The format of
     * the string is release.release version.patch level
     * (see getMajorVersion, getMinorVersion, getPatchLevel)
     *
     * @return version string
     */
    public static String getVersion() {
        // This is the constant IBUS_VERSION and is not affected by the ibus.version property,
        // which only switches the startup printout.
        return IBUS_VERSION;
    }



    /**
     * Returns the major release number of the product.
     * This part corresponds to the part before the first dot.
     *
     * @return major version number
     */
    public static int getMajorVersion() {
        // Any format problem, such as a missing dot or a non-numeric part, is reported on stderr
        // and gives 0 instead of an exception.
        try {
            int firstDot = IBUS_VERSION.indexOf(".");            
            // For "3.0.1" this is "3"; with no dot, indexOf returns -1 and substring throws, which
            // gives the result 0.
            String version = IBUS_VERSION.substring(0, firstDot);
            return Integer.parseInt(version);
        } catch (Exception e) {
            System.err.println("Version string format error in "+IBUS_VERSION);
            return 0;
        }
    }



    /**
     * Returns the minor release number of the product.
     * This is the part between the first and the second dot.
     *
     * @return minor version number
     */
    public static int getMinorVersion() {
        try {
            int firstDot = IBUS_VERSION.indexOf(".");            
            // The search starts after the first dot so the second dot is found; for "3.0.1" the
            // dots are at 1 and 3.
            int nextDot  = IBUS_VERSION.indexOf(".",firstDot+1);
            // For "3.0.1" this takes the characters from 2 to 3, which is "0".
            String version = IBUS_VERSION.substring(firstDot+1, nextDot);
            return Integer.parseInt(version);
        } catch (Exception e) {
            System.err.println("Version string format error in "+IBUS_VERSION);
            return 0;
        }
    }



    /**
     * Returns the patch level of the product. This corresponds to
     * the part after the second dot.
     *
     * @return patch level number
     */
    public static int getPatchLevel() {
        try {
            int firstDot = IBUS_VERSION.indexOf(".");            
            int nextDot  = IBUS_VERSION.indexOf(".",firstDot+1);
            String version = IBUS_VERSION.substring(nextDot+1);
            return Integer.parseInt(version);
        } catch (Exception e) {
            System.err.println("Version string format error in "+IBUS_VERSION);
            return 0;
        }
    }
   
    
    

    /**
     * See Properties.getProperty for details.
     * @param property key
     */
    public static String getProperty(String property) {
        // This reads the loaded configuration, which includes the DEFAULTS entries, so keys with a
        // non-null default always have a value here.
        return CONFIG.getProperty(property);
    }



    /**
     * See Properties.getProperty for details.
     * @param property key
     * @param value returned by default
     */
    public static String getProperty(String property, String value) {
        return CONFIG.getProperty(property,value);
    }
    
    
    
    /**
     * Set the application name. 
     *
     * @param app   app name
     */
    public static synchronized void setAppName(String app) {
        appName_ = app;
    }

    /**
     * Returns the currently active area. If it has not been modified
     * this value will be equal to the one found in the property 
     * KEY_IBUS_URL_AREA. If it was modified, then it will be equal
     * to the new value.
     * 
     * @return String  URL area
     */
    public static synchronized String getURLArea() {
        // The area is read lazily on first use, so a value set through setURLArea before then is
        // never overwritten by the property.
        if (urlArea_ == null) {
        	// The explicit default covers configurations in which ibus.url.area was removed or
        	// never loaded.
        	urlArea_ = Config.getProperty(Config.KEY_IBUS_URL_AREA,VAL_IBUS_URL_AREA);
        }
        return urlArea_;
    }
    
    /**
     * Sets the current area to the new value.
     * @param area
     * @throws IllegalArgumentException if the new area is null
     */
    public static synchronized void setURLArea(String area) 
    	throws IllegalArgumentException 
    {
    	// Null is rejected because getURLArea would otherwise read the property again on the next
    	// call.
    	if (area == null) throw new IllegalArgumentException("URLArea cannot be null");
    	urlArea_ = area;
    }

    /**
     * Get app name. If no name has been set, it is read from the
     * property KEY_IBUS_APP_NAME.
     * 
     * @return String  app name
     */
    public static synchronized String getAppName() {
        // A null result from the property is not cached, so the property is read again on every
        // call until a name exists.
        if (appName_ == null) {
            appName_ = Config.getProperty(Config.KEY_IBUS_APP_NAME);
        }
        return appName_;
    }

    
    
    
    
    /**
     * Converts a string to a Boolean.
     * @param bol string to convert
     * @return the converted value
     */
    public static Boolean toBoolean(String bol) {
        return BootConfiguration.toBoolean(bol);
    }
}

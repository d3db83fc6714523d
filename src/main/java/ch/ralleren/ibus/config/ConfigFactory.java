package ch.ralleren.ibus.config;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This is a factory that creates configuration loaders. It is possible
 * to use this class to specifically request a certain configuration 
 * loader by passing a label. 
 * 
 */
public class ConfigFactory {
    
    /**
     * class name used to locate resources
     */
    private static final String CL = "ch.ralleren.ibus.config.ConfigFactory";
    
    /**
     * Creates the configuration loader of the requested type. Loaders read
     * from files are cached, except for the <code>areafile</code> loader.
     * Returns null if the loader is unknown or cannot be created.
     * 
     * @param loader    Indicates the type of configuration loader to be created.
     * @param area      area used for the <code>areafile</code> loader
     */
    public static ConfigurationLoader createConfigurationLoader(String loader, String area) {
        // Each non-cached loader type is created fresh on every call; only file, boot and cmdlfile
        // keep their first successful result.
        if (loader == null || loader.equals("")) return null;
        
        // applet loader for simple web applications
        if (LOADER_APPLET.equals(loader)) {
            return new AppletConfig();
        }
        
        // loading from the file named by ibus.config.file.name
        if (LOADER_FILE.equals(loader)) {
            // Creation is not synchronized, so concurrent first calls may each load the file, and
            // the last one stored wins.
            if (global_ == null) {
                String name = BootConfiguration.CFG.getProperty(BootConfiguration.KEY_IBUS_CONFIG_FILE_NAME);
                // A missing name returns null without caching, so a later call checks the name
                // again.
                if (name == null || name.equals("")) return null;
                // A failed load leaves global_ null, so the file is tried again on the next
                // request.
                global_ = createFromStream(name);
            } else {
                BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                    "factory: served from cache. loader="+loader);
            }
            return global_;
        }
        
        // loading from the file named by ibus.config.boot.name
        if (LOADER_BOOT.equals(loader)) {
            if (boot_ == null) {
                String name = BootConfiguration.CFG.getProperty(BootConfiguration.KEY_IBUS_CONFIG_BOOT_NAME);
                if (name == null || name.equals("")) return null;
                boot_ = createFromStream(name);
            } else {
                BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                    "factory: served from cache. loader="+loader);
            }
            return boot_;
        }
        
        // initializing from the command line file
        if (LOADER_CMDLFILE.equals(loader)) {
            if (sys_ == null) {
                // Reading a system property can throw a SecurityException, for example in an
                // applet; this is logged and null is returned.
                try {
                    String name = System.getProperty(BootConfiguration.KEY_IBUS_CONFIG_CMDLFILE_NAME);
                    if (name == null || name.equals("")) return null;
                    sys_ = createFromStream(name);
                } catch (Exception e) {
                    BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                        "FAILURE getting system property: "+e);
                }
            } else {
                BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                    "factory: served from cache. loader="+loader);
            }
            return sys_;
        }

        // initializing from the area file
        if (LOADER_AREAFILE.equals(loader)) {
            // If either property is missing, the string "null" becomes part of the name, so the
            // name check below does not catch that case.
            String name = BootConfiguration.CFG.getProperty(BootConfiguration.KEY_IBUS_CONFIG_AREAFILE_PREFIX)+'.'+
                area+'.'+BootConfiguration.CFG.getProperty(BootConfiguration.KEY_IBUS_CONFIG_AREAFILE_POSTFIX);
            // When prefix and postfix are both empty, the name is just ".area." and no file is
            // tried.
            if (!name.equals("."+area+".")) {
                // Area files are not cached because the result depends on the area argument.
                return createFromStream(name);
            }
        }
        
        // initializing from the command line
        if (LOADER_SYSTEMPROPERTY.equals(loader)) {
            try {
                // The constructor clones the system properties, so later changes to them are not
                // seen by this loader.
                return new SimpleConfigLoader(System.getProperties());
            } catch (SecurityException se) {
                BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                    "FAILURE getting system properties: "+se);
                return null;
            } 
        }

        // return null if unknown loader
        return null;
    }

    
    /**
     * Access method. This method tries to access the configuration
     * information first as a resource and then as a URL.
     * 
     * @param name resource name or URL
     * @return SimpleConfigLoader instance with the file, or null on failure
     */
    protected static SimpleConfigLoader createFromStream(String name) {
        
        InputStream is   = null;
        URL url = null;
        
        BootConfiguration.log("fromStream: name="+name);
        
        // try a wide variety of different ways to access the name
        try {
            // The resource is looked up relative to this class, so a name without a leading slash
            // resolves inside this class's package.
            Class clazz = Class.forName(CL);
            is          = clazz.getResourceAsStream(name);
            if (is != null) {
                BootConfiguration.log("fromStream: resource="+name);
            }
        } catch (Exception e) {
            BootConfiguration.log(BootConfiguration.LOG_FAILURE,
                "FAILURE fromStream: "+e);
        }
        
        // The name is treated as a URL only when no class-path resource of that name exists.
        if (is == null) {
            try {
                if (url == null) {
                    url = new URL(name);
                    BootConfiguration.log("fromStream: url="+url);
                }
                if (url != null) {
                    is = url.openStream();
                
                }
            } catch (Exception e) {
                BootConfiguration.log(BootConfiguration.LOG_FAILURE,
                    "FAILURE fromStream: "+e);
            }
        }
    
        if (is != null) {
            Properties p = new Properties();
            try {
                p.load(is);
                // If load throws, the failure is logged, the stream closed and null is returned.
                is.close();
                is = null;
                return new SimpleConfigLoader(p);
            } catch (Exception e) {
                BootConfiguration.log(BootConfiguration.LOG_FAILURE,
                    "FAILURE fromStream: "+e);
                try {
                    is.close();
                } catch (Exception e2) {
                }
            }
        }
        
        return null;
    }


    /**  configuration loading systemproperties */
    public static final String LOADER_SYSTEMPROPERTY = "cmdl";
    /**  configuration loading from the cmdl specified file */ 
    public static final String LOADER_CMDLFILE       = "cmdlfile";
    /**  configuration loading from the file named by ibus.config.file.name */      
    public static final String LOADER_FILE = "file";
    
    

    
    /**  configuration loading from the area specific file */
    public static final String LOADER_AREAFILE       = "areafile";
    /**  String for 'applet' */
    public static final String LOADER_APPLET         = "applet";

    
    /**  String for 'boot' */
    public static final String LOADER_BOOT           = "boot";


    /** Configuration from the file loader */
    protected static SimpleConfigLoader global_       = null;


    /** configuration from the command line file */
    protected static SimpleConfigLoader sys_          = null;

    /** Configuration from the boot loader */
    protected static SimpleConfigLoader boot_         = null;






}

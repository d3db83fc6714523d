package ch.ralleren.ibus.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A simple configuration class which loads the Hashtable
 * passed in through the constructor. Only the entries whose keys
 * start with one of the given domain prefixes are loaded.
 * 
 */
public class SimpleConfigLoader 
    implements ConfigurationLoader 
{

    protected Hashtable properties_;


    /**
     * Simply create this object
     * @param properties copied into a member variable
     */
    public SimpleConfigLoader(Hashtable properties)  {
        // A clone is taken so that removing entries in load never changes the table passed in.
        properties_ = (Hashtable)properties.clone();
    }

    
    /**
     * Iterate through the properties. Each property whose key
     * starts with one of the domain prefixes is removed from this
     * loader and added to the given property list.
     * 
     * @param props Properties
     * @param domain key prefixes of the properties to load
     * 
     */
    public Properties load(Properties props, String[] domain) {
        // A null props is replaced by a new Properties, while a null domain returns the argument
        // unchanged.
        if (properties_ == null || domain == null) {
            return props;
        }
        if (props == null) {
            props = new Properties();
        }
        /* 
         * enumerate keys 
         */
        Enumeration keys = properties_.keys();
        while (keys.hasMoreElements()) {
            /*
             * get key and check if it is a relevant key (see domains
             * in Config class.
             */
            String key  = (String)keys.nextElement();
            if (key == null) continue;
            for (int i=0; i<domain.length; i++) {
                // Prefix matching is plain startsWith, so the prefix "ibus.log" also matches keys
                // like "ibus.logger".
                if (key.startsWith(domain[i])) {
                    /*
                     * remove property and replace
                     */
                    String val = (String)properties_.remove(key);
                    if (val != null) {
                        BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                            "loading: key="+key+"; value="+val);
                        // Values from this loader override any value already in props for the same
                        // key.
                        Object oval = props.put(key, val);
                        if (oval != null) {
                            BootConfiguration.log(BootConfiguration.LOG_VERBOSE,
                                "loading: REPLACED key="+key+"; old-value="+oval+"; val="+val);
                        }
                    }
                    // The break stops after the first matching prefix because the key has already
                    // been removed.
                    break;
                }
            }
        }
        return props;
    }
}

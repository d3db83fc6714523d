package ch.ralleren.ibus.config;

import java.util.Properties;

/**
 * This class describes a Configuration loader object. It is used to
 * decouple the actual loading of properties from the {@link Config} class.
 * 
 */

public interface ConfigurationLoader {
    /**
     * This method should cause the configuration information
     * to be loaded into the Properties provided by the argument.
     * 
     * @param props Properties
     * @param domain key prefixes of the properties to load
     */
    public Properties load(Properties props, String[] domain);
}

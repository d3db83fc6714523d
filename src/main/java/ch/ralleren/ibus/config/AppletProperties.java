package ch.ralleren.ibus.config;

import java.applet.Applet;
import java.util.Properties;

/**
 * Properties whose lookups check the applet's parameters first and fall back to the wrapped
 * defaults.
 */
public class AppletProperties extends Properties {

	/**
	 * The Applet to search for configuration.
	 */
    protected Applet applet_;

    /**
     * Constructor for Properties.
     *
     * @param applet
     * An Applet.
     *
     * @param defaults
     * defaults for the applet-resource.
     */
    public AppletProperties(Applet applet, Properties defaults) throws IllegalArgumentException {
        // The defaults must be passed to super before any other statement, so the null check on
        // the applet comes after it.
        super(defaults);

        if (applet == null) {
            throw new IllegalArgumentException("Applet must not be null");
        }
        applet_ = applet;
    }

    /**
     * Gets the value of the property.
     * Returns the applet's value for the key.
     * If not found, returns super.getProperty().
     *
     * @param key
     * A string.
     *
     * @return A property value.
     */
    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * Gets the value of the property, and returns a default value,
     * if the property is not found.
     * Returns the applet's value for the key.
     * If not found, returns super.getProperty().
     *
     * @param key
     * A string.
     *
     * @param defaultValue
     * A string.
     *
     * @return A property value.
     */
    public String getProperty(String key, String defaultValue) {
        // An applet parameter takes precedence over both the stored properties and the defaults.
        String result = applet_.getParameter(key);

        if (result != null) {
            return result;
        } else if (defaultValue == null) {
            // With no default given, the plain lookup is used so that a missing key yields null.
            return super.getProperty(key);
        } else {
            return super.getProperty(key, defaultValue);
        }
    }
}

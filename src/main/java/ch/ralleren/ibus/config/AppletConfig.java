package ch.ralleren.ibus.config;

import java.applet.Applet;
import java.util.Properties;

/**
 * The AppletConfig loader.
 * This loader makes it possible to use the applet-parameters
 * as configuration material.
 */
public class AppletConfig implements ConfigurationLoader {

	/**
	 * The Applet to search for configuration.
	 */
    protected static Applet applet_ = null;

    /**
     * Set the applet the loader is to.
     * You need to set an applet, before load() can be called.
     *
     * @param applet the Applet to use for further configuration.
     */
    public static synchronized void setApplet(Applet applet) {
        // The applet is static, so one applet serves every AppletConfig instance.
        applet_ = applet;
    }

    /**
     * Get the Applet the loader is to.
     *
     * @return the Applet the loader is to.
     */
    public static synchronized Applet getApplet() {
        return applet_;
    }

    /**
     * Load and return a configuration.
     * Return a Properties object.
     * If the applet is not set, this method fails with an msg on STDERR.
     *
     * @param overwrite A Properties object which gets overwritten.
     * @param domain The domains for which the configuration is valid.
     * @return Properties object.
     */
    public Properties load(Properties overwrite, String[] domain) {
        // Without an applet the given properties are returned unchanged, so loading continues with
        // the earlier loaders' results.
        if (applet_ == null) {
            BootConfiguration.log
                    (BootConfiguration.LOG_FAILURE, "AppletConfig.setApplet: FAILED.");
            return overwrite;
        }
        BootConfiguration.log
                ("loading: AppletProperties CREATED.");
        // The incoming properties become the defaults, so applet parameters take precedence over
        // them.
        return new AppletProperties(applet_, overwrite);
    }
}

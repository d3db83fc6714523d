/*
 * Holds the settings for the message-bus topic connection under the "ibusjms.topicConnection"
 * prefix. The class's static state is built once, when the class is initialized: the built-in
 * defaults go into config_, and then the result of BootConfiguration.load replaces config_. The
 * two synchronized getters read from that shared Properties object.
 */
package ch.ralleren.jms.config;

import ch.ralleren.ibus.config.BootConfiguration;
import ch.ralleren.ibus.config.Config;

import java.util.Properties;

public class IBusTopicConnectionConfig extends BootConfiguration {

    /**
     * Shared by every caller and reassigned once, in the static block, to whatever load returns.
     */
    private static Properties config_ = new Properties();

    public static final String CONFIG_AREA = "ibusjms";

    public static final String MY_CONFIG_DOMAIN = CONFIG_AREA + ".topicConnection";
    public static final String MY_CONFIG_PREFIX = MY_CONFIG_DOMAIN + ".";

    public static final String[] CONFIG_DOMAIN = { MY_CONFIG_DOMAIN };

    public static final String KEY_IBUS_DEFAULT_CLIENT_ID = MY_CONFIG_PREFIX + "clientID";
    /**
     * Read from Config when this class is initialized, so the default client ID is fixed at that
     * moment.
     */
    public static final String VAL_IBUS_DEFAULT_CLIENT_ID =  Config.getAppName();

    public static final String KEY_IBUS_DEFAULT_HUB_NAME = MY_CONFIG_PREFIX + "hubName";
    public static final String VAL_IBUS_DEFAULT_HUB_NAME = "hub";

    /**
     * Must come after the VAL_ constants and before the static block, because static initializers
     * run in textual order; moved earlier, the value cells would still be null.
     */
    private static final String[][] DEFAULTS = {
        { KEY_IBUS_DEFAULT_CLIENT_ID, VAL_IBUS_DEFAULT_CLIENT_ID },
        { KEY_IBUS_DEFAULT_HUB_NAME, VAL_IBUS_DEFAULT_HUB_NAME }
    };

    static {
        // The defaults are put into config_ first so that they are part of the set handed to load.
        arrayToProperties(DEFAULTS, config_);
        config_ = load(config_, IBusTopicConnectionConfig.CONFIG_AREA, IBusTopicConnectionConfig.CONFIG_DOMAIN);
    }

    /**
     * Looks up MY_CONFIG_PREFIX followed by key first. If that entry is absent, it looks up key
     * exactly as given, and returns null when neither exists.
     */
    private static String getConfigProperty(String key) {
        String fullKey = new StringBuffer().append(MY_CONFIG_PREFIX).append(key).toString();
        String val = config_.getProperty(fullKey);
        if (val != null) {
            return val;
        }
        return config_.getProperty(key);
    }


    public synchronized static String getClientID() {
        return getConfigProperty(KEY_IBUS_DEFAULT_CLIENT_ID);
    }

    public synchronized static String getHubName() {
        return getConfigProperty(KEY_IBUS_DEFAULT_HUB_NAME);
    }
}

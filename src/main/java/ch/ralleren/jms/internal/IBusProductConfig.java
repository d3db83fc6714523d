/*
 * Holds fixed product facts: the hub feature is reported as absent, a version check that only
 * warns, and the product name.
 */
package ch.ralleren.jms.internal;

import ch.ralleren.ibus.config.Config;

public class IBusProductConfig {

    public final static String noHubAvailable =
        "Features requiring the message hub are not available in this version of iBus//JMS";

    public static boolean isHubAvailable() {
        return false;
    }


    /**
     * Only prints a warning to standard error when the check fails; it neither throws nor stops
     * the caller.
     */
    public static void checkIBusVersion() {
        if (Config.getMajorVersion() < 3 || Config.getMinorVersion() < 0 || Config.getPatchLevel() < 0) {
            System.err.println("ERROR: iBus version older than expected; check CLASSPATH");
        }
    }

    public static String productName() {
        return "iBus//Distributed";
    }
}

package ch.ralleren.ibus.util;

import ch.ralleren.ibus.ChannelURL;

import java.net.MalformedURLException;

/**
 * Helper functions to create a ChannelURL.
 */
public class ChannelURLHelper {

    public static final Log log_ = new Log("ChannelURLHelper");

    /**
     * Creates a new ChannelURL from params.
     * 
     * @param qos
     *            String QoS
     * @param addr
     *            String Installation code and IP address
     * @param addrParam
     *            String Addressing parameters
     * @param topic
     * @return new ChannelURL.
     */
    public static ChannelURL create(String qos, String addr,
            String addrParam, String topic) {
        // Stays null when the joined parts are not a valid ChannelURL and log_.panic returns.
        ChannelURL ret = null;
        try {
            ret = new ChannelURL(ChannelURL.concatParts(qos, addr, addrParam, topic));
        } catch (MalformedURLException e) {
            log_.panic("create failed: ", e);
        }
        return ret;
    }

    /**
     * Creates a new ChannelURL from parameters.
     * 
     * @param qos
     *            String QoS
     * @param addr
     *            String Installation code and IP address
     * @param addrParam
     *            String Addressing parameters
     * @param service
     *            String Service name, for example <service>.
     * @param version
     *            String Service version, for instance <1.0>.
     * @param subtopic
     *            String The sub topic within the service, e.g.
     *            /horizontal/vertical.
     * @return new created ChannelURL.
     */
    public static ChannelURL create(String qos, String addr,
            String addrParam, String service, String version,
            String subtopic) {
        // The topic is built by formatTopic, so service and version end up enclosed in angle
        // brackets.
        return ChannelURLHelper.create(qos, addr, addrParam,
                formatTopic(service, version, subtopic));
    }

    /**
     * Formats topic with service, version and subtopic into 1 string.
     * 
     * @param service
     *            String
     * @param version
     *            String
     * @param subtopic
     *            String
     * @return String The formatted topic.
     */
    protected static String formatTopic(String service,
            String version, String subtopic) {
        if (service == null) {
            log_.panic("create: service is null");
        }
        if (version == null) {
            log_.panic("create: version is null");
        }
        if (subtopic == null) {
            log_.panic("create: subtopic is null");
        }
        // Example: service svc, version 1.0 and subtopic /a/b give /<svc>/<1.0>/a/b. subtopic is
        // appended with no separator, so it needs its own leading slash.
        return new StringBuffer().append("/<").append(service)
                .append(">/<").append(version).append(">").append(
                        subtopic).toString();
    }
}

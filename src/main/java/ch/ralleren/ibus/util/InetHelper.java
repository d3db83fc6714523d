package ch.ralleren.ibus.util;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helper functions for network actions.
 */

public class InetHelper {

    /**
     * Address range of private (site) local addresses. Addresses between
     * ADDR_FIRST_PRIVATE and ADDR_LAST_PRIVATE are private local addresses.
     */
    public static final int ADDR_FIRST_PRIVATE = 0xe0000200;

    public static final int ADDR_LAST_PRIVATE = 0xe00004ff;

    /**
     * Address range for public (global) local addresses. Addresses between
     * ADDR_FIRST_PUBLIC and ADDR_LAST_PUBLIC are public local addresses.
     */
    public static final int ADDR_FIRST_PUBLIC = 0xe0000500;

    public static final int ADDR_LAST_PUBLIC = 0xe07fffff;

    /**
     * Default value for the port. Used if the ibus.addr.port property is not
     * set.
     */
    public static final int DEFAULT_ADDR_PORT = 8733;

    /**
     * Returns the host name string. This string is human readable and may
     * contain more characters than the IP address string. For example
     * host.example. This field is taken from the local host.
     * 
     * @return String.
     */
    public static String getHostName() {
        return hostName_;
    }

    /**
     * Returns a readable hostname string for the passed IP address. Returns
     * the passed IP address itself if no reverse lookup entry is found. The
     * returned string contains readable characters, like host.example.
     * 
     * @param address
     *            String An IP address.
     * @return String A human readable hostname.
     */
    public static String getHostName(String address) {
        try {
            // For a literal IP, getByName does no lookup. getHostName then tries a reverse lookup
            // and returns the literal text when none is found.
            InetAddress ia = InetAddress.getByName(address);
            return ia.getHostName();
        } catch (UnknownHostException e) {
            return address;
        }
    }

    /**
     * Returns the IP address that the passed hostname resolves to. The
     * returned string contains readable characters, like 203.0.113.1.
     * 
     * @param hostName
     *            String A human readable hostname
     * @return String The IP address
     */
    public static String getHostAddress(String hostName) {
        try {
            // An unresolvable name is returned unchanged, so the result is not always an IP
            // address.
            InetAddress ia = InetAddress.getByName(hostName);
            return ia.getHostAddress();
        } catch (UnknownHostException e) {
            return hostName;
        }
    }

    /**
     * Returns the IP address string. This field is taken from the local host.
     * 
     * @return String.
     */
    public static String getHostAddress() {
        return hostAddress_;
    }

    /**
     * Returns the default port to use for IBUS servers. If no port is
     * explicitly assigned via the system property ibus.addr.port, returns
     * InetHelper.DEFAULT_ADDR_PORT, otherwise returns value that was set via
     * this property.
     * 
     * @return int port number to use for IBUS servers.
     */
    public static int getDefaultPort() {
        return defaultPort_;
    }

    /**
     * Checks if given ip address is a multicast one.
     * 
     * @param s
     *            String a string representing an ip address.
     * @return boolean true, if s represents a multicast address.
     */
    public static boolean isMulticastAddress(String s) {
        InetAddress a;
        try {
            // Any failure, including a failed lookup of a host name, gives false.
            a = InetAddress.getByName(s);
        } catch (Exception e) {
            log_.warn("isMulticastAddress: " + e + ": " + s);
            return false;
        }
        return a.isMulticastAddress();
    }

    /**
     * Creates a public multicast address from the hashCode. Example:
     * createPublicMcast(myURL.hashCode()).
     * 
     * @param hashCode
     *            int The HashCode of the name to create the multicast address
     *            for.
     * @return String A public multicast address.
     */
    public static String createPublicMcast(int hashCode) {
        // The same hash always yields the same address; different hashes can share one.
        return createMcast(hashCode, ADDR_LAST_PUBLIC - ADDR_FIRST_PUBLIC, ADDR_FIRST_PUBLIC);
    }

    /**
     * Creates a public multicast address from the given topic. The topic name
     * is completed by the URL area used for the topic,
     * <code>Config.getURLArea()</code>.
     * 
     * @param s
     *            String starting with an '/', e.g. "/mySubject/example"
     * @return String a public multicast address hashed from the topic.
     */
    public static String createPublicMcast(String s) {
        String area = Config.getURLArea();
        log_.info("createPublicMcast: URL area: ", area);
        // The topic is hashed together with its URL area, using ChannelURL.computeHashCode.
        String fullStr = area + s;
        return createMcast(ChannelURL.computeHashCode(fullStr
                .toCharArray()), ADDR_LAST_PUBLIC - ADDR_FIRST_PUBLIC, ADDR_FIRST_PUBLIC);
    }

    /**
     * Creates a private multicast address from the hashCode. Example:
     * createPrivateMcast(myURL.hashCode())
     * 
     * @param hashCode
     *            int The HashCode of the name to create the multicast address
     *            for.
     * @return String A private multicast address.
     */
    public static String createPrivateMcast(int hashCode) {
        return createMcast(hashCode, ADDR_LAST_PRIVATE - ADDR_FIRST_PRIVATE, ADDR_FIRST_PRIVATE);
    }

    /**
     * Creates a private mcast address from a topic.
     * 
     * @param s
     *            String starting with a '/',
     *            <code>/mySubject/example</code>.
     * @return String a private multicast address hashed from the topic.
     */
    public static String createPrivateMcast(String s) {
        String area = Config.getURLArea();
        log_.info("createPrivateMcast: URL area: ", area);
        String fullStr = area + s;
        return createMcast(ChannelURL.computeHashCode(fullStr
                .toCharArray()), ADDR_LAST_PRIVATE - ADDR_FIRST_PRIVATE, ADDR_FIRST_PRIVATE);
    }

    /**
     * Creates a command line representation of a multicast address from an
     * integer. The integer param consists of n bytes, where the first byte is
     * the most significant one. This method creates a multicast address from
     * the last 4 bytes of an integer representing an ip address.
     * 
     * @param addr
     *            int
     * @return String For instance 255.0.0.1
     */
    public static String addrToString(int addr) {
        StringBuffer sb = new StringBuffer();
        // >>> keeps the sign bit from spreading, and the mask keeps each part in 0 to 255.
        // Example: 0x01020304 gives 1.2.3.4.
        sb.append((addr >>> 24) & 0xff);
        sb.append('.');
        sb.append((addr >>> 16) & 0xff);
        sb.append('.');
        sb.append((addr >>> 8) & 0xff);
        sb.append('.');
        sb.append(addr & 0xff);
        return sb.toString();
    }

    /**
     * Helper to get the integer port value from a String using the
     * corresponding Integer constructor, or to get the default IBUS port
     * value. If s is null, then the default program wide assigned port
     * is returned. Port numbers will not be checked on
     * being valid or not.
     * 
     * @return int the parsed port number. You can not assume, that the
     *         returned port is a valid port.
     * @throws NumberFormatException
     *             if the parsing formats failed.
     * @param s
     *            String a String containing a port number
     */
    public static int getPort(String s) {
        // null gives defaultPort_. Text that is not a number throws NumberFormatException, and the
        // range is not checked.
        return s == null ? defaultPort_ : new Integer(s).intValue();
    }

    /**
     * Helper to create a multicast address.
     * 
     * @param hashCode
     *            int
     * @param numAddr
     *            int Number of Addresses to be used
     * @param first
     *            int First IP address to take
     */
    private static String createMcast(int hashCode, int numAddr,
            int first) {

        // map the hash code to a non-negative offset from the first address
        hashCode++;
        if (hashCode < 0)
            hashCode = -hashCode;

        // The offset is hashCode % numAddr, from 0 to numAddr - 1, so results run from first up to
        // one below the last address of the range. Example with numAddr 1000: hashCode 1499
        // becomes 1500, offset 500; hashCode -6 becomes 5, offset 5.
        int addr = first + (hashCode % numAddr);
        log_.info("createMcast: first=" + (first) + ", result="
                + addr);
        return addrToString(addr);
    }

    private static String hostAddress_;

    private static String hostName_;

    /**
     * Set once by the static block below; getPort and getDefaultPort read it.
     */
    static int defaultPort_ = DEFAULT_ADDR_PORT;

    public static final Log log_ = new Log("InetHelper");

    static {
        // use system property ibus.addr.port if possible, otherwise use
        // InetHelper.DEFAULT_ADDR_PORT

        String s;
        // A value that is not a number throws NumberFormatException here, which fails class
        // initialization with ExceptionInInitializerError.
        if ((s = Config.getProperty(Config.KEY_IBUS_ADDR_PORT)) != null) {
            if (s.equals("")) {
                log_.panic("static: malformed ibus.addr.port property");
            } else {
                defaultPort_ = new Integer(s).intValue();
            }
        }
        // if system property was not assigned, get the ip address of the
        // localhost from the OS
        // otherwise use value from system property
        if ((s = Config.getProperty(Config.KEY_IBUS_ADDR_IP)) != null) {
            if (s.equals("")) {
                log_.panic("static: malformed ibus.addr.ip property");
            } else {
                // The property value is used as given, with no lookup or check.
                hostAddress_ = s;
            }
        } else {
            // use the InetAddress class to get the local host IP address value
            try {
                hostAddress_ = InetAddress.getLocalHost()
                        .getHostAddress();
            } catch (UnknownHostException ue) {
                log_
                        .panic("InetAddress.getLocalHost().getHostAddress(): "
                                + ue
                                + " (You can assign a localhost "
                                + "address using -D" + Config.KEY_IBUS_ADDR_IP + "=IPaddress");

            }
        }

        // Runs after hostAddress_ is set, so the fallback below can reuse it. The host name comes
        // from the local host even when ibus.addr.ip is set.
        try {
            hostName_ = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ue) {
            log_
                    .warn("InetAddress.getLocalHost().getHostName() failed: "
                            + ue);
            // in that case, reuse ip address as hostname.
            hostName_ = hostAddress_;
        }
    }

}

/*
 * Describes one JMS topic and the settings its publishers and subscribers use. A static block
 * builds one configuration table shared by all instances, starting from built-in defaults and then
 * loading the configured values over them. `init` reads that table for the topic's name, giving
 * topic-specific keys priority, and fills the transient delivery, priority, time-to-live, hub and
 * QOS fields. `getURL` then combines the chosen QOS with the name, unless the name is already an
 * iBus URL. Only the name is serialized, and `readExternal` runs `init` again, so a deserialized
 * topic takes its settings from the current configuration.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ProtocolStackManager;
import ch.ralleren.ibus.config.BootConfiguration;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.jms.internal.IBusProductConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Topic;

public class IBusTopic extends BootConfiguration
        implements Topic, Externalizable {

    /**
     * Shared by all topics and made public, so other classes in the package may log under the same
     * name.
     */
    public static final Log log_ = new Log( "IBusTopic" );

    public static final String CONFIG_AREA = "ibusjms";
    public static final String TOPIC_CONFIG_PREFIX = "ibusjms.topic.";
    public static final String[] CONFIG_DOMAIN =
    {
        "ibusjms.topic",
        "ibusjms.topicConnectionFactory"
    };

    public static final int FOR_PUBLISHER  = 1;
    public static final int FOR_SUBSCRIBER = 2;

    // Default configuration values
    private static final String  KEY_IBUS_DEFAULT_DELIVERY_MODE =
            "ibusjms.topic.deliveryMode";
    private static final String  VAL_IBUS_DEFAULT_DELIVERY_MODE = "NON_PERSISTENT";
    private static final String  KEY_IBUS_DEFAULT_PRIORITY =
            "ibusjms.topic.priority";
    private static final String  VAL_IBUS_DEFAULT_PRIORITY = "4";
    private static final String  KEY_IBUS_DEFAULT_TIME_TO_LIVE =
            "ibusjms.topic.timeToLive";
    private static final String  VAL_IBUS_DEFAULT_TIME_TO_LIVE = "0";
    private static final String  KEY_IBUS_DEFAULT_QOS = "ibusjms.topic.qos";
    private static final String  KEY_IBUS_DEFAULT_PUB_QOS = "ibusjms.topic.pubQOS";
    private static final String  KEY_IBUS_DEFAULT_SUB_QOS = "ibusjms.topic.subQOS";
    private static final String  KEY_IBUS_DEFAULT_USE_HUB = "ibusjms.topic.useHub";
    private static final String  VAL_IBUS_DEFAULT_USE_HUB =
            ( IBusProductConfig.isHubAvailable()? "TRUE" : "FALSE" );
    private static final String  KEY_IBUS_DEFAULT_DISABLE_MESSAGE_ID =
            "ibusjms.topic.disableMessageID";
    private static final String  VAL_IBUS_DEFAULT_DISABLE_MESSAGE_ID = "FALSE";
    private static final String  KEY_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP =
            "ibusjms.topic.disableMessageTimestamp";
    private static final String  VAL_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP =
            "FALSE";


    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private String   name_;
    /**
     * Cached result of `isIBusURL(name_)`, worked out by `init`; a topic built with the no-arg
     * constructor keeps false until `readExternal` runs.
     */
    private transient boolean  isIBusURL_;
    /**
     * Bytes of `name_` in the platform default charset, written by `writeExternal`; null whenever
     * `name_` is null.
     */
    private transient byte[]   nameBytes_;
    /**
     * One table for every topic, filled once when the class loads; later changes to the
     * configuration source are not seen.
     */
    private static Properties config_ = null;
    /**
     * Message-ID counter shared by all topics, handed out by `getMsgIDSeq` starting at 1.
     */
    private static long msgIDSeq_ = 1;

    /**
     * Loaded into the table before the configuration, so any key missing from the configuration
     * falls back to these values; the three QOS keys have no default and read as null unless
     * configured.
     */
    private static final String[][] DEFAULTS =
    {
        { KEY_IBUS_DEFAULT_DELIVERY_MODE,  VAL_IBUS_DEFAULT_DELIVERY_MODE },
        { KEY_IBUS_DEFAULT_PRIORITY,       VAL_IBUS_DEFAULT_PRIORITY },
        { KEY_IBUS_DEFAULT_TIME_TO_LIVE,   VAL_IBUS_DEFAULT_TIME_TO_LIVE },
        { KEY_IBUS_DEFAULT_USE_HUB,        VAL_IBUS_DEFAULT_USE_HUB },
        { KEY_IBUS_DEFAULT_DISABLE_MESSAGE_ID, VAL_IBUS_DEFAULT_DISABLE_MESSAGE_ID },
        { KEY_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP,
          VAL_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP }
    };

    private static final String HUBC = "HUBC";
    /**
     * Used by `getQOS` when no QOS is set and the hub is in use; publishers go through the hub
     * over TCP, while subscribers add reliability layers on top of hub and IP multicast.
     */
    private static final String DEFAULT_PUB_HUB_QOS_ = "DISPATCH(threadPerChannel=1):" +
        HUBC + ":TCP:";
    private static final String DEFAULT_SUB_HUB_QOS_ = "DISPATCH(threadPerChannel=1):" +
        "FRAG:FIFO:NAK:REACH:" + HUBC + ":IPMCAST:";
    /**
     * One stack shared by publisher and subscriber when the hub is not used.
     */
    private static final String DEFAULT_NO_HUB_QOS_ = "DISPATCH(threadPerChannel=1):" +
        "FRAG:FIFO:NAK:REACH:IPMCAST:";

    // instance variables
    private transient int deliveryMode_;
    private transient int priority_;
    private transient int timeToLive_;
    private transient boolean disableMessageID_;
    private transient boolean disableMessageTimestamp_;
    private transient boolean useHub_;
    private transient String pubQOS_;
    private transient String subQOS_;
    /**
     * Set by the first `getURL` call; after that, the setters only log a warning, because a URL
     * already handed out does not pick up later changes.
     */
    private transient boolean gotURL_;

    static {
        // Configuration shared by all IBusTopic instances

        if ( config_ == null ) {
            // start from the default values, then load the configuration:
            config_ = new Properties();
            arrayToProperties( DEFAULTS, config_ );
            config_ = load( config_, CONFIG_AREA, CONFIG_DOMAIN );
        }
    }

    /**
     * Looks up a topic-specific key first and falls back to the general one: for name "news", key
     * "ibusjms.topic.priority" loses its 14-character prefix, so "ibusjms.topic.news.priority" is
     * tried before "ibusjms.topic.priority". The key must begin with `TOPIC_CONFIG_PREFIX`, and
     * the result can be null for keys without a default.
     */
    private String getConfigProperty( String key ) {
        int len = TOPIC_CONFIG_PREFIX.length();
        String prefix = TOPIC_CONFIG_PREFIX + name_ + '.';
        String topicSpecificKey = prefix +
                key.substring( len, key.length() );
        String val = config_.getProperty( topicSpecificKey );
        if ( val != null ) return val;
        return config_.getProperty( key );
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public IBusTopic() {
        // Must be public for Externalizable !
        name_      = null;
        isIBusURL_ = false;
        nameBytes_ = null;
    }

    /**
     * `name` must not be null, because its bytes are taken at once.
     */
    public IBusTopic( String name ) {
        name_      = name;
        nameBytes_ = name_.getBytes();
        init();
    }

    private void init() {
        gotURL_ = false;
        isIBusURL_ = isIBusURL( name_ );

        pubQOS_ = null;
        subQOS_ = null;

        String val = null;

        // Topic specific key of the delivery mode (not used further)
        int len = TOPIC_CONFIG_PREFIX.length();
        String prefix = TOPIC_CONFIG_PREFIX + name_ + '.';
        String dmKey = prefix + KEY_IBUS_DEFAULT_DELIVERY_MODE.substring( len, KEY_IBUS_DEFAULT_DELIVERY_MODE.length() );

        log_.info( "IBusTopic(", name_, ")" );

        // An exception ends this block early: the fields assigned before it keep their configured
        // values, and the fields after it keep their zero or false values.
        try {
            val = getConfigProperty( KEY_IBUS_DEFAULT_DELIVERY_MODE );
            log_.info( " deliveryMode=", val );
            deliveryMode_ = IBusMessage.stringToDeliveryMode( val );

            val = getConfigProperty( KEY_IBUS_DEFAULT_PRIORITY );
            log_.info( " priority=", val );
            // A priority outside the range accepted by `checkValidPriority` is still kept; the
            // check only decides whether a warning is logged.
            priority_ =  Integer.parseInt( val );
            // check whether the priority is valid;
            // if not, only log a warning.
            try {
                IBusMessage.checkValidPriority( priority_ );
            } catch ( JMSException e ) {
                log_.warn ( "Invalid priority configured for " + name_ + ": "+ val );
            }

            val = getConfigProperty( KEY_IBUS_DEFAULT_TIME_TO_LIVE );
            log_.info( " timeToLive=", val );
            timeToLive_ =  Integer.parseInt( val );
            if ( timeToLive_ < 0 ) {
                log_.warn( "Negative time to live: " + timeToLive_ );
            }

            disableMessageID_ = toBoolean(
                    getConfigProperty( KEY_IBUS_DEFAULT_DISABLE_MESSAGE_ID ) );
            log_.info( " disableMessageID=", ( disableMessageID_ ? "true" : "false" ) );

            disableMessageTimestamp_ = toBoolean(
                    getConfigProperty( KEY_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP ) );
            log_.info( " disableMessageTimestamp=",
                ( disableMessageTimestamp_ ? "true" : "false" ) );

            // The value from the configuration can still be overridden below, because a configured
            // QOS decides hub use.
            useHub_ = toBoolean(
                    getConfigProperty( KEY_IBUS_DEFAULT_USE_HUB ) );
            if (!useHub_ && deliveryMode_ == DeliveryMode.PERSISTENT) {
                log_.warn("IBusTopic: config says not to use message hub for topic ", name_, ", changing default delivery mode to NON_PERSISTENT");
            }
            log_.info( " useHub=", ( useHub_ ? "true" : "false" ) );
        } catch ( JMSException jmse ) {
            log_.warn( "Bad format in config: ", val,
                ", using defaults for topic ", name_ );
        } catch ( NumberFormatException nfe ) {
            log_.warn( "Bad number format in config: ", val,
                ", using defaults for topic ", name_ );
        }

        // QOS configuration is ignored for iBus URL topics
        if ( !isIBusURL_ ) {
            String qos = getConfigProperty( KEY_IBUS_DEFAULT_QOS );
            if ( qos != null ) {
                if ( !qos.endsWith(":") ) {
                    qos += ":";
                }
                pubQOS_ = qos;
                subQOS_ = qos;
                useHub_ = isHubQOS(qos);
            }

            qos = getConfigProperty( KEY_IBUS_DEFAULT_PUB_QOS );
            if ( qos != null ) {
                if ( !qos.endsWith(":") ) qos += ":";
                pubQOS_ = qos;

                // the publisher QOS configuration determines whether
                // we use the hub or not
                useHub_ = isHubQOS(qos);
            }

            qos = getConfigProperty( KEY_IBUS_DEFAULT_SUB_QOS );
            if ( qos != null ) {
                if ( !qos.endsWith(":") ) {
                    qos += ":";
                }
                subQOS_ = qos;

                // the publisher and subscriber quality of service should
                // not conflict in so far as the use of the hub is
                // concerned.
                boolean subUseHub = isHubQOS(qos);
                // `pubQOS_` may come from the general or the publisher key; either way the
                // publisher side keeps the hub decision, and a mismatch is only logged.
                if ( pubQOS_ != null ) {
                    // values are already set in case of inconsistencies
                    if ( useHub_ != subUseHub ) {
                        log_.warn( "Quality of service configured for publisher ",
                            ( useHub_ ? "uses" : "does not use" ),
                            "hub, QOS for subscriber ", ( subUseHub ? "does." : "does not." ) );
                    }
                } else {
                    useHub_ = subUseHub;
                }
            }
        }
    }

    /**
     * A plain text match: "HUBC:TCP:" matches at its start and
     * "DISPATCH(threadPerChannel=1):HUBC:TCP:" matches through ":HUBC".
     */
    private boolean isHubQOS( String qos ) {
        // trivial approach -- does not check protocol semantics
        return qos.startsWith( HUBC ) || qos.indexOf( ":" + HUBC ) != -1;
    }
    // -------------------------------------------------------------------------
    // Interface Topic
    // -------------------------------------------------------------------------

    public synchronized String getTopicName() throws JMSException {
        if ( name_ == null ) {
            throw new javax.jms.IllegalStateException( "Topic has been deleted." );
        }
        return name_;
    }

    /**
     * After this, `getTopicName` throws and `writeExternal` has no bytes to write.
     */
    public synchronized void resetTopicName() throws JMSException {
        name_      = null;
        nameBytes_ = null;
    }

    // -------------------------------------------------------------------------
    // Other methods
    // -------------------------------------------------------------------------

    public synchronized String toString() {
        return name_;
    }

    /**
     * `hashCode` and `equals` depend only on the name, so two topics with the same name but
     * different QOS or delivery settings are equal.
     */
    public int hashCode() {
        return name_.hashCode();
    }

    public boolean equals( Object that ) {
        if (!( that instanceof IBusTopic ) ) {
            return false;
        }
        return name_.equals( ((IBusTopic) that).name_ );
    }

    public boolean isIBusURL() {
        return isIBusURL_;
    }

    public static boolean isIBusURL( String topic ) {
        return topic.startsWith( ChannelURL.IBUS_PROTO );
    }

    /**
     * For an iBus URL name, the name is returned unchanged and `forWhom` is not checked. Otherwise
     * the QOS for that side is read now, so settings changed after this call do not affect the
     * returned URL.
     */
    public String getURL( int forWhom ) throws javax.jms.IllegalStateException {
        gotURL_ = true;
        if ( isIBusURL( name_ ) ) {
            return name_;
        } else {
            return createURL( getQOS( forWhom ), name_ );
        }
    }

    private static String createURL( String qos, String topic ) {
        if ( !topic.startsWith("/") ) {
            topic = "/" + topic;
        }

        String url = ChannelURL.IBUS_PROTO + qos;
        if ( qos.indexOf( "//" ) == -1 ) {
            url += "//";
        }
        url += topic;

        log_.info( "getURL = ", url );
        return url;
    }

    public void setDisableMessageID( boolean value ) {
        disableMessageID_ = value;
    }

    public boolean getDisableMessageID( ) {
        return disableMessageID_;
    }

    public void setDisableMessageTimestamp( boolean value ) {
        disableMessageTimestamp_ = value;
    }

    public boolean getDisableMessageTimestamp( ) {
        return disableMessageTimestamp_;
    }

    public void setUseHub( boolean value ) {
        if ( gotURL_ ) {
            log_.warn( "setUseHub() called after getURL()." );
        }
        useHub_ = value;
    }

    public boolean getUseHub( ) {
        return useHub_;
    }

    /**
     * The new mode is stored before the consistency check, so it is kept even when the call
     * throws. PERSISTENT forces the hub on unless a QOS is set explicitly while the hub is off.
     */
    public void setDeliveryMode( int deliveryMode ) throws JMSException {
        IBusMessage.checkValidDeliveryMode( deliveryMode );
        deliveryMode_ = deliveryMode;
        if ( deliveryMode_ == DeliveryMode.PERSISTENT ) {
            if ( !useHub_ && ( pubQOS_ != null || subQOS_ != null ) ) {
                throw new javax.jms.IllegalStateException(
                        "IBusTopic.setDeliveryMode(PERSISTENT) inconsistent with iBus QOS" );
            } else {
                useHub_ = true;
            }
        }
    }

    public int getDeliveryMode( ) {
        return deliveryMode_;
    }

    public void setPriority( int value ) throws JMSException {
        if ( gotURL_ ) {
            log_.warn( "setPriority() called after getURL()." );
        }
        IBusMessage.checkValidPriority( value );
        priority_ = value;
    }

    public int getPriority( ) {
        return priority_;
    }

    public void setTimeToLive( int timeToLive ) {
        if ( gotURL_ ) {
            log_.warn( "setTimeToLive() called after getURL()." );
        }
        timeToLive_ = timeToLive;
    }

    public int getTimeToLive( ) {
        return timeToLive_;
    }

    /**
     * Unlike `init`, this does not update `useHub_` from the QOS. A trailing colon is added unless
     * the text already holds "://".
     */
    public void setQOS( int forWhom, String qos ) throws javax.jms.IllegalStateException {
        if ( gotURL_ ) {
            log_.warn( "setQOS() called after getURL()." );
        }
        if ( isIBusURL_ ) {
            throw new javax.jms.IllegalStateException(
                "setQOS not yet supported after creating topic " +
                "with an iBus URL." );
        }
        if ( qos.indexOf( "://" ) == -1 && !qos.endsWith(":") ) {
            qos += ":";
        }
        if ( forWhom == FOR_PUBLISHER ) {
            pubQOS_ = qos;
        } else if ( forWhom == FOR_SUBSCRIBER ) {
            subQOS_ = qos;
        } else {
            throw new javax.jms.IllegalStateException(
                    "Bad forWhom parameter = " + forWhom );
        }
    }

    /**
     * Sets the publisher side first and then the subscriber side. Any exception is dropped, so for
     * an iBus URL topic neither side changes and the caller gets no error.
     */
    public void setQOS( String qos ) {
        try {
            setQOS( FOR_PUBLISHER, qos );
            setQOS( FOR_SUBSCRIBER, qos );
        } catch( javax.jms.JMSException jmse ) {
            // do nothing
        }
    }

    /**
     * With no QOS set, the default is chosen from `useHub_` at the time of the call, so
     * `setUseHub` or `setDeliveryMode` can change what this returns.
     */
    public String getQOS( int forWhom ) throws javax.jms.IllegalStateException {
        if ( forWhom == FOR_PUBLISHER ) {
            if ( pubQOS_ != null ) {
                return pubQOS_;
            } else {
                if ( useHub_ ) {
                    return DEFAULT_PUB_HUB_QOS_;
                } else {
                    return DEFAULT_NO_HUB_QOS_;
                }
            }
        } else if ( forWhom == FOR_SUBSCRIBER ) {
            if ( subQOS_ != null ) {
                return subQOS_;
            } else {
                if ( useHub_ ) {
                    return DEFAULT_SUB_HUB_QOS_;
                } else {
                    return DEFAULT_NO_HUB_QOS_;
                }
            }
        } else {
            throw new javax.jms.IllegalStateException(
                    "Bad forWhom parameter = " + forWhom );
        }
    }

    /**
     * Hands the alias straight to `ProtocolStackManager`; it applies to all topics, not only this
     * one.
     */
    public static void createQOSAlias( String alias, String qos ) {
        ProtocolStackManager.createAlias( alias, qos );
    }

    // -------------------------------------------------------------------------
    // Other
    // -------------------------------------------------------------------------

    public long getMsgIDSeq() {
        // The sequence is shared by all topics, so it is taken under the class lock
        synchronized (IBusTopic.class) {
            // The current value is returned, and the counter is then increased, so calls return 1,
            // 2, 3 and so on across all topics.
            return msgIDSeq_++;
        }
    }

    // -------------------------------------------------------------------------
    // Externalizable
    // -------------------------------------------------------------------------

    public void writeExternal( DataOutput out ) throws IOException {
        // Writes the length as an int and then the raw bytes. A name is required, because
        // `nameBytes_` is null after `resetTopicName` or the no-arg constructor.
        out.writeInt( nameBytes_.length );
        out.write( nameBytes_ );
    }

    public void writeExternal( ObjectOutput out ) throws IOException {
        writeExternal( (DataOutput)out );
    }

    public void readExternal( DataInput in )
        throws IOException, ClassNotFoundException {
        int len = in.readInt();
        // Decodes the name with the platform default charset, so the writing and reading platforms
        // must share one charset for the name to survive.
        nameBytes_ = readNameBytes( in, len );
        name_ = new String( nameBytes_ );
        // Rebuilds all transient settings from the configuration; values changed through setters
        // before serialization are not restored.
        init();
    }

    /**
     * A declared length of 20000 is read as 8192, 8192 and 3616 bytes. A length of 0 skips the
     * loop and yields an empty array, a negative length is rejected, and a stream that ends early
     * makes `readFully` throw.
     */
    private static byte[] readNameBytes( DataInput in, int len ) throws IOException {
        if ( len < 0 ) {
            throw new IOException( "Invalid topic name length: " + len );
        }
        // read in chunks so that memory grows only with the data actually present
        byte[] chunk = new byte[ Math.min( len, 8192 ) ];
        ByteArrayOutputStream buf = new ByteArrayOutputStream( chunk.length );
        int remaining = len;
        while ( remaining > 0 ) {
            int n = Math.min( remaining, chunk.length );
            in.readFully( chunk, 0, n );
            buf.write( chunk, 0, n );
            remaining -= n;
        }
        return buf.toByteArray();
    }

    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException {
        readExternal( (DataInput)in );
    }
}

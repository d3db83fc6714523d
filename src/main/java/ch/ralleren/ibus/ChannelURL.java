package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.License;
import ch.ralleren.ibus.util.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * An iBus channel unique identifier.
 * The definition of the BNF form of <code>ChannelURL</code> follows:
 * <p/>
 * <PRE>
 * &lt;channel&gt; ::= "ibus:" [ &lt;stack-ident&gt; ":" ] "//" [ &lt;address&gt; ] [":" &lt;addr_param&gt;] "/" &lt;specific-part&gt;
 * &lt;address&gt; ::= &lt;ip-address&gt;
 * &lt;stack-ident&gt; ::= "reliable" | "unreliable" | <em>(specific identifier provided by iBus documentation)</em>
 * </PRE>
 * <p/>
 * <code>ibus:</code> scheme
 * <code>ChannelURL</code>s define the "ibus:" URL scheme. The form of the URL is similar to the HTTP scheme
 * with the exception of the optional protocol stack specification and protocol-stack-specific
 * address parameters.
 * The semantics of the address parameter <code>&lt;property&gt;</code> are up to the specific protocol
 * stack function.
 */

public final class ChannelURL implements Externalizable {

    static final long serialVersionUID = -1777144532828918897L;
    public static final transient String IBUS_PROTO = "ibus:";

    /**
     * URL of the iBus null channel
     */
    public static transient ChannelURL NULL_URL;
    /*
    * default reply topic
    */
    public static final transient String REPLY_TOPIC = "/ibus/reply";

    // set in the constructor; after readExternal() rebuilt lazily from the byte caches
    private transient String stack_;
    private transient String address_;
    private transient String addrParam_;
    private transient String externalTopic_;
    private transient String internalTopicPref_;

    // tell whether the corresponding string has been set or rebuilt
    private transient boolean stackInit_ = false;
    private transient boolean addressInit_ = false;
    private transient boolean addrParamInit_ = false;
    private transient boolean externalTopicInit_ = false;
    private transient boolean internalTopicPrefInit_ = false;
    private transient boolean internalRepInit_ = false;
    private transient boolean externalRepInit_ = false;
    private transient boolean byteCacheEmpty_ = true;

    // this is *always* computed. We send it in writeExternal, together with the hash code,
    // so the hash code does not have to be recomputed
    private transient byte[] addressCache_ = new byte[0];
    private transient byte[] addrParamCache_ = new byte[0];
    private transient byte[] externalTopicCache_ = new byte[0];
    private transient byte[] internalTopicPrefCache_ = new byte[0];

    private transient int hashCode_;

    //the external (proper) representation
    private transient String externalRep_;

    //the internal representation
    private transient String internalRep_;

    transient boolean readExternal_ = true;
    transient boolean valuesSet_ = false;

    // logger
    public final static Log log_ = new Log("ChannelURL");

    private static boolean PERF_LOGGING;

    static {
        License lic = License.getInstance();

        if (lic.getProductLicense("ibusdev") == null)
            License.fail("No iBus developer licenses installed.");
        if (lic.getProductLicense("ibusrt") == null)
            License.fail("No iBus run-time licenses installed.");

        // define iBus NULL protocol URL
        try {
            // Every URL parse also calls Config.getURLArea(), so Config must be usable before this
            // class initializes.
            NULL_URL = new ChannelURL("ibus://227.0.0.0/ibus/null");
        } catch (Exception ex) {
            log_.panic("nullURL: internal error: " + ex);
        }

        PERF_LOGGING = Boolean.TRUE == Config.toBoolean(Config.getProperty(Config.KEY_IBUS_LOG_PERF));
    }

    /**
     * Constructs a <code>ChannelURL</code> from a <code>String</code> parameter.
     *
     * @param u a string representation of the ChannelURL to be contructed.
     * @throws MalformedURLException if the URL cannot be parsed.
     */
    public ChannelURL(String u) throws MalformedURLException {
        Vector v = parseURLComponents(u);

        this.stack_ = (String) v.elementAt(0);
        this.stackInit_ = true;
        this.address_ = (String) v.elementAt(1);
        this.addressInit_ = true;
        this.addrParam_ = (String) v.elementAt(2);
        this.addrParamInit_ = true;
        this.externalTopic_ = normalizeExternalTopic((String) v.elementAt(3));
        this.externalTopicInit_ = true;
        this.internalTopicPref_ = createInternalTopicPref(this.externalTopic_);
        this.internalTopicPrefInit_ = true;
        this.externalRep_ = concatParts(this.stack_,
                this.address_,
                this.addrParam_,
                this.externalTopic_);
        this.externalRepInit_ = true;
        this.internalRep_ = concatParts(this.stack_,
                this.address_,
                this.addrParam_,
                this.internalTopicPref_ + this.externalTopic_);
        this.internalRepInit_ = true;
        // The hash must be computed before cacheParts(), and it is stored so that readExternal()
        // can take it from the stream instead of recomputing it.
        this.hashCode_ = computeHashCode();


        // The byte caches are what equals(), size() and writeExternal() use, so they must be
        // filled before the object is handed out.
        cacheParts();
        this.readExternal_ = false;
        this.valuesSet_ = true;
    }

    /**
     * Constructs an "empty" <code>ChannelURL</code>. A services needs this for reconstruction via externalizable
     *
     * @see Externalizable
     */
    public ChannelURL() {
        this.readExternal_ = true;
        this.valuesSet_ = false;
    }

    public String getQOS() {
        return stack_;
    }

    public String getExpandedQOS() {
        try {
            // A null stack is expanded as the reliable alias. If expansion fails, the raw stack is
            // returned unchanged.
            return (stack_ == null) ? ProtocolStackManager.expandAliases(ProtocolStackManager.DEFAULT_QOS) : ProtocolStackManager.expandAliases(stack_);
        } catch (MalformedURLException mue) {
            return stack_;
        }
    }

    /**
     * Returns the address encoded in the URL as a <code>String</code>.
     *
     * @return address
     */
    public String getAddress() {
        if (!this.addressInit_ && this.valuesSet_) {
            // An empty cache stands for a null part. An empty string and a missing part cannot be
            // told apart after readExternal().
            this.address_ = this.addressCache_.length == 0 ? null : new String(this.addressCache_);
            this.addressInit_ = true;
        }
        return this.address_;
    }

    /**
     * Returns the protocol stack address parameter encoded in the URL as a <code>String</code>.
     *
     * @return address parameter.
     */
    public String getAddressParam() {
        if (!this.addrParamInit_ && this.valuesSet_) {
            this.addrParam_ = this.addrParamCache_.length == 0 ? null : new String(this.addrParamCache_);
            this.addrParamInit_ = true;
        }
        return this.addrParam_;
    }

    /**
     * Returns the topic part of the URL as a <code>String</code>.
     * For applications, this is the channel name. Services can
     * have extended internals specifications (for dispatching/transport)
     * which are hidden. To retrieve this information, <code>getInternalString()</code>()
     * should be used.
     *
     * @return URL topic component as a String.
     * @see #getInternalString
     */
    public String getTopic() {
        if (!this.externalTopicInit_ && this.valuesSet_) {
            this.externalTopic_ = this.externalTopicCache_.length == 0 ? null : new String(this.externalTopicCache_);
            this.externalTopicInit_ = true;
        }
        return this.externalTopic_;
    }

    /**
     * Returns the internal representation. This is for iBus internal use only!
     *
     * @return internal representation of iBus URL
     */
    public String getInternalString() {
        // Rebuilt from the caches the first time it is needed after readExternal(). The stack is
        // not among the cached parts, so getQOS() is null there.
        if (!this.internalRepInit_ && this.valuesSet_) {
            this.internalRep_ = concatParts(getQOS(),
                    getAddress(),
                    getAddressParam(),
                    getInternalTopic());
            this.internalRepInit_ = true;
        }
        return this.internalRep_;
    }

    /**
     * Returns the <code>String</code> representation of the URL.
     * The URL <code>String</code> format follows the BNF
     * specified above.
     *
     * @return the channel URL as a String
     */
    public String toString() {
        if (!this.externalRepInit_ && this.valuesSet_) {
            if (PERF_LOGGING) {
                log_.debug("toString: recreating string representation");
                // Used only for diagnosis: it prints where a rebuild was triggered, to spot costly
                // toString() calls.
                new Throwable().printStackTrace();
            }
            this.externalRep_ = concatParts(getQOS(),
                    getAddress(),
                    getAddressParam(),
                    getTopic());
            this.externalRepInit_ = true;
        }
        return this.externalRep_;
    }

    /**
     * Compares this URL object to another object. The result is <code>true</code>
     * if and only if the argument (<code>obj</code>)
     * is <em>not</em> <code>null</code>
     * and is a <code>ChannelURL</code> object that represents the same channel URL
     * way as this object.
     *
     * @param obj the object to compare this <code>ChannelURL</code> to a
     * @return <code>true</code> if the given object represents the same channel
     * as this <code>ChannelURL</code>; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ChannelURL))
            return false;

        ChannelURL u = (ChannelURL) obj;

        if (obj == this)
            return true;
        // Cheap rejection first. The hash is carried through writeExternal(), so copies built by
        // either path compare consistently.
        if (this.hashCode_ != u.hashCode_)
            return false;
        // Compares byte caches, not strings, so this works on instances from readExternal() whose
        // string fields have not been rebuilt yet. The stack is not compared.
        if (this.externalTopicCache_.length != u.externalTopicCache_.length ||
                this.addressCache_.length != u.addressCache_.length ||
                this.addrParamCache_.length != u.addrParamCache_.length ||
                this.internalTopicPrefCache_.length != u.internalTopicPrefCache_.length)
            return false;

        for (int i = this.externalTopicCache_.length - 1; i >= 0; i--) {
            if (this.externalTopicCache_[i] != u.externalTopicCache_[i])
                return false;
        }
        for (int i = this.addressCache_.length - 1; i >= 0; i--) {
            if (this.addressCache_[i] != u.addressCache_[i])
                return false;
        }
        for (int i = this.addrParamCache_.length - 1; i >= 0; i--) {
            if (this.addrParamCache_[i] != u.addrParamCache_[i])
                return false;
        }
        for (int i = this.internalTopicPrefCache_.length - 1; i >= 0; i--) {
            if (this.internalTopicPrefCache_[i] != u.internalTopicPrefCache_[i])
                return false;
        }
        return true;
    }

    /**
     * Returns a hash code for this <code>ChannelURL</code>.
     * (Used e.g. for HashTable).
     *
     * @return a hash code value for this object.
     */
    public int hashCode() {
        return this.hashCode_;
    }

    /**
     * Return the size in bytes of the receiving URL. This method is used in the iBus protocol
     * so that the correct buffer can be allocated for marshalling.
     *
     * @return number of bytes written by writeExternal.
     */
    public int size() {
        return 12 + this.addressCache_.length + this.addrParamCache_.length + this.externalTopicCache_.length +
                this.internalTopicPrefCache_.length;
    }

    public static String concatParts(String stack, String addr, String addrParam, String topic) {
        return IBUS_PROTO +
                (stack == null ? "" : stack + ":") +
                (addr == null ? "//" : "//" + addr) +
                ((addrParam == null) ? "" : ":" + addrParam) + topic;
    }


    public static int computeHashCode(char val[]) {
        int h = 0;
        // this is the "sample" (not all characters are used for hCode) variation. It uses
        // the first and last 8 chars plus evenly spaced chars in between (to retain some of the
        // "spread" of the algorithm)
        int NUM_FIXED = 8;             // number fixed*2 = sample
        // Stride for the middle samples. A 40-char value gives (40 - 16) / 8 = 3, and anything
        // shorter than 24 chars falls back to a stride of 1.
        int numSteps = (val.length - (NUM_FIXED * 2)) / NUM_FIXED;
        if (numSteps < 1)
            numSteps = 1;
        int i = 0;
        // The first 8 chars, or all of them when the value is shorter than 8.
        for (i = 0; (i < NUM_FIXED) && (i < val.length); i++)
            h = h * 39 + val[i];

        i = val.length;
        // The last 8 chars, read backwards. For values shorter than 16 the two loops overlap and
        // some chars are mixed in twice.
        for (int j = NUM_FIXED; --i >= 0 && --j >= 0; )
            h = h * 39 + val[i];

        // Middle chars, stepping back from the start of the last block and stopping before the
        // first block. Values of 16 chars or fewer add nothing here.
        i = val.length - NUM_FIXED;
        while ((i -= numSteps) >= NUM_FIXED)
            h = h * 39 + val[i];
        return h;
    }

    /**
     * Hashes prefix, address, address parameter and topic, but not the stack. Two URLs that differ
     * only in stack therefore hash alike, and equals() treats them as equal too.
     */
    private int computeHashCode() {
        // Needs internalTopicPref_ and externalTopic_ non-null, so it is only valid straight after
        // parsing in the constructor, not on an instance rebuilt by readExternal().
        int size = internalTopicPref_.length() + this.externalTopic_.length() +
                (this.address_ == null ? 0 : this.address_.length()) +
                (this.addrParam_ == null ? 0 : this.addrParam_.length());
        char c[] = new char[size];
        int j = 0;
        this.internalTopicPref_.getChars(0, this.internalTopicPref_.length(),
                c, 0);
        j += this.internalTopicPref_.length();
        if (this.address_ != null) {
            this.address_.getChars(0, this.address_.length(), c, j);
            j += this.address_.length();
        }
        if (this.addrParam_ != null) {
            this.addrParam_.getChars(0, this.addrParam_.length(), c, j);
            j += this.addrParam_.length();
        }
        this.externalTopic_.getChars(0, this.externalTopic_.length(), c, j);
        j += this.externalTopic_.length();
        return ChannelURL.computeHashCode(c);
    }

    public String getInternalTopic() {
        // Unlike the other getters, this does not check valuesSet_. On a bare no-arg instance the
        // empty cache makes the prefix null.
        if (!this.internalTopicPrefInit_) {
            // no check for valuesSet_
            this.internalTopicPref_ = this.internalTopicPrefCache_.length == 0 ? null : new String(this.internalTopicPrefCache_);
            this.internalTopicPrefInit_ = true;
        }
        // Yields prefix plus topic, for example "/<x>" + "/a" = "/<x>/a".
        return this.internalTopicPref_ + getTopic();
    }

    private void cacheParts() {
        // byte caches for fast compare and writeExternal.
        if (this.byteCacheEmpty_) {
            this.addressCache_ = this.address_ == null ? new byte[0] :
                    this.address_.getBytes();
            this.addrParamCache_ = this.addrParam_ == null ? new byte[0] :
                    this.addrParam_.getBytes();
            this.externalTopicCache_ = this.externalTopic_ == null ? new byte[0] :
                    this.externalTopic_.getBytes();
            this.internalTopicPrefCache_ = this.internalTopicPref_ == null ? new byte[0] :
                    this.internalTopicPref_.getBytes();
            this.byteCacheEmpty_ = false;
        }
    }

    Vector parseURLComponents(String u) throws MalformedURLException {
        int begin, end;
        String qosPart, addrPart, paramPart, topicPart;
        qosPart = addrPart = paramPart = topicPart = null;

        // test for "ibus:" prefix and skip it
        if (!u.startsWith(IBUS_PROTO))
            throw new MalformedURLException("Not an iBus URL: " + u);
        // Index just past "ibus:". A URL of exactly "ibus:" is rejected below.
        begin = IBUS_PROTO.length();
        if (begin == u.length())
            throw new MalformedURLException("Short URL: " + u);
        // search for "//"; the text in between is taken as the QoS (stack) part
        end = u.indexOf("://", begin);
        if (end > -1) {
            qosPart = u.substring(begin, end);
            // Skips only the ':' so the "//" check below still sees the slashes.
            begin = end + 1;
        }

        // now test if "// follows
        if (!u.startsWith("//", begin))
            throw new MalformedURLException("Missing \"//\": " + u);
        begin += 2;

        // now search for address part; begins w/o slash, ends w/ the first colon or slash
        end = u.indexOf(":", begin);
        if (end == -1 || u.indexOf("/", begin) < end) {
            end = u.indexOf("/", begin);
            if (end == -1)
                throw new MalformedURLException("Malformed address: " + u);
        }
        if (begin != end) {
            addrPart = u.substring(begin, end);
        }

        // now test if slash prefixes param part
        if (u.charAt(end) == '/')
            end--;

        begin = end + 1;
        if (u.charAt(begin - 1) == ':') {
            // we have to parse also for params

            // now search for end of param part
            end = u.indexOf("/", begin);
            if (end == -1)
                throw new MalformedURLException("No topic: " + u);
            paramPart = u.substring(begin, end);
            // The topic keeps its leading '/'.
            begin = end;
        }
        topicPart = u.substring(begin);

        Vector ret = new Vector(4);
        ret.addElement(qosPart);
        ret.addElement(addrPart);
        ret.addElement(paramPart);
        ret.addElement(topicPart);
        return ret;
    }

    //**************************************************************************************
    //*
    //*	PRIVATE HELPERS
    //*
    //**************************************************************************************

    String createInternalTopicPref(String channelName) {
        String URLArea = Config.getURLArea();
        String topicPref;
        // A topic of the form "/<area>/t" keeps its own area, otherwise the configured area is
        // used. Without '>', indexOf gives -1 and the prefix becomes empty.
        if (channelName.startsWith("/<"))
            topicPref = channelName.substring(0, channelName.indexOf(">") + 1);
        else
            topicPref = "/<" + URLArea + ">";
        return topicPref;
    }

    String normalizeExternalTopic(String channelName) {
        String normalizedTopic;
        if (channelName.startsWith("/<"))
            normalizedTopic = channelName.substring(channelName.indexOf(">") + 1);
        else
            normalizedTopic = channelName;
        return normalizedTopic;
    }

    //**************************************************************************************
    //*
    //*	Externalization api
    //*
    //**************************************************************************************

    /**
     * Writes this URL during externalization.
     *
     * @param out DataOutput during externalization.
     * @throws IOException in any case of communication error.
     */
    public void writeExternal(DataOutput out) throws IOException {
        out.writeInt(this.hashCode_);
        // Lengths are written as shorts, so each part must be under 65536 bytes to read back
        // correctly through readUnsignedShort.
        out.writeShort(this.addressCache_.length);
        out.write(this.addressCache_);
        out.writeShort(this.addrParamCache_.length);
        out.write(this.addrParamCache_);
        out.writeShort(this.externalTopicCache_.length);
        out.write(this.externalTopicCache_);
        out.writeShort(this.internalTopicPrefCache_.length);
        out.write(this.internalTopicPrefCache_);
    }

    /**
     * Writes this URL during externalization.
     *
     * @param out ObjectOutput during externalization.
     * @throws IOException in any case of communication error.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        writeExternal((DataOutput) out);
    }

    /**
     * Reconstructs this URL during externalization.
     *
     * @param in DataInput during reconstruction
     * @throws ClassNotFoundException any class not found during externalization
     * @throws IOException in any case of communication error.
     */
    public void readExternal(DataInput in)
            throws IOException, ClassNotFoundException {
        // Only a fresh no-arg instance may be filled, so a constructed or already-read URL is
        // never overwritten.
        if (!this.readExternal_ || this.valuesSet_)
            log_.panic("readExternal: cannot modify an initialized URL");

        this.hashCode_ = in.readInt();
        this.addressCache_ = fullRead(in);
        this.addrParamCache_ = fullRead(in);
        this.externalTopicCache_ = fullRead(in);
        this.internalTopicPrefCache_ = fullRead(in);

        // Marks the caches as filled so that cacheParts() will not replace them. The string fields
        // are rebuilt lazily by the getters.
        this.byteCacheEmpty_ = false;
        this.readExternal_ = false;
        this.valuesSet_ = true;
    }

    /**
     * Reconstructs this URL during externalization.
     *
     * @param in ObjectInput during reconstruction
     * @throws ClassNotFoundException any class not found during externalization
     * @throws IOException in any case of communication error.
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        readExternal((DataInput) in);
    }

    private byte[] fullRead(DataInput in) throws IOException {
        int len = in.readUnsignedShort();
        byte d[] = new byte[len];
        // readFully blocks until len bytes are read and throws at end of stream, so a short field
        // cannot be taken as valid.
        in.readFully(d);
        return d;
    }

    private byte[] fullRead(ObjectInput in) throws IOException {
        return fullRead((DataInput) in);
    }
}

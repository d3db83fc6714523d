package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.protocol.TOP;
import ch.ralleren.ibus.util.Log;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps process-wide maps from alias names and QOS strings to protocol stacks. All mutating entry
 * points are static synchronized, so they share one class lock.
 */
public class ProtocolStackManager {

  /**
   * alias for a reliable protocol stack
   */
  public static final String ALIAS_RELIABLE = "reliable";

  /**
   * alias for an unreliable protocol stack
   */
  public static final String ALIAS_UNRELIABLE = "unreliable";
  
  /**
   * alias for a reliable streaming stack
   */
  public static final String ALIAS_STREAMING = "streaming";

  /**
   * alias for a loopback stack
   */
  public static final String ALIAS_LOOPBACK = "loopback";
  
  /**
   * alias for the default stack
   */
  public static final String DEFAULT_QOS = "alias(" + ALIAS_RELIABLE + ")";
  
  /**
   * token used to retrieve an alias
   */
  public static final String TOKEN_ALIAS = "alias";
  
  /**
   * token used to retrieve a definition name
   */
  public static final String TOKEN_NAME = "name";

  /**
   * prepended to protocol object name if no class file is found 
   */
  public static final String PROTOCOL_PACKAGE = "ch.ralleren.ibus.protocol.";

  /**
   * stores managed aliases
   */
  private static final Hashtable aliases_ = new Hashtable();

  /**
   * contains QOS string -> stack mappings
   */
  private static final Hashtable stackCache_ = new Hashtable();

  /**
   * shortcut for named stack mappings, which cannot be affected
   * by newly created aliases
   * strings in this map are stored in the form
   * TOKEN_NAME + "(" + <given name> + ")"
   */
  private static final Hashtable namedStackCache_ = new Hashtable();

  /**
   * additional packages searched for protocol objects,
   * read from the ibus.qos.package property
   */
  private static final Vector extraPackages_ = new Vector();

  /**
   * The static initializer below calls createAlias, which logs, so this field must stay declared
   * above it or the log would still be null there.
   */
  public static final Log log_ = new Log("ProtocolStackManager");

  static {
    // initialize aliases
    createAlias(ALIAS_RELIABLE, "DISPATCH:PULL:FRAG:FIFO:NAK:REACH:IPMCAST");
    // The built-in aliases are registered before the ibus.qos.alias property is read, so a
    // property entry reusing one of these names makes createAlias throw and is reported as a
    // panic.
    createAlias(ALIAS_UNRELIABLE, "DISPATCH:IPMCAST");
    createAlias(ALIAS_STREAMING, "DISPATCH:TCP");
    createAlias(ALIAS_LOOPBACK, "DISPATCH:PULL:REACH:LOCALBUS");
    
    // read ibus.qos.alias property
    String s;
    // The property holds comma separated name=value pairs, such as "fast=DISPATCH:IPMCAST". Each
    // value is stored unexpanded and is expanded only when a stack is created.
    if ((s = Config.getProperty(Config.KEY_IBUS_QOS_ALIAS)) != null) {
      StringTokenizer pairs = new StringTokenizer(s, ",");
      if (pairs.countTokens() == 0)
        log_.panic("static initializer: malformed ", Config.KEY_IBUS_QOS_ALIAS,
                   " property");
      while (pairs.hasMoreTokens()) {
        StringTokenizer st = new StringTokenizer(pairs.nextToken(), "=");
        // A pair with no "=" or with more than one "=" gives a token count other than 2. A value
        // can therefore not contain "=", so parameters such as "(a=b)" cannot be used here.
        if (st.countTokens() != 2) 
          log_.panic("static initializer: malformed ", Config.KEY_IBUS_QOS_ALIAS,
                     " property");
        String name = st.nextToken();
        String value = st.nextToken();
        log_.junk("static initializer: creating alias ", name, " ", value);
        try {
          createAlias(name, value);
        } catch (RuntimeException e) {
          log_.panic("static initializer: alias already exists or ", 
                     "malformed qos: ", name, " / " + value);
        }
      }
    }
    
    // parse package list
    s = Config.getProperty(Config.KEY_IBUS_QOS_PACKAGE);
    if (s != null) {
      // Package names may be separated by tabs, spaces or commas. Each name is later joined to the
      // protocol object name with a ".".
      StringTokenizer st = new StringTokenizer(s, "\t ,");
      while (st.hasMoreTokens())
        extraPackages_.addElement(st.nextToken());
    }    
  } // static

  /**
   * 
   * Creates a protocol stack specified by the QOS string and adds it
   * to the internal cache of QOS strings -> stacks
   * 
   * If a stack already exists with the same QOS string, the stack
   * is returned instead of creating a new one
   * 
   * @param qos the QOS string
   * @return the newly created (or formerly created) stack
   * @throws MalformedURLException if the QOS string is malformed
   */

  public static synchronized ProtocolStack createProtocolStack(String qos)
      throws MalformedURLException {
    // A null QOS selects the reliable alias. The cache key then becomes "alias(reliable)" and not
    // null, which Hashtable would reject.
    if (qos == null) 
      qos = DEFAULT_QOS;
    ProtocolStack ret;
    // The plain cache is checked first, so a QOS string already cached there shadows a named stack
    // stored under the same key, such as "name(x)".
    if ((ret = (ProtocolStack) stackCache_.get(qos)) != null) {
      log_.info("createProtocolStack: taking from stackCache for ", qos);
      return ret;
    } else if ((ret = (ProtocolStack) namedStackCache_.get(qos)) != null) {
      log_.info("createProtocolStack: taking from namedStackCache for ", qos);
      return ret;
    } else {
      log_.info("createProtocolStack: creating new stack for ", qos);
      // The cache key is the unexpanded string. "alias(reliable)" and its expansion are therefore
      // cached as two separate stacks.
      String expanded = expandAliases(qos);
      ret = parseAndCreate(expanded);
      // The expansion is computed a second time. If an alias changed between the two calls, the
      // recorded QOS could differ from the stack that was built.
      ret.setQOS(expandAliases(qos));
      stackCache_.put(qos, ret);
      return ret;
    }
  }

  /**
   * Retrieves the stack cached for the given qos string.
   * If none exists, returns null
   * 
   * @param qos the qos string (could well be an alias)
   * @return the corresponding stack, if it was created, null otherwise
   */
  public static synchronized ProtocolStack getProtocolStack(String qos)
  {
    // Only the plain cache is searched. A named stack is never found through this method, so
    // getNamedProtocolStack must be used for those.
    if (qos == null)
      throw new IllegalArgumentException("null QOS string passed");
    return (ProtocolStack) stackCache_.get(qos);
  }
  
  /**
   * This returns the live table and not a copy, so callers that change it bypass the class lock.
   */
  protected static Hashtable getStackCache() {
    return stackCache_;
  }
  
  /**
   * Removes the stack corresponding to the given qos
   * @param qos the non-expanded qos string
   * @return the removed stack (null if no stack was removed)
   */
  public static synchronized ProtocolStack removeProtocolStack(String qos)
  {
    if (qos == null)
      throw new IllegalArgumentException("null QOS string passed");
    log_.info("removeProtocolStack: removing stack ", qos);
    // The key must be exactly the string that was used when the stack was created. An expanded
    // form does not match an alias key.
    ProtocolStack ps = (ProtocolStack) stackCache_.remove(qos);
    if (ps != null)
      ps.dispose();
    return ps;
  }

  /**
   * Creates a new stack, associated with the given name
   * @param name the name
   * @param qos the QoS string
   * @return the newly created ProtocolStack
   * @throws MalformedURLException if the QOS string is malformed
   * @throws RuntimeException if a stack with the same name already exists
   */
  public static synchronized ProtocolStack createNamedProtocolStack
                                                        (String name, String qos) 
  throws MalformedURLException, RuntimeException {
    // The name is wrapped as "name(x)", so a stack named x and a QOS string "x" never collide in
    // the named cache.
    name = TOKEN_NAME + "(" + name + ")";

    if (namedStackCache_.containsKey(name)) {
      log_.warn("A stack named " + name + " already exists");
      throw new RuntimeException("A stack named " + name + " already exists");
    } 
    qos = expandAliases(qos);
    ProtocolStack ps = parseAndCreate(qos);
    // The stack records its wrapped name as its QOS, not the protocol string, so it can be found
    // again under the key it is stored with.
    ps.setQOS(name);
  
    namedStackCache_.put(name, ps);
    
    log_.info("createNamedProtocolStack: created named stack ", name, "/", qos);
    return ps;
  }

  /**
   * Retrieves an existing named stack
   * @param name the given name
   * @return the stack (null if no stack was found)
   */
  public static synchronized ProtocolStack getNamedProtocolStack(String name)
  {
    name = TOKEN_NAME + "(" + name + ")";
    return (ProtocolStack) namedStackCache_.get(name);
  }

  /**
   * Removes an existing named stack
   * 
   * @param name the name of the stack to be removed
   * @throws RuntimeException if there is no stack with the given name
   */
  public static synchronized void removeNamedProtocolStack
                                          (String name) throws RuntimeException {
    name = TOKEN_NAME + "(" + name + ")";
    // Unlike removeProtocolStack, this does not call dispose() on the removed stack.
    if (namedStackCache_.remove(name) == null)
      throw new RuntimeException("no stack named " + name + " exists");
    log_.info("removeNamedProtocolStack: removing named stack ", name);
  }


  /**
   * create an alias
   */
  public static synchronized void createAlias(String name, String qos)
      throws RuntimeException {
    // Aliases can never be redefined in place: removeAlias must be called first.
    if (aliases_.containsKey(name)) 
      throw new RuntimeException("The alias " + name + " already exists");
    aliases_.put(name, qos);
    log_.info("createAlias: created alias ", name, "/", qos);
  }
  
  /**
   * removes an already existing alias
   */
  public static synchronized void removeAlias(String name)
      throws RuntimeException {
    if (aliases_.remove(name) == null)
      throw new RuntimeException("The alias " + name + " does not exist");
    log_.junk("removeAlias: removed alias ", name);
  }

  /**
   * retrieves an alias for its name, null if no such alias exists
   **/
  public static String getAlias(String name) {
    // Reads are not synchronized. Hashtable locks each call itself, but that lock is separate from
    // the class lock used by the writers.
    return (String) aliases_.get(name);
  }

  /**
   * returns the Hashtable of alias names -> QOS strings
   **/
  public static Hashtable getAliases() {
    return aliases_;
  }

  /**
   * Reads a URL String and expands it until
   * no more aliases can be replaced
   *
   * @param qos the input String in URL format ("alias:protocol(param1=value1)")
   * @throws MalformedURLException if there was a problem during processing
   */
  public static String expandAliases(String qos) throws MalformedURLException {
    // The delimiters are returned as tokens, so the ":" separators are copied into the result
    // unchanged. For example, with loopback defined, "alias(loopback):X" becomes
    // "DISPATCH:PULL:REACH:LOCALBUS:X".
    StringTokenizer strtok = new StringTokenizer(qos, ":", true);
    String expanded = "";
    while (strtok.hasMoreTokens()) {
      String protoObj = strtok.nextToken(); // token with parameters
      Hashtable nvlist = new Hashtable();   // associated parameters      
      String nextName = parseParams(protoObj, nvlist);
      // An alias token must carry exactly one unnamed parameter, such as "alias(reliable)". A form
      // like "alias(a=b)" is rejected, since the lookup reads the "" key.
      if (nextName.equals(ProtocolStackManager.TOKEN_ALIAS)) { // aliasExpansion
        String s;
        if (nvlist.size() != 1 || !nvlist.containsKey("")) 
          throw new MalformedURLException("malformed alias");
        if ((s = getAlias((String)nvlist.get(""))) == null) 
          throw new MalformedURLException("nonexisting alias: " + nvlist.get(""));
        // Expansion is recursive, so aliases may refer to other aliases. An alias that refers to
        // itself, directly or through a chain, recurses without end.
        protoObj = expandAliases(s);
      }
      expanded += protoObj;
    }
    return expanded;    
  }

  /**
   * Creates a protocol stack from the protocol object names
   * in the expanded stack string
   * @param qos the text string in URL form
   * @throws MalformedURLException on syntax errors in the URL
   */
  private static ProtocolStack parseAndCreate(String qos)
      throws MalformedURLException {

    ProtocolStack ret = null;
    ProtocolObject po = null, top = null, prev = null;
    String nextName;
    Class c = null;
    // The first object in the string becomes the top of the stack, and each later object is
    // attached below the previous one.
    StringTokenizer strtok = new StringTokenizer(qos, ":");
    while (strtok.hasMoreTokens()) {
      nextName = strtok.nextToken();
      c = null;
      Hashtable nvlist = new Hashtable();
      nextName = parseParams(nextName, nvlist);
      // try to load the object
      for (int i=0; i < extraPackages_.size(); i++) 
        if ((c = loadProtocolObject(extraPackages_.elementAt(i) + 
                                    "." + nextName)) != null)
          break;
      if (c == null)
        c = loadProtocolObject(PROTOCOL_PACKAGE + nextName);
      if (c == null)
        c = loadProtocolObject(nextName);
      if (c == null) {
        log_.warn("parseAndCreate: protocol object ", nextName, " cannot be loaded");
        throw new MalformedURLException("cannot load protocol object " 
                                          + nextName);
      }
      try {
        po = (ProtocolObject)c.newInstance();
      } catch (Exception e) {
        log_.warn("parseAndCreate: cannot instantiate ", nextName, ": ", e);
        throw new MalformedURLException("cannot instantiate protocol object " 
                                                           + nextName);   
      }
      if (po == null) {
          log_.warn("parseAndCreate: empty protocol stack ", qos);
        throw new MalformedURLException("empty protocol stack");
      } else {
        if (ret == null) {
          // If the first object is itself a ProtocolStack, it serves as the stack. Otherwise a TOP
          // object becomes the stack and the first object is attached below it.
          if (po instanceof ProtocolStack) {
            ret = (ProtocolStack) po; 
            prev = po;
          } else {
            prev = new TOP();
            ret = (ProtocolStack)prev;
          }
        }
        // The stack object is never given itself as its own stack.
        if (po != ret)
          po.setStack(ret);
      }
      po.setNameValueList(nvlist);
      // A ProtocolStack that serves as the stack is its own top, not attached below itself.
      if (prev != po)
        prev.attach(po);
      prev = po; 
    }
    // An empty or separator-only QOS string never enters the loop, so ret is still null here and
    // this call throws NullPointerException instead of MalformedURLException.
    ret.init();
    return ret;
  }

  /**
   * Reads the parameter field of the protocol object and fills a Hashtable
   * with parameters (name -> value)
   * @param proto the QoS URL to be read
   * @param nvlist the list of parameters to be read
   * @return the name of the protocol object
   * @throws MalformedURLException on syntax errors
   */
  private static String parseParams(String proto, Hashtable nvlist)
      throws MalformedURLException {
    // The format of a protocol object is: protoName(parm1=val1, parm2=val2, ...)
   int paramStart = -1, paramEnd = -1, index = 0;
   String ret = null;

    // Only the first "(" and the first ")" are used. Text after the ")" is ignored, and a ")" that
    // appears with no "(" is taken as part of the name.
    if (((paramStart = proto.indexOf('(')) > -1)
          && (((paramEnd = proto.indexOf(')')) == -1) 
            || (paramStart >= paramEnd)))
      throw new MalformedURLException("parseParams: missing a brace in stack "
                                      + "string: " + proto);
    
    if (paramStart == -1) {    // no parameters in this token
      return proto.trim();
    }
    ret = proto.substring(0, paramStart);
    StringTokenizer br = new StringTokenizer(proto.substring(paramStart+1, paramEnd),",");
    while (br.hasMoreTokens()) {
      // Spaces also split tokens. "a = b" gives two tokens, but "a=b c" gives three and is
      // rejected.
      StringTokenizer eq = new StringTokenizer(br.nextToken(), "= ");
      if ((eq.countTokens() != 1) 
            && (eq.countTokens() != 2)) 
        throw new MalformedURLException("malformed QOS parameter field");
      if (eq.countTokens() == 1) {
        // A bare value is stored under the empty key, as in "alias(reliable)". When several bare
        // values are given, only the last one is kept.
        nvlist.put("", eq.nextToken().trim());    // homonymous param
      } else {
        nvlist.put(eq.nextToken().trim(), eq.nextToken().trim()); // regular param
      }
    }
    return ret.trim();
  }


  /**
   * This returns null instead of throwing when the class is not found, so the caller can go on to
   * the next package. Other linkage errors still propagate.
   */
  private static Class loadProtocolObject(String name) {
    log_.junk( "loadProtocolObject: " + name);
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ce) {
      log_.junk("loadProtocolObject: ", name, " cannot be loaded: ", ce);
    }
    return null;
  }

} // class

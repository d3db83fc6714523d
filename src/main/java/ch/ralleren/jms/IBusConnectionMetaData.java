package ch.ralleren.jms;

import ch.ralleren.ibus.config.Config;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
 * The JMS version is fixed at 1.0, while the provider version comes from Config.
 */
public class IBusConnectionMetaData implements ConnectionMetaData {
  
  // JMS Version
  
  
    /**
    * Gets the JMS major version number.
    */
    public int getJMSMajorVersion() {
        return 1;
    }
    
    /**
    * Gets the JMS minor version number.
    */
    public int getJMSMinorVersion() {
        return 0;
    }
    
    // JMS Provider
    
    
    /**
    * Gets the JMS provider name.
    */
    public String getJMSProviderName() {
        return "Acme Messaging Ltd";
    }

    
    /**
    * Gets the JMS version.
    * <P>
    * The String form of the values returned by <code>
    * getJMSMajorVersion()</code> and <code>
    * getJMSMinorVersion()</code>, separated by a decimal point.
    */
    public String getJMSVersion() {
        Integer major = new Integer(getJMSMajorVersion());
	Integer minor = new Integer(getJMSMinorVersion());
	// For example, major 1 and minor 0 give "1.0".
	return major.toString() + "." + minor.toString();
    }
    
    
    /**
    * Gets the names of the JMSX properties supported: none.
    */
    public Enumeration getJMSXPropertyNames() {
        return new Vector().elements();
    }


    /**
    * Gets the major version number of this JMS provider.
    */
    public int getProviderMajorVersion() {
      return Config.getMajorVersion();
    }
    
    
    /**
    * Gets the minor version number of this JMS provider.
    */
    public int getProviderMinorVersion() {
      return Config.getMinorVersion();
    }

    
    /**
    * Gets the version of this JMS provider.
    * <P>
    * The String form of the values returned by <code>
    * getProviderMajorVersion()</code> and <code>
    * getProviderMinorVersion()</code>, separated by a decimal point.
    */
    public String getProviderVersion() {
      Integer major = new Integer(getProviderMajorVersion());
      Integer minor = new Integer(getProviderMinorVersion());
      // The result is formatted the same way as getJMSVersion, for example "2.3".
      return major.toString() + "." + minor.toString();
    }
}

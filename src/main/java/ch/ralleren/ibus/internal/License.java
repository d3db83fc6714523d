package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.DataFormatHelper;
import ch.ralleren.ibus.util.MD5OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * This is the process-wide license. It is built once during class initialization, and any failure
 * there ends the JVM through fail.
 */
public final class License
{
  /**
   * iBus Software License Support.
   *
   * Used internally only, an application should not
   * use this class.
   *
   */

  private static License license_ = initLicense();

  private String customerName_;
  private String customerID_;
  private String check_;
  private String licenseVersion_;
  /**
   * Product sections are kept in file order. They are guarded by this object's lock.
   */
  private Vector licenses = new Vector();


  /**
   * Only header form "2" is accepted. Any other value is rejected before the checksum is checked.
   */
  public final static String VERSION = "2";
  public final static String ENDUSER = "enduser";
  public final static String DEMO = "demo";
  public final static String OEM = "oem";
  public final static String ACADEMIC = "academic";
  public final static String HDR_VERSION = "Certificate-Version";
  public final static String HDR_CUSTOMER_NAME = "Customer-Name";
  public final static String HDR_CUSTOMER_ID = "Customer-ID";
  public final static String HDR_CHECK = "Check";
  public final static String TAG_BEGIN = "<HEADER>";
  public final static String TAG_END = "</HEADER>";

  // Mixed into the license checksum
  private static final String LIC_RSA_PUBLIC_KEY =
    "aced00057372002273756e2e73656375726974792e70726f76696465"+
    "722e4453415075626c69634b6579d6727d0d0419eb7b0200014c0001"+
    "797400164c6a6176612f6d6174672f426967496e74656765723b7872"+
    "001973756e2e73656375726974792e783530392e583530394b6579b5"+
    "a01dbe649a72a60300034c0005616c67696474001f4c73756e2f7365"+
    "6375726974792f783530392f416c676f726974686d49643b5b000a65"+
    "6e636f6465644b65797400025b425b00036b65797400025b4278707a"+
    "000001b9308201b53082012a06052b0e03020c3082011f02818100fd"+
    "7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6"+
    "512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b80"+
    "1d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61b"+
    "f83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3"+
    "ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292"+
    "b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b8"+
    "57b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe671"+
    "07108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c"+
    "8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4"+
    "f1bea8519089a883dfe15ae59f06928b665e817b55256401"+
    "4c3bfecf492a038184000281802f68130799402f691fc814256bfd3f"+
    "c6d485a0e23a0fc35f736fca5c024e424060b08e54bac0f054ebe49e"+
    "5386b8f69e7930753d1487ac573e56d3fe4a084598115f36e424862c"+
    "6c8041e2e3bbfa35b3a7d627f142a0defa030531f9a5a7cf4cb4488d"+
    "cf76b1025a8c589a80cd9d5e3ab7524d367999a4a801d348902258d2"+
    "4578737200146a6176612e6d6174682e426967496e74656765728cfc"+
    "9f1fa93bfb1d020006490008626974436f756e744900096269744c65"+
    "6e67746849001366697273744e6f6e7a65726f427974654e756d49"+
    "000c6c6f776573745365744269744900067369676e756d5b00096d61"+
    "676e69747564657400025b42787200106a6176612e6c616e672e4e75"+
    "6d62657286ac951d0b94e08b0200007870ffefffff000003feffffff"+
    "fefffffffe00000001757200025b42acf317f8060854e00200007870"+
    "000000802f68130799402f691fc814256bfd3fc6d485a0e23a0fc35f"+
    "736fca5c024e424060b08e54bac0f054ebe49e5386b8f69e7930753d"+
    "1487ac573e56d3fe4a084598115f36e424862c6c8041e2e3bbfa35b3"+
    "a7d627f142a0defa030531f9a5a7cf4cb4488dcf76b1025a8c589a80"+
    "cd9d5e3ab7524d367099a4a801d348902258d245";


  /**
   * Constructor.  Reads the license from the license file
   * packaged in the iBus JAR.
   *
   * @exception LicenseRtException Thrown if the license file is missing or invalid.
   */
  public License() throws LicenseRtException
  {
  InputStream is;

    is = License.class.getResourceAsStream(LICENSE_FILE);
    // A missing resource is reported here, rather than as a null stream inside fromStream.
    if (is == null)
      throw new LicenseRtException("License file \""+LICENSE_FILE+
                                   "\" not found in iBus JAR.");
    // The stream is closed only after all sections have been read.
    fromStream(is);
    try {
      is.close();
    }
    catch (IOException e) {
      // ignored
    }
  }


  /**
   * Constructor.  Creates a License object with the data read from
   * the given input stream.
   *
   * @param is  input stream from which to get the data
   *
   * @exception LicenseRtException Thrown if the license data is invalid.
   */
  public License(InputStream is) throws LicenseRtException
  {
    // The caller keeps ownership of the stream. It is not closed here.
    fromStream(is);
  }


  /**
   * Reads the license header and all product licenses from an
   * input stream and checks them.
   *
   * @param is  The input stream from which to read.
   */
  private void fromStream(InputStream is) throws LicenseRtException
  {
    Properties prop;
    ProductLicense license;

    try {
      prop = new Properties();
      // read header section
      prop.load(new LicenseInputStream(is, TAG_BEGIN, TAG_END));

      // get header fields
      customerName_ = prop.getProperty(HDR_CUSTOMER_NAME);
      // All four header fields must be present before anything else is checked.
      customerID_ = prop.getProperty(HDR_CUSTOMER_ID);
      check_ = prop.getProperty(HDR_CHECK);
      licenseVersion_ = prop.getProperty(HDR_VERSION);
      if ((customerName_ == null) || (customerID_ == null) ||
          (check_ == null) || (licenseVersion_ == null)) {
        throw new LicenseRtException("Missing or corrupted license file.");
      }

      if (Config.toBoolean(Config.getProperty("ibus.app.dumplicense")) == Boolean.TRUE) {
        System.err.println("*** iBus License Owner ***");
        System.err.println("* Customer name: " + customerName_);
        System.err.println("* Customer ID:   " + customerID_);
        System.err.println("* License form:  " + licenseVersion_);
      }

      if (!licenseVersion_.equals(VERSION)) {
        throw new LicenseRtException("License version mismatch. Expected: "+
                                     VERSION+", but got: "+licenseVersion_);
      }

      // The header is verified before any product section is read, so no CoreLicense is created
      // under an unverified customer.
      checkIntegrity();

      // read all product licenses
      while (true) {
        // Each pass reads the next product section from the same stream. A section with no
        // properties ends the loop, so an empty or missing section marks the end.
        prop = new Properties();
        prop.load(new LicenseInputStream(is, "<PRODUCT>", "</PRODUCT>"));

        if (!prop.propertyNames().hasMoreElements()) {
          break;
        }

        // The constructor throws on a bad date or checksum. That aborts the whole load, not just
        // this one section.
        license = new CoreLicense(prop, this);
        addProductLicense(license);
      }
    }
    catch (IOException e) {
      // Any read failure is reported as corruption. The IOException itself is dropped.
      throw new LicenseRtException("The license file is corrupted.");
    }
  }


  /**
   * Returns the instance built during class initialization.
   */
  public static License getInstance()
  {
    return license_;
  }


  /**
   * Returns the customer's name for whom this license was generated for.
   *
   * @return  The customer's name.
   */
  public String getCustomerName()  { return customerName_; }


  /**
   * Returns the customer's ID.
   *
   * @return  The customer's ID.
   */
  public String getCustomerID()  { return customerID_; }


  /**
   * Returns the product licenses stored in this license object.
   *
   * @return The product licenses stored in this license object.
   */
  public synchronized ProductLicense[] getProductLicenses()
  {
    // Callers get a copy, so they cannot modify the stored list.
    ProductLicense[] temp = new ProductLicense[licenses.size()];
    licenses.copyInto(temp);
    return temp;
  }


  /**
   * Returns the product license with the given name, or null if this product license
   * is unknown.
   *
   * @param productName the product name
   * @return the specified product license, or null if this product license is
   *         unknown.
   */
  public synchronized ProductLicense getProductLicense(String productName)
  {
    // The lock is reentrant, so calling the synchronized getProductLicenses here is allowed. The
    // first section with a matching name wins, and a null name never matches.
    ProductLicense[] temp = getProductLicenses();

    for (int i = 0; i < temp.length; i++) {
      if (temp[i].getProductName().equals(productName)) {
        return temp[i];
      }
    }
    return null;
  }


  private synchronized void addProductLicense(ProductLicense theLicense)
  {
    licenses.addElement(theLicense);
  }


  /**
   * Checks if the signature of the license is valid.
   *
   * @exception LicenseRtException Thrown, if check was not successful.
   */
  public void checkIntegrity() throws LicenseRtException
  {
    try {
      MD5OutputStream md5 = new MD5OutputStream();

      // The digest covers the customer name, then the customer ID, then the constant, in that
      // order.
      md5.write(customerName_.getBytes());
      md5.write(customerID_.getBytes());
      md5.write(LIC_RSA_PUBLIC_KEY.getBytes());
      if (!DataFormatHelper.byte2hex(md5.digest()).equals(check_)) {
        throw new LicenseRtException("The license file is corrupt.");
      }
    }
    catch (IOException e) {
      throw new LicenseRtException("IO Failure: "+e);
    }
  }


  /**
   * Called by methods when a license failure occurs.  Fails by
   * printing a message to stderr and terminating the application.
   * The message will include <i>reason</i>.  This method will never
   * return.
   *
   * @param reason  The reason for the failure.
   */
  public static synchronized void fail(String reason)
  {
    System.err.println();
    System.err.println("==============================================================================");
    System.err.println("IBUS LICENSE FAILURE.");
    System.err.println();
    System.err.println("Reason: "+reason);
    System.err.println();
    System.err.println("> If your license has expired, contact info@licensing.example for a new one.");
    System.err.println();
    System.err.println("> If no license file was found, follow the installation instructions in the");
    System.err.println("  Programmer's Manual.");
    System.err.println();
    System.err.println("> On technical problems, contact support@licensing.example.");
    System.err.println();
    System.err.println("IBUS ABORTED.");
    System.err.println("==============================================================================");
    System.err.println();

    // The JVM exits with status 1, so callers never continue past this call.
    System.exit(1);
  }


  /**
   * Returns a new License instance.
   *
   * @return the new License instance
   */
  private static License initLicense()
  {
    try {
      // During class initialization license_ is still null, so this check only fires on a later
      // call.
      if (license_ != null) {
        throw new LicenseRtException("A license was already created.");
      }
      return (new License());
    }
    catch (LicenseRtException e) {
      fail(e.getMessage());
    }
    // This is reached only if fail returns, which System.exit prevents.
    return null;
  }

  /**
   * This is a compile-time constant, so it is already usable while the static initializer above
   * runs.
   */
  public final static String LICENSE_FILE = "/license.txt";
}

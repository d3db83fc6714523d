package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.util.DataFormatHelper;
import ch.ralleren.ibus.util.MD5OutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * Holds one product section of the license file. The constructor rejects the section unless its
 * dates are current and its checksum matches.
 */
public class CoreLicense implements ProductLicense {
  /**
   * iBus Software License implementation class.
   *
   * Used internally only, an application should not
   * use this class.
   *
   */

  String productName_;
  String productVersion_;
  String rtu_;
  String dateGenerated_;
  String dateExpires_;
  String contractType_;
  String vendor_;
  String startMessage_;
  String regMessage_;
  String stackTrace_;
  /**
   * Hex digest that checkIntegrity compares against the fields of this section.
   */
  String check_;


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
   * Constructor for the CoreLicense.  Only iBus classes should be
   * able to create a CoreLicense object.
   *
   * @param props  Properties list containing key-value pairs.
   * @param license  The iBus license object.
   */
  protected CoreLicense(Properties props, License license) throws LicenseRtException
  {
    // Every property read here must be present. checkIntegrity calls getBytes() on each one, and a
    // missing key leaves the field null.
    productName_ = props.getProperty("Product-Name");
    productVersion_ = props.getProperty("Product-Version");
    rtu_ = props.getProperty("Rights-To-Use");
    dateGenerated_ = props.getProperty("Generated");
    dateExpires_ = props.getProperty("Expires");
    contractType_ = props.getProperty("Contract-Type");
    vendor_ = props.getProperty("Vendor");
    startMessage_ = props.getProperty("Start-Message");
    regMessage_ = props.getProperty("Reg-Message");
    stackTrace_ = props.getProperty("Stack-Trace");
    check_ = props.getProperty("Check");

    // Only the literal TRUE result prints. Any other or missing setting prints nothing.
    if (Config.toBoolean(Config.getProperty("ibus.app.dumplicense")) == Boolean.TRUE) {
      System.err.println("*** Product License Information ***");
      System.err.println("* Product name:  " + productName_);
      System.err.println("* Version:       " + productVersion_);
      System.err.println("* RTU:           " + rtu_);
      System.err.println("* Issued:        " + dateGenerated_);
      System.err.println("* Expires:       " + dateExpires_);
      System.err.println("* Type:          " + contractType_);
      System.err.println("* Vendor:        " + vendor_);
    }

    // The dates are checked before the checksum. An expired section fails with "License expired."
    // even if it is also corrupt.
    isCurrentDateValid();
    // The header checksum must already be verified before this runs, because the digest includes
    // the customer ID of the enclosing license.
    checkIntegrity(license);
  }

  /**
   * Returns the product name for this product license.
   *
   * @return  The product name.
   */
  public String getProductName()
  {
    return productName_;
  }

  /**
   * Returns the product version for this product license.
   *
   * @return  The product version.
   */
  public String getProductVersion()
  {
    return productVersion_;
  }


  /**
   * Returns the number of licenses (rights to use) for this product.
   *
   * @return  The number of licenses, or 0 if it cannot be parsed.
   */
  public int getNumLicenses()
  {
    int nbr;

    try {
      // A null or non-numeric value throws and yields 0. For example, "5" gives 5 and "unlimited"
      // gives 0.
      nbr = Integer.parseInt(rtu_);
    }
    catch (Exception e) {
      nbr = 0;
    }
    return nbr;
  }

  /**
   * Returns the expiration date for this product license.
   *
   * @return  The expiration date.
   */
  public String getExpirationDate()
  {
    return dateExpires_;
  }

  /**
   * Returns the contract type for this product license.
   *
   * @return  The contract type.
   */
  public String getLicenseKind()
  {
    return contractType_;
  }


  /**
   * Dumps the string for the start message for this product.
   *
   * @param dumpStream Output stream to dump to.
   */
  public void dumpStartupString(PrintStream dumpStream)
  {
    String msg;

    // An empty message prints nothing. Each "<BR>" becomes a platform line separator, so "A<BR>B"
    // prints on two lines.
    if (startMessage_.length() > 0) {
      msg = DataFormatHelper.stringReplace(startMessage_, "<BR>", Config.LINE_SEPARATOR);
      dumpStream.println(msg);
    }
  }


  /**
   * Dumps the string for the register message for this product.
   *
   * @param dumpStream Output stream to dump to.
   */
  public void dumpRegisterString(PrintStream dumpStream)
  {
    String msg;

    // Same rules as the start message: empty prints nothing, and "<BR>" becomes a line break.
    if (regMessage_.length() > 0) {
      msg = DataFormatHelper.stringReplace(regMessage_, "<BR>", Config.LINE_SEPARATOR);
      dumpStream.println(msg);
    }
  }


  /**
   * Check if all classes required by this product are licensed.
   *
   * @exception LicenseRtException Thrown, if check was not successful.
   */
  public void isRequiredParentClassesOk() throws LicenseRtException
  {
    // No parent classes
  }


  /**
   * Checks if the current date is valid, i.e. if we are within the valid
   * license period.
   *
   * @exception LicenseRtException Thrown, if check was not successful.
   */
  public void isCurrentDateValid() throws LicenseRtException
  {
    long now;
    long start;
    long stop;

    // The issue date may lie up to 86400000 ms (24 h × 3600 s × 1000) ahead of now. The expiry
    // date gets no tolerance.
    now = new Date().getTime();
    try {
      start = DATE_FORMAT.parse(dateGenerated_).getTime();
      stop = DATE_FORMAT.parse(dateExpires_).getTime();
    }
    catch (ParseException e) {
      // A null or unparsable date ends up here and is reported as a format error.
      throw new LicenseRtException("Invalid date format.");
    }

    // one day of tolerance for the issue date
    if (start > (now+86400000L) || now > stop) {
      throw new LicenseRtException("License expired.");
    }
  }


  /**
   * Checks if the signature of the license is valid.
   *
   * @param license  The iBus license object.
   *
   * @exception LicenseRtException Thrown, if check was not successful.
   */
  public void checkIntegrity(License license) throws LicenseRtException
  {
    try {
      MD5OutputStream md5 = new MD5OutputStream();
      // The order of these writes is part of the checksum, so reordering or adding fields
      // invalidates every existing license. getBytes() uses the platform default charset, so the
      // digest of non-ASCII values depends on it.
      md5.write(productName_.getBytes());
      md5.write(productVersion_.getBytes());
      md5.write(rtu_.getBytes());
      md5.write(dateGenerated_.getBytes());
      md5.write(dateExpires_.getBytes());
      md5.write(contractType_.getBytes());
      md5.write(vendor_.getBytes());
      md5.write(startMessage_.getBytes());
      md5.write(regMessage_.getBytes());
      md5.write(stackTrace_.getBytes());
      // This ties the product section to the header's customer ID. A section copied under another
      // header fails.
      md5.write(license.getCustomerID().getBytes());
      // The constant is always mixed in last, and must be identical to the one in License.
      md5.write(LIC_RSA_PUBLIC_KEY.getBytes());
      // The comparison is exact string equality, so the stored hex must match byte2hex output
      // character for character. A missing Check value never matches.
      if (!DataFormatHelper.byte2hex(md5.digest()).equals(check_)) {
        throw new LicenseRtException("The license file is corrupt.");
      }
    }
    catch (IOException e) {
      throw new LicenseRtException(e.toString());
    }
  }
}

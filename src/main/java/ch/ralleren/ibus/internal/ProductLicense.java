/*
 * Contract for a product license: the constants name its header fields, the tags that bracket a
 * product section and the separator used inside messages, while the methods expose license data,
 * print startup and registration text, and check class, date and integrity conditions.
 */
package ch.ralleren.ibus.internal;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface ProductLicense {
  public static final String HDR_PRODUCT_NAME = "Product-Name";
  public static final String HDR_PRODUCT_VERSION = "Product-Version";
  public static final String HDR_RTU = "Rights-To-Use";
  public static final String HDR_DATE_GENERATED = "Generated";
  public static final String HDR_DATE_EXPIRES = "Expires";
  public static final String HDR_CONTRACT_TYPE = "Contract-Type";
  public static final String HDR_VENDOR = "Vendor";
  public static final String HDR_START_MESSAGE = "Start-Message";
  public static final String HDR_REG_MESSAGE = "Reg-Message";
  public static final String HDR_STACK_TRACE = "Stack-Trace";
  public static final String HDR_CHECK = "Check";

  public static final String TAG_BEGIN = "<PRODUCT>";
  public static final String TAG_END = "</PRODUCT>";

  public static final String MSG_SEPARATOR = "<BR>";

  /**
   * Formats and parses dates as day, month and four-digit year separated by dots.
   */
  static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

  public String getProductName();

  public String getProductVersion();

  public String getExpirationDate();

  public int getNumLicenses();

  public String getLicenseKind();

  public void dumpStartupString(PrintStream ps);

  public void dumpRegisterString(PrintStream ps);

  /**
   * The check methods return nothing and report a failed condition by throwing LicenseRtException.
   */
  public void isRequiredParentClassesOk() throws LicenseRtException;

  public void isCurrentDateValid() throws LicenseRtException;

  public void checkIntegrity(License lic) throws LicenseRtException;
}

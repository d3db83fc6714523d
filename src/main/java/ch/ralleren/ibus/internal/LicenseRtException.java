/*
 * Runtime exception for license failures whose message is prefixed with its own class name.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.BaseRtException;

public class LicenseRtException extends BaseRtException {
  public LicenseRtException() {
    super("LicenseRtException");
  }

  public LicenseRtException(String reason) {
    super("LicenseRtException: " + reason);
  }
}

/*
 * Error with code 1, used when Bluetooth is unusable. Its message is the text of the chosen
 * reason, such as poweredOff.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothUnavailable extends BluetoothError {
  public enum UnavailbleFailureReason {
    unsupported("Your Android device does not support Bluetooth."),
    unauthorized("Unauthorized to use Bluetooth."),
    poweredOff("Bluetooth is disabled, enable bluetooth and try again."),
    ;

    private String mReason;

    UnavailbleFailureReason(String reason) {
      mReason = reason;
    }

    public String getString() {
      return mReason;
    }
  }

  /**
   * The code stays 1 for all three reasons, so only the message tells them apart.
   */
  public BluetoothUnavailable(UnavailbleFailureReason reason) {
    super(1, reason.getString());
  }
}

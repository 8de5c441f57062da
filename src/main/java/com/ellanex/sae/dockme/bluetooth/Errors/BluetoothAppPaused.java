/*
 * Error with code 13 and a fixed message, marshalled through BluetoothError.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public final class BluetoothAppPaused extends BluetoothError {
  public final static int code = 13;
  public final static String message = "App in background";

  public BluetoothAppPaused() {
    super(code, message);
  }
}

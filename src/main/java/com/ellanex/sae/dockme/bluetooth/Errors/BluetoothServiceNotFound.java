/*
 * Error with code 7 whose message appends the given UUID string.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothServiceNotFound extends BluetoothError {

  public BluetoothServiceNotFound(String serviceUUID) {
    super(7, "Peripheral service(s) not found: " + serviceUUID);
  }
}

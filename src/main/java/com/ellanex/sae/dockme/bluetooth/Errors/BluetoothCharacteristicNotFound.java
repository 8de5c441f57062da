/*
 * Error with code 8 whose message appends the given UUID string.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothCharacteristicNotFound extends BluetoothError {

  public BluetoothCharacteristicNotFound(String serviceUUID) {
    super(8, "\"Peripheral charac(s) not found: " + serviceUUID);
  }
}

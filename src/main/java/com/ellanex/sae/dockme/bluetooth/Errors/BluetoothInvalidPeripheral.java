/*
 * Error with code 4 and a fixed message telling the caller to rediscover the peripheral.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothInvalidPeripheral extends BluetoothError {
  public BluetoothInvalidPeripheral() {
    super(4, "Invalid Bluetooth peripheral, you must rediscover this peripheral to use it again.");
  }
}

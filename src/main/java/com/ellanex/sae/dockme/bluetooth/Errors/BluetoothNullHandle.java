/*
 * Error with code 12 and a fixed message.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothNullHandle extends BluetoothError {

  public BluetoothNullHandle() {
    super(12, "Handle not found");
  }
}

/*
 * Timeout error with code 3. Its message is the text of the operation that timed out, taken from
 * the enum below.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothOperationTimedOut extends BluetoothError {
  public enum OperationReason {
    connectPeripheral("Connect peripheral"),
    disconnectPeripheral("Disconnect peripheral"),
    readRSSI("Read RSSI"),

    discoverServices("Discover services"),
    discoverIncludedServices("Discover included services"),
    discoverCharacteristics("Discover characteristics"),
    discoverDescriptors("Discover descriptors"),

    readCharacteristic("Read characteristic"),
    readDescriptor("Read descriptor"),

    writeCharacteristic("Write characteristic"),
    writeDescriptor("Write descriptor"),

    updateNotificationStatus("Update notification status"),

    /**
     * Its text names an outcome rather than an operation, and it becomes the error message
     * unchanged.
     */
    searchPeripheral("No Peripherals found"),
    ;

    private String mReason;

    OperationReason(String reason) {
      mReason = reason;
    }
    public String getString() {
      return mReason;
    }
  }

  /**
   * All constants share code 3, so timeouts differ only in message; for example, readRSSI yields
   * code 3 with the message Read RSSI.
   */
  public BluetoothOperationTimedOut(OperationReason reason) {
    super(3, reason.getString());
  }
}

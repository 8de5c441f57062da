/*
 * Error with code 5. Its message is the text of the chosen failure reason, and each enum constant
 * carries its own text, which getString returns.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

public class BluetoothConnectMe extends BluetoothError {
  public enum ConnectMeFailureReason {
    ownerConnected("Owner is already connected"), malformatedData("Malformated data"), connectMeToOld("ConnetMe version is to old"), multipleChairs("Multiple wheelchairs found, please turn off all except the one you want to activate");

    private String mReason;

    ConnectMeFailureReason(String reason) {
      mReason = reason;
    }

    public String getString() {
      return mReason;
    }
  }

  public BluetoothConnectMe(ConnectMeFailureReason reason) {
    super(5, reason.getString());
  }
}

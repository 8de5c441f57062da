/*
 * Declares a GATT callback type that overrides no base methods.
 */
package com.ellanex.sae.dockme.bluetooth;

import android.bluetooth.BluetoothGattCallback;

public class RetriveSerilaNoSequence extends BluetoothGattCallback {
}

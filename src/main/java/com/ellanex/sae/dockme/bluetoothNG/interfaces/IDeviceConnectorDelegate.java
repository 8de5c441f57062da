/*
 * Callback contract that receives Bluetooth GATT connect and disconnect events, failures and
 * incoming data keyed by UUID.
 */
package com.ellanex.sae.dockme.bluetoothNG.interfaces;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public interface IDeviceConnectorDelegate {
    void onConnected(BluetoothGatt gatt);
    void onDisconnected(BluetoothGatt gatt);
    void onFail(Throwable throwable);
    void onData(UUID serviceCharacteristicUuid, byte[] data);
}

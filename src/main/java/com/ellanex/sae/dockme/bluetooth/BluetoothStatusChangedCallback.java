/*
 * Receives the Bluetooth adapter state as the platform integer, together with BluetoothService's
 * text label for it.
 */
package com.ellanex.sae.dockme.bluetooth;

public interface BluetoothStatusChangedCallback {
    void onStatusChanged(int state, String stateString);
}

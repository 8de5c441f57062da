/*
 * Collects the callbacks waiting on one characteristic read. It wraps either an error or the read
 * bytes in a single BTResult and hands it to every callback in insertion order. The list is not
 * cleared afterwards.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ReadCharacteristicRequest extends ArrayList<ClosurePeripheral.ReadCharacRequestCallback> {
    public ReadCharacteristicRequest(ClosurePeripheral.ReadCharacRequestCallback onData) {
        super();
        this.add(onData);
    }

    public final void invokeCallbacks(BluetoothError err) {
        BTResult<byte[]> result = new BTResult<byte[]>(err);
        for (ClosurePeripheral.ReadCharacRequestCallback cb : this) {
            cb.onData(result);
        }
    }

    public final void invokeCallbacks(byte[] data) {
        BTResult<byte[]> result = new BTResult<byte[]>(data);
        for (ClosurePeripheral.ReadCharacRequestCallback cb : this) {
            cb.onData(result);
        }
    }
}

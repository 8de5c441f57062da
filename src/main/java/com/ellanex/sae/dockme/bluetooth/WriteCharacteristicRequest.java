/*
 * Collects the write callbacks waiting on one characteristic write and hands each the same
 * outcome, either an error or the returned bytes.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;

import java.util.ArrayList;

public class WriteCharacteristicRequest extends ArrayList<ClosurePeripheral.WriteCharacteristicCallback> {


    /**
     * Starts with the first waiter; later ones can be added through the inherited list methods.
     */
    public WriteCharacteristicRequest(ClosurePeripheral.WriteCharacteristicCallback callback) {
        super();
        this.add(callback);
    }

    /**
     * One BTResult is built and shared by every callback, which run in the order they were added.
     */
    public final void invokeCallbacks(BluetoothError error){
        BTResult<byte[]> result = new BTResult<>(error);
        for (ClosurePeripheral.WriteCharacteristicCallback cb: this ) {
            cb.onCharacteristicRead(result);
        }
    }

    public final void invokeCallbacks(byte[] value){
        BTResult<byte[]> result = new BTResult<>(value);
        for (ClosurePeripheral.WriteCharacteristicCallback cb: this ) {
            cb.onCharacteristicRead(result);
        }
    }



}

/*
 * Collects the callbacks waiting on one connection attempt and gives each the same BTResult, which
 * wraps either an error or a null success value. ClosurePeripheral creates one for each connect
 * and invokes it when the attempt ends.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;

import java.util.ArrayList;

public class ConnectPeripheralRequest extends ArrayList<ClosurePeripheral.ConnectPeripheralCallback> {

    /**
     * The list is built holding its first callback.
     */
    public ConnectPeripheralRequest( ClosurePeripheral.ConnectPeripheralCallback cb) {
        super();
        this.add(cb);
    }

    public final void invokeCallbacks(BluetoothError error)
    {
        BTResult<Void> result = new BTResult<Void>(error);
        for (ClosurePeripheral.ConnectPeripheralCallback cb : this) {
            cb.on(result);
        }
    }

    public final void invokeCallbacks()
    {
        BTResult<Void> result = new BTResult<Void>((Void) null);
        for (ClosurePeripheral.ConnectPeripheralCallback cb : this) {
            cb.on(result);
        }
    }
}

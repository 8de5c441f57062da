/*
 * Collects the callbacks waiting on one notification-state change. It hands every callback, in
 * insertion order, one shared BTResult holding either the error or an empty success. The list is
 * not cleared after invoking.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class UpdateNotificationStateRequest extends ArrayList<ClosurePeripheral.UpdateNotificationStateCallback> {
    public UpdateNotificationStateRequest(ClosurePeripheral.UpdateNotificationStateCallback onSuccess) {
        super();
        this.add(onSuccess);
    }

    public final void invokeCallbacks(BluetoothError err) {
        BTResult<Void> result = new BTResult<Void>(err);
        for (ClosurePeripheral.UpdateNotificationStateCallback cb : this) {
            cb.onNewState(result);
        }
    }

    public final void invokeCallbacks() {
        BTResult<Void> result = new BTResult<Void>((Void)null);
        for (ClosurePeripheral.UpdateNotificationStateCallback cb : this) {
            cb.onNewState(result);
        }
    }
}

/*
 * Holds either a value or a BluetoothError. Success is decided only by whether the error is null,
 * so a successful result may still carry a null value.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;

public class BTResult<T> {

    private final BluetoothError mError;
    private T mValue;

    public BTResult(T v) {
        mValue = v;
        mError = null;
    }

    public BTResult(BluetoothError err) {
        mValue = null;
        mError = err;
    }

    public final boolean isSuccess() {
        return mError == null;
    }

    public final boolean isFailure() {
        return mError != null;
    }

    public T getValue(){
        return mValue;
    }

    public BluetoothError getError() {
        return mError;
    }
}

/*
 * Reports a failed Bluetooth connection, with a caller-supplied message and a fixed code passed to
 * WebInterfaceException.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothConnectionFailedException extends WebInterfaceException {
    public BluetoothConnectionFailedException(String message) {
        super(1, message);
    }
}

/*
 * Signals a call made in the wrong connection state, pairing a fixed code with the caller's
 * message.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothInvalidStateException extends WebInterfaceException {
    public BluetoothInvalidStateException(String message) {
        super(0x3000, message);
    }
}

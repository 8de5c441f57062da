/*
 * Reports a failed characteristic read, pairing a fixed code with the caller's message.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothReadException extends WebInterfaceException {
    public BluetoothReadException(String message) {
        super(3, message);
    }
}

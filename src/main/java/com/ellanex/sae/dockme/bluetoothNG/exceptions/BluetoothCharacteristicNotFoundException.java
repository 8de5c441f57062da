/*
 * Raised when the serial number characteristic or its service cannot be found, with a fixed code
 * and message.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothCharacteristicNotFoundException extends WebInterfaceException {
    public BluetoothCharacteristicNotFoundException() {
        super(2, "Serial number characteristic not found");
    }
}

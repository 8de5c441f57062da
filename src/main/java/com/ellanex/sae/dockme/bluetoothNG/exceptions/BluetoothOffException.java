/*
 * Reports that Bluetooth is off, via a WebInterfaceException with a fixed code and message.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothOffException extends WebInterfaceException {
    public BluetoothOffException() {
        super(0x1000, "Bluetooth is off");
    }
}

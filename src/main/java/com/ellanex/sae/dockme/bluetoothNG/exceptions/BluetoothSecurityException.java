/*
 * Reports failed Bluetooth pairing or encryption, as a WebInterfaceException with a fixed code and
 * message.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothSecurityException extends WebInterfaceException {
    public BluetoothSecurityException() {
        super(18, "Bluetooth pairing or encryption failed");
    }
}

/*
 * Reports that pairing information was removed, as a WebInterfaceException with a fixed code and
 * message.
 */
package com.ellanex.sae.dockme.bluetoothNG.exceptions;

import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;

public class BluetoothBondingException extends WebInterfaceException {
    public BluetoothBondingException() {
        super(12, "Pairing information removed");
    }
}

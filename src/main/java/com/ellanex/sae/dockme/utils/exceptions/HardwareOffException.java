/*
 * Signals that the hardware is off, reported with error code 1.
 */
package com.ellanex.sae.dockme.utils.exceptions;

public class HardwareOffException extends WebInterfaceException {
    public HardwareOffException(String message) {
        super(1, message);
    }
}

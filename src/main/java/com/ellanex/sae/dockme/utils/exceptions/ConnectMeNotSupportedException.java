/*
 * Signals an unsupported ConnectMe request, reported with error code 5.
 */
package com.ellanex.sae.dockme.utils.exceptions;

public class ConnectMeNotSupportedException extends WebInterfaceException {
    public ConnectMeNotSupportedException(String message) {
        super(5, message);
    }
}

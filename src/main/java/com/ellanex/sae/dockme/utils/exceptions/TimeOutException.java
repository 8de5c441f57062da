/*
 * Signals a timeout, reported with error code 3.
 */
package com.ellanex.sae.dockme.utils.exceptions;

public class TimeOutException extends WebInterfaceException {
    public TimeOutException(String message) {
        super(3, message);
    }
}

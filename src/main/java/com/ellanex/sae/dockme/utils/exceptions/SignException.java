/*
 * Signals a signing failure, reported with error code 600.
 */
package com.ellanex.sae.dockme.utils.exceptions;

public class SignException extends WebInterfaceException {
    public SignException(String message) {
        super(600, message);
    }
}

/*
 * Signals malformed data, reported with the shared error code 5.
 */
package com.ellanex.sae.dockme.utils.exceptions;

public class MalformedDataException extends WebInterfaceException {
    public MalformedDataException(String message) {
        super(5, message);
    }
}

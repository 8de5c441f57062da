/*
 * Signals multiple chairs, reported with the shared error code 5.
 */
package com.ellanex.sae.dockme.utils.exceptions;

public class MultipleChairsException extends WebInterfaceException {
    public MultipleChairsException(String message) {
        super(5, message);
    }
}

package com.ellanex.sae.dockme.rest;

import com.ellanex.sae.dockme.rest.resource.Resource;

/**
 * T is the Resource type that a successful call carries in its result.
 */
public interface RestMethod<T extends Resource> {

    /**
     * Handles http request and JSON manipulation. It should not throw exceptions, instead, just return in the result class
     * the status and message.
     */
    RestMethodResult<T> execute();
}

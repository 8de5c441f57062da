package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;

/**
 * Abstract Rest resource class.
 */
public abstract class AbstractRestResource implements Resource {

    /**
     * Converts this instance to JSON.
     *
     * @return A byte array containing the result of the JSON encoded
     *         transformation.
     */
    public byte[] toJson() {
        // Gson uses the runtime class of this, so each subclass's public fields end up in the
        // JSON.
        final Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }

}

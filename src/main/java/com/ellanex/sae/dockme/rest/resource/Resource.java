package com.ellanex.sae.dockme.rest.resource;

/**
 * Marking interface class.
 */
public interface Resource {
}

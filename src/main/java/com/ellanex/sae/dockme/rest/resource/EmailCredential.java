package com.ellanex.sae.dockme.rest.resource;

/**
 * Class used for login or signup with email.
 */
public class EmailCredential extends AbstractRestResource implements Resource {

    /**
     * Sole field sent as the body of the EMAIL_VALIDATION request.
     */
    public String email;

}

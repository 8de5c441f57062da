package com.ellanex.sae.dockme.rest.resource;

/**
 * Class used for login or signup with username and password.
 */
public class UserAuthCredentials extends AbstractRestResource implements Resource {

    /**
     * Both fields go into the USERAUTH request body through toJson.
     */
    public String username;
    public String password;

}

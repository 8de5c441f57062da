package com.ellanex.sae.dockme.rest.resource;

/**
 * Email and verification code sent to consume a verification code.
 */
public class VerificationCodeCrededentials extends AbstractRestResource implements Resource {
    /**
     * Both fields form the VERIFICATION_CODE_CONSUMPTION request body through toJson.
     */
    public String email;
    public String authenticationCode;
}

/*
 * Base for the checked errors above: it pairs a numeric code with a description, and getMessage
 * returns that description instead of Throwable's own message.
 */
package com.ellanex.sae.dockme.utils.exceptions;

import java.io.Serializable;

public abstract class WebInterfaceException extends Throwable implements Serializable {
    
    private int mCode;
    private String mDescription;

    public WebInterfaceException(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String getMessage() {
        return mDescription;
    }
}

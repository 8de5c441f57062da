/*
 * Accepts a code of exactly six ASCII letters or digits, such as a1B2c3.
 */
package com.ellanex.sae.dockme.utils;

import com.ellanex.sae.dockme.components.ValidableTextView.IValidator;

public class VerifivationCodeValidator implements IValidator<String> {
    @Override
    public boolean onValidate(String value) {
        return value.matches("^[a-zA-Z0-9]{6}$");
    }
}

/*
 * Accepts a value only when all of it matches Android's built-in email pattern; null is not
 * allowed.
 */
package com.ellanex.sae.dockme.utils;

import android.util.Patterns;

import com.ellanex.sae.dockme.components.ValidableTextView.IValidator;

public class EmailValidator implements IValidator<String> {
    @Override
    public boolean onValidate(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}

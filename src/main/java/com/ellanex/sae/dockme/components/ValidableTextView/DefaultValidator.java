/*
 * Accepts every string, so a field without a custom validator counts as valid.
 */
package com.ellanex.sae.dockme.components.ValidableTextView;

class DefaultValidator implements IValidator<String> {
    @Override
    public boolean onValidate(String text) {
        return true;
    }
}

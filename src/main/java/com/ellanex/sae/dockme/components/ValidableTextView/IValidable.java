/*
 * Contract for input that reports validity, accepts a mandatory flag and revalidates itself.
 */
package com.ellanex.sae.dockme.components.ValidableTextView;

public interface IValidable {

    boolean isValid();

    void isMandatory(boolean mandatory);

    void validate();

}

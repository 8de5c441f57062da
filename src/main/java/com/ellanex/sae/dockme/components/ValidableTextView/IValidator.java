/*
 * Single-method rule deciding whether a value passes; ValidableTextView passes its current text.
 */
package com.ellanex.sae.dockme.components.ValidableTextView;

public interface IValidator<T> {

    boolean onValidate(T text);

}

/*
 * Callbacks ValidableTextView fires when it loses focus, and after each text edit with the old and
 * new state.
 */
package com.ellanex.sae.dockme.components.ValidableTextView;

public interface IValidableTextViewDelegate {
    void textViewDidBeginEditing(ValidableTextView validableTextView);

    void textViewDidChangeState(ValidableTextView validableTextView, ValidState oldState, ValidState newState);

}

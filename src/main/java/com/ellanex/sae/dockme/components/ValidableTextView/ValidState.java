package com.ellanex.sae.dockme.components.ValidableTextView;

/**
 * Enum to handle validation state of
 * {@link ValidableTextView}
 */
public enum ValidState {
    Valid,
    Invalid,
    /**
     * Normal is the state given to an empty mandatory field.
     */
    Normal;
}

/*
 * Records a single state transition, pairing the state a connection left with the state it
 * entered; both fields are fixed at construction.
 */
package com.ellanex.sae.dockme.bluetoothNG;

/**
 * One change of a connection's state.
 */
public class ConnectionStateEvent {
    public final ConnectionState previousState;
    public final ConnectionState currentState;

    public ConnectionStateEvent(ConnectionState previousState, ConnectionState currentState) {
        this.previousState = previousState;
        this.currentState = currentState;
    }
}

package com.ellanex.sae.dockme.bluetoothNG;

public interface DeviceConnectorStateListener {
    /**
     * Gets the previous and new state, the same pair DeviceConnector broadcasts.
     */
    void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

}

package com.ellanex.sae.dockme.bluetoothNG;

public interface DeviceConnectorStateListener {
    /**
     * Gets the new and previous state, the same pair DeviceConnector broadcasts.
     */
    void onConnectionStateChanged(ConnectionState newState, ConnectionState oldState);

}

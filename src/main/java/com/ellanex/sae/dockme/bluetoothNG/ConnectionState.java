package com.ellanex.sae.dockme.bluetoothNG;

/**
 * States of a DeviceConnector link; the string value is what the web app receives.
 */
public enum ConnectionState {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTING("disconnecting"),
    RECONNECTING("reconnecting");

    private final String mStringValue;

    ConnectionState(String stringValue) {
        mStringValue = stringValue;
    }

    public String getStringValue() {
        return mStringValue;
    }
}

/*
 * Device descriptor for second-generation devices: sets protocol version 2 and adds nothing else.
 */
package com.ellanex.sae.dockme.bluetoothNG;

public class SecondGenDeviceDescriptor extends DeviceDescriptor {
    public SecondGenDeviceDescriptor() {
        protocolVersion = 2;
    }
}

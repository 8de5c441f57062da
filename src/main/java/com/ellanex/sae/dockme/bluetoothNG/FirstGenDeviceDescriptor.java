/*
 * Descriptor of a first-generation device with protocol version 1, holding the status code and sec
 * value read from it; the status code answers the ownership and phase checks.
 */
package com.ellanex.sae.dockme.bluetoothNG;

public class FirstGenDeviceDescriptor extends DeviceDescriptor {
    private int statusCode;
    private int sec;

    public FirstGenDeviceDescriptor() {
        protocolVersion = 1;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public boolean canTakeOwnership() {
        //any status code greater then 0 means we can take ownership
        return statusCode > 0;
    }

    public boolean isInPhase3() {
        // Tests bit 0x40: status 0x41 gives true, 0x01 gives false.
        return (statusCode & 0x40) != 0;
    }
}

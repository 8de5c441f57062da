/*
 * Receives scan events: each chair found, as a socket, the scan start, and the scan stop with its
 * result.
 */
package com.ellanex.sae.dockme.bluetooth;

public interface WheelchairScanCallback {

    void onWheelchairFound(WheelchairSocket socket);

    void onScanStarted();

    void onScanStopped(BTResult<Void> error);


}

/*
 * Pairs the callbacks waiting on one scan with the platform ScanCallback handle that drives it.
 * The constructor seeds the list with the first callback.
 */
package com.ellanex.sae.dockme.bluetooth;

import android.bluetooth.le.ScanCallback;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class WheelchairScanRequest extends ArrayList<WheelchairScanCallback>{
    public final ScanCallback Handle;

    public WheelchairScanRequest(WheelchairScanCallback callback, ScanCallback handle) {
        super();

        add(callback);
        this.Handle = handle;
    }
}

package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

/**
 * Maps a numeric state to a string under the "state" key. Values 0–3 match WheelchairSocket's
 * STATE_* constants, 4 and 5 have no constant there, and anything else gives "undefined".
 */
public class WheelchairState implements ResolvableObject {

    private final int mState;


    public WheelchairState(int mState) {
        this.mState = mState;
    }

    @Override
    public void marshal(HashMap<String, Object> state) {
        String wcs;
        switch (mState) {
            case 0:
                wcs = "idle";
                break;
            case 4:
                wcs = "scanning";
                break;
            case 1:
                wcs = "connecting";
                break;
            case 2:
                wcs = "connected";
                break;
            case 3:
                wcs = "disconnecting";
                break;
            case 5:
                wcs = "off";
                break;
            default:
                wcs = "undefined";
        }
        state.put("state", wcs);
    }

}

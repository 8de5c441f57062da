/*
 * Wraps a wheelchair state number and marshals it as a readable name under the key state, matching
 * WheelchairSocket's state constants where they exist.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

public class WheelchairState implements ResolvableObject {

    private final int mState;


    public WheelchairState(int state) {
        this.mState = state;
    }

    @Override
    public void marshal(HashMap<String, Object> state) {
        String stateName;
        // Values 4 and 5 have no constant in WheelchairSocket but still get names; any other
        // value, such as -1 or 6, becomes undefined.
        switch (mState) {
            case WheelchairSocket.STATE_DISCONNECTED:
                stateName = "idle";
                break;
            case 4:
                stateName = "scanning";
                break;
            case WheelchairSocket.STATE_CONNECTING:
                stateName = "connecting";
                break;
            case WheelchairSocket.STATE_CONNECTED:
                stateName = "connected";
                break;
            case WheelchairSocket.STATE_DISCONNECTING:
                stateName = "disconnecting";
                break;
            case 5:
                stateName = "off";
                break;
            default:
                stateName = "undefined";
        }
        state.put("state", stateName);
    }

}

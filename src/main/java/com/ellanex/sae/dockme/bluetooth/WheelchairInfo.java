/*
 * Holds a snapshot of chair posture and status as built from decoded frames. equals compares all
 * seven fields, so any change in angle, elevation or a flag counts as different. marshal writes
 * only the four numeric fields, keyed by their field names; SeatUp, ActuatorActive and Driving are
 * not added to the map.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

public class WheelchairInfo implements  ResolvableObject{
    // Data
    public int TiltAngle = 0;
    public int ReclineAngle = 0;
    public int LegRestAngle = 0;
    public int Elevation = 0;
    public boolean SeatUp = false;
    public boolean ActuatorActive = false;
    public boolean Driving = false;

    public boolean equals(WheelchairInfo obj) {
        if (this == obj) return true;
        if (obj == null) return false;

        return !(this.TiltAngle != obj.TiltAngle ||
                this.ReclineAngle != obj.ReclineAngle ||
                this.LegRestAngle != obj.LegRestAngle ||
                this.Elevation != obj.Elevation ||
                this.SeatUp != obj.SeatUp ||
                this.ActuatorActive != obj.ActuatorActive ||
                this.Driving != obj.Driving);
    }

    @Override
    public void marshal(HashMap<String, Object> map) {
        map.put("TiltAngle", this.TiltAngle);
        map.put("ReclineAngle", this.ReclineAngle);
        map.put("LegRestAngle", this.LegRestAngle);
        map.put("Elevation", this.Elevation);
    }
}

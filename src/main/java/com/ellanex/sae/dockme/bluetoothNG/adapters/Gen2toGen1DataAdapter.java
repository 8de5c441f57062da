/*
 * Turns second-generation seating characteristic values into the first-generation WheelchairInfo
 * shape. Each convert call matches the UUID against four characteristics, decodes the bytes as a
 * signed value, runs it through that axis's hysteresis filter and stores the rounded result in one
 * field of a single WheelchairInfo that every call mutates and returns. Fields not touched by a
 * call keep their previous values.
 */
package com.ellanex.sae.dockme.bluetoothNG.adapters;

import android.util.Log;

import com.ellanex.sae.dockme.bluetooth.MessageParser;
import com.ellanex.sae.dockme.bluetooth.WheelchairInfo;
import com.ellanex.sae.dockme.bluetoothNG.PowerPlatformUUIDs;
import com.ellanex.sae.dockme.utils.BinaryConverter;

import java.util.UUID;

/**
 * This adapts second generation values to first generation interface.
 */
public class Gen2toGen1DataAdapter {
    private static final String TAG = Gen2toGen1DataAdapter.class.getName();

    // Preset values for hysteresis in order to improve rounding.
    private static final double VSC_LINEAR_HYSTERES = 2.0;
    /**
     * Applied to angles after the 0.1 scaling, so it is in degrees; the linear value is filtered
     * in raw units.
     */
    private static final double VSC_ANGLE_HYSTERES = .8;

    /**
     * The same instance is returned by every call, so callers holding an earlier result see later
     * updates.
     */
    private final WheelchairInfo seatingAdjustment = new WheelchairInfo();

    // filter and hysteresis variables for seating adjustments
    private final MessageParser.HysteresFilter mFilterTilt = new MessageParser.HysteresFilter(VSC_ANGLE_HYSTERES);
    /**
     * One filter per axis, so values of one axis never pass through another axis's filter.
     */
    private final MessageParser.HysteresFilter mFilterRecline = new MessageParser.HysteresFilter(VSC_ANGLE_HYSTERES);
    private final MessageParser.HysteresFilter mFilterLegrest = new MessageParser.HysteresFilter(VSC_ANGLE_HYSTERES);
    private final MessageParser.HysteresFilter mFilterLift = new MessageParser.HysteresFilter(VSC_LINEAR_HYSTERES);

    public WheelchairInfo convert(UUID uuid, byte[] data) {
        if (uuid.equals(PowerPlatformUUIDs.Characteristic.ELEVATION.getUuid())) {
            // A null result from toSignedInt is logged and leaves Elevation at its previous value.
            Short value = BinaryConverter.toSignedInt(data);
            if (value != null) {
                // Elevation is filtered in raw units with no scaling, against the linear
                // hysteresis.
                double filtered = mFilterLift.filter(value);
                this.seatingAdjustment.Elevation = (int) Math.round(filtered);
            } else {
                Log.w(TAG, "Could not convert data to signed int");
            }
        } else if (uuid.equals(PowerPlatformUUIDs.Characteristic.LEGREST.getUuid())) {
            Short value = BinaryConverter.toSignedInt(data);
            if (value != null) {
                // Raw value 253 becomes 25.3 degrees; Math.round of the filtered value rounds half
                // up, so 25.5 gives 26 and -25.5 gives -25.
                double legRestDegrees = value * 0.1; // convert to degrees
                double filtered = mFilterLegrest.filter(legRestDegrees); // filter angle
                this.seatingAdjustment.LegRestAngle = (int) Math.round(filtered);
            } else {
                Log.w(TAG, "Could not convert data to signed int");
            }
        } else if (uuid.equals(PowerPlatformUUIDs.Characteristic.RECLINE.getUuid())) {
            Short value = BinaryConverter.toSignedInt(data);
            if (value != null) {
                double reclineDegrees = value * 0.1; // convert to degrees
                double filtered = mFilterRecline.filter(reclineDegrees); // filter angle
                this.seatingAdjustment.ReclineAngle = (int) Math.round(filtered);
            } else {
                Log.w(TAG, "Could not convert data to signed int");
            }
        } else if (uuid.equals(PowerPlatformUUIDs.Characteristic.TILT.getUuid())) {
            Short value = BinaryConverter.toSignedInt(data);
            if (value != null) {
                double tiltDegrees = value * 0.1; // convert to degrees
                double filtered = mFilterTilt.filter(tiltDegrees); // filter angle
                this.seatingAdjustment.TiltAngle = (int) Math.round(filtered);
            } else {
                Log.w(TAG, "Could not convert data to signed int");
            }
        }

        // Returned even when the UUID matched nothing or decoding failed, unchanged in those
        // cases.
        return this.seatingAdjustment;
    }
}

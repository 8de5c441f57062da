/*
 * Turns raw Bluetooth bytes delivered by broadcast into WheelchairInfo updates. onReceive appends
 * each chunk to a persistent byte buffer and cuts out the first frame that ends in CR LF. It then
 * checks the frame's 'S'…'K'hh layout and checksum, splits the payload into hex key/value pairs,
 * and converts tilt, recline, leg rest and lift into filtered whole numbers. The buffer and the
 * four hysteresis filters persist across broadcasts, so partial frames and filter state carry over
 * between calls. The listener is told only when a frame holds every required key.
 */
package com.ellanex.sae.dockme.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MessageParser extends BroadcastReceiver {

    private static final String TAG = MessageParser.class.getSimpleName();

    public void setListener(WheelchairSocket.WheelchairDataDelegate listener){
        this.mListener = listener;
    }

    public void removeListener(){
        this.mListener = null;
    }

    /**
     * Set and cleared through setListener and removeListener; while null, frames are still parsed
     * and the filters still advance.
     */
    private WheelchairSocket.WheelchairDataDelegate mListener;
    private static final int VSC_DATA_MESSAGE_KEY_STATUS = 0;
    private static final int VSC_DATA_MESSAGE_KEY_LEG_ANGLE = 1;
    private static final int VSC_DATA_MESSAGE_KEY_BACK_ANGLE = 2;
    private static final int VSC_DATA_MESSAGE_KEY_TILT_ANGLE = 3;
    private static final int VSC_DATA_MESSAGE_KEY_LIFT_HEIGHT = 4;
    private static final int VSC_DATA_MESSAGE_KEY_SERIAL_NO = 5;
    private static final int VSC_DATA_MESSAGE_KEY_VOLTAGE = 6;
    private static final int VSC_DATA_MESSAGE_KEY_VERSION_CODE = 7;
    private static final int VSC_DATA_MESSAGE_KEY_CHAIR_TYPE = 8;
    private static final int VSC_DATA_MESSAGE_KEY_ACTUATORS_PRESENT = 9;
    private static final int VSC_DATA_MESSAGE_KEY_CONNSTATE = 14;
    private static final int VSC_DATA_MESSAGE_KEY_STATE = 15;
    private static final int VSC_DATA_MASK_VERSION_VSC = 0xFF;
    private static final int VSC_DATA_MASK_CHAIR_SEATING_SYSTEM = 0xFF;
    private static final int VSC_DATA_MASK_STATUS_ACTUATOR = 1 << 0;
    private static final int VSC_DATA_MASK_STATUS_DRIVING = 1 << 1;
    /**
     * A raw tilt of 400 becomes 20.0 with this scale, or 40.0 with the alternate scale used for
     * chair types 10 and 11.
     */
    private static final double VSC_DATA_SCALE_TILT_ANGLE = 0.05;
    private static final double VSC_DATA_SCALE_TILT_ANGLE_ALT = 0.1;
    private static final double VSC_DATA_SCALE_LEG_ANGLE = 0.1;
    private static final double VSC_DATA_SCALE_BACK_ANGLE = 0.1;
    /**
     * Filtered lift at or above this value sets SeatUp; lift is compared unscaled.
     */
    private static final double VSC_SEAT_UP_LIMIT = 4.0;
    /**
     * Band widths for the hysteresis filters: lift must move more than 2.0 and angles more than
     * 0.8 before the output changes.
     */
    private static final double VSC_LINEAR_HYSTERES = 2.0;
    private static final double VSC_ANGLE_HYSTERES = 0.8;

    /**
     * One filter per quantity, each keeping its own band from frame to frame.
     */
    private HysteresFilter mFilterTilt = new HysteresFilter(VSC_ANGLE_HYSTERES);
    private HysteresFilter mFilterRecline = new HysteresFilter(VSC_ANGLE_HYSTERES);
    private HysteresFilter mFilterLegrest = new HysteresFilter(VSC_ANGLE_HYSTERES);
    private HysteresFilter mFilterLift = new HysteresFilter(VSC_LINEAR_HYSTERES);

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] incomingData = null;
        try{
            // The chunk arrives in the intent extra "data"; a failed write is only logged and
            // leaves incomingData null.
            incomingData = appendMessageToBuffer(intent.getByteArrayExtra("data"));
        }catch (IOException exception){
            Log.e(TAG, "IO Exception when writing to byte buffer");
        }

        // Null also means no complete frame is buffered yet, so nothing is decoded until the CR LF
        // arrives.
        if(incomingData != null){
            Map<Integer, Integer> values = decodeVscValueMessage(incomingData);
            // An empty map means the frame was rejected by framing or checksum checks.
            if (values.size() == 0) {
                return;
            }

            WheelchairInfo newInfo = extractAnglesFromValues(values);

            if(mListener != null && newInfo !=null){
                // call an even that new wheelchair data is available
                mListener.onIncomingData(newInfo);
            }
        }
    }

    /**
     * Holds bytes received but not yet returned as a frame; shared by appendMessageToBuffer and
     * flushBuffer.
     */
    private ByteArrayOutputStream mBLETransmissionData = new ByteArrayOutputStream();

    /**
     * Buffers the incoming data and returns the first complete frame,
     * terminated by the two bytes 0x0D 0x0A, or null if no frame is complete yet.
     *
     * @param frameData The incoming updated slot2 characteristic data.
     */
    private byte[] appendMessageToBuffer(byte frameData[]) throws IOException {

        // write the incoming data to the stream
        mBLETransmissionData.write(frameData);
        // The whole buffer is scanned from index 0 on every call, so a CR split across two chunks
        // is still matched.
        byte[] data = mBLETransmissionData.toByteArray();

        int end_of_message = -1;

        // find index of 0x0D 0x0A, break at first occurrence
        for(int i = 0; i< data.length; i++){
            // check if we have an EOM or a newline symbol
            if(data[i] == 0x0A && i > 0 && data[i-1] == 0x0D){
                end_of_message = i;
                break;
            }
        }

        if(end_of_message != -1){
            // found it, return now.  End of message is at index + 1
            byte[] message = Arrays.copyOfRange(data, 0, end_of_message + 1);
            // Reset and rewrite keep only the bytes after the terminator: a buffer "AB\r\nCD"
            // returns "AB\r\n" and keeps "CD".
            mBLETransmissionData.reset();
            // copy the rest of the data to the new output stream
            mBLETransmissionData.write(Arrays.copyOfRange(data, end_of_message + 1,data.length));

            // Only the first frame is returned; any further complete frame stays buffered until
            // the next broadcast.
            return message;
        }

        // no message found
        return null;
    }

    /**
     * Drops any partial frame; exceptions are ignored.
     */
    public void flushBuffer(){
        try{
            mBLETransmissionData.reset();
        } catch (Exception exception){

        }
    }

    /**
     * A frame is 'S', then payload, then 'K', two hex checksum digits, CR LF. Example
     * "S3:AK4C\r\n": bytes S,3,:,A,K sum to 332, and 332 & 0xFF = 0x4C matches "4C", giving key 3
     * = 10.
     */
    private Map<Integer, Integer> decodeVscValueMessage(byte[] message) {

        int length = message.length;
        // Six bytes is the shortest frame: 'S', 'K', two checksum digits, CR, LF.
        if (length < 6) {
            return new HashMap<>();
        }

        if (!(message[0] == 'S' && message[length - 2] == 0x0D && message[length - 1] == 0x0A)) {
            // message is malformed
            return new HashMap<>();
        }

        if (message[length - 5] != 'K') {
            // no checksum marker
            return new HashMap<>();
        }

        // The sum covers 'S' through 'K'. Bytes are signed, but the low 8 bits of the total are
        // unchanged.
        int sum = 0;
        for (int i = 0; i < length - 4; i++) {
            sum += message[i];
        }

        int checksum = sum & 0xFF;

        int receivedChecksum;
        try {
            // The two characters right after 'K' are read as a hex number.
            receivedChecksum = Integer.parseInt(new String(Arrays.copyOfRange(message, length - 4, length - 2)), 16);
        } catch (NumberFormatException exc) {
            // checksum is not a hex number
            return new HashMap<>();
        }
        if (checksum != receivedChecksum) {
            return new HashMap<>();
        }

        HashMap<Integer, Integer> values = new HashMap<>();
        // The payload lies between the leading 'S' and the 'K'.
        String decoded_message = new String(Arrays.copyOfRange(message, 1, length - 5));

        // Pairs are separated by 'S'; a piece without exactly one colon is skipped, and a repeated
        // key keeps its last value.
        String[] message_components = decoded_message.split("S");
        for (String component : message_components) {
            String[] key_value_pair = component.split(":");
            if (key_value_pair.length == 2) {
                try {
                    int key = Integer.parseInt(key_value_pair[0], 16);
                    int value = Integer.parseInt(key_value_pair[1], 16);

                    values.put(key, value);
                } catch (NumberFormatException exc) {
                    // A non-hex pair is logged and skipped; the other pairs are still kept.
                    Log.w(TAG, "failed to parse message with values"+key_value_pair[0] +" and "+ key_value_pair[1],exc);
                }
            }
        }

        return values;
    }

    private WheelchairInfo extractAnglesFromValues(Map<Integer, Integer> values){

        // Frames without tilt, or missing leg, back, lift or chair type, yield null, so the
        // listener is not called.
        if (!values.containsKey(VSC_DATA_MESSAGE_KEY_TILT_ANGLE)) {
            return null;
        }

        if (!(values.containsKey(VSC_DATA_MESSAGE_KEY_LEG_ANGLE)
                && values.containsKey(VSC_DATA_MESSAGE_KEY_BACK_ANGLE)
                && values.containsKey(VSC_DATA_MESSAGE_KEY_LIFT_HEIGHT)
                && values.containsKey(VSC_DATA_MESSAGE_KEY_CHAIR_TYPE))) {
            // Only respond if all values are present.
            return null;
        }
        // byteValue keeps only the low 8 bits of the chair type.
        byte chair_type = values.get(VSC_DATA_MESSAGE_KEY_CHAIR_TYPE).byteValue();
        double tilt_scale = (chair_type == 10 || chair_type == 11) ? VSC_DATA_SCALE_TILT_ANGLE_ALT : VSC_DATA_SCALE_TILT_ANGLE;

        double tilt = tilt_scale * values.get(VSC_DATA_MESSAGE_KEY_TILT_ANGLE);
        double legrest = VSC_DATA_SCALE_LEG_ANGLE * values.get(VSC_DATA_MESSAGE_KEY_LEG_ANGLE);
        double recline = VSC_DATA_SCALE_BACK_ANGLE * values.get(VSC_DATA_MESSAGE_KEY_BACK_ANGLE);
        double lift = values.get(VSC_DATA_MESSAGE_KEY_LIFT_HEIGHT);

        double tilt_f = mFilterTilt.filter(tilt);
        // Recline and leg rest are made relative to tilt: a back of 300 raw is 30.0, and minus a
        // tilt of 20.0 gives 10.0.
        double recline_f = mFilterRecline.filter(recline - tilt);
        double legrest_f = mFilterLegrest.filter(legrest - tilt);
        double lift_f = mFilterLift.filter(lift);

        WheelchairInfo info = new WheelchairInfo();
        // Each filtered value is rounded to the nearest whole number.
        info.TiltAngle = (int) Math.round(tilt_f);
        info.ReclineAngle = (int) Math.round(recline_f);
        info.LegRestAngle = (int) Math.round(legrest_f);
        info.Elevation = (int) Math.round(lift_f);
        info.SeatUp = lift_f >= VSC_SEAT_UP_LIMIT;

        // Status is optional; without it ActuatorActive and Driving keep their default false. Bit
        // 0 marks the actuator and bit 1 marks driving.
        if (values.containsKey(VSC_DATA_MESSAGE_KEY_STATUS)) {
            int status = values.get(VSC_DATA_MESSAGE_KEY_STATUS);
            info.ActuatorActive = (status & VSC_DATA_MASK_STATUS_ACTUATOR) != 0;
            info.Driving = (status & VSC_DATA_MASK_STATUS_DRIVING) != 0;
        }

        return info;
    }


    /**
     * Holds its output until the input leaves a band of width tresh. With 0.8: input 5.0 sets band
     * 4.2–5.0 and outputs 5.0; 4.5 still outputs 5.0; 4.0 moves the band to 4.0–4.8 and outputs
     * 4.0.
     */
    public static class HysteresFilter{
        public HysteresFilter(double tresh){
            mTresh = tresh;
        }

        public double filter(double newVal){
            if(newVal < mMin){
                mMin = newVal;
                mMax = newVal + mTresh;
                mVal = newVal;
            }
            else if (newVal > mMax){
                mMax = newVal;
                mMin = newVal - mTresh;
                mVal = newVal;
            }

            return mVal;
        }

        private final double mTresh;
        /**
         * The band starts collapsed at 0, so the first non-zero input always passes through.
         */
        private double mMin = 0.0;
        private double mMax = 0.0;
        private double mVal = 0.0;
    }
}

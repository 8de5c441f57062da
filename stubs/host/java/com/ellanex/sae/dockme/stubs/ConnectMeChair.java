/*
 * Stand-in for a first-generation wheelchair (its ConnectMe module), a device that can't be had here;
 * see BleChair. It advertises service 18ca0001-..., answers the connection-details read with its
 * status, owner window and chassis serial, accepts the take-ownership command "#TAKE" (and counts as
 * bonded from then on), acknowledges it with a notification once the app listens on RX, and then
 * notifies an "S..K.." frame of its seat whenever the seat moves.
 */
package com.ellanex.sae.dockme.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class ConnectMeChair extends BleChair {
    public static final UUID SERVICE = UUID.fromString("18ca0001-3751-4081-b17c-59f8e09fc175");
    private static final UUID TIMER = UUID.fromString("18ca0002-3751-4081-b17c-59f8e09fc175");
    private static final UUID RX = UUID.fromString("18ca0003-3751-4081-b17c-59f8e09fc175");
    private static final UUID TX = UUID.fromString("18ca0004-3751-4081-b17c-59f8e09fc175");
    private static final byte[] TAKE_OWNERSHIP = "#TAKE\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OWNERSHIP_RECEIVED = "%T0\r\n".getBytes(StandardCharsets.US_ASCII);

    public final String chassisNo;
    /** A chair held by another app refuses the take-ownership command. */
    public boolean refusesOwnership;
    private final BluetoothGattCharacteristic rx;
    private boolean owned;
    private int chairType = 3;
    /** Raw seat values as the chair reports them: angles in tenths (tilt in twentieths), lift in mm. */
    private int tilt;
    private int back;
    private int leg;
    private int lift;

    /** A chair that can be taken over at once (status 1, no owner window). */
    public ConnectMeChair(String address, String chassisNo) {
        this(address, chassisNo, 1, 0);
    }

    public ConnectMeChair(String address, String chassisNo, int status, int ownerWindowSeconds) {
        super(address, "ConnectMe " + chassisNo, SERVICE);
        this.chassisNo = chassisNo;
        BluetoothGattService service = service(SERVICE);
        characteristic(service, TIMER, BluetoothGattCharacteristic.PROPERTY_READ,
                connectionDetails(status, ownerWindowSeconds));
        rx = characteristic(service, RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
        characteristic(service, TX, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
    }

    /** Status in the top bit of the first byte, the owner window in seconds, two spare bytes, the serial. */
    private byte[] connectionDetails(int status, int ownerWindowSeconds) {
        byte[] serial = chassisNo.getBytes(StandardCharsets.US_ASCII);
        byte[] details = new byte[4 + serial.length];
        details[0] = (byte) (status << 7);
        details[1] = (byte) ownerWindowSeconds;
        System.arraycopy(serial, 0, details, 4, serial.length);
        return details;
    }

    /** Moves the seat: tilt, back and leg rest in degrees from horizontal, lift in mm. */
    public void moveSeat(double tiltDegrees, double backDegrees, double legDegrees, int liftMm) {
        tilt = (int) Math.round(tiltDegrees / 0.05);
        back = (int) Math.round(backDegrees / 0.1);
        leg = (int) Math.round(legDegrees / 0.1);
        lift = liftMm;
        if (owned) {
            notifyValue(rx, frame());
        }
    }

    /** "S" key:value pairs in hex, "K", the low byte of the sum of all bytes so far in hex, CR LF. */
    public byte[] frame() {
        String body = String.format(Locale.US, "S0:0S1:%XS2:%XS3:%XS4:%XS8:%XK", leg, back, tilt, lift, chairType);
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.US_ASCII)) {
            sum += b;
        }
        return (body + String.format(Locale.US, "%02X\r\n", sum & 0xFF)).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (refusesOwnership) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        if (characteristic.getUuid().equals(TX) && Arrays.equals(TAKE_OWNERSHIP, value)) {
            owned = true;
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    protected void onSubscribed(BluetoothGattCharacteristic characteristic) {
        if (owned && characteristic == rx) {
            notifyValue(rx, OWNERSHIP_RECEIVED);
        }
    }
}

/*
 * Stand-in for a second-generation wheelchair (its PowerPlatform module), a device that can't be had
 * here; see BleChair. It advertises the discovery service, serves its serial number (device
 * information 0x180A / 0x2A25), its seat (tilt, recline, leg rest in tenths of a degree, elevation)
 * as signed 16-bit little-endian values, and its light colour (R, G, B, mode). Reads and writes go
 * to its own state; a change is notified to an app that subscribed. It bonds when asked once the
 * user confirms the pairing (confirmPairing), unless it was made to refuse.
 */
package com.ellanex.sae.dockme.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.ellanex.sae.dockme.bluetoothNG.PowerPlatformUUIDs;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PowerPlatformChair extends BleChair {
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final int READ_WRITE_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final Map<PowerPlatformUUIDs.Characteristic, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public PowerPlatformChair(String address, String serialNumber, boolean acceptsBonding) {
        super(address, "PowerPlatform " + serialNumber, PowerPlatformUUIDs.Service.DISCOVERY_SERVICE.getUuid());
        shadowOf(device).setCreatedBond(acceptsBonding);
        service(PowerPlatformUUIDs.Service.DISCOVERY_SERVICE.getUuid());
        characteristic(service(DEVICE_INFORMATION), SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ,
                serialNumber.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService seat = service(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid());
        for (PowerPlatformUUIDs.Characteristic c : new PowerPlatformUUIDs.Characteristic[]{
                PowerPlatformUUIDs.Characteristic.RECLINE, PowerPlatformUUIDs.Characteristic.TILT,
                PowerPlatformUUIDs.Characteristic.ELEVATION, PowerPlatformUUIDs.Characteristic.LEGREST}) {
            characteristics.put(c, characteristic(seat, c.getUuid(), READ_WRITE_NOTIFY, int16(0)));
        }
        characteristics.put(PowerPlatformUUIDs.Characteristic.LIGHTCOLOR,
                characteristic(service(PowerPlatformUUIDs.Service.LIGHTING_CONTROL_SERVICE.getUuid()),
                        PowerPlatformUUIDs.Characteristic.LIGHTCOLOR.getUuid(), READ_WRITE_NOTIFY, new byte[]{0, 0, 0, 0}));
    }

    public static byte[] int16(int value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }

    /** The chair's current value of a characteristic. */
    public byte[] value(PowerPlatformUUIDs.Characteristic characteristic) {
        return characteristics.get(characteristic).getValue();
    }

    /** True while the app listens for changes of the characteristic. */
    public boolean notifies(PowerPlatformUUIDs.Characteristic characteristic) {
        return subscribed(characteristics.get(characteristic));
    }

    /** The chair moves: a seat value (tenths of a degree, or elevation) changes and is notified. */
    public void set(PowerPlatformUUIDs.Characteristic characteristic, int value) {
        notifyValue(characteristics.get(characteristic), int16(value));
    }

    /** The user confirms the system's pairing request: the bond state change is broadcast. */
    public void confirmPairing() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState())
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        notifyValue(characteristic, value);
        return BluetoothGatt.GATT_SUCCESS;
    }
}

/*
 * Base of the wheelchair stand-ins (a device, not rebuilt): a Bluetooth LE peripheral driven through
 * Robolectric's Bluetooth shadows. It serves its GATT services to the app's connections, and hands
 * every GATT callback to the app on the main looper after the call that caused it has returned, as
 * Android does. Subclasses say what the chair holds and how it answers writes and subscriptions.
 */
package com.ellanex.sae.dockme.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class BleChair {
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    /** While false the chair is out of reach: a connection to it never comes up. */
    public boolean inReach = true;
    private final UUID advertisedService;
    private final Set<BluetoothGattService> services = new HashSet<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected BleChair(String address, String name, UUID advertisedService) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        this.advertisedService = advertisedService;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
    }

    public String address() {
        return device.getAddress();
    }

    protected BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Sends one advertisement to each scan now running whose filters it matches. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                ScanCallback callback = scan.scanCallback();
                main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Flags, then the complete list of 128-bit service UUIDs (little-endian). */
    private byte[] advertisement() {
        ByteBuffer buffer = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        buffer.putLong(advertisedService.getLeastSignificantBits());
        buffer.putLong(advertisedService.getMostSignificantBits());
        return buffer.array();
    }

    private void onGattConnection(BluetoothGatt connection) {
        gatt = connection;
        app = shadowOf(connection).getGattCallback();
        subscribed.clear();
        for (BluetoothGattService service : services) {
            shadowOf(connection).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(connection).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(connection).setGattCallback(new Relay());
        if (inReach) {
            main.post(() -> app.onConnectionStateChange(connection, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }
    }

    /** The app's latest connection to the chair, or null. */
    public BluetoothGatt link() {
        return gatt;
    }

    /** The link drops, as when the chair briefly goes out of reach. */
    public void drop() {
        BluetoothGatt connection = gatt;
        main.post(() -> app.onConnectionStateChange(connection, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** True while the app holds an open connection that subscribed to the characteristic. */
    protected boolean subscribed(BluetoothGattCharacteristic characteristic) {
        return gatt != null && !shadowOf(gatt).isClosed() && subscribed.contains(characteristic.getUuid());
    }

    /** Notifies a new value to a subscribed app, as Android 13 and later deliver it. */
    protected void notifyValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        if (subscribed(characteristic)) {
            BluetoothGatt connection = gatt;
            byte[] copy = value.clone();
            main.post(() -> app.onCharacteristicChanged(connection, characteristic, copy));
        }
    }

    /** The chair's answer to a write; returns the GATT status. */
    protected abstract int onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Called once the app has turned notifications of the characteristic on. */
    protected void onSubscribed(BluetoothGattCharacteristic characteristic) {
    }

    /** Hands the shadows' GATT callbacks on to the app later on the main looper. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] copy = value.clone();
            main.post(() -> app.onCharacteristicRead(g, c, copy, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int result = onWrite(c, c.getValue());
            main.post(() -> app.onCharacteristicWrite(g, c, result));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean enabled = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
            main.post(() -> {
                app.onDescriptorWrite(g, d, status);
                if (enabled && subscribed.add(d.getCharacteristic().getUuid())) {
                    onSubscribed(d.getCharacteristic());
                }
            });
        }
    }
}

/*
 * Connects to a device, reads one characteristic from a service and returns the result as a
 * DeviceDescriptor through an RxJava Single, with a Completable for disconnecting. connect and
 * disconnect only start the work on the DeviceConnector and park their emitters in fields; the
 * delegate callbacks onConnected, onDisconnected and onFail finish them later. onConnected uses
 * the inherited bluetoothGatt field, gattCallback and readCharacteristicValue for the read. Each
 * callback copies the pending connect emitter and clears the field before emitting, so a connect
 * attempt ends with at most one success or error.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothCharacteristicNotFoundException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothConnectionFailedException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothInvalidStateException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothReadException;
import com.ellanex.sae.dockme.bluetoothNG.interfaces.IDeviceConnectorDelegate;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A class that connects to a device and reads its device information.
 */
public class SecondGenDeviceInfoGathererBluetooth extends BluetoothBaseDeviceLogic implements IDeviceConnectorDelegate {
    private static final String TAG = SecondGenDeviceInfoGathererBluetooth.class.getName();

    private final static UUID BLE_DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private final static UUID CHAR_MODEL_NUMBER = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private final static UUID CHAR_MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private final static UUID CHAR_COMMON_NAME = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");
    private final static UUID CHAR_SERIAL_NO = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private final static UUID CHAR_HARDWARE_VERSION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    /**
     * Created with this object as its delegate; onConnected later passes the inherited
     * gattCallback to setDelegate, and onDisconnected passes null.
     */
    private final DeviceConnector deviceConnector;

    /**
     * Emitter of the connect Single still waiting for a result; null when no connect is pending,
     * which is how every callback tells a live attempt from a finished one.
     */
    private SingleEmitter<DeviceDescriptor> connectEmitter;
    /**
     * Emitter of the disconnect Completable, completed when onDisconnected arrives.
     */
    private CompletableEmitter disconnectEmitter;

    public SecondGenDeviceInfoGathererBluetooth(Context serviceContext) {
        this.deviceConnector = new DeviceConnector(serviceContext, this);
    }

    /**
     * Fails at once with BluetoothInvalidStateException unless the connector reports disconnected,
     * which keeps a second call from replacing a pending emitter while the connector is busy.
     * Otherwise the Single completes only later, from a delegate callback.
     */
    public Single<DeviceDescriptor> connect(final String deviceMac, final Boolean allowAutoConnect) {
        return Single.create((emitter) -> {
            try {
                if(!this.deviceConnector.isDisconnected()) {
                    emitter.onError(new BluetoothInvalidStateException("Cannot initiate connection: DeviceConnector is not in a disconnected state."));
                    return;
                }

                Log.d(TAG, "Connecting to device with address " + deviceMac + " for gathering info");

                // Stored before calling connect so that a callback fired during or after the call
                // finds the emitter.
                this.connectEmitter = emitter;
                this.deviceConnector.connect(deviceMac, allowAutoConnect);
            } catch (Exception e) {
                // Clearing the field keeps a late callback from emitting on a Single that has
                // already failed.
                this.connectEmitter = null;
                emitter.onError(e);
            }
        });
    }

    /**
     * Completes at once if already disconnected; otherwise completion waits for onDisconnected.
     */
    public Completable disconnect() {
        return Completable.create((emitter) -> {
            if(this.deviceConnector.isDisconnected()) {
                emitter.onComplete();
                return;
            }

            Log.d(TAG, "Disconnecting from device");

            this.disconnectEmitter = emitter;

            this.deviceConnector.disconnect();
        });
    }

    /************************************************************************************************
     * IDeviceConnectorDelegate
     ***********************************************************************************************/

    @Override
    public void onConnected(BluetoothGatt gatt) {
        Log.d(TAG, "Connected to device with address " + gatt.getDevice().getAddress());

        // Kept in the inherited field, which the getService call below reads.
        this.bluetoothGatt = gatt;
        this.deviceConnector.setDelegate(this.gattCallback);

        // Get any of the characteristic to check connection
        BluetoothGattCharacteristic characteristic = null;
        // A missing service and a missing characteristic both end in the same branch, failing
        // connect with BluetoothCharacteristicNotFoundException; no disconnect is started here, so
        // the link stays up for the caller to close.
        BluetoothGattService service = bluetoothGatt.getService(BLE_DEVICE_INFO_SERVICE_UUID);
        if(service != null) {
            characteristic = service.getCharacteristic(CHAR_SERIAL_NO);
        }

        if(characteristic == null) {
            // Reading a device information char is not working, notify error
            SingleEmitter<DeviceDescriptor> emitter = this.connectEmitter;
            if(emitter != null) {
                this.connectEmitter = null;
                emitter.onError(new BluetoothCharacteristicNotFoundException());
            }
            return;
        }

        // Read the serial number
        // Runs on the io scheduler; any read error is replaced by BluetoothReadException, dropping
        // the original cause.
        readCharacteristicValue(characteristic)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (result) -> {
                            DeviceDescriptor descriptor = new SecondGenDeviceDescriptor();
                            // The identifier is the device address, the common name is whatever
                            // getName returns, and the serial number is the bytes in result.second
                            // decoded as UTF-8.
                            descriptor.setIdentifier(gatt.getDevice().getAddress());
                            descriptor.setCommonName(gatt.getDevice().getName());
                            descriptor.setSerialNumber(new String(result.second, StandardCharsets.UTF_8));

                            // The emitter may already be null if the link dropped during the read
                            // and onDisconnected failed the Single first.
                            SingleEmitter<DeviceDescriptor> emitter = this.connectEmitter;
                            if(emitter != null) {
                                this.connectEmitter = null;
                                emitter.onSuccess(descriptor);
                            }
                        },
                        (e) -> {
                            SingleEmitter<DeviceDescriptor> emitter = this.connectEmitter;
                            if(emitter != null) {
                                this.connectEmitter = null;
                                emitter.onError(new BluetoothReadException("Failed to read characteristic value"));
                            }
                        }
                );
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
        // Clears the delegate, dropping the gattCallback that onConnected handed to the connector.
        this.deviceConnector.setDelegate(null);

        // A disconnect before the descriptor is emitted fails connect with
        // BluetoothConnectionFailedException.
        SingleEmitter<DeviceDescriptor> connectEmitter = this.connectEmitter;
        if(connectEmitter != null) {
            this.connectEmitter = null;
            connectEmitter.onError(new BluetoothConnectionFailedException("The device was disconnected during the connection attempt."));
        }

        CompletableEmitter disconnectEmitter = this.disconnectEmitter;
        if(disconnectEmitter != null) {
            disconnectEmitter.onComplete();
        }
    }

    @Override
    public void onFail(Throwable throwable) {
        // Only a pending connect is failed here; a pending disconnect keeps waiting for
        // onDisconnected.
        SingleEmitter<DeviceDescriptor> emitter = this.connectEmitter;
        if(emitter != null) {
            this.connectEmitter = null;
            emitter.onError(throwable);
        }
    }

    @Override
    public void onData(UUID uuid, byte[] data) {
        // Ignored
    }
}

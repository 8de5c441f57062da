/*
 * Connects to a first-generation device, reads one characteristic of its device-info service and
 * turns the bytes into a FirstGenDeviceDescriptor delivered through a Single. connect stores the
 * subscriber's emitter and starts DeviceConnector; the delegate callbacks onConnected,
 * onDisconnected and onFail then settle it. Every path that settles the emitter first copies and
 * clears connectEmitter, so at most one result is delivered and later callbacks find nothing
 * pending.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothConnectMe;
import com.ellanex.sae.dockme.bluetooth.Slot2Data;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothCharacteristicNotFoundException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothConnectionFailedException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothInvalidStateException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothReadException;
import com.ellanex.sae.dockme.bluetoothNG.interfaces.IDeviceConnectorDelegate;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class FirstGenDeviceInfoGathererBluetooth extends BluetoothBaseDeviceLogic implements IDeviceConnectorDelegate {
    private static UUID BLE_DEVICE_INFO_SERVICE_UUID = UUID.fromString("18ca0001-3751-4081-b17c-59f8e09fc175");
    private static UUID CHAR_POSITION = UUID.fromString("18ca0002-3751-4081-b17c-59f8e09fc175");
    /**
     * Created with this object as delegate, so its connection callbacks arrive at the methods
     * below.
     */
    private final DeviceConnector deviceConnector;
    /**
     * Emitter of the attempt in progress; null when no attempt awaits a result.
     */
    private SingleEmitter<DeviceDescriptor> connectEmitter;
    private String TAG = FirstGenDeviceInfoGathererBluetooth.class.toString();

    public FirstGenDeviceInfoGathererBluetooth(Context context) {
        deviceConnector = new DeviceConnector(context, this);
    }

    public Single<DeviceDescriptor> connect(String identifier, Boolean secure){
        // Runs at subscription, so each subscriber starts its own attempt.
        return Single.create(emitter -> {
            try {
                // A second attempt while the connector is not disconnected fails at once with
                // BluetoothInvalidStateException.
                if (!deviceConnector.isDisconnected()) {
                    emitter.onError(new BluetoothInvalidStateException("Cannot initiate connection: DeviceConnector is not in a disconnected state."));
                    return;
                }

                // Stored before connecting so callbacks arriving during connect already find the
                // emitter.
                connectEmitter = emitter;
                deviceConnector.connect(identifier, secure);
            } catch (Exception e) {
                // Cleared so no later callback reports on an emitter that has already failed.
                connectEmitter = null;
                emitter.onError(e);
            }
        });
    }

    @Override
    public void onConnected(BluetoothGatt gatt) {
        //need to set this so we can regaster interests when the callback happen and dispatch them
        deviceConnector.setDelegate(gattCallback);
        //look up the device info characteristic and read it
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        // getService returns null when the device lacks the service; that case and a missing
        // characteristic both fail with BluetoothCharacteristicNotFoundException.
        BluetoothGattService bluetoothGattService = gatt.getService(BLE_DEVICE_INFO_SERVICE_UUID);
        if (bluetoothGattService != null) {
            bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(CHAR_POSITION);
        }

        if (bluetoothGattCharacteristic == null) {
            if (connectEmitter != null) {
                SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
                connectEmitter = null;
                emitter.onError(new BluetoothCharacteristicNotFoundException());
            }
            return;
        }

        // The read is subscribed on the io scheduler; the pair's second element carries the raw
        // bytes.
        readCharacteristicValue(bluetoothGattCharacteristic).subscribeOn(Schedulers.io()).subscribe(value -> {
            FirstGenDeviceDescriptor firstGenDeviceDescriptor = new FirstGenDeviceDescriptor();
            firstGenDeviceDescriptor.setIdentifier(gatt.getDevice().getAddress());
            firstGenDeviceDescriptor.setCommonName(gatt.getDevice().getName());
            final byte[] bytes = value.second;

            // Fewer than 12 bytes, e.g. 10, fails with reason connectMeToOld without parsing.
            if (bytes.length < 12) {
                if (connectEmitter != null){
                    SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
                    connectEmitter = null;
                    emitter.onError(new BluetoothConnectMe(BluetoothConnectMe.ConnectMeFailureReason.connectMeToOld));
                }
                return;
            }

            try {
                // Slot2Data supplies the serial number, sec and status code; an
                // UnsupportedEncodingException here fails with reason malformatedData.
                Slot2Data slot2Data = new Slot2Data(bytes);
                Log.d(TAG, "onCharacteristicRead: " + slot2Data.getSerialNo());
                firstGenDeviceDescriptor.setSec(slot2Data.getSec());
                firstGenDeviceDescriptor.setStatusCode(slot2Data.getStatusCode());
                firstGenDeviceDescriptor.setSerialNumber(slot2Data.getSerialNo());

                if (connectEmitter != null) {
                    SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
                    connectEmitter = null;
                    emitter.onSuccess(firstGenDeviceDescriptor);
                }
            } catch (UnsupportedEncodingException e) {
                if (connectEmitter != null){
                    SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
                    connectEmitter = null;
                    emitter.onError(new BluetoothConnectMe(BluetoothConnectMe.ConnectMeFailureReason.malformatedData));
                }
            }
        }, e -> {
            // The read's own error is replaced by a BluetoothReadException and not passed on.
            if (connectEmitter != null) {
                SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
                connectEmitter = null;
                emitter.onError(new BluetoothReadException("Failed to read characteristic value"));
            }
        });
    }

    @Override
    public void onData(UUID characteristicUUID, byte[] data) {
        //we don't do anything with data cause we don't subscribe to the device
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
        deviceConnector.setDelegate(null);
        // With an attempt pending, a disconnect fails it; otherwise only the delegate is cleared.
        if (connectEmitter != null) {
            SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
            connectEmitter = null;
            emitter.onError(new BluetoothConnectionFailedException("The device was disconnected during the connection attempt."));
        }
    }

    @Override
    public void onFail(Throwable throwable) {
        if (connectEmitter != null) {
            SingleEmitter<DeviceDescriptor> emitter = connectEmitter;
            connectEmitter = null;
            // The failure is passed on unchanged.
            emitter.onError(throwable);
        }
    }
}

/*
 * Wraps a DeviceConnector so that connection and disconnection become Completables, and addresses
 * GATT operations by service and characteristic UUID on top of the base class. connect and
 * disconnect park their emitter in a field, and the connector's callbacks onConnected,
 * onDisconnected and onFail later finish it. onConnected stores the BluetoothGatt and hands
 * gattCallback to the connector, so reads, writes and subscriptions only work between a connection
 * and the next disconnect. Values arriving through onData are pushed to a BehaviorSubject, which
 * replays the latest pair to each new observer.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothConnectionFailedException;
import com.ellanex.sae.dockme.bluetoothNG.interfaces.IDeviceConnectorDelegate;
import com.ellanex.sae.dockme.bluetoothNG.interfaces.IDeviceServiceDelegate;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.UUID;

public class BluetoothDeviceLogic extends BluetoothBaseDeviceLogic implements IDeviceConnectorDelegate, IDeviceServiceDelegate {

    private static final String TAG = BluetoothDeviceLogic.class.getName();
    private final DeviceConnector deviceConnector;
    private final BehaviorSubject<Pair<UUID, byte[]>> onValueChangeSubject = BehaviorSubject.create();
    /**
     * Each holds at most one pending connect or disconnect; a new call replaces the stored
     * emitter.
     */
    private CompletableEmitter connectionEmitter;
    private CompletableEmitter disconnectEmitter;

    public BluetoothDeviceLogic(Context context) {
        deviceConnector = new DeviceConnector(context, this);
        connectionEmitter = null;
        disconnectEmitter = null;
    }

    @Override
    public Completable connect(String deviceAddress, boolean reset) {
        return Completable.create(emitter -> {
            connectionEmitter = emitter;
            try {
                deviceConnector.connect(deviceAddress, reset);
            } catch (IllegalStateException e) {
                // Cleared before signalling, so a later connector callback does not finish this
                // emitter as well.
                connectionEmitter = null;
                emitter.onError(e);
            }
        });


    }

    @Override
    public Completable disconnect() {
       return disconnect(false);
    }

    /**
     * When not connected, completes at once. With reset, it completes right after asking the
     * connector to disconnect instead of waiting for onDisconnected, and clears the stored emitter
     * first so that callback does not complete it again.
     */
    public Completable disconnect(boolean reset) {
        return Completable.create(emitter -> {
            if(!isConnected()){
                emitter.onComplete();
            }else {
                disconnectEmitter = emitter;
                deviceConnector.disconnect();
                if(reset){
                    disconnectEmitter = null;
                    emitter.onComplete();
                }
            }
        });
    }

    public Completable bondToDevice() {

        // Completion is left to deviceConnector.bondToDevice, which receives this emitter
        // directly.
        return Completable.create(emitter -> {
            Log.d(TAG,"Start Bonding");
            deviceConnector.bondToDevice(emitter);
        });
    }


    @Override
    public boolean isConnected() {
        return deviceConnector.isConnected();
    }

    public boolean isBonded(String mac) {
        return deviceConnector.isBonded(mac);
    }


    @Override
    public Single<Pair<UUID, byte[]>> readValue(UUID serviceUUID, UUID characteristicUUID) {

        // Any failure along the chain, from a missing service to a failed read, becomes a pair of
        // the characteristic UUID and null, so this Single never errors.
        return getService(serviceUUID)
                .flatMap(service -> fetchCharacteristic(characteristicUUID, service))
                .flatMap(this::readCharacteristicValue)
                .onErrorReturn(error -> {
                    return new Pair<>(characteristicUUID, null);
                });


    }

    @Override
    public Completable subscribeOnCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Unlike readValue, lookup and subscription errors reach the subscriber.
        return  getService(serviceUUID)
                .flatMap(service -> fetchCharacteristic(characteristicUUID, service))
                .flatMapCompletable(this::subscribeOnCharacteristic);

    }
    @Override
    public  Completable writeValue(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        // Errors propagate as in subscribeOnCharacteristic, and the write completes on the GATT
        // write callback.
        return  getService(serviceUUID)
                .flatMap(service -> fetchCharacteristic(characteristicUUID, service))
                .flatMapCompletable(characteristic -> {
                    Log.d(TAG,"CALLING WRITE");
                    return writeCharacteristicValue(data, characteristic);
                });

    }

    @Override
    public Observable<Pair<UUID, byte[]>> getOnValueChangeObservable() {
        return onValueChangeSubject;
    }


    /**
     * The GATT is stored and the callback routed before the emitter completes, so work chained on
     * connect can use them at once. The emitter is copied and the field cleared first, so a
     * connect started from inside onComplete is not wiped.
     */
    @Override
    public void onConnected(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
        deviceConnector.setDelegate(gattCallback);

        CompletableEmitter emitter = connectionEmitter;
        if (emitter != null) {
            connectionEmitter = null;
            emitter.onComplete();
        }
    }

    /**
     * A disconnect during connecting fails the pending connect, while a pending disconnect
     * completes.
     */
    @Override
    public void onDisconnected(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = null;
        deviceConnector.setDelegate(null);
        CompletableEmitter emitter = connectionEmitter;
        if (emitter != null ) {
            connectionEmitter = null;
            emitter.onError(new BluetoothConnectionFailedException("Disconnected unexpectedly"));
        }
        CompletableEmitter pendingDisconnect = disconnectEmitter;
        if (pendingDisconnect != null ) {
            disconnectEmitter = null;
            pendingDisconnect.onComplete();
        }
    }

    /**
     * A failure also completes a pending disconnect rather than failing it.
     */
    @Override
    public void onFail(Throwable throwable) {
        CompletableEmitter emitter = connectionEmitter;
        if (emitter != null) {
            connectionEmitter = null;
            emitter.onError(throwable);
        }
        CompletableEmitter pendingDisconnect = disconnectEmitter;
        if (pendingDisconnect != null ) {
            disconnectEmitter = null;
            pendingDisconnect.onComplete();
        }
    }

    @Override
    public void onData(UUID characteristicUUID, byte[] data) {
        onValueChangeSubject.onNext(new Pair<>(characteristicUUID, data));
    }
}

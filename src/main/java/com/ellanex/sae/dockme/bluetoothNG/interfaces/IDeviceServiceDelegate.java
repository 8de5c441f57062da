/*
 * Service-level RxJava contract that connects to a device by address string rather than by a UUID
 * list. It then offers read, write and subscribe operations on characteristics, and values arrive
 * as UUID and byte-array pairs.
 */
package com.ellanex.sae.dockme.bluetoothNG.interfaces;

import android.util.Pair;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.UUID;

public interface IDeviceServiceDelegate {
    boolean isConnected();

    Completable connect(String deviceAddress, boolean autoRestart);

    Completable disconnect();

    Single<Pair<UUID, byte[]>> readValue(UUID serviceUUID, UUID characteristicUUID);

    Completable writeValue(UUID serviceUUID, UUID characteristicUUID, byte[] value);

    Completable subscribeOnCharacteristic(UUID serviceUUID, UUID characteristicUUID);

    Observable<Pair<UUID, byte[]>> getOnValueChangeObservable();
}

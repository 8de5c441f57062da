/*
 * Defines an RxJava contract for one Bluetooth device link: it connects, disconnects, reads,
 * writes and subscribes to characteristics, each addressed by a service UUID and a characteristic
 * UUID. Single operations return Completable or Single. Value changes and connection-state events
 * arrive on long-lived Observables.
 */
package com.ellanex.sae.dockme.bluetoothNG.interfaces;

import android.util.Pair;

import com.ellanex.sae.dockme.bluetoothNG.ConnectionStateEvent;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.UUID;

public interface IDeviceConnector {
    boolean isConnected();

    Completable connect(List<UUID> uuidList, boolean autoConnect);

    Completable disconnect();

    Single<Pair<UUID, byte[]>> readValue(final UUID serviceUuid, final UUID characteristicUuid);

    Completable writeValue(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    Observable<Pair<UUID, byte[]>> getOnValueChangeObservable();

    Completable subscribeOnCharacteristic(UUID serviceUuid, UUID characteristicUuid);

    Observable<ConnectionStateEvent> getConnectionChangedObservable();
}

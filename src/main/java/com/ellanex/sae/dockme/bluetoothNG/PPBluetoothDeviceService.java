/*
 * Bound Android service whose binder wraps one BluetoothDeviceLogic in RxJava calls to connect,
 * bond, read, write and subscribe to a power-platform device. connect registers the service itself
 * as connection-state listener for the device identifier. On a change to CONNECTED, the service
 * subscribes to seat and light notifications, then reads their current values and hands each value
 * to onData. The identifier kept by the binder is what disconnect and onDestroy use to unregister,
 * and onBind returns the same binder to every client, so all clients share that state.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothBondingException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PPBluetoothDeviceService extends Service implements DeviceConnectorStateListener {
    private final BluetoothDeviceBinder binder = new BluetoothDeviceBinder();
    private Disposable valueChangeSubscription;
    // Binder given to clients
    public class BluetoothDeviceBinder extends Binder {
        private final String TAG = BluetoothDeviceBinder.class.getName();

        //Used to hold onto the identifier from the connect method and used in the disconnect to unregister listeners
        private String identifier = null;
        // Method to connect to the device
        public Completable connectAndBond(String identifier) {
            // Connects unsecured, waits one second on the io scheduler once connected, then bonds.
            // Unlike connect, it neither stores the identifier nor registers the state listener.
            return bluetoothDeviceLogic.connect(identifier, false)
                    .delay(1000, TimeUnit.MILLISECONDS, Schedulers.io())
                    .andThen(bondToDevice());
        }
        // Method to connect to the device
        public Completable connect(String identifier, boolean secure) {
            // The identifier is stored and the listener registered before the bond check, so the
            // registration stays even when that check fails, until disconnect unregisters it.
            this.identifier = identifier;
            subscribeOnStateChange(identifier);
            // checkBonding runs now, at call time, not at subscription: an unbonded device yields
            // a Completable that fails with BluetoothBondingException without connecting.
            return checkBonding(identifier).andThen(
                    bluetoothDeviceLogic.connect(identifier, secure));
        }

        public Completable disconnect() {
            // Unregisters with the identifier from the latest connect call before disconnecting.
            unsubscribeOnStateChange(identifier);
            return bluetoothDeviceLogic.disconnect();
        }

        // Method to disconnect from the device
        public Completable disconnect(boolean unbond) {
            unsubscribeOnStateChange(identifier);
            return bluetoothDeviceLogic.disconnect();
        }

        public boolean isConnected() {
            return bluetoothDeviceLogic.isConnected();
        }

        public Completable bondToDevice() {
            return bluetoothDeviceLogic.bondToDevice();
        }

        public Completable loadInitialDeviceState() {
            // The reads are built and started only when the returned Completable is subscribed.
            return Completable.create(emitter -> {
                // Run several reads in sequence as a single Completable
                List<Single<Pair<UUID, byte[]>>> singles = new ArrayList<>();
                //read tilt, recline, legRest, elevation
                singles.add(bluetoothDeviceLogic.readValue(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.TILT.getUuid()));
                singles.add(bluetoothDeviceLogic.readValue(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.RECLINE.getUuid()));
                singles.add(bluetoothDeviceLogic.readValue(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.LEGREST.getUuid()));
                singles.add(bluetoothDeviceLogic.readValue(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.ELEVATION.getUuid()));
                //read the lights
                singles.add(bluetoothDeviceLogic.readValue(PowerPlatformUUIDs.Service.LIGHTING_CONTROL_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.LIGHTCOLOR.getUuid()));
                // Map each Single to a Completable for subscription
                List<Completable> chairConfig = new ArrayList<>();
                // Each read's value goes to onData and is then dropped; concat runs the reads one
                // at a time in list order, and the first failing read stops the rest and fails the
                // whole.
                for (Single<Pair<UUID, byte[]>> single : singles) {
                    chairConfig.add(
                            single.doOnSuccess(data -> bluetoothDeviceLogic.onData(data.first, data.second))
                                    .ignoreElement() // Convert Single to Completable
                    );
                }
                // Completion or the first error of the sequence settles the returned Completable.
                Completable.concat(chairConfig).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(emitter::onComplete, emitter::onError);
            });
        }

        public Single<List<Pair<BluetoothGattService, List<BluetoothGattCharacteristic>>>> listServiceCharacteristics() {
            // Emits success even when walking the services throws an exception, e.g. when
            // bluetoothGatt is null; the error is logged and the list built so far, possibly
            // empty, is emitted.
            return Single.create(emitter -> {
                List<Pair<BluetoothGattService, List<BluetoothGattCharacteristic>>> serviceCharacteristicsList = new ArrayList<>();

                try {
                    for (BluetoothGattService service : bluetoothDeviceLogic.bluetoothGatt.getServices()) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        serviceCharacteristicsList.add(new Pair<>(service, characteristics));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error listing services and characteristics: " + e.getMessage());
                }

                emitter.onSuccess(serviceCharacteristicsList);
            });
        }

        // Method to write to a characteristic
        public Completable writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
            return bluetoothDeviceLogic.writeValue(serviceUUID, characteristicUUID, value);
        }

        // Method to read a characteristic
        public Single<Pair<UUID, byte[]>> readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
            return bluetoothDeviceLogic.readValue(serviceUUID, characteristicUUID);
        }

        //on connection we need to subscribe to these updates so we can send notifications up to the UI
        public Completable subscribeToDeviceData() {
            // concatMapCompletable subscribes the operations one at a time, and delay postpones
            // each completion by 300 ms, so the five operations add about 1500 ms; an error is not
            // delayed.
            return Observable.fromIterable(getSubscriptionOperations(bluetoothDeviceLogic))
                    .concatMapCompletable(op -> op.delay(300, TimeUnit.MILLISECONDS)) // Delay between each subscription operation
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
        }

        /**
         * The list order (recline, legrest, elevation, tilt, then light color) is the order in
         * which the subscriptions run.
         */
        private List<Completable> getSubscriptionOperations(final BluetoothDeviceLogic bluetoothDeviceLogic) {
            List<Completable> listOfCompletable = new ArrayList<>();
            listOfCompletable.add(bluetoothDeviceLogic.subscribeOnCharacteristic(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.RECLINE.getUuid()));
            listOfCompletable.add(bluetoothDeviceLogic.subscribeOnCharacteristic(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.LEGREST.getUuid()));
            listOfCompletable.add(bluetoothDeviceLogic.subscribeOnCharacteristic(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.ELEVATION.getUuid()));
            listOfCompletable.add(bluetoothDeviceLogic.subscribeOnCharacteristic(PowerPlatformUUIDs.Service.SEAT_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.TILT.getUuid()));
            listOfCompletable.add(bluetoothDeviceLogic.subscribeOnCharacteristic(PowerPlatformUUIDs.Service.LIGHTING_CONTROL_SERVICE.getUuid(), PowerPlatformUUIDs.Characteristic.LIGHTCOLOR.getUuid()));
            return listOfCompletable;
        }

        private void subscribeOnStateChange(String identifier) {
            // The service itself serves both as the listener and as the context the shared
            // receiver is registered with.
            DeviceConnectorStateListenerHelper.registerConnectionStateListener(PPBluetoothDeviceService.this, identifier, PPBluetoothDeviceService.this);
        }

        private void unsubscribeOnStateChange(String identifier) {
            DeviceConnectorStateListenerHelper.unregisterConnectionStateListener(PPBluetoothDeviceService.this, identifier, PPBluetoothDeviceService.this);
        }

        // Method to check if a device is bonded
        private Completable checkBonding(String identifier) {
            // Evaluated once, when connect builds its chain.
            if (bluetoothDeviceLogic.isBonded(identifier)) {
                return Completable.complete();
            } else {
                return Completable.error(new BluetoothBondingException());
            }
        }

        public Observable<Pair<UUID, byte[]>> getOnValueChangeObservable() {
            return bluetoothDeviceLogic.getOnValueChangeObservable();
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    /**
     * Created when the service object is constructed, from DockMe.getContext() rather than from
     * the service itself; every binder call goes through it.
     */
    private BluetoothDeviceLogic bluetoothDeviceLogic = new BluetoothDeviceLogic(DockMe.getContext());

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Unregisters the listener for the identifier of the latest connect call; the device
            // itself is not disconnected here.
            binder.unsubscribeOnStateChange(binder.identifier);
        } catch (Exception e) {
            //we just want to not crash here because this is really odd and should never happen
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called by the shared receiver for each state broadcast carrying this service's identifier.
     * The sequence takes about 1.5 s of subscriptions with their delays, then one second, then the
     * reads, then a second delay that only postpones the empty completion callback.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
        // Only a change to CONNECTED triggers this. Notifications are subscribed first, then one
        // second later the initial reads run. The chain is not kept; a failure, e.g. a lost link,
        // is only logged.
        if (newState == ConnectionState.CONNECTED)
            //if connected we subscribe to the device data and load the initial state
            this.binder.subscribeToDeviceData().delay(1, TimeUnit.SECONDS).andThen(binder.loadInitialDeviceState()).delay(1, TimeUnit.SECONDS)
                    .subscribe(() -> {}, error -> Log.e(binder.TAG, "Subscribing to the device data failed", error));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }
}

/*
 * Turns the callback-based Android GATT API into RxJava Singles and Completables for reading,
 * writing and enabling notifications on characteristics. Each operation parks its emitter in a
 * queue keyed by characteristic UUID and then starts the GATT call. gattCallback later drains that
 * whole queue, so every waiter for a UUID receives the same result. A subclass must set
 * bluetoothGatt and route GATT events to gattCallback before any operation is subscribed.
 * getService and fetchCharacteristic resolve UUIDs to the objects the operations need, and nothing
 * runs until subscription, with each subscription starting its own request.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.util.Pair;

import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothConnectionFailedException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothReadException;
import com.ellanex.sae.dockme.utils.SizeTrackingConcurrentLinkedQueue;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BluetoothBaseDeviceLogic {

    private static final String TAG = "BaseDeviceService";
    // Request queues
    private final Map<UUID, SizeTrackingConcurrentLinkedQueue<SingleEmitter<Pair<UUID, byte[]>>>> readRequests = new ConcurrentHashMap<>();
    /**
     * Each map holds, per characteristic UUID, the emitters still waiting for a GATT callback.
     * Queues are created on first use and are emptied, not removed, when drained.
     */
    private final Map<UUID, SizeTrackingConcurrentLinkedQueue<CompletableEmitter>> writeRequests = new ConcurrentHashMap<>();
    private final Map<UUID, SizeTrackingConcurrentLinkedQueue<CompletableEmitter>> notificationRequests = new ConcurrentHashMap<>();
    private final Map<UUID, SizeTrackingConcurrentLinkedQueue<CompletableEmitter>> descriptorWriteRequests = new ConcurrentHashMap<>();
    private final CompositeDisposable disposeBag = new CompositeDisposable();
    /**
     * Handlers ignore events for UUIDs that have no queue, for example a read issued outside
     * readCharacteristicValue.
     */
    protected final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On success, every waiter gets a pair of the UUID and the raw value, which may be null.
        // On failure, each waiter gets its own BluetoothReadException carrying the status code.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            SizeTrackingConcurrentLinkedQueue<SingleEmitter<Pair<UUID, byte[]>>> requests = readRequests.get(uuid);
            if (requests == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                // Decodes with the platform default charset only for logging; waiters receive the
                // bytes unchanged.
                String characteristicValueString = value != null ? new String(value) : "null";
                Log.d(TAG, "Successfully read characteristic value for UUID: " + uuid);
                Log.d(TAG, "Characteristic Value: " + characteristicValueString);

                // Polls until empty, so a read queued while draining is answered by this same
                // callback.
                while (!requests.isEmpty()) {
                    SingleEmitter<Pair<UUID, byte[]>> current = requests.poll();

                    current.onSuccess(new Pair<>(uuid, value));
                }
            } else {
                Log.e(TAG, "Failed to read characteristic for UUID: " + uuid + ", status: " + status);

                while (!requests.isEmpty()) {
                    SingleEmitter<Pair<UUID, byte[]>> current = requests.poll();
                    current.onError(new BluetoothReadException("Failed to read characteristics error code:" + status));

                }
            }
        }

        // Success completes every waiter for the UUID. Failure fails all of them, including writes
        // issued after the one this callback answers.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            SizeTrackingConcurrentLinkedQueue<CompletableEmitter> requests = writeRequests.get(uuid);
            if (requests == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Successfully wrote characteristic value for UUID: " + uuid);

                while (!requests.isEmpty()) {
                    CompletableEmitter current = requests.poll();
                    current.onComplete();
                }
            } else {
                Log.e(TAG, "Failed to write characteristic for UUID: " + uuid + ", status: " + status);

                while (!requests.isEmpty()) {
                    CompletableEmitter current = requests.poll();
                    current.onError(new BluetoothReadException("Failed to write descriptor error code:" + status));
                }
            }
        }

        // Completion here is what lets subscribeOnCharacteristic go on to enable notifications
        // locally.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            String uuidString = descriptor.getUuid().toString();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Successfully wrote descriptor value for UUID: " + uuidString);
                // Keyed by the characteristic's UUID, as every notification descriptor is 0x2902.
                SizeTrackingConcurrentLinkedQueue<CompletableEmitter> requests = descriptorWriteRequests.get(uuid);
                if (requests == null) {
                    return;
                }
                while (!requests.isEmpty()) {
                    CompletableEmitter current = requests.poll();
                    current.onComplete();
                }
            } else {
                Log.e(TAG, "Failed to write descriptor for UUID: " + uuid + ", status: " + status);
                SizeTrackingConcurrentLinkedQueue<CompletableEmitter> requests = descriptorWriteRequests.get(uuid);

                while (!requests.isEmpty()) {
                    CompletableEmitter current = requests.poll();

                    current.onError(new BluetoothReadException("Failed to write descriptor error code:" + status));
                }
            }
        }
    };

    /**
     * A subclass sets and clears this. Every operation dereferences it, so an operation subscribed
     * while it is null ends in an error.
     */
    protected BluetoothGatt bluetoothGatt;

    /**
     * clear disposes the contents but keeps the bag usable, so it can be filled again.
     */
    public void disposeGarbage() {
        disposeBag.clear();
    }

    /**
     * Emits the UUID and value from the next read callback for this characteristic. Example: with
     * two subscriptions, if the second readCharacteristic call is refused while the queue holds 2,
     * that subscriber stays queued and receives the first read's result.
     */
    public Single<Pair<UUID, byte[]>> readCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        return Single.create(emitter -> {
            Log.d(TAG, "Start read characteristic value for " + characteristic.getUuid().toString());
            UUID uuid = characteristic.getUuid();
            readRequests
                    .computeIfAbsent(uuid, k -> new SizeTrackingConcurrentLinkedQueue<>())
                    .offer(emitter);

            SizeTrackingConcurrentLinkedQueue<SingleEmitter<Pair<UUID, byte[]>>> requests = readRequests.get(uuid);
            if (requests == null) {
                return;
            }
            // A read callback on another thread may already have answered this emitter between
            // offer and this check; in that case no new read is issued.
            if (requests.isEmpty()) {
                return;
            }
            // Each subscription issues its own read, even while an earlier read for the same UUID
            // is pending. One the stack refuses fails, unless that earlier read will answer it.
            if (!bluetoothGatt.readCharacteristic(characteristic) && requests.size() == 1) {
                // Removed before failing, so a later read callback does not signal it a second
                // time.
                requests.remove(emitter);
                emitter.onError(new BluetoothReadException("Failed to read characteristic"));
            }
        });


    }


    /**
     * Sets the value on the characteristic object, then asks the stack to write it, and completion
     * comes from onCharacteristicWrite. Unlike reads, any refusal or exception fails every waiter
     * for this UUID, not only the caller.
     */
    public Completable writeCharacteristicValue(byte[] data, BluetoothGattCharacteristic characteristic) {
        return Completable.create(emitter -> {
            Log.d(TAG, "Start write characteristic for " + characteristic.getUuid().toString());
            UUID uuid = characteristic.getUuid();
            writeRequests.computeIfAbsent(uuid, k -> new SizeTrackingConcurrentLinkedQueue<>()).offer(emitter);
            SizeTrackingConcurrentLinkedQueue<CompletableEmitter> requests = writeRequests.get(uuid);
            if (requests == null) {
                return;
            }
            if (requests.isEmpty()) {
                return;
            }

            // The catch also turns a null bluetoothGatt into this same failure for all waiters.
            try {
                Log.d(TAG, "writing..." + characteristic.getWriteType());
                // setValue must come before writeCharacteristic, which sends the characteristic's
                // current stored value.
                characteristic.setValue(data);
                boolean success = bluetoothGatt.writeCharacteristic(characteristic);
                if (!success) {
                    throw new Exception("write failed");
                }

            } catch (Exception e) {
                while (!requests.isEmpty()) {
                    CompletableEmitter current = requests.poll();
                    current.onError(new BluetoothReadException("Failed to write characteristic"));
                }
            }

        });

    }

    /**
     * Enables notifications in two steps. It writes the enable value to the configuration
     * descriptor, and only after that write is confirmed does it register the characteristic
     * locally with setCharacteristicNotification. It fails at once with
     * BluetoothConnectionFailedException when the characteristic has no such descriptor.
     */
    public Completable subscribeOnCharacteristic(BluetoothGattCharacteristic characteristic) {
        return Completable.create(emitter -> {
            UUID uuid = characteristic.getUuid();
            // Client Characteristic Configuration descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found");
                emitter.onError(new BluetoothConnectionFailedException("Descriptor not found"));
                return;
            }


            // Errors from the descriptor write, including a refused write, pass through unchanged
            // to this subscriber.
            writeDescriptor(descriptor).subscribe(() -> {
                Log.d(TAG, "Write descriptor completed");
                Log.d(TAG, "Subscribing to characteristic " + uuid.toString());
                boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, true);
                if (!success) {
                    Log.d(TAG, "Failed to set notification for characteristic " + uuid.toString());
                    emitter.onError(new BluetoothConnectionFailedException("Failed to set notification"));
                } else {
                    emitter.onComplete();
                }
            }, error -> {
                Log.d(TAG, "Failed to write descriptor");
                emitter.onError(error);
            });
        });
    }

    /**
     * Completes when onDescriptorWrite reports for this characteristic. Example: three concurrent
     * subscribes for one characteristic see queue sizes 1, 2 and 3; only the first starts a write,
     * and its callback completes all three.
     */
    private Completable writeDescriptor(BluetoothGattDescriptor descriptor) {
        return Completable.create(emitter -> {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Only the first waiter for a characteristic triggers a write. Later callers for it wait
            // for that same callback.
            descriptorWriteRequests.computeIfAbsent(uuid, k -> new SizeTrackingConcurrentLinkedQueue<>()).offer(emitter);
            SizeTrackingConcurrentLinkedQueue<CompletableEmitter> requests = descriptorWriteRequests.get(uuid);
            if (requests.size() == 1) {
                Log.d(TAG, "Writing to descriptor " + uuid.toString());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                // false means the stack did not start the write, e.g. while another one is pending.
                if (!bluetoothGatt.writeDescriptor(descriptor)) {
                    // Removed first, so a later callback for this characteristic does not signal
                    // it again.
                    requests.remove(emitter);
                    emitter.onError(new BluetoothReadException("Failed to write descriptor"));
                }
            }
        });


    }

    /**
     * Looks up a service among the GATT's discovered services; a null result becomes a plain
     * Exception naming the UUID.
     */
    protected Single<BluetoothGattService> getService(UUID serviceUUID) {
        return Single.create(emitter -> {
            BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
            if (service != null) {
                emitter.onSuccess(service);
            } else {
                emitter.onError(new Exception("Service not found: " + serviceUUID));
            }
        });
    }

    /**
     * Emits the first characteristic whose UUID equals the requested one; if none match, it emits
     * a plain Exception.
     */
    protected Single<BluetoothGattCharacteristic> fetchCharacteristic(UUID characteristicUUID, BluetoothGattService service) {
        return Single.create(emitter -> {
            Log.d(TAG, "Fetching characteristic");
            // Search the service's characteristics for the requested UUID
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(characteristicUUID)) {
                    emitter.onSuccess(characteristic);
                    return;
                }
            }
            emitter.onError(new Exception("Characteristic not found: " + characteristicUUID));
        });
    }
}

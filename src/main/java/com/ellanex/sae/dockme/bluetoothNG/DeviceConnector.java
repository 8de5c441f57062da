/*
 * Keeps one Bluetooth LE GATT link to one device, covering connection, a 30-second timeout,
 * service discovery, disconnection, automatic reconnection and bonding. connect opens GATT with a
 * single DelegatingGattCallback. A connected event starts service discovery, and only a successful
 * discovery sets CONNECTED and calls delegate.onConnected. A dropped link goes through
 * onDeviceDisconnected, which can call connect again. Each setState call broadcasts the new state,
 * the old state and the address. Lifecycle events and notifications go to the
 * IDeviceConnectorDelegate, while reads and writes go to a separately set BluetoothGattCallback.
 * bondToDevice needs connect to have set targetDevice first.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothBondingException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothConnectionFailedException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothInvalidStateException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothSecurityException;
import com.ellanex.sae.dockme.bluetoothNG.interfaces.IDeviceConnectorDelegate;

import io.reactivex.rxjava3.core.CompletableEmitter;

import java.util.UUID;

public class DeviceConnector {

    private static final String TAG = "DeviceConnector";
    /**
     * Action of the broadcast sent on every state change once a target device is known. The three
     * extras below carry the new state, the old state and the address.
     */
    public static final String BROADCAST_CONNECTION_STATE = "DeviceConnector.Broadcast.state";
    public static final String EXTRA_DEVICE_NEW_STATE = "com.ellanex.android.bluetooth.extra.EXTRA_DATA_NEW_STATE";
    public static final String EXTRA_DEVICE_OLD_STATE = "com.ellanex.android.bluetooth.extra.EXTRA_DATA_OLD_STATE";
    public static final String EXTRA_DEVICE_ADDRESS = "com.ellanex.android.bluetooth.extra.EXTRA_DEVICE_ADDRESS";
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Main-looper handler used only for the connection timeout, so the timeout runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DelegatingGattCallback delegatingGattCallback;
    private IDeviceConnectorDelegate delegate;
    private ConnectionState state;
    private BluetoothDevice targetDevice;
    private BluetoothGatt bluetoothGatt;
    private boolean autoReconnect;
    /**
     * Set to true at each connect and to false once services are discovered. A drop triggers a
     * reconnect only if the dropped link got that far.
     */
    private boolean firstConnect = true;
    /**
     * Holds only the most recently scheduled timeout, and every removeCallbacks call targets that
     * one.
     */
    private Runnable connectionTimeoutTask;
    private CompletableEmitter bondingEmitter; // To manage the completion of the bonding process


    public DeviceConnector(Context context, IDeviceConnectorDelegate delegate) {
        this.context = context;
        this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.delegate = delegate;
        // targetDevice is still null here, so this first DISCONNECTED is not broadcast.
        this.setState(ConnectionState.DISCONNECTED);
        this.autoReconnect = true; // should be default behaviour
        delegatingGattCallback = new DelegatingGattCallback(); // Initialize it here
    }

    public void connect(String address, boolean autoReconnect) throws IllegalStateException, BluetoothInvalidStateException {
        // Allowed only from DISCONNECTED or RECONNECTING; calling it while CONNECTING or CONNECTED
        // throws. A reconnect keeps RECONNECTING as its state during the attempt instead of
        // switching to CONNECTING, so listeners can tell the two apart.
        if (state != ConnectionState.DISCONNECTED && state != ConnectionState.RECONNECTING) {
            throw new IllegalStateException("Cannot connect: current state is " + state.getStringValue());
        }
        if (!bluetoothAdapter.isEnabled()) {
            this.setState(ConnectionState.DISCONNECTED);
            throw new BluetoothInvalidStateException("Bluetooth is not enabled.");
        }
        this.autoReconnect = autoReconnect;
        targetDevice = bluetoothAdapter.getRemoteDevice(address);
        if (state != ConnectionState.RECONNECTING) {
            this.setState(ConnectionState.CONNECTING);
        }

        // Reports the failure before the state change, and no timeout or GATT client is created
        // for this attempt.
        if (targetDevice == null) {
            handleBluetoothError(new Exception("Device not found"));
            this.setState(ConnectionState.DISCONNECTED);
            return;
        }

        // Scheduled before connectGatt. Connection, failure or disconnection removes it. Otherwise
        // it ends the attempt after 30 seconds.
        scheduleConnectionTimeout(targetDevice);

        Log.d(TAG, "Connecting"); 

        firstConnect = true;
        // A reconnect leaves the dropped link's client open, so it is closed before a new one.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the link may use the 1M or 2M PHY. Passing false for autoConnect
            // makes this a direct connection attempt rather than a background wait.
            bluetoothGatt = targetDevice.connectGatt(this.context, false, delegatingGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK);
        } else {
            bluetoothGatt = targetDevice.connectGatt(this.context, false, delegatingGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    private void scheduleConnectionTimeout(BluetoothDevice device) {
        // When it fires: the state becomes DISCONNECTED, the GATT client is disconnected and
        // closed, and the delegate gets onFail with the device name in the message.
        connectionTimeoutTask = () -> {
            this.setState(ConnectionState.DISCONNECTED);
            handler.removeCallbacks(connectionTimeoutTask);
            // The attempt ends here, so its client may not connect later behind the state.
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
            try {
                handleBluetoothError(new Exception("Connection timeout for device " + device.getName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        long TIMEOUT = 30000;  // 30s
        handler.postDelayed(connectionTimeoutTask, TIMEOUT);  // 30s timeout
    }

    public void disconnect() {
        // Disconnect on behalf of the user, which disables auto reconnect
        disconnect(true, false);
    }

    public void disconnect(boolean userInitiated) {
        // Only a disconnect the user asked for disables auto reconnect
        disconnect(userInitiated, true);
    }

    public boolean isBonded(String deviceAddress) {
        // Reads the bond state fresh for the given address. It does not depend on targetDevice or
        // on any connection.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.d(TAG, "Device is not bonded. Rebonding is required.");
            return false;
        } else {
            Log.d(TAG, "Device is bonded. Proceeding to connect.");
        }
        return true;
    }

    /**
     * A user-initiated disconnect turns auto reconnect off.
     */
    private void disconnect(boolean autoReconnectFlag, boolean forceDisconnect) {
        Log.d(TAG, "Disconnecting by user:" + autoReconnectFlag);
        // only when connecting, reconnecting or connected do something that trigger state change
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING) {
            // Closes the client and then calls onDeviceDisconnected itself, so the state ends at
            // DISCONNECTED or, if auto reconnect is still on, at RECONNECTING.
            this.setState(ConnectionState.DISCONNECTING);
            if (autoReconnectFlag) {
                autoReconnect = false; // disable auto reconnect when user disconnect manualy
            }
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                try {
                    onDeviceDisconnected(bluetoothGatt); // so the delegate always learns about the disconnection
                } catch (Exception e) {
                }
            }
        } else {
            // From DISCONNECTED or DISCONNECTING it only sets DISCONNECTED again, which still
            // sends a broadcast even when the state is unchanged.
            this.setState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Reached only from a successful service discovery, so isConnected is false between the link
     * coming up and discovery finishing.
     */
    private void onDeviceConnected(BluetoothGatt gatt) throws Exception {
        handler.removeCallbacks(connectionTimeoutTask);
        this.setState(ConnectionState.CONNECTED);
        firstConnect = false;
        if (delegate != null) {
            delegate.onConnected(gatt);
        }
    }

    /**
     * Clears the timeout and reports the error. It does not close the GATT client.
     */
    private void onDeviceFail(Throwable exception) {
        handler.removeCallbacks(connectionTimeoutTask);
        this.setState(ConnectionState.DISCONNECTED);
        if (delegate != null) {
            delegate.onFail(exception);
        }
    }

    private void onDeviceDisconnected(BluetoothGatt gatt) throws Exception {
        // The attempt is over, so its timeout may not fire on a later link.
        handler.removeCallbacks(connectionTimeoutTask);
        this.setState(ConnectionState.DISCONNECTED);
        if (delegate != null) {
            delegate.onDisconnected(gatt);
        }

        // Example: connect, discovery succeeds (firstConnect false), the link drops, and connect
        // runs with the same address. That connect resets firstConnect to true, so if the new
        // attempt drops before discovery, no further retry follows.
        if (autoReconnect && !firstConnect) {
            this.setState(ConnectionState.RECONNECTING);
            try {
                // The state is RECONNECTING here, so connect's state check passes. Bluetooth being
                // off is the only expected failure, handled below.
                connect(targetDevice.getAddress(), autoReconnect);
            } catch (BluetoothInvalidStateException e) {
                this.setState(ConnectionState.DISCONNECTED);
            }
        }
    }

    /**
     * Only notifies the delegate and leaves the state unchanged, so callers set the state
     * themselves.
     */
    private void handleBluetoothError(Exception e) {
        if (delegate != null) {
            delegate.onFail(e);
        }
    }

    private void onDataReceived(UUID characteristicUUID, byte[] data) {
        // Forward the received data to the delegate
        if (delegate != null) {
            delegate.onData(characteristicUUID, data);
        }
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public boolean isDisconnected() {
        return state == ConnectionState.DISCONNECTED;
    }

    /**
     * Sets the receiver of reads, writes and descriptor writes. This is separate from the
     * IDeviceConnectorDelegate passed to the constructor, which gets lifecycle events and
     * notifications.
     */
    public void setDelegate(BluetoothGattCallback delegate) {
        delegatingGattCallback.setDelegate(delegate);
    }

    private void setState(ConnectionState newState) {
        // Broadcasts on every call, including repeated identical states, but only once
        // targetDevice is set.
        ConnectionState previousState = state;
        state = newState;
        sendStateBroadcast(newState, previousState);
    }

    /**
     * BOND_NONE starts a new bond, BOND_BONDED completes the emitter at once, and BOND_BONDING
     * waits for the bond already under way. The receiver settles the emitter in the two waiting
     * cases.
     */
    public void bondToDevice(CompletableEmitter emitter) {
        if (targetDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            Log.d(TAG, "Device not bonded. Initiating bonding...");

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bondStateReceiver, filter); 

            bondingEmitter = emitter;

            // createBond returned false, so no broadcast will follow. The receiver is unregistered
            // here and the emitter fails with BluetoothBondingException.
            if (!targetDevice.createBond()) {
                Log.e(TAG, "Failed to initiate bonding.");
                context.unregisterReceiver(bondStateReceiver);
                bondingEmitter.onError(new BluetoothBondingException());
                bondingEmitter = null;
            }
        } else if (targetDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.d(TAG, "Device already bonded.");
            emitter.onComplete();
        } else {
            Log.d(TAG, "Bonding in progress...");
            // The bond under way ends with a bonded or failed broadcast, which settles the emitter.
            context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            bondingEmitter = emitter;
        }
    }

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other devices' bond changes are not this bond's outcome.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                    && targetDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                // A missing extra yields -1, which matches neither BOND_BONDED nor BOND_BONDING
                // and is handled as a failure.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // BONDED and failure both unregister the receiver, while BONDING keeps it
                // registered for the next broadcast.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    context.unregisterReceiver(bondStateReceiver);
                    Log.d(TAG, "Bonding successful");
                    bondingEmitter.onComplete();
                } else if (bondState == BluetoothDevice.BOND_BONDING) {
                    Log.d(TAG, "Still waiting for bonding");
                } else {
                    context.unregisterReceiver(bondStateReceiver);
                    Log.e(TAG, "Bonding failed");
                    bondingEmitter.onError(new BluetoothSecurityException());
                }
            }
        }
    };

    private void sendStateBroadcast(ConnectionState newState, ConnectionState oldState) {
        // Before the first connect there is no address to report, so state changes are not
        // broadcast.
        if (targetDevice == null) {
            return;
        }
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_DEVICE_NEW_STATE, newState);
        intent.putExtra(EXTRA_DEVICE_OLD_STATE, oldState);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, targetDevice.getAddress());
        context.sendBroadcast(intent);
    }

    /**
     * Internal class to handle scenarios , where the delegate arrives later
     */
    private class DelegatingGattCallback extends BluetoothGattCallback {
        /**
         * Checked for null on every forwarded event, so a delegate set at any time receives events
         * from then on.
         */
        private BluetoothGattCallback delegate;

        public void setDelegate(BluetoothGattCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // This method is called when there's a change in the connection state of the Bluetooth device.
            // The status parameter will be BluetoothGatt.GATT_SUCCESS if the operation was successful.
            if (newState == BluetoothProfile.STATE_CONNECTED) { // Check if device is connected
                // CONNECTED is not set yet. onServicesDiscovered finishes the connection or
                // reports a failure.
                boolean discoveryInitiated = gatt.discoverServices(); // Initiate service discovery
                Log.d(TAG, "Connected"); 
                if (!discoveryInitiated) {
                    Log.w(TAG, "Service discovery failed"); 
                    onDeviceFail(new BluetoothConnectionFailedException("Failed to initiate service discovery"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Code to handle device being disconnected
                try {
                    Log.d(TAG, "Disconnected" + " status:" + status + " newState:" + newState); 
                    onDeviceDisconnected(gatt);
                } catch (Exception e) {
                    Log.e("BluetoothGattCallback", "Error handling disconnection", e);
                    onDeviceFail(e);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Code to handle connection errors
                Log.d(TAG, "Connection Failed" + " status:" + status + " newState:" + newState);
                // Authentication and encryption errors become BluetoothSecurityException, and
                // every other status becomes BluetoothConnectionFailedException with the status
                // code.
                switch (status) { 
                    case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                        onDeviceFail(new BluetoothSecurityException()); //  If the status code indicates an encryption or authentication error.
                        break;
                    default:
                        onDeviceFail(new BluetoothConnectionFailedException("GATT error status: " + status)); // For other errors
                        break;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Only here does the link count as connected. A failed discovery goes to onDeviceFail
            // with the link still open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Blutooth is ready ...
                try {
                    onDeviceConnected(gatt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                onDeviceFail(new BluetoothConnectionFailedException("Failed to fetch services"));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // No super call: the default calls the three-argument overload below, which would hand
            // the same read on a second time.
            if (delegate != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    delegate.onCharacteristicRead(gatt, characteristic, value, status);
                } else {
                    delegate.onCharacteristicRead(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (delegate != null) {
                // On API 33 and later the value is read from the characteristic and passed on
                // through the four-argument form, so the delegate sees the same call shape
                // whichever overload runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    byte[] value = characteristic.getValue();
                    delegate.onCharacteristicRead(gatt, characteristic, value, status);
                } else {
                    delegate.onCharacteristicRead(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // No super call: the default calls the two-argument overload below, which would hand
            // the same value on a second time.
            onDataReceived(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Handle the notification here
            byte[] value = characteristic.getValue();
            // Notifications bypass the GATT delegate and go to the connector delegate's onData as
            // the characteristic UUID and raw bytes.
            onDataReceived(characteristic.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (delegate != null) {
                // Passed on unchanged, including a failing status, so the GATT delegate decides
                // how to handle errors.
                delegate.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        // This method is called when a write operation is completed (successful or not).
        // Based on the status parameter, you can handle the result.
        // - If status == BluetoothGatt.GATT_SUCCESS, the write was successful.
        // - If status == BluetoothGatt.GATT_FAILURE (or any other error status), there was an error.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "DelegatingGattCallback: onCharacteristicWrite - status: " + status);
            if (delegate != null) {
                // Called with both success and failure statuses, and the status is passed on as
                // is.
                delegate.onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }
}

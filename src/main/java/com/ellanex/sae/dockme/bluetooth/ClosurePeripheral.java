package com.ellanex.sae.dockme.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothOperationTimedOut;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothUnavailable;
import com.ellanex.sae.dockme.utils.TimeoutHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract class which provides access to bluetooth characteristics, connection and disconnection api
 */
public abstract class ClosurePeripheral extends BluetoothGattCallback {

    protected final Context mContext;
    protected final BluetoothDevice mPeripheral;
    private static final String TAG = "ClosurePeripheral";
    /** Default Timeout for all operation except connection **/
    protected static final long DEFAULT_TIMEOUT = 10000;

    /** Connection Related variables **/
    private TimeoutHandler mConnectionTimeoutTimer;
    /**
     * Pending connect callbacks. Non-null only while a connect attempt is open. Every path that
     * ends the attempt (success, failure, timeout, disconnect) sets it back to null, so its
     * callbacks run once.
     */
    private ConnectPeripheralRequest mConnectRequest;

    /**
     * Interface for asynchronous callbacks for the  connect() method.
     */
    public interface ConnectPeripheralCallback
    {
        /**
         * Called when connection to device is done successfully/ unsuccessfully
         * @param result The result is a Void, which is represented by null if a failure occurred.
         */
        void on(BTResult<Void> result);
    }

    /** Read Characteristic Variables **/
    private TimeoutHandler mReadCharTimeoutTimer;
    /**
     * Pending reads keyed by characteristic UUID. Several reads of the same characteristic share
     * one entry, and one completion answers them all.
     */
    private HashMap<UUID, ReadCharacteristicRequest> mReadCharRequests;
    public interface ReadCharacRequestCallback
    {
        /** Called when reading a characteristic successfully/unsucessfully.
         * @param result The result is the data of the characteristic or null if an error occurred.
         */
        void onData(BTResult<byte[]> result);
    }


    /** Write Characteristic Requests **/
    private TimeoutHandler mWriteCharTimeoutTimer;
    /**
     * Pending writes keyed by characteristic UUID. Writes to the same characteristic share one
     * entry until a completion or failure removes it.
     */
    private HashMap<UUID, WriteCharacteristicRequest> mWriteCharRequest;
    public interface WriteCharacteristicCallback
    {
        /** Called when writing a characteristic successfully/ unsuccessfully.
         * @param result The result is the data of the characteristic or null if an error occurred.
         */
        void onCharacteristicRead(BTResult<byte[]> result);
    }


    /** Characteristic Notification Related Variables **/
    private TimeoutHandler mUpdateNotificationTimeoutTimer;
    /**
     * Notification requests keyed by characteristic UUID. An entry stays until the first value
     * change of that characteristic or the timeout, not until the descriptor write.
     */
    private HashMap<UUID, UpdateNotificationStateRequest> mUpdateNotificationStateRequests;
    public interface UpdateNotificationStateCallback
    {
        /** Called after a notification status is changed successfully/ unsuccessfully.
         * @param result The result is a Void, which is represented by null if an error occurred.
         */
        void onNewState(BTResult<Void> result);
    }

    /** Broadcasted intent actions indicating data handling events **/
    public final static String INTENT_DATA_AVAILABLE =
            "com.ellanex.bluetooth.le.INTENT_DATA_AVAILABLE";

    /** GATT Objects **/
    private BluetoothGatt mBluetoothGatt;

    /** Current connection state (BluetoothProfile.STATE_* values) **/
    protected int mConnectionState;

    /**
     * Hook for subclasses. It runs after this class has handled a GATT connection state change,
     * including its own disconnect cleanup.
     */
    protected abstract void onConnectionStateChange(int status, int newState);

    /**
     * The state starts as STATE_CONNECTING, so discoverServices and readCharacteristic throw until
     * service discovery has succeeded.
     */
    public ClosurePeripheral(Context context, BluetoothDevice peripheral)
    {
        mContext = context;
        mPeripheral = peripheral;
        mConnectRequest = null;
        mBluetoothGatt = null;
        mConnectionTimeoutTimer = new TimeoutHandler();
        mReadCharTimeoutTimer = new TimeoutHandler();
        mWriteCharTimeoutTimer = new TimeoutHandler();
        mUpdateNotificationTimeoutTimer = new TimeoutHandler();
        mReadCharRequests = new HashMap<UUID, ReadCharacteristicRequest>();
        mWriteCharRequest = new HashMap<UUID, WriteCharacteristicRequest>();
        mUpdateNotificationStateRequests = new HashMap<UUID, UpdateNotificationStateRequest>();
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
    }

    /**
     *  Connect to peripheral device
     * @param connectTimeout Connection timeout in units of 5 seconds; if not positive, the default timeout is used
     * @param cb Interface for connect periperhal callbacks
     */
    public void connect(long connectTimeout, ConnectPeripheralCallback cb)
    {
        Log.d(TAG, "Connecting to Device");
        // Without LE support the callback gets an unsupported error at once, and no GATT
        // connection is attempted.
        if (!this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            cb.on(new BTResult<Void>(new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.unsupported)));
            return;
        }
        // Example: connectTimeout 3 gives 15000 ms; 0 or a negative value gives DEFAULT_TIMEOUT of
        // 10000 ms.
        long timeout = connectTimeout > 0 ? connectTimeout * 5000 : DEFAULT_TIMEOUT;
        connectToDevice(timeout, cb);
    }

    /**
     *  Disconnect the peripheral device
     * @param reason Gatt disconnection Reason
     */
    public void disconnect(final BluetoothError reason)
    {
        Log.d(TAG, "Disconnected");
        // Marked disconnected before any callback runs, so readCharacteristic and discoverServices
        // called from those callbacks throw.
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (mBluetoothGatt != null)
        {
            try {
                mBluetoothGatt.disconnect();
                // The field is nulled after close, so setCharacteristicNotification reports an
                // error instead of using a closed client.
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            catch (NullPointerException ex)
            {}
        }
        if(mConnectRequest != null)
        {
            mConnectRequest.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.disconnectPeripheral));
            mConnectRequest = null;
        }

        // Pending writes and reads are answered here. The notification map is emptied without
        // calling its callbacks, which their own timeout answers.
        for (Map.Entry<UUID, WriteCharacteristicRequest> entries : mWriteCharRequest.entrySet()) {
            Log.d(TAG, "Removing WriteCharReq");
            entries.getValue().invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.disconnectPeripheral));
        }
        for (Map.Entry<UUID, ReadCharacteristicRequest> entries : mReadCharRequests.entrySet()) {
            entries.getValue().invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.disconnectPeripheral));
        }
        mReadCharRequests.clear();
        mWriteCharRequest.clear();
        mUpdateNotificationStateRequests.clear();
    }

    /**
     *  Discover Services hosted by connected bluetooth device
     * @param serviceUUID Service Identifier
     */
    protected BluetoothGattService discoverServices(UUID serviceUUID)  throws BluetoothError
    {
        // Valid only after onServicesDiscovered succeeded. STATE_CONNECTED is set there, not on
        // the link-level connect event.
        if(mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.connectPeripheral);
        }
        return mBluetoothGatt.getService(serviceUUID);
    }

    /**
     *  Connect to Gatt Server :: Start Timer For Connection Timeout
     * @param timeout timeout for successful gatt connection
     * @param cb Interface for connect periperhal callbacks
     */
    private void connectToDevice(long timeout, ConnectPeripheralCallback cb)
    {
        // Already connected: report success at once without opening a new GATT client.
        if(mConnectionState == BluetoothProfile.STATE_CONNECTED)
        {
            cb.on(new BTResult<Void>((Void) null));
            return;
        }
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // A new request replaces any pending one rather than adding to it.
        mConnectRequest = new ConnectPeripheralRequest(cb);
        // A client still open from an earlier attempt is closed before a new one is made.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect false makes a direct connection attempt. TRANSPORT_LE asks for a low-energy
        // link on dual-mode devices.
        mBluetoothGatt = mPeripheral.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);

        // onServicesDiscovered or a disconnect event stops this timer. If it fires first, the
        // callbacks get a connectPeripheral timeout and the link is torn down.
        mConnectionTimeoutTimer.startTimer(timeout, new Runnable() {
            public void run(){
                Log.d(TAG, "Connecting timeout");
                if(mConnectRequest != null)
                {
                    // Cleared before invoking, so the disconnect below does not report the same
                    // request a second time.
                    ConnectPeripheralRequest req = mConnectRequest;
                    mConnectRequest = null;
                    req.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.connectPeripheral));
                }

                disconnect(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.connectPeripheral));
            }
        });
    }

    /**
     * Read Characteristic from connected bluetooth device
     * @param characteristic characteristic to be read
     * @param cb Interface to Read Callback from Connected Peripheral
     */
    protected void readCharacteristic(final BluetoothGattCharacteristic characteristic, ReadCharacRequestCallback cb) throws BluetoothError
    {
        if(mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.connectPeripheral);
        }

        // A callback joins an existing entry for the same UUID. The read is still issued again,
        // and the first completion answers all callbacks, including one whose read was refused.
        ReadCharacteristicRequest req = mReadCharRequests.get(characteristic.getUuid());
        if(req != null) {
            req.add(cb);
        }
        else {
            mReadCharRequests.put(characteristic.getUuid(), new ReadCharacteristicRequest(cb));
        }

        try {
            // false means the stack did not start the read. Unless an earlier read for the UUID is
            // pending, the callbacks fail at once and the entry is dropped.
            if (!mBluetoothGatt.readCharacteristic(characteristic) && req == null) {
                mReadCharRequests.get(characteristic.getUuid()).invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.readCharacteristic));
                mReadCharRequests.remove(characteristic.getUuid());
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "Read characteristic failed");
        }

        // On expiry only a still-pending, non-empty entry for this UUID is failed. A completed
        // read has already removed its entry.
        mReadCharTimeoutTimer.startTimer(DEFAULT_TIMEOUT, new Runnable() {
            public void run(){
                Log.d(TAG, "Read characteristics timed out");
                ReadCharacteristicRequest req = mReadCharRequests.get(characteristic.getUuid());
                if(req != null && !req.isEmpty())
                {
                    req.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.readCharacteristic));
                    mReadCharRequests.remove(characteristic.getUuid());
                }
            }
        });
    }

    /**
     * Write data to characteristic
     * @param characteristic characteristic where data needs to be written
     * @param data data to be written
     * @param cb Interface to Write Callback from Connected Peripheral
     */
    protected void writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] data, WriteCharacteristicCallback cb)
    {
        // The value is stored on the characteristic before queueing because writeCharacteristic
        // sends the characteristic's stored value.
        characteristic.setValue(data);

        WriteCharacteristicRequest req = mWriteCharRequest.get(characteristic.getUuid());
        if(req != null) {
            req.add(cb);
        }
        else {
            mWriteCharRequest.put(characteristic.getUuid(), new WriteCharacteristicRequest(cb));
        }

        try {
            // false means the write was not started. The callbacks fail at once and no timeout is
            // armed.
            if(!mBluetoothGatt.writeCharacteristic(characteristic))
            {
                Log.d(TAG, "Failed to write Characteristic " + new String(data));
                req = mWriteCharRequest.get(characteristic.getUuid());
                req.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.writeCharacteristic));
                mWriteCharRequest.remove(characteristic.getUuid());
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception, including SecurityException when a permission is missing, fails the
            // callbacks and skips the timer.
            Log.d(TAG, "Call requires permission which may be rejected by user: code should explicitly check to see if permission is available (with checkPermission) or explicitly handle a potential SecurityException");
            req = mWriteCharRequest.get(characteristic.getUuid());
            mWriteCharRequest.remove(characteristic.getUuid());
            if (req != null) {
                req.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.writeCharacteristic));
            }
            return;
        }

        mWriteCharTimeoutTimer.startTimer(DEFAULT_TIMEOUT, new Runnable() {
            public void run(){
                Log.d(TAG, "Write characteristics timed out");
                WriteCharacteristicRequest req = mWriteCharRequest.get(characteristic.getUuid());
                // Fails only an entry that is still pending. A completed write removed its entry
                // in onCharacteristicWrite.
                if(req != null && req.size() != 0)
                {
                    req.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.writeCharacteristic));
                    mWriteCharRequest.remove(characteristic.getUuid());
                }
            }
        });
    }

    /**
     * Change Notification mode for notifying changes on indication
     * @param characteristic characteristic for which notifications must be received
     * @param clientCharacteristicConfiguration Descriptor value for configuring notification
     * @param cb Interface to Notification Status change Callback from Connected Peripheral
     */
    protected void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, String clientCharacteristicConfiguration, final UpdateNotificationStateCallback cb){
        Log.d(TAG, "Setting notification for Characteristic");
        if (mBluetoothGatt == null) {
            cb.onNewState(new BTResult<Void>(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.updateNotificationStatus)));
            return;
        }

        UpdateNotificationStateRequest req = mUpdateNotificationStateRequests.get(characteristic.getUuid());
        if(req != null) {
            req.add(cb);
        }
        else {
            mUpdateNotificationStateRequests.put(characteristic.getUuid(), new UpdateNotificationStateRequest(cb));
        }

        // The descriptor UUID comes from the caller as a string; UUID.fromString throws
        // IllegalArgumentException on a malformed value. The value written is always
        // ENABLE_NOTIFICATION_VALUE.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(clientCharacteristicConfiguration));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);

        // On expiry only this cb is told, and the whole entry for the UUID is dropped, including
        // other callbacks queued on it.
        mUpdateNotificationTimeoutTimer.startTimer(DEFAULT_TIMEOUT, new Runnable() {
            public void run(){
                mUpdateNotificationStateRequests.remove(characteristic.getUuid());
                cb.onNewState(new BTResult<Void>(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.updateNotificationStatus)));
            }
        });
    }

    /***  Gatt Callbacks **/
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A link-level connect only starts service discovery. The connect callback and
        // STATE_CONNECTED wait for onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");
            // Attempts to discover services after successful connection.
            if(mConnectRequest != null) {
                // If discovery cannot start, the request is failed and cleared before disconnect,
                // so it is reported once.
                if (!mBluetoothGatt.discoverServices()) {
                    Log.e(TAG, "Failed to discover Services");
                    mConnectRequest.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.discoverServices));
                    mConnectRequest = null;
                    disconnect(null);
                }
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Device Disconnected with status "+ status);
            mConnectionState = newState;
            // Stopped so the connect timeout cannot fire after the disconnect has been handled.
            mConnectionTimeoutTimer.stopTimer();
            // disconnect already answers and clears a pending connect request. The check below
            // applies only if one was set again during those callbacks.
            disconnect(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.writeDescriptor));
            ConnectPeripheralRequest req = mConnectRequest;
            if(req != null)
            {
                mConnectRequest = null;
                req.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.disconnectPeripheral));
            }
        }

        // The subclass hook runs after the cleanup above, for every new state.
        onConnectionStateChange(status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "Services discovered");
        // Discovery ends the connect attempt whatever its status, so the timeout is cancelled
        // either way.
        mConnectionTimeoutTimer.stopTimer();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mConnectionState = BluetoothProfile.STATE_CONNECTED;
            if(mConnectRequest != null) {
                mConnectRequest.invokeCallbacks();
                mConnectRequest = null;
            }
        }
        else {
            // A failed discovery only changes state here. The GATT client stays open until
            // disconnect is called.
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            if(mConnectRequest != null) {
                mConnectRequest.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.discoverServices));
                mConnectRequest = null;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "Reading characteristic");
        mReadCharTimeoutTimer.stopTimer();
        ReadCharacteristicRequest readCharReq = mReadCharRequests.get(characteristic.getUuid());

        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            if(readCharReq != null) {
                readCharReq.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.readCharacteristic));
                mReadCharRequests.remove(characteristic.getUuid());
            }
            return;
        }
        // getValue is read inside the callback, where it holds the value just received.
        byte[] data = characteristic.getValue();
        if(readCharReq != null) {
            readCharReq.invokeCallbacks(data);
            mReadCharRequests.remove(characteristic.getUuid());
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        Log.d(TAG, "onDescriptorWrite");
        // Initiat Notification for Characteristic
        if(status == BluetoothGatt.GATT_SUCCESS)
        {
            // Notifications are switched on locally only after the peripheral accepted the
            // descriptor write, and only while a request for that characteristic is pending.
            UpdateNotificationStateRequest req = mUpdateNotificationStateRequests.get(descriptor.getCharacteristic().getUuid());
            if(req != null) {
                Log.d(TAG, "Enable notifications.....");
                mBluetoothGatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.d(TAG, "onCharacteristicWrite");
        mWriteCharTimeoutTimer.stopTimer();
        WriteCharacteristicRequest writeCharReq = mWriteCharRequest.get(characteristic.getUuid());
        // Removed before the callbacks run, so a write issued from a callback starts a new request
        // instead of joining this finished one.
        mWriteCharRequest.remove(characteristic.getUuid());
        if(status != BluetoothGatt.GATT_SUCCESS) {
            if (writeCharReq != null) {
                writeCharReq.invokeCallbacks(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.writeCharacteristic));
            }
            return;
        }

        if( writeCharReq != null) {
            writeCharReq.invokeCallbacks(characteristic.getValue());
        }
    }

     @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // The first change after a subscription completes that request, and its value is not
        // broadcast.
        mUpdateNotificationTimeoutTimer.stopTimer();
        UpdateNotificationStateRequest updateNotificationStateReq = mUpdateNotificationStateRequests.get(characteristic.getUuid());
        if(updateNotificationStateReq != null)
        {
            mUpdateNotificationStateRequests.remove(characteristic.getUuid());
            updateNotificationStateReq.invokeCallbacks();
        }
        else {
            // Later changes are broadcast locally with the raw bytes under the extra "data". The
            // extra is left out when the value is null.
            final Intent intent = new Intent();
            intent.setAction(INTENT_DATA_AVAILABLE);
            // Add extra
            byte[] data = characteristic.getValue();
            if (data != null)
            {
                intent.putExtra("data", data);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}

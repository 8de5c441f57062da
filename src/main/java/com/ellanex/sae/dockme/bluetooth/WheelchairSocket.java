/*
 * Drives a Bluetooth LE wheelchair link on top of ClosurePeripheral. connect opens the GATT link,
 * finds the service and reads the timer characteristic into Slot2Data. Unless told to skip, it
 * then waits out any owner window, and hookupToDataStream writes the take-ownership command and
 * enables notifications on the RX characteristic. The status code, serial number and owner window
 * from the latest slot 2 read are cached in fields that getConnectionDetails also refreshes. Each
 * step reports through a callback with a BTResult, and every failure path in connect and
 * hookupToDataStream sets the disconnected state before calling back.
 */
package com.ellanex.sae.dockme.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothCharacteristicNotFound;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothConnectMe;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothOperationTimedOut;
import com.ellanex.sae.dockme.models.ResolvableObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

public class WheelchairSocket extends ClosurePeripheral implements ResolvableObject {

    /**
     * Each UUID string is parsed with UUID.fromString at the point of use.
     */
    public static final String BLE_V1_SERVICE_UUID = "18ca0001-3751-4081-b17c-59f8e09fc175";
    public static final String CONNECTME_CHARACTERISTICS_TIMER = "18ca0002-3751-4081-b17c-59f8e09fc175";
    public static final String CONNECTME_CHARACTERISTICS_RX      = "18ca0003-3751-4081-b17c-59f8e09fc175";
    public static final String CONNECTME_CHARACTERISTICS_TX      = "18ca0004-3751-4081-b17c-59f8e09fc175";

    public static final String CONNECTME_DESCRIPTOR_WRITE = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String TAG = "WheelchairSocket";

    /**
     * Bytes written to TX by takeOwnership; the value the write returns is compared against this
     * same array.
     */
    private static final byte[] CONNECTME_CMD_TAKE_OWNERSHIP = new byte[]{(byte)0x23, (byte)0x54, (byte)0x41, (byte)0x4b, (byte)0x45, (byte)0x0d, (byte)0x0a};
    private static final byte[] CONNECTME_CMD_RECEIVED_OWNERSHIP = new byte[]{(byte)0x25, (byte)0x54, (byte)0x30, (byte)0x0d, (byte)0x0a};

    /**
     * This class's own state, using the STATE_ constants below, kept apart from
     * ClosurePeripheral's mConnectionState; it changes only through setNewState, so listeners hear
     * of each change.
     */
    private int mWheelchairState = 0;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    private WheelchairDataDelegate mListener;
    private BluetoothGattService mConnectMeService;
    private BluetoothGattCharacteristic mConnectMeDataWriteChar;
    private BluetoothGattCharacteristic mConnectMeDataReadChar;
    private BluetoothGattCharacteristic mConnectMeTimerChar;
    /**
     * Created once per socket and reused across subscriptions; setListener and removeListener keep
     * its listener in step with mListener.
     */
    private MessageParser mMessageReceiver = new MessageParser();

    private String mSerialNo;
    private String mConnectMeSerialNo;
    private int mStatusCode;

    /**
     * Seconds to wait before taking ownership, from Slot2Data.getSec; the delayed task resets it
     * to 0, so 0 means take ownership at once.
     */
    private int mOwnerWindowExpireTime;


    /**
     * True when bit 0x40 is set in the status code cached by the last slot 2 read; e.g. 0x41 gives
     * true and 0x01 false, and before any read the code is 0, so false.
     */
    public boolean isInPhase3(){
        return ((mStatusCode & 0x40) != 0);
    }

    public WheelchairSocket(Context context,
                            BluetoothDevice device,
                            String connectMeSerialNo) {
        super(context, device);
        this.mConnectMeSerialNo = connectMeSerialNo;
    }

    /**
     * Without a serial number, getConnectMeSerialNo returns an empty string rather than null.
     */
    public WheelchairSocket(Context context,
                            BluetoothDevice device) {
        super(context, device);
        this.mConnectMeSerialNo = "";
    }



    /**
     * The parser gets the same listener that setNewState notifies of state changes.
     */
    public void setListener( WheelchairDataDelegate listener){
        mMessageReceiver.setListener(listener);
        mListener = listener;
    }
    public void removeListener( ){
        mMessageReceiver.removeListener();
        mListener = null;
    }
    
    

    public int getConnectionState(){
        return this.mWheelchairState;
    }

    public String getChassiNo(){
        return this.mSerialNo;
    }

    /**
     * Address of the underlying peripheral; marshal stores it under macAddress.
     */
    public String getIdentifier() {
        return this.mPeripheral.getAddress();
    }

    public String getConnectMeSerialNo() {
        return mConnectMeSerialNo;
    }

    public interface ReadSlot2RequestCallback {
        void onData(BTResult<Slot2Data> result);
    }

    public interface WheelchairDataDelegate {
        void onIncomingData(WheelchairInfo data);
        void onStateChanged(int state);
    }


    /**
     * An already connected GATT link skips discovery and slot 2 and goes straight to taking
     * ownership, after any owner window still cached. Otherwise it connects with the given
     * timeout, discovers the service, reads slot 2, caches its values, then either reports success
     * at once (skipDataStream) or takes ownership.
     */
    public void connect(final long timeout, final boolean skipDataStream, final ConnectPeripheralCallback callback) {

        // mConnectionState is the GATT state kept by ClosurePeripheral, not mWheelchairState; this
        // path reuses the owner window from the last slot 2 read.
        if (this.mConnectionState == BluetoothGatt.STATE_CONNECTED) {
            if( mOwnerWindowExpireTime > 0){
                // Wait until the ownership window has expired before taking ownership
                Log.d(TAG, "Wait to take ownership " + mOwnerWindowExpireTime + " seconds");
                // Posted on the main looper, so hookupToDataStream runs on the main thread after
                // the delay; e.g. a 3 second window gives postDelayed 3000 ms.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared so the next connect does not wait for the same window again.
                        mOwnerWindowExpireTime = 0;
                        hookupToDataStream(callback);
                    }
                }, mOwnerWindowExpireTime * 1000);

            }else {
                Log.d(TAG, "Try to take ownership");
                hookupToDataStream(callback);
            }
            return;
        }

        // Listeners see connecting before the link is tried; every failure below puts the state
        // back to disconnected.
        this.setNewState(STATE_CONNECTING);

        Log.d(TAG, "Connecting to Wheelchair");
        super.connect(timeout, new ConnectPeripheralCallback() {
            @Override
            public void on(BTResult<Void> result) {
                if (result.isFailure()) {
                    setNewState(STATE_DISCONNECTED);
                    callback.on(result);
                    return;
                }

                Log.d(TAG, "Connected to wheelchair");
                try {
                    mConnectMeService = discoverServices(UUID.fromString(BLE_V1_SERVICE_UUID));
                } catch (BluetoothError e) {
                    setNewState(STATE_DISCONNECTED);
                    callback.on(new BTResult<Void>(e));
                    return;
                }

                // A null service after discovery is reported as a service discovery timeout.
                if (mConnectMeService == null) {
                    setNewState(STATE_DISCONNECTED);
                    callback.on(new BTResult<Void>(
                            new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.discoverIncludedServices)));
                    return;
                }

                Log.d(TAG, "Connecting to Slot 2");
                // Slot 2 is read before ownership so the owner window, status and serial are known
                // before deciding whether to wait.
                getSlot2Data(new ReadSlot2RequestCallback() {
                    @Override
                    public void onData(BTResult<Slot2Data> result) {
                        if (result.isFailure()) {
                            setNewState(STATE_DISCONNECTED);
                            callback.on(new BTResult<>(result.getError()));
                            return;
                        }

                        Log.d(TAG, "Slot 2 ok");

                        Slot2Data slot2 = result.getValue();

                        // These cached values feed isInPhase3, getChassiNo and the delay below.
                        mStatusCode = slot2.getStatusCode();
                        mSerialNo   = slot2.getSerialNo();
                        mOwnerWindowExpireTime = slot2.getSec();

                        // With skipDataStream the state stays connecting, because only
                        // hookupToDataStream sets connected.
                        if(skipDataStream){
                            callback.on(new BTResult<Void>((Void) null));
                        }else if( mOwnerWindowExpireTime > 0){
                            Log.d(TAG, "Wait to take ownership " + mOwnerWindowExpireTime + " seconds");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mOwnerWindowExpireTime = 0;
                                    hookupToDataStream(callback);
                                }
                            }, mOwnerWindowExpireTime * 1000);

                        }else {
                            Log.d(TAG, "Try to take ownership");
                            hookupToDataStream(callback);
                        }
                    }
                });
            }
        });

    }

    /**
     * Closes the link through ClosurePeripheral with no error, stops receiving data broadcasts,
     * flushes the parser and reports disconnected.
     */
    public void disconnect() {
        super.disconnect(null);
        unsubscribeData();
        mMessageReceiver.flushBuffer();
        setNewState(STATE_DISCONNECTED);
    }

    /**
     * Same teardown, but hands error on to ClosurePeripheral.disconnect.
     */
    public void disconnect(final BluetoothError error){
        super.disconnect(error);
        unsubscribeData();
        mMessageReceiver.flushBuffer();
        setNewState(STATE_DISCONNECTED);
    }

    /**
     * chassiNo stays null until a slot 2 read has set mSerialNo.
     */
    public void marshal(HashMap<String, Object> state) {
        state.put("chassiNo", this.getChassiNo());
        state.put("macAddress", this.getIdentifier());
    }

    /**
     * Reads slot 2 and refreshes the cached status, serial and owner window. When not in the
     * connected state it first opens the link with a 10000 ms timeout and discovers the service.
     * Unlike connect, it never calls setNewState and never takes ownership.
     */
    public void getConnectionDetails(final ReadSlot2RequestCallback callback){

        if( this.mWheelchairState == STATE_CONNECTED ){
            this.getSlot2Data(new ReadSlot2RequestCallback() {
                @Override
                public void onData(BTResult<Slot2Data> result) {
                    if (result.isFailure()) {
                        callback.onData(new BTResult<>(result.getError()));
                        return;
                    }

                    Slot2Data data = result.getValue();

                    mStatusCode = data.getStatusCode();
                    mSerialNo   = data.getSerialNo();
                    mOwnerWindowExpireTime = data.getSec();
                    callback.onData(result);

                }
            });

        }else {

            // The 10000 ms timeout is fixed here and does not depend on any timeout passed to
            // connect.
            super.connect(10000, new ConnectPeripheralCallback() {
                @Override
                public void on(BTResult<Void> result) {
                    if (result.isFailure()) {
                        callback.onData(new BTResult<>(result.getError()));
                        return;
                    }

                    Log.d(TAG, "Connecte to wheelchair");
                    try {
                        mConnectMeService = discoverServices(UUID.fromString(BLE_V1_SERVICE_UUID));
                    } catch (BluetoothError e) {
                        callback.onData(new BTResult<>(e));
                        return;
                    }

                    if (mConnectMeService == null) {
                        callback.onData(new BTResult<>(new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.discoverIncludedServices)));
                        return;
                    }

                    getSlot2Data(new ReadSlot2RequestCallback() {
                        @Override
                        public void onData(BTResult<Slot2Data> result) {
                            if (result.isFailure()) {
                                callback.onData(new BTResult<>(result.getError()));
                                return;
                            }

                            Slot2Data data = result.getValue();

                            mStatusCode = data.getStatusCode();
                            mSerialNo   = data.getSerialNo();
                            mOwnerWindowExpireTime = data.getSec();
                            callback.onData(result);
                        }
                    });
                }
            });

        }


    }


    /**
     * Only disconnecting and disconnected GATT states are forwarded; connected is set by
     * hookupToDataStream once ownership and notifications succeed. BluetoothProfile's 0 and 3
     * equal STATE_DISCONNECTED and STATE_DISCONNECTING, so they pass straight through.
     */
    protected void onConnectionStateChange(int status, int newState) {

        if( newState == BluetoothProfile.STATE_DISCONNECTING || newState == BluetoothProfile.STATE_DISCONNECTED ){
            setNewState(newState);
        }
    }

    /**
     * Needs mConnectMeService from an earlier discovery. A read of fewer than 12 bytes is reported
     * as connectMeToOld without parsing, and a decoding failure inside Slot2Data is reported as
     * malformatedData; e.g. a 10-byte value gives connectMeToOld.
     */
    public void getSlot2Data(final ReadSlot2RequestCallback callback){
        mConnectMeTimerChar = this.mConnectMeService.getCharacteristic(UUID.fromString(CONNECTME_CHARACTERISTICS_TIMER));
        if( mConnectMeTimerChar == null ){
            callback.onData(new BTResult<>(new BluetoothCharacteristicNotFound(CONNECTME_CHARACTERISTICS_TIMER)));
            return;
        }
        this.readCharacteristic(mConnectMeTimerChar, new ReadCharacRequestCallback() {
            @Override
            public void onData(BTResult<byte[]> result) {
                if (result.isFailure()) {
                    callback.onData(new BTResult<>(result.getError()));
                    return;
                }

                byte[] bytes = result.getValue();
                if (bytes.length < 12) {
                    callback.onData(
                            new BTResult<>(new BluetoothConnectMe(BluetoothConnectMe.ConnectMeFailureReason.connectMeToOld)));
                    return;
                }

                Slot2Data data;
                try {
                    data = new Slot2Data(bytes);
                } catch (UnsupportedEncodingException e) {
                    callback.onData(
                            new BTResult<>(new BluetoothConnectMe(BluetoothConnectMe.ConnectMeFailureReason.malformatedData)));
                    return;
                }

                Log.d(TAG, "onCharacteristicRead: "+data.getSerialNo());
                callback.onData(new BTResult<>(data));
            }
        });


    }


    /**
     * Connects with a 10000 ms timeout, rediscovers the service, looks up TX and RX, writes the
     * ownership command, then enables RX notifications. Each step starts from the previous step's
     * callback, so the order is fixed, and connected is set only after the last step succeeds.
     */
    public void hookupToDataStream(final ConnectPeripheralCallback callback){

        Log.d(TAG, "Hooking up to data stream");
        super.connect(10000, new ConnectPeripheralCallback() {
            @Override
            public void on(BTResult<Void> result) {
                if (result.isFailure()) {
                    setNewState(STATE_DISCONNECTED);
                    callback.on(new BTResult<>(result.getError()));
                    return;
                }

                Log.d(TAG, "Connected.");

                try {
                    mConnectMeService = discoverServices(UUID.fromString(BLE_V1_SERVICE_UUID));
                    // A missing service is reported as in connect, through the catch below.
                    if (mConnectMeService == null) {
                        throw new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.discoverIncludedServices);
                    }
                    // TX carries the ownership command; RX is the characteristic whose
                    // notifications are enabled below.
                    mConnectMeDataWriteChar = mConnectMeService.getCharacteristic(UUID.fromString(CONNECTME_CHARACTERISTICS_TX));
                    mConnectMeDataReadChar = mConnectMeService.getCharacteristic(UUID.fromString(CONNECTME_CHARACTERISTICS_RX));

                    Log.d(TAG, "Take Ownership.");
                    takeOwnership(new ConnectPeripheralCallback() {
                        @Override
                        public void on(BTResult<Void> result) {
                            // Without ownership the chair sends no data, so the connect fails.
                            if (result.isFailure()) {
                                setNewState(STATE_DISCONNECTED);
                                callback.on(result);
                                return;
                            }
                            // CONNECTME_DESCRIPTOR_WRITE is the descriptor written to turn on
                            // notifications for RX.
                            setCharacteristicNotification(mConnectMeDataReadChar, CONNECTME_DESCRIPTOR_WRITE, new UpdateNotificationStateCallback() {
                                @Override
                                public void onNewState(BTResult<Void> result) {
                                    Log.d(TAG, "receive result of ownership.");
                                    if(result.isFailure()){
                                        setNewState(STATE_DISCONNECTED);
                                        callback.on(new BTResult<Void>(result.getError()));
                                        return;
                                    }

                                    setNewState(STATE_CONNECTED);
                                    callback.on(result);
                                }
                            });
                        }
                    });

                } catch (BluetoothError e) {
                    // Catches discovery errors and the null-service case thrown above; failures
                    // from later callbacks are handled inside those callbacks.
                    Log.d(TAG, "Error:" + e.getMessage());
                    setNewState(STATE_DISCONNECTED);
                    callback.on(new BTResult<Void>(e));
                    return;
                }
            }
        });

    }

    /**
     * The reply is compared with the command only for logging. Success is reported whenever the
     * write itself did not fail.
     */
    public void takeOwnership(ConnectPeripheralCallback callback){

        writeCharacteristic(mConnectMeDataWriteChar, CONNECTME_CMD_TAKE_OWNERSHIP, new WriteCharacteristicCallback() {
            @Override
            public void onCharacteristicRead(BTResult<byte[]> result) {
                if(result.isFailure()) {
                    callback.on(new BTResult<Void>(result.getError()));
                    return;
                }
                // Both sides are built with the default charset, so equal bytes give equal
                // strings.
                String reply = new String(result.getValue());
                if(reply.equals(new String(CONNECTME_CMD_TAKE_OWNERSHIP))){
                    Log.d(TAG, "take command OK");
                }else{
                    Log.d(TAG, "Take command not OK");
                }
                callback.on(new BTResult<Void>((Void) null));
            }
        });
    }


    /**
     * Unregisters first, so calling it twice does not register the parser twice.
     */
    public void subscribeData() {
        unsubscribeData();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_DATA_AVAILABLE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, intentFilter);
    }

    public void unsubscribeData() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }


    /**
     * The payload is added under the key data only when one is given.
     */
    private void sendIntent(String action, Serializable data) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (data != null) {
            intent.putExtra("data", data);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Listeners run synchronously on the caller's thread and only on an actual change; e.g.
     * disconnect after a failure that already set disconnected sends nothing.
     */
    private void setNewState(int newState) {
        int oldState = this.mWheelchairState;
        this.mWheelchairState = newState;

        if (newState != oldState){
            if (mListener != null){
                mListener.onStateChanged(newState);
            }
        }
    }
}

/*
 * A bound Android service that scans over BLE for devices advertising the wheelchair service UUID,
 * passes Bluetooth power-state changes to subscribers, and builds WheelchairSocket objects for
 * device addresses. Binding creates a delegate binder that registers a state-change receiver.
 * Unbinding stops any running scan and unregisters that receiver. All scan listeners share one
 * WheelchairScanRequest, and a handler timer ends the scan when its timeout passes. Each new
 * device has its connection details read before listeners are told about it. Outcomes reach
 * callers as BTResult values.
 */
package com.ellanex.sae.dockme.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothInvalidPeripheral;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothNullHandle;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothUnavailable;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.exceptions.HardwareOffException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothService extends Service {

    private final String TAG = BluetoothService.class.getName();
    
    /**
     * A new instance is made on every onBind, and onUnbind uses whichever instance is current.
     */
    private bluetoothServiceDelegate mBinder;

    /**
     * Holds the most recent WheelchairSocket created from a scan result.
     */
    private WheelchairSocket mWheelchair;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service. It runs
     * the scan timeout and is cleared whenever a new scan starts.
     */
    private Handler mHandler;

    public static final long CONNECT_TIMEOUT = 500;

    public BluetoothService() {
        mHandler = new Handler();
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG,  "onCreate");

        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth. In that case an error is broadcast
        // and the scanner is never fetched.
        mBluetoothAdapter = bm.getAdapter();

        if (mBluetoothAdapter == null) {
            sendIntent(INTENT_ERROR, new HardwareOffException("Bluetooth not supported"));
        } else {
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothScanner = null;

            // When the adapter is off, the service is still created. Later calls check isEnabled
            // again before scanning.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                sendIntent(INTENT_ERROR, new HardwareOffException("Bluetooth is not turned on"));
            }
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,  "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        mBinder = new bluetoothServiceDelegate(getApplicationContext());
        mBinder.init();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // stopScan does nothing unless a scan is running, so unbinding while idle is harmless.
        mBinder.stopScan();
        mBinder.unInit();
        return super.onUnbind(intent);
    }

    /**
     * Sends a local broadcast with the given action. The extra goes under the key "data" only when
     * it is not null.
     */
    private void sendIntent(String intentName, Serializable extra) {
        Intent i = new Intent();
        i.setAction(intentName);
        if(extra != null) {
            i.putExtra("data", extra);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


    /**
     * The default scan length in milliseconds, used when startScan receives a timeout of zero or
     * less.
     */
    private static final long SCAN_PERIOD = 60000;

    public static final String INTENT_ERROR = "Ellanex.BluetoothService.onSearchError";

    /**
     * Receives either a WheelchairSocket or a BluetoothError from createWheelchairSocket.
     */
    public interface ConnectWheelchairCallback {
        void on(BTResult<WheelchairSocket> result);
    }

    public class bluetoothServiceDelegate extends Binder {

        private Context mContext;
        /**
         * Listeners for adapter power changes. Duplicates are kept out by
         * subscribeToBluetoothStateChange.
         */
        private ArrayList<BluetoothStatusChangedCallback> mBluetoothStateChangeCallbacks;

        /**
         * The active scan request. It is null until the first startScan, and stopScan only reads
         * it while mScanning is true.
         */
        private WheelchairScanRequest mScanCallbacks;

        /**
         * True only from a successful platform startScan until stopScan runs, either called
         * directly or from the timeout.
         */
        private boolean mScanning = false;

        bluetoothServiceDelegate(Context c) {
            mContext = c;
            mScanCallbacks = null;
            mBluetoothStateChangeCallbacks = new ArrayList<>();
        }



        /**
         * Registers on the service's context. It must be paired with unInit, because unregistering
         * a receiver that was never registered throws IllegalArgumentException.
         */
        public void init() {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);
        }

        public void unInit() {
            unregisterReceiver(mReceiver);
        }

        /**
         * Converts the timeout to milliseconds: 5 seconds gives 5000 ms, and 0 or a negative value
         * gives SCAN_PERIOD (60000 ms).
         */
        public void startScan(long timeoutSeconds, final WheelchairScanCallback callback) {
            Log.d(TAG, "startScan");

            long timeoutMs = 0;
            if (timeoutSeconds > 0) {
                timeoutMs = timeoutSeconds * 1000;
            } else {
                timeoutMs = BluetoothService.SCAN_PERIOD;
            }

            ScanCallback scanCallback = new ScanCallback() {

                // Each scan gets its own list of seen devices, so a device is reported once per
                // scan and may be reported again in the next scan.
                private List<BluetoothDevice> mPeripheralList = new ArrayList<>();

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Only CALLBACK_TYPE_ALL_MATCHES results are handled. Other callback types are
                    // ignored.
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES: {
                            if (!mPeripheralList.contains(result.getDevice())){ // Remove duplicates
                                BluetoothDevice btDevice = result.getDevice();
                                mPeripheralList.add(btDevice);
                                Log.d(TAG, "found device");
                                final WheelchairSocket wheelchair = new WheelchairSocket(mContext, btDevice);
                                mWheelchair = wheelchair;
                                // Listeners hear about a device only after its connection details
                                // are read successfully. On failure the device is dropped, and
                                // because it stays in the seen list, it is not retried during this
                                // scan.
                                wheelchair.getConnectionDetails(new WheelchairSocket.ReadSlot2RequestCallback() {
                                    @Override
                                    public void onData(BTResult<Slot2Data> result) {
                                        if (result.isFailure()) {
                                            return;
                                        }
                                        // A copy, as a callback may stop the scan, which clears the list.
                                        for (WheelchairScanCallback callback: new ArrayList<>(mScanCallbacks)) {
                                            callback.onWheelchairFound(wheelchair);
                                        }
                                    }
                                });
                            }
                        } break;
                    }
                }
            };
            // A scan already running takes the new listener, and keeps its own handle and timer.
            if (mScanning) {
                mScanCallbacks.add(callback);
                return;
            }
            // Builds a new request that holds this listener and the platform callback handle used
            // later by stopScan.
            mScanCallbacks = new WheelchairScanRequest(callback, scanCallback);

            // Posted before the availability check, so it may fire when no scan started. The
            // mScanning check makes it a no-op then. An earlier scan's timer is dropped first, so it
            // cannot end this scan early.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        Log.d(TAG, "scan timeout");
                        stopScan();
                    }
                }
            }, timeoutMs);

            // mBluetoothScanner is null at this point until it is first fetched here from the
            // adapter.
            bluetoothScannerGuard();

            // When Bluetooth cannot scan, every listener gets a poweredOff failure and the list is
            // emptied. mScanning stays false, so the pending timer does nothing.
            if (mBluetoothAdapter == null || mBluetoothScanner == null || !mBluetoothAdapter.isEnabled()) {
                // Notify that bluetooth is unavailable
                List<WheelchairScanCallback> callbackList = new ArrayList<>(mScanCallbacks);
                mScanCallbacks.clear();
                for (WheelchairScanCallback c : callbackList) {
                    c.onScanStopped(new BTResult<>(new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.poweredOff)));
                }
                return;
            }
            mScanning = true;
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter.Builder filter = new ScanFilter.Builder();
            Log.d("BluetoothService", WheelchairSocket.BLE_V1_SERVICE_UUID);
            // The filter limits results to devices that advertise this service UUID.
            filter.setServiceUuid(new ParcelUuid(UUID.fromString(WheelchairSocket.BLE_V1_SERVICE_UUID)));
            filters.add(filter.build());

            // Aggressive match mode reports a match after fewer or weaker advertisements.
            ScanSettings settings = new ScanSettings.Builder().setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();

            try {
               // The request's Handle is the object stopScan must pass back to stop this same
               // scan.
               mBluetoothScanner.startScan(filters, settings, mScanCallbacks.Handle);
                for (WheelchairScanCallback c: mScanCallbacks) {
                    c.onScanStarted();
                }
            } catch (SecurityException se) {
                Log.d(TAG, "Could not start bluetooth scan. Reason " + se.getMessage());
                // No scan runs, so a later startScan may start one.
                mScanning = false;
                List<WheelchairScanCallback> callbackList = new ArrayList<>(mScanCallbacks);
                mScanCallbacks.clear();
                for (WheelchairScanCallback c: callbackList) {
                    c.onScanStopped(new BTResult<>(new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.unauthorized)));
                }
            }


        }


        /**
         * Calling this again is harmless, because the flag is cleared first. Listeners are copied
         * and the list is cleared before they are notified, so a listener may start a new scan
         * from onScanStopped.
         */
        public void stopScan() {
            if (mScanning) {
                Log.d(TAG, "Stopping Scan");
                mScanning = false;
                try {
                    mBluetoothScanner.stopScan(mScanCallbacks.Handle);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Cannot stop scan. Bluetooth may be turned off.");
                }
                List<WheelchairScanCallback> callbackList = new ArrayList<>(mScanCallbacks);
                mScanCallbacks.clear();
                
                for (WheelchairScanCallback c: callbackList) {
                    // A normal stop, whether called directly or from the timeout, reports a result
                    // with no error.
                    c.onScanStopped(new BTResult<>(null));
                }
            }
        }

        /**
         * Returns the current adapter state, so a caller can act on it without waiting for the
         * next change.
         */
        public int subscribeToBluetoothStateChange(BluetoothStatusChangedCallback callback) {
            if (!mBluetoothStateChangeCallbacks.contains(callback)) {
                mBluetoothStateChangeCallbacks.add(callback);
            }

            return mBluetoothAdapter.getState();
        }

        public void unsubscribeToBluetoothStateChange(BluetoothStatusChangedCallback callback) {
            mBluetoothStateChangeCallbacks.remove(callback);
        }

        /**
         * Fetches the scanner only once, on the first scan that finds it null while an adapter
         * exists.
         */
        private void bluetoothScannerGuard() {
            if (mBluetoothScanner == null && mBluetoothAdapter != null) {
                mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }



        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields BluetoothAdapter.ERROR, which matches no case and is
                    // reported as "unknown".
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    String stateString = "unknown";
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            stateString = "poweredOn";
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            stateString = "poweredOff";
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            stateString = "poweringOn";
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            stateString = "poweringOff";
                            break;
                    }
                    // Iterating over a copy lets a callback unsubscribe during dispatch.
                    for (BluetoothStatusChangedCallback callback: new ArrayList<>(mBluetoothStateChangeCallbacks)) {
                        callback.onStatusChanged(state, stateString);
                    }
                }
            }
        };

        public boolean isScanning() {
            Log.d(TAG, "isScanning");
            return mScanning;
        }

        public boolean isEnabled() {
            Log.d(TAG, "bluetooth is " + (mBluetoothAdapter.isEnabled() ? "Enabled" : "Disabled"));
            return mBluetoothAdapter.isEnabled();
        }

        /**
         * Looks up the stored address for this handle and user. No stored address gives
         * BluetoothNullHandle. An address that is not bonded overwrites the stored handle with
         * empty strings and also gives BluetoothNullHandle. An address the platform rejects gives
         * BluetoothInvalidPeripheral.
         */
        public void createWheelchairSocket(String bluetoothHandle, String username, final ConnectWheelchairCallback callback) {
            String addr = AppStorage.getBluetoothHandle(bluetoothHandle, username);
            if(addr == null) {
                callback.on(new BTResult<>(new BluetoothNullHandle()));
                return;
            }

            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed hardware
                // address. The catch below handles that.
                BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(addr);
                if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    AppStorage.setBluetoothHandle("","","");
                    callback.on(new BTResult<>(new BluetoothNullHandle()));
                    return;
                }
                WheelchairSocket w = new WheelchairSocket(BluetoothService.this, btDevice, username);
                callback.on(new BTResult<>(w));
            } catch (IllegalArgumentException iae) {
                callback.on(new BTResult<>(new BluetoothInvalidPeripheral()));
            }
        }

        /**
         * Takes the string as a hardware address directly and does not check the bond state. The
         * socket is created with the user name "Unknown".
         */
        public void createWheelchairSocket(String peripheralUuid, final ConnectWheelchairCallback callback) {
            try {
                BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(peripheralUuid);
                WheelchairSocket w = new WheelchairSocket(BluetoothService.this, btDevice, "Unknown");
                callback.on(new BTResult<>(w));
            } catch (IllegalArgumentException iae) {
                callback.on(new BTResult<>(new BluetoothInvalidPeripheral()));
            }
        }
    }



}

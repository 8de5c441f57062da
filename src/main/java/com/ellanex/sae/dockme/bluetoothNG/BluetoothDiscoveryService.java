/*
 * Runs timed Bluetooth LE scans, filtered by service UUID, for clients that bind to this service,
 * and reports each scan's start, stop and newly seen devices through one callback. The adapter is
 * fetched in onCreate, and each bind creates a fresh delegate that owns all scan state: the
 * running flag, the timeout handler and the addresses already reported. A client binds, calls
 * setScanCallback, then scanLeDevice. The scan ends either through stopScanLeDevices or by itself
 * after 60 seconds. A missing permission is reported by a broadcast, not by the callback.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothInvalidStateException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothOffException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothDiscoveryService extends Service {

    private String TAG = BluetoothDiscoveryService.class.toString();
    private static final String BLE_DEVICE_INFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDiscoveryServiceDelegate mBinder;

    public BluetoothDiscoveryService() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // initialize the adapter
        this.mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every bind replaces the delegate, so the running flag, found list and callback of an
        // earlier delegate are not carried over.
        mBinder = new BluetoothDiscoveryServiceDelegate();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBinder = null;
        // Service's default onUnbind returns false, so a later bind goes through onBind again
        // rather than onRebind.
        return super.onUnbind(intent);
    }


    /**
     * Runs in the client's process through the binder. Every scan-related field lives here, so two
     * delegates do not share scan state.
     */
    public class BluetoothDiscoveryServiceDelegate extends Binder {
        public static final String ACTION_SCAN_PERIPHERAL_FOUND = "BLE_SCAN_PERIPHERAL_FOUND";
        public static final String ACTION_SCAN_STARTED = "BLE_SCAN_STARTED";
        public static final String ACTION_SCAN_STOPPED = "BLE_SCAN_STOPPED";
        public static final String ACTION_SCAN_PERMISSION_REQUEST = "BLE_PERMISSION_REQUEST";
        private static final long SCAN_PERIOD = 60000; // 1 min
        private BluetoothScanCallback scanCallback;
        private ScanCallback leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // The settings below leave the callback type at its default,
                // CALLBACK_TYPE_ALL_MATCHES, so in practice every result passes this check.
                if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    return;
                }
                BluetoothDevice device = result.getDevice();
                ScanRecord rec = result.getScanRecord();

                // Linear search by address, so each device is reported once per scan. Later
                // advertisements from it are dropped even if their scan record differs.
                for (String address : foundDeviceAddresses) {
                    if (address.equals(device.getAddress())) {
                        return; // device already reported during this scan
                    }
                }
                foundDeviceAddresses.add(device.getAddress());
                sendPeripheralFound(device, rec);
            }
        };
        private boolean isScanning = false;
        /**
         * Bound to the looper of the thread that runs onBind, which for a Service is the main
         * thread, so the timeout runs there.
         */
        private Handler handler = new Handler();
        private final BlePermissionHandler permissionHandler;
        // list of devices found
        protected List<String> foundDeviceAddresses = new ArrayList();
        

        protected BluetoothDiscoveryServiceDelegate() {
            this.permissionHandler = new BlePermissionHandler(BluetoothDiscoveryService.this);
        }

        /**
         * Checks run in order: a missing permission sends a broadcast and returns without error,
         * Bluetooth off throws, and a scan already running throws. An empty UUID list yields an
         * empty filter list, which scans for every advertising device.
         */
        public void scanLeDevice(List<UUID> serviceUuids) throws BluetoothOffException, BluetoothInvalidStateException {
            if (!permissionHandler.hasBlePermission()) {
                sendPermissionRequestBroadcast();
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                throw new BluetoothOffException();
            }
            if (isScanning) {
                throw new BluetoothInvalidStateException("Already scanning");
            }
            final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            // Posted before the flag is set. Sixty seconds later it stops the scan and reports
            // userAction false, unless stopScanLeDevices removed it first.
            handler.postDelayed(() -> {
                isScanning = false;
                bluetoothLeScanner.stopScan(leScanCallback);
                sendScanStopped(false);
            }, SCAN_PERIOD);

            isScanning = true;
            List<ScanFilter> filters = new ArrayList<>();
            serviceUuids.forEach(serviceUuid -> {
                ScanFilter deviceFilter = new ScanFilter.Builder().
                        setServiceUuid(new ParcelUuid(serviceUuid)).
                        build();
                filters.add(deviceFilter);
            });

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Cleared only when a new scan starts, so addresses from the previous scan cannot
            // suppress devices in this one.
            foundDeviceAddresses.clear();
            bluetoothLeScanner.startScan(filters, settings, leScanCallback);
            sendScanStarted();
        }

        /**
         * Reports userAction true. Does nothing when no scan is running, for example after the
         * 60-second timer has already ended it.
         */
        public void stopScanLeDevices() {
            if (isScanning) {
                // cancel the pending scan timeout so it cannot stop a later scan
                handler.removeCallbacksAndMessages(null);
                final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                isScanning = false;
                // With Bluetooth off there is no scanner, and the radio has ended the scan already.
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(leScanCallback);
                }
                sendScanStopped(true);
            }
        }

        public boolean isScanning() {
            return isScanning;
        }

        private void sendPermissionRequestBroadcast() {
            // Sent through the service context, so a receiver elsewhere in the app can ask the
            // user for the permission and call scanLeDevice again.
            Intent intent = new Intent(ACTION_SCAN_PERMISSION_REQUEST);
            sendBroadcast(intent);
        }

        private void sendScanStarted() {
            // With no callback set, each event is dropped rather than queued, so set the callback
            // before scanLeDevice to see onScanStarted.
            if (scanCallback != null) {
                scanCallback.onScanStarted();
            }
        }

        private void sendScanStopped(boolean userAction) {
            if (scanCallback != null) {
                scanCallback.onScanStopped(userAction);
            }
        }

        private void sendPeripheralFound(BluetoothDevice device, ScanRecord rec) {
            if (scanCallback != null) {
                scanCallback.onPeripheralFound(device, rec);
            }
        }

        public void setScanCallback(BluetoothScanCallback scanCallback) {
            this.scanCallback = scanCallback;
        }
    }

    /**
     * onScanStopped gets true when stopScanLeDevices ended the scan and false when the 60-second
     * timer did.
     */
    public interface BluetoothScanCallback {
        void onScanStarted();

        void onScanStopped(boolean userAction);

        void onPeripheralFound(BluetoothDevice device, ScanRecord rec);
    }
}

/*
 * Checks and requests the runtime permissions Bluetooth LE needs, choosing the permission set by
 * Android API level, and relays the grant result to a callback. A caller requests through
 * requestBlePermission, which stores the callback. The caller must later forward the activity's
 * permission result to handlePermissionResult, and only then is the stored callback invoked.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BlePermissionHandler {
    /**
     * Default request code that callers can pass to requestBlePermission and match in the
     * activity's result handler. It is static and not final, so every instance shares it and it
     * can be changed.
     */
    public static int PERMISSION_REQUEST_BLE = 10;
    private final Context context;
    private PermissionCallback permissionCallback;

    public BlePermissionHandler(Context context) {
        this.context = context;
    }

    public boolean hasBlePermission() {
        // API 31 and up need both scan and connect; API 30 needs fine and coarse location;
        // anything older needs only fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void requestBlePermission(Activity activity, int requestCode) {
        // Passes a null callback, which also clears any callback stored by an earlier request.
        requestBlePermission(activity, requestCode, null);
    }

    public void requestBlePermission(Activity activity, int requestCode, PermissionCallback callback) {
        this.permissionCallback = callback;
        // From API 31 the request is always sent, even if already granted. On older levels it is
        // skipped when hasBlePermission is true, so no result arrives and the stored callback is
        // not invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!hasBlePermission()) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, requestCode);
            }
        } else {
            if (!hasBlePermission()) {
                activity.requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
            }
        }
    }

    public void handlePermissionResult(int[] grantResults) {
        // Only the first entry decides. An empty array, as delivered when the request is
        // interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGranted();
            }
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionDenied();
            }
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}

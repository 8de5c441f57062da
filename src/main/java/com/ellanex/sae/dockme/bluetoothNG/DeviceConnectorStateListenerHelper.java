/*
 * Fans out connection-state broadcasts from DeviceConnector to listeners keyed by device
 * identifier, through one static receiver that is registered when the first listener arrives and
 * unregistered when the last one is removed. Register and unregister calls must pair up with the
 * same identifier and listener, because the receiver's map decides when teardown happens. For
 * example, with listener A added for X and B for Y, removing A keeps the receiver, and removing B
 * then unregisters it.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConnectorStateListenerHelper {

    /**
     * Null means no receiver is registered; it is shared by every caller, identifier and context.
     */
    private static ConnectionStateBroadcastReceiver connectionStateBroadcastReceiver = null;

    public static void registerConnectionStateListener(Context context, String identifier, DeviceConnectorStateListener listener) {
        // Only the first registration creates and registers the receiver; later calls just add to
        // its map.
        if (connectionStateBroadcastReceiver == null) {
            connectionStateBroadcastReceiver = new ConnectionStateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DeviceConnector.BROADCAST_CONNECTION_STATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(connectionStateBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(connectionStateBroadcastReceiver, intentFilter);
            }
        }
        connectionStateBroadcastReceiver.addConnectionStateListener(identifier, listener);
    }

    public static void unregisterConnectionStateListener(Context context, String identifier, DeviceConnectorStateListener listener) {
        // Teardown runs only when removal leaves the map empty, as reported by
        // removeConnectionStateListener.
        if (connectionStateBroadcastReceiver != null && connectionStateBroadcastReceiver.removeConnectionStateListener(identifier, listener)) {
            try {
                context.unregisterReceiver(connectionStateBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                /*
                    The broadcast receiver may already be unregistered. We don't want to crash on a user,
                    so the error is ignored and the receiver is assumed to be un-registered.
                */
            }

            // Reset so the next registration builds and registers a fresh receiver.
            connectionStateBroadcastReceiver = null;
        }
    }

    private static class ConnectionStateBroadcastReceiver  extends BroadcastReceiver {
        private static final String TAG = ConnectionStateBroadcastReceiver.class.getName();
        private final Map<String, Set<DeviceConnectorStateListener>> connectionStateListeners;
        ConnectionStateBroadcastReceiver(){
            connectionStateListeners = new ConcurrentHashMap<>();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // A missing extra yields null states, which are still passed to listeners; an extra of
            // another type fails the cast.
            ConnectionState newState = (ConnectionState) bundle.get(DeviceConnector.EXTRA_DEVICE_NEW_STATE);
            ConnectionState oldState = (ConnectionState) bundle.get(DeviceConnector.EXTRA_DEVICE_OLD_STATE);
            String identifier = bundle.getString(DeviceConnector.EXTRA_DEVICE_ADDRESS);
            Log.d(TAG, "Got state changed new state: " + newState + " old state: " + oldState);

            // ConcurrentHashMap.get throws NullPointerException on a null key, so the broadcast
            // must carry the address extra.
            Set<DeviceConnectorStateListener> listeners = connectionStateListeners.get(identifier);
            if (listeners == null || listeners.isEmpty()) {
                return;
            }

            // The concurrent key set iterates weakly, so adding or removing listeners during
            // dispatch raises no ConcurrentModificationException; an Exception from one listener
            // is logged and the rest still run.
            for (DeviceConnectorStateListener listener: listeners) {
                try {
                    listener.onConnectionStateChanged(oldState, newState);
                } catch (Exception e){
                    Log.e(TAG, "Listener threw exception", e);
                }
            }
        }

        public void addConnectionStateListener(String identifier, DeviceConnectorStateListener listener) {
            // computeIfAbsent creates the set atomically; adding the same listener twice for one
            // identifier keeps a single entry.
            connectionStateListeners.computeIfAbsent(identifier, k -> ConcurrentHashMap.newKeySet()).add(listener);
        }

        public boolean removeConnectionStateListener(String identifier, DeviceConnectorStateListener listener) {
            Set<DeviceConnectorStateListener> listeners = connectionStateListeners.get(identifier);
            if (listeners == null) {
                // An unknown identifier changes nothing, but the method still reports whether the
                // map is empty so the caller can tear down.
                return connectionStateListeners.isEmpty();
            }

            listeners.remove(listener);
            if (listeners.isEmpty()) {
                // Listeners for this identifier are now empty, so remove the identifier from the map
                connectionStateListeners.remove(identifier);
            }

            return connectionStateListeners.isEmpty();
        }
    }
}

package com.ellanex.sae.dockme.bluetoothNG;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This utility class allows for lazy initialization of services
 * then bind a callback to use the service after it is initialized.
 */
public class ServiceFactory implements ServiceConnection {
    /**
     * Created on the first getInstance call; contexts passed to later calls are ignored.
     */
    private static ServiceFactory instance;

    private final Context context;
    private final List<Pair<ComponentName, IBinder>> serviceBinderList;
    private final List<Pair<String, onServiceInitCallback>> pendingCallbacks;

    private ServiceFactory(Context context) {
        this.serviceBinderList = new ArrayList<>();
        this.pendingCallbacks = new ArrayList<>();
        // The application context keeps the binding from holding an Activity or Service context.
        this.context = context.getApplicationContext();
    }

    public static ServiceFactory getInstance(Context context) {
        if(instance == null) {
            instance = new ServiceFactory(context);
        }

        return instance;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.serviceBinderList.add(new Pair<>(name, service));

        // Notify the listeners pending on this service
        List<Pair<String, onServiceInitCallback>> callbacks = new ArrayList<>(this.pendingCallbacks);
        for(Pair<String, onServiceInitCallback> callback : callbacks) {
            if(callback.first.equals(name.getClassName())) {
                this.pendingCallbacks.remove(callback);
                callback.second.onInit(service);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the first entry with this name is removed; the next getService for it binds again.
        Iterator<Pair<ComponentName, IBinder>> iterator = this.serviceBinderList.iterator();

        while(iterator.hasNext()) {
            Pair<ComponentName, IBinder> entry = iterator.next();
            if(entry.first.equals(name)) {
                iterator.remove();
                break;
            }
        }
    }

    public void getService(Class<?> cls, onServiceInitCallback callback) {
        // Asynchronous service initialization
        this.asyncInit(cls, callback);
    }

    private void asyncInit(Class<?> cls, onServiceInitCallback callback) {
        // Check if the service is already initialized
        for(Pair<ComponentName, IBinder> entry : this.serviceBinderList) {
            // Matched by class name; a cached binder is delivered synchronously on the caller's
            // thread.
            if(entry.first.getClassName().equals(cls.getName())) {
                callback.onInit(entry.second);
                return;
            }
        }

        // If the service is not yet initialized, add the callback to an event listener
        // and initialize the service
        this.pendingCallbacks.add(new Pair<>(cls.getName(), callback));

        Intent intent = new Intent(this.context, cls);
        // BIND_AUTO_CREATE starts the service if needed; each call made before it connects binds
        // again.
        this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public interface onServiceInitCallback {
        void onInit(IBinder binder);
    }
}

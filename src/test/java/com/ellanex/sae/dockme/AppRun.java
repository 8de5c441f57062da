package com.ellanex.sae.dockme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.ellanex.sae.dockme.bluetooth.BluetoothService;
import com.ellanex.sae.dockme.bluetoothNG.BluetoothDiscoveryService;
import com.ellanex.sae.dockme.bluetoothNG.DeviceConnectorStateListenerHelper;
import com.ellanex.sae.dockme.bluetoothNG.PPBluetoothDeviceService;
import com.ellanex.sae.dockme.bluetoothNG.ServiceFactory;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.stubs.BackendStub;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would: from the launcher intent, following each screen that a screen
 * starts, until one stays.
 */
public final class AppRun {

    private static BackendStub sBackend;
    private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new WeakHashMap<>();

    private AppRun() {
    }

    /** The backend stand-in, started once, with the app's region directory pointed at it. */
    public static BackendStub backend() {
        try {
            if (sBackend == null) {
                sBackend = new BackendStub();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(RestMethodFactory.REGION_DIRECTORY_PROPERTY, sBackend.url());
        return sBackend;
    }

    /**
     * Bluetooth as on a phone that has it on and has granted the app its permissions, with the app's
     * services bound for real. Resets the app's static Bluetooth helpers, which outlive a test.
     */
    public static void bluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        for (Class<? extends Service> type : Arrays.asList(BluetoothService.class,
                BluetoothDiscoveryService.class, PPBluetoothDeviceService.class)) {
            Intent intent = new Intent(app, type);
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
        for (Class<?> helper : Arrays.asList(ServiceFactory.class, DeviceConnectorStateListenerHelper.class)) {
            for (Field field : helper.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    try {
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Powers the adapter on or off, with the broadcast the system sends. */
    public static void bluetoothPower(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A region of the backend stand-in, as the app stores it. */
    public static Region region(String name) {
        return new Gson().fromJson(backend().region(name), Region.class);
    }

    /** Runs the main looper until the condition holds, while background work (AsyncTask) goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits until the AsyncTasks started so far have run and their results have reached the main
     * looper: execute() runs tasks one after another, so a marker queued behind them runs last.
     */
    public static void waitForTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen starts another, and returns the screen the app lands on from there. */
    public static Activity next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(start(shadowOf(from).getNextStartedActivity()));
    }

    /** Starts the launcher activity and returns the screen the app lands on. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return follow(start(launcher));
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // As on Android, unbinding does not call the connection's onServiceDisconnected
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            sControllers.put(controller.get(), controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drives a started screen's lifecycle, as when the user leaves it and comes back. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return sControllers.get(activity);
    }

    /** While the screen has finished and started another, moves on to that one. */
    public static Activity follow(Activity activity) {
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            activity = start(next);
        }
        return activity;
    }
}

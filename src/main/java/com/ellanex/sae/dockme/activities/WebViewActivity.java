/*
 * Hosts a WebView that loads the selected region's web app and gives the page a native bridge
 * object named Android (WebViewWrapper). Page calls carry a promiseId, and native code answers
 * later by running resolvePromise(id, result, error) in the page; toStringMsg builds the argument
 * text. First-generation wheelchairs go through the bound BluetoothService and a WheelchairSocket
 * held in mConnectedWheelchair. Second-generation devices go through services that ServiceFactory
 * hands out, held in gen2BleController and driven with RxJava; both paths feed the same
 * onWheelchairDataStream and onWheelchairStatusChanged page functions. onStop saves a live
 * first-generation connection to SharedPreferences, and onStart reconnects it and settles promises
 * left waiting while a settings screen was open.
 */
package com.ellanex.sae.dockme.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.PushNotifications.NotificationSetting;
import com.ellanex.sae.dockme.PushNotifications.PushNotificationBus;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.bluetooth.BTResult;
import com.ellanex.sae.dockme.bluetooth.BluetoothService;
import com.ellanex.sae.dockme.bluetooth.BluetoothStatusChangedCallback;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothAppPaused;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothConnectMe;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothError;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothInvalidPeripheral;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothNullHandle;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothOperationTimedOut;
import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothUnavailable;
import com.ellanex.sae.dockme.bluetooth.StartBluetoothServiceRequest;
import com.ellanex.sae.dockme.bluetooth.WheelchairInfo;
import com.ellanex.sae.dockme.bluetooth.WheelchairScanCallback;
import com.ellanex.sae.dockme.bluetooth.WheelchairSocket;
import com.ellanex.sae.dockme.bluetooth.WheelchairState;
import com.ellanex.sae.dockme.bluetoothNG.BlePermissionHandler;
import com.ellanex.sae.dockme.bluetoothNG.BluetoothDiscoveryService;
import com.ellanex.sae.dockme.bluetoothNG.ConnectionState;
import com.ellanex.sae.dockme.bluetoothNG.DeviceConnectorStateListener;
import com.ellanex.sae.dockme.bluetoothNG.DeviceConnectorStateListenerHelper;
import com.ellanex.sae.dockme.bluetoothNG.DeviceDescriptor;
import com.ellanex.sae.dockme.bluetoothNG.FirstGenDeviceDescriptor;
import com.ellanex.sae.dockme.bluetoothNG.PPBluetoothDeviceService;
import com.ellanex.sae.dockme.bluetoothNG.PowerPlatformUUIDs;
import com.ellanex.sae.dockme.bluetoothNG.SecondGenDeviceInfoGathererBluetooth;
import com.ellanex.sae.dockme.bluetoothNG.ServiceFactory;
import com.ellanex.sae.dockme.bluetoothNG.adapters.Gen2toGen1DataAdapter;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothBondingException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothInvalidStateException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothOffException;
import com.ellanex.sae.dockme.bluetoothNG.exceptions.BluetoothReadException;
import com.ellanex.sae.dockme.components.InfoDialog.InfoDialog;
import com.ellanex.sae.dockme.components.RetryCancelDialog.RetryCancelDialog;
import com.ellanex.sae.dockme.models.DataContainer;
import com.ellanex.sae.dockme.models.Product;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.models.ResolvableObject;
import com.ellanex.sae.dockme.models.ResolvableTemplateObject;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.ProductResponse;
import com.ellanex.sae.dockme.rest.resource.UserGetResponse;
import com.ellanex.sae.dockme.tasks.GetProductsTask;
import com.ellanex.sae.dockme.tasks.GetUserTask;
import com.ellanex.sae.dockme.tasks.ITaskListener;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.Cryptography;
import com.ellanex.sae.dockme.utils.ProgressBarHelper;
import com.ellanex.sae.dockme.utils.StatusBarHelper;
import com.ellanex.sae.dockme.utils.WebViewController;
import com.ellanex.sae.dockme.utils.exceptions.SignException;
import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceException;
import com.ellanex.sae.dockme.utils.exceptions.WebInterfaceExceptionAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements ServiceConnection so that binding BluetoothService hands its binder to
 * onServiceConnected. Implements WheelchairDataDelegate so a WheelchairSocket given
 * setListener(this) pushes its data and state changes here, and they are forwarded to the page.
 */
public class WebViewActivity extends AppCompatActivity
        implements ServiceConnection, WheelchairSocket.WheelchairDataDelegate {

    private static final String TAG = WebViewActivity.class.getCanonicalName();
    /**
     * Used unchanged as the scan time in onStart and in the first-generation scan, and multiplied
     * by 1000L for the connect that follows that scan (30 becomes 30000).
     */
    private static final Long DEFAULT_SCAN_TIME = 30L;
    /**
     * Set as mUrlPath by handleIntent for an activation deep link; the page-finished listener
     * checks loaded URLs with endsWith against it to know when to hand over the verification code.
     */
    public static final String PATH_VERIFY = "activate/verify";
    public static final String PATH_ACTIVATE = "activate";
    public static final String PATH_DASHBOARD = "";
    /**
     * Request code shared by both location permission requests in onServiceConnected;
     * onRequestPermissionsResult compares it with BlePermissionHandler.PERMISSION_REQUEST_BLE to
     * pick the handler.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Updated by onPause and onResume; the first-generation connectToWheelchair rejects with
     * BluetoothAppPaused while this is true.
     */
    private Boolean mIsPaused = false;
    /**
     * Starts as the "path" intent extra, which may be null; handleIntent can replace it with
     * PATH_VERIFY. onCreate appends it to the host URL and setupWebView hands it to
     * WebViewController.
     */
    private String mUrlPath = "";
    private WebView mWebViewContainer;
    /**
     * Read from the "user" parcelable extra in onCreate and replaced by onOnbordingDone; it may be
     * null if the extra is missing.
     */
    private User mUser = null;
    private BlePermissionHandler blePermissionHandler;

    /**
     * Built with the activity, so it exists before onCreate runs; this single instance is
     * registered as the Android JavaScript interface and also sends every outgoing call to the
     * page.
     */
    private final WebViewWrapper mWebViewWrapper = new WebViewWrapper();

    private SharedPreferences mPrefs;
    /**
     * Keys in the "BleState" preferences: a flag saying a first-generation session was live at
     * onStop, and "chassisNo_serialNo" naming the chair to reconnect in onStart.
     */
    private static final String RESTART_BLE_SESSION = "restartBLESession";
    private static final String RESTART_BLE_CHASSIS_NO = "restartBLEChassisNo";

    /**
     * Collects the callbacks waiting for BluetoothService: startBluetoothService adds each one and
     * calls startTimer when it binds, and the permission code ends the wait with stopTimer(), or
     * stopTimer with a failed BTResult.
     */
    private final StartBluetoothServiceRequest mInitBleService = new StartBluetoothServiceRequest();

    //region View Elements
    private InfoDialog mDlg;
    /**
     * Shown when the page load fails with ERROR_CONNECT; Retry reloads the start URL and Cancel
     * logs out.
     */
    private RetryCancelDialog mNoInternetDlg;
    //end region

    private WebViewController mWebViewController;
    /**
     * Binder of the second-generation device service; set by startConnectToDevice and set to null
     * after a failed connect or a dropped stale controller. listServices, writeCharacteristic and
     * readCharacteristic treat null or not connected as "Not connected".
     */
    private PPBluetoothDeviceService.BluetoothDeviceBinder gen2BleController;
    /**
     * Binder of the bound BluetoothService; null until onServiceConnected and cleared again by
     * every unbindService call. startBluetoothService uses it to tell whether it must bind first.
     */
    private BluetoothService.bluetoothServiceDelegate mBleDelegate;
    /**
     * First-generation socket; created by the connect, bond and restore flows and read by the
     * status, stream and Bluetooth power handlers.
     */
    private WheelchairSocket mConnectedWheelchair;
    /**
     * Verification code from an activation deep link; the page-finished listener sends it to the
     * page once and then clears it.
     */
    private String mVerificationCode = null;
    private ServiceFactory serviceFactory = null;
    /**
     * Converts each second-generation value-change pair into a WheelchairInfo, so the page gets
     * the same data shape from both device generations.
     */
    private Gen2toGen1DataAdapter gen2toGen1DataAdapter = new Gen2toGen1DataAdapter();

    //region Life Cycle
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters below: the content view must be set before findViewById, and the region
        // and extras checks return early. In those cases mDlg, mNoInternetDlg and
        // mWebViewController are never created, which is why onPause and finish check for null.
        super.onCreate(savedInstanceState);

        // Reset the manual region selected flag
        AppStorage.setRegionManuallySelected(false);

        // Private preferences file that onStop writes and onStart reads to restore a
        // first-generation Bluetooth session.
        mPrefs = getSharedPreferences("BleState", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_web_view);
        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);

        mWebViewContainer = findViewById(R.id.webview);

        // Remote debugging of the page and its bridge is for debuggable builds only.
        mWebViewContainer.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Shared factory that hands out the second-generation discovery and device services used
        // by the scan, bond and connect bridge methods.
        serviceFactory = ServiceFactory.getInstance(DockMe.getContext());

        // Initialize BLE permission handler
        blePermissionHandler = new BlePermissionHandler(this);

        // Appends an app token and DockMe.getAppVersion() to the WebView's default user-agent
        // string instead of replacing it, so the default part is kept.
        String myUserAgent = mWebViewContainer.getSettings().getUserAgentString() + " My Ellanex/" + DockMe.getAppVersion();
        mWebViewContainer.getSettings().setUserAgentString(myUserAgent);

        mWebViewContainer.getSettings().setDomStorageEnabled(true);
        mWebViewContainer.getSettings().setDatabaseEnabled(true);

        // With no stored region there is no host to load, so the region list is opened and the
        // rest of setup is skipped.
        Region region = AppStorage.getSelectedRegion();
        if(region == null){
            goToRegion();
            return;
        }

        String urlHost = region.myEllanexHost;
        String url;
        String urlFormat = "%s";
        if (!urlHost.startsWith("http://") && !urlHost.startsWith("https://")){
            urlFormat = "https://%s";
        }
        url = String.format(urlFormat, urlHost);
        mUrlPath = getIntent().getStringExtra("path");

        // process intent to see if redirected from email activation
        handleIntent(getIntent());

        if (mUrlPath != null) {
            url = String.format("%s/%s", url, mUrlPath);
        }

        // An intent without extras carries no user, so the user is sent to login; handleIntent has
        // already run by then, but nothing here uses its result.
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            goToLogin();
            return;
        }

        mUser = extras.getParcelable("user");

        // Must come before the dialogs are built; it registers the bridge and starts the page
        // load.
        setupWebView(url);

        mDlg = new InfoDialog(this);
        mDlg.setText(R.string.server_error);
        // Pressing OK dismisses the server-error dialog and closes this screen.
        mDlg.onOKButtonPressed(view -> {
            mDlg.dismiss();
            finish();
        });

        mNoInternetDlg = new RetryCancelDialog(this);
        mNoInternetDlg.setText(R.string.no_internet_connection);
        // The lambda needs an effectively final copy, because url was reassigned above.
        String finalUrl = url;
        // Retry reloads the same start URL and shows the progress dialog again.
        mNoInternetDlg.onRetryButtonPressed(view -> {
            mNoInternetDlg.dismiss();
            mWebViewContainer.loadUrl(finalUrl);
            ProgressBarHelper.displayProgressDialog(this, "");
        });

        //Initialize app for push notification
        FirebaseApp.initializeApp(getBaseContext());

        // Sending push notification token to backend after retrieving it from firebase
        FirebaseInstallations.getInstance().getToken(false)
            .addOnCompleteListener(task -> {
                // A failed token fetch is only logged; the page is not told, and the token can
                // still be sent later through registerForPushNotifications.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                } else {
                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    PushNotificationBus.updateUserPushNotificationToken(token);
                }
            });

        // Cancel on the no-internet dialog runs the same logout as the page's onLogout: it unbinds
        // Bluetooth, clears the token and opens login.
        mNoInternetDlg.onCancelButtonPressed(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebViewWrapper.onLogout();
            }
        });
    }

    /**
     * Every caller's callback is queued in mInitBleService. If the service is not bound yet,
     * binding starts and onServiceConnected later settles the permissions and completes the queue.
     * If it is already bound, onServiceConnected runs again on the UI thread with the existing
     * binder, so the permission check is redone and the queued callbacks are completed the same
     * way.
     */
    private void startBluetoothService(StartBluetoothServiceRequest.StartBluetoothServiceCallback onBLEServiceStarted) {
        mInitBleService.add(onBLEServiceStarted);

        if(mBleDelegate == null) {
            Intent intent = new Intent(this, BluetoothService.class);
            bindService(intent, WebViewActivity.this, BIND_AUTO_CREATE);

            mInitBleService.startTimer();
        } else {
            runOnUiThread(() -> {
                // mBleDelegate is the binder received on the first connect, so passing it back
                // through the IBinder parameter casts cleanly; the component name is not used and
                // is null here.
                onServiceConnected(null, mBleDelegate);
            });
        }
    }

    /**
     * Create an asynchronious Task to get the logged in user, and set the new values
     */
    private static void refreshUser() {

        // First get the user from the storage.
        User user = AppStorage.getUser();

        // Make sure that the user has the latest updated token
        String token = AppStorage.getToken();
        // Copies the stored token onto the stored user so that GetUserTask sends the latest token;
        // the null check on user follows only after this guarded step.
        if ((user != null) && (null != token)) {
            user.token = token;
        }

        if (user == null) {
            Log.e(TAG, "user is null");
            return;
        }

        ITaskListener listener = result -> {
            if(result.getStatusCode() != RestMethodResult.ResultStatus.OK) {
                Log.e(TAG, result.getStatusCode() + "   " + result.getStatusMsg());
            } else {
                // On OK the resource is cast to UserGetResponse, and its userEntity replaces the
                // stored user.
                UserGetResponse response = (UserGetResponse) result.getResource();
                AppStorage.setUser(response.userEntity);
            }
        };

        new GetUserTask(listener).execute(user);
    }

    /**
     * Routes results by request code: the location set from onServiceConnected completes the
     * BluetoothService queue, and the BLE code goes to BlePermissionHandler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            // Check if all requested permissions were granted
            boolean coarseLocationGranted = Arrays.stream(grantResults)
                    .allMatch(permission -> permission == PackageManager.PERMISSION_GRANTED);
            if (coarseLocationGranted) {
                mInitBleService.stopTimer();
            } else {
                // A denial ends the wait with BluetoothUnavailable(unauthorized), so queued
                // callers see a failure instead of waiting for the timer.
                mInitBleService.stopTimer(new BTResult<>(new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.unauthorized)));
            }
        } else if (requestCode == BlePermissionHandler.PERMISSION_REQUEST_BLE) {
            // Handle BLE permission result via BlePermissionHandler
            blePermissionHandler.handlePermissionResult(grantResults);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by the first-generation connectToWheelchair so that no connection starts while the
        // screen is in the background.
        mIsPaused = true;
        // The dialogs are not made when onCreate hands off to the region list or Login at once.
        if (mDlg != null) {
            mDlg.dismiss();
            // mNoInternetDlg is created together with mDlg, so the same null check covers it.
            mNoInternetDlg.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    protected void onStop() {
        // A live first-generation connection is saved as a restart flag plus "chassisNo_serialNo",
        // for example "C123_S456", and then disconnected; any other state clears both keys so
        // onStart will not reconnect.
        super.onStop();
        SharedPreferences.Editor editor = mPrefs.edit();
        if (mConnectedWheelchair != null &&
            mConnectedWheelchair.getConnectionState()
                == BluetoothProfile.STATE_CONNECTED) {
            editor.putBoolean(RESTART_BLE_SESSION, true);
            // onStart splits this value at "_" and needs exactly two parts, so a chassis or serial
            // number that contains "_" cannot be restored.
            editor.putString(RESTART_BLE_CHASSIS_NO, mConnectedWheelchair.getChassiNo() + "_" + mConnectedWheelchair.getConnectMeSerialNo());
            editor.apply();
            // Disconnects only after the identifiers are written, since getChassiNo and
            // getConnectMeSerialNo are read from the live socket.
            mConnectedWheelchair.disconnect();
        } else {
            editor.putBoolean(RESTART_BLE_SESSION, false);
            editor.putString(RESTART_BLE_CHASSIS_NO, null);
            editor.apply();
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onDestroy() {
        // The mBleDelegate check matters because the unbindService override clears it, so a
        // service already unbound by logout or stopWheelchairScan is not unbound twice.
        super.onDestroy();
        // Releases the Bluetooth service if this screen bound it.
        if (mBleDelegate != null) {
            unbindService(WebViewActivity.this);
        }
        // Removes the bridge before the WebView is destroyed.
        mWebViewContainer.removeJavascriptInterface("Android");
        mWebViewContainer.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With nothing saved the default is "", which splits into one part, so the length check
        // below returns before any Bluetooth work.
        boolean restartChassis = mPrefs.getBoolean(RESTART_BLE_SESSION, false);
        String chassisNo = mPrefs.getString(RESTART_BLE_CHASSIS_NO, "");
        String[] chassis = chassisNo.split("_");
        // Settles promises that goToSettings, goToBluetoothSettings and goToBluetoothPermissions
        // queued before opening a system screen. Each resolves with no result when the user comes
        // back, and this runs before the chassis check so it happens on every start.
        while (!mWebViewWrapper.mWebViewOnStartList.isEmpty()) { // checking whether queue has data
            String promiseId = mWebViewWrapper.mWebViewOnStartList.poll(); // retrieving and removing head element
            mWebViewWrapper.resolvePromise(promiseId, null, null);
        }
        if (chassis.length != 2) {
            return;
        }

        // The BluetoothService is bound whenever the saved value has two parts; the reconnect
        // itself also needs the restart flag.
        startBluetoothService(result -> {
            if (!result.isFailure()) {
                if (restartChassis && !chassisNo.equals("")) {
                    Log.d(TAG, "Resume BLE Session");
                    
                    // The page is told "connecting" before the socket exists and gets
                    // "disconnected" on any failure below.
                    onStateChanged(WheelchairSocket.STATE_CONNECTING);
                    mBleDelegate.createWheelchairSocket(chassis[0], chassis[1], createResult -> {
                        if (createResult.isFailure()) {
                            Log.d(TAG, "Failed due to:" + createResult.getError().getMessage());
                            onStateChanged(WheelchairSocket.STATE_DISCONNECTED);
                        } else {
                            mConnectedWheelchair = createResult.getValue();
                            // Reconnects with DEFAULT_SCAN_TIME (30) passed unchanged. On success
                            // the page gets "connected", and setListener plus subscribeData send
                            // data to onIncomingData again.
                            mConnectedWheelchair.connect(DEFAULT_SCAN_TIME, false, connectResult -> {
                                if (connectResult.isFailure()) {
                                    Log.d(TAG, "Failed due to:" + connectResult.getError().getMessage());
                                    onStateChanged(WheelchairSocket.STATE_DISCONNECTED);
                                } else {
                                    Log.d(TAG, "Connected to " + mConnectedWheelchair.getChassiNo());
                                    onStateChanged(WheelchairSocket.STATE_CONNECTED);
                                    mConnectedWheelchair.setListener(this);
                                    mConnectedWheelchair.subscribeData();
                                }
                            });
                        }
                    });
                }
                if (mConnectedWheelchair != null) {
                    mConnectedWheelchair.getConnectionState();
                }
            } else {
                // A failure to start BluetoothService is only logged; the saved session keys stay
                // as they are until the next onStop.
                Log.d(TAG, "FAILED starting BLE service " + result.getError().getMessage());
            }
        });
    }
    //endregion

    //region Override
    @Override
    public void finish() {

        // The WebView is torn down before super.finish so that no more bridge calls or page loads
        // reach a finishing activity.
        mWebViewContainer.removeAllViews();
        mWebViewContainer.destroy();

        // mWebViewController is null when onCreate left early for the region list or login, so
        // release runs only when the page was set up.
        if(mWebViewController != null)
        {
            mWebViewController.release();
            mWebViewController = null;
        }

        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A deep link that reaches a running instance updates mVerificationCode and mUrlPath, but
        // nothing reloads here. The code is handed over on the next page load whose URL ends with
        // PATH_VERIFY.
        super.onNewIntent(intent);

        handleIntent(intent);
    }
    //endregion

    //region Methods
    /**
     * Processes an intent to determine whether redirected from an deep link from an activation email.
     */
    private void handleIntent(Intent intent) {

        String intentAction = intent.getAction();
        Uri uri = intent.getData();

        // Only VIEW intents that carry a URI are checked; launcher and internal intents leave
        // mUrlPath and mVerificationCode unchanged.
        if (Intent.ACTION_VIEW.equals(intentAction) && (uri != null)) {

            try {

                // we expect one query parameter exactly. Find the name of it.
                Set<String> queryParameterNames = uri.getQueryParameterNames();
                // With no query parameters, next() throws NoSuchElementException, which the
                // RuntimeException catch below absorbs, so the intent is ignored.
                String queryParameterName = queryParameterNames.iterator().next();

                if (null == queryParameterName) {
                    return;
                }

                // recreate the uri with only that parameter.
                String queryParameterValue = uri.getQueryParameter(queryParameterName);
                // Rebuilds the URI with a fixed scheme and host and only the first parameter; any
                // other parameters of the incoming link are dropped.
                uri = Uri.parse("mypermobil://emailActivation/")
                        .buildUpon()
                        .appendQueryParameter(queryParameterName, queryParameterValue)
                        .build();

                String scheme = uri.getScheme();
                String host = uri.getHost();
                mVerificationCode = uri.getQueryParameter("code");

                // Because the URI was just rebuilt with a fixed scheme and host, this passes only
                // when the kept parameter is named code. For example "?code=123" sets
                // mVerificationCode to "123" and the path to PATH_VERIFY.
                if (scheme.equals("mypermobil") && host.equals("emailActivation") && (null != mVerificationCode)) {
                    mUrlPath = PATH_VERIFY;
                }
            }
            catch (RuntimeException e) {
                // do nothing
            }
        }
    }

    /**
     * Hands the current page path to ReconnectActivity as "callbackPath" and closes this screen.
     */
    private void startReconnectActivity() {
        Log.d(TAG, "startReconnectActivity");
        Intent intent = new Intent(DockMe.getContext(), ReconnectActivity.class);
        String path;
        try {
            path = new URL(mWebViewContainer.getUrl()).getPath();
            if (path.startsWith("/")){
                path = path.substring(1);
            }
        } catch (MalformedURLException e) {
            // An unparsable URL falls back to the empty path, the same value as PATH_DASHBOARD.
            path = "";
        }
        intent.putExtra("callbackPath", path);
        startActivity(intent);
        finish();
    }

    /**
     * Setup the WebView and it's context.
     *
     * @param url        The address to be loaded by the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(String url) {

        ProgressBarHelper.displayProgressDialog(this, "");
        // The controller is the WebView's client and also gets the bridge wrapper, the start path
        // and the user; its listeners are attached before it is set on the WebView below.
        mWebViewController = new WebViewController(this, mWebViewWrapper, mUrlPath, mUser);
        mWebViewController.setErrorListener(error -> {
            // Only two load errors are handled: a failed host lookup hands over to
            // ReconnectActivity, a connect error shows the retry dialog, and any other error code
            // is ignored.
            switch (error.getErrorCode()) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                    startReconnectActivity();
                    break;
                case WebViewClient.ERROR_CONNECT:
                    mNoInternetDlg.show();
                    break;
                default:
                    break;
            }

        });
        mWebViewController.setPageFinishedListener(loadedUrl -> {
            // Sends the deep-link code once the verify page has loaded, so the page's
            // onVerificationCodeReceived exists; clearing it stops later loads of that page from
            // sending it again.
            if (loadedUrl.endsWith(PATH_VERIFY)) {
                if (null != mVerificationCode) {

                    mWebViewWrapper.onVerificationCodeReceived(mVerificationCode, null);
                    mVerificationCode = null;
                }
            }
        });
        mWebViewContainer.setWebViewClient(mWebViewController);
        // Every @JavascriptInterface method of the wrapper becomes callable from the page as
        // Android.<name>; it is registered before loadUrl so the loaded page can see it.
        mWebViewContainer.addJavascriptInterface(mWebViewWrapper, "Android");
        mWebViewContainer.getSettings().setDomStorageEnabled(true);
        mWebViewContainer.getSettings().setJavaScriptEnabled(true);
        // Blocks http content inside an https page; it applies to every load this WebView makes.
        mWebViewContainer.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebViewContainer.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebViewContainer.getSettings().setAllowFileAccess(true);
        mWebViewContainer.getSettings().setAllowContentAccess(true);
        // Loads the start URL that onCreate built; the progress dialog shown above stays up while
        // it loads.
        mWebViewContainer.loadUrl(url);
    }
    //endregion

    //region BLE
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // A binder that is not a bluetoothServiceDelegate throws ClassCastException, which the
            // catch below turns into a poweredOff failure for every queued caller.
            mBleDelegate = (BluetoothService.bluetoothServiceDelegate) service;
            
            // Check for Android version and appropriate permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For Android 12+ also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT
                boolean hasPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                       checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                       checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                                       checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                
                // Missing any of the four permissions starts a system request for all four; the
                // queued callers are then completed in onRequestPermissionsResult instead of here.
                if (!hasPermission) {
                    requestPermissions(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    }, PERMISSION_REQUEST_COARSE_LOCATION);
                } else {
                    // Everything is already granted, so the queued callers complete at once with
                    // success.
                    mInitBleService.stopTimer();
                }
            } else {
                // For older versions, just need location permissions
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    
                    // Below Android 12 the two location permissions are enough for BLE scanning; a
                    // request uses the same code so one result branch handles both.
                    requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    }, PERMISSION_REQUEST_COARSE_LOCATION);

                } else {
                    mInitBleService.stopTimer();
                }
            }
        } catch (Exception e) {
            // Log the exception for debugging
            e.printStackTrace();
            // Any failure in the binder or permission step is reported to queued callers as
            // BluetoothUnavailable(poweredOff).
            mInitBleService.stopTimer(new BTResult<>(new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.poweredOff)));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service went away without an unbind; the delegate is dropped so the next
        // startBluetoothService binds again.
        Log.d(TAG, "onServiceDisconnected");
        mBleDelegate = null;
        unbindService(WebViewActivity.this);
    }

    @Override
    public void onIncomingData(WheelchairInfo data) {
        // Data from a first-generation socket, or converted second-generation data, goes to the
        // page's onWheelchairDataStream without a promise.
        mWebViewWrapper.onWheelchairDataStream(data, null);
    }

    @Override
    public void onStateChanged(int state) {
        Log.d(TAG, "STATE CHANGED TO: " + state);
        // The raw socket state number is wrapped in WheelchairState and posted to the page's
        // onWheelchairStatusChanged on the main thread.
        WheelchairState wcState = new WheelchairState(state);
        mWebViewWrapper.onWheelchairStatusChanged(wcState);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Clearing mBleDelegate first means every unbind path, including logout and
        // stopWheelchairScan, leaves it null. The IllegalArgumentException that unbinding a
        // connection that is not bound raises is swallowed.
        try {
            mBleDelegate = null;
            super.unbindService(conn);
        } catch (java.lang.IllegalArgumentException ex) {
            // Service wasn't bound, no action needed
        }
    }

    
    //endregion BLE

    private void goToRegion() {
        // Posted to the main looper so that startActivity and finish run after onCreate has
        // returned.
        Intent region_intent = new Intent(DockMe.getContext(), RegionActivity.class);
        new Handler(Looper.getMainLooper()).post(() -> {
            startActivity(region_intent);
            finish();
        });
    }

    /**
     * Same pattern as goToRegion; it is used when onCreate gets an intent without extras.
     */
    private void goToLogin() {
        Intent login_intent = new Intent(DockMe.getContext(), LoginActivity.class);
        new Handler(Looper.getMainLooper()).post(() -> {
            startActivity(login_intent);
            finish();
        });
    }

    /*
    Permission for push notification
     */

    private final Map<String, String> promiseIdMap = new HashMap<>();
    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, as AndroidX requires; the result looks up the waiting promise by permission name.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            // Get the promise id stored for this permission.
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            String promiseId =  promiseIdMap.get(permission);
            if (isGranted) {
                // FCM SDK (and your app) can post notifications.
                sendNotificationTokenToBackend(promiseId);
            } else {
                rejectNotifications(promiseId);
            }
        });
    /**
     * Decides how the registerForPushNotifications promise is settled: with a granted permission
     * the token is uploaded, after an earlier refusal it is rejected without asking, and otherwise
     * the system dialog is shown and the launcher callback finishes the job.
     */
    private void askNotificationPermission(String promiseId) {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Remember the promise id for the permission callback
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            promiseIdMap.put(permission, promiseId);

            // Check if permission is fully granted.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                sendNotificationTokenToBackend(promiseId);
            } else if (shouldShowRequestPermissionRationale(permission)) {
                // No request is made here; the user has declined before
                rejectNotifications(promiseId);
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(permission);
            }
        } else {

            // Below Android 13 there is no runtime notification permission, so the token is
            // uploaded at once.
            sendNotificationTokenToBackend(promiseId);
        }
    }

    /**
     * Fetches the current push token, uploads it and resolves the promise with no result; a fetch
     * failure rejects the promise with the converted error.
     */
    private void sendNotificationTokenToBackend(String promiseId){
        PushNotificationBus.getFirebaseToken(result -> {
            if (!result.isFailure()) {
                // Get new Instance ID token
                String token = result.getValue();
                PushNotificationBus.updateUserPushNotificationToken(token);
                mWebViewWrapper.resolvePromise(promiseId, null, null);

            } else {
                Log.w(TAG, "getInstanceId failed", result.getError());
                mWebViewWrapper.resolvePromise(promiseId, WebInterfaceExceptionAdapter.convert(result.getError()), null);
            }
        });
    }

    /**
     * The SecurityException is converted by WebInterfaceExceptionAdapter so the page gets the same
     * error shape as other bridge failures.
     */
    private void rejectNotifications(String promiseId) {
        mWebViewWrapper.resolvePromise(promiseId,
                WebInterfaceExceptionAdapter.convert(new SecurityException("Notifications are not permitted")), null);
    }

    /**
     * Class for communication between WebView (JavaScript) and native code services etc.
     */
    public class WebViewWrapper implements BluetoothStatusChangedCallback {

        /**
         * Any methods that should be accessible through JavaScript, i.e. be called from WebView,
         * must have the @JavascriptInterface annotation.
         */

        protected Queue<String> mWebViewOnStartList = new LinkedList<>();

        /**
         * Second-generation connection state changes reach the page through the same
         * onWheelchairStatusChanged function as first-generation ones, with the state's string
         * value. It is registered in startConnectToDevice and unregistered when that connect
         * fails.
         */
        private DeviceConnectorStateListener statusChangeListener  = new DeviceConnectorStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState previousState, ConnectionState currentState) {
                Log.d(TAG, "State change from " + previousState.getStringValue() + " to " + currentState.getStringValue());
                // toStringMsg runs the lambda to fill a map and gives {state:"<value>"}, so the
                // page call reads onWheelchairStatusChanged({state:"<value>"}).
                mWebViewContainer.evaluateJavascript("onWheelchairStatusChanged(" + toStringMsg(stateWrapper -> {
                    stateWrapper.put("state", currentState.getStringValue());
                }) + ")",null);
            }
        };

        /*
        All access points where JS spawns a native call must be called using a promiseId string. The promiseId
        must be sent back to the WebApp to identify the calling.
         */

        @JavascriptInterface
        public void onLogout() {

            // Bluetooth teardown failures are caught and logged so that the token is cleared and
            // login opens anyway.
            try {
                unbindService(WebViewActivity.this);

                if (null != mConnectedWheelchair) {
                    // The listener is removed before disconnecting, so no more data or state from
                    // this socket reaches the page during logout.
                    mConnectedWheelchair.removeListener();
                    mConnectedWheelchair.disconnect();
                    mConnectedWheelchair = null;
                }

            } catch (Exception ex) {
                Log.w("onStateChanged", ex.getMessage());
            }

            // Clearing the stored token signs the user out for later refreshUser calls and for
            // LoginActivity.
            AppStorage.setToken(null);

            Intent login_intent = new Intent(DockMe.getContext(), LoginActivity.class);
            // Bridge methods run on a WebView background thread, so starting login and finishing
            // are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                startActivity(login_intent);
                finish();
            });
        }

        /**
         * Asks for BLE permissions when they are missing, and runs discovery or rejects the
         * promise with BluetoothUnavailable(unauthorized) once the user answers.
         */
        @JavascriptInterface
        public void startWheelchairScan(String promiseId) {
            // Check if we have BLE permissions
            if (!blePermissionHandler.hasBlePermission()) {
                // Request permissions
                blePermissionHandler.requestBlePermission(WebViewActivity.this, BlePermissionHandler.PERMISSION_REQUEST_BLE, 
                        new BlePermissionHandler.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                // Permissions granted, proceed with scan
                                startBluetoothDiscovery(promiseId);
                            }

                            @Override
                            public void onPermissionDenied() {
                                // Permissions denied
                                notifyPermissionDenied(promiseId);
                            }
                        });
            } else {
                // Permissions already granted
                startBluetoothDiscovery(promiseId);
            }
        }

        // Helper method to notify about permission denial
        private void notifyPermissionDenied(String promiseId) {
            // The error object is passed as it is, not through WebInterfaceExceptionAdapter, so
            // the page gets BluetoothUnavailable's own marshalled fields.
            mWebViewWrapper.resolvePromise(promiseId,
                    new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.unauthorized),
                    null);
        }

        // Helper method to start discovery
        private void startBluetoothDiscovery(String promiseId) {
            // The discovery service binder arrives asynchronously; the scan callback is set before
            // scanning starts, and the promise is settled only from onScanStopped or from a start
            // failure.
            serviceFactory.getService(BluetoothDiscoveryService.class,
                    binder -> {
                        BluetoothDiscoveryService.BluetoothDiscoveryServiceDelegate bleController = (BluetoothDiscoveryService.BluetoothDiscoveryServiceDelegate) binder;
                        boolean isScanning = bleController.isScanning();
                        // Each call installs a new callback with its own empty device list,
                        // replacing the callback of any earlier scan.
                        bleController.setScanCallback(new BluetoothDiscoveryService.BluetoothScanCallback() {
                            private final List<DeviceDescriptor> mFoundDevices = new ArrayList<>();
                            @Override
                            public void onScanStopped(boolean interrupted) {
                                Log.d(TAG, "Stop scanned with " + mFoundDevices.size() + " items found");
                                // Exactly one device is the only success: two or more reject with
                                // multipleChairs, none rejects with a searchPeripheral timeout,
                                // and one resolves with its descriptor.
                                if (mFoundDevices.size() > 1) {
                                    mWebViewWrapper.resolvePromise(promiseId, new BluetoothConnectMe(BluetoothConnectMe.ConnectMeFailureReason.multipleChairs), null);
                                } else if (mFoundDevices.size() == 0) {
                                    mWebViewWrapper.resolvePromise(promiseId, new BluetoothOperationTimedOut(BluetoothOperationTimedOut.OperationReason.searchPeripheral), null);
                                } else {
                                    DeviceDescriptor descriptor = mFoundDevices.get(0);
                                    mWebViewWrapper.resolvePromise(promiseId, null, descriptor);
                                }

                                // Detaching the callback keeps later scans or late device results
                                // from reaching this promise.
                                bleController.setScanCallback(null);
                            }

                            @Override
                            public void onScanStarted() {
                                mFoundDevices.clear();
                            }

                            @Override
                            public void onPeripheralFound(BluetoothDevice peripheral, ScanRecord scanRecord) {
                                Log.d(TAG, "Found device. Checking for device protocol version");

                                // Advertisements without any service UUIDs cannot be classified
                                // and are skipped.
                                List<ParcelUuid> advertisements = scanRecord.getServiceUuids();
                                if (advertisements == null) {
                                    Log.d(TAG, "No uuids found skipping");
                                    return;
                                }

                                boolean isGen2 = false;
                                for (ParcelUuid service : advertisements) {
                                    // A device is second generation when it advertises the
                                    // discovery service UUID; UUID strings are compared without
                                    // regard to case.
                                    if (service.getUuid().toString().equalsIgnoreCase(PowerPlatformUUIDs.Service.DISCOVERY_SERVICE.getUuid().toString())) {
                                        isGen2 = true;
                                        break;
                                    }
                                }

                                if (!isGen2) {
                                    Log.d(TAG, "Gen 1 protocol found.");
                                    WheelchairSocket wheelchair = new WheelchairSocket(DockMe.getContext(), peripheral);
                                    // Connects to the first-generation device (1000L, true) to
                                    // read its chassis number; a failed connect or a chair in
                                    // phase 3 is skipped without a result.
                                    wheelchair.connect(1000L, true, connectCallback -> {
                                        if (connectCallback.isFailure()) {
                                            Log.d(TAG, "Failed to retrieve device information");
                                            return;
                                        }
                                        if (wheelchair.isInPhase3()) {
                                            Log.i(TAG, "Device is in phase 3 and cannot be bonded skipping that device.");
                                            return;
                                        }
                                        FirstGenDeviceDescriptor device = new FirstGenDeviceDescriptor();
                                        device.setCommonName(peripheral.getName());
                                        device.setIdentifier(peripheral.getAddress());
                                        device.setManufacturer("Ellanex");
                                        device.setSerialNumber(wheelchair.getChassiNo());
                                        // Stopping the scan after a device is added triggers
                                        // onScanStopped, which makes the decision; a device added
                                        // before the stop takes effect still counts, which is how
                                        // the multiple-chairs case can occur.
                                        mFoundDevices.add(device);
                                        bleController.stopScanLeDevices();
                                    });
                                } else {
                                    Log.d(TAG, "Gen 2 protocol found.");
                                    SecondGenDeviceInfoGathererBluetooth deviceInfoGatherer = new SecondGenDeviceInfoGathererBluetooth(DockMe.getContext());
                                    // The gatherer connects to read the device information,
                                    // disconnects, and then passes the same descriptor on; flatMap
                                    // with Single.just keeps the descriptor through the
                                    // disconnect.
                                    deviceInfoGatherer.connect(peripheral.getAddress(), false)
                                            .flatMap(device -> {
                                                return deviceInfoGatherer.disconnect()
                                                        .andThen(Single.just(device));
                                            }).subscribe(device -> {
                                                Log.d(TAG, "Device " + device.getSerialNumber() + " detected");
                                                mFoundDevices.add(device);
                                                bleController.stopScanLeDevices();
                                            }, error -> {
                                                // A device whose information cannot be read is only
                                                // logged and never counted, so it cannot make the
                                                // scan succeed.
                                                Log.w(TAG, "Failed to gather information from peripheral named " + peripheral.getName() + " " + error.getLocalizedMessage());
                                            });
                                }
                            }
                        });

                        try {
                            var uuid = UUID.fromString(WheelchairSocket.BLE_V1_SERVICE_UUID);

                            // Create a list of service uuids to scan for
                            List<UUID> uuids = Arrays.asList(PowerPlatformUUIDs.Service.DISCOVERY_SERVICE.getUuid(), uuid);

                            // Start scan using the list of uuids
                            Log.d(TAG, "Start scan for devices");
                            bleController.scanLeDevice(uuids);

                        } catch (BluetoothOffException | BluetoothInvalidStateException ex) {
                            // A Bluetooth-off or invalid-state failure at scan start rejects the
                            // promise right away, and onScanStopped is not waited for.
                            mWebViewWrapper.resolvePromise(promiseId, WebInterfaceExceptionAdapter.convert(ex), null);
                        }
                    });
        }

        @JavascriptInterface
        public void onCancel()
        {
            // Posted to the main looper because bridge calls arrive on a WebView background
            // thread.
            new Handler(Looper.getMainLooper()).post(WebViewActivity.this::finish);
        }

        @JavascriptInterface
        public void stopWheelchairScan(String promiseId) {
            // The scan runs in BluetoothDiscoveryService, as startWheelchairScan started it.
            serviceFactory.getService(BluetoothDiscoveryService.class,
                    binder -> ((BluetoothDiscoveryService.BluetoothDiscoveryServiceDelegate) binder).stopScanLeDevices());
            // Also unbinds the first-generation BluetoothService, which clears mBleDelegate, so
            // the next call that needs it binds again.
            unbindService(WebViewActivity.this);

            // A null promise id means the page is not waiting, so no resolvePromise call is made.
            if(promiseId == null) return;

            mWebViewWrapper.resolvePromise(promiseId, null, null);
        }

        @JavascriptInterface
        public void onOnbordingDone(String firstname, String language, String email,
                                    String phone, String lastname, String country,
                                    String acceptProductTC, String acceptMyEllanexTerms) {
            // The onboarding flag is set before the field check, so it is stored even when the
            // screen closes because of a missing field.
            AppStorage.setOnboardingFlag(true);
            // Any missing profile field closes the screen without storing a user.
            if (email == null || firstname == null || phone == null || country == null
                || language == null || lastname == null) {
                finish();
                return;
            }

            // The page hands over no id, role or token; the acceptance fields have no place in User.
            mUser = new User("", email, firstname, lastname, "", null);
            // The new user and its token replace the stored ones before the products request,
            // which reads the token from mUser.
            AppStorage.setUser(mUser);
            AppStorage.setToken(mUser.token);
            ITaskListener listener = result -> {

                if (RestMethodResult.ResultStatus.OK != result.getStatusCode()) {
                    Log.e(TAG, result.getStatusCode() + "   " + result.getStatusMsg());
                } else {

                    ProductResponse prodResponse = (ProductResponse) result.getResource();
                    List<Product> prices = prodResponse.productEntity;

                    // Only the first product of a non-empty list is kept; an empty list leaves the
                    // stored product unchanged.
                    if (prices.size() > 0) {
                        // Store product/price information in app storage for later use
                        AppStorage.setProduct(prices.get(0));
                    }
                }
            };

            // The products request carries the new user's token; its result only updates storage
            // and never reaches the page.
            new GetProductsTask(mUser.token, listener).execute();
        }

        @JavascriptInterface
        public void getBLEStatus(String promiseId) {

            // The checks run in this order: not bound gives WheelchairState(-1), scanning gives
            // WheelchairState(4), and otherwise the socket's state is used, or STATE_DISCONNECTED
            // when there is no socket.
            if (mBleDelegate == null) {
                resolvePromise(promiseId,null, new WheelchairState(-1));
                return;
            }

            if (mBleDelegate.isScanning()) {
                resolvePromise(promiseId, null, new WheelchairState(4));
                return;
            }


            resolvePromise(promiseId,null,mConnectedWheelchair != null
                    ? new WheelchairState(mConnectedWheelchair.getConnectionState())
                    : new WheelchairState(WheelchairSocket.STATE_DISCONNECTED));
        }

        @JavascriptInterface
        public void getBLEPermissions(String promiseId) {
            // Check location permissions
            boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            resolvePromise(promiseId,
                    null,
                    wrapper -> {
                        wrapper.put("granted", hasLocationPermission);
                    });
        }

        /**
         * List all services and characteristics of the connected peripheral
         */
        @JavascriptInterface
        public void listServices(String promiseId) {
            // The promise is always resolved, never rejected: success gives {services:[...]}, and
            // every failure gives the array collected so far, which is empty before the
            // subscription runs, plus an error message.
            Log.d(TAG, "List services for promiseId: " + promiseId);

            JSONArray jsonServices = new JSONArray(); // Create JSON array for services
            try {
                // Throwing here lands in the outer catch, which resolves with an empty services
                // array and "Not connected".
                if (gen2BleController == null || !gen2BleController.isConnected()) {
                    throw new Exception("Not connected");
                }
                // A listing still running from an earlier call is disposed, so only this call's
                // subscriber will resolve.
                if (null != listServicesDisposable) {
                    listServicesDisposable.dispose();
                    listServicesDisposable = null;
                }
                // Results are observed on the main thread, where the JSON is built and
                // resolvePromise is called.
                listServicesDisposable = gen2BleController.listServiceCharacteristics()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pairs -> {
                            for (Pair<BluetoothGattService, List<BluetoothGattCharacteristic>> pair : pairs) {
                                BluetoothGattService service = pair.first;
                                List<BluetoothGattCharacteristic> characteristics = pair.second;
                                // Null services and services unknown to PowerPlatformUUIDs are
                                // skipped, and so are unknown characteristics below, so only named
                                // entries reach the page.
                                if (service == null) continue; // Skip null services
                                // Find the corresponding Service enum
                                var serviceOpt = PowerPlatformUUIDs.findServiceByUuid(service.getUuid());
                                if (serviceOpt.isPresent()) {
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        // Find the corresponding Characteristic enum
                                        var characteristicOpt = PowerPlatformUUIDs.findCharacteristicByUuid(characteristic.getUuid());
                                        if (characteristicOpt.isPresent()) {
                                            var characteristicEnum = characteristicOpt.get();
                                            // Get characteristic properties
                                            int properties = characteristic.getProperties();
                                            // Each flag tests one property bit; for example
                                            // properties 0x1A (READ 0x02, WRITE 0x08, NOTIFY 0x10)
                                            // give read, write and notify all true.
                                            // Write-without-response alone (0x04) leaves write
                                            // false.
                                            boolean isReadable = (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
                                            boolean isWritable = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                                            boolean isNotifiable = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                                            // Get the characteristic value
                                            byte[] data = characteristic.getValue();

                                            try {
                                                JSONObject jsonCharacteristic = new JSONObject();

                                                // Service information
                                                jsonCharacteristic.put("service", serviceOpt.get().getName());
                                                jsonCharacteristic.put("name", characteristicEnum.getName());

                                                // Include byteFormat if present, otherwise omit it
                                                if (characteristicEnum.getByteFormat().isPresent()) {
                                                    jsonCharacteristic.put("byteFormat", characteristicEnum.getByteFormat().get());
                                                }

                                                if (null != data) {
                                                    // Values travel as Base64 without line breaks; for
                                                    // example bytes 01 02 become "AQI=".
                                                    jsonCharacteristic.put("value", Base64.encodeToString(data, Base64.NO_WRAP));
                                                }

                                                // Characteristic properties
                                                jsonCharacteristic.put("read", isReadable);
                                                jsonCharacteristic.put("write", isWritable);
                                                jsonCharacteristic.put("notify", isNotifiable);

                                                // Add to services array
                                                jsonServices.put(jsonCharacteristic);
                                            } catch (JSONException e) {
                                                // Handle JSON exception
                                                Log.e(TAG, "Error creating JSON object for characteristic: " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            // toStringMsg adds the JSONArray through toString, so the page gets
                            // real JSON array text, not a quoted string.
                            resolvePromise(promiseId, null, wrapper -> {
                                wrapper.put("services", jsonServices);
                            }); // Resolve the promise with JSON array of services

                        }, throwable -> {
                            // A failed listing still resolves, with the entries collected so far
                            // and an error text, so the page must check the error key.
                            Log.e(TAG, "Error listing services: " + throwable.getMessage());
                            resolvePromise(promiseId, null, wrapper -> {
                                wrapper.put("services", jsonServices); // Resolve the promise with an empty list if there's an error
                                wrapper.put("error", "Error listing services: " + throwable.getMessage());
                            });
                        });
            } catch (Exception e) {
                resolvePromise(promiseId, null, wrapper -> {
                    wrapper.put("services", jsonServices); // Resolve the promise with an empty list if not connected
                    wrapper.put("error", e.getMessage());
                });
            }

        }

        /**
         * One subscription per operation kind; starting the same kind again disposes the previous
         * one first.
         */
        private Disposable listServicesDisposable;
        private Disposable writeCharacteristicDisposable;
        private Disposable readCharacteristicDisposable;
        private Disposable valueChangeSubscription;

        /**
         * Write data to a specific characteristic
         * @param promiseId The promise ID to resolve when the operation is complete
         * @param jsonParams JSON string containing service name, characteristic name and base64-encoded value
         */
        @JavascriptInterface
        public void writeCharacteristic(String promiseId, String jsonParams) {
            // Expects {"service":"<name>","name":"<name>","value":"<Base64>"}; the names are
            // looked up in PowerPlatformUUIDs, and the value is decoded to bytes before writing.
            Log.d(TAG, "Write characteristic for promiseId: " + promiseId);
            try {
                // Not connected raises IllegalStateException, which reaches the general catch
                // below and rejects the promise.
                if (gen2BleController == null || !gen2BleController.isConnected()) {
                    throw new IllegalStateException("Not connected");
                }

                JSONObject json = new JSONObject(jsonParams);
                // optString gives "" for a missing key, which fails the lookup or the empty-value
                // test below and rejects with IllegalArgumentException.
                String serviceName = json.optString("service");
                String characteristicName = json.optString("name");
                String valueBase64 = json.optString("value");

                var serviceOpt = PowerPlatformUUIDs.findServiceByName(serviceName);
                var characteristicOpt = PowerPlatformUUIDs.findCharacteristicByName(characteristicName);

                if (serviceOpt.isEmpty() || characteristicOpt.isEmpty() || valueBase64.isEmpty()) {
                    throw new IllegalArgumentException("Invalid service or characteristic name or value");
                }
                PowerPlatformUUIDs.Service service = serviceOpt.get();
                PowerPlatformUUIDs.Characteristic characteristic = characteristicOpt.get();
                // Base64.decode throws IllegalArgumentException on bad input; for example "AQI="
                // gives two bytes, 0x01 and 0x02.
                byte[] value = Base64.decode(valueBase64, Base64.NO_WRAP);
                
                // A write still running from an earlier call is disposed, so its promise is not
                // settled by this subscriber.
                if (null != writeCharacteristicDisposable) {
                    writeCharacteristicDisposable.dispose();
                    writeCharacteristicDisposable = null;
                }
                // Results are observed on the main thread; completion resolves with no result, and
                // a failure rejects with the converted throwable.
                writeCharacteristicDisposable = gen2BleController.writeCharacteristic(
                                service.getUuid(),
                                characteristic.getUuid(),
                                value)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            () -> {
                                // Success
                                Log.d(TAG, "Characteristic write successful for promiseId: " + promiseId);
                                resolvePromise(promiseId, null, null);
                            },
                            throwable -> {
                                // Error
                                Log.e(TAG, "Characteristic write failed for promiseId: " + promiseId, throwable);
                                resolvePromise(promiseId,
                                    WebInterfaceExceptionAdapter.convert(throwable),
                                    null);
                            }
                        );

            } catch (IllegalArgumentException e) {
                // Invalid name, value or Base64 format
                Log.e(TAG, "Invalid UUID string or Base64 format for promiseId: " + promiseId, e);
                resolvePromise(promiseId,
                    WebInterfaceExceptionAdapter.convert(e),
                    null);
            } catch (Exception e) {
                // Other errors
                Log.e(TAG, "Unexpected error during writeCharacteristicValue for promiseId: " + promiseId, e);
                resolvePromise(promiseId,
                    WebInterfaceExceptionAdapter.convert(e),
                    null);
            }
        }

        /**
         * Read data from a specific characteristic
         * @param promiseId The promise ID to resolve when the operation is complete
         * @param jsonParams JSON string containing service name and characteristic name
         */
        @JavascriptInterface
        public void readCharacteristic(String promiseId, String jsonParams) {
            // Expects {"service":"<name>","name":"<name>"}; on success the page gets the same two
            // names back plus the value in Base64.
            Log.d(TAG, "Read characteristic for promiseId: " + promiseId);
            try {
                if (gen2BleController == null || !gen2BleController.isConnected()) {
                    throw new IllegalStateException("Not connected");
                }

                JSONObject json = new JSONObject(jsonParams);
                String serviceName = json.optString("service");
                String characteristicName  = json.optString("name");

                var serviceOpt = PowerPlatformUUIDs.findServiceByName(serviceName);
                var characteristicOpt = PowerPlatformUUIDs.findCharacteristicByName(characteristicName);

                if (serviceOpt.isEmpty() || characteristicOpt.isEmpty()) {
                    throw new IllegalArgumentException("Invalid service or characteristic name");
                }

                var service = serviceOpt.get();
                var characteristic = characteristicOpt.get();

                // A read still running from an earlier call is disposed, so only the latest read
                // settles a promise.
                if (null != readCharacteristicDisposable) {
                    readCharacteristicDisposable.dispose();
                    readCharacteristicDisposable = null;
                }
                readCharacteristicDisposable = gen2BleController.readCharacteristic(service.getUuid(), characteristic.getUuid())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // readValue reports a failed read as a null value.
                        if (response.second == null) {
                            resolvePromise(promiseId, WebInterfaceExceptionAdapter.convert(
                                    new BluetoothReadException("Failed to read characteristic value")), null);
                            return;
                        }
                        // Success
                        Log.d(TAG, "Characteristic read successful for promiseId: " + promiseId);

                        // The reply echoes the request's names rather than the looked-up enum
                        // names, for example {service:"<name>",name:"<name>",value:"AQI="}.
                        resolvePromise(promiseId, null, wrapper -> {
                            wrapper.put("service", serviceName);
                            wrapper.put("name", characteristicName);
                            var encodedValue = Base64.encodeToString(response.second, Base64.NO_WRAP);
                            wrapper.put("value", encodedValue);
                        });
                    }, throwable -> {
                        // Error
                        Log.e(TAG, "Characteristic read failed for promiseId: " + promiseId, throwable);
                        resolvePromise(promiseId,
                            WebInterfaceExceptionAdapter.convert(throwable),
                            null);
                    });
            } catch (Exception e) {
                resolvePromise(promiseId,
                    WebInterfaceExceptionAdapter.convert(e),
                    null);
            }
        }

        /**
         * The callback checks mBleDelegate instead of the result, so a failed bind resolves with
         * {state:false} instead of rejecting.
         */
        @JavascriptInterface
        public void isBluetoothEnabled(String promiseId)  {
            if(mBleDelegate == null) {
                startBluetoothService(result -> {
                    if (mBleDelegate == null) {
                        resolvePromise(promiseId, null, resultWrapper -> resultWrapper.put("state", false));
                    } else {
                        boolean isEnabled = mBleDelegate.isEnabled();
                        resolvePromise(promiseId, null, resultWrapper -> resultWrapper.put("state", isEnabled));
                    }
                });
            } else {
                boolean isEnabled = mBleDelegate.isEnabled();
                resolvePromise(promiseId, null, resultWrapper -> resultWrapper.put("state", isEnabled));
            }
        }

        @JavascriptInterface
        public void subscribeToBluetoothStatusChanged(String promiseId) {

            if(mBleDelegate == null) {
                startBluetoothService(result -> {
                    if (mBleDelegate == null) {
                        // Without a bound service this path returns without settling the promise.
                        return;
                    }
                    // Registers this wrapper as the callback, so later adapter changes arrive in
                    // onStatusChanged; only STATE_ON maps to "poweredOn", and every other adapter
                    // state, including turning on, maps to "poweredOff".
                    int currentState = mBleDelegate.subscribeToBluetoothStateChange(this);
                    resolvePromise(promiseId, null, statResult -> statResult.put("state", currentState == BluetoothAdapter.STATE_ON ? "poweredOn" : "poweredOff"));
                });
            } else {
                int currentState = mBleDelegate.subscribeToBluetoothStateChange(this);
                resolvePromise(promiseId, null, statResult -> statResult.put("state", currentState == BluetoothAdapter.STATE_ON ? "poweredOn" : "poweredOff"));
            }
        }

        @JavascriptInterface
        public void unsubscribeToBluetoothStatusChanged()  {

            // Without a bound service there is no subscription to remove, so the call does
            // nothing.
            if(mBleDelegate != null) {
                mBleDelegate.unsubscribeToBluetoothStateChange(this);
            }
        }

        @JavascriptInterface
        public void saveMacAddress(String promiseId, String macAddressObj) {
            try {
                // All three keys are required: getString throws JSONException for any missing one,
                // and the promise is rejected with BluetoothError code 100.
                JSONObject jsonObject = new JSONObject(macAddressObj);
                String macAddress = jsonObject.getString("macAddress");
                String wcSerial = jsonObject.getString("wcSerial");
                String pcSerial = jsonObject.getString("pcSerial");
                // A storage failure is only logged; the promise is still resolved.
                if (!AppStorage.setBluetoothHandle(macAddress, wcSerial, pcSerial)) {
                    Log.w(TAG, "Failed to save Bluetooth Handle");
                }
            } catch (JSONException e) {
                mWebViewWrapper.resolvePromise(promiseId, new BluetoothError(100, "Mac address not found"), null);
                return;
            }

            resolvePromise(promiseId, null, null);
        }

        @JavascriptInterface
        public void bondWithWheelchair(String promiseId, String macAddressObj) {
            String macAddress;
            int protocolVersion = 1;
            try {
                var jsonObject = new JSONObject(macAddressObj);
                macAddress = jsonObject.getString("macAddress");
                // A missing protocolVersion defaults to 1; any value above 1 takes the
                // second-generation bonding path.
                protocolVersion = jsonObject.optInt("protocolVersion", 1); // Default to version 1 if not specified
            } catch (JSONException e) {
                mWebViewWrapper.resolvePromise(promiseId,
                        new BluetoothError(100, "Amc address not found"),
                        null);
                return;
            }

            // Create final copies for lambda usage
            final String finalMacAddress = macAddress;
            final int finalProtocolVersion = protocolVersion;

            // Check if we have BLE permissions
            if (!blePermissionHandler.hasBlePermission()) {
                // Request permissions
                blePermissionHandler.requestBlePermission(WebViewActivity.this, BlePermissionHandler.PERMISSION_REQUEST_BLE,
                        new BlePermissionHandler.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                // Permissions granted, proceed with bonding
                                startBondWithDevice(promiseId, finalMacAddress, finalProtocolVersion);
                            }

                            @Override
                            public void onPermissionDenied() {
                                // Permissions denied
                                notifyPermissionDenied(promiseId);
                            }
                        });
            } else {
                // Permissions already granted
                startBondWithDevice(promiseId, macAddress, protocolVersion);
            }
        }

        private void startBondWithDevice(String promiseId, String macAddress, int protocolVersion) {
            if (protocolVersion > 1) {
                // The second-generation path connects and bonds, then disconnects; the promise
                // resolves only after the disconnect also completes.
                serviceFactory.getService(PPBluetoothDeviceService.class, service -> {
                    var binder = (PPBluetoothDeviceService.BluetoothDeviceBinder) service;
                    Log.d(TAG, "Start Connect and bond with Gen 2 protocol");
                    
                    binder.connectAndBond(macAddress)
                            .andThen(binder.disconnect())
                                .doOnComplete(() -> {
                                    Log.d(TAG, "Disconnected successfully");
                                }).doOnError((e) -> {
                                    Log.e(TAG, "Failed to disconnect: " + e.getLocalizedMessage());
                                }).subscribe(() -> {
                            // Success
                            Log.d(TAG, "Connect and bond completed");
                            resolvePromise(promiseId, null, null);
                        }, throwable -> {
                            // Error
                            Log.e(TAG, "Failed to connect and bond due to: " + throwable.getLocalizedMessage());
                            resolvePromise(promiseId,
                                WebInterfaceExceptionAdapter.convert(throwable),
                                null);
                        });
                });
            } else {
                // The first-generation path binds BluetoothService first, and a failure to bind
                // rejects with that error.
                startBluetoothService(result -> {
                    if (result.isFailure()) {
                        mWebViewWrapper.resolvePromise(promiseId, result.getError(), null);
                    } else {
                        // A connected socket is dropped before bonding, so the new socket for this
                        // address replaces it in mConnectedWheelchair.
                        if (mConnectedWheelchair != null &&
                            mConnectedWheelchair.getConnectionState() == WheelchairSocket.STATE_CONNECTED) {
                            mConnectedWheelchair.disconnect();
                            mConnectedWheelchair = null;
                        }
                        Log.d(TAG, "Start creating socket");
                        mBleDelegate.createWheelchairSocket(macAddress, createResult -> {
                            if (!createResult.isFailure()) {
                                Log.d(TAG, "Socket created");
                                mConnectedWheelchair = createResult.getValue();
                                Log.d(TAG, "Start Connect and bond with Gen 1 protocol");
                                // The connect waits 10000L * 4 = 40000; a failure clears the
                                // socket and rejects the promise.
                                mConnectedWheelchair.connect(10000L * 4, false, connectResult -> {
                                    if (connectResult.isFailure()) {
                                        Log.d(TAG, "Bonding failed");
                                        mConnectedWheelchair = null;
                                        resolvePromise(promiseId, connectResult.getError(), null);
                                    } else {
                                        Log.d(TAG, "Bonding successfully");
                                        // After bonding the socket is disconnected but kept in
                                        // mConnectedWheelchair.
                                        mConnectedWheelchair.disconnect();
                                        resolvePromise(promiseId, null, null);
                                    }
                                });
                            } else {
                                Log.e(TAG, "Failed to create socket");
                                resolvePromise(promiseId, createResult.getError(), null);
                            }
                        });
                    }
                });
            }
        }

        /**
         * Asks for BLE permissions when they are missing, then dispatches on protocolVersion in
         * startConnectToDevice; a denial rejects with BluetoothUnavailable(unauthorized).
         */
        @JavascriptInterface
        public void connectToWheelchair(String promiseId, String chassisNo, String connectMeSerialNo, int protocolVersion) {
            // Check if we have BLE permissions
            if (!blePermissionHandler.hasBlePermission()) {
                // Request permissions
                blePermissionHandler.requestBlePermission(WebViewActivity.this, BlePermissionHandler.PERMISSION_REQUEST_BLE,
                        new BlePermissionHandler.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                // Permissions granted, proceed with connection
                                startConnectToDevice(promiseId, chassisNo, connectMeSerialNo, protocolVersion);
                            }

                            @Override
                            public void onPermissionDenied() {
                                // Permissions denied
                                notifyPermissionDenied(promiseId);
                            }
                        });
            } else {
                // Permissions already granted
                startConnectToDevice(promiseId, chassisNo, connectMeSerialNo, protocolVersion);
            }
        }

        private void startConnectToDevice(String promiseId, String chassiNo, String connectMeSerialNo, int protocolVersion) {
            if (protocolVersion > 1) {
                // Second-generation connects need a handle stored for this chassis and serial by
                // saveMacAddress or an earlier first-generation connect; without one the promise
                // is rejected with BluetoothBondingException.
                String bluetoothHandle = AppStorage.getBluetoothHandle(chassiNo, connectMeSerialNo);
                if (bluetoothHandle == null) {
                    Log.e(TAG, "Bluetooth handle not initiated");
                    resolvePromise(promiseId, WebInterfaceExceptionAdapter.convert(new BluetoothBondingException()), null);
                    return;
                }

                // Check if already connected
                if (gen2BleController != null) {
                    Log.e(TAG, "startConnectToDevice: Bluetooth is already connected.");
                    if (gen2BleController.isConnected()) {
                        resolvePromise(promiseId, null, null);
                        return;
                    }
                    gen2BleController.disconnect();
                    gen2BleController = null;
                }

                serviceFactory.getService(PPBluetoothDeviceService.class, controller -> {
                    gen2BleController = (PPBluetoothDeviceService.BluetoothDeviceBinder) controller;
                    // The state listener is registered before connecting, so the page sees the
                    // connecting states of this attempt too.
                    DeviceConnectorStateListenerHelper.registerConnectionStateListener(DockMe.getContext(), bluetoothHandle, statusChangeListener);
                    // Any value subscription from an earlier connection is disposed so that data
                    // is not delivered twice.
                    if (null != valueChangeSubscription) {
                        valueChangeSubscription.dispose();
                        valueChangeSubscription = null;
                    }
                    Log.d(TAG, "Start connect to device with Gen 2 protocol");
                    // Connects on the io scheduler; once connected, andThen subscribes to value
                    // changes and completes at once, so the promise resolves when the connection
                    // is up.
                    gen2BleController.connect(bluetoothHandle, true)
                            .subscribeOn(Schedulers.io())
                            .andThen(
                                    Completable.create(emitter -> {
                                        valueChangeSubscription =
                                                gen2BleController.getOnValueChangeObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(raw -> {
                                                    // Each raw pair is turned into first-generation
                                                    // WheelchairInfo and fed to onIncomingData, the same
                                                    // path a first-generation socket uses.
                                                    WheelchairInfo info = gen2toGen1DataAdapter.convert(raw.first, raw.second);
                                                    onIncomingData(info);
                                                }, throwable -> {
                                                    Log.e(TAG, "FAILED to get data " + throwable.getLocalizedMessage());
                                                });
                                        emitter.onComplete();
                                    }))
                            .subscribe(
                                    () -> {
                                        // Success
                                        Log.d(TAG, "Successfully connected");
                                        resolvePromise(promiseId, null, null);
                                    },
                                    throwable -> {
                                        // Error
                                        Log.e(TAG, "Failed to connect to device " + throwable.getLocalizedMessage());
                                        // On failure the listener is unregistered and the
                                        // controller disconnected before rejecting; the promise
                                        // carries the connect error, or the disconnect error if
                                        // that also fails.
                                        DeviceConnectorStateListenerHelper.unregisterConnectionStateListener(DockMe.getContext(), bluetoothHandle, statusChangeListener);
                                        gen2BleController.disconnect().subscribe(
                                                () -> {
                                                    gen2BleController = null;
                                                    resolvePromise(promiseId,
                                                            WebInterfaceExceptionAdapter.convert(throwable),
                                                            null);
                                                },
                                                innerThrowable -> {
                                                    gen2BleController = null;
                                                    resolvePromise(promiseId,
                                                            WebInterfaceExceptionAdapter.convert(innerThrowable),
                                                            null);
                                                });
                                    });
                });
            } else {
                // Protocol 1 or lower uses the three-argument first-generation connect, which the
                // page can also call directly.
                connectToWheelchair(promiseId, chassiNo, connectMeSerialNo);
            }
        }

        @JavascriptInterface
        public void connectToWheelchair(String promiseId, String chassiNo, String connectMeSerialNo) {
            Log.d(TAG, "Start connect to device with Gen 1 protocol");
            // No connection is started while the screen is in the background; the page gets
            // BluetoothAppPaused.
            if (mIsPaused) {
                resolvePromise(promiseId, new BluetoothAppPaused(), null);
                return;
            }

            startBluetoothService(new StartBluetoothServiceRequest.StartBluetoothServiceCallback() {
                @Override
                public void on(BTResult<Void> serviceResult) {
                    if (serviceResult.isFailure()) {
                        mWebViewWrapper.resolvePromise(promiseId, serviceResult.getError(), null);
                        return;
                    }

                    // Already connected to the same chassis resolves at once; connected to another
                    // chassis disconnects that one first.
                    if (mConnectedWheelchair != null &&
                        mConnectedWheelchair.getConnectionState() == WheelchairSocket.STATE_CONNECTED) {
                        if (chassiNo.equals(mConnectedWheelchair.getChassiNo())) {
                            resolvePromise(promiseId, null, null);
                            return;
                        } else {
                            mConnectedWheelchair.disconnect();
                        }
                    }

                    // check for chassino
                    if (mConnectedWheelchair != null &&
                        chassiNo.equals(mConnectedWheelchair.getChassiNo())) {
                        mConnectedWheelchair.connect(500L, false, connectResult -> {
                            if (connectResult.isFailure()) {
                                mConnectedWheelchair = null;
                                resolvePromise(promiseId, connectResult.getError(), null);
                            } else {
                                mConnectedWheelchair.setListener(WebViewActivity.this);
                                // A successful connect stores the socket's identifier under this
                                // chassis and serial, which startConnectToDevice reads later.
                                AppStorage.setBluetoothHandle(mConnectedWheelchair.getIdentifier(), chassiNo,                                                              connectMeSerialNo);
                                resolvePromise(promiseId, null, null);
                            }
                        });
                        return;
                    }

                    Log.d(TAG, "Creating socket");
                    // Creates a socket from the handle stored for this chassis and serial.
                    // BluetoothNullHandle means none is stored, so the chair is found by scanning
                    // instead; any other error rejects.
                    mBleDelegate.createWheelchairSocket(chassiNo, connectMeSerialNo, createResult -> {
                        if (createResult.isFailure()) {
                            if (createResult.getError() instanceof BluetoothNullHandle) {
                                // Clears the stored handle before scanning, so a new one is saved
                                // only after the scan-found chair connects.
                                AppStorage.setBluetoothHandle(null, chassiNo, connectMeSerialNo);
                                screenOn();
                                // Scans for DEFAULT_SCAN_TIME (30); only a chair whose chassis
                                // number matches is kept, and the first match stops the scan.
                                mBleDelegate.startScan(DEFAULT_SCAN_TIME, new WheelchairScanCallback() {
                                    private final List<WheelchairSocket> mFoundWheelchairs = new ArrayList<>();
                                    @Override
                                    public void onWheelchairFound(WheelchairSocket wheelchair) {
                                        if (wheelchair.getChassiNo().equals(chassiNo)) {
                                            mFoundWheelchairs.add(wheelchair);
                                            mBleDelegate.stopScan();
                                        }
                                    }

                                    @Override
                                    public void onScanStarted() {
                                        mFoundWheelchairs.clear();
                                    }

                                    @Override
                                    public void onScanStopped(BTResult<Void> error) {
                                        if (error.isFailure()) {
                                            resolvePromise(promiseId, error.getError(), null);
                                        } else {
                                            // No matching chair rejects with
                                            // BluetoothInvalidPeripheral; a scan error rejects
                                            // with that error.
                                            if (mFoundWheelchairs.size() == 0) {
                                                screenOff();
                                                mWebViewWrapper.resolvePromise(promiseId,
                                                        new BluetoothInvalidPeripheral(),
                                                        null);
                                            } else {
                                                mConnectedWheelchair = mFoundWheelchairs.get(0);
                                                // Connects to the found chair with DEFAULT_SCAN_TIME
                                                // * 1000L = 30000; the keep-screen-on flag is
                                                // cleared whatever the outcome.
                                                mConnectedWheelchair.connect(DEFAULT_SCAN_TIME * 1000L, false, connectResult -> {
                                                    screenOff();
                                                    if (connectResult.isFailure()) {
                                                        resolvePromise(promiseId, connectResult.getError(), null);
                                                    } else {
                                                        mConnectedWheelchair.setListener(WebViewActivity.this);
                                                        AppStorage.setBluetoothHandle(mConnectedWheelchair.getIdentifier(), chassiNo,                                           connectMeSerialNo);
                                                        resolvePromise(promiseId, null, null);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } else {
                                resolvePromise(promiseId, createResult.getError(), null);
                            }
                        } else {
                            Log.d(TAG, "Socket created");
                            mConnectedWheelchair = createResult.getValue();
                            Log.d(TAG, "Connecting to device.");
                            // Connects with 500L; a failure clears the socket so the next call
                            // creates a new one.
                            mConnectedWheelchair.connect(500L, false, connectResult -> {
                                if (connectResult.isFailure()) {
                                    Log.d(TAG, "Failed to connect.");
                                    mConnectedWheelchair = null;
                                    resolvePromise(promiseId, connectResult.getError(), null);
                                } else {
                                    Log.d(TAG, "Device connected");
                                    mConnectedWheelchair.setListener(WebViewActivity.this);
                                    AppStorage.setBluetoothHandle(mConnectedWheelchair.getIdentifier(), chassiNo,                                                 connectMeSerialNo);
                                    resolvePromise(promiseId, null, null);
                                }
                            });
                        }
                    });
                }

                // Window flags are changed on the UI thread because the scan and connect callbacks
                // may arrive on other threads.
                private void screenOn() {
                    runOnUiThread(() -> {// keep the screen on while searching
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    });
                }
                private void screenOff() {
                    runOnUiThread(() -> {// allow the screen to turn off again
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    });
                }
            });
        }

        @JavascriptInterface
        public void disconnectFromWheelchair(String promiseId) {

            // Resolves when there is no socket, so the page can call this whatever the current
            // state.
            if (mConnectedWheelchair == null) {
                resolvePromise(promiseId, null, null);
                return;
            }

            // The socket stays in mConnectedWheelchair after disconnecting, so a later connect to
            // the same chassis reuses it.
            mConnectedWheelchair.disconnect();
            mConnectedWheelchair.removeListener();
            resolvePromise(promiseId, null, null);
        }

        @JavascriptInterface
        public void subscribeToWheelchairStream() {

            // Does nothing without a socket; data then arrives through onIncomingData.
            if (mConnectedWheelchair != null) {
                mConnectedWheelchair.subscribeData();
            }
        }

        @JavascriptInterface
        public void unsubscribeFromWheelchairStream() {

            if (mConnectedWheelchair != null) {
                mConnectedWheelchair.unsubscribeData();
            }
        }

        @JavascriptInterface
        public void onSignData(String promiseId, String data) {
            // Signs the UTF-8 bytes of data with the private key from Cryptography, Base64-encodes
            // the signature without line breaks and returns it through resolveSignData. Each
            // exception type maps to its own SignException message, and any other exception
            // becomes "private key could not be initiated".
            try {
                PrivateKey privateKey = Cryptography.getEllanexPrivateKey();
                byte[] signData = Cryptography.Sign(data.getBytes(StandardCharsets.UTF_8), privateKey);
                resolveSignData(promiseId, null, new String(Base64.encode(signData, Base64.NO_WRAP), StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                resolveSignData(promiseId, new SignException("not supported Algorithm"), null);
            } catch (InvalidKeyException e) {
                resolveSignData(promiseId, new SignException("malformed private key"), null);
            } catch (SignatureException e) {
                resolveSignData(promiseId, new SignException("malformed data to encrypt"), null);
            } catch (Exception e){
                resolveSignData(promiseId, new SignException("private key could not be initiated"), null);
            }
        }

        @JavascriptInterface
        public void getNotificationToken(String promiseId) {

            // On success the token is uploaded and the promise resolves 1000 ms later with the
            // token; a failure resolves with no result and no error.
            PushNotificationBus.getFirebaseToken(result -> {
                if (!result.isFailure()) {
                    // Get new Instance ID token
                    String token = result.getValue();
                    ResolvableTemplateObject dataContainer = new ResolvableTemplateObject(token);
                    PushNotificationBus.updateUserPushNotificationToken(token);

                    // Delay resolving the promise for 1 sec
                    new Handler().postDelayed(() -> {
                        resolvePromise(promiseId, null, dataContainer);
                    }, 1000);

                } else {
                    resolvePromise(promiseId, null, null);
                }
            });

        }

        @JavascriptInterface
        public void registerForPushNotifications(String promiseId) {

           // The permission flow settles the promise: granted uploads the token and resolves,
           // refused rejects.
           askNotificationPermission(promiseId);
        }

        @JavascriptInterface
        public void getNotificationInfo(String promiseId) {

            // Checks the system's notification switch for the app; it resolves with
            // NotificationSetting.enabled or disabled and never rejects.
            boolean areNotificationsEnabled = NotificationManagerCompat.from(DockMe.getContext()).areNotificationsEnabled();
            NotificationSetting response;

            if(areNotificationsEnabled){
                response = NotificationSetting.enabled;
            } else{
                response = NotificationSetting.disabled;
            }
            resolvePromise(promiseId, null, response);

        }

        @JavascriptInterface
        public void getApiUrl(String promiseId) {

            Region region = AppStorage.getSelectedRegion();
            String value = region.host;
            int port = region.backendPort;
            String url;
            if(!value.startsWith("http")){
                url = String.format("https://%s:%d", value, port);
            } else {
                url = value;
            }
            resolvePromise(promiseId, null, stateWrapper -> {
                stateWrapper.put("value", url);
            });
        }

        @JavascriptInterface
        public void goToSettings(String promiseId) {
            // The promise is queued instead of resolved; onStart resolves it with no result when
            // the user comes back from the system screen.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
            mWebViewOnStartList.add(promiseId);

        }

        @JavascriptInterface
        public void goToBluetoothSettings(String promiseId) {
            // Same pattern as goToSettings: the settings screen opens in a new task, and onStart
            // settles the queued promise.
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
            mWebViewOnStartList.add(promiseId);

        }

        @JavascriptInterface
        public void goToBluetoothPermissions(String promiseId) {
            // Opens the system privacy settings with the app package; onStart settles the queued
            // promise.
            Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
            mWebViewOnStartList.add(promiseId);

        }

        @JavascriptInterface
        public void onVerificationCodeReceived(String verificationCode, ValueCallback<String> resultCallback) {

            // Quote and escape the code so it is passed as a plain JS string literal
            verificationCode = JSONObject.quote(String.valueOf(verificationCode));
            mWebViewContainer.evaluateJavascript("onVerificationCodeReceived(" + verificationCode + ")", resultCallback);
        }

        @JavascriptInterface
        public void openBrowserWithUrl(String promiseId, String url) {
            // The promise resolves whether or not an app could open the URL; a missing handler is
            // only logged.
            Uri myUrl = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, myUrl);
            try {
                startActivity(intent);
                resolvePromise(promiseId, null, null);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                resolvePromise(promiseId, null, null);
            }
        }

        @JavascriptInterface
        public void simpleNativeStorageSet(String key, String value) {
            // Fire-and-forget: there is no promise and no reply to the page.
            AppStorage.setValueForKey(key, value);
        }

        @JavascriptInterface
        public void simpleNativeStorageGet(String promiseId, String key) {
            try {
                // A missing key gives "undefined". The value is turned into a JS literal and
                // resolved with quoteStrings false, so it is inserted unquoted: "42" arrives as
                // the number 42 and "hello" as the string "hello".
                String value = toJsLiteral(AppStorage.getValueForKey(key, String.class, "undefined"));
                resolvePromise(promiseId, null, stateWrapper -> {
                    stateWrapper.put("value", value);
                }, false);
            } catch (com.google.gson.JsonSyntaxException ex) {
                resolvePromise(promiseId, null, stateWrapper -> {
                    stateWrapper.put("value", "undefined");
                }, false);
            }
        }

        /**
         * Converts a stored value into a JS literal: JSON values are passed on as JSON,
         * anything else is passed on as a string literal.
         */
        private String toJsLiteral(String value) {
            // Returns text safe to insert as raw JS: JSON values keep their JSON form and anything
            // else becomes a quoted string.
            if (value == null || "undefined".equals(value)) {
                return "undefined";
            }
            try {
                JSONTokener tokener = new JSONTokener(value);
                Object parsed = tokener.nextValue();
                // nextClean returns 0 only at the end of the input, so trailing text makes the
                // whole value a string; for example "1 2" becomes "\"1 2\"".
                if (tokener.nextClean() != 0) {
                    return JSONObject.quote(value);
                }
                if (parsed == JSONObject.NULL) {
                    return "null";
                }
                if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                    // Objects and arrays are serialised again, so whitespace is normalised; for
                    // example "{ \"a\" : 1 }" becomes {"a":1}.
                    return parsed.toString();
                }
                if (parsed instanceof Number) {
                    // Numbers are printed again from the parsed value; for example "1.50" becomes
                    // 1.5.
                    return JSONObject.numberToString((Number) parsed);
                }
                if (parsed instanceof Boolean) {
                    return String.valueOf(parsed);
                }
                // Parsed strings, including quoted JSON strings, are quoted from the original
                // text; for example "\"abc\"" arrives in the page as the string "abc" with its
                // quote marks.
                return JSONObject.quote(value);
            } catch (JSONException e) {
                return JSONObject.quote(value);
            }
        }


        /**
         * Simple representation of ES6 style Promise, resolve and with optional result in JS world.
         * Two possible outcomes. Either resolved or rejected. If rejected the reject parameter will
         * contain an invalid Object
         *
         * @param promiseId The same id that refers to the ES6 promise object.
         * @param reject A nullable object that represents the outcome of the promise. Can be null.
         * @param result A nullable object that represents the outcome of the promise. Can be null.
         */
        protected void resolvePromise(String promiseId, ResolvableObject reject, ResolvableObject result) {
            // String values in the result are quoted by default; only simpleNativeStorageGet
            // passes false to insert its ready-made literal.
            resolvePromise(promiseId,reject,result, true);
        }

        /**
         * Simple representation of ES6 style Promise, resolve and with optional result in JS world.
         * Two possible outcomes. Either resolved or rejected. If rejected the reject parameter will
         * contain an invalid Object
         *
         * @param promiseId The same id that refers to the ES6 promise object.
         * @param reject A nullable object that represents the outcome of the promise. Can be null.
         * @param result A nullable object that represents the outcome of the promise. Can be null.
         * @param quoteStrings Whether String values of the result are wrapped in quotes.
         */
        protected void resolvePromise(String promiseId, ResolvableObject reject, ResolvableObject result, boolean quoteStrings) {
            // Builds the argument list resolvePromise(id, result, error), with the result before
            // the error, the reverse of this method's parameters. For example a {state:true}
            // result gives "p1", { result: {state:true}}, undefined.
            StringBuilder data = new StringBuilder();

            // The id is quoted and escaped; a null id becomes the string "null".
            data.append(JSONObject.quote(String.valueOf(promiseId)));

            if (result != null) {
                data.append(", { result: ");
                // An object whose map stays empty is sent as { result: undefined }.
                data.append(toStringMsg(result,quoteStrings));
                data.append("}");
            } else {
                data.append(", undefined ");
            }

            if (reject != null) {
                data.append(", { error: ");
                // Errors are quoted by default, so their string fields always reach the page as
                // string literals.
                data.append(toStringMsg(reject));
                data.append("}");

            } else {
                data.append(", undefined");
            }

            sendToWebApp(data);
        }

        /**
         * Builds id,"<signature>",undefined on success or id,undefined,{code: <n>}, on failure;
         * the signature can sit inside plain quotes because the Base64 alphabet has no quote or
         * backslash.
         */
        private void resolveSignData(String promiseId, WebInterfaceException reject, String result) {
            StringBuilder data = new StringBuilder();
            data.append(JSONObject.quote(String.valueOf(promiseId)));
            data.append(",");

            if (result != null) {

                data.append("\"");
                data.append(result);
                data.append("\",");

            } else {
                data.append("undefined,");
            }

            if (reject != null) {
                data.append("{code: ");
                data.append(reject.getCode());
                data.append("}, ");

            } else {
                data.append("undefined");
            }

            Log.d(TAG, data.toString());
            sendToWebApp(data);
        }


        //region Outgoing to Web app
        /**
         * Passes the sign-in state, user, product, locale and country code to the web app.
         */
        public void notifyNativeAppReady(Boolean isSignedIn, User user, Product product, ValueCallback<String> valueCallback)
        {
            notifyNativeAppReady(isSignedIn,user,product,true,valueCallback);
        }

        /**
         * Passes the sign-in state, user, product, locale and country code to the web app.
         */
        public void notifyNativeAppReady(Boolean isSignedIn, User user, Product product, boolean noWrap, ValueCallback<String> valueCallback) {
            StringBuilder params = new StringBuilder();
            String locale = getLocale();
            // Uses the stored country code, or else the device locale's country, which is saved
            // for later calls when it is not empty.
            String countryCode = AppStorage.getCountryCode();
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = Locale.getDefault().getCountry();
                if (countryCode != null && !countryCode.isEmpty()) {
                    AppStorage.setCountryCode(countryCode);
                }
            }

            // The page gets onNativeAppStorageParamSaved(signedIn, user, product, "locale",
            // noWrap, "country"), for example true,{...},{...},"en_US",true,"SE". A product is
            // sent only together with a user, and a missing one is undefined.
            params.append(isSignedIn);
            params.append(",");

            if (user != null) {
                params.append(new String(user.toJson()));
                if (product != null) {

                    params.append(",");
                    DataContainer dataContainer = new DataContainer(product);
                    params.append(new String(dataContainer.toJson()));

                } else {
                    params.append(", undefined");
                }

            } else {

                params.append("undefined, undefined");
            }
            params.append(",\"");
            params.append(locale).append("\",");
            params.append(noWrap);
            params.append(",\"");
            params.append((countryCode == null ? "" : countryCode)).append("\"");

            mWebViewContainer.evaluateJavascript("onNativeAppStorageParamSaved(" + params + ")", valueCallback);
        }

        void onWheelchairDataStream(ResolvableObject state, ValueCallback<String> valueCallback) {
            // A null state is dropped, so the page never gets onWheelchairDataStream(undefined).
            if (state == null) return;
            mWebViewContainer.evaluateJavascript("onWheelchairDataStream(" + toStringMsg(state) + ")", valueCallback);
        }

        void onWheelchairStatusChanged(ResolvableObject state) {
            // Posted to the main looper because WebView calls must run on its UI thread, while
            // socket state changes may come from other threads.
            new Handler(Looper.getMainLooper()).post(() -> {
                mWebViewContainer.evaluateJavascript("onWheelchairStatusChanged(" + toStringMsg(state) + ")" , null);
            });
        }


        /**
         * Every promise reply goes through here; it is logged and posted to the main looper before
         * the page's resolvePromise is run.
         */
        private void sendToWebApp(StringBuilder str) {
            Log.d("NativeResponse", str.toString());
            new Handler(Looper.getMainLooper()).post(() -> {
                mWebViewContainer.evaluateJavascript("resolvePromise(" + str + ")", null);
            });
        }
        //endregion Outgoing to Web app

        private final Pair[] mSupportedLocales = {
                new Pair<>("sv_SE",new String[]{"sv_*"}),
                new Pair<>("en_US",new String[]{"en_*"}),
                new Pair<>("nb_NO",new String[]{"no_NO","nn_NO","nb_*"}),
                new Pair<>("fr_FR",new String[]{"fr_*"}),
                new Pair<>("de_DE",new String[]{"de_*"}),
                new Pair<>("it_IT",new String[]{"it_*"}),
                new Pair<>("nl_NL",new String[]{"nl_*"}),
                new Pair<>("es_ES",new String[]{"es_*"}),
                new Pair<>("pt_PT",new String[]{"pt_*"}),
                new Pair<>("da_DK",new String[]{"da_*"}),
                new Pair<>("ja_JP",new String[]{"ja_*"}),
        };

        /**
         * Maps the device locale onto the supported list in list order. An exact pattern such as
         * "nn_NO" gives "nb_NO", and a language pattern such as "sv_*" makes "sv_FI" give "sv_SE".
         */
        private String getLocale() {
            // Format language_country. Example: en_US, - underscore not a hyphen
            String locale = "";
            String systemdefaultLocal = Locale.getDefault().toString();

            for (Pair s : mSupportedLocales)
            {
                for(String systemLocaleItem : (String[])s.second) {
                    if (systemLocaleItem.equals(systemdefaultLocal)) {
                        locale = (String) s.first;
                        break;
                    } else {
                        String[] myEllanexLocaleLanguageCountry = systemLocaleItem.split("_");
                        String[] systemLocaleLanguageCountry = systemdefaultLocal.split("_");
                        // A locale whose toString does not split into exactly two parts, such as
                        // "de" or "zh_CN_#Hans", ends the inner loop without a match; with no
                        // match anywhere it falls back to en_US.
                        if (myEllanexLocaleLanguageCountry.length == 2 && systemLocaleLanguageCountry.length == 2) {

                            // A pattern whose language part is * matches on the country alone.
                            if (myEllanexLocaleLanguageCountry[0].equals("*") && myEllanexLocaleLanguageCountry[1].equals(systemLocaleLanguageCountry[1])) {
                                locale = (String) s.first;
                                break;
                            }
                            if (myEllanexLocaleLanguageCountry[1].equals("*") && myEllanexLocaleLanguageCountry[0].equals(systemLocaleLanguageCountry[0])) {
                                locale = (String) s.first;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                // The first pair that matches wins, so the list order sets the priority.
                if(!locale.equals("")) {
                    break;
                }
            }

            if(locale.equals("")){
                locale = "en_US";
            }

            return locale;
        }

        /**
         * This is not a standard json parser, and must not be used as one.
         * It only serializes internal objects into a JS object literal.
         */
        private String toStringMsg(ResolvableObject data) {
            // Quotes string values by default; for example a map {state:"on"} is sent as
            // {state:"on"}.
            return toStringMsg(data, true);
        }

        private String toStringMsg(ResolvableObject data, boolean quoteStrings) {
            StringBuilder stringBuilder = new StringBuilder();
            HashMap<String,Object> stateWrapper = new HashMap<>();

            // The object fills the map through marshal; an empty map is sent as undefined, which
            // is why a result object can become { result: undefined }.
            data.marshal(stateWrapper);

            if(stateWrapper.size() == 0) return stringBuilder.append("undefined").toString();

            stringBuilder.append("{");
            for(Map.Entry<String,Object> entry : stateWrapper.entrySet()) {
                // Keys are written without quotes, so every key must be a valid JS identifier;
                // HashMap iteration gives no fixed key order.
                stringBuilder.append(entry.getKey());
                stringBuilder.append(":");

                // Only 'String' values are either quoted or inserted as raw JS
                if(entry.getValue() instanceof String) {
                    if(quoteStrings){
                        stringBuilder.append(JSONObject.quote((String)entry.getValue()));
                    }
                    else{
                        stringBuilder.append((String)entry.getValue());
                    }

                } else {
                    // Values that are not strings are written with toString: booleans and numbers
                    // as is, JSONArray and JSONObject as JSON text, and null as null.
                    stringBuilder.append(entry.getValue());
                }
                stringBuilder.append(",");
            }

            // The map is not empty here, so the last comma is the trailing separator; removing it
            // gives for example {state:"on",code:3}.
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));
            stringBuilder.append("}");

            return stringBuilder.toString();
        }

        @Override
        public void onStatusChanged(int state, @NonNull String newStatus) {

            // The page is told about every adapter status first, and the reconnect or disconnect
            // below follows.
            mWebViewContainer.evaluateJavascript("onWheelchairStatusChanged(" + toStringMsg(stateWrapper -> {
                stateWrapper.put("state", newStatus);
            }) + ")",null);

            switch (newStatus) {
                case "poweredOn":
                    Log.d(TAG, "poweredOn");
                    // When Bluetooth comes back on, a first-generation socket is reconnected
                    // (1000L), and only when there is none is the second-generation controller
                    // reconnected with its last identifier; both outcomes are only logged.
                    if (mConnectedWheelchair != null) {
                        mConnectedWheelchair.connect(1000L, false,connected -> {
                            if(connected.isFailure()) {
                                Log.d(TAG, "Error Connecting again");
                            } else {
                                Log.d(TAG, "Connected again");
                            }
                        });
                    } else {
                        if(gen2BleController != null && gen2BleController.getIdentifier() != null) {
                            gen2BleController.connect(gen2BleController.getIdentifier(),true)
                                    .subscribe(() -> {
                                        Log.d(TAG, "Connected again");
                                    }, throwable -> {
                                        Log.d(TAG, "Error Connecting again");
                                    });
                        }
                    }
                    break;
                case "poweredOff":
                    Log.d(TAG, "Bluetooth powered off");
                    // When Bluetooth goes off, a connected second-generation controller is
                    // disconnected, or else a connected first-generation socket is; any other
                    // status string is ignored.
                    if(gen2BleController != null && gen2BleController.isConnected()) {
                        gen2BleController.disconnect().subscribe(() -> {
                            Log.d(TAG, "Disconnected by force");
                        }, throwable -> {
                            Log.d(TAG, "Error disconnecting by force");
                        });
                    } else if (mConnectedWheelchair != null &&
                        mConnectedWheelchair.getConnectionState() == WheelchairSocket.STATE_CONNECTED) {
                        mConnectedWheelchair.disconnect();
                    }
                    break;
            }

        }
    }

}

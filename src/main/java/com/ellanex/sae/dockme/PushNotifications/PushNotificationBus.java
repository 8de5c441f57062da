/*
 * Receives Firebase Cloud Messaging callbacks and forwards new registration tokens to the backend
 * for the stored user. Incoming messages are only logged, with no further handling.
 * updateUserPushNotificationToken wraps the token in a PushNotificationToken and runs an update
 * task for the current user. It needs a user already saved in AppStorage, so it does nothing
 * before login. getFirebaseToken separately fetches a Firebase installation token and hands either
 * the token or an error to a caller-supplied callback.
 */
package com.ellanex.sae.dockme.PushNotifications;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellanex.sae.dockme.models.PushNotificationToken;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.tasks.ITaskListener;
import com.ellanex.sae.dockme.tasks.UserPushNotificationTokenUpdateTask;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.EllanexClosureResult;

public class PushNotificationBus  extends FirebaseMessagingService {
    private static final String TAG = PushNotificationBus.class.getName();

    /**
     * Receives a single result object that carries either the token string or an Error.
     */
    public interface PushNotificationTokenCallback {
        void on(EllanexClosureResult<String> res);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, token);
        // Each token the messaging service issues is pushed straight to the backend; if no user is
        // stored yet, the call is dropped.
        updateUserPushNotificationToken(token);
    }

    /*
     ******************************************************************************
     *                             Custom Methods
     ******************************************************************************
     */
    public static void updateUserPushNotificationToken(String fcmToken) {
        User user = AppStorage.getUser();

        // With no stored user there is nothing to attach the token to, so the update is skipped
        // and only an error is logged.
        if(user == null) {
            Log.e(TAG, "user is null");
            return;
        }

        PushNotificationToken pushNotificationToken = new PushNotificationToken(fcmToken);

        ITaskListener taskListener = new ITaskListener() {
            @Override
            public void onFinished(RestMethodResult<?> result) {
                // Failures are logged and nothing else happens: the call is not retried and no
                // caller is told.
                if(result.getStatusCode() != RestMethodResult.ResultStatus.OK){
                    Log.e(TAG, result.getStatusCode() + "   " + result.getStatusMsg());
                }
            }
        };

        // The task is built per call and gets the user, so the token is sent for whoever is stored
        // at that moment.
        final UserPushNotificationTokenUpdateTask task =
                new UserPushNotificationTokenUpdateTask(user, taskListener);
        task.execute(pushNotificationToken);
    }

    public static void getFirebaseToken(PushNotificationTokenCallback callback) {
        FirebaseInstallations firebaseInstallations = FirebaseInstallations.getInstance();
        // Passing false returns the cached installation token if one exists, rather than forcing a
        // new one.
        firebaseInstallations.getToken(/* forceRefresh */ false)
                .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        // On failure the callback still fires, once, with an Error result, so
                        // callers always get exactly one answer.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            callback.on(new EllanexClosureResult<String>(
                                    new Error("failed to retrieve token")));
                            return;
                        }

                        // Get the installation token
                        String token = task.getResult().getToken();
                        // The token here comes from FirebaseInstallations, not from the messaging
                        // service's onNewToken path.
                        callback.on(new EllanexClosureResult<String>(token));
                    }
                });
    }
}

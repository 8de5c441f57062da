/*
 * Drives the dashboard's JavaScript bridge directly, calling its methods with the promise ids and
 * arguments a page would pass. It then checks each reply the app writes back into the page as a
 * resolvePromise script, along with what the call changed in storage, started activities,
 * permissions or the backend. Every test starts from a new dashboard made in the @Before method
 * and reads the newest script right after its call, so each assertion is about the call just made.
 * The last test builds the messaging service on its own and checks the token upload and the logged
 * notification body.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.ellanex.sae.dockme.PushNotifications.PushNotificationBus;
import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.stubs.BackendStub;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.Cryptography;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.local.PersistedInstallation;
import com.google.firebase.installations.local.PersistedInstallationEntry;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

/** The web app's calls on the Android bridge, made as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Backend the app talks to here; the push tests check its record for the signed-in address.
     */
    private BackendStub backend;
    /**
     * Dashboard screen whose newest evaluated script carries each bridge reply.
     */
    private Activity web;
    /**
     * Bridge of the current screen; it is reassigned when a test launches a new screen, since the
     * old one belongs to the screen that was left.
     */
    private WebViewActivity.WebViewWrapper bridge;

    /**
     * Runs before every test, so each one has its own backend and dashboard.
     */
    @Before
    public void dashboard() {
        backend = AppRun.backend();
        web = WebTest.dashboard();
        bridge = WebTest.bridge(web);
    }

    /**
     * Returns the newest script the page was given, after a wait whose condition is already true,
     * so the reply to the call just made has been delivered before it is read.
     */
    private String script() {
        AppRun.waitFor(() -> true);
        return WebTest.lastScript(web);
    }

    @Test
    public void logoutClearsTheTokenAndOpensLoginAndCancelCloses() {
        // Logging out must both move to Login and leave no stored token.
        bridge.onLogout();
        assertTrue(AppRun.next(web) instanceof LoginActivity);
        assertEquals(null, AppStorage.getToken());

        // Signs in again and relaunches to reach a new dashboard, because the first one was left
        // for Login; onCancel on that screen's bridge must then finish it.
        WebTest.signIn();
        Activity again = AppRun.launch();
        bridge = WebTest.bridge(again);
        bridge.onCancel();
        AppRun.waitFor(again::isFinishing);
    }

    @Test
    public void onboardingDoneStoresTheUserWithoutATokenSoTheNextLaunchSignsIn() {
        // Arguments map by position: the first is the first name, the third the address that
        // becomes the username, and the fifth the last name, as the assertion below reads back.
        bridge.onOnbordingDone("Anna", "sv", "anna@example.com", "+46701234567", "Berg", "SE", "true", "true");

        User user = AppStorage.getUser();
        assertEquals("anna@example.com Anna Berg", user.username + " " + user.firstName + " " + user.lastName);
        // With no token stored, the launch below cannot skip sign-in and lands on Login with the
        // address already in the field.
        assertNull(AppStorage.getToken());
        assertTrue(AppStorage.getHideOnboarding());
        Activity login = AppRun.launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals("anna@example.com", ((TextView) login.findViewById(R.id.codeField)).getText().toString());
    }

    @Test
    public void storageGivesBackJsonAsALiteralTextAsAStringAndNothingAsUndefined() {
        // Values are stored as given; the reply inlines JSON text as a JavaScript object, quotes
        // plain text, and gives undefined for an unknown key.
        bridge.simpleNativeStorageSet("settings", "{\"units\":\"metric\"}");
        bridge.simpleNativeStorageSet("name", "Anna");
        bridge.simpleNativeStorageGet("p1", "settings");
        assertEquals("resolvePromise(\"p1\", { result: {value:{\"units\":\"metric\"}}}, undefined)", script());
        bridge.simpleNativeStorageGet("p2", "name");
        assertEquals("resolvePromise(\"p2\", { result: {value:\"Anna\"}}, undefined)", script());
        bridge.simpleNativeStorageGet("p3", "missing");
        assertEquals("resolvePromise(\"p3\", { result: {value:undefined}}, undefined)", script());
    }

    @Test
    public void apiUrlAndBrowserLinks() {
        bridge.getApiUrl("p1");
        assertEquals("resolvePromise(\"p1\", { result: {value:\"" + backend.url().replace("/", "\\/") + "\"}}, undefined)", script());

        bridge.openBrowserWithUrl("p2", "https://example.com/terms");
        // The link goes out as the data of the next started activity, and the promise resolves
        // with neither result nor error.
        assertEquals("https://example.com/terms", shadowOf(web).getNextStartedActivity().getData().toString());
        assertEquals("resolvePromise(\"p2\", undefined , undefined)", script());
    }

    @Test
    public void signDataIsSignedWithTheAppsKeyAndBadInputIsRejected() throws Exception {
        bridge.onSignData("p1", "challenge-42");
        String script = script();
        // The signature is the text between the first ," and the last ", of the reply, which
        // requires the quoted Base64 value to follow the id with no space after the comma.
        String signature = script.substring(script.indexOf(",\"") + 2, script.lastIndexOf("\","));
        // The public key is rebuilt from the private CRT key's modulus and public exponent, so
        // verifying needs only the app's own key.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) Cryptography.getEllanexPrivateKey();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        // SHA256withRSA over the UTF-8 bytes of the same challenge must match the signature,
        // decoded as Base64 without line wrapping.
        verifier.update("challenge-42".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)));

        // A null payload is answered with error code 600 instead of a signature.
        bridge.onSignData("p2", null);
        assertEquals("resolvePromise(\"p2\",undefined,{code: 600}, )", script());
    }

    @Test
    public void notificationInfoTokenAndPermission() {
        bridge.getNotificationInfo("p1");
        // Notifications count as enabled until the notification manager is set to disabled below.
        assertEquals("resolvePromise(\"p1\", { result: {state:\"enabled\"}}, undefined)", script());
        shadowOf((NotificationManager) web.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        bridge.getNotificationInfo("p2");
        assertEquals("resolvePromise(\"p2\", { result: {state:\"disabled\"}}, undefined)", script());

        bridge.getNotificationToken("p3");
        // The token reply is awaited by its id because it may arrive later; here it resolves with
        // no result.
        AppRun.waitFor(() -> WebTest.lastScript(web).startsWith("resolvePromise(\"p3\""));
        assertEquals("resolvePromise(\"p3\", undefined , undefined)", WebTest.lastScript(web));

        bridge.registerForPushNotifications("p4");
        // Registering first asks for the POST_NOTIFICATIONS runtime permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        // Declined, or declined before, the page learns it
        web.onRequestPermissionsResult(shadowOf(web).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(script(), script().startsWith("resolvePromise(\"p4\", undefined , { error:") && script().contains("Notifications are not permitted"));
        // With the rationale flag set, registering again is answered with an error straight away,
        // with no permission result passed in.
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        bridge.registerForPushNotifications("p4b");
        assertTrue(script(), script().startsWith("resolvePromise(\"p4b\", undefined , { error:"));

        // Once granted, with an installation token that Firebase already holds, the token goes to the backend
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Writes a registered installation with an unexpired auth token into Firebase's local
        // store, created now and valid for 86400 seconds, a day, so the installation token is
        // already at hand when registering.
        new PersistedInstallation(FirebaseApp.getInstance()).insertOrUpdatePersistedInstallationEntry(
                PersistedInstallationEntry.builder().setFirebaseInstallationId("fid-1").setRefreshToken("refresh-1")
                        .setRegistrationStatus(PersistedInstallation.RegistrationStatus.REGISTERED).setAuthToken("fis-token-1")
                        .setTokenCreationEpochInSecs(System.currentTimeMillis() / 1000).setExpiresInSecs(86400).build());
        bridge.registerForPushNotifications("p5");
        AppRun.waitFor(() -> WebTest.lastScript(web).startsWith("resolvePromise(\"p5\""));
        AppRun.waitFor(() -> backend.user("anna@example.com").toString().contains("fis-token-1"));
    }

    @Test
    public void settingsScreensResolveWhenTheAppComesBack() {
        // Each call starts the matching system settings screen; its promise is answered only once
        // the app comes back.
        bridge.goToSettings("p1");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        bridge.goToBluetoothSettings("p2");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        bridge.goToBluetoothPermissions("p3");
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());

        // Leaving and returning through the full lifecycle resolves the pending promise, and the
        // newest script is the reply for p3, the last one opened.
        AppRun.controller(web).pause().stop().restart().start().resume();
        assertEquals("resolvePromise(\"p3\", undefined , undefined)", script());
    }

    @Test
    public void thePushServiceSendsANewTokenToTheBackendAndReadsMessages() {
        // The messaging service is built and created on its own, with no screen.
        PushNotificationBus service = Robolectric.buildService(PushNotificationBus.class).create().get();
        service.onNewToken("fcm-token-1");
        AppRun.waitFor(() -> backend.user("anna@example.com").toString().contains("fcm-token-1"));

        // A data-only message is passed in and must not throw; the bundle below carries a
        // notification body.
        service.onMessageReceived(new RemoteMessage.Builder("sender@example.com").addData("seat", "tilt").build());
        Bundle notification = new Bundle();
        notification.putString("from", "sender@example.com");
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "Time to tilt");
        service.onMessageReceived(new RemoteMessage(notification));
        // The body is read back from the log kept under the service's class name.
        assertTrue(ShadowLog.getLogsForTag(PushNotificationBus.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("Message Notification Body: Time to tilt")));
    }
}

/*
 * Tests the web app screen: the URL it loads, the script it sends once the page is loaded, where
 * it goes without a region or extras, and the activation deep link. It also covers SSL error
 * decisions, mail and store links, and load errors. Robolectric's shadow WebView only records
 * loaded URLs and evaluated scripts, so the tests call the WebViewClient callbacks themselves. The
 * static helpers are shared with the Bluetooth and reconnect tests.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.RegionActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.components.RetryCancelDialog.RetryCancelDialog;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.resource.UserAuthCredentials;
import com.ellanex.sae.dockme.rest.resource.UserAuthResponse;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Before
    public void region() {
        AppRun.backend();
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
    }

    /** Signs Anna in through the app's USERAUTH call and stores her as code entry does. */
    static User signIn() {
        // These credentials are the ones the backend accepts, so USERAUTH returns a user entity
        // with a token.
        UserAuthCredentials credentials = new UserAuthCredentials();
        credentials.username = "anna@example.com";
        credentials.password = "wheel-1";
        UserAuthResponse response = (UserAuthResponse) RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.USERAUTH, null, credentials.toJson(), null)
                .execute().getResource();
        // Storing both user and token is what makes launch open the dashboard rather than login.
        AppStorage.setUser(response.userEntity);
        AppStorage.setToken(response.userEntity.token);
        return response.userEntity;
    }

    /** Anna signed in with the backend stand-in: the app starts on the web app's dashboard. */
    static Activity dashboard() {
        // Starts the backend and region itself, so other test classes can call this without
        // WebTest's @Before.
        AppRun.backend();
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        signIn();
        return AppRun.launch();
    }

    static WebView webView(Activity web) {
        return web.findViewById(R.id.webview);
    }

    /** The Android bridge, as the page reaches it. */
    static WebViewActivity.WebViewWrapper bridge(Activity web) {
        // The bridge is the object the activity registered under the JavaScript name "Android".
        return (WebViewActivity.WebViewWrapper) shadowOf(webView(web)).getJavascriptInterface("Android");
    }

    static String lastScript(Activity web) {
        return shadowOf(webView(web)).getLastEvaluatedJavascript();
    }

    private static void pageFinished(Activity web) {
        WebView view = webView(web);
        // Fires onPageFinished with the last loaded URL, as a real WebView does when a load
        // completes.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theDashboardLoadsTheRegionsWebAppAndTellsThePageTheAppIsReady() {
        signIn();
        Activity web = AppRun.launch();
        assertTrue(web instanceof WebViewActivity);
        // The dashboard URL is the region's web host followed by "/".
        assertEquals(AppStorage.getSelectedRegion().myEllanexHost + "/", shadowOf(webView(web)).getLastLoadedUrl());
        // A secure page loads no cleartext content, which could reach the bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(web).getSettings().getMixedContentMode());

        pageFinished(web);
        String script = lastScript(web);
        // The ready script begins with true and the user JSON, carries the username and first
        // product, and ends with locale "en_US", true and "US".
        assertTrue(script, script.startsWith("onNativeAppStorageParamSaved(true,{"));
        assertTrue(script.contains("\"username\":\"anna@example.com\""));
        assertTrue(script.contains("{\"data\":{\"_id\":\"product-1\""));
        assertTrue(script, script.endsWith(",\"en_US\",true,\"US\")"));
    }

    @Test
    public void withoutARegionItOpensTheRegionListAndWithoutExtrasLogin() {
        AppStorage.setSelectedRegion(null);
        // setup() runs onCreate through onResume; the activity finishes itself, which the wait
        // allows for in case the redirect is posted.
        ActivityController<WebViewActivity> noRegion =
                Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup();
        AppRun.waitFor(() -> noRegion.get().isFinishing());
        // The rest of the lifecycle is driven so each controller is destroyed before its next
        // started activity is read.
        noRegion.pause().stop().destroy();
        assertEquals(RegionActivity.class.getName(), shadowOf(noRegion.get()).getNextStartedActivity().getComponent().getClassName());

        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        ActivityController<WebViewActivity> noExtras =
                Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup();
        AppRun.waitFor(() -> noExtras.get().isFinishing());
        noExtras.pause().stop().destroy();
        assertEquals(LoginActivity.class.getName(), shadowOf(noExtras.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theActivationLinkSwitchesToVerifyAndHandsTheCodeToThePage() {
        // The package manager resolves which activity handles the link, as the system would when a
        // browser opens it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mypermobil://emailActivation?code=ABC123"))
                .putExtra("com.android.browser.application_id", "browser");
        link.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity web = AppRun.start(link);
        // The activation link switches the load to the /activate/verify page.
        assertTrue(shadowOf(webView(web)).getLastLoadedUrl().endsWith("/activate/verify"));

        pageFinished(web);
        // With no signed-in user, the ready script passes undefined for user and product and false
        // for the flag.
        assertEquals("onNativeAppStorageParamSaved(true,undefined, undefined,\"en_US\",false,\"US\")", lastScript(web));
        // Completing the ready script's callback is what sends the code next, with ABC123 taken
        // unchanged from the link's query.
        shadowOf(webView(web)).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("onVerificationCodeReceived(\"ABC123\")", lastScript(web));
    }

    @Test
    public void sslErrorsPassOnlyForTheBundledCertificate() throws Exception {
        signIn();
        Activity web = AppRun.launch();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // One certificate comes from the app's raw resource and another from the test resources.
        X509Certificate bundled = (X509Certificate) factory.generateCertificate(web.getResources().openRawResource(R.raw.permobilprivacy));
        X509Certificate other = (X509Certificate) factory.generateCertificate(getClass().getResourceAsStream("/other-certificate.pem"));

        assertEquals("proceed", sslDecision(web, new SslCertificate(bundled)));
        assertEquals("cancel", sslDecision(web, new SslCertificate(other)));
        // Names and dates alone, without the certificate itself, are not the bundled certificate
        SslCertificate names = new SslCertificate(bundled);
        // A certificate built from names and dates alone has no X509 certificate inside, so
        // matching names is not enough to proceed.
        assertEquals("cancel", sslDecision(web, new SslCertificate(names.getIssuedTo().getDName(),
                names.getIssuedBy().getDName(), names.getValidNotBeforeDate(), names.getValidNotAfterDate())));
    }

    private static String sslDecision(Activity web, SslCertificate certificate) {
        // The array lets the anonymous handler record the client's choice; it stays null if
        // neither method is called.
        String[] decision = {null};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                decision[0] = "proceed";
            }

            @Override
            public void cancel() {
                decision[0] = "cancel";
            }
        };
        // The error is reported as SSL_UNTRUSTED for the given certificate, so only the
        // certificate check decides.
        shadowOf(webView(web)).getWebViewClient().onReceivedSslError(webView(web), handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://eu.example.com/"));
        return decision[0];
    }

    @Test
    public void mailAndStoreLinksLeaveTheWebView() {
        signIn();
        Activity web = AppRun.launch();
        WebViewClient client = shadowOf(webView(web)).getWebViewClient();

        // True means the WebView does not load the link; the mailto address and subject become an
        // ACTION_SEND intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(web), "mailto:help@example.com?subject=Chair"));
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Chair", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A market link is rewritten to the Play Store https page with the same id.
        assertTrue(client.shouldOverrideUrlLoading(webView(web), "market://details?id=com.ellanex.sae.dockme"));
        assertEquals("https://play.google.com/store/apps/details?id=com.ellanex.sae.dockme",
                shadowOf(web).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aConnectErrorShowsTheNoInternetDialogWhoseRetryReloadsAndCancelLogsOut() {
        signIn();
        Activity web = AppRun.launch();
        String url = shadowOf(webView(web)).getLastLoadedUrl();
        // An image or script that fails leaves the page loading
        Dialog loading = ShadowDialog.getLatestDialog();
        // A failed sub-resource (mainFrame false) leaves the same loading dialog showing.
        shadowOf(webView(web)).getWebViewClient().onReceivedError(webView(web), request("https://eu.example.com/logo.png", false),
                error(WebViewClient.ERROR_CONNECT));
        assertTrue(ShadowDialog.getLatestDialog() == loading && loading.isShowing());
        // The same error on the main frame replaces it with the retry/cancel dialog.
        webError(web, WebViewClient.ERROR_CONNECT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RetryCancelDialog && dialog.isShowing());

        // Loading about:blank first makes the retry visible: the last loaded URL goes back to the
        // dashboard URL.
        webView(web).loadUrl("about:blank");
        dialog.findViewById(R.id.retry_btn).performClick();
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());

        webError(web, WebViewClient.ERROR_CONNECT);
        // Cancel logs out, so login opens and the stored token is cleared.
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(AppRun.next(web) instanceof LoginActivity);
        assertEquals(null, AppStorage.getToken());
    }

    static void webError(Activity web, int code) {
        // Reports the error for the main frame, which is the case that changes screens;
        // ReconnectTest uses it too.
        shadowOf(webView(web)).getWebViewClient().onReceivedError(webView(web), request("https://eu.example.com/", true), error(code));
    }

    private static WebResourceError error(int code) {
        // Only the error code varies; the description is fixed.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // A plain GET with no redirect, gesture or headers; only the URL and the main-frame flag
        // vary.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}

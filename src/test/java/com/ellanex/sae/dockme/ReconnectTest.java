/*
 * Covers the reconnect screen: the web app sends the user there when the host lookup fails, and
 * its button hands the user and page path back to the web app after a delay. The main looper is
 * advanced by hand so the delay can be pinned to the millisecond. A last test opens and closes the
 * activation help screen.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellanex.sae.dockme.activities.ActivateSplashHijackActivity;
import com.ellanex.sae.dockme.activities.ReconnectActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.components.loadingbutton.EllanexLoadingButton;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void theWebAppOpensReconnectWhenTheHostIsNotFound() {
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        Activity web = AppRun.launch();
        WebView webView = web.findViewById(R.id.webview);
        // The page path "/devices" is what reaches ReconnectActivity as callbackPath "devices",
        // without its leading slash.
        webView.loadUrl(AppStorage.getSelectedRegion().myEllanexHost + "/devices");
        // A host lookup error on the main frame is what triggers the switch to the reconnect
        // screen.
        WebTest.webError(web, WebViewClient.ERROR_HOST_LOOKUP);

        Activity reconnect = AppRun.next(web);
        assertTrue(reconnect instanceof ReconnectActivity);
        assertEquals("devices", reconnect.getIntent().getStringExtra("callbackPath"));
    }

    @Test
    public void theButtonWaitsOneSecondThenOpensTheWebAppWithTheUserAndPath() {
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        // The stored user is the one the web app intent will carry; its username is checked at the
        // end.
        AppStorage.setUser(new User("user-1", "anna@example.com", "Anna", "Berg", "", "token-1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReconnectActivity.class)
                .putExtra("callbackPath", "devices");
        Activity reconnect = AppRun.start(intent);

        EllanexLoadingButton button = reconnect.findViewById(R.id.reconnectButton);
        button.performClick();
        // The button is disabled at once, so a second tap during the wait cannot start anything.
        assertFalse(button.isEnabled());
        // Idling 999 ms starts nothing, and one more millisecond reaches 1000 and fires the
        // delayed start, which pins the delay to exactly one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(reconnect).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        Activity web = AppRun.next(reconnect);
        assertTrue(web instanceof WebViewActivity);
        assertEquals("devices", web.getIntent().getStringExtra("path"));
        assertEquals("anna@example.com", ((User) web.getIntent().getParcelableExtra("user")).username);
    }

    @Test
    public void theActivateHelpScreenOpensAndCloses() {
        Activity help = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ActivateSplashHijackActivity.class));
        help.findViewById(R.id.close_button).performClick();
        assertTrue(help.isFinishing());
    }
}

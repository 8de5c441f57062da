/*
 * Launches the app with different stored state and checks where the splash sends it. A region
 * alone leads to activation, and a stored user without a token leads to login. A token plus a
 * product opens the dashboard, with the user passed in the intent. Airplane mode makes the splash
 * show an info dialog first.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.OnboardingActivity;
import com.ellanex.sae.dockme.activities.SplashActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.models.Product;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void eachStoredStateLandsOnItsScreen() {
        // Only a region is stored, so launch opens the web app on the activation path.
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        Activity web = AppRun.launch();
        assertTrue(web instanceof WebViewActivity);
        assertEquals("activate", web.getIntent().getStringExtra("path"));

        // A user with an empty token lands on login.
        User user = new User("user-1", "anna@example.com", "Anna", "Berg", "", "");
        AppStorage.setUser(user);
        assertTrue(AppRun.launch() instanceof LoginActivity);

        Product product = new Product();
        product.WCSerial = "WC-1001";
        // With a token and a product stored, the web app opens with an empty path, the dashboard,
        // and the passed user carries that token and product.
        AppStorage.setToken("token-1");
        AppStorage.setProduct(product);
        Activity dashboard = AppRun.launch();
        assertTrue(dashboard instanceof WebViewActivity);
        assertEquals("", dashboard.getIntent().getStringExtra("path"));
        User passed = dashboard.getIntent().getParcelableExtra("user");
        assertEquals("token-1", passed.token);
        assertEquals("WC-1001", passed.products.get(0).WCSerial);
    }

    @Test
    public void inAirplaneModeTheInfoDialogComesFirst() {
        // Airplane mode is set in global settings before launch, so the splash stays and shows its
        // dialog.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        Activity splash = AppRun.launch();
        assertTrue(splash instanceof SplashActivity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.airplane_mode),
                ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        // OK finishes the splash and starts onboarding.
        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Exercises the Login screen: the email field colouring the continue button, a known address, an
 * unknown one, a backend that cannot be reached, and the create-account and back buttons. The
 * @Before method stores a region and an empty user with no token so launching lands on Login, and
 * login() with its check is shared with CodeVerificationTest.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.ellanex.sae.dockme.activities.CodeVerificationActivity;
import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.OnboardingActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.components.UpdateCountryDialog;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.stubs.BackendStub;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendStub backend;

    @Before
    public void signedOut() {
        backend = AppRun.backend();
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        AppStorage.setUser(new User());
    }

    /** The app's start with a region and a user but no token lands on Login. */
    static Activity login() {
        Activity login = AppRun.launch();
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private static Activity submit(Activity login, String email) {
        ((TextView) login.findViewById(R.id.codeField)).setText(email);
        login.findViewById(R.id.continueButton).performClick();
        return login;
    }

    /**
     * Casts the background to ColorDrawable, so a button without a plain colour background fails
     * here with a ClassCastException.
     */
    private static int buttonColor(Activity login) {
        return ((ColorDrawable) login.findViewById(R.id.continueButton).getBackground()).getColor();
    }

    @Test
    public void theEmailsValidityColoursTheButton() {
        Activity login = login();
        TextView email = login.findViewById(R.id.codeField);
        email.setText("anna@");
        // An address cut off after @ keeps the button gray; a complete one turns it blue.
        assertEquals(login.getColor(R.color.brandGray), buttonColor(login));
        email.setText("anna@example.com");
        assertEquals(login.getColor(R.color.legacyBlue), buttonColor(login));
    }

    @Test
    public void aKnownAddressGetsItsCodeAndOpensCodeEntry() {
        // A known address makes the backend issue a code, stores the username and opens code
        // entry.
        Activity login = submit(login(), "anna@example.com");
        assertTrue(AppRun.next(login) instanceof CodeVerificationActivity);
        assertNotNull(backend.codeFor("anna@example.com"));
        assertEquals("anna@example.com", AppStorage.getUsername());
    }

    @Test
    public void anUnknownAddressShowsNoUserAndTheCountryLink() {
        // The country message names this stored code, shown as Sweden (SE).
        AppStorage.setCountryCode("SE");
        Activity login = submit(login(), "nobody@example.com");
        TextView error = login.findViewById(R.id.errorField);
        AppRun.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.no_user_found), error.getText().toString());

        TextView country = login.findViewById(R.id.countryLoginMessage);
        assertEquals(View.VISIBLE, country.getVisibility());
        assertTrue(country.getText().toString().contains("Sweden (SE)"));
        // Its Update country link opens the country dialog.
        CountryTest.clickLink(country, "Update country");
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateCountryDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anyOtherFailureShowsTheGenericError() throws Exception {
        // A backend stopped before use and set as the region's host makes the request fail in some
        // way other than no user found.
        BackendStub stopped = new BackendStub();
        stopped.stop();
        Region region = AppRun.region("Europe");
        region.host = stopped.url();
        AppStorage.setSelectedRegion(region);

        Activity login = submit(login(), "anna@example.com");
        TextView error = login.findViewById(R.id.errorField);
        AppRun.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.failed_ver_email), error.getText().toString());
        // The country message belongs to the unknown-user case, so it stays hidden here.
        assertEquals(View.GONE, login.findViewById(R.id.countryLoginMessage).getVisibility());
    }

    @Test
    public void createAccountOpensActivationAndBackClearsTheAccount() {
        Activity login = login();
        // Create account opens the dashboard at the activate path.
        login.findViewById(R.id.onboaringButton).performClick();
        Activity web = AppRun.next(login);
        assertTrue(web instanceof WebViewActivity);
        assertEquals("activate", web.getIntent().getStringExtra("path"));

        Activity again = login();
        // Back from Login returns to onboarding and clears the stored user and region.
        again.onBackPressed();
        assertTrue(AppRun.next(again) instanceof OnboardingActivity);
        assertNull(AppStorage.getUser());
        assertNull(AppStorage.getSelectedRegion());
    }
}

/*
 * Drives the onboarding screen under Robolectric. Each button is clicked, and each started screen
 * is followed with AppRun.next. The tests check where each button leads and which region ends up
 * in AppStorage. They also check how a manual country code changes that outcome, and what the logo
 * long-press dialog and the back key do.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ellanex.sae.dockme.activities.CountryUnavailableValidationActivity;
import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.OnboardingActivity;
import com.ellanex.sae.dockme.activities.RegionActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void backend() {
        AppRun.backend();
    }

    @Test
    public void logInInAServedCountryReachesLogin() {
        Activity onboarding = AppRun.launch();
        onboarding.findViewById(R.id.login_button).performClick();

        assertTrue(AppRun.next(onboarding) instanceof LoginActivity);
        // With no manual country stored, the default lookup stores North America as the selected
        // region before login opens.
        assertEquals("North America", AppStorage.getSelectedRegion().name);
    }

    @Test
    public void createAccountVerifiesTheCountryThenOpensActivation() {
        Activity onboarding = AppRun.launch();
        onboarding.findViewById(R.id.create_account_button).performClick();

        Activity country = AppRun.next(onboarding);
        assertTrue(country instanceof CountryUnavailableValidationActivity);
        View continueButton = country.findViewById(R.id.continue_button);
        // The continue button is visible here because the country is served; clicking it opens the
        // web app on the activation path.
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();

        Activity web = AppRun.next(country);
        assertTrue(web instanceof WebViewActivity);
        assertEquals("activate", web.getIntent().getStringExtra("path"));
    }

    @Test
    public void anUnservedCountryShowsTheUnavailableMessage() {
        // Australia's region has no web app, so it serves no country
        AppStorage.setManualCountryCode("AU");
        // The manual code is stored before launch, so the lookup uses AU instead of the default
        // country.
        Activity onboarding = AppRun.launch();
        onboarding.findViewById(R.id.login_button).performClick();

        Activity country = AppRun.next(onboarding);
        TextView message = country.findViewById(R.id.message_text);
        assertTrue(message.getText().toString().startsWith("Our services are not available in Australia (AU)"));
        // The hidden continue button and the null region together mean the user cannot go on and
        // nothing was stored.
        assertEquals(View.GONE, country.findViewById(R.id.continue_button).getVisibility());
        assertNull(AppStorage.getSelectedRegion());
    }

    @Test
    public void theLogoCodeUnlocksAllRegionsAndAWrongCodeSaysSo() {
        Activity onboarding = AppRun.launch();
        onboarding.findViewById(R.id.imgLogo).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView code = dialog.findViewById(R.id.edittext);

        // A wrong code keeps the dialog open, shows the error text and empties the field for
        // another try.
        code.setText("1234");
        dialog.findViewById(R.id.ok_btn).performClick();
        assertEquals("Wrong code, try again", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        assertEquals("", code.getText().toString());

        // The right code opens the region list; waitFor is needed because the list fills
        // asynchronously, with four rows against the three in RegionTest's normal list.
        code.setText("9127");
        dialog.findViewById(R.id.ok_btn).performClick();
        Activity regions = AppRun.next(onboarding);
        assertTrue(regions instanceof RegionActivity);
        ListView list = regions.findViewById(R.id.listView);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void backDoesNothing() {
        Activity onboarding = AppRun.launch();
        onboarding.onBackPressed();
        // Back neither finishes the screen nor starts another one.
        assertTrue(!onboarding.isFinishing());
        assertNull(shadowOf(onboarding).getNextStartedActivity());
    }
}

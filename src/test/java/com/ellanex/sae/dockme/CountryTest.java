/*
 * Opens the country screen the way onboarding does for Log in, in verify and unavailable modes,
 * and follows each path on to Login or back to onboarding. In unavailable mode it drives the
 * update dialog: the country list loaded from the backend, a choice, a confirmation step, and then
 * the stored country and region. clickLink is shared with LoginTest for pressing a link inside a
 * message.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellanex.sae.dockme.activities.CountryUnavailableValidationActivity;
import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.OnboardingActivity;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    @Before
    public void backend() {
        // Only prepares the backend; each test starts the country screen itself.
        AppRun.backend();
    }

    /** The country screen as OnboardingActivity opens it for Log in. */
    private static Activity countryScreen(int mode, String country) {
        // Carries the login action, the screen mode and the country the app detected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountryUnavailableValidationActivity.class)
                .putExtra(OnboardingActivity.EXTRA_ONBOARDING_ACTION, OnboardingActivity.ACTION_LOGIN)
                .putExtra(CountryUnavailableValidationActivity.EXTRA_VALIDATION_MODE, mode)
                .putExtra(CountryUnavailableValidationActivity.EXTRA_DETECTED_COUNTRY, country);
        return AppRun.start(intent);
    }

    static void clickLink(TextView view, String text) {
        Spanned spanned = (Spanned) view.getText();
        // Takes the last occurrence of the text and clicks the first clickable span over its
        // range; if no span covers it, the array is empty and links[0] throws.
        int start = spanned.toString().lastIndexOf(text);
        ClickableSpan[] links = spanned.getSpans(start, start + text.length(), ClickableSpan.class);
        links[0].onClick(view);
    }

    @Test
    public void verifyModeContinuesToLoginAndBackReturnsToOnboarding() {
        Activity country = countryScreen(CountryUnavailableValidationActivity.MODE_VERIFY, "US");
        TextView message = country.findViewById(R.id.message_text);
        // Verify mode names the detected country and offers a way to continue.
        assertEquals("Your country is United States (US). Update country", message.getText().toString());
        country.findViewById(R.id.continue_button).performClick();
        // Continuing opens Login and marks onboarding as done.
        assertTrue(AppRun.next(country) instanceof LoginActivity);
        assertTrue(AppStorage.getHideOnboarding());

        Activity again = countryScreen(CountryUnavailableValidationActivity.MODE_VERIFY, "US");
        // Back from a new verify screen returns to onboarding instead.
        again.onBackPressed();
        assertTrue(AppRun.next(again) instanceof OnboardingActivity);
    }

    @Test
    public void theUpdateDialogListsTheBackendCountriesAndItsTwoStepChoiceReroutes() {
        Activity country = countryScreen(CountryUnavailableValidationActivity.MODE_UNAVAILABLE, "BR");
        // An unavailable country hides the continue button, leaving the update link as the only
        // way on.
        assertEquals(View.GONE, country.findViewById(R.id.continue_button).getVisibility());
        clickLink(country.findViewById(R.id.message_text), "Update country");

        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.country_spinner);
        // The backend's 14 codes and the placeholder, which stands first while BR is not among them
        AppRun.waitFor(() -> spinner.getAdapter().getCount() == 15);
        assertEquals("Select a country", spinner.getSelectedItem().toString());
        int sweden = 0;
        // Finds Sweden's position by walking the list in order.
        while (!spinner.getAdapter().getItem(sweden).toString().equals("Sweden (SE)")) {
            sweden++;
        }
        spinner.setSelection(sweden);
        // Choosing a real country drops the placeholder, so the list shrinks by one to the
        // backend's 14.
        AppRun.waitFor(() -> spinner.getAdapter().getCount() == 14);

        // The first continue only switches the dialog to its confirmation step; the second applies
        // the choice.
        dialog.findViewById(R.id.continue_button).performClick();
        TextView title = dialog.findViewById(R.id.dialog_title);
        assertEquals("Confirm country", title.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.confirmation_container).getVisibility());
        dialog.findViewById(R.id.continue_button).performClick();

        assertEquals("SE", AppStorage.getManualCountryCode());
        assertTrue(AppRun.next(country) instanceof LoginActivity);
        // The chosen code SE sets the region, which comes out as Europe.
        assertEquals("Europe", AppStorage.getSelectedRegion().name);
    }
}

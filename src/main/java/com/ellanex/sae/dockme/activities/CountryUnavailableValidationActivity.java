/*
 * Shows whether services are available for a country and lets the user change the country before
 * continuing login or account creation. onCreate reads the intent extras, then setupViews binds
 * the views and renders the message through updateMessageText. The message uses an HTML string
 * resource, and its update-country text becomes a link that opens UpdateCountryDialog. Picking a
 * country in the dialog, or tapping Continue, runs continueWithSelectedCountry, which resolves a
 * region for the code. A resolved region routes to the activation web view or to login. An
 * unresolved one sets forceServicesUnavailableMessage and renders the message again, which hides
 * Continue.
 */
package com.ellanex.sae.dockme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.UpdateCountryDialog;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.RegionFetchHelper;
import com.ellanex.sae.dockme.utils.StatusBarHelper;

import java.util.Locale;

public class CountryUnavailableValidationActivity extends AppCompatActivity {

    // Extra keys
    public static final String EXTRA_SCREEN_TITLE = "extra_screen_title";
    /**
     * Read as an int; only MODE_VERIFY turns on verification mode, so a missing or unknown value
     * behaves as MODE_UNAVAILABLE.
     */
    public static final String EXTRA_VALIDATION_MODE = "extra_validation_mode";
    /**
     * Optional country code; when absent, the code stored in AppStorage is used instead.
     */
    public static final String EXTRA_DETECTED_COUNTRY = "extra_detected_country";

    public static final int MODE_UNAVAILABLE = 0;
    public static final int MODE_VERIFY = 1;

    /**
     * Replaced in onCreate by the intent extra, which may be null, so onCreate resets it to login
     * when empty.
     */
    private String onboardingAction = OnboardingActivity.ACTION_LOGIN;
    private TextView titleText;
    private TextView messageText;
    private Button continueButton;
    private UpdateCountryDialog updateCountryDialog;
    /**
     * Together with forceServicesUnavailableMessage, picks the message variant and whether
     * Continue is shown.
     */
    private boolean isVerificationMode = false;
    /**
     * Country currently shown; updateMessageText rewrites it, and both Continue and the dialog
     * read it.
     */
    private String pendingCountryCode;
    /**
     * Set when the region fetch fails, so even verification mode shows the unavailable message.
     * Cleared when a region resolves or a new country is picked.
     */
    private boolean forceServicesUnavailableMessage = false;
    private String screenTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_unavailable_validation);

        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);

        // Get extras
        if (getIntent() != null) {
            // getStringExtra gives null when the extra is missing, which is why the empty check
            // below is needed.
            onboardingAction = getIntent().getStringExtra(OnboardingActivity.EXTRA_ONBOARDING_ACTION);
            isVerificationMode = getIntent().getIntExtra(EXTRA_VALIDATION_MODE, MODE_UNAVAILABLE) == MODE_VERIFY;
            pendingCountryCode = getIntent().getStringExtra(EXTRA_DETECTED_COUNTRY);
            screenTitle = getIntent().getStringExtra(EXTRA_SCREEN_TITLE);
        }

        // Default to login if no action specified
        if (TextUtils.isEmpty(onboardingAction)) {
            onboardingAction = OnboardingActivity.ACTION_LOGIN;
        }

        setupViews();
    }

    private void setupViews() {
        RelativeLayout backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> navigateToOnboarding());

        titleText = findViewById(R.id.validation_title);
        messageText = findViewById(R.id.message_text);
        continueButton = findViewById(R.id.continue_button);

        // A caller-supplied title wins; otherwise the title follows the onboarding action.
        if (TextUtils.isEmpty(screenTitle)) {
            screenTitle = getDefaultTitle();
        }
        titleText.setText(screenTitle);

        if (TextUtils.isEmpty(pendingCountryCode)) {
            pendingCountryCode = AppStorage.getCountryCode();
        }

        // Must run after the views are bound, because it writes to messageText and sets Continue's
        // visibility.
        updateMessageText(pendingCountryCode);
        continueButton.setOnClickListener(v -> continueWithSelectedCountry());

        TextView contactText = findViewById(R.id.contact_text_combined);
        // Without a movement method, clickable spans in this text would not react to taps.
        contactText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        navigateToOnboarding();
    }

    private void navigateToOnboarding() {
        Intent intent = new Intent(DockMe.getContext(), OnboardingActivity.class);
        // CLEAR_TOP drops any activities above an existing onboarding instance, and finish removes
        // this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void continueWithSelectedCountry() {
        String selectedCountryCode = pendingCountryCode;
        if (TextUtils.isEmpty(selectedCountryCode)) {
            selectedCountryCode = AppStorage.getCountryCode();
        }
        final String countryCodeForFetch = selectedCountryCode;

        // The callback decides the route. For example, "fr" resolving goes to the next step, while
        // an unavailable region re-renders the unavailable message for "fr".
        RegionFetchHelper.fetchRegionByCountry(this, countryCodeForFetch,
                new RegionFetchHelper.RegionFetchCallback() {
                    @Override
                    public void onRegionResolved(Region region) {
                        forceServicesUnavailableMessage = false;
                        continueToNextStep();
                    }

                    @Override
                    public void onRegionUnavailable() {
                        showServicesUnavailableState(countryCodeForFetch);
                    }
                });
    }

    private void continueToNextStep() {
        // Account creation opens activation in the web view with the onboarding flag false. Any
        // other action opens login with the flag true.
        if (OnboardingActivity.ACTION_CREATE_ACCOUNT.equals(onboardingAction)) {
            // Navigate to WebViewActivity for activation
            AppStorage.setOnboardingFlag(false);
            Intent intent = new Intent(DockMe.getContext(), WebViewActivity.class);
            intent.putExtra("path", WebViewActivity.PATH_ACTIVATE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Navigate to LoginActivity
            AppStorage.setOnboardingFlag(true);
            Intent intent = new Intent(DockMe.getContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void showUpdateCountryDialog() {
        // Created once and reused. Its callback clears the failure flag, shows the new country and
        // starts the region fetch at once, with no Continue tap needed.
        if (updateCountryDialog == null) {
            updateCountryDialog = new UpdateCountryDialog(this, countryCode -> {
                forceServicesUnavailableMessage = false;
                pendingCountryCode = countryCode;
                updateMessageText(countryCode);
                continueWithSelectedCountry();
            });
        }
        String countryCode = pendingCountryCode;
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = AppStorage.getCountryCode();
        }
        updateCountryDialog.preselectCountry(countryCode);
        updateCountryDialog.show();
    }

    private void updateMessageText(String countryCode) {
        pendingCountryCode = countryCode;

        // Both values are null for an empty code, and the name is also null when Locale gives no
        // display name; either case selects the generic variant.
        String countryName = getCountryDisplayName(countryCode);
        String countryCodeDisplay = getCountryCodeDisplay(countryCode);

        String updateCountryText = getString(R.string.country_update_link_text);
        Spanned messageContent;

        // Verification mode with no failed fetch gives the verification text and a visible
        // Continue. Unavailable mode, or any mode after a failed fetch, gives the unavailable text
        // and hides Continue.
        boolean showServicesUnavailable = shouldShowServicesUnavailableMessage();
        if (showServicesUnavailable) {
            if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCodeDisplay)) {
                messageContent = Html.fromHtml(getString(R.string.country_unavailable_message,
                        countryName, countryCodeDisplay, updateCountryText));
            } else {
                messageContent = Html.fromHtml(getString(R.string.country_unavailable_message_generic,
                        updateCountryText));
            }
        } else {
            if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCodeDisplay)) {
                messageContent = Html.fromHtml(getString(R.string.country_verification_message,
                        countryName, countryCodeDisplay, updateCountryText));
            } else {
                messageContent = Html.fromHtml(getString(R.string.country_verification_message_generic,
                        updateCountryText));
            }
        }

        // Copied into a SpannableString so the link spans can be attached.
        SpannableString spannableString = new SpannableString(messageContent);
        applyUpdateLink(spannableString, updateCountryText);

        messageText.setText(spannableString);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        updateContinueButtonVisibility();
    }

    private boolean shouldShowServicesUnavailableMessage() {
        // Always true in unavailable mode; in verification mode, true only after a failed region
        // fetch.
        return !isVerificationMode || forceServicesUnavailableMessage;
    }

    private void showServicesUnavailableState(String countryCode) {
        forceServicesUnavailableMessage = true;
        updateMessageText(countryCode);
    }

    private void updateContinueButtonVisibility() {
        if (continueButton == null) {
            return;
        }
        // Reduces to verification mode with no failed fetch.
        boolean showContinue = isVerificationMode && !shouldShowServicesUnavailableMessage();
        continueButton.setVisibility(showContinue ? View.VISIBLE : View.GONE);
    }

    private void applyUpdateLink(SpannableString spannableString, String updateCountryText) {
        String message = spannableString.toString();
        // The link goes on the last match of the link text. If the text is not found, the message
        // is shown without a link.
        int startIndex = message.lastIndexOf(updateCountryText);
        if (startIndex >= 0) {
            int endIndex = startIndex + updateCountryText.length();
            
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    showUpdateCountryDialog();
                }
            };
            
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the click and color
            // spans.
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.legacyBlue)),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private String getDefaultTitle() {
        if (OnboardingActivity.ACTION_CREATE_ACCOUNT.equals(onboardingAction)) {
            return getString(R.string.country_validation_title_create_account);
        } else {
            return getString(R.string.country_validation_title_login);
        }
    }

    private String getCountryDisplayName(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        // Empty language with an uppercased region; for example "de" becomes "DE", and the name
        // comes out in the device's default locale.
        Locale locale = new Locale("", countryCode.toUpperCase(Locale.US));
        String country = locale.getDisplayCountry();
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        return country;
    }

    private String getCountryCodeDisplay(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        // Locale.US avoids locale-dependent case mapping, such as the Turkish dotted i.
        return countryCode.toUpperCase(Locale.US);
    }
}

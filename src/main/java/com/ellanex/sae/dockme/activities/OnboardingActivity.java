/*
 * Shows the entry screen with login and create-account buttons and sends the user on to the next
 * screen. Each button records its action in pendingOnboardingAction and a flag in AppStorage. If a
 * region was already picked by hand, it goes straight to startNextActivity. Otherwise it resolves
 * a country code (manual override, then stored code synced with the device locale) and asks
 * RegionFetchHelper for a matching region. Login proceeds when a region resolves, while
 * create-account always lands on CountryUnavailableValidationActivity, in verify or unavailable
 * mode. A long-press on the logo opens a numeric code dialog that can open RegionActivity with
 * every region unlocked.
 */
package com.ellanex.sae.dockme.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.InfoDialog.InfoDialog;
import com.ellanex.sae.dockme.components.ValidableTextView.ValidableTextView;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.RegionFetchHelper;
import com.ellanex.sae.dockme.utils.StatusBarHelper;

import java.util.Locale;

public class OnboardingActivity extends AppCompatActivity {

    private static final String TAG = OnboardingActivity.class.getName();
    /**
     * Compared exactly against the text typed into the unlock dialog; a match opens RegionActivity
     * with unlockAllRegions set.
     */
    private static final String PIN_CODE = "9127";
    /**
     * Fractions of the display used by setupDialog, e.g. a 1080x1920 screen gives a dialog of
     * 918x1440 pixels.
     */
    private static final double WIDTH_SCALE_FACTOR_REGION = 0.85;
    private static final double HEIGHT_SCALE_FACTOR_REGION = 0.75;
    /**
     * Extra key under which launchCountryValidation forwards pendingOnboardingAction (ACTION_LOGIN
     * or ACTION_CREATE_ACCOUNT) to the validation screen.
     */
    public static final String EXTRA_ONBOARDING_ACTION = "extra_onboarding_action";
    public static final String ACTION_LOGIN = "action_login";
    public static final String ACTION_CREATE_ACCOUNT = "action_create_account";

    Button loginButton;
    Button createAccountButton;
    Button newUserHelpButton;
    TextView selectedRegionText;
    private Dialog mUnlockCodeDialog = null;
    private InfoDialog mErrorDialog = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Overwritten by whichever button was tapped last and read later by launchCountryValidation
     * and getOnboardingTitle, so each button sets it before any lookup starts.
     */
    private String pendingOnboardingAction = ACTION_LOGIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);
        loginButton = findViewById(R.id.login_button);
        createAccountButton = findViewById(R.id.create_account_button);
        selectedRegionText = findViewById(R.id.selected_region_text);

        ImageView logo = findViewById(R.id.imgLogo);
        logo.setOnLongClickListener(v -> {
            showInputDialog();
            return true; // consume the long-click
        });

        createAccountButton.setOnClickListener(v -> {
            pendingOnboardingAction = ACTION_CREATE_ACCOUNT;
            // The flag is stored false for create-account and true for login, mirroring the chosen
            // action.
            AppStorage.setOnboardingFlag(false);
            
            // If region is already manually selected, skip validation
            if (AppStorage.isRegionManuallySelected() && AppStorage.getSelectedRegion() != null) {
                startNextActivity();
            } else {
                // Unlike login, this path checks the country even when a region is supported, so
                // it always ends on the validation screen.
                verifyCountryBeforeValidation();
            }
        });

        loginButton.setOnClickListener(v -> {
            pendingOnboardingAction = ACTION_LOGIN;
            AppStorage.setOnboardingFlag(true);
            
            // If region is already manually selected, skip API call
            if (AppStorage.isRegionManuallySelected() && AppStorage.getSelectedRegion() != null) {
                startNextActivity();
            } else {
                // Login goes to the next screen when the region resolves and to the validation
                // screen in unavailable mode otherwise.
                fetchRegionByCountryCode();
            }
        });

        mErrorDialog = new InfoDialog(this);
        mErrorDialog.setText(R.string.server_error);

        // OK only closes the dialog; the dialog stays reusable for the activity's lifetime.
        mErrorDialog.onOKButtonPressed(view -> {
            mErrorDialog.dismiss();
        });
        
        // Update region display
        updateRegionDisplay();
    }

    /**
     * Leaving out the super call makes the back key do nothing, so the user can't leave onboarding
     * with it.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        updateRegionDisplay();
    }
    
    /**
     * Also runs from onResume, so a region picked in RegionActivity shows on return; both the
     * manual flag and a stored region are needed, else the label is GONE and takes no space.
     */
    private void updateRegionDisplay() {
        if (AppStorage.isRegionManuallySelected() && AppStorage.getSelectedRegion() != null) {
            Region selectedRegion = AppStorage.getSelectedRegion();
            selectedRegionText.setText("Selected Region: " + selectedRegion.name);
            selectedRegionText.setVisibility(View.VISIBLE);
        } else {
            selectedRegionText.setVisibility(View.GONE);
        }
    }

    private void showInputDialog() {
        mUnlockCodeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mUnlockCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mUnlockCodeDialog.setContentView(R.layout.input_dialog);
        // Back and outside taps can't close it; only Cancel or a matching code dismiss it.
        mUnlockCodeDialog.setCancelable(false);

        TextView textView = mUnlockCodeDialog.findViewById(R.id.textView);
        final ValidableTextView editText = mUnlockCodeDialog.findViewById(R.id.edittext);
        editText.isMandatory(false);

        textView.setText(R.string.enter_code);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(R.string.enter_code_here);

        Button okButton = mUnlockCodeDialog.findViewById(R.id.ok_btn);
        Button cancelButton = mUnlockCodeDialog.findViewById(R.id.cancel_btn);

        okButton.setOnClickListener(v -> {
            // On a mismatch the prompt changes to the wrong-code text and the field is cleared,
            // while the dialog stays open for another try.
            if (PIN_CODE.equals(editText.getText().toString())) {
                mUnlockCodeDialog.dismiss();
                Intent intent = new Intent(DockMe.getContext(), RegionActivity.class);
                intent.putExtra("unlockAllRegions", true);
                // This activity is not finished here, unlike startNextActivity and
                // launchCountryValidation.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                textView.setText(R.string.wrong_code);
                editText.setText("");
            }
        });
        cancelButton.setOnClickListener(v -> mUnlockCodeDialog.dismiss());

        setupDialog(mUnlockCodeDialog);
        mUnlockCodeDialog.show();
    }

    /**
     * Sizes the window from the current display metrics and dims what is behind it at half
     * strength.
     */
    private void setupDialog(Dialog dialog) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout((int) (mWidth * WIDTH_SCALE_FACTOR_REGION), (int) (mHeight * HEIGHT_SCALE_FACTOR_REGION));
    }

    /**
     * Login lookup; an empty country code skips the network call and goes straight to the
     * unavailable screen.
     */
    private void fetchRegionByCountryCode() {
        String country = resolveCountryCode();

        if (TextUtils.isEmpty(country)) {
            showServicesUnavailable();
            return;
        }

        RegionFetchHelper.fetchRegionByCountry(this, country, new RegionFetchHelper.RegionFetchCallback() {
            @Override
            public void onRegionResolved(Region region) {
                // The returned region isn't used here; resolving at all is enough to continue.
                startNextActivity();
            }

            @Override
            public void onRegionUnavailable() {
                showServicesUnavailable();
            }
        });
    }
    
    /**
     * Create-account lookup; both outcomes open the validation screen and differ only in mode.
     */
    private void verifyCountryBeforeValidation() {
        String country = resolveCountryCode();

        if (TextUtils.isEmpty(country)) {
            showServicesUnavailable();
            return;
        }

        RegionFetchHelper.fetchRegionByCountry(this, country, new RegionFetchHelper.RegionFetchCallback() {
            // country is the effectively final local captured above, so the same code is forwarded
            // that was queried.
            @Override
            public void onRegionResolved(Region region) {
                // Region is supported, continue with validation
                launchCountryValidation(true, country);
            }

            @Override
            public void onRegionUnavailable() {
                // Region not supported
                showServicesUnavailable(country);
            }
        });
    }

    /**
     * Resolves the code again; if it is still empty, launchCountryValidation leaves out the
     * detected-country extra.
     */
    private void showServicesUnavailable() {
        showServicesUnavailable(resolveCountryCode());
    }

    private void showServicesUnavailable(String countryCode) {
        launchCountryValidation(false, countryCode);
    }

    /**
     * getHideOnboarding false opens the WebView activation path, true opens LoginActivity;
     * finish() then removes this screen in both cases.
     */
    private void startNextActivity(){
        if (!AppStorage.getHideOnboarding()) {
            Intent webViewIntent = new Intent(DockMe.getContext(), WebViewActivity.class);
            webViewIntent.putExtra("path", WebViewActivity.PATH_ACTIVATE);
            webViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(webViewIntent);

        } else {
            Intent loginActivityIntent = new Intent(DockMe.getContext(), LoginActivity.class);
            loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginActivityIntent);
        }
        finish();
    }

    /**
     * true maps to MODE_VERIFY and false to MODE_UNAVAILABLE; the title and action extra come from
     * pendingOnboardingAction.
     */
    private void launchCountryValidation(boolean validationMode, String countryCode) {
        Intent validationIntent = new Intent(DockMe.getContext(), CountryUnavailableValidationActivity.class);
        validationIntent.putExtra(EXTRA_ONBOARDING_ACTION, pendingOnboardingAction);
        validationIntent.putExtra(CountryUnavailableValidationActivity.EXTRA_SCREEN_TITLE, getOnboardingTitle());
        validationIntent.putExtra(CountryUnavailableValidationActivity.EXTRA_VALIDATION_MODE, validationMode
                ? CountryUnavailableValidationActivity.MODE_VERIFY : CountryUnavailableValidationActivity.MODE_UNAVAILABLE);
        if (!TextUtils.isEmpty(countryCode)) {
            validationIntent.putExtra(CountryUnavailableValidationActivity.EXTRA_DETECTED_COUNTRY, countryCode);
        }
        startActivity(validationIntent);
        finish();
    }

    /**
     * A manual override wins and skips locale syncing. Otherwise the stored code is synced and
     * read, and if still empty the locale value is used and saved. Example: no override, region
     * picked by hand, nothing stored, locale DE: syncing is skipped, the stored code is empty, so
     * DE is saved and returned.
     */
    private String resolveCountryCode() {
        String overrideCode = AppStorage.getManualCountryCode();
        if (!TextUtils.isEmpty(overrideCode)) {
            return overrideCode;
        }

        syncCountryCodeWithDeviceLocale();

        String storedCountryCode = AppStorage.getCountryCode();
        if (TextUtils.isEmpty(storedCountryCode)) {
            storedCountryCode = Locale.getDefault().getCountry();
            if (!TextUtils.isEmpty(storedCountryCode)) {
                AppStorage.setCountryCode(storedCountryCode);
            }
        }

        return storedCountryCode;
    }

    private void syncCountryCodeWithDeviceLocale() {
        // A country or region chosen by hand must not be replaced by the device locale.
        if (AppStorage.hasManualCountryCode() || AppStorage.isRegionManuallySelected()) {
            return;
        }

        String deviceCountry = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(deviceCountry)) {
            return;
        }

        String storedCountry = AppStorage.getCountryCode();
        // A null stored code never matches, so the first run always writes the locale country.
        if (!deviceCountry.equalsIgnoreCase(storedCountry)) {
            AppStorage.setCountryCode(deviceCountry);
        }
    }

    /**
     * Picks the create-account title only for that action; any other value gets the login title.
     */
    private String getOnboardingTitle() {
        if (ACTION_CREATE_ACCOUNT.equals(pendingOnboardingAction)) {
            return getString(R.string.country_validation_title_create_account);
        }
        return getString(R.string.country_validation_title_login);
    }
}

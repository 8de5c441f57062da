/*
 * Email login screen: it checks the email, asks the backend to send a verification email and, on
 * success, stores the username and opens CodeVerificationActivity. usernameValid is shared by
 * onCreate and the text delegate and only sets the Continue button's color. When no user matches,
 * a country message appears whose link opens UpdateCountryDialog. A chosen country goes through
 * RegionFetchHelper: a resolved region leads to activation or a fresh login screen, and an
 * unavailable one leads to CountryUnavailableValidationActivity in unavailable mode. Going back
 * clears the stored credentials and region choice, then returns to onboarding.
 */
package com.ellanex.sae.dockme.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.UpdateCountryDialog;
import com.ellanex.sae.dockme.components.ValidableTextView.IValidableTextViewDelegate;
import com.ellanex.sae.dockme.components.ValidableTextView.ValidState;
import com.ellanex.sae.dockme.components.ValidableTextView.ValidableTextView;
import com.ellanex.sae.dockme.components.loadingbutton.EllanexLoadingButton;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.EmailCredential;
import com.ellanex.sae.dockme.tasks.ITaskListener;
import com.ellanex.sae.dockme.tasks.SendVerificationEmailTask;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.EmailValidator;
import com.ellanex.sae.dockme.utils.RegionFetchHelper;
import com.ellanex.sae.dockme.utils.StatusBarHelper;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity {
    /**
     * Only sets the Continue color (blue or gray); the click handler validates the field again on
     * its own.
     */
    boolean usernameValid = false;
    private static final String TAG = LoginActivity.class.getName();
    private static final String CLIENT_ROLE_ID = "56728f3085d3225516d773b0";
    RelativeLayout backButton;
    EllanexLoadingButton continueButton;
    TextView onboardingButton;
    ValidableTextView emailField;
    TextView mErrorField;
    TextView mCountryMessageField;
    UpdateCountryDialog updateCountryDialog;
    /**
     * Set while a region fetch is running, so repeated dialog picks are ignored; both callbacks
     * clear it.
     */
    private boolean routingToRegion = false;

    @Override
    public void onBackPressed() {
        navigateToOnboarding();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Each new login screen starts with the manual region flag cleared.
        AppStorage.setRegionManuallySelected(false);
        continueButton = findViewById(R.id.continueButton);
        onboardingButton = findViewById(R.id.onboaringButton);
        emailField = findViewById(R.id.codeField);
        backButton = findViewById(R.id.backButton);
        mErrorField = findViewById(R.id.errorField);
        mCountryMessageField = findViewById(R.id.countryLoginMessage);

        emailField.setValidator(new EmailValidator());
        emailField.isMandatory(true);
        emailField.setDelegate(myTextViewDelegate);
        // The dialog callback hides the country message first, then routes on the chosen code.
        updateCountryDialog = new UpdateCountryDialog(this, countryCode -> {
            mCountryMessageField.setVisibility(View.GONE);
            handleCountryUpdated(countryCode);
        });
        // Lets the clickable span built in showCountryLoginMessage receive taps.
        mCountryMessageField.setMovementMethod(LinkMovementMethod.getInstance());

        User user = AppStorage.getUser();

        // Fills in the stored username. The isEmpty check below keeps an empty field gray whatever
        // validate reports.
        if (user != null) {
            emailField.setText(user.username);
        }

        emailField.validate();
        usernameValid = emailField.isValid() && !emailField.getText().toString().isEmpty();

        if (usernameValid) {
            continueButton.setBackgroundColor(getResources().getColor(R.color.legacyBlue));
        } else {
            continueButton.setBackgroundColor(getResources().getColor(R.color.brandGray));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "navigateToOnboarding");
                navigateToOnboarding();
            }
        });

        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "startWebViewActivity");
                Intent intent = new Intent(DockMe.getContext(), WebViewActivity.class);
                intent.putExtra("path", WebViewActivity.PATH_ACTIVATE);
                startActivity(intent);
                LoginActivity.this.finish();
            }
        });

        // Tapping validates the field again, even when the button looks gray. An invalid email
        // only moves focus to the field, and no request is sent.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailField.validate();
                if (!emailField.isValid()) {
                    emailField.requestFocus();
                    return;
                }
                String email = emailField.getText().toString();
                login(email);
            }
        });

        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);
    }

    /**
     * Measures the view with the display width as an AT_MOST limit and no height limit, then
     * returns the measured height. For example, a 1080-pixel-wide display gives AT_MOST 1080.
     */
    public static int getViewHeight(View view) {
        Display display = ((WindowManager) view.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point deviceDisplay = new Point();
        display.getSize(deviceDisplay);
        int width = deviceDisplay.x;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    IValidableTextViewDelegate myTextViewDelegate = new IValidableTextViewDelegate() {

        @Override
        public void textViewDidChangeState(ValidableTextView tv, final ValidState previousState, final ValidState currentState) {
            if (tv == emailField){
                // The Normal state counts as not valid even if isValid is true. Only changes to
                // emailField update the flag, but every state change recolors the button from its
                // current value.
                LoginActivity.this.usernameValid = emailField.isValid() && (currentState != ValidState.Normal);
            }

            if (LoginActivity.this.usernameValid) {
                LoginActivity.this.continueButton.setBackgroundColor(getResources().getColor(R.color.legacyBlue));
            } else {
                LoginActivity.this.continueButton.setBackgroundColor(getResources().getColor(R.color.brandGray));
            }
        }

        @Override
        public void textViewDidBeginEditing(ValidableTextView tv) {
            // Editing hides both the error text and the country message from the last failed
            // attempt.
            mErrorField.setVisibility(View.GONE);
            mCountryMessageField.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // An empty field skips validation and leaves the button color as it was.
        if(emailField.getText().toString().isEmpty()){
            return;
        }
        emailField.validate();
        if (emailField.isValid()) {
            continueButton.setBackgroundColor(getResources().getColor(R.color.legacyBlue));
        } else {
            continueButton.setBackgroundColor(getResources().getColor(R.color.brandGray));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        continueButton.dispose();
    }

    private void login(final String username) {
        // Colors are resolved once here and captured by the listener below.
        final int continueOkColor = ContextCompat.getColor(LoginActivity.this, R.color.legacyBlue);
        final int continueGrayColor = ContextCompat.getColor(LoginActivity.this, R.color.brandGray);
        final int continueErrorColor = ContextCompat.getColor(LoginActivity.this, R.color.brandError);

        // Gray while the request is in flight, until the listener sets the result color.
        continueButton.setBackgroundColor(continueGrayColor);

        EmailCredential emailCredential = new EmailCredential();
        ITaskListener taskListener = new ITaskListener() {
            @Override
            public void onFinished(RestMethodResult<?> result) {
                // Only OK_NO_RESPONSE counts as success. NOT_FOUND shows the no-user error
                // together with the country-change message; any other status shows the email
                // failure and hides the country message.
                if (result.getStatusCode() == RestMethodResult.ResultStatus.OK_NO_RESPONSE) {
                    continueButton.setBackgroundColor(continueOkColor);
                    startNextActivity(username);
                } else {
                    continueButton.setBackgroundColor(continueErrorColor);
                    if (result.getStatusCode() == RestMethodResult.ResultStatus.NOT_FOUND) {
                        mErrorField.setText(R.string.no_user_found);
                        showCountryLoginMessage();
                    } else {
                        mErrorField.setText(R.string.failed_ver_email);
                        mCountryMessageField.setVisibility(View.GONE);
                    }
                    mErrorField.setVisibility(View.VISIBLE);
                    Log.e(TAG, result.getStatusCode() + "   " + result.getStatusMsg());
                }
            }
        };
        emailCredential.email = username;
        new SendVerificationEmailTask(taskListener).execute(emailCredential);
    }

    private void startNextActivity(final String username) {
        // Passes a null path, so the "path" extra is put with a null value.
        startNextActivity(username, null);
    }
    private void startNextActivity(final String username, final String path) {
        Log.d(TAG, "startWebViewActivity");
        // The username is stored before CodeVerificationActivity starts. This screen is not
        // finished, so it stays on the back stack.
        AppStorage.setUsername(username);
        Intent intent = new Intent(DockMe.getContext(), CodeVerificationActivity.class);
        intent.putExtra("path", path);
        startActivity(intent);
    }

    private void navigateToOnboarding() {
        // Clean credentials data
        AppStorage.setUser(null);
        AppStorage.setProduct(null);
        AppStorage.setToken(null);
        AppStorage.setRegionManuallySelected(false);
        AppStorage.setSelectedRegion(null);

        Intent intent = new Intent(DockMe.getContext(), OnboardingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void handleCountryUpdated(String countryCode) {
        // Empty codes and picks made while a fetch is running are ignored. The onboarding flag is
        // set before the fetch, whatever its outcome.
        if (TextUtils.isEmpty(countryCode) || routingToRegion) {
            return;
        }
        routingToRegion = true;
        AppStorage.setOnboardingFlag(true);

        RegionFetchHelper.fetchRegionByCountry(this, countryCode,
                new RegionFetchHelper.RegionFetchCallback() {
                    @Override
                    public void onRegionResolved(Region region) {
                        routingToRegion = false;
                        proceedAfterRegionResolved();
                    }

                    @Override
                    public void onRegionUnavailable() {
                        routingToRegion = false;
                        launchCountryUnavailableScreen(countryCode);
                    }
                });
    }

    private void proceedAfterRegionResolved() {
        // When onboarding is not hidden, activation opens in the web view; otherwise a new
        // LoginActivity opens with CLEAR_TOP. This screen finishes in both cases.
        if (!AppStorage.getHideOnboarding()){
            Intent webViewIntent = new Intent(DockMe.getContext(), WebViewActivity.class);
            webViewIntent.putExtra("path", WebViewActivity.PATH_ACTIVATE);
            webViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(webViewIntent);
        } else {
            Intent intent = new Intent(DockMe.getContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void launchCountryUnavailableScreen(String detectedCountryCode) {
        Intent intent = new Intent(DockMe.getContext(), CountryUnavailableValidationActivity.class);
        // Always the login action, an explicit title and unavailable mode. The country extra is
        // added only when non-empty, so an empty code makes the next screen use the stored code.
        intent.putExtra(OnboardingActivity.EXTRA_ONBOARDING_ACTION, OnboardingActivity.ACTION_LOGIN);
        intent.putExtra(CountryUnavailableValidationActivity.EXTRA_SCREEN_TITLE,
                getString(R.string.country_validation_title_login));
        intent.putExtra(CountryUnavailableValidationActivity.EXTRA_VALIDATION_MODE,
                CountryUnavailableValidationActivity.MODE_UNAVAILABLE);
        if (!TextUtils.isEmpty(detectedCountryCode)) {
            intent.putExtra(CountryUnavailableValidationActivity.EXTRA_DETECTED_COUNTRY, detectedCountryCode);
        }
        startActivity(intent);
        finish();
    }

    private void showCountryLoginMessage() {
        // Falls back to the device locale's country, which may itself be empty. For "FR" the name
        // comes from Locale; if no name is found, the code fills both placeholders.
        String countryCode = AppStorage.getCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }

        String countryName = resolveCountryName(countryCode);
        String messageTemplate = getString(R.string.login_country_message,
                TextUtils.isEmpty(countryName) ? countryCode : countryName,
                countryCode);

        SpannableString spannableString = new SpannableString(Html.fromHtml(messageTemplate));
        // Enlarges the whole message to 1.1 times the text size.
        spannableString.setSpan(new RelativeSizeSpan(1.1f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String updateCountryText = getString(R.string.country_update_link_text);
        String message = spannableString.toString();
        // The link goes on the first match of the link text and opens the dialog created in
        // onCreate. If there is no match, the message has no link.
        int startIndex = message.indexOf(updateCountryText);
        if (startIndex >= 0) {
            int endIndex = startIndex + updateCountryText.length();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    updateCountryDialog.show();
                }
            };
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.legacyBlue)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mCountryMessageField.setText(spannableString);
        mCountryMessageField.setVisibility(View.VISIBLE);
    }

    private String resolveCountryName(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        // Unlike the validation screen, the code is passed to Locale without uppercasing.
        Locale locale = new Locale("", countryCode);
        String country = locale.getDisplayCountry();
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        return country;
    }
}

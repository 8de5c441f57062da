/*
 * Drives the email verification step after sign-up or login. The username comes from AppStorage,
 * and the user can type the emailed code or open a link that carries it. verifyAccount sends the
 * username and code to the backend. On success it stores the returned user and token and opens
 * WebViewActivity. The screen can also resend the email, open a mail client to support, or show a
 * help screen. handleIntent runs at creation and on each new intent. Without a stored username it
 * sends the user back to LoginActivity, and it auto-fills and submits a code found in a link.
 */
package com.ellanex.sae.dockme.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.InfoDialog.InfoDialog;
import com.ellanex.sae.dockme.components.ValidableTextView.IValidableTextViewDelegate;
import com.ellanex.sae.dockme.components.ValidableTextView.ValidState;
import com.ellanex.sae.dockme.components.ValidableTextView.ValidableTextView;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.EmailCredential;
import com.ellanex.sae.dockme.rest.resource.UserAuthResponse;
import com.ellanex.sae.dockme.rest.resource.VerificationCodeCrededentials;
import com.ellanex.sae.dockme.tasks.ConsumeVerificationCodeTask;
import com.ellanex.sae.dockme.tasks.ITaskListener;
import com.ellanex.sae.dockme.tasks.SendVerificationEmailTask;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.StatusBarHelper;
import com.ellanex.sae.dockme.utils.VerifivationCodeValidator;

public class CodeVerificationActivity extends AppCompatActivity {
    private static final String TAG = CodeVerificationActivity.class.getName();
    private static final String FALLBACK_EMAIL = "support@helpdesk.example";

    private RelativeLayout mBackButton;
    private Button newUserHelpButton;
    private Button mSupportButton;
    private Button mVerifyButton;
    private Button mResendCodeButton;
    private TextView mErrorField;
    private TextView mSubHeaderField;
    private ValidableTextView mCodeField;
    private LinearLayout mButtonFrame;
    private String mUsername;
    /**
     * Set only by the delegate and used only to pick the verify button's colour.
     */
    private boolean mCodeValid = false;
    /**
     * Non-null while the "code sent" dialog is showing; it prevents a second dialog from stacking
     * on repeated resends.
     */
    private InfoDialog mDlg;

    /**
     * Reads the code field at call time, so a caller that sets the field text first (as
     * handleIntent does) submits that value.
     */
    private void verifyAccount() {
        VerificationCodeCrededentials verificationCodeCredentials =
                new VerificationCodeCrededentials();
        verificationCodeCredentials.email = mUsername;
        verificationCodeCredentials.authenticationCode = mCodeField.getText().toString();

        ITaskListener taskListener = new ITaskListener() {
            @Override
            public void onFinished(RestMethodResult<?> result) {
                if(result.getStatusCode() == RestMethodResult.ResultStatus.OK){
                    // save user and token
                    UserAuthResponse userAuthResponse = (UserAuthResponse)result.getResource();
                    User user = userAuthResponse.userEntity;

                    // A save failure is logged but does not stop navigation; the user only has to
                    // log in again on a later launch.
                    if (!AppStorage.setUser(user)) {
                        Log.w(TAG, "Failed to save user. This will result that the user needs to re login again");
                    }
                    if (!AppStorage.setToken(user.token)) {
                        Log.w(TAG, "Failed to save token. This will result that the user needs to re login again");
                    }


                    // An empty path is passed, so the next screen gets no sub-path to open.
                    startNextActivity(user, "");
                } else {
                    // Any non-OK status, including network or server errors, shows the same
                    // generic message.
                    mErrorField.setText(R.string.failed_consume_code);
                    mErrorField.setVisibility(View.VISIBLE);

                    Log.e(TAG, result.getStatusCode() + "   " + result.getStatusMsg());
                }
            }
        };

        ConsumeVerificationCodeTask task = new ConsumeVerificationCodeTask(taskListener);
        task.execute(verificationCodeCredentials);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);

        // May be null if no login stored a username; handleIntent at the end of onCreate handles
        // that case.
        mUsername = AppStorage.getUsername();

        mErrorField = findViewById(R.id.errorField);

        mCodeField = findViewById(R.id.codeField);
        mCodeField.setValidator(new VerifivationCodeValidator());
        mCodeField.isMandatory(true);
        mCodeField.setDelegate(myTextViewDelegate);

        newUserHelpButton = findViewById(R.id.code_verification_help);
        mSubHeaderField = findViewById(R.id.subHeaderField);
        // Appends the username to the layout's sub-header text, so the user sees which address the
        // code went to.
        String newSubHeaderText = mSubHeaderField.getText() + " " + mUsername;
        mSubHeaderField.setText(newSubHeaderText);

        newUserHelpButton.setOnClickListener(v -> {
            Intent helpIntent = new Intent(DockMe.getContext(), VerificationSplashHijackActivity.class);
            this.startActivity(helpIntent);
        });

        mBackButton = findViewById(R.id.backButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mVerifyButton = findViewById(R.id.verifyButton);
        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyAccount();
            }
        });

        mResendCodeButton = findViewById(R.id.resendCodeButton);
        mResendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailCredential emailCredential = new EmailCredential();
                ITaskListener taskListener = new ITaskListener() {
                    @Override
                    public void onFinished(RestMethodResult<?> result) {
                        // A successful resend is signalled by OK_NO_RESPONSE, not OK, since the
                        // endpoint returns no body.
                        if(result.getStatusCode() == RestMethodResult.ResultStatus.OK_NO_RESPONSE) {
                            if (mDlg != null) {
                                return;
                            }

                            mDlg = new InfoDialog(CodeVerificationActivity.this);
                            String message = getResources().getString(R.string.txt_sent_to) + " " + mUsername;

                            mDlg.setText(message);
                            mDlg.onOKButtonPressed(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDlg.dismiss();
                                    // Cleared on dismiss so the next successful resend can show a
                                    // dialog again.
                                    mDlg = null;
                                }
                            });
                            mDlg.show();
                        } else {
                            // NOT_FOUND means the backend has no account for this username; every
                            // other failure gets the generic resend error.
                            if(result.getStatusCode() == RestMethodResult.ResultStatus.NOT_FOUND) {
                                mErrorField.setText(R.string.no_user_found);
                            } else {
                                mErrorField.setText(R.string.failed_ver_email);
                            }
                            mErrorField.setVisibility(View.VISIBLE);

                            Log.e(TAG, result.getStatusCode() + "   " + result.getStatusMsg());
                        }
                    }
                };

                emailCredential.email = mUsername;
                SendVerificationEmailTask task = new SendVerificationEmailTask(taskListener);
                task.execute(emailCredential);
            }
        });

        mSupportButton = findViewById(R.id.supportButton);
        mSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity displayContext = CodeVerificationActivity.this;
                // Builds a mailto URI: the selected region's support address if it is non-null and
                // non-empty, otherwise FALLBACK_EMAIL.
                String email = "mailto:";
                // get region specifig address
                Region region = AppStorage.getSelectedRegion();

                if(region != null && region.supportEmail != null  && !region.supportEmail.isEmpty()){
                    email += region.supportEmail;
                } else {
                    email += FALLBACK_EMAIL;
                }

                Intent intent = newEmailIntent(email,"","");
                try {
                    displayContext.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    final InfoDialog dlg = InfoDialog.generateDialog(displayContext);

                    dlg.setText(R.string.no_email_client);
                    dlg.onOKButtonPressed(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            }
        });


        mButtonFrame = findViewById(R.id.buttonFrame);
        // Line counts are only known after layout, so the check runs in a layout listener.
        mResendCodeButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the orientation is chosen a single time; otherwise changing
                // orientation would trigger another layout pass and another check.
                mResendCodeButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // If either button's label wraps onto two or more lines, the buttons are stacked
                // vertically so each gets full width.
                if(mResendCodeButton.getLineCount() > 1 || mSupportButton.getLineCount() > 1) {
                    mButtonFrame.setOrientation(LinearLayout.VERTICAL);
                } else {
                    mButtonFrame.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        });

        // Handle a verification link that may have started this activity
        handleIntent(getIntent());
    }

    /**
     * Left empty so the system back key does nothing; leaving is only possible through the
     * on-screen back button or after verification.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Called from onCreate and onNewIntent, so a verification link works whether or not this
     * screen is already open.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // This check runs for every intent, not only links. With no stored username the code
        // cannot be verified, so the user is sent to login.
        if(mUsername == null) {
            // username is missing, return to login page
            Intent loginIntent = new Intent(DockMe.getContext(), LoginActivity.class);
            // REORDER_TO_FRONT brings an existing LoginActivity forward instead of stacking a new
            // one.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(loginIntent);
            finish();
            return;
        }

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            try {
                // Example URL scheme: mypermobil://login/?code=12345
                String param = data.getQueryParameterNames().iterator().next();
                if (param == null) {
                    // No passed parameters in data
                    return;
                }
                String code = data.getQueryParameter(param);
                String path = "login" + "/";
                // Rebuilds a URI with the fixed app scheme and the host "login", keeping only that
                // first parameter. The scheme and host checks below therefore test the rebuilt
                // URI, not the incoming link.
                Uri pathUri = Uri.parse( "mypermobil://" + path).buildUpon()
                        .appendQueryParameter(param, code)
                        .build();

                String scheme = pathUri.getScheme(); // "mypermobil"
                String host = pathUri.getHost(); // "login"
                // Non-null only when the first parameter is named "code". For "?code=12345" this
                // gives "12345". For "?ref=a&code=12345" the rebuilt URI holds only ref, so it
                // gives null and nothing is submitted.
                String verificationCode = pathUri.getQueryParameter("code");
                if (!scheme.equals("mypermobil")) {
                    return;
                }
                if (!host.equals("login")) {
                    return;
                }
                // Fills the field, then verifies. verifyAccount reads the field text, so this
                // order must stay.
                if(verificationCode != null){
                    mCodeField.setText(verificationCode);
                    verifyAccount();
                }

            } catch (RuntimeException e) {}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The path argument is forwarded as the "path" extra; the user goes as a Parcelable under
     * "user".
     */
    private void startNextActivity(User usr, String path) {
        Log.d(TAG, "startWebViewActivity");

        // Start next activity
        Intent mainIntent = new Intent(DockMe.getContext(), WebViewActivity.class);
        // CLEAR_TOP drops any activities above an existing WebViewActivity, and finish() removes
        // this screen, so back does not return to verification.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle b = new Bundle();
        b.putParcelable("user", usr);

        mainIntent.putExtras(b);
        mainIntent.putExtra("path", path);
        startActivity(mainIntent);
        finish();
    }

    /**
     * The email argument must already be a full "mailto:" URI, since it becomes the intent data
     * for ACTION_SENDTO.
     */
    private Intent newEmailIntent(String email, String subject, String body){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Created as a field initializer, which runs before onCreate, so it is non-null when onCreate
     * passes it to the code field.
     */
    IValidableTextViewDelegate myTextViewDelegate = new IValidableTextViewDelegate() {
        @Override
        public void textViewDidChangeState(ValidableTextView textField, ValidState oldState, ValidState newState) {
            if(textField == mCodeField) {
                // The code counts as valid only if the field validates and its new state is not
                // Normal. An untouched or reset field stays invalid even when isValid is true.
                mCodeValid = mCodeField.isValid() && newState != ValidState.Normal ;
            }

            // The colour is recomputed on every state change from any field, but only changes to
            // mCodeField update the flag.
            if(mCodeValid) {
                mVerifyButton.setBackgroundColor(getResources().getColor(R.color.legacyBlue));
            } else {
                mVerifyButton.setBackgroundColor(getResources().getColor(R.color.brandGray));
            }
        }

        @Override
        public void textViewDidBeginEditing(ValidableTextView textField) {
            mErrorField.setVisibility(View.GONE);
        }
    };
}

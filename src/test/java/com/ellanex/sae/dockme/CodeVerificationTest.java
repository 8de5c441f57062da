/*
 * Covers the code-entry screen reached from Login: the code the backend issued, a wrong code,
 * resending, mailing support, the help screen, a login link carrying the code, and opening the
 * screen with no address submitted. Every test but the last first submits the address on Login
 * through codeEntry, so the backend has issued a code and the app holds the username.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ellanex.sae.dockme.activities.CodeVerificationActivity;
import com.ellanex.sae.dockme.activities.LoginActivity;
import com.ellanex.sae.dockme.activities.VerificationSplashHijackActivity;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.stubs.BackendStub;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CodeVerificationTest {
    /**
     * Address submitted on Login; the backend issues its code for this address.
     */
    private static final String EMAIL = "ben@example.com";
    private BackendStub backend;

    /**
     * Stores the Europe region and an empty user with no token, which makes a launch land on
     * Login.
     */
    @Before
    public void codeSent() {
        backend = AppRun.backend();
        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        AppStorage.setUser(new User());
    }

    /** Login with the address, as the user does, up to code entry. */
    private static Activity codeEntry() {
        // Reuses LoginTest's launch, which fails the test if the first screen is not Login.
        Activity login = LoginTest.login();
        ((TextView) login.findViewById(R.id.codeField)).setText(EMAIL);
        login.findViewById(R.id.continueButton).performClick();
        Activity entry = AppRun.next(login);
        assertTrue(entry instanceof CodeVerificationActivity);
        return entry;
    }

    private static TextView error(Activity entry) {
        return entry.findViewById(R.id.errorField);
    }

    @Test
    public void theRightCodeStoresTheUserAndOpensTheDashboard() {
        Activity entry = codeEntry();
        ((TextView) entry.findViewById(R.id.codeField)).setText(backend.codeFor(EMAIL));
        // backend.codeFor supplies the code the backend issued for the address, the one a user
        // would receive.
        entry.findViewById(R.id.verifyButton).performClick();

        Activity web = AppRun.next(entry);
        assertTrue(web instanceof WebViewActivity);
        // The dashboard opens at its root, with an empty path, and gets a user carrying the same
        // token the app stored.
        assertEquals("", web.getIntent().getStringExtra("path"));
        User user = web.getIntent().getParcelableExtra("user");
        assertEquals(EMAIL, user.username);
        assertEquals(AppStorage.getToken(), user.token);
        assertEquals(EMAIL, AppStorage.getUser().username);
    }

    @Test
    public void aWrongCodeShowsTheError() {
        Activity entry = codeEntry();
        ((TextView) entry.findViewById(R.id.codeField)).setText("WRONG1");
        // Any text but the issued code is refused; the error is awaited because it appears only
        // after the backend replies, and no token is stored.
        entry.findViewById(R.id.verifyButton).performClick();
        AppRun.waitFor(() -> error(entry).getVisibility() == View.VISIBLE);
        assertEquals(entry.getString(R.string.failed_consume_code), error(entry).getText().toString());
        assertNull(AppStorage.getToken());
    }

    @Test
    public void resendShowsSentToOnceAtATime() {
        Activity entry = codeEntry();
        entry.findViewById(R.id.resendCodeButton).performClick();
        AppRun.waitForTasks();
        // The confirmation names the address the code went to.
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("A new code was sent to " + EMAIL, ((TextView) sent.findViewById(R.id.textView)).getText().toString());

        // A second resend while the first confirmation is shown must not open another dialog, so
        // the latest dialog is still the same object.
        entry.findViewById(R.id.resendCodeButton).performClick();
        AppRun.waitForTasks();
        assertSame(sent, ShadowDialog.getLatestDialog());
    }

    @Test
    public void supportMailsTheRegionOrTheFallbackOrSaysThereIsNoMailApp() {
        Activity entry = codeEntry();
        entry.findViewById(R.id.supportButton).performClick();
        // In the Europe region the mail goes to that region's support address.
        Intent mail = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support-eu@example.com", mail.getData().toString());

        // A region without its own support address falls back to the general one.
        AppStorage.setSelectedRegion(AppRun.region("North America"));
        entry.findViewById(R.id.supportButton).performClick();
        assertEquals("mailto:support@helpdesk.example", shadowOf(entry).getNextStartedActivity().getData().toString());

        // With activity checking on, starting an intent that no activity handles fails, as on a
        // device without a mail app, and the app shows the no-mail-client dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        entry.findViewById(R.id.supportButton).performClick();
        assertEquals(entry.getString(R.string.no_email_client),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void helpOpensItsScreenWhichCloses() {
        Activity entry = codeEntry();
        entry.findViewById(R.id.code_verification_help).performClick();
        Activity help = AppRun.next(entry);
        assertTrue(help instanceof VerificationSplashHijackActivity);
        help.findViewById(R.id.close_button).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void theLoginLinkFillsTheCodeAndVerifies() {
        codeEntry();
        String code = backend.codeFor(EMAIL);
        // The link's code parameter carries the issued code; the intent is made explicit with
        // whichever activity the package manager resolves for it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mypermobil://login/?code=" + code));
        link.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // The screen fills the code field from the link and verifies at once, moving on to the
        // dashboard without a tap.
        Activity entry = AppRun.start(link);
        assertEquals(code, ((TextView) entry.findViewById(R.id.codeField)).getText().toString());
        assertTrue(AppRun.next(entry) instanceof WebViewActivity);
    }

    @Test
    public void withoutAStoredUsernameItGoesBackToLogin() {
        // Started directly, with only the setup's empty user and no address submitted, the screen
        // sends the user back to Login.
        Activity entry = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CodeVerificationActivity.class));
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}

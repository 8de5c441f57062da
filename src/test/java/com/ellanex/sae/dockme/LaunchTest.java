/*
 * Launches with nothing set up beforehand and checks that the first screen is onboarding, with
 * both its Log in and Create account buttons labelled and Log in visible.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.ellanex.sae.dockme.activities.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void emptyStorageLandsOnOnboardingWithItsButtons() {
        Activity screen = AppRun.launch();

        assertTrue(screen instanceof OnboardingActivity);
        Button login = screen.findViewById(R.id.login_button);
        Button create = screen.findViewById(R.id.create_account_button);
        assertEquals("Log in", login.getText().toString());
        assertEquals("Create account", create.getText().toString());
        assertEquals(View.VISIBLE, login.getVisibility());
    }
}

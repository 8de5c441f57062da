/*
 * Shows a fixed verification layout, sets the status bar to a colour resource, and closes when the
 * close button is tapped.
 */
package com.ellanex.sae.dockme.activities;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.utils.StatusBarHelper;

public class VerificationSplashHijackActivity extends AppCompatActivity {

    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_splash_hijack);
        StatusBarHelper.setStatusBarColor(VerificationSplashHijackActivity.this, R.color.brandWhile);

        closeButton = findViewById(R.id.close_button);
        // Tapping close only finishes this activity, which returns the user to whatever screen
        // started it.
        closeButton.setOnClickListener(view -> {
            finish();
        });


    }
}

/*
 * Shows a static help screen under a white brand status bar, and the close button finishes it to
 * return to the previous screen.
 */
package com.ellanex.sae.dockme.activities;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.utils.StatusBarHelper;

public class ActivateSplashHijackActivity extends AppCompatActivity {

    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_splash_hijack);

        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> finish());
    }
}

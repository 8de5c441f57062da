/*
 * Shows a single reconnect button that, after a one-second loading animation, opens
 * WebViewActivity with the stored user and the callback path from the launching intent, then
 * finishes itself.
 */
package com.ellanex.sae.dockme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.loadingbutton.EllanexLoadingButton;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.StatusBarHelper;
import com.ellanex.sae.dockme.utils.TimeoutHandler;

public class ReconnectActivity extends AppCompatActivity {
    private static final String TAG = ReconnectActivity.class.getName();
    EllanexLoadingButton reconnectButton;
    private String callbackUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconnect);
        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);


        reconnectButton = findViewById(R.id.reconnectButton);
        reconnectButton.setOnClickListener(this::onClick);

        extractCallbackUrl();

    }

    private void extractCallbackUrl() {
        // A missing extra becomes an empty string, so the path later sent to WebViewActivity is
        // never null.
        callbackUrl = getIntent().getStringExtra("callbackPath");
        if(callbackUrl == null){
            callbackUrl = "";
        }

        Log.d(TAG, callbackUrl);
    }

    private void onClick(View v) {
        reconnectButton.startAnimation();

        // The animation runs for 1000 ms before navigation; a new timer is made for each tap.
        TimeoutHandler buttonSuccessTimer = new TimeoutHandler();
        buttonSuccessTimer.startTimer(1000L, () -> {
            reconnectButton.stopAnimation();

            User user = AppStorage.getUser();

            Intent startIntent = new Intent(DockMe.getContext(), WebViewActivity.class);

            Bundle bundle = new Bundle();
            // The user goes in as a Parcelable under "user" and the path under "path", the keys
            // WebViewActivity is given here.
            bundle.putParcelable("user", user);
            startIntent.putExtras(bundle);
            startIntent.putExtra("path", callbackUrl);
            startActivity(startIntent);
            // Finishing keeps this screen off the back stack once the WebView opens.
            finish();
        });
    }

}

/*
 * Picks the first screen from stored state: onboarding when no region is saved, the activation web
 * page when there is no user, login when there is no token, and otherwise the dashboard web page
 * with the user attached. When airplane mode is on, a dialog is shown first and the chosen screen
 * starts only after OK is pressed.
 */
package com.ellanex.sae.dockme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.InfoDialog.InfoDialog;
import com.ellanex.sae.dockme.models.Product;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.Util;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final InfoDialog dialog;

        Region selectedRegion = AppStorage.getSelectedRegion();
        User user = AppStorage.getUser();
        String token = AppStorage.getToken();
        Product p = AppStorage.getProduct();

        Intent intent;
        // The checks run in a fixed order, so a missing region sends the user to onboarding even
        // when a user and token are stored.
        if(selectedRegion == null) {
            intent = new Intent(this, OnboardingActivity.class);
        } else {
            if(user == null) {
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("path", WebViewActivity.PATH_ACTIVATE);
            } else if(token == null){
                intent = new Intent(this, LoginActivity.class);
            } else {
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("path", WebViewActivity.PATH_DASHBOARD);
                // The token is read from storage separately and copied onto the user before it is
                // passed on. A stored product, if there is one, is added to the user's product
                // list.
                user.token = token;
                if(p!=null)
                    user.products.add(p);
                Bundle bundle = new Bundle();
                // The user goes in as a Parcelable under the key "user", so the receiving activity
                // reads it with that key.
                bundle.putParcelable("user",user);
                intent.putExtras(bundle);
            }
        }



        // This branch does not change the destination; it only delays the start until the user
        // presses OK.
        if(Util.isAirplaneModeOn(this)) {
            dialog = new InfoDialog(SplashActivity.this);
            dialog.setText(R.string.airplane_mode);
            // The lambda-style listener needs an effectively final reference, so the intent is
            // copied into one.
            final Intent finalIntent = intent;
            dialog.onOKButtonPressed(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(finalIntent);
                    dialog.dismiss();
                    // finish() removes the splash from the back stack, so pressing back from the
                    // next screen does not return here.
                    finish();
                }
            });
            dialog.show();

        } else {
            startActivity(intent);
            finish();
        }


    }
}

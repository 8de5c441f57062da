/*
 * Static helpers: one maps a region code to a bundled flag bitmap decoded from the application
 * context's resources, and the other reads the system airplane-mode setting.
 */
package com.ellanex.sae.dockme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;

public class Util {

    public static Bitmap getImageByString(String country) {
        return getImageByString(country, false);
    }

    /**
     * Codes match case-sensitively against EU, CAN, USA, AUS and DEMO. Any other code gives the
     * demo image when allowDemoFallback is true, else null; "usa" with false returns null. A null
     * country throws NullPointerException from the string switch. Each call decodes a new bitmap.
     */
    public static Bitmap getImageByString(String country, Boolean allowDemoFallback) {
        switch (country) {
            case "EU":
                return BitmapFactory.decodeResource(DockMe.getContext().getResources(), R.drawable.eu);
            case "CAN":
                return BitmapFactory.decodeResource(DockMe.getContext().getResources(), R.drawable.can);
            case "USA":
                return BitmapFactory.decodeResource(DockMe.getContext().getResources(), R.drawable.usa);
            case "AUS":
                return BitmapFactory.decodeResource(DockMe.getContext().getResources(), R.drawable.aus);
            case "DEMO":
                return BitmapFactory.decodeResource(DockMe.getContext().getResources(), R.drawable.demo);
        }

        if (allowDemoFallback) {
            return BitmapFactory.decodeResource(DockMe.getContext().getResources(), R.drawable.demo);
        }

        return null;
    }

    /**
     * Gets the state of airplane mode.
     *
     * @param context
     * @return true if enabled.
     */
    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning off, and any non-zero value counts as on.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}

/*
 * Keeps the running Application in a static field so any class can reach a Context through
 * getContext, and reads the app's version name once, caching it for later calls. Both static
 * methods rely on the constructor having run first.
 */
package com.ellanex.sae.dockme;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DockMe extends Application {
    private static String mAppVersionName;
    private static DockMe mAppInstance;

    public DockMe() {
        // Set at construction, before any component starts, so getContext and getAppVersion can be
        // called from anywhere afterwards.
        mAppInstance = this;
    }

    public static Context getContext() {
        return mAppInstance;
    }

    public static String getAppVersion(){

        // Lazy cache: only the first call asks the package manager, and later calls return the
        // stored name.
        if(mAppVersionName == null){
            try {
                PackageInfo pInfo =
                        mAppInstance.getPackageManager().getPackageInfo(mAppInstance.getPackageName(), 0);
                mAppVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the localized fallback text is cached, so it is
                // never retried.
                mAppVersionName =
                        DockMe.getContext().getResources().getString(R.string.version_unknown);
            }
        }

        return mAppVersionName;
    }
}

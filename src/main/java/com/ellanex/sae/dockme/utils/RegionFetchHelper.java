/*
 * Resolves a region for a country code by running a GetRegionTask behind a progress dialog and
 * reporting the result through a two-method callback. The entry point checks its input, shows the
 * dialog and starts the task. The task's listener dismisses the dialog and then takes one of two
 * paths. On success it stores the first returned region in AppStorage as an automatic, not manual,
 * choice and calls onRegionResolved; on any failure it calls onRegionUnavailable.
 */
package com.ellanex.sae.dockme.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.RegionResponse;
import com.ellanex.sae.dockme.tasks.GetRegionTask;
import com.ellanex.sae.dockme.tasks.ITaskListener;

import java.util.List;

public final class RegionFetchHelper {

    private RegionFetchHelper() {
        // Utility class
    }

    /**
     * The activity is needed both to show the dialog and to read the loading string. A null
     * activity or empty code calls onRegionUnavailable at once and starts no task.
     */
    public static void fetchRegionByCountry(Activity activity,
                                            String countryCode,
                                            RegionFetchCallback callback) {
        if (activity == null || TextUtils.isEmpty(countryCode)) {
            if (callback != null) {
                callback.onRegionUnavailable();
            }
            return;
        }

        ProgressBarHelper.displayProgressDialog(activity,
                activity.getString(R.string.loading_region));

        ITaskListener listener = new ITaskListener() {
            @Override
            public void onFinished(RestMethodResult<?> result) {
                ProgressBarHelper.dismissProgressDialog();

                // A null result, a non-OK status, or a response without regions all fall through
                // to onRegionUnavailable. Each finished task therefore reaches exactly one of the
                // two callback methods.
                if (result != null && result.getStatusCode() == RestMethodResult.ResultStatus.OK) {
                    RegionResponse response = (RegionResponse) result.getResource();
                    Region region = parseRegion(response);

                    if (region != null) {
                        AppStorage.setSelectedRegion(region);
                        // The flag records that this region came from the lookup rather than from
                        // the user.
                        AppStorage.setRegionManuallySelected(false);
                        if (callback != null) {
                            callback.onRegionResolved(region);
                        }
                        return;
                    }
                }

                if (callback != null) {
                    callback.onRegionUnavailable();
                }
            }
        };

        new GetRegionTask(listener, countryCode).execute();
    }

    /**
     * Takes the first entry of regionEntries: entries [A, B] give A, while a null response, a null
     * list or an empty list give null.
     */
    private static Region parseRegion(RegionResponse response) {
        if (response == null) {
            return null;
        }

        List<Region> regions = response.regionEntries;
        if (regions != null && !regions.isEmpty()) {
            return regions.get(0);
        }

        return null;
    }

    public interface RegionFetchCallback {
        void onRegionResolved(Region region);

        void onRegionUnavailable();
    }
}

/*
 * Loads available regions in the background, optionally for one country code, and reports the
 * result to a listener. Both shorter constructors delegate to the three-argument one with nulls,
 * so a null country code or a null listener is an expected case.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.rest.RestMethod;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.RegionResponse;

/**
 * Task class to retrieve available regions.
 */
public class GetRegionTask extends AsyncTask<Void, Void, RestMethodResult<RegionResponse>> {
    private final ITaskListener mTaskListener;
    private final String mCountryCode;

    public GetRegionTask(final ITaskListener taskListener) {
        this(taskListener, null);
    }

    public GetRegionTask() {
        this(null, null);
    }

    public GetRegionTask(final ITaskListener taskListener, final String countryCode) {
        mTaskListener = taskListener;
        mCountryCode = countryCode;
    }

    @Override
    protected RestMethodResult<RegionResponse> doInBackground(Void... params) {
        // mCountryCode goes in the factory's last argument; no path parameters or body are passed.
        final RestMethod regionsRestMethod = RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.REGION, null, null, mCountryCode);

        return regionsRestMethod.execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<RegionResponse> resultMessage) {
        // A task built without a listener still runs the request but discards the result.
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

/*
 * Fetches the list of available country codes in the background and passes the result to the
 * listener given at construction. The factory call supplies no path parameters, body or last
 * argument, and the listener may receive null when no method was produced.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.rest.RestMethod;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.CountryCodesResponse;

/**
 * Task class to retrieve country codes.
 */
public class GetCountryCodesTask extends AsyncTask<Void, Void, RestMethodResult<CountryCodesResponse>> {
    private final ITaskListener mTaskListener;

    public GetCountryCodesTask(final ITaskListener taskListener) {
        mTaskListener = taskListener;
    }

    @Override
    protected RestMethodResult<CountryCodesResponse> doInBackground(Void... params) {
        RestMethodResult<CountryCodesResponse> result = null;

        final RestMethod countryCodesRestMethod = RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.AVAILABLE_COUNTRY_CODES, null, null, null);

        // If the factory returns null, no request is made and result stays null, which is what the
        // listener then gets.
        if (countryCodesRestMethod != null) {
            result = countryCodesRestMethod.execute();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final RestMethodResult<CountryCodesResponse> resultMessage) {
        // onPostExecute runs on the UI thread, so the listener can update views directly.
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

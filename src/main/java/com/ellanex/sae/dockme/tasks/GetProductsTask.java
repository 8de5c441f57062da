/*
 * Requests product details for a given token in the background and delivers the RestMethodResult
 * to the listener on the UI thread. The token is the single path parameter of the PRODUCT method,
 * and no body is sent.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.ProductResponse;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Task class to retrieve products details.
 */
public class GetProductsTask extends AsyncTask<Void, Void, RestMethodResult<ProductResponse>> {
    private final ITaskListener mTaskListener;
    private String mToken;

    public GetProductsTask(final String token, final ITaskListener taskListener) {
        mTaskListener = taskListener;
        mToken = token;
    }

    @Override
    protected RestMethodResult<ProductResponse> doInBackground(Void... params) {
        // A LinkedHashSet keeps path parameters in insertion order, so the token comes first; here
        // it holds only one value.
        final Set<String> pathParams = new LinkedHashSet<>();
        pathParams.add(mToken);

        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.PRODUCT, pathParams, null, null).execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<ProductResponse> resultMessage) {
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

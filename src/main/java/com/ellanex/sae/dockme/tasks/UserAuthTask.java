/*
 * Authenticates a user with username and password in the background: the first UserAuthCredentials
 * is serialised to JSON and sent as the body of the USERAUTH method, and the RestMethodResult is
 * handed to the listener on the UI thread.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.UserAuthCredentials;
import com.ellanex.sae.dockme.rest.resource.UserAuthResponse;

/**
 * Asynch task to authenticate a user.
 */
public class UserAuthTask extends AsyncTask<UserAuthCredentials, Void, RestMethodResult<UserAuthResponse>> {
    private final ITaskListener mTaskListener;

    public UserAuthTask() {
        mTaskListener = null;
    }

    public UserAuthTask(final ITaskListener taskListener) {
        mTaskListener = taskListener;
    }

    /**
     * Credentials past the first are ignored, and calling execute with none fails on the array
     * access.
     */
    @Override
    protected RestMethodResult<UserAuthResponse> doInBackground(UserAuthCredentials... userAuthCredentials) {
        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.USERAUTH, null, userAuthCredentials[0].toJson(), null)
                .execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<UserAuthResponse> resultMessage) {
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

/*
 * Asks the server to send a verification email for the given address, running the EMAIL_VALIDATION
 * request off the main thread with the first EmailCredential serialised by toJson as the body. The
 * result reaches the listener in onPostExecute, or is dropped when the no-argument constructor
 * left the listener null.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.EmailCredential;
import com.ellanex.sae.dockme.rest.resource.UserAuthResponse;

/**
 * Asynch task to send a verification email.
 */
public class SendVerificationEmailTask extends AsyncTask<EmailCredential, Void, RestMethodResult<UserAuthResponse>> {
    private final ITaskListener mTaskListener;

    public SendVerificationEmailTask() {
        mTaskListener = null;
    }

    public SendVerificationEmailTask(final ITaskListener taskListener) {
        mTaskListener = taskListener;
    }

    /**
     * Only the first argument is used, so execute must be called with at least one
     * EmailCredential.
     */
    @Override
    protected RestMethodResult<UserAuthResponse> doInBackground(EmailCredential... userAuthCredentials) {
        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.EMAIL_VALIDATION, null, userAuthCredentials[0].toJson(), null)
                .execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<UserAuthResponse> resultMessage) {
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

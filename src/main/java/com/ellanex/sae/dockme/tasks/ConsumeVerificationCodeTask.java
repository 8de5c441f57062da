/*
 * Sends an email and verification code to the server off the main thread and hands the result to
 * an optional listener. doInBackground serialises the first credentials argument with toJson and
 * sends it as the body of the VERIFICATION_CODE_CONSUMPTION method from RestMethodFactory;
 * onPostExecute then forwards the RestMethodResult on the UI thread.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.UserAuthResponse;
import com.ellanex.sae.dockme.rest.resource.VerificationCodeCrededentials;

public class ConsumeVerificationCodeTask extends AsyncTask<VerificationCodeCrededentials, Void, RestMethodResult<UserAuthResponse>> {
    private final ITaskListener mTaskListener;

    /**
     * With no listener the request still runs but its result is dropped.
     */
    public ConsumeVerificationCodeTask() {
        mTaskListener = null;
    }

    public ConsumeVerificationCodeTask(final ITaskListener taskListener) {
        mTaskListener = taskListener;
    }

    /**
     * Only the first argument is used, so execute must be given at least one credentials object.
     */
    @Override
    protected RestMethodResult<UserAuthResponse> doInBackground(VerificationCodeCrededentials... verificationCode) {
        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.VERIFICATION_CODE_CONSUMPTION, null, verificationCode[0].toJson(), null)
                .execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<UserAuthResponse> resultMessage) {
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

/*
 * Retrieves a user's details in the background, using that user's token and _id as path parameters
 * and its JSON as the request body, then passes the result to the listener.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Task class to retrieve user details.
 */
public class GetUserTask extends AsyncTask<User, Void, RestMethodResult<User>> {
    private final ITaskListener mTaskListener;

    public GetUserTask(final ITaskListener taskListener) {
        mTaskListener = taskListener;
    }

    @Override
    protected RestMethodResult<User> doInBackground(User... user) {
        // Insertion order puts token before _id; because it is a Set, an equal token and _id would
        // collapse into one element.
        final Set<String> pathParams = new LinkedHashSet<>();
        pathParams.add(user[0].token);
        pathParams.add(user[0]._id);

        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.USER_GET, pathParams, user[0].toJson(), null).execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<User> resultMessage) {
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

/*
 * Sends a push notification token for a user to the server in the background. The user's token
 * forms the only path parameter, the PushNotificationToken argument is serialised by toJson as the
 * body, and onPostExecute passes the result to the listener if one was set.
 */
package com.ellanex.sae.dockme.tasks;

import android.os.AsyncTask;

import com.ellanex.sae.dockme.models.PushNotificationToken;
import com.ellanex.sae.dockme.models.User;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Task class to upgrade user with push notification token.
 */
public class UserPushNotificationTokenUpdateTask extends AsyncTask<PushNotificationToken, Void, RestMethodResult<PushNotificationToken>> {
    private final ITaskListener mTaskListener;
    private final User mUser;

    public UserPushNotificationTokenUpdateTask() {
        mTaskListener = null;
        mUser = null;
    }

    public UserPushNotificationTokenUpdateTask(final User user, final ITaskListener taskListener) {
        mTaskListener = taskListener;
        mUser = user;
    }

    @Override
    protected RestMethodResult<PushNotificationToken> doInBackground(PushNotificationToken... token) {
        // The path parameter is the user's token, not the token argument, and reading mUser.token
        // needs the user that only the two-argument constructor sets.
        final Set<String> pathParams = new LinkedHashSet<>();
        pathParams.add(mUser.token);

        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.USER_PUSH_NOTIFICATION_TOKEN_UPDATE, pathParams, token[0].toJson(), null).execute();
    }

    @Override
    protected void onPostExecute(final RestMethodResult<PushNotificationToken> resultMessage) {
        if (mTaskListener != null) {
            mTaskListener.onFinished(resultMessage);
        }
    }
}

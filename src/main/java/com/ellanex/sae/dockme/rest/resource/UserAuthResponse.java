/*
 * Parses a single JSON object into a User and wraps it in a UserAuthResponse; fromJson builds a
 * new Gson on each call.
 */
package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanex.sae.dockme.models.User;

import java.lang.reflect.Type;

/**
 * User authentication response class.
 */
public class UserAuthResponse extends AbstractRestResource {
    public User userEntity = new User();

    public static UserAuthResponse fromJson(final String json) {
        final UserAuthResponse response = new UserAuthResponse();
        // The token describes one User object rather than a list, and Gson's result overwrites the
        // default User.
        Type listType = new TypeToken<User>() {}.getType();
        final Gson gson = new Gson();
        response.userEntity = gson.fromJson(json, listType);
        return response;
    }
}

/*
 * Wraps one User parsed from JSON in a UserUpdateResponse; the private constructor leaves fromJson
 * as the only way to create an instance.
 */
package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanex.sae.dockme.models.User;

import java.lang.reflect.Type;

/**
 * User updated response class.
 */
public class UserUpdateResponse extends AbstractRestResource {
    public User userEntity = new User();

    private UserUpdateResponse() {
    }

    public static UserUpdateResponse fromJson(final String json) {
        final UserUpdateResponse response = new UserUpdateResponse();
        Type listType = new TypeToken<User>() {}.getType();
        final Gson gson = new Gson();
        // The default User is replaced by whatever Gson returns, with no check on the input
        // string.
        response.userEntity = gson.fromJson(json, listType);
        return response;
    }
}

/*
 * Wraps one User parsed from JSON in a UserGetResponse; the private constructor leaves fromJson as
 * the only way to build one.
 */
package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanex.sae.dockme.models.User;

import java.lang.reflect.Type;

/**
 * User get response class.
 */
public class UserGetResponse extends AbstractRestResource {
    public User userEntity = new User();

    private UserGetResponse() {
    }

    public static UserGetResponse fromJson(final String json) {
        final UserGetResponse response = new UserGetResponse();
        Type listType = new TypeToken<User>() {}.getType();
        final Gson gson = new Gson();
        // Gson's result overwrites the default User instance, with no check on the input string.
        response.userEntity = gson.fromJson(json, listType);
        return response;
    }
}

/*
 * Turns a JSON array of strings into a CountryCodesResponse whose countryCodes list is never null
 * after fromJson: null or empty input and a null parse result both keep the default empty list.
 */
package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Response class for country codes.
 */
public class CountryCodesResponse extends AbstractRestResource {
    public static CountryCodesResponse fromJson(final String json) {
        final CountryCodesResponse response = new CountryCodesResponse();
        if (json == null || json.isEmpty()) {
            return response;
        }
        // The anonymous TypeToken subclass keeps the List<String> element type that erasure would
        // drop, so Gson builds strings; "[\"a\",\"b\"]" yields a two-element list.
        Type listType = new TypeToken<List<String>>() {}.getType();
        final Gson gson = new Gson();
        final List<String> countryCodes = gson.fromJson(json, listType);
        if (countryCodes != null) {
            response.countryCodes = countryCodes;
        }
        return response;
    }

    public List<String> countryCodes = new ArrayList<>();
}

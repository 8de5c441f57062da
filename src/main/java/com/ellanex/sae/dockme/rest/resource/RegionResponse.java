/*
 * Parses a JSON array of Region objects into a RegionResponse through the static fromJson, using a
 * TypeToken so Gson knows the element type.
 */
package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanex.sae.dockme.models.Region;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Response class for regions.
 */
public class RegionResponse extends AbstractRestResource {
    public List<Region> regionEntries = new ArrayList<>();
    public static RegionResponse fromJson(final String json) {
        final RegionResponse response = new RegionResponse();
        Type listType = new TypeToken<List<Region>>() {}.getType();
        final Gson gson = new Gson();
        // Gson's result replaces the default empty list directly, with no null or empty-input
        // check.
        response.regionEntries = gson.fromJson(json, listType);
        return response;
    }
}

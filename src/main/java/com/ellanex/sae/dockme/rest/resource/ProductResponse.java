/*
 * Parses a JSON array into Product objects held by a ProductResponse; the private constructor
 * means instances come only from fromJson.
 */
package com.ellanex.sae.dockme.rest.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanex.sae.dockme.models.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Products response class.
 */
public class ProductResponse extends AbstractRestResource {
    public List<Product> productEntity = new ArrayList<>();

    private ProductResponse() {
    }

    public static ProductResponse fromJson(final String json) {
        final ProductResponse response = new ProductResponse();
        Type listType = new TypeToken<List<Product>>() {}.getType();
        final Gson gson = new Gson();
        // The parsed list replaces the default empty list as is; unlike CountryCodesResponse there
        // is no empty-input or null-result check here.
        response.productEntity = gson.fromJson(json, listType);
        return response;
    }
}

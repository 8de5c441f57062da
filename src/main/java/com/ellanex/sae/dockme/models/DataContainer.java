/*
 * Pairs a Product with an expiry time in epoch seconds.
 */
package com.ellanex.sae.dockme.models;

import com.ellanex.sae.dockme.rest.resource.AbstractRestResource;

import java.util.Date;

public class DataContainer extends AbstractRestResource {
    public Product data;
    public long expire;

    public DataContainer(Product product) {
        this.data = product;
        // Milliseconds are truncated by integer division: 1,234,567 ms gives 1234 + 500 = 1734.
        this.expire = (new Date().getTime() / 1000) + 500;
    }
}

/*
 * Wraps a single value so that it can be written into a map.
 */
package com.ellanex.sae.dockme.models;

import java.util.HashMap;

/**
 * Data type from template config
 * modeled for android
 */
public class ResolvableTemplateObject<T> implements ResolvableObject{
    private T value;

    public ResolvableTemplateObject(T value) {
        this.value = value;
    }


    /**
     * A nested ResolvableObject writes its own keys. Any other non-null value goes under "value"
     * as text, so Integer 5 gives "value" -> "5", replacing any earlier entry; null adds nothing.
     */
    @Override
    public void marshal(HashMap<String, Object> hashMap) {
        if (value instanceof ResolvableObject) {
            ((ResolvableObject) value).marshal(hashMap);
        } else if (value != null) {
            hashMap.put("value", value.toString());
        }
    }
}

/*
 * Turns any Throwable into a ResolvableObject that writes "code" and "message" entries into the
 * given map when marshal is called.
 */
package com.ellanex.sae.dockme.utils.exceptions;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

public class WebInterfaceExceptionAdapter {

    public static ResolvableObject convert(final Throwable throwable) {
        // WebInterfaceException subclasses keep their own code. Anything else falls through to
        // Integer.MIN_VALUE, which none of the subclass codes (1, 3, 5, 600) can equal.
        if (throwable instanceof WebInterfaceException) {
            final WebInterfaceException webInterfaceException = (WebInterfaceException) throwable;
            return new ResolvableObject() {
                @Override
                public void marshal(HashMap<String, Object> promiseInstance) {
                    promiseInstance.put("code", webInterfaceException.getCode());
                    promiseInstance.put("message", webInterfaceException.getMessage());
                };
            };
        }
        return new ResolvableObject() {
            @Override
            public void marshal(HashMap<String, Object> promiseInstance) {
                // The throwable is read only when marshal runs, so a null argument throws a
                // NullPointerException there rather than in convert.
                promiseInstance.put("code", Integer.MIN_VALUE);
                promiseInstance.put("message", throwable.getMessage());
            };
        };
    }
}

/*
 * Lets an object write its own entries into a shared string-keyed map.
 */
package com.ellanex.sae.dockme.models;

import java.util.HashMap;

public interface ResolvableObject {

    void marshal(HashMap<String, Object> hashMap);

}

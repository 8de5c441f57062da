/*
 * Serialises a push-notification setting as its constant name under the "state" key of a resource
 * map.
 */
package com.ellanex.sae.dockme.PushNotifications;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

public enum NotificationSetting implements ResolvableObject {
    disabled,
    enabled,
    noSupported;

    @Override
    public void marshal(HashMap<String, Object> resource) {
        resource.put("state", this.toString());
    }
}

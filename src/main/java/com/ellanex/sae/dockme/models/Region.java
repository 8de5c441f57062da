/*
 * Plain field holder for one server region: a host with backend and MQTT ports, country codes and
 * support contacts, with no logic of its own.
 */
package com.ellanex.sae.dockme.models;

import com.ellanex.sae.dockme.utils.ServerType;

import java.util.List;

public class Region {
    public String _id;
    public String host;
    public int backendPort;
    public int mqttPort;
    public String name;
    public ServerType serverType;
    public List<String> countryCodes;
    public String supportPhone;
    public String supportEmail;
    public String myEllanexHost;
}

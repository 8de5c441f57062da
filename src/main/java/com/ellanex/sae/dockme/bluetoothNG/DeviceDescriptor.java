/*
 * Holds the identity of a scanned wheelchair and flattens it into a map for the web app through
 * marshal, which writes five fixed keys. Subclasses set protocolVersion directly, and the other
 * fields are filled through setters.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

/**
 * A wheelchair found by a scan, as the web app receives it.
 */
public abstract class DeviceDescriptor implements ResolvableObject {
    protected int protocolVersion;
    private String identifier;
    private String commonName;
    private String manufacturer;
    private String serialNumber;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Unset fields are written as null values rather than left out, so all five keys are present
     * every time; protocolVersion is boxed and is 0 unless a subclass sets it.
     */
    @Override
    public void marshal(HashMap<String, Object> hashMap) {
        hashMap.put("identifier", identifier);
        hashMap.put("commonName", commonName);
        hashMap.put("manufacturer", manufacturer);
        hashMap.put("serialNumber", serialNumber);
        hashMap.put("protocolVersion", protocolVersion);
    }
}

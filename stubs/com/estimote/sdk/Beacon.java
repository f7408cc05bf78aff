// Stand-in for the Estimote SDK (beacon devices): a beacon in range, known by its MAC address.
package com.estimote.sdk;

public class Beacon {
    private final String macAddress;

    public Beacon(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}

// Stand-in for the AdColony SDK's zone, as an unfilled request reports it.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return String.valueOf(zoneId);
    }
}

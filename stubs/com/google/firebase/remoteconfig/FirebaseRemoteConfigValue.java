// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: a value and its source.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    /**
     * A missing key's empty value throws NumberFormatException here, whereas Firebase returns 0.0.
     */
    public double asDouble() {
        return Double.parseDouble(value);
    }

    public boolean asBoolean() {
        return value.matches("(?i)1|true|t|yes|y|on");
    }
}

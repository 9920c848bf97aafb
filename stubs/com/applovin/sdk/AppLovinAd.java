// Stand-in for the AppLovin SDK's loaded ad.
package com.applovin.sdk;

public class AppLovinAd {
    private final AppLovinAdSize size;

    AppLovinAd(AppLovinAdSize size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "ad " + size;
    }
}

// Stand-in for the AppLovin SDK (ad services are not rebuilt): once initializeSdk has run, its
// ad service fills every request; before, none. Answers are posted on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinAdService adService = new AppLovinAdService();

    public static void initializeSdk(Context context) {
        Log.i("AppLovin", "initializeSdk");
        getInstance(context).adService.initialized = true;
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}

// Stand-in for the AppLovin SDK's ad service: loads the next ad of a size and answers the
// listener on the main looper (filled once the SDK is initialized).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinAdService {
    public static final int NO_FILL = 204;

    boolean initialized;

    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        Log.i("AppLovin", "loadNextAd " + size);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (initialized) {
                    listener.adReceived(new AppLovinAd(size));
                } else {
                    listener.failedToReceiveAd(NO_FILL);
                }
            }
        });
    }
}

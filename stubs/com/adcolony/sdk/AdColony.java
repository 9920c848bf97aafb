// Stand-in for the AdColony SDK (ad services are not rebuilt): a zone given to configure is
// filled, any other is not; the first zone given stands for the app's rewarded zone. Answers are
// posted on the main looper; the listeners handed in are kept.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    static List<String> zones = new ArrayList<String>();
    static AdColonyRewardListener rewardListener;
    /** The last listener handed in per zone, kept so that a test can act as the user (a click). */
    public static final Map<String, AdColonyInterstitialListener> listeners =
            new HashMap<String, AdColonyInterstitialListener>();

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        Log.i("AdColony", "configure " + appId + " " + Arrays.toString(zoneIds));
        zones = appId == null ? new ArrayList<String>() : Arrays.asList(zoneIds);
        return appId != null;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        Log.i("AdColony", "requestInterstitial " + zoneId);
        listeners.put(zoneId, listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (zoneId != null && zones.contains(zoneId)) {
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, zoneId.equals(zones.get(0)), listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
                }
            }
        });
        return true;
    }
}

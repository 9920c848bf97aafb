// Stand-in for the MediaBrix SDK (ad services are not rebuilt): it logs the calls, never contacts
// the manifest URL it is given, keeps the listener it was handed (public, so a test can act as
// the user) and answers on the main looper. A zone is filled once initialize gave an app id, and
// unavailable without one; a loaded zone shown opens, is watched to the end (its reward is
// confirmed: the stand-in does not know which zones reward) and closes. A null zone gets no answer.
package com.mediabrix.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public class MediabrixAPI {
    private static final MediabrixAPI instance = new MediabrixAPI();

    public IAdEventsListener listener;
    private String appId;
    private final HashSet<String> loaded = new HashSet<String>();

    public static MediabrixAPI getInstance() {
        return instance;
    }

    public void initialize(Context context, String manifestUrl, String appId, IAdEventsListener listener) {
        Log.i("MediaBrix", "initialize " + appId + " (manifest " + manifestUrl + " not contacted)");
        this.appId = appId;
        this.listener = listener;
        loaded.clear();
    }

    public void load(Activity activity, final String zone, HashMap<String, String> params) {
        Log.i("MediaBrix", "load " + zone + " " + params);
        if (zone == null) {
            return;
        }
        final boolean filled = appId != null && !appId.isEmpty();
        post(() -> {
            if (filled) {
                loaded.add(zone);
                listener.onAdReady(zone);
            } else {
                listener.onAdUnavailable(zone);
            }
        });
    }

    public void show(Activity activity, final String zone) {
        Log.i("MediaBrix", "show " + zone);
        if (zone == null) {
            return;
        }
        final boolean shown = loaded.remove(zone);
        post(() -> {
            if (shown) {
                listener.onAdShown(zone);
                listener.onAdRewardConfirmation(zone);
                listener.onAdClosed(zone);
            } else {
                listener.onAdUnavailable(zone);
            }
        });
    }

    public void onResume(Activity activity) {
        Log.i("MediaBrix", "onResume");
    }

    public void onPause(Activity activity) {
        Log.i("MediaBrix", "onPause");
    }

    public void onDestroy(Activity activity) {
        Log.i("MediaBrix", "onDestroy");
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

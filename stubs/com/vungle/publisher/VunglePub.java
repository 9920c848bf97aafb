// Stand-in for the Vungle SDK (ad services are not rebuilt): it logs the calls, keeps the event
// listener it was handed (public, so a test can act as the user) and answers on the main looper.
// Each init reports whether ads are playable: they are with an app id and are not without one.
// A playable ad played starts, is viewed to the end, then ends; with none playable it is
// unavailable.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private static final int VIDEO_MILLIS = 15000;

    public EventListener listener;
    private boolean playable;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, final String appId) {
        Log.i("Vungle", "init " + appId);
        post(() -> {
            playable = appId != null && !appId.isEmpty();
            listener.onAdPlayableChanged(playable);
        });
    }

    public void setEventListeners(EventListener listener) {
        this.listener = listener;
    }

    public boolean isAdPlayable() {
        return playable;
    }

    public void playAd() {
        playAd(new AdConfig());
    }

    public void playAd(AdConfig config) {
        Log.i("Vungle", "playAd " + config);
        final boolean played = playable;
        post(() -> {
            if (played) {
                listener.onAdStart();
                listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                listener.onAdEnd(false);
            } else {
                listener.onAdUnavailable("no ad playable");
            }
        });
    }

    public void onResume() {
        Log.i("Vungle", "onResume");
    }

    public void onPause() {
        Log.i("Vungle", "onPause");
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

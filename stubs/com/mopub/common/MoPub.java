// Stand-in for the MoPub SDK's rewarded video and lifecycle entry points (ad services are not
// rebuilt): it logs the calls, keeps the rewarded video listener it was handed (public, so a test
// can act as the user) and answers on the main looper. Once initializeRewardedVideo has run, a
// load with an ad unit id is filled and one without is not; a loaded video shown starts, completes
// with a successful reward, then closes; a show with nothing loaded is a playback error.
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;

public class MoPub {
    public static MoPubRewardedVideoListener listener;
    private static boolean rewardedVideoInitialized;
    private static final HashSet<String> loaded = new HashSet<String>();

    public static void initializeRewardedVideo(Activity activity) {
        Log.i("MoPub", "initializeRewardedVideo");
        rewardedVideoInitialized = true;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        MoPub.listener = listener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        Log.i("MoPub", "loadRewardedVideo " + adUnitId);
        final boolean filled = rewardedVideoInitialized && adUnitId != null && !adUnitId.isEmpty();
        post(() -> {
            if (filled) {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            } else {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        Log.i("MoPub", "showRewardedVideo " + adUnitId);
        final boolean shown = loaded.remove(adUnitId);
        post(() -> {
            if (shown) {
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
                listener.onRewardedVideoClosed(adUnitId);
            } else {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            }
        });
    }

    public static void onCreate(Activity activity) {
        Log.i("MoPub", "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.i("MoPub", "onStart");
    }

    public static void onResume(Activity activity) {
        Log.i("MoPub", "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i("MoPub", "onPause");
    }

    public static void onStop(Activity activity) {
        Log.i("MoPub", "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i("MoPub", "onDestroy");
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

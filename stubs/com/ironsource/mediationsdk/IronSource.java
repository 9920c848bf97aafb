// Stand-in for the IronSource mediation SDK (ad services are not rebuilt): it logs the calls,
// keeps the listeners it was handed (public, so a test can act as the user) and answers on the
// main looper. After init with an app key a rewarded video becomes available (the availability
// change is reported) and an interstitial load is filled; without a key neither is. A shown
// interstitial opens, then closes (it must be loaded again); a shown rewarded video opens, plays,
// rewards, then closes; a show with nothing ready fails.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;

public class IronSource {
    public enum AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO }

    public static RewardedVideoListener rewardedVideoListener;
    public static InterstitialListener interstitialListener;
    private static String appKey;
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setUserId(String userId) {
        Log.i("IronSource", "setUserId " + userId);
    }

    /** Starts afresh: nothing is ready until the posted rewarded video load ends. */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.i("IronSource", "init " + appKey + " " + Arrays.toString(adUnits));
        IronSource.appKey = appKey;
        interstitialReady = false;
        rewardedVideoAvailable = false;
        post(() -> {
            boolean available = hasAppKey();
            if (available != rewardedVideoAvailable) {
                rewardedVideoAvailable = available;
                rewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
            }
        });
    }

    public static void loadInterstitial() {
        Log.i("IronSource", "loadInterstitial");
        post(() -> {
            interstitialReady = hasAppKey();
            if (interstitialReady) {
                interstitialListener.onInterstitialAdReady();
            } else {
                interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(509, "no fill"));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        Log.i("IronSource", "showInterstitial");
        final boolean shown = interstitialReady;
        interstitialReady = false;
        post(() -> {
            if (shown) {
                interstitialListener.onInterstitialAdOpened();
                interstitialListener.onInterstitialAdShowSucceeded();
                interstitialListener.onInterstitialAdClosed();
            } else {
                interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "no ads to show"));
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        Log.i("IronSource", "showRewardedVideo");
        final boolean shown = rewardedVideoAvailable;
        post(() -> {
            if (shown) {
                rewardedVideoListener.onRewardedVideoAdOpened();
                rewardedVideoListener.onRewardedVideoAdStarted();
                rewardedVideoListener.onRewardedVideoAdEnded();
                rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
                rewardedVideoListener.onRewardedVideoAdClosed();
            } else {
                rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "no ads to show"));
            }
        });
    }

    public static void onPause(Activity activity) {
        Log.i("IronSource", "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i("IronSource", "onResume");
    }

    private static boolean hasAppKey() {
        return appKey != null && !appKey.isEmpty();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

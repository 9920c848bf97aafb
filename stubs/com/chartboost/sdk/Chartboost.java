// Stand-in for the Chartboost SDK (ad services are not rebuilt): once started with an app id and
// signature, cache requests for any location are filled; before, they fail. A shown interstitial
// or more-apps page is displayed, then dismissed; a rewarded video plays, completes with its
// reward and is dismissed. Answers are posted on the main looper to the kept delegate.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;

public class Chartboost {
    private static final String TAG = "Chartboost";
    /**
     * Every completed rewarded video pays this fixed amount, whereas the SDK reports the reward
     * set up for the app's rewarded video.
     */
    private static final int REWARD = 1;

    /** The delegate handed in, kept so that a test can act as the user (a click). */
    public static ChartboostDelegate delegate;
    private static boolean started;
    private static final HashSet<String> interstitials = new HashSet<String>();
    private static final HashSet<String> rewardedVideos = new HashSet<String>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId " + appId);
        started = appId != null && appSignature != null;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /**
     * This setting and the next are only logged here and change nothing shown.
     */
    public static void setShouldDisplayLoadingViewForMoreApps(boolean shouldDisplay) {
        Log.i(TAG, "setShouldDisplayLoadingViewForMoreApps " + shouldDisplay);
    }

    public static void setShouldHideSystemUI(Boolean shouldHide) {
        Log.i(TAG, "setShouldHideSystemUI " + shouldHide);
    }

    /**
     * The lifecycle calls from here to onDestroy only log, whereas the SDK uses them to manage its
     * ad views, so activity state has no effect on caching or showing.
     */
    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    /**
     * This stub never consumes the back press and always returns false, whereas the SDK returns
     * true when the press closed an ad that was showing, so the activity then skips its own back
     * handling.
     */
    public static boolean onBackPressed() {
        Log.i(TAG, "onBackPressed");
        return false;
    }

    public static void cacheInterstitial(final String location) {
        if (started && delegate.shouldRequestInterstitial(location)) {
            interstitials.add(location);
        }
        post(new Runnable() {
            public void run() {
                if (interstitials.contains(location)) {
                    delegate.didCacheInterstitial(location);
                } else {
                    delegate.didFailToLoadInterstitial(location, error());
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void showInterstitial(final String location) {
        final boolean shown = interstitials.remove(location) && delegate.shouldDisplayInterstitial(location);
        post(new Runnable() {
            public void run() {
                if (shown) {
                    delegate.didDisplayInterstitial(location);
                    delegate.didDismissInterstitial(location);
                } else {
                    delegate.didFailToLoadInterstitial(location, error());
                }
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        final boolean cached = started;
        if (cached) {
            rewardedVideos.add(location);
        }
        post(new Runnable() {
            public void run() {
                if (cached) {
                    delegate.didCacheRewardedVideo(location);
                } else {
                    delegate.didFailToLoadRewardedVideo(location, error());
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void showRewardedVideo(final String location) {
        final boolean shown = rewardedVideos.remove(location);
        post(new Runnable() {
            public void run() {
                if (shown) {
                    delegate.willDisplayVideo(location);
                    delegate.didCompleteRewardedVideo(location, REWARD);
                    delegate.didDismissRewardedVideo(location);
                } else {
                    delegate.didFailToLoadRewardedVideo(location, error());
                }
            }
        });
    }

    public static void cacheMoreApps(final String location) {
        post(new Runnable() {
            public void run() {
                if (started && delegate.shouldRequestMoreApps(location)) {
                    delegate.didCacheMoreApps(location);
                } else {
                    delegate.didFailToLoadMoreApps(location, error());
                }
            }
        });
    }

    public static void showMoreApps(final String location) {
        post(new Runnable() {
            public void run() {
                if (started && delegate.shouldDisplayMoreApps(location)) {
                    delegate.didDisplayMoreApps(location);
                    delegate.didDismissMoreApps(location);
                } else {
                    delegate.didFailToLoadMoreApps(location, error());
                }
            }
        });
    }

    private static CBError.CBImpressionError error() {
        return started ? CBError.CBImpressionError.NO_AD_FOUND : CBError.CBImpressionError.SESSION_NOT_STARTED;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

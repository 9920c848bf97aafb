// Stand-in for the AppLovin SDK's interstitial dialog: showAndRender plays the given (video) ad
// on the main looper: displayed, video began, video ended, hidden.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener videoListener;

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener videoListener) {
        this.videoListener = videoListener;
    }

    public void showAndRender(AppLovinAd ad) {
        play(ad, videoListener, displayListener, null);
    }

    /** Plays a shown ad; whenWatched runs after the video, before the ad is hidden. */
    static void play(final AppLovinAd ad, final AppLovinAdVideoPlaybackListener videoListener,
            final AppLovinAdDisplayListener displayListener, final Runnable whenWatched) {
        Log.i("AppLovin", "show " + ad);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                displayListener.adDisplayed(ad);
                videoListener.videoPlaybackBegan(ad);
                videoListener.videoPlaybackEnded(ad, 100, true);
                if (whenWatched != null) {
                    whenWatched.run();
                }
                displayListener.adHidden(ad);
            }
        });
    }
}

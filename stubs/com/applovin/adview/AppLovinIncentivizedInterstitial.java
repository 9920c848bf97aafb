// Stand-in for the AppLovin SDK's rewarded ad: preload asks the SDK's ad service; show plays the
// preloaded ad and verifies the reward once the video is watched. The listeners of the last show
// are kept so that a test can act as the user or the reward server.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    public static AppLovinIncentivizedInterstitial last;

    public AppLovinAd ad;
    public AppLovinAdRewardListener rewardListener;
    public AppLovinAdDisplayListener displayListener;
    private final AppLovinSdk sdk;

    private AppLovinIncentivizedInterstitial(Context context) {
        sdk = AppLovinSdk.getInstance(context);
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return last = new AppLovinIncentivizedInterstitial(context);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            public void adReceived(AppLovinAd received) {
                ad = received;
                listener.adReceived(received);
            }

            public void failedToReceiveAd(int errorCode) {
                listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
            AppLovinAdVideoPlaybackListener videoListener, AppLovinAdDisplayListener displayListener) {
        this.rewardListener = rewardListener;
        this.displayListener = displayListener;
        AppLovinInterstitialAdDialog.play(ad, videoListener, displayListener, new Runnable() {
            public void run() {
                rewardListener.userRewardVerified(ad, new HashMap<String, String>());
            }
        });
    }
}

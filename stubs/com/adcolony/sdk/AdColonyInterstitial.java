// Stand-in for the AdColony SDK's filled ad: show() opens it, then closes it; an ad of the
// rewarded zone reports its reward to the reward listener as it closes.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdColonyInterstitial {
    private final String zoneId;
    private final boolean rewarded;
    private final AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, boolean rewarded, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.rewarded = rewarded;
        this.listener = listener;
    }

    public boolean show() {
        Log.i("AdColony", "show " + zoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                if (rewarded && AdColony.rewardListener != null) {
                    AdColony.rewardListener.onReward(new AdColonyReward(true));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}

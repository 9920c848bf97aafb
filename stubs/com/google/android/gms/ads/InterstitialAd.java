// Stand-in for the Google Mobile Ads SDK's interstitial (ad services are not rebuilt): a request
// with an ad unit id is filled, one without is not; a loaded ad shown opens, then closes. Answers
// are posted on the main looper; the listener handed in is kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    /** The last interstitial made, kept so that a test can act as the user on its listener. */
    public static InterstitialAd last;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        last = this;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial loadAd " + adUnitId + " childDirected=" + request.childDirected);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loaded = adUnitId != null;
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        Log.i("Ads", "interstitial show " + adUnitId);
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                adListener.onAdOpened();
                adListener.onAdClosed();
            }
        });
    }
}

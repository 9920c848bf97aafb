// Stand-in for MoPub's interstitial ad (ad services are not rebuilt): it keeps the listener it
// was handed and answers on the main looper. A load with an ad unit id is filled and one without
// is not; a loaded ad shown opens, then closes (it must be loaded again). The last one made is kept
// so that a test can act as the user.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialClicked(MoPubInterstitial ad);

        void onInterstitialDismissed(MoPubInterstitial ad);

        void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode errorCode);

        void onInterstitialLoaded(MoPubInterstitial ad);

        void onInterstitialShown(MoPubInterstitial ad);
    }

    public static MoPubInterstitial last;

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        last = this;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.i("MoPub", "interstitial load " + adUnitId);
        handler.post(() -> {
            if (adUnitId != null && !adUnitId.isEmpty()) {
                ready = true;
                listener.onInterstitialLoaded(this);
            } else {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        Log.i("MoPub", "interstitial show " + adUnitId);
        ready = false;
        handler.post(() -> {
            listener.onInterstitialShown(this);
            listener.onInterstitialDismissed(this);
        });
    }

    public void destroy() {
        Log.i("MoPub", "interstitial destroy " + adUnitId);
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }
}

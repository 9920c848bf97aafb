// Stand-in for InMobi's interstitial ad (ad services are not rebuilt): it keeps the listener it
// was handed and answers on the main looper. A load is filled when InMobiSdk.init gave an account
// id and the placement id is positive; a loaded ad shown opens, then closes (it must be loaded
// again); a show with nothing loaded fails to display.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitial {
    public interface InterstitialAdListener2 {
        void onAdDismissed(InMobiInterstitial ad);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdReceived(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final long placementId;
    private final InterstitialAdListener2 listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        Log.i("InMobi", "load " + placementId);
        final String accountId = InMobiSdk.getAccountId();
        handler.post(() -> {
            if (accountId != null && !accountId.isEmpty() && placementId > 0) {
                loaded = true;
                listener.onAdReceived(this);
                listener.onAdLoadSucceeded(this);
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("no fill for " + placementId));
            }
        });
    }

    public void show() {
        Log.i("InMobi", "show " + placementId + (loaded ? "" : ": nothing loaded"));
        final boolean shown = loaded;
        loaded = false;
        handler.post(() -> {
            if (shown) {
                listener.onAdWillDisplay(this);
                listener.onAdDisplayed(this);
                listener.onAdDismissed(this);
            } else {
                listener.onAdDisplayFailed(this);
            }
        });
    }
}

// Stand-in for MoPub's banner view (ad services are not rebuilt): an empty view that keeps the
// listener it was handed and answers on the main looper. A load with an ad unit id is filled and
// one without is not; a tap on the view is the user clicking the banner.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private boolean autorefresh = true;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
        setOnClickListener(view -> listener.onBannerClicked(this));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAutorefreshEnabled(boolean autorefresh) {
        this.autorefresh = autorefresh;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("MoPub", "banner loadAd " + adUnitId + " autorefresh " + autorefresh);
        handler.post(() -> {
            if (adUnitId != null && !adUnitId.isEmpty()) {
                listener.onBannerLoaded(this);
            } else {
                listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        Log.i("MoPub", "banner destroy " + adUnitId);
        handler.removeCallbacksAndMessages(null);
    }
}

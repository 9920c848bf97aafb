// Stand-in for the Google Mobile Ads SDK's banner view (ad services are not rebuilt): a plain
// view of the ad size; a request with an ad unit id is filled, one without is not. Answers are
// posted on the main looper; the listener handed in is kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener handed in, kept so that a test can act as the user (a click). */
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner loadAd " + adUnitId + " " + adSize + " childDirected=" + request.childDirected);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adUnitId != null) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }
}

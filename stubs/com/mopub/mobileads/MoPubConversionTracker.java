// Stand-in for MoPub's conversion tracker (ad services are not rebuilt): logs the app open it is
// told of.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
        Log.i("MoPub", "reportAppOpen " + context.getPackageName());
    }
}

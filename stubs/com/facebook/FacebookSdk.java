// Stand-in for the Facebook SDK's entry point (sign-in service, not rebuilt): keeps the app id
// from the manifest meta-data "com.facebook.sdk.ApplicationId".
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {
    public static final String TAG = "Facebook";
    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0x6000;
    private static String applicationId;

    public static synchronized void sdkInitialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            applicationId = info.metaData != null ? info.metaData.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        Log.i(TAG, "sdkInitialize appId=" + applicationId);
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Fixed here, whereas the SDK lets sdkInitialize be given another offset and uses a different
     * default.
     */
    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_REQUEST_CODE_OFFSET;
    }
}

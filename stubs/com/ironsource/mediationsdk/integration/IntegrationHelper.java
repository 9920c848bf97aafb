// Stand-in for IronSource's integration checker (ad services are not rebuilt): logs the check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IronSource", "validateIntegration " + activity.getClass().getName());
    }
}

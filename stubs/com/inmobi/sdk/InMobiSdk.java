// Stand-in for the InMobi SDK's entry point (ad services are not rebuilt): logs the calls and
// keeps the account id that init gave, which the stand-in interstitial needs to be filled.
package com.inmobi.sdk;

import android.content.Context;
import android.util.Log;

public class InMobiSdk {
    public enum LogLevel { DEBUG }

    private static String accountId;

    public static void setLogLevel(LogLevel level) {
        Log.i("InMobi", "setLogLevel " + level);
    }

    public static void init(Context context, String accountId) {
        Log.i("InMobi", "init " + accountId);
        InMobiSdk.accountId = accountId;
    }

    /** The account id that init gave, or null before init. */
    public static String getAccountId() {
        return accountId;
    }
}

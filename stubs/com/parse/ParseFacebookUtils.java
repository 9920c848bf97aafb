// Stand-in for the Parse SDK's Facebook utils (Facebook sign-in is not rebuilt): keeps the request
// code offset it was initialized with and logs, under "ParseFacebookUtils", each call it gets.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ParseFacebookUtils {
    static final String TAG = "ParseFacebookUtils";
    private static int callbackRequestCodeOffset;

    public static void initialize(Context context, int callbackRequestCodeOffset) {
        ParseFacebookUtils.callbackRequestCodeOffset = callbackRequestCodeOffset;
        Log.i(TAG, "initialize callbackRequestCodeOffset=" + callbackRequestCodeOffset);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode
                + " offset=" + callbackRequestCodeOffset);
    }
}

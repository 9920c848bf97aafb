// Stand-in for the Crashlytics SDK (crash reporting is not rebuilt): each call logs what it got
// under the tag "Crashlytics"; crash() throws.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    static Crashlytics instance;

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    public void crash() {
        Log.e(TAG, "crash");
        throw new RuntimeException("Crashlytics: forced crash");
    }

    /**
     * Writes under the Crashlytics tag with the caller's tag inside the message, whereas the SDK
     * logs under the given tag and keeps the line for reports.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, "log " + tag + ": " + msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException " + throwable, throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "setBool " + key + "=" + value);
    }

    public static void setFloat(String key, float value) {
        Log.i(TAG, "setFloat " + key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "setInt " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "setUserName " + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "setUserEmail " + email);
    }
}

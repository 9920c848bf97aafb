// Stand-in for Firebase Instance ID (the Firebase servers are not rebuilt): the id and the token
// are made at random on first use and kept in the app's SharedPreferences, so they last as long
// as the install.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getId() {
        return kept("id", Long.toHexString(new SecureRandom().nextLong()));
    }

    public String getToken() {
        return kept("token", getId() + ":" + UUID.randomUUID());
    }

    /** The value kept under key, made from fresh (and kept) when there is none yet. */
    private synchronized String kept(String key, String fresh) {
        // The app's own context, as Firebase's start-up provider would hand it in.
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.iid", 0);
        String value = preferences.getString(key, null);
        if (value == null) {
            value = fresh;
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}

// Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt): a login grants the
// permissions asked for and answers through the registered CallbackManager on the main looper,
// setting a current access token made for that login; logOut clears it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

public class LoginManager {
    public static final int REQUEST_CODE = FacebookSdk.getCallbackRequestCodeOffset();
    private static LoginManager instance;

    private CallbackManagerImpl callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            // Grants every permission asked for and declines none, with a random token and user
            // id, whereas the SDK takes these from the user's sign-in.
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getApplicationId(),
                    Long.toString(Math.abs(new Random().nextLong())),
                    new HashSet<>(data.getStringArrayListExtra("permissions")), new HashSet<String>());
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn("read", permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn("publish", permissions);
    }

    private void logIn(String kind, Collection<String> permissions) {
        Log.i(FacebookSdk.TAG, "logIn " + kind + " " + permissions);
        // Before registerCallback a login is only logged and never answers.
        if (callbackManager != null) {
            callbackManager.post(REQUEST_CODE,
                    new Intent().putStringArrayListExtra("permissions", new ArrayList<>(permissions)));
        }
    }

    public void logOut() {
        Log.i(FacebookSdk.TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}

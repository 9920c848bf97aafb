// Stand-in for the Facebook SDK's share dialog (sign-in service, not rebuilt): show posts the link
// and reports success with a post id made for it, through the CallbackManager on the main looper;
// an activity result for REQUEST_CODE reaches the kept callback, so the user may cancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {
    public static final int REQUEST_CODE = FacebookSdk.getCallbackRequestCodeOffset() + 1;

    private CallbackManagerImpl callbackManager;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(REQUEST_CODE, callback,
                data -> new Sharer.Result(data.getStringExtra("post")));
    }

    public void show(ShareLinkContent content) {
        Log.i(FacebookSdk.TAG, "share " + content.contentUrl + " " + content.contentDescription);
        if (callbackManager != null) {
            callbackManager.post(REQUEST_CODE, new Intent().putExtra("post", UUID.randomUUID().toString()));
        }
    }
}

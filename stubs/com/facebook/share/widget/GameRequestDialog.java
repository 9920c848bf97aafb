// Stand-in for the Facebook SDK's game request dialog (sign-in service, not rebuilt): show sends
// the request to the content's recipients and reports success with a request id made for it,
// through the CallbackManager on the main looper; an activity result for REQUEST_CODE reaches
// the kept callback, so the user may cancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {
    public static final int REQUEST_CODE = FacebookSdk.getCallbackRequestCodeOffset() + 2;

    private CallbackManagerImpl callbackManager;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result(
                data.getStringExtra("request"), data.getStringArrayListExtra("to")));
    }

    public void show(GameRequestContent content) {
        Log.i(FacebookSdk.TAG, "game request " + content);
        if (callbackManager != null) {
            callbackManager.post(REQUEST_CODE, new Intent().putExtra("request", UUID.randomUUID().toString())
                    .putStringArrayListExtra("to", new ArrayList<>(content.getRecipients())));
        }
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}

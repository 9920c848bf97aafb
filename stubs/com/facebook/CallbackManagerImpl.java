// Stand-in for the Facebook SDK's callback registry (sign-in service, not rebuilt): keeps one
// callback per request code; an activity result for that code is turned into onCancel
// (RESULT_CANCELED), onError (an "error" extra) or onSuccess with the result its flow reads.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, Function<Intent, Boolean>> callbacks = new HashMap<>();

    public <RESULT> void registerCallback(int requestCode, final FacebookCallback<RESULT> callback,
                                          final Function<Intent, RESULT> result) {
        callbacks.put(requestCode, data -> {
            if (data == null) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(result.apply(data));
            }
            return true;
        });
    }

    /** Answers a flow the way its activity would: the result arrives later on the main looper. */
    public void post(final int requestCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(() -> onActivityResult(requestCode, Activity.RESULT_OK, data));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Function<Intent, Boolean> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        Log.i(FacebookSdk.TAG, "activity result " + requestCode + " " + resultCode);
        return callback.apply(resultCode == Activity.RESULT_CANCELED ? null : data);
    }
}

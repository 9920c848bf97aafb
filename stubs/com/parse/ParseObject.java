// Stand-in for the Parse SDK's ParseObject (the game's Parse server is not rebuilt): put keeps the
// value in memory; fetchInBackground answers on the main looper from the objects this stand-in
// holds, or with a ParseException for one it does not hold.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ParseObject {
    /** The objects the stand-in holds, as the server would. */
    static final Set<ParseObject> held = new HashSet<ParseObject>();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void put(String key, Object value) {
        Log.i(Parse.TAG, "put " + key + "=" + value);
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public final <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (held.contains(ParseObject.this)) {
                    callback.done((T) ParseObject.this, null);
                } else {
                    callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "object not found"));
                }
            }
        });
    }
}

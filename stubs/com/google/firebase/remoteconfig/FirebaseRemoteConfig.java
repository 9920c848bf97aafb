// Stand-in for Firebase Remote Config (the config server is not rebuilt): fetch reads the
// server's values from the key=value file named by the system property
// firebase.remoteconfig.file, on the main looper, and succeeds when it can read it;
// activateFetched makes the fetched values the active ones.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Properties fetched;
    private Properties active = new Properties();
    // The SDK's codes: 0 no fetch yet, -1 success, 1 failure.
    private int lastFetchStatus = 0;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            public int getLastFetchStatus() {
                return lastFetchStatus;
            }
        };
    }

    /**
     * This only logs: the settings are neither kept nor applied, unlike in the SDK.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "setConfigSettings developerMode=" + settings.isDeveloperModeEnabled());
    }

    /**
     * The cacheExpirationSeconds argument is ignored, so each call reads the file again, whereas
     * the SDK returns a cached fetch that is younger than that age.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final FetchTask task = new FetchTask();
        handler.post(new Runnable() {
            public void run() {
                String file = System.getProperty("firebase.remoteconfig.file");
                Properties values = new Properties();
                try (Reader reader = new FileReader(String.valueOf(file))) {
                    values.load(reader);
                    fetched = values;
                    lastFetchStatus = -1;
                } catch (IOException e) {
                    Log.w(TAG, "fetch failed: " + e);
                    lastFetchStatus = 1;
                }
                task.complete(lastFetchStatus == -1);
            }
        });
        return task;
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = active.getProperty(key);
        return value != null ? new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE)
                : new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    /** A fetch's Task: completed on the main looper, where its listeners are called. */
    private final class FetchTask extends Task<Void> {
        private final List<OnCompleteListener<Void>> listeners = new ArrayList<>();
        private boolean complete;
        private boolean successful;

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public Task<Void> addOnCompleteListener(final OnCompleteListener<Void> listener) {
            if (!complete) {
                listeners.add(listener);
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onComplete(FetchTask.this);
                    }
                });
            }
            return this;
        }

        void complete(boolean successful) {
            this.successful = successful;
            complete = true;
            for (OnCompleteListener<Void> listener : listeners) {
                listener.onComplete(this);
            }
        }
    }
}

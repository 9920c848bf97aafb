// Stand-in for the Parse Android SDK's entry point (the game's Parse server is not rebuilt): keeps
// the context of the configuration it was initialized with and logs the settings under "Parse".
package com.parse;

import android.content.Context;
import android.util.Log;

public final class Parse {
    static final String TAG = "Parse";
    static Context applicationContext;

    public static void initialize(Configuration configuration) {
        applicationContext = configuration.context;
        Log.i(TAG, "initialize applicationId=" + configuration.applicationId + " clientKey="
                + configuration.clientKey + " server=" + configuration.server);
    }

    /**
     * The level is only logged here and changes nothing, unlike the Parse SDK, where it sets how
     * much the SDK itself logs.
     */
    public static void setLogLevel(int logLevel) {
        Log.i(TAG, "setLogLevel " + logLevel);
    }

    public static final class Configuration {
        final Context context;
        final String applicationId;
        final String clientKey;
        final String server;

        Configuration(Builder builder) {
            context = builder.context;
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static final class Builder {
            private final Context context;
            private String applicationId;
            private String clientKey;
            private String server;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}

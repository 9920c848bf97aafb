/*
 * Exposes Firebase Remote Config to Lua through seven functions registered under the library name
 * in argument 1. init stores the FirebaseRemoteConfig instance in remoteConfig and must run before
 * fetch, activateFetched and the getters, which all use that field. fetch keeps the Lua listener
 * in the registry and, when the fetch finishes, dispatches a FetchCallbackTask that calls it with
 * the success flag. After activateFetched makes fetched values live, getBoolean, getNumber and
 * getString read them, returning nil for keys with no remote or default value.
 */
package plugin.firebase_remote_config;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Class LuaLoader. This class implements on Java the basic features for a basic Lua loader.
 */
public class LuaLoader implements JavaFunction {

    /**
     * Null until init; set by init and read by every function except setDeveloperMode.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Instantiates a new Lua loader.
     */
    public LuaLoader() {

    }

    @Override
    public int invoke(LuaState L) {

        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new initFunction(),
                new setDeveloperModeFunction(),
                new fetchFunction(),
                new activateFetchedFunction(),
                new getBooleanFunction(),
                new getNumberFunction(),
                new getStringFunction()
        };

        String libName = L.toString( 1 ); // expect the library name to be send into the library
        L.register(libName, luaFunctions );

        // Returns 1 to indicate the count of returning values
        return 1;
    }


    private class initFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            // Only reads the status of the previous fetch; init does not start a fetch itself.
            FirebaseRemoteConfigInfo info = remoteConfig.getInfo();
            int fetchStatus = info.getLastFetchStatus();

            // True when the last fetch was throttled (2) or succeeded (-1).
            L.pushBoolean((fetchStatus == 2 || fetchStatus == -1));
            return 1;
        }
    }

    private class setDeveloperModeFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setDeveloperMode";
        }

        @Override
        public int invoke(LuaState L) {
            // Enabling developer mode lets fetches bypass the usual client-side throttling; this
            // goes through getInstance directly, so it works even before init.
            FirebaseRemoteConfigSettings info = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(true)
                    .build();

            FirebaseRemoteConfig.getInstance().setConfigSettings(info);
            return 0;
        }
    }

    /**
     * Carries a registry reference to the Lua listener and the fetch outcome from the Firebase
     * completion callback to the Lua runtime.
     */
    private final class FetchCallbackTask implements TPNRuntimeTask {
        private final int callback;
        private final boolean status;

        FetchCallbackTask(int ref, boolean status) {
            this.callback = ref;
            this.status = status;
        }

        @Override
        public void executeUsing( TPNRuntime runtime) {
            // A negative reference means no listener was stored, as when fetch was called with
            // nil, so nothing is called.
            if (this.callback >= 0) {
                LuaState L = runtime.getLuaState();

                L.rawGet(LuaState.REGISTRYINDEX, this.callback);
                // The function is already on the stack, so freeing the reference here makes each
                // listener fire at most once and keeps it from lingering in the registry.
                L.unref(LuaState.REGISTRYINDEX, this.callback);

                // Status
                L.pushBoolean(this.status);

                // Call Lua listener
                L.call(1, 0);
            }
        }
    }

    private class fetchFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fetch";
        }

        @Override
        public int invoke(LuaState L) {
            // Trims the stack to the listener argument so ref takes exactly that value; with no
            // argument, setTop pads the slot with nil.
            L.setTop(1);
            final int fetchCallback = L.ref(LuaState.REGISTRYINDEX);
            // A cache expiration of 0 seconds asks for fresh values on every fetch instead of
            // reusing cached ones.
            remoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // The result is queued through the host environment rather than calling Lua
                    // from inside this completion listener.
                    TPNEnvironment.dispatchTask(new FetchCallbackTask(fetchCallback, task.isSuccessful()));
                }
            });
            return 0;
        }
    }

    private class activateFetchedFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "activateFetched";
        }

        @Override
        public int invoke(LuaState L) {
            // Returns true to Lua when fetched values were activated, false otherwise, for example
            // when nothing new was fetched.
            L.pushBoolean(remoteConfig.activateFetched());
            return 1;
        }
    }

    /**
     * Looks up the key in argument 1; when the value comes only from the static source, meaning no
     * remote or default value exists, it pushes nil and returns null. The getters push their own
     * value only for a non-null result, so each returns exactly one Lua value.
     */
    private FirebaseRemoteConfigValue getValueOrPushNil(LuaState L) {
        String key = L.checkString(1);
        FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
        if(value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
            value = null;
        if(value == null)
            L.pushNil();
        return value;
    }

    private class getBooleanFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getBoolean";
        }

        @Override
        public int invoke(LuaState L) {
            FirebaseRemoteConfigValue value = getValueOrPushNil(L);
            if(value != null)
              L.pushBoolean(value.asBoolean());
            return 1;
        }
    }

    private class getNumberFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getNumber";
        }

        @Override
        public int invoke(LuaState L) {
            FirebaseRemoteConfigValue value = getValueOrPushNil(L);
            if(value != null)
              L.pushNumber(value.asDouble());
            return 1;
        }
    }

    private class getStringFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getString";
        }

        @Override
        public int invoke(LuaState L) {
            FirebaseRemoteConfigValue value = getValueOrPushNil(L);
            if(value != null)
              L.pushString(value.asString());
            return 1;
        }
    }
}

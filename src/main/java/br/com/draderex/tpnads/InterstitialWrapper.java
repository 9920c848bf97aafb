/*
 * Exposes an interstitial network to Lua, with an optional screen name on each call. Three
 * functions forward to the network, and four CallbackFunctions hold Lua listeners for load, close,
 * click and invalidation. Network events come in through the notify methods. Each one dispatches a
 * task that calls its listener later on the Lua thread. The one-argument overloads pass a null
 * screen. A click also sets "impressionClicked" in the tpnpersistence preferences.
 * discardReferences drops all four listeners.
 */
package br.com.draderex.tpnads;

import android.content.SharedPreferences;

import br.com.draderex.tpnlibrary.CallbackFunction;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnpersistence.LuaLoader;

public final class InterstitialWrapper implements WrapperBase {
    public InterstitialWrapper(TPNInterstitialNetwork network) {
        super();
        this.network = network;
    }

	public void addFunctions(ArrayList<NamedJavaFunction> namedJavaFunctions) {
        namedJavaFunctions.add(new showInterstitialFunction());
        namedJavaFunctions.add(new cacheInterstitialFunction());
        namedJavaFunctions.add(new hasInterstitialReadyFunction());
        namedJavaFunctions.add(loadedCallback);
        namedJavaFunctions.add(closedCallback);
        namedJavaFunctions.add(clickedCallback);
        namedJavaFunctions.add(invalidatedCallback);
	}

    @Override
    public void discardReferences() {
        loadedCallback.discard();
        closedCallback.discard();
        clickedCallback.discard();
        invalidatedCallback.discard();
    }

    public void notifyClicked() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                InterstitialWrapper.this.clickedCallback.callFunction(runtime);
            }
        });

        // Runs on the caller's thread right after the task is queued, so the flag is set before
        // the listener can run.
        SharedPreferences.Editor editor = LuaLoader.getPreferences().edit();
        editor.putBoolean("impressionClicked", true);
        editor.apply();
    }

    public void notifyInterstitialClosed() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                InterstitialWrapper.this.closedCallback.callFunction(runtime);
            }
        });
    }

    public void notifyInterstitialInvalidated() {
        // Delegates with a null screen, which reaches the listener as the same null.
        notifyInterstitialInvalidated(null);
    }

    public void notifyInterstitialInvalidated(final String screen) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                InterstitialWrapper.this.invalidatedCallback.callFunction(runtime, screen);
            }
        });
    }

    public void notifyInterstitialLoaded(boolean success) {
        notifyInterstitialLoaded(success, null);
    }

    public void notifyInterstitialLoaded(final boolean success, final String screen) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                // A failed load always reports a null screen; for example loaded(false, "menu")
                // calls the listener with (false, null), while loaded(true, "menu") passes "menu".
                InterstitialWrapper.this.loadedCallback.callFunction(runtime, success, (!success) ? null : screen);
            }
        });
    }

    private class showInterstitialFunction implements NamedJavaFunction {
        public String getName() {
            return("showInterstitial");
        }

        public int invoke(LuaState luaState) {
            // A missing argument means no screen (null); an explicit nil is not "none", so
            // checkString raises a Lua error for it, as it does for any non-string.
            String screen = luaState.isNone(1) ? null : luaState.checkString(1);
            InterstitialWrapper.this.network.showInterstitial(screen);
            return(0);
        }
    }

    private class cacheInterstitialFunction implements NamedJavaFunction {
        public String getName() {
            return("cacheInterstitial");
        }

        public int invoke(LuaState luaState) {
            String screen = luaState.isNone(1) ? null : luaState.checkString(1);
            InterstitialWrapper.this.network.cacheInterstitial(screen);
            return(0);
        }
    }

    private class hasInterstitialReadyFunction implements NamedJavaFunction {
        public String getName() {
            return("hasInterstitialReady");
        }

        public int invoke(LuaState luaState) {
            String screen = luaState.isNone(1) ? null : luaState.checkString(1);
            // Pushes one boolean, the network's readiness for that screen, or for no screen when
            // the argument was omitted.
            luaState.pushBoolean(InterstitialWrapper.this.network.hasInterstitialReady(screen));
            return(1);
        }
    }

    private CallbackFunction loadedCallback = new CallbackFunction("registerInterstitialLoadedCallback");
    private CallbackFunction closedCallback = new CallbackFunction("registerInterstitialClosedCallback");
    private CallbackFunction invalidatedCallback = new CallbackFunction("registerInterstitialInvalidatedCallback");
    private CallbackFunction clickedCallback = new CallbackFunction("registerInterstitialClickedCallback");
    private TPNInterstitialNetwork network;
}

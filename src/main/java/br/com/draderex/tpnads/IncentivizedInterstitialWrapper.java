/*
 * Exposes a rewarded-style interstitial network to Lua: three functions forward to the network,
 * and five CallbackFunctions let Lua register listeners for load, close, click, invalidation and
 * availability changes. Network events arrive through the notify methods, each of which dispatches
 * a task that calls the matching listener later on the Lua thread. The close listener takes two
 * arguments that tell a real close apart from a failure. A click is also recorded as
 * "impressionClicked" in the tpnpersistence preferences. discardReferences drops all five
 * listeners.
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

public final class IncentivizedInterstitialWrapper implements WrapperBase {
    public IncentivizedInterstitialWrapper(TPNIncentivizedInterstitialNetwork network) {
        super();
        this.network = network;
    }

	/**
	 * Adds eight functions: the three network calls and the five listener registrations.
	 */
	public void addFunctions(ArrayList<NamedJavaFunction> namedJavaFunctions) {
        namedJavaFunctions.add(new cacheIncentivizedInterstitialFunction());
        namedJavaFunctions.add(new showIncentivizedInterstitialFunction());
        namedJavaFunctions.add(new hasIncentivizedInterstitialReadyFunction());
        namedJavaFunctions.add(loadedCallback);
        namedJavaFunctions.add(closedCallback);
        namedJavaFunctions.add(clickedCallback);
        namedJavaFunctions.add(invalidatedCallback);
        namedJavaFunctions.add(availabilityChangedCallback);
	}

    @Override
    public void discardReferences() {
        loadedCallback.discard();
        closedCallback.discard();
        clickedCallback.discard();
        invalidatedCallback.discard();
        availabilityChangedCallback.discard();
    }

    /**
     * The new value is captured as final and passed unchanged to the availability listener.
     */
    public void notifyAvailabilityChanged(final boolean new_availability) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                IncentivizedInterstitialWrapper.this.availabilityChangedCallback.callFunction(runtime, new_availability);
            }
        });
    }

    public void notifyClicked() {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the flag can be read before the listener runs.
        SharedPreferences.Editor editor = LuaLoader.getPreferences().edit();
        editor.putBoolean("impressionClicked", true);
        editor.apply();
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                IncentivizedInterstitialWrapper.this.clickedCallback.callFunction(runtime);
            }
        });
    }

    public void notifyClosed(final boolean complete) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                // A close arrives as (complete, true); notifyFailed sends (false, false) instead,
                // so the second argument tells a close from a failure.
                IncentivizedInterstitialWrapper.this.closedCallback.callFunction(runtime, complete, true);
            }
        });
    }

    public void notifyFailed() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                IncentivizedInterstitialWrapper.this.closedCallback.callFunction(runtime, false, false);
            }
        });
    }

    public void notifyInvalidated() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                // The invalidated listener always receives true; no details are passed.
                IncentivizedInterstitialWrapper.this.invalidatedCallback.callFunction(runtime, true);
            }
        });
    }

    public void notifyLoaded(final boolean success) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                IncentivizedInterstitialWrapper.this.loadedCallback.callFunction(runtime, success);
            }
        });
    }

    private class hasIncentivizedInterstitialReadyFunction implements NamedJavaFunction {
        public String getName() {
            return("hasIncentivizedInterstitialReady");
        }

        public int invoke(LuaState luaState) {
            // Pushes exactly one boolean; none of these functions read Lua arguments.
            luaState.pushBoolean(IncentivizedInterstitialWrapper.this.network.hasIncentivizedInterstitialReady());
            return(1);
        }
    }

    private class showIncentivizedInterstitialFunction implements NamedJavaFunction {
        public String getName() {
            return("showIncentivizedInterstitial");
        }

        public int invoke(LuaState luaState) {
            IncentivizedInterstitialWrapper.this.network.showIncentivizedInterstitial();
            return(0);
        }
    }

    private class cacheIncentivizedInterstitialFunction implements NamedJavaFunction {
        public String getName() {
            return("cacheIncentivizedInterstitial");
        }

        public int invoke(LuaState luaState) {
            IncentivizedInterstitialWrapper.this.network.cacheIncentivizedInterstitial();
            return(0);
        }
    }

    private CallbackFunction loadedCallback = new CallbackFunction("registerIncentivizedInterstitialLoadedCallback");
    private CallbackFunction closedCallback = new CallbackFunction("registerIncentivizedInterstitialClosedCallback");
    private CallbackFunction invalidatedCallback = new CallbackFunction("registerIncentivizedInterstitialInvalidatedCallback");
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerIncentivizedInterstitialAvailabilityChangedCallback");
    private CallbackFunction clickedCallback = new CallbackFunction("registerIncentivizedInterstitialClickedCallback");
    private TPNIncentivizedInterstitialNetwork network;
}

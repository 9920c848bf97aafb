/*
 * Exposes a banner network to Lua. addFunctions adds three functions that forward straight to the
 * network and two CallbackFunctions through which Lua registers its load and click listeners. The
 * notify methods, called from the network side, wrap each listener call in a task sent through
 * TPNEnvironment.dispatchTask, so listeners run later on the Lua thread rather than on the
 * caller's thread. discardReferences drops both listeners.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.CallbackFunction;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

public final class BannerWrapper implements WrapperBase {
    public BannerWrapper(TPNBannerNetwork network) {
        super();
        this.network = network;
    }

	/**
	 * Appends five functions; the two callbacks are callable from Lua as well, which is how
	 * listeners get set.
	 */
	public void addFunctions(ArrayList<NamedJavaFunction> namedJavaFunctions) {
        namedJavaFunctions.add(new setAutorefreshFunction());
        namedJavaFunctions.add(new showBannerFunction());
        namedJavaFunctions.add(new hideBannerFunction());
        namedJavaFunctions.add(loadedCallback);
        namedJavaFunctions.add(clickedCallback);
	}

    @Override
    public void discardReferences() {
        loadedCallback.discard();
        clickedCallback.discard();
    }

    /**
     * The flag is captured as final and reaches the loaded listener unchanged when the task runs.
     */
    public void notifyBannerLoaded(final boolean success) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                BannerWrapper.this.loadedCallback.callFunction(runtime, success);
            }
        });
    }

    public void notifyClicked() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                BannerWrapper.this.clickedCallback.callFunction(runtime);
            }
        });
    }

    private class setAutorefreshFunction implements NamedJavaFunction {
        public String getName() {
            return("setAutorefresh");
        }

        public int invoke(LuaState luaState) {
            // checkBoolean raises a Lua error on a non-boolean argument, so the network is left
            // untouched.
            BannerWrapper.this.network.setAutorefresh(luaState.checkBoolean(1));
            return(0);
        }
    }

    private class showBannerFunction implements NamedJavaFunction {
        public String getName() {
            return("showBanner");
        }

        public int invoke(LuaState luaState) {
            // The whole LuaState is passed on, so the network reads any show arguments itself.
            BannerWrapper.this.network.showBanner(luaState);
            return(0);
        }
    }

    private class hideBannerFunction implements NamedJavaFunction {
        public String getName() {
            return("hideBanner");
        }

        public int invoke(LuaState luaState) {
            BannerWrapper.this.network.hideBanner();
            return(0);
        }
    }

    private CallbackFunction loadedCallback = new CallbackFunction("registerBannerLoadedCallback");
    private CallbackFunction clickedCallback = new CallbackFunction("registerBannerClickedCallback");
    private TPNBannerNetwork network;
}

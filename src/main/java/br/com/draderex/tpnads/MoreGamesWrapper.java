/*
 * Exposes a more-games screen to Lua: two functions forward straight to the network, and two
 * CallbackFunctions let Lua register listeners for when the screen closes or fails. The notify
 * methods, called from the network side, each dispatch a task through TPNEnvironment so the
 * listener runs later on the Lua thread, with no arguments. discardReferences drops both
 * listeners.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.CallbackFunction;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

public final class MoreGamesWrapper implements WrapperBase {
    public MoreGamesWrapper(TPNMoreGamesNetwork network) {
        super();
        this.network = network;
    }

	/**
	 * Adds four functions; the callbacks are included so Lua can register its listeners through
	 * them.
	 */
	public void addFunctions(ArrayList<NamedJavaFunction> namedJavaFunctions) {
        namedJavaFunctions.add(new showMoreGamesFunction());
        namedJavaFunctions.add(new enableMoreGamesCacheFunction());
        namedJavaFunctions.add(closedCallback);
        namedJavaFunctions.add(failCallback);
	}

    @Override
    public void discardReferences() {
        closedCallback.discard();
        failCallback.discard();
    }

    public void notifyMoreGamesClosed() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                MoreGamesWrapper.this.closedCallback.callFunction(runtime);
            }
        });
    }

    /**
     * The fail listener is called with no arguments, so Lua gets no reason for the failure.
     */
    public void notifyMoreGamesFailed() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            public void executeUsing(TPNRuntime runtime) {
                MoreGamesWrapper.this.failCallback.callFunction(runtime);
            }
        });
    }

    private class showMoreGamesFunction implements NamedJavaFunction {
        public String getName() {
            return("showMoreGames");
        }

        public int invoke(LuaState luaState) {
            MoreGamesWrapper.this.network.showMoreGames();
            return(0);
        }
    }

    private class enableMoreGamesCacheFunction implements NamedJavaFunction {
        public String getName() {
            return("enableMoreGamesCache");
        }

        /**
         * Takes no Lua arguments and returns none; the cache is only switched on here, with no way
         * to turn it off.
         */
        public int invoke(LuaState luaState) {
            MoreGamesWrapper.this.network.enableMoreGamesCache();
            return(0);
        }
    }

    private CallbackFunction closedCallback = new CallbackFunction("registerMoreGamesClosedCallback");
    private CallbackFunction failCallback = new CallbackFunction("registerMoreGamesFailCallback");
    private TPNMoreGamesNetwork network;
}

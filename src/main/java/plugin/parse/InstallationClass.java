/*
 * Registers the Lua table "plugin.parse.Installation" with one function, getCurrentInstallation,
 * which pushes Parse's current installation so that CustomConverter hands it to Lua wrapped as an
 * Installation.
 */
package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.parse.ParseInstallation;

/**
 * Lua class "plugin.parse.Installation", exposing only the function "getCurrentInstallation".
 */
public class InstallationClass implements PluginClass {

    /**
     * The dispatcher argument is not stored, since nothing in this class uses it.
     */
    public InstallationClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        // The registered table is left on the stack, where the loader stores it under the name
        // getName returns.
        L.register("plugin.parse.Installation",
                   new NamedJavaFunction[] { new GetCurrentInstallationFunction() });
    }

    public String getName() {
        return "Installation";
    }

    //--------------------------------------------------------
    // functions
    //--------------------------------------------------------

    private class GetCurrentInstallationFunction implements NamedJavaFunction {

        public String getName() {
            return "getCurrentInstallation";
        }

        public int invoke(LuaState L) {
            // CustomConverter wraps the installation in Installation, whose methods Lua calls.
            L.pushJavaObject(ParseInstallation.getCurrentInstallation());
            // Returns one value to Lua: the wrapped installation.
            return 1;
        }
    } // /class GetCurrentInstallationFunction

} // /class InstallationClass

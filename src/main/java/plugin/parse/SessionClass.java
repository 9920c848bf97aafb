package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua class "plugin.parse.Session". No function of it is used, so its table is empty.
 */
public class SessionClass implements PluginClass {

    public SessionClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        // register leaves the table on the stack, and the loader stores it under getName.
        L.register("plugin.parse.Session", new NamedJavaFunction[] {});
    }

    public String getName() {
        return "Session";
    }

} // /class SessionClass

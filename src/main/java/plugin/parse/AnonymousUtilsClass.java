package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua class "plugin.parse.AnonymousUtils". No function of it is used, so its table is empty.
 */
public class AnonymousUtilsClass implements PluginClass {

    public AnonymousUtilsClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        // register leaves the table on the stack, and the loader stores it under getName.
        L.register("plugin.parse.AnonymousUtils", new NamedJavaFunction[] {});
    }

    public String getName() {
        return "AnonymousUtils";
    }

} // /class AnonymousUtilsClass

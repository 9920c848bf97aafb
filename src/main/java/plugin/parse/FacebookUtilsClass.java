package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua class "plugin.parse.FacebookUtils". No function of it is used, so its table is empty.
 */
public class FacebookUtilsClass implements PluginClass {

    public FacebookUtilsClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        // register leaves the table on the stack, and the loader stores it under getName.
        L.register("plugin.parse.FacebookUtils", new NamedJavaFunction[] {});
    }

    public String getName() {
        return "FacebookUtils";
    }

} // /class FacebookUtilsClass

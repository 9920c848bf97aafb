package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua class "plugin.parse.Object". No function of it is used, so its table is empty.
 */
public class ObjectClass implements PluginClass {

    public ObjectClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        // register leaves the table on the stack, and the loader stores it under getName.
        L.register("plugin.parse.Object", new NamedJavaFunction[] {});
    }

    public String getName() {
        return "Object";
    }

} // /class ObjectClass

package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua class "plugin.parse.ACL". No function of it is used, so its table is empty.
 */
public class ACLClass implements PluginClass {

    public ACLClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        // register leaves the table on the stack, and the loader stores it under getName.
        L.register("plugin.parse.ACL", new NamedJavaFunction[] {});
    }

    public String getName() {
        return "ACL";
    }

} // /class ACLClass

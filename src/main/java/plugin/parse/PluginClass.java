package plugin.parse;

import com.naef.jnlua.LuaState;

/**
 * A Lua class of the plugin: PushClass leaves its table on the stack, and the loader stores it in
 * the module table under getName.
 */
public interface PluginClass {

    void PushClass(LuaState L);

    String getName();

} // /interface PluginClass

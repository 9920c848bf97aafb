package plugin.parse;

import com.naef.jnlua.LuaState;

/**
 * A value that knows how to push itself onto a Lua stack. CustomConverter hands these their push.
 */
public interface CustomLuaValue {

    void pushTo(LuaState L);

} // /interface CustomLuaValue

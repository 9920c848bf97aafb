// Replacement for JNLua 0.9's com.naef.jnlua.LuaValueProxy (no registry serves JNLua).
package com.naef.jnlua;

/**
 * Holds a Lua value so Java can push it again later.
 */
public interface LuaValueProxy {
    LuaState getLuaState();

    void pushValue();
}

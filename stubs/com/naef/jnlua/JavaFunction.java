// Replacement for JNLua 0.9's com.naef.jnlua.JavaFunction (no registry serves JNLua).
package com.naef.jnlua;

/**
 * A Java function callable from Lua: it reads its arguments from the state's stack, pushes its
 * results and returns how many it pushed.
 */
public interface JavaFunction {
    int invoke(LuaState luaState);
}

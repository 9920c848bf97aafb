// Replacement for JNLua 0.9's com.naef.jnlua.Converter (no registry serves JNLua).
package com.naef.jnlua;

/**
 * Converts values between Lua and Java; LuaState.pushJavaObject and toJavaObject go through the
 * state's converter.
 */
public interface Converter {
    <T> T convertLuaValue(LuaState luaState, int index, Class<T> formalType);

    void convertJavaObject(LuaState luaState, Object object);
}

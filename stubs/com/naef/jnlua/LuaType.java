// Replacement for JNLua 0.9's com.naef.jnlua.LuaType (no registry serves JNLua).
package com.naef.jnlua;

/**
 * Lua value types, in the order of Lua 5.1's type codes.
 */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

    public String displayText() {
        return name().toLowerCase();
    }
}

// Replacement for JNLua 0.9's com.naef.jnlua.LuaRuntimeException (no registry serves JNLua).
package com.naef.jnlua;

/**
 * A Lua error, raised by a Lua call or by a Java function called from Lua.
 */
public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message) {
        super(message);
    }

    public LuaRuntimeException(Throwable cause) {
        super(cause);
    }

    public LuaRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

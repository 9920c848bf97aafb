package br.com.draderex.love;

import com.naef.jnlua.LuaRuntimeException;

/**
 * A Lua error from a queued task, reported to Crashlytics with the Lua message and the original
 * exception as its cause.
 */
public class HybridLuaRuntimeException extends LuaRuntimeException {
    public HybridLuaRuntimeException(LuaRuntimeException e) {
        super(e.getMessage(), e);
    }
}

package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;

/**
 * The Lua runtime a {@link TPNRuntimeTask} runs on.
 */
public interface TPNRuntime {
    LuaState getLuaState();
}

package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;

/**
 * Allows storage of a Lua reference
 */
public class LuaReference {

    /**
     * Reference, -1 when none is held
     */
    private int reference = -1;

    /**
     * Creates a new instance of {@link LuaReference}
     */
    public LuaReference() { }

    /**
     * Forgets the reference without releasing it from the registry
     */
    public void discard() {
        // The registry slot stays taken. Use release to free it as well.
        reference = -1;
    }

    /**
     * Pushes the referenced value to the top
     *
     * @param luaState Lua state
     */
    public void get(LuaState luaState) {
        luaState.rawGet(LuaState.REGISTRYINDEX, reference);
    }

    /**
     * Releases the reference and discards
     *
     * @param luaState Lua State
     */
    public void release(LuaState luaState) {
        if (valid()) {
            // Only a held reference is unref'd, since -1 marks that none is held.
            luaState.unref(LuaState.REGISTRYINDEX, reference);
        }
        discard();
    }

    /**
     * Saves the value on top of the stack as reference
     *
     * @param luaState Lua State
     */
    public void save(LuaState luaState) {
        // Frees any previously held slot first, so saving twice does not keep two registry
        // entries. ref pops the value from the stack.
        release(luaState);
        reference = luaState.ref(LuaState.REGISTRYINDEX);
    }

    /**
     * Whether the reference is valid or not
     *
     * @return true if valid, false otherwise
     */
    public boolean valid() {
        // Registry references are never negative, so -1 from discard or a failed save reads as
        // invalid.
        return reference >= 0;
    }
}

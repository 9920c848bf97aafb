package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Registers a Lua callback on the Runtime
 */
public class CallbackFunction extends LuaReference implements NamedJavaFunction {
    /**
     * Lua calls this function with a Lua function to store it as the callback under this name.
     * Java later fires it with callFunction.
     */
    protected String name;

    /**
     * Creates a new callback function for storing
     * @param name Name of the callback function
     */
    public CallbackFunction(String name) {
        super();
        this.name = name;
    }

    /**
     * Dispatch the registered function with specified arguments
     *
     * @param runtime Runtime
     * @param args Arguments to be pushed on the stack
     */
    @SuppressWarnings("NullableProblems")
    public void callFunction(TPNRuntime runtime, Object... args) {
        // When no function has been stored, nothing happens and the arguments are ignored.
        if (valid()) {
            LuaState luaState = runtime.getLuaState();
            get(luaState);
            for (Object arg : args) {
                luaState.pushJavaObject(arg);
            }
            // Every argument is pushed as a Java object. For example, two args make call(2, 0),
            // and results are discarded.
            luaState.call(args.length, 0);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Stores the Lua function passed as first argument as the callback
     *
     * @param luaState Lua state of the call
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public int invoke(LuaState luaState) {
        // Extra arguments are dropped so that save stores argument 1. A missing argument becomes
        // nil and fails the check.
        luaState.setTop(1);
        luaState.checkType(1, LuaType.FUNCTION);
        // Replaces any previous callback and unrefs the old one.
        save(luaState);
        return 0;
    }
}

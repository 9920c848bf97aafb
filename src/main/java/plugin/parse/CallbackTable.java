/*
 * Pins a Lua table of callbacks in the Lua registry and later calls its success or error function
 * from a task on the Lua runtime. The static factories pin a table taken from a field, a proxy or
 * a stack slot. Any non-table gives reference 0, which marks the object invalid: success and error
 * calls then do nothing, and pushTo pushes nil. callCallback chooses the field by whether an
 * exception is present.
 */
package plugin.parse;

import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.parse.ParseException;

public class CallbackTable implements CustomLuaValue {
    
    /**
     * Registry reference of the pinned table; 0 means no table.
     */
    private int tableReference;

    //--------------------------------------------------------
    // private
    //--------------------------------------------------------


    private void callField(final String field, TaskDispatcher taskDispatcher, final java.lang.Object[] arguments) {
        // The Lua work runs later, inside a task handed to the dispatcher, where the runtime's Lua
        // state is available.
        taskDispatcher.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState lua = runtime.getLuaState();
                // Pushes the table, then releases its registry slot and zeroes the reference, so
                // once this task has run isValid is false and later success or error calls do
                // nothing.
                lua.rawGet(LuaState.REGISTRYINDEX, tableReference);
                lua.unref(LuaState.REGISTRYINDEX, tableReference);
                tableReference = 0;

                // The stack is now [table, field]. A nil field is popped at once; otherwise
                // callFunction consumes the function. The final pop removes the table either way.
                lua.getField(-1, field);
                if (!lua.isNil(-1)) {
                    callFunction(lua, arguments);
                } else {
                    lua.pop(1);
                }

                lua.pop(1);
            }
        });
    }

    /**
     * Pushes each argument in order as a Java object above the function and calls it, keeping no
     * results; two arguments, for example, are called with nargs 2.
     */
    private void callFunction(LuaState lua, java.lang.Object[] arguments) {
        for (int i = 0; i < arguments.length; i++) {
            lua.pushJavaObject(arguments[i]);
        }
        lua.call(arguments.length, 0);
    }

    //--------------------------------------------------------
    // static
    //--------------------------------------------------------
    static CallbackTable createFromField(LuaState lua, int index, String field) {
        // Keeps the stack balanced: the field value is pushed, pinned if it is a table, then
        // popped.
        lua.getField(index, field);
        CallbackTable callbackTable = createFromStack(lua, -1);
        lua.pop(1);

        return callbackTable;
    }

    static CallbackTable createFromProxy(LuaValueProxy proxy) {
        CallbackTable callbackTable = null;
        if (proxy != null) {
            proxy.pushValue();
            callbackTable = createFromStack(proxy.getLuaState(), -1);
            proxy.getLuaState().pop(1);
        }
        // A null proxy leaves callbackTable null, which ends here as an invalid table with
        // reference 0.
        return callbackTable == null ? new CallbackTable(0) : callbackTable;
    }

    static CallbackTable createFromStack(LuaState lua, int index) {
        CallbackTable callbackTable;
        if (lua.isTable(index)) {
            // ref pops the value it pins, so a copy is pushed first to keep the caller's slot
            // intact.
            lua.pushValue(index);
            callbackTable = new CallbackTable(lua.ref(LuaState.REGISTRYINDEX));
        } else {
            callbackTable = new CallbackTable(0);
        }

        return callbackTable;
    }

    //--------------------------------------------------------
    // init
    //--------------------------------------------------------

    public CallbackTable(int tableReference) {
        this.tableReference = tableReference;
    }

    //--------------------------------------------------------
    // public
    //--------------------------------------------------------

    public void callCallback(TaskDispatcher taskDispatcher, ParseException e, java.lang.Object... arguments) {
        if (e == null) {
            callSuccessCallback(taskDispatcher, arguments);
        } else {
            // The exception is passed as the error function's first argument, then the others.
            java.lang.Object[] errorArguments = new java.lang.Object[arguments.length + 1];
            errorArguments[0] = e;
            System.arraycopy(arguments, 0, errorArguments, 1, arguments.length);
            callErrorCallback(taskDispatcher, errorArguments);
        }
    }

    public void callErrorCallback(TaskDispatcher taskDispatcher, java.lang.Object... arguments) {
        if (isValid()) {
            callField("error", taskDispatcher, arguments);
        }
    }

    public void callSuccessCallback(TaskDispatcher taskDispatcher, java.lang.Object... arguments) {
        if (isValid()) {
            callField("success", taskDispatcher, arguments);
        }
    }

    public boolean isValid() {
        return tableReference != 0;
    }

    
    //--------------------------------------------------------
    // CustomLuaValue methods
    //--------------------------------------------------------
    
    public void pushTo(LuaState L) {
        if (isValid()) {
            L.rawGet(LuaState.REGISTRYINDEX, tableReference);
        } else {
            L.pushNil();
        }
    }
    
} // /class CallbackTable

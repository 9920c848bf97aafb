package br.com.draderex.tpnlibrary;

import android.os.Bundle;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tools for interfacing with JNLua
 */
public class LuaTools {

    /**
     * Checks whether the {@link LuaState} contains a Lua Array containing elements of type T or not.
     *
     * @param luaState Lua state
     * @param index Index to check
     * @param type The parameter of the array elements
     * @param <T> Java class corresponding to the Lua type
     * @return The array in an {@link ArrayList}
     */
    public static <T> ArrayList<T> checkArray(LuaState luaState, int index, Class<T> type) {
        // Reads only keys 1..length with rawGet, bypassing metamethods. For example, length 3
        // reads keys 1, 2 and 3.
        luaState.checkType(index, LuaType.TABLE);
        int len = luaState.length(index);
        ArrayList<T> result = new ArrayList<T>(len);
        for (int i = 0; i < len; ++i) {
            luaState.rawGet(index, i + 1);
            try {
                result.add(luaState.toJavaObject(-1, type));
            } finally {
                // Popping in finally keeps the stack balanced even when a conversion throws.
                luaState.pop(1);
            }
        }
        return result;
    }

    /**
     * Checks whether the {@link LuaState} contains a table that only contains booleans, numbers and strings or not.
     *
     * @param luaState Lua State
     * @param index Index
     * @return The table in a {@link Bundle}
     */
    public static Bundle checkBundle(LuaState luaState, int index) {
        // Made absolute because pushNil and next push values, which would shift a negative index.
        // For example, -1 with top 3 becomes 3.
        index = normalizeIndex(luaState, index);
        luaState.checkType(index, LuaType.TABLE);
        Bundle bundle = new Bundle();

        luaState.pushNil();
        while (luaState.next(index)) {
            switch (luaState.type(-1)) {
                // Booleans are accepted here, unlike in the ad network init table.
                case BOOLEAN:
                    bundle.putBoolean(luaState.checkString(-2), luaState.checkBoolean(-1));
                    break;
                case NUMBER:
                    bundle.putDouble(luaState.checkString(-2), luaState.checkNumber(-1));
                    break;
                case STRING:
                    bundle.putString(luaState.checkString(-2), luaState.checkString(-1));
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "Bundle: values must be string, number or boolean");
            }
            // Pops only the value, so the key stays on top for the next call to next.
            luaState.pop(1);
        }
        return bundle;
    }

    /**
     * Converts a table with string keys into a map with values of type T
     * @param luaState Lua State
     * @param index Index
     * @param type The class of the map values
     * @param <T> Java class corresponding to the Lua type
     * @return The table in a {@link HashMap}
     */
    public static <T> HashMap<String, T> checkStringKeysMap(LuaState luaState, int index, Class<T> type) {
        index = normalizeIndex(luaState, index);
        HashMap<String, T> map = new HashMap<String, T>();
        // The table type is not checked here. The saved top is restored in finally, so a failure
        // midway still leaves the stack as on entry.
        int top = luaState.getTop();
        try {
            luaState.pushNil();
            while (luaState.next(index)) {
                map.put(luaState.checkString(-2), luaState.toJavaObject(-1, type));
                luaState.pop(1);
            }
            return map;
        } finally {
            luaState.setTop(top);
        }
    }

    /**
     * The event is converted to a Lua table only when the task runs on the runtime.
     */
    public static TPNRuntimeTask createRuntimeEventDispatchTask(final Map<Object, Object> event) {
        return new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime tpnRuntime) {
                LuaState luaState = tpnRuntime.getLuaState();
                luaState.getGlobal("require");
                luaState.pushString("tplove.Runtime");
                luaState.call(1,1);
                luaState.getField(-1, "dispatchEvent");
                // The stack goes from [module, dispatchEvent] to [dispatchEvent, module], so the
                // module is passed as the first (self) argument.
                luaState.insert(-2);
                pushMapAsTable(luaState, event);
                luaState.call(2, 0);
            }
        };
    }

    /**
     * Creates an empty event with "name" set to event name
     * @param luaState Lua State
     * @param eventName Name of the event
     */
    public static void newEvent(LuaState luaState, String eventName) {
        // Leaves the new table on top of the stack.
        luaState.newTable();
        luaState.pushString(eventName);
        luaState.setField(-2, "name");
    }

    /**
     * Normalizes a negative index
     * @param luaState Lua State
     * @param index Lua index
     * @return The normalized index
     */
    public static int normalizeIndex(LuaState luaState, int index) {
        // For example, with top 5, -1 becomes 5 and -5 becomes 1. Zero and positive indices are
        // returned unchanged.
        if (index < 0) {
            return luaState.getTop() + index + 1;
        }
        return index;
    }

    /**
     * Creates a new Lua Table from a  map
     *
     * @param luaState LuaState
     * @param map Map to save
     */
    public static void pushMapAsTable(LuaState luaState, Map<Object, Object> map) {
        luaState.newTable();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            luaState.pushJavaObject(entry.getKey());
            luaState.pushJavaObject(entry.getValue());
            // The table sits below the pushed key and value at -3. rawSet pops both and bypasses
            // metamethods.
            luaState.rawSet(-3);
        }
    }

    /**
     * Creates a new Lua Table with the elements of a set as keys mapped to true
     *
     * @param luaState LuaState
     * @param set Set to save
     * @param <T> Element type
     */
    public static <T> void pushSetAsTable(LuaState luaState, Set<T> set) {
        luaState.newTable();
        for (T element : set) {
            luaState.pushJavaObject(element);
            // Each element maps to true, so a membership test in Lua is just a table lookup.
            luaState.pushBoolean(true);
            luaState.rawSet(-3);
        }
    }
}

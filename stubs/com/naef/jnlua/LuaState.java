// Replacement for JNLua 0.9's com.naef.jnlua.LuaState (no registry serves JNLua): the members the
// project calls, over LuaJ 2.0.3 (Lua 5.1), keeping the Lua C API's stack model.
package com.naef.jnlua;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Lua state. Values live on a stack indexed from 1 (bottom) or -1 (top); -10000 is the
 * registry and -10002 the globals. A Java function called from Lua sees a fresh stack holding
 * its arguments.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    private static final int GLOBALSINDEX = -10002;
    private static final int MULTRET = -1;

    private LuaTable globals = new LuaTable();
    private final LuaTable registry = new LuaTable();
    private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
    private Converter converter = new DefaultConverter();

    /**
     * Unlike luaL_openlibs, which fills the globals table in place, this swaps in a new LuaJ
     * globals table and copies the earlier globals into it. A global set before this call keeps
     * its value over a library entry of the same name. A globals table pushed before the call is
     * no longer the globals. LuaJ's table also defines luajava, which is not one of the standard
     * Lua libraries.
     */
    public void openLibs() {
        LuaTable libs = JsePlatform.debugGlobals();
        for (LuaValue key = LuaValue.NIL; ; ) {
            Varargs entry = globals.next(key);
            if ((key = entry.arg1()).isnil()) {
                break;
            }
            libs.rawset(key, entry.arg(2));
        }
        globals = libs;
    }

    // ---- stack ----

    public int getTop() {
        return stack.size();
    }

    public void setTop(int index) {
        int size = index < 0 ? stack.size() + index + 1 : index;
        while (stack.size() > size) {
            stack.remove(stack.size() - 1);
        }
        while (stack.size() < size) {
            stack.add(LuaValue.NIL);
        }
    }

    public void pop(int count) {
        setTop(-count - 1);
    }

    public void pushValue(int index) {
        push(value(index));
    }

    public void insert(int index) {
        int position = absIndex(index) - 1;
        stack.add(position, stack.remove(stack.size() - 1));
    }

    private int absIndex(int index) {
        if (index < 0 && index > REGISTRYINDEX) {
            index = stack.size() + index + 1;
        }
        if (index < 1 || index > stack.size()) {
            throw new LuaRuntimeException("illegal index " + index);
        }
        return index;
    }

    /**
     * The value at index, or null where the index is beyond the top (none).
     */
    private LuaValue valueOrNone(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        if (index == GLOBALSINDEX) {
            return globals;
        }
        int i = index < 0 ? stack.size() + index + 1 : index;
        return i >= 1 && i <= stack.size() ? stack.get(i - 1) : null;
    }

    LuaValue value(int index) {
        LuaValue value = valueOrNone(index);
        return value != null ? value : LuaValue.NIL;
    }

    void push(LuaValue value) {
        stack.add(value != null ? value : LuaValue.NIL);
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    // ---- push ----

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushBytes(byte[] bytes) {
        push(bytes == null ? LuaValue.NIL : LuaValue.valueOf(bytes));
    }

    public void pushJavaFunction(JavaFunction function) {
        push(function == null ? LuaValue.NIL : new FunctionAdapter(function));
    }

    public void pushJavaObject(Object object) {
        converter.convertJavaObject(this, object);
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void newTable(int arrayCount, int recordCount) {
        push(new LuaTable(arrayCount, recordCount));
    }

    // ---- types ----

    public LuaType type(int index) {
        LuaValue value = valueOrNone(index);
        return value == null ? null : LuaType.values()[value.type()];
    }

    public boolean isNone(int index) {
        return valueOrNone(index) == null;
    }

    public boolean isNil(int index) {
        LuaValue value = valueOrNone(index);
        return value != null && value.isnil();
    }

    public boolean isNoneOrNil(int index) {
        return value(index).isnil();
    }

    public boolean isNumber(int index) {
        return value(index).isnumber();
    }

    public boolean isString(int index) {
        return value(index).isstring();
    }

    public boolean isTable(int index) {
        return value(index).istable();
    }

    // ---- to ----

    public boolean toBoolean(int index) {
        return value(index).toboolean();
    }

    private double toNumber(int index) {
        LuaValue number = value(index).tonumber();
        return number.isnil() ? 0 : number.todouble();
    }

    /**
     * Lua's lua_tostring, which JNLua's toString goes through, turns a number on the stack into a
     * string in place. Here the stack value stays a number and only the returned text is a string.
     */
    public String toString(int index) {
        LuaValue value = value(index);
        return value.isstring() ? value.tojstring() : null;
    }

    private byte[] toBytes(int index) {
        LuaValue value = value(index);
        if (!value.isstring()) {
            return null;
        }
        LuaString s = value.checkstring();
        byte[] bytes = new byte[s.m_length];
        s.copyInto(0, bytes, 0, bytes.length);
        return bytes;
    }

    public <T> T toJavaObject(int index, Class<T> type) {
        return converter.convertLuaValue(this, index, type);
    }

    public LuaValueProxy getProxy(int index) {
        final LuaValue value = value(index);
        return new LuaValueProxy() {
            public LuaState getLuaState() {
                return LuaState.this;
            }

            public void pushValue() {
                push(value);
            }
        };
    }

    public int length(int index) {
        LuaValue value = value(index);
        return value.istable() || value.isstring() ? value.length() : 0;
    }

    // ---- check ----

    private LuaRuntimeException argError(int index, String expected) {
        LuaType type = type(index);
        return new LuaRuntimeException("bad argument #" + index + " (" + expected + " expected, got "
                + (type == null ? "no value" : type.displayText()) + ")");
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw argError(index, type.displayText());
        }
    }

    public String checkString(int index) {
        if (!isString(index)) {
            throw argError(index, "string");
        }
        return toString(index);
    }

    public byte[] checkBytes(int index) {
        if (!isString(index)) {
            throw argError(index, "string");
        }
        return toBytes(index);
    }

    public double checkNumber(int index) {
        if (!isNumber(index)) {
            throw argError(index, "number");
        }
        return toNumber(index);
    }

    public int checkInteger(int index) {
        return (int) (long) checkNumber(index);
    }

    public boolean checkBoolean(int index) {
        if (type(index) != LuaType.BOOLEAN) {
            throw argError(index, "boolean");
        }
        return toBoolean(index);
    }

    public <T> T checkJavaObject(int index, Class<T> type) {
        try {
            return toJavaObject(index, type);
        } catch (ClassCastException e) {
            throw argError(index, type.getName());
        }
    }

    // ---- tables ----

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void setGlobal(String name) {
        globals.set(name, popValue());
    }

    public void getField(int index, String key) {
        try {
            push(value(index).get(key));
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage(), e);
        }
    }

    public void setField(int index, String key) {
        LuaValue table = value(index);
        try {
            table.set(key, popValue());
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage(), e);
        }
    }

    public void rawGet(int index) {
        LuaValue table = value(index);
        push(table.rawget(popValue()));
    }

    public void rawGet(int index, int key) {
        push(value(index).rawget(key));
    }

    public void rawSet(int index) {
        LuaValue table = value(index);
        LuaValue v = popValue();
        LuaValue k = popValue();
        table.rawset(k, v);
    }

    public void rawSet(int index, int key) {
        LuaValue table = value(index);
        table.rawset(key, popValue());
    }

    public boolean next(int index) {
        LuaValue table = value(index);
        Varargs entry = table.next(popValue());
        if (entry.arg1().isnil()) {
            return false;
        }
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    /**
     * Pops the top value and stores it in the table at index under a new integer key; a nil
     * value gets -1 and is not stored. Freed keys are reused, as in luaL_ref.
     */
    public int ref(int index) {
        LuaValue table = value(index);
        LuaValue v = popValue();
        if (v.isnil()) {
            return -1;
        }
        int ref = table.rawget(0).optint(0);
        if (ref != 0) {
            table.rawset(0, table.rawget(ref));
        } else {
            ref = table.length() + 1;
        }
        table.rawset(ref, v);
        return ref;
    }

    public void unref(int index, int reference) {
        if (reference >= 0) {
            LuaValue table = value(index);
            table.rawset(reference, table.rawget(0));
            table.rawset(0, LuaValue.valueOf(reference));
        }
    }

    /**
     * Registers the functions in the module table package.loaded[moduleName] (made, with the
     * dotted global path, when missing) and leaves that table on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        // The module table is looked up in the global package.loaded, not in the registry's
        // _LOADED table that luaL_register uses. Before openLibs has put the package library in
        // the globals, LuaJ raises a LuaError here, not a LuaRuntimeException. A non-table value
        // on the dotted path is replaced with a new table, where luaL_register raises a name
        // conflict error.
        LuaValue loaded = globals.get("package").get("loaded");
        LuaValue module = loaded.get(moduleName);
        if (!module.istable()) {
            module = globals;
            for (String part : moduleName.split("\\.")) {
                LuaValue next = module.get(part);
                if (!next.istable()) {
                    next = new LuaTable();
                    module.set(part, next);
                }
                module = next;
            }
            loaded.set(moduleName, module);
        }
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), new FunctionAdapter(function));
        }
        push(module);
    }

    // ---- calls ----

    /**
     * Calls the function below the top argCount values, popping both; pushes returnCount
     * results (all with MULTRET). A Lua error comes out as LuaRuntimeException.
     */
    public void call(int argCount, int returnCount) {
        int base = stack.size() - argCount - 1;
        LuaValue function = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[argCount]);
        setTop(base);
        LuaThread.setGlobals(globals);
        Varargs results;
        try {
            results = function.invoke(LuaValue.varargsOf(args));
        } catch (JavaError e) {
            if (e.original instanceof LuaRuntimeException) {
                throw (LuaRuntimeException) e.original;
            }
            throw new LuaRuntimeException(e.getMessage(), e.original);
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage(), e);
        }
        int count = returnCount == MULTRET ? results.narg() : returnCount;
        for (int i = 1; i <= count; i++) {
            push(results.arg(i));
        }
    }

    public Converter getConverter() {
        return converter;
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    /**
     * A Java exception on its way through Lua code; call() hands the original back to Java.
     */
    private static class JavaError extends LuaError {
        final RuntimeException original;

        JavaError(RuntimeException original) {
            super(original.getMessage() != null ? original.getMessage() : original.toString());
            this.original = original;
        }
    }

    /**
     * A JavaFunction as a Lua function: it runs on a stack of its own holding the arguments.
     */
    private class FunctionAdapter extends VarArgFunction {
        final JavaFunction function;

        FunctionAdapter(JavaFunction function) {
            this.function = function;
        }

        @Override
        public Varargs invoke(Varargs args) {
            ArrayList<LuaValue> caller = stack;
            stack = new ArrayList<LuaValue>();
            try {
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                int count = function.invoke(LuaState.this);
                // A function may return more results than its stack holds; the missing ones are nil.
                while (stack.size() < count) {
                    stack.add(0, LuaValue.NIL);
                }
                return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size())
                        .toArray(new LuaValue[count]));
            } catch (LuaError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new JavaError(e);
            } finally {
                stack = caller;
            }
        }
    }

    /**
     * A Java object as userdata whose public methods Lua calls with obj:method(); as in JNLua, the
     * state's converter turns the arguments into the parameters' types (a missing one is nil), and
     * an argument it cannot convert raises a Lua error. Other keys (fields) are read through LuaJ.
     */
    private static class JavaObject extends LuaUserdata {
        final LuaState luaState;
        final LuaValue coerced;

        JavaObject(LuaState luaState, Object object) {
            super(object);
            this.luaState = luaState;
            coerced = CoerceJavaToLua.coerce(object);
        }

        @Override
        public LuaValue get(final LuaValue key) {
            final List<Method> methods = new ArrayList<Method>();
            for (Method method : m_instance.getClass().getMethods()) {
                if (method.getName().equals(key.tojstring())) {
                    methods.add(method);
                }
            }
            if (methods.isEmpty()) {
                return coerced.get(key);
            }
            return new VarArgFunction() {
                @Override
                public Varargs invoke(final Varargs args) {
                    // Overloads taking as many parameters as there are arguments are tried first.
                    methods.sort(Comparator.comparingInt(m -> Math.abs(m.getParameterCount() - args.narg() + 1)));
                    for (Method method : methods) {
                        Object[] values = arguments(method.getParameterTypes(), args);
                        if (values == null) {
                            continue;
                        }
                        try {
                            luaState.pushJavaObject(method.invoke(m_instance, values));
                        } catch (ReflectiveOperationException | IllegalArgumentException e) {
                            throw new LuaError(e);
                        }
                        return luaState.popValue();
                    }
                    throw new LuaError("no method " + key + " of " + m_instance.getClass().getName()
                            + " takes these arguments");
                }
            };
        }

        /**
         * The Lua arguments after self as the given parameter types, or null where one does not
         * convert.
         */
        private Object[] arguments(Class<?>[] types, Varargs args) {
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                luaState.push(args.arg(i + 2));
                try {
                    values[i] = luaState.toJavaObject(-1, types[i]);
                } catch (ClassCastException e) {
                    return null;
                } finally {
                    luaState.pop(1);
                }
            }
            return values;
        }
    }

    /**
     * JNLua's default conversions: Lua values to the Java type asked for, Java values to Lua
     * values, and other objects to userdata whose methods Lua calls with obj:method().
     */
    private static class DefaultConverter implements Converter {
        public void convertJavaObject(LuaState luaState, Object object) {
            if (object == null) {
                luaState.pushNil();
            } else if (object instanceof Boolean) {
                luaState.pushBoolean((Boolean) object);
            } else if (object instanceof Number) {
                luaState.pushNumber(((Number) object).doubleValue());
            } else if (object instanceof String || object instanceof Character) {
                luaState.pushString(object.toString());
            } else if (object instanceof byte[]) {
                luaState.pushBytes((byte[]) object);
            } else if (object instanceof JavaFunction) {
                luaState.pushJavaFunction((JavaFunction) object);
            } else if (object instanceof LuaValueProxy) {
                ((LuaValueProxy) object).pushValue();
            } else {
                luaState.push(new JavaObject(luaState, object));
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T convertLuaValue(LuaState luaState, int index, Class<T> formalType) {
            Object result = convert(luaState, index, formalType);
            if (result != null && formalType.isPrimitive()) {
                return (T) result;
            }
            return formalType.cast(result);
        }

        private Object convert(LuaState luaState, int index, Class<?> type) {
            LuaValue value = luaState.value(index);
            if (type == LuaValueProxy.class) {
                return luaState.getProxy(index);
            }
            switch (value.type()) {
                case LuaValue.TNIL:
                    return null;
                case LuaValue.TBOOLEAN:
                    if (type == boolean.class || type.isAssignableFrom(Boolean.class)) {
                        return value.toboolean();
                    }
                    break;
                case LuaValue.TNUMBER:
                    return number(value.todouble(), type, value);
                case LuaValue.TSTRING:
                    if (type.isAssignableFrom(String.class)) {
                        return value.tojstring();
                    }
                    if (type == byte[].class) {
                        return luaState.toBytes(index);
                    }
                    if (!value.tonumber().isnil()) {
                        return number(value.todouble(), type, value);
                    }
                    break;
                case LuaValue.TTABLE:
                    if (type.isAssignableFrom(HashMap.class)) {
                        Map<Object, Object> map = new HashMap<Object, Object>();
                        int table = index < 0 && index > REGISTRYINDEX ? luaState.getTop() + index + 1 : index;
                        luaState.pushNil();
                        while (luaState.next(table)) {
                            map.put(convert(luaState, -2, Object.class), convert(luaState, -1, Object.class));
                            luaState.pop(1);
                        }
                        return map;
                    }
                    if (type.isAssignableFrom(ArrayList.class)) {
                        List<Object> list = new ArrayList<Object>();
                        for (int i = 1; i <= value.length(); i++) {
                            luaState.push(value.rawget(i));
                            list.add(convert(luaState, -1, Object.class));
                            luaState.pop(1);
                        }
                        return list;
                    }
                    break;
                case LuaValue.TFUNCTION:
                    if (value instanceof LuaState.FunctionAdapter
                            && type.isInstance(((LuaState.FunctionAdapter) value).function)) {
                        return ((LuaState.FunctionAdapter) value).function;
                    }
                    if (type.isAssignableFrom(LuaValueProxy.class)) {
                        return luaState.getProxy(index);
                    }
                    break;
                case LuaValue.TUSERDATA:
                    Object object = value.touserdata();
                    if (type.isInstance(object)) {
                        return object;
                    }
                    break;
                default:
                    break;
            }
            throw new ClassCastException("cannot convert " + value.typename() + " to " + type.getName());
        }

        private Object number(double n, Class<?> type, LuaValue value) {
            if (type == Object.class || type == Double.class || type == double.class || type == Number.class) {
                return n;
            }
            if (type == Integer.class || type == int.class) {
                return (int) n;
            }
            if (type == Long.class || type == long.class) {
                return (long) n;
            }
            if (type == Float.class || type == float.class) {
                return (float) n;
            }
            if (type == Short.class || type == short.class) {
                return (short) n;
            }
            if (type == Byte.class || type == byte.class) {
                return (byte) n;
            }
            if (type == String.class) {
                return value.tojstring();
            }
            throw new ClassCastException("cannot convert number to " + type.getName());
        }
    }
}

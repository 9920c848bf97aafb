/*
 * Exposes Crashlytics reporting to Lua: invoke registers eleven named functions under the library
 * name passed as argument 1, and each function forwards its Lua arguments to a static Crashlytics
 * call. The functions share no state and can be called in any order. log, the set functions and
 * logLuaException attach breadcrumbs, custom keys, user details or a non-fatal error to the next
 * report, while crash and crashWithException force a test crash.
 */
package plugin.crashlytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Class LuaLoader. This class implements on Java the basic features for a basic Lua loader.
 */
public class LuaLoader implements JavaFunction {

    /**
     * Instantiates a new Lua loader.
     */
    public LuaLoader() {
    }

    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new logFunction(),
                new setStringFunction(),
                new setBoolFunction(),
                new setFloatFunction(),
                new setIntFunction(),
                new setUserIdentifierFunction(),
                new setUserNameFunction(),
                new setUserEmailFunction(),
                new logLuaExceptionFunction(),
                new crashFunction(),
                new crashWithExceptionFunction()
        };

        // Argument 1 holds the module name under which Lua required this plugin; register creates
        // or fills that global table with the functions above and leaves it on the stack, which is
        // the single value the return count below reports.
        String libName = L.toString(1); // expect the library name to be send into the library
        L.register(libName, luaFunctions);

        // Returns 1 to indicate the count of returning values
        return 1;
    }

    private class logFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "log";
        }

        @Override
        public int invoke(LuaState L) {
            // Every message goes to Crashlytics at debug priority with the fixed tag; checkString
            // raises a Lua error if argument 1 is neither a string nor a number.
            Crashlytics.log(Log.DEBUG, "Corona", L.checkString(1));
            return 0;
        }
    }

    private class setStringFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setString";
        }

        @Override
        public int invoke(LuaState L) {
            Crashlytics.setString(L.checkString(1), L.checkString(2));
            return 0;
        }
    }

    private class setBoolFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setBool";
        }

        @Override
        public int invoke(LuaState L) {
            Crashlytics.setBool(L.checkString(1), L.checkBoolean(2));
            return 0;
        }
    }

    private class setFloatFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setFloat";
        }

        @Override
        public int invoke(LuaState L) {
            // Lua numbers arrive as double and are narrowed to float here, so a value such as 0.1
            // is stored with float precision.
            Crashlytics.setFloat(L.checkString(1), (float)L.checkNumber(2));
            return 0;
        }
    }

    private class setIntFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setInt";
        }

        @Override
        public int invoke(LuaState L) {
            // checkInteger raises a Lua error when argument 2 is not a number, so a bad call never
            // reaches Crashlytics.
            Crashlytics.setInt(L.checkString(1), L.checkInteger(2));
            return 0;
        }
    }

    private class setUserIdentifierFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setUserIdentifier";
        }

        @Override
        public int invoke(LuaState L) {
            Crashlytics.setUserIdentifier(L.checkString(1));
            return 0;
        }
    }

    private class setUserNameFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setUserName";
        }

        @Override
        public int invoke(LuaState L) {
            Crashlytics.setUserName(L.checkString(1));
            return 0;
        }
    }

    private class setUserEmailFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setUserEmail";
        }

        @Override
        public int invoke(LuaState L) {
            Crashlytics.setUserEmail(L.checkString(1));
            return 0;
        }
    }

    private class logLuaExceptionFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "logLuaException";
        }

        @Override
        public int invoke(LuaState L) {
            // Both arguments are required strings, the error message and the Lua stack text; they
            // are wrapped in a LuaError and sent as a non-fatal exception, so the app keeps
            // running.
            String message = L.checkString(1);
            String lvlStack = L.checkString(2);
            Crashlytics.logException(new LuaError(message, lvlStack));
            return 0;
        }
    }

    private class crashFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "crash";
        }
        @Override
        public int invoke(LuaState L) {
            // Triggers the Crashlytics test crash; the return below is only reached if that call
            // comes back.
            Crashlytics.getInstance().crash();
            return 0;
        }
    }

    private class crashWithExceptionFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "crashWithException";
        }
        @Override
        public int invoke(LuaState L) {
            // The exception is not caught in this class, so this function never returns a value to
            // Lua.
            throw new RuntimeException("TPNCrashlytics : forced test crash with uncaught exception.");
        }
    }

}

/*
 * Bridges Firebase Analytics to Lua: invoke registers five functions under the library name in
 * argument 1. init must run first, because it stores the FirebaseAnalytics instance in the shared
 * analytics field that logEvent, setUserProperty and setUserId call through. logEvent turns an
 * optional Lua table of parameters into an Android Bundle via bundleFromTable, and getInstanceId
 * reads the Firebase instance ID without using that field.
 */
package plugin.firebase_analytics;

import android.os.Bundle;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Class LuaLoader. This class implements on Java the basic features for a basic Lua loader.
 */
public class LuaLoader implements JavaFunction {

    /**
     * Null until the Lua init function runs; reassigned on each init call and read by the event
     * and user functions.
     */
    private FirebaseAnalytics analytics;


    /**
     * Instantiates a new Lua loader.
     */
    public LuaLoader() {

    }

    /**
     * Copies each key/value pair of the table at the given stack index into a Bundle, returning an
     * empty Bundle when that slot is absent or nil. The index must be absolute, since the loop
     * pushes onto the stack and would shift relative positions.
     */
    private Bundle bundleFromTable(LuaState L, int index) {
        Bundle params = new Bundle();
        if (!L.isNoneOrNil(index)) {
            // next needs a nil key on top to start at the first pair; each step then leaves the
            // key at -2 and the value at -1.
            L.pushNil();
            while(L.next(index)) {
                switch (L.type(-1)) {
                    case NUMBER:
                        params.putDouble(L.checkString(-2), L.checkNumber(-1));
                        break;
                    case STRING:
                        params.putString(L.checkString(-2), L.checkString(-1));
                        break;
                    case BOOLEAN:
                        // Booleans become the strings "true" or "false", so a table entry paid =
                        // true arrives in the Bundle as paid = "true".
                        params.putString(L.checkString(-2), L.checkBoolean(-1)?"true":"false");
                        break;
                    default:
                        // Tables, functions and other value types stop the conversion, so the
                        // event is not logged at all.
                        throw new UnsupportedOperationException("FirebaseAnalytics.bundleFromTable: Values must be boolean, string or number");
                }
                // Pops only the value so the key stays on top for the next call to next; once next
                // returns false the key is gone and the stack is back where it started.
                L.pop(1);
            }
        }
        return params;
    }


    /**
     * Registers the plugin functions into Lua.
     *
     * @param L The Lua state.
     * @return Number of values returned by this method. This should be 1.
     */
    @Override
    public int invoke(LuaState L) {

        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new initFunction(),
                new logEventFunction(),
                new setUserPropertyFunction(),
                new setUserIdFunction(),
                new getInstanceIdFunction()
        };

        String libName = L.toString( 1 ); // expect the library name to be send into the library
        L.register(libName, luaFunctions );

        // Returns 1 to indicate the count of returning values
        return 1;
    }

    private class initFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Uses the current activity from the host environment; calling init again only
            // reassigns the field.
            analytics = FirebaseAnalytics.getInstance(TPNEnvironment.getActivity());

            // Always reports true to Lua.
            L.pushBoolean(true);
            return 1;
        }
    }

    private class logEventFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState L) {
            String eventName = L.checkString(1);
            // Argument 2 may be omitted or nil, in which case the event is logged with an empty
            // parameter Bundle.
            analytics.logEvent(eventName, bundleFromTable(L, 2));
            return 0;
        }
    }

    private class setUserPropertyFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setUserProperty";
        }

        @Override
        public int invoke(LuaState L) {
            String name = L.checkString(1);
            String value = null;

            // An explicit nil leaves value null, which is forwarded to setUserProperty; any other
            // value must be a string or number.
            if(!L.isNil(2))
                value = L.checkString(2);

            analytics.setUserProperty(name, value);
            return 0;
        }
    }

    private class setUserIdFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setUserId";
        }

        @Override
        public int invoke(LuaState L) {
            String userId = L.checkString(1);
            analytics.setUserId(userId);
            return 0;
        }
    }

    private class getInstanceIdFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getInstanceId";
        }

        @Override
        public int invoke(LuaState L) {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();

            // Returns the ID string when both the instance and its ID are present, otherwise nil,
            // so Lua always receives exactly one value.
            if(instanceId != null) {
                String appInstanceId = instanceId.getId();
                if (appInstanceId != null) {
                    L.pushString(appInstanceId);
                    return 1;
                }
            }

            L.pushNil();
            return 1;
        }
    }
}

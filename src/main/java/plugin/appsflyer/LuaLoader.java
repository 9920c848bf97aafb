package plugin.appsflyer;

import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.appsflyer.AppsFlyerLib;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Class LuaLoader. This class implements on Java the basic features for a basic Lua loader.
 */
public class LuaLoader implements JavaFunction {

    /**
     * Instantiates a new Lua loader.
     */
    public LuaLoader() {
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
                new LogPurchaseFunction()
        };

        // The loader receives the library name as its first argument. register fills a table of
        // that name and leaves it on the stack as the single returned value.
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
            // A missing or non-string key is ignored without an error, and tracking is then never
            // started.
            if(L.isString(1)) {
                String appKey = L.checkString(1);
                startSession(appKey);
            }

            return 0;
        }
    }

    private void startSession(String appKey) {
        AppsFlyerLib.getInstance().startTracking(TPNEnvironment.getActivity().getApplication(), appKey);
    }

    private class LogPurchaseFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "logPurchase";
        }

        @Override
        public int invoke(LuaState L) {
            String id = null;
            String currency = null;
            String price = null;

            // Each argument is kept only if it has the expected type and otherwise stays null. Lua
            // counts numbers as strings here, so a numeric id is accepted.
            if(L.isString(1))
                id = L.checkString(1);

            // String.valueOf(double) turns 4.99 into "4.99" and 5 into "5.0".
            if(L.isNumber(2))
                price = String.valueOf(L.checkNumber(2));

            if(L.isString(3))
                currency = L.checkString(3);

            Map<String, Object> eventValue = null;

            // The event is sent only when id, price and currency are all present. Otherwise the
            // call does nothing and reports nothing back to Lua.
            if (id != null && currency != null && price != null) {
                eventValue = new HashMap<String, Object>();
                eventValue.put("af_revenue", price);
                // The same id fills both the content type and the content id.
                eventValue.put("af_content_type", id);
                eventValue.put("af_content_id", id);
                eventValue.put("af_currency", currency);

                Log.i("TPNAppsflyer","Logging purchase hit");
                Log.i("TPNAppsflyer","id: " + id);
                Log.i("TPNAppsflyer","price: " + price);
                Log.i("TPNAppsflyer","Currency: " + currency);

                AppsFlyerLib.getInstance().trackEvent(TPNEnvironment.getActivity(), "af_purchase", eventValue);
            }


            return 0;
        }
    }


}

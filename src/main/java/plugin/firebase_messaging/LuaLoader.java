package plugin.firebase_messaging;

import android.content.Context;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
                new initFunction()
        };

        // register leaves the library table on the stack, and that table is the one value
        // returned.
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
            // init returns true even when the service is not started.
            startRegistrationIntentService();
            L.pushBoolean(true);
            return 1;
        }
    }

    /**
     * Checks whether Google Play Services are available on the device.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(TPNEnvironment.getActivity().getApplicationContext());
        return resultCode == ConnectionResult.SUCCESS;
    }

    private void startRegistrationIntentService() {
        // Without Google Play Services nothing is started, so Lua never receives a registration
        // token event.
        if(checkPlayServices()) {
            // The application context is used so the service does not depend on the activity.
            Context context = TPNEnvironment.getActivity().getApplicationContext();
            context.startService(new Intent(context, RegistrationIntentService.class));
        }
    }
}

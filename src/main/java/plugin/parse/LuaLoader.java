/*
 * Acts as the Lua module loader for the Parse plugin: invoke builds the module table with init,
 * enableLocalDatastore and one field per plugin class. init sets up the Parse client once per
 * process, guarded by a static flag, and optionally sets up the Facebook integration. The loader
 * is also the TaskDispatcher that all the classes share. It is also an activity listener that
 * forwards activity results to Facebook and reinstalls its CustomConverter on the Lua state across
 * start and stop.
 */
package plugin.parse;

import android.content.Context;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.facebook.FacebookSdk;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

public class LuaLoader implements JavaFunction, TPNActivityListener, TaskDispatcher {

    //--------------------------------------------------------
    // variables
    //--------------------------------------------------------

    private static boolean pluginInitialized = false;
    /**
     * The converter last installed on the Lua state. An identity check against the state's current
     * converter decides whether a new one must be built to wrap it.
     */
    private CustomConverter customConverter;
    private boolean facebookInitialized = false;
    private PluginClass[] classes;

    private Util util;

    //--------------------------------------------------------
    // static
    //--------------------------------------------------------

    public static void initialize(Context context, String applicationId, String clientKey, String serverUrl) {
        // A trailing slash is appended to the server URL, so a value ending in /parse is sent as
        // /parse/.
        Parse.initialize(new Parse.Configuration.Builder(context)
                             .applicationId(applicationId)
                             .clientKey(clientKey)
                             .server(serverUrl + "/")
                             .build());
        Parse.setLogLevel(2);

        pluginInitialized = true;
    }

    public static boolean isInitialized() {
        return pluginInitialized;
    }

    //--------------------------------------------------------
    // functions
    //--------------------------------------------------------

    private class InitFunction implements NamedJavaFunction {
        public String getName() {
            return "init";
        }

        public int invoke(LuaState L) {
            // This runs before the initialized check, so every init call reinstalls the converter
            // if another one has replaced it.
            if (L.getConverter() != customConverter) {
                customConverter = new CustomConverter(LuaLoader.this, L.getConverter());
                L.setConverter(customConverter);
            }

            if (!LuaLoader.pluginInitialized) {
                Context context = TPNEnvironment.getActivity().getApplicationContext();

                String applicationId = L.checkString(1);
                String clientKey = L.checkString(2);
                String serverUrl = L.checkString(3);
                LuaLoader.initialize(context, applicationId, clientKey, serverUrl);

                // an explicit false as 4th argument skips Facebook setup
                if (!L.isNone(4) && !L.toBoolean(4)) {
                    facebookInitialized = true;
                }

                if (!facebookInitialized) {
                    // Passes the Facebook SDK's callback request code offset; login results later
                    // arrive through onActivityResult.
                    ParseFacebookUtils.initialize(context, FacebookSdk.getCallbackRequestCodeOffset());
                    facebookInitialized = true;
                }
            }

            return 0;
        }
    } // /class InitFunction

    private class EnableLocalDatastoreFunction implements NamedJavaFunction {
        public String getName() {
            return "enableLocalDatastore";
        }
        public int invoke(LuaState L) {
            return 0;
        }
    } // /class EnableLocalDatastoreFunction


    //--------------------------------------------------------
    // init
    //--------------------------------------------------------

    public LuaLoader() {
        // Registering in the constructor means the lifecycle calls below reach this loader from
        // construction on.
        TPNEnvironment.registerActivityListeners(this);

        // Each class gets this loader as its TaskDispatcher; invoke adds them to the module table
        // in this order.
        classes = new PluginClass[] {
            new ACLClass(this),
            new AnalyticsClass(this),
            new CloudClass(this),
            new FileClass(this),
            new InstallationClass(this),
            new ObjectClass(this),
            new PushNotificationClass(this),
            new QueryClass(this),
            new RoleClass(this),
            new SessionClass(this),
            new UserClass(this),
            new AnonymousUtilsClass(this),
            new FacebookUtilsClass(this)
        };

        util = new Util();
    }

    //--------------------------------------------------------
    // TaskDispatcher methods
    //--------------------------------------------------------

    public void dispatchTask(TPNRuntimeTask task) {
        TPNEnvironment.dispatchTask(task);
    }

    public Util getUtil() {
        return util;
    }

    //--------------------------------------------------------
    // JavaFunction methods
    //--------------------------------------------------------

    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new InitFunction(),
            new EnableLocalDatastoreFunction()
        };
        // register leaves the module table on the stack. Each PushClass pushes one value, which
        // setField stores under getName() and pops; the File class, for example, becomes
        // module.File.
        L.register(L.toString(1), luaFunctions);

        for (PluginClass c : classes) {
            c.PushClass(L);
            L.setField(-2, c.getName());
        }

        // Returns the module table, the single value left on the stack.
        return 1;
    }

    //--------------------------------------------------------
    // TPNActivityListener methods
    //--------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result so that Facebook login flows started through
        // ParseFacebookUtils can complete.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate() {
        // The converter swap runs as a runtime task, where the Lua state is available.
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState lua = runtime.getLuaState();
                if (lua.getConverter() != customConverter) {
                    customConverter = new CustomConverter(LuaLoader.this, lua.getConverter());
                    lua.setConverter(customConverter);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the field makes the next onCreate or onStart check differ, so a new
        // CustomConverter is built at that point.
        customConverter = null;
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onStart() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState lua = runtime.getLuaState();
                if (lua.getConverter() != customConverter) {
                    customConverter = new CustomConverter(LuaLoader.this, lua.getConverter());
                    lua.setConverter(customConverter);
                }
            }
        });
    }

    @Override
    public void onStop() {
        customConverter = null;
    }

}

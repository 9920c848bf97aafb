package plugin.tpnpersistence;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua access to the flags the ad wrappers store, such as "impressionClicked": getBoolean(key)
 * reads one (false when unset) and setBoolean(key, value) writes or clears it.
 */
public class LuaLoader implements JavaFunction {

    /**
     * The app's preferences for persisted plugin flags.
     */
    public static SharedPreferences getPreferences() {
        return TPNEnvironment.getActivity().getApplicationContext()
                .getSharedPreferences("tpnpersistence", Context.MODE_PRIVATE);
    }

    @Override
    public int invoke(LuaState L) {
        L.register(L.toString(1), new NamedJavaFunction[]{
                new JF("getBoolean", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        L.pushBoolean(getPreferences().getBoolean(L.checkString(1), false));
                        return 1;
                    }
                }),
                new JF("setBoolean", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        getPreferences().edit().putBoolean(L.checkString(1), L.checkBoolean(2)).apply();
                        return 0;
                    }
                })
        });
        return 1;
    }
}

/*
 * Checks that JavaLuaPluginLoader reuses the loader it builds for a module name: two fresh Lua
 * states that ask for plugin.crashlytics get the same JavaFunction.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    /**
     * Pushes the name as argument 1 on a new state, invokes the loader and reads back the value it
     * leaves on top.
     */
    private static Object load(String name) {
        LuaState state = new LuaState();
        state.pushString(name);
        JavaLuaPluginLoader.getInstance().invoke(state);
        return state.toJavaObject(-1, Object.class);
    }

    @Test
    public void loadersAreCachedAcrossStates() {
        Object first = load("plugin.crashlytics");
        assertSame(first, load("plugin.crashlytics"));
        assertEquals(true, first instanceof JavaFunction);
    }
}

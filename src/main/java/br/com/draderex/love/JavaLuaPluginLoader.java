/*
 * Resolves a Lua module name to a Java function by loading the class named after the module with
 * ".LuaLoader" appended, instantiating it once and caching it by name in one shared instance.
 * LoveActivity appends this instance to Lua's package.loaders table, so require only reaches it
 * after the earlier loaders fail to find the module.
 */
package br.com.draderex.love;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.HashMap;

class JavaLuaPluginLoader implements JavaFunction {
    private static JavaLuaPluginLoader instance;
    
    private HashMap<String,JavaFunction> loadedPlugins = new HashMap<String,JavaFunction>();
    
    private JavaLuaPluginLoader() {
    }
    
    public static JavaLuaPluginLoader getInstance() {
        if (instance == null) {
            instance = new JavaLuaPluginLoader();
        }
        return instance;
    }

    @Override
    public int invoke(LuaState lua) {
        String pluginName = lua.checkString(1);
        // A name resolved before returns the cached object, so a plugin class is instantiated at
        // most once.
        if (loadedPlugins.containsKey(pluginName)) {
            lua.pushJavaFunction(loadedPlugins.get(pluginName));
        } else {
            // For example, "plugin.tpnpersistence" becomes the class
            // "plugin.tpnpersistence.LuaLoader".
            String luaLoaderClass = pluginName + ".LuaLoader";
            try {
                JavaFunction pluginFunction = Class.forName(luaLoaderClass).asSubclass(JavaFunction.class).newInstance();
                loadedPlugins.put(pluginName, pluginFunction);
                lua.pushJavaFunction(pluginFunction);
            } catch (ClassNotFoundException e) {
                // Lua's require joins the messages from failed loaders, so the leading newline
                // keeps this one on its own line.
                lua.pushString("\n" + "Class " + luaLoaderClass + " not found.");
            } catch (Exception e) {
                // Wrap any other loading failure in a Lua runtime exception
                throw new LuaRuntimeException(e);
            }
        }
        return 1;
    }

}

package plugin.parse;

import com.naef.jnlua.Converter;
import com.naef.jnlua.LuaState;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

/**
 * Installed over the Lua state's converter: custom values push themselves, and Parse objects go to
 * Lua wrapped in this package's classes. Everything else is left to the previous converter.
 */
public class CustomConverter implements Converter {

    //--------------------------------------------------------
    // variables
    //--------------------------------------------------------

    private LuaLoader loader;
    private Converter converter;

    //--------------------------------------------------------
    // init
    //--------------------------------------------------------

    public CustomConverter(LuaLoader loader, Converter converter) {
        this.loader = loader;
        this.converter = converter;
    }

    //--------------------------------------------------------
    // Converter methods
    //--------------------------------------------------------

    public <T> T convertLuaValue(LuaState luaState, int index, Class<T> formalType) {
        return converter.convertLuaValue(luaState, index, formalType);
    }

    public void convertJavaObject(LuaState luaState, java.lang.Object object) {
        if (object instanceof CustomLuaValue) {
            ((CustomLuaValue) object).pushTo(luaState);
        } else if (object instanceof ParseInstallation) {
            converter.convertJavaObject(luaState, new Installation(loader, (ParseInstallation) object));
        } else if (object instanceof ParseObject) {
            converter.convertJavaObject(luaState, new Object(loader, (ParseObject) object));
        } else {
            converter.convertJavaObject(luaState, object);
        }
    }

} // /class CustomConverter

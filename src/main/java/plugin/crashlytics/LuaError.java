package plugin.crashlytics;

/**
 * A non-fatal Lua error reported from Lua: its message and the Lua stack text.
 */
public class LuaError extends Exception {
    private final String luaStack;

    public LuaError(String message, String luaStack) {
        super(message);
        this.luaStack = luaStack;
    }

    @Override
    public String toString() {
        return super.toString() + "\n" + luaStack;
    }
}

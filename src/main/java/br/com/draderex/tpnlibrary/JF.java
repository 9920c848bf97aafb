package br.com.draderex.tpnlibrary;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Wrapper for {@link JavaFunction}
 */
public class JF implements NamedJavaFunction {

    /**
     * Method name
     */
    String name;

    /**
     * Javafunction
     */
    JavaFunction f;

    /**
     * Create a Wrapper for {@link JavaFunction}
     *
     * @param name Method name
     * @param f JavaFunction
     */
    public JF(String name, JavaFunction f) {
        this.name = name;
        this.f = f;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState luaState) {
        // Only delegates the call. The name is used just for registering the function under it.
        return f.invoke(luaState);
    }
}

// Replacement for JNLua 0.9's com.naef.jnlua.NamedJavaFunction (no registry serves JNLua).
package com.naef.jnlua;

/**
 * A Java function with the name it is registered under.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}

package br.com.draderex.tpnads;

import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * One group of ad functions (banner, interstitial, ...) that a network exposes to Lua.
 */
public interface WrapperBase {
    /**
     * Adds this wrapper's Lua functions, callback registrations included, to the list.
     */
    void addFunctions(ArrayList<NamedJavaFunction> namedJavaFunctions);

    /**
     * Forgets the Lua callbacks this wrapper holds.
     */
    void discardReferences();
}

/*
 * Wraps a Java byte array so that, through the CustomLuaValue contract, it is pushed onto a Lua
 * stack as a Lua string holding those raw bytes.
 */
package plugin.parse;

import com.naef.jnlua.LuaState;

public class ByteArray implements CustomLuaValue {
    
    private byte[] array;

    //--------------------------------------------------------
    // init
    //--------------------------------------------------------
    
    public ByteArray(byte[] array) {
        this.array = array;
    }

    //--------------------------------------------------------
    // CustomLuaValue methods
    //--------------------------------------------------------

    public void pushTo(LuaState L) {
        L.pushBytes(array);
    }
    
} // /class ByteArray

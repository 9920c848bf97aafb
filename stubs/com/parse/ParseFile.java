// Stand-in for the Parse SDK's ParseFile (the game's Parse server is not rebuilt): keeps the name
// and bytes it was made with.
package com.parse;

import android.util.Log;

public class ParseFile {
    private final String name;
    private final byte[] data;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
        Log.i(Parse.TAG, "ParseFile " + name + " (" + data.length + " bytes)");
    }
}

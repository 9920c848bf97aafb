/*
 * Exposes a Lua table registered as plugin.parse.File with one function, new, which builds a Parse
 * file from a name and bytes and returns it to Lua as a Java object.
 */
package plugin.parse;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.parse.ParseFile;

public class FileClass implements PluginClass {

    public FileClass(TaskDispatcher taskDispatcher) {

    }

    //--------------------------------------------------------
    // PluginClass methods
    //--------------------------------------------------------

    public void PushClass(LuaState L) {
        L.register("plugin.parse.File",
                   new NamedJavaFunction[] { new NewFunction() });
    }

    public String getName() {
        return "File";
    }

    //--------------------------------------------------------
    // functions
    //--------------------------------------------------------

    private class NewFunction implements NamedJavaFunction {

        public String getName() {
            return "new";
        }

        public int invoke(LuaState L) {
            // checkString and checkBytes raise a Lua argument error if argument 1 or 2 has the
            // wrong type, so new(name, data) needs both.
            ParseFile file = new ParseFile(L.checkString(1), L.checkBytes(2));
            L.pushJavaObject(file);
            return 1;
        }
    } // /class NewFunction

} // /class FileClass

package plugin.parse;

import com.naef.jnlua.LuaValueProxy;
import com.parse.ParseObject;

/**
 * Lua's view of a ParseObject: CustomConverter wraps Parse objects in this class (or in a
 * subclass such as Installation), so Lua can call the methods below with obj:method().
 */
public class Object {

    //--------------------------------------------------------
    // variables
    //--------------------------------------------------------

    protected TaskDispatcher taskDispatcher;
    protected ParseObject parseObject;

    //--------------------------------------------------------
    // init
    //--------------------------------------------------------

    public Object(TaskDispatcher taskDispatcher, ParseObject parseObject) {
        this.taskDispatcher = taskDispatcher;
        this.parseObject = parseObject;
    }

    //--------------------------------------------------------
    // public
    //--------------------------------------------------------

    public void fetch(LuaValueProxy callback) {
        CallbackTable callbackTable = CallbackTable.createFromProxy(callback);
        parseObject.fetchInBackground(Util.createGetCallback(taskDispatcher, callbackTable));
    }

} // /class Object

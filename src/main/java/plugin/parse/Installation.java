/*
 * Adapts a Parse installation to the package's own Object base class, which takes the dispatcher
 * and the installation, and adds Lua-facing fetch, id lookup and a device-token setter.
 */
package plugin.parse;

import com.naef.jnlua.LuaValueProxy;
import com.parse.ParseInstallation;

public class Installation extends Object {

    //--------------------------------------------------------
    // variables
    //--------------------------------------------------------

    protected ParseInstallation parseInstallation;

    //--------------------------------------------------------
    // init
    //--------------------------------------------------------

    public Installation(TaskDispatcher taskDispatcher, ParseInstallation parseInstallation) {
        super(taskDispatcher, parseInstallation);
        this.parseInstallation = parseInstallation;
    }

    //--------------------------------------------------------
    // public
    //--------------------------------------------------------

    @Override
    public void fetch(LuaValueProxy callback) {
        CallbackTable callbackTable = CallbackTable.createFromProxy(callback);
        // The fetch result goes to the callback that Util.createGetCallback builds from the table;
        // a missing or non-table callback yields an invalid table.
        parseInstallation.fetchInBackground(Util.createGetCallback(taskDispatcher, callbackTable));
    }

    public String getInstallationId() {
        return parseInstallation.getInstallationId();
    }

    public void setFirebaseDeviceToken(String token) {
        // put only changes the local object under the key firebaseDeviceToken; nothing here saves
        // it.
        parseInstallation.put("firebaseDeviceToken", token);
    }

} // /class Installation

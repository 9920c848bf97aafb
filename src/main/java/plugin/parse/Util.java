package plugin.parse;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Builds the Parse callbacks that hand results back to Lua callback tables.
 */
public class Util {

    //--------------------------------------------------------
    // static
    //--------------------------------------------------------

    public static <T extends ParseObject> GetCallback<T> createGetCallback(final TaskDispatcher taskDispatcher,
                                                                         final CallbackTable callbackTable) {
        return new GetCallback<T>() {
            public void done(T object, ParseException e) {
                // success(object) when e is null, else error(e, ...)
                callbackTable.callCallback(taskDispatcher, e, object);
            }
        };
    }

} // /class Util

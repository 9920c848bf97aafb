// Stand-in for the Parse SDK's GetCallback: gets the object, or the exception that stopped it.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}

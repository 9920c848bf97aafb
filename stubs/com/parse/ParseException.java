// Stand-in for the Parse SDK's ParseException: an error with its code's message.
package com.parse;

public class ParseException extends Exception {
    public static final int OBJECT_NOT_FOUND = 101;
    public ParseException(int code, String message) {
        super(message);
    }
}

// Stand-in for the Facebook SDK's Graph request methods (sign-in service, not rebuilt).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
